package com.meltatia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.view.KeyEvent;

import com.meltatia.webview.stubs.DevToolsServer;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevToolsPageTest {
    private DevToolsServer server;
    private DevToolsPage page;

    private ArrayList<DevToolsPage> listPages(String... urls) throws Exception {
        // The name must match the one DevToolsSocket connects to. Each call registers a new server
        // under it, replacing the earlier port.
        this.server = new DevToolsServer("webview_devtools_remote_" + Process.myPid(), urls);
        DevToolsSocket socket = new DevToolsSocket();
        socket.connect();
        return socket.listPages();
    }

    private void connectPage() throws Exception {
        this.page = listPages("https://example.com/").get(0);
        CountDownLatch connected = new CountDownLatch(1);
        this.page.connect(connected::countDown);
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    private JSONObject nextCommand(String method) throws Exception {
        // Commands arrive in send order. After 5 seconds poll() gives null, and getString then
        // fails the test.
        JSONObject command = this.server.commands.poll(5, TimeUnit.SECONDS);
        assertEquals(method, command.getString("method"));
        return command.optJSONObject("params");
    }

    @After
    public void disconnect() {
        // The page is null if the test ended before connecting.
        if (this.page != null) {
            this.page.disconnect();
        }
    }

    @Test
    public void listPagesReadsEachUrl() throws Exception {
        ArrayList<DevToolsPage> pages = listPages("https://example.com/", "https://example.com/caf\u00e9?q=\u20ac");
        assertEquals(2, pages.size());
        assertEquals("https://example.com/", pages.get(0).getUrl());
        assertEquals("https://example.com/caf\u00e9?q=\u20ac", pages.get(1).getUrl());
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        connectPage();
        assertTrue(this.page.isConnected());
        this.page.disconnect();
        assertFalse(this.page.isConnected());
        // A page that another debugger holds is listed with no webSocketDebuggerUrl.
        this.page = new DevToolsPage(new JSONObject().put("id", "attached").put("url", "https://example.com/"), null);
        this.page.connect(() -> {});
        assertFalse(this.page.isConnected());
    }

    @Test
    public void pressKeysSendsDownCharAndUp() throws Exception {
        connectPage();
        this.page.pressKeys("a");
        for (String type : new String[] {"rawKeyDown", "char", "keyUp"}) {
            JSONObject params = nextCommand("Input.dispatchKeyEvent");
            assertEquals(type, params.getString("type"));
            assertEquals("a", params.getString("key"));
            // Only the char event carries text. optString with a null default gives null when it
            // is absent.
            assertEquals(type.equals("char") ? "a" : null, params.optString("text", null));
            // 65 is the Windows virtual key code of A.
            assertEquals(65, params.getInt("windowsVirtualKeyCode"));
            assertEquals(KeyEvent.KEYCODE_A, params.getInt("nativeVirtualKeyCode"));
        }
        this.page.pressKeys(" ");
        JSONObject params = nextCommand("Input.dispatchKeyEvent");
        // Only the first of the three space events is read. The rest stay in the queue.
        assertFalse(params.has("windowsVirtualKeyCode"));
        assertEquals(KeyEvent.KEYCODE_SPACE, params.getInt("nativeVirtualKeyCode"));
    }

    @Test
    public void sendKeyPressWithoutTextSendsNoChar() throws Exception {
        connectPage();
        // With null text only rawKeyDown and keyUp are sent.
        this.page.sendKeyPress(0, 13, "Enter", 0, null);
        assertEquals("rawKeyDown", nextCommand("Input.dispatchKeyEvent").getString("type"));
        JSONObject params = nextCommand("Input.dispatchKeyEvent");
        assertEquals("keyUp", params.getString("type"));
        assertEquals(13, params.getInt("windowsVirtualKeyCode"));
        assertFalse(params.has("nativeVirtualKeyCode"));
    }

    @Test
    public void dispatchMouseEventSendsButtons() throws Exception {
        connectPage();
        String[] buttons = {"left", "right", "middle", "none"};
        // The buttons field is a bitmask: left 1, right 2, middle 4, none 0.
        int[] expected = {1, 2, 4, 0};
        for (int i = 0; i < buttons.length; i++) {
            this.page.dispatchMouseEvent(10, 20, "mousePressed", buttons[i], 1);
            JSONObject params = nextCommand("Input.dispatchMouseEvent");
            assertEquals(buttons[i], params.getString("button"));
            assertEquals(expected[i], params.getInt("buttons"));
            assertEquals(20, params.getInt("y"));
        }
    }

    @Test
    public void insertTextSendsText() throws Exception {
        connectPage();
        this.page.insertText("h\u00e9llo");
        assertEquals("h\u00e9llo", nextCommand("Input.insertText").getString("text"));
    }

    @Test
    public void evaluateScriptInCreatedContext() throws Exception {
        connectPage();
        LinkedBlockingQueue<Integer> contextIds = new LinkedBlockingQueue<>();
        this.page.setExecutionContextListener(contextIds::add);
        this.page.enableRuntime();
        nextCommand("Runtime.enable");
        int contextId = contextIds.poll(5, TimeUnit.SECONDS);
        // The server numbers contexts from 1, one per Runtime.enable, so the second enable below
        // gives 2.
        assertEquals(1, contextId);
        // With the JSON around it, each script's frame takes the 7-bit, 16-bit and 64-bit length
        // forms in turn.
        for (int length : new int[] {10, 200, 70000}) {
            String script = "'" + "x".repeat(length) + "'";
            this.page.evaluateScript(contextId, script);
            JSONObject params = nextCommand("Runtime.evaluate");
            assertEquals(script, params.getString("expression"));
            assertEquals(contextId, params.getInt("contextId"));
        }
        // The event split over three frames still reaches the listener whole.
        this.server.fragments = 3;
        // The server's replies now come in three frames each.
        this.page.enableRuntime();
        nextCommand("Runtime.enable");
        assertEquals(Integer.valueOf(2), contextIds.poll(5, TimeUnit.SECONDS));
    }
}
