/*
 * Holds one saved place and moves it between memory and storage. Its text and coordinate fields go
 * to SharedPreferences under keys ending in the slot index, and locationBitmap goes to a PNG in
 * the app's private storage. createLocationImage builds that picture from the world map drawable,
 * and loadLocationObject falls back to it when no stored picture can be decoded.
 * deleteLocationObject clears a slot.
 */
package com.tordetor.globalcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * One saved place. Entry i is stored in the preferences under TOWN, STATE, COUNTRY, CITYID,
 * LATITUDE and LONGITUDE followed by i, and its map picture in the file location<i>.png.
 */
public class LocationObject {

    // Width and height of the map picture in pixels
    private static final int IMAGE_SIZE = 100;

    public String town;
    public String stateCode;
    public String country;
    public float latitude;
    public float longitude;
    public int cityId;
    public int objectState;
    /**
     * 100-by-100 picture from createLocationImage or the stored PNG; null until one of them has
     * produced it.
     */
    public Bitmap locationBitmap;

    // Crops the world map around the location and marks the location with a dot.
    public void createLocationImage(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap map = BitmapFactory.decodeResource(context.getResources(), R.drawable.world_map, options);
        int width = map.getWidth();
        int height = map.getHeight();

        // Same projection as EditLocationDialog.returnData, kept on the map.
        double normLatitude = Math.sin(latitude / 57.2958);
        // For longitude -96.8, x = 600 - 322.7 = 277.3; the clamp keeps x on a valid column.
        double x = Math.max(0, Math.min(600.0 + 3.3333 * longitude, width - 1));
        // North gives a smaller y. For latitude 32.78, s = 0.5414, log(1.5414 / 0.4586) = 1.212,
        // and y = 508 - 115.7 = 392.3. Near the poles the log grows without bound, and the clamp
        // pins y to the top or bottom row.
        double y = Math.max(0, Math.min(508.0 - 95.4776 * Math.log((1.0 + normLatitude) / (1.0 - normLatitude)), height - 1));
        // The 100-pixel window is centred on the point but slid back inside the map, so near an
        // edge the dot is off-centre; x = 277.3 gives left = 227.
        int left = (int) Math.max(0, Math.min(x - IMAGE_SIZE / 2.0, width - IMAGE_SIZE));
        int top = (int) Math.max(0, Math.min(y - IMAGE_SIZE / 2.0, height - IMAGE_SIZE));

        locationBitmap = Bitmap.createBitmap(IMAGE_SIZE, IMAGE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(locationBitmap);
        // Drawing the map shifted by -left and -top copies exactly the window into the new bitmap.
        canvas.drawBitmap(map, -left, -top, null);
        // Only the cropped copy is kept, so the full decoded map is released at once.
        map.recycle();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.RED);
        // The dot goes at the point's offset inside the window, for example 277.3 - 227 = 50.3
        // across.
        canvas.drawCircle((float) (x - left), (float) (y - top), 5, paint);
    }

    public void saveLocationObject(Context context, SharedPreferences prefs, int i) {
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString("TOWN" + i, town);
        editPrefs.putString("STATE" + i, stateCode);
        editPrefs.putString("COUNTRY" + i, country);
        editPrefs.putInt("CITYID" + i, cityId);
        editPrefs.putFloat("LATITUDE" + i, latitude);
        editPrefs.putFloat("LONGITUDE" + i, longitude);
        // The keys are committed with apply before the picture is written. An exception while
        // writing the PNG is ignored, so the keys stay saved.
        editPrefs.apply();

        try (FileOutputStream out = context.openFileOutput("location" + i + ".png", Context.MODE_PRIVATE)) {
            locationBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
        }
    }

    public void loadLocationObject(Context context, SharedPreferences prefs, int i) {
        town = prefs.getString("TOWN" + i, null);
        stateCode = prefs.getString("STATE" + i, null);
        country = prefs.getString("COUNTRY" + i, null);
        cityId = prefs.getInt("CITYID" + i, 0);
        // Missing keys read as null text, city id 0 and the coordinates 90, 180.
        latitude = prefs.getFloat("LATITUDE" + i, 90.f);
        longitude = prefs.getFloat("LONGITUDE" + i, 180.f);

        try (FileInputStream in = context.openFileInput("location" + i + ".png")) {
            locationBitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
        }
        // A missing or undecodable file gives no bitmap, and the picture is then rebuilt from the
        // coordinates. The rebuilt picture is not written back here.
        if (locationBitmap == null)
            createLocationImage(context);
    }

    // As in LocationListView.updateStoredLocations, the keys go only when the picture file did.
    public boolean deleteLocationObject(Context context, SharedPreferences prefs, int i) {
        // deleteFile returns false when there is no such file, and then the method reports
        // failure.
        if (!context.deleteFile("location" + i + ".png"))
            return false;
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.remove("TOWN" + i);
        editPrefs.remove("STATE" + i);
        editPrefs.remove("COUNTRY" + i);
        editPrefs.remove("CITYID" + i);
        editPrefs.remove("LATITUDE" + i);
        editPrefs.remove("LONGITUDE" + i);
        editPrefs.apply();
        return true;
    }
}
