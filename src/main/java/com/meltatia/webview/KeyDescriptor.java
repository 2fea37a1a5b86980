package com.meltatia.webview;

/**
 * Modifiers are always 0. Text is null when the two-argument constructor is used.
 */
public class KeyDescriptor {
    private int modifiers;
    private String key;
    private int windowsKeyCode;
    private String text;

    public KeyDescriptor(String key, int windowsKeyCode) {
        this.key = key;
        this.modifiers = 0;
        this.windowsKeyCode = windowsKeyCode;
    }

    public KeyDescriptor(String key, int windowsKeyCode, String text) {
        this.key = key;
        this.modifiers = 0;
        this.windowsKeyCode = windowsKeyCode;
        this.text = text;
    }

    public String getKey() {
        return key;
    }
    public int getModifiers() { return modifiers; }
    public String getText() {
        return text;
    }
    public int getWindowsKeyCode() {
        return windowsKeyCode;
    }
}
