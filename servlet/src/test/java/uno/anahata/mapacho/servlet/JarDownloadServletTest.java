/*
 * Runs an embedded Jetty server over a temporary web folder of versioned test jars.
 * JarDownloadServlet is mapped to "*.jar" and Jetty's DefaultServlet is registered as "default".
 * The tests fetch jars over HTTP, then check headers, bodies and the files left in the shared
 * cache folder. Because cache files may appear only after the response arrives, waitFor polls for
 * them.
 */
package uno.anahata.mapacho.servlet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jnlp.sample.jardiff.JarDiffPatcher;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glavo.pack200.Pack200;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class JarDownloadServletTest {

    /**
     * The two versions share b.txt, change a.txt, and V2 adds c.txt, so a diff has unchanged,
     * changed and new entries.
     */
    private static final Map<String, String> V1 = Map.of("a.txt", "one", "b.txt", "same");
    private static final Map<String, String> V2 = Map.of("a.txt", "two", "b.txt", "same", "c.txt", "new");
    /**
     * This is the same folder DownloadRequest builds from java.io.tmpdir and "mapacho", so the
     * test can look for cache files by their names.
     */
    private static final File CACHE = new File(System.getProperty("java.io.tmpdir"), "mapacho");
    private static Path web;
    private static Server server;

    @BeforeAll
    public static void start() throws Exception {
        // The cache must start empty, and createSymbolicLink fails if the path already exists.
        FileUtils.deleteDirectory(CACHE);
        // The cache on another file system than the system temp folder
        Files.createSymbolicLink(CACHE.toPath(), Files.createTempDirectory(Path.of("/dev/shm"), "mapacho"));
        web = Files.createTempDirectory("web");
        Files.createDirectory(web.resolve("lib"));
        // The same jars go in the root and under lib/, so nested paths are checked against their
        // own cache folder.
        for (String dir : new String[] {"", "lib/"}) {
            jar(web.resolve(dir + "app__V1.0.jar"), V1);
            jar(web.resolve(dir + "app__V2.0.jar"), V2);
        }
        // "other" exists only as a pack.gz, packed from app v1.0, to cover a jar with no plain
        // file.
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(web.resolve("other__V1.0.jar.pack.gz").toFile()))) {
            Pack200.newPacker().pack(new JarFile(web.resolve("app__V1.0.jar").toFile()), out);
        }
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(web.toString());
        context.addServlet(JarDownloadServlet.class, "*.jar");
        // The name must be "default", because unanswered requests are forwarded to the named
        // dispatcher "default".
        context.addServlet(new ServletHolder("default", DefaultServlet.class), "/");
        // Port 0 lets the system choose a free port; get resolves paths against server.getURI.
        server = new Server(new InetSocketAddress("localhost", 0));
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void sendsWholeJarThenDiffFromCachedVersion() throws Exception {
        // With no current-version-id the whole jar comes back packed and gzipped, and the version
        // header echoes 1.0.
        HttpResponse<byte[]> whole = get("/app.jar?version-id=1.0");
        assertEquals(200, whole.statusCode());
        assertEquals("pack200-gzip", whole.headers().firstValue("Content-Encoding").get());
        assertEquals("1.0", whole.headers().firstValue("x-java-jnlp-version-id").get());
        assertEquals(V1, entries(unpack(whole.body())));
        // The cache folder for "/app.jar" is CACHE/app.jar, and it should hold both a plain copy
        // and a pack.gz copy.
        waitFor("app.jar/app__V1.0.jar");
        waitFor("app.jar/app__V1.0.jar.pack.gz");

        // Since 1.0 is now cached, the answer is a jar diff; patching the v1.0 jar with it must
        // give exactly the V2 entries.
        HttpResponse<byte[]> diff = get("/app.jar?version-id=2.0&current-version-id=1.0");
        assertEquals("application/x-java-archive-diff", diff.headers().firstValue("Content-Type").get());
        File diffJar = File.createTempFile("diff", ".jar");
        FileUtils.writeByteArrayToFile(diffJar, unpack(diff.body()));
        ByteArrayOutputStream patched = new ByteArrayOutputStream();
        // The patch is applied to the v1.0 jar in the web folder, not to the cached copy.
        new JarDiffPatcher().applyPatch(null, web.resolve("app__V1.0.jar").toString(), diffJar.getPath(), patched);
        assertEquals(V2, entries(patched.toByteArray()));
        waitFor("app.jar/app__V1.0__V2.0.diff.jar.pack.gz");
    }

    @Test
    public void sendsLibAndPackGzOnlyJarsWholeAndMissingJarsAsNotFound() throws Exception {
        get("/lib/app.jar?version-id=1.0");
        // The v1.0 request above puts a plain v1.0 jar in the lib cache before the upgrade
        // request.
        waitFor("lib/app.jar/app__V1.0.jar");
        // The test expects a whole pack200 jar with the V2 entries here, not a diff.
        HttpResponse<byte[]> lib = get("/lib/app.jar?version-id=2.0&current-version-id=1.0");
        assertEquals("application/x-java-pack200", lib.headers().firstValue("Content-Type").get());
        assertEquals(V2, entries(unpack(lib.body())));

        // The body must equal the stored pack.gz byte for byte, and a plain jar is cached from it
        // afterwards.
        assertArrayEquals(Files.readAllBytes(web.resolve("other__V1.0.jar.pack.gz")), get("/other.jar?version-id=1.0").body());
        waitFor("other.jar/other__V1.0.jar");

        // A missing versioned jar and a request without version-id both fall through to the
        // default servlet, which answers 404 until a plain app.jar exists and then serves that
        // file unchanged.
        assertEquals(404, get("/missing.jar?version-id=1.0").statusCode());
        assertEquals(404, get("/app.jar").statusCode());
        Files.copy(web.resolve("app__V1.0.jar"), web.resolve("app.jar"));
        assertArrayEquals(Files.readAllBytes(web.resolve("app.jar")), get("/app.jar").body());
    }

    private static void jar(Path path, Map<String, String> entries) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(path.toFile()))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new JarEntry(entry.getKey()));
                out.write(entry.getValue().getBytes());
            }
        }
    }

    /**
     * Collects each entry's text by name, so comparing the map with V1 or V2 checks both names and
     * contents.
     */
    private static Map<String, String> entries(byte[] jar) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            for (JarEntry entry = in.getNextJarEntry(); entry != null; entry = in.getNextJarEntry()) {
                entries.put(entry.getName(), new String(in.readAllBytes()));
            }
        }
        return entries;
    }

    /**
     * Reverses the pack200-gzip encoding: gunzip, unpack, then write the result as jar bytes.
     */
    private static byte[] unpack(byte[] packGz) throws IOException {
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar)) {
            Pack200.newUnpacker().unpack(new GZIPInputStream(new ByteArrayInputStream(packGz)), out);
        }
        return jar.toByteArray();
    }

    private static HttpResponse<byte[]> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve(path)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    private static void waitFor(String cacheFile) throws InterruptedException {
        File file = new File(CACHE, cacheFile);
        // Up to 50 checks 100 ms apart, about five seconds, before the assertion fails.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(file.exists(), file + " is cached");
    }
}
