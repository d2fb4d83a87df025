// Build helper (run by the pom with `java AarRGen.java`, JDK only): puts every AAR's classes on the class path
// and writes one R class per library package.
// Usage: java AarRGen.java <aar dir> <R source dir> <classes dir>
// Each classes.jar and libs/*.jar is extracted into <classes dir>. Each AAR's R.txt becomes <package>.R with ids
// that are unique per resource type and name across all libraries (the libraries' own R.txt all start at the same
// values). Entries start at 0x8000 so that they never meet the app's own ids.
// With a 4th argument (the R.txt of the app's resource APK, tools/AppResources.java), a resource packaged there keeps
// its packaged id (and styleable arrays and indexes), so the library code finds its resources under Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarRGen {
    static final Map<String, Integer> typeIds = new LinkedHashMap<>();
    static final Map<String, Integer> nextEntry = new HashMap<>();
    static final Map<String, Integer> globalIds = new HashMap<>(); // "type/name" -> id

    static int idFor(String type, String name) {
        return globalIds.computeIfAbsent(type + "/" + name, k -> {
            int t = typeIds.computeIfAbsent(type, x -> typeIds.size() + 1);
            int e = nextEntry.merge(type, 1, Integer::sum) - 1 + 0x8000;
            return 0x7f000000 | (t << 16) | e;
        });
    }

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]), rOut = Paths.get(args[1]), classes = Paths.get(args[2]);
        Files.createDirectories(classes);
        Map<String, String> packaged = new HashMap<>(); // "type/name" -> value from the app's R.txt
        if (args.length > 3) for (String line : Files.readAllLines(Paths.get(args[3]))) {
            String[] p = line.trim().split(" ", 4);
            if (p.length == 4) packaged.put(p[1] + "/" + p[2], p[3].trim());
        }
        // package -> (type -> lines)
        Map<String, Map<String, Set<String>>> rClasses = new TreeMap<>();
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(aars)) try (var s = Files.list(aars)) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(files::add); }
        for (Path aar : files) {
            String pkg = null, rTxt = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (var en = zip.entries(); en.hasMoreElements(); ) {
                    ZipEntry e = en.nextElement();
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { extractJar(in, classes); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (mm.find()) pkg = mm.group(1);
                    } else if (n.equals("R.txt")) {
                        rTxt = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    }
                }
            }
            if (pkg == null || rTxt == null || rTxt.isBlank()) continue;
            Map<Integer, String> ownAttrs = new HashMap<>();
            for (String line : rTxt.split("\n")) {
                String[] p = line.trim().split(" ", 4);
                if (p.length == 4 && p[0].equals("int") && p[1].equals("attr")) ownAttrs.put(Integer.decode(p[3].trim()), p[2]);
            }
            Map<String, Set<String>> types = rClasses.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : rTxt.split("\n")) {
                String[] p = line.trim().split(" ", 4);
                if (p.length < 4) continue;
                String kind = p[0], type = p[1], name = p[2], value = p[3].trim();
                String decl, known = packaged.get(type + "/" + name);
                if (known != null) {
                    decl = "public static " + kind + " " + name + " = " + known + ";";
                } else if (kind.equals("int[]")) {
                    StringBuilder sb = new StringBuilder();
                    for (String v : value.replace("{", "").replace("}", "").split(",")) {
                        if (v.isBlank()) continue;
                        int id = Integer.decode(v.trim());
                        if ((id >>> 24) == 0x7f) id = idFor("attr", ownAttrs.getOrDefault(id, "unknown_" + Integer.toHexString(id)));
                        if (sb.length() > 0) sb.append(", ");
                        sb.append("0x").append(Integer.toHexString(id));
                    }
                    decl = "public static int[] " + name + " = { " + sb + " };";
                } else if (type.equals("styleable")) {
                    decl = "public static int " + name + " = " + value + ";";
                } else {
                    decl = "public static int " + name + " = 0x" + Integer.toHexString(idFor(type, name)) + ";";
                }
                types.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(decl);
            }
        }
        for (var pe : rClasses.entrySet()) {
            Path dir = rOut.resolve(pe.getKey().replace('.', '/'));
            Files.createDirectories(dir);
            StringBuilder sb = new StringBuilder("package " + pe.getKey() + ";\n\npublic final class R {\n");
            for (var te : pe.getValue().entrySet()) {
                sb.append("  public static final class ").append(te.getKey()).append(" {\n");
                for (String d : te.getValue()) sb.append("    ").append(d).append('\n');
                sb.append("  }\n");
            }
            sb.append("}\n");
            Files.writeString(dir.resolve("R.java"), sb.toString());
        }
        System.out.println("AarRGen: " + files.size() + " AARs, R classes for " + rClasses.size() + " packages");
    }

    static void extractJar(InputStream raw, Path classes) throws IOException {
        ZipInputStream in = new ZipInputStream(raw);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.startsWith("META-INF/versions/")) continue;
            Path out = classes.resolve(n).normalize();
            if (!out.startsWith(classes) || Files.exists(out)) continue;
            Files.createDirectories(out.getParent());
            Files.copy(in, out);
        }
    }
}
