/*
 * Manages the chat wallpaper: which one is chosen, the image files behind it, and the drawable the
 * chat window shows. The choice is a string kept in SharedPreferences; six presets are drawn with
 * Canvas into PNG files, and a picked photo is saved as a downsampled JPEG. The render path goes
 * from getChoice through wallpaperFile to a decode that samples, center-crops to the window size
 * and caches the result by choice and size in a shared LruCache. saveCustom clears the cached
 * custom entries before switching the choice, so the next render reads the new photo.
 */
package com.ralrivik.blackchat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

/**
 * Dark chat wallpapers. The 6 built-ins are generated with Canvas and
 * cached under filesDir/wallpapers/builtin/; "My photo" stores a downsampled
 * custom.jpg near 1080 longest edge. The chat resolves the current wallpaper
 * with a center-crop decode and an LruCache keyed by choice + target size.
 */
public final class Wallpapers {

    private Wallpapers() {}

    /**
     * Preference file and key that hold the chosen wallpaper string; setChoice and getChoice both
     * use them.
     */
    private static final String PREFS_NAME = "blackchat_prefs";
    private static final String KEY_CHOICE = "wallpaper_choice";

    public static final String DOODLE = "doodle";
    public static final String GOLD = "gold";
    public static final String DARK = "dark";
    public static final String GREEN = "green";
    public static final String NAVY = "navy";
    public static final String CHARCOAL = "charcoal";
    public static final String CUSTOM = "custom";

    /**
     * Only these six are drawn by generateBuiltin; CUSTOM is left out, so isPreset rejects it and
     * it never gets a builtin PNG.
     */
    public static final String[] PRESETS = { DOODLE, GOLD, DARK, GREEN, NAVY, CHARCOAL };

    /**
     * Presets are always drawn at this fixed size and only fitted to the real window later by
     * centerCrop.
     */
    private static final int GEN_W = 720;
    private static final int GEN_H = 1280;

