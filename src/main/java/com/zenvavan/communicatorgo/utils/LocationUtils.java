package com.zenvavan.communicatorgo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * Reverse-geocodes one Location into a pair of country code and country name. The lookup runs
     * in the background and the listener is called on the UI thread.
     */
    public static class GetAddressTask extends AsyncTask<Location, Void, String[]> {

        /**
         * The tag uses the listener interface's name, not this task's.
         */
        public static final String TAG = GetAddressListener.class.getSimpleName();

        // Store the context passed to the AsyncTask when it is instantiated.
        Context localContext;
        GetAddressListener getAddressListener;

        public GetAddressTask(Context context, GetAddressListener getAddressListener) {

            super();

            // Set a Context for the background task
            localContext = context;
            this.getAddressListener = getAddressListener;
        }
        /**
         * Get a geocoding service instance, pass latitude and longitude to it and return the
         * country code and country name of the first address found.
         */
        @Override
        protected String[] doInBackground(Location... params) {
            /*
             * Get a new geocoding service instance, set for localized addresses.
             */
            Geocoder geocoder = new Geocoder(localContext, Locale.getDefault());

            // Get the current location from the input parameter list
            Location location = params[0];
            // A null location skips the lookup and is reported to the listener as an error.
            if (location == null) {
                return null;
            }

            // Create a list to contain the result address
            List<Address> addresses = null;

            // Try to get an address for the current location. Catch IO or network problems.
            try {

                /*
                 * Call the synchronous getFromLocation() method with the latitude and
                 * longitude of the current location. Return at most 1 address.
                 */
                addresses = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1
                );

                // Catch network or other I/O problems.
            } catch (IOException exception1) {

                // Print the stack trace
                exception1.printStackTrace();
                // Return null
                return null;

                // Catch incorrect latitude or longitude values
            } catch (IllegalArgumentException exception2) {

                // Print the stack trace.
                exception2.printStackTrace();

                // Return null
                return null;
            }
            // If the reverse geocode returned an address with a country code
            if (addresses != null && addresses.size() > 0 && addresses.get(0).getCountryCode() != null) {

                // Get the first address
                Address address = addresses.get(0);

                // The country name may be null; an address without a country code counts as none.
                return new String[]{address.getCountryCode(), address.getCountryName()};
            } else {

                // Otherwise, indicate that no address was found.
                return null;
            }
        }
        /**
         * Called once doInBackground() completes. Passes the country code and name to the
         * listener, or reports an error if the lookup failed.
         */
        @Override
        protected void onPostExecute(String[] address) {

            if (address != null) {
                Logger.d(TAG, "onPostExecute address=" + Arrays.asList(address));
                // The country code is upper-cased here, so listeners always receive it in upper
                // case.
                getAddressListener.onGotAddress(address[0].toUpperCase(), address[1]);
            } else {
                getAddressListener.onErrorGettingAddress();
            }
        }

        public interface GetAddressListener {
            void onGotAddress(String countryCode, String countryName);
            void onErrorGettingAddress();
        }
    }
}
