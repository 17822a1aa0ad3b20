package com.ralrivik.blackchat.ui;

import static com.ralrivik.blackchat.Screens.click;
import static com.ralrivik.blackchat.Screens.shows;
import static com.ralrivik.blackchat.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.ralrivik.blackchat.auth.AuthManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.UUID;

/** J2 to J6: signing in on AuthActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private Activity a;

    @Before public void openForm() {
        FirebaseAuth.getInstance().signOut();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        a = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    private static boolean wentToChats(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next != null && ChatsActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static DocumentSnapshot myUserDoc() {
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult(RuntimeException.class);
    }

    private static String newEmail() { return UUID.randomUUID().toString().substring(0, 8) + "@example.com"; }

    private static void emailForm(Activity a, String name, String invite, String email, String password) {
        type(a, "e.g. George", name);
        type(a, "Friend's invite code", invite);
        type(a, "Email address", email);
        type(a, "Password", password);
    }

    @Test public void registerByEmail() {
        String email = newEmail();
        emailForm(a, "Ada", "", email, "secret1");
        click(a, "Register");
        assertTrue(wentToChats(a));
        DocumentSnapshot doc = myUserDoc();
        assertEquals("Ada", doc.getString("displayName"));
        assertEquals(AuthManager.inviteCodeFor(doc.getId()), doc.getString("inviteCode"));
        assertNull(doc.get("invitedBy"));

        openForm();
        emailForm(a, "Ada", "", email, "secret2");
        click(a, "Register");
        assertTrue(shows(a, "That email is already registered. Try logging in instead."));
        emailForm(a, "Ada", "", "ada@nowhere", "secret2");
        click(a, "Register");
        assertTrue(shows(a, "ERROR_INVALID_EMAIL: The email address is badly formatted."));
        emailForm(a, "Ada", "", newEmail(), "short");
        click(a, "Register");
        assertTrue(shows(a, "Password needs at least 6 characters."));
        assertFalse(wentToChats(a));
    }

    @Test public void logInByEmail() {
        String email = newEmail();
        emailForm(a, "Bob", "", email, "secret1");
        click(a, "Register");
        String uid = myUserDoc().getId();

        openForm();
        emailForm(a, "", "", email, "wrong-password");
        click(a, "Log in");
        assertTrue(shows(a, "Wrong email or password."));
        assertFalse(wentToChats(a));
        emailForm(a, "", "", email, "secret1");
        click(a, "Log in");
        assertTrue(wentToChats(a));
        assertEquals(uid, myUserDoc().getId());
        assertEquals("Bob", myUserDoc().getString("displayName"));
    }

    private String smsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("SMS");
        String msg = sms.get(sms.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    @Test public void signInByPhone() {
        String number = String.valueOf(100000000L + (long) (Math.random() * 800000000L));
        type(a, "e.g. George", "George");
        type(a, "Friend's invite code", "nobody");
        type(a, "Phone number", number);
        click(a, "Continue with phone");
        assertTrue(shows(a, "6-digit code"));
        type(a, "6-digit code", smsCode().equals("000000") ? "111111" : "000000");
        click(a, "Verify code");
        assertTrue(shows(a, "That code is wrong. Check the SMS and try again."));
        type(a, "6-digit code", smsCode());
        click(a, "Verify code");
        assertTrue(wentToChats(a));
        assertEquals("George", myUserDoc().getString("displayName"));
        assertEquals("+234" + number, myUserDoc().getString("phone"));
        assertTrue(shows(a, "Invite code not recognized — continuing anyway."));

        // The same number again is verified at once, without a code.
        openForm();
        type(a, "Phone number", number);
        click(a, "Continue with phone");
        assertTrue(wentToChats(a));

        openForm();
        type(a, "Phone number", "12");
        click(a, "Continue with phone");
        assertTrue(shows(a, "Enter a valid phone number."));
        type(a, "+234", "+0");
        type(a, "Phone number", number);
        click(a, "Continue with phone");
        assertTrue(shows(a, "That phone number doesn't look valid."));
        assertFalse(wentToChats(a));
    }

    private void pickGoogleAccount(int resultCode, Intent result) {
        click(a, "Continue with Google");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, resultCode, result);
    }

    @Test public void signInWithGoogle() {
        pickGoogleAccount(Activity.RESULT_CANCELED, null);
        assertTrue(shows(a, "Google sign-in was cancelled."));
        pickGoogleAccount(Activity.RESULT_OK, new Intent());
        assertTrue(shows(a, "Google sign-in was cancelled."));

        Intent account = new Intent().putExtra("email", newEmail()).putExtra("displayName", "Grace Hopper");
        pickGoogleAccount(Activity.RESULT_OK, account);
        assertTrue(wentToChats(a));
        String uid = myUserDoc().getId();
        assertEquals("Grace Hopper", myUserDoc().getString("displayName"));

        openForm();
        pickGoogleAccount(Activity.RESULT_OK, account);
        assertTrue(wentToChats(a));
        assertEquals(uid, myUserDoc().getId());
    }

    @Test public void knownInviteCodeRecordsTheInviter() {
        emailForm(a, "Inviter", "", newEmail(), "secret1");
        click(a, "Register");
        DocumentSnapshot inviter = myUserDoc();

        openForm();
        emailForm(a, "Friend", inviter.getString("inviteCode").toLowerCase(), newEmail(), "secret1");
        click(a, "Register");
        assertTrue(wentToChats(a));
        assertEquals(inviter.getId(), myUserDoc().getString("invitedBy"));
        assertFalse(shows(a, "Invite code not recognized — continuing anyway."));

        String[] found = new String[2];
        AuthManager.get().resolveInviteCode(inviter.getString("inviteCode").toLowerCase(), uid -> found[0] = uid);
        AuthManager.get().resolveInviteCode("NOBODY", uid -> found[1] = uid);
        assertEquals(inviter.getId(), found[0]);
        assertNull(found[1]);
    }
}
