package com.ralrivik.blackchat.util;

import android.content.Context;

/**
 * The purchase check that caps group calls. It answers from the saved purchase state, unpaid until
 * a purchase is recorded; this app records none itself.
 */
public final class Premium {

    private Premium() {}

    private static final String PREFS_NAME = "blackchat_prefs";
    private static final String KEY_PREMIUM = "premium";

    public static boolean isPremium(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_PREMIUM, false);
    }
}
