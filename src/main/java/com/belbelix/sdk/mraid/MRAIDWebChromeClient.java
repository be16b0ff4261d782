/*
 * Sends each console message of the page to the MRAID debug log with its source and line.
 */
package com.belbelix.sdk.mraid;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.belbelix.sdk.mraid.internal.MRAIDLog;

/**
 * Logs the page's console messages to the MRAID log.
 */
public class MRAIDWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        MRAIDLog.d(String.format("console: %s (%s:%d)", consoleMessage.message(),
                consoleMessage.sourceId(), consoleMessage.lineNumber()));
        // True marks the message as handled by this client.
        return true;
    }
}
