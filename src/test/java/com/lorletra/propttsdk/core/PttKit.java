package com.lorletra.propttsdk.core;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import com.lorletra.propttsdk.network.HttpResponseBlock;
import com.lorletra.propttsdk.network.NetworkController;
import com.lorletra.propttsdk.network.tcp.TCPClient;
import com.lorletra.propttsdk.utils.Util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/** For the tests behind login: recorded SDK callbacks, the login past the licence check, a second member. */
public final class PttKit {
    private PttKit() {}

    /** A listener of the SDK's event interface that records each call as {method name, arguments...}. */
    static <T> T recorder(Class<T> type, List<Object[]> log) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? proxy == a[0] : m.getName().equals("hashCode") ? 0 : type.getName();
            Object[] e = new Object[a == null ? 1 : a.length + 1];
            e[0] = m.getName();
            if (a != null) System.arraycopy(a, 0, e, 1, a.length);
            log.add(e);
            return null;
        }));
    }

    /** Waits (running the main looper, where HTTP replies land) for a recorded call and takes it out of the log. */
    static Object[] await(List<Object[]> log, String name, Predicate<Object[]> p) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            for (Object[] e : log) {
                if (e[0].equals(name) && p.test(e)) {
                    log.remove(e);
                    return e;
                }
            }
        }
        List<Object> seen = new ArrayList<>();
        for (Object[] e : log) seen.add(e[0]);
        throw new AssertionError("no " + name + "; seen " + seen);
    }

    /**
     * What PTTController's private connect does once getLicenseVaild() has let it on (it never does:
     * no key passes): keep the listener, the password and the auth key, then POST the provisioning
     * request (with AuthKey when one is given) to the SDK's provision server setting, answered by that
     * connect's own reply handler.
     */
    public static void provision(PTTController c, String provisionUri, String user, String password, String authKey, Object listener) throws Exception {
        set(c, "_pttClientDelegate", listener);
        set(c, "_sha512Password", Util.sha512(password));
        set(c, "_secondAuthKey", authKey);
        HttpResponseBlock reply = null;
        for (int i = 1; reply == null; i++) {
            Class<?> k = Class.forName(PTTController.class.getName() + "$" + i);
            if (HttpResponseBlock.class.isAssignableFrom(k) && k.getEnclosingMethod().getName().equals("connect")) {
                Constructor<?> ctor = k.getDeclaredConstructors()[0];
                ctor.setAccessible(true);
                reply = (HttpResponseBlock) ctor.newInstance(c);
            }
        }
        c.getNetworkController().setProvisionServerUri(provisionUri);
        c.getNetworkController().requestCommandByHTTP(false, "PROVISION_REQ",
                new JSONObject().put("UserID", user).put("Password", Util.sha512(password)).putOpt("AuthKey", authKey), reply);
    }

    static void set(Object o, String field, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** 16-bit little-endian PCM of a sine, from sample {@code from} on. */
    static byte[] tone(int hz, int rate, long from, int samples) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * (from + i) / rate));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    /** Sign changes in 16-bit little-endian PCM: twice the pitch times the duration for a clean tone. */
    static int crossings(byte[] pcm, int len) {
        int n = 0;
        for (int i = 2; i + 1 < len; i += 2) {
            if (((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) < 0) != ((short) ((pcm[i - 2] & 0xff) | pcm[i - 1] << 8) < 0)) n++;
        }
        return n;
    }

    /** The other member, speaking the protocol through the SDK's own NetworkController (PTTController is a singleton). */
    public static final class Peer {
        final List<Object[]> log = new CopyOnWriteArrayList<>();
        final NetworkController net;
        final String id;

        public Peer(Context context, String id) {
            this.id = id;
            net = new NetworkController(context);
            net.setDelegate(recorder(NetworkController.NetworkControllerDelegate.class, log));
        }

        /** Provisioning, control session, audio session and joining the channel, in the client's order. */
        public Peer login(String provisionUri, String password, int channelID) throws Exception {
            net.setProvisionServerUri(provisionUri);
            JSONObject p = http("PROVISION_REQ", new JSONObject().put("UserID", id).put("Password", Util.sha512(password)));
            net.serverSessionConnect(p.getString("IP"), p.getInt("Port"), false);
            await(log, "onServerSessionConnected", e -> true);
            net.requestCommandByTCP((byte) 17, new JSONObject().put("UserID", id).put("OTP", p.getString("OTP")));
            reply(0x21, 17);
            net.requestCommandByTCP((byte) 19, new JSONObject().put("Media", "A").put("Transport", "T"));
            JSONObject a = reply(0x21, 19);
            net.tcpMediaSessionConnect("A", a.getString("IP"), a.getInt("TCPPort"), false, "A", 60, null);
            await(log, "onTCPMediaSessionConnected", e -> true);
            net.requestCommandByTCPAudio((byte) 21, new JSONObject().put("UserID", id).put("M-OTP", a.getString("M-OTP")));
            reply(0x21, 21);
            net.requestCommandByTCP((byte) 26, new JSONObject().put("ChannelID", channelID));
            reply(0x51, 26);
            return this;
        }

        /** Joins the video channel of the next video share notice on the channel, as a viewer; the notice. */
        public JSONObject watch() throws Exception {
            JSONObject note = reply(0x51, 0x81);
            JSONObject where = http("RESOLVE_VIDEO_REQ", new JSONObject().put("IP", note.getString("IP")).put("Port", note.getInt("Port")));
            TCPClient vs = net.tcpMediaSessionConnect("VS", where.getString("IP"), where.getInt("Port"), false, note.getString("CMToken"), 10, null);
            await(log, "onTCPMediaSessionConnected", e -> "VS".equals(e[1]));
            net.requestCommandByTCPVideoShare(vs, (byte) 21, new JSONObject().put("UserID", id).put("M-OTP", note.getString("CMToken")).put("OTP", where.getString("OTP")));
            if (reply(0x21, 21).getInt("ChannelID") != note.getInt("VideoChannelID")) throw new AssertionError("joined another video channel");
            return note;
        }

        /** A provisioning-server request through the SDK's HTTP client; the 200 reply's body. */
        JSONObject http(String command, JSONObject body) throws Exception {
            net.requestCommandByHTTP(false, command, body, new HttpResponseBlock() {
                @Override
                public void onResponse(boolean isError, int code, String result, String url) {
                    log.add(new Object[] {"http", code, result});
                }
            });
            return new JSONObject((String) await(log, "http", e -> (int) e[1] == 200)[2]);
        }

        /** The next message of a type (0x21 response, 0x51 notification, 0x72 PTT, 0x92 video) and command, as its callback. */
        public Object[] message(int type, int command) throws InterruptedException {
            return await(log, "onPTTMessages", e -> (int) e[1] == (byte) type && (int) e[2] == (byte) command);
        }

        /** The JSON body of the next response or notification of a command. */
        public JSONObject reply(int type, int command) throws Exception {
            byte[] b = (byte[]) message(type, command)[4];
            return new JSONObject(b == null ? "{}" : new String(b, UTF_8));
        }
    }
}
