/*
 * Holds the headers the caller sets. send writes them and then passes the output stream and cache
 * folder to the subclass's writeBody. All setters must be called before send, because headers are
 * applied ahead of any body bytes.
 */
package uno.anahata.mapacho.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * An answer to a DownloadRequest: its headers, and a body that the subclass writes.
 */
public abstract class DownloadResponse {

    private String mimeType;
    private String contentEncoding;
    private String versionId;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public void send(HttpServletResponse response, File cacheDir) throws IOException {
        response.setContentType(mimeType);
        // Left out when null, so a body sent as-is carries no encoding header.
        if (contentEncoding != null) {
            response.setHeader("Content-Encoding", contentEncoding);
        }
        response.setHeader("x-java-jnlp-version-id", versionId);
        // Headers go first because writing the body can commit the response, after which headers
        // are ignored.
        writeBody(response.getOutputStream(), cacheDir);
    }

    protected abstract void writeBody(OutputStream out, File cacheDir) throws IOException;
}
