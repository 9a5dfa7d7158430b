/*
 * Shows the app's preference screen, which edits the default preferences. When the launching
 * intent carries a locale, that locale is applied before the preference fragment is added. The
 * purchase and interstitial callbacks required by SQZActivity do nothing on this screen.
 */
package com.torratec.publicipmonitor;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.MenuItem;

import com.torratec.publicipmonitor.libs.SQZActivity;
import com.torratec.publicipmonitor.libs.SQZCommonApis;

/**
 * Settings screen. It edits the default preferences that the service reads, from
 * res/xml/preferences.xml, under the locale handed over in "KEY_UI_SET_LOCALE" or, from a debug
 * launch, in "KEY_UI_DATA1".
 */
public class ActivitySettings extends SQZActivity {

    public static class FragmentSettings extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Inflated preferences keep their values in the default SharedPreferences, the same
            // store SQZActivity and SQZService open.
            addPreferencesFromResource(R.xml.preferences);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String strLocale = getIntent().getStringExtra("KEY_UI_SET_LOCALE");
        // TextUtils.isEmpty is true for both a missing extra (null) and "", so either one falls
        // back to the second key.
        if (TextUtils.isEmpty(strLocale)) {
            strLocale = getIntent().getStringExtra("KEY_UI_DATA1");
        }
        if (!TextUtils.isEmpty(strLocale)) {
            // Applied before the fragment is committed, so the preference titles load from
            // resources already switched to that locale.
            SQZCommonApis.setLocale(this, strLocale);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_settings);

        // On recreation the fragment manager restores the existing fragment itself, so adding
        // another here would stack a second copy over it.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new FragmentSettings())
                    .commit();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow just closes this screen, returning to whichever screen
            // launched it.
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onInterstitialAdClosed() {

    }

    @Override
    protected void onPurchaseSuccessfully() {

    }

    @Override
    protected void onPurchaseFailed() {

    }
}
