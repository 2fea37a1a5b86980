package com.meltatia.webview.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

// Stand-in for the host: the DevTools server that a WebView runs on its local socket (no renderer is
// rebuilt here). It lists its pages on GET /json/list, upgrades GET /devtools/page/<id> to a WebSocket,
// keeps each command in `commands`, answers it, and tells of an execution context after Runtime.enable.
public class DevToolsServer {
    public final BlockingQueue<JSONObject> commands = new LinkedBlockingQueue<>();
    // How many frames each text message is split over, as a server may.
    public volatile int fragments = 1;
    private ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private AtomicInteger contextIds = new AtomicInteger();
    private String[] urls;

    public DevToolsServer(String socketName, String... urls) throws IOException {
        this.urls = urls;
        ShadowLocalSocket.register(socketName, this.serverSocket.getLocalPort());
        new Thread(this::accept, "DevToolsServer").start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = this.serverSocket.accept();
                new Thread(() -> this.serve(socket), "DevToolsServer connection").start();
            }
        } catch (IOException e) {
            // The server socket failed: no more connections.
        }
    }

    // Reads requests until the connection ends, as Chromium's server keeps it open after a response.
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String path = readLine(in).split(" ")[1];
                HashMap<String, String> headers = new HashMap<>();
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
                }
                if (path.equals("/json/list")) {
                    JSONArray pages = new JSONArray();
                    // Each page gets only id, url and webSocketDebuggerUrl; Chromium's /json/list
                    // also gives title, type and devtoolsFrontendUrl.
                    for (int i = 0; i < this.urls.length; i++) {
                        pages.put(new JSONObject().put("id", "page" + i).put("url", this.urls[i]).put("webSocketDebuggerUrl",
                            "ws://" + headers.getOrDefault("host", "") + "/devtools/page/page" + i));
                    }
                    byte[] body = pages.toString().getBytes(StandardCharsets.UTF_8);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Type:application/json\r\nContent-Length:" + body.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                } else if (path.startsWith("/devtools/page/") && "websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                    byte[] digest = MessageDigest.getInstance("SHA-1").digest((headers.get("sec-websocket-key")
                        + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(("HTTP/1.1 101 WebSocket Protocol Handshake\r\nUpgrade:WebSocket\r\nConnection:Upgrade\r\n"
                        + "Sec-WebSocket-Accept:" + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                    this.serveWebSocket(in, out);
                    return;
                }
            }
        } catch (Exception e) {
            // The client closed the connection.
        }
    }

    private void serveWebSocket(DataInputStream in, OutputStream out) throws Exception {
        while (true) {
            int opcode = in.readUnsignedByte() & 0x0f;
            long length = in.readUnsignedByte() & 0x7f;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = new byte[4];
            in.readFully(mask);
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 8) {
                writeFrame(out, 8, payload);
                return;
            }
            JSONObject command = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            this.commands.add(command);
            // Every command gets an empty result, where Chromium's server returns the method's own
            // result or an error.
            writeFrame(out, 1, new JSONObject().put("id", command.getInt("id")).put("result", new JSONObject()));
            if (command.getString("method").equals("Runtime.enable")) {
                JSONObject context = new JSONObject().put("id", this.contextIds.incrementAndGet());
                writeFrame(out, 1, new JSONObject().put("method", "Runtime.executionContextCreated")
                    .put("params", new JSONObject().put("context", context)));
            }
        }
    }

    // Server frames are unmasked; every frame this server sends is under 126 bytes. Control frames go whole.
    private void writeFrame(OutputStream out, int opcode, Object payload) throws IOException {
        byte[] bytes = payload instanceof byte[] ? (byte[]) payload : payload.toString().getBytes(StandardCharsets.UTF_8);
        int count = opcode == 1 ? this.fragments : 1;
        for (int i = 0; i < count; i++) {
            int from = bytes.length * i / count;
            int to = bytes.length * (i + 1) / count;
            out.write(new byte[] {(byte) ((i == count - 1 ? 0x80 : 0) | (i == 0 ? opcode : 0)), (byte) (to - from)});
            out.write(bytes, from, to - from);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
