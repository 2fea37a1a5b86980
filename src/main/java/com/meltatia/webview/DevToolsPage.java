package com.meltatia.webview;

import android.net.LocalSocket;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.meltatia.android_websockets.LocalSocketAdapter;
import com.meltatia.android_websockets.WebSocketClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DevToolsPage represents a page listed by the WebView's DevTools socket. It can be used to connect to it and
 * do actions with a socket.
 */
public class DevToolsPage {
    // Maps characters to Windows virtual key codes.
    final private static HashMap<String, Integer> keyCodeMap = new HashMap<String, Integer>() {
        {
            put("0", 48);
            put(")", 48);
            put("\u2019", 48);
            put("\u00ba", 48);
            put("1", 49);
            put("!", 49);
            put("\u00a1", 49);
            put("2", 50);
            put("@", 50);
            put("\u00b2", 50);
            put("\u2122", 50);
            put("3", 51);
            put("#", 51);
            put("\u00b3", 51);
            put("\u00a3", 51);
            put("4", 52);
            put("$", 52);
            put("\u00a4", 52);
            put("\u00a2", 52);
            put("5", 53);
            put("%", 53);
            put("\u20ac", 53);
            put("\u221e", 53);
            put("6", 54);
            put("^", 54);
            put("\u00a7", 54);
            put("\u00bc", 54);
            put("7", 55);
            put("&", 55);
            put("\u00bd", 55);
            put("8", 56);
            put("*", 56);
            put("\u00be", 56);
            put("\u2022", 56);
            put("9", 57);
            put("(", 57);
            put("\u2018", 57);
            put("a", 65);
            put("\u00e1", 65);
            put("b", 66);
            put("\u222b", 66);
            put("c", 67);
            put("\u00a9", 67);
            put("d", 68);
            put("\u00f0", 68);
            put("\u2202", 68);
            put("e", 69);
            put("\u00e9", 69);
            put("f", 70);
            put("\u0192", 70);
            put("g", 71);
            put("h", 72);
            put("\u02d9", 72);
            put("\u02da", 72);
            put("i", 73);
            put("\u00ed", 73);
            put("j", 74);
            put("\u2206", 74);
            put("k", 75);
            put("\u00b0", 75);
            put("l", 76);
            put("\u00f8", 76);
            put("m", 77);
            put("\u00b5", 77);
            put("n", 78);
            put("\u00f1", 78);
            put("o", 79);
            put("\u00f3", 79);
            put("p", 80);
            put("\u00f6", 80);
            put("\u03c0", 80);
            put("q", 81);
            put("\u00e4", 81);
            put("\u0153", 81);
            put("r", 82);
            put("\u00ae", 82);
            put("s", 83);
            put("\u00df", 83);
            put("t", 84);
            put("\u00fe", 84);
            put("\u2020", 84);
            put("u", 85);
            put("\u00fa", 85);
            put("v", 86);
            put("\u221a", 86);
            put("w", 87);
            put("\u00e5", 87);
            put("\u03a3", 87);
            put("\u2211", 87);
            put("x", 88);
            put("\u2248", 88);
            put("y", 89);
            put("\u00a5", 89);
            put("\u00fc", 89);
            put("z", 90);
            put("\u00e6", 90);
            put("\u03a9", 90);
            put(";", 186);
            put(":", 186);
            put("+", 187);
            put("=", 187);
            put(",", 188);
            put("<", 188);
            put("-", 189);
            put("_", 189);
            put(".", 190);
            put(">", 190);
            put("/", 191);
            put("?", 191);
            put("`", 192);
            put("~", 192);
            put("[", 219);
            put("{", 219);
            put("\\", 220);
            put("|", 220);
            put("]", 221);
            put("}", 221);
            put("'", 222);
            put("\"", 222);
        }
    };
    /**
     * Loaded once and shared by every page.
     */
    private static KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(3);
  
    /**
     * Per-page counter for command ids; the first command sent gets id 1.
     */
    private int messageId = 0;
    private String pageId;
    private String url;
    private String webSocketDebuggerUrl;
    private LocalSocket socket;
    /**
     * Static, so every instance reads and writes the same set. Any instance with a connected
     * page's id reports itself as connected.
     */
    private static HashSet<String> connectedPageIds = new HashSet<>();
    private WebSocketClient webSocketClient;
    private ExecutionContextListener executionContextListener;

