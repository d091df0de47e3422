/*
 * Stands in for the PBX proxy server the app signs in to (pw/PwConnection): a plain
 * {"action":"ssl"} line, then TLS on the same socket, then one JSON object per line each way.
 * Replies echo "action"; pushed lines carry "event". It keeps a small directory (extensions, their
 * users, presence, phones, avatars, voicemail, caller-ID and forwarding settings) and answers every
 * request from that state; the public methods are its control side (tests, the start command).
 * Listens on 127.0.0.1 only, with the DNS SRV record (PbxDns) and HTTPS (PbxWeb) beside it.
 */
package pbx;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Threads: one accepts connections, one runs each session, and PbxDns and PbxWeb run their own.
 * Directory state is guarded by this object's monitor: the control methods, request and ended are
 * synchronized, and PbxDns locks the server before reading extensions. The sessions list is
 * copy-on-write, so the acceptor can add to it without the lock while others iterate.
 */
public class PbxServer implements Closeable {

    /** Presence hints: available, and offline (no signed-in session). */
    public static final int HINT_IDLE = 0;
    /**
     * Each Ext starts at this hint, and ended sets it back when a user's last session goes.
     */
    public static final int HINT_OFFLINE = 4;
    /**
     * Captures the text between "Local/" and the first "@"; for example "Local/+15550101@ctx"
     * yields "+15550101", which callback compares with the user's phone numbers.
     */
    private static final Pattern CALLBACK_FROM = Pattern.compile("^Local/([^@]+)@");

    /** One extension of the directory; those with an e-mail and a password can sign in. */
    public static class Ext {
        public final String extension;
        public final String name;
        public String email = "";
        /**
         * Null means the extension cannot sign in, and extensionJson then reports voicemail as
         * "no".
         */
        public String password;
        /**
         * Set by add to the hex form of the hash code of extension plus e-mail, so the same inputs
         * give the same secret on every run; identity returns it.
         */
        public String secret;
        public String tenant = "";
        /**
         * While set, auth2 is refused with error_code 105 until a request carries new_password.
         */
        public boolean mustChangePassword;
        public final List<String> departments = new ArrayList<>();
        /** {number, label} pairs; the first is the default number. */
        public final List<String[]> phones = new ArrayList<>();
        /**
         * File name set by setAvatar, also the key into avatars; empty until an image is set.
         */
        public String avatar = "";
        public int hint = HINT_OFFLINE;
        public boolean blockCallerId;
        /**
         * Set alone by cmd_block_callerid with block 2; any other value of block clears it.
         */
        public boolean blockNextCall;
        public boolean forwarding;
        /**
         * Most recently set number first, with no duplicates; forwarding can only be turned on
         * while this holds at least one number.
         */
        public final List<String> forwardNumbers = new ArrayList<>();
        /** Voicemail by folder, "new" and "old". */
        public final Map<String, List<Voicemail>> voicemail = new LinkedHashMap<>();

        /**
         * Both folders are created here, so get("new") and get("old") are never null for any
         * extension.
         */
        Ext(String extension, String name) {
            this.extension = extension;
            this.name = name;
            voicemail.put("new", new ArrayList<>());
            voicemail.put("old", new ArrayList<>());
        }
    }

    /**
     * Timestamp is in seconds since the epoch; duration is in seconds; audio holds a complete WAV
     * file, sent base64-encoded by cmd_vm_get_file.
     */
    public static class Voicemail {
        public final String callerId;
        public final int duration;
        public final long timestamp;
        public final String fileName;
        public final byte[] audio;

        Voicemail(String callerId, int duration, long timestamp, String fileName, byte[] audio) {
            this.callerId = callerId;
            this.duration = duration;
            this.timestamp = timestamp;
            this.fileName = fileName;
            this.audio = audio;
        }
    }

