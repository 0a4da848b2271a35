/*
 * Answers a versioned jar download request with either the whole requested jar or a JarDiff from
 * the client's current version, both sent with pack200-gzip content encoding. getDownloadResponse
 * uses isReturnFullJar to pick the branch, then picks the cheapest source: an existing pack.gz, a
 * cached file, or a plain file that the response packs while streaming. Along the way it fills a
 * file cache of plain jars and plain diffs, and names the pack.gz a streamed response should be
 * stored under. Every cache write goes to a temp file in the target's directory and is then
 * renamed, so a cached name appears only after its content is complete.
 */
package uno.anahata.mapacho.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.jar.JarOutputStream;
import org.glavo.pack200.Pack200;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uno.anahata.mapacho.common.jardiff.JarDiff;

public class JarHandler {

    private static final Logger log = LoggerFactory.getLogger(JarHandler.class);
    private final ServletContext servletContext;
    private HashMap<String, DownloadResponse> cache = new HashMap<>();

    /**
     * Returns null, not a response, when the request carries no version or no jar of either form
     * exists for it. Otherwise the response's version id is always the requested version.
     */
    public DownloadResponse getDownloadResponse(DownloadRequest dr) throws IOException {

        if (dr.getRequestedVersion() == null) {
            log.debug("Ignoring non versioned jar request " + dr);
            return null;
        }
        if (!dr.isJarExists()) {
            log.error("Could not locate jar in .jar or .pack.gz for " + dr.getJarPath());
            return null;
        }
        log.debug("Processing versioned jar request " + dr);
        boolean returnFullJar = isReturnFullJar(dr);
        // The two source files are null-checked below because either form may be absent. The cache
        // files are always dereferenced with exists().
        File jarFile = dr.getRequestedVersionJarFile();
        File packGzJarFile = dr.getRequestedVersionJarPackGzFile();
        File cacheJarFile = dr.getRequestedVersionCacheJarFile();
        File cacheJarPackGzFile = dr.getRequestedVersionCacheJarPackGzFile();
        log.info("Requested version plain jar cache location: {}", cacheJarFile);
        if (returnFullJar) { //we will always send back the whole jar
            // In the full-jar branch the cache fill runs on a background thread, since the
            // response below never reads the cached plain jar. It only helps later diff requests.
            if (!cacheJarFile.exists()) { //if we already have it in cache there is no point in copying it again,
                //check if requested version jarpack is immediately available
                if (jarFile != null) { //if it is we will store it asynchronously for future requests
                    log.info("Requested version plain jar not in cache, copying from {} to {}", jarFile, cacheJarFile);
                    copyAsynch(jarFile, cacheJarFile);
                } else { //otherwise we have to unpack a jarpack to cache
                    log.info("Requested version plain jar not in cache, unpacking asynchronously {} to {}", packGzJarFile, cacheJarFile);
                    unpackAsynch(packGzJarFile, cacheJarFile);
                }
            }
            
            // Preference order: the source pack.gz as is, then a cached pack.gz, then the plain
            // jar packed and gzipped on the fly.
            if (packGzJarFile != null) {
                log.info("returning entire jar in pack200-gzip encoding: {}", packGzJarFile);
                FileDownloadResponse ret = new FileDownloadResponse(packGzJarFile);
                ret.setContentEncoding("pack200-gzip");
                ret.setMimeType("application/x-java-pack200");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;

            } else if (cacheJarPackGzFile.exists()) { //it's already in the cache!
                log.info("returning entire jar.pack.gz from cache : {}", cacheJarPackGzFile);
                FileDownloadResponse ret = new FileDownloadResponse(cacheJarPackGzFile);
                ret.setContentEncoding("pack200-gzip");
                ret.setMimeType("application/x-java-pack200");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;
                
            } else { //pack/gzip the plain jar while streaming it
                log.info("returning entire jar but streaming along the way: {}", jarFile);
                FileDownloadResponse ret = new FileDownloadResponse(jarFile);
                ret.setPack(true);
                ret.setGz(true);
                // The streamed result is meant to be stored as the cache jar's name plus
                // ".pack.gz", for example "a.jar" becomes "a.jar.pack.gz".
                ret.setTargetCacheName(cacheJarFile.getName() + ".pack.gz");
                ret.setContentEncoding("pack200-gzip");
                ret.setMimeType("application/x-java-pack200");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;
            }

        } else { //we will create a pack/gzipped jardiff, first we store in filesystem and then use it
            File diff = dr.getCacheDiffFile();
            File diffPackGz = dr.getCacheDiffPackGzFile();

            // A cached packed diff is sent directly, with no packing step.
            if (diffPackGz.exists()) { //we have already this jar diff in the cache
                log.info("JarDiff pack.gz existed in cache, returning diff {} length={}", diff, diff.length());
                FileDownloadResponse ret = new FileDownloadResponse(diffPackGz);
                ret.setMimeType("application/x-java-archive-diff");
                ret.setContentEncoding("pack200-gzip");
                ret.setVersionId(dr.getRequestedVersion());
                return ret;

            } else if (!diff.exists()) { // we don't have the diff cached
                //we need the unpacked requested version jar in cache
                if (!cacheJarFile.exists()) {
                    //check if requested version jarpack is immediately available
                    if (jarFile != null) { //if it is, we will copy it to the cache
                        copy(jarFile, cacheJarFile);
                    } else { //otherwise we have to unpack a jarpack to cache
                        log.info("Requested version unpacked jar not in cache, unpacking {} to cache {} to generate JarDiff", packGzJarFile, cacheJarFile);
                        unpack(packGzJarFile, cacheJarFile);
                    }
                    log.info("JarDiff {} not in cache, creating , currentVersionSize={}, requesteVersinSize={} ",
                            diff, dr.getCurrentVersionCacheJarFile().length(), cacheJarFile.length());
                }
                //now create the jar diff
                makeJarDiff(dr, cacheJarFile, diff);
            }

            //at this point we have the jar diff in filesystem
            FileDownloadResponse ret = new FileDownloadResponse(diff);
            ret.setMimeType("application/x-java-archive-diff");
            ret.setContentEncoding("pack200-gzip");
            ret.setPack(true);
            ret.setGz(true);
            ret.setTargetCacheName(diffPackGz.getName());    //after streaming the file we want it to be stored in cache with this name
            ret.setVersionId(dr.getRequestedVersion());
            return ret;
        }
    }

