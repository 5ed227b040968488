import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's source launcher:
 *   java tools/AndroidPrep.java key=value ...
 *
 * 1. Puts the classes of every AAR on a class path: classes.jar and libs/*.jar of each AAR listed in
 *    mainAars are expanded into mainClasses (target/classes, hence on the compile and test class path);
 *    those of testAars into testClasses (handed to surefire as additionalClasspathElements).
 * 2. Runs Debian's aapt on the app manifest + res (+ the res of each main AAR, as an overlay) to write
 *    R.java for the app package and for every AAR package with resources or a non-empty R.txt
 *    (--extra-packages, as the Android Gradle plugin does), and the resource apk Robolectric loads.
 *
 * Keys: mainAars, testAars (files written by dependency:build-classpath), mainClasses, testClasses,
 * work, manifest, res, assets, framework, gen, apk, aapt.
 */
public class AndroidPrep {
    private static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq < 0) throw new IllegalArgumentException("expected key=value, got " + a);
            opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        Path work = Paths.get(req(opt, "work"));
        deleteTree(work.resolve("res"));
        Files.createDirectories(work);

        List<Path> libRes = new ArrayList<>();
        TreeSet<String> extraPackages = new TreeSet<>();
        TreeSet<String> written = new TreeSet<>();
        Path mainClasses = Paths.get(req(opt, "mainClasses"));
        for (Path aar : readList(opt.get("mainAars"))) {
            expandAar(aar, mainClasses, written, work, libRes, extraPackages);
        }
        dropStale(mainClasses, written, work.resolve("main-classes.lst"));
        written.clear();
        Path testClasses = Paths.get(req(opt, "testClasses"));
        for (Path aar : readList(opt.get("testAars"))) {
            expandAar(aar, testClasses, written, null, null, null);
        }
        dropStale(testClasses, written, work.resolve("test-classes.lst"));
        runAapt(opt, libRes, extraPackages);
    }

    /** Deletes the files that an earlier run expanded into dir but this run did not (an AAR left). */
    private static void dropStale(Path dir, TreeSet<String> written, Path list) throws IOException {
        if (Files.exists(list)) {
            for (String rel : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                if (!rel.isEmpty() && !written.contains(rel)) Files.deleteIfExists(dir.resolve(rel));
            }
        }
        Files.write(list, written, StandardCharsets.UTF_8);
    }

    private static String req(Map<String, String> opt, String key) {
        String v = opt.get(key);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key + "=...");
        return v;
    }

    /** A dependency:build-classpath output file: paths joined by the path separator. */
    private static List<Path> readList(String file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (file == null || !Files.exists(Paths.get(file))) return out;
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8).trim();
        for (String p : text.split(Pattern.quote(File.pathSeparator))) {
            if (!p.trim().isEmpty()) out.add(Paths.get(p.trim()));
        }
        return out;
    }

    private static void expandAar(Path aar, Path classesDir, TreeSet<String> written, Path work,
                                  List<Path> libRes, TreeSet<String> extraPackages) throws IOException {
        Files.createDirectories(classesDir);
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        boolean hasRes = false;
        boolean hasSymbols = false;
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        expandJar(in, classesDir, written);
                    }
                } else if (work != null && n.startsWith("res/")) {
                    Path target = safeResolve(work.resolve("res").resolve(name), n);
                    Files.createDirectories(target.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                    hasRes = true;
                } else if (n.equals("R.txt")) {
                    hasSymbols = e.getSize() != 0;
                } else if (n.equals("AndroidManifest.xml")) {
                    try (InputStream in = zip.getInputStream(e)) {
                        Matcher m = PACKAGE.matcher(new String(readAll(in), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
        }
        if (work != null && hasRes) libRes.add(work.resolve("res").resolve(name).resolve("res"));
        if (work != null && (hasRes || hasSymbols) && pkg != null) extraPackages.add(pkg);
    }

    /** Writes each entry of a jar (but META-INF/) under dir, leaving alone a file that holds the same bytes. */
    private static void expandJar(InputStream jarStream, Path dir, TreeSet<String> written) throws IOException {
        ZipInputStream in = new ZipInputStream(jarStream);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.startsWith("META-INF/")) continue;
            Path target = safeResolve(dir, n);
            written.add(n);
            byte[] data = readAll(in);
            if (Files.exists(target) && Files.size(target) == data.length
                    && Arrays.equals(data, Files.readAllBytes(target))) {
                continue;   // unchanged: keep its time, or the compiler sees a "changed dependency"
            }
            Files.createDirectories(target.getParent());
            Files.write(target, data);
        }
    }

    private static void runAapt(Map<String, String> opt, List<Path> libRes, TreeSet<String> extraPackages)
            throws IOException, InterruptedException {
        if (!Files.isRegularFile(Paths.get(req(opt, "framework")))) {
            throw new IllegalStateException(req(opt, "framework") + " is missing: apt-get install android-framework-res");
        }
        Path gen = Paths.get(req(opt, "gen"));
        Path apk = Paths.get(req(opt, "apk"));
        // aapt writes into a scratch folder; only changed R.java files reach gen, so that an unchanged
        // build does not make maven-compiler-plugin recompile everything
        Path scratch = Paths.get(req(opt, "work")).resolve("gen");
        deleteTree(scratch);
        Files.createDirectories(scratch);
        Files.createDirectories(gen);
        Files.createDirectories(apk.toAbsolutePath().getParent());
        List<String> cmd = new ArrayList<>();
        cmd.add(opt.getOrDefault("aapt", "aapt"));
        cmd.add("package");
        cmd.add("-f");                      // overwrite the apk
        cmd.add("-m");                      // R.java under package folders in -J
        cmd.add("--auto-add-overlay");      // library res (later -S) may add new resources
        cmd.add("-M");
        cmd.add(req(opt, "manifest"));
        cmd.add("-I");
        cmd.add(req(opt, "framework"));
        cmd.add("-S");
        cmd.add(req(opt, "res"));           // first -S wins over the later ones
        for (Path p : libRes) {
            cmd.add("-S");
            cmd.add(p.toString());
        }
        String assets = opt.get("assets");
        if (assets != null && Files.isDirectory(Paths.get(assets))) {
            cmd.add("-A");
            cmd.add(assets);
        }
        if (!extraPackages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", extraPackages));
        }
        cmd.add("-J");
        cmd.add(scratch.toString());
        cmd.add("-F");
        cmd.add(apk.toString());
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get install aapt", e);
        }
        int rc = p.waitFor();
        if (rc != 0) {
            throw new IllegalStateException("aapt failed (exit " + rc + "): " + String.join(" ", cmd));
        }
        sync(scratch, gen);
    }

    /** Makes dir `to` hold the same files as `from`, rewriting only those whose bytes differ. */
    private static void sync(Path from, Path to) throws IOException {
        Set<Path> wanted = new HashSet<>();
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path rel = from.relativize(f);
                Path target = to.resolve(rel.toString());
                wanted.add(target);
                byte[] data = Files.readAllBytes(f);
                if (Files.exists(target) && Arrays.equals(data, Files.readAllBytes(target))) continue;
                Files.createDirectories(target.getParent());
                Files.write(target, data);
            }
        }
        try (Stream<Path> s = Files.walk(to)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                if (!wanted.contains(f)) Files.delete(f);
            }
        }
    }

    private static Path safeResolve(Path dir, String entry) {
        Path target = dir.resolve(entry).normalize();
        if (!target.startsWith(dir.normalize())) throw new IllegalStateException("bad zip entry " + entry);
        return target;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
