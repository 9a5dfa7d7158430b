package com.torratec.publicipmonitor.libs;

import android.content.Intent;

/**
 * Handles one service start action, as mapped by onGetActionIntentHandlers.
 */
public interface SQZInterfaceIntentHandler {
    void onIntent(Intent intent);
}
