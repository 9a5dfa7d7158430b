/*
 * Main screen that shows the monitor service's state and lets the user start or stop it or move to
 * the logs and settings screens. onResume resets the views to "not running" and sends a
 * servicestatus.get local broadcast. The two receivers mapped in onGetLocalBroadcastReceivers
 * repaint the views and set mbFlagServiceRunning when running or stopped messages come back. The
 * locale from KEY_UI_SET_LOCALE is kept in mstrLocale and forwarded to the service start intent
 * and to ActivitySettings. Which menu appears depends on isPurchased. The settings item goes
 * through enterInterstitialAdFlow, and onInterstitialAdClosed stops a running service and then
 * opens ActivitySettings.
 */
package com.torratec.publicipmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.publicipmonitor.libs.SQZActivity;
import com.torratec.publicipmonitor.libs.SQZCommonApis;
import com.torratec.publicipmonitor.libs.SQZInterfaceCommandReceiver;

import java.util.HashMap;

public class ActivityMain extends SQZActivity {

    /**
     * Opaque ARGB backgrounds for the root layout: grey when stopped or for unknown codes, dark
     * blue for status code 1, and red for status code 2.
     */
    final int STATUS_COLOR_NOT_RUNNING =            0xFF808080;
    final int STATUS_COLOR_RUNNING_OK =             0xFF191970;
    final int STATUS_COLOR_RUNNING_ERROR =          0xFFFF0000;

    final int REQUEST_PERMISSION_ID_GO_SETTINGS = 1;
    final int REQUEST_PERMISSION_ID_START_SERVICE = 2;

    ImageView mImageViewStatus;
    LinearLayout mLinearLayoutRoot;
    TextView mTextViewProcess;
    TextView mTextViewPublicIP;
    TextView mTextViewStatus;
    TextView mTextViewLastCheckDateTime;

    /**
     * Locale received in KEY_UI_SET_LOCALE. It may be null and is passed on unchanged to the
     * service and settings intents.
     */
    String mstrLocale;

