package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the https side of the app's servers (TicketProfileScreen sends the ticket login
 * over https to the host and port of URL_TICKET_SERVER): the port the stand-in server listens on
 * takes plain http and TLS alike, told apart by the first byte (22 opens a TLS handshake), and
 * hands both on to the stand-in's HTTP server. The certificate is self-signed for 127.0.0.1 and
 * made on first use with the JDK's keytool; a client trusts it after {@link #trust()}.
 */
public final class SecurePort {

    private static final String PASSWORD = "standin";

    private static File keyStore;
    private static SSLSocketFactory tls;

    private final ServerSocket front;
    private final int inner;

    /** Listens at the address given and hands each connection on to the port inner. */
    SecurePort(InetSocketAddress address, int inner) throws IOException {
        this.inner = inner;
        front = new ServerSocket();
        front.setReuseAddress(true);
        front.bind(address);
        Thread t = new Thread(this::accept, "standin-port");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        try {
            front.close();
        } catch (IOException e) {
            // closed already
        }
    }

    /** Makes this JVM's https clients trust the stand-in's certificate; call before their first connection. */
    public static void trust() throws IOException {
        System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void accept() {
        while (!front.isClosed()) {
            try {
                Socket s = front.accept();
                Thread t = new Thread(() -> serve(s), "standin-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        Socket server = null;
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) {
                return;
            }
            server = new Socket(StandInServer.HOST, inner);
            Socket peer = client;
            if (first == 22) {
                peer = tls().createSocket(client, new ByteArrayInputStream(new byte[] {(byte) first}), true);
            } else {
                server.getOutputStream().write(first);
            }
            Socket s = server, p = peer;
            Thread back = new Thread(() -> copy(s, p, s, p), "standin-reply");
            back.setDaemon(true);
            back.start();
            copy(peer, server, server, peer);
        } catch (IOException | GeneralSecurityException e) {
            close(client, server);
        }
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private static void copy(Socket from, Socket to, Socket a, Socket b) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // the other side closed
        } finally {
            close(a, b);
        }
    }

    private static void close(Socket a, Socket b) {
        for (Socket s : new Socket[] {a, b}) {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (IOException e) {
                // closed already
            }
        }
    }

    private static synchronized SSLSocketFactory tls() throws IOException, GeneralSecurityException {
        if (tls == null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore())) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext c = SSLContext.getInstance("TLS");
            c.init(kmf.getKeyManagers(), null, null);
            tls = c.getSocketFactory();
        }
        return tls;
    }

    /** The key store (PKCS12) with the self-signed key for 127.0.0.1, made once a run. */
    private static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File f = File.createTempFile("standin", ".p12");
            f.delete();
            f.deleteOnExit();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + StandInServer.HOST, "-ext", "SAN=ip:" + StandInServer.HOST,
                    "-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            InputStream out = p.getInputStream();
            while (out.read() >= 0) {
                // keytool's messages
            }
            try {
                if (p.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = f;
        }
        return keyStore;
    }
}
