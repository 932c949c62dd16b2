/*
 * Runs on the JobIntentService background thread: onHandleWork reads the receiver and coordinates
 * from the intent, asks the platform Geocoder for a match, and reports through deliverResult.
 * Success sends code 0 with the addresses; otherwise it sends 100 (no Geocoder), 101
 * (IOException), 102 (IllegalArgumentException) or 103 (no match) with an empty Bundle.
 */
package com.dradaria.infra.location;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;

import com.dradaria.infra.log.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address for the "extra_latitude" and "extra_longitude" extras and sends
 * the result code and addresses to the ResultReceiver passed in "extra_receiver".
 */
public class FetchAddressJob extends JobIntentService {
    /**
     * Bundle key for the Address array; deliverResult leaves it out when there is nothing to send,
     * so receivers must handle its absence.
     */
    private static final String EXTRA_ADDRESS = "extra_address";

    private static final String EXTRA_RECEIVER = "extra_receiver";
    private static final String TAG = FetchAddressJob.class.getSimpleName();
    private static final String EXTRA_LATITUDE = "extra_latitude";
    private static final String EXTRA_LONGITUDE = "extra_longitude";

    /**
     * Shared across jobs, and replaced with the receiver from each intent that is not null.
     */
    private static ResultReceiver resultReceiver;
    /**
     * True only while onHandleWork runs, since the finally block clears it on every return path;
     * volatile so other threads read the current value.
     */
    private static volatile boolean running = false;

    private void deliverResult(int resultCode, Address[] address) {
        Bundle bundle = new Bundle();
        if (address != null && address.length > 0) {
            bundle.putParcelableArray(EXTRA_ADDRESS, address);
        }
        if (resultReceiver != null) {
            resultReceiver.send(resultCode, bundle);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        running = true;
        try {
            if (intent == null) {
                return;
            }
            // Read before the Geocoder check so even code 100 reaches this intent's receiver; a
            // missing extra stores null, and deliverResult then sends nothing.
            resultReceiver = intent.getParcelableExtra(EXTRA_RECEIVER);
            if (!Geocoder.isPresent()) {
                deliverResult(100, null);
                return;
            }
            // Missing coordinate extras fall back to 0.
            double latitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            double longitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            List<Address> addresses = null;

            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            try {
                // Asks for at most one match.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ioException) {
                Logger.error(TAG, ioException, "io exception");
                deliverResult(101, null);
                return;
            } catch (IllegalArgumentException illegalArgumentException) {
                Logger.error(TAG, illegalArgumentException, "location exception");
                deliverResult(102, null);
                return;
            }
            if (addresses == null || addresses.size() == 0) {
                Logger.logError(TAG, "Did not find address for location");
                deliverResult(103, null);
                return;
            } else {
                deliverResult(0, addresses.toArray(new Address[addresses.size()]));
                return;
            }
        } finally {
            running = false;
        }
    }


}
