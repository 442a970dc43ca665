/*
 * Builds drawables that react to state from resource names. A key containing a pattern, by default
 * an asterisk, becomes resource names when the pattern is replaced by a suffix, and those names
 * are resolved through ResourcesManager. Flags choose which extra variants are looked up. Pressed
 * art is wrapped in StateListDrawables. Selected art goes into level 1 of a LevelListDrawable, and
 * level 0 holds the normal look. The cache is keyed only by the key string, so flags and the
 * replace expression must be set before a key is first requested.
 */
package com.garlavo.android.snlive.assist;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.garlavo.android.common.assist.ResourcesManager;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Resolves a key into drawable resources by replacing the pattern in the key with a state suffix.
 * Results are cached under soft references; each call returns a new drawable built from the cached
 * one.
 */
public class DrawableCreator {

    /**
     * These are bit flags, and they can be combined. Each one adds one suffix variant that
     * generateDrawable tries to load.
     */
    public static final int FLAG_PRESSED = 1;
    public static final int FLAG_SELECTED = 2;
    public static final int FLAG_SELECTED_PRESSED = 4;

    /**
     * This is a regular expression for replaceAll. For example, the key "btn_play*" yields
     * "btn_play" for the normal look and "btn_play_pressed" for the pressed one.
     */
    public static final String DEFAULT_REPLACE_EXPRESSION = "\\*";

    private static final String SUFFIX_NORMAL = "";
    private static final String SUFFIX_PRESSED = "_pressed";
    private static final String SUFFIX_SELECTED = "_selected";
    private static final String SUFFIX_SELECTED_PRESSED = "_selected_pressed";

    /**
     * A sentinel for keys whose normal drawable could not be found. It is compared by identity, so
     * those keys are never looked up again.
     */
    private static final SoftReference<Drawable> NONE = new SoftReference<Drawable>(null);

    private final Resources mResources;
    private final ResourcesManager mResourcesManager;
    private final HashMap<String, SoftReference<Drawable>> mCache = new HashMap<String, SoftReference<Drawable>>();

    private int mFlags;
    private String mReplaceExpression;

    public DrawableCreator(final Context context) {
        mResources = context.getResources();
        mResourcesManager = ResourcesManager.getInstance(context);
        mFlags = 0;
        mReplaceExpression = DEFAULT_REPLACE_EXPRESSION;
    }

    public void addFlags(final int flags) {
        setFlags(flags, true);
    }

    public void clearFlages(final int flags) {
        setFlags(flags, false);
    }

    /**
     * Adding ORs the bits in, and clearing masks them out. For example, flags 3 with 1 cleared
     * leave 2.
     */
    private void setFlags(final int flags, final boolean add) {
        mFlags = add ?
                mFlags | flags :
                mFlags & (~flags);
    }

    public void setReplaceExpression(String replaceExpression) {
        mReplaceExpression = replaceExpression;
    }

    public Drawable getDrawable(final String key) {
        Drawable drawable = null;
        if (key != null) {
            SoftReference<Drawable> softRef = mCache.get(key);
            if (softRef != NONE) {
                drawable = softRef != null ? softRef.get() : null;
                // The drawable is null either because the key was never cached or because the soft
                // reference was cleared under memory pressure. Either way, the drawable is rebuilt
                // and cached again.
                if (drawable == null) {
                    drawable = generateDrawable(key);
                    softRef = drawable == null ?
                            NONE :
                            new SoftReference<Drawable>(drawable);
                    mCache.put(key, softRef);
                }
            }
        }

        // Each caller gets its own drawable on the cached one's shared state: a drawable keeps
        // one view's bounds, state and level, so views must not share an instance.
        return drawable != null ? drawable.getConstantState().newDrawable(mResources) : null;
    }

    /**
     * If the normal resource is missing, the result is null even when variant resources exist.
     * With FLAG_PRESSED and FLAG_SELECTED both set and both found, level 0 shows the pressed art
     * over normal. Level 1 shows the pressed art over the selected art.
     */
    private Drawable generateDrawable(final String key) {
        final Drawable normal = loadDrawable(key, SUFFIX_NORMAL);//总是必需的
        final Drawable drawable;
        if (normal == null || mFlags == 0) {
            drawable = normal;
        } else {
            Drawable pressed = null;
            Drawable selected = null;
            Drawable selectedPressed = null;

            if ((mFlags & FLAG_PRESSED) != 0) {
                pressed = loadDrawable(key, SUFFIX_PRESSED);
            }
            if ((mFlags & FLAG_SELECTED) != 0) {
                selected = loadDrawable(key, SUFFIX_SELECTED);
            }
            if ((mFlags & FLAG_SELECTED_PRESSED) != 0) {
                selectedPressed = loadDrawable(key, SUFFIX_SELECTED_PRESSED);
            }

            StateListDrawable pressedStateList = null;
            if (pressed != null) {
                pressedStateList = generateDrawable(normal, pressed);
            }

            // For the selected look, the order of preference is: selected-pressed art over
            // selected; selected-pressed art over normal; the plain pressed art over selected; or
            // bare selected art.
            Drawable selectedPressedStateList = null;
            if (selectedPressed != null) {
                if (selected != null) {
                    selectedPressedStateList = generateDrawable(selected, selectedPressed);
                } else {
                    selectedPressedStateList = generateDrawable(normal, selectedPressed);
                }
            } else if (selected != null) {
                if (pressed != null) {
                    selectedPressedStateList = generateDrawable(selected, pressed);
                } else {
                    selectedPressedStateList = selected;
                }
            }

            if (selectedPressedStateList == null) {
                drawable = pressedStateList == null ?
                        normal :
                        pressedStateList;
            } else {
                // Level 0 holds the unselected look. Showing the selected look requires setting
                // this drawable's level to 1.
                LevelListDrawable llDrawable = new LevelListDrawable();
                llDrawable.addLevel(0, 0, pressedStateList != null ? pressedStateList : normal);
                llDrawable.addLevel(1, 1, selectedPressedStateList);
                drawable = llDrawable;
            }
        }

        return drawable;
    }

    /**
     * A StateListDrawable uses the first state set that matches. EMPTY_STATE_SET matches every
     * state, so it must be added after the pressed entry.
     */
    private StateListDrawable generateDrawable(final Drawable source, final Drawable pressed) {
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(States.PRESSED_STATE_SET, pressed);
        drawable.addState(States.EMPTY_STATE_SET, source);
        return drawable;
    }

    /**
     * A resource id of 0 means the name was not found, and 0 is also the default passed to the
     * lookup.
     */
    private Drawable loadDrawable(final String key, final String suffix) {
        final String target = key.replaceAll(mReplaceExpression, suffix);
        final int resId = mResourcesManager.getDrawableResource(target, 0);
        return resId != 0 ? mResources.getDrawable(resId) : null;
    }

    /**
     * Extends View only so that it can read View's protected EMPTY_STATE_SET. Its constructor is
     * private.
     */
    private static final class States extends View {

        static final int[] EMPTY_STATE_SET = View.EMPTY_STATE_SET;

        static final int[] PRESSED_STATE_SET = {
                android.R.attr.state_pressed
        };

        private States(final Context context) {
            super(context);
        }

    }

}
