package com.dradaria.infra.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.dradaria.infra.log.Logger;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

/**
 * Util class for location.
 */
public class LocationUtil {

    private static final String TAG = "a";
    private static final long maxAgeMillis = TimeUnit.MINUTES.toMillis(5);
    private static final long timeoutMillis = TimeUnit.MINUTES.toMillis(10);
    private static final long accuracyWindowMillis = TimeUnit.MINUTES.toMillis(2);

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

    private LocationUtil() {
    }

    /**
     * Checks if gps is enabled.
     *
     * @param context App context.
     * @return True if gps is enabled, false otherwise.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Checks if location is better than the last location.
     *
     * @param location    location
     * @param lastLocation last location
     * @return True if reported better location false otherwise.
     */
    public static boolean isBetterLocation(Location location, Location lastLocation) {
        // A null new location is never better. Any non-null one beats a null last location.
        if (location == null) {
            //if no new location
            return false;
        }

        if (lastLocation == null) {
            //if old is empty return true new location
            return true;
        }

        // Positive when the new fix is later. Anything beyond 2 minutes either way decides the
        // result on age alone: 3 minutes newer wins and 3 minutes older loses, whatever the
        // accuracy.
        long timeDelta = location.getTime() - lastLocation.getTime();

        int addedMargin = 200;

        boolean isSignificantlyNewer = timeDelta > accuracyWindowMillis;
        boolean isSignificantlyOlder = timeDelta < -accuracyWindowMillis;
        boolean isNewer = timeDelta > 0;

        if (isSignificantlyNewer) { // if more than 2 minites newer
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in metres, so a larger value is worse. The int cast truncates small
        // gaps: 150.9 vs 150.0 gives 0, which counts as neither more nor less accurate.
        int dif = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = dif > 0;
        boolean isMoreAccurate = dif < 0;
        // Within the window, a newer fix up to 200 m worse still wins if it comes from the same
        // provider. 30 s newer and 150 m worse wins, but 250 m worse loses.
        boolean isSignificantlyLessAccurate = dif > addedMargin;

        boolean isFromSameProvider =
                isSameProvider(location.getProvider(), lastLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }

        return false;

    }

    /**
     * Two null providers count as the same. A null and a non-null provider do not.
     */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }

        return provider1.equals(provider2);
    }

    /**
     * Checks if network is enbled(location track using wifi).
     *
     * @param context App context.
     * @return True if network is enbled, false otherwise.
     */
    public static boolean isNetworkEnabled(Context context) {
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    /**
     * Returns the best last known location.
     *
     * @param context App context.
     * @return The best last known location or null if none is available.
     */
    public static Location getBestLastKnownLocation(Context context) {
        Location bestResult = null;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context
                .LOCATION_SERVICE);
        String bestProvider = null;

        // Providers are compared with isBetterLocation, so a fresher fix can beat a more accurate
        // older one.
        for (int i = 0; i < locationManager.getAllProviders().size(); i++) {

            try {
                bestProvider = locationManager.getAllProviders().get(i);
                Location location = locationManager.getLastKnownLocation(bestProvider);

                if (location == null) {
                    continue;
                }

                if (isBetterLocation(location, bestResult)) {
                    bestResult = location;
                }
            } catch (SecurityException e) {
                Logger.logError(TAG, "Failed to get location from provider: %s", bestProvider);
            }
        }

        return bestResult;
    }

}
