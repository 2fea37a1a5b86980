package com.meltatia.webview;

/**
 * Receives each string that page JavaScript passes to JavascriptBridge.postMessage().
 */
public interface BridgeMessageHandler {
    void handleBridgeMessage(String message);
}
