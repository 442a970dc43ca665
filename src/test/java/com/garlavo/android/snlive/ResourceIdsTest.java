/*
 * Checks both generated R classes against the resources Robolectric loads. check walks each nested
 * type class of an R class; for every static int field it either confirms that the apk names that
 * id with the same type and entry, or, when the id is absent, that no resource of that name sits
 * at another id. Both R classes must name the same number of present resources. Further tests
 * inflate every present layout under the app theme, and switch qualifiers to check that the phone
 * and tablet variants are picked.
 */
package com.garlavo.android.snlive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.garlavo.android.snlive.application.manager.DeviceManager;

/**
 * The given R classes are compiled as they are, so the resource apk must hold every resource that
 * res/ writes at exactly the id R names for it. R fields without a resource (never used by the
 * code) must not find another resource at their id either.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourceIdsTest {

    @Test
    public void bothRClassesMatchTheResourceApk() throws Exception {
        int written = check(com.garlavo.android.snlive.R.class);
        // The two R classes must find the same number of resources in the apk.
        assertEquals(written, check(com.prilano.sportsnetnow.R.class));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // SettingsView reads the device id and version from DeviceManager while it is built.
        DeviceManager.createInstance(app);
        // The theme wrapper lets theme attributes in the layouts resolve during inflation.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme));
        Resources res = app.getResources();
        List<String> bad = new ArrayList<>();
        int inflated = 0;
        for (Field f : R.layout.class.getDeclaredFields()) {
            int id = f.getInt(null);
            // Layout fields without a resource are skipped here; check already makes sure no other
            // resource sits at their id.
            if (!exists(res, id)) {
                continue;
            }
            try {
                assertNotNull(inflater.inflate(id, null, false));
                inflated++;
            } catch (RuntimeException e) {
                bad.add(f.getName() + ": " + e);
            }
        }
        assertEquals("layouts that fail: " + bad, 0, bad.size());
        System.out.println(inflated + " layouts inflate");
    }

    @Test
    public void tabletQualifiersPickTheTabletResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // The default qualifiers give device type 0 and the phone activity_web, which has
        // help_done but not help_close.
        assertEquals(0, res.getInteger(R.integer.current_device_type));
        View phone = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_web, null);
        assertNotNull(phone.findViewById(R.id.help_done));
        assertNull(phone.findViewById(R.id.help_close));

        // "+sw600dp" adds to the current qualifiers; device type 1 and the tablet layout, with
        // help_close, are expected.
        RuntimeEnvironment.setQualifiers("+sw600dp");
        assertEquals(1, RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.current_device_type));
        View tablet = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_web, null);
        assertNotNull(tablet.findViewById(R.id.help_close));
        assertNull(tablet.findViewById(R.id.help_done));

        // At sw720dp the device type rises to 2.
        RuntimeEnvironment.setQualifiers("+sw720dp");
        assertEquals(2, RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.current_device_type));
    }

    /** Returns how many fields of r have their resource in the apk. */
    private static int check(Class<?> r) throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        List<String> bad = new ArrayList<>();
        int written = 0;
        for (Class<?> type : r.getDeclaredClasses()) {
            String typeName = type.getSimpleName();
            // styleable holds attribute arrays and index constants, not resource ids, so it is
            // skipped.
            if (typeName.equals("styleable")) {
                continue;
            }
            for (Field f : type.getDeclaredFields()) {
                // Only static int fields are ids; other fields are skipped.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) {
                    continue;
                }
                int given = f.getInt(null);
                String where = String.format("%s.%s=0x%08x", typeName, f.getName(), given);
                if (exists(res, given)) {
                    written++;
                    String t = res.getResourceTypeName(given);
                    // Entry names with dots become underscores in R field names, e.g. a style
                    // Theme.X is field Theme_X.
                    String e = res.getResourceEntryName(given).replace('.', '_');
                    // A present id must match in both type and entry name.
                    if (!t.equals(typeName) || !e.equals(f.getName())) {
                        bad.add(where + " is " + t + "/" + e + " in the apk");
                    }
                } else {
                    // getIdentifier returns 0 when no resource has this name; any other value
                    // means the resource sits at a different id.
                    int found = res.getIdentifier(f.getName(), typeName, pkg);
                    if (found != 0) {
                        bad.add(where + " is at " + Integer.toHexString(found) + " in the apk");
                    }
                }
            }
        }
        assertEquals(r.getName() + " mismatches: " + bad, 0, bad.size());
        // Fails if none of the fields has a resource, so a class whose ids match nothing can't
        // pass.
        assertTrue(written > 0);
        return written;
    }

    /**
     * getResourceName throws NotFoundException for an id the apk lacks, which here means false.
     */
    private static boolean exists(Resources res, int id) {
        try {
            res.getResourceName(id);
            return true;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }
}
