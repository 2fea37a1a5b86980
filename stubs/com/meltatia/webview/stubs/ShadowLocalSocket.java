package com.meltatia.webview.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// Stand-in for the host: a Robolectric shadow of android.net.LocalSocket, which can't connect under
// Robolectric. A socket name reaches the loopback port that a stand-in server registered under it.
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private static Map<String, Integer> ports = new ConcurrentHashMap<>();
    private Socket socket;

    public static void register(String name, int port) {
        ports.put(name, port);
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        Integer port = ports.get(endpoint.getName());
        if (port == null) {
            throw new IOException("Connection refused: " + endpoint.getName());
        }
        // Opens TCP on loopback, where the real LocalSocket connects to a Unix-domain socket by
        // that name.
        this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Implementation
    protected void setReceiveBufferSize(int size) throws IOException {
        this.socket.setReceiveBufferSize(size);
    }

    @Implementation
    protected void setSendBufferSize(int size) throws IOException {
        this.socket.setSendBufferSize(size);
    }

    @Implementation
    protected void close() throws IOException {
        this.socket.close();
    }
}
