package com.torratec.publicipmonitor.libs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.torratec.publicipmonitor.stubs.StubBilling;
import com.torratec.publicipmonitor.stubs.StubInterstitialAd;

import java.util.HashMap;

/**
 * Base of every screen. It holds the default preferences and the local broadcast manager,
 * dispatches local broadcasts to the map the subclass returns, and runs the purchase and
 * interstitial ad flows.
 */
public abstract class SQZActivity extends AppCompatActivity {

    final String PRODUCT_ID_REMOVE_AD = "remove_ad";

    protected SharedPreferences mSharedPreferences;
    protected SharedPreferences.Editor mSharedPreferencesEditor;
    protected LocalBroadcastManager mLocalBroadcastManager;
    protected boolean mbFlagServiceRunning;

    StubBilling mBilling = new StubBilling();
    StubInterstitialAd mInterstitialAd = new StubInterstitialAd();
    boolean mbPurchased;

    SQZLocalReceiver mLocalReceiver;

    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return null;
    }

    protected abstract void onInterstitialAdClosed();

    protected abstract void onPurchaseSuccessfully();

    protected abstract void onPurchaseFailed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mSharedPreferencesEditor = mSharedPreferences.edit();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mLocalReceiver = new SQZLocalReceiver(mLocalBroadcastManager, onGetLocalBroadcastReceivers());
    }

    @Override
    protected void onDestroy() {
        mLocalReceiver.unregister();

        super.onDestroy();
    }

    /**
     * Asks billing whether ads are removed, and stores the answer where the service reads it.
     */
    protected void setupIAB() {
        setPurchased(mBilling.isOwned(PRODUCT_ID_REMOVE_AD));
    }

    protected boolean isPurchased() {
        return mbPurchased;
    }

    void setPurchased(boolean bPurchased) {
        mbPurchased = bPurchased;
        mSharedPreferencesEditor.putBoolean("general_auto_start_2", bPurchased);
        mSharedPreferencesEditor.commit();
    }

    protected void doRemoveAd() {
        if (mBilling.purchase(PRODUCT_ID_REMOVE_AD)) {
            setPurchased(true);
            onPurchaseSuccessfully();
        } else {
            onPurchaseFailed();
        }
    }

    /**
     * Shows the interstitial unless purchased; onInterstitialAdClosed runs once it is gone.
     */
    protected void enterInterstitialAdFlow() {
        if (mbPurchased) {
            onInterstitialAdClosed();
            return;
        }

        mInterstitialAd.show(new Runnable() {
            @Override
            public void run() {
                onInterstitialAdClosed();
            }
        });
    }
}
