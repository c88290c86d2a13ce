/*
 * Drives the account flow end to end under Robolectric. Each test launches SignUpActivity, types
 * into its fields and presses its buttons. It then checks the toasts, the fragment in the
 * container, the saved preferences and the users held by the backend object. Answers from the
 * backend are awaited with waitFor conditions, and permissions, connectivity and backend failures
 * are set through shadows and the base class.
 */
package com.example.bdm_1.touchitappstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bdm_1.touchitappstore.constants.Constants;
import com.example.bdm_1.touchitappstore.fragments.ConfirmOtpFragment;
import com.example.bdm_1.touchitappstore.fragments.ResetPasswordFragment;
import com.example.bdm_1.touchitappstore.fragments.SignInFragment;
import com.example.bdm_1.touchitappstore.utils.PreferenceHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storebackend.StoreBackend;

public class AccountJobsTest extends StoreTestCase {

    /**
     * The fragment now in the launcher's container, meaning the account screen that is showing.
     */
    private static Fragment shown(SignUpActivity launcher) {
        return launcher.getSupportFragmentManager().findFragmentById(R.id.signUpMainContainerFL);
    }

    /**
     * The null default makes a key that was never written, or was cleared, read as null, as the
     * logout test expects.
     */
    private static String pref(String key) {
        return PreferenceHelper.getString(key, null);
    }

    /**
     * Types all five fields every time and then presses create, so each call in the warnings test
     * differs from a valid form by one value.
     */
    private static void fillSignUp(SignUpActivity launcher, String name, String school, String email,
                                   String password, String confirm) {
        type(launcher, R.id.usernameET, name);
        type(launcher, R.id.schoolNameET, school);
        type(launcher, R.id.emailET, email);
        type(launcher, R.id.passwordET, password);
        type(launcher, R.id.confirmPasswordET, confirm);
        click(launcher, R.id.createButtonCARD);
    }

    @Test
    public void startShowsSignInScreenThenTheStoreOnceSignedIn() {
        SignUpActivity launcher = launch().get();
        // A fresh start with no saved flag lands on sign-in.
        assertTrue(shown(launcher) instanceof SignInFragment);
        assertTrue(launcher.findViewById(R.id.loginButtonCARD).isShown());

        signIn("asha@school.example", "asha1234");
        // A saved signed-in flag makes the next launch finish itself at once and move on to
        // MainActivity.
        SignUpActivity again = launch().get();
        assertTrue(again.isFinishing());
        follow(again, MainActivity.class);
    }

