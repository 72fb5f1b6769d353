// Stand-in for a NAS's File Station Web API (webapi/*.cgi, /fbdownload/, pingpong.cgi and the QuickConnect
// relay lookup), for the app's tests and tries. Written from the client's calls only; it does the real work
// on a local folder whose top-level folders are the shares.
package nasstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class FileStation {
    // name, path, minVersion, maxVersion (Auth goes to 3, the version from which the client sends otp_code)
    static final String[][] APIS = {
        {"SYNO.API.Info", "query.cgi", "1", "1"},
        {"SYNO.API.Auth", "auth.cgi", "1", "3"},
        {"SYNO.FileStation.List", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.CreateFolder", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.Rename", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.CopyMove", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.Delete", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.Download", "entry.cgi", "1", "2"},
        {"SYNO.FileStation.Upload", "entry.cgi", "1", "2"},
    };
    static final String JSON = "application/json; charset=utf-8";

    final NasServer server;
    final File root;
    final Gson gson = new Gson();
    final SecureRandom random = new SecureRandom();
    final Set<String> sids = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    final Map<String, CopyTask> tasks = new ConcurrentHashMap<String, CopyTask>();

    FileStation(NasServer server, File root) throws IOException {
        this.server = server;
        this.root = root.getCanonicalFile();
    }

    void handle(Exchange ex) throws IOException {
        String path = ex.rawPath;
        if (path.startsWith("/webapi/")) {
            webapi(ex);
        }
        else if (path.startsWith("/fbdownload/")) {
            fbdownload(ex);
        }
        else if (path.equals("/webman/pingpong.cgi")) {
            ex.send(200, JSON, "{\"success\":true}".getBytes("UTF-8"));
        }
        else if (path.equals("/Serv.php")) {
            relay(ex);
        }
        else {
            ex.send(404, "text/plain", "not found\n".getBytes("UTF-8"));
        }
    }

    // ---- webapi ----

    void webapi(Exchange ex) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.rawQuery, p);
        String type = ex.header("content-type") == null ? "" : ex.header("content-type").toLowerCase(Locale.ROOT);
        if (type.startsWith("multipart/form-data")) {
            upload(ex, p);
            return;
        }
        if (ex.method.equals("POST")) {
            parseForm(new String(ex.readBody(), "UTF-8"), p);
        }
        String api = p.get("api");
        String method = p.get("method");
        String[] info = apiInfo(api);
        if (info == null) {
            error(ex, 102);
            return;
        }
        int version;
        try {
            version = Integer.parseInt(p.get("version"));
        }
        catch (NumberFormatException e) {
            version = 0;
        }
        if (version < Integer.parseInt(info[2]) || version > Integer.parseInt(info[3])) {
            error(ex, 104);
            return;
        }
        if (api.equals("SYNO.API.Info")) {
            query(ex, p);
            return;
        }
        if (api.equals("SYNO.API.Auth")) {
            auth(ex, p, method);
            return;
        }
        if (!loggedIn(ex)) {
            // no session: a download answers with an HTTP error, so the client does not save the JSON
            error(ex, api.equals("SYNO.FileStation.Download") ? 403 : 200, 119, null);
            return;
        }
        if (api.equals("SYNO.FileStation.List") && "list_share".equals(method)) listShare(ex, p);
        else if (api.equals("SYNO.FileStation.List") && "list".equals(method)) list(ex, p);
        else if (api.equals("SYNO.FileStation.CreateFolder") && "create".equals(method)) createFolder(ex, p);
        else if (api.equals("SYNO.FileStation.Rename") && "rename".equals(method)) rename(ex, p);
        else if (api.equals("SYNO.FileStation.Delete") && "delete".equals(method)) delete(ex, p);
        else if (api.equals("SYNO.FileStation.CopyMove") && "start".equals(method)) copyMoveStart(ex, p);
        else if (api.equals("SYNO.FileStation.CopyMove") && "status".equals(method)) copyMoveStatus(ex, p);
        else if (api.equals("SYNO.FileStation.Download") && "download".equals(method)) download(ex, p);
        else error(ex, 103);
    }

    void query(Exchange ex, Map<String, String> p) throws IOException {
        String q = p.get("query");
        List<String> wanted = q == null ? new ArrayList<String>() : Arrays.asList(q.split(","));
        JsonObject data = new JsonObject();
        for (String[] a : APIS) {
            if (q == null || q.equals("ALL") || wanted.contains(a[0])) {
                JsonObject o = new JsonObject();
                o.addProperty("path", a[1]);
                o.addProperty("minVersion", Integer.parseInt(a[2]));
                o.addProperty("maxVersion", Integer.parseInt(a[3]));
                data.add(a[0], o);
            }
        }
        ok(ex, data);
    }

    void auth(Exchange ex, Map<String, String> p, String method) throws IOException {
        if ("login".equals(method)) {
            if (!server.account.equals(p.get("account")) || !server.password.equals(p.get("passwd"))) {
                error(ex, 400);
                return;
            }
            String otp = p.get("otp_code");
            if (server.otpCode != null && (otp == null || otp.isEmpty())) {
                error(ex, 403);
                return;
            }
            if (server.otpCode != null && !server.otpCode.equals(otp)) {
                error(ex, 404);
                return;
            }
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sid = new StringBuilder();
            for (byte x : b) sid.append(String.format("%02x", x & 0xff));
            sids.add(sid.toString());
            JsonObject data = new JsonObject();
            data.addProperty("sid", sid.toString());
            send(ex, 200, result(data), "Set-Cookie", "id=" + sid + "; path=/");
        }
        else if ("logout".equals(method)) {
            String sid = cookieSid(ex);
            if (sid == null || !sids.remove(sid)) {
                error(ex, 119);
                return;
            }
            ok(ex, null);
        }
        else {
            error(ex, 103);
        }
    }

    void listShare(Exchange ex, Map<String, String> p) throws IOException {
        JsonArray shares = new JsonArray();
        for (File f : children(root)) {
            if (f.isDirectory()) shares.add(entry(f, p.get("additional")));
        }
        JsonObject data = new JsonObject();
        data.add("shares", shares);
        data.addProperty("offset", 0);
        data.addProperty("total", shares.size());
        ok(ex, data);
    }

    void list(Exchange ex, Map<String, String> p) throws IOException {
        String path = str(p.get("folder_path"));
        File dir = resolve(path);
        if (dir == null || !dir.isDirectory()) {
            error(ex, 200, 408, null);
            return;
        }
        JsonArray files = new JsonArray();
        for (File f : children(dir)) files.add(entry(f, p.get("additional")));
        JsonObject data = new JsonObject();
        data.add("files", files);
        data.addProperty("offset", 0);
        data.addProperty("total", files.size());
        ok(ex, data);
    }

    void createFolder(Exchange ex, Map<String, String> p) throws IOException {
        String parentPath = str(p.get("folder_path"));
        String name = str(p.get("name"));
        File parent = resolve(parentPath);
        int code = 0;
        File f = null;
        if (parent == null || !parent.isDirectory()) code = 408;
        else if (parent.equals(root)) code = 407;   // shares are not made here
        else if (badName(name)) code = 418;
        else if ((f = new File(parent, name)).exists()) code = 414;
        else if (!f.mkdir()) code = 417;
        if (code != 0) {
            error(ex, 200, 1100, errors(code, parentPath + "/" + name));
            return;
        }
        JsonArray folders = new JsonArray();
        folders.add(entry(f, null));
        JsonObject data = new JsonObject();
        data.add("folders", folders);
        ok(ex, data);
    }

    void rename(Exchange ex, Map<String, String> p) throws IOException {
        String path = str(p.get("path"));
        String name = str(p.get("name"));
        File f = resolve(path);
        File to = null;
        int code = 0;
        if (f == null || !f.exists() || f.equals(root)) code = 408;
        else if (isShare(f)) code = 407;
        else if (badName(name)) code = 418;
        else if (!(to = new File(f.getParentFile(), name)).equals(f) && to.exists()) code = 414;
        else if (!f.renameTo(to)) code = 417;
        if (code != 0) {
            error(ex, 200, 1200, errors(code, path));
            return;
        }
        JsonArray files = new JsonArray();
        files.add(entry(to, null));
        JsonObject data = new JsonObject();
        data.add("files", files);
        ok(ex, data);
    }

    void delete(Exchange ex, Map<String, String> p) throws IOException {
        List<String> paths = list(p.get("path"));
        boolean recursive = !"false".equals(p.get("recursive"));
        List<File> files = new ArrayList<File>();
        for (String path : paths) {
            File f = resolve(path);
            int code = f == null || !f.exists() || f.equals(root) ? 408 : isShare(f) ? 407 : 0;
            if (code != 0) {
                error(ex, 200, 900, errors(code, path));
                return;
            }
            files.add(f);
        }
        for (File f : files) {
            String[] inside = f.list();
            if (!recursive && inside != null && inside.length > 0 || !deleteTree(f)) {
                error(ex, 200, 900, errors(900, nasPath(f)));
                return;
            }
        }
        ok(ex, null);
    }

    void copyMoveStart(Exchange ex, Map<String, String> p) throws IOException {
        List<String> paths = list(p.get("path"));
        File dest = resolve(str(p.get("dest_folder_path")));
        String ow = p.get("overwrite");
        boolean move = "true".equals(p.get("remove_src"));
        if (paths.isEmpty()) {
            error(ex, 101);
            return;
        }
        if (dest == null || !dest.isDirectory() || dest.equals(root)) {
            error(ex, 408);
            return;
        }
        List<File> sources = new ArrayList<File>();
        JsonArray conflicts = new JsonArray();
        for (String path : paths) {
            File f = resolve(path);
            if (f == null || !f.exists() || f.equals(root)) {
                error(ex, 408);
                return;
            }
            if (move && isShare(f)) {
                error(ex, 407);
                return;
            }
            if ((dest.getPath() + File.separator).startsWith(f.getPath() + File.separator)) {
                error(ex, 100);   // a folder into itself
                return;
            }
            File to = new File(dest, f.getName());
            if (to.exists() && !to.equals(f)) {
                if (to.isDirectory() != f.isDirectory()) {
                    error(ex, 1005);
                    return;
                }
                if (ow == null) conflicts.add(errors(414, nasPath(to)).get(0));
            }
            sources.add(f);
        }
        if (conflicts.size() > 0) {
            // the client asks whether to overwrite and starts again with overwrite=true|false
            error(ex, 200, move ? 1001 : 1000, conflicts);
            return;
        }
        String id = "FileStation_" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        CopyTask task = new CopyTask(sources, dest, move, "true".equals(ow));
        tasks.put(id, task);
        Thread t = new Thread(task, "nasstub-copy");
        t.setDaemon(true);
        t.start();
        JsonObject data = new JsonObject();
        data.addProperty("taskid", id);
        ok(ex, data);
    }

    void copyMoveStatus(Exchange ex, Map<String, String> p) throws IOException {
        String id = str(p.get("taskid"));
        CopyTask task = id == null ? null : tasks.get(id);
        if (task == null) {
            error(ex, 100);
            return;
        }
        if (task.finished && task.errorCode != 0) {
            error(ex, task.errorCode);
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("taskid", id);
        data.addProperty("finished", task.finished);
        data.addProperty("progress", task.progress());
        data.addProperty("processing_path", task.processing);
        data.addProperty("dest_folder_path", nasPath(task.dest));
        ok(ex, data);
    }

    void download(Exchange ex, Map<String, String> p) throws IOException {
        List<String> paths = list(p.get("path"));
        File f = paths.size() == 1 ? resolve(paths.get(0)) : null;
        if (f == null || !f.exists() || f.equals(root)) {
            error(ex, 404, 408, null);
            return;
        }
        if (f.isFile()) {
            OutputStream out = ex.start(200, "application/octet-stream", f.length(),
                    "Content-Disposition", disposition(f.getName()));
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (server.pause > 0) {
                        out.flush();
                        Thread.sleep(server.pause);
                    }
                }
            }
            catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            finally {
                in.close();
            }
            out.close();
            return;
        }
        // a folder: a zip of it, streamed with no length
        OutputStream out = ex.start(200, "application/zip", -1, "Content-Disposition", disposition(f.getName() + ".zip"));
        ZipOutputStream zip = new ZipOutputStream(out);
        zipTree(zip, f, f.getName() + "/");
        zip.close();
    }

    void zipTree(ZipOutputStream zip, File dir, String prefix) throws IOException {
        ZipEntry d = new ZipEntry(prefix);
        d.setTime(dir.lastModified());
        zip.putNextEntry(d);
        zip.closeEntry();
        for (File f : children(dir)) {
            if (f.isDirectory()) {
                zipTree(zip, f, prefix + f.getName() + "/");
                continue;
            }
            ZipEntry e = new ZipEntry(prefix + f.getName());
            e.setTime(f.lastModified());
            zip.putNextEntry(e);
            InputStream in = new FileInputStream(f);
            try {
                Exchange.copy(in, zip);
            }
            finally {
                in.close();
            }
            zip.closeEntry();
        }
    }

    /** multipart/form-data: text parts first, then the part "file", which is streamed to disk. */
    void upload(Exchange ex, Map<String, String> p) throws IOException {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ex.header("content-type"));
        if (!m.find()) {
            error(ex, 101);
            return;
        }
        byte[] delim = ("\r\n--" + m.group(1)).getBytes(Exchange.ISO);
        InputStream in = new BufferedInputStream(ex.body, 65536);
        // the body starts with "--boundary" on a line of its own
        String first = Exchange.readLine(in);
        if (first == null || !first.equals("--" + m.group(1))) {
            error(ex, 101);
            return;
        }
        boolean session = loggedIn(ex);
        while (true) {
            String name = null;
            String fileName = null;
            String h;
            while ((h = Exchange.readLine(in)) != null && !h.isEmpty()) {
                if (!h.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
                Matcher n = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(h);
                if (n.find()) name = n.group(1);
                Matcher fn = Pattern.compile(";\\s*filename=\"([^\"]*)\"").matcher(h);
                if (fn.find()) fileName = fn.group(1).replace("%22", "\"").replace("%0A", "\n").replace("%0D", "\r");
            }
            if (h == null) break;
            if (!"file".equals(name) || fileName == null) {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                boolean last = readPart(in, delim, value);
                if (name != null) p.put(name, new String(value.toByteArray(), "UTF-8"));
                if (last) break;
                continue;
            }
            if (!session) {
                error(ex, 119);
                return;
            }
            if (!"SYNO.FileStation.Upload".equals(p.get("api")) || !"upload".equals(p.get("method"))) {
                error(ex, 103);
                return;
            }
            File dir = resolve(str(p.get("path")));
            if (dir != null && !dir.exists() && !dir.equals(root) && "true".equals(p.get("create_parents"))) {
                dir.mkdirs();
            }
            String base = new File(fileName.replace('\\', '/')).getName();
            if (dir == null || !dir.isDirectory() || dir.equals(root) || badName(base)) {
                error(ex, 408);
                return;
            }
            File target = new File(dir, base);
            if (target.isDirectory() || target.exists() && !"true".equals(p.get("overwrite"))) {
                // the file exists and overwrite is not true (or a folder has the name): skipped, the old one stays
                readPart(in, delim, new OutputStream() {
                    @Override public void write(int b) { }
                });
                JsonObject data = new JsonObject();
                data.addProperty("skipped", true);
                ok(ex, data);
                return;
            }
            File part = new File(dir, "." + base + ".upload");
            OutputStream out = new BufferedOutputStream(new FileOutputStream(part), 65536);
            try {
                readPart(in, delim, out);
                out.close();
                if (target.exists()) target.delete();
                if (!part.renameTo(target)) throw new IOException("rename failed");
            }
            finally {
                out.close();
                part.delete();
            }
            ok(ex, null);
            return;
        }
        error(ex, 101);   // no part "file"
    }

    /** Copies one part up to the next boundary; true when it was the closing one. */
    static boolean readPart(InputStream in, byte[] delim, OutputStream out) throws IOException {
        // delim starts with CR and has no other CR, so after a mismatch only its first byte can match again
        int matched = 0;
        while (true) {
            int b = in.read();
            if (b < 0) throw new IOException("multipart body ends early");
            if (b == (delim[matched] & 0xff)) {
                if (++matched == delim.length) break;
                continue;
            }
            if (matched > 0) {
                out.write(delim, 0, matched);
                matched = b == delim[0] ? 1 : 0;
                if (matched == 1) continue;
            }
            out.write(b);
        }
        String rest = Exchange.readLine(in);
        return rest == null || rest.startsWith("--");
    }

    // ---- /fbdownload/<name>?dlink="<hex of the path>"&_sid="<sid>"&mode=open ----

    void fbdownload(Exchange ex) throws IOException {
        String dlink = rawParam(ex.target, "dlink");
        String sid = rawParam(ex.target, "_sid");
        if (sid == null || !sids.contains(sid)) {
            ex.send(403, "text/plain", "no session\n".getBytes("UTF-8"));
            return;
        }
        File f = null;
        if (dlink != null && dlink.length() % 2 == 0 && dlink.matches("[0-9a-fA-F]*")) {
            byte[] b = new byte[dlink.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(dlink.substring(2 * i, 2 * i + 2), 16);
            f = resolve(new String(b, "UTF-8"));
        }
        if (f == null || !f.isFile()) {
            ex.send(404, "text/plain", "not found\n".getBytes("UTF-8"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        OutputStream out = ex.start(200, type == null ? "application/octet-stream" : type, f.length());
        InputStream in = new FileInputStream(f);
        try {
            Exchange.copy(in, out);
        }
        finally {
            in.close();
        }
        out.close();
    }

    /** A query value of the raw target, decoded and with its quotes removed (file names may hold '?'). */
    static String rawParam(String target, String name) {
        Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(target);
        if (!m.find()) return null;
        String v = decode(m.group(1));
        return v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    // ---- QuickConnect relay: POST /Serv.php with a JSON array of get_server_info requests ----

    void relay(Exchange ex) throws IOException {
        JsonArray answer = new JsonArray();
        JsonArray requests;
        try {
            requests = JsonParser.parseString(new String(ex.readBody(), "UTF-8")).getAsJsonArray();
        }
        catch (RuntimeException e) {
            ex.send(400, "text/plain", "bad request\n".getBytes("UTF-8"));
            return;
        }
        for (JsonElement r : requests) {
            JsonObject req = r.getAsJsonObject();
            String serverId = req.has("serverID") ? req.get("serverID").getAsString() : "";
            boolean https = req.has("id") && "dsm_portal_https".equals(req.get("id").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("command", req.has("command") ? req.get("command").getAsString() : "");
            o.addProperty("version", 1);
            if (server.quickConnectId == null || !server.quickConnectId.equalsIgnoreCase(serverId)) {
                // no "server"/"service": the client finds no address to try
                o.addProperty("errno", 4);
                o.addProperty("errinfo", "unknown serverID");
                answer.add(o);
                continue;
            }
            int port = https ? server.httpsPort() : server.httpPort();
            JsonObject iface = new JsonObject();
            iface.addProperty("ip", "127.0.0.1");
            JsonArray ifaces = new JsonArray();
            ifaces.add(iface);
            JsonObject external = new JsonObject();
            external.addProperty("ip", "127.0.0.1");
            JsonObject srv = new JsonObject();
            srv.addProperty("serverID", server.quickConnectId);
            srv.add("external", external);
            srv.add("interface", ifaces);
            JsonObject service = new JsonObject();
            service.addProperty("port", port);
            service.addProperty("ext_port", port);
            o.addProperty("errno", 0);
            o.add("server", srv);
            o.add("service", service);
            answer.add(o);
        }
        send(ex, 200, answer);
    }

    // ---- the folder ----

    /** The file for a NAS path ("/share/dir/x"), or null when it is not inside the root. */
    File resolve(String path) {
        if (path == null || !path.startsWith("/") || path.indexOf('\0') >= 0) return null;
        for (String part : path.split("/")) {
            if (part.equals("..") || part.equals(".")) return null;
        }
        try {
            File f = new File(root, path.substring(1)).getCanonicalFile();
            return f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
        }
        catch (IOException e) {
            return null;
        }
    }

    String nasPath(File f) {
        String rel = f.getPath().substring(root.getPath().length()).replace(File.separatorChar, '/');
        return rel.isEmpty() ? "/" : rel;
    }

    boolean isShare(File f) {
        return root.equals(f.getParentFile());
    }

    static boolean badName(String name) {
        return name == null || name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/")
                || name.indexOf('\0') >= 0;
    }

    static File[] children(File dir) {
        File[] files = dir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        return files;
    }

    static boolean deleteTree(File f) {
        File[] inside = f.isDirectory() ? f.listFiles() : null;
        if (inside != null) {
            for (File c : inside) deleteTree(c);
        }
        return f.delete();
    }

    /** isdir, name, path, and additional.size / additional.time.mtime (seconds) when asked for. */
    JsonObject entry(File f, String additional) {
        JsonObject o = new JsonObject();
        o.addProperty("isdir", f.isDirectory());
        o.addProperty("name", f.getName());
        o.addProperty("path", nasPath(f));
        if (additional != null && (additional.contains("size") || additional.contains("time"))) {
            JsonObject add = new JsonObject();
            if (additional.contains("size")) add.addProperty("size", f.isDirectory() ? 0 : f.length());
            if (additional.contains("time")) {
                JsonObject time = new JsonObject();
                time.addProperty("mtime", f.lastModified() / 1000);
                add.add("time", time);
            }
            o.add("additional", add);
        }
        return o;
    }

    /** A background copy or move; progress is bytes done over bytes to do. */
    final class CopyTask implements Runnable {
        final List<File> sources;
        final File dest;
        final boolean move;
        final boolean overwrite;
        volatile long total;
        volatile long done;
        volatile String processing = "";
        volatile boolean finished;
        volatile int errorCode;

        CopyTask(List<File> sources, File dest, boolean move, boolean overwrite) {
            this.sources = sources;
            this.dest = dest;
            this.move = move;
            this.overwrite = overwrite;
        }

        double progress() {
            return finished ? 1.0 : total == 0 ? 0.0 : (double) done / total;
        }

        @Override public void run() {
            try {
                long sum = 0;
                for (File f : sources) sum += size(f);
                total = sum;
                for (File f : sources) {
                    File to = new File(dest, f.getName());
                    if (!to.equals(f)) transfer(f, to);
                }
            }
            catch (IOException e) {
                errorCode = 417;
            }
            finished = true;
        }

        void transfer(File from, File to) throws IOException {
            processing = nasPath(from);
            if (move && !to.exists() && from.renameTo(to)) {
                done += size(to);
                return;
            }
            if (from.isDirectory()) {
                if (to.exists() && !to.isDirectory()) {   // a file where the folder goes: left alone
                    done += size(from);
                    return;
                }
                if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to);
                for (File c : children(from)) transfer(c, new File(to, c.getName()));
                if (move) from.delete();   // only when nothing was skipped inside
                return;
            }
            if (to.exists() && (!overwrite || to.isDirectory())) {   // skipped
                done += from.length();
                return;
            }
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                }
            }
            finally {
                in.close();
                out.close();
            }
            to.setLastModified(from.lastModified());
            if (move && !from.delete()) throw new IOException("delete " + from);
        }

        long size(File f) {
            if (!f.isDirectory()) return f.length();
            long s = 0;
            for (File c : children(f)) s += size(c);
            return s;
        }
    }

    // ---- parameters and answers ----

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) into.put(decode(pair), "");
            else into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        }
        catch (IllegalArgumentException e) {
            return s;
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The name percent-encoded; quoted only when it had to be escaped, a plain name goes as a bare token. */
    static String disposition(String name) throws UnsupportedEncodingException {
        String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        return "attachment; filename=" + (encoded.equals(name) ? name : "\"" + encoded + "\"");
    }

    /** A v2 value: a JSON string ("\"/share/x\""), or plain text as it stands. */
    String str(String v) {
        if (v != null && v.startsWith("\"")) {
            try {
                return gson.fromJson(v, String.class);
            }
            catch (RuntimeException e) {
                return v;
            }
        }
        return v;
    }

    /** A v2 path list: a JSON array, or one path. */
    List<String> list(String v) {
        List<String> out = new ArrayList<String>();
        if (v == null) return out;
        if (v.startsWith("[")) {
            try {
                for (JsonElement e : JsonParser.parseString(v).getAsJsonArray()) out.add(e.getAsString());
                return out;
            }
            catch (RuntimeException e) {
                out.clear();
            }
        }
        out.add(str(v));
        return out;
    }

    boolean loggedIn(Exchange ex) {
        String sid = cookieSid(ex);
        return sid != null && sids.contains(sid);
    }

    static String cookieSid(Exchange ex) {
        String cookie = ex.header("cookie");
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            c = c.trim();
            if (c.startsWith("id=")) return c.substring(3);
        }
        return null;
    }

    static String[] apiInfo(String name) {
        for (String[] a : APIS) {
            if (a[0].equals(name)) return a;
        }
        return null;
    }

    static JsonArray errors(int code, String path) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("path", path);
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    JsonObject result(JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        return o;
    }

    void ok(Exchange ex, JsonObject data) throws IOException {
        send(ex, 200, result(data));
    }

    void error(Exchange ex, int code) throws IOException {
        error(ex, 200, code, null);
    }

    /** {"success":false,"error":{"code":N[,"errors":[{"code":M,"path":...}]]}} */
    void error(Exchange ex, int status, int code, JsonArray errors) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        if (errors != null) error.add("errors", errors);
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.add("error", error);
        send(ex, status, o);
    }

    void send(Exchange ex, int status, JsonElement json, String... headerPairs) throws IOException {
        ex.send(status, JSON, gson.toJson(json).getBytes("UTF-8"), headerPairs);
    }
}
