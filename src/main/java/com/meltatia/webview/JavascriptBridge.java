package com.meltatia.webview;

import android.webkit.JavascriptInterface;

// JavascriptBridge exposes postMessage() to JavaScript and forwards
// each message to the BridgeMessageHandler.
public class JavascriptBridge {
    BridgeMessageHandler messageHandler;

    public JavascriptBridge(BridgeMessageHandler handler) {
        messageHandler = handler;
    }

    /**
     * Called on the WebView's JavaScript bridge thread, not the main thread.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        messageHandler.handleBridgeMessage(message);
    }
}
