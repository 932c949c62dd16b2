/*
 * Robolectric tests for the location helpers. They cover FetchAddressJob's result codes for
 * reverse geocoding, LocationUtil's rules for picking the better of two fixes, and reading the
 * best last known location and provider state. Geocoder behaviour is set per test, either through
 * a custom shadow or through ShadowGeocoder's presence switch. Results come back through a
 * ResultReceiver that stores the code and bundle in fields.
 */
package com.dradaria.infra.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGeocoder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * -1 marks that no result has arrived yet.
     */
    private int resultCode = -1;
    private Bundle resultData;

    /**
     * Calls onHandleWork directly on a Robolectric-built job, so the work runs on the test thread.
     * A ResultReceiver with a null handler runs onReceiveResult inside send, so the fields are set
     * before this returns.
     */
    private void fetch(double latitude) {
        FetchAddressJob job = Robolectric.buildService(FetchAddressJob.class).create().get();
        job.onHandleWork(new Intent()
                .putExtra("extra_latitude", latitude)
                .putExtra("extra_longitude", 34.78)
                .putExtra("extra_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, Bundle data) {
                        resultCode = code;
                        resultData = data;
                    }
                }));
    }

    /** Knows one place, and is offline south of the equator. */
    @Implements(Geocoder.class)
    public static class OnePlaceGeocoder {
        /**
         * isPresent is static on Geocoder, so it is shadowed too, letting the job see a geocoder.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // A negative latitude stands for a network failure, which the job answers with 101.
            if (latitude < 0) {
                throw new IOException();
            }
            Address address = new Address(Locale.US);
            address.setLocality("Tel Aviv");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = OnePlaceGeocoder.class)
    public void fetchAddressAnswersWithTheAddressFoundOrAnIoFailure() {
        fetch(32.08);
        // 0 means success, with the addresses in extra_address as a Parcelable array.
        assertEquals(0, resultCode);
        assertEquals("Tel Aviv", ((Address) resultData.getParcelableArray("extra_address")[0]).getLocality());
        fetch(-1);
        assertEquals(101, resultCode);
    }

    @Test
    public void fetchAddressAnswersWhyNoAddress() {
        // With no geocoder present the job answers 100 before any lookup.
        ShadowGeocoder.setIsPresent(false);
        fetch(32.08);
        assertEquals(100, resultCode);

        ShadowGeocoder.setIsPresent(true);
        // Latitude 100 is outside the -90 to 90 range, giving 102 with no extra_address.
        fetch(100);
        assertEquals(102, resultCode);
        assertFalse(resultData.containsKey("extra_address"));

        // A valid point for which the default shadow has no address configured gives 103.
        fetch(32.08);
        assertEquals(103, resultCode);
    }

    private static Location location(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void betterLocationRules() {
        Location last = location("gps", 600000, 100);
        // A null candidate is never better, and any candidate beats a null current one.
        assertFalse(LocationUtil.isBetterLocation(null, last));
        assertTrue(LocationUtil.isBetterLocation(last, null));
        // Over two minutes apart, age alone decides.
        assertTrue(LocationUtil.isBetterLocation(location("network", 780001, 1000), last));
        // 600000 - 419999 = 180001 ms older, past the 120000 ms window, so it loses despite 1 m
        // accuracy.
        assertFalse(LocationUtil.isBetterLocation(location("gps", 419999, 1), last));
        // Within the window: more accurate wins, even when older; less accurate and older loses.
        assertTrue(LocationUtil.isBetterLocation(location("network", 590000, 50), last));
        // 10 s older and 150 m against 100 m, so it loses.
        assertFalse(LocationUtil.isBetterLocation(location("gps", 590000, 150), last));
        // Newer and less accurate wins only from the same provider, by at most 200 m.
        assertTrue(LocationUtil.isBetterLocation(location("gps", 630000, 250), last));
        assertFalse(LocationUtil.isBetterLocation(location("network", 630000, 250), last));
        // 350 m is 250 m worse than 100 m, beyond the 200 m margin, while 250 m is only 150 m
        // worse.
        assertFalse(LocationUtil.isBetterLocation(location("gps", 630000, 350), last));
    }

    @Test
    public void bestLastKnownLocationAcrossProvidersAndProviderChecks() {
        // Fine location is granted first. With no fix set, the result is null.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(LocationUtil.getBestLastKnownLocation(context));
        Location gps = location(LocationManager.GPS_PROVIDER, 600000, 10);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                location(LocationManager.NETWORK_PROVIDER, 610000, 500));
        // GPS wins although the network fix is 10 s newer, because both are inside the window and
        // 10 m is far more accurate than 500 m.
        assertSame(gps, LocationUtil.getBestLastKnownLocation(context));

        // Each provider's state is set separately, so each check reads its own provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(LocationUtil.isGpsEnabled(context));
        assertFalse(LocationUtil.isNetworkEnabled(context));
    }
}
