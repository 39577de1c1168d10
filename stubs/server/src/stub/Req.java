// Stand-in of the school's web API: one request with its query, form-urlencoded or multipart fields and uploaded files.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Req {
    /** One uploaded file of a multipart body. */
    public static final class Upload {
        public final String field, filename, contentType;
        public final byte[] data;

        Upload(String field, String filename, String contentType, byte[] data) {
            this.field = field;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        /** The file name's extension in lower case without the dot ("" when none). */
        public String ext() {
            int dot = filename.lastIndexOf('.');
            return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
    }

    public final String method, path, host;
    public final byte[] body;
    public final Map<String, String> query, form, headers;
    public final Map<String, Upload> files;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        path = normalise(ex.getRequestURI().getPath());
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null || h.isBlank() ? "school.example" : h.replaceFirst(":443$", "");
        Map<String, String> hd = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> hd.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        headers = Collections.unmodifiableMap(hd);
        body = ex.getRequestBody().readAllBytes();
        query = parseForm(ex.getRequestURI().getRawQuery());
        Map<String, String> f = new LinkedHashMap<>();
        Map<String, Upload> up = new LinkedHashMap<>();
        String type = hd.getOrDefault("content-type", "");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/")) parseMultipart(type, body, f, up);
        else if (body.length > 0 && !type.toLowerCase(Locale.ROOT).contains("json"))
            f.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        form = Collections.unmodifiableMap(f);
        files = Collections.unmodifiableMap(up);
    }

    /** Collapses repeated slashes and drops a trailing one ("/api//x.php/" → "/api/x.php"). */
    static String normalise(String p) {
        String s = (p == null || p.isEmpty() ? "/" : p).replaceAll("/{2,}", "/");
        return s.length() > 1 && s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    // ---------------------------------------------------------------- parameters

    /** A body field, else a query parameter, else "" (never null). */
    public String p(String name) { return p(name, ""); }

    public String p(String name, String def) {
        String v = form.get(name);
        if (v == null) v = query.get(name);
        return v == null ? def : v;
    }

    /** True when the body or the query carries this parameter (even empty). */
    public boolean has(String name) { return form.containsKey(name) || query.containsKey(name); }

    /** The trimmed parameter; answers {"status":"error"} when it is missing or blank. */
    public String need(String name) {
        String v = p(name).trim();
        if (v.isEmpty()) throw new ApiError("Parameter '" + name + "' wajib diisi");
        return v;
    }

    /** The parameter as an int, or def when missing or not a number. */
    public int i(String name, int def) {
        try {
            return Integer.parseInt(p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The parameter as a double, or def when missing or not a number. */
    public double d(String name, double def) {
        try {
            return Double.parseDouble(p(name).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The "mode" parameter (most endpoints switch on it), "" when absent. */
    public String mode() { return p("mode").trim(); }

    /** A parameter holding JSON text (data_sync, data_nilai_json …), parsed; null when empty. */
    public Object json(String name) {
        String v = p(name).trim();
        return v.isEmpty() ? null : Json.parse(v);
    }

    /** The body as JSON (for a client that posts a JSON document). */
    public Object bodyJson() { return Json.parse(new String(body, StandardCharsets.UTF_8)); }

    public Upload file(String name) { return files.get(name); }

    public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

    /** An absolute URL on the host this request came to: url("assets/x.jpg") → "https://school.example/assets/x.jpg". */
    public String url(String relPath) {
        if (relPath == null || relPath.isEmpty()) return "";
        return "https://" + host + "/" + relPath.replaceFirst("^/+", "");
    }

    @Override
    public String toString() {
        return method + " " + host + path + (query.isEmpty() ? "" : " q=" + query) + (form.isEmpty() ? "" : " f=" + form.keySet())
                + (files.isEmpty() ? "" : " files=" + files.keySet());
    }

    // ---------------------------------------------------------------- body parsing

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a raw, unencoded body with a stray '%'
            return s;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]+)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?<![a-z*])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    private static void parseMultipart(String type, byte[] b, Map<String, String> fields, Map<String, Upload> files) {
        Matcher bm = BOUNDARY.matcher(type);
        if (!bm.find()) return;
        String boundary = bm.group(2) != null ? bm.group(2) : bm.group(1);
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break; // closing delimiter
            start = skipLineEnd(b, start);
            int next = indexOf(b, delim, start);
            if (next < 0) next = b.length;
            int end = next;
            if (end >= 2 && b[end - 2] == '\r' && b[end - 1] == '\n') end -= 2;
            else if (end >= 1 && b[end - 1] == '\n') end -= 1;
            addPart(b, start, Math.max(start, end), fields, files);
            pos = next < b.length ? next : -1;
        }
    }

    private static void addPart(byte[] b, int start, int end, Map<String, String> fields, Map<String, Upload> files) {
        int split = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int bodyStart = split + 4;
        if (split < 0 || split > end) {
            split = indexOf(b, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            bodyStart = split + 2;
        }
        if (split < 0 || split > end) return;
        String head = new String(b, start, split - start, StandardCharsets.UTF_8);
        String disposition = "", ctype = "";
        for (String line : head.split("\r?\n")) {
            String l = line.toLowerCase(Locale.ROOT);
            if (l.startsWith("content-disposition:")) disposition = line;
            else if (l.startsWith("content-type:")) ctype = line.substring(13).trim();
        }
        Matcher n = NAME.matcher(disposition);
        if (!n.find()) return;
        String name = n.group(1);
        byte[] data = java.util.Arrays.copyOfRange(b, bodyStart, Math.max(bodyStart, end));
        Matcher fn = FILENAME.matcher(disposition);
        if (fn.find()) files.put(name, new Upload(name, fn.group(1), ctype, data));
        else fields.put(name, new String(data, StandardCharsets.UTF_8));
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') i++;
        if (i < b.length && b[i] == '\n') i++;
        return i;
    }

    private static int indexOf(byte[] b, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= b.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (b[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }
}
