/*
 * Runs a service that, once its start action arrives, launches a monitor thread. The thread
 * repeatedly fetches an IP value through SQZGetPublicIP and reports it, along with scheduled
 * status reports, by email and HTTP GET. Settings are read from shared preferences in onCreate
 * into the fields below. The monitor thread reads those fields and updates the last-IP, status and
 * progress fields, which sendRunningBroadcast publishes over the local broadcast manager. Each
 * loop pass runs checkPublicIP and then autoSendStatusUpdate, and both lead into sendEmail and
 * sendHTTPRequest. onDestroy sets mbExit and joins the thread, and sendEmail polls mbExit between
 * its steps so that a stop can cut a send short.
 */
package com.torratec.publicipmonitor;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.torratec.publicipmonitor.libs.SQZCommonApis;
import com.torratec.publicipmonitor.libs.SQZInterfaceCommandReceiver;
import com.torratec.publicipmonitor.libs.SQZInterfaceIntentHandler;
import com.torratec.publicipmonitor.libs.SQZInterfaceMessageHandler;
import com.torratec.publicipmonitor.libs.SQZService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;

public class ServiceMain extends SQZService {
    /**
     * Display levels stored in miDisplayStatus and sent as KEY_UI_DATA1. The monitor sets the
     * middle level at start and after a successful fetch, and the high level after a failed one.
     */
    final int LEVEL_LOW = 0;
    final int LEVEL_MIDDLE = 1;
    final int LEVEL_HIGH = 2;

    AppGlobalVars mAppGlobalVars;
    MediaPlayer mMediaPlayerSilent;
    Thread mThreadMonitor;
    Runnable mRunnableMonitor = new Runnable() {
        @Override
        public void run() {
            threadFunctionMonitor();
        }
    };
    /**
     * Stop flag written by the start handler and onDestroy and read by the monitor loop and
     * sendEmail. The loop tests it only at the top of each pass.
     */
    boolean mbExit;
    SQZGetPublicIP mSQZGetPublicIP;

    /**
     * Milliseconds between IP checks, converted from a preference given in minutes.
     */
    int miGeneralCheckInterval;
    boolean mbGeneralOnlySendWhenChanged;
    boolean mbGeneralSendEmail;
    String mstrGeneralSendEmailTo;
    boolean mbGeneralSendHTTPRequest;
    String mstrGeneralSendHTTPRequestURL1;
    String mstrGeneralSendHTTPRequestURL1ParameterName;
    String mstrGeneralSendHTTPRequestURL2;
    String mstrGeneralSendHTTPRequestURL2ParameterName;
    String mstrEmailIPHostname;
    int miEmailPort;
    String mstrEmailServerSSLType;
    String mstrEmailLoginUsername;
    String mstrEmailLoginPassword;
    String mstrAutoSendStatusType;
    /**
     * Seconds between scheduled status reports, converted from a preference given in minutes.
     */
    int miAutoSendStatusFixedInterval;
    String mstrAutoSendStatusFixedTimes;
    boolean mbAutoSendStatusSendEmail;
    String mstrAutoSendStatusSendEmailTo;
    boolean mbAutoSendStatusSendHTTPRequest;
    String mstrAutoSendStatusSendHTTPRequestURL1;
    String mstrAutoSendStatusSendHTTPRequestURL2;
    String mstrProcessing;
    /**
     * Empty until the first check, then the fetched value after a success or the literal "error"
     * after a failure. checkPublicIP compares against it and sendStatus reports it.
     */
    String mstrLastPublicIP;
    String mstrLastCheckPublicIPDateTime;
    /**
     * Time of the last finished check. Zero makes the first pass check at once.
     */
    long mlLastCheckPublicIPTick;
    String mstrLastAutoSendStatusDate;
    long mlLastAutoSendStatusTick;
    /**
     * Time-point strings from the fixed-times preference, each mapped to whether it has already
     * fired since the last date change.
     */
    HashMap<String, Boolean> mHashMapAutoSendStatusTimes;
    int miCurrentStatus;
    int miDisplayStatus;
    boolean mbFlagPurchased;

