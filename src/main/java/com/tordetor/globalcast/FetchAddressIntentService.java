package com.tordetor.globalcast;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * IntentService that performs reverse geocoding on the coordinates of a location and sends the
 * town, state, country and coordinates of the first match to a ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {

    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    /**
     * Prefixing every key with this string keeps it from clashing with other extras in the same
     * Intent or Bundle.
     */
    public static final String PACKAGE_NAME = "com.tordetor.globalcast.locationaddress";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    public static final String RESULT_TOWN = PACKAGE_NAME + ".RESULT_TOWN";
    public static final String RESULT_STATE = PACKAGE_NAME + ".RESULT_STATE";
    public static final String RESULT_COUNTRY = PACKAGE_NAME + ".RESULT_COUNTRY";
    public static final String RESULT_LATITUDE = PACKAGE_NAME + ".RESULT_LATITUDE";
    public static final String RESULT_LONGITUDE = PACKAGE_NAME + ".RESULT_LONGITUDE";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String LATLNG_DATA_EXTRA = PACKAGE_NAME + ".LATLNG_DATA_EXTRA";

    public FetchAddressIntentService () {
        // The name labels the worker thread; intents are handled one at a time off the main
        // thread.
        super("LocationAddress");
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Without an intent there is no receiver to answer.
        if (intent == null) return;

        // Get the receiver which will get the geocoding results.
        ResultReceiver resultReceiver = intent.getParcelableExtra(RECEIVER);

        // Get a Geocoder object to perform the geocoding.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        List<Address> addresses = null;
        // Use the Geocoder to get the reverse geocoding.
        try {
            Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
            LatLng latLng = intent.getParcelableExtra(LATLNG_DATA_EXTRA);
            // A Location extra wins over a LatLng one. If neither is present, latLng is null and
            // the catch sends the failure result. Only one candidate address is requested.
            if (location != null) {
                addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            }
            else {
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            }
            if (addresses == null || addresses.size() == 0) {
                resultReceiver.send(FAILURE_RESULT, null);
            }
            else {
                // Add the first address result to the Bundle sent back to the receiver.
                Address address = addresses.get(0);
                Bundle bundle = new Bundle();
                // Town falls back to the first address line; state and country default to empty
                // strings rather than null.
                bundle.putString(RESULT_TOWN, address.getLocality() != null ? address.getLocality() : address.getAddressLine(0));
                bundle.putString(RESULT_STATE, address.getAdminArea() != null ? address.getAdminArea(): "");
                bundle.putString(RESULT_COUNTRY, address.getCountryCode() != null ? address.getCountryCode() : "");
                // The request's coordinates are echoed back, narrowed to float, rather than those
                // of the matched address.
                if (location != null) {
                    bundle.putFloat(RESULT_LATITUDE, (float) location.getLatitude());
                    bundle.putFloat(RESULT_LONGITUDE, (float) location.getLongitude());
                }
                else {
                    bundle.putFloat(RESULT_LATITUDE, (float) latLng.latitude);
                    bundle.putFloat(RESULT_LONGITUDE, (float) latLng.longitude);
                }
                resultReceiver.send(SUCCESS_RESULT, bundle);
            }

        }
        catch (Exception e) {
            // Any geocoding error is reported as a failed lookup.
            resultReceiver.send(FAILURE_RESULT, null);
        }

    }


}
