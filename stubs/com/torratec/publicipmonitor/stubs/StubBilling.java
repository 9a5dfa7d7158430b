package com.torratec.publicipmonitor.stubs;

/**
 * Stand-in for the in-app billing service, which is not rebuilt here. It answers unpaid: nothing
 * is owned and every purchase fails. No key, setting or date changes that; only test code sets
 * sbPaid.
 */
public class StubBilling {

    private static boolean sbPaid = false;

    public boolean isOwned(String strProductId) {
        return sbPaid;
    }

    /**
     * True when the purchase went through.
     */
    public boolean purchase(String strProductId) {
        return sbPaid;
    }
}
