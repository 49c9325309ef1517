/*
 * Prepares Android classes and resources for a Maven build: main clears the generated folders,
 * unpacks every AAR, and copies its jar classes into the main or test output. For main AARs it
 * rewrites their values XML and gathers each res folder and manifest package. Every @+id name in
 * the app's and AARs' resources is written into one generated ids.xml. A single aapt run then
 * links everything into R sources and a resources apk, and a properties file points Robolectric at
 * the results. resArgs is built as "-S", path pairs, which the id pass reads back by index.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android build step for a plain Maven build (no Android SDK, no Gradle), run as a
 * single-file Java program by exec-maven-plugin in phase generate-sources:
 *   java tools/AndroidPrep.java <basedir> <app package>
 * Needs Debian's aapt + android-framework-res. Inputs: target/aar/main/*.aar (compile+runtime
 * scope) and target/aar/test/*.aar (all scopes), copied there by maven-dependency-plugin.
 *  1. unpacks each AAR; puts classes.jar + libs/*.jar contents into target/classes
 *     (test-only AARs such as androidx.test:monitor into target/test-classes);
 *  2. rewrites aapt2-only syntax in the AARs' res/values so aapt 1 accepts it;
 *  3. runs aapt: R.java for the app package and every AAR package (--extra-packages),
 *     resources apk target/resources.ap_, linked against framework-res.apk (API 29);
 *  4. writes com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidPrep {
    /**
     * Passed to aapt as the -I include package, and checked before any AAR is unpacked so a
     * missing install fails early.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Expects exactly the base folder and the app package; fewer arguments end in an
        // ArrayIndexOutOfBoundsException.
        Path base = Paths.get(args[0]).toAbsolutePath().normalize();
        String appPkg = args[1];
        Path t = base.resolve("target");
        Path unpacked = t.resolve("aar-unpacked");
        Path rDir = t.resolve("generated-sources/r");
        // Unpacked AARs and R sources are rebuilt from scratch each run, so the values edits below
        // always start from the AAR's own content; classes and test-classes are only created,
        // never cleared.
        deleteTree(unpacked);
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path classes = Files.createDirectories(t.resolve("classes"));
        Path testClasses = Files.createDirectories(t.resolve("test-classes"));
        if (!Files.exists(Paths.get(FRAMEWORK)))
            throw new IllegalStateException(FRAMEWORK + " missing: apt-get install aapt android-framework-res");

        List<String> resArgs = new ArrayList<>();
        List<String> pkgs = new ArrayList<>();
        List<Path> aars;
        // Only aar/test is listed, as it holds every scope; whether an AAR is also a main one is
        // decided per file name below. Sorting fixes the order of the -S folders and which jar
        // wins when two share an entry.
        try (Stream<Path> s = Files.list(t.resolve("aar/test"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        int fixed = 0;
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            // An AAR counts as main when a file of the same name also sits in aar/main.
            boolean main = Files.exists(t.resolve("aar/main").resolve(aar.getFileName()));
            Path dir = unpacked.resolve(name);
            unzip(aar, dir, n -> true);
            Path dest = main ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path j : jars)
                unzip(j, dest, n -> !n.startsWith("META-INF/") && !n.equals("module-info.class"));
            Path res = dir.resolve("res");
            // Resources of test-only AARs are never linked, and neither are res folders without a
            // single regular file.
            if (main && Files.isDirectory(res) && hasFiles(res)) {
                fixed += fixValues(res);
                resArgs.add("-S"); resArgs.add(res.toString());
                pkgs.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }

        // aapt 1 fails on "@id/x" used before "@+id/x" in the same file: declare every @+id up front
        Path idsRes = t.resolve("generated-res/aapt1-ids");
        deleteTree(idsRes);
        // A TreeSet both drops duplicate ids and sorts them, so ids.xml comes out the same on
        // every run.
        Set<String> ids = new TreeSet<>();
        collectNewIds(base.resolve("src/main/res"), ids);
        for (int i = 1; i < resArgs.size(); i += 2) collectNewIds(Paths.get(resArgs.get(i)), ids);
        Files.createDirectories(idsRes.resolve("values"));
        Files.writeString(idsRes.resolve("values/ids.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + ids.stream().map(i -> "  <item type=\"id\" name=\"" + i + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        // Example: a layout using "@id/title" above "@+id/title" now finds title already declared
        // in this generated folder.
        resArgs.add("-S"); resArgs.add(idsRes.toString());

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK, "-S", base.resolve("src/main/res").toString()));
        cmd.addAll(resArgs);
        // Packages are deduplicated in first-seen order and colon-joined, e.g. "a.b:c.d", giving
        // one R.java per package.
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", new LinkedHashSet<>(pkgs))); }
        cmd.addAll(List.of("-J", rDir.toString(), "-F", t.resolve("resources.ap_").toString()));
        // aapt's output goes straight to the build log; a nonzero exit aborts with the full
        // command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + t.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + appPkg + "\n");
        System.out.println("AndroidPrep: " + aars.size() + " AARs unpacked, " + pkgs.size()
                + " res dirs linked, " + fixed + " values files rewritten for aapt 1; R for " + appPkg + " + " + pkgs);
    }

    /**
     * Matches only a tag whose single attribute is name, either self-closed or with an empty body.
     * Example: <id name="foo"/> becomes <item type="id" name="foo"/>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Lazy match: group 1 is the body up to the first closing tag.
     */
    static final Pattern STYLEABLE = Pattern.compile("(?s)<declare-styleable\\b[^>]*>(.*?)</declare-styleable>");
    /**
     * Group 1 holds the attribute text; group 2 is either a self-close or a body running up to the
     * first </attr>.
     */
    static final Pattern ATTR = Pattern.compile("(?s)<attr\\b([^>]*?)(/>|>.*?</attr>)");
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    /** aapt 1 rejects <id name=.../> (aapt2 syntax), an attr listed twice in one declare-styleable,
     *  and a format given to an android: attr inside a declare-styleable. */
    static int fixValues(Path res) throws IOException {
        int n = 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Takes XML files whose parent folder name starts with "values", so qualified folders
            // such as values-v21 are included.
            files = s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        for (Path f : files) {
            String x = Files.readString(f, StandardCharsets.UTF_8);
            String y = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
            Matcher m = STYLEABLE.matcher(y);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String body = m.group(1);
                // seen is reset for each styleable, so the same attr in two different styleables
                // stays in both.
                Set<String> seen = new HashSet<>();
                Matcher a = ATTR.matcher(body);
                StringBuilder nb = new StringBuilder();
                while (a.find()) {
                    Matcher nm = NAME.matcher(a.group(1));
                    // An attr without a name gets the key "", so a second nameless attr in the
                    // same styleable is dropped too.
                    String attrName = nm.find() ? nm.group(1) : "";
                    // Example: a body with x twice and <attr name="android:text" format="string"/>
                    // keeps the first x, removes the second, and cuts android:text down to a bare
                    // reference, dropping any body it had.
                    String repl;
                    if (!seen.add(attrName)) repl = "";                                   // listed twice
                    else if (attrName.startsWith("android:")) repl = "<attr name=\"" + attrName + "\"/>"; // no re-definition
                    else repl = a.group();
                    // quoteReplacement keeps $ and backslashes in the XML from being read as group
                    // references.
                    a.appendReplacement(nb, Matcher.quoteReplacement(repl));
                }
                a.appendTail(nb);
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replace(body, nb.toString())));
            }
            m.appendTail(sb);
            y = sb.toString();
            // Files are written only when something changed; n counts changed files, not
            // individual edits.
            if (!y.equals(x)) { Files.writeString(f, y, StandardCharsets.UTF_8); n++; }
        }
        return n;
    }

    static void collectNewIds(Path res, Set<String> ids) throws IOException {
        // A missing folder adds nothing.
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            // Every XML file under the folder is scanned, not just layouts, and only names made of
            // letters, digits, _ and . are collected.
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = NEW_ID.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." anywhere in the manifest text.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) throw new IllegalStateException("no package in " + manifest);
        return m.group(1);
    }

    static boolean hasFiles(Path dir) throws IOException {
        // Folders that contain only empty subfolders count as having no files.
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    interface NameFilter { boolean accept(String name); }

    static void unzip(Path zip, Path dest, NameFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Directory entries are skipped because each file creates its own parent folders.
                if (e.isDirectory() || !filter.accept(e.getName())) continue;
                Path out = dest.resolve(e.getName());
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a later jar's class overwrite an earlier one with the same
                // name.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // The reverse sort puts children before their parents, so each folder is already empty
            // when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
