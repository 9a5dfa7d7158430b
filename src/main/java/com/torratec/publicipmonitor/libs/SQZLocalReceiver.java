package com.torratec.publicipmonitor.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Receives the local broadcasts of every action in a map and hands each to the receiver mapped to
 * its action. Used by SQZActivity and SQZService.
 */
class SQZLocalReceiver extends BroadcastReceiver {

    LocalBroadcastManager mLocalBroadcastManager;
    HashMap<String, SQZInterfaceCommandReceiver> mHashMapReceivers;

    /**
     * Registers for the map's actions; a null map registers nothing.
     */
    SQZLocalReceiver(LocalBroadcastManager localBroadcastManager, HashMap<String, SQZInterfaceCommandReceiver> receivers) {
        mLocalBroadcastManager = localBroadcastManager;
        mHashMapReceivers = receivers;
        if (receivers != null) {
            IntentFilter filter = new IntentFilter();
            for (String strAction : receivers.keySet()) {
                filter.addAction(strAction);
            }
            localBroadcastManager.registerReceiver(this, filter);
        }
    }

    void unregister() {
        if (mHashMapReceivers != null) {
            mLocalBroadcastManager.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mHashMapReceivers.get(intent.getAction()).onCommandReceived(context, intent);
    }
}
