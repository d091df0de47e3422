/*
 * Stands in for the DNS server that publishes where a domain's PBX proxy is: it answers the SRV
 * query _pwproxy._tcp.<domain> for every domain of the PBX's users' e-mail addresses with
 * localhost and the PbxServer's port (TTL 0), and NXDOMAIN for anything else. UDP on 127.0.0.1;
 * the app's resolver is pointed at it with dns.server=127.0.0.1:<port>.
 */
package pbx;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class PbxDns {

    private final PbxServer pbx;
    private final DatagramSocket socket;

    PbxDns(PbxServer pbx) throws IOException {
        this.pbx = pbx;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::serve, "pbx-dns");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void close() {
        socket.close();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                Message query = new Message(Arrays.copyOf(buf, packet.getLength()));
                byte[] answer = answer(query).toWire();
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a packet that is no DNS query
            }
        }
    }

    private Message answer(Message query) throws IOException {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        if (query.getHeader().getFlag(Flags.RD)) {
            reply.getHeader().setFlag(Flags.RD);
        }
        Record question = query.getQuestion();
        if (question == null) {
            reply.getHeader().setRcode(Rcode.FORMERR);
            return reply;
        }
        reply.addRecord(question, Section.QUESTION);
        String name = question.getName().toString().toLowerCase();
        String prefix = "_pwproxy._tcp.";
        boolean known = false;
        if (name.startsWith(prefix)) {
            String domain = name.substring(prefix.length()).replaceFirst("\\.$", "");
            synchronized (pbx) {
                for (PbxServer.Ext e : pbx.extensions.values()) {
                    known |= e.email.toLowerCase().endsWith("@" + domain);
                }
            }
        }
        if (!known) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.SRV) {
            reply.addRecord(new SRVRecord(question.getName(), DClass.IN, 0, 0, 0, pbx.port(),
                    Name.fromString("localhost.")), Section.ANSWER);
        }
        return reply;
    }
}
