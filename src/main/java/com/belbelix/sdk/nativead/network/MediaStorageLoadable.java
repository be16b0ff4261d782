/*
 * Downloads the media at a URL over HTTP or HTTPS and stores it through a MediaStorage, keeping
 * the string returned by the storage as the load result. load() parses the URL, and only http and
 * https URIs are fetched; the helper sends a request whose response factory streams a 2xx body
 * into MediaStorage.save under the same URL and yields null for any other status. A null result,
 * whether from another scheme, a non-2xx status or a null from save, makes load() throw
 * IOException.
 */
package com.belbelix.sdk.nativead.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;

@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    private final MediaStorage mediaStorage;

    private final String url;

    /**
     * Volatile so that a flag set by cancelLoad on another thread is seen by the thread that reads
     * isLoadCanceled.
     */
    private volatile boolean isCanceled;

    /**
     * Written on the loading thread and read through getResult, so volatile makes the finished
     * value visible to other threads.
     */
    private volatile String result;

    public MediaStorageLoadable(@NonNull final MediaStorage mediaStorage,
                                @NonNull final String url) {

        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    /**
     * Stays null until load() has run and the response was saved.
     */
    @Nullable
    public String getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {

        final Uri uri = Uri.parse(url);

        if (MediaStorageHelper.isHttpUri(uri)) {
            result = MediaStorageHelper.downloadMedia(mediaStorage, uri);
        }

        if (result == null) {
            throw new IOException("Failed to decode stream.");
        }
    }

    static final class MediaStorageHelper {

        /* package */
        static boolean isHttpUri(final Uri uri) {
            final String scheme = uri.getScheme();
            // Exact comparison, and a relative URL has a null scheme, which matches neither.
            return "http".equals(scheme) || "https".equals(scheme);
        }

        /* package */
        static String downloadMedia(final MediaStorage mediaStorage,
                                    final Uri uri) throws IOException {

            final HttpClient httpClient = new HttpClient(false);

            final String uriStr = uri.toString();
            final HttpRequest request = new HttpRequest.Builder()
                    .setUrl(uriStr)
                    .build();

            // The content is the string that MediaStorage.save returned, or null when the status
            // was not 2xx.
            return httpClient.execute(request, new StorageResponseFactory(mediaStorage, uriStr)).getContent();
        }
    }

    /**
     * Binds the storage and the request URL so that the response body is saved under the URL it
     * was fetched from.
     */
    final static class StorageResponseFactory implements ResponseContentFactory<String> {

        private final MediaStorage mediaStorage;

        private final String url;

        StorageResponseFactory(@NonNull final MediaStorage mediaStorage,
                               @NonNull final String url) {

            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<String> create(final int statusCode,
                                              @NonNull final InputStream inputStream) throws IOException {

            return new StorageResponseContent(mediaStorage, url, statusCode, inputStream);
        }

        private final static class StorageResponseContent implements ResponseContent<String> {

            private final String result;

            @Override
            public String getContent() {
                return result;
            }

            private StorageResponseContent(@NonNull final MediaStorage mediaStorage,
                                           @NonNull final String url,
                                           final int statusCode,
                                           @NonNull final InputStream inputStream) throws IOException {

                // Only 2xx statuses save; 204 still calls save with its body stream, while 304 or
                // 404 give null.
                if (statusCode >= 200 && statusCode < 300) {
                    result = mediaStorage.save(inputStream, url);
                } else {
                    result = null;
                }
            }
        }
    }
}
