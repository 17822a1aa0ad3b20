package com.ralrivik.blackchat.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.blackchat.Screens;
import com.ralrivik.blackchat.data.FirestoreRepo;
import com.ralrivik.blackchat.model.ChatMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** J8: the inbox lists my chats, newest first, without the ones with users I blocked. */
@RunWith(RobolectricTestRunner.class)
public class ChatsActivityTest {

    private final FirestoreRepo repo = FirestoreRepo.get(RuntimeEnvironment.getApplication());
    private final FirestoreRepo.SimpleCb ignore = new FirestoreRepo.SimpleCb() {
        @Override public void ok() {}
        @Override public void err(String msg) { throw new AssertionError(msg); }
    };
    private String chatId;
    private final FirestoreRepo.ChatCb keepId = new FirestoreRepo.ChatCb() {
        @Override public void onChat(String id) { chatId = id; }
        @Override public void err(String msg) { throw new AssertionError(msg); }
    };

    private static String user(String uid, String name) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("displayName", name);
        doc.put("blockedIds", new ArrayList<String>());
        FirebaseFirestore.getInstance().collection("users").document(uid).set(doc);
        return uid;
    }

    private void send(String chat, String from, String text) {
        ChatMessage m = new ChatMessage();
        m.id = repo.newMessageId(chat);
        m.senderId = from;
        m.text = text;
        repo.sendMessage(chat, m, ignore);
    }

    private String chat(String me, String peer) {
        repo.findOrCreateChat(me, peer, keepId);
        return chatId;
    }

    private static List<String> shown(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : Screens.texts(a.getWindow().getDecorView())) out.add(t.getText().toString());
        return out;
    }

    @Test public void inboxShowsChatsNewestFirstWithoutBlocked() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        String me = user(FirebaseAuth.getInstance().getCurrentUser().getUid(), "Me");
        String paula = user(UUID.randomUUID().toString(), "Paula");
        String bob = user(UUID.randomUUID().toString(), "Bob");

        send(chat(me, bob), bob, "hi from bob");
        repo.createGroupChat(me, "Me", "Hikers", "", Collections.singletonList(paula), keepId);
        String hikers = chatId;
        send(hikers, me, "see you at 8");
        String withPaula = chat(me, paula);
        send(withPaula, paula, "hello");
        send(withPaula, paula, "are you there?");
        repo.blockUser(me, bob, ignore);

        Activity a = Robolectric.buildActivity(ChatsActivity.class).setup().get();
        assertEquals(Arrays.asList("P", "Paula", "are you there?", "2", "H", "Hikers", "You: see you at 8"),
                shown(a).subList(0, 7));
        assertFalse(shown(a).contains("Bob"));

        send(hikers, paula, "on my way");
        assertEquals(Arrays.asList("H", "Hikers", "on my way"), shown(a).subList(0, 3));
    }
}
