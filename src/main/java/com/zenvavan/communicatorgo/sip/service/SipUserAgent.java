/*
 * A SIP user agent on the JAIN-SIP stack that signals calls but carries no audio. register opens
 * the stack on first use and keeps one Registration, which is refreshed at half its expiry.
 * Outgoing and incoming calls are Call entries in calls, keyed by SIP Call-ID, and every state
 * change goes through notify, which removes ended calls, publishes a fresh list to
 * SipService.activeCalls and informs the receiver. Stack callbacks are passed to the single SIP
 * executor through onSipThread, so calls, registration and stack events are all handled on one
 * thread, in order. A 401 or 407 challenge to a REGISTER or a first INVITE is answered once, by
 * resending the request with the next CSeq and digest credentials.
 */
package com.zenvavan.communicatorgo.sip.service;

import android.os.SystemClock;

import com.zenvavan.communicatorgo.model.RegistrationStatus;
import com.zenvavan.communicatorgo.sip.api.SipCallSession;
import com.zenvavan.communicatorgo.sip.api.SipProfile;
import com.zenvavan.communicatorgo.sip.pjsip.UAStateReceiver;
import com.zenvavan.communicatorgo.ui.phone.call.CallInfoParameter;
import com.zenvavan.communicatorgo.utils.Logger;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP user agent on the JAIN-SIP stack: registration with digest authentication, calls as
 * caller and callee, hold by re-INVITE, DTMF by INFO (no RTP is sent, so RFC 2833 is not possible)
 * and transfers by REFER. Everything runs on the service's SIP thread, stack callbacks included;
 * the UAStateReceiver hears what comes of it.
 */
class SipUserAgent implements SipListener {
    private static final String TAG = SipUserAgent.class.getSimpleName();
    /**
     * Seconds asked of the registrar; registered schedules the refresh at half of this, 150
     * seconds.
     */
    private static final int EXPIRES = 300;
    /**
     * Offered in SDP only: no media is sent or received.
     */
    private static final int RTP_PORT = 4000;
    /**
     * The static RTP payload numbers of RFC 3551 for the codecs that have one; any other codec
     * gets a dynamic number from 96.
     */
    private static final Map<String, Integer> STATIC_PAYLOADS = new HashMap<>();
    /**
     * Counts the stacks created, so that a stack opened after shutdown gets a new STACK_NAME
     * (app1, app2 and so on).
     */
    private static int stacks;

    static {
        STATIC_PAYLOADS.put("PCMU/8000", 0);
        STATIC_PAYLOADS.put("GSM/8000", 3);
        STATIC_PAYLOADS.put("PCMA/8000", 8);
        STATIC_PAYLOADS.put("G722/8000", 9);
    }

    /**
     * Lets SIP work throw checked exceptions, which guarded logs.
     */
    interface Task {
        void run() throws Exception;
    }

    /**
     * One call as the agent keeps it; the receiver gets copies.
     */
    private static class Call {
        /**
         * callId is the app's own sequential number that screens use, not the SIP Call-ID that
         * keys calls.
         */
        int callId, callState, lastStatusCode;
        String remoteContact, normalizedRemoteContact, lastStatusComment, localTag, codec;
        long callStart, connectStart, sdpVersion;
        /**
         * holdPending is the direction the next SDP asks for, and localHeld changes only once a
         * re-INVITE succeeds. cancelled marks a CANCEL sent, so a 200 that crosses it is still
         * ended with BYE.
         */
        boolean localHeld, incoming, holdPending, cancelled;
        Dialog dialog;
        ClientTransaction inviteTx;
        ServerTransaction inviteSt;
        Request invite;

        /**
         * Codec, tags and SIP objects stay in the agent; the receiver and screens get only this
         * snapshot.
         */
        SipCallSession copy() {
            return new SipCallSession(callId, callState, remoteContact, normalizedRemoteContact, lastStatusCode,
                    lastStatusComment, callStart, connectStart, localHeld);
        }
    }

    /**
     * The account of one REGISTER dialog (its own Call-ID).
     */
    private class Registration {
        final String user, secret, displayName, transport, callId;
        final SipURI registrar;
        final Address aor;
        /**
         * Incremented for each REGISTER in this Call-ID, including refreshes, unregisters and
         * challenge retries.
         */
        long cseq;
        boolean bound;
        /**
         * The registrar's last digest challenge, for an unregister that cannot wait for another.
         */
        WWWAuthenticateHeader challenge;
        /**
         * The nc value for qop "auth"; it restarts at 1 for each new nonce.
         */
        int nonceCount;

