/*
 * Exercises the share menu item of the local satellite view. The view is laid out at screen size
 * and the share item is selected. The test then checks the chooser and the SEND intent's content
 * URI, waits for the PNG written to internal files, and compares it with the bytes read back
 * through the content resolver. Native graphics mode lets the PNG be encoded and decoded for real.
 */
package com.tordetor.globalcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Test
    public void shareWritesPngAndOffersItThroughProvider() throws Exception {
        // External storage is reported as mounted for this test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TitleViewTest.saveLocation("Dallas", "TX", "US", 32.78f, -96.8f);
        GIBSView activity = GIBSViewTest.openLocalSatellite(TitleViewTest.startTitle());
        // Laid out at the screen size: a larger root exceeds the drawing cache limit, as it would on a device.
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // Exact measure specs at the screen size fix the size of the whole window tree before the
        // share draws it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        // ShadowWebView drops WebView.setFrame; give the WebView (first child, at 0,0) the frame its layout sets on a device.
        View web = activity.findViewById(R.id.webview);
        // Matches the frame to the measured size, so getWidth and getHeight give the size the PNG
        // is later checked against.
        web.setRight(web.getMeasuredWidth());
        web.setBottom(web.getMeasuredHeight());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // A true return marks the item as handled by the activity.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tordetor.globalcast.provider/GlobalCast.png", stream.toString());

        // The PNG is written on a background thread; wait for its closing IEND chunk.
        File png = new File(activity.getFilesDir(), "GlobalCast.png");
        // A PNG ends with a 4-byte length, the 4-byte IEND type and a 4-byte CRC, so IEND sits 8
        // bytes from the end; polling every 10 ms for up to 500 tries allows about five seconds.
        byte[] bytes = new byte[0];
        for (int i = 0; i < 500 && !(bytes.length > 12 && new String(bytes, bytes.length - 8, 4, "ISO-8859-1").equals("IEND")); i++) {
            Thread.sleep(10);
            if (png.exists()) bytes = Files.readAllBytes(png.toPath());
        }
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The picture has the WebView's size, not the window's.
        assertEquals(web.getWidth(), picture.getWidth());
        assertEquals(web.getHeight(), picture.getHeight());
        // Reading through the provider URI must give exactly the file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
