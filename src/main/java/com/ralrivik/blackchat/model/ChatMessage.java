package com.ralrivik.blackchat.model;

/**
 * A message inside a conversation.
 * type: text | image | voice | file
 * status: sent | delivered | read
 */
public class ChatMessage {
    public String id = "";
    public String senderId = "";
    public String type = "text";
    public String text = "";
    public String mediaUrl = "";
    public String fileName = "";      // display name for file type
    public long fileSize = 0;
    public String mimeType = "";
    public long durationSec = 0;
    public String status = "sent";
    public long createdAt = 0;

    public ChatMessage() { }

    /**
     * A null myUid matches no sender. The call is on myUid, so a null senderId does not throw.
     */
    public boolean isMine(String myUid) {
        return myUid != null && myUid.equals(senderId);
    }

    /** One-line preview of the message. */
    public String preview(String myUid) {
        String who = isMine(myUid) ? "You: " : "";
        switch (type) {
            case "image": return who + "📷 Photo";
            case "voice": return who + "🎤 Voice message";
            // fileName must be non-null here. An empty name shows "File".
            case "file":  return who + "📎 " + (fileName.isEmpty() ? "File" : fileName);
            case "text":
            // Unknown types fall through to the plain text preview.
            default:      return who + (text != null ? text : "");
        }
    }

    /** Tick suffix for own messages. */
    public String ticks() {
        if ("read".equals(status)) return " ✓✓";
        if ("delivered".equals(status)) return " ✓✓";
        return " ✓";
    }

    public boolean isRead() {
        return "read".equals(status);
    }
}
