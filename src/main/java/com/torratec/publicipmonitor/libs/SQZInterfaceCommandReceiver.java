package com.torratec.publicipmonitor.libs;

import android.content.Context;
import android.content.Intent;

/**
 * Handles one local broadcast action, as mapped by onGetLocalBroadcastReceivers.
 */
public interface SQZInterfaceCommandReceiver {
    void onCommandReceived(Context context, Intent intent);
}
