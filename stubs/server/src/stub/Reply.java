// Stand-in of the school's web API: one HTTP answer (code, content type, body); handlers may return it instead of a JSON value.
package stub;

import java.nio.charset.StandardCharsets;

public final class Reply {
    public final int code;
    public final String type;
    public final byte[] body;
    public String fileName; // sets Content-Disposition when not null

    public Reply(int code, String type, byte[] body) {
        this.code = code;
        this.type = type;
        this.body = body;
    }

    public static Reply json(Object value) { return json(200, value); }

    public static Reply json(int code, Object value) {
        return new Reply(code, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    public static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    public static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    public static Reply bytes(byte[] data, String type) { return new Reply(200, type, data); }

    public static Reply pdf(byte[] data, String fileName) {
        Reply r = new Reply(200, "application/pdf", data);
        r.fileName = fileName;
        return r;
    }

    /** What a handler's return value means: a Reply as is, byte[] as octets, anything else as JSON. */
    static Reply of(Object out) {
        if (out instanceof Reply) return (Reply) out;
        if (out instanceof byte[]) return bytes((byte[]) out, "application/octet-stream");
        return json(out);
    }
}