    /**
     * "id" and "url" are required, and getString throws JSONException when either is missing.
     * Without "webSocketDebuggerUrl", connect() does nothing.
     */
    public DevToolsPage(JSONObject jsonNode, LocalSocket socket) throws JSONException {
        this.pageId = jsonNode.getString("id");
        this.url = jsonNode.getString("url");
        if (jsonNode.has("webSocketDebuggerUrl")) {
            this.webSocketDebuggerUrl = jsonNode.getString("webSocketDebuggerUrl");
        }
        this.socket = socket;
    }

    /**
     * Every page gets the same socket, which connect() later wraps for its WebSocket.
     */
    public static ArrayList<DevToolsPage> parsePages(String jsonString, LocalSocket socket) throws JSONException {
        JSONArray jsonArray = new JSONArray(jsonString);
        ArrayList<DevToolsPage> pages = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonNode = jsonArray.getJSONObject(i);
            pages.add(new DevToolsPage(jsonNode, socket));
        }
        return pages;
    }

    /**
     * The "params" key is left out entirely when params is null.
     */
    private JSONObject buildMessage(String method, JSONObject params) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("id", this.nextId());
        message.put("method", method);
        if (params != null) {
            message.put("params", params);
        }
        return message;
    }

    private int nextId() {
        this.messageId = this.messageId + 1;
        return this.messageId;
    }

    private void sendCommand(String method, JSONObject params) throws JSONException {
        this.sendMessage(this.buildMessage(method, params));
    }

    /**
     * Commands sent before connect() has created the client are silently dropped.
     */
    private void sendMessage(JSONObject message) {
        if (this.webSocketClient != null) {
            this.webSocketClient.send(message.toString());
        }
    }

    public void connect(DevToolsPage.ConnectionListener onConnectionListener) {
        if (this.webSocketDebuggerUrl == null) {
            return;
        }
        String urlPath = this.webSocketDebuggerUrl.substring(5);
        LocalSocketAdapter socketAdapter = new LocalSocketAdapter(this.socket);
        this.webSocketClient = new WebSocketClient(socketAdapter, urlPath, new WebSocketClient.WebSocketListener() {
            @Override
            public void onConnect() {
                // The id is recorded before the listener runs, so isConnected() is already true
                // inside onConnected().
                DevToolsPage.connectedPageIds.add(DevToolsPage.this.pageId);
                onConnectionListener.onConnected();
            }

            @Override
            public void onMessage(byte[] data) {}

            @Override
            public void onDisconnect(int code, String reason) {
                if (DevToolsPage.connectedPageIds.contains(DevToolsPage.this.pageId)) {
                    DevToolsPage.connectedPageIds.remove(DevToolsPage.this.pageId);
                }
            }

            // Only Runtime.executionContextCreated is acted on. Command replies and all other
            // events are ignored.
            @Override
            public void onMessage(String message) {
                try {
                    // First do a quick check to see if the message contains 'Runtime.executionContextCreated'
                    // before attempting to parse it as JSON.
                    if (DevToolsPage.this.executionContextListener != null && message.contains("Runtime.executionContextCreated")) {
                        JSONObject jsonMessage = new JSONObject(message);
                        // The method is checked exactly because the substring could also appear
                        // elsewhere in a message. Parse failures, including a missing "method",
                        // are logged and the message is dropped.
                        if (jsonMessage.getString("method").equals("Runtime.executionContextCreated")) {
                            JSONObject params = jsonMessage.getJSONObject("params");
                            JSONObject context = params.getJSONObject("context");
                            // This context id is the one evaluateScript() expects.
                            int id = context.getInt("id");
                            DevToolsPage.this.executionContextListener.onExecutionContextCreated(id);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("DevToolsPage", "An exception occurred while handling the message", e);
                }
            }

            @Override
            public void onError(Exception error) {}
        });
        this.webSocketClient.connect();
    }

    public void disconnect() {
        if (this.webSocketClient != null) {
            this.webSocketClient.disconnect();
        }
    }

    /**
     * The whole string is sent as both key and text, with no modifiers. The native code comes from
     * the first event the character map yields, or 0 if it yields none. The Windows code is 0
     * unless the lower-cased string is a single mapped character.
     */
    public void pressKeys(String keys) {
        KeyEvent[] events = DevToolsPage.keyCharacterMap.getEvents(keys.toCharArray());
        int nativeKeyCode = events != null && events.length != 0 ? events[0].getKeyCode() : 0;
        int windowsKeyCode = DevToolsPage.keyCodeMap.containsKey(keys.toLowerCase()) ?
            DevToolsPage.keyCodeMap.get(keys.toLowerCase()) : 0;
        sendKeyPress(nativeKeyCode, windowsKeyCode, keys, 0, keys);
    }

    /**
     * Order is rawKeyDown, then char, then keyUp. Only the char event carries text. A null text
     * skips it, so nothing is typed.
     */
    public void sendKeyPress(int nativeKeyCode, int windowsKeyCode, String key, int modifiers, String text) {
        dispatchKeyEvent(nativeKeyCode, windowsKeyCode, key, modifiers, null, "rawKeyDown");
        if (text != null) {
            dispatchKeyEvent(nativeKeyCode, windowsKeyCode, key, modifiers, text, "char");
        }
        dispatchKeyEvent(nativeKeyCode, windowsKeyCode, key, modifiers, null, "keyUp");
    }

    public void dispatchKeyEvent(int nativeKeyCode, int windowsKeyCode, String key, int modifiers, String text, String type) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", type);
            // A zero code means unknown, so the field is omitted rather than sent as 0.
            if (nativeKeyCode != 0) {
                params.put("nativeVirtualKeyCode", nativeKeyCode);
            }
            if (windowsKeyCode != 0) {
                params.put("windowsVirtualKeyCode", windowsKeyCode);
            }
            params.put("key", key);
            params.put("modifiers", modifiers);
            if (text != null) {
                params.put("text", text);
            }
            this.sendCommand("Input.dispatchKeyEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a key event", e);
        }
    }

    public void dispatchMouseEvent(int x, int y, String mouseEventType, String button, int clickCount) {
        try {
            JSONObject params = new JSONObject();
            params.put("type", mouseEventType);
            params.put("x", x);
            params.put("y", y);
            params.put("button", button);
            // Bitmask of the pressed buttons: left 1, right 2, middle 4. Any other name gives 0.
            int buttons = 0;
            if (button.equals("left")) {
                buttons = 1;
            } else if (button.equals("right")) {
                buttons = 2;
            } else if (button.equals("middle")) {
                buttons = 4;
            }
            params.put("buttons", buttons);
            params.put("clickCount", clickCount);
            sendCommand("Input.dispatchMouseEvent", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while dispatching a mouse event", e);
        }
    }

    /**
     * Without this the page never emits Runtime.executionContextCreated, so the listener is never
     * called.
     */
    public void enableRuntime() {
        try {
            this.sendCommand("Runtime.enable", null);
        } catch (Exception e) {
            Log.e("DevToolsPage", "An exception was thrown while enabling runtime events", e);
        }
    }

    /**
     * The reply to this command is not read; onMessage ignores it.
     */
    public void evaluateScript(int executionContextId, String javaScript) {
        try {
            JSONObject params = new JSONObject();
            params.put("expression", javaScript);
            params.put("contextId", executionContextId);
            sendCommand("Runtime.evaluate", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while evaluating the script", e);
        }
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Sends the text as a single insertion, with no key events.
     */
    public void insertText(String text) {
        try {
            JSONObject params = new JSONObject();
            params.put("text", text);
            this.sendCommand("Input.insertText", params);
        } catch (JSONException e) {
            Log.e("DevToolsPage", "An exception was thrown while inserting text", e);
        }
    }

    public boolean isConnected() {
        return DevToolsPage.connectedPageIds.contains(this.pageId);
    }

    /**
     * Set this before enableRuntime(). While it is null, incoming context events are discarded.
     */
    public void setExecutionContextListener(ExecutionContextListener onExecutionContextCreatedListener) {
        this.executionContextListener = onExecutionContextCreatedListener;
    }

    public interface ConnectionListener {
        void onConnected();
    }

    public interface ExecutionContextListener {
        void onExecutionContextCreated(int executionContextId);
    }
}
