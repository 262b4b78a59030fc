package com.tordetor.globalcast;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Allows the user to enter a set of coordinates and finds the nearest matching city. If the
 * location is found the information about that city is returned to the calling Activity.
 */
public class EditLocationDialog extends Activity implements View.OnClickListener {

    private double latitude, longitude;

    /**
     * Static, so it outlives any one dialog instance; while it is non-null no new search starts.
     */
    private static GeocodeTask geocodeTask;

    /* Initializes the content view and sets click listeners for the dialog buttons. */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_location_dialog);

        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    /* If the GeocodeTask is still running when the Activity is destroyed, cancel the task. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (geocodeTask != null) {
            // Passing true interrupts the background request if it is already running.
            geocodeTask.cancel(true);
            // A cancelled task never reaches onPostExecute, so release it here.
            geocodeTask = null;
        }
    }

    /* Begins a geocoding search if the user clicks the OK button, otherwise cancels the dialog.
     * Applies some formatting to the entered coordinates to ensure that they are correctly passed
     * to the API. */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ok) {
            // While a search runs, the coordinates it will return stay as they are.
            if (geocodeTask != null)
                return;
            String latString, lonString;

            EditText latField = findViewById(R.id.latitude);
            // Commas become dots so decimal-comma input such as "51,5" parses as 51.5.
            latString = latField.getText().toString().replace(',', '.');
            EditText lonField = findViewById(R.id.longitude);
            lonString = lonField.getText().toString().replace(',', '.');
            // A hemisphere letter replaces the sign: "33s" becomes "-33" and "33n" becomes "33".
            // Only the first matching letter is handled, and every occurrence of it is removed.
            if (latString.contains("s")) {
                latString = "-" + latString.replace("s", "");
            }
            else if (latString.contains("S")) {
                latString = "-" + latString.replace("S", "");
            }
            else if (latString.contains("n")) {
                latString = latString.replace("n", "");
            }
            else if (latString.contains("N")) {
                latString = latString.replace("N", "");
            }
            // Longitude follows the same rule: west is negative, east is positive.
            if (lonString.contains("w")) {
                lonString = "-" + lonString.replace("w", "");
            }
            else if (lonString.contains("W")) {
                lonString = "-" + lonString.replace("W", "");
            }
            else if (lonString.contains("e")) {
                lonString = lonString.replace("e", "");
            }
            else if (lonString.contains("E")) {
                lonString = lonString.replace("E", "");
            }
            try {
                latitude = Double.parseDouble(latString);
                // Out-of-range values take the parse error path. The ±82 limit keeps y_pos finite
                // and between 0 and 1015 in returnData.
                if ((latitude > 82.0) || (latitude < -82.0)) {
                    throw new NumberFormatException("Out of bounds");
                }
            }
            catch (NumberFormatException e) {
                // Empty or unparsable text lands here too; the field shows the error text with the
                // cursor after it, and no search starts.
                latField.requestFocus();
                latField.setText(R.string.error);
                latField.setSelection(latField.length());
                return;
            }
            try {
                longitude = Double.parseDouble(lonString);
                if ((longitude > 180.0) || (longitude < -180.0)) {
                    throw new NumberFormatException("Out of bounds");
                }
            }
            catch (NumberFormatException e) {
                // Longitude is checked only after latitude has passed, so at most one field shows
                // an error.
                lonField.requestFocus();
                lonField.setText(R.string.error);
                lonField.setSelection(lonField.length());
                return;
            }

            getGeocodeResult(latitude, longitude);
            latField.setText(R.string.searching);
        }
        else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /* Parses the search results and returns the information about the nearest city and its map
     * position to the calling Activity. Called by the GeocodeTask AsyncTask when the background
     * search completes. Notifies the user of an error if the search does not return a usable
     * result.
     */
    private void returnData (String jsonString) {
        // Fail if the search did not return a result.
        if (jsonString == null) {
            reportError();
            return;
        }

        try {
            JSONObject json = new JSONObject(jsonString);

            // The request asks for one result, so element 0 is the only match; an empty list
            // throws and is reported as an error.
            JSONObject bestMatch = json.getJSONArray("list").getJSONObject(0);
            JSONObject bestMatchSys = bestMatch.getJSONObject("sys");

            // Mercator-style projection; 57.2958 converts degrees to radians. Example: latitude 0
            // gives y_pos 508, longitude 0 gives x_pos 600, longitude 180 gives 1199.
            double normLatitude = Math.sin(latitude/57.2958);
            int y_pos = (int)(508.0 - 95.4776 * Math.log((1.0 + normLatitude)/(1.0 - normLatitude)));
            int x_pos = (int)(600.0 + 3.3333 * longitude);

            Intent result = new Intent();
            // The entered coordinates are returned, not the matched city's.
            result.putExtra("LATITUDE", (float)latitude);
            result.putExtra("LONGITUDE", (float)longitude);
            result.putExtra("TOWN", bestMatch.getString("name"));
            result.putExtra("COUNTRY", bestMatchSys.getString("country"));
            result.putExtra("CITYID", bestMatch.getInt("id"));
            result.putExtra("X_POSITION", x_pos);
            result.putExtra("Y_POSITION", y_pos);

            setResult(RESULT_OK, result);
            finish();
        }
        catch (Exception e) {
            // Malformed JSON or any missing key ends here.
            reportError();
        }
    }

    /* Displays an error message in the dialog. */
    private void reportError() {
        EditText latField = findViewById(R.id.latitude);
        latField.requestFocus();
        latField.setText(R.string.error);
        latField.setSelection(latField.length());
        // Only the latitude field shows the message; longitude is cleared for re-entry.
        EditText lonField = findViewById(R.id.longitude);
        lonField.setText("");
    }

    // Start an AsyncTask to find the nearest city to the entered coordinates.
    private void getGeocodeResult(double latitude, double longitude) {
        // Clicks made while a search is running are ignored.
        if (geocodeTask == null) {
            geocodeTask = new GeocodeTask(this);
            geocodeTask.setCoordinates(latitude, longitude);
            geocodeTask.execute();
        }
    }

    /* Reads the whole stream and returns its contents as a UTF-8 string. */
    private static String convertInputStreamToString (InputStream is) throws IOException {

        ByteArrayOutputStream result = new ByteArrayOutputStream();

        byte[] buffer = new byte[8192];

        int length;
        // Reads until end of stream, holding the whole body in memory.
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        return result.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * This AsyncTask runs in the background to search for the nearest city to the entered
     * coordinates and passes the raw result, or null on failure, back to the dialog.
     */
    private static class GeocodeTask extends AsyncTask<Void, Void, String> {

        private double latitude, longitude;

        /**
         * Weak, so a running task does not keep a destroyed dialog alive.
         */
        private final WeakReference<EditLocationDialog> activityReference;

        public GeocodeTask (EditLocationDialog context) {
            activityReference = new WeakReference<>(context);
        }

        public void setCoordinates (double inLatitude, double inLongitude) {
            latitude = inLatitude;
            longitude = inLongitude;
        }

        @Override
        protected String doInBackground (Void... params) {
            String jsonString = null;
            HttpURLConnection urlConnection = null;
            // Double.toString always uses a dot, whatever the locale. cnt=1 limits the reply to
            // the nearest city.
            String address = "https://api.openweathermap.org/data/2.5/find?lat=" + latitude +
                    "&lon=" + longitude + "&cnt=1&APPID=YOUR_OPENWEATHERMAP_API_KEY";
            InputStream inputStream = null;

            try {
                URL url = new URL(address);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Connecting and each read give up after 5 seconds. HTTP error statuses also throw
                // from getInputStream, so they return null as well.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                inputStream = urlConnection.getInputStream();
                jsonString = convertInputStreamToString(inputStream);
            } catch (Exception e) {
                // Empty this deliberately so that the returned data will be understood as being a failed search.
                jsonString = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                        // Intentionally blank
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return jsonString;
        }

        // When the search has finished, pass the result to the dialog
        @Override
        protected void onPostExecute (String jsonString) {
            // If the dialog is gone, the result is dropped.
            EditLocationDialog activity = activityReference.get();
            if (activity != null) {
                activity.returnData(jsonString);
            }
            // Clearing the static reference lets the next search start.
            geocodeTask = null;
        }
    }

}
