// Build step run by Maven: unpacks the classes of the AARs that Maven leaves off the class path,
// writes each AAR's R class from its R.txt, and runs aapt for the app's R and resource package.
// Usage: java build/Prepare.java AAR_DIR CLASSES_DIR R_SOURCES_DIR FRAMEWORK_RES_APK RESOURCE_APK
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Prepare {
  /**
   * Reads args[0] to args[4] only. Both output directories are created if they are missing.
   */
  public static void main(String[] args) throws Exception {
    Path classes = Files.createDirectories(Path.of(args[1]));
    Path sources = Files.createDirectories(Path.of(args[2]));
    // Only *.aar files at the top level of args[0] are read, in the stream's order. A class file
    // found in two AARs keeps the copy from the AAR unpacked later.
    try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[0]), "*.aar")) {
      for (Path aar : aars) {
        unpack(aar, classes, sources);
      }
    }
    // -m with -J makes aapt write the app's R.java under the same root as the AAR R classes. -I
    // links against the framework APK, and -F writes the resource package. The manifest and res
    // paths are relative to the working directory.
    Process aapt = new ProcessBuilder("aapt", "package", "-f", "-m", "-J", sources.toString(),
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I", args[3], "-F", args[4])
        .inheritIO().start();
    // The step exits with aapt's exit code.
    System.exit(aapt.waitFor());
  }

  static void unpack(Path aar, Path classes, Path sources) throws IOException {
    // An AAR that has no manifest package, or whose R.txt is blank, gets no R class.
    String manifest = "", rTxt = "";
    try (ZipFile zip = new ZipFile(aar.toFile())) {
      for (ZipEntry entry : Collections.list(zip.entries())) {
        String name = entry.getName();
        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
          extractJar(zip.getInputStream(entry), classes);
        } else if (name.equals("AndroidManifest.xml")) {
          manifest = new String(zip.getInputStream(entry).readAllBytes());
        } else if (name.equals("R.txt")) {
          rTxt = new String(zip.getInputStream(entry).readAllBytes());
        }
      }
    }
    // Uses the first package="..." in the manifest. For example, package="com.example.lib" selects
    // com.example.lib.
    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
    if (pkg.find() && !rTxt.isBlank()) {
      writeR(pkg.group(1), rTxt, sources);
    }
  }

  static void extractJar(InputStream in, Path classes) throws IOException {
    ZipInputStream jar = new ZipInputStream(in);
    for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
      String name = entry.getName();
      // Directories are skipped. Each file's parent directories are created before it is copied.
      if (entry.isDirectory() || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
        continue;
      }
      Path target = classes.resolve(name);
      Files.createDirectories(target.getParent());
      // The copy reads only up to the end of the current entry. A file with the same path is
      // overwritten.
      Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Lines such as "int id tag_x 0x7f0a0001" and "int[] styleable View { 0x1, 0x2 }". */
  static void writeR(String pkg, String rTxt, Path sources) throws IOException {
    // TreeMap writes the nested classes sorted by resource type. Fields keep their R.txt order.
    Map<String, StringBuilder> types = new TreeMap<>();
    for (String line : rTxt.split("\n")) {
      // Splits the line into the Java type, the resource type, the name and the rest as value.
      // Lines with fewer parts, such as blank ones, are skipped.
      String[] part = line.trim().split(" ", 4);
      if (part.length < 4) {
        continue;
      }
      // Removes every brace from an array value and adds back one pair. The fields are static but
      // not final, so "int id tag_x 0x7f0a0001" becomes "public static int tag_x = 0x7f0a0001;" in
      // class id.
      String value = part[0].equals("int[]") ? "{" + part[3].replaceAll("[{}]", "") + "}" : part[3];
      types.computeIfAbsent(part[1], t -> new StringBuilder())
          .append("    public static ").append(part[0]).append(' ').append(part[2])
          .append(" = ").append(value).append(";\n");
    }
    StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
    types.forEach((type, fields) ->
        out.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
    // For example, com.example.lib is written to com/example/lib/R.java under the sources root.
    Path file = sources.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, out.append("}\n"));
  }
}
