// Stand-in of the school's web API: the HTTPS server on <stub.address>:443 that routes by path on every host (start, main).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * System properties: stub.address (127.0.0.1), stub.port (443), stub.keystore (target/stub-cert/server.jks),
 * stub.keystore.password (changeit), stub.db (stubs/server/db), stub.store (a new temp folder), stub.log (false).
 */
public final class StubServer {
    /** Every module; each adds its handlers to the router. */
    static final List<Consumer<Router>> MODULES = List.of(
            AuthApi::register,
            DashboardApi::register,
            TeacherApi::register,
            StudentApi::register,
            PointsApi::register,
            DutyDeskApi::register,
            PermitApi::register,
            PrincipalApi::register,
            LibraryApi::register,
            ClubApi::register,
            ExamApi::register);

    private static final String RUNNING = "stub.running"; // JVM-wide: "<address>:<port>" while a server runs
    private static HttpsServer server;
    private static ExecutorService pool;
    private static Router router;
    private static boolean log;

    private StubServer() {}

    /** Starts the stand-in once per JVM (later calls return at once); safe to call from every test. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        log = Boolean.getBoolean("stub.log");
        String address = System.getProperty("stub.address", "127.0.0.1");
        int port = Integer.getInteger("stub.port", 443);
        String where = address + ":" + port;
        // Already serving in this JVM from a copy of this class in another class loader (a second Robolectric
        // sandbox): HTTP works; Db and Store of this copy stay unset and say so when used.
        if (where.equals(System.getProperty(RUNNING))) return;
        Path dbDir = locateDb();
        String storeProp = System.getProperty("stub.store");
        Store.init(storeProp != null ? Paths.get(storeProp) : Files.createTempDirectory("school-stub-store"),
                dbDir.resolveSibling("files"), storeProp == null);
        Db.init(dbDir);
        Router r = new Router();
        MODULES.forEach(m -> m.accept(r));
        router = r;

        HttpsServer s = HttpsServer.create(new InetSocketAddress(address, port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext(address, dbDir)));
        s.createContext("/", StubServer::handle);
        pool = Executors.newFixedThreadPool(8, run -> {
            Thread t = new Thread(run, "stub-http");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        System.setProperty(RUNNING, where);
        if (log) System.err.println("[stub] https://" + address + ":" + port + "/ db=" + dbDir + " store=" + Store.dir());
    }

    /** Stops the server (the database and store stay for a later start in the same JVM). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        System.clearProperty(RUNNING);
    }

    /** Puts the database and the store back to their seed. */
    public static void resetData() throws Exception {
        Db.reset();
        Store.reset();
    }

    /** The router, for a test that wants to know what is registered. */
    public static Router router() { return router; }

    public static void main(String[] args) throws Exception {
        if (System.getProperty("stub.log") == null) System.setProperty("stub.log", "true");
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
        System.err.println("[stub] " + router.paths().size() + " paths registered; Ctrl-C stops");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) {
        Reply reply;
        Req req = null;
        try {
            req = new Req(ex);
            Router.Handler h = router.find(req);
            if (h != null) reply = Reply.of(h.handle(req));
            else if (router.knows(req.path))
                reply = Reply.json(req.mode().isEmpty() ? 405 : 200, Json.err(req.mode().isEmpty()
                        ? "Metode " + req.method + " tidak didukung" : "Mode tidak dikenal: " + req.mode()));
            else if ((req.method.equals("GET") || req.method.equals("HEAD")) && Store.exists(req.path))
                reply = Store.reply(req.path);
            else reply = Reply.json(404, Json.err("Tidak ditemukan: " + req.path));
        } catch (ApiError e) {
            reply = Reply.json(e.httpCode, Json.err(e.getMessage()));
        } catch (Throwable e) {
            System.err.println("[stub] " + (req == null ? ex.getRequestURI() : req) + " failed:");
            e.printStackTrace();
            reply = Reply.json(500, Json.err("Server error: " + e));
        }
        if (log) System.err.println("[stub] " + (req == null ? ex.getRequestURI() : req) + " -> " + reply.code);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("Cache-Control", "no-store");
            if (reply.fileName != null)
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
            boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
            ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
            if (!head) out.write(reply.body);
        } catch (IOException e) {
            if (log) System.err.println("[stub] could not answer: " + e);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- setup

    private static Path locateDb() {
        String p = System.getProperty("stub.db");
        if (p != null) return Paths.get(p).toAbsolutePath();
        for (String c : new String[] {"stubs/server/db", "server/db", "db"}) {
            Path d = Paths.get(c).toAbsolutePath();
            if (Files.isDirectory(d)) return d;
        }
        throw new IllegalStateException("No db folder: set -Dstub.db=<path to stubs/server/db>");
    }

    private static SSLContext sslContext(String address, Path dbDir) throws Exception {
        Path ks = Paths.get(System.getProperty("stub.keystore", "target/stub-cert/server.jks")).toAbsolutePath();
        char[] pass = System.getProperty("stub.keystore.password", "changeit").toCharArray();
        if (!Files.exists(ks)) { // make it with the script beside db/, as the build would
            Path script = dbDir.resolveSibling("make-cert.sh");
            Process pr = new ProcessBuilder("bash", script.toString(), ks.getParent().toString(), address).inheritIO().start();
            if (pr.waitFor() != 0 || !Files.exists(ks))
                throw new IllegalStateException("No keystore at " + ks + " (run make-cert.sh <outdir> " + address + ")");
        }
        // JDK providers by name: a test host (Robolectric) may put another provider first.
        KeyStore store = KeyStore.getInstance("JKS", "SUN");
        try (InputStream in = Files.newInputStream(ks)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass);
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
