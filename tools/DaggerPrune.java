// Build helper (run by the pom with `java DaggerPrune.java`, JDK only) for the time while files are still on the
// exclude list: in the COPY of WmsApplication_HiltComponents.java under the included sources, it drops every
// imported app type whose source is not there (a view model's _HiltModules, MainActivity_GeneratedInjector, ...)
// together with the lines and `implements` entries naming it, so that the Dagger pass builds the rest of the graph.
// Once every file compiles it changes nothing.
// Usage: java DaggerPrune.java <included source dir>
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class DaggerPrune {
    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]);
        Path file = src.resolve("com/velnotix/wms/WmsApplication_HiltComponents.java");
        if (!Files.exists(file)) return;
        String text = Files.readString(file);
        Matcher m = Pattern.compile("(?m)^import ((?:com\\.velnotix|de\\.velnotix)[\\w.]*\\.(\\w+));\\n").matcher(text);
        List<String> missing = new ArrayList<>();
        while (m.find()) {
            String path = m.group(1).replace('.', '/');
            if (!Files.exists(src.resolve(path + ".java")) && !Files.exists(src.resolve(path + ".kt"))) missing.add(m.group(2));
        }
        // Injectors of the same package are named without an import.
        Matcher same = Pattern.compile("\\b(\\w+_GeneratedInjector)\\b").matcher(text);
        while (same.find()) {
            String name = same.group(1);
            if (!missing.contains(name) && !text.contains("." + name + ";")
                && !Files.exists(src.resolve("com/velnotix/wms/" + name + ".java"))) missing.add(name);
        }
        for (String name : missing) {
            text = text.replaceAll("(?m)^import [\\w.]+\\." + name + ";\\n", "")
                .replaceAll("(?m)^\\s*" + name + "\\.\\w+\\.class,?\\n", "")
                .replaceAll("\\b" + name + ", ", "");
            System.out.println("DaggerPrune: left out of the component (not in the build yet): " + name);
        }
        // A list may now end in a comma; Java accepts that in an annotation's array.
        Files.writeString(file, text);
    }
}
