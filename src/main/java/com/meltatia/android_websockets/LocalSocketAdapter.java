package com.meltatia.android_websockets;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// LocalSocketAdapter hands the WebSocketClient the streams of a LocalSocket.
public class LocalSocketAdapter {
    /**
     * Every call goes straight to the wrapped LocalSocket; nothing is buffered or kept here.
     */
    private LocalSocket socket;

    public LocalSocketAdapter(LocalSocket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    public void close() throws IOException {
        this.socket.close();
    }
}
