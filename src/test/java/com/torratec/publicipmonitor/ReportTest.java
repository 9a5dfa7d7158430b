/*
 * Robolectric tests that start ServiceMain against local mail and HTTP servers and check what it
 * reports. setUp starts a GreenMail SMTP server on a free port and a TestHosts HTTP server. It
 * then stages preferences that point the service at both servers, but does not commit them. Each
 * test adds its own keys to the same editor and then calls startMonitor, which commits everything
 * before it starts the service, so all keys must be put before that call. Results are read back
 * from the GreenMail inbox and from the request log that TestHosts keeps.
 */
package com.torratec.publicipmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.torratec.publicipmonitor.libs.SQZCommonApis;
import com.torratec.publicipmonitor.stubs.StubBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    TestHosts mHosts;
    GreenMail mGreenMail;
    SharedPreferences.Editor mEditor;
    ServiceController<ServiceMain> mService;

    @Before
    public void setUp() throws Exception {
        mHosts = new TestHosts();
        int iPort;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so GreenMail
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            iPort = socket.getLocalPort();
        }
        mGreenMail = new GreenMail(new ServerSetup(iPort, "localhost", ServerSetup.PROTOCOL_SMTP));
        // These credentials match the login username and password staged below, so the service's
        // SMTP login succeeds.
        mGreenMail.setUser("monitor@example.com", "secret");
        mGreenMail.start();
        mEditor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email_server_hostname_ip", "localhost")
                .putString("email_server_port", String.valueOf(iPort))
                .putString("email_server_login_username", "monitor@example.com")
                .putString("email_server_login_password", "secret")
                .putString("general_send_email_to", "me@example.com")
                .putString("general_send_http_request_url1", mHosts.url("/report1"))
                .putString("general_send_http_request_url1_parameter_name", "ip")
                .putString("general_send_http_request_url2", mHosts.url("/report2"));
    }

    @After
    public void tearDown() throws Exception {
        // mService stays null when a test fails before startMonitor runs, so there is then nothing
        // to destroy.
        if (mService != null) {
            mService.destroy();
        }
        mGreenMail.stop();
        mHosts.close();
    }

    void startMonitor() {
        mEditor.commit();
        Intent intent = new Intent("com.torratec.publicipmonitor.service.action.start");
        // startCommand(0, 1) passes flags 0 and start id 1, as if the system had delivered this
        // start intent once.
        mService = Robolectric.buildService(ServiceMain.class, intent).create().startCommand(0, 1);
    }

    String firstSubject() throws Exception {
        // Waits up to 20 seconds for one message; on timeout the assertion message holds the app
        // logger's lines joined by newlines, so the cause shows in the failure.
        boolean bReceived = mGreenMail.waitForIncomingEmail(20000, 1);
        assertTrue(String.join("\n", ((AppGlobalVars) RuntimeEnvironment.getApplication()).mSQZLogger.getLogs()), bReceived);
        return mGreenMail.getReceivedMessages()[0].getSubject();
    }

    @Test
    public void reportsTheIPByEmailAndHTTP() throws Exception {
        mEditor.putBoolean("general_send_email", true).putBoolean("general_send_http_request", true);
        startMonitor();

        String strSubject = firstSubject();
        assertTrue(strSubject, strSubject.startsWith("Current public IP [127.0.0.1] ["));
        assertTrue(strSubject, strSubject.endsWith(" (Public IP Monitor free version)"));
        assertEquals("me@example.com", mGreenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        // count matches substrings, so "/report" counts hits on both /report1 and /report2; 2
        // means each URL was called once. waitFor keeps idling the main looper while it waits.
        assertTrue(TestHosts.waitFor(() -> mHosts.count("/report") == 2));
        // Only URL 1 has a parameter name, "ip", so only its request is expected to carry
        // ip=127.0.0.1.
        assertEquals(1, mHosts.count("/report1?ip=127.0.0.1"));
        assertEquals(1, mHosts.count("/report2"));
    }

    @Test
    public void startTLSBeginsInPlainText() throws Exception {
        // The GreenMail server speaks plain SMTP, so a delivered mail shows that the starttls
        // setting still opens the connection in plain text.
        mEditor.putString("email_server_ssl_type", "starttls").putBoolean("general_send_email", true);
        startMonitor();

        assertTrue(firstSubject().startsWith("Current public IP [127.0.0.1] ["));
    }

    @Test
    public void failedCheckReportsTheError() throws Exception {
        // Both IP services answer 500, so the lookup fails; the test expects an error subject and
        // ip=error on URL 1.
        mHosts.miEngine1Code = 500;
        mHosts.miEngine3Code = 500;
        mEditor.putBoolean("general_send_email", true).putBoolean("general_send_http_request", true);
        startMonitor();

        assertTrue(firstSubject().startsWith("Failed to get the public IP ["));
        assertTrue(TestHosts.waitFor(() -> mHosts.count("/report1?ip=error") == 1));
    }

    @Test
    public void onlyWhenChangedSkipsAnUnchangedIP() throws Exception {
        // With a check interval of "0", the test waits for at least three lookups at the first IP
        // service and expects only one report, because the IP never changes.
        mEditor.putString("general_check_interval", "0").putBoolean("general_send_http_request", true);
        startMonitor();

        // Log entries begin with the Host header, so counting the host name counts the lookups
        // sent to that service.
        assertTrue(TestHosts.waitFor(() -> mHosts.count("bot.whatismyipaddress.com") >= 3));
        assertEquals(1, mHosts.count("/report1"));
    }

    @Test
    public void autoSendStatusAtAFixedIntervalSends() throws Exception {
        mEditor.putString("auto_send_status_type", "fixedinterval")
                .putBoolean("auto_send_status_send_email", true)
                .putString("auto_send_status_send_email_to", "status@example.com")
                .putBoolean("auto_send_status_send_http_request", true)
                .putString("auto_send_status_send_http_request_url1", mHosts.url("/status"));
        startMonitor();

        assertTrue(firstSubject().startsWith("Current public IP [127.0.0.1] ["));
        MimeMessage message = mGreenMail.getReceivedMessages()[0];
        assertEquals("status@example.com", message.getAllRecipients()[0].toString());
        assertTrue(TestHosts.waitFor(() -> mHosts.count("/status") == 1));
    }

    @Test
    public void autoSendStatusAtFixedTimePointsSendsOncePerPoint() throws Exception {
        // Two fixed time points one minute apart are joined with a comma, each formatted by
        // SQZCommonApis.formatDateTime with format code 7.
        long lNow = System.currentTimeMillis();
        mEditor.putString("general_check_interval", "0")
                .putString("auto_send_status_type", "fixedtimepoints")
                .putString("auto_send_status_fixed_times", SQZCommonApis.formatDateTime(lNow, 7) + ","
                        + SQZCommonApis.formatDateTime(lNow + 60000, 7))
                .putBoolean("auto_send_status_send_http_request", true)
                .putString("auto_send_status_send_http_request_url1", mHosts.url("/status"));
        startMonitor();

        assertTrue(TestHosts.waitFor(() -> mHosts.count("/status") >= 1));
        assertTrue(TestHosts.waitFor(() -> mHosts.count("bot.whatismyipaddress.com") >= 5));
        // After at least five lookups there must be no more than two status requests, one for each
        // time point, so repeated checks do not resend for the same point.
        assertTrue(mHosts.count("/status") <= 2);
    }

    @Test
    public void purchaseStoredByTheAppDropsTheSuffix() throws Exception {
        // Reflection sets the private static sbPaid to true while ActivityMain sets up, and the
        // finally block resets it. The test then expects the purchase to persist in the app, so
        // the subject drops "free version".
        Field field = StubBilling.class.getDeclaredField("sbPaid");
        field.setAccessible(true);
        field.setBoolean(null, true);
        try {
            Robolectric.buildActivity(ActivityMain.class).setup();
        } finally {
            field.setBoolean(null, false);
        }
        mEditor.putBoolean("general_send_email", true);
        startMonitor();

        String strSubject = firstSubject();
        assertFalse(strSubject, strSubject.contains("free version"));
    }
}
