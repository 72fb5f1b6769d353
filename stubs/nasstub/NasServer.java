// Stand-in for a NAS's File Station Web API server (and the QuickConnect relay that finds it), for the
// app's tests and tries: a small real server over a local folder on 127.0.0.1, with an HTTP port (which
// also answers CONNECT, as the https proxy that leads the relay's fixed host here) and an HTTPS port with
// its own certificate. Usable from tests and as a command (see main).
package nasstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class NasServer {
    /** Password of the key store and of the trust store. */
    public static final String STORE_PASSWORD = "nasstub";
    /** The server's key and certificate, made once per JVM. */
    private static KeyStore keys;
    private static File trustStore;

    final File root;
    final String account;
    final String password;
    volatile String otpCode;
    volatile String quickConnectId;
    volatile int pause;
    private final FileStation files;
    private final Set<Socket> open = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
    private ExecutorService pool;
    private ServerSocket http;
    private ServerSocket https;
    private final List<Thread> acceptors = new ArrayList<Thread>();

    /** A server over root (its top-level folders are the shares) for one account. */
    public NasServer(File root, String account, String password) throws IOException {
        if (!root.isDirectory()) throw new IOException("not a folder: " + root);
        this.root = root;
        this.account = account;
        this.password = password;
        this.files = new FileStation(this, root);
    }

    /** Asks for this 2-step code at login (null: none). */
    public NasServer otpCode(String code) {
        this.otpCode = code;
        return this;
    }

    /** The QuickConnect ID (no dot) the relay answers for with this server's address (null: none). */
    public NasServer quickConnectId(String id) {
        this.quickConnectId = id;
        return this;
    }

    /** Waits this many ms after each 64 KiB that a file download sends, as a slow link does (0: none). */
    public NasServer slowDownloads(int ms) {
        this.pause = ms;
        return this;
    }

    /** Starts on 127.0.0.1 with free ports. */
    public NasServer start() throws IOException {
        return start(0, 0);
    }

    public synchronized NasServer start(int httpPort, int httpsPort) throws IOException {
        makeStores();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nasstub");
            t.setDaemon(true);
            return t;
        });
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = new ServerSocket(httpPort, 50, local);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = ssl.getServerSocketFactory().createServerSocket(httpsPort, 50, local);
        }
        catch (IOException e) {
            stop();
            throw e;
        }
        catch (Exception e) {
            stop();
            throw new IOException(e);
        }
        listen(http);
        listen(https);
        return this;
    }

    public synchronized void stop() {
        for (ServerSocket s : new ServerSocket[] {http, https}) {
            try {
                if (s != null) s.close();
            }
            catch (IOException ignored) {
            }
        }
        for (Socket s : open) {
            try {
                s.close();
            }
            catch (IOException ignored) {
            }
        }
        if (pool != null) pool.shutdownNow();
        // a socket closed while a thread waits in accept() is released only when that thread leaves
        for (Thread t : acceptors) {
            try {
                t.join(2000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        acceptors.clear();
    }

    public File root() { return root; }
    public int httpPort() { return http.getLocalPort(); }
    public int httpsPort() { return https.getLocalPort(); }
    /** The CONNECT proxy is the HTTP port. */
    public int proxyPort() { return httpPort(); }
    /** The address as typed into the app's account: "127.0.0.1:port" (use the https port with https). */
    public String address() { return "127.0.0.1:" + httpPort(); }
    public String httpsAddress() { return "127.0.0.1:" + httpsPort(); }
    public String baseUrl() { return "http://" + address(); }
    public String httpsUrl() { return "https://" + httpsAddress(); }

    /** JKS trust store holding the server's certificate alone (password STORE_PASSWORD). */
    public static String trustStorePath() {
        makeStoresUnchecked();
        return trustStore.getPath();
    }

    /**
     * Sets javax.net.ssl.trustStore* to this server's certificate. The JDK's PKIX trust manager reads them whenever
     * one is made from the default store (under Robolectric Conscrypt's asks the JDK's); the app makes one once, when
     * its app.storage.TrustAllCertsManager class loads, so call this before the first HTTPS request in the JVM.
     */
    public static void useTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
    }

    /**
     * Points the JVM's https proxy at this server, so that https://global.quickconnect.to/Serv.php reaches
     * its relay. http.nonProxyHosts is left alone: its default keeps 127.* and localhost direct.
     */
    public void useAsHttpsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(proxyPort()));
    }

    public static void clearHttpsProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void listen(final ServerSocket server) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    final Socket s = server.accept();
                    try {
                        pool.execute(() -> serve(s));
                    }
                    catch (RejectedExecutionException e) {
                        s.close();
                    }
                }
                catch (IOException e) {
                    // closed by stop(), or one failed accept
                }
            }
        }, "nasstub-accept");
        t.setDaemon(true);
        t.start();
        acceptors.add(t);
    }

    private void serve(Socket s) {
        open.add(s);
        Exchange ex = null;
        try {
            s.setSoTimeout(60000);
            ex = new Exchange(s);
            // Only one request is read from each connection, and the socket is closed once it is
            // answered. Under HTTP/1.1 a real web server keeps connections open by default for
            // further requests, so a client here needs a new connection for every call.
            if (!ex.read()) return;
            if (ex.method.equals("CONNECT")) {
                tunnel(ex);
            }
            else {
                files.handle(ex);
            }
            ex.out.flush();
        }
        catch (IOException | RuntimeException e) {
            // the peer went away, or a bad request: the connection is dropped
        }
        finally {
            if (ex != null) ex.drain();
            try {
                s.close();
            }
            catch (IOException ignored) {
            }
            open.remove(s);
        }
    }

    /** CONNECT host:port: whatever the host, the tunnel leads to this server's HTTPS port. */
    private void tunnel(Exchange ex) throws IOException {
        // The host and port in the CONNECT line are never read, unlike an ordinary forward proxy,
        // which opens a connection to the host and port it is asked for. Every tunnelled TLS
        // session therefore lands on this server and meets its own certificate, even one meant for
        // the relay's public host.
        final Socket target = new Socket(InetAddress.getByName("127.0.0.1"), httpsPort());
        open.add(target);
        try {
            ex.out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(Exchange.ISO));
            ex.out.flush();
            ex.socket.setSoTimeout(0);
            final InputStream fromClient = ex.in;
            pool.execute(() -> pump(fromClient, target, target));
            pump(target.getInputStream(), ex.socket, ex.socket);
        }
        finally {
            target.close();
            open.remove(target);
        }
    }

    private static void pump(InputStream in, Socket to, Socket shut) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            shut.shutdownOutput();
        }
        catch (IOException ignored) {
        }
    }

    private static void makeStoresUnchecked() {
        try {
            makeStores();
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Once per JVM: a key pair from the JDK's keytool, and a trust store with its certificate. */
    private static synchronized void makeStores() throws IOException {
        if (keys != null) return;
        File dir = Files.createTempDirectory("nasstub").toFile();
        dir.deleteOnExit();
        File ks = new File(dir, "nas-key.p12");
        File ts = new File(dir, "nas-trust.jks");
        ks.deleteOnExit();
        ts.deleteOnExit();
        File keytool = new File(System.getProperty("java.home"), "bin/keytool");
        // The certificate is self-signed and its SAN list also names the relay's public hosts.
        // Those hosts normally present a certificate issued by a public CA, so a client accepts
        // this one only when it uses the trust store written below.
        Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
                "-alias", "nas", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1,dns:localhost,dns:global.quickconnect.to,dns:global.quickconnect.cn",
                "-storetype", "PKCS12", "-keystore", ks.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD, "-noprompt")
                .redirectErrorStream(true).start();
        ByteArrayOutputStream said = new ByteArrayOutputStream();
        Exchange.copy(p.getInputStream(), said);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool: " + said);
            KeyStore loaded = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(ks);
            try {
                loaded.load(in, STORE_PASSWORD.toCharArray());
            }
            finally {
                in.close();
            }
            KeyStore trust = KeyStore.getInstance("JKS");
            trust.load(null, null);
            trust.setCertificateEntry("nas", loaded.getCertificate("nas"));
            OutputStream out = new FileOutputStream(ts);
            try {
                trust.store(out, STORE_PASSWORD.toCharArray());
            }
            finally {
                out.close();
            }
            trustStore = ts;
            keys = loaded;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** folder account password [port [otp|- [quickConnectId|-]]]; the https port is port+1 (or free). */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: NasServer <folder> <account> <password> [port [otp|- [quickConnectId|-]]]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        NasServer server = new NasServer(new File(args[0]), args[1], args[2]);
        if (args.length > 4 && !args[4].equals("-")) server.otpCode(args[4]);
        if (args.length > 5 && !args[5].equals("-")) server.quickConnectId(args[5]);
        server.start(port, port > 0 ? port + 1 : 0);
        System.out.println("NAS stand-in over " + server.root.getCanonicalPath() + " for account " + server.account);
        System.out.println("  http   " + server.baseUrl() + "  (address " + server.address()
                + "; also the https CONNECT proxy 127.0.0.1:" + server.proxyPort() + ")");
        System.out.println("  https  " + server.httpsUrl() + "  (address " + server.httpsAddress() + ")");
        System.out.println("  trust store " + trustStorePath() + " (JKS, password " + STORE_PASSWORD + ")");
        if (server.otpCode != null) System.out.println("  2-step code " + server.otpCode);
        if (server.quickConnectId != null) System.out.println("  QuickConnect ID " + server.quickConnectId);
        System.out.flush();
        new CountDownLatch(1).await();
    }
}
