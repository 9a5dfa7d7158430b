/*
 * Robolectric tests for the settings screen and the screens it leads to. Values edited in the
 * preference fragment must be read by a freshly created ServiceMain. The help preference must open
 * ActivityHelp showing the bundled help page. ActivityMain launched with debug extras must finish
 * and open ActivitySettings in the requested locale. tearDown restores Locale.US so that a locale
 * set by one test does not carry into the next.
 */
package com.torratec.publicipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() {
        Locale.setDefault(Locale.US);
    }

    static PreferenceFragment fragment(ActivitySettings activity) {
        // ActivitySettings places its preference fragment in android.R.id.content, so it is looked
        // up there.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void editedSettingsReachTheService() {
        PreferenceFragment fragment = fragment(Robolectric.buildActivity(ActivitySettings.class).setup().get());
        ((EditTextPreference) fragment.findPreference("general_check_interval")).setText("7");
        ((ListPreference) fragment.findPreference("email_server_ssl_type")).setValue("starttls");

        // The service is only created, not started, so reading settings must happen on creation.
        // The interval "7" is expected as 7 * 60 * 1000 = 420000 ms, so this setting is entered in
        // minutes.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create();
        assertEquals(7 * 60 * 1000, service.get().miGeneralCheckInterval);
        assertEquals("starttls", service.get().mstrEmailServerSSLType);
        service.destroy();
    }

    @Test
    public void helpShowsTheAssetPage() {
        PreferenceFragment fragment = fragment(Robolectric.buildActivity(ActivitySettings.class).setup().get());
        Intent intent = fragment.findPreference("help").getIntent();
        ActivityHelp activity = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.webViewData);
        // The WebView shadow records the last URL loaded, which shows the page came from the app's
        // assets.
        assertEquals("file:///android_asset/help.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.loadFromAssets("help.html").contains("check interval"));
    }

    @Test
    public void debugLaunchOpensSettingsInTheGivenLocale() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("KEY_UI_DEBUG", "1").putExtra("KEY_UI_SET_LOCALE", "fr");
        ActivityMain activityMain = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // With KEY_UI_DEBUG set, ActivityMain is expected to finish at once and hand off to
        // ActivitySettings instead of staying open.
        assertTrue(activityMain.isFinishing());

        Intent intentSettings = shadowOf(activityMain).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), intentSettings.getComponent().getClassName());
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class, intentSettings).setup().get();
        // The "fr" passed as KEY_UI_SET_LOCALE to ActivityMain must reach the configuration of the
        // settings activity it starts.
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
    }
}
