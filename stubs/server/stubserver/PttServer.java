/*
 * Stand-in for the PTT server that the SDK (com.lorletra.propttsdk) talks to; the real server
 * cannot be had here. It covers the provisioning HTTP server (/pv/...), the TCP control server,
 * the audio/video media relay and the video-share / file-share / upload server, speaking the wire
 * protocol as the SDK implements it (NetworkController, TCPClient, HTTPAsyncTask, PTTController,
 * CoreFileChannel, CoreUploadChannel, CoreVideoChannel). Users, channels, floors, video channels
 * and uploads are held in memory; uploads are stored as files in a folder the caller gives.
 * Plain JDK only; listens on 127.0.0.1; TCP only (answers SETUP with Transport "T"), no TLS.
 *
 * Frames (big-endian): request  [0x11,0,len][cmd,0,seq]+JSON, response [0x21,0,len][cmd,status,seq]+JSON
 * (status 0x46 = failure with ResponseCode), notification [0x51,0,len][cmd,0,0,0]+JSON; len counts
 * everything after the first 4 bytes. Binary: PTT_BIN 0x72, CODEC2_BIN 0x74, VIDEO_BIN 0x92, BULK_BIN 0xC2.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.UTF_8;

public class PttServer {
    public static final String IP = "127.0.0.1";
    static final int REQ = 0x11, REQ_MULTI = 0x19, RES = 0x21, NOT = 0x51, FAIL = 0x46;
    static final int PTT_BIN = 0x72, CODEC2_BIN = 0x74, VIDEO_BIN = 0x92, BULK_BIN = 0xC2, KEEP_ALIVE = 0x92;
    static final int CHUNK = 65488; // largest BULK_BIN payload the SDK sends

    static final class User {
        final String id, name, password;
        final int dbId;
        String authKey, otp;

        User(String id, String name, String password, int dbId) {
            this.id = id; this.name = name; this.password = password; this.dbId = dbId;
        }
    }

    static final class Channel {
        final int id;
        final String name, owner;
        final List<String> members;
        final Set<String> joined = new LinkedHashSet<>();
        final Map<Integer, Map<String, Object>> floors = new HashMap<>(); // LockIndex -> LOCK notification

        Channel(int id, String name, List<String> members) {
            this.id = id; this.name = name; this.members = members;
            this.owner = members.isEmpty() ? "" : members.get(0);
        }
    }

    /** A getVideoServer allocation: kind 'V' video share, 'F' file share, 'U' upload. */
    static final class Alloc {
        final String user, token;
        final char kind;
        int fileId;
        File file;
        OutputStream data;

        Alloc(String user, char kind, String token) {
            this.user = user; this.kind = kind; this.token = token;
        }
    }

    static final class VideoChannel {
        final int id, codec;
        final String token;
        final Session sharer;
        final List<Session> viewers = new ArrayList<>();

        VideoChannel(int id, String token, int codec, Session sharer) {
            this.id = id; this.token = token; this.codec = codec; this.sharer = sharer;
        }
    }

    /** One TCP connection; port is 'C' control, 'A' audio, 'V' video, 'S' video/file/upload server. */
    final class Session implements Runnable {
        final Socket sock;
        final char port;
        final OutputStream out;
        String user, aToken, vToken;
        Session control, a, v;
        Alloc alloc;
        VideoChannel video;
        boolean streamed;

        Session(Socket sock, char port) throws IOException {
            this.sock = sock; this.port = port; this.out = sock.getOutputStream();
        }

        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(sock.getInputStream()))) {
                byte[] h = new byte[4];
                while (true) {
                    in.readFully(h);
                    int type = h[0] & 0xFF;
                    byte[] p = new byte[(h[2] & 0xFF) << 8 | (h[3] & 0xFF)];
                    in.readFully(p);
                    if (type == REQ_MULTI && p.length == 0) { // multipart request (photo): skip the chunks
                        p = new byte[4];
                        in.readFully(p);
                        for (byte[] c = new byte[4]; ; ) {
                            in.readFully(c);
                            int n = (c[2] & 0xFF) << 8 | (c[3] & 0xFF);
                            if (n == 0) break;
                            in.skipNBytes(n);
                        }
                        type = REQ;
                    }
                    synchronized (PttServer.this) {
                        onFrame(this, type, h, p);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // connection closed or broken frame
            } finally {
                close();
                synchronized (PttServer.this) {
                    drop(this);
                }
            }
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final int[] requestedPorts;
    private final File uploadDir;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Channel> channels = new TreeMap<>();
    private final Map<String, Session> online = new HashMap<>();     // user -> control session
    private final Map<String, Alloc> allocs = new HashMap<>();       // SMToken -> allocation
    private final Map<Integer, Alloc> files = new HashMap<>();       // file channel id -> upload
    private final Map<Integer, VideoChannel> videos = new HashMap<>();
    private final Set<String> streamOtps = new HashSet<>();          // OTPs from getVideoServer / resolveVideoServer
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final int changeBase = (int) (System.currentTimeMillis() / 1000 % 1000000000);
    private final int keepAliveSeconds = 5;
    private int changes, nextStreamId = 1;
    private volatile File lastStoredFile;
    private String provisionToken = "1111111111111111111111111111110011111111111111111111111111111100";
    private HttpServer http;
    private final ServerSocket[] listeners = new ServerSocket[4];
    private ScheduledExecutorService timer;

    /** Ports may be 0 for free ports (see the getters once started). */
    public PttServer(int httpPort, int controlPort, int audioPort, int videoPort, int streamPort, File uploadDir) {
        this.requestedPorts = new int[] {httpPort, controlPort, audioPort, videoPort, streamPort};
        this.uploadDir = uploadDir;
    }

    public PttServer(File uploadDir) {
        this(0, 0, 0, 0, 0, uploadDir);
    }

    public synchronized PttServer addUser(String id, String name, String plainPassword) {
        users.put(id, new User(id, name, plainPassword, users.size() + 1));
        changes++;
        return this;
    }

    /** The user must then send this key as AuthKey (second factor); it also logs in a device user. */
    public synchronized PttServer setAuthKey(String userId, String key) {
        users.get(userId).authKey = key;
        return this;
    }

    /** The first member is the owner. */
    public synchronized PttServer addChannel(int id, String name, String... memberIds) {
        channels.put(id, new Channel(id, name, new ArrayList<>(Arrays.asList(memberIds))));
        changes++;
        return this;
    }

    /** The ProvisionToken of the provisioning answer: 64 digits, one a setting (the app's ProvisionTokenRepository). */
    public synchronized PttServer setProvisionToken(String token) {
        provisionToken = token;
        return this;
    }

    public synchronized PttServer start() throws IOException {
        uploadDir.mkdirs();
        http = HttpServer.create(new InetSocketAddress(IP, requestedPorts[0]), 0);
        http.createContext("/pv/", this::onHttp);
        http.start();
        for (int i = 0; i < 4; i++) {
            ServerSocket ss = new ServerSocket(requestedPorts[i + 1], 50, InetAddress.getByName(IP));
            listeners[i] = ss;
            char kind = "CAVS".charAt(i);
            daemon(() -> accept(ss, kind), "ptt-accept-" + kind);
        }
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ptt-keepalive");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> {
            for (Session s : sessions) frame(s, NOT, KEEP_ALIVE, 0, 0, null);
        }, keepAliveSeconds, keepAliveSeconds, TimeUnit.SECONDS);
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        for (ServerSocket ss : listeners) {
            try {
                if (ss != null) ss.close();
            } catch (IOException ignored) {
            }
        }
        for (Session s : sessions) s.close();
        if (timer != null) timer.shutdownNow();
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getControlPort() { return listeners[0].getLocalPort(); }
    public int getAudioPort() { return listeners[1].getLocalPort(); }
    public int getVideoPort() { return listeners[2].getLocalPort(); }
    public int getStreamPort() { return listeners[3].getLocalPort(); }
    /** The provision server URI to give the SDK. */
    public String getProvisionUri() { return "http://" + IP + ":" + getHttpPort(); }
    public File getUploadDir() { return uploadDir; }
    /** The last upload (file share or upload-only) received completely, or null. */
    public File getLastStoredFile() { return lastStoredFile; }

    /* ---------------------------------------------------------------- HTTP provisioning */

    private void onHttp(HttpExchange ex) throws IOException {
        Map<String, Object> res = new LinkedHashMap<>();
        int status;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), UTF_8);
            Map<String, Object> q = body.isBlank() ? new LinkedHashMap<>() : Json.obj(body);
            synchronized (this) {
                status = provision(ex.getRequestURI().getPath(), q, res);
            }
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] b = status == 200 || status == 412 ? Json.write(res).getBytes(UTF_8) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
        ex.close();
    }

    private int provision(String path, Map<String, Object> q, Map<String, Object> res) {
        boolean device = path.endsWith("DeviceUser");
        switch (path) {
            case "/pv/provisionUser":
            case "/pv/provisionDeviceUser": {
                User u = login(q, device);
                if (u == null) return 403; // SDK: onDisconnected(4)
                String key = str(q, "AuthKey").split(",")[0];
                if (u.authKey != null && !u.authKey.equals(key)) { // SDK: onDisconnected(7), SessionKey read from the body
                    res.put("SessionKey", key.isEmpty() ? "required" : "failure");
                    return 412;
                }
                u.otp = token();
                res.putAll(map("UserID", u.id, "UserName", u.name, "UserDBID", u.dbId, "IP", IP, "Port", getControlPort(),
                        "UseSSL", false, "OTP", u.otp, "NationCode", q.containsKey("Nation") ? str(q, "Nation") : "US",
                        "ServerVersion", "4.1.0", "LastAppVersion", "4.0.1", "ProvisionToken", provisionToken));
                if (u.authKey != null) res.put("SessionKey", u.authKey);
                return 200;
            }
            case "/pv/getVideoServer":
            case "/pv/getVideoServerForDeviceUser": {
                User u = login(q, device);
                if (u == null) return 403;
                Alloc a = new Alloc(u.id, bool(q, "RequestFOPT") ? 'F' : bool(q, "RequestUOPT") ? 'U' : 'V', token());
                allocs.put(a.token, a);
                res.putAll(map("OTP", streamOtp(), "IP", IP, "Port", getStreamPort(), "UseSSL", false, "SMToken", a.token));
                return 200;
            }
            case "/pv/resolveVideoServer":
                if (num(q, "Port") != getStreamPort()) return 404;
                res.putAll(map("IP", IP, "Port", getStreamPort(), "UseSSL", false, "OTP", streamOtp()));
                return 200;
            default:
                return 404;
        }
    }

    /** Password is SHA-512 hex of the plain password; PlainPassword is sent only over SSL. */
    private User login(Map<String, Object> q, boolean device) {
        String id = str(q, "UserID"), key = str(q, "AuthKey").split(",")[0];
        if (device) {
            for (User u : users.values()) {
                if (key.equals(u.authKey) && (id.isEmpty() || id.equals(u.id))) return u;
            }
            return null;
        }
        User u = users.get(id);
        boolean ok = u != null && (sha512(u.password).equalsIgnoreCase(str(q, "Password")) || u.password.equals(str(q, "PlainPassword")));
        return ok ? u : null;
    }

    /* ---------------------------------------------------------------- TCP sessions */

    private void accept(ServerSocket ss, char kind) {
        while (!ss.isClosed()) {
            try {
                Socket c = ss.accept();
                c.setTcpNoDelay(true);
                Session s = new Session(c, kind);
                sessions.add(s);
                daemon(s, "ptt-session-" + kind);
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    private void onFrame(Session s, int type, byte[] h, byte[] p) throws IOException {
        if (type == REQ && p.length >= 4) {
            int cmd = p[0] & 0xFF, seq = (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
            String body = new String(p, 4, p.length - 4, UTF_8);
            request(s, cmd, seq, body.isBlank() ? new LinkedHashMap<>() : Json.obj(body));
        } else if (type == PTT_BIN || type == CODEC2_BIN) {
            relayPtt(s, type, concat(h, p), p);
        } else if (type == VIDEO_BIN && s.video != null && s.video.sharer == s) {
            byte[] f = concat(h, p);
            for (Session v : s.video.viewers) v.send(f);
        } else if (type == BULK_BIN && p.length >= 4 && s.alloc != null && s.alloc.data != null) {
            bulk(s, p);
        }
    }

    private void request(Session s, int cmd, int seq, Map<String, Object> q) throws IOException {
        if (cmd == 0x11) { connect(s, seq, q); return; }
        if (cmd == 0x15) { connect2(s, seq, q); return; }
        User me = s.user == null ? null : users.get(s.user);
        if (me == null) { fail(s, cmd, seq, 401, "Unauthorized"); return; }
        Channel ch = channels.get((int) num(q, "ChannelID"));
        switch (cmd) {
            case 0x12: // DISCONNECT (logout): the client closes; cleanup runs then
                ok(s, cmd, seq, map());
                break;
            case 0x13: { // SETUP: one media session per "A"/"V" on its own TCP port
                String m = str(q, "Media");
                if (s.port != 'C' || !(m.equals("A") || m.equals("V"))) { fail(s, cmd, seq, 400, "Bad Request"); break; }
                String t = token();
                if (m.equals("A")) s.aToken = t; else s.vToken = t;
                ok(s, cmd, seq, map("IP", IP, "Media", m, "Transport", "T", "M-OTP", t, "TCPPort", m.equals("A") ? getAudioPort() : getVideoPort()));
                break;
            }
            case 0x17: { // CHANNELS
                List<Object> l = new ArrayList<>();
                for (Channel c : channels.values()) if (c.members.contains(me.id)) l.add(info(c));
                if (l.isEmpty()) fail(s, cmd, seq, 204, "No Content");
                else ok(s, cmd, seq, map("ChangeNumber", changeBase + changes, "Channel", l));
                break;
            }
            case 0x18: { // MEMBERS of one channel, or of all my channels
                if (q.containsKey("ChannelID") && !member(s, cmd, seq, ch, me)) break;
                Set<String> ids = new LinkedHashSet<>();
                for (Channel c : channels.values()) if (ch == null ? c.members.contains(me.id) : c == ch) ids.addAll(c.members);
                List<Object> l = new ArrayList<>();
                for (String id : ids) l.add(map("UserID", id, "UserName", enc(users.containsKey(id) ? users.get(id).name : id)));
                if (l.isEmpty()) fail(s, cmd, seq, 204, "No Content");
                else ok(s, cmd, seq, map("Member", l));
                break;
            }
            case 0x31: case 0x33: case 0x38: case 0x3A: case 0x3B: // buddy groups, buddies, organizations, users: none held
                fail(s, cmd, seq, 204, "No Content");
                break;
            case 0x4B: // CHANNEL_INFO
                if (member(s, cmd, seq, ch, me)) ok(s, cmd, seq, info(ch));
                break;
            case 0x91: // HEARTBIT
                ok(s, cmd, seq, map("HeartbitTime", num(q, "HeartbitTime")));
                break;
            case 0x1A: { // READY (join)
                if (!member(s, cmd, seq, ch, me)) break;
                boolean fresh = ch.joined.add(me.id);
                int n = ch.joined.size();
                ok(s, cmd, seq, map("ChannelID", ch.id, "UserCount", n));
                notify(online.get(me.id), 0x1A, map("ChannelID", ch.id, "UserIDs", new ArrayList<>(ch.joined), "UserCount", n));
                for (Map<String, Object> f : ch.floors.values()) notify(media(me.id), 0x61, f); // floor already taken
                if (fresh) {
                    for (String m : ch.joined) {
                        if (!m.equals(me.id)) notify(online.get(m), 0x1A, map("ChannelID", ch.id, "UserID", me.id, "UserName", enc(me.name), "UserCount", n));
                    }
                }
                break;
            }
            case 0x1B: // UNREADY (leave)
                if (!member(s, cmd, seq, ch, me)) break;
                ok(s, cmd, seq, map("ChannelID", ch.id));
                leave(ch, me.id);
                break;
            case 0x61: { // LOCK_CHANNEL (floor request), normally on the audio session
                if (!joined(s, cmd, seq, ch, me)) break;
                int idx = (int) num(q, "LockIndex");
                Map<String, Object> f = ch.floors.get(idx);
                if (f != null && !me.id.equals(f.get("LockerID"))) { fail(s, cmd, seq, 423, "Locked by " + f.get("LockerID")); break; }
                f = map("ChannelID", ch.id, "LockIndex", idx, "MediaProfileID", num(q, "MediaProfileID"), "LockerID", me.id, "LockerName", enc(me.name));
                for (String k : new String[] {"Location", "EncryptedLocation", "PadCount"}) if (q.containsKey(k)) f.put(k, q.get(k));
                ch.floors.put(idx, f);
                ok(s, cmd, seq, map("ChannelID", ch.id, "LockIndex", idx));
                for (String m : ch.joined) notify(media(m), 0x61, f);
                break;
            }
            case 0x62: { // UNLOCK_CHANNEL
                if (!member(s, cmd, seq, ch, me)) break;
                int idx = (int) num(q, "LockIndex");
                Map<String, Object> f = ch.floors.get(idx);
                if (f != null && !me.id.equals(f.get("LockerID"))) { fail(s, cmd, seq, 403, "Locked by " + f.get("LockerID")); break; }
                ok(s, cmd, seq, map("ChannelID", ch.id, "LockIndex", idx));
                if (f == null) notify(media(me.id), 0x62, map("ChannelID", ch.id, "LockerID", me.id, "LockIndex", idx));
                else unlock(ch, idx);
                break;
            }
            case 0x71: { // SEND_MESSAGE_TO_CHANNEL: everyone joined (sender included) or only the receiver
                if (!member(s, cmd, seq, ch, me)) break;
                ok(s, cmd, seq, map("ChannelID", ch.id));
                Map<String, Object> n = new LinkedHashMap<>(q);
                n.putAll(map("SenderID", me.id, "SenderName", enc(me.name)));
                String to = str(q, "ReceiverID");
                for (String m : ch.joined) if (to.isEmpty() || m.equals(to) || m.equals(me.id)) notify(online.get(m), 0x71, n);
                break;
            }
            case 0x81: case 0x85: { // SHARE_VIDEO / SHARE_FILE: tell the channel about my video / file channel
                if (!member(s, cmd, seq, ch, me)) break;
                VideoChannel vc = videos.get((int) num(q, "VideoChannelID"));
                Alloc file = files.get((int) num(q, "FileChannelID"));
                if (!me.id.equals(cmd == 0x81 ? vc == null ? null : vc.sharer.user : file == null ? null : file.user)) { fail(s, cmd, seq, 481, "Not Found"); break; }
                ok(s, cmd, seq, map("ChannelID", ch.id));
                Map<String, Object> n = new LinkedHashMap<>(q);
                n.putAll(map("SharerID", me.id, "SharerName", enc(me.name)));
                for (String m : ch.joined) notify(online.get(m), cmd, n);
                break;
            }
            case 0x82: // UNSHARE_VIDEO
                if (!member(s, cmd, seq, ch, me)) break;
                ok(s, cmd, seq, map("ChannelID", ch.id));
                for (String m : ch.joined) notify(online.get(m), cmd, map("ChannelID", ch.id, "VideoChannelID", num(q, "VideoChannelID"), "SharerID", me.id));
                break;
            case 0x86: // UNSHARE_FILE
                if (member(s, cmd, seq, ch, me)) ok(s, cmd, seq, map("ChannelID", ch.id));
                break;
            case 0xF1: case 0xF5: { // UPLOAD (file share) / UPLOADONLY on a "FS" / "US" session
                Alloc a = s.alloc;
                if (a == null || a.kind != (cmd == 0xF1 ? 'F' : 'U') || !a.user.equals(me.id)) { fail(s, cmd, seq, 403, "Forbidden"); break; }
                if (a.file == null) { // a reconnect with the same token resumes the same file
                    a.fileId = nextStreamId++;
                    a.file = new File(uploadDir, a.fileId + "-" + new File(str(q, "FileName")).getName());
                    files.put(a.fileId, a);
                }
                if (a.data != null) a.data.close();
                a.data = new FileOutputStream(a.file, true);
                long have = a.file.length();
                ok(s, cmd, seq, cmd == 0xF1 ? map("Uploaded", have, "VideoChannelID", a.fileId) : map("Uploaded", have));
                break;
            }
            case 0xF3: { // DOWNLOAD {VideoChannelID, Downloaded}; later ones are progress reports
                Alloc a = s.alloc;
                if (a == null || a.kind != 'F' || a.file == null || a.fileId != num(q, "VideoChannelID")) { fail(s, cmd, seq, 481, "Not Found"); break; }
                ok(s, cmd, seq, map("VideoChannelID", a.fileId, "TotalSize", a.file.length()));
                if (!s.streamed) {
                    s.streamed = true;
                    long from = num(q, "Downloaded");
                    daemon(() -> download(s, a.file, from), "ptt-download");
                }
                break;
            }
            default:
                fail(s, cmd, seq, 501, "Not Implemented");
        }
    }

    private void connect(Session s, int seq, Map<String, Object> q) {
        User u = users.get(str(q, "UserID"));
        if (s.port != 'C' || u == null || u.otp == null || !u.otp.equals(str(q, "OTP"))) {
            fail(s, 0x11, seq, 401, "Unauthorized");
            s.close();
            return;
        }
        u.otp = null;
        s.user = u.id;
        Session old = online.get(u.id);
        if (old != null) { // a second login replaces the first
            leaveAll(u.id);
            old.close();
        }
        online.put(u.id, s);
        ok(s, 0x11, seq, map("KeepaliveInterval", keepAliveSeconds));
    }

    private void connect2(Session s, int seq, Map<String, Object> q) {
        String id = str(q, "UserID");
        if (s.port == 'A' || s.port == 'V') { // media session of a logged-in control session
            Session c = online.get(id);
            if (c == null || !str(q, "M-OTP").equals(s.port == 'A' ? c.aToken : c.vToken)) { fail(s, 0x15, seq, 401, "Unauthorized"); return; }
            s.user = id;
            s.control = c;
            if (s.port == 'A') c.a = s; else c.v = s;
            ok(s, 0x15, seq, map("UserID", id, "Media", String.valueOf(s.port)));
            return;
        }
        if (s.port != 'S' || !users.containsKey(id) || !streamOtps.remove(str(q, "OTP"))) { fail(s, 0x15, seq, 401, "Unauthorized"); return; }
        String fotp = str(q, "F-OTP"), uotp = str(q, "U-OTP"), motp = str(q, "M-OTP");
        Alloc a = allocs.get(!fotp.isEmpty() ? fotp : !uotp.isEmpty() ? uotp : motp);
        if (a != null && (!fotp.isEmpty() && a.kind == 'F' || !uotp.isEmpty() && a.kind == 'U' && a.user.equals(id))) {
            s.user = id; // "FS" uploader or downloader (the shared CMToken is the uploader's token), "US" uploader
            s.alloc = a;
            ok(s, 0x15, seq, map("UserID", id));
            return;
        }
        if (a != null && a.kind == 'V' && a.user.equals(id) && !motp.isEmpty()) { // "VS" sharer: new video channel
            allocs.remove(motp);
            VideoChannel vc = new VideoChannel(nextStreamId++, token(), (int) num(q, "Codec"), s);
            videos.put(vc.id, vc);
            s.user = id;
            s.video = vc;
            ok(s, 0x15, seq, map("ChannelID", vc.id, "CMToken", vc.token, "Codec", vc.codec));
            return;
        }
        VideoChannel vc = null;
        for (VideoChannel x : videos.values()) if (x.token.equals(motp)) vc = x;
        if (vc == null) { fail(s, 0x15, seq, 481, "Channel Not Found"); return; }
        s.user = id; // "VS" viewer, with the CMToken of SHARE_VIDEO
        s.video = vc;
        vc.viewers.add(s);
        ok(s, 0x15, seq, map("ChannelID", vc.id, "Codec", vc.codec));
        List<Object> ids = new ArrayList<>();
        ids.add(vc.sharer.user);
        for (Session v : vc.viewers) ids.add(v.user);
        notify(s, 0x15, map("UserIDs", ids, "UserCount", ids.size()));
        notify(vc.sharer, 0x15, map("UserID", id, "UserCount", ids.size()));
        for (Session v : vc.viewers) if (v != s) notify(v, 0x15, map("UserID", id, "UserCount", ids.size()));
    }

    /** PTT audio (A session) or PTT video (V session) of the floor holder to the other joined members. */
    private void relayPtt(Session s, int type, byte[] frame, byte[] p) {
        if (s.user == null || p.length < 8) return;
        int o = type == CODEC2_BIN ? 0 : 4; // channel ID: CODEC2_BIN bytes 4..7, PTT_BIN bytes 8..11 of the frame
        Channel ch = channels.get((p[o] & 0xFF) << 24 | (p[o + 1] & 0xFF) << 16 | (p[o + 2] & 0xFF) << 8 | (p[o + 3] & 0xFF));
        if (ch == null || !ch.joined.contains(s.user) || ch.floors.values().stream().noneMatch(f -> s.user.equals(f.get("LockerID")))) return;
        for (String m : ch.joined) {
            Session c = online.get(m);
            if (!m.equals(s.user) && c != null) {
                Session target = s.port == 'V' ? c.v : c.a;
                if (target != null) target.send(frame);
            }
        }
    }

    private void bulk(Session s, byte[] p) throws IOException {
        Alloc a = s.alloc;
        a.data.write(p, 4, p.length - 4);
        if ((p[3] & 0xFF) == 9) { // last chunk
            a.data.close();
            a.data = null;
            lastStoredFile = a.file;
            notify(s, a.kind == 'F' ? 0xF1 : 0xF5, map("VideoChannelID", a.fileId, "TotalSize", a.file.length()));
        }
    }

    private void download(Session s, File file, long from) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            f.seek(Math.min(Math.max(from, 0), f.length()));
            byte[] b = new byte[CHUNK];
            boolean last;
            do {
                int n = Math.max(0, f.read(b));
                last = f.getFilePointer() >= f.length();
                byte[] frame = new byte[8 + n];
                frame[0] = (byte) BULK_BIN;
                frame[2] = (byte) ((n + 4) >> 8);
                frame[3] = (byte) (n + 4);
                frame[7] = (byte) (last ? 9 : 1);
                System.arraycopy(b, 0, frame, 8, n);
                s.send(frame);
            } while (!last && !s.sock.isClosed());
        } catch (IOException e) {
            s.close();
        }
    }

    private void unlock(Channel ch, int idx) {
        Map<String, Object> f = ch.floors.remove(idx);
        Map<String, Object> n = map("ChannelID", ch.id, "LockerID", f.get("LockerID"), "LockIndex", idx);
        for (String m : ch.joined) notify(media(m), 0x62, n);
    }

    private void leave(Channel ch, String user) {
        if (!ch.joined.contains(user)) return;
        for (Integer idx : new ArrayList<>(ch.floors.keySet())) if (user.equals(ch.floors.get(idx).get("LockerID"))) unlock(ch, idx);
        ch.joined.remove(user);
        Map<String, Object> n = map("ChannelID", ch.id, "UserID", user, "UserCount", ch.joined.size());
        notify(online.get(user), 0x1B, n);
        for (String m : ch.joined) notify(online.get(m), 0x1B, n);
    }

    private void leaveAll(String user) {
        for (Channel c : channels.values()) leave(c, user);
    }

    /** Cleanup when a connection ends. */
    private void drop(Session s) {
        sessions.remove(s);
        if (s.port == 'C') {
            if (s.user != null && online.get(s.user) == s) {
                leaveAll(s.user);
                online.remove(s.user);
            }
            if (s.a != null) s.a.close();
            if (s.v != null) s.v.close();
        }
        if (s.control != null) {
            if (s.control.a == s) s.control.a = null;
            if (s.control.v == s) s.control.v = null;
        }
        VideoChannel vc = s.video;
        if (vc != null && vc.sharer == s) {
            videos.remove(vc.id);
            for (Session v : vc.viewers) v.close();
        } else if (vc != null && vc.viewers.remove(s)) {
            Map<String, Object> n = map("UserID", s.user, "UserCount", vc.viewers.size() + 1);
            notify(vc.sharer, 0x16, n);
            for (Session v : vc.viewers) notify(v, 0x16, n);
        }
        if (s.alloc != null && s.alloc.data != null) {
            try {
                s.alloc.data.close();
            } catch (IOException ignored) {
            }
            s.alloc.data = null;
        }
    }

    /* ---------------------------------------------------------------- helpers */

    private boolean member(Session s, int cmd, int seq, Channel ch, User me) {
        if (ch == null) fail(s, cmd, seq, 481, "Channel Not Found");
        else if (!ch.members.contains(me.id)) fail(s, cmd, seq, 403, "Forbidden");
        return ch != null && ch.members.contains(me.id);
    }

    private boolean joined(Session s, int cmd, int seq, Channel ch, User me) {
        if (!member(s, cmd, seq, ch, me)) return false;
        if (!ch.joined.contains(me.id)) fail(s, cmd, seq, 412, "Not Joined");
        return ch.joined.contains(me.id);
    }

    /** Session for floor notifications: the audio session, else the control session. */
    private Session media(String user) {
        Session c = online.get(user);
        return c == null || c.a == null ? c : c.a;
    }

    private Map<String, Object> info(Channel c) {
        String owner = users.containsKey(c.owner) ? users.get(c.owner).name : c.owner;
        return map("ChannelID", c.id, "ChannelNo", String.valueOf(c.id), "ChannelName", enc(c.name), "Description", "",
                "Notification", "", "OwnerID", c.owner, "OwnerName", enc(owner), "Status", 30, "ChannelType", "N", "TOT", 60,
                "IsRecordable", false, "IsEncrypted", false, "ShareLocations", false, "Function", "");
    }

    private void ok(Session s, int cmd, int seq, Map<String, Object> body) {
        frame(s, RES, cmd, 0, seq, body);
    }

    private void fail(Session s, int cmd, int seq, int code, String msg) {
        frame(s, RES, cmd, FAIL, seq, map("ResponseCode", code, "ResponseMsg", msg));
    }

    private void notify(Session s, int cmd, Map<String, Object> body) {
        if (s != null) frame(s, NOT, cmd, 0, 0, body);
    }

    private static void frame(Session s, int type, int cmd, int status, int seq, Map<String, Object> body) {
        byte[] b = body == null ? new byte[0] : Json.write(body).getBytes(UTF_8);
        int len = b.length + 4;
        byte[] f = new byte[4 + len];
        f[0] = (byte) type;
        f[2] = (byte) (len >> 8);
        f[3] = (byte) len;
        f[4] = (byte) cmd;
        f[5] = (byte) status;
        f[6] = (byte) (seq >> 8);
        f[7] = (byte) seq;
        System.arraycopy(b, 0, f, 8, b.length);
        s.send(f);
    }

    private String streamOtp() {
        String otp = token();
        streamOtps.add(otp);
        return otp;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return hex(b);
    }

    static String sha512(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-512").digest(s.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String enc(String s) {
        return URLEncoder.encode(s, UTF_8);
    }

    static String str(Map<String, Object> m, String k) {
        Object v = m.get(k);
        return v == null ? "" : String.valueOf(v);
    }

    static long num(Map<String, Object> m, String k) {
        Object v = m.get(k);
        if (v instanceof Number) return ((Number) v).longValue();
        return v instanceof String && ((String) v).matches("-?\\d{1,18}") ? Long.parseLong((String) v) : 0;
    }

    static boolean bool(Map<String, Object> m, String k) {
        return Boolean.TRUE.equals(m.get(k)) || "true".equals(m.get(k));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Usage: PttServer [httpPort [controlPort [audioPort [videoPort [streamPort [uploadDir [id:password ...]]]]]]]
     * Defaults: 8088 (the app's fixed provisioning port without SSL) 9000 9001 9002 9100,
     * ${java.io.tmpdir}/ptt-uploads, users u1:pass1 u2:pass2. Every user is a member of channel 1.
     */
    public static void main(String[] args) throws Exception {
        int[] p = {8088, 9000, 9001, 9002, 9100};
        for (int i = 0; i < 5 && i < args.length; i++) p[i] = Integer.parseInt(args[i]);
        File dir = new File(args.length > 5 ? args[5] : new File(System.getProperty("java.io.tmpdir"), "ptt-uploads").getPath());
        List<String> accounts = args.length > 6 ? Arrays.asList(args).subList(6, args.length) : List.of("u1:pass1", "u2:pass2");
        PttServer server = new PttServer(p[0], p[1], p[2], p[3], p[4], dir);
        List<String> ids = new ArrayList<>();
        for (String a : accounts) {
            String id = a.substring(0, a.indexOf(':'));
            server.addUser(id, "User " + (ids.size() + 1), a.substring(a.indexOf(':') + 1));
            ids.add(id);
        }
        server.addChannel(1, "Channel 1", ids.toArray(new String[0])).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("PTT stand-in server: provisioning " + server.getProvisionUri() + ", control " + server.getControlPort()
                + ", audio " + server.getAudioPort() + ", video " + server.getVideoPort() + ", stream " + server.getStreamPort()
                + ", uploads " + dir + ", users " + ids);
        Thread.currentThread().join();
    }
}
