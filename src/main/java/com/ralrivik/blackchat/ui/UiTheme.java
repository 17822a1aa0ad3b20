package com.ralrivik.blackchat.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrivik.blackchat.R;

/** The black-and-gold look, with the views that the screens build in code. */
public final class UiTheme {

    private UiTheme() {}

    public static int dp(Context c, int dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static int color(Context c, int colorRes) {
        return c.getColor(colorRes);
    }

    /** The launcher icon, sizeDp square. */
    public static ImageView logo(Context c, int sizeDp) {
        ImageView logo = new ImageView(c);
        logo.setImageResource(R.drawable.ic_launcher);
        logo.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return logo;
    }

    public static View spacer(Context c, int heightDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, heightDp)));
        return v;
    }

    public static TextView text(Context c, String s, int sizeSp, int colorRes, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color(c, colorRes));
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    public static EditText input(Context c, String hint, int inputType) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setInputType(inputType);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return e;
    }

    /** Gold fill with dark text; brighter when pressed, dull when disabled. */
    public static Button goldButton(Context c, String label) {
        int gold = color(c, R.color.gold), bright = color(c, R.color.gold_bright), dull = color(c, R.color.gold_dark);
        return button(c, label, R.color.black, rounded(gold, 12, c, gold, 1),
                rounded(bright, 12, c, bright, 1), rounded(dull, 12, c, dull, 1));
    }

    /** Gold outline and text; filled when pressed, dull when disabled. */
    public static Button outlineButton(Context c, String label) {
        int gold = color(c, R.color.gold);
        return button(c, label, R.color.gold, rounded(Color.TRANSPARENT, 12, c, gold, 1),
                rounded(color(c, R.color.black_soft), 12, c, gold, 1),
                rounded(Color.TRANSPARENT, 12, c, color(c, R.color.gold_dark), 1));
    }

    private static Button button(Context c, String label, int textColorRes, Drawable normal,
                                 Drawable pressed, Drawable disabled) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(color(c, textColorRes));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { -android.R.attr.state_enabled }, disabled);
        states.addState(new int[] { android.R.attr.state_pressed }, pressed);
        states.addState(new int[0], normal);
        b.setBackground(states);
        return b;
    }

    public static GradientDrawable rounded(int fillColor, int radiusDp, Context c, int strokeColor, int strokeDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fillColor);
        d.setCornerRadius(dp(c, radiusDp));
        if (strokeDp > 0) d.setStroke(dp(c, strokeDp), strokeColor);
        return d;
    }
}
