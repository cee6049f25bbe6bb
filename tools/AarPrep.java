// Build step run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path, so this:
//  1. copies src/main/java into target/build-src, less the files listed in tools/excluded.txt;
//  2. merges each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into target/test-classes);
//  3. compiles the app's res/ and manifest with every library's res through Debian's aapt into
//     target/resources.ap_ (read by Robolectric) and writes the library R classes (and com.zy.doc_correct.R).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Unpacks Android libraries into a layout plain javac and Robolectric can read, then runs aapt
 * once over the app and library resources. main performs the steps in order: it copies sources,
 * records the stubbed class names in the static stubbed set, walks every AAR in aars/all, and
 * finally builds the aapt command from the resource directories and packages it gathered. mergeJar
 * reads stubbed, so it must be filled before any jar is merged. Later AARs in sorted order
 * overwrite files of the same name from earlier ones.
 */
public class AarPrep {
    public static void main(String[] args) throws Exception {
        // Arguments are the project directory, the build target directory and the framework-res
        // package passed to aapt with -I.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        String frameworkRes = args[2];
        copySources(base, target);
        stubbed = stubbedClasses(base.resolve("stubs"));
        Path mainAars = target.resolve("aars/main"), allAars = target.resolve("aars/all");
        // An AAR counts as main when aars/main holds a file of the same name; every other AAR only
        // feeds test-classes and adds no resources or packages.
        Set<String> main = list(mainAars).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        for (Path aar : list(allAars)) {
            boolean isMain = main.contains(aar.getFileName().toString());
            // For example, core-1.2.aar extracts its resources under aar-res/core-1.2/res.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            // Cleared first so resources from an earlier run of a changed AAR don't linger.
            deleteTree(res);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            mergeJar(in, isMain ? classes : testClasses);
                        }
                    } else if (isMain && n.startsWith("res/") && !newerThanFramework(n)) {
                        Path out = res.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            byte[] data = in.readAllBytes();
                            // Debian's framework-res (API 29) lacks android:lStar: leave that attr out;
                            // aapt takes an id only as <item type="id">
                            if (n.endsWith(".xml")) data = new String(data, "UTF-8")
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                                    .replaceAll("<id name=", "<item type=\"id\" name=").getBytes("UTF-8");
                            Files.write(out, data);
                        }
                    } else if (isMain && n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            // Only the first package attribute in the manifest text is taken; a
                            // manifest without one adds no package.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), "UTF-8"));
                            if (m.find()) packages.add(m.group(1));
                        }
                    }
                }
            }
            // Only AARs that produced resources get a -S directory, added in the sorted AAR order.
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
        }
        packages.add("com.zy.doc_correct");
        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        // --auto-add-overlay lets the later -S directories add resources the app's res does not
        // define, rather than only override them.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // --extra-packages makes aapt write an R class for each colon-separated package as well.
        cmd.addAll(List.of("-I", frameworkRes, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's output in the build log; a nonzero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // the app's R classes are the hand-written ones in src/main/java
        Files.deleteIfExists(gen.resolve("com/sytalor/app/R.java"));
    }

    // res/values-v31/... and the like name attrs and colours that framework-res (API 29) lacks
    static boolean newerThanFramework(String entry) {
        // res/values-night-v31/x.xml gives 31, so true; res/drawable-v21/x.xml gives false, and
        // res/values/x.xml has no -v and is kept.
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)[/-]").matcher(entry);
        return m.find() && Integer.parseInt(m.group(1)) > 29;
    }

    static void copySources(Path base, Path target) throws IOException {
        Path src = base.resolve("src/main/java"), out = target.resolve("build-src");
        Set<String> excluded = new HashSet<>();
        // Lines are paths relative to src/main/java with forward slashes; blank and # lines are
        // ignored.
        for (String l : Files.readAllLines(base.resolve("tools/excluded.txt"))) {
            l = l.trim();
            if (!l.isEmpty() && !l.startsWith("#")) excluded.add(l);
        }
        deleteTree(out);
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Backslashes become slashes so excluded.txt entries match on Windows too.
                String rel = src.relativize(f).toString().replace('\\', '/');
                if (excluded.contains(rel)) continue;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                // Files.copy refuses to overwrite, which is why the output tree is deleted first.
                Files.copy(f, dest);
            }
        }
    }

    // a class that stubs/ stands in for is not taken from the AAR (its nested classes are: the stub's own
    // overwrite theirs when compiled, the rest stay for the library classes that name them)
    static Set<String> stubbed = Set.of();

    static Set<String> stubbedClasses(Path stubs) throws IOException {
        try (Stream<Path> s = Files.walk(stubs)) {
            // For example, androidx/core/Foo.kt becomes androidx/core/Foo, the form a jar entry
            // has once .class is cut off.
            return s.filter(Files::isRegularFile).map(p -> stubs.relativize(p).toString().replace('\\', '/'))
                    .filter(n -> n.endsWith(".kt") || n.endsWith(".java"))
                    .map(n -> n.replaceAll("\\.(kt|java)$", "")).collect(Collectors.toSet());
        }
    }

    static void mergeJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Every merged jar carries its own manifest and signature files, which would overwrite
            // one another in one directory.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
            // Cuts the six characters of .class; nested names such as Foo$Bar stay unmatched and
            // are kept.
            if (n.endsWith(".class") && stubbed.contains(n.substring(0, n.length() - 6))) continue;
            Path out = dir.resolve(n);
            Files.createDirectories(out.getParent());
            byte[] data = zin.readAllBytes();
            // Service files from several jars are combined, with duplicate lines dropped and
            // first-seen order kept, so each provider stays listed.
            if (n.startsWith("META-INF/services/") && Files.exists(out)) {
                Set<String> lines = new LinkedHashSet<>(Files.readAllLines(out));
                lines.addAll(Arrays.asList(new String(data, "UTF-8").split("\n")));
                Files.write(out, lines);
            } else {
                Files.write(out, data);
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        // With no aars/main directory, every AAR is treated as test-only.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
