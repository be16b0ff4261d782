/*
 * A parcelable request that calls one stored callback URL and treats an HTTP status of 400 or
 * above as a failure. The URL is set through withUrl and carried across a Parcel as a single
 * string. CREATOR reads that string back through the private constructor. An IOException from
 * execute is what lets RequestHandler schedule a retry.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.HttpResponse;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;

public class CallbackReportRequest extends Request implements Parcelable {

    /**
     * Parcelable requires this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final CallbackReportRequestCreator CREATOR = new CallbackReportRequestCreator();

    private String url;

    public CallbackReportRequest() {
    }

    /**
     * Returns this so the call can be chained after the no-arg constructor.
     */
    public CallbackReportRequest withUrl(String url) {
        this.url = url;
        return this;
    }

    private CallbackReportRequest(final Parcel source) {
        // Reads the single string that writeToParcel writes; the two must stay matched in count
        // and order.
        this.url = ParcelUtils.readString(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        ParcelUtils.writeString(dest, this.url);
    }

    @Override
    public void execute(Context context, HttpClient httpClient) throws IOException {
        // A null or empty URL only logs a warning and throws nothing, so the handler treats the
        // request as complete rather than retrying it.
        if (TextUtils.isEmpty(url)) {
            Logger.warn("CallbackReportRequest | [url] is empty");
            return;
        }

        Logger.debug("CallbackReportRequest | Triggering callback url [" + url + "]");

        final HttpResponse reportResponse = httpClient.execute(new HttpRequest.Builder()
                .setUrl(url)
                .build());

        final int statusCode = reportResponse.getStatusCode();
        Logger.debug("CallbackReportRequest | Callback url [" + url + "], statusCode [" + reportResponse.getStatusCode() + "]");

        // A status such as 503 becomes an IOException that RequestHandler may retry under
        // RetryPolicy, while any status below 400 finishes normally.
        if (statusCode >= 400) {
            throw new IOException("Server response status is: " + statusCode);
        }
    }

    static class CallbackReportRequestCreator implements Parcelable.Creator<CallbackReportRequest> {

        @Override
        public CallbackReportRequest createFromParcel(final Parcel source) {
            return new CallbackReportRequest(source);
        }

        @Override
        public CallbackReportRequest[] newArray(final int size) {
            return new CallbackReportRequest[size];
        }
    }
}
