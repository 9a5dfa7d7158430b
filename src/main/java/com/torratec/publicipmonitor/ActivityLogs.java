/*
 * Displays the shared logger's entries in an EditText and keeps the view current by polling once a
 * second with a Runnable that reposts itself on a Handler until onDestroy removes it. The logger
 * is reached through the AppGlobalVars application object, so clearing it here affects that shared
 * logger and not just this screen. Exporting writes every entry to a timestamped text file under
 * external storage. On Android 6.0 and later it first asks for WRITE_EXTERNAL_STORAGE at runtime,
 * and the export then resumes from onRequestPermissionsResult.
 */
package com.torratec.publicipmonitor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.publicipmonitor.libs.SQZActivity;
import com.torratec.publicipmonitor.libs.SQZCommonApis;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class ActivityLogs extends SQZActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * resume the export.
     */
    final int REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE = 1;

    EditText mEditTextLogs;
    AppGlobalVars mAppGlobalVars;
    ArrayList<String> mArrayListLogs;
    Handler mHandlerTimer;
    /**
     * Text last written into the EditText. A freshly built log that equals it leaves the view
     * untouched. It starts as "" in onCreate, so the first non-empty log is always written.
     */
    String mstrLastLogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logs);

        mEditTextLogs = findViewById(R.id.editTextLogs);

        mstrLastLogs = "";

        // OR-ing the flag keeps the layout's existing input-type bits and only adds the one that
        // turns off suggestions for the log text.
        mEditTextLogs.setInputType(mEditTextLogs.getInputType() |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_logs);

        mAppGlobalVars = (AppGlobalVars) getApplication();

        // Filled once right away so the screen is not empty during the first second before the
        // timer fires.
        doRefreshLogs();

        mHandlerTimer = new Handler();

        // This single post starts the poll, and the Runnable reposts itself every 1000 ms after
        // that.
        mHandlerTimer.postDelayed(mRunnableRefresh, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_activity_logs, menu);

        return true;
    }

    @Override
    protected void onInterstitialAdClosed() {

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bConsumed = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();

        } else if (id == R.id.action_clear_logs) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.activity_logs_clear_confirm)
                    .setPositiveButton(R.string.common_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Only the logger is cleared here. The EditText empties on the
                                    // next poll tick, when the rebuilt text no longer matches
                                    // mstrLastLogs.
                                    mAppGlobalVars.mSQZLogger.clearAllLogs();

                                    Toast.makeText(ActivityLogs.this,
                                            R.string.activity_logs_cleared,
                                            Toast.LENGTH_LONG).show();
                                }
                            })
                    .setNegativeButton(R.string.common_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            })
                    .show();

        } else if (id == R.id.action_export_logs) {
            // Runtime permission checks exist only from API 23. On older versions the permission
            // is granted at install, so export runs directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The export does not run on this path. It continues in
                    // onRequestPermissionsResult if every result comes back granted.
                    ActivityCompat.requestPermissions(this,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                            REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE);

                } else {
                    exportLogs();
                }
            } else {
                exportLogs();
            }

        } else {
            bConsumed = super.onOptionsItemSelected(item);
        }

        return bConsumed;
    }

    /**
     * Every entry gets a trailing newline, so ["a","b"] becomes "a\nb\n". The EditText is
     * rewritten only when that text differs from mstrLastLogs.
     */
    void doRefreshLogs() {
        StringBuffer buffer = new StringBuffer();

        ArrayList<String> logs = mAppGlobalVars.mSQZLogger.getLogs();

        for (int i = 0; i < logs.size(); i++) {
            buffer.append(logs.get(i));
            buffer.append("\n");
        }

        String strCurLogs = buffer.toString();

        if (!mstrLastLogs.equals(strCurLogs)) {
            mEditTextLogs.setText(strCurLogs);

            // Moves the cursor past the last character so the newest entry is in view.
            mEditTextLogs.setSelection(strCurLogs.length());

            mstrLastLogs = strCurLogs;
        }
    }

    Runnable mRunnableRefresh = new Runnable() {
        @Override
        public void run() {
            doRefreshLogs();

            mHandlerTimer.postDelayed(mRunnableRefresh, 1000);
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending callback stops the Runnable from reposting itself and touching the
        // views after the activity is destroyed.
        mHandlerTimer.removeCallbacks(mRunnableRefresh);

        super.onDestroy();
    }

    void exportLogs() {
        // The path is the external storage root, then "pfmlogs", then the formatDateTime(now, 8)
        // text, then ".txt", so exports made at different times get different names.
        String strLogsFileName = String.format("%s/pfmlogs%s.txt",
                Environment.getExternalStorageDirectory().toString(),
                SQZCommonApis.formatDateTime(System.currentTimeMillis(), 8));

        ArrayList<String> arrayListLogs = mAppGlobalVars.mSQZLogger.getLogs();

        FileWriter frLogs = null;
        BufferedWriter brLogs = null;

        try {
            frLogs = new FileWriter(strLogsFileName);

            brLogs = new BufferedWriter(frLogs);

            for (int i = 0; i < arrayListLogs.size(); i++) {
                brLogs.write(arrayListLogs.get(i));

                // Line breaks go only between entries, so unlike the on-screen text the file has
                // no trailing newline.
                if (i != arrayListLogs.size() - 1) {
                    brLogs.newLine();
                }
            }

            // The BufferedWriter's contents reach the file when finally closes it, which happens
            // after this dialog is created.
            new AlertDialog.Builder(ActivityLogs.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(getString(R.string.common_information))
                    .setMessage(getString(R.string.activity_logs_exported) + strLogsFileName)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();

        } catch (Exception e) {
            new AlertDialog.Builder(ActivityLogs.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.common_error))
                    .setMessage(getString(R.string.common_error) + e.toString())
                    .setPositiveButton(R.string.common_ok, null)
                    .show();

        } finally {
            // Each close has its own try, so one failure cannot skip the other. This includes a
            // NullPointerException on a writer left null because the FileWriter constructor threw.
            try {
                brLogs.close();
            } catch (Exception e) {}
            try {
                frLogs.close();
            } catch (Exception e) {}
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE:
                // The first denied entry shows a dialog with the cancel string and returns without
                // exporting. An empty grantResults array never enters the loop and goes straight
                // to exportLogs.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        SQZCommonApis.showDialog(
                                ActivityLogs.this,
                                getString(R.string.common_cancel));

                        return;
                    }
                }

                exportLogs();
                break;

            default:
                break;
        }

        return;
    }

    @Override
    protected void onPurchaseSuccessfully() {

    }

    @Override
    protected void onPurchaseFailed() {

    }

}
