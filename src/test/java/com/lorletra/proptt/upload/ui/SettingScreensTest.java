package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.provision;
import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTPreferences;
import com.lorletra.proptt.upload.data.PTTRepository;
import com.lorletra.proptt.upload.service.PTTService;
import com.lorletra.propttsdk.core.PTTController;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PttServer;

/**
 * Each settings screen opened as the app opens it (the settings list's row → the intent it starts), one of its
 * choices made with a tap on its own list, and read back as a new start of the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Kept so a test can read the settings list again after the screen it opened (see the About
     * update test).
     */
    private SettingActivity settings;

    /**
     * Opens the settings list, taps the row, checks which screen its intent names, and starts that
     * screen with that same intent.
     */
    private <T extends Activity> T open(int row, Class<T> screen) {
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        row(settings, R.id.setting_list_view, row).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    private static View row(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // A new view from the adapter, not the one on screen, so it shows the state at the time of
        // the call.
        return list.getAdapter().getView(position, null, list);
    }

    /** A tap on a list row: the row view as the adapter draws it, handed to the list's item click. */
    static void tap(Activity screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // The list position is used as the item id too.
        list.performItemClick(row(screen, listId, position), position, position);
    }

    static PTTPreferences prefs() {
        return PTTPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A login through PTTService on the stand-in server whose provisioning answer carries the token (64 digits, one a
     * setting); it fills ProvisionTokenRepository, which the Connection and Video rows read.
     */
    private void loginWithProvisionToken(String token) throws Exception {
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").setProvisionToken(token).start();
        try {
            // No AuthKey, and a new service for each login.
            provision(server.getProvisionUri(), "u1", "pass1", null, Robolectric.buildService(PTTService.class).create().get());
            // Provisioning replies arrive later, so wait until the answer holding this token is
            // stored.
            until(() -> token.equals(PTTRepository.getInstance(RuntimeEnvironment.getApplication()).getProvisionResult().optString("ProvisionToken")));
        } finally {
            server.stop();
        }
    }

    /**
     * 64 digits. The Connection tests swap index 21: substring(0, 21) + "5" + substring(22) keeps
     * 64 digits and changes only that 1 to a 5.
     */
    private static final String TOKEN = "1111111111111111111111111111110011111111111111111111111111111100";

    /** What a new start reads: a new PTTPreferences on the same storage, loaded as IntroActivity loads it. */
    static PTTPreferences reloaded() throws Exception {
        Field context = PTTPreferences.class.getDeclaredField("context");
        context.setAccessible(true);
        Constructor<PTTPreferences> make = PTTPreferences.class.getDeclaredConstructor(Context.class);
        make.setAccessible(true);
        // A separate instance built on the singleton's context, so values come from storage and
        // not from the singleton's fields.
        PTTPreferences p = make.newInstance(context.get(prefs()));
        p.loadAllPreferences();
        return p;
    }

    @Test
    public void accountAutoLoginTurnsSaveIdOnAndSaveIdOffTurnsAutoLoginOff() throws Exception {
        // Start with both off so the taps below show the coupling and not a stored value.
        prefs().setIsSaveID(false);
        prefs().setIsAutoLogin(false);
        AccountActivity screen = open(0, AccountActivity.class);
        // Row 3, auto login. Turning it on turns save-ID on as well.
        tap(screen, R.id.my_account_list_view, 3);
        assertTrue(reloaded().isAutoLogin());
        assertTrue(reloaded().isSaveID());
        // Row 2, save ID. Turning it off turns auto login off as well.
        tap(screen, R.id.my_account_list_view, 2);
        assertFalse(reloaded().isSaveID());
        assertFalse(reloaded().isAutoLogin());
    }

    @Test
    public void accountLanguageIsPickedInLanguageActivity() {
        AccountActivity screen = open(0, AccountActivity.class);
        tap(screen, R.id.my_account_list_view, 4);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class, pick).setup().get();
        // Picking closes LanguageActivity after it saves the code.
        tap(language, R.id.language_list_view, 2); // "ja", third in assets/languageList.json
        assertTrue(language.isFinishing());
        assertEquals("ja", PTTRepository.getInstance(language).loadString(PTTRepository.KEY_USER_LANUAGE, ""));
        // Hands the picker's result back to the account screen, which then sets the language on
        // the current user.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(language).getResultIntent());
        assertEquals("ja", PTTRepository.getInstance(screen).getMine().getLanguage());
    }

    @Test
    public void accountLogoutEndsAutoLoginAndOpensTheLoginScreen() throws Exception {
        prefs().setIsAutoLogin(true);
        AccountActivity screen = open(0, AccountActivity.class);
        tap(screen, R.id.my_account_list_view, 6);
        // Confirms logout in the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_delete_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(reloaded().isAutoLogin());
        // Logout also clears the stored provisioning server address.
        assertEquals("", reloaded().getProvisionServerURI());
    }

    @Test
    public void generalVideoViewIsSaved() throws Exception {
        GeneralSettingActivity screen = open(1, GeneralSettingActivity.class);
        // The toggle flips whatever is stored, so the expected value is taken from the state
        // before the tap.
        boolean before = prefs().isUseVideoView();
        tap(screen, R.id.video_share_list_view, 0);
        assertEquals(!before, reloaded().isUseVideoView());
    }

    @Test
    public void bluetoothButtonTypeIsSavedAndHandedToTheClient() throws Exception {
        BluetoothSettingActivity screen = open(2, BluetoothSettingActivity.class);
        tap(screen, R.id.video_share_list_view, 8); // CODA wheel or click
        assertEquals(PTTPreferences.BluetoothButtonType.CODAWheelOrClick, reloaded().getBluetoothButtonType());
        // The client gets CODAWheelOrClick as the number 1.
        assertEquals(1, screen.client.getBluetoothButtonType());
    }

    @Test
    public void pttButtonVolumeUpAndItsUseWhileMediaPlaysAreSaved() throws Exception {
        PTTButtonSettingActivity screen = open(4, PTTButtonSettingActivity.class);
        tap(screen, R.id.video_share_list_view, 4); // volume up
        // Read after the volume-up tap but before row 8 is toggled.
        boolean before = prefs().isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton();
        tap(screen, R.id.video_share_list_view, 8);
        assertEquals(PTTPreferences.ExternalButtonType.VOLUME_UP, reloaded().getExternalButtonType());
        assertEquals(!before, reloaded().isUseLastPTTPlayButtonWhenMediaPlayingForCustomButton());
    }

    @Test
    public void videoShareAutoShareIsSaved() throws Exception {
        VideoShareSettingActivity screen = open(5, VideoShareSettingActivity.class);
        boolean before = prefs().isUseAutoVideoShare();
        tap(screen, R.id.video_share_list_view, 0);
        assertEquals(!before, reloaded().isUseAutoVideoShare());
    }

    @Test
    public void connectionUploadNetworkAndBandwidthLimitAreSavedAndTheLimitReachesTheController() throws Exception {
        loginWithProvisionToken(TOKEN);
        ConnectionSettingActivity screen = open(7, ConnectionSettingActivity.class);
        // With the default token, the bandwidth-limit row is enabled.
        assertTrue(row(screen, R.id.video_share_list_view, 8).isEnabled());
        tap(screen, R.id.video_share_list_view, 3); // WiFi/Ethernet
        tap(screen, R.id.video_share_list_view, 8); // 5 Mbps
        assertEquals(PTTPreferences.ConnectivityType.WiFiOrEthernet, reloaded().getConnectivityType());
        assertEquals(5f, reloaded().getUploadBandWidthLimitation(), 0f);
        // The limit is also pushed into the controller, not only saved.
        assertEquals(5f, PTTController.getInstance().getUploadBandWidthLimitation(), 0f);
    }

    @Test
    public void connectionOptionsAreDisabledWhenTheProvisionedUploadConnectivityIs5() throws Exception {
        loginWithProvisionToken(TOKEN.substring(0, 21) + "5" + TOKEN.substring(22));
        ConnectionSettingActivity screen = open(7, ConnectionSettingActivity.class);
        // Upload connectivity 5 in the token disables the bandwidth-limit row.
        assertFalse(row(screen, R.id.video_share_list_view, 8).isEnabled());
    }

    @Test
    public void cameraFileRotationIsSaved() throws Exception {
        CameraSettingActivity screen = open(8, CameraSettingActivity.class);
        tap(screen, R.id.video_share_list_view, 10); // out file rotation 90
        assertEquals(PTTPreferences.RotationType.Rotation90, reloaded().getFileRotationType());
    }

    @Test
    public void videoQualityIsSaved() throws Exception {
        loginWithProvisionToken(TOKEN);
        VideoSettingActivity screen = open(9, VideoSettingActivity.class);
        tap(screen, R.id.video_share_list_view, 2); // high
        assertEquals(PTTPreferences.VideoQuality.QUALITY_HIGH, reloaded().getVideoQuality());
    }

    @Test
    public void advancedLoggingSwitchesShowAndToggleTheirOwnSetting() throws Exception {
        AdvancedSettingActivity screen = open(10, AdvancedSettingActivity.class);
        boolean network = prefs().isNetworkLogging(), development = prefs().isDevelopmentLogging();
        tap(screen, R.id.other_setting_list_view, 6);
        assertEquals(!network, reloaded().isNetworkLogging());
        tap(screen, R.id.other_setting_list_view, 7);
        assertEquals(!development, reloaded().isDevelopmentLogging());
    }

    @Test
    public void otherSettingsOpen() { // its toggles: OtherSettingActivityTest
        // Two rows.
        assertEquals(2, ((ListView) open(11, OtherSettingActivity.class).findViewById(R.id.other_setting_list_view)).getCount());
    }

    @Test
    public void aboutShowsTheProvisionedLatestVersionAfterLogin() throws Exception {
        loginWithProvisionToken(TOKEN);
        View row = row(open(13, AboutProPTTActivity.class), R.id.about_proptt_list_view, 1);
        // The version carried in the provisioning answer.
        assertEquals("4.0.1", ((TextView) row.findViewById(R.id.latest_version_content)).getText().toString());
    }

    @Test
    public void aboutMarksAnUpdateOnlyWhenTheProvisionedLatestVersionIsNewer() throws Exception {
        PTTRepository repository = PTTRepository.getInstance(RuntimeEnvironment.getApplication());
        // The app's own version is 4.0.1. An equal version must hide both update marks and a newer
        // one must show them.
        for (String latest : new String[] {"4.0.1", "4.0.10"}) { // the app is 4.0.1
            repository.setProvisionResult(new JSONObject().put("LastAppVersion", latest));
            AboutProPTTActivity screen = open(13, AboutProPTTActivity.class);
            int shown = latest.equals("4.0.1") ? View.INVISIBLE : View.VISIBLE;
            // open() rebuilt settings in this iteration, so its row 13 reflects the provision
            // result just set.
            assertEquals(shown, row(settings, R.id.setting_list_view, 13).findViewById(R.id.img_new_notice).getVisibility());
            View row = row(screen, R.id.about_proptt_list_view, 1);
            assertEquals(latest, ((TextView) row.findViewById(R.id.latest_version_content)).getText().toString());
            assertEquals(shown, row.findViewById(R.id.img_update).getVisibility());
        }
    }
}
