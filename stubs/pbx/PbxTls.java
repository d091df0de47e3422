/*
 * Stands in for the PBX's TLS certificate: a key pair and certificate for localhost and 127.0.0.1
 * made at run time by the JDK's keytool, shared by the PBX proxy (PbxServer) and its web server
 * (PbxWeb). The certificate alone is also written to a trust store for the app's side.
 */
package pbx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PbxTls {

    public static final String PASSWORD = "pbx-stand-in";
    private static SSLContext context;
    private static File trustStore;

    private PbxTls() {
    }

    /** The server side of TLS, made once per process. */
    static synchronized SSLContext serverContext() throws IOException, GeneralSecurityException {
        if (context == null) {
            File dir = Files.createTempDirectory("pbx-tls").toFile();
            File keys = new File(dir, "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "pbx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).redirectOutput(new File(dir, "keytool.log")).start();
            try {
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed, see " + dir + "/keytool.log");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                store.load(in, PASSWORD.toCharArray());
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("pbx", store.getCertificate("pbx"));
            File trust = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trust)) {
                trusted.store(out, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, PASSWORD.toCharArray());
            // trust of its own, so that the process's default trust is not made (and kept) here
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            context = ctx;
            trustStore = trust;
        }
        return context;
    }

    /** A PKCS12 file holding only the certificate, password PASSWORD: the app's trust store. */
    public static synchronized File trustStore() throws IOException, GeneralSecurityException {
        serverContext();
        return trustStore;
    }
}
