// Build step: links the app's and the libraries' resources with Debian's aapt2 and writes the R classes
// and Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Arguments are, in order: the unpacked AAR folders, the app folder, the output folder, the
 * framework table, and the test classes folder. Each library's res is filtered, copied and
 * compiled to its own flat zip. The app res is compiled after the libraries, and one link call
 * then takes all the flat zips.
 */
public class AndroidRes {
    /**
     * Matches one macro definition with no < in its value, plus the whitespace after it, and
     * captures its name and its literal text.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    /**
     * Captures the API level of a qualifier folder ending in -vNN, e.g. values-v31 gives 31.
     */
    static final Pattern NEWER = Pattern.compile(".*-v(\\d+)$");

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), app = Paths.get(args[1]), out = Paths.get(args[2]);
        Path framework = Paths.get(args[3]), testClasses = Paths.get(args[4]);
        Path manifest = app.resolve("AndroidManifest.xml"), gen = out.resolve("generated-sources/r");
        Path work = out.resolve("android-res"), flat = work.resolve("flat");
        // Old outputs are removed first, so flat zips and sources of libraries no longer present
        // do not stay behind.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(flat);
        Files.createDirectories(gen);
        // The first package is always present, and each library's manifest package is appended so
        // that link also writes the class under that package.
        List<String> packages = new ArrayList<>(List.of("com.torveren.core"));
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-I", framework.toString(),
                "--manifest", manifest.toString(), "--auto-add-overlay", "--java", gen.toString(),
                "-o", out.resolve("resources.ap_").toString(), "--min-sdk-version", "21", "--target-sdk-version", "34",
                "-A", app.resolve("assets").toString()));
        List<Path> libs;
        // Sorted so that the -R arguments come in the same order on every run.
        try (Stream<Path> s = Files.list(aars)) { libs = s.sorted().collect(Collectors.toList()); }
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // A library with no res files is skipped whole, so its package is not added either.
            if (!Files.isDirectory(res) || isEmpty(res)) continue;
            String name = lib.getFileName().toString();
            Path copy = work.resolve("res-" + name);
            // aapt2 compiles the filtered copy, never the library's own res.
            copyRes(res, copy);
            run("aapt2", "compile", "--dir", copy.toString(), "-o", flat.resolve(name + ".zip").toString());
            link.add("-R");
            link.add(flat.resolve(name + ".zip").toString());
            // A library that has res but no AndroidManifest.xml makes readString throw and stops
            // the build.
            String manifestText = Files.readString(lib.resolve("AndroidManifest.xml"));
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifestText);
            // Only the first package= attribute is used; if none is found, the library still links
            // but gets no package of its own.
            if (m.find()) packages.add(m.group(1));
        }
        // The app's resources are added as the last -R, after every library.
        run("aapt2", "compile", "--dir", app.resolve("res").toString(), "-o", flat.resolve("app.zip").toString());
        link.add("-R");
        link.add(flat.resolve("app.zip").toString());
        link.add("--extra-packages");
        // Joined with colons, e.g. a.b:c.d.
        link.add(String.join(":", packages));
        run(link.toArray(new String[0]));
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths, so the tests find both files from any working directory.
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + out.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_custom_package=com.torveren.epowerfun\n");
    }

    // Copies a library's res/, leaving out what the API 29 framework table can't link (qualifier v30 and newer)
    // and inlining <macro> resources, which this aapt2 does not know. android:lStar (API 31) becomes a local
    // attribute of the same R name, so that the libraries' styleable fields stay.
    static void copyRes(Path res, Path copy) throws IOException {
        // The first pass collects macros from every xml file, including those in skipped v30+
        // folders, so a kept file can use a macro defined anywhere.
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            if (f.toString().endsWith(".xml")) {
                Matcher m = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
        }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString();
            Matcher v = NEWER.matcher(dir);
            // e.g. drawable-v31 is skipped and values-v28 is kept; folders with no -vNN end are
            // always kept.
            if (v.matches() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path target = copy.resolve(res.relativize(f));
            Files.createDirectories(target.getParent());
            if (f.toString().endsWith(".xml")) {
                // Macro definitions are removed from the copy before references to them are
                // replaced.
                String text = MACRO.matcher(Files.readString(f, StandardCharsets.UTF_8)).replaceAll("");
                if (!macros.isEmpty() && text.contains("@macro/")) {
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
                    m.appendTail(sb);
                    text = sb.toString();
                }
                // The declaration turns into the local float attribute android_lStar, and every
                // android:lStar="..." use on an element is deleted.
                text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>").replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
                Files.writeString(target, text, StandardCharsets.UTF_8);
            } else Files.copy(f, target);
        }
    }

    /**
     * True when the tree holds only folders or nothing at all.
     */
    static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.noneMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each child before its parent, so every folder is already empty
            // when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so the tool cannot block on a full
        // pipe.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String line : output.split("\n")) {
            // Blank lines and the two chunk-type warnings are dropped; every other line is
            // printed.
            if (!line.isBlank() && !line.contains("unexpected chunk type") && !line.contains("Unknown chunk type")) System.out.println(line);
        }
        // A non-zero exit fails the build, and the message names only the tool and its subcommand,
        // e.g. "aapt2 link failed".
        if (p.waitFor() != 0) throw new IllegalStateException(cmd[0] + " " + cmd[1] + " failed");
    }
}
