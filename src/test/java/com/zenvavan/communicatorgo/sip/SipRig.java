package com.zenvavan.communicatorgo.sip;

import com.zenvavan.communicatorgo.App;
import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.pw.model.Profile;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.events.Events;
import com.zenvavan.communicatorgo.sip.events.SipEvents;
import com.zenvavan.communicatorgo.sip.service.MediaManager;
import com.zenvavan.communicatorgo.sip.service.SipService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import pbx.SipServer;

import static org.junit.Assert.assertTrue;

/**
 * The SIP side of a PBX login for tests: the stand-in SIP server on 127.0.0.1 with the account,
 * the Profile pointed at it as the PBX config would, the SIP service, and what it posts, in order.
 */
public class SipRig extends ExternalResource {
    public static final String USER = "7100+android";
    public static final String SECRET = "secret-7100";

    public SipServer server;
    public ServiceController<SipService> service;
    /** Session of each CallStateChangedEvent, RegistrationUpdated and MissedCall, in order. */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    private int seen;
    /** Whether the status was registered when the last RegistrationUpdated was posted. */
    public volatile boolean registeredAtLastUpdate;

    @Override
    protected void before() throws Exception {
        server = new SipServer();
        server.secrets.put(USER, SECRET);
        Profile.getInstance(App.app).setTenantCode("7").setExtension("100").setSecret(SECRET)
                .setSipProxy("127.0.0.1").setSipPort(server.port).setName("Seven Hundred");
        // the status object and the media manager outlive a test's application
        App.app.registrationStatus.setSipStatusCode(RegistrationStatus.SipStatus.REGISTERING);
        ReflectionHelpers.setStaticField(MediaManager.class, "instance", null);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void after() {
        EventBus.getDefault().unregister(this);
        if (service != null) {
            service.destroy();
        }
        // the stack takes a second to stop: no need to wait for it
        new Thread(server::stop).start();
    }

    public void startService() {
        service = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
    }

    /** Starts the service and waits until it is registered. */
    public void register() {
        startService();
        await("registration", () -> registeredAtLastUpdate);
    }

    /**
     * Opens a screen while the app's SIP thread waits, so that the call the screen places is
     * answered only after the screen listens for its states.
     */
    public <T> T holdingSip(Supplier<T> open) {
        CountDownLatch release = new CountDownLatch(1);
        service.get().getExecutor().execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            return open.get();
        } finally {
            release.countDown();
        }
    }

    public void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /** Waits for the next posted call state that matches, after the last one returned. */
    public SipCallSession next(String what, Predicate<SipCallSession> match) {
        await(what, () -> {
            for (int i = seen; i < events.size(); i++) {
                if (events.get(i) instanceof SipCallSession && match.test((SipCallSession) events.get(i))) {
                    seen = i + 1;
                    return true;
                }
            }
            return false;
        });
        return (SipCallSession) events.get(seen - 1);
    }

    public SipCallSession next(int state) {
        return next("call state " + state, s -> s.getCallState() == state);
    }

    /** Bounded wait that keeps the main looper running, so main-thread subscribers get events. */
    public static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            ShadowLooper.idleMainLooper();
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    public void onEvent(Events.CallStateChangedEvent event) {
        events.add(event.getSession());
    }

    public void onEvent(SipEvents.RegistrationUpdated event) {
        registeredAtLastUpdate = App.app.registrationStatus.isSipRegistered();
        events.add(event);
    }

    public void onEvent(SipEvents.MissedCall event) {
        events.add(event);
    }
}
