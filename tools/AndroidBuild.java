/*
 * Processing runs in a fixed order. AAR classes are unpacked first; each main AAR's res/ is
 * rewritten under target/aar-res/<aar file name>/res; then one aapt run links the app, Capacitor
 * and every prepared folder. That run writes an R.java for each collected package plus
 * resources.ap_. aliasLStar must follow aapt, since it patches the generated R sources, and the
 * Robolectric properties come last. A rerun keeps already prepared folders but runs aapt again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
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
 * The Android part of the Maven build, run in generate-sources (JDK only):
 * unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test},
 * copies their res/ with the fixes Debian's aapt v1 needs, runs aapt for R sources and the
 * resource package, and writes the config that Robolectric's binary resource mode reads.
 *
 * Usage: java tools/AndroidBuild.java PROJECT_DIR CAPACITOR_SRC_MAIN
 */
public class AndroidBuild {

    /**
     * aapt links against this framework package through -I. If the package is absent at this path,
     * aapt fails and so does the build.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "aero.persona.app";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath();
        Path capacitor = Path.of(args[1]).toAbsolutePath();
        Path target = root.resolve("target");
        Path aarRes = target.resolve("aar-res");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Capacitor's res/ is passed with -S below, so its package needs an R class among the
        // extra packages.
        packages.add("com.getcapacitor.android");
        // Test AARs whose file name matches a main AAR are not unpacked again, so their classes
        // are not on both class paths.
        Set<String> mainAars = new HashSet<>();
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            unpackClasses(aar, classes);
            // An AAR without R.txt or a manifest package returns null and contributes classes
            // only.
            String pkg = prepareResources(aar, aarRes.resolve(aar.getFileName().toString()));
            if (pkg != null) {
                packages.add(pkg);
                Path res = aarRes.resolve(aar.getFileName().toString()).resolve("res");
                if (Files.isDirectory(res)) resDirs.add(res.toString());
            }
        }
        // Test-only AARs (Robolectric's androidx.test ones) go to the test class path.
        for (Path aar : list(target.resolve("aars/test"))) {
            if (!mainAars.contains(aar.getFileName().toString())) unpackClasses(aar, testClasses);
        }

        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("resources.ap_");
        Files.createDirectories(gen);
        // Here -f overwrites the output, -m puts R.java under package folders inside -J, and
        // --auto-add-overlay lets later -S folders add new resources, not just override earlier
        // ones. aapt gives the first -S folder precedence, so the app's res wins over Capacitor's
        // and the AARs'.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", root.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK_RES,
                "-J", gen.toString(), "-F", apk.toString(),
                "-S", root.resolve("src/main/res").toString(), "-S", capacitor.resolve("res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        cmd.add("--extra-packages");
        // The TreeSet removes duplicate packages and keeps their order stable. aapt writes an
        // R.java with the same ids for each package in this colon-joined list.
        cmd.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO shows aapt's own messages. A non-zero exit stops the build before any R source
        // is patched.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        aliasLStar(gen);

        // Robolectric looks for this file on the test class path. The resource APK key makes it
        // load resources in binary mode.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * Sorting by file name fixes the -S order of AAR folders, and so their precedence in aapt. A
     * missing folder gives an empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    /** Extracts classes.jar and libs/*.jar of an AAR, leaving out signatures and module-info. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(entry))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (e.isDirectory() || n.endsWith("module-info.class")
                                || n.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")) continue;
                        // Files.write replaces an existing file, so a class also present in a
                        // later AAR ends up as that AAR's copy.
                        Path file = out.resolve(n);
                        Files.createDirectories(file.getParent());
                        Files.write(file, jar.readAllBytes());
                    }
                }
            }
        }
    }

    /** Copies the AAR's res/ with aapt v1 fixes; returns its package when it has resources, else null. */
    static String prepareResources(Path aar, Path out) throws IOException {
        // XML under res/ is kept as text for rewriting, and other files as bytes. Non-XML files in
        // API 30 and higher folders are dropped at once. XML from those folders is read, so its
        // definitions can be compared later.
        Map<String, String> files = new LinkedHashMap<>();
        Map<String, byte[]> binaries = new LinkedHashMap<>();
        String manifest = null;
        String rTxt = "";
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                String name = entry.getName();
                if (entry.isDirectory()) continue;
                if (name.equals("AndroidManifest.xml")) manifest = read(zip.getInputStream(entry));
                else if (name.equals("R.txt")) rTxt = read(zip.getInputStream(entry));
                else if (name.startsWith("res/") && name.endsWith(".xml")) files.put(name.substring(4), read(zip.getInputStream(entry)));
                else if (name.startsWith("res/") && !isV30Folder(name)) binaries.put(name.substring(4), zip.getInputStream(entry).readAllBytes());
            }
        }
        // A blank or absent R.txt, or a manifest without package=, means the AAR has no resources
        // to link.
        if (rTxt.isBlank() || manifest == null) return null;
        Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!pm.find()) return null;
        String pkg = pm.group(1);
        // An earlier run already wrote this folder. Its package is still returned so that main
        // adds the folder to aapt again.
        if (Files.isDirectory(out.resolve("res"))) return pkg;

        // Folders qualified -v30 and up use attributes and colours aapt's framework (API 29) lacks.
        Map<String, String> dropped = new LinkedHashMap<>();
        // Iterates over a copy so entries can be removed from files during the loop.
        for (String path : List.copyOf(files.keySet())) {
            if (isV30Folder(path)) dropped.put(path, files.remove(path));
        }

        // Every macro definition is collected from all files before any reference is replaced,
        // because a reference may sit in another file. The leading \s* removes each definition's
        // line along with it.
        Map<String, String> macros = new LinkedHashMap<>();
        Pattern macro = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Map.Entry<String, String> f : files.entrySet()) {
            Matcher m = macro.matcher(f.getValue());
            while (m.find()) macros.put(m.group(1), m.group(2));
            f.setValue(m.replaceAll(""));
        }

        Map<String, String> extracted = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : files.entrySet()) {
            String text = f.getValue();
            // Up to five passes resolve macros whose values name other macros. A name is replaced
            // only when a quote or '<' follows it, so macro "m" never rewrites "@macro/m2".
            for (int pass = 0; pass < 5 && text.contains("@macro/"); pass++) {
                for (Map.Entry<String, String> m : macros.entrySet()) {
                    text = text.replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"")
                            .replace("@macro/" + m.getKey() + "<", m.getValue() + "<");
                }
            }
            // android:lStar is removed in every form: attr declaration, inline attribute and style
            // item.
            text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("\\s*android:lStar=\"[^\"]*\"", "")
                    .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
            // Values files only. For example, <id name="x"/> becomes <item type="id" name="x"/>,
            // format is removed from android: attr declarations whichever order they come in, and
            // a dimen ending in % becomes an item of type dimen.
            if (f.getKey().startsWith("values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
            } else {
                // "@id/x" becomes "@+id/x", so the id is created where it is referenced and need
                // not be defined elsewhere.
                text = text.replace("\"@id/", "\"@+id/");
                text = extractInlineAttrs(f.getKey(), text, extracted);
            }
            f.setValue(text);
        }
        // Extracted drawables are added only after the loop, since files cannot change while it is
        // being iterated.
        files.putAll(extracted);
        // The difference is what exists only in dropped folders. A color defined only in
        // values-v31, for example, gets an inert item. The file is always written, even when it
        // holds an empty <resources>.
        Set<String> onlyDropped = definitions(dropped);
        onlyDropped.removeAll(definitions(files));
        files.put("values/zz_inert_values.xml", inertValues(onlyDropped));

        files.forEach((path, text) -> binaries.put(path, text.getBytes(StandardCharsets.UTF_8)));
        for (Map.Entry<String, byte[]> f : binaries.entrySet()) {
            Path file = out.resolve("res").resolve(f.getKey());
            Files.createDirectories(file.getParent());
            Files.write(file, f.getValue());
        }
        return pkg;
    }

    static final Pattern API_LEVEL = Pattern.compile("-v(\\d+)(-|/)");

    static boolean isV30Folder(String path) {
        // Matches "-v" and digits followed by '-' or '/'. "values-v31/x.xml" and
        // "values-night-v30/x.xml" are true, "drawable-v21/a.png" is false, and a res/ prefix does
        // not matter.
        return API_LEVEL.matcher(path).results().anyMatch(m -> Integer.parseInt(m.group(1)) >= 30);
    }

    /**
     * The body may not contain another <aapt:attr, so the first match is always an innermost one.
     * DOTALL lets the body span lines.
     */
    static final Pattern INLINE_ATTR = Pattern.compile(
            "<aapt:attr\\s+name=\"([^\"]+)\"\\s*>((?:(?!<aapt:attr).)*?)</aapt:attr>", Pattern.DOTALL);
    /**
     * Group 1 is "/" on an end tag and group 3 is "/" on a self-closing tag. Quoted values may
     * contain '>'. "<?xml" and "<!--" never match because a name or '/' must follow '<'.
     */
    static final Pattern TAG = Pattern.compile("<(/?)([\\w:.-]+)(?:\"[^\"]*\"|[^>\"])*?(/?)>");

    /** Moves each inline aapt:attr (innermost first) into a drawable of its own and points the parent at it. */
    static String extractInlineAttrs(String path, String text, Map<String, String> out) {
        // "drawable/ic_x.xml" gives "ic_x", so the extracted files are named ic_x_inline_0,
        // ic_x_inline_1 and so on.
        String base = path.substring(path.indexOf('/') + 1).replaceFirst("\\.xml$", "");
        Matcher root = Pattern.compile("<(?!\\?)[\\w:.-]+([^>]*)>").matcher(text);
        // Namespace declarations on the root element are copied onto each extracted root, so that
        // root's prefixed attributes still resolve. The (?!\?) skips the XML declaration.
        String namespaces = root.find() ? String.join(" ", Pattern.compile("xmlns:\\w+=\"[^\"]*\"")
                .matcher(root.group(1)).results().map(r -> r.group()).toList()) : "";
        for (int n = 0; ; n++) {
            // The search starts again on the rewritten text each pass. Once an inner block is
            // gone, the block that held it becomes matchable, and the loop ends when none remain.
            Matcher m = INLINE_ATTR.matcher(text);
            if (!m.find()) return text;
            String name = base + "_inline_" + n;
            String child = m.group(2).strip().replaceFirst("^<([\\w:.-]+)", "<$1 " + namespaces);
            out.put("drawable/" + name + ".xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + child + "\n");
            // The parent is the innermost start tag still open where the aapt:attr begins.
            Deque<Integer> open = new ArrayDeque<>();
            // Each start tag pushes the index of its '>', each end tag pops one, and self-closing
            // tags are skipped.
            Matcher t = TAG.matcher(text).region(0, m.start());
            while (t.find()) {
                if (t.group(3).equals("/")) continue;
                if (t.group(1).equals("/")) open.pop();
                else open.push(t.end() - 1);
            }
            int parentEnd = open.peek();
            // The attribute goes just before the parent's '>' and the block is cut out. For
            // example, <path ...><aapt:attr name="android:fillColor">…</aapt:attr></path> becomes
            // <path ... android:fillColor="@drawable/ic_x_inline_0"></path>.
            text = text.substring(0, parentEnd) + " " + m.group(1) + "=\"@drawable/" + name + "\""
                    + text.substring(parentEnd, m.start()) + text.substring(m.end());
        }
    }

    /** The type/name of each resource that the files define. */
    static Set<String> definitions(Map<String, String> files) {
        Set<String> defined = new TreeSet<>();
        Pattern valueName = Pattern.compile("<(\\w[\\w-]*)\\s[^>]*?name=\"([^\"]+)\"[^>]*>");
        Pattern typeAttr = Pattern.compile("type=\"([^\"]+)\"");
        for (Map.Entry<String, String> f : files.entrySet()) {
            // The folder name without qualifiers gives the type, so "drawable-v31/ic.xml" yields
            // "drawable/ic" from its file name.
            String dir = f.getKey().substring(0, f.getKey().indexOf('/'));
            String type = dir.split("-")[0];
            if (!type.equals("values")) {
                String file = f.getKey().substring(dir.length() + 1);
                defined.add(type + "/" + file.substring(0, file.indexOf('.')));
                continue;
            }
            // In values files, <item type="x"> counts as type x and any *-array as array. Untyped
            // items, such as style items, are skipped, and so are enum and flag children.
            Matcher m = valueName.matcher(f.getValue());
            while (m.find()) {
                String tag = m.group(1);
                Matcher t = typeAttr.matcher(m.group(0));
                if (tag.equals("item") && t.find()) tag = t.group(1);
                else if (tag.endsWith("-array")) tag = "array";
                if (!tag.equals("item") && !tag.equals("enum") && !tag.equals("flag")) defined.add(tag + "/" + m.group(2));
            }
        }
        return defined;
    }

    /** Inert values for resources that lived only in dropped folders, so every field of the AAR's R.txt still exists. */
    static String inertValues(Set<String> missing) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String resource : missing) {
            String[] parts = resource.split("/");
            // A color or drawable becomes transparent, and a string becomes empty. Any other type,
            // such as a style, throws and stops the build.
            String value = switch (parts[0]) {
                case "color", "drawable" -> "#00000000";
                case "dimen" -> "0dp";
                case "bool" -> "false";
                case "integer" -> "0";
                case "string" -> "";
                default -> throw new IllegalStateException("no inert value for " + resource);
            };
            xml.append("  <item type=\"").append(parts[0]).append("\" name=\"").append(parts[1]).append("\">")
                    .append(value).append("</item>\n");
        }
        return xml.append("</resources>\n").toString();
    }

    /** core reads ColorStateListItem_android_lStar, which left with android:lStar: alias it to lStar. */
    static void aliasLStar(Path gen) throws IOException {
        List<Path> sources;
        try (Stream<Path> s = Files.walk(gen)) {
            sources = s.filter(p -> p.toString().endsWith("R.java")).toList();
        }
        // $1 is the field's declaration up to the name, and $2 is its "= value;" part. For
        // example, "public static final int ColorStateListItem_lStar = 3;" gains a line declaring
        // ColorStateListItem_android_lStar = 3. The contains check keeps reruns from adding it
        // twice.
        Pattern lStar = Pattern.compile("(public static (?:final )?int ColorStateListItem_)lStar(\\s*=\\s*\\w+;)");
        for (Path source : sources) {
            String text = Files.readString(source);
            Matcher m = lStar.matcher(text);
            if (m.find() && !text.contains("ColorStateListItem_android_lStar")) {
                Files.writeString(source, m.replaceFirst("$0\n        $1android_lStar$2"));
            }
        }
    }

    static String read(InputStream in) throws IOException {
        // The stream is closed even when reading fails, and its bytes are decoded as UTF-8.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
