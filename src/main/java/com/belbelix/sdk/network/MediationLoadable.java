/*
 * Adapts a MediationCall to Loader.Loadable: load runs the call with the stored context and keeps
 * the response, which getResult returns afterwards.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.network.parsers.MediationResponse;

import java.io.IOException;

public class MediationLoadable implements Loader.Loadable {

    private final Context context;
    private final MediationCall mediationCall;
    /**
     * Stays null until load completes; volatile makes the value written by load visible to
     * getResult on any thread.
     */
    private volatile MediationResponse result;
    private volatile boolean canceled;

    public MediationLoadable(@NonNull Context context, @NonNull MediationCall mediationCall) {
        this.context = context;
        this.mediationCall = mediationCall;
    }

    @Nullable
    public MediationResponse getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        // Only sets the flag, and load never checks it, so a call that is already running is not
        // interrupted.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        result = mediationCall.execute(context);
    }

}
