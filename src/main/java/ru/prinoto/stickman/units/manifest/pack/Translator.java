/*
 * Builds a key-to-text map for one pack from an XML file in Android string-resource style and
 * answers lookups from it. The constructor reads the file for the device language, falling back to
 * English. A custom pack's file comes from its external translation path, and any other pack's
 * file comes from its assets folder. The constructor then overlays a small shared table of app
 * strings. A translation file that is missing or fails to parse leaves the map with only what was
 * read, and translate returns null for any key not found.
 */
package ru.prinoto.stickman.units.manifest.pack;

import android.content.Context;
import android.util.Xml;

import com.lansatro.animation2.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ru.prinoto.stickman.ExternalPack;
import ru.prinoto.stickman.StickmanApp;

public class Translator {

    private Context mCtx = StickmanApp.sInstance;

    static final String KEY_PACK_NAME = "pack_name";

    private Map<String, String> mTranslate = new HashMap<>();

    private static Map<String, String> sCommonTranslation = new HashMap<>();
    static {

        sCommonTranslation.put("@",
                StickmanApp.sInstance.getString(R.string.custom));

        sCommonTranslation.put("common",
                StickmanApp.sInstance.getString(R.string.common));

        sCommonTranslation.put("~userpack",
                StickmanApp.sInstance.getString(R.string.udf_pack));
    }

    Translator(String packname, boolean isCustom) {
        if (isCustom) {
            initFromFile(packname);
        } else {
            initFromAssets(packname);
        }

        // These shared entries are applied after the pack file, so they replace any pack entry
        // with the same key.
        mTranslate.putAll(sCommonTranslation);
    }

    private void initFromAssets(String packname) {
        String scenesDir = "scenes/" + packname;
        String currentLanguage = mCtx.getResources().getConfiguration().locale.getLanguage();

        try {
            String[] packAssets = mCtx.getAssets().list(scenesDir);
            List<String> translationFiles = Arrays.asList(packAssets);
            String translationFile = "translate_" + currentLanguage + ".xml";

            // The language file is used only if the asset listing contains it. For example, with
            // language de and no translate_de.xml present, translate_en.xml is opened instead.
            if (!translationFiles.contains(translationFile)) {
                translationFile = "translate_en.xml";
            }

            try (InputStream is = mCtx.getAssets().open(scenesDir + "/" + translationFile)) {
                parse(is);
            }

        } catch (Exception e) {e.printStackTrace();}
    }

    private void initFromFile(String packname) {
        File packDir;
        String currentLanguage = mCtx.getResources().getConfiguration().locale.getLanguage();

        packDir = new File(ExternalPack.getTranslationPath(packname, currentLanguage));
        if (!packDir.exists()) {
            packDir = new File(ExternalPack.getTranslationPath(packname, "en"));
            if (!packDir.exists()) {
                return;
            }
        }

        try (InputStream is = new FileInputStream(packDir)) {
            parse(is);
        } catch (Exception e) {e.printStackTrace();}
    }

    private void parse(InputStream xmlIs) throws Exception {
        XmlPullParser xmlPullParser = Xml.newPullParser();
        xmlPullParser.setInput(xmlIs, null);
        String resName = null;
        // resName holds the name attribute of the string element the parser is inside, so text is
        // kept only when it sits directly within a string tag. For example, <string
        // name="pack_name">Robots</string> stores pack_name as Robots. Any nested start tag clears
        // resName, so the text after it is dropped.
        for (int event = xmlPullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xmlPullParser.next()) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = xmlPullParser.getName();
                    if (name.equalsIgnoreCase("string")) {
                        resName = xmlPullParser.getAttributeValue("", "name");
                    } else {
                        resName = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    if (resName != null) {
                        String translated = xmlPullParser.getText();
                        mTranslate.put(resName, translated);
                    }
                    break;

                case XmlPullParser.END_TAG:
                    if (xmlPullParser.getName().equalsIgnoreCase("string")) {
                        resName = null;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    String translate(String key) {
        if (mTranslate.containsKey(key)) {
            return mTranslate.get(key);
        } else {
            return null;
        }
    }

}
