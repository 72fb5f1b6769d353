/*
 * Builds and runs one HTTP request through a lazily opened HttpURLConnection. Callers configure it
 * with chained setters, may write a body, and then readBody sends it and returns the response
 * text. Every setter goes through getConnection, so all of them act on the same connection. They
 * must come before the body is opened or the response is read, since a connected HttpURLConnection
 * refuses header changes. IOExceptions leave as the unchecked RequestException, and FileCopyWorker
 * gives stream jobs a run-then-close shape.
 */
package app.storage;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * One HTTP request over HttpURLConnection, for ApiClient's NAS and QuickConnect calls and its
 * downloads. The request uses the method given to the constructor (GET through open); setParams
 * turns it into a form POST.
 */
public class FileCopyTask {

    public static final String[] NO_COOKIES = new String[0];

    private final URL url;
    private final String method;
    private HttpURLConnection connection;
    /** The request body; open after openOutput (or setParams) until send. */
    public OutputStreamWriter output;
    public long copiedBytes;
    /** Told after each chunk that readBody copies; nothing listens by default. */
    public ProgressListener progressListener = () -> { };

    public FileCopyTask(String url, String method) {
        try {
            // A malformed URL is an IOException, so it leaves as RequestException at construction,
            // before any connection exists.
            this.url = new URL(url);
        } catch (IOException e) {
            throw new RequestException(e);
        }
        this.method = method;
    }

    /** A GET request; encode is false for a URL that is already encoded. */
    public static FileCopyTask open(String url, boolean encode) {
        return new FileCopyTask(encode ? encodeUrl(url) : url, "GET");
    }

    /** No query parameters are added, so the URL comes back as given. */
    public static String buildUrl(String url) {
        return url;
    }

    /** Escapes the characters that may not stand in a URL's path or query. */
    public static String encodeUrl(String url) {
        try {
            URL parsed = new URL(url);
            // The multi-argument URI constructor quotes characters that are illegal in each
            // component, and toASCIIString turns non-ASCII ones into UTF-8 percent escapes; any
            // fragment is dropped because null is passed for it.
            return new URI(parsed.getProtocol(), parsed.getAuthority(), parsed.getPath(), parsed.getQuery(), null)
                    .toASCIIString();
        } catch (IOException e) {
            throw new RequestException(e);
        } catch (URISyntaxException e) {
            // URISyntaxException is not an IOException, so it is wrapped once more to fit
            // RequestException's constructor.
            throw new RequestException(new IOException(e));
        }
    }

    /** The connection, made on first use and the same one afterwards. */
    public HttpURLConnection getConnection() {
        // openConnection does not yet contact the server, so settings applied afterwards still
        // take effect until the request goes out.
        if (connection == null) {
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod(method);
            } catch (IOException e) {
                throw new RequestException(e);
            }
        }
        return connection;
    }

    /**
     * For HTTPS, checks the server with TrustAllCertsManager, which (despite its name) asks the
     * platform trust store.
     */
    public FileCopyTask trustAllCertificates() {
        if (getConnection() instanceof HttpsURLConnection) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                // The null key-manager array and null random source leave those parts to the
                // platform defaults; only the trust manager is replaced.
                context.init(null, new TrustManager[] { new TrustAllCertsManager() }, null);
                ((HttpsURLConnection) getConnection()).setSSLSocketFactory(context.getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new RequestException(new IOException(e));
            }
        }
        return this;
    }

    /** For HTTPS, uses AcceptAllHostnameVerifier, which asks the platform's default verifier. */
    public FileCopyTask acceptAllHostnames() {
        if (getConnection() instanceof HttpsURLConnection) {
            ((HttpsURLConnection) getConnection()).setHostnameVerifier(new AcceptAllHostnameVerifier());
        }
        return this;
    }

    public FileCopyTask setUserAgent(String userAgent) {
        getConnection().setRequestProperty("User-Agent", userAgent);
        return this;
    }

    /** Connect and read timeout in milliseconds. */
    public FileCopyTask setTimeout(int timeout) {
        // Both timeouts share the value: 10000 allows ten seconds to connect and ten seconds of
        // silence on each read.
        getConnection().setConnectTimeout(timeout);
        getConnection().setReadTimeout(timeout);
        return this;
    }

    /** charset may be null, then the type goes alone. */
    public FileCopyTask setContentType(String type, String charset) {
        getConnection().setRequestProperty("Content-Type", charset == null ? type : type + "; charset=" + charset);
        return this;
    }

    /** Opens the request body; text written to output goes out as UTF-8. */
    public void openOutput() throws IOException {
        // The check makes a second call return without opening a second writer on the same stream.
        if (output == null) {
            // setDoOutput must come before getOutputStream, which connects; after that no header
            // may change.
            getConnection().setDoOutput(true);
            output = new OutputStreamWriter(getConnection().getOutputStream(), "UTF-8");
        }
    }

    /** Sends params as an application/x-www-form-urlencoded POST body. */
    public FileCopyTask setParams(Map<String, String> params) {
        // The header is set first because opening the body below connects, after which the
        // connection refuses new headers.
        setContentType("application/x-www-form-urlencoded", "UTF-8");
        try {
            // This overrides the method given to the constructor, so even a task made by open ends
            // up as a POST.
            getConnection().setRequestMethod("POST");
            openOutput();
            String separator = "";
            for (Map.Entry<String, String> param : params.entrySet()) {
                // Keys and values are form-encoded, so {a: "x y", b: "1&2"} writes
                // "a=x+y&b=1%262"; pairs follow the map's iteration order.
                output.write(separator + URLEncoder.encode(param.getKey(), "UTF-8") + "="
                        + URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = "&";
            }
        } catch (IOException e) {
            throw new RequestException(e);
        }
        return this;
    }

    /** Ends the request body, if one is open. A failing close shows when the response is read. */
    public void send() {
        if (output != null) {
            try {
                // Closing flushes the writer's buffered text to the connection; the request body
                // is complete only after this.
                output.close();
            } catch (IOException e) {
                // ignored
            }
            output = null;
        }
    }

    /** Sends the request and returns the response body, read as UTF-8 (the NAS answers JSON). */
    public String readBody() {
        // The body must be finished before getInputStream, which waits for the response.
        send();
        try {
            InputStream input = getConnection().getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The copy goes through StreamCopyWorker into an in-memory buffer that is decoded as a
            // whole, so multi-byte characters split across chunks still come out whole.
            new StreamCopyWorker(this, input, true, input, body).call();
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new RequestException(e);
        }
    }

    public interface ProgressListener {
        void onProgressUpdate();
    }

    /** An IOException of a request, unchecked. */
    public static class RequestException extends RuntimeException {

        public RequestException(IOException cause) {
            super(cause);
        }

    }

    /**
     * Work on a stream: call() runs execute() and then closes handler. With ignoreCloseErrors a
     * failing close is not reported.
     */
    public abstract static class FileCopyWorker {

        private final Closeable handler;
        private final boolean ignoreCloseErrors;

        protected FileCopyWorker(Closeable handler, boolean ignoreCloseErrors) {
            this.handler = handler;
            this.ignoreCloseErrors = ignoreCloseErrors;
        }

        public abstract Object execute() throws IOException;

        /**
         * Runs execute and then closes handler in every case, on success and on exception.
         */
        public Object call() throws IOException {
            try {
                return execute();
            } finally {
                try {
                    handler.close();
                } catch (IOException e) {
                    // A close error thrown here replaces any exception execute was throwing; with
                    // ignoreCloseErrors the original result or exception stands.
                    if (!ignoreCloseErrors)
                        throw e;
                }
            }
        }

    }

}
