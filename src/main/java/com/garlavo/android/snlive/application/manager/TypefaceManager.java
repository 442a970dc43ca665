/*
 * Loads a fixed set of font files from the app assets when the singleton is created, and then
 * serves them by file name.
 */
package com.garlavo.android.snlive.application.manager;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typeface Manager is a manager for managing fonts of SNLive App.
 */
public class TypefaceManager {

    /**
     * Asset file names, which double as map keys. Indexes 0 and 1 back the two fixed getters, so
     * reordering the list changes what those getters return.
     */
    private static final String[] TYPEFACE_NAMES = {
            "UniversLTStd_Bl.otf",
            "HelveticaNeueLTStd_Roman.otf",
            "HelveticaNeueLTStd_Bd.otf",
            "HelveticaNeueLTStd_Lt.otf",
            "HelveticaNeueLTStd_Md.otf",
    };

    private static final String TYPEFACE_SUFFIX = ".otf";

    ///////////////////////////////////////////////////////////////////////////
    // Singleton
    ///////////////////////////////////////////////////////////////////////////

    private static TypefaceManager sInstance;

    public static void createInstance(final Context context) {

        if (sInstance == null) {
            sInstance = new TypefaceManager(context);
        }
    }

    public static TypefaceManager getInstance() {

        if (sInstance == null)
            throw new IllegalStateException("Please create an instance first.");

        return sInstance;
    }

    private final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

    /**
     * Every font is created from assets up front, so a missing asset fails here rather than at
     * lookup.
     */
    private TypefaceManager(final Context context) {

        final AssetManager assets = context.getAssets();

        for (final String name : TYPEFACE_NAMES) {

            mTypefaces.put(name, Typeface.createFromAsset(assets, name));
        }
    }

    public Typeface getUniversBold() {

        return mTypefaces.get(TYPEFACE_NAMES[0]);
    }

    public Typeface getDefaultTypeface() {

        return mTypefaces.get(TYPEFACE_NAMES[1]);
    }

    /**
     * Accepts a name with or without the .otf suffix, so "X" and "X.otf" find the same entry.
     * Null, empty and unknown names give null.
     */
    public Typeface getTypeface(final String name) {

        Typeface typeface;

        if (name != null && name.length() != 0) {

            typeface = mTypefaces.get(name.endsWith(TYPEFACE_SUFFIX) ? name : (name + TYPEFACE_SUFFIX));

        } else {

            typeface = null;
        }

        return typeface;
    }

}
