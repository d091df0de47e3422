/*
 * Stand-in for the PBX's SIP side, which cannot be had here: on 127.0.0.1 and the JAIN-SIP stack the
 * app uses, a digest registrar for the accounts in secrets, and the far end of calls: extensions in
 * dialPlan answer (200), ring until cancelled (180) or refuse with their code, others are not
 * found. It calls a registered user, hangs up, takes REFER (blind, or with Replaces naming one of
 * its own calls) and reports the outcome by NOTIFY, and keeps what it receives in its Peers.
 */
package pbx;

import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
import javax.sip.header.HeaderFactory;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipServer implements SipListener {
    private static final String REALM = "pbx";
    private static int stacks;

    public final int port;
    /** Registrar accounts: user to secret. */
    public final Map<String, String> secrets = new ConcurrentHashMap<>();
    /** Extension to the final answer its calls get: 200 answers, 180 rings until cancelled. */
    public final Map<String, Integer> dialPlan = new ConcurrentHashMap<>();
    /** Registered user to the contact its REGISTER gave. */
    public final Map<String, String> bindings = new ConcurrentHashMap<>();
    public final List<Peer> calls = new CopyOnWriteArrayList<>();

    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;

    /** One call as this end sees it. */
    public static class Peer {
        /** This end's extension. */
        public final String user;
        public volatile String state = "ringing";
        public volatile int finalCode;
        /** The codecs of the first SDP received, as rtpmap names, in order. */
        public final List<String> codecs = new CopyOnWriteArrayList<>();
        /** The media direction of each SDP received. */
        public final List<String> directions = new CopyOnWriteArrayList<>();
        public final StringBuffer dtmf = new StringBuffer();
        public volatile String referTo;
        public volatile int notified;
        volatile Dialog dialog;
        volatile ClientTransaction invite;
        /** An INVITE that rings, until its CANCEL. */
        volatile ServerTransaction ringing;

        Peer(String user) {
            this.user = user;
        }
    }

    public SipServer() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        port = freePort(local);
        SipFactory factory = SipFactory.getInstance();
        Properties properties = new Properties();
        properties.setProperty("javax.sip.STACK_NAME", "pbx" + ++stacks);
        properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
        properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
        stack = factory.createSipStack(properties);
        addresses = factory.createAddressFactory();
        headers = factory.createHeaderFactory();
        messages = factory.createMessageFactory();
        provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "udp"));
        provider.addListeningPoint(stack.createListeningPoint("127.0.0.1", port, "tcp"));
        provider.addSipListener(this);
    }

    /** A port that is free for both UDP and TCP: a stack that is stopping holds its TCP port a moment longer. */
    private static int freePort(InetAddress local) throws Exception {
        for (int tries = 1; ; tries++) {
            try (ServerSocket tcp = new ServerSocket(0, 1, local);
                 DatagramSocket udp = new DatagramSocket(tcp.getLocalPort(), local)) {
                return udp.getLocalPort();
            } catch (SocketException e) {
                if (tries == 20) {
                    throw e;
                }
            }
        }
    }

    public void stop() {
        stack.stop();
    }

    /** Calls a registered user at the contact it registered. */
    public Peer call(String from, String to) throws Exception {
        SipURI contact = (SipURI) addresses.createURI(bindings.get(to));
        String transport = contact.getTransportParam() == null ? "udp" : contact.getTransportParam();
        Peer peer = new Peer(from);
        Request invite = messages.createRequest(contact, Request.INVITE,
                headers.createCallIdHeader(UUID.randomUUID().toString()), headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(address(from), Long.toHexString(System.nanoTime())),
                headers.createToHeader(address(to), null),
                Arrays.asList(headers.createViaHeader("127.0.0.1", port, transport, null)),
                headers.createMaxForwardsHeader(70));
        invite.addHeader(contact(from, transport));
        invite.setContent(sdp("8 0", "a=rtpmap:8 PCMA/8000\r\na=rtpmap:0 PCMU/8000\r\n", "sendrecv"),
                headers.createContentTypeHeader("application", "sdp"));
        peer.invite = provider.getNewClientTransaction(invite);
        peer.dialog = peer.invite.getDialog();
        calls.add(peer);
        peer.invite.sendRequest();
        return peer;
    }

    /** Ends a call: CANCEL while it rings, BYE once answered. */
    public void hangup(Peer peer) throws Exception {
        if (peer.state.equals("answered")) {
            peer.dialog.sendRequest(provider.getNewClientTransaction(peer.dialog.createRequest(Request.BYE)));
            peer.state = "ended";
        } else {
            provider.getNewClientTransaction(peer.invite.createCancel()).sendRequest();
        }
    }

    private Address address(String user) throws Exception {
        SipURI uri = addresses.createSipURI(user, "127.0.0.1");
        uri.setPort(port);
        return addresses.createAddress(uri);
    }

    private ContactHeader contact(String user, String transport) throws Exception {
        Address address = address(user);
        ((SipURI) address.getURI()).setTransportParam(transport);
        return headers.createContactHeader(address);
    }

    private static String sdp(String payloads, String rtpmaps, String direction) {
        return "v=0\r\no=pbx 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 5004 RTP/AVP " + payloads + "\r\n" + rtpmaps + "a=" + direction + "\r\n";
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private Peer peerOf(Dialog dialog) {
        for (Peer peer : calls) {
            if (peer.dialog == dialog) {
                return peer;
            }
        }
        return null;
    }

    @Override
    public void processRequest(RequestEvent event) {
        try {
            Request request = event.getRequest();
            if (request.getMethod().equals(Request.ACK)) {
                return;
            }
            ServerTransaction st = event.getServerTransaction() != null ? event.getServerTransaction()
                    : provider.getNewServerTransaction(request);
            switch (request.getMethod()) {
                case Request.REGISTER:
                    register(request, st);
                    break;
                case Request.INVITE:
                    invite(request, st);
                    break;
                case Request.REFER:
                    refer(request, st);
                    break;
                case Request.CANCEL:
                    st.sendResponse(messages.createResponse(Response.OK, request));
                    cancel(request);
                    break;
                default:
                    Peer peer = peerOf(st.getDialog());
                    if (request.getMethod().equals(Request.BYE)) {
                        peer.state = "ended";
                    } else if (request.getMethod().equals(Request.INFO)) {
                        String body = new String(request.getRawContent());
                        peer.dtmf.append(body.substring(body.indexOf("Signal=") + 7).trim().charAt(0));
                    }
                    st.sendResponse(messages.createResponse(Response.OK, request));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A digest check (RFC 2617, no qop) against the secret; else a fresh 401 challenge. */
    private void register(Request request, ServerTransaction st) throws Exception {
        String user = ((SipURI) ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI()).getUser();
        AuthorizationHeader credentials = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
        String secret = secrets.get(user);
        if (credentials == null || secret == null || !nonces.contains(credentials.getNonce())
                || !credentials.getResponse().equals(md5(md5(user + ":" + REALM + ":" + secret) + ":"
                + credentials.getNonce() + ":" + md5(request.getMethod() + ":" + credentials.getURI())))) {
            String nonce = UUID.randomUUID().toString();
            nonces.add(nonce);
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
            challenge.addHeader(headers.createWWWAuthenticateHeader(
                    "Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5"));
            st.sendResponse(challenge);
            return;
        }
        ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
        Response ok = messages.createResponse(Response.OK, request);
        if (request.getExpires().getExpires() == 0) {
            bindings.remove(user, contact.getAddress().getURI().toString());
        } else {
            // The binding is stored with no timer, so it lasts until a REGISTER with Expires 0
            // removes it, whereas a SIP registrar drops a binding once its registered expiry time
            // has passed.
            bindings.put(user, contact.getAddress().getURI().toString());
            ok.addHeader(contact);
            ok.addHeader(request.getExpires());
        }
        st.sendResponse(ok);
    }

    private void invite(Request request, ServerTransaction st) throws Exception {
        String sdp = new String(request.getRawContent());
        String transport = ((SipURI) request.getRequestURI()).getTransportParam();
        Peer peer = peerOf(st.getDialog());
        if (peer == null) {
            peer = new Peer(((SipURI) request.getRequestURI()).getUser());
            peer.dialog = st.getDialog();
            calls.add(peer);
            for (String line : sdp.split("\r\n")) {
                if (line.startsWith("a=rtpmap:")) {
                    peer.codecs.add(line.substring(line.indexOf(' ') + 1));
                }
            }
        }
        String direction = sdp.contains("a=sendonly") ? "sendonly" : sdp.contains("a=inactive") ? "inactive" : "sendrecv";
        peer.directions.add(direction);
        String tag = peer.dialog.getLocalTag() != null ? peer.dialog.getLocalTag() : Long.toHexString(System.nanoTime());
        int code = Response.OK;
        if (!peer.state.equals("answered")) {
            Response ringing = messages.createResponse(Response.RINGING, request);
            ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(tag);
            st.sendResponse(ringing);
            Integer answer = dialPlan.get(peer.user);
            code = answer == null ? Response.NOT_FOUND : answer;
        }
        if (code == Response.RINGING) {
            peer.ringing = st;
            return;
        }
        Response response = messages.createResponse(code, request);
        ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);
        if (code == Response.OK) {
            // answer with the first codec offered, and the direction that mirrors the offer's
            String first = sdp.substring(sdp.indexOf("m=audio ")).split("\r\n")[0].split(" ")[3];
            String map = sdp.substring(sdp.indexOf("a=rtpmap:" + first + " ")).split("\r\n")[0];
            response.addHeader(contact(peer.user, transport == null ? "udp" : transport));
            response.setContent(sdp(first, map + "\r\n", direction.equals("sendonly") ? "recvonly" : direction),
                    headers.createContentTypeHeader("application", "sdp"));
            peer.state = "answered";
        } else {
            peer.state = "ended";
        }
        peer.finalCode = code;
        st.sendResponse(response);
    }

    /** The caller gave up on a ringing call: its INVITE ends with 487. */
    private void cancel(Request cancel) throws Exception {
        for (Peer peer : calls) {
            ServerTransaction st = peer.ringing;
            if (st != null && st.getRequest().getHeader(CallIdHeader.NAME).equals(cancel.getHeader(CallIdHeader.NAME))) {
                Response terminated = messages.createResponse(Response.REQUEST_TERMINATED, st.getRequest());
                ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(st.getDialog().getLocalTag());
                peer.ringing = null;
                peer.state = "ended";
                peer.finalCode = Response.REQUEST_TERMINATED;
                st.sendResponse(terminated);
            }
        }
    }

    /**
     * Blind: the target's dial-plan answer, or 404. With Replaces: 200 when it names one of this
     * end's calls, which then leaves the app (BYE) as its new peer takes over; else 481.
     */
    private void refer(Request request, ServerTransaction st) throws Exception {
        Peer peer = peerOf(st.getDialog());
        st.sendResponse(messages.createResponse(Response.ACCEPTED, request));
        SipURI target = (SipURI) ((ReferToHeader) request.getHeader(ReferToHeader.NAME)).getAddress().getURI();
        peer.referTo = target.toString();
        int code;
        String replaces = target.getHeader("Replaces");
        if (replaces != null) {
            String[] dialog = URLDecoder.decode(replaces, "UTF-8").split(";");
            code = Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST;
            for (Peer other : calls) {
                Dialog d = other.dialog;
                if (d.getCallId().getCallId().equals(dialog[0]) && dialog[1].equals("to-tag=" + d.getLocalTag())
                        && dialog[2].equals("from-tag=" + d.getRemoteTag())) {
                    d.sendRequest(provider.getNewClientTransaction(d.createRequest(Request.BYE)));
                    other.state = "ended";
                    code = Response.OK;
                }
            }
        } else {
            Integer answer = dialPlan.get(target.getUser());
            code = answer == null ? Response.NOT_FOUND : answer;
        }
        Request notify = peer.dialog.createRequest(Request.NOTIFY);
        notify.addHeader(headers.createEventHeader("refer"));
        SubscriptionStateHeader state = headers.createSubscriptionStateHeader(SubscriptionStateHeader.TERMINATED);
        state.setReasonCode(SubscriptionStateHeader.NO_RESOURCE);
        notify.addHeader(state);
        notify.setContent("SIP/2.0 " + code + " " + messages.createResponse(code, request).getReasonPhrase() + "\r\n",
                headers.createContentTypeHeader("message", "sipfrag;version=2.0"));
        peer.notified = code;
        peer.dialog.sendRequest(provider.getNewClientTransaction(notify));
    }

    @Override
    public void processResponse(ResponseEvent event) {
        try {
            Response response = event.getResponse();
            ClientTransaction tx = event.getClientTransaction();
            if (tx == null || !((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) {
                return;
            }
            Peer peer = null;
            for (Peer p : calls) {
                if (p.invite == tx) {
                    peer = p;
                }
            }
            int code = response.getStatusCode();
            if (peer == null || code < 200) {
                return;
            }
            peer.finalCode = code;
            if (code < 300) {
                long cseq = ((CSeqHeader) response.getHeader(CSeqHeader.NAME)).getSeqNumber();
                tx.getDialog().sendAck(tx.getDialog().createAck(cseq));
                peer.state = "answered";
            } else {
                peer.state = "ended";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
