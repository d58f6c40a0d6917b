package com.lansatro.commons.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Typefaces: the app's UI font by style, and speech bubble fonts by name. Fonts are read from the
 * assets "fonts/" folder and from the installed pack fonts in files/fonts, and cached.
 */
public class Fonts {

    private static final String TAG = "Fonts";

    private static final String ASSETS_DIR = "fonts";
    private static final String DEFAULT = "default";

    /**
     * Whether speech bubbles offer a font choice.
     */
    public static boolean sUseFonts = true;

    /**
     * UI font files, indexed by Typeface style: NORMAL, BOLD, ITALIC, BOLD_ITALIC.
     */
    private static final String[] STYLE_ASSETS = {
            "fonts/ui_regular.ttf", "fonts/ui_bold.ttf", "fonts/ui_italic.ttf", "fonts/ui_bold_italic.ttf"};

    private static final Map<String, Typeface> sCache = new HashMap<>();

    /**
     * The UI font in a Typeface style (Typeface.BOLD etc.). Without its asset file the system
     * default font in that style is used.
     */
    public static synchronized Typeface getTypeface(int style) {
        if (style < 0 || style >= STYLE_ASSETS.length) {
            style = Typeface.NORMAL;
        }
        String asset = STYLE_ASSETS[style];
        Typeface tf = sCache.get(asset);
        if (tf == null) {
            tf = fromAsset(asset);
            if (tf == null) {
                tf = Typeface.defaultFromStyle(style);
            }
            sCache.put(asset, tf);
        }
        return tf;
    }

    public static void setFont(TextView view, int style) {
        view.setTypeface(getTypeface(style));
    }

    /**
     * A font from getAvailableFonts. "default", null or a name that can't be loaded give
     * Typeface.DEFAULT. Installed pack fonts are looked up before the bundled ones.
     */
    public static synchronized Typeface getByName(String name) {
        if (name == null || name.isEmpty() || DEFAULT.equals(name)) {
            return Typeface.DEFAULT;
        }
        Typeface tf = sCache.get(name);
        if (tf != null) {
            return tf;
        }
        File file = installedFile(name);
        if (file != null) {
            try {
                tf = Typeface.createFromFile(file);
            } catch (RuntimeException e) {
                Log.w(TAG, "can't load " + file, e);
            }
        }
        if (tf == null) {
            String asset = assetFile(name);
            if (asset != null) {
                tf = fromAsset(ASSETS_DIR + "/" + asset);
            }
        }
        if (tf == null) {
            return Typeface.DEFAULT;
        }
        sCache.put(name, tf);
        return tf;
    }

    /**
     * Names without extension, "default" first, then the bundled fonts and the installed pack
     * fonts. The UI style fonts are not listed.
     */
    public static List<String> getAvailableFonts() {
        List<String> names = new ArrayList<>();
        names.add(DEFAULT);
        try {
            String[] assets = StaticContextHolder.mCtx.getAssets().list(ASSETS_DIR);
            if (assets != null) {
                for (String asset : assets) {
                    if (isFontFile(asset) && !isStyleAsset(asset)) {
                        addName(names, asset);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "can't list assets", e);
        }
        File[] files = installedDir().listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && isFontFile(f.getName())) {
                    addName(names, f.getName());
                }
            }
        }
        return names;
    }

    private static void addName(List<String> names, String fileName) {
        String name = stripExtension(fileName);
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    private static Typeface fromAsset(String path) {
        try {
            return Typeface.createFromAsset(StaticContextHolder.mCtx.getAssets(), path);
        } catch (RuntimeException e) {
            Log.w(TAG, "no font asset " + path);
            return null;
        }
    }

    private static File installedDir() {
        Context ctx = StaticContextHolder.mCtx;
        return new File(ctx.getFilesDir(), "fonts");
    }

    /**
     * The installed .ttf/.otf with this base name (or this exact file name), or null.
     */
    private static File installedFile(String name) {
        File dir = installedDir();
        for (String candidate : new String[]{name + ".ttf", name + ".otf", name}) {
            File f = new File(dir, candidate);
            if (f.isFile() && isFontFile(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /**
     * The bundled asset file name for this base name (or exact file name), or null.
     */
    private static String assetFile(String name) {
        try {
            String[] assets = StaticContextHolder.mCtx.getAssets().list(ASSETS_DIR);
            if (assets != null) {
                for (String asset : assets) {
                    if (isFontFile(asset) && (asset.equals(name) || stripExtension(asset).equals(name))) {
                        return asset;
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, "can't list assets", e);
        }
        return null;
    }

    private static boolean isStyleAsset(String fileName) {
        for (String path : STYLE_ASSETS) {
            if (path.equals(ASSETS_DIR + "/" + fileName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFontFile(String fileName) {
        String lower = fileName.toLowerCase();
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
