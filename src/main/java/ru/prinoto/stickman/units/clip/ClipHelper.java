/*
 * Stores and restores simple clips as XML, either as standalone files in the clips directory or as
 * "simpleclip/<name>.clip" entries inside an item's custom zip file. Both load paths end in
 * loadSimpleClip, which rebuilds a SimpleClip state by state, and serialize writes the matching
 * root and state elements. fileFor picks an unused file name for a new clip; it only returns the
 * path and creates nothing.
 */
package ru.prinoto.stickman.units.clip;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UnitState;
import ru.prinoto.stickman.units.manifest.Item;
import ru.prinoto.stickman.units.manifest.Manifest;

public class ClipHelper {

    private static final String GEN_CLIP_PATTERN = "%s_simple_%d.clip";

    /**
     * Tries numbers from 1 upward and returns the first name that does not exist yet; if
     * "<it>_simple_1.clip" and "_2" exist but "_3" does not, the "_3" file is returned. The number
     * is formatted with the default locale.
     */
    public static File fileFor(String it) {
        File dir = new File(StickmanApp.CLIPS);

        int i = 0;
        File file;
        do {
            file = new File(dir, String.format(Locale.getDefault(), GEN_CLIP_PATTERN, it, ++i));
        } while (file.exists());

        return file;
    }

    /**
     * Lists clip names in zip entry order. The pattern must match the whole entry name, so
     * "simpleclip/walk.clip" yields "walk" and entries elsewhere or with another extension are
     * skipped; ".+" also spans slashes, so "simpleclip/a/b.clip" yields "a/b". The zip is closed
     * even when reading fails.
     */
    public static List<String> embeddedClipsNames(@Nonnull Item item) throws IOException {
        List<String> strings = new LinkedList<>();
        Pattern p = Pattern.compile("simpleclip/(.+)\\.clip");
        ZipFile zipFile = new ZipFile(Manifest.getInstance().itemsRepository().getCustomItemFile(item));
        try {
            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry zipEntry = enumeration.nextElement();
                Matcher m = p.matcher(zipEntry.getName());
                if (m.matches()) {
                    strings.add(m.group(1));
                }
            }
        } finally {
            zipFile.close();
        }

        return strings;
    }

    public static SimpleClip loadEmbeddedClip(@Nonnull Item item, @Nonnull String name) throws Exception {
        ZipFile zipFile = new ZipFile(Manifest.getInstance().itemsRepository().getCustomItemFile(item));
        String ent = String.format(Locale.getDefault(), "simpleclip/%s.clip", name);
        try {
            // Throws a NullPointerException when the clip is not in the zip, before any bytes are
            // fetched; the archive is closed either way and reopened by path below.
            Preconditions.checkNotNull(zipFile.getEntry(ent));
        } finally {
            zipFile.close();
        }

        ByteArrayOutputStream bo = ZipUtils.fetchFileAsByteArray(Manifest.getInstance().itemsRepository().getCustomItemFile(item).getAbsolutePath(), ent);

        return loadSimpleClip(new ByteArrayInputStream(bo.toByteArray()));
    }

    /**
     * Walks the XML events once: "simple_clip" creates the clip from its item attribute, each
     * "state" starts a fresh UnitState, "point" appends to that current state, and closing a state
     * stores it as the next Structure. Tags are compared case-insensitively. A state or point
     * outside its parent hits a null reference, and a document without a "simple_clip" element
     * returns null.
     */
    private static SimpleClip loadSimpleClip(InputStream input) throws Exception {
        final String TAG_CLIP = "simple_clip";
        final String TAG_STATE = "state";
        final String TAG_POINT = "point";

        SimpleClip res = null;

        XmlPullParser parser = android.util.Xml.newPullParser();
        parser.setInput(input, "UTF-8");

        UnitState state = null;
        int eventType = parser.getEventType();
        while ((eventType != XmlPullParser.END_DOCUMENT)) {

            switch (eventType) {

                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (TAG_CLIP.equalsIgnoreCase(tagName)) {

                        String itemName = parser.getAttributeValue("", "item");
                        Item item = Manifest.getInstance().findItemByFullName(itemName);
                        // An item name unknown to the manifest aborts the whole load.
                        if (item == null) {
                            throw new IllegalStateException("No such item: " + itemName);
                        }
                        res = new SimpleClip(item);

                    } else if (TAG_STATE.equalsIgnoreCase(tagName)) {
                        state = new UnitState();
                        SceneHelper.parseUnitStateAttributes(parser, state);
                    } else if (TAG_POINT.equalsIgnoreCase(tagName)) {
                        state.mPoints.add(SceneHelper.parsePointData(parser));
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (TAG_STATE.equalsIgnoreCase(tagName)) {
                        res.mStructures.add(new SimpleClip.Structure(state));
                        state = null;
                    }
            }
            eventType = parser.next();
        }

        return res;
    }

    public static SimpleClip performLoadingClip(File file) throws Exception {
        // Checked first so that a missing file reports its absolute path.
        if (!file.exists()) {
            throw new FileNotFoundException("There is no " + file.getAbsolutePath());
        }

        InputStream input = new FileInputStream(file);
        try {
            return loadSimpleClip(input);
        } finally {
            input.close();
        }
    }

    public static void performSaveClip(SimpleClip scene, File file) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file));
        try {
            // The XML is built completely in memory and then written in one call.
            StringWriter res = serialize(scene);
            writer.write(res.toString());
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private static StringWriter serialize(SimpleClip clip) throws IllegalArgumentException, IllegalStateException, IOException {

        XmlSerializer xmlSerializer = android.util.Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);

        xmlSerializer.startTag("", "simple_clip");
        // version_code is written, but loadSimpleClip reads only the item attribute of this
        // element.
        xmlSerializer.attribute("", "version_code", "" + EnvUtils.getVersionCode());
        xmlSerializer.attribute("", "item", clip.mItem.mFullName);

        // One state element per structure, in list order, which is the order loadSimpleClip
        // rebuilds them in.
        for (SimpleClip.Structure struc: clip.mStructures) {
            xmlSerializer.startTag("", "state");
            SceneHelper.serializeState(xmlSerializer, struc.mState);
            xmlSerializer.endTag("", "state");
        }

        xmlSerializer.endTag("", "simple_clip");

        xmlSerializer.endDocument();

        return writer;
    }
}
