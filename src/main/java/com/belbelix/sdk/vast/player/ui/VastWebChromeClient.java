/*
 * Sends each page console message to the debug log with its source and line.
 */
package com.belbelix.sdk.vast.player.ui;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Logs the console messages of a VastWebView's page.
 */
public class VastWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("VastWebView", String.format("console: %s (%s:%d)", consoleMessage.message(),
                consoleMessage.sourceId(), consoleMessage.lineNumber()));
        // Returning true marks the message as handled by this client.
        return true;
    }
}