    Handler mHandlerRefreshUI;

    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        // Each key is a local broadcast action string that maps to the receiver handling it. The
        // double-brace form is an anonymous HashMap subclass whose initializer block calls put.
        return new HashMap<String, SQZInterfaceCommandReceiver>() {
            {
                put("com.torratec.publicipmonitor.localmessage.action.servicestatus.running",
                        mILocalBroadcastHandlerServiceStatusRunning);
                put("com.torratec.publicipmonitor.localmessage.action.servicestatus.stopped",
                        mILocalBroadcastHandlerServiceStatusStopped);
            }
        };
    }

    /**
     * Same end state as the stopped receiver, minus the flag change. It is used as the placeholder
     * while a status reply is awaited.
     */
    void displayNotRunning() {
        mTextViewStatus.setText(R.string.activity_main_status_stopped);
        mTextViewProcess.setText("");

        mImageViewStatus.setImageResource(R.drawable.ic_status_not_running);
        mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);

        mTextViewLastCheckDateTime.setText("");

        mTextViewPublicIP.setText("");
    }

    /**
     * Sends a request only. Any answer arrives later at the running or stopped receiver. If
     * nothing replies, the screen keeps the not-running state set just before in onResume.
     */
    void tryGetServiceStatus() {
        Intent intent = new Intent();
        intent.setAction("com.torratec.publicipmonitor.localmessage.action.servicestatus.get");

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    public void getUIControls() {
        mLinearLayoutRoot = findViewById(R.id.linearLayoutRoot);
        mImageViewStatus = findViewById(R.id.imageViewStatus);
        mTextViewStatus = findViewById(R.id.textViewStatus);
        mTextViewPublicIP = findViewById(R.id.textViewPublicIP);
        mTextViewLastCheckDateTime = findViewById(R.id.textViewLastCheckDateTime);
        mTextViewProcess = findViewById(R.id.textViewProcess);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting first means a stale display from before the pause is never shown while the
        // reply is pending.
        displayNotRunning();

        tryGetServiceStatus();

        // Unpurchased users see the hint on every resume until they pick never-show. The default
        // of true shows it when general_display_hint has never been written.
        if (!isPurchased()) {
            if (mSharedPreferences.getBoolean(
                    "general_display_hint",
                    true)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.activity_main_purchase_hint)
                        .setPositiveButton(
                                R.string.activity_main_purchase_hint_agree,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        dialog.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                R.string.activity_main_purchase_hint_never_show,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        mSharedPreferencesEditor.putBoolean(
                                                "general_display_hint",
                                                false);
                                        // commit writes synchronously, so the next onResume
                                        // already reads false and skips the dialog.
                                        mSharedPreferencesEditor.commit();

                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        }
    }

    @Override
    protected void onInterstitialAdClosed() {
        Intent intent = new Intent();

        // mbFlagServiceRunning reflects the last running or stopped broadcast received. A running
        // service is stopped before settings opens.
        if (mbFlagServiceRunning) {
            intent.setClass(ActivityMain.this, ServiceMain.class);
            stopService(intent);
        }

        // The same Intent is reused; setClass replaces the ServiceMain component that was set for
        // stopService.
        intent.setClass(ActivityMain.this, ActivitySettings.class);
        intent.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getUIControls();

        Intent intentFrom = getIntent();

        boolean bAutoStart = intentFrom.getBooleanExtra(
                                "KEY_UI_AUTO_START",
                                false);

        String strLocale = intentFrom.getStringExtra("KEY_UI_SET_LOCALE");

        mstrLocale = strLocale;

        // This runs after mstrLocale is set, so the start intent carries the locale.
        if (bAutoStart) {
            goStartService();
        }

        // The title is set again after setLocale so it is looked up under the newly applied
        // locale.
        if (!TextUtils.isEmpty(strLocale)) {
            SQZCommonApis.setLocale(this, strLocale);

            getSupportActionBar().setTitle(R.string.app_name);
        }

        String strDebugCode = intentFrom.getStringExtra("KEY_UI_DEBUG");

        // A non-empty KEY_UI_DEBUG extra sends the user to ActivitySettings in debug mode, passing
        // the locale as KEY_UI_DATA1, and finishes this activity without calling setupIAB. Any
        // auto-start above has already happened by then.
        if (!TextUtils.isEmpty(strDebugCode)) {
            Intent intent = new Intent();
            intent.setClass(ActivityMain.this, ActivitySettings.class);
            if (!TextUtils.isEmpty(strLocale)) {
                intent.putExtra("KEY_UI_DATA1", strLocale);
            }
            intent.putExtra("KEY_UI_DEBUG", "GO");
            startActivity(intent);

            finish();
        } else{
            setupIAB();
        }
    }

    private SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceStatusRunning = new SQZInterfaceCommandReceiver() {

        @Override
        public void onCommandReceived(Context context, Intent intent) {
            // The flag is set true for every status code, including 0.
            mbFlagServiceRunning = true;

            int intServiceRunningStatus = intent.getIntExtra("KEY_UI_DATA1", 0);

            String strStatus = intent.getStringExtra("KEY_UI_DATA2");
            // Missing extras become "", so a label reads "label " and not "label null".
            if (TextUtils.isEmpty(strStatus)) {
                strStatus = "";
            }

            String strLastCheckDateTime = intent.getStringExtra("KEY_UI_DATA3");
            if (TextUtils.isEmpty(strLastCheckDateTime)) {
                strLastCheckDateTime = "";
            }

            String strProcess = intent.getStringExtra("KEY_UI_DATA4");
            if (TextUtils.isEmpty(strProcess)) {
                strProcess = "";
            }

            // Status codes: 0 resets to not running; 1 shows the KEY_UI_DATA2 text as the public
            // IP; 2 shows the error string in its place, with the same date and process lines. Any
            // other value shows stopped but leaves the IP and last-check texts as they were.
            switch (intServiceRunningStatus) {
                case 0:
                    displayNotRunning();

                    break;

                case 1:
                    mTextViewStatus.setText(R.string.service_main_status_running);

                    mImageViewStatus.setImageResource(R.drawable.ic_status_running_ok);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_RUNNING_OK);

                    mTextViewPublicIP.setText(getString(R.string.activity_main_public_ip) + " " + strStatus);
                    mTextViewLastCheckDateTime.setText(getString(R.string.activity_main_last_check_date_time) + " " + strLastCheckDateTime);
                    mTextViewProcess.setText(strProcess);

                    break;

                case 2:
                    mTextViewStatus.setText(R.string.service_main_status_running);

                    mImageViewStatus.setImageResource(R.drawable.ic_status_running_error);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_RUNNING_ERROR);

                    mTextViewPublicIP.setText(getString(R.string.activity_main_public_ip) + " " +  getString(R.string.common_error));
                    mTextViewLastCheckDateTime.setText(getString(R.string.activity_main_last_check_date_time) + " " + strLastCheckDateTime);
                    mTextViewProcess.setText(strProcess);

                    break;

                default:
                    mTextViewStatus.setText(R.string.activity_main_status_stopped);

                    mTextViewProcess.setText("");

                    mImageViewStatus.setImageResource(R.drawable.ic_status_not_running);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);

                    break;
            }
        }
    };

    private SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceStatusStopped = new SQZInterfaceCommandReceiver() {

        @Override
        public void onCommandReceived(Context context, Intent intent) {
            // Clearing the flag means onInterstitialAdClosed will not call stopService for a
            // service already reported stopped.
            mbFlagServiceRunning = false;

            mTextViewStatus.setText(R.string.activity_main_status_stopped);

            mTextViewPublicIP.setText("");
            mTextViewLastCheckDateTime.setText("");
            mTextViewProcess.setText("");

            mImageViewStatus.setImageResource(R.drawable.ic_status_not_running);
            mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);
        }
    };

    Runnable mRunnableRefreshUI = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 500 ms on mHandlerRefreshUI and does no other work.
            mHandlerRefreshUI.postDelayed(mRunnableRefreshUI, 500);
        }
    };

    void doStartService() {
        Intent intent = new Intent();
        intent.setAction("com.torratec.publicipmonitor.service.action.start");
        intent.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
        intent.setClass(this, ServiceMain.class);

        // From Android 8.0 a background start must use startForegroundService, and the started
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    void goStartService() {
        doStartService();
    }

    @Override
    protected void onPurchaseSuccessfully() {
        // Rebuilds the options menu so onCreateOptionsMenu switches to the purchased menu layout.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isPurchased()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_activity_main_purchased, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_activity_main, menu);
        }

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent = new Intent();

        switch (id) {
            case R.id.action_start_monitor:
                goStartService();
                break;

            case R.id.action_stop_monitor:
                intent.setClass(this, ServiceMain.class);
                stopService(intent);

                break;

            case R.id.action_logs:
                intent.setClass(this, ActivityLogs.class);
                startActivity(intent);

                break;

            case R.id.action_settings:
                // Returns here without calling the superclass. The settings screen itself is
                // started from onInterstitialAdClosed.
                super.enterInterstitialAdFlow();

                return true;

            case R.id.action_remove_ad:
                super.doRemoveAd();

                break;

            default:
                break;
        }

        // Every other case, including start, stop, logs and remove-ad, still passes the item to
        // the superclass after acting on it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPurchaseFailed() {

    }
}
