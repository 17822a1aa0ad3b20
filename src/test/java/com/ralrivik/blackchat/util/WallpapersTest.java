/*
 * Checks the wallpaper helper. Built-in presets are written as 720x1280 PNG files, the green and
 * dark ones have fixed colours, and the doodle covers some but not most of its background.
 * Thumbnails come out square, and a solid choice comes back as a plain BitmapDrawable sized to the
 * view. A picked photo is saved at half size, becomes the choice, and is shown centre-cropped
 * beneath a translucent black layer.
 */
package com.ralrivik.blackchat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** J14: chat wallpapers, built-in and picked photo. */
@RunWith(RobolectricTestRunner.class)
public class WallpapersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static Bitmap decode(File f, BitmapFactory.Options o) {
        return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
    }

    @Test public void builtinsAreDrawnPngsAndSolidOnesHaveNoScrim() {
        Wallpapers.ensureBuiltins(ctx);
        for (String p : Wallpapers.PRESETS) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the type and size, without decoding pixels.
            o.inJustDecodeBounds = true;
            decode(Wallpapers.builtinFile(ctx, p), o);
            assertEquals(p, "image/png", o.outMimeType);
            assertEquals(p, 720, o.outWidth);
            assertEquals(p, 1280, o.outHeight);
        }
        // (360, 640) is the centre of the 720x1280 image.
        assertEquals(0xFF0B3D2E, decode(Wallpapers.builtinFile(ctx, Wallpapers.GREEN), null).getPixel(360, 640));
        Bitmap doodle = decode(Wallpapers.builtinFile(ctx, Wallpapers.DOODLE), null);
        int drawn = 0;
        // Samples every second pixel both ways, 360 x 640 = 230400 samples; the upper bound
        // 720*1280/8 = 115200 is half of them, so the doodle must cover fewer than half the
        // samples and more than 500.
        for (int y = 0; y < 1280; y += 2) for (int x = 0; x < 720; x += 2)
            if (doodle.getPixel(x, y) != 0xFF0B0F14) drawn++;
        assertTrue("doodle pixels off the background: " + drawn, drawn > 500 && drawn < 720 * 1280 / 8);

        Bitmap thumb = Wallpapers.thumbnail(ctx, Wallpapers.DOODLE, 96);
        assertEquals(96, thumb.getWidth());
        assertEquals(96, thumb.getHeight());

        Wallpapers.setChoice(ctx, Wallpapers.DARK);
        // The cast fails if a scrim layer is added to a solid preset.
        BitmapDrawable bg = (BitmapDrawable) Wallpapers.chatBackground(ctx, 300, 500);
        assertEquals(300, bg.getBitmap().getWidth());
        assertEquals(500, bg.getBitmap().getHeight());
        assertEquals(0xFF101014, bg.getBitmap().getPixel(150, 250));
    }

    /** A 3000x2000 photo: red with a blue band over x 900..2100, wider than the centre-crop window. */
    @Test public void pickedPhotoIsDownsampledSelectedAndCentreCroppedUnderTheScrim() throws Exception {
        // Red is drawn first; the clip then limits the blue to a band 1200 columns wide.
        Bitmap photo = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.RED);
        c.clipRect(900, 0, 2100, 2000);
        c.drawColor(Color.BLUE);
        File src = new File(ctx.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // true means the photo was stored, and the choice switches to CUSTOM.
        assertTrue(Wallpapers.saveCustom(ctx, Uri.fromFile(src)));
        assertEquals(Wallpapers.CUSTOM, Wallpapers.getChoice(ctx));
        Bitmap saved = decode(Wallpapers.customFile(ctx), null);
        // 3000x2000 halved gives 1500x1000, which moves the blue band to columns 450..1050.
        assertEquals(1500, saved.getWidth());
        assertEquals(1000, saved.getHeight());

        // 1500x1000 -> 200x400 keeps the full height and the middle 500 columns (500..1000), all blue;
        // a stretch or a left-aligned crop would show red at the edges.
        LayerDrawable bg = (LayerDrawable) Wallpapers.chatBackground(ctx, 200, 400);
        // Layer 0 is the cropped photo and layer 1 the scrim.
        Bitmap shown = ((BitmapDrawable) bg.getDrawable(0)).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // Samples near both edges and the centre; the loose colour thresholds allow for filtering
        // at the crop edges. The cropped columns 500..1000 sit 50 inside the band on each side.
        for (int x : new int[] { 3, 100, 196 }) {
            int px = shown.getPixel(x, 200);
            assertTrue("x=" + x + " " + Integer.toHexString(px), Color.blue(px) > 200 && Color.red(px) < 60);
        }
        // An alpha of 115 out of 255 darkens the photo by about 45%.
        assertEquals(Color.argb(115, 0, 0, 0), ((ColorDrawable) bg.getDrawable(1)).getColor());
    }
}
