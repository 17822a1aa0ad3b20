package com.ralrivik.blackchat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Finds, fills and clicks the views that the screens build in code, as a user reads them. */
public final class Screens {
    private Screens() {}

    public static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add((TextView) v);
        if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The shown view whose text or hint is label. */
    public static TextView find(Activity a, String label) {
        for (TextView t : texts(a.getWindow().getDecorView()))
            if (label.contentEquals(t.getText()) || (t instanceof EditText && label.contentEquals(String.valueOf(t.getHint()))))
                return t;
        return null;
    }

    public static boolean shows(Activity a, String label) { return find(a, label) != null; }

    public static void type(Activity a, String hint, String value) { find(a, hint).setText(value); }

    public static void click(Activity a, String label) { find(a, label).performClick(); }

    /** Draws the activity's screen into a PNG file. */
    public static void savePng(Activity a, String file) throws Exception {
        DisplayMetrics dm = a.getResources().getDisplayMetrics();
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}
