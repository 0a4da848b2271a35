package uno.anahata.mapacho.common.jardiff;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a JNLP jar diff that turns oldJar into newJar, handing on to the JNLP servlet's jardiff.
 */
public class JarDiff {

    public static void createPatch(File oldJar, File newJar, OutputStream out, boolean minimal) throws IOException {
        jnlp.sample.jardiff.JarDiff.createPatch(oldJar.getPath(), newJar.getPath(), out, minimal);
    }
}
