package com.meltatia.webview;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import lombok.SneakyThrows;

public class HttpResponse {
  private String body_ = null;
  private HashMap<String, String> headers_;

  @SneakyThrows
  public HttpResponse(InputStream inputStream) {
    // ISO-8859-1 maps each byte to exactly one char, so readBody can cast chars back to the
    // original bytes.
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
    // Consumes the status line so header parsing starts at the first header.
    readStatusCode(bufferedReader);
    headers_ = readHeaders(bufferedReader);
    String contentLengthStr = headers_.get("Content-Length");
    // Without Content-Length no body is read, and getBody() returns null.
    if (contentLengthStr != null) {
      int contentLength = Integer.parseInt(contentLengthStr);
      body_ = readBody(bufferedReader, contentLength);
    }
  }

  @SneakyThrows
  private String readBody(BufferedReader bufferedReader, int contentLength) {
    // Reads exactly contentLength bytes, then decodes them as UTF-8.
    byte[] buf = new byte[contentLength];
    for (int i = 0; i < contentLength; i++) {
      buf[i] = (byte)bufferedReader.read();
    }
    return new String(buf, StandardCharsets.UTF_8);
  }

  @SneakyThrows
  private HashMap<String, String> readHeaders(BufferedReader bufferedReader) {
    HashMap<String, String> headers = new HashMap<>();
    String currentLine = bufferedReader.readLine();
    // Stops at the first blank line or at end of stream. Values are kept as written after the
    // first colon.
    while (currentLine != null && currentLine.trim().length() > 0) {
      String[] parts = currentLine.split(":");
      headers.put(parts[0], parts[1]);
      currentLine = bufferedReader.readLine();
    }
    return headers;
  }

  @SneakyThrows
  private int readStatusCode(BufferedReader bufferedReader) {
    String currentLine = bufferedReader.readLine();
    String[] statusParts = currentLine.split(" ");
    return Integer.parseInt(statusParts[1]);
  }

  public String getBody() {
    return body_;
  }
}
