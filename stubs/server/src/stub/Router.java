// Stand-in of the school's web API: the table of handlers by method, path and (optionally) `mode`, filled by the modules.
package stub;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public final class Router {
    /** Answers one request: return a JSON value (Map, List, …), a Reply, or byte[]; throw ApiError for a failure. */
    @FunctionalInterface
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Set<String> paths = ConcurrentHashMap.newKeySet();

    /** POST path → h, for every mode not registered on its own. */
    public Router post(String path, Handler h) { return on("POST", path, null, h); }

    /** POST path with mode=<mode> → h (several modules may share one path this way). */
    public Router post(String path, String mode, Handler h) { return on("POST", path, mode, h); }

    public Router get(String path, Handler h) { return on("GET", path, null, h); }

    public Router get(String path, String mode, Handler h) { return on("GET", path, mode, h); }

    /** Any method. */
    public Router any(String path, Handler h) { return on("*", path, null, h); }

    public Router any(String path, String mode, Handler h) { return on("*", path, mode, h); }

    /** Registers h; a second registration of the same method, path and mode is an error. */
    public synchronized Router on(String method, String path, String mode, Handler h) {
        String p = Req.normalise(path);
        String key = key(method, p, mode);
        if (routes.putIfAbsent(key, h) != null) throw new IllegalStateException("Route registered twice: " + key);
        paths.add(p);
        return this;
    }

    /** True when some handler is registered on this path (any method or mode). */
    public boolean knows(String path) { return paths.contains(Req.normalise(path)); }

    /** Every registered path, sorted. */
    public Set<String> paths() { return new TreeSet<>(paths); }

    /** The handler for a request: method+mode, any-method+mode, method, any-method; null when none. */
    Handler find(Req req) {
        String mode = req.mode();
        Handler h = null;
        if (!mode.isEmpty()) {
            h = routes.get(key(req.method, req.path, mode));
            if (h == null) h = routes.get(key("*", req.path, mode));
        }
        if (h == null) h = routes.get(key(req.method, req.path, null));
        if (h == null) h = routes.get(key("*", req.path, null));
        return h;
    }

    private static String key(String method, String path, String mode) {
        return method + " " + path + (mode == null ? "" : "#" + mode);
    }
}
