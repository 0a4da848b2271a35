/*
 * Writes each log message as one line to standard output.
 */
package uno.anahata.mapacho.client;

public class Mapacho {

    public static void log(String message) {
        System.out.println(message);
    }
}