    /**
     * Compares the client's cached current-version jar with the requested jar and writes the patch
     * to a temp file in the diff's directory. Closing the stream before the rename makes sure the
     * patch is complete, and deleting the old diff first keeps renameTo from failing on an
     * existing target.
     */
    private static void makeJarDiff(DownloadRequest dr, File cacheJarFile, File diff) throws IOException {
        File diffTemp = File.createTempFile(diff.getName(), ".tmp", diff.getParentFile());
        try (FileOutputStream fos = new FileOutputStream(diffTemp)) {
            JarDiff.createPatch(dr.getCurrentVersionCacheJarFile(), cacheJarFile, fos, true);
        }
        log.info("JarDiff created in temp file size {}", diffTemp.length());
        FileUtils.deleteQuietly(diff);
        if (!diffTemp.renameTo(diff)) {
            throw new IOException("Could not move " + diffTemp + " to " + diff);
        }
        log.info("JarDiff (not packed) stored in cache {} size={}", diff, diff.length());
    }

    /**
     * The checks run in a fixed order. The lib/ path rule wins first. The equality test is safe
     * because the caller has already returned when the requested version is null. A null current
     * version makes equals false, so control reaches the null branch. For example, requested "2"
     * and current null returns true through the third branch.
     */
    private boolean isReturnFullJar(DownloadRequest dr) {
        boolean returnFullJar = false;
        if (dr.getPath().contains("lib/")) {
            log.info("Request is for lib/ jars, will return entire jar to reduce the chances of javaws bugs");
            returnFullJar = true;

        } else if (dr.getRequestedVersion().equals(dr.getCurrentVersion())) {
            log.info("Request current versionId is same as current version id, returning entire jar");
            returnFullJar = true;

        } else if (dr.getCurrentVersion() == null) {
            log.info("Request current versionId is null, returning entire jar");
            returnFullJar = true;

        } else {
            // A diff needs the client's current version as a plain jar in the cache. Without it
            // the whole jar is the only option.
            File currVersionJar = dr.getCurrentVersionCacheJarFile();
            if (!currVersionJar.exists()) {
                log.info("Current version unpacked jar {} not in cache, returning entire jar {}", currVersionJar);
                returnFullJar = true;
            } else {
                log.info("Current version unpacked jar {} (size = {}) exists in cache, will create jar diff", currVersionJar, currVersionJar.length());
            }
        }
        return returnFullJar;
    }

    /**
     * Fire-and-forget: each call starts a new thread, and a failure is only logged, so the caller
     * never learns whether the cache was filled.
     */
    private static void unpackAsynch(File jarPackGzSource, File jarDest) {
        new Thread(() -> {
            try {
                unpack(jarPackGzSource, jarDest);
            } catch (Exception e) {
                log.error("Exception in asynchronous unpack operation", e);
            }
        }).start();
    }

    /**
     * Same pattern as unpackAsynch. Since createTempFile gives unique names, parallel runs for one
     * destination write separate temps, and the last rename wins.
     */
    private static void copyAsynch(File source, File dest) {
        new Thread(() -> {
            try {
                copy(source, dest);
            } catch (Exception e) {
                log.error("Exception in asynchronous copy operation", e);
            }
        }).start();
    }

    /**
     * Gunzips the pack200 stream and unpacks it into a jar written to a temp file.
     * Try-with-resources closes the JarOutputStream, finishing the jar's central directory, before
     * the rename makes it visible under jarDest.
     */
    private static void unpack(File jarPackGzSource, File jarDest) throws IOException {
        File temp = File.createTempFile(jarDest.getName(), ".tmp", jarDest.getParentFile());
        log.info("unpacking {} to {}", jarPackGzSource, jarDest);
        long ts  = System.currentTimeMillis();
        try ( InputStream in = new BufferedInputStream(new GZIPInputStream(new FileInputStream(jarPackGzSource)));  JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
            Pack200.newUnpacker().unpack(in, out);
        }
        FileUtils.deleteQuietly(jarDest);
        if (!temp.renameTo(jarDest)) {
            throw new IOException("Could not move " + temp + " to " + jarDest);
        }
        // The measured time covers decompression, unpacking, deletion and rename.
        ts = System.currentTimeMillis() - ts;
        log.info("unpacking {} to {} took {} ms.", jarPackGzSource, jarDest, ts);
    }

    /**
     * Same temp-then-rename pattern as unpack, so a partly copied jar never shows up as a cached
     * plain jar.
     */
    private static void copy(File source, File dest) throws IOException {
        // The temp file sits in dest's own directory, so the rename stays on one filesystem.
        File temp = File.createTempFile(dest.getName(), ".tmp", dest.getParentFile());
        FileUtils.copyFile(source, temp);
        FileUtils.deleteQuietly(dest);
        if (!temp.renameTo(dest)) {
            throw new IOException("Could not move " + temp + " to " + dest);
        }
    }

    /**
     * The context is only stored. None of the shown methods read it.
     */
    public JarHandler(ServletContext servletContext) {
        this.servletContext = servletContext;
    }
}
