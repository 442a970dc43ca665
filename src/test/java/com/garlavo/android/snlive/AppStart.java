package com.garlavo.android.snlive;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/**
 * The start command (see README): runs the app from its launcher to the home screen against the backend replacement
 * and prints what the home screen shows. Phone by default; -Dqualifiers=sw720dp-land gives the tablet.
 */
@RunWith(AppStart.QualifiersRunner.class)
public class AppStart {

    /** Takes the device qualifiers from the system property "qualifiers". */
    public static class QualifiersRunner extends RobolectricTestRunner {

        public QualifiersRunner(Class<?> testClass) throws Exception {
            super(withQualifiers(testClass));
        }

        /** Robolectric's global config is a static default, read as the runner is built: the property goes there. */
        private static Class<?> withQualifiers(Class<?> testClass) throws Exception {
            Field global = DeprecatedTestRunnerDefaultConfigProvider.class.getDeclaredField("globalConfig");
            global.setAccessible(true);
            global.set(null, new Config.Builder().setQualifiers(System.getProperty("qualifiers", "")).build());
            return testClass;
        }
    }

    @Test
    public void run() throws Exception {
        BackendServer backend = AppHost.startBackend();
        try {
            final Activity home = AppHost.launch().get();
            // Lets the channels' schedules arrive, then prints every text that is shown.
            AppHost.idleFor(3000);
            System.out.println("== " + home.getClass().getSimpleName());
            List<String> texts = new ArrayList<>();
            collect(home.getWindow().getDecorView(), texts);
            for (String text : texts) {
                System.out.println(text);
            }
        } finally {
            backend.stop();
        }
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) texts.add(text.toString().trim().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
