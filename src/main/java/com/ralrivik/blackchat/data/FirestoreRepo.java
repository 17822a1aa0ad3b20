/*
 * Wraps Cloud Firestore access for users, chats, groups, messages and calls, turning documents
 * into model objects and handing results to small callback interfaces. One process-wide instance
 * holds the Firestore handle, the latest application context, and a cache of the signed-in user's
 * blocked ids; the user listener inside listenChats fills that cache and createCall reads it.
 * Writes are asynchronous: each operation chains Firestore tasks and reports success, or the
 * exception message, through its callback, and group changes also post a system message into the
 * chat. Live listeners return a ListenerRegistration, or a ChatsHandle bundling several, which the
 * caller must remove when done. Reads replace missing fields with defaults through str and
 * stringList.
 */
package com.ralrivik.blackchat.data;

import android.content.Context;

import com.ralrivik.blackchat.model.CallInfo;
import com.ralrivik.blackchat.model.ChatMessage;
import com.ralrivik.blackchat.model.Conversation;
import com.ralrivik.blackchat.model.User;
import com.ralrivik.blackchat.util.Prefs;
import com.ralrivik.blackchat.util.Premium;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FirestoreRepo {

    /**
     * Created lazily by get and shared by every caller afterwards.
     */
    private static FirestoreRepo instance;
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();
    /**
     * Reassigned on every get call, so the most recent caller's application context is the one in
     * use; the unread listener and joinGroupCall read it.
     */
    private Context appCtx;
    /**
     * Blocked ids of the signed-in user. Only the user listener started by listenChats fills it,
     * so it stays empty until that listener has delivered the user document. Because the repo is a
     * singleton, every open chats handle and every createCall share this one set.
     */
    private final Set<String> myBlockedIdsCache = new HashSet<>();

    private FirestoreRepo() {}

    /**
     * Synchronized so that two threads making the first call still end up with a single instance.
     * Storing getApplicationContext rather than the passed context keeps an Activity from being
     * held by the singleton.
     */
    public static synchronized FirestoreRepo get(Context c) {
        if (instance == null) instance = new FirestoreRepo();
        instance.appCtx = c.getApplicationContext();
        return instance;
    }

    // ===================== Users =====================

    public interface UserCb { void onUser(User user); }
    public interface UsersCb { void onUsers(List<User> users); }

    /**
     * Fires on each change to the user's document. A missing document or a listener error gives a
     * null or non-existing snapshot, and no callback is made then.
     */
    public ListenerRegistration listenMyUser(String uid, UserCb cb) {
        return db.collection("users").document(uid).addSnapshotListener((doc, e) -> {
            if (doc != null && doc.exists()) cb.onUser(docToUser(doc));
        });
    }

    /**
     * Listens to the whole users collection and, on each snapshot, emits every user except myself,
     * anyone in myBlocked, and anyone whose own blockedIds contains me. myBlocked is read at
     * callback time, so edits to the passed set show only on the next snapshot. On error the
     * snapshot is null and an empty list is emitted.
     */
    public ListenerRegistration listenContacts(String myUid, Set<String> myBlocked, UsersCb cb) {
        return db.collection("users").addSnapshotListener((snap, e) -> {
            List<User> out = new ArrayList<>();
            if (snap != null) {
                for (QueryDocumentSnapshot d : snap) {
                    User u = docToUser(d);
                    if (u.uid.equals(myUid)) continue;
                    if (myBlocked.contains(u.uid)) continue;
                    if (u.blockedIds.contains(myUid)) continue;
                    out.add(u);
                }
                // Case-insensitive sort, so "bob" comes before "Carol".
                out.sort((a, b) -> a.displayName.compareToIgnoreCase(b.displayName));
            }
            cb.onUsers(out);
        });
    }

    /**
     * Scans the same collection but keeps only users whose id is in myBlocked, in snapshot order
     * with no sorting. A listener error emits an empty list.
     */
    public ListenerRegistration listenBlocked(Set<String> myBlocked, UsersCb cb) {
        return db.collection("users").addSnapshotListener((snap, e) -> {
            List<User> out = new ArrayList<>();
            if (snap != null) {
                for (QueryDocumentSnapshot d : snap) {
                    User u = docToUser(d);
                    if (myBlocked.contains(u.uid)) out.add(u);
                }
            }
            cb.onUsers(out);
        });
    }

    public interface SimpleCb { void ok(); void err(String msg); }

    /**
     * arrayUnion adds the id only if it is absent, so blocking twice leaves one entry. update
     * fails if my user document does not exist, and that failure reaches err.
     */
    public void blockUser(String myUid, String uid, SimpleCb cb) {
        db.collection("users").document(myUid)
                .update("blockedIds", FieldValue.arrayUnion(uid))
                .addOnSuccessListener(v -> cb.ok())
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * arrayRemove drops every occurrence of the id, and removing an id that is not in the list
     * still succeeds.
     */
    public void unblockUser(String myUid, String uid, SimpleCb cb) {
        db.collection("users").document(myUid)
                .update("blockedIds", FieldValue.arrayRemove(uid))
                .addOnSuccessListener(v -> cb.ok())
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    public interface PeerCb { void onPeer(User peer); void err(String msg); }

    /**
     * Both a missing document and a failed read deliver null, so callers cannot tell the two cases
     * apart.
     */
    public void getUser(String uid, UserCb cb) {
        db.collection("users").document(uid).get()
                .addOnSuccessListener(d -> cb.onUser(d.exists() ? docToUser(d) : null))
                .addOnFailureListener(e -> cb.onUser(null));
    }

    /**
     * A missing displayName becomes "User" and other missing strings become empty. A blockedIds
     * value that is not a list is ignored; within a list, null entries are skipped and the rest
     * are stringified.
     */
    public static User docToUser(DocumentSnapshot d) {
        User u = new User();
        u.uid = d.getId();
        u.displayName = str(d.getString("displayName"), "User");
        u.phone = str(d.getString("phone"), "");
        u.photoUrl = str(d.getString("photoUrl"), "");
        u.inviteCode = str(d.getString("inviteCode"), "");
        Object b = d.get("blockedIds");
        if (b instanceof List) {
            for (Object o : (List<?>) b) if (o != null) u.blockedIds.add(String.valueOf(o));
        }
        return u;
    }

    // ===================== Chats (inbox) =====================

    public interface ChatsCb { void onChats(List<Conversation> chats); }

    /**
     * Holds every listener opened by one listenChats call: the chats query, my user document, and
     * one unread listener per chat id. remove detaches all of them and empties the map.
     */
    public static class ChatsHandle {
        public ListenerRegistration chatsReg;
        public ListenerRegistration myUserReg;
        public final Map<String, ListenerRegistration> unreadRegs = new HashMap<>();

        public void remove() {
            if (chatsReg != null) chatsReg.remove();
            if (myUserReg != null) myUserReg.remove();
            for (ListenerRegistration r : unreadRegs.values()) r.remove();
            unreadRegs.clear();
        }
    }

    /**
     * Keeps three maps private to this call: conversations by chat id, unread counts by chat id,
     * and fetched peers. Every listener updates these maps and calls rebuild, so the callback can
     * fire several times for a single chats snapshot.
     */
    public ChatsHandle listenChats(String myUid, ChatsCb cb) {
        final ChatsHandle handle = new ChatsHandle();
        final Map<String, Conversation> convs = new HashMap<>();
        final Map<String, Integer> unread = new HashMap<>();
        final Map<String, User> peerCache = new HashMap<>();

        Runnable rebuild = () -> {
            List<Conversation> out = new ArrayList<>();
            for (Conversation c : convs.values()) {
                // A one-to-one chat stays out of the list until the asynchronous user fetch below
                // sets its peer.
                if (c.peer == null) continue;
                if (!c.isGroup && (myBlockedIdsCache.contains(c.peer.uid) || c.peer.blockedIds.contains(myUid)))
                    continue;
                Integer uc = unread.get(c.chatId);
                c.unreadCount = uc != null ? uc : 0;
                out.add(c);
            }
            out.sort((a, b) -> Long.compare(b.lastAt, a.lastAt));
            cb.onChats(out);
        };

        // Conversation objects are updated in place across snapshots. This keeps each chat's peer
        // and its unread listener attached between snapshots.
        handle.chatsReg = db.collection("chats")
                .whereArrayContains("memberIds", myUid)
                .orderBy("lastAt", Query.Direction.DESCENDING)
                .addSnapshotListener((snap, e) -> {
                    // On a listener error nothing changes, and the last emitted list stands.
                    if (snap == null) return;
                    // Collects the chat ids present in this snapshot. The cleanup loop below drops
                    // chats that are absent from it.
                    Set<String> seen = new HashSet<>();
                    for (QueryDocumentSnapshot d : snap) {
                        String chatId = d.getId();
                        seen.add(chatId);
                        Conversation c = convs.get(chatId);
                        if (c == null) {
                            c = new Conversation();
                            c.chatId = chatId;
                            convs.put(chatId, c);
                        }
                        c.lastMessage = str(d.getString("lastMessage"), "");
                        c.lastSenderId = str(d.getString("lastSenderId"), "");
                        c.lastType = str(d.getString("lastType"), "text");
                        Date ld = d.getDate("lastAt");
                        // A missing or still-pending server timestamp reads as null here and
                        // becomes 0, so that chat sorts last.
                        c.lastAt = ld != null ? ld.getTime() : 0;
                        c.groupName = str(d.getString("groupName"), "");
                        c.groupIconUrl = str(d.getString("groupIconUrl"), "");
                        c.activeCallId = str(d.getString("activeCallId"), "");
                        c.memberIds = stringList(d.get("memberIds"));
                        c.admins = stringList(d.get("admins"));
                        // Two unnamed members make a one-to-one chat. Three unnamed members make a
                        // group shown as "Group (3)". A named chat is a group at any size.
                        c.isGroup = !c.groupName.isEmpty() || c.memberIds.size() > 2;

                        if (c.isGroup) {
                            // Groups get a synthetic peer whose id has a "group:" prefix. The
                            // block filter in rebuild applies only to non-groups, so groups are
                            // never hidden by blocking.
                            User gp = new User();
                            gp.uid = "group:" + chatId;
                            gp.displayName = c.groupName.isEmpty()
                                    ? ("Group (" + c.memberIds.size() + ")")
                                    : c.groupName;
                            c.peer = gp;
                            peerCache.put("group:" + chatId, gp);
                            rebuild.run();
                        } else {
                            // peerId ends up as the last member id that is not mine. If memberIds
                            // holds only my id, peerId stays null, so the conversation never gets
                            // a peer and stays hidden.
                            String peerId = null;
                            Object mids = d.get("memberIds");
                            if (mids instanceof List) {
                                for (Object o : (List<?>) mids) {
                                    String id = String.valueOf(o);
                                    if (!id.equals(myUid)) peerId = id;
                                }
                            }
                            if (peerId != null) {
                                // A cached peer is reused on later snapshots, so its name and
                                // blockedIds stay as first fetched for the life of this handle.
                                User cached = peerCache.get(peerId);
                                if (cached != null) {
                                    c.peer = cached;
                                    rebuild.run();
                                } else {
                                    final Conversation fc = c;
                                    final String pid = peerId;
                                    // If the document is missing or the read fails, peer stays
                                    // null and nothing is cached. The next chats snapshot tries
                                    // the fetch again.
                                    db.collection("users").document(pid).get()
                                            .addOnSuccessListener(pd -> {
                                                if (pd.exists()) {
                                                    User pu = docToUser(pd);
                                                    peerCache.put(pid, pu);
                                                    fc.peer = pu;
                                                    rebuild.run();
                                                }
                                            });
                                }
                            }
                        }

                        // Live unread count per conversation.
                        if (!handle.unreadRegs.containsKey(chatId)) {
                            // Added once per chat id. It watches only the 40 newest messages, so
                            // the count is capped at 40. Example: lastRead is 1000 and messages
                            // arrive from others at 900, 1200 and 1500, plus one of mine at 1600;
                            // the count is 2.
                            handle.unreadRegs.put(chatId, db.collection("chats").document(chatId)
                                    .collection("messages")
                                    .orderBy("createdAt", Query.Direction.DESCENDING)
                                    .limit(40)
                                    .addSnapshotListener((ms, me) -> {
                                        int count = 0;
                                        if (ms != null) {
                                            // The last-read value is fetched on each messages
                                            // snapshot, so a change to it only shows up the next
                                            // time this listener fires.
                                            long lr = Prefs.lastRead(appCtx, chatId);
                                            for (QueryDocumentSnapshot md : ms) {
                                                String sid = md.getString("senderId");
                                                // System messages carry an empty senderId, so they
                                                // are counted like other members' messages.
                                                if (myUid.equals(sid)) continue;
                                                Date cdt = md.getDate("createdAt");
                                                // A message whose createdAt is unresolved counts as
                                                // time 0 and is never unread.
                                                long ts = cdt != null ? cdt.getTime() : 0;
                                                if (ts > lr) count++;
                                            }
                                        }
                                        unread.put(chatId, count);
                                        rebuild.run();
                                    }));
                        }
                    }
                    // Remove listeners for conversations that disappeared.
                    for (String id : new HashSet<>(handle.unreadRegs.keySet())) {
                        if (!seen.contains(id)) {
                            handle.unreadRegs.get(id).remove();
                            handle.unreadRegs.remove(id);
                            convs.remove(id);
                            unread.remove(id);
                        }
                    }
                    // Runs even when the snapshot is empty, so the emitted list can shrink to
                    // nothing.
                    rebuild.run();
                });

        // Refreshes the shared blocked-id cache whenever my user document changes. It then
        // re-emits at once, so blocking or unblocking hides or shows chats without waiting for a
        // chat change.
        handle.myUserReg = listenMyUser(myUid, u -> {
            if (u != null) {
                myBlockedIdsCache.clear();
                myBlockedIdsCache.addAll(u.blockedIds);
                rebuild.run();
            }
        });
        return handle;
    }

    /**
     * Uses the last member id that is not mine, then loads that user. The error is "Chat not
     * found" when the chat document is missing or has no other member, and "Contact unavailable"
     * when the user is missing or unreadable. For a group this yields only one member.
     */
    public void getChatPeer(String myUid, String chatId, PeerCb cb) {
        db.collection("chats").document(chatId).get()
                .addOnSuccessListener(d -> {
                    if (!d.exists()) { cb.err("Chat not found"); return; }
                    String peerId = null;
                    Object mids = d.get("memberIds");
                    if (mids instanceof List) {
                        for (Object o : (List<?>) mids) {
                            String id = String.valueOf(o);
                            if (!id.equals(myUid)) peerId = id;
                        }
                    }
                    if (peerId == null) { cb.err("Chat not found"); return; }
                    getUser(peerId, u -> {
                        if (u == null) cb.err("Contact unavailable");
                        else cb.onPeer(u);
                    });
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    public interface ChatCb { void onChat(String chatId); void err(String msg); }

    /**
     * Scans all my chats on the client for one with exactly two members that include the peer and
     * has no groupName field; the first match is returned. Otherwise it creates such a chat.
     * createGroupChat always writes groupName, so groups made there are never matched.
     */
    public void findOrCreateChat(String myUid, String peerId, ChatCb cb) {
        db.collection("chats").whereArrayContains("memberIds", myUid).get()
                .addOnSuccessListener(snap -> {
                    for (QueryDocumentSnapshot d : snap) {
                        Object mids = d.get("memberIds");
                        if (mids instanceof List) {
                            List<?> l = (List<?>) mids;
                            if (l.size() == 2 && l.contains(peerId) && d.get("groupName") == null) {
                                cb.onChat(d.getId());
                                return;
                            }
                        }
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("memberIds", Arrays.asList(myUid, peerId));
                    data.put("lastMessage", "");
                    data.put("lastSenderId", "");
                    data.put("lastType", "text");
                    // The server sets lastAt. Until that value resolves, readers see null, which
                    // listenChats turns into 0.
                    data.put("lastAt", FieldValue.serverTimestamp());
                    db.collection("chats").add(data)
                            .addOnSuccessListener(ref -> cb.onChat(ref.getId()))
                            .addOnFailureListener(e -> cb.err(e.getMessage()));
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    // ===================== Groups =====================

    private static List<String> stringList(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) if (x != null) out.add(String.valueOf(x));
        }
        return out;
    }

    /**
     * Plain holder for a group chat document. isAdmin is a membership test on admins.
     */
    public static class GroupChat {
        public String chatId = "", groupName = "", groupIconUrl = "", activeCallId = "";
        public List<String> memberIds = new ArrayList<>();
        public List<String> admins = new ArrayList<>();
        public boolean isAdmin(String uid) { return admins.contains(uid); }
    }

    public interface GroupCb { void onGroup(GroupChat g); void err(String msg); }

    /**
     * Uses the same field defaults as listenChats but does not decide whether the chat is a group.
     */
    public static GroupChat docToGroup(DocumentSnapshot d) {
        GroupChat g = new GroupChat();
        g.chatId = d.getId();
        g.groupName = str(d.getString("groupName"), "");
        g.groupIconUrl = str(d.getString("groupIconUrl"), "");
        g.activeCallId = str(d.getString("activeCallId"), "");
        g.memberIds = stringList(d.get("memberIds"));
        g.admins = stringList(d.get("admins"));
        return g;
    }

    /**
     * Fires on every change to the chat document. A missing document or a listener error produces
     * no callback.
     */
    public ListenerRegistration listenChat(String chatId, GroupCb cb) {
        return db.collection("chats").document(chatId).addSnapshotListener((doc, e) -> {
            if (doc != null && doc.exists()) cb.onGroup(docToGroup(doc));
        });
    }

    /**
     * A missing document reports "Group not found". A failed read reports the exception message.
     */
    public void getChat(String chatId, GroupCb cb) {
        db.collection("chats").document(chatId).get()
                .addOnSuccessListener(d -> {
                    if (d.exists()) cb.onGroup(docToGroup(d));
                    else cb.err("Group not found");
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * The creator goes first, then each given id not already present. For me "u1" and ids [u2, u1,
     * u2], memberIds becomes [u1, u2]. The creator is the only admin, and a null or empty name
     * becomes "Group". The system message is sent before the callback, but its result is not
     * awaited.
     */
    public void createGroupChat(String myUid, String myName, String name, String iconUrl,
                                List<String> memberIds, ChatCb cb) {
        List<String> all = new ArrayList<>();
        all.add(myUid);
        for (String id : memberIds) if (!all.contains(id)) all.add(id);
        Map<String, Object> data = new HashMap<>();
        data.put("memberIds", all);
        data.put("groupName", (name != null && !name.isEmpty()) ? name : "Group");
        data.put("groupIconUrl", iconUrl != null ? iconUrl : "");
        data.put("admins", Collections.singletonList(myUid));
        data.put("activeCallId", "");
        data.put("lastMessage", "");
        data.put("lastSenderId", "");
        data.put("lastType", "text");
        data.put("lastAt", FieldValue.serverTimestamp());
        db.collection("chats").add(data).addOnSuccessListener(ref -> {
            sendSystemMessage(ref.getId(), (myName != null && !myName.isEmpty() ? myName : "Someone")
                    + " created the group");
            cb.onChat(ref.getId());
        }).addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Sender is empty and type is "system". Because it goes through sendMessage, it also updates
     * the chat's preview and lastAt, and its outcome is discarded.
     */
    public void sendSystemMessage(String chatId, String text) {
        ChatMessage m = new ChatMessage();
        m.id = newMessageId(chatId);
        m.senderId = "";
        m.type = "system";
        m.text = text;
        sendMessage(chatId, m, new SimpleCb() {
            @Override public void ok() {}
            @Override public void err(String msg) {}
        });
    }

    /**
     * arrayUnion makes re-adding an existing member leave the list unchanged, yet a join message
     * is still posted.
     */
    public void addGroupMember(String chatId, String newUid, String addedByName,
                               String newName, SimpleCb cb) {
        db.collection("chats").document(chatId)
                .update("memberIds", FieldValue.arrayUnion(newUid))
                .addOnSuccessListener(v -> {
                    sendSystemMessage(chatId, newName + " joined the group");
                    cb.ok();
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Removes the user from both members and admins in one update, so a removed admin loses both
     * at once.
     */
    public void removeGroupMember(String chatId, String uid, String removedName, SimpleCb cb) {
        db.collection("chats").document(chatId)
                .update("memberIds", FieldValue.arrayRemove(uid),
                        "admins", FieldValue.arrayRemove(uid))
                .addOnSuccessListener(v -> {
                    sendSystemMessage(chatId, removedName + " was removed");
                    cb.ok();
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Same single update as a removal, with a left message that falls back to "Someone" when the
     * name is blank.
     */
    public void leaveGroup(String chatId, String myUid, String myName, SimpleCb cb) {
        db.collection("chats").document(chatId)
                .update("memberIds", FieldValue.arrayRemove(myUid),
                        "admins", FieldValue.arrayRemove(myUid))
                .addOnSuccessListener(v -> {
                    sendSystemMessage(chatId, (myName != null && !myName.isEmpty() ? myName
                            : "Someone") + " left the group");
                    cb.ok();
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Writes the name exactly as given, then posts a quoted rename message.
     */
    public void setGroupName(String chatId, String name, SimpleCb cb) {
        db.collection("chats").document(chatId).update("groupName", name)
                .addOnSuccessListener(v -> {
                    sendSystemMessage(chatId, "Group renamed to \"" + name + "\"");
                    cb.ok();
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Updates only the icon field, and posts no system message.
     */
    public void setGroupIconUrl(String chatId, String url, SimpleCb cb) {
        db.collection("chats").document(chatId).update("groupIconUrl", url)
                .addOnSuccessListener(v -> cb.ok())
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    // ===================== Group calls =====================

    public interface JoinCb { void onJoined(int count); void onDenied(int count); void err(String msg); }
    public interface GroupCallCb { void onCall(String callId, String roomUrl); void err(String msg); }

    /**
     * Creates a call document with the creator as the only participant, an empty calleeId and a
     * "ringing" status. After the add, three writes are started without being awaited: the callId
     * write-back, the chat's activeCallId, and the system message. The callback then receives the
     * new id and the room URL.
     */
    public void createGroupCall(String myUid, String myName, String groupChatId, String groupName,
                                String type, GroupCallCb cb) {
        // A random UUID with its dashes removed gives 32 hex characters, so each call gets its own
        // room name.
        String roomName = "RalriVik-Group-" + UUID.randomUUID().toString().replace("-", "");
        // Voice calls append a URL fragment that makes the room start with video muted; video
        // calls use the bare URL.
        String roomUrl = "https://meet.jit.si/" + roomName
                + ("voice".equals(type) ? "#config.startWithVideoMuted=true" : "");
        Map<String, Object> data = new HashMap<>();
        data.put("callId", "");
        data.put("callerId", myUid);
        data.put("callerName", myName != null ? myName : "Unknown");
        data.put("calleeId", "");
        data.put("roomUrl", roomUrl);
        data.put("type", type != null ? type : "video");
        data.put("status", "ringing");
        data.put("participantIds", Collections.singletonList(myUid));
        data.put("groupChatId", groupChatId != null ? groupChatId : "");
        data.put("groupName", groupName != null ? groupName : "");
        data.put("createdAt", FieldValue.serverTimestamp());
        db.collection("calls").add(data).addOnSuccessListener(ref -> {
            ref.update("callId", ref.getId());
            db.collection("chats").document(groupChatId).update("activeCallId", ref.getId());
            sendSystemMessage(groupChatId, (myName != null && !myName.isEmpty() ? myName : "Someone")
                    + " started a group " + ("voice".equals(type) ? "voice" : "video") + " call");
            cb.onCall(ref.getId(), roomUrl);
        }).addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    public void joinGroupCall(String callId, String myUid, JoinCb cb) {
        db.collection("calls").document(callId).get().addOnSuccessListener(d -> {
            if (!d.exists()) { cb.err("Call ended."); return; }
            List<String> parts = stringList(d.get("participantIds"));
            if (parts.size() >= 4 && !parts.contains(myUid) && !Premium.isPremium(appCtx)) {
                cb.onDenied(parts.size());
                return;
            }
            if (!parts.contains(myUid)) {
                db.collection("calls").document(callId)
                        .update("participantIds", FieldValue.arrayUnion(myUid))
                        .addOnSuccessListener(v -> cb.onJoined(parts.size() + 1))
                        .addOnFailureListener(e -> cb.err(e.getMessage()));
            } else {
                cb.onJoined(parts.size());
            }
        }).addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Removes me, then re-reads the call. When no participants remain, it marks the call "ended"
     * and clears the chat's activeCallId. There is no callback, and failures are silent.
     */
    public void leaveGroupCall(String callId, String myUid, String groupChatId) {
        db.collection("calls").document(callId)
                .update("participantIds", FieldValue.arrayRemove(myUid))
                .addOnSuccessListener(v -> db.collection("calls").document(callId).get()
                        .addOnSuccessListener(d -> {
                            if (!d.exists()) return;
                            if (stringList(d.get("participantIds")).isEmpty()) {
                                setCallStatus(callId, "ended");
                                clearActiveCall(groupChatId);
                            }
                        }));
    }

    /**
     * The guard skips null or empty ids, since an empty document id is not a valid path.
     */
    public void clearActiveCall(String groupChatId) {
        if (groupChatId != null && !groupChatId.isEmpty())
            db.collection("chats").document(groupChatId).update("activeCallId", "");
    }

    // ===================== Messages =====================

    public String newMessageId(String chatId) {
        // Creates an auto id on the client without any write, so a message id is known before the
        // message is sent.
        return db.collection("chats").document(chatId).collection("messages").document().getId();
    }

    public interface MessagesCb { void onMessages(List<ChatMessage> messages); }

    /**
     * The message document is written with set under m.id, so sending again with the same id
     * overwrites it; status is always "sent". The chat preview is updated only after that write
     * succeeds. cb.ok runs only when both writes succeed, and err receives the first failure.
     */
    public void sendMessage(String chatId, ChatMessage m, SimpleCb cb) {
        Map<String, Object> data = new HashMap<>();
        data.put("senderId", m.senderId != null ? m.senderId : "");
        data.put("type", m.type != null ? m.type : "text");
        data.put("text", m.text != null ? m.text : "");
        data.put("mediaUrl", m.mediaUrl != null ? m.mediaUrl : "");
        data.put("fileName", m.fileName != null ? m.fileName : "");
        data.put("fileSize", m.fileSize);
        data.put("mimeType", m.mimeType != null ? m.mimeType : "");
        data.put("durationSec", m.durationSec);
        data.put("status", "sent");
        data.put("createdAt", FieldValue.serverTimestamp());

        db.collection("chats").document(chatId).collection("messages").document(m.id)
                .set(data)
                .addOnSuccessListener(v -> {
                    Map<String, Object> bump = new HashMap<>();
                    String preview = m.text != null ? m.text : "";
                    // File messages preview their file name. Every other type previews its text.
                    if ("file".equals(m.type)) preview = m.fileName;
                    // The preview keeps at most the first 120 characters.
                    bump.put("lastMessage", preview.length() > 120 ? preview.substring(0, 120) : preview);
                    bump.put("lastSenderId", m.senderId);
                    bump.put("lastType", m.type);
                    bump.put("lastAt", FieldValue.serverTimestamp());
                    db.collection("chats").document(chatId).update(bump)
                            .addOnSuccessListener(x -> cb.ok())
                            .addOnFailureListener(e -> cb.err(e.getMessage()));
                })
                .addOnFailureListener(e -> cb.err(e.getMessage()));
    }

    /**
     * Emits the whole conversation in ascending createdAt order on every snapshot, with field
     * defaults filled in. A listener error emits an empty list.
     */
    public ListenerRegistration listenMessages(String chatId, MessagesCb cb) {
        return db.collection("chats").document(chatId).collection("messages")
                .orderBy("createdAt", Query.Direction.ASCENDING)
                .addSnapshotListener((snap, e) -> {
                    List<ChatMessage> out = new ArrayList<>();
                    if (snap != null) {
                        for (QueryDocumentSnapshot d : snap) {
                            ChatMessage m = new ChatMessage();
                            m.id = d.getId();
                            m.senderId = str(d.getString("senderId"), "");
                            m.type = str(d.getString("type"), "text");
                            m.text = str(d.getString("text"), "");
                            m.mediaUrl = str(d.getString("mediaUrl"), "");
                            m.fileName = str(d.getString("fileName"), "");
                            Long fs = d.getLong("fileSize");
                            m.fileSize = fs != null ? fs : 0;
                            m.mimeType = str(d.getString("mimeType"), "");
                            Long ds = d.getLong("durationSec");
                            m.durationSec = ds != null ? ds : 0;
                            m.status = str(d.getString("status"), "sent");
                            Date cd = d.getDate("createdAt");
                            m.createdAt = cd != null ? cd.getTime() : 0;
                            out.add(m);
                        }
                    }
                    cb.onMessages(out);
                });
    }

    /**
     * Not awaited and reports nothing back to the caller.
     */
    public void setMessageStatus(String chatId, String messageId, String status) {
        db.collection("chats").document(chatId).collection("messages").document(messageId)
                .update("status", status);
    }

    // ===================== Calls =====================

    public interface CallCb { void onCall(CallInfo call); void err(String msg); }

    /**
     * Loads the callee first and refuses if the callee is missing, has blocked me, or is in my
     * blocked cache. That cache is filled only while listenChats has an active user listener. The
     * callId write-back is not awaited. The returned CallInfo is built from the arguments, so
     * callerName stays null there when myName is null, although the stored document says
     * "Unknown".
     */
    public void createCall(String myUid, String myName, String calleeId, String type, CallCb cb) {
        getUser(calleeId, callee -> {
            if (callee == null) { cb.err("Contact unavailable."); return; }
            if (callee.blockedIds.contains(myUid) || myBlockedIdsCache.contains(calleeId)) {
                cb.err("This contact is unavailable.");
                return;
            }
            String roomName = "RalriVik-" + UUID.randomUUID().toString().replace("-", "");
            String roomUrl = "https://meet.jit.si/" + roomName
                    + ("voice".equals(type) ? "#config.startWithVideoMuted=true" : "");
            Map<String, Object> data = new HashMap<>();
            data.put("callId", "");
            data.put("callerId", myUid);
            data.put("callerName", myName != null ? myName : "Unknown");
            data.put("calleeId", calleeId);
            data.put("roomUrl", roomUrl);
            data.put("type", type);
            data.put("status", "ringing");
            data.put("createdAt", FieldValue.serverTimestamp());
            db.collection("calls").add(data).addOnSuccessListener(ref -> {
                ref.update("callId", ref.getId());
                CallInfo c = new CallInfo();
                c.callId = ref.getId();
                c.callerId = myUid;
                c.callerName = myName;
                c.calleeId = calleeId;
                c.roomUrl = roomUrl;
                c.type = type;
                c.status = "ringing";
                cb.onCall(c);
            }).addOnFailureListener(e -> cb.err(e.getMessage()));
        });
    }

    /**
     * Reports only ADDED changes among ringing calls addressed to me. When the listener first
     * attaches, every ringing call already present arrives as ADDED and is reported. A call that
     * stops ringing leaves the results unreported. Group calls store an empty calleeId, so they
     * match only an empty myUid.
     */
    public ListenerRegistration listenIncoming(String myUid, CallCb cb) {
        return db.collection("calls")
                .whereEqualTo("calleeId", myUid)
                .whereEqualTo("status", "ringing")
                .addSnapshotListener((snap, e) -> {
                    if (snap == null) return;
                    for (DocumentChange ch : snap.getDocumentChanges()) {
                        if (ch.getType() == DocumentChange.Type.ADDED) {
                            cb.onCall(docToCall(ch.getDocument()));
                        }
                    }
                });
    }

    /**
     * Fires on every change to the call. A missing document or a listener error produces no
     * callback.
     */
    public ListenerRegistration listenCall(String callId, CallCb cb) {
        return db.collection("calls").document(callId).addSnapshotListener((doc, e) -> {
            if (doc != null && doc.exists()) cb.onCall(docToCall(doc));
        });
    }

    /**
     * Not awaited and reports nothing back to the caller.
     */
    public void setCallStatus(String callId, String status) {
        db.collection("calls").document(callId).update("status", status);
    }

    /**
     * A missing status reads as "ended", a missing type as "video", and a missing callerName as
     * "Unknown". One-to-one calls have no participantIds, so that list comes back empty.
     */
    private static CallInfo docToCall(DocumentSnapshot d) {
        CallInfo c = new CallInfo();
        c.callId = d.getId();
        c.callerId = str(d.getString("callerId"), "");
        c.callerName = str(d.getString("callerName"), "Unknown");
        c.calleeId = str(d.getString("calleeId"), "");
        c.roomUrl = str(d.getString("roomUrl"), "");
        c.type = str(d.getString("type"), "video");
        c.status = str(d.getString("status"), "ended");
        c.participantIds = stringList(d.get("participantIds"));
        c.groupChatId = str(d.getString("groupChatId"), "");
        c.groupName = str(d.getString("groupName"), "");
        Date cd = d.getDate("createdAt");
        c.createdAt = cd != null ? cd.getTime() : 0;
        return c;
    }

    /**
     * Only null is replaced. An empty string is returned as is.
     */
    private static String str(String s, String def) { return s != null ? s : def; }
}
