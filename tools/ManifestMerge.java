// Build helper (run by the pom with `java ManifestMerge.java`, JDK only): writes the merged manifest that aapt
// packages and Robolectric reads, as the Android Gradle plugin's manifest merger would for this app.
// Usage: java ManifestMerge.java <app manifest> <dir of the main-scope AARs> <merged manifest out>
// The app manifest comes first; each library manifest adds its permissions and components. Elements with the same
// tag and android:name merge (missing attributes and children are added); elements without a name are added once.
// tools:node="remove" drops the element (also when a library brings it), other tools: attributes are dropped, and
// ${applicationId} becomes the app's package. A library attribute that names a library resource (@bool/..,
// @integer/..) gets that library's value (plain res/values or the highest res/values-vNN); other library resource
// references (themes) are dropped, since only the app's own resources are packaged.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class ManifestMerge {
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
        if (Files.isDirectory(Paths.get(args[1])))
            try (var s = Files.list(Paths.get(args[1]))) { s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add); }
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
        Files.createDirectories(Paths.get(args[2]).toAbsolutePath().getParent());
        t.transform(new DOMSource(app), new StreamResult(new File(args[2])));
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
