/*
 * Assembles a pack archive from separate item archives. build() writes the pack meta to get the
 * pack's system name. It then unpacks each item archive, rewrites every name attribute in its
 * model and assets to "packName:itemName", and rezips it as an .ati under items, collecting the
 * item names that the manifest and English translation are generated from. A logo PNG and any
 * extra folders are added, and the whole staging folder is zipped into an .atp named after the
 * pack, using a password derived from the key. setMeta, setLogo and addItems must be called before
 * build().
 */
package ru.prinoto.stickman.features.packcreator;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.Xml;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Zip4JTools;
import com.lansatro.commons.utils.ZipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.editor2.skeleton.model.UnitMeta;
import ru.prinoto.stickman.units.manifest.pack.PackMeta;

public class PackBuilder {

    private static final String TAG = "PackBuilder";
    /**
     * Fixed salt for makePassword, so the same key always yields the same password.
     */
    private static final byte[] SALT = new byte[] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };

    /**
     * Key the archive password is derived from; a null or empty key gives an empty password (see
     * makePassword).
     */
    private String mKey;

    private List<File> mSrcItems;
    private File mSrcItemsDir;
    private File mDstPackDir;
    private Bitmap mLogo;
    private PackMeta mMeta;
    /**
     * Set (manifest directory) per source archive file name, supplied by setItemSets; replaced
     * wholesale, not merged.
     */
    private Map<String, String> mItemSets = new HashMap<>();
    /**
     * The same sets re-keyed by item name while items are prepared, because generateManifest only
     * knows item names.
     */
    private final Map<String, String> mSetsByName = new HashMap<>();
    /**
     * Extra folders to copy into the pack, kept in insertion order.
     */
    private final Map<String, List<File>> mExtras = new LinkedHashMap<>();

    public PackBuilder(File srcItemsDir, File dstDir) {
        mSrcItemsDir = srcItemsDir;
        mDstPackDir = dstDir;
    }

    public void addItems(List<File> srcItems) {
        mSrcItems = srcItems;
    }

    /**
     * Returns the .atp file and the password it was zipped with. writeMeta rejects a null meta,
     * savePoster calls compress on the logo and the item loop iterates the item list, so all three
     * must be set first.
     */
    public Pair<File, String> build() throws Exception {
        // Everything is staged under TEMP_PACK inside the source items folder, and makeArchive
        // zips that folder as a whole.
        File tempPackDir = new File(mSrcItemsDir, "TEMP_PACK");
        tempPackDir.mkdirs();

        File assets = new File(tempPackDir, "items");
        assets.mkdirs();

        // The system name returned here prefixes every item's full name and names the final
        // archive.
        String sysname = writeMeta(tempPackDir, mMeta);
        List<String> items = assignPackToItems(mSrcItems, sysname, assets);
        // Must follow assignPackToItems, which supplies the item names and fills mSetsByName.
        writeManifest(tempPackDir, items, sysname);

        // Only an English translation file is written, named translate_en.xml.
        String lname = "en";
        writeTranslation(tempPackDir, lname, items, sysname);

        savePoster(tempPackDir, mLogo);

        // Each extra list is copied into a subfolder of that name, keeping file names; e.g.
        // addFiles("fonts", [a.ttf]) gives TEMP_PACK/fonts/a.ttf.
        for (Map.Entry<String, List<File>> extra : mExtras.entrySet()) {
            File folder = new File(tempPackDir, extra.getKey());
            folder.mkdirs();
            for (File file : extra.getValue()) {
                FileUtils.copyFile(file, new File(folder, file.getName()), true);
            }
        }

        return makeArchive(tempPackDir, sysname, makePassword(mKey));
    }

    /**
     *
     * @param archiveDir item archives to include
     * @param packName system name of the pack
     * @param folder destination folder for the repacked items
     * @return names of the prepared items
     * @throws Exception
     */
    private List<String> assignPackToItems(List<File> archiveDir, String packName, File folder) throws Exception {
        // For each archive it unpacks into a numbered folder, reads meta.txt, rewrites names in
        // model.xml and assets.xml, rewrites meta.txt, and zips the folder into folder/<item>.ati.
        List<String> result = new LinkedList<>();
        int index = 0;
        for (File archive : archiveDir) {
            // The index starts at 1, so the first archive unpacks into mSrcItemsDir/1, the second
            // into mSrcItemsDir/2, and so on.
            index ++;
            File dir = new File(mSrcItemsDir, index + "");
            dir.mkdirs();
            ZipUtils.unpackAll(archive.getAbsolutePath(), dir.getAbsolutePath());

            String metaString = getStringFromFile(new File(dir, "meta.txt").getAbsolutePath());
            UnitMeta meta = UnitMeta.fromJson(metaString);

            // -> packName:itemName
            String withPackname = packName + ":" + meta.name;
            // The bare item name is returned; the manifest rebuilds full names from it. Two
            // archives with the same item name both add it and target the same .ati path.
            result.add(meta.name);
            // Sets are looked up by the source archive's file name; archives without one get an
            // empty set attribute in the manifest.
            String set = mItemSets.get(archive.getName());
            if (set != null) {
                mSetsByName.put(meta.name, set);
            }

            {
                File model = new File(dir, "model.xml");
                String modelString = getStringFromFile(model.getAbsolutePath());
                // Every name="..." attribute is replaced, not only the first. The lazy match stops
                // at the first closing quote, so each attribute is replaced on its own; e.g.
                // name="walk" becomes name="heroes:bob".
                String newModel = modelString.replaceAll("name=\"(.+?)\"", "name=\"" + withPackname + "\"");
                model.delete();
                model.createNewFile();
                PrintWriter modelPrintWriter = new PrintWriter(model);
                modelPrintWriter.println(newModel);
                modelPrintWriter.flush(); modelPrintWriter.close();
            }

            {
                File translation = new File(dir, "assets.xml");
                String trString = getStringFromFile(translation.getAbsolutePath());
                // Same replacement as in model.xml, applied to the item's assets file.
                String newTr = trString.replaceAll("name=\"(.+?)\"", "name=\"" + withPackname + "\"");
                translation.delete();
                translation.createNewFile();
                PrintWriter trPrintWriter = new PrintWriter(translation);
                trPrintWriter.println(newTr);
                trPrintWriter.flush(); trPrintWriter.close();
            }

            {
                // meta.txt is rewritten from the parsed UnitMeta, so it ends up holding whatever
                // toJson produces for the fields UnitMeta reads.
                File metaFile = new File(dir, "meta.txt");
                metaFile.delete();
                metaFile.createNewFile();
                PrintWriter modelPrintWriter = new PrintWriter(metaFile);
                modelPrintWriter.println(meta.toJson());
                modelPrintWriter.flush(); modelPrintWriter.close();
            }

            File destArchive = new File(folder, meta.name + ".ati");
            // Both trailing arguments are null for item archives, unlike the outer pack built in
            // makeArchive.
            Zip4JTools.zip(dir.getAbsolutePath(), destArchive.getAbsolutePath(), null, null);
            Log.d(TAG, "Preparing " + meta.name);
        }

        return result;
    }

    /**
     * Serializes the meta with the app's Gson into meta.txt as UTF-8 and returns its system name.
     */
    private String writeMeta(File baseFolder, PackMeta meta) throws IOException {
        Preconditions.checkNotNull(meta);

        // Read from mMeta rather than from the parameter; build passes mMeta, so both are the same
        // object there.
        String packName = mMeta.mSysName;

        File metaFile = new File(baseFolder, "meta.txt");
        metaFile.createNewFile();
        String gsonMeta= StickmanApp.sGson.toJson(meta);
        doWrite(gsonMeta, metaFile);
        return packName;
    }

    /**
     * PNG is lossless, so the quality argument of 100 does not change the output.
     */
    private void savePoster(File baseFolder, Bitmap bmp) throws IOException {
        File poster = new File(baseFolder, "logo.png");
        FileOutputStream out = new FileOutputStream(poster);

        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

        out.close();
    }

    private void writeManifest(File baseFolder, List<String> items, String packName) throws IOException {
        File manifest = new File(baseFolder, "manifest.xml");
        manifest.createNewFile();
        generateManifest(items, packName, manifest);
    }

    private void writeTranslation(File baseFolder, String lang, List<String> items, String packName) throws IOException {
        // e.g. lang "en" gives translate_en.xml.
        String trName = String.format(Locale.getDefault(), "translate_%s.xml", lang);
        File manifest = new File(baseFolder, trName);
        manifest.createNewFile();
        generateTranslation(items, packName, manifest);
    }

    /**
     * Writes as UTF-8, matching the encoding declared in the generated XML headers, and replaces
     * any earlier content.
     */
    private void doWrite(String s, File dest) throws IOException {
        OutputStreamWriter es = new OutputStreamWriter(new FileOutputStream(dest), "UTF-8");
        es.write(s);
        es.close();
    }

    /**
     * Produces <manifest><items> with one <item> per name; e.g. item "bob" in pack "heroes" with
     * set "chars" gives sname="bob" set="chars" fullname="heroes:bob".
     */
    private void generateManifest(List<String> items, String packName, File out) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);

        xmlSerializer.startTag("", "manifest");
        xmlSerializer.startTag("", "items");

        for (String item : items) {
            xmlSerializer.startTag("", "item");
            xmlSerializer.attribute("", "sname", item);
            // Items with no recorded set get an empty string, so the set attribute is always
            // present.
            xmlSerializer.attribute("", "set", mSetsByName.containsKey(item) ? mSetsByName.get(item) : "");
            xmlSerializer.attribute("", "fullname", packName + ":" + item);
            xmlSerializer.endTag("", "item");
        }
        xmlSerializer.endTag("", "items");
        xmlSerializer.endTag("", "manifest");
        xmlSerializer.endDocument();

        doWrite(writer.toString(), out);
    }

    /**
     * Produces a <resources> file: a pack_name string holding the system name, then one string per
     * item whose name and text are both the item name.
     */
    private void generateTranslation(List<String> items, String packName, File out) throws IOException {
        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);

        xmlSerializer.startDocument("UTF-8", true);
        xmlSerializer.startTag("", "resources");

        xmlSerializer.startTag("", "string");
        xmlSerializer.attribute("", "name", "pack_name");
        xmlSerializer.text(packName);
        xmlSerializer.endTag("", "string");

        for (String item : items) {
            xmlSerializer.startTag("", "string");
            xmlSerializer.attribute("", "name", item);
            xmlSerializer.text(item);
            xmlSerializer.endTag("", "string");
        }

        xmlSerializer.endTag("", "resources");
        xmlSerializer.endDocument();

        doWrite(writer.toString(), out);
    }

    /**
     * Reads line by line and appends "\n" after each line, so line endings become "\n" and any
     * non-empty input ends with a newline.
     */
    private static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    private static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);

        fin.close();
        return ret;
    }

    /**
     * Removes any earlier archive of the same name, then zips dir into mDstPackDir/<packName>.atp.
     * It passes the password and, as the last argument, a JSON EncPackMeta holding this device's
     * ANDROID_ID.
     */
    private Pair<File, String> makeArchive(File dir, String packName, @Nullable String password) throws Exception {
        File archive = new File(mDstPackDir, packName + ".atp");
        if (archive.exists()) {
            archive.delete();
        }

        EncPackMeta ep = new EncPackMeta();
        ep.deviceId = Settings.Secure.getString(StickmanApp.sInstance.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        Zip4JTools.zip(dir.getAbsolutePath(), archive.getAbsolutePath(), password, StickmanApp.sGson.toJson(ep));

        // Returning the password gives the caller the one actually used, including an empty one.
        return new Pair<>(archive, password);
    }

    public void setMeta(PackMeta meta) {
        mMeta = meta;
    }

    public void setLogo(Bitmap logo) {
        mLogo = logo;
    }

    public void setKey(String key) {
        mKey = key;
    }

    /**
     * The directory (manifest "set") of each item, by its archive's file name.
     */
    public void setItemSets(Map<String, String> itemSets) {
        // The caller's map is stored as is; its keys must be the item archives' file names
        // (File.getName), not paths.
        mItemSets = itemSets;
    }

    /**
     * Files the pack carries as they are, in its folder of that name (e.g. "bgs", "fonts").
     */
    public void addFiles(String folder, List<File> files) {
        // Calling again with the same folder name replaces that folder's earlier list rather than
        // appending to it.
        mExtras.put(folder, files);
    }

    /**
     * Two uppercase hex digits per byte. Formatter treats a negative byte as unsigned, so (byte)
     * -1 gives "FF".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    /**
     * Hex string of a 256-bit PBKDF2 key, i.e. 64 uppercase hex characters; a null or empty key
     * returns "" without deriving anything.
     */
    public static String makePassword(String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }

        SecretKey sk = deriveKeyPbkdf2(SALT, key);
        byte[] bytes = sk.getEncoded();
        return toHex(bytes);
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and 256-bit output, wrapped as an AES key spec; the
     * derivation time is logged.
     */
    private static SecretKey deriveKeyPbkdf2(byte[] salt, String password) {
        try {
            long t0 = System.currentTimeMillis();
            PBEKeySpec spec = new PBEKeySpec(
                    password.toCharArray(), salt, 1000, 256);
            SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] k = f.generateSecret(spec).getEncoded();
            SecretKeySpec s = new SecretKeySpec(k, "AES");
            long t1 = System.currentTimeMillis();
            Log.d(TAG, String.format("PBKDF2 key derivation took %d [ms].", (t1 - t0)));
            return s;
        } catch (GeneralSecurityException ex) {
            // Checked crypto failures, such as a missing algorithm, are rethrown unchecked, so
            // makePassword declares no exceptions.
            throw new RuntimeException(ex);
        }
    }

}
