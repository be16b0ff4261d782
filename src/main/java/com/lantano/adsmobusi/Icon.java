package com.lantano.adsmobusi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SDK's own images, shipped beside its classes (close.png: a plain placeholder, a white X on a
 * dark square).
 */
enum Icon {
    CLOSE_BUTTON("close.png");

    private final String fileName;

    Icon(String fileName) {
        this.fileName = fileName;
    }

    Drawable getDrawable(Context context) {
        // Read from the class path beside Icon, so close.png must sit in this package. The stream
        // closes after decoding.
        try (InputStream in = Icon.class.getResourceAsStream(fileName)) {
            return new BitmapDrawable(context.getResources(), in);
        } catch (IOException e) {
            LantanoAdLog.d("Can't read the image " + fileName);
            // Returns null on a read failure, so callers get no image.
            return null;
        }
    }
}
