/*
 * Robolectric tests of the monitor: the main screen's status views and background colour, the
 * service that ActivityMain requests, and the public IP lookup's fallback between engines.
 * TestHosts is opened before and closed after each test. Tests set its response codes per engine,
 * count its requests by path and use it to start the requested service and to poll for results.
 * Robolectric only records service start and stop requests, so the tests create and destroy
 * ServiceMain themselves.
 */
package com.torratec.publicipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    TestHosts mHosts;

    @Before
    public void setUp() throws Exception {
        mHosts = new TestHosts();
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so hosts are always closed before the next test.
        mHosts.close();
    }

    static int color(ActivityMain activity) {
        // The tests read state from this colour: 0xFF808080 when stopped, 0xFF191970 while running
        // with an IP, 0xFFFF0000 on a lookup error.
        return ((ColorDrawable) activity.mLinearLayoutRoot.getBackground()).getColor();
    }

    @Test
    public void launchShowsStopped() {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs any posted main-thread work before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Stopped", activity.mTextViewStatus.getText().toString());
        assertEquals(0xFF808080, color(activity));
    }

    @Test
    public void startShowsRunningWithIPAndStopShowsStopped() throws Exception {
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_start_monitor);
        // The click only records a start request; this builds and starts ServiceMain from that
        // intent.
        ServiceController<ServiceMain> service = TestHosts.startRequestedService();

        // Polled, because the lookup finishes on another thread after the service starts.
        assertTrue(TestHosts.waitFor(() -> activity.mTextViewPublicIP.getText().toString().equals("Public IP: 127.0.0.1")));
        assertEquals("Running", activity.mTextViewStatus.getText().toString());
        assertTrue(activity.mTextViewLastCheckDateTime.getText().toString().startsWith("Last check: "));
        assertEquals(0xFF191970, color(activity));
        // The foreground notification's tap target must be ActivityMain, as passed to
        // setNotification.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(ActivityMain.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A screen opened later asks the running service and shows its state too.
        ActivityMain activityLater = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> activityLater.mTextViewPublicIP.getText().toString().equals("Public IP: 127.0.0.1")));

        shadowOf(activity).clickMenuItem(R.id.action_stop_monitor);
        // The stop is only recorded, so the test destroys the service itself and idles the main
        // looper to deliver what that sends to the screen.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Stopped", activity.mTextViewStatus.getText().toString());
        assertEquals("", activity.mTextViewPublicIP.getText().toString());
        assertEquals(0xFF808080, color(activity));
        String strLogs = String.join("\n", ((AppGlobalVars) RuntimeEnvironment.getApplication()).mSQZLogger.getLogs());
        // Each expected log line carries a bracketed prefix ending just before the message.
        assertTrue(strLogs, strLogs.contains("] Service started") && strLogs.contains("] Service stopped"));
    }

    @Test
    public void stopBeforeTheMonitorThreadRunsEndsIt() throws Exception {
        // Created and destroyed before the monitor function runs, so the function starts with the
        // service already stopped.
        ServiceController<ServiceMain> service = Robolectric.buildService(ServiceMain.class).create().destroy();
        Thread thread = new Thread(service.get()::threadFunctionMonitor);
        thread.start();
        // Waits at most 5 seconds; a function that keeps looping leaves the thread alive and fails
        // the check.
        thread.join(5000);

        assertFalse(thread.isAlive());
    }

    @Test
    public void engine1FailingFallsBackToEngine3() {
        // With engine 1 answering 500, the lookup must still succeed, querying the ipinfo.io path
        // exactly once.
        mHosts.miEngine1Code = 500;
        SQZGetPublicIP getPublicIP = new SQZGetPublicIP(RuntimeEnvironment.getApplication());

        assertTrue(getPublicIP.doGetPublicIP());
        assertEquals("127.0.0.1", getPublicIP.getPublicIPValue());
        assertEquals(1, mHosts.count("ipinfo.io/json"));
    }

    @Test
    public void bothEnginesFailingShowsErrorOnAutoStart() throws Exception {
        mHosts.miEngine1Code = 500;
        mHosts.miEngine3Code = 500;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMain.class)
                .putExtra("KEY_UI_AUTO_START", true).putExtra("KEY_UI_SET_LOCALE", "en");
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
        // peek leaves the intent queued, so startRequestedService still finds it.
        assertEquals("en", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getStringExtra("KEY_UI_SET_LOCALE"));
        ServiceController<ServiceMain> service = TestHosts.startRequestedService();

        assertTrue(TestHosts.waitFor(() -> activity.mTextViewPublicIP.getText().toString().equals("Public IP: Error")));
        assertEquals(0xFFFF0000, color(activity));
        service.destroy();
    }
}
