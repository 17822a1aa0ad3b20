package com.ralrivik.blackchat.ui;

import static com.ralrivik.blackchat.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;
import com.ralrivik.blackchat.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** J1: the app opens on the manifest's launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Before public void signedOut() { FirebaseAuth.getInstance().signOut(); }

    private static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Also the README's start command: the screen is saved as target/screen-signin.png. */
    @Test @Config(qualifiers = "w360dp-h800dp-xhdpi")
    public void launcherShowsTheSignInForm() throws Exception {
        Activity a = launch();
        assertTrue(a instanceof AuthActivity);
        for (String label : new String[] { "Black Chat", a.getString(com.ralrivik.blackchat.R.string.tagline),
                "Your name", "e.g. George", "Friend's invite code", "+234", "Phone number", "Continue with phone",
                "Continue with Google", "Email address", "Password", "Log in", "Register" })
            assertTrue(label, shows(a, label));
        Screens.savePng(a, "target/screen-signin.png");
    }

    @Test public void signedInUserGoesStraightToTheChatsList() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(UUID.randomUUID() + "@example.com", "secret1");
        Activity a = launch();
        assertEquals(ChatsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
