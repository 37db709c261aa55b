package com.lorletra.propttsdk.core;

import static com.lorletra.propttsdk.core.PttKit.await;
import static com.lorletra.propttsdk.core.PttKit.provision;
import static com.lorletra.propttsdk.core.PttKit.recorder;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorletra.propttsdk.api.PTTClient;
import com.lorletra.propttsdk.events.PTTClientEvent;
import com.lorletra.propttsdk.utils.Util;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.PttServer;

/** Log in against the stand-in server: the licence refusal, then behind it a wrong password, profile, session, channels, a large photo. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneGetsProfileSessionAndChannels() throws Exception {
        PttServer server = new PttServer(dir.getRoot()).addUser("u1", "User 1", "pass1").addUser("u2", "User 2", "pass2")
                .addChannel(1, "Ch 1", "u1", "u2").addChannel(2, "Ch 2", "u2", "u1").addChannel(3, "Ch 3", "u2").start();
        try {
            PTTClient client = PTTClient.getInstance(RuntimeEnvironment.getApplication());
            List<Object[]> log = new CopyOnWriteArrayList<>();
            PTTClientEvent listener = recorder(PTTClientEvent.class, log);

            // the public connect stops at the licence check, at once, before any request
            PTTController.getInstance().connect(server.getProvisionUri(), false, "u1", Util.sha512("pass1"), "", "", 0, 0, 0, listener, "");
            assertTrue(log.stream().anyMatch(e -> e[0].equals("onDisconnected") && e[1].equals(4)));
            log.clear();

            provision(PTTController.getInstance(), server.getProvisionUri(), "u1", "wrong", null, listener);
            assertEquals(4, await(log, "onDisconnected", e -> true)[1]); // the server's 403
            assertTrue(log.stream().noneMatch(e -> e[0].equals("onProvisioned")));

            provision(PTTController.getInstance(), server.getProvisionUri(), "u1", "pass1", null, listener);
            JSONObject profile = new JSONObject((String) await(log, "onProvisioned", e -> true)[1]);
            assertEquals("u1", profile.getString("UserId"));
            assertEquals("User 1", profile.getString("UserName"));
            await(log, "onConnected", e -> true);
            await(log, "onSetup", e -> true);
            JSONArray list = new JSONObject((String) await(log, "onChannels", e -> e[1] != null)[1]).getJSONArray("Channel");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).getInt("ChannelID") + " " + URLDecoder.decode(list.getJSONObject(i).getString("ChannelName"), UTF_8));
            assertEquals(List.of("1 Ch 1", "2 Ch 2"), names);
            assertEquals("User 1", client.getAccountName());

            // a profile photo of more than two 65535-byte parts goes out in parts, and the session stays in step
            log.clear();
            assertTrue(PTTController.getInstance().updatePhoto("photo", 1, 200000, new byte[200000]) >= 0);
            PTTController.getInstance().getChannels();
            await(log, "onChannels", e -> e[1] != null);
        } finally {
            server.stop();
        }
    }
}
