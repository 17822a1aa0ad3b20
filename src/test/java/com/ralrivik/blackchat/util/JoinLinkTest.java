package com.ralrivik.blackchat.util;

import static com.ralrivik.blackchat.Screens.click;
import static com.ralrivik.blackchat.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.auth.FirebaseAuth;
import com.ralrivik.blackchat.data.FirestoreRepo;
import com.ralrivik.blackchat.ui.AuthActivity;
import com.ralrivik.blackchat.ui.ChatsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.UUID;

/** J7: the app opened by a join link adds the user to that group after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class JoinLinkTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private FirestoreRepo.GroupChat group;

    private Activity openLink(String code) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("blackchat://join/" + code)).setPackage(app.getPackageName());
        // Fails if the manifest stops routing the link to AuthActivity, not only if the activity
        // misbehaves.
        assertEquals(AuthActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Robolectric does not start the resolved activity by itself, so the activity is built
        // here with the same intent.
        return Robolectric.buildActivity(AuthActivity.class, link).setup().get();
    }

    private static void assertWentToChats(Activity a) {
        assertEquals(ChatsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void joinLinkAddsMeToTheGroupAfterSignIn() {
        FirestoreRepo repo = FirestoreRepo.get(app);
        FirestoreRepo.GroupCb keep = new FirestoreRepo.GroupCb() {
            @Override public void onGroup(FirestoreRepo.GroupChat g) { group = g; }
            @Override public void err(String msg) { throw new AssertionError(msg); }
        };
        // group is set only inside keep, and the next lines read group.chatId at once, so this
        // expects both callbacks to have run before createGroupChat returns.
        repo.createGroupChat(UUID.randomUUID().toString(), "Owner", "Hikers", "", Collections.emptyList(),
                new FirestoreRepo.ChatCb() {
                    @Override public void onChat(String id) { repo.getChat(id, keep); }
                    @Override public void err(String msg) { throw new AssertionError(msg); }
                });

        // With no user signed in, the join code has to wait until registration finishes.
        FirebaseAuth.getInstance().signOut();
        Activity a = openLink(group.chatId);
        type(a, "e.g. George", "Joiner");
        type(a, "Email address", UUID.randomUUID() + "@example.com");
        type(a, "Password", "secret1");
        click(a, "Register");

        assertWentToChats(a);
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // group still holds the chat as it was before the join, so it is read again.
        repo.getChat(group.chatId, keep);
        assertTrue(group.memberIds.contains(me));
        String[] lastMessage = new String[1];
        // The listener is removed right after it is added, so lastMessage is filled only if the
        // first list is delivered during registration.
        repo.listenChats(me, chats -> lastMessage[0] = chats.isEmpty() ? null : chats.get(0).lastMessage).remove();
        assertEquals("Joiner joined the group", lastMessage[0]);
        assertNull(Prefs.pendingJoinCode(app));

        // Signed in already, an unknown code tells so and still opens the chats list.
        a = openLink("no-such-group");
        assertWentToChats(a);
        assertEquals("That join link isn't valid.", ShadowToast.getTextOfLatestToast());
    }
}
