package com.ralrivik.blackchat.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own saved values, in the preferences file that Wallpapers also uses: my display name
 * and invite code (saved at sign-in), the last-read time of each chat, and a join code that waits
 * for sign-in.
 */
public final class Prefs {

    private Prefs() {}

    private static final String PREFS_NAME = "blackchat_prefs";
    private static final String KEY_MY_NAME = "my_display_name";
    private static final String KEY_MY_INVITE_CODE = "my_invite_code";
    private static final String KEY_LAST_READ = "last_read_";
    private static final String KEY_PENDING_JOIN = "pending_join_code";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String myDisplayName(Context context) {
        return prefs(context).getString(KEY_MY_NAME, "");
    }

    public static void setMyDisplayName(Context context, String name) {
        prefs(context).edit().putString(KEY_MY_NAME, name).apply();
    }

    public static void setMyInviteCode(Context context, String code) {
        prefs(context).edit().putString(KEY_MY_INVITE_CODE, code).apply();
    }

    /** When the chat was last read, in epoch milliseconds; 0 when never. */
    public static long lastRead(Context context, String chatId) {
        return prefs(context).getLong(KEY_LAST_READ + chatId, 0L);
    }

    public static String pendingJoinCode(Context context) {
        return prefs(context).getString(KEY_PENDING_JOIN, null);
    }

    public static void setPendingJoinCode(Context context, String code) {
        prefs(context).edit().putString(KEY_PENDING_JOIN, code).apply();
    }

    public static void clearPendingJoinCode(Context context) {
        prefs(context).edit().remove(KEY_PENDING_JOIN).apply();
    }
}