        Registration(SipProfile account) throws Exception {
            user = account.username;
            secret = account.data;
            displayName = account.display_name;
            registrar = (SipURI) addresses.createURI(account.reg_uri);
            // The transport comes from the registrar URI's transport parameter:
            // "sip:pbx:5060;transport=tls" gives "tls", and no parameter gives "udp".
            transport = registrar.getTransportParam() == null ? "udp" : registrar.getTransportParam();
            aor = addresses.createAddress(account.acc_id);
            // A fresh Call-ID per Registration lets responses and timeouts be matched to the
            // current registration only.
            callId = UUID.randomUUID().toString();
        }

        boolean sameBinding(Registration other) {
            // Equal AOR and registrar mean the binding is unchanged, so the old one does not need
            // an unregister.
            return other.aor.equals(aor) && other.registrar.equals(registrar);
        }
    }

    private final ScheduledExecutorService sipThread;
    private final UAStateReceiver receiver;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    /**
     * Insertion order makes the first value the oldest call still in progress, which transfer
     * falls back to and which comes first in the published list.
     */
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private SipStack stack;
    private SipProvider provider;
    private String localIp;
    private int localPort;
    private Registration registration;
    /**
     * Empty until register sets it, so ourCodecs offers nothing before then.
     */
    private String[] codecs = {};
    /**
     * Numbers start at 0 and are never reused within this agent.
     */
    private int nextCallId;
    /**
     * -1 means no call has been focused.
     */
    private int focusedCallId = -1;

    SipUserAgent(ScheduledExecutorService sipThread, UAStateReceiver receiver) throws Exception {
        this.sipThread = sipThread;
        this.receiver = receiver;
        SipFactory factory = SipFactory.getInstance();
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
    }

    /**
     * Registers the account; a changed account or transport first drops the old binding.
     */
    void register(SipProfile account, String[] codecs) throws Exception {
        this.codecs = codecs;
        Registration next = new Registration(account);
        // REGISTERING is reported before the stack opens; if opening fails, UNREGISTERED is
        // reported and the exception goes on to guarded, which logs it.
        receiver.onRegistrationState(RegistrationStatus.SipStatus.REGISTERING, "Registering");
        try {
            openStack(next);
        } catch (Exception e) {
            receiver.onRegistrationState(RegistrationStatus.SipStatus.UNREGISTERED, e.getMessage());
            throw e;
        }
        // The old binding is removed (expires 0) only if it is bound and belongs to a different
        // AOR or registrar. This must happen before registration is replaced, because request
        // builds From, Via and Contact from the current registration.
        if (registration != null && registration.bound && !registration.sameBinding(next)) {
            sendRegister(registration, 0);
        }
        // Assigned before the REGISTER is sent, so request and the response handler see the new
        // account.
        registration = next;
        sendRegister(next, EXPIRES);
    }

    /**
     * Ends every call, drops the binding and stops the stack.
     */
    void shutdown() throws Exception {
        // Loops over a copy because end, through notify, removes entries from calls. hangup ends a
        // ringing or connected call itself, but an unanswered outgoing call only gets a CANCEL, so
        // that call is ended here.
        for (Call c : new ArrayList<>(calls.values())) {
            hangup(c.callId);
            if (c.callState != SipCallSession.InvState.DISCONNECTED) {
                end(c, 0, null);
            }
        }
        // The unregister goes out while the stack is still running.
        if (registration != null && registration.bound) {
            sendRegister(registration, 0);
        }
        // Clearing registration makes later responses and pending refresh timers fail their
        // "current registration" checks.
        registration = null;
        if (stack != null) {
            // Stopping the stack means the next register creates a new one, with a new name and a
            // newly probed address.
            stack.stop();
            stack = null;
        }
    }

