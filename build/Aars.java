// Build step: unpacks each AAR copied by the android-deps module, and gathers their classes for the class path.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Takes three directories: where the AAR files are, where each AAR is unpacked, and one shared
 * output that receives the classes of every jar found inside them.
 */
public class Aars {
    // Classes, and the Kotlin module files through which kotlinc finds top-level and extension functions.
    static final String CLASSES = "(.*\\.class|META-INF/.*\\.kotlin_module)";

    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), unpacked = Paths.get(args[1]), classes = Paths.get(args[2]);
        // listFiles gives null when the folder is missing or not readable, and then nothing is
        // unpacked.
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return;
        for (File aar : files) {
            // Each AAR gets its own folder named after its file without the .aar end, e.g. foo.aar
            // unpacks to unpacked/foo.
            Path dir = unpacked.resolve(aar.getName().replaceAll("\\.aar$", ""));
            // A null pattern extracts the whole archive, res and AndroidManifest.xml included.
            unzip(new FileInputStream(aar), dir, null);
            // Both the top-level classes.jar and the jars in libs go into the same classes tree,
            // and a later file replaces an earlier one with the same path.
            try (DirectoryStream<Path> jars = Files.newDirectoryStream(dir, "{classes.jar,libs}")) {
                for (Path p : jars) {
                    if (Files.isDirectory(p)) {
                        try (DirectoryStream<Path> libs = Files.newDirectoryStream(p, "*.jar")) {
                            for (Path lib : libs) unzip(new FileInputStream(lib.toFile()), classes, CLASSES);
                        }
                    } else unzip(new FileInputStream(p.toFile()), classes, CLASSES);
                }
            }
        }
    }

    /**
     * Skips directory entries, since each file creates its own parent folders.
     */
    static void unzip(InputStream in, Path dest, String pattern) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (pattern != null && !e.getName().matches(pattern))) continue;
                Path out = dest.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves dest, such as ../x, is skipped.
                if (!out.startsWith(dest)) continue;
                Files.createDirectories(out.getParent());
                // Files.copy reads only up to the end of the current entry, so the loop then goes
                // on to the next one.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