    /**
     * Keyed by extension number in insertion order, so "extensions" and "cmd_hints" list entries
     * in the order seed added them.
     */
    public final Map<String, Ext> extensions = new LinkedHashMap<>();
    /**
     * Sent as a number in sys_info and as a string (5.0 becomes "5.0") in protocol_version.
     */
    public double apiVersion = 5.0;
    public String license = "0x5EED";
    public String pbxwareVersion = "5.1";
    /** How many users may be signed in at once. */
    public int licensedUsers = 10;
    /** Clients whose client_build_number is lower are refused as not compatible. */
    public int minClientBuild;
    public final List<String> features = new ArrayList<>(Arrays.asList("AC_BLOCK_CID", "AC_CF"));
    public final Set<String> enhancedServices = new LinkedHashSet<>(Arrays.asList("call_forward", "callerid"));
    /**
     * Each entry becomes one {name, value} object of cmd_pbxware_config, in insertion order.
     */
    public final Map<String, String> config = new LinkedHashMap<>();
    /** cmd_pbxware_config is refused, as by a PBX that cannot read its configuration. */
    public boolean configFails;
    /** Avatar images by file name, also served by PbxWeb. */
    final Map<String, byte[]> avatars = new LinkedHashMap<>();

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    /**
     * Copy-on-write so push, signedIn and close iterate over a snapshot while accept adds sessions
     * outside the lock.
     */
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final PbxDns dns;
    private final PbxWeb web;
    /**
     * Shared by all mailboxes; each deposit increments it to name the file and choose the tone's
     * pitch.
     */
    private int messageCount;

    /** Starts on 127.0.0.1:port (0: any free port), with a small directory to begin with. */
    public PbxServer(int port) throws IOException, GeneralSecurityException {
        // The directory is filled before any socket opens, so no connection or DNS query can see
        // it half built.
        seed();
        // The same TLS context serves both the session upgrade here and PbxWeb.
        tls = PbxTls.serverContext();
        serverSocket = new ServerSocket();
        // Must come before bind to take effect, so a fixed port can be reused right after an
        // earlier server on it closed.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Created after bind so that pbx.port() already reports the real port, even when 0 was
        // asked for, in SRV answers.
        dns = new PbxDns(this);
        web = new PbxWeb(this, tls);
        Thread acceptor = new Thread(this::accept, "pbx-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public int dnsPort() {
        return dns.port();
    }

    public int httpsPort() {
        return web.port();
    }

    /**
     * Builds 101 Alice with one phone and one new and one old message, 102 Bob with two phones and
     * an avatar, 103 Carol who must change her password, and 200 Reception with no e-mail or
     * password, so it is listed but cannot sign in. The sessions list is already empty at this
     * point, so the push from depositVoicemail reaches nobody.
     */
    private void seed() throws IOException {
        config.put("cmd_voicemail", "97");
        config.put("cmd_cf", "72");
        config.put("cmd_cf_off", "73");
        config.put("jabberid", "example.test");
        config.put("international", "00");
        config.put("glocom_sip_tls", "0");
        config.put("glocom_sip_proxy", "");
        config.put("sip_port", "5060");
        Ext alice = add("101", "Alice Example", "alice@example.test", "Alice-101", "Sales");
        alice.phones.add(new String[]{"+15550101", "Mobile"});
        Ext bob = add("102", "Bob Example", "bob@example.test", "Bob-102", "Sales", "Support");
        bob.phones.add(new String[]{"+15550102", "Mobile"});
        bob.phones.add(new String[]{"+15550112", "Home"});
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 32, 32);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        setAvatar(bob, jpeg.toByteArray(), "jpg");
        add("103", "Carol Example", "carol@example.test", "Carol-103").mustChangePassword = true;
        add("200", "Reception", "", null);
        // As the first deposit this gets msg0001.wav with pitch 340 (300 + 40 * 1); the next line
        // gets msg0002.wav with pitch 380.
        depositVoicemail("101", "Bob Example <102>", 4);
        deposit(alice, "+15550199", 2, "old");
    }

