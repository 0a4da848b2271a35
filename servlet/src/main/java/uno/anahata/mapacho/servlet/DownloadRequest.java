/*
 * Turns a versioned jar request into its path, version-id and current-version-id, and finds which
 * versioned files for it exist in the web folder. It also derives fixed names in a cache folder
 * per request path: one for the requested jar, one for the client's current jar and one for the
 * diff between them. The cache getters only build File objects. The folder itself is created only
 * when a versioned jar exists.
 */
package uno.anahata.mapacho.servlet;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A JNLP version-based jar request: the versioned files in the web folder that answer it, named
 * as /dir/app__V1.0.jar and /dir/app__V1.0.jar.pack.gz for /dir/app.jar at version 1.0, and the
 * requested path's own cache folder under java.io.tmpdir.
 */
public class DownloadRequest {

    private final String path;
    private final String requestedVersion;
    private final String currentVersion;
    private final String jarPath;
    private final String name;
    private final File jarFile;
    private final File jarPackGzFile;
    private final File cacheDir;

    public DownloadRequest(ServletContext servletContext, HttpServletRequest request) {
        // Under the "*.jar" extension mapping, path info is null and the servlet path alone is the
        // whole path.
        path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        requestedVersion = request.getParameter("version-id");
        currentVersion = request.getParameter("current-version-id");
        // Expects the path to end in ".jar": "/lib/app.jar" at version 2.0 gives base "/lib/app",
        // name "app" and jarPath "/lib/app__V2.0.jar".
        String base = path.substring(0, path.length() - ".jar".length());
        name = base.substring(base.lastIndexOf('/') + 1);
        jarPath = base + "__V" + requestedVersion + ".jar";
        // existing returns null when the container has no real path or no such file, so a null
        // field means that form is absent.
        jarFile = existing(servletContext.getRealPath(jarPath));
        jarPackGzFile = existing(servletContext.getRealPath(jarPath + ".pack.gz"));
        // For "/lib/app.jar" this is the folder java.io.tmpdir/mapacho/lib/app.jar, so each
        // request path gets its own folder.
        cacheDir = new File(System.getProperty("java.io.tmpdir"), "mapacho" + path);
        // Requests for jars that don't exist create no cache folders.
        if (isJarExists()) {
            cacheDir.mkdirs();
        }
    }

    private static File existing(String realPath) {
        return realPath != null && new File(realPath).exists() ? new File(realPath) : null;
    }

    public String getPath() {
        return path;
    }

    public String getRequestedVersion() {
        return requestedVersion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getJarPath() {
        return jarPath;
    }

    public boolean isJarExists() {
        return jarFile != null || jarPackGzFile != null;
    }

    public File getRequestedVersionJarFile() {
        return jarFile;
    }

    public File getRequestedVersionJarPackGzFile() {
        return jarPackGzFile;
    }

    public File getCacheDir() {
        return cacheDir;
    }

    public File getRequestedVersionCacheJarFile() {
        return new File(cacheDir, name + "__V" + requestedVersion + ".jar");
    }

    public File getRequestedVersionCacheJarPackGzFile() {
        return new File(cacheDir, getRequestedVersionCacheJarFile().getName() + ".pack.gz");
    }

    public File getCurrentVersionCacheJarFile() {
        return new File(cacheDir, name + "__V" + currentVersion + ".jar");
    }

    /**
     * With current 1.0 and requested 2.0 this is app__V1.0__V2.0.diff.jar.
     */
    public File getCacheDiffFile() {
        return new File(cacheDir, name + "__V" + currentVersion + "__V" + requestedVersion + ".diff.jar");
    }

    public File getCacheDiffPackGzFile() {
        return new File(cacheDir, getCacheDiffFile().getName() + ".pack.gz");
    }

    @Override
    public String toString() {
        return path + " version-id=" + requestedVersion + " current-version-id=" + currentVersion;
    }
}
