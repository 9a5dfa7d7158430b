package com.torratec.publicipmonitor.stubs;

/**
 * Stand-in for the interstitial ad service, which is not rebuilt here. It has no ad to show and
 * reports the ad closed at once.
 */
public class StubInterstitialAd {

    public void show(Runnable runnableOnClosed) {
        runnableOnClosed.run();
    }
}
