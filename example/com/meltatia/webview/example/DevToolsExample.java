package com.meltatia.webview.example;

import android.os.Process;
import android.webkit.WebView;

import com.meltatia.webview.DevToolsPage;
import com.meltatia.webview.DevToolsSocket;
import com.meltatia.webview.JavascriptBridge;
import com.meltatia.webview.KeyDescriptor;
import com.meltatia.webview.stubs.DevToolsServer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

// Drives a WebView's pages through its DevTools socket, as an app would, against the DevTools stand-in.
// Run it with: mvn -q test -Dtest=DevToolsExample
@RunWith(RobolectricTestRunner.class)
public class DevToolsExample {
    @Test
    public void run() throws Exception {
        // The host's part: the WebView's DevTools server, under the name built from this process's pid.
        DevToolsServer server = new DevToolsServer("webview_devtools_remote_" + Process.myPid(),
            "https://example.com/", "https://example.com/caf\u00e9");

        // The app's part.
        DevToolsSocket devToolsSocket = new DevToolsSocket();
        // connect() must come before listPages(); both go through the local socket named
        // webview_devtools_remote_<pid>, which is the server's name above.
        devToolsSocket.connect();
        List<DevToolsPage> pages = devToolsSocket.listPages();
        for (DevToolsPage page : pages) {
            System.out.println("page: " + page.getUrl());
        }
        DevToolsPage page = pages.get(0);
        CountDownLatch connected = new CountDownLatch(1);
        page.connect(connected::countDown);
        // Blocks until the connect callback runs, so every command below goes over an open
        // connection. With no timeout, it waits forever if the callback never comes.
        connected.await();
        CountDownLatch evaluated = new CountDownLatch(1);
        // The listener is set before enableRuntime() because the server reports the execution
        // context right after Runtime.enable, and a later listener could miss it.
        page.setExecutionContextListener(contextId -> {
            page.evaluateScript(contextId, "document.title");
            evaluated.countDown();
        });
        page.enableRuntime();
        evaluated.await();
        page.pressKeys("a");
        page.insertText("hello");
        KeyDescriptor enter = new KeyDescriptor("Enter", 13, "\r");
        page.sendKeyPress(0, enter.getWindowsKeyCode(), enter.getKey(), enter.getModifiers(), enter.getText());
        // A press and a release at the same point, with click count 1, make one left click.
        page.dispatchMouseEvent(100, 200, "mousePressed", "left", 1);
        page.dispatchMouseEvent(100, 200, "mouseReleased", "left", 1);

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        webView.addJavascriptInterface(new JavascriptBridge(message -> System.out.println("bridge: " + message)), "bridge");
        // What the page's script does with bridge.postMessage("Hello from the page").
        Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("bridge");
        Method postMessage = bridge.getClass().getMethod("postMessage", String.class);
        postMessage.invoke(bridge, "Hello from the page");

        page.disconnect();
        System.out.println("connected: " + page.isConnected());
        // These are the commands in the order the server received them. The close frame from
        // disconnect() is not among them.
        for (Object command : server.commands) {
            System.out.println("received: " + command);
        }
    }
}