    // 12 MB, measured in KB to match sizeOf
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(12 * 1024) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Sizes are counted in KB, so the 12 * 1024 capacity is 12288 KB. A 1080x1920
                    // ARGB_8888 entry is 1080*1920*4 = 8,294,400 bytes, or 8100 KB, so only one
                    // entry that large fits beside smaller ones before LRU eviction starts.
                    return value.getByteCount() / 1024;
                }
            };

    public static String getChoice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String c = prefs.getString(KEY_CHOICE, DOODLE);
        // A missing key already yields DOODLE through the default; this line also maps a stored
        // null to DOODLE.
        return c != null ? c : DOODLE;
    }

    public static void setChoice(Context context, String choice) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_CHOICE, choice).apply();
    }

    public static String displayName(String choice) {
        if (DOODLE.equals(choice)) return "Dark doodle";
        if (GOLD.equals(choice)) return "Gold pattern";
        if (DARK.equals(choice)) return "Solid dark";
        if (GREEN.equals(choice)) return "Deep green";
        if (NAVY.equals(choice)) return "Navy";
        if (CHARCOAL.equals(choice)) return "Charcoal";
        if (CUSTOM.equals(choice)) return "My photo";
        // An unknown choice gets the same name as the doodle, matching wallpaperFile, which falls
        // back to the doodle file.
        return "Dark doodle";
    }

    /** Changes whenever the choice or the custom photo file changes. */
    public static String wallpaperKey(Context context) {
        String choice = getChoice(context);
        long mtime = 0L;
        if (CUSTOM.equals(choice)) {
            File f = customFile(context);
            if (f.exists()) mtime = f.lastModified();
        }
        // Presets always give "name|0"; the custom photo gives "custom|" plus the file's
        // modification time, so saving a new photo changes the key even though the choice stays
        // the same.
        return choice + "|" + mtime;
    }

    // --- Paths -------------------------------------------------------------

    private static File wallpapersDir(Context context) {
        return new File(context.getFilesDir(), "wallpapers");
    }

    public static File builtinFile(Context context, String choice) {
        return new File(new File(wallpapersDir(context), "builtin"), choice + ".png");
    }

    public static File customFile(Context context) {
        return new File(wallpapersDir(context), "custom.jpg");
    }

    // --- Generation --------------------------------------------------------

    public static void ensureBuiltins(Context context) {
        // Only missing files are drawn, so an existing PNG is never redrawn here.
        for (String choice : PRESETS) {
            try {
                File f = builtinFile(context, choice);
                if (!f.exists()) generateBuiltin(context, choice);
            } catch (Exception ignored) {
                // a single preset failing never blanks the others
            }
        }
    }

    /** The file the chat should draw: custom if set & present, else the
     *  selected built-in (generating it on demand), else the doodle default. */
    public static File wallpaperFile(Context context) {
        String choice = getChoice(context);
        if (CUSTOM.equals(choice)) {
            File custom = customFile(context);
            // A custom choice whose file is gone is not an error; it drops to the doodle fallback
            // below.
            if (custom.exists()) return custom;
        } else if (isPreset(choice)) {
            File f = builtinFile(context, choice);
            // A preset whose PNG is missing is drawn on demand, and it is used only if that
            // drawing left a file behind.
            if (f.exists() || tryGenerate(context, choice)) return f;
        }
        File fallback = builtinFile(context, DOODLE);
        if (!fallback.exists()) tryGenerate(context, DOODLE);
        // The returned fallback may still not exist if drawing it failed, so callers check
        // exists() themselves.
        return fallback;
    }

    private static boolean isPreset(String choice) {
        for (String c : PRESETS) if (c.equals(choice)) return true;
        return false;
    }

    private static boolean tryGenerate(Context context, String choice) {
        try {
            generateBuiltin(context, choice);
            // The result comes from the file on disk, not from the call, because generateBuiltin
            // deletes a failed PNG instead of throwing on every failure.
            return builtinFile(context, choice).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** Black scrim over the wallpaper for readability. 0 when none. */
    public static float scrimAlpha(Context context) {
        String choice = getChoice(context);
        // Alpha fractions for the black layer in chatBackground; 0.45 becomes Math.round(255 *
        // 0.45) = 115.
        if (CUSTOM.equals(choice)) return 0.45f;
        if (DOODLE.equals(choice) || GOLD.equals(choice)) return 0.25f;
        return 0f;
    }

    // --- Canvas built-ins ----------------------------------------------------

    private static void generateBuiltin(Context context, String choice) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(GEN_W, GEN_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (DOODLE.equals(choice)) {
            drawDoodle(canvas, GEN_W, GEN_H);
        } else if (GOLD.equals(choice)) {
            drawGold(canvas, GEN_W, GEN_H);
        } else if (DARK.equals(choice)) {
            canvas.drawColor(0xFF101014);
        } else if (GREEN.equals(choice)) {
            canvas.drawColor(0xFF0B3D2E);
        } else if (NAVY.equals(choice)) {
            canvas.drawColor(0xFF0E1B33);
        } else if (CHARCOAL.equals(choice)) {
            canvas.drawColor(0xFF26262A);
        } else {
            // Any other choice is painted with the solid dark colour but still saved under its own
            // name.
            canvas.drawColor(0xFF101014);
        }

        File out = builtinFile(context, choice);
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        FileOutputStream fos = null;
        boolean ok = false;
        try {
            fos = new FileOutputStream(out);
            ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } finally {
            // A failed close marks the write as failed, so a PNG that may be truncated is deleted
            // too. If compress throws, ok stays false and the same cleanup runs before the
            // exception goes to the caller.
            try { if (fos != null) fos.close(); } catch (Exception e) { ok = false; }
            // A partly written PNG is removed, so it is drawn again next time instead of staying.
            if (!ok) out.delete();
            // The bitmap exists only to be saved, so it is recycled once the PNG is written.
            bitmap.recycle();
        }
    }

    private static void drawDoodle(Canvas c, int w, int h) {
        c.drawColor(0xFF0B0F14);
        // With the fixed seed every draw gives the same sequence of shapes.
        Random r = new Random(20261007L); // fixed seed -> same pattern every time
        final int[] colors = new int[] {
                0xFF1F4A4A, 0xFFD4AF37, 0xFF5A6B7C, 0xFF8A97A5, 0xFF2E6E5E
        };
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Each of the 170 shapes gets a random palette colour with alpha 8 to 23 and a size from 8
        // to 50 px. nextInt(7) gives 0 to 6, and 6 falls to the default arc.
        int count = 170;
        for (int i = 0; i < count; i++) {
            p.setColor(colors[r.nextInt(colors.length)]);
            p.setAlpha(8 + r.nextInt(16));
            float cx = r.nextFloat() * w;
            float cy = r.nextFloat() * h;
            float size = 8 + r.nextFloat() * 42;
            int shape = r.nextInt(7);
            switch (shape) {
                case 0: // ring
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2 + r.nextFloat() * 3);
                    c.drawCircle(cx, cy, size / 2, p);
                    break;
                case 1: // dot
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(cx, cy, 2 + r.nextFloat() * 5, p);
                    break;
                case 2: // plus
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3);
                    c.drawLine(cx - size / 2, cy, cx + size / 2, cy, p);
                    c.drawLine(cx, cy - size / 2, cx, cy + size / 2, p);
                    break;
                case 3: // X
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3);
                    c.drawLine(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, p);
                    c.drawLine(cx - size / 2, cy + size / 2, cx + size / 2, cy - size / 2, p);
                    break;
                case 4: { // squiggle
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f);
                    Path path = new Path();
                    path.moveTo(cx - size / 2, cy);
                    path.quadTo(cx - size / 4, cy - size / 2, cx, cy);
                    path.quadTo(cx + size / 4, cy + size / 2, cx + size / 2, cy);
                    c.drawPath(path, p);
                    break;
                }
                case 5: { // triangle
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2.5f);
                    Path path = new Path();
                    path.moveTo(cx, cy - size / 2);
                    path.lineTo(cx + size / 2, cy + size / 2);
                    path.lineTo(cx - size / 2, cy + size / 2);
                    path.close();
                    c.drawPath(path, p);
                    break;
                }
                default: // arc
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(3);
                    c.drawArc(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2,
                            r.nextFloat() * 360f, 90 + r.nextFloat() * 180f, false, p);
                    break;
            }
        }
    }

    private static void drawGold(Canvas c, int w, int h) {
        c.drawColor(0xFF0A0908);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(0xFFD4AF37);

        int spacing = 120;
        // The grid starts one cell before the edge and ends past it, so every cell at the borders
        // is covered. For 720x1280 with spacing 120, rows run from -1 to 11 (11 * 120 = 1320 <
        // 1400) and columns from -1 to 6, which is 13 by 8 cells.
        for (int row = -1; row * spacing < h + spacing; row++) {
            for (int col = -1; col * spacing < w + spacing; col++) {
                // Odd rows shift half a cell right. In Java, -1 % 2 is -1, not 0, so row -1 is
                // shifted as well.
                float cx = col * spacing + (row % 2 == 0 ? 0 : spacing / 2f);
                float cy = row * spacing;
                diamond(c, p, cx, cy, 44f, 46, 2.5f);
                diamond(c, p, cx, cy, 22f, 30, 2f);
                // The centre dot needs FILL, and the style goes back to STROKE afterwards because
                // the next diamond calls do not set the style themselves.
                p.setStyle(Paint.Style.FILL);
                p.setAlpha(60);
                c.drawCircle(cx, cy, 4f, p);
                p.setStyle(Paint.Style.STROKE);
            }
        }

        // sparse bigger diamonds for depth
        Random r = new Random(77L);
        for (int i = 0; i < 6; i++) {
            float cx = r.nextFloat() * w;
            float cy = r.nextFloat() * h;
            float s = 70 + r.nextFloat() * 40;
            diamond(c, p, cx, cy, s, 70, 4f);
        }
    }

    /**
     * d is the distance from the centre to each corner, so the diamond spans 2d across. Each call
     * sets its own alpha and stroke width on the shared paint.
     */
    private static void diamond(Canvas c, Paint p, float cx, float cy, float d, int alpha, float stroke) {
        p.setAlpha(alpha);
        p.setStrokeWidth(stroke);
        Path path = new Path();
        path.moveTo(cx, cy - d);
        path.lineTo(cx + d, cy);
        path.lineTo(cx, cy + d);
        path.lineTo(cx - d, cy);
        path.close();
        c.drawPath(path, p);
    }

    // --- Custom photo --------------------------------------------------------

    /**
     * Copy a picked image into custom.jpg, downsampled by powers of two
     * toward 1080 longest edge (JPEG 85), and select it.
     * Returns true only if the JPEG was written.
     */
    public static boolean saveCustom(Context context, Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The bounds pass reads only the header and uses up the stream, so the stream is
            // opened again below for the real decode.
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) return false;
            try {
                BitmapFactory.decodeStream(is, null, bounds);
            } finally {
                try { is.close(); } catch (Exception ignored) {}
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;

            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / (sample * 2) >= 1080) sample *= 2;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            is = context.getContentResolver().openInputStream(uri);
            if (is == null) return false;
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeStream(is, null, opts);
            } finally {
                try { is.close(); } catch (Exception ignored) {}
            }
            if (decoded == null) return false;

            File out = customFile(context);
            if (out.getParentFile() != null) out.getParentFile().mkdirs();
            boolean ok = false;
            // Written beside the old photo and moved over it only once complete, so a failed save
            // keeps the photo that is selected now.
            File tmp = new File(out.getPath() + ".tmp");
            // If this constructor throws, the outer catch returns false with no temporary file
            // left to clean up.
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                ok = decoded.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } finally {
                try { fos.close(); } catch (Exception e) { ok = false; }
                decoded.recycle();
            }
            // A failed compress, close or rename all end with the temporary file deleted and the
            // choice left as it was.
            ok = ok && tmp.renameTo(out);
            if (!ok) tmp.delete();
            // The selection only switches to the photo when the save succeeds. The evict
            // comes first so the next chat background decodes the new file instead of an old
            // cached size.
            if (ok) {
                evict(CUSTOM);
                setChoice(context, CUSTOM);
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    // --- Render path -----------------------------------------------------------

    /** Center-crop src to fit (dstW, dstH) without stretching. */
    private static Bitmap centerCrop(Bitmap src, int dstW, int dstH) {
        // When the sizes already match, the source itself is returned. Callers compare identity
        // before recycling so they never recycle the bitmap they return.
        if (src.getWidth() == dstW && src.getHeight() == dstH) return src;
        // Taking the larger ratio fills both sides, and the excess is cut evenly from one axis.
        // For a 720x1280 source and a 1080x2400 window, scale = max(1.5, 1.875) = 1.875, the
        // source region is 576x1280, and 72 px are trimmed on the left and the right.
        float scale = Math.max(dstW / (float) src.getWidth(), dstH / (float) src.getHeight());
        float scaledW = dstW / scale;
        float scaledH = dstH / scale;
        float left = (src.getWidth() - scaledW) / 2f;
        float top = (src.getHeight() - scaledH) / 2f;
        Bitmap out = Bitmap.createBitmap(dstW, dstH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Rect from = new Rect((int) left, (int) top, (int) (left + scaledW), (int) (top + scaledH));
        c.drawBitmap(src, from, new Rect(0, 0, dstW, dstH), null);
        return out;
    }

    private static void evict(String choice) {
        // The snapshot is a copy, so entries can be removed while its keys are iterated. The "_"
        // suffix matches only keys built by decodeWallpaper for this exact choice.
        Map<String, Bitmap> snapshot = CACHE.snapshot();
        for (String key : snapshot.keySet()) {
            if (key.startsWith(choice + "_")) CACHE.remove(key);
        }
    }

    private static Bitmap decodeWallpaper(Context context, File file, String choice, int dstW, int dstH) {
        // Keys look like "doodle_1080x1920", so each window size is cached separately and evict
        // can match the prefix.
        String key = choice + "_" + dstW + "x" + dstH;
        Bitmap hit = CACHE.get(key);
        // A recycled bitmap in the cache is treated as a miss and decoded again.
        if (hit != null && !hit.isRecycled()) return hit;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

        int sample = 1;
        // Both sides must stay at least the target after another halving, so the decode never
        // falls below the window size on either axis. A 720x1280 preset for a 1080x1920 window
        // keeps sample 1.
        while (bounds.outWidth / (sample * 2) >= dstW
                && bounds.outHeight / (sample * 2) >= dstH) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = sample;

        Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        if (decoded == null) return null;
        Bitmap cropped = centerCrop(decoded, dstW, dstH);
        if (cropped != decoded) decoded.recycle();
        // The cache keeps this bitmap and returns the same instance on later hits, so callers must
        // not recycle it.
        CACHE.put(key, cropped);
        return cropped;
    }

    /** Square thumbnail for the picker previews. */
    public static Bitmap thumbnail(Context context, String choice, int px) {
        try {
            // Any non-custom choice is looked up as a builtin file, including unknown names, which
            // then fail the isPreset check and return null.
            File file = CUSTOM.equals(choice) ? customFile(context) : builtinFile(context, choice);
            if (!file.exists()) {
                if (isPreset(choice) && tryGenerate(context, choice)) {
                    file = builtinFile(context, choice);
                } else {
                    return null;
                }
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0) return null;
            int sample = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            while (longest / (sample * 2) >= px * 2) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
            if (decoded == null) return null;
            Bitmap square = centerCrop(decoded, px, px);
            if (square != decoded) decoded.recycle();
            // Thumbnails are not cached, so each call decodes the file again and the caller owns
            // the returned bitmap.
            return square;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The chat window background, center-cropped to dstW x dstH, with the
     * scrim layer when set. Null when no wallpaper can be decoded.
     */
    public static Drawable chatBackground(Context context, int dstW, int dstH) {
        try {
            File wp = wallpaperFile(context);
            if (!wp.exists()) return null;
            // The choice is read again after wallpaperFile resolves the file, so a preset that
            // fell back to the doodle file is still cached under the selected preset's name.
            String choice = getChoice(context);
            Bitmap bmp = decodeWallpaper(context, wp, choice, dstW, dstH);
            if (bmp == null) return null;
            Drawable bitmapDrawable = new BitmapDrawable(context.getResources(), bmp);
            float scrim = scrimAlpha(context);
            if (scrim <= 0f) {
                return bitmapDrawable;
            }
            ColorDrawable scrimDrawable =
                    new ColorDrawable(Color.argb(Math.round(255 * scrim), 0, 0, 0));
            // Later layers draw on top, so the translucent black covers the photo or pattern and
            // the bitmap itself stays unchanged in the cache.
            return new LayerDrawable(new Drawable[]{ bitmapDrawable, scrimDrawable });
        } catch (Exception e) {
            // Any failure along the path yields null, the same result as having no wallpaper.
            return null;
        }
    }
}
