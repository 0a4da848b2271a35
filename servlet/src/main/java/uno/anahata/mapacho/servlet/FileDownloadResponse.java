package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarFile;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.glavo.pack200.Pack200;

/**
 * Sends a file, Pack200-packed and gzipped on the way when asked, and keeps what was sent in the
 * request's cache folder under the target cache name.
 */
public class FileDownloadResponse extends DownloadResponse {

    private final File file;
    private boolean pack;
    private boolean gz;
    private String targetCacheName;

    public FileDownloadResponse(File file) {
        this.file = file;
    }

    public void setPack(boolean pack) {
        this.pack = pack;
    }

    public void setGz(boolean gz) {
        this.gz = gz;
    }

    public void setTargetCacheName(String targetCacheName) {
        this.targetCacheName = targetCacheName;
    }

    /**
     * Same temp-then-rename pattern as JarHandler's unpack, so a partly written file never shows up
     * under the target cache name.
     */
    @Override
    protected void writeBody(OutputStream out, File cacheDir) throws IOException {
        File temp = targetCacheName == null ? null : File.createTempFile(targetCacheName, ".tmp", cacheDir);
        try (OutputStream sent = temp == null ? out : new TeeOutputStream(out, new FileOutputStream(temp));
                OutputStream body = gz ? new GZIPOutputStream(sent) : sent) {
            if (pack) {
                Pack200.newPacker().pack(new JarFile(file), body);
            } else {
                FileUtils.copyFile(file, body);
            }
        }
        if (temp != null) {
            File target = new File(cacheDir, targetCacheName);
            FileUtils.deleteQuietly(target);
            temp.renameTo(target);
        }
    }
}
