package com.torratec.publicipmonitor.libs;

/**
 * Handler type of the service's message map (onGetMessageHandlers). No message is handled yet.
 */
public interface SQZInterfaceMessageHandler {
}
