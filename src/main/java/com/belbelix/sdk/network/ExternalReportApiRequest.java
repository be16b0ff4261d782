/*
 * A parcelable report request that adds an adapter status to the fields ReportRequest carries and
 * sends them through ReportSender. The status is set with withStatus and written to the Parcel
 * after the superclass fields as its enum name. AdapterStatus.parse turns that name back into a
 * value. buildPayload combines the arguments it receives with the status into a ReportPayload, and
 * returns null when no status is set. execute sends whatever payload getPayload returns and does
 * nothing when that payload is null.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.Latency;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.utils.ParcelUtils;

import java.io.IOException;
import java.util.Set;

public class ExternalReportApiRequest extends ReportRequest implements Parcelable {

    public static final ExternalReportRequestCreator CREATOR = new ExternalReportRequestCreator();

    /**
     * Public and mutable; while it is null, buildPayload returns null instead of a payload.
     */
    public AdapterStatus status;

    public ExternalReportApiRequest() {
    }

    private ExternalReportApiRequest(final Parcel source) {
        // super(source) must run first because writeToParcel writes the superclass fields before
        // the status string.
        super(source);
        this.status = AdapterStatus.parse(ParcelUtils.readString(source));
    }

    public ExternalReportApiRequest withStatus(AdapterStatus status) {
        this.status = status;
        return self();
    }

    /**
     * Returns this typed as ExternalReportApiRequest; both withStatus and asReportRequest return
     * through it.
     */
    ExternalReportApiRequest self() {
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // A null status is written as a null string; its position after the superclass fields must
        // match the read in the Parcel constructor.
        ParcelUtils.writeString(dest, (status == null) ? null : status.name());
    }

    @Nullable
    @Override
    protected ReportPayload buildPayload(final String adUnitId,
                                         final Set<String> availableAdapters,
                                         final AdType adType,
                                         final String mediationToken,
                                         final String adNetworkId,
                                         final Latency latency) {
        // Without a status there is nothing to report, so this returns null after a warning rather
        // than building a partial payload.
        if (this.status == null) {
            Logger.warn("ExternalReportApiRequest | [status] is empty");
            return null;
        }
        return new ReportPayload(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency, this.status);
    }

    @Override
    ReportSource asReportRequest() {
        return self();
    }

    @Override
    public void execute(final Context context, final HttpClient httpClient) throws IOException {
        // The cast holds only for a payload built by this class's buildPayload. A null payload
        // means no ReportSender is created and no exception is thrown.
        final ReportPayload payload = (ReportPayload) this.getPayload();
        if (payload != null) {
            // A new ReportSender is built for each execution and uses the handler's httpClient.
            // Its fields are copied from the payload, including the status that only ReportPayload
            // carries.
            new ReportSender(payload.adUnitId,
                    payload.availableAdapters,
                    payload.adType,
                    payload.format,
                    payload.handshakeToken,
                    payload.status,
                    payload.latency,
                    httpClient).send(context);
        }
    }

    /**
     * Extends the base payload with the adapter status so that execute can forward the status to
     * ReportSender.
     */
    static class ReportPayload extends ReportRequest.Payload {

        final AdapterStatus status;

        ReportPayload(final String adUnitId,
                      final Set<String> availableAdapters,
                      final AdType adType,
                      final String mediationToken,
                      final String adNetworkId,
                      final Latency latency,
                      final AdapterStatus status) {
            super(adUnitId, availableAdapters, adType, mediationToken, adNetworkId, latency);
            this.status = status;
        }
    }

    static class ExternalReportRequestCreator
            implements Parcelable.Creator<ExternalReportApiRequest> {

        @Override
        public ExternalReportApiRequest createFromParcel(final Parcel source) {
            return new ExternalReportApiRequest(source);
        }

        @Override
        public ExternalReportApiRequest[] newArray(final int size) {
            return new ExternalReportApiRequest[size];
        }
    }
}
