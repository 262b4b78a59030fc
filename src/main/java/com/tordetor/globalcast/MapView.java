package com.tordetor.globalcast;

import android.app.Activity;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the world map; a tap on it hands the tapped map pixel to LocationListView, whose onResume
 * looks up the place there.
 */
public class MapView extends Activity {

    // Size of R.drawable.world_map in pixels
    private static final int MAP_WIDTH = 1200;
    private static final int MAP_HEIGHT = 1016;

    private ImageView mapImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapImage = new ImageView(this);
        mapImage.setImageResource(R.drawable.world_map);
        mapImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(mapImage);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(event);

        // Window coordinates to image coordinates, then back through the image's scaling.
        int[] origin = new int[2];
        mapImage.getLocationInWindow(origin);
        float[] point = {event.getX() - origin[0], event.getY() - origin[1]};
        Matrix inverse = new Matrix();
        mapImage.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);

        // Taps beside the map are ignored.
        if (point[0] < 0 || point[0] >= MAP_WIDTH || point[1] < 0 || point[1] >= MAP_HEIGHT)
            return true;
        LocationListView.xPosition = (int) point[0];
        LocationListView.yPosition = (int) point[1];
        LocationListView.callingMapView = true;
        finish();
        return true;
    }
}
