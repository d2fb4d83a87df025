// Build helper (run by the pom with `java AppResources.java`, JDK only): the app's resource APK for Robolectric, as
// the Android Gradle plugin's merge and link steps make it, with Debian's aapt.
// Usage: java AppResources.java <app manifest> <app res dir> <dir of the main-scope AARs> <framework-res.apk> <out dir>
// Writes <out>/AndroidManifest.xml (merged), <out>/resources.ap_ (aapt package) and <out>/R.txt (the final ids, from
// which tools/AarRGen.java writes the libraries' R classes).
// Manifest: the app manifest comes first; each library manifest adds its permissions and components. Elements with
// the same tag and android:name merge (missing attributes and children are added); elements without a name are added
// once. tools:node="remove" drops the element (also when a library brings it), other tools: attributes are dropped, and
// ${applicationId} becomes the app's package. A library attribute that names a library resource (@bool/..,
// @integer/..) gets that library's value (plain res/values or the highest res/values-vNN); other library resource
// references (themes) are dropped.
// Resources: the app's res/ first, each library's res/ as an overlay (--auto-add-overlay), as AGP merges them. Two
// aapt2-only forms are rewritten for aapt: <id name=".."/> becomes <item type="id" ../>, and styleable references to
// android:lStar (API 31, newer than Debian's framework-res.apk) are dropped.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AppResources {
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    static final String TOOLS = "http://schemas.android.com/tools";
    static final Set<String> removed = new HashSet<>();
    static String pkg;

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Document app = b.parse(new File(args[0]));
        Element root = app.getDocumentElement();
        pkg = root.getAttribute("package");
        collectRemoved(root, "");
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(Paths.get(args[2])))
            try (var s = Files.list(Paths.get(args[2]))) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add); }
        for (Path aar : aars) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry m = zip.getEntry("AndroidManifest.xml");
                if (m == null) continue;
                Element lib = b.parse(zip.getInputStream(m)).getDocumentElement();
                merge(root, lib, "", zip, b);
            }
        }
        clean(root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        Path out = Paths.get(args[4]).toAbsolutePath();
        Files.createDirectories(out);
        t.transform(new DOMSource(app), new StreamResult(out.resolve("AndroidManifest.xml").toFile()));

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", out.resolve("AndroidManifest.xml").toString(), "-S", args[1]));
        Path libRes = out.resolve("lib-res");
        deleteTree(libRes);
        for (Path aar : aars) {
            Path dir = libRes.resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")).resolve("res");
            if (extractRes(aar, dir)) { cmd.add("-S"); cmd.add(dir.toString()); }
        }
        cmd.addAll(List.of("-I", args[3], "-F", out.resolve("resources.ap_").toString(),
            "-J", out.resolve("r-src").toString(), "--output-text-symbols", out.toString()));
        Files.createDirectories(out.resolve("r-src"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        for (String line : log.split("\n")) if (!line.isBlank() && !line.startsWith("nothing matches overlay")) System.out.println(line);
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        System.out.println("AppResources: merged manifest and resources of the app and " + aars.size() + " AARs in " + out);
    }

    static boolean extractRes(Path aar, Path dir) throws IOException {
        boolean any = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (var en = zip.entries(); en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                Path target = dir.resolve(e.getName().substring(4)).normalize();
                if (!target.startsWith(dir)) continue;
                Files.createDirectories(target.getParent());
                byte[] data = zip.getInputStream(e).readAllBytes();
                if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                    String x = new String(data, "UTF-8")
                        .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
                    data = x.getBytes("UTF-8");
                }
                Files.write(target, data);
                any = true;
            }
        }
        return any;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x); }
    }

    static String key(Element e) {
        String n = e.getAttributeNS(ANDROID, "name");
        return n.isEmpty() || e.getTagName().equals("application") ? e.getTagName() : e.getTagName() + "|" + n;
    }

    static boolean named(Element e) {
        return !e.getAttributeNS(ANDROID, "name").isEmpty() || e.getTagName().equals("application");
    }

    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    static void collectRemoved(Element e, String path) {
        for (Element c : children(e)) {
            String p = path + "/" + key(c);
            if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) { removed.add(p); e.removeChild(c); }
            else collectRemoved(c, p);
        }
    }

    static void merge(Element into, Element lib, String path, ZipFile zip, DocumentBuilder b) throws Exception {
        for (Element c : children(lib)) {
            String p = path + "/" + key(c);
            if (path.isEmpty() && c.getTagName().equals("uses-sdk")) continue;
            if (removed.contains(p)) continue;
            Element same = null;
            for (Element o : children(into)) {
                if (named(c) ? key(o).equals(key(c)) : o.isEqualNode(c)) { same = o; break; }
            }
            if (same == null) {
                Element copy = (Element) into.getOwnerDocument().importNode(c, false);
                into.appendChild(copy);
                resolve(copy, zip, b);
                merge(copy, c, p, zip, b);
            } else if (named(c)) {
                NamedNodeMap attrs = c.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr a = (Attr) attrs.item(i);
                    if (ANDROID.equals(a.getNamespaceURI()) && !same.hasAttributeNS(ANDROID, a.getLocalName())) {
                        Attr copy = (Attr) into.getOwnerDocument().importNode(a, false);
                        same.setAttributeNodeNS(copy);
                        resolve(same, copy, zip, b);
                    }
                }
                merge(same, c, p, zip, b);
            }
        }
    }

    /** Library resource references in attributes: values inlined from the library, the rest dropped. */
    static void resolve(Element e, ZipFile zip, DocumentBuilder b) throws Exception {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) resolve(e, (Attr) attrs.item(i), zip, b);
    }

    static void resolve(Element e, Attr a, ZipFile zip, DocumentBuilder b) throws Exception {
        String v = a.getValue();
        if (!v.startsWith("@") || v.startsWith("@android:") || v.equals("@null")) return;
        String[] tn = v.substring(1).split("/", 2);
        String value = tn.length == 2 && (tn[0].equals("bool") || tn[0].equals("integer")) ? libValue(zip, b, tn[0], tn[1]) : null;
        if (value != null) a.setValue(value);
        else e.removeAttributeNode(a);
    }

    static String libValue(ZipFile zip, DocumentBuilder b, String type, String name) throws Exception {
        String best = null;
        int bestLevel = -1;
        for (var en = zip.entries(); en.hasMoreElements(); ) {
            ZipEntry z = en.nextElement();
            String dir = z.getName().matches("res/values(-v\\d+)?/[^/]+\\.xml") ? z.getName().split("/")[1] : null;
            if (dir == null) continue;
            int level = dir.equals("values") ? 0 : Integer.parseInt(dir.substring(8));
            if (level < bestLevel) continue;
            for (Element r : children(b.parse(zip.getInputStream(z)).getDocumentElement())) {
                if (r.getTagName().equals(type) && r.getAttribute("name").equals(name)) { best = r.getTextContent().trim(); bestLevel = level; }
            }
        }
        return best;
    }

    static void clean(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            if (TOOLS.equals(a.getNamespaceURI()) || (a.getName().startsWith("xmlns:") && TOOLS.equals(a.getValue()))) e.removeAttributeNode(a);
            else if (a.getValue().contains("${applicationId}")) a.setValue(a.getValue().replace("${applicationId}", pkg));
        }
        for (Node n = e.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if (n instanceof Element) clean((Element) n);
            else if (n.getNodeType() == Node.COMMENT_NODE || (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().isBlank())) e.removeChild(n);
            n = next;
        }
    }
}
