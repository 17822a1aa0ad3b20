/*
 * Holds one chat-list row: either a 1:1 chat described by peer or a group described by groupName,
 * plus the last message's text, sender, type and time and an unread count. The isGroup flag
 * decides which of those fields displayName, initial and preview read.
 */
package com.ralrivik.blackchat.model;

import java.util.ArrayList;
import java.util.List;

/** A chat-list row: the peer (1:1) or the group (group chat) + metadata. */
public class Conversation {
    public String chatId = "";
    public User peer = new User();          // 1:1 peer
    public String lastMessage = "";
    public String lastSenderId = "";
    public String lastType = "text";
    public long lastAt = 0;
    public int unreadCount = 0;
    public boolean isGroup = false;
    public String groupName = "";            // group display name
    public String groupIconUrl = "";
    public List<String> memberIds = new ArrayList<>();
    public List<String> admins = new ArrayList<>();
    public String activeCallId = "";

    public Conversation() { }

    public String displayName() {
        return isGroup ? groupName : peer.displayName;
    }

    /**
     * Groups use the first letter of their name, so "team" gives "T"; an empty group name falls
     * back to peer.initial(), which returns "?" for the default empty peer.
     */
    public String initial() {
        if (isGroup && groupName != null && !groupName.isEmpty())
            return groupName.substring(0, 1).toUpperCase();
        return peer.initial();
    }

    public String preview(String myUid) {
        String who = (myUid != null && myUid.equals(lastSenderId)) ? "You: " : "";
        // The placeholder is chosen before lastType is checked, so a chat with no messages never
        // shows the "You: " prefix.
        if (lastMessage == null || lastMessage.isEmpty()) {
            return isGroup ? "Group created — say hello" : "Say hello to start chatting";
        }
        switch (lastType) {
            case "image":  return who + "📷 Photo";
            case "voice":  return who + "🎤 Voice message";
            // For files, lastMessage holds the text shown after the clip icon.
            case "file":   return who + "📎 " + lastMessage;
            // System messages never get the "You: " prefix, even when lastSenderId is the current
            // user.
            case "system": return lastMessage;
            case "text":
            default:       return who + lastMessage;
        }
    }
}
