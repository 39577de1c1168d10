// Stand-in of the school's web API: the file store; a file saved at "uploads/x/y.pdf" is served at https://<any host>/uploads/x/y.pdf.
package stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class Store {
    private static Path root, seed;
    private static final AtomicLong SEQ = new AtomicLong();

    private Store() {}

    /** Sets the store folder and copies the seed files (files/ beside db/) into it; a temporary one goes at JVM exit. */
    static synchronized void init(Path storeDir, Path seedDir, boolean temporary) throws IOException {
        if (root != null) return;
        root = storeDir.toAbsolutePath().normalize();
        seed = seedDir;
        Files.createDirectories(root);
        copySeed();
        if (temporary) Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                empty();
                Files.deleteIfExists(root);
            } catch (IOException ignored) {
                // a leftover temp folder is harmless
            }
        }));
    }

    /** Empties the store and puts the seed files back; a save or delete still running from the last test waits for it. */
    public static synchronized void reset() throws IOException {
        if (root == null) throw new IllegalStateException("Store not set in this class loader: call StubServer.start() first");
        empty();
        copySeed();
    }

    private static void empty() throws IOException {
        if (Files.exists(root)) {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override public FileVisitResult visitFile(Path f, BasicFileAttributes a) throws IOException {
                    Files.delete(f);
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    if (!d.equals(root)) Files.delete(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    private static void copySeed() throws IOException {
        if (seed == null || !Files.isDirectory(seed)) return;
        try (var s = Files.walk(seed)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (!Files.isRegularFile(p)) continue;
                Path to = root.resolve(seed.relativize(p).toString());
                Files.createDirectories(to.getParent());
                Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** The store folder. */
    public static Path dir() { return root; }

    /** The file for a store path such as "assets/user_photos/a.jpg" (leading '/' allowed); null if it leaves the store. */
    public static Path path(String rel) {
        if (root == null) throw new IllegalStateException("Store not set in this class loader: call StubServer.start() first");
        if (rel == null) return null;
        Path p = root.resolve(rel.replaceFirst("^/+", "")).normalize();
        return p.startsWith(root) ? p : null;
    }

    public static boolean exists(String rel) {
        Path p = path(rel);
        return p != null && Files.isRegularFile(p);
    }

    /** Writes data at rel (folders made as needed) and returns rel without a leading '/'. */
    public static synchronized String save(String rel, byte[] data) {
        Path p = path(rel);
        if (p == null || p.equals(root)) throw new IllegalArgumentException("Bad store path: " + rel);
        try {
            Files.createDirectories(p.getParent());
            Files.write(p, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return root.relativize(p).toString().replace('\\', '/');
    }

    /** Decodes Base64 (with or without line breaks, or a data: URL) and saves it at rel. */
    public static String saveBase64(String rel, String b64) { return save(rel, decodeBase64(b64)); }

    public static byte[] decodeBase64(String b64) {
        String s = b64 == null ? "" : b64.trim();
        int comma = s.startsWith("data:") ? s.indexOf(',') : -1;
        if (comma >= 0) s = s.substring(comma + 1);
        return Base64.getMimeDecoder().decode(s.replace(' ', '+'));
    }

    /** The file's bytes, or null when there is no such file. */
    public static byte[] read(String rel) {
        Path p = path(rel);
        try {
            return p != null && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Deletes the file; true when it existed. */
    public static synchronized boolean delete(String rel) {
        Path p = path(rel);
        try {
            return p != null && Files.isRegularFile(p) && Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A fresh file name "<prefix>_<millis>_<n>.<ext>" (ext without dot; "" for none). */
    public static String newName(String prefix, String ext) {
        String e = ext == null || ext.isBlank() ? "" : "." + ext.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        return safeName(prefix) + "_" + System.currentTimeMillis() + "_" + SEQ.incrementAndGet() + e;
    }

    /** A client's file name made safe for a URL path: letters, digits, '.', '-', '_' (others become '_'). */
    public static String safeName(String name) {
        String n = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() || n.matches("\\.+") ? "file" : n;
    }

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("pdf", "application/pdf"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"), Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"),
            Map.entry("html", "text/html; charset=utf-8"), Map.entry("htm", "text/html; charset=utf-8"),
            Map.entry("json", "application/json; charset=utf-8"), Map.entry("txt", "text/plain; charset=utf-8"),
            Map.entry("csv", "text/csv; charset=utf-8"), Map.entry("doc", "application/msword"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xls", "application/vnd.ms-excel"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("apk", "application/vnd.android.package-archive"), Map.entry("tflite", "application/octet-stream"));

    /** The content type for a file name by its extension. */
    public static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        return TYPES.getOrDefault(dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT), "application/octet-stream");
    }

    /** The stored file as a Reply, or null when there is none. */
    public static Reply reply(String rel) {
        byte[] data = read(rel);
        return data == null ? null : Reply.bytes(data, typeOf(rel));
    }
}
