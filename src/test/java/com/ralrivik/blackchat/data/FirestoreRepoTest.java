package com.ralrivik.blackchat.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.blackchat.data.FirestoreRepo.*;
import com.ralrivik.blackchat.model.CallInfo;
import com.ralrivik.blackchat.model.ChatMessage;
import com.ralrivik.blackchat.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** J9-J13: FirestoreRepo on the in-memory Firestore; each test makes its own users. */
@RunWith(RobolectricTestRunner.class)
public class FirestoreRepoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final FirestoreRepo repo = FirestoreRepo.get(app);
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** Records callback results in order; an error as "err:" + message. */
    static class Rec implements SimpleCb, ChatCb, PeerCb, GroupCb, CallCb, GroupCallCb, JoinCb {
        final List<Object> got = new ArrayList<>();
        public void ok() { got.add("ok"); }
        public void err(String m) { got.add("err:" + m); }
        public void onChat(String id) { got.add(id); }
        public void onPeer(User u) { got.add(u); }
        public void onGroup(GroupChat g) { got.add(g); }
        public void onCall(CallInfo c) { got.add(c); }
        public void onCall(String id, String url) { got.add(id); }
        public void onJoined(int n) { got.add(n); }
        public void onDenied(int n) { got.add(-n); }
        @SuppressWarnings("unchecked") <T> T last() { return (T) got.get(got.size() - 1); }
    }

    /** A users document as AuthManager.ensureUserDoc writes it. */
    private String user(String name, String... blocked) {
        String uid = UUID.randomUUID().toString();
        db.collection("users").document(uid).set(Map.of("displayName", name, "phone", "", "photoUrl", "",
                "blockedIds", asList(blocked), "inviteCode", uid.substring(0, 6)));
        return uid;
    }

    private static <T> T last(List<T> l) { return l.get(l.size() - 1); }

    private static List<String> names(List<User> users, List<String> ours) {
        List<String> out = new ArrayList<>();
        for (User u : users) if (ours.contains(u.uid)) out.add(u.displayName);
        return out;
    }

    @Test public void contactsAndBlockedListFollowBlocking() {
        String me = user("Me"), carol = user("carol"), alice = user("alice"), bob = user("Bob");
        String x = user("Xena"), y = user("Yuri", me);
        List<String> ours = asList(me, carol, alice, bob, x, y);
        Set<String> myBlocked = new HashSet<>();
        repo.listenMyUser(me, u -> { myBlocked.clear(); myBlocked.addAll(u.blockedIds); });
        List<List<User>> contacts = new ArrayList<>(), blocked = new ArrayList<>();
        repo.listenContacts(me, myBlocked, contacts::add);
        repo.listenBlocked(myBlocked, blocked::add);
        Rec r = new Rec();

        repo.blockUser(me, x, r);
        assertEquals(asList("alice", "Bob", "carol"), names(last(contacts), ours));
        assertEquals(asList("Xena"), names(last(blocked), ours));

        repo.unblockUser(me, x, r);
        repo.getUser(me, r::onPeer);
        assertTrue(((User) r.last()).blockedIds.isEmpty());
        assertEquals(asList(), names(last(blocked), ours));
        assertEquals(asList("alice", "Bob", "carol", "Xena"), names(last(contacts), ours));
    }

    @Test public void onePairOneChatWithOrderedMessagesAndStatus() {
        String a = user("Ann"), b = user("Ben");
        Rec r = new Rec();
        repo.findOrCreateChat(a, b, r);
        repo.findOrCreateChat(b, a, r);
        String chat = r.last();
        assertEquals(chat, r.got.get(0));
        repo.getChatPeer(a, chat, r);
        assertEquals(b, ((User) r.last()).uid);

        List<List<ChatMessage>> seen = new ArrayList<>();
        repo.listenMessages(chat, seen::add);
        List<String> ids = new ArrayList<>();
        for (String[] s : new String[][] { { a, "text" }, { b, "text" }, { a, "file" } }) {
            ChatMessage m = new ChatMessage();
            ids.add(m.id = repo.newMessageId(chat));
            m.senderId = s[0];
            m.type = s[1];
            m.fileName = "doc.pdf";
            repo.sendMessage(chat, m, r);
        }
        DocumentSnapshot d = db.collection("chats").document(chat).get().getResult(RuntimeException.class);
        assertEquals(asList("doc.pdf", a, "file"),
                asList(d.getString("lastMessage"), d.getString("lastSenderId"), d.getString("lastType")));

        repo.setMessageStatus(chat, ids.get(1), "read");
        List<String> got = new ArrayList<>();
        for (ChatMessage m : last(seen)) got.add(m.id + " " + m.status);
        assertEquals(asList(ids.get(0) + " sent", ids.get(1) + " read", ids.get(2) + " sent"), got);
    }

    @Test public void groupChangesShowInChatAndAsSystemLines() {
        String a = user("Ann"), b = user("Ben"), c = user("Cat"), d = user("Dan");
        Rec r = new Rec(), live = new Rec();
        repo.createGroupChat(a, "Ann", "Crew", "icon1", asList(b, c), r);
        String g = r.last();
        repo.listenChat(g, live);
        List<String> lines = new ArrayList<>();
        repo.listenMessages(g, ms -> {
            lines.clear();
            for (ChatMessage m : ms) lines.add(m.type + ":" + m.text);
        });
        GroupChat g0 = live.last();
        assertEquals(asList(asList(a, b, c), asList(a), "Crew", "icon1"),
                asList(g0.memberIds, g0.admins, g0.groupName, g0.groupIconUrl));

        repo.addGroupMember(g, d, "Ann", "Dan", r);
        repo.removeGroupMember(g, b, "Ben", r);
        repo.leaveGroup(g, a, "Ann", r);
        repo.setGroupName(g, "Gang", r);
        repo.setGroupIconUrl(g, "icon2", r);
        repo.getChat(g, r);
        for (GroupChat now : asList(live.<GroupChat>last(), r.<GroupChat>last()))
            assertEquals(asList(asList(c, d), asList(), "Gang", "icon2"),
                    asList(now.memberIds, now.admins, now.groupName, now.groupIconUrl));
        assertEquals(asList("system:Ann created the group", "system:Dan joined the group",
                "system:Ben was removed", "system:Ann left the group", "system:Group renamed to \"Gang\""),
                lines);
    }

    @Test public void calleeHearsRingingCallOnceUnlessCallerIsBlocked() {
        String a = user("Ann"), b = user("Ben");
        Rec incoming = new Rec(), r = new Rec(), live = new Rec();
        repo.listenIncoming(b, incoming);
        repo.createCall(a, "Ann", b, "voice", r);
        CallInfo made = r.last(), rung = incoming.last();
        assertEquals(1, incoming.got.size());
        assertEquals(asList(made.callId, a, "Ann", "ringing"),
                asList(rung.callId, rung.callerId, rung.callerName, rung.status));

        repo.listenCall(made.callId, live);
        repo.setCallStatus(made.callId, "accepted");
        assertEquals("accepted", live.<CallInfo>last().status);
        repo.setCallStatus(made.callId, "ended");
        assertEquals("ended", live.<CallInfo>last().status);

        repo.blockUser(b, a, r);
        repo.createCall(a, "Ann", b, "video", r);
        assertEquals("err:This contact is unavailable.", r.last());
        assertEquals(1, incoming.got.size());
    }

    @Test public void groupCallAdmitsFourUnpaidFivePaidAndEndsWhenAllLeave() {
        List<String> u = new ArrayList<>();
        for (int i = 0; i < 5; i++) u.add(user("U" + i));
        Rec r = new Rec(), joins = new Rec(), live = new Rec();
        repo.createGroupChat(u.get(0), "U0", "Team", "", u.subList(1, 5), r);
        String g = r.last();
        repo.createGroupCall(u.get(0), "U0", g, "Team", "video", r);
        String call = r.last();
        repo.getChat(g, r);
        assertEquals(call, r.<GroupChat>last().activeCallId);

        for (String id : u.subList(1, 5)) repo.joinGroupCall(call, id, joins);
        repo.joinGroupCall(call, u.get(1), joins);
        app.getSharedPreferences("blackchat_prefs", Context.MODE_PRIVATE).edit().putBoolean("premium", true).commit();
        repo.joinGroupCall(call, u.get(4), joins);
        assertEquals(asList(2, 3, 4, -4, 4, 5), joins.got);

        repo.listenCall(call, live);
        for (String id : u.subList(0, 4)) repo.leaveGroupCall(call, id, g);
        assertEquals("ringing", live.<CallInfo>last().status);
        repo.leaveGroupCall(call, u.get(4), g);
        assertEquals("ended", live.<CallInfo>last().status);
        repo.getChat(g, r);
        assertEquals("", r.<GroupChat>last().activeCallId);
    }
}