    /** Signs up through the launcher, allowing the phone state permission when asked. */
    private SignUpActivity signUp() {
        SignUpActivity launcher = launch().get();
        click(launcher, R.id.signUpButtonCARD);
        fillSignUp(launcher, "Dana Fox", "Oak School", "dana@school.example", "secret1", "secret1");
        // Checked before the permission is allowed: nothing is registered while the phone state
        // request is pending.
        assertEquals(0, backend.users.values().stream().filter(u -> u.name.equals("Dana Fox")).count());
        allowPermission(launcher);
        // The saved signed-in flag marks the end of the sign-up round trip.
        waitFor("sign-up", () -> PreferenceHelper.getBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, false));
        return launcher;
    }

    @Test
    public void signUpAsksPhoneStateThenRegistersAndOpensTheStore() {
        SignUpActivity launcher = signUp();

        StoreBackend.User user = backend.byEmail("dana@school.example");
        // The school name typed at sign-up is stored in the backend's address field.
        assertEquals("Oak School", user.address);
        // The id saved locally is the one the backend gave.
        assertEquals(user.id, pref(Constants.APP_PREFERENCE_KEY_USER_ID));
        assertEquals("Dana Fox", pref(Constants.APP_PREFERENCE_KEY_USER_NAME));
        assertEquals("dana@school.example", pref(Constants.APP_PREFERENCE_KEY_USER_EMAIL));
        assertEquals("Oak School", pref(Constants.APP_PREFERENCE_KEY_USER_SCHOOL_NAME));
        MainActivity main = follow(launcher, MainActivity.class);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        assertEquals("Dana Fox", ((TextView) nav.getHeaderView(0).findViewById(R.id.usernameTXT)).getText().toString());

        // The same e-mail again: the stand-in's refusal, and no store screen
        PreferenceHelper.clearPreference();
        SignUpActivity second = launch().get();
        click(second, R.id.signUpButtonCARD);
        fillSignUp(second, "Dana Two", "Elm School", "dana@school.example", "x", "x");
        waitFor("refusal", () -> "This e-mail is already registered".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(second.isFinishing());
        assertFalse(PreferenceHelper.getBoolean(Constants.APP_PREFERENCE_KEY_IS_USER_LOGGED_IN, false));
    }

    @Test
    public void signInWithTheRightPairOnly() {
        SignUpActivity launcher = launch().get();
        // Granted up front, so sign-in goes straight to the backend without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        type(launcher, R.id.emailET, "ben@school.example");
        type(launcher, R.id.passwordET, "wrong");
        click(launcher, R.id.loginButtonCARD);
        waitFor("refusal", () -> "Wrong e-mail or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // A refused sign-in keeps the user on the same screen.
        assertTrue(shown(launcher) instanceof SignInFragment);
        assertFalse(launcher.isFinishing());

        signIn("ben@school.example", "ben12345");
        assertEquals("Ben Ode", pref(Constants.APP_PREFERENCE_KEY_USER_NAME));
        // The saved id is whatever the backend returns for that account, here "2".
        assertEquals("2", pref(Constants.APP_PREFERENCE_KEY_USER_ID));
    }

    /** A screen turned while signing in, or an error page for an answer: the dialog closes and nothing fails. */
    @Test
    public void signInSurvivesATurnedScreenAndAnErrorPage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        ActivityController<SignUpActivity> controller = launch();
        type(controller.get(), R.id.emailET, "asha@school.example");
        type(controller.get(), R.id.passwordET, "asha1234");
        // The dialog from before the click, so that a new one can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        // The stand-in answers while it holds its own lock, so holding it keeps the answer back
        synchronized (backend) {
            click(controller.get(), R.id.loginButtonCARD);
            waitFor("dialog", () -> ShadowDialog.getLatestDialog() != before);
            // The activity is recreated while the answer is held back, so the answer arrives after
            // the instance that sent the request is gone.
            controller.recreate();
        }
        // Once the lock is released the answer is delivered, and the shared progress dialog must
        // end up closed.
        waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        SignUpActivity turned = controller.get();
        // After recreation, sign-in comes back through the FragmentManager rather than being added
        // afresh.
        assertTrue(shown(turned) instanceof SignInFragment);

        // From here the backend answers with a 502 page instead of data.
        breakBackend(502, BAD_GATEWAY);
        type(turned, R.id.emailET, "asha@school.example");
        type(turned, R.id.passwordET, "asha1234");
        waitForItsDialogToClose(() -> click(turned, R.id.loginButtonCARD));
        // An answer that is not data ends in the generic server error toast.
        assertEquals(turned.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(turned.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        SignUpActivity launcher = launch().get();
        click(launcher, R.id.forgetPasswordTXT);
        type(launcher, R.id.emailET, "chen@school.example");
        click(launcher, R.id.requestOtpButtonCARD);
        waitFor("code screen", () -> shown(launcher) instanceof ConfirmOtpFragment);
        StoreBackend.User chen = backend.byEmail("chen@school.example");

        // Picks a code sure to differ from the one issued: "000001" if the real code is "000000",
        // otherwise "000000".
        type(launcher, R.id.otpET, chen.otp.equals("000000") ? "000001" : "000000");
        click(launcher, R.id.verifyButtonCARD);
        waitFor("refusal", () -> "The code is not right".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(shown(launcher) instanceof ConfirmOtpFragment);

        // Kept to show that resending replaces the code.
        String first = chen.otp;
        click(launcher, R.id.resendOtpTXT);
        waitFor("new code", () -> !first.equals(chen.otp));
        type(launcher, R.id.otpET, chen.otp);
        click(launcher, R.id.verifyButtonCARD);
        waitFor("reset screen", () -> shown(launcher) instanceof ResetPasswordFragment);

        type(launcher, R.id.newPasswordET, "newchen1");
        type(launcher, R.id.confirmNewPasswordET, "newchen1");
        click(launcher, R.id.resetButtonCARD);
        waitFor("sign-in screen", () -> shown(launcher) instanceof SignInFragment);
        // The reset has written the new password to the backend account.
        assertEquals("newchen1", chen.password);

        type(launcher, R.id.emailET, "chen@school.example");
        // The old password is refused after the reset.
        type(launcher, R.id.passwordET, "chen1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        click(launcher, R.id.loginButtonCARD);
        waitFor("refusal", () -> "Wrong e-mail or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        signIn("chen@school.example", "newchen1");
    }

    @Test
    public void profileIsEditedAndSaved() {
        MainActivity main = follow(signUp(), MainActivity.class);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Tapping the user name in the drawer header opens the profile screen.
        assertTrue(nav.getHeaderView(0).findViewById(R.id.usernameTXT).performClick());
        UserDetailsActivity details = follow(main, UserDetailsActivity.class);
        EditText name = (EditText) details.findViewById(R.id.usernameET);
        EditText school = (EditText) details.findViewById(R.id.schoolNameET);
        assertEquals("Dana Fox", name.getText().toString());
        assertEquals("dana@school.example", ((EditText) details.findViewById(R.id.emailET)).getText().toString());
        assertEquals("Oak School", school.getText().toString());
        // Fields start read-only. The same action_edit item first enables them and later saves.
        assertFalse(name.isEnabled());

        shadowOf(details).clickMenuItem(R.id.action_edit);
        assertTrue(name.isEnabled());
        assertTrue(details.findViewById(R.id.changePasswordLL).isShown());
        // A single space counts as an empty name.
        name.setText(" ");
        shadowOf(details).clickMenuItem(R.id.action_edit);
        assertEquals(details.getString(R.string.warning_username_not_empty), ShadowToast.getTextOfLatestToast());
        name.setText("Dana Fox-Lee");
        school.setText("");
        shadowOf(details).clickMenuItem(R.id.action_edit);
        assertEquals(details.getString(R.string.warning_school_name_not_empty), ShadowToast.getTextOfLatestToast());
        StoreBackend.User dana = backend.byEmail("dana@school.example");
        // The refused saves sent nothing, so the backend name is unchanged.
        assertEquals("Dana Fox", dana.name);
        school.setText("Valley School");
        type(details, R.id.passwordET, "newdana1");
        type(details, R.id.confirmPasswordET, "newdana2");
        shadowOf(details).clickMenuItem(R.id.action_edit);
        assertEquals(details.getString(R.string.warning_password_no_match), ShadowToast.getTextOfLatestToast());
        type(details, R.id.confirmPasswordET, "newdana1");
        shadowOf(details).clickMenuItem(R.id.action_edit);
        // The fields turn read-only again only once the save has gone through.
        waitFor("saved", () -> !name.isEnabled());

        assertEquals("newdana1", dana.password);
        assertEquals("Dana Fox-Lee", dana.name);
        assertEquals("Valley School", dana.address);
        // A successful save also updates the locally saved name and school.
        assertEquals("Dana Fox-Lee", pref(Constants.APP_PREFERENCE_KEY_USER_NAME));
        assertEquals("Valley School", pref(Constants.APP_PREFERENCE_KEY_USER_SCHOOL_NAME));
        assertFalse(school.isEnabled());
    }

    @Test
    public void logoutClearsPreferencesAndClosesTheStore() {
        MainActivity main = signIn("asha@school.example", "asha1234");
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        // Logging out from the drawer menu finishes the store screen and clears the preferences.
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_logout, 0));
        assertTrue(main.isFinishing());
        assertNull(pref(Constants.APP_PREFERENCE_KEY_USER_ID));
        // With the flag gone, the next launch shows sign-in again.
        assertTrue(shown(launch().get()) instanceof SignInFragment);
    }

    /** Each account screen's own checks: the warning shows and nothing reaches the stand-in. */
    @Test
    public void harmlessMistakesShowTheirWarningAndSendNothing() {
        SignUpActivity launcher = launch().get();
        // The user count before the attempts, compared at the end to show that no sign-up got
        // through.
        int users = backend.users.size();
        click(launcher, R.id.signUpButtonCARD);
        // Each fillSignUp below breaks one field in turn: a blank name, an empty school, a bad
        // e-mail, an empty password, then a confirmation that does not match.
        fillSignUp(launcher, " ", "Oak", "e@school.example", "a", "a");
        assertEquals(launcher.getString(R.string.warning_user_name), ShadowToast.getTextOfLatestToast());
        fillSignUp(launcher, "Eve", "", "e@school.example", "a", "a");
        assertEquals(launcher.getString(R.string.warning_school_name), ShadowToast.getTextOfLatestToast());
        fillSignUp(launcher, "Eve", "Oak", "not-an-email", "a", "a");
        assertEquals(launcher.getString(R.string.warning_email), ShadowToast.getTextOfLatestToast());
        fillSignUp(launcher, "Eve", "Oak", "e@school.example", "", "");
        assertEquals(launcher.getString(R.string.warning_password), ShadowToast.getTextOfLatestToast());
        fillSignUp(launcher, "Eve", "Oak", "e@school.example", "a", "b");
        assertEquals(launcher.getString(R.string.warning_password_no_match), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network makes even a valid form stop at the connectivity check.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        fillSignUp(launcher, "Eve", "Oak", "e@school.example", "a", "a");
        assertEquals(launcher.getString(R.string.warning_no_internet), ShadowToast.getTextOfLatestToast());
        click(launcher, R.id.signInButtonCARD);
        type(launcher, R.id.emailET, "asha@school.example");
        type(launcher, R.id.passwordET, "asha1234");
        click(launcher, R.id.loginButtonCARD);
        // Sign-in is stopped by the same check.
        assertEquals(launcher.getString(R.string.warning_no_internet), ShadowToast.getTextOfLatestToast());

        click(launcher, R.id.forgetPasswordTXT);
        type(launcher, R.id.emailET, "asha@");
        click(launcher, R.id.requestOtpButtonCARD);
        assertEquals(launcher.getString(R.string.warning_email), ShadowToast.getTextOfLatestToast());
        launcher.getSupportFragmentManager().beginTransaction()
                .replace(R.id.signUpMainContainerFL, new ConfirmOtpFragment()).commitNow();
        // Only spaces count as no code.
        type(launcher, R.id.otpET, "  ");
        click(launcher, R.id.verifyButtonCARD);
        assertEquals(launcher.getString(R.string.warning_otp), ShadowToast.getTextOfLatestToast());
        launcher.getSupportFragmentManager().beginTransaction()
                .replace(R.id.signUpMainContainerFL, new ResetPasswordFragment()).commitNow();
        type(launcher, R.id.newPasswordET, "abc");
        type(launcher, R.id.confirmNewPasswordET, "abd");
        click(launcher, R.id.resetButtonCARD);
        assertEquals(launcher.getString(R.string.warning_password_no_match), ShadowToast.getTextOfLatestToast());

        // Runs whatever is queued on the main thread, so any request that slipped through would
        // show before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(users, backend.users.size());
        // No reset code was issued for user "1".
        assertNull(backend.users.get("1").otp);
        // No form got as far as asking for a permission.
        assertNull(shadowOf(launcher).getLastRequestedPermission());
    }
}
