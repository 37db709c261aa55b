package com.lorletra.proptt.upload.ui;

import static com.lorletra.proptt.upload.LoginKit.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.proptt.upload.R;
import com.lorletra.proptt.upload.data.PTTRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.PttServer;

/** Server settings: secure login off, direct input, and the address checked on <host>:8088. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingActivityTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anAnsweringServerIsAcceptedAndSavedASilentOneRefused() throws Exception {
        // Listens on 8088, the port the test button checks on the typed host.
        PttServer server = new PttServer(8088, 0, 0, 0, 0, dir.getRoot()).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            PTTRepository repository = PTTRepository.getInstance(app);
            ServerSettingActivity screen = Robolectric.buildActivity(ServerSettingActivity.class, new Intent(app, ServerSettingActivity.class)).setup().get();
            ListView list = screen.findViewById(R.id.server_setting_list_view);
            // Row 2 is the secure-login row. The two clicks (option layout, then login layout)
            // leave SSL off, as asserted next.
            View secure = list.getAdapter().getView(2, null, list);
            secure.findViewById(R.id.login_option_layout).performClick();
            secure.findViewById(R.id.login_layout).performClick();
            assertFalse(repository.isUseSSL());
            list.performItemClick(null, 1, 1); // direct input
            // Fetched after the direct-input click so the row is drawn with direct input chosen.
            View direct = list.getAdapter().getView(1, null, list);

            ((TextView) direct.findViewById(R.id.server_adress_input)).setText("127.0.0.2"); // nothing listens there
            direct.findViewById(R.id.server_setting_test).performClick();
            // A refused address shows the failure dialog and saves nothing; the automatic server
            // setting stays on.
            Dialog refused = until(() -> ShadowDialog.getLatestDialog());
            assertEquals(app.getString(R.string.ServerConnectionFailMessage), text(refused, R.id.fail_to_check_id2));
            assertTrue(repository.loadBool("KEY_SERVER_SETTING_AUTO", false));

            ((TextView) direct.findViewById(R.id.server_adress_input)).setText("127.0.0.1");
            direct.findViewById(R.id.server_setting_test).performClick();
            // getLatestDialog keeps returning the refused dialog until a new one opens, so wait
            // for a different instance.
            Dialog accepted = until(() -> ShadowDialog.getLatestDialog() != refused ? ShadowDialog.getLatestDialog() : null);
            assertEquals(app.getString(R.string.ServerConnectSuccess), text(accepted, R.id.fail_to_check_id));
            assertEquals("127.0.0.1", repository.loadString("KEY_DIRECT_INPUT_SERVER_ADDRESS", ""));
            // Only an accepted address is saved, and saving it turns the automatic server setting
            // off.
            assertFalse(repository.loadBool("KEY_SERVER_SETTING_AUTO", true));

            ((TextView) direct.findViewById(R.id.server_adress_input)).setText("http://127.0.0.1"); // with its scheme
            direct.findViewById(R.id.server_setting_test).performClick();
            Dialog withScheme = until(() -> ShadowDialog.getLatestDialog() != accepted ? ShadowDialog.getLatestDialog() : null);
            assertEquals(app.getString(R.string.ServerConnectSuccess), text(withScheme, R.id.fail_to_check_id));
        } finally {
            server.stop();
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
