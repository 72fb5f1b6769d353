// Stand-in for a NAS's web server (the File Station Web API of a NAS), for the app's tests and tries.
// One HTTP/1.1 request on a socket, read and answered by hand. The JDK's HttpServer is not used because
// it rewrites header names ("Set-cookie"), and the client looks up "Set-Cookie" by its exact name.
package nasstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Exchange {
    static final Charset ISO = Charset.forName("ISO-8859-1");

    final Socket socket;
    final InputStream in;
    final OutputStream out;
    String method;
    String target;      // request target as sent (path and query, still encoded)
    String rawPath;
    String rawQuery;    // null when there is none
    final Map<String, String> headers = new HashMap<String, String>();  // lower-case names
    InputStream body;

    Exchange(Socket socket) throws IOException {
        this.socket = socket;
        in = new BufferedInputStream(socket.getInputStream(), 16384);
        out = new BufferedOutputStream(socket.getOutputStream(), 16384);
    }

    /** Reads the request line and the headers; false when the peer sent nothing. */
    boolean read() throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) return false;
        String[] parts = line.split(" ");
        if (parts.length < 3) throw new IOException("bad request line: " + line);
        method = parts[0];
        target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            // absolute form: keep the path
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            int colon = h.indexOf(':');
            if (colon <= 0) continue;
            String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = h.substring(colon + 1).trim();
            String old = headers.get(name);
            headers.put(name, old == null ? value : old + (name.equals("cookie") ? "; " : ", ") + value);
        }
        int q = target.indexOf('?');
        rawPath = q < 0 ? target : target.substring(0, q);
        rawQuery = q < 0 ? null : target.substring(q + 1);
        if ("chunked".equalsIgnoreCase(header("transfer-encoding"))) {
            body = new Chunked(in);   // how OkHttp sends a multipart body with a part of unknown length
        }
        else {
            long length = 0;
            if (header("content-length") != null) {
                length = Long.parseLong(header("content-length"));
            }
            body = new Limited(in, length);
        }
        if ("100-continue".equalsIgnoreCase(header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO));
            out.flush();
        }
        return true;
    }

    String header(String name) {
        return headers.get(name);
    }

    byte[] readBody() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        copy(body, buf);
        return buf.toByteArray();
    }

    /** Skips what is left of the body, so that closing the socket does not reset the answer. */
    void drain() {
        try {
            if (body != null) while (body.skip(65536) > 0) { }
        }
        catch (IOException ignored) {
        }
    }

    void send(int status, String type, byte[] data, String... headerPairs) throws IOException {
        OutputStream o = start(status, type, data.length, headerPairs);
        o.write(data);
        o.close();
    }

    /** Writes the status line and headers; length < 0 gives a chunked body. Close the stream when done. */
    OutputStream start(int status, String type, long length, String... headerPairs) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (type != null) sb.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n");
        else sb.append("Transfer-Encoding: chunked\r\n");
        sb.append("Connection: close\r\n");
        for (int i = 0; i + 1 < headerPairs.length; i += 2) {
            sb.append(headerPairs[i]).append(": ").append(headerPairs[i + 1]).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(ISO));
        if (length >= 0) {
            return new FilterOutputStream(out) {
                @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
                @Override public void close() throws IOException { out.flush(); }
            };
        }
        return new FilterOutputStream(out) {
            @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
            @Override public void write(byte[] b, int off, int len) throws IOException {
                if (len == 0) return;
                out.write((Integer.toHexString(len) + "\r\n").getBytes(ISO));
                out.write(b, off, len);
                out.write("\r\n".getBytes(ISO));
            }
            @Override public void close() throws IOException {
                out.write("0\r\n\r\n".getBytes(ISO));
                out.flush();
            }
        };
    }

    static String reason(int status) {
        switch (status) {
        case 200: return "OK";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        default: return "Error";
        }
    }

    static long copy(InputStream from, OutputStream to) throws IOException {
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        while ((n = from.read(buf)) > 0) {
            to.write(buf, 0, n);
            total += n;
        }
        return total;
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (line.size() > 65536) throw new IOException("line too long");
            line.write(b);
        }
        if (b < 0 && line.size() == 0) return null;
        String s = new String(line.toByteArray(), "UTF-8");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** A chunked request body, decoded. */
    static final class Chunked extends InputStream {
        final InputStream in;
        long left;      // of the current chunk
        boolean done;

        Chunked(InputStream in) {
            this.in = in;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (done) return -1;
            if (left == 0) {
                String size = readLine(in);
                if (size == null) throw new IOException("chunked body ends early");
                int semi = size.indexOf(';');
                left = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (left == 0) {
                    String trailer;
                    while ((trailer = readLine(in)) != null && !trailer.isEmpty()) { }
                    done = true;
                    return -1;
                }
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n < 0) throw new IOException("chunked body ends early");
            left -= n;
            if (left == 0) readLine(in);   // the CRLF after the chunk
            return n;
        }

        @Override public long skip(long n) throws IOException {
            byte[] buf = new byte[(int) Math.min(n, 65536)];
            int r = read(buf, 0, buf.length);
            return r < 0 ? 0 : r;
        }

        @Override public void close() {
        }
    }

    /** The request body: at most Content-Length bytes of the connection. */
    static final class Limited extends FilterInputStream {
        long left;

        Limited(InputStream in, long left) {
            super(in);
            this.left = left;
        }

        @Override public int read() throws IOException {
            if (left <= 0) return -1;
            int b = in.read();
            if (b >= 0) left--;
            return b;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }

        @Override public long skip(long n) throws IOException {
            long s = in.skip(Math.min(n, left));
            left -= s;
            return s;
        }

        @Override public int available() throws IOException {
            return (int) Math.min(in.available(), left);
        }

        @Override public void close() {
        }
    }
}
