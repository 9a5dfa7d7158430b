package com.torratec.publicipmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torratec.publicipmonitor.libs.SQZActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ActivityHelp extends SQZActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_settings_help);

        Intent intentFrom = getIntent();

        String strHelpFileName = intentFrom.getStringExtra("KEY_UI_DATA1");

        if (!TextUtils.isEmpty(strHelpFileName)) {
            WebView webViewData = findViewById(R.id.webViewData);

            webViewData.loadUrl("file:///android_asset/" + strHelpFileName);
        }
    }

    @Override
    protected void onInterstitialAdClosed() {

    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public String loadFromAssets(String fileName) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int bufferSize = 2 * 1024;
        byte[] buffer = new byte[bufferSize];
        InputStream is = null;

        try {
            is = getResources().getAssets().open(fileName);

            int offset = 0;
            // read returns the number of bytes it actually got, up to the 2048-byte buffer, or -1
            // at end of stream, so only the filled part of the buffer is copied each pass.
            while ((offset = is.read(buffer)) != -1) {
                baos.write(buffer, 0, offset);
            }

            baos.close();
            is.close();

            // The bytes are decoded with the platform default charset. Any exception while opening
            // or reading lands in the empty catch, and the method returns "".
            return baos.toString();

        } catch (Exception e) {
        }

        return "";
    }

    @Override
    protected void onPurchaseSuccessfully() {

    }

    @Override
    protected void onPurchaseFailed() {

    }

}
