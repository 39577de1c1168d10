// Build step run by Maven (exec-maven-plugin) before the sources compile: unpacks the AARs that
// copy-dependencies put in target/aars, links the app's and the libraries' resources with Debian's aapt
// into target/resources.ap_ (read by Robolectric), generates the libraries' R classes, and fails the
// build where aapt's ids differ from the committed R.java.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /**
     * The package whose R.java under src/main/java is checked against aapt's output. It is also
     * written as android_custom_package in the test config.
     */
    static final String APP_PACKAGE = "com.miterix.mysmansawabula";
    /**
     * Linked with -I, so android: resources and attrs resolve against this APK, and none of its
     * contents go into resources.ap_.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        Path unpacked = target.resolve("aar");
        // Each list is sorted by path, and every later loop follows that order.
        List<Path> mainAars = list(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        // An AAR that is both a main and a test dependency is handled once, as main, so its
        // classes go to target/classes and its res is linked.
        List<Path> testAars = list(target.resolve("aars/test")).stream()
                .filter(p -> !mainNames.contains(p.getFileName().toString())).collect(Collectors.toList());

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (Path aar : mainAars) {
            Path dir = unpack(aar, unpacked, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
            Path rtxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt name a package for --extra-packages. aapt then
            // writes an R class for each such package into gen.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
        }
        // Test-only AARs give classes to test-classes, but their res and packages are not linked.
        for (Path aar : testAars) unpack(aar, unpacked, target.resolve("test-classes"));
        // material's and appcompat's resources are read before the others, the app's first of all
        resDirs.sort(Comparator.comparingInt(p -> p.toString().contains("material") ? 0 : p.toString().contains("appcompat") ? 1 : 2));

        Path gen = target.resolve("generated-sources/r");
        // Emptied first, so R classes of libraries no longer depended on do not stay among the
        // generated sources.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m places R.java under package directories. --auto-add-overlay lets each later -S
        // directory add resources that earlier ones lack, instead of only overriding them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        // The LinkedHashSet drops repeated library packages and keeps the first-seen order. The
        // packages are then joined with ':', as in a.b:c.d.
        cmd.addAll(List.of("-I", FRAMEWORK, "--extra-packages", String.join(":", new LinkedHashSet<>(packages)),
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        // inheritIO sends aapt's messages straight to the build's output.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // Every id in the committed R.java must have the same value in aapt's output. The
        // comparison runs over the committed file's keys only.
        List<String> mismatches = compareR(base.resolve("src/main/java").resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java"), appR);
        if (!mismatches.isEmpty()) {
            mismatches.forEach(m -> System.err.println("R mismatch: " + m));
            throw new IllegalStateException(mismatches.size() + " resource ids differ from the committed R.java (pin them in res/values/public.xml)");
        }
        // Only the app's generated R.java is removed. The library R classes stay in gen.
        Files.delete(appR);

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips an AAR (once per change) and extracts its classes.jar and libs/*.jar into classesDir. */
    static Path unpack(Path aar, Path unpacked, Path classesDir) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = unpacked.resolve(name);
        Path stamp = dir.resolve(".stamp");
        // A 5120-byte AAR gives "5120:" followed by its modification time in milliseconds. Any
        // change in size or time forces a fresh unpack.
        String sig = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis();
        // The classesDir check re-extracts classes after target/classes or target/test-classes has
        // been removed, even when the stamp still matches.
        if (Files.exists(stamp) && Files.readString(stamp).equals(sig) && Files.isDirectory(classesDir)) {
            return dir;
        }
        // The old tree is cleared so entries dropped from a new AAR version do not linger.
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, n -> true);
        Path classes = dir.resolve("classes.jar");
        if (Files.exists(classes)) unzip(Files.newInputStream(classes), classesDir, AndroidResources::isClassFile);
        Path libs = dir.resolve("libs");
        if (Files.isDirectory(libs)) {
            // Jars in libs/ are taken in the order Files.list gives them. When two of them share a
            // class name, the later one replaces the earlier.
            for (Path jar : list2(libs)) unzip(Files.newInputStream(jar), classesDir, AndroidResources::isClassFile);
        }
        if (Files.isDirectory(dir.resolve("res"))) fixResources(dir.resolve("res"));
        // The stamp is written last. If a step fails, no stamp is left, and the next run unpacks
        // again.
        Files.writeString(stamp, sig);
        return dir;
    }

    static List<Path> list2(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList());
        }
    }

    /** Classes, and the Kotlin module files through which Kotlin finds a library's top-level functions. */
    static boolean isClassFile(String name) {
        // && binds tighter than ||. So any .class is accepted, and a .kotlin_module only under
        // META-INF/.
        return name.endsWith(".class") || name.startsWith("META-INF/") && name.endsWith(".kotlin_module");
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(InputStream in, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                // Names that lead outside dest after normalizing, such as ../a.class, are skipped
                // by the next check.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current zip entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_]+)");
    /**
     * Three alternatives: type before name, name before type, and the <id name> form. Only one
     * group is non-null per match.
     */
    static final Pattern ID_DECL = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"([A-Za-z0-9_]+)\"|<item[^>]*name=\"([A-Za-z0-9_]+)\"[^>]*type=\"id\"|<id name=\"([A-Za-z0-9_]+)\"");

    /** Rewrites what aapt v1 cannot read in aapt2-era library resources. */
    static void fixResources(Path res) throws IOException {
        Set<String> referenced = new TreeSet<>();
        Set<String> declared = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String text = Files.readString(f);
            // Also removes every mention of android:lStar in three forms: the attr declaration, an
            // XML attribute, and a style item.
            String fixed = text.replaceAll("<id name=\"([A-Za-z0-9_]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                    .replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "");
            fixed = dedupeStyleableAttrs(fixed);
            // Files are rewritten only when something changed, so unchanged files keep their
            // contents.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
            Matcher m = ID_REF.matcher(fixed);
            while (m.find()) referenced.add(m.group(1));
            // Only files in values* directories count as declaring ids. References are collected
            // from every XML file.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                Matcher d = ID_DECL.matcher(fixed);
                while (d.find()) declared.add(d.group(1) != null ? d.group(1) : d.group(2) != null ? d.group(2) : d.group(3));
            }
        }
        // Ids referenced but never declared in values get one declaration each. The TreeSet keeps
        // them in name order in aapt_ids.xml.
        referenced.removeAll(declared);
        if (referenced.isEmpty()) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : referenced) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/aapt_ids.xml"), sb.append("</resources>\n").toString());
    }

    /**
     * (?s) lets .*? span lines. Being lazy, it matches each declare-styleable block separately.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable[^>]*>.*?</declare-styleable>");
    /**
     * Only self-closing attrs in the android: namespace are matched. Custom attrs inside the block
     * are left as they are.
     */
    static final Pattern ATTR = Pattern.compile("<attr ([^>]*?)name=\"(android:[A-Za-z]+)\"([^>]*?)/>");

    /** Inside each declare-styleable, a framework attr loses its format and appears once. */
    static String dedupeStyleableAttrs(String text) {
        Matcher m = STYLEABLE.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String block = m.group();
            Set<String> seen = new HashSet<>();
            Matcher a = ATTR.matcher(block);
            StringBuffer nb = new StringBuffer();
            while (a.find()) {
                // The first occurrence is rewritten without its other attributes, and later
                // repeats become empty. For example, two <attr name="android:textColor"
                // format="color"/> lines become one <attr name="android:textColor"/>.
                String repl = seen.add(a.group(2)) ? "<attr name=\"" + a.group(2) + "\"/>" : "";
                // quoteReplacement keeps any $ or \ in the text literal.
                a.appendReplacement(nb, Matcher.quoteReplacement(repl));
            }
            a.appendTail(nb);
            m.appendReplacement(out, Matcher.quoteReplacement(nb.toString()));
        }
        m.appendTail(out);
        return out.toString();
    }

    static String manifestPackage(Path manifest) throws IOException {
        // The first package="..." anywhere in the manifest is taken.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    /**
     * For "public static final class id {" the captured type is id, so fields get keys like
     * id.name.
     */
    static final Pattern CLASS = Pattern.compile("class (\\w+) \\{");
    /**
     * int[] styleable arrays do not match, so only single int ids are compared.
     */
    static final Pattern FIELD = Pattern.compile("static (?:final )?int (\\w+) ?= ?(0x[0-9a-fA-F]+|\\d+);");

    static Map<String, Long> readR(Path file) throws IOException {
        Map<String, Long> values = new HashMap<>();
        // Fields before any class line would get keys starting with a dot.
        String type = "";
        for (String line : Files.readAllLines(file)) {
            Matcher c = CLASS.matcher(line);
            if (c.find()) type = c.group(1);
            Matcher f = FIELD.matcher(line);
            // Long.decode handles hex and decimal: "0x7f080001" gives 2131230721.
            if (f.find()) values.put(type + "." + f.group(1), Long.decode(f.group(2)));
        }
        return values;
    }

    static List<String> compareR(Path committed, Path generated) throws IOException {
        Map<String, Long> want = readR(committed), got = readR(generated);
        List<String> out = new ArrayList<>();
        // Walking a TreeMap copy reports the mismatches in key order. Ids that only aapt produced
        // are not reported.
        for (Map.Entry<String, Long> e : new TreeMap<>(want).entrySet()) {
            Long g = got.get(e.getKey());
            // A key aapt did not produce gives null. equals(null) is false, so it is reported with
            // "none".
            if (!e.getValue().equals(g)) out.add(e.getKey() + " committed 0x" + Long.toHexString(e.getValue())
                    + ", aapt " + (g == null ? "none" : "0x" + Long.toHexString(g)));
        }
        return out;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order lists children before their parents, so each directory is empty by the
            // time it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
