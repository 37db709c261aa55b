package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.ui.SettingScreensTest.prefs;
import static com.lorletra.proptt.upload.ui.SettingScreensTest.reloaded;
import static com.lorletra.proptt.upload.ui.SettingScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences.LockPasswordType;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.propttsdk.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The PTT option lock password, from the general settings' lock row: confirm, set a user password, switch back. */
@RunWith(RobolectricTestRunner.class)
public class LockPasswordTest {

    @Before
    public void accountPassword() {
        // The confirmation screens compare the entry against this SHA-512 hash, so "acct-pw" is
        // the right account password in every test.
        PTTRepository.getInstance(RuntimeEnvironment.getApplication()).getMine().setSha512Password(Util.sha512("acct-pw"));
    }

    /** The general settings' lock row: the confirmation while the lock is on, else the lock settings. */
    private static <T extends Activity> T fromGeneralSettings(Class<T> screen) {
        GeneralSettingActivity general = Robolectric.buildActivity(GeneralSettingActivity.class).setup().get();
        // Row 2 is the lock row; the lock's stored state decides which screen opens.
        tap(general, R.id.video_share_list_view, 2);
        return started(general, screen);
    }

    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        // Reading the started intent consumes it, and the screen is built from that same intent so
        // it gets its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Enters a password on a confirmation screen; the refusal it shows, or null. */
    private static String verify(Activity screen, String password) {
        ((TextView) screen.findViewById(R.id.confirm_pass_word)).setText(password);
        // The result comes from the dialog, because the screen shows its refusal there.
        screen.findViewById(R.id.btn_verification).performClick();
        return refusal();
    }

    private static String refusal() {
        // The latest dialog may be left over from an earlier step, so a hidden one counts as no
        // refusal.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(R.id.fail_to_check_id);
        return text == null ? null : text.getText().toString();
    }

    /** The OK of RootActivity's one-button dialog, which is shown from the main looper. */
    private static void confirmDialog() {
        // The dialog is posted to the main looper, so the looper must run before the dialog can be
        // found.
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
    }

    @Test
    public void confirmationRefusesAWrongAccountPasswordAndOpensTheLockSettingsForTheRightOne() {
        prefs().setPTTOptionLock(true);
        prefs().setLockPasswordType(LockPasswordType.ACCOUNT_PASSWORD);
        PTTOptionLockConfirmationActivity confirm = fromGeneralSettings(PTTOptionLockConfirmationActivity.class);
        assertEquals(confirm.getString(R.string.CurrentPasswordWrong), verify(confirm, "wrong"));
        // After a wrong password the screen stays open for another try.
        assertFalse(confirm.isFinishing());
        verify(confirm, "acct-pw");
        assertTrue(confirm.isFinishing());
        started(confirm, PTTOptionLockActivity.class);
    }

    @Test
    public void aNewLockPasswordIsRefusedUnlessConfirmedAndIsStoredAsItsHash() throws Exception {
        // With the lock off, the lock row opens the lock settings directly, without a
        // confirmation.
        prefs().setPTTOptionLock(false);
        prefs().setLockPasswordType(LockPasswordType.ACCOUNT_PASSWORD);
        PTTOptionLockActivity lock = fromGeneralSettings(PTTOptionLockActivity.class);
        tap(lock, R.id.push_to_talk_option_lock_list_View, 0);
        confirmDialog();
        // The lock only turns on once the dialog has been confirmed.
        assertTrue(reloaded().isPTTOptionLock());

        tap(lock, R.id.push_to_talk_option_lock_list_View, 3); // the user setting password
        ChangeLockAccountPasswordActivity change = started(lock, ChangeLockAccountPasswordActivity.class);
        ((TextView) change.findViewById(R.id.new_pw)).setText("1234");
        ((TextView) change.findViewById(R.id.confirm_pw)).setText("1243");
        // "1243" swaps two digits of "1234", so the two fields differ.
        change.findViewById(R.id.btn_pw_change).performClick();
        assertEquals(change.getString(R.string.PasswordNotMatched), refusal());
        // A refused change must leave the stored type as it was.
        assertEquals(LockPasswordType.ACCOUNT_PASSWORD, reloaded().getLockPasswordType());

        ((TextView) change.findViewById(R.id.confirm_pw)).setText("1234");
        change.findViewById(R.id.btn_pw_change).performClick();
        confirmDialog();
        // Only the hash is stored, never the typed password.
        assertEquals(Util.sha512("1234"), reloaded().getUserSettingPassword());
        assertEquals(LockPasswordType.USER_SETTING_PASSWORD, reloaded().getLockPasswordType());
        // RESULT_OK tells the lock settings that the change was made.
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
    }

    @Test
    public void aNewPasswordEditedAfterAMatchingConfirmationIsRefusedUntilItMatchesAgain() throws Exception {
        prefs().setLockPasswordType(LockPasswordType.ACCOUNT_PASSWORD);
        ChangeLockAccountPasswordActivity change = Robolectric.buildActivity(ChangeLockAccountPasswordActivity.class).setup().get();
        TextView newPassword = change.findViewById(R.id.new_pw);
        newPassword.setText("4417");
        ((TextView) change.findViewById(R.id.confirm_pw)).setText("4417");
        newPassword.setText("4471");
        // The two fields are compared when the button is pressed; the earlier matching state does
        // not count.
        change.findViewById(R.id.btn_pw_change).performClick();
        assertEquals(change.getString(R.string.PasswordNotMatched), refusal());
        assertEquals(LockPasswordType.ACCOUNT_PASSWORD, reloaded().getLockPasswordType());

        newPassword.setText("4417");
        change.findViewById(R.id.btn_pw_change).performClick();
        confirmDialog();
        assertEquals(Util.sha512("4417"), reloaded().getUserSettingPassword());
    }

    @Test
    public void theUserPasswordIsAcceptedInsteadOfTheAccountOneAndAskedForToSwitchBack() throws Exception {
        prefs().setPTTOptionLock(true);
        // The user password is stored as a hash, just as the change screen stores it.
        prefs().setUserSettingPassword(Util.sha512("1234"));
        prefs().setLockPasswordType(LockPasswordType.USER_SETTING_PASSWORD);
        PTTOptionLockConfirmationActivity confirm = fromGeneralSettings(PTTOptionLockConfirmationActivity.class);
        // While the type is the user password, the account password is refused.
        assertEquals(confirm.getString(R.string.CurrentPasswordWrong), verify(confirm, "acct-pw"));
        verify(confirm, "1234");
        PTTOptionLockActivity lock = started(confirm, PTTOptionLockActivity.class);

        tap(lock, R.id.push_to_talk_option_lock_list_View, 2); // back to the account password
        ChangeLockUserPasswordActivity check = started(lock, ChangeLockUserPasswordActivity.class);
        // Switching back requires the current user password; a wrong one leaves the type
        // unchanged.
        assertEquals(check.getString(R.string.CurrentPasswordWrong), verify(check, "0000"));
        assertEquals(LockPasswordType.USER_SETTING_PASSWORD, reloaded().getLockPasswordType());
        verify(check, "1234");
        confirmDialog();
        assertEquals(LockPasswordType.ACCOUNT_PASSWORD, reloaded().getLockPasswordType());
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
    }
}
