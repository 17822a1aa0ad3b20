/*
 * Mutable call record with public fields. Strings default to empty, or to "video" for type and
 * "ringing" for status, and the constructor creates an empty participant list.
 */
package com.ralrivik.blackchat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A call record. Supports 1:1 calls and group calls (groupChatId set).
 */
public class CallInfo {
    public String callId       = "";
    public String callerId     = "";
    public String callerName   = "";
    public String calleeId     = "";
    public String roomUrl      = "";
    public String type         = "video";
    public String status       = "ringing";
    public long   createdAt    = 0L;
    public List<String> participantIds;
    public String groupChatId  = "";         // non-empty = group call
    public String groupName    = "";

    public CallInfo() { participantIds = new ArrayList<>(); }

    /**
     * A call counts as a group call only when groupChatId is non-null and non-empty; the empty
     * default means a 1:1 call.
     */
    public boolean isGroupCall() {
        return groupChatId != null && !groupChatId.isEmpty();
    }
}
