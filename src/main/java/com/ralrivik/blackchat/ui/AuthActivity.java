/*
 * Builds a sign-in screen in code and sends the user on to the chat list once one of three sign-in
 * paths succeeds: phone code, Google account, or email and password. A join-link code from the
 * launching intent is saved in Prefs first, and goChats uses it after sign-in to open that chat
 * before the chat list. Each path passes the optional invite code to AuthManager before starting
 * its sign-in call. Each call gets a callback that either calls goChats or writes an error to the
 * status line. The phone path has two steps, tracked by codeSent and verificationId.
 */
package com.ralrivik.blackchat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrivik.blackchat.R;
import com.ralrivik.blackchat.auth.AuthManager;
import com.ralrivik.blackchat.util.JoinLink;
import com.ralrivik.blackchat.util.Prefs;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Sign in with phone (OTP), Google, or email. Supports a friend's invite code. */
public class AuthActivity extends Activity {

    /**
     * One button serves both phone steps. Its label changes once a code is sent, and it is
     * disabled while a phone request is pending.
     */
    private Button phoneButton;
    private EditText ccInput, numberInput, emailInput, passwordInput, codeInput, nameInput, inviteInput;
    private LinearLayout codeRow;
    private TextView statusText;

    /**
     * Set in onCodeSent and passed back unchanged to verifyPhoneCode. codeSent flips to true at
     * the same time and is never reset here, so every later press of the phone button verifies.
     */
    private String verificationId;
    private boolean codeSent = false;