    private void openStack(Registration r) throws Exception {
        if (stack == null) {
            // Connecting a UDP socket sends nothing, but makes the system choose the local address
            // that routes to the registrar; that address goes into Via, Contact and SDP.
            try (DatagramSocket probe = new DatagramSocket()) {
                probe.connect(InetAddress.getByName(r.registrar.getHost()), r.registrar.getPort());
                localIp = probe.getLocalAddress().getHostAddress();
            }
            // Binding port 0 lets the system pick a free port; the socket is closed so the stack
            // can bind that port for each transport.
            try (DatagramSocket free = new DatagramSocket(0, InetAddress.getByName(localIp))) {
                localPort = free.getLocalPort();
            }
            Properties properties = new Properties();
            properties.setProperty("javax.sip.STACK_NAME", "app" + ++stacks);
            // One stack thread, callbacks in order: a 180 sent just before a 200 is not lost.
            properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            // With one stack thread and no reentrant listener, the stack delivers its callbacks
            // one at a time, in the order they arrive.
            properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
            stack = SipFactory.getInstance().createSipStack(properties);
            provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, r.transport));
            provider.addSipListener(this);
        } else if (provider.getListeningPoint(r.transport) == null) {
            provider.addListeningPoint(stack.createListeningPoint(localIp, localPort, r.transport));
        }
    }

    private void sendRegister(Registration r, int expires) throws Exception {
        // The registrar URI is the request URI and the AOR is the To address. Each REGISTER takes
        // the next CSeq in the same Call-ID.
        Request register = request(Request.REGISTER, r.registrar, r.aor, r.callId, ++r.cseq);
        register.addHeader(headers.createExpiresHeader(expires));
        // A REGISTER that binds is sent without credentials and is authenticated in response when
        // challenged; only an unregister reuses the stored challenge.
        if (expires == 0 && r.challenge != null) {
            authorize(register, r.challenge, r);
        }
        send(provider.getNewClientTransaction(register));
    }

    private void send(ClientTransaction tx) throws Exception {
        try {
            tx.sendRequest();
        } catch (Exception e) {
            // Only a REGISTER failure changes the registration status; makeCall handles a failed
            // INVITE itself.
            if (tx.getRequest().getMethod().equals(Request.REGISTER)) {
                receiver.onRegistrationState(RegistrationStatus.SipStatus.UNREGISTERED, e.getMessage());
            }
            throw e;
        }
    }

    private Request request(String method, SipURI target, Address to, String callId, long cseq) throws Exception {
        // Every request needs a registration, so register must have run first.
        Registration r = registration;
        Address from = addresses.createAddress(r.aor.getURI());
        from.setDisplayName(r.displayName);
        // Each request gets a new random From tag and a To with no tag, as the start of a new
        // dialog or transaction; Max-Forwards is 70.
        Request request = messages.createRequest(target, method, headers.createCallIdHeader(callId),
                headers.createCSeqHeader(cseq, method), headers.createFromHeader(from, tag()),
                headers.createToHeader(to, null),
                Arrays.asList(headers.createViaHeader(localIp, localPort, r.transport, null)),
                headers.createMaxForwardsHeader(70));
        request.addHeader(contact());
        return request;
    }

    private ContactHeader contact() throws Exception {
        // The Contact is user@localIp:localPort with the account's transport, so the peer sends
        // requests straight back to this stack.
        SipURI uri = addresses.createSipURI(registration.user, localIp);
        uri.setPort(localPort);
        uri.setTransportParam(registration.transport);
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    /**
     * Digest credentials (RFC 2617, with qop "auth" when offered) for the challenged request.
     */
    private void authorize(Request request, WWWAuthenticateHeader challenge, Registration r) throws Exception {
        // A 407 Proxy-Authenticate challenge is answered with Proxy-Authorization, and a 401 with
        // Authorization.
        AuthorizationHeader credentials = challenge instanceof ProxyAuthenticateHeader
                ? headers.createProxyAuthorizationHeader("Digest") : headers.createAuthorizationHeader("Digest");
        String nonce = challenge.getNonce();
        // HA1 = MD5(user:realm:secret) and HA2 = MD5(method:request-URI).
        String ha1 = md5(r.user + ":" + challenge.getRealm() + ":" + r.secret);
        String ha2 = md5(request.getMethod() + ":" + request.getRequestURI());
        credentials.setUsername(r.user);
        credentials.setRealm(challenge.getRealm());
        credentials.setNonce(nonce);
        credentials.setURI(request.getRequestURI());
        credentials.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) {
            credentials.setOpaque(challenge.getOpaque());
        }
        if (challenge.getQop() != null && challenge.getQop().contains("auth")) {
            // The count goes up only when the nonce equals the one stored in the registration's
            // last challenge. In response, authorize runs before that challenge is stored, so a
            // first 401 with nonce "a" gives 1, and a later unregister that reuses "a" gives 2.
            r.nonceCount = nonce.equals(r.challenge == null ? null : r.challenge.getNonce()) ? r.nonceCount + 1 : 1;
            String cnonce = tag();
            credentials.setQop("auth");
            credentials.setNonceCount(r.nonceCount);
            credentials.setCNonce(cnonce);
            // The response is MD5(HA1:nonce:nc:cnonce:auth:HA2), with nc as eight hex digits, so a
            // count of 1 becomes "00000001".
            credentials.setResponse(md5(ha1 + ":" + nonce + ":" + String.format("%08x", r.nonceCount) + ":" + cnonce
                    + ":auth:" + ha2));
        } else {
            // Without qop the response is MD5(HA1:nonce:HA2).
            credentials.setResponse(md5(ha1 + ":" + nonce + ":" + ha2));
        }
        // setHeader replaces any earlier credentials header of the same name on the request.
        request.setHeader(credentials);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The text is hashed as UTF-8, and each byte becomes two lowercase hex digits, giving 32
        // characters.
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String tag() {
        // A random hex string used for From tags, local To tags and cnonce values.
        return Long.toHexString(Double.doubleToLongBits(Math.random()));
    }

    // ---- calls, on behalf of the screens

    void makeCall(String callee) throws Exception {
        Call c = new Call();
        c.callId = nextCallId++;
        c.callState = SipCallSession.InvState.CALLING;
        c.normalizedRemoteContact = callee;
        c.callStart = System.currentTimeMillis();
        // The callee is dialled at the registrar's host, port and transport: registrar
        // sip:pbx:5060;transport=tcp and callee 123 give sip:123@pbx:5060;transport=tcp.
        SipURI target = (SipURI) registration.registrar.clone();
        target.setUser(callee);
        Address to = addresses.createAddress(target);
        c.remoteContact = to.toString();
        String callId = UUID.randomUUID().toString();
        c.invite = request(Request.INVITE, target, to, callId, 1);
        c.invite.setContent(sdp(c, ourCodecs()), headers.createContentTypeHeader("application", "sdp"));
        // The call is stored and reported as CALLING before sending, so the screens see it even
        // when sending fails; a failure then ends it with 503.
        calls.put(callId, c);
        notify(c);
        c.inviteTx = provider.getNewClientTransaction(c.invite);
        // The dialog comes from the INVITE transaction and carries the ACK, BYE, re-INVITE, INFO
        // and REFER requests later.
        c.dialog = c.inviteTx.getDialog();
        try {
            send(c.inviteTx);
        } catch (Exception e) {
            end(c, Response.SERVICE_UNAVAILABLE, e.getMessage());
        }
    }

    void answer(int callId) throws Exception {
        Call c = find(callId);
        if (c == null || c.callState != SipCallSession.InvState.INCOMING) {
            return;
        }
        // Our codecs are matched to every offered codec by name and rate, ignoring case. The
        // result follows our priority but keeps their payload numbers: ours [0 PCMU/8000, 8
        // PCMA/8000] against an offer of [8 PCMA/8000, 0 PCMU/8000] gives PCMU first.
        List<String> common = new ArrayList<>();
        List<String> offered = codecsOf(new String(c.invite.getRawContent()));
        for (String ours : ourCodecs()) {
            for (String theirs : offered) {
                if (name(theirs).equalsIgnoreCase(name(ours))) {
                    common.add(theirs);
                }
            }
        }
        if (common.isEmpty()) {
            // With no codec in common, the call is refused with 488 and ended.
            c.inviteSt.sendResponse(response(c, Response.NOT_ACCEPTABLE_HERE));
            end(c, Response.NOT_ACCEPTABLE_HERE, "Not Acceptable Here");
            return;
        }
        Response ok = response(c, Response.OK);
        ok.addHeader(contact());
        ok.setContent(sdp(c, common), headers.createContentTypeHeader("application", "sdp"));
        c.codec = name(common.get(0));
        c.inviteSt.sendResponse(ok);
        c.dialog = c.inviteSt.getDialog();
        // The call stays CONNECTING until the caller's ACK arrives, which request turns into
        // CONFIRMED and the start of the call timer.
        c.callState = SipCallSession.InvState.CONNECTING;
        notify(c);
    }

    /**
     * Rejects a ringing incoming call, cancels an unanswered outgoing one, and says BYE to any
     * other.
     */
    void hangup(int callId) throws Exception {
        Call c = find(callId);
        if (c == null) {
            return;
        }
        // A ringing incoming call is declined with 603 and ended at once.
        if (c.callState == SipCallSession.InvState.INCOMING) {
            c.inviteSt.sendResponse(response(c, Response.DECLINE));
            end(c, Response.DECLINE, "Decline");
        } else if (!c.incoming && c.callState < SipCallSession.InvState.CONNECTING) {
            c.cancelled = true;
            provider.getNewClientTransaction(c.inviteTx.createCancel()).sendRequest();
        } else {
            // The call is ended as soon as the BYE is sent, without waiting for its 200, and code
            // 0 keeps the last status.
            sendInDialog(c, c.dialog.createRequest(Request.BYE));
            end(c, 0, null);
        }
    }

    void focus(int callId) {
        // Not checked against calls; transfer falls back to the oldest call when this id is not
        // found.
        focusedCallId = callId;
    }

    void hold(int callId, boolean hold) throws Exception {
        Call c = find(callId);
        if (c == null || c.callState != SipCallSession.InvState.CONFIRMED) {
            return;
        }
        // Set before sdp runs, because sdp reads it to choose sendonly or sendrecv; invited copies
        // it to localHeld on success and restores it on refusal.
        c.holdPending = hold;
        Request reinvite = c.dialog.createRequest(Request.INVITE);
        reinvite.addHeader(contact());
        reinvite.setContent(sdp(c, ourCodecs()), headers.createContentTypeHeader("application", "sdp"));
        sendInDialog(c, reinvite);
    }

    void dtmf(int callId, char digit) throws Exception {
        Call c = find(callId);
        if (c == null || c.callState != SipCallSession.InvState.CONFIRMED) {
            return;
        }
        Request info = c.dialog.createRequest(Request.INFO);
        // The digit travels as an application/dtmf-relay INFO body with a duration of 160 ms.
        info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                headers.createContentTypeHeader("application", "dtmf-relay"));
        sendInDialog(c, info);
    }

    /**
     * Blind transfer of the focused call, or of the first call when none was focused.
     */
    void transfer(String target) throws Exception {
        // If the focused id is -1 or names a call that has ended, the oldest call is used; with no
        // calls at all, refer finds null and sends nothing.
        Call c = find(focusedCallId);
        if (c == null && !calls.isEmpty()) {
            c = calls.values().iterator().next();
        }
        SipURI uri = (SipURI) registration.registrar.clone();
        // The target is addressed at the registrar, the same way makeCall addresses a callee.
        uri.setUser(target);
        refer(c, addresses.createAddress(uri));
    }

    /**
     * Attended transfer: the source's peer is sent on to the destination's, replacing our call
     * with it.
     */
    void transfer(int sourceCallId, int destinationCallId) throws Exception {
        Call destination = find(destinationCallId);
        if (destination == null) {
            return;
        }
        Dialog d = destination.dialog;
        // The Replaces value names the destination dialog by its Call-ID and tags. It is
        // URL-encoded because it travels as a header inside the Refer-To URI, so
        // "abc;to-tag=x;from-tag=y" becomes "abc%3Bto-tag%3Dx%3Bfrom-tag%3Dy".
        String replaces = d.getCallId().getCallId() + ";to-tag=" + d.getRemoteTag() + ";from-tag=" + d.getLocalTag();
        refer(find(sourceCallId), addresses.createAddress("<" + d.getRemoteParty().getURI()
                + "?Replaces=" + URLEncoder.encode(replaces, "UTF-8") + ">"));
    }

    private void refer(Call c, Address referTo) throws Exception {
        // Only a confirmed call is referred; a missing or unconfirmed source sends nothing.
        if (c == null || c.callState != SipCallSession.InvState.CONFIRMED) {
            return;
        }
        Request refer = c.dialog.createRequest(Request.REFER);
        refer.addHeader(headers.createReferToHeader(referTo));
        refer.addHeader(contact());
        sendInDialog(c, refer);
    }

    /**
     * Returns an empty list for an unknown id; the codec is null until the call has connected.
     */
    List<CallInfoParameter> callInfo(int callId) {
        List<CallInfoParameter> info = new ArrayList<>();
        Call c = find(callId);
        if (c != null) {
            info.add(new CallInfoParameter("Remote contact", c.remoteContact));
            info.add(new CallInfoParameter("Codec", c.codec));
            info.add(new CallInfoParameter("Transport", registration.transport.toUpperCase()));
            info.add(new CallInfoParameter("Last status", c.lastStatusCode + " " + c.lastStatusComment));
        }
        return info;
    }

    private Call find(int callId) {
        // A linear search, because calls is keyed by SIP Call-ID, not by the app's number.
        for (Call c : calls.values()) {
            if (c.callId == callId) {
                return c;
            }
        }
        return null;
    }

    private void sendInDialog(Call c, Request request) throws Exception {
        // The dialog fills in its own CSeq, tags and route for in-dialog requests.
        c.dialog.sendRequest(provider.getNewClientTransaction(request));
    }

    private Response response(Call c, int code) throws Exception {
        // Every response to the stored incoming INVITE carries the call's local tag, so 180, 200,
        // 487, 488 and 603 all name the same dialog.
        Response response = messages.createResponse(code, c.invite);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(c.localTag);
        return response;
    }

    /**
     * A call that goes on, with the status of its last answer: a failed transfer or re-INVITE.
     */
    private void report(Call c, int code, String comment) {
        // The call keeps its state; only the status shown with it changes.
        c.lastStatusCode = code;
        c.lastStatusComment = comment;
        notify(c);
    }

    private void end(Call c, int code, String comment) {
        // Code 0 keeps the previous status, so a call ended by BYE still shows its last answer,
        // for example 200 OK.
        if (code != 0) {
            c.lastStatusCode = code;
            c.lastStatusComment = comment;
        }
        c.callState = SipCallSession.InvState.DISCONNECTED;
        notify(c);
    }

    private void notify(Call c) {
        // The ended call is removed before the list is built, so the list leaves it out while the
        // receiver still gets its DISCONNECTED copy.
        if (c.callState == SipCallSession.InvState.DISCONNECTED) {
            calls.values().remove(c);
        }
        List<SipCallSession> all = new ArrayList<>();
        for (Call call : calls.values()) {
            all.add(call.copy());
        }
        // A new list is published each time and never changed afterwards; the receiver gets a
        // separate copy, so nothing it does can alter the published list.
        SipService.activeCalls = all;
        receiver.onCallState(c.copy(), new ArrayList<>(all));
    }

    // ---- SDP: the codec order of App.getCodecsByPriority, as "payload name/rate"

    private List<String> ourCodecs() {
        List<String> out = new ArrayList<>();
        // Codecs without a static number take dynamic numbers from 96 in priority order, and
        // "G722/16000" becomes "9 G722/8000".
        int dynamic = 96;
        for (String codec : codecs) {
            String[] parts = codec.split("/");
            // G722 is 16 kHz audio with an 8000 RTP clock (RFC 3551)
            String map = parts[0] + "/" + (parts[0].equalsIgnoreCase("G722") ? "8000" : parts[1]);
            // The lookup is in upper case, so "pcmu/8000" still finds payload 0.
            Integer payload = STATIC_PAYLOADS.get(map.toUpperCase());
            out.add((payload != null ? payload : dynamic++) + " " + map);
        }
        return out;
    }

    private static List<String> codecsOf(String sdp) {
        // The map is seeded with the static payloads, so an offer that omits a=rtpmap for them
        // still resolves; rtpmap lines override the seeded entries.
        Map<String, String> maps = new HashMap<>();
        for (Map.Entry<String, Integer> e : STATIC_PAYLOADS.entrySet()) {
            maps.put(String.valueOf(e.getValue()), e.getKey());
        }
        List<String> payloads = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=rtpmap:")) {
                String[] map = line.substring(9).split(" ", 2);
                maps.put(map[0], map[1]);
            } else if (line.startsWith("m=audio ")) {
                // Fields after the third in the m=audio line are the payload numbers: "m=audio
                // 4000 RTP/AVP 0 8" gives ["0", "8"]. Only the last m=audio line is kept, and a
                // payload with no map comes out as "N null".
                payloads = Arrays.asList(line.split(" ")).subList(3, line.split(" ").length);
            }
        }
        List<String> out = new ArrayList<>();
        for (String payload : payloads) {
            out.add(payload + " " + maps.get(payload));
        }
        return out;
    }

    private static String name(String codec) {
        // Drops the payload number: "0 PCMU/8000" gives "PCMU/8000".
        return codec.substring(codec.indexOf(' ') + 1);
    }

    private String sdp(Call c, List<String> offer) {
        StringBuilder payloads = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (String codec : offer) {
            String payload = codec.substring(0, codec.indexOf(' '));
            payloads.append(' ').append(payload);
            maps.append("a=rtpmap:").append(payload).append(' ').append(name(codec)).append("\r\n");
        }
        // The o= line uses the app call id as its session id and increments the version on each
        // SDP, so a re-INVITE offer shows as changed. Connection and media lines advertise localIp
        // and the fixed RTP port.
        return "v=0\r\no=- " + c.callId + " " + ++c.sdpVersion + " IN IP4 " + localIp + "\r\ns=-\r\n"
                + "c=IN IP4 " + localIp + "\r\nt=0 0\r\nm=audio " + RTP_PORT + " RTP/AVP" + payloads + "\r\n"
                + maps + (c.holdPending ? "a=sendonly" : "a=sendrecv") + "\r\n";
    }

    // ---- the stack's callbacks, handed on to the SIP thread

    /**
     * Runs the task on the SIP thread; what it throws is logged.
     */
    void onSipThread(Task task) {
        // Used for stack callbacks, service requests and timers alike, so all of them run one at a
        // time on the SIP thread.
        sipThread.execute(guarded(task));
    }

    private static Runnable guarded(final Task task) {
        return () -> {
            try {
                task.run();
            } catch (Exception e) {
                // Failures are logged here, since nothing else reads the outcome of the task.
                Logger.e(TAG, "SIP: " + e);
            }
        };
    }

    @Override
    public void processRequest(RequestEvent event) {
        // Each callback only queues work, so all state changes happen on the SIP thread.
        onSipThread(() -> request(event));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        onSipThread(() -> response(event));
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
        onSipThread(() -> timeout(event));
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
        // I/O errors are only logged and change no call or registration state.
        Logger.w(TAG, "I/O error with " + event.getHost() + ":" + event.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }

    private void timeout(TimeoutEvent event) {
        // Only timeouts of requests this agent sent are handled.
        if (event.getClientTransaction() == null) {
            return;
        }
        Request request = event.getClientTransaction().getRequest();
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        Call c = calls.get(callId);
        if (registration != null && callId.equals(registration.callId)) {
            receiver.onRegistrationState(Response.REQUEST_TIMEOUT, "Request Timeout");
        } else if (c != null && request.getMethod().equals(Request.INVITE)
                && c.callState != SipCallSession.InvState.CONFIRMED) {
            end(c, Response.REQUEST_TIMEOUT, "Request Timeout");
        }
    }

    private void request(RequestEvent event) throws Exception {
        Request request = event.getRequest();
        String method = request.getMethod();
        Call c = calls.get(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        // An ACK gets no response. For an answered incoming call it completes setup, moving
        // CONNECTING to CONFIRMED and starting the call timer.
        if (method.equals(Request.ACK)) {
            if (c != null && c.callState == SipCallSession.InvState.CONNECTING) {
                c.connectStart = SystemClock.elapsedRealtime();
                c.callState = SipCallSession.InvState.CONFIRMED;
                notify(c);
            }
            return;
        }
        // A request outside any dialog, such as a new INVITE, arrives without a transaction, so
        // one is created to answer it.
        ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction()
                : provider.getNewServerTransaction(request);
        // An INVITE with an unknown Call-ID is a new incoming call; any other request with an
        // unknown Call-ID is answered 481.
        if (method.equals(Request.INVITE) && c == null) {
            incoming(request, st);
            return;
        }
        if (c == null) {
            st.sendResponse(messages.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, request));
            return;
        }
        if (method.equals(Request.INVITE)) {
            // the peer's re-INVITE: answer with the first codec it offers, in our direction
            Response ok = messages.createResponse(Response.OK, request);
            ok.addHeader(contact());
            ok.setContent(sdp(c, codecsOf(new String(request.getRawContent())).subList(0, 1)),
                    headers.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
        } else if (method.equals(Request.CANCEL)) {
            // The CANCEL itself gets 200, and the INVITE gets 487 only if the call is still
            // ringing; an answered call ignores the CANCEL.
            st.sendResponse(messages.createResponse(Response.OK, request));
            if (c.callState == SipCallSession.InvState.INCOMING) {
                c.inviteSt.sendResponse(response(c, Response.REQUEST_TERMINATED));
                end(c, Response.REQUEST_TERMINATED, "Request Terminated");
            }
        } else if (method.equals(Request.BYE)) {
            st.sendResponse(messages.createResponse(Response.OK, request));
            // A BYE from the peer ends the call and keeps its last status.
            end(c, 0, null);
        } else if (method.equals(Request.NOTIFY)) {
            st.sendResponse(messages.createResponse(Response.OK, request));
            // the transfer's progress, as a sipfrag status line: "SIP/2.0 200 OK"
            String[] status = new String(request.getRawContent()).trim().split(" ", 3);
            // "SIP/2.0 503 Service Unavailable" keeps the call and shows 503 with its reason;
            // "SIP/2.0 200 OK" means the transfer completed, so our leg is hung up with BYE; 1xx
            // changes nothing.
            int code = Integer.parseInt(status[1]);
            if (code >= 300) {
                report(c, code, status.length > 2 ? status[2] : "");
            } else if (code >= 200) {
                hangup(c.callId);
            }
        } else {
            // Any other method is answered 501.
            st.sendResponse(messages.createResponse(Response.NOT_IMPLEMENTED, request));
        }
    }

    private void incoming(Request invite, ServerTransaction st) throws Exception {
        Call c = new Call();
        c.callId = nextCallId++;
        c.incoming = true;
        c.invite = invite;
        c.inviteSt = st;
        // Chosen once, so every response to this INVITE carries the same To tag.
        c.localTag = tag();
        c.callStart = System.currentTimeMillis();
        Address from = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress();
        c.remoteContact = "<" + from.getURI() + ">";
        // The display name is shown if there is one, otherwise the user part of the URI:
        // "Reception" <sip:201@pbx> gives "Reception", and <sip:201@pbx> gives "201".
        c.normalizedRemoteContact = from.getDisplayName() != null ? from.getDisplayName()
                : ((SipURI) from.getURI()).getUser();
        c.callState = SipCallSession.InvState.INCOMING;
        // 180 Ringing goes out at once; notify then makes the receiver start the ringer and open
        // the incoming-call screen.
        st.sendResponse(response(c, Response.RINGING));
        calls.put(((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId(), c);
        notify(c);
    }

    private void response(ResponseEvent event) throws Exception {
        Response response = event.getResponse();
        ClientTransaction tx = event.getClientTransaction();
        // A response with no client transaction matched, such as a stray retransmission, is
        // ignored.
        if (tx == null) {
            return;
        }
        int code = response.getStatusCode();
        String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod();
        String callId = ((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId();
        Call c = calls.get(callId);
        boolean registering = registration != null && callId.equals(registration.callId);
        // The retry happens once: a request that already carries credentials and is challenged
        // again falls through. A REGISTER then reaches registered, which reports the 401 or 407 as
        // the status.
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED)
                && (registering || c != null && tx == c.inviteTx)
                && tx.getRequest().getHeader(AuthorizationHeader.NAME) == null
                && tx.getRequest().getHeader(ProxyAuthorizationHeader.NAME) == null) {
            // the same request again, as a new transaction with the next CSeq and credentials
            Request retry = (Request) tx.getRequest().clone();
            CSeqHeader cseq = (CSeqHeader) retry.getHeader(CSeqHeader.NAME);
            // The next CSeq and a removed branch make the stack treat the clone as a new
            // transaction.
            cseq.setSeqNumber(cseq.getSeqNumber() + 1);
            ((ViaHeader) retry.getHeader(ViaHeader.NAME)).removeParameter("branch");
            WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(
                    code == Response.UNAUTHORIZED ? WWWAuthenticateHeader.NAME : ProxyAuthenticateHeader.NAME);
            // INVITEs are authenticated with the registered account's user and secret too.
            authorize(retry, challenge, registration);
            ClientTransaction next = provider.getNewClientTransaction(retry);
            if (registering) {
                // Keeps the registration's CSeq in step: REGISTER 1, a 401, retry 2, and the
                // refresh then sends 3.
                registration.cseq = cseq.getSeqNumber();
                registration.challenge = challenge;
            } else {
                // The call switches to the authenticated INVITE, so CANCEL, ACK and later
                // responses match the new transaction and dialog.
                c.invite = retry;
                c.inviteTx = next;
                c.dialog = next.getDialog();
            }
            send(next);
            return;
        }
        if (method.equals(Request.REGISTER)) {
            registered(tx, code, response.getReasonPhrase());
        } else if (c != null && method.equals(Request.INVITE)) {
            invited(c, tx, response);
        } else if (c != null && method.equals(Request.REFER) && code >= 300) {
            report(c, code, response.getReasonPhrase());
        }
    }

    private void registered(ClientTransaction tx, int code, String reason) {
        Registration r = registration;
        String callId = ((CallIdHeader) tx.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        // Provisional answers are ignored, and so are answers for a registration that is no longer
        // current, such as the unregister of a previous account.
        if (code < 200 || r == null || !callId.equals(r.callId)) {
            return;
        }
        // The expiry is read from the REGISTER that was sent, not from the response: 300 schedules
        // a refresh in 150 seconds, and an unregister (0) leaves the registration unbound.
        int expires = tx.getRequest().getExpires().getExpires();
        r.bound = code < 300 && expires > 0;
        if (r.bound) {
            receiver.onRegistrationState(Response.OK, "Registered");
            sipThread.schedule(guarded(() -> {
                // The refresh runs only if this is still the current registration, so after a
                // re-register or shutdown the old timer does nothing.
                if (r == registration) {
                    sendRegister(r, EXPIRES);
                }
            }), expires / 2, TimeUnit.SECONDS);
        } else if (code < 300) {
            receiver.onRegistrationState(RegistrationStatus.SipStatus.UNREGISTERED, "Unregistered");
        } else {
            receiver.onRegistrationState(code, reason);
        }
    }

    private void invited(Call c, ClientTransaction tx, Response response) throws Exception {
        int code = response.getStatusCode();
        // The first provisional answer above 100, such as 180 or 183, moves CALLING to EARLY; 100
        // Trying and later 1xx answers change nothing.
        if (code > 100 && code < 200 && c.callState == SipCallSession.InvState.CALLING) {
            c.callState = SipCallSession.InvState.EARLY;
            notify(c);
        } else if (code >= 200 && code < 300) {
            long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
            // Every 2xx gets an ACK, including retransmissions and 200s to re-INVITEs, using the
            // CSeq of the response.
            tx.getDialog().sendAck(tx.getDialog().createAck(cseq));
            // The callee answered just as the CANCEL went out, so the call is acknowledged and
            // then closed with BYE.
            if (c.cancelled) {
                sendInDialog(c, c.dialog.createRequest(Request.BYE));
                end(c, code, response.getReasonPhrase());
                return;
            }
            // The timer start and codec are set only on the first 2xx, so a re-INVITE's 200 keeps
            // them.
            if (c.callState != SipCallSession.InvState.CONFIRMED) {
                c.connectStart = SystemClock.elapsedRealtime();
                c.codec = name(codecsOf(new String(response.getRawContent())).get(0));
            }
            c.callState = SipCallSession.InvState.CONFIRMED;
            // An accepted re-INVITE makes the requested hold state the actual one.
            c.localHeld = c.holdPending;
            report(c, code, response.getReasonPhrase());
        } else if (code >= 300) {
            if (c.callState == SipCallSession.InvState.CONFIRMED) {
                // a refused re-INVITE leaves the call as it was
                c.holdPending = c.localHeld;
                report(c, code, response.getReasonPhrase());
            } else {
                // A failure before the call is confirmed, such as 486 Busy or the 487 after a
                // CANCEL, ends the call with that code.
                end(c, code, response.getReasonPhrase());
            }
        }
    }
}