    /**
     * A repeated extension number replaces the earlier entry.
     */
    private Ext add(String extension, String name, String email, String password, String... departments) {
        Ext e = new Ext(extension, name);
        e.email = email;
        e.password = password;
        e.secret = Integer.toHexString((extension + email).hashCode());
        e.departments.addAll(Arrays.asList(departments));
        extensions.put(extension, e);
        return e;
    }

    // ---------------------------------------------------------------- control side

    public synchronized Ext ext(String extension) {
        return extensions.get(extension);
    }

    /**
     * Matches case-insensitively and returns the first in directory order; extensions with an
     * empty e-mail are skipped, and a null argument finds no one.
     */
    public synchronized Ext user(String email) {
        for (Ext e : extensions.values()) {
            if (!e.email.isEmpty() && e.email.equalsIgnoreCase(email)) {
                return e;
            }
        }
        return null;
    }

    /** Changes an extension's presence hint and tells everyone. */
    public synchronized void setHint(String extension, int hint) {
        Ext e = extensions.get(extension);
        e.hint = hint;
        JsonObject ev = event("extension_hint");
        ev.addProperty("extension", extension);
        ev.addProperty("hint", hint);
        push(ev, s -> true);
    }

    /** Leaves a new message of the given length (a tone it makes) in the extension's mailbox. */
    public synchronized Voicemail depositVoicemail(String extension, String callerId, int seconds) {
        Voicemail vm = deposit(extensions.get(extension), callerId, seconds, "new");
        messageWaiting(extensions.get(extension));
        return vm;
    }

    /**
     * Callers hold the lock or run from the constructor. With the counter at 2, the next message
     * is msg0003.wav with pitch 420; past 9999 the name grows beyond four digits.
     */
    private Voicemail deposit(Ext e, String callerId, int seconds, String folder) {
        String file = String.format("msg%04d.wav", ++messageCount);
        Voicemail vm = new Voicemail(callerId, seconds, System.currentTimeMillis() / 1000, file,
                wav(seconds, 300 + 40 * messageCount));
        e.voicemail.get(folder).add(vm);
        return vm;
    }

    /** Replaces the enhanced services and tells every session to reload them. */
    public synchronized void setEnhancedServices(String... names) {
        enhancedServices.clear();
        enhancedServices.addAll(Arrays.asList(names));
        push(event("reload"), s -> true);
    }

