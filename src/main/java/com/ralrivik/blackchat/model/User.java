/*
 * Plain user profile with mutable public fields and non-null defaults; initial() picks the avatar
 * fallback character.
 */
package com.ralrivik.blackchat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Black Chat user.
 */
public class User {
    public String uid = "";
    public String displayName = "";
    public String phone = "";
    public String photoUrl = "";
    public String inviteCode = "";
    public List<String> blockedIds = new ArrayList<>();

    public User() { }

    /** First letter for avatar fallback. */
    public String initial() {
        // Fallbacks are checked in order: "sam" gives "S", a user with only a phone gives "#", and
        // a user with neither gives "?".
        if (displayName != null && !displayName.isEmpty())
            return displayName.substring(0, 1).toUpperCase();
        if (phone != null && !phone.isEmpty()) return "#";
        return "?";
    }
}
