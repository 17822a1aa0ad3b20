package com.ralrivik.blackchat.util;

import android.app.Activity;
import android.widget.Toast;

import com.ralrivik.blackchat.auth.AuthManager;
import com.ralrivik.blackchat.data.FirestoreRepo;

/**
 * A join link (blackchat://join/<code>) shares a group chat: its code is the chat's id. Opening it
 * adds the signed-in user to that group under their saved name.
 */
public final class JoinLink {

    private JoinLink() {}

    /** Joins the group with this code when not a member yet, then runs then, whatever happened. */
    public static void openChatWithCode(Activity activity, String code, Runnable then) {
        FirestoreRepo repo = FirestoreRepo.get(activity);
        String myUid = AuthManager.get().uid();
        repo.getChat(code, new FirestoreRepo.GroupCb() {
            @Override public void onGroup(FirestoreRepo.GroupChat g) {
                if (g.memberIds.contains(myUid)) { then.run(); return; }
                String myName = Prefs.myDisplayName(activity);
                repo.addGroupMember(code, myUid, myName, myName, new FirestoreRepo.SimpleCb() {
                    @Override public void ok() { then.run(); }
                    @Override public void err(String msg) {
                        Toast.makeText(activity, "Couldn't join the group.", Toast.LENGTH_SHORT).show();
                        then.run();
                    }
                });
            }
            @Override public void err(String msg) {
                Toast.makeText(activity, "That join link isn't valid.", Toast.LENGTH_SHORT).show();
                then.run();
            }
        });
    }
}
