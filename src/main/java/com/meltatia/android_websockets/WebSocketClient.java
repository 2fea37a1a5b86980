package com.meltatia.android_websockets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import lombok.SneakyThrows;

// WebSocketClient speaks RFC 6455 over a LocalSocketAdapter: connect() shakes hands and reads frames
// on a thread of its own, handing them to the WebSocketListener.
public class WebSocketClient {
    private LocalSocketAdapter socket;
    private String path;
    private WebSocketListener listener;
    private SecureRandom random = new SecureRandom();
    private Thread thread;

    public WebSocketClient(LocalSocketAdapter socket, String path, WebSocketListener listener) {
        this.socket = socket;
        this.path = path;
        this.listener = listener;
    }

    public void connect() {
        // This returns at once. The handshake, onConnect and every later callback run on this new
        // thread.
        this.thread = new Thread(this::run, "WebSocketClient " + this.path);
        this.thread.start();
    }

    public void send(String message) {
        this.sendFrame(1, message.getBytes(StandardCharsets.UTF_8));
    }

    @SneakyThrows
    public void disconnect() {
        // 0x03 0xe8 is close code 1000. join() waits until run() returns after the server's close
        // frame or an error. Call this only after connect(), since the thread is null before.
        this.sendFrame(8, new byte[] {0x03, (byte) 0xe8});
        this.thread.join();
    }

    private void run() {
        try {
            byte[] key = new byte[16];
            this.random.nextBytes(key);
            // 16 random bytes give a 24-character Base64 key.
            this.write(("GET " + this.path + " HTTP/1.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: " + Base64.getEncoder().encodeToString(key) + "\r\n"
                + "Sec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            DataInputStream in = new DataInputStream(this.socket.getInputStream());
            String statusLine = readLine(in);
            // Reads and drops the headers up to the blank line.
            while (!readLine(in).isEmpty()) {}
            // For "HTTP/1.1 101 Switching Protocols", field 1 is "101".
            if (!statusLine.split(" ")[1].equals("101")) {
                throw new IOException("WebSocket handshake failed: " + statusLine);
            }
            this.listener.onConnect();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int messageOpcode = 0;
            while (true) {
                int head = in.readUnsignedByte();
                int opcode = head & 0x0f;
                // The mask bit is dropped because server frames are unmasked.
                long length = in.readUnsignedByte() & 0x7f;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                // A message may come in fragments: its first frame's opcode, then continuations (0) up to FIN.
                if (opcode < 8) {
                    messageOpcode = opcode == 0 ? messageOpcode : opcode;
                    message.write(payload);
                    // With the FIN bit (0x80) clear, more frames of this message follow.
                    if ((head & 0x80) == 0) {
                        continue;
                    }
                    // The whole message is handled below under its first frame's opcode.
                    opcode = messageOpcode;
                    payload = message.toByteArray();
                    message.reset();
                }
                // Control frames (8 and up) skip the buffer above, so a ping between fragments
                // leaves the message intact. Opcode 10 and unknown opcodes are ignored.
                if (opcode == 1) {
                    this.listener.onMessage(new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == 2) {
                    this.listener.onMessage(payload);
                } else if (opcode == 9) {
                    this.sendFrame(10, payload);
                } else if (opcode == 8) {
                    // The socket is closed before the listener is told. run() then returns, which
                    // lets disconnect()'s join() finish.
                    this.socket.close();
                    // The code is big-endian, so 0x03 0xe8 gives 1000. With fewer than 2 bytes the
                    // code is 1005 and the reason is empty.
                    int code = payload.length < 2 ? 1005 : (payload[0] & 0xff) << 8 | payload[1] & 0xff;
                    String reason = payload.length < 2 ? "" : new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8);
                    this.listener.onDisconnect(code, reason);
                    return;
                }
            }
        } catch (IOException e) {
            this.listener.onError(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Bytes are read one at a time so that no frame bytes after the header are consumed. Each
        // byte becomes one char, as ISO-8859-1.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    // Sends one final frame, masked with a fresh key as RFC 6455 asks of a client.
    private void sendFrame(int opcode, byte[] payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(bytes);
            frame.writeByte(0x80 | opcode);
            // For example, 100 bytes fit in the 7-bit field, 200 bytes give 126 followed by a
            // 16-bit length, and 70000 bytes give 127 followed by a 64-bit length.
            if (payload.length < 126) {
                frame.writeByte(0x80 | payload.length);
            } else if (payload.length < 65536) {
                frame.writeByte(0x80 | 126);
                frame.writeShort(payload.length);
            } else {
                frame.writeByte(0x80 | 127);
                frame.writeLong(payload.length);
            }
            byte[] mask = new byte[4];
            this.random.nextBytes(mask);
            frame.write(mask);
            for (int i = 0; i < payload.length; i++) {
                // Byte i is XORed with mask[i % 4].
                frame.writeByte(payload[i] ^ mask[i % 4]);
            }
            this.write(bytes.toByteArray());
        } catch (IOException e) {
            this.listener.onError(e);
        }
    }

    /**
     * Synchronized so that frames from send() and pongs from the reader thread never interleave on
     * the stream.
     */
    private synchronized void write(byte[] bytes) throws IOException {
        this.socket.getOutputStream().write(bytes);
    }

    public interface WebSocketListener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }
}
