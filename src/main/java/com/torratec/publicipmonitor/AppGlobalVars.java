package com.torratec.publicipmonitor;

import android.app.Application;

import com.torratec.publicipmonitor.libs.SQZLogger;

import java.io.File;

/**
 * The application. It holds the log shared by the service and the logs screen, read back from the
 * app's files on start.
 */
public class AppGlobalVars extends Application {

    public SQZLogger mSQZLogger;

    @Override
    public void onCreate() {
        super.onCreate();

        mSQZLogger = new SQZLogger(new File(getFilesDir(), "logs.txt"));
    }
}
