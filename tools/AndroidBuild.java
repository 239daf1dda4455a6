// Build step that exec-maven-plugin runs in generate-sources. Maven can't put the androidx AARs on a
// class path, so this fetches the flat closure in tools/android-deps.txt through Maven, unpacks its
// classes into target/classes (test ones into target/test-classes), builds the resource table and
// the libraries' R classes with Debian's aapt, and tells Robolectric where the table is.
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AndroidBuild {
    /**
     * Passed to aapt as the -I base table, and also dumped to learn which android: attributes
     * exist.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Absolute, so every path written into aapt arguments and test_config.properties is absolute.
     */
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final Path DEPS = TARGET.resolve("deps");

    public static void main(String[] args) throws Exception {
        List<String[]> deps = new ArrayList<>();
        StringBuilder pom = new StringBuilder("<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId>"
            + "<artifactId>deps</artifactId><version>1</version><dependencies>");
        // Each line reads group:artifact:version:type. A fifth field marks a test-only artifact.
        // Lines with fewer than four fields, such as blank ones, are skipped.
        for (String line : Files.readAllLines(Path.of("tools/android-deps.txt"))) {
            String[] d = line.trim().split(":");
            if (d.length < 4) continue;
            deps.add(d);
            // Transitive dependencies are excluded because the list is already the full flat
            // closure.
            pom.append(("<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version><type>%s</type>"
                + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
                .formatted(d[0], d[1], d[2], d[3]));
        }
        pom.append("</dependencies></project>");
        Path stamp = DEPS.resolve("pom.xml");
        // The generated pom doubles as a stamp. Fetching and unpacking rerun only when the list's
        // text changes, while linking runs every time.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(pom.toString())) {
            Files.createDirectories(DEPS);
            Files.writeString(DEPS.resolve("fetch.xml"), pom);
            // With prependGroupId, files are named group.artifact-version.type, which unpack
            // rebuilds to find them.
            run("mvn", "-B", "-q", "-f", DEPS.resolve("fetch.xml").toString(),
                "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
                "-DoutputDirectory=" + DEPS.resolve("lib"), "-Dmdep.prependGroupId=true");
            // unpack appends to this file, so it is cleared first to stop entries repeating.
            Files.deleteIfExists(DEPS.resolve("packages"));
            unpack(deps);
            // The stamp is written last, so a failed fetch or unpack is retried on the next run.
            Files.writeString(stamp, pom);
        }
        linkResources(deps);
    }

    static void unpack(List<String[]> deps) throws Exception {
        Set<String> frameworkAttrs = new HashSet<>();
        Matcher attr = Pattern.compile("android:attr/(\\w+)").matcher(run("aapt", "dump", "resources", FRAMEWORK));
        while (attr.find()) frameworkAttrs.add(attr.group(1));
        for (String[] d : deps) {
            Path file = DEPS.resolve("lib/" + d[0] + "." + d[1] + "-" + d[2] + "." + d[3]);
            // Test-only artifacts go to test-classes and never contribute resources or packages.
            Path classes = TARGET.resolve(d.length > 4 ? "test-classes" : "classes");
            if (d[3].equals("jar")) {
                unpackJar(new ZipInputStream(Files.newInputStream(file)), classes);
                continue;
            }
            try (ZipFile aar = new ZipFile(file.toFile())) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    String name = e.getName();
                    // && binds tighter than ||, so this matches classes.jar or any .jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unpackJar(new ZipInputStream(aar.getInputStream(e)), classes);
                    } else if (name.startsWith("res/") && !e.isDirectory() && d.length == 4) {
                        // The res/ prefix is kept, giving deps/res/group.artifact/res, the path
                        // linkResources looks for.
                        Path out = DEPS.resolve("res/" + d[0] + "." + d[1] + "/" + name);
                        Files.createDirectories(out.getParent());
                        if (!name.matches("res/values[^/]*/[^/]*\\.xml")) {
                            Files.copy(aar.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                            continue;
                        }
                        String text = new String(aar.getInputStream(e).readAllBytes(), UTF_8);
                        // aapt v1 reads neither aapt2's <id/> nor attributes that its framework lacks.
                        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                        // An android: attribute declaration is kept only if the framework table
                        // has that name, otherwise it is removed. quoteReplacement stops a $ or
                        // backslash in the match being read as a group reference.
                        text = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(text)
                            .replaceAll(m -> frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
                        Files.writeString(out, text);
                    }
                }
                ZipEntry manifest = aar.getEntry("AndroidManifest.xml");
                // Only AARs with R.txt add a package. Each is written as "name:", so two packages
                // give "a.b:c.d:".
                if (aar.getEntry("R.txt") != null && d.length == 4) {
                    Matcher pkg = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(new String(aar.getInputStream(manifest).readAllBytes(), UTF_8));
                    if (pkg.find()) Files.writeString(DEPS.resolve("packages"), pkg.group(1) + ":",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
            }
        }
    }

    /**
     * Copies each jar entry into one shared tree, so a later file with the same path overwrites an
     * earlier one. Directory entries, the manifest, signature files and module-info.class are
     * skipped.
     */
    static void unpackJar(ZipInputStream in, Path dir) throws Exception {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")
                || name.endsWith("module-info.class")) continue;
            Path out = dir.resolve(name);
            Files.createDirectories(out.getParent());
            if (name.startsWith("META-INF/services/")) {
                // Service files are appended with a trailing newline, so providers from every jar
                // are listed instead of the last jar winning.
                Files.write(out, (new String(in.readAllBytes(), UTF_8) + "\n").getBytes(UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void linkResources(List<String[]> deps) throws Exception {
        Path gen = TARGET.resolve("generated-sources/r");
        // -m writes R.java into package directories. --auto-add-overlay lets the library -S
        // directories add resources the app does not define.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", "src/main/AndroidManifest.xml", "-I", FRAMEWORK, "-S", "src/main/res"));
        for (String[] d : deps) {
            Path res = DEPS.resolve("res/" + d[0] + "." + d[1] + "/res");
            if (Files.isDirectory(res)) aapt.addAll(List.of("-S", res.toString()));
        }
        Files.createDirectories(gen);
        // The file exists once unpack has run. Its trailing colon is cut, so "a.b:c.d:" becomes
        // "a.b:c.d" for --extra-packages.
        String packages = Files.readString(DEPS.resolve("packages"));
        aapt.addAll(List.of("-F", TARGET.resolve("app.ap_").toString(), "-J", gen.toString(),
            "--extra-packages", packages.substring(0, packages.length() - 1)));
        run(aapt.toArray(String[]::new));
        // These packages keep the first commit's own R.java, with ids that public.xml pins.
        for (String own : List.of("androidx/lifecycle/runtime", "coil/base", "id/aldetec/app")) {
            Files.deleteIfExists(gen.resolve(own + "/R.java"));
        }
        // All remaining generated R.java files are compiled into target/classes. A nonzero
        // compiler result stops the build.
        List<String> javac = new ArrayList<>(List.of("-d", TARGET.resolve("classes").toString(), "-nowarn"));
        try (var files = Files.walk(gen)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(String[]::new)) != 0) {
            throw new IllegalStateException("R classes failed to compile");
        }
        // Robolectric reads this properties file from the test class path to find the manifest,
        // the assets directory (created even though empty), the resource table and the app's R
        // package.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.createDirectories(TARGET.resolve("assets"));
        Files.writeString(config, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
            + "\nandroid_merged_assets=" + TARGET.resolve("assets") + "\nandroid_resource_apk=" + TARGET.resolve("app.ap_")
            + "\nandroid_custom_package=id.aldetec.app\n");
    }

    /**
     * stderr is merged into stdout, and all output is read before waitFor. A nonzero exit throws
     * with the command and its output, and otherwise the output is returned for callers such as
     * the attribute scan.
     */
    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
        return output;
    }
}