    /**
     * Writes to logcat under the tag "pim" and adds a timestamped copy to the shared logger, which
     * the loop saves each pass and onDestroy saves once more.
     */
    void doLog(String str) {
        Log.i("pim" , str);
        String str2 = "[" + DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date()) + "] " + str;
        mAppGlobalVars.mSQZLogger.addLog(str2);
    }

    public void initVars() {
        mbRunning = false;
        mbExit = false;
        mstrProcessing = "";
        mlLastCheckPublicIPTick = 0L;
        mstrLastPublicIP = "";
        mstrLastCheckPublicIPDateTime = "";
        try {
            // Loops raw resource s for the life of the service. A failure to create or start it is
            // ignored, and onDestroy releases it.
            mMediaPlayerSilent = MediaPlayer.create(this, R.raw.s);
            mMediaPlayerSilent.setLooping(true);
            mMediaPlayerSilent.start();
        } catch (Exception e) {}
    }

    public void stopSelfByMessage(String str) {
        stopSelf();
    }

    boolean initService() {
        // Resets runtime state before settings are read. readPreferences is called only from here,
        // so changed preferences apply only when the service is created again.
        initVars();
        readPreferences();
        return true;
    }

    void readPreferences() {
        // Read under this key and used only by sendEmail, which appends a free-version note to the
        // subject while the value is false.
        mbFlagPurchased = mSharedPreferences.getBoolean("general_auto_start_2", false);
        // The preference holds minutes, so 5 becomes 5 * 60 * 1000 = 300000 ms.
        miGeneralCheckInterval = safeGetInt("general_check_interval", getString(R.string.dvs_auto_send_status_fixed_interval)) * 60 * 1000;
        mbGeneralOnlySendWhenChanged = mSharedPreferences.getBoolean("general_only_send_when_changed", getResources().getBoolean(R.bool.dvb_general_only_send_when_changed));
        mbGeneralSendEmail = mSharedPreferences.getBoolean("general_send_email", getResources().getBoolean(R.bool.dvb_general_send_email));
        mstrGeneralSendEmailTo = mSharedPreferences.getString("general_send_email_to", "");
        mbGeneralSendHTTPRequest = mSharedPreferences.getBoolean("general_send_http_request", getResources().getBoolean(R.bool.dvb_general_send_http_request));
        mstrGeneralSendHTTPRequestURL1 = mSharedPreferences.getString("general_send_http_request_url1", "");
        mstrGeneralSendHTTPRequestURL1ParameterName = mSharedPreferences.getString("general_send_http_request_url1_parameter_name", "");
        mstrGeneralSendHTTPRequestURL2 = mSharedPreferences.getString("general_send_http_request_url2", "");
        mstrGeneralSendHTTPRequestURL2ParameterName = mSharedPreferences.getString("general_send_http_request_url2_parameter_name", "");
        mstrEmailIPHostname = mSharedPreferences.getString("email_server_hostname_ip", "");
        miEmailPort = safeGetInt("email_server_port", getString(R.string.dvs_email_port));
        mstrEmailServerSSLType = mSharedPreferences.getString("email_server_ssl_type", getString(R.string.dvs_email_ssl_type));
        mstrEmailLoginUsername = mSharedPreferences.getString("email_server_login_username", "");
        mstrEmailLoginPassword = mSharedPreferences.getString("email_server_login_password", "");
        mstrAutoSendStatusType = mSharedPreferences.getString("auto_send_status_type", getString(R.string.dvs_auto_send_status_type));
        // Minutes become seconds, so 2 becomes 120. Zero would make every pass send a status, so
        // it is replaced by 60 seconds and the preference is rewritten as 1 minute.
        miAutoSendStatusFixedInterval = safeGetInt("auto_send_status_fixed_interval", getString(R.string.dvs_auto_send_status_fixed_interval)) * 60;
        if (miAutoSendStatusFixedInterval == 0) {
            miAutoSendStatusFixedInterval = 60;
            mSharedPreferencesEditor.putString("auto_send_status_fixed_interval", "1");
            mSharedPreferencesEditor.commit();
        }
        mstrAutoSendStatusFixedTimes = mSharedPreferences.getString("auto_send_status_fixed_times", getString(R.string.dvs_auto_send_status_fixed_times));
        mbAutoSendStatusSendEmail = mSharedPreferences.getBoolean("auto_send_status_send_email", getResources().getBoolean(R.bool.dvb_send_email));
        mstrAutoSendStatusSendEmailTo = mSharedPreferences.getString("auto_send_status_send_email_to", "");
        mbAutoSendStatusSendHTTPRequest = mSharedPreferences.getBoolean("auto_send_status_send_http_request", getResources().getBoolean(R.bool.dvb_send_http_request));
        mstrAutoSendStatusSendHTTPRequestURL1 = mSharedPreferences.getString("auto_send_status_send_http_request_url1", "");
        mstrAutoSendStatusSendHTTPRequestURL2 = mSharedPreferences.getString("auto_send_status_send_http_request_url2", "");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An optional locale extra is applied before the base class handles the intent.
        String strLocale = intent.getStringExtra("KEY_UI_SET_LOCALE");
        if (!TextUtils.isEmpty(strLocale)) {
            SQZCommonApis.setLocale(this, strLocale);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application object must be AppGlobalVars. Its logger is what doLog writes to, so
        // this assignment has to come before the first doLog.
        mAppGlobalVars = (AppGlobalVars)getApplication();
        mSQZGetPublicIP = new SQZGetPublicIP(this);
        doLog(getString(R.string.service_main_started));
        if (!initService()) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (mMediaPlayerSilent != null) {
            try {
                mMediaPlayerSilent.release();
            } catch (Exception e) {}
        }
        // Set before the join so that the loop and any email send in progress see the stop. The
        // join then waits for the current pass to finish, including any HTTP request up to its
        // timeouts, before the stopped broadcast and the final log save.
        mbExit = true;
        if (mThreadMonitor != null) {
            try {
                mThreadMonitor.join();
            } catch (Exception e) {}
            mThreadMonitor = null;
        }
        sendStoppedBroadcast();
        doLog(getString(R.string.service_main_stopped));
        mAppGlobalVars.mSQZLogger.saveLogs();
        super.onDestroy();
    }

    /**
     * Answers a status query with the running broadcast. A query can arrive midway through a pass,
     * so the reply may carry a progress text that the loop has not yet cleared.
     */
    private SQZInterfaceCommandReceiver mSQZInterfaceCommandReceiverServiceStatusGet = new SQZInterfaceCommandReceiver() {
        @Override
        public void onCommandReceived(Context context, Intent localIntent) {
            sendRunningBroadcast();
        }
    };

    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return new HashMap<String, SQZInterfaceCommandReceiver>() {{
            put("com.torratec.publicipmonitor.localmessage.action.servicestatus.get", mSQZInterfaceCommandReceiverServiceStatusGet);
        }};
    }

    @Override
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }

    private SQZInterfaceIntentHandler mSQZInterfaceIntentHandlerStart = new SQZInterfaceIntentHandler() {
        @Override
        public void onIntent(Intent intent) {
            // Monitoring starts only on the start action, not in onCreate. The notification is set
            // here as well. The stop flag is reset before the thread starts, so a start after an
            // earlier stop can loop again and a stop that comes before the thread runs still ends it.
            mbExit = false;
            mThreadMonitor = new Thread(mRunnableMonitor);
            mThreadMonitor.start();
            setNotification(ActivityMain.class, getString(R.string.app_name), "", R.drawable.ic_notification);
        }
    };

    @Override
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        return new HashMap<String, SQZInterfaceIntentHandler>() {{
            put("com.torratec.publicipmonitor.service.action.start", mSQZInterfaceIntentHandlerStart);
        }};
    }

    /**
     * Extras DATA1 to DATA4 carry the display level, the last IP value, the time of the last check
     * and the current progress text.
     */
    void sendRunningBroadcast() {
        Intent intent = new Intent("com.torratec.publicipmonitor.localmessage.action.servicestatus.running");
        intent.putExtra("KEY_UI_DATA1", miDisplayStatus);
        intent.putExtra("KEY_UI_DATA2", mstrLastPublicIP);
        intent.putExtra("KEY_UI_DATA3", mstrLastCheckPublicIPDateTime);
        intent.putExtra("KEY_UI_DATA4", mstrProcessing);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    void sendStoppedBroadcast() {
        Intent intent = new Intent("com.torratec.publicipmonitor.localmessage.action.servicestatus.stopped");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    void sendInternalBroadcast(String action) {
        Intent intent = new Intent(action);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void threadFunctionMonitor() {
        // Schedule state is rebuilt each time a thread starts, using the preferences read in
        // onCreate.
        mbRunning = true;
        autoSendStatusInit();
        miCurrentStatus = LEVEL_MIDDLE;
        miDisplayStatus = miCurrentStatus;
        long lTick = System.currentTimeMillis();
        while (!mbExit) {
            // Each pass broadcasts first and then pauses for half a second. The UI therefore gets
            // an update about every 500 ms plus whatever time the checks and sends take.
            sendRunningBroadcast();
            try {
                Thread.sleep(500);
            } catch (Exception e) {}
            checkPublicIP();
            autoSendStatusUpdate();
            mAppGlobalVars.mSQZLogger.saveLogs();
            // Cleared at the end of the pass so the next broadcast shows no stale step text.
            mstrProcessing = "";
        }
    }

    void checkPublicIP() {
        long lCurrentTick = System.currentTimeMillis();
        // With an interval of 300000 ms, a call made 120000 ms after the last check returns here.
        // The tick is updated only after the fetch and sends finish, so their duration is not
        // counted in the wait.
        if (lCurrentTick - mlLastCheckPublicIPTick < miGeneralCheckInterval) return;
        doLog(getString(R.string.service_main_trying_to_get_public_ip));
        if (mSQZGetPublicIP.doGetPublicIP()) {
            miDisplayStatus = LEVEL_MIDDLE;
            String strIP = mSQZGetPublicIP.getPublicIPValue();
            doLog(getString(R.string.service_main_current_public_ip) + " " + strIP);
            if (mbGeneralOnlySendWhenChanged) {
                // The stored value starts empty and becomes "error" after a failure. So the first
                // success, and the first success after any failure, both count as a change.
                if (!mstrLastPublicIP.equals(strIP)) {
                    doLog(getString(R.string.service_main_public_ip_changed));
                    sendPublicIP(strIP);
                } else {
                    doLog(getString(R.string.service_main_public_ip_not_changed));
                }
            } else {
                sendPublicIP(strIP);
            }
            mstrLastPublicIP = strIP;
        } else {
            // A failure is reported on every check, whatever the only-when-changed setting is.
            doLog(getString(R.string.service_main_get_public_ip_error));
            miDisplayStatus = LEVEL_HIGH;
            // An empty string tells sendPublicIP to report the failure, with "error" as the
            // parameter value.
            sendPublicIP("");
            mstrLastPublicIP = "error";
        }
        mlLastCheckPublicIPTick = System.currentTimeMillis();
        mstrLastCheckPublicIPDateTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date());
    }

    /**
     * Each of the two URLs is handled the same way. An empty URL is skipped, and an empty
     * parameter name sends the URL unchanged. Otherwise a query is appended with the value as is,
     * so URL U, name ip and value V give U?ip=V. The email subject names the IP in brackets, or
     * gives the error text when strIP is empty.
     */
    void sendPublicIP(String strIP) {
        if (TextUtils.isEmpty(strIP)) {
            if (mbGeneralSendEmail) {
                sendEmail(mstrGeneralSendEmailTo, getString(R.string.service_main_get_public_ip_error));
            }
            if (mbGeneralSendHTTPRequest) {
                if (!TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL1)) {
                    if (TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL1ParameterName)) {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL1);
                    } else {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL1 + "?" + mstrGeneralSendHTTPRequestURL1ParameterName + "=" + "error");
                    }
                }
                if (!TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL2)) {
                    if (TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL2ParameterName)) {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL2);
                    } else {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL2 + "?" + mstrGeneralSendHTTPRequestURL2ParameterName + "=" + "error");
                    }
                }
            }
        } else {
            if (mbGeneralSendEmail) {
                sendEmail(mstrGeneralSendEmailTo, getString(R.string.service_main_current_public_ip) + " [" + strIP + "]");
            }
            if (mbGeneralSendHTTPRequest) {
                if (!TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL1)) {
                    if (TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL1ParameterName)) {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL1);
                    } else {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL1 + "?" + mstrGeneralSendHTTPRequestURL1ParameterName + "=" + strIP);
                    }
                }
                if (!TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL2)) {
                    if (TextUtils.isEmpty(mstrGeneralSendHTTPRequestURL2ParameterName)) {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL2);
                    } else {
                        sendHTTPRequest(mstrGeneralSendHTTPRequestURL2 + "?" + mstrGeneralSendHTTPRequestURL2ParameterName + "=" + strIP);
                    }
                }
            }
        }
    }

    void autoSendStatusInit() {
        // Any type other than these two leaves both schedules unset, and autoSendStatusUpdate then
        // sends nothing.
        if (mstrAutoSendStatusType.equals("fixedinterval")) {
            mlLastAutoSendStatusTick = 0;
        } else if (mstrAutoSendStatusType.equals("fixedtimepoints")) {
            // Starting from today's date means the per-day reset first happens when the date next
            // changes.
            mstrLastAutoSendStatusDate = SQZCommonApis.formatDateTime(System.currentTimeMillis(), 9);
            mHashMapAutoSendStatusTimes = new HashMap<String, Boolean>();
            String str = mstrAutoSendStatusFixedTimes;
            int index;
            boolean bFlagLoop = true;
            // Splits the list on commas. For "A,,B", A is stored and ",B" is kept. The empty piece
            // is skipped next, leaving "B". With no comma left, B is stored and the loop ends.
            // Duplicate entries collapse into one key.
            while (bFlagLoop) {
                index = str.indexOf(",");
                String strTempValue = str;
                if (index == -1) {
                    bFlagLoop = false;
                } else {
                    strTempValue = str.substring(0, index);
                    str = str.substring(index + 1);
                }
                // The emptiness test uses the trimmed text, but the key is stored untrimmed. The
                // key must therefore equal the format-7 time string exactly before it can fire.
                if (!TextUtils.isEmpty(strTempValue.trim())) {
                    mHashMapAutoSendStatusTimes.put(strTempValue, false);
                }
            }
        }
    }

    void autoSendStatusUpdate() {
        if (mstrAutoSendStatusType.equals("fixedinterval")) {
            long lCurrentTick = System.currentTimeMillis();
            // Elapsed seconds are truncated, so with a 60 s interval, 59999 ms gives 59 and waits,
            // while 60000 ms gives 60 and sends. The initial zero tick makes the first pass send
            // at once, after checkPublicIP has run in that same pass.
            long lInterval = (lCurrentTick - mlLastAutoSendStatusTick) / 1000;
            if (lInterval >= miAutoSendStatusFixedInterval) {
                mlLastAutoSendStatusTick = lCurrentTick;
                sendStatus();
            }
        } else if (mstrAutoSendStatusType.equals("fixedtimepoints")) {
            long lCurrentTick = System.currentTimeMillis();
            String strDate = SQZCommonApis.formatDateTime(lCurrentTick, 9);
            String strTime = SQZCommonApis.formatDateTime(lCurrentTick, 7);
            // On a new date every flag is cleared, so each time point fires once per day.
            // Replacing the values of existing keys does not change the key set, so the loop over
            // it is not disturbed.
            if (!strDate.equals(mstrLastAutoSendStatusDate)) {
                for (String strTemp : mHashMapAutoSendStatusTimes.keySet()) {
                    mHashMapAutoSendStatusTimes.put(strTemp, false);
                }
                mstrLastAutoSendStatusDate = strDate;
            }
            // Fires only when the current time string equals a listed key exactly and that key has
            // not fired since the last reset.
            if (mHashMapAutoSendStatusTimes.containsKey(strTime)) {
                if (!mHashMapAutoSendStatusTimes.get(strTime)) {
                    mHashMapAutoSendStatusTimes.put(strTime, true);
                    sendStatus();
                }
            }
        }
    }

    /**
     * Sends the last public IP, or its error, to the auto-send status email address and URLs. The
     * URLs are requested as they are.
     */
    void sendStatus() {
        // If no check has run yet, the empty value is reported inside the brackets.
        String strStatus = getString(R.string.service_main_current_public_ip) + " [" + mstrLastPublicIP + "]";
        if (mstrLastPublicIP.equals("error")) {
            strStatus = getString(R.string.service_main_get_public_ip_error);
        }
        if (mbAutoSendStatusSendEmail) {
            sendEmail(mstrAutoSendStatusSendEmailTo, strStatus);
        }
        if (mbAutoSendStatusSendHTTPRequest) {
            if (!TextUtils.isEmpty(mstrAutoSendStatusSendHTTPRequestURL1)) {
                sendHTTPRequest(mstrAutoSendStatusSendHTTPRequestURL1);
            }
            if (!TextUtils.isEmpty(mstrAutoSendStatusSendHTTPRequestURL2)) {
                sendHTTPRequest(mstrAutoSendStatusSendHTTPRequestURL2);
            }
        }
    }

    void sendHTTPRequest(String strURL) {
        // Each step sets mstrProcessing for the status broadcast and logs it. An empty URL is
        // logged and skipped.
        mstrProcessing = getString(R.string.service_main_sending_http_request);
        doLog(mstrProcessing);
        if (TextUtils.isEmpty(strURL)) {
            doLog(getString(R.string.service_main_error_http_url_not_configured));
            return;
        }
        doLog(strURL);
        HttpURLConnection urlConnection = null;
        BufferedReader br = null;
        try {
            URL url = new URL(strURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // The connect waits up to 10 s and each read up to 1 s. These limits cap how long a
            // single wait can hold up the loop and onDestroy's join.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(1000);
            urlConnection.connect();
            // The whole body is read as UTF-8 and trimmed, but only success or failure is
            // recorded.
            br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"utf-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line=br.readLine())!=null){
                sb.append(line);
            }
            br.close();
            String strResult = sb.toString();
            strResult = strResult.trim();//this will be the data that you have requested.
            urlConnection.disconnect();
            mstrProcessing = getString(R.string.service_main_send_http_request_done);
            doLog(mstrProcessing);
        } catch (Exception e) {
            // Any failure is logged and swallowed so the loop keeps running. This includes an
            // error status that makes getInputStream throw. The reader and connection are then
            // closed on a best-effort basis.
            doLog(e.toString());
            mstrProcessing = getString(R.string.service_main_send_http_request_error);
            doLog(mstrProcessing);
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e2) {
                }
            }
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e2) {
                }
            }
        }
    }

    void sendEmail(String strSendTo, String subject) {
        mstrProcessing = getString(R.string.service_main_sending_email);
        doLog(mstrProcessing);
        // With no server host, nothing is sent, and the error text stays in mstrProcessing until
        // the loop clears it.
        if (TextUtils.isEmpty(mstrEmailIPHostname)) {
            mstrProcessing = getString(R.string.service_main_error_email_server_not_configured);
            doLog(getString(R.string.service_main_error_email_server_not_configured));
            return;
        }
        // Appends the local time, so subject S becomes "S [time]".
        subject = String.format("%s [%s]", subject, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date()));
        if (!mbFlagPurchased) {
            subject += " (Public IP Monitor free version)";
        }
        // mbExit is checked here and between the connection steps. A stop from onDestroy then ends
        // the send early, and the join returns sooner.
        if (mbExit) return;
        SQZMailAccountOptions mailAcc = new SQZMailAccountOptions();
        mailAcc.strHostName = mstrEmailIPHostname;
        mailAcc.iPort = miEmailPort;
        // Any value other than ssltls or starttls disables TLS.
        if (mstrEmailServerSSLType.equals("ssltls")) {
            mailAcc.iSSLType = SQZMailAccountOptions.SSLTYPE_SSLTLS;
        } else if (mstrEmailServerSSLType.equals("starttls")) {
            mailAcc.iSSLType = SQZMailAccountOptions.SSLTYPE_STARTTLS;
        } else {
            mailAcc.iSSLType = SQZMailAccountOptions.SSLTYPE_DISABLED;
        }
        mailAcc.strLoginID = mstrEmailLoginUsername;
        mailAcc.strLoginPassword = mstrEmailLoginPassword;
        // The login name also serves as the sender address.
        mailAcc.strSendFrom = mstrEmailLoginUsername;
        SQZMailSendOptions sendOP = new SQZMailSendOptions();
        sendOP.strSendTo = strSendTo;
        sendOP.strSubject = subject;
        SQZMail mail = null;
        try {
            mail = new SQZMail(mailAcc);
            if (mbExit) return;
            // The calls run in this order: startSend with the message options, then connectServer,
            // sendData and closeConnection.
            mail.startSend(sendOP);
            mail.connectServer();
            if (mbExit) {
                try {
                    mail.closeConnection();
                } catch (Exception ee) {}
                return;
            }
            mail.sendData();
            mail.closeConnection();
            mstrProcessing = getString(R.string.service_main_send_email_ok);
            doLog(mstrProcessing);
        } catch (Exception e) {
            // Errors are logged and swallowed, and the connection is closed if the client was
            // created.
            doLog(e.toString());
            mstrProcessing = getString(R.string.service_main_send_email_error);
            doLog(mstrProcessing);
            try {
                if (mail != null) {
                    mail.closeConnection();
                }
            } catch (Exception ee) {}
        }
    }


}
