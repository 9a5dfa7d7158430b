/*
 * Robolectric tests of the main screen's hint dialog and purchase flow. They cover the remove-ad
 * purchase with billing unpaid or paid, and opening settings while a monitor runs. setPaid changes
 * a private static flag by reflection; because it is static, tearDown sets it back to false after
 * every test. menu rebuilds the options menu to check which items the activity offers at that
 * moment.
 */
package com.torratec.publicipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.support.v4.content.LocalBroadcastManager;

import com.torratec.publicipmonitor.stubs.StubBilling;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Opened from the same application the activity uses, so values the activity writes are seen
     * here.
     */
    SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Test code alone sets the billing stand-in to paid.
     */
    static void setPaid(boolean bPaid) throws Exception {
        // Reflection because the field is private to StubBilling.
        Field field = StubBilling.class.getDeclaredField("sbPaid");
        field.setAccessible(true);
        field.setBoolean(null, bPaid);
    }

    /**
     * The options menu as the activity builds it now.
     */
    static Menu menu(ActivityMain activity) {
        // A new menu on each call, so it reflects the purchase state after a click.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @After
    public void tearDown() throws Exception {
        setPaid(false);
    }

    @Test
    public void hintShowsOnResumeUntilNeverShow() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        // The hint appears on the first resume.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The negative button turns the hint off for good by storing false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mSharedPreferences.getBoolean("general_display_hint", true));

        ShadowAlertDialog.reset();
        // A later resume shows the hint only while that flag is true.
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void unpaidPurchaseFailsAndKeepsTheMenu() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_remove_ad);

        assertNotNull(menu(activity).findItem(R.id.action_remove_ad));
        // Reading with a default of true makes this pass only if false was actually stored.
        assertFalse(mSharedPreferences.getBoolean("general_auto_start_2", true));
    }

    @Test
    public void paidPurchaseSwitchesTheMenuAndStoresTheFlag() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Paid only after setup, so the purchase flow itself, not setup, must store the flag.
        setPaid(true);
        shadowOf(activity).clickMenuItem(R.id.action_remove_ad);

        assertNull(menu(activity).findItem(R.id.action_remove_ad));
        assertNotNull(menu(activity).findItem(R.id.action_settings));
        // A default of false here means true must have been written by the purchase.
        assertTrue(mSharedPreferences.getBoolean("general_auto_start_2", false));
    }

    @Test
    public void settingsOpenAfterTheInterstitialStoppingARunningMonitor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("KEY_UI_SET_LOCALE", "en");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // Sending the running-status action makes the screen treat the monitor as running without
        // starting a service.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.torratec.publicipmonitor.localmessage.action.servicestatus.running"));
        shadowOf(Looper.getMainLooper()).idle();

        // With the monitor running, opening settings first requests a stop, then starts
        // ActivitySettings.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertNotNull(shadowOf(activity).getNextStoppedService());
        Intent intentSettings = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivitySettings.class.getName(), intentSettings.getComponent().getClassName());
        // The locale is forwarded so the settings screen applies it through KEY_UI_SET_LOCALE.
        assertEquals("en", intentSettings.getStringExtra("KEY_UI_SET_LOCALE"));
    }
}
