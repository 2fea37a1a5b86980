package com.meltatia.webview;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONException;

public class DevToolsSocket {
  private LocalSocket socket;

  /**
   * Parses the next response from the socket's stream; reads block until it arrives.
   */
  private HttpResponse readResponse() throws IOException {
    return new HttpResponse(socket.getInputStream());
  }

  /**
   * Sends a bare request line with no headers; the blank line ends the request.
   */
  private HttpResponse httpGet(String path) throws IOException {
    String httpGetMessage = "GET " + path + " HTTP/1.1\r\n\r\n";
    writeRequest(httpGetMessage);
    return readResponse();
  }

  @SneakyThrows
  private void writeRequest(String request) {
    OutputStream outputStream = socket.getOutputStream();
    outputStream.write(request.getBytes());
  }

  public void connect() throws IOException {
    // The socket name carries this process's id.
    String socketName = "webview_devtools_remote_" + android.os.Process.myPid();
    this.socket = new LocalSocket();
    this.socket.connect(new LocalSocketAddress(socketName));
    this.socket.setReceiveBufferSize(500000);
    this.socket.setSendBufferSize(500000);
  }

  public ArrayList<DevToolsPage> listPages() throws IOException, JSONException {
    HttpResponse response = httpGet("/json/list");
    // The response body must be a JSON array of page objects.
    return DevToolsPage.parsePages(response.getBody(), this.socket);
  }
}
