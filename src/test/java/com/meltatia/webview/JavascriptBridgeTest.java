package com.meltatia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class JavascriptBridgeTest {
    @Test
    public void postMessageReachesHandler() throws Exception {
        ArrayList<String> messages = new ArrayList<>();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.addJavascriptInterface(new JavascriptBridge(messages::add), "bridge");
        // The page's script calls bridge.postMessage(...): only methods marked @JavascriptInterface are exposed.
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("bridge");
        // getMethod finds postMessage only if it is public and takes one String.
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        assertTrue(postMessage.isAnnotationPresent(JavascriptInterface.class));
        postMessage.invoke(bridge, "hello");
        // Reading the message right after invoke relies on the handler running before postMessage
        // returns.
        assertEquals("hello", messages.get(0));
    }
}
