package com.zenvavan.communicatorgo;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavan.communicatorgo.common.CommonNotificationsManager;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.ExtensionsAvatars;
import com.zenvavan.communicatorgo.pw.PwConnection;
import com.zenvavan.communicatorgo.pw.PwService;
import com.zenvavan.communicatorgo.pw.model.PbxwareConfig;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.pw.model.PwEvents;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import de.greenrobot.event.EventBus;
import pbx.PbxServer;
import pbx.PbxTls;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper, a JUnit rule: starts the PBX stand-in (stubs/pbx) on 127.0.0.1 for one test and
 * points the app at it: its certificate trusted through javax.net.ssl.trustStore, a hostname
 * verifier that checks the certificate's names (the JVM has none that does), dnsjava's resolver
 * at its DNS (dns.server), and fresh app singletons on a fresh event bus whose events it records.
 */
public class PbxRule extends ExternalResource {

    private static final long WAIT_MS = 20000;

    public PbxServer pbx;
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private final int port;
    private ServiceController<PwService> service;

    public PbxRule() {
        this(0);
    }

    /** The stand-in listens on this port, or on any free one while this one is taken. */
    public PbxRule(int port) {
        this.port = port;
    }

    @Override
    protected void before() throws Throwable {
        freshSingletons();
        try {
            pbx = new PbxServer(port);
        } catch (BindException e) {
            pbx = new PbxServer(0);
        }
        System.setProperty("javax.net.ssl.trustStore", PbxTls.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PbxTls.PASSWORD);
        forgetDefaultTrust();
        HttpsURLConnection.setDefaultHostnameVerifier(PbxRule::namedInCertificate);
        System.setProperty("dns.server", "127.0.0.1:" + pbx.dnsPort());
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        try {
            pbx.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records every event posted on the bus. */
    public void onEvent(Object event) {
        events.add(event);
    }

    /** Android's check: the host must be one of the certificate's DNS or IP names. */
    static boolean namedInCertificate(String host, SSLSession session) {
        try {
            Collection<List<?>> names = ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames();
            if (names != null) {
                for (List<?> name : names) {
                    int type = (Integer) name.get(0);
                    if ((type == 2 || type == 7) && host.equalsIgnoreCase((String) name.get(1))) {
                        return true;
                    }
                }
            }
        } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
            return false;
        }
        return false;
    }

    /**
     * Conscrypt, Robolectric's TLS provider, reads the trust store once, when something first asks
     * for the default trust (an earlier test may have): it is made to read it again.
     */
    private static void forgetDefaultTrust() throws ReflectiveOperationException {
        try {
            Field f = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ClassNotFoundException e) {
            // not in use: the JDK's own TLS reads the trust store again by itself
        }
    }

    /**
     * Each test has its own Application, but the app's singletons are static and would keep the
     * last test's; they are dropped and the new Application takes fresh ones.
     */
    private static void freshSingletons() throws ReflectiveOperationException {
        for (Object[] s : new Object[][]{{Profile.class, "PROFILE"}, {PbxwareConfig.class, "instance"},
                {PwConnection.class, "instance"}, {CommonNotificationsManager.class, "instance"},
                {EventBus.class, "defaultInstance"}}) {
            Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        App app = App.app;
        app.profile = Profile.getInstance(app);
        app.registrationStatus.reset();
        app.registrationStatus = RegistrationStatus.getInstance();
        ExtensionsAvatars.refresh(app);
        app.avatarHashes = ExtensionsAvatars.getInstance(app);
    }

    /** The profile as it is read when the app starts again. */
    public static Profile reloadedProfile() throws ReflectiveOperationException {
        Field f = Profile.class.getDeclaredField("PROFILE");
        f.setAccessible(true);
        f.set(null, null);
        App.app.profile = Profile.getInstance(App.app);
        return App.app.profile;
    }

    /** The profile as the sign-in form leaves it for this user of the stand-in, server typed in. */
    public Profile typedIn(String email) {
        return Profile.getInstance(App.app).setEmail(email).setPassword(pbx.user(email).password)
                .setServerAddress("localhost").setServerPort(pbx.port());
    }

    /** The profile of a user who has finished signing in: the PBX service logs in when it starts. */
    public Profile signedIn(String email) {
        Profile profile = typedIn(email).setCompleted(true).setLoggedOut(false);
        profile.setSslPort(String.valueOf(pbx.httpsPort()));
        profile.save();
        return profile;
    }

    public PwService startPwService() {
        service = Robolectric.buildService(PwService.class).create();
        return service.get();
    }

    /** Signs this user in and waits until the app is logged in and has the directory. */
    public PwService startSignedIn(String email) {
        signedIn(email);
        PwService s = startPwService();
        await(PwConnection.LoginResponse.class, r -> r.loginSuccessful);
        await(PwEvents.ExtensionsLoaded.class);
        return s;
    }

    public <T> T await(Class<T> type) {
        return await(type, e -> true);
    }

    /** Runs the main looper until an event of this type that matches has been posted; takes it. */
    public <T> T await(Class<T> type, Predicate<T> match) {
        Object[] found = new Object[1];
        until(type.getSimpleName(), () -> {
            for (Object e : events) {
                if (type.isInstance(e) && match.test(type.cast(e))) {
                    events.remove(e);
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** Runs the main looper (its clock too) until the condition holds, for at most 20 s. */
    public void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " within " + WAIT_MS + " ms; events: " + events);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another phone of the same kind, connecting to the stand-in as the app does. */
    public Device device() throws Exception {
        return new Device(pbx.port());
    }

    public static class Device implements Closeable {
        private final SSLSocket socket;
        private final BufferedReader in;

        Device(int port) throws Exception {
            Socket raw = new Socket("localhost", port);
            raw.setSoTimeout((int) WAIT_MS);
            raw.getOutputStream().write("{\"action\":\"ssl\"}\n".getBytes(StandardCharsets.UTF_8));
            new BufferedReader(new InputStreamReader(raw.getInputStream(), StandardCharsets.UTF_8)).readLine();
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, null, null);
            socket = (SSLSocket) tls.getSocketFactory().createSocket(raw, "localhost", port, true);
            socket.startHandshake();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        /** Signs in as the app does (same client type); the reply. */
        public JsonObject signIn(String email, String password, boolean force) throws IOException {
            JsonObject auth = new JsonObject();
            auth.addProperty("action", "auth2");
            auth.addProperty("email", email);
            auth.addProperty("password", password);
            auth.addProperty("client_type", "glocom_android");
            if (force) {
                auth.addProperty("force_login", 1);
            }
            JsonArray list = new JsonArray();
            list.add("user_event");
            JsonObject filter = new JsonObject();
            filter.add("list", list);
            filter.addProperty("allow", 1);
            auth.add("events", filter);
            return send(auth);
        }

        public JsonObject send(JsonObject request) throws IOException {
            socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
            return next();
        }

        /** The next line from the PBX, null once it has closed the connection. */
        public JsonObject next() throws IOException {
            String line = in.readLine();
            return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