    /** Cuts the user's connections with a TCP reset, as a server going away does. */
    public synchronized void drop(String extension) throws IOException {
        for (Session s : sessions) {
            if (s.user != null && s.user.extension.equals(extension)) {
                s.user = null;
                s.raw.setSoLinger(true, 0);
                s.raw.close();
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dns.close();
        web.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    // ---------------------------------------------------------------- connections

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Session s = new Session(serverSocket.accept());
                // Added before its thread starts, so the session can be found by close and push
                // from the moment it exists.
                sessions.add(s);
                Thread t = new Thread(s, "pbx-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private class Session implements Runnable {
        final Socket raw;
        /**
         * Null until the TLS upgrade; close then falls back to the raw socket.
         */
        SSLSocket socket;
        /**
         * Set only after the handshake; pushes reach only signed-in sessions, which have come
         * through TLS, so they find it set.
         */
        Writer out;
        /**
         * Written and read from several threads, such as the session's own, another session's auth
         * and drop.
         */
        volatile Ext user;
        /**
         * A second sign-in of the same user with the same client type counts as the same kind of
         * device and displaces this one.
         */
        String clientType = "";
        boolean paused;
        boolean noEvents;
        /**
         * With allow true, only the listed events pass; with allow false, the listed ones are
         * blocked. After an auth2 without "events", allow becomes false with an empty list, so
         * every event passes.
         */
        boolean allow = true;
        final Set<String> events = new HashSet<>();

        Session(Socket raw) {
            this.raw = raw;
        }

        @Override
        public void run() {
            try {
                JsonObject hello = JsonParser.parseString(plainLine(raw.getInputStream())).getAsJsonObject();
                boolean ssl = "ssl".equals(str(hello, "action"));
                // The reply is written in plain text before any TLS; anything other than an ssl
                // action gets success 0 and the connection ends.
                raw.getOutputStream().write(("{\"action\":\"ssl\",\"success\":" + (ssl ? 1 : 0) + "}\n")
                        .getBytes(StandardCharsets.UTF_8));
                if (!ssl) {
                    return;
                }
                // Layers TLS over the already connected socket; autoClose true means closing the
                // SSL socket also closes raw.
                socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, null, raw.getPort(), true);
                socket.setUseClientMode(false);
                // The handshake runs here, so a failed one ends the session before any request is
                // read.
                socket.startHandshake();
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // Lines that do not parse, or parse to something other than an object such as an
                // array, are skipped without a reply.
                while ((line = in.readLine()) != null) {
                    JsonElement json;
                    try {
                        json = JsonParser.parseString(line);
                    } catch (RuntimeException e) {
                        continue;
                    }
                    if (json.isJsonObject()) {
                        request(this, json.getAsJsonObject());
                    }
                }
            } catch (IOException | RuntimeException e) {
                // the connection ended
            } finally {
                // Runs on every ending path, so the session leaves the list and its user's hint is
                // updated.
                ended(this);
            }
        }

        /**
         * Needs a signed-in user and events on; a paused session still gets
         * event_glocom_originate_hangup, and the last test applies the allow/list filter.
         */
        boolean wants(String event) {
            return user != null && !noEvents && (!paused || event.equals("event_glocom_originate_hangup"))
                    && events.contains(event) == allow;
        }

        /**
         * Synchronized on the session so a reply from its own thread and a push from another
         * thread never interleave within a line. Write errors are ignored; the reader then fails
         * and ends the session.
         */
        synchronized void send(JsonObject json) {
            try {
                out.write(json + "\n");
                out.flush();
            } catch (IOException e) {
                // the reader side notices
            }
        }

        void close() {
            try {
                if (socket != null) {
                    socket.close();
                } else {
                    raw.close();
                }
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The first line, read byte by byte so that nothing of the TLS handshake is taken with it. */
    private static String plainLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("closed before the first line");
            }
            line.write(b);
        }
        return line.toString("UTF-8");
    }

    /**
     * The hint drops to offline only when no other session of that user remains; with desktop and
     * mobile both signed in, ending one leaves the hint alone. setHint can be called here because
     * the lock is reentrant.
     */
    private synchronized void ended(Session s) {
        sessions.remove(s);
        Ext u = s.user;
        s.user = null;
        if (u != null && signedIn(u).isEmpty()) {
            setHint(u.extension, HINT_OFFLINE);
        }
    }

    /**
     * Compares by identity, so it finds sessions holding this very Ext object.
     */
    private List<Session> signedIn(Ext u) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user == u) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * A session gets the event only if both its own subscription (wants) and the given predicate
     * accept it.
     */
    private void push(JsonObject event, Predicate<Session> to) {
        String name = event.get("event").getAsString();
        for (Session s : sessions) {
            if (s.wants(name) && to.test(s)) {
                s.send(event);
            }
        }
    }

    private static JsonObject event(String name) {
        JsonObject ev = new JsonObject();
        ev.addProperty("event", name);
        return ev;
    }

    // ---------------------------------------------------------------- requests

    /** Answers one request; pushes that follow from it are sent after the reply. */
    private synchronized void request(Session s, JsonObject req) {
        String action = str(req, "action");
        JsonObject r = new JsonObject();
        r.addProperty("action", action);
        List<Runnable> then = new ArrayList<>();
        Ext u = s.user;
        // Before sign-in only sys_info and auth2 are answered; anything else gets "Authorization
        // required.".
        if (u == null && !action.equals("sys_info") && !action.equals("auth2")) {
            fail(r, "Authorization required.");
        } else {
            switch (action) {
                case "sys_info":
                    ok(r);
                    r.addProperty("api_version", apiVersion);
                    r.addProperty("license", license);
                    r.addProperty("pbxware_version", pbxwareVersion);
                    break;
                case "auth2":
                    auth(s, req, r, then);
                    break;
                case "cmd_pbxware_config":
                    if (configFails) {
                        fail(r, "Configuration not available");
                        break;
                    }
                    JsonArray fields = new JsonArray();
                    for (Map.Entry<String, String> f : config.entrySet()) {
                        JsonObject field = new JsonObject();
                        field.addProperty("name", f.getKey());
                        field.addProperty("value", f.getValue());
                        fields.add(field);
                    }
                    ok(r).add("fields", fields);
                    break;
                case "extensions":
                    JsonArray list = new JsonArray();
                    for (Ext e : extensions.values()) {
                        list.add(extensionJson(e));
                    }
                    ok(r).add("extensions", list);
                    break;
                case "cmd_hints":
                    JsonArray hints = new JsonArray();
                    for (Ext e : extensions.values()) {
                        JsonObject h = new JsonObject();
                        h.addProperty("ext", e.extension);
                        h.addProperty("hint", e.hint);
                        hints.add(h);
                    }
                    ok(r).add("hints", hints);
                    break;
                case "cmd_vm_list":
                    // One array per folder, named after it ("new" and "old"), each listing that
                    // folder's messages in deposit order.
                    for (Map.Entry<String, List<Voicemail>> folder : u.voicemail.entrySet()) {
                        JsonArray vms = new JsonArray();
                        for (Voicemail vm : folder.getValue()) {
                            JsonObject j = new JsonObject();
                            j.addProperty("callerid", vm.callerId);
                            j.addProperty("duration", vm.duration);
                            j.addProperty("file_name", vm.fileName);
                            j.addProperty("timestamp", vm.timestamp);
                            vms.add(j);
                        }
                        r.add(folder.getKey(), vms);
                    }
                    ok(r);
                    break;
                case "cmd_vm_count":
                    ok(r).addProperty("new", u.voicemail.get("new").size());
                    r.addProperty("old", u.voicemail.get("old").size());
                    break;
                case "cmd_vm_get_file":
                    // An unknown folder or file gives null from find and so a failure reply.
                    Voicemail vm = find(u, str(req, "folder"), str(req, "file"));
                    if (vm == null) {
                        fail(r, "No such message: " + str(req, "file"));
                    } else {
                        ok(r).addProperty("content", Base64.getEncoder().encodeToString(vm.audio));
                        r.addProperty("file", vm.fileName);
                        r.addProperty("folder", str(req, "folder"));
                    }
                    break;
                // All or nothing: every file is looked up first, and the first missing one fails
                // the request with nothing moved. A present "success" key marks that fail has
                // already run.
                case "cmd_vm_move_to_folder":
                case "cmd_vm_delete":
                    String from = str(req, "from_folder");
                    List<Voicemail> found = new ArrayList<>();
                    for (JsonElement f : req.getAsJsonArray("files")) {
                        Voicemail m = find(u, from, f.getAsString());
                        if (m == null) {
                            fail(r, "No such message: " + f.getAsString());
                            break;
                        }
                        found.add(m);
                    }
                    if (!r.has("success")) {
                        u.voicemail.get(from).removeAll(found);
                        if (action.equals("cmd_vm_move_to_folder")) {
                            u.voicemail.get(str(req, "to_folder")).addAll(found);
                        }
                        ok(r);
                        // The waiting count is pushed after any move or delete, including one
                        // among old messages.
                        then.add(() -> messageWaiting(u));
                    }
                    break;
                case "cmd_get_mobile_phones":
                    ok(r).add("phones", phonesJson(u));
                    break;
                case "cmd_set_mobile_phones":
                    // Replaces the whole list; every key of each object becomes one {number,
                    // label} pair, so an object with two keys yields two phones.
                    u.phones.clear();
                    for (JsonElement p : req.getAsJsonArray("phones")) {
                        for (Map.Entry<String, JsonElement> m : p.getAsJsonObject().entrySet()) {
                            u.phones.add(new String[]{m.getKey(), m.getValue().getAsString()});
                        }
                    }
                    ok(r);
                    then.add(() -> {
                        JsonObject ev = event("event_mobile_phones_changed");
                        ev.addProperty("from", u.extension);
                        ev.add("phones", phonesJson(u));
                        push(ev, x -> true);
                    });
                    break;
                case "cmd_set_avatar":
                    byte[] image;
                    try {
                        // The MIME decoder tolerates line breaks in the data; data that is not
                        // valid base64 is treated as empty and refused.
                        image = Base64.getMimeDecoder().decode(str(req, "data"));
                    } catch (IllegalArgumentException e) {
                        image = new byte[0];
                    }
                    if (image.length == 0) {
                        fail(r, "No image data");
                    } else {
                        setAvatar(u, image, str(req, "format"));
                        ok(r);
                        then.add(() -> {
                            JsonObject ev = event("event_avatar_changed");
                            ev.addProperty("from", u.extension);
                            ev.addProperty("file_name", u.avatar);
                            push(ev, x -> true);
                        });
                    }
                    break;
                case "call":
                    callback(s, req, r, then);
                    break;
                case "cmd_start_stop_events":
                    // Only start equal to 1 resumes events; a missing or other value pauses them.
                    s.paused = num(req, "start") != 1;
                    ok(r);
                    break;
                case "cmd_sys_features":
                    JsonArray fs = new JsonArray();
                    features.forEach(fs::add);
                    ok(r).add("features", fs);
                    break;
                case "cmd_get_enhanced_services":
                    JsonArray es = new JsonArray();
                    enhancedServices.forEach(es::add);
                    ok(r).add("enabled", es);
                    break;
                case "cmd_block_callerid":
                    int block = num(req, "block");
                    // Block 2 sets only the next-call flag and keeps the standing setting; any
                    // other value sets the standing flag (on only for 1) and clears the next-call
                    // flag. The event reports the standing flag.
                    if (block == 2) {
                        u.blockNextCall = true;
                    } else {
                        u.blockCallerId = block == 1;
                        u.blockNextCall = false;
                    }
                    ok(r);
                    then.add(() -> status(u, "event_block_callerid", u.blockCallerId));
                    break;
                case "cmd_get_block_callerid_status":
                    ok(r).addProperty("block", u.blockCallerId ? 1 : 0);
                    r.addProperty("next", u.blockNextCall ? 1 : 0);
                    break;
                case "cmd_call_forwarding":
                    String number = str(req, "cf_number");
                    // A given number moves to the front without duplicates; with [A, B] and
                    // cf_number B the list becomes [B, A].
                    if (number != null && !number.isEmpty()) {
                        u.forwardNumbers.remove(number);
                        u.forwardNumbers.add(0, number);
                    }
                    // Turning forwarding off, including by a missing "on", always succeeds;
                    // turning it on needs at least one number.
                    if (num(req, "on") == 1 && u.forwardNumbers.isEmpty()) {
                        fail(r, "No number to forward calls to");
                    } else {
                        u.forwarding = num(req, "on") == 1;
                        ok(r);
                        then.add(() -> status(u, "event_call_forwarding", u.forwarding));
                    }
                    break;
                case "cmd_get_call_forwarding_status":
                    JsonArray numbers = new JsonArray();
                    u.forwardNumbers.forEach(numbers::add);
                    ok(r).addProperty("enabled", u.forwarding ? 1 : 0);
                    r.add("numbers", numbers);
                    break;
                default:
                    fail(r, "Unknown action");
            }
        }
        s.send(r);
        then.forEach(Runnable::run);
    }

    /**
     * Checks run in this order: password, then a password change, build number, editions query,
     * first-login flag, other devices and licence. A password change answers with the identity but
     * does not set s.user, so the session stays signed out.
     */
    private void auth(Session s, JsonObject req, JsonObject r, List<Runnable> then) {
        Ext u = user(str(req, "email"));
        if (u == null || u.password == null || !u.password.equals(str(req, "password"))) {
            fail(r, "Authentication failed");
        } else if (req.has("new_password")) {
            u.password = str(req, "new_password");
            u.mustChangePassword = false;
            identity(u, r);
        } else if (num(req, "client_build_number") < minClientBuild) {
            fail(r, "Your version of software is not compatible with the current service. Please contact your administrator.");
        } else if (num(req, "editions_only") == 1) {
            ok(r).addProperty("editions", "1");
        } else if (u.mustChangePassword) {
            fail(r, "First login").addProperty("error_code", 105);
        } else {
            String type = str(req, "client_type");
            // Other sessions of the same user with the same client type, the ones a new sign-in
            // would displace.
            List<Session> others = new ArrayList<>();
            for (Session o : signedIn(u)) {
                if (o != s && o.clientType.equals(type)) {
                    others.add(o);
                }
            }
            // Distinct users other than this one, not counting sessions about to be displaced.
            // With licensedUsers 10, sign-in fails when 10 other users are already signed in and
            // succeeds with 9.
            Set<Ext> users = new HashSet<>();
            for (Session o : sessions) {
                if (o.user != null && !others.contains(o)) {
                    users.add(o.user);
                }
            }
            users.remove(u);
            if (!others.isEmpty() && num(req, "force_login") != 1) {
                fail(r, "User is signed in on another device").addProperty("error_code", 103);
            } else if (users.size() >= licensedUsers) {
                fail(r, "License permits only " + licensedUsers + " signed-in users");
            } else {
                for (Session o : others) {
                    // the device signed in before is asked to sign out, then let go
                    JsonObject ev = event("user_event");
                    ev.addProperty("user_event", "ue_logout_glocom_dev_req");
                    ev.addProperty("data", type);
                    ev.addProperty("from", u.extension);
                    ev.addProperty("to", u.extension);
                    o.send(ev);
                    // Clearing user before close means ended for that session neither counts it
                    // nor sets the hint offline, since this session is taking over.
                    o.user = null;
                    o.close();
                }
                s.user = u;
                s.clientType = type;
                s.noEvents = num(req, "no_events") == 1;
                JsonObject filter = req.has("events") ? req.getAsJsonObject("events") : new JsonObject();
                // A missing "allow" reads as 0, which turns the list into a block list.
                s.allow = num(filter, "allow") == 1;
                if (filter.has("list")) {
                    filter.getAsJsonArray("list").forEach(e -> s.events.add(e.getAsString()));
                }
                identity(u, r);
                // Only an offline hint is raised to idle, so any other hint already set is kept.
                if (u.hint == HINT_OFFLINE) {
                    then.add(() -> setHint(u.extension, HINT_IDLE));
                }
            }
        }
    }

    private void identity(Ext u, JsonObject r) {
        ok(r).addProperty("extension", u.extension);
        r.addProperty("secret", u.secret);
        r.addProperty("editions", "1");
        r.addProperty("protocol_version", String.valueOf(apiVersion));
        r.addProperty("tenant_code", u.tenant);
    }

    /**
     * A callback first rings the user's own phone (the number in "from"), which must be one of
     * their phone numbers, then the destination. The PBX takes the request at once; a call it
     * then cannot make ends with event_glocom_originate_hangup and the reason.
     */
    private void callback(Session s, JsonObject req, JsonObject r, List<Runnable> then) {
        String from = str(req, "from");
        String to = str(req, "to");
        Matcher m = CALLBACK_FROM.matcher(from == null ? "" : from);
        if (!m.find() || to == null) {
            fail(r, "failure");
            return;
        }
        String reason = null;
        // An optional leading plus, then one or more digits, star or hash characters.
        if (!to.matches("\\+?[0-9*#]+")) {
            reason = "destination_not_recognized";
        } else if (s.user.phones.stream().noneMatch(p -> p[0].replace(" ", "").equals(m.group(1).replace(" ", "")))) {
            reason = "not_authorized";
        }
        ok(r).addProperty("message", "Originate successfully queued");
        if (reason != null) {
            JsonObject ev = event("event_glocom_originate_hangup");
            ev.addProperty("glocom_id", str(req, "glocom_id"));
            ev.addProperty("reason", reason);
            then.add(() -> push(ev, x -> x == s));
        }
    }

    /**
     * Only the mailbox owner's sessions get the new and old counts.
     */
    private void messageWaiting(Ext u) {
        JsonObject ev = event("event_voicemail_message_waiting");
        ev.addProperty("mailbox", u.extension);
        ev.addProperty("new_messages", u.voicemail.get("new").size());
        ev.addProperty("old_messages", u.voicemail.get("old").size());
        push(ev, s -> s.user == u);
    }

    private void status(Ext u, String name, boolean on) {
        JsonObject ev = event(name);
        ev.addProperty("extension", u.extension);
        ev.addProperty("status", on ? "on" : "off");
        push(ev, s -> s.user == u);
    }

    /**
     * The name is the SHA-1 of the image as 40 hex digits plus the format, so equal images share a
     * name; a null format gives jpg. An earlier image stays in avatars.
     */
    private void setAvatar(Ext u, byte[] image, String format) {
        try {
            StringBuilder name = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(image)) {
                name.append(String.format("%02x", b));
            }
            u.avatar = name + "." + (format == null ? "jpg" : format);
            avatars.put(u.avatar, image);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JsonObject extensionJson(Ext e) {
        JsonObject j = new JsonObject();
        j.addProperty("extension", e.extension);
        j.addProperty("name", e.name);
        j.addProperty("email", e.email);
        JsonArray departments = new JsonArray();
        e.departments.forEach(departments::add);
        j.add("departments", departments);
        j.addProperty("description", "");
        j.addProperty("location", "");
        j.addProperty("title", "");
        j.addProperty("protocol", "sip");
        j.addProperty("videosupport", "no");
        j.addProperty("voicemail", e.password != null ? "yes" : "no");
        j.addProperty("avatar", e.avatar);
        j.addProperty("dnd", 0);
        j.addProperty("hint", e.hint);
        j.addProperty("online_duration", 0);
        j.add("mobile_phones", phonesJson(e));
        return j;
    }

    /**
     * Each pair becomes a one-key object such as {"+15550101": "Mobile"}, the same shape
     * cmd_set_mobile_phones reads.
     */
    private static JsonArray phonesJson(Ext e) {
        JsonArray phones = new JsonArray();
        for (String[] p : e.phones) {
            JsonObject phone = new JsonObject();
            phone.addProperty(p[0], p[1]);
            phones.add(phone);
        }
        return phones;
    }

    private static Voicemail find(Ext u, String folder, String file) {
        // An unknown folder is searched as an empty list and gives null.
        for (Voicemail vm : u.voicemail.getOrDefault(folder, new ArrayList<>())) {
            if (vm.fileName.equals(file)) {
                return vm;
            }
        }
        return null;
    }

    /** A WAV file: 8 kHz, 8-bit mono PCM, a sine tone of the given pitch. */
    static byte[] wav(int seconds, int pitch) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, so samples are centred on 128 and, with amplitude 60, stay
            // within 68 to 188.
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * pitch * i / 8000.0)));
        }
        return b.array();
    }

    /**
     * Returns r so further properties can be chained onto the success reply.
     */
    private static JsonObject ok(JsonObject r) {
        r.addProperty("success", 1);
        return r;
    }

    private static JsonObject fail(JsonObject r, String message) {
        r.addProperty("success", 0);
        r.addProperty("message", message);
        return r;
    }

    /**
     * Gives null for a missing key, or for an object, array or JSON null value; numbers come back
     * as their string form.
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    /**
     * A missing or non-numeric value reads as 0; a numeric string such as "1" reads as 1.
     */
    private static int num(JsonObject o, String key) {
        try {
            return o.has(key) ? o.get(key).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