    /**
     * Request code that onActivityResult checks to pick out the Google sign-in result.
     */
    private static final int RC_GOOGLE = 1001;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Opened by a join link: its last path segment is the group to join once signed in.
        if (getIntent().getData() != null) Prefs.setPendingJoinCode(this, getIntent().getData().getLastPathSegment());
        // An existing session skips the form: buildUi never runs, so the view fields stay null on
        // this path. The join code above was already saved, so goChats still opens it.
        if (AuthManager.isSignedInSafe()) { goChats(); return; }
        buildUi();
    }

    /** Safe accessor — returns null and shows a message if sign-in is unavailable. */
    private AuthManager authOrNull() {
        // safeGet can return null. The message goes to statusText, and callers must re-enable any
        // button they disabled.
        AuthManager am = AuthManager.safeGet();
        if (am == null) status("Sign-in isn't available right now. Try again later.");
        return am;
    }

    /**
     * Builds the whole form top to bottom inside a ScrollView, so the long form stays reachable on
     * small screens. It also assigns every view field that the handlers and status() later read.
     */
    private void buildUi() {
        int pad = UiTheme.dp(this, 24);
        ScrollView scroll = new ScrollView(this);
        // Fill viewport stretches the content to the screen height when it is shorter than the
        // screen.
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(UiTheme.color(this, R.color.black));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, UiTheme.dp(this, 40), pad, pad);

        root.addView(UiTheme.logo(this, 96));
        root.addView(UiTheme.spacer(this, 12));
        TextView title = UiTheme.text(this, "Black Chat", 32, R.color.gold_bright, true);
        title.setGravity(Gravity.CENTER);
        root.addView(title);
        TextView tag = UiTheme.text(this, getString(R.string.tagline), 15, R.color.text_secondary, false);
        tag.setGravity(Gravity.CENTER);
        root.addView(tag);
        root.addView(UiTheme.spacer(this, 24));

        // Name
        root.addView(UiTheme.text(this, "Your name", 15, R.color.text_primary, true));
        root.addView(UiTheme.spacer(this, 6));
        nameInput = UiTheme.input(this, "e.g. George", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        styleInput(nameInput);
        root.addView(nameInput);
        root.addView(UiTheme.spacer(this, 16));

        // Invite code (optional)
        root.addView(UiTheme.text(this, "Invite code (optional)", 15, R.color.text_primary, true));
        root.addView(UiTheme.spacer(this, 6));
        inviteInput = UiTheme.input(this, "Friend's invite code", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        styleInput(inviteInput);
        root.addView(inviteInput);
        root.addView(UiTheme.spacer(this, 16));

        // Phone
        root.addView(UiTheme.text(this, "Sign in with phone", 15, R.color.text_primary, true));
        root.addView(UiTheme.spacer(this, 6));
        LinearLayout phoneRow = new LinearLayout(this);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        ccInput = UiTheme.input(this, "+234", InputType.TYPE_CLASS_PHONE);
        // Prefilled with +234; fullNumber normalises whatever the user leaves here.
        ccInput.setText("+234");
        styleInput(ccInput);
        LinearLayout.LayoutParams ccLp = new LinearLayout.LayoutParams(UiTheme.dp(this, 84), ViewGroup.LayoutParams.WRAP_CONTENT);
        ccLp.rightMargin = UiTheme.dp(this, 8);
        ccInput.setLayoutParams(ccLp);
        phoneRow.addView(ccInput);
        numberInput = UiTheme.input(this, "Phone number", InputType.TYPE_CLASS_PHONE);
        styleInput(numberInput);
        // Width 0 with weight 1 makes the number field take all the space left beside the fixed 84
        // dp country-code box.
        numberInput.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        phoneRow.addView(numberInput);
        root.addView(phoneRow);
        root.addView(UiTheme.spacer(this, 6));

        // OTP code row (hidden until sent)
        codeRow = new LinearLayout(this);
        codeRow.setOrientation(LinearLayout.VERTICAL);
        // GONE rather than INVISIBLE, so the row takes no space until onCodeSent shows it.
        codeRow.setVisibility(View.GONE);
        codeRow.addView(UiTheme.text(this, "Enter the code from the SMS:", 13, R.color.text_muted, false));
        codeInput = UiTheme.input(this, "6-digit code", InputType.TYPE_CLASS_NUMBER);
        styleInput(codeInput);
        codeInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        codeRow.addView(codeInput);
        root.addView(codeRow);

        phoneButton = UiTheme.goldButton(this, "Continue with phone");
        phoneButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same handler runs both phone steps; onPhoneButton branches on codeSent.
        phoneButton.setOnClickListener(v -> onPhoneButton());
        root.addView(phoneButton);
        root.addView(UiTheme.spacer(this, 16));
        root.addView(divider("— or —"));
        root.addView(UiTheme.spacer(this, 16));

        // Google
        Button googleButton = UiTheme.outlineButton(this, "Continue with Google");
        googleButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        googleButton.setOnClickListener(v -> onGoogleButton());
        root.addView(googleButton);
        root.addView(UiTheme.spacer(this, 16));
        root.addView(divider("— or —"));
        root.addView(UiTheme.spacer(this, 16));

        // Email
        root.addView(UiTheme.text(this, "Sign in with email", 15, R.color.text_primary, true));
        root.addView(UiTheme.spacer(this, 6));
        emailInput = UiTheme.input(this, "Email address", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        styleInput(emailInput);
        root.addView(emailInput);
        root.addView(UiTheme.spacer(this, 8));
        passwordInput = UiTheme.input(this, "Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        styleInput(passwordInput);
        root.addView(passwordInput);
        root.addView(UiTheme.spacer(this, 8));

        LinearLayout emailRow = new LinearLayout(this);
        emailRow.setOrientation(LinearLayout.HORIZONTAL);
        Button loginBtn = UiTheme.outlineButton(this, "Log in");
        // Log in and Register both have weight 1, so they split the row evenly.
        loginBtn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        loginBtn.setOnClickListener(v -> onEmail(false));
        emailRow.addView(loginBtn);
        Button regBtn = UiTheme.goldButton(this, "Register");
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        rlp.leftMargin = UiTheme.dp(this, 10);
        regBtn.setLayoutParams(rlp);
        regBtn.setOnClickListener(v -> onEmail(true));
        emailRow.addView(regBtn);
        root.addView(emailRow);

        root.addView(UiTheme.spacer(this, 20));
        // Starts empty; status() writes every progress and error message here.
        statusText = UiTheme.text(this, "", 14, R.color.text_secondary, false);
        statusText.setGravity(Gravity.CENTER);
        root.addView(statusText);

        scroll.addView(root);
        setContentView(scroll);
    }

    private TextView divider(String label) {
        TextView or = UiTheme.text(this, label, 14, R.color.text_muted, false);
        or.setGravity(Gravity.CENTER);
        return or;
    }

    /**
     * Applies the shared look to each input: a rounded card background with a divider-coloured
     * border, and 12 dp padding on every side.
     */
    private void styleInput(EditText e) {
        e.setTextColor(UiTheme.color(this, R.color.text_primary));
        e.setHintTextColor(UiTheme.color(this, R.color.text_muted));
        e.setBackground(UiTheme.rounded(UiTheme.color(this, R.color.black_card), 12, this,
                UiTheme.color(this, R.color.divider), 1));
        int p = UiTheme.dp(this, 12);
        e.setPadding(p, p, p, p);
    }

    /**
     * Keeps only digits from the number field and makes sure the country code starts with "+". For
     * example, code "234" and number "080 1234-567" give "+2340801234567"; a leading zero in the
     * number is kept.
     */
    private String fullNumber() {
        String cc = ccInput.getText().toString().trim();
        String num = numberInput.getText().toString().trim().replaceAll("[^0-9]", "");
        if (!cc.startsWith("+")) cc = "+" + cc.replaceAll("[^0-9]", "");
        return cc + num;
    }

    /**
     * Trimmed name. When it is empty, callers use the phone number or the part of the email before
     * the @ instead.
     */
    private String displayName() {
        return nameInput.getText().toString().trim();
    }

    /**
     * Returns the trimmed invite code in upper case, or an empty string when the field is blank or
     * has not been built.
     */
    private String inviteAttempt() {
        if (inviteInput == null) return "";
        return inviteInput.getText().toString().trim().toUpperCase();
    }

    /**
     * Does nothing when AuthManager is unavailable; a blank field is still passed on as an empty
     * attempt.
     */
    private void captureInviteCode() {
        AuthManager am = AuthManager.safeGet();
        if (am != null) am.setInviteCodeAttempt(inviteAttempt());
    }

    // ---- Phone OTP ----
    private void onPhoneButton() {
        // The first press sends the SMS. Once onCodeSent has fired, codeSent is true and each
        // press verifies the typed code instead.
        if (!codeSent) {
            String e164 = fullNumber();
            // Only the digit count is checked, across country code and number together. For
            // example, "+234" plus "123" has 6 digits and is rejected.
            if (e164.replaceAll("[^0-9]", "").length() < 7) {
                status("Enter a valid phone number."); return;
            }
            captureInviteCode();
            status("Sending SMS code…");
            // Disabled so a second SMS request cannot start while this one is pending. Every
            // outcome below re-enables it, except auto-verification, which goes straight to
            // goChats.
            phoneButton.setEnabled(false);
            AuthManager am = authOrNull();
            if (am == null) { phoneButton.setEnabled(true); return; }
            am.startPhone(e164, this, new AuthManager.PhoneCodeCb() {
                @Override public void onCodeSent(String vid) {
                    verificationId = vid;
                    codeSent = true;
                    codeRow.setVisibility(View.VISIBLE);
                    phoneButton.setText("Verify code");
                    phoneButton.setEnabled(true);
                    status("Code sent. Enter it above.");
                    codeInput.requestFocus();
                }
                // Runs when verification finishes without a typed code, so the code step is
                // skipped entirely.
                @Override public void onAutoVerified() {
                    Toast.makeText(AuthActivity.this, "Verified!", Toast.LENGTH_SHORT).show();
                    goChats();
                }
                @Override public void onError(String msg) {
                    phoneButton.setEnabled(true);
                    status(msg);
                }
            });
        } else {
            String code = codeInput.getText().toString().trim();
            // Only checks locally that the code has at least 4 characters.
            if (code.length() < 4) { status("Enter the code from the SMS."); return; }
            status("Verifying…");
            phoneButton.setEnabled(false);
            AuthManager am = authOrNull();
            if (am == null) { phoneButton.setEnabled(true); return; }
            // If the name field is empty, the full number, such as "+2348012345678", becomes the
            // display name.
            am.verifyPhoneCode(this, verificationId, code,
                    displayName().isEmpty() ? fullNumber() : displayName(),
                    new AuthManager.AuthCb() {
                @Override public void ok() { goChats(); }
                @Override public void err(String m) { phoneButton.setEnabled(true); status(m); }
                // Only shows a notice. It neither navigates nor re-enables the button, leaving
                // that to ok or err.
                @Override public void onInviteCodeInvalid() {
                    status("Invite code not recognized — continuing anyway.");
                }
            });
        }
    }

    // ---- Google sign-in ----
    private void onGoogleButton() {
        // The invite code is captured before leaving for the Google picker, because the result
        // only comes back later in onActivityResult.
        captureInviteCode();
        status("Opening Google sign-in…");
        // Any exception while building the client or launching the picker is shown in the status
        // line instead of crashing.
        try {
            // requestIdToken with the web client id makes the returned account carry an ID token,
            // which onActivityResult passes to AuthManager.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
            startActivityForResult(client.getSignInIntent(), RC_GOOGLE);
        } catch (Exception e) {
            status("Google sign-in isn't available on this device.");
        }
    }

    /**
     * Handles only RC_GOOGLE. A result that is not OK, or one with no data, is reported as a
     * cancel.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE) {
            if (resultCode != RESULT_OK || data == null) {
                status("Google sign-in was cancelled."); return;
            }
            Task<GoogleSignInAccount> task;
            // Reading the intent and reading the result are guarded separately, but both failures
            // show the same generic message.
            try { task = GoogleSignIn.getSignedInAccountFromIntent(data); }
            catch (Exception e) { status("Google sign-in failed. Try another method."); return; }

            try {
                // getResult throws ApiException when sign-in failed. A null account or a null ID
                // token is also treated as failure, since signInWithGoogle needs the token.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) { status("Google sign-in failed. Try another method."); return; }
                String idToken = account.getIdToken();
                if (idToken == null) { status("Google sign-in failed. Try another method."); return; }
                status("Signing in…");
                AuthManager am = AuthManager.safeGet();
                if (am == null) { status("Sign-in isn't available right now. Try again later."); return; }
                // This path never disables a button, so err only shows the message.
                am.signInWithGoogle(this, idToken, new AuthManager.AuthCb() {
                    @Override public void ok() { goChats(); }
                    @Override public void err(String m) { status(m); }
                    @Override public void onInviteCodeInvalid() {
                        status("Invite code not recognized — continuing anyway.");
                    }
                });
            } catch (ApiException e) {
                // 12501 is GoogleSignInStatusCodes.SIGN_IN_CANCELLED, so it is reported as a
                // cancel; any other status code gets the generic failure message.
                if (e.getStatusCode() == 12501) status("Google sign-in was cancelled.");
                else status("Google sign-in failed. Try another method.");
            } catch (Exception e) { status("Google sign-in failed. Try another method."); }
        }
    }

    /**
     * Shared by Log in (register false) and Register (register true); both validate locally before
     * calling AuthManager.
     */
    private void onEmail(boolean register) {
        String email = emailInput.getText().toString().trim();
        String pw = passwordInput.getText().toString();
        if (!email.contains("@") || email.length() < 5) { status("Enter a valid email address."); return; }
        // The same 6-character minimum applies to login and registration.
        if (pw.length() < 6) { status("Password needs at least 6 characters."); return; }
        status(register ? "Creating account…" : "Logging in…");
        AuthManager am = authOrNull();
        // Returns before captureInviteCode when AuthManager is missing; authOrNull has already
        // shown the message.
        if (am == null) return;
        captureInviteCode();
        AuthManager.AuthCb cb = new AuthManager.AuthCb() {
            @Override public void ok() { goChats(); }
            @Override public void err(String m) { status(m); }
            @Override public void onInviteCodeInvalid() {
                status("Invite code not recognized — continuing anyway.");
            }
        };
        if (register) {
            String name = displayName().isEmpty() ? email.split("@")[0] : displayName();
            am.registerEmail(this, name, email, pw, cb);
        } else am.loginEmail(this, email, pw, cb);
    }

    /**
     * Relies on statusText, so it only works after buildUi has run.
     */
    private void status(String s) { statusText.setText(s); }
    /**
     * Both branches end this screen with finish(). With a join code, the chat list starts only
     * when JoinLink's callback runs.
     */
    private void goChats() {
        // A pending join code opens the joined chat first.
        String joinCode = Prefs.pendingJoinCode(this);
        // The code is cleared before the chat opens, so it is used once and a later sign-in does
        // not reopen the same chat.
        if (joinCode != null && !joinCode.isEmpty()) {
            Prefs.clearPendingJoinCode(this);
            JoinLink.openChatWithCode(this, joinCode, () -> {
                startActivity(new Intent(this, ChatsActivity.class));
                finish();
            });
            return;
        }
        startActivity(new Intent(this, ChatsActivity.class));
        finish();
    }
    /**
     * Back finishes the activity even during phone verification, dropping verificationId and
     * everything typed.
     */
    @Override public void onBackPressed() { finish(); }
}
