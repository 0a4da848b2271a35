/*
 * Launches the application with LoadingStage as its JavaFX preloader on a background thread. It
 * then polls the titles of the open windows on the FX thread until only the main window is left,
 * and checks that hiding that window lets the launch thread end.
 */
package uno.anahata.mapacho.test.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.Test;
import uno.anahata.mapacho.client.LoadingStage;

public class MapachoTestApplicationTest {

    @Test
    public void endsWithMainWindowShowingAndLoadingWindowClosed() throws Exception {
        // Set before launch so the launcher picks up LoadingStage as the preloader.
        System.setProperty("javafx.preloader", LoadingStage.class.getName());
        Thread launcher = new Thread(() -> Application.launch(MapachoTestApplication.class));
        // A daemon thread cannot keep the JVM alive if the launch never returns.
        launcher.setDaemon(true);
        launcher.start();
        Thread.sleep(10000); // init() sleeps 10 s, long after the JavaFX runtime is up
        List<String> showing = List.of();
        // Up to 30 polls one second apart; a loading window still open keeps the list from
        // matching, so the loop goes on.
        for (int i = 0; i < 30 && !showing.equals(List.of("Mapacho Test Application")); i++) {
            Thread.sleep(1000);
            CompletableFuture<List<String>> titles = new CompletableFuture<>();
            // Windows may only be read on the FX thread, so the future carries their titles back
            // to the test thread.
            Platform.runLater(() -> titles.complete(Window.getWindows().stream()
                    .map(w -> ((Stage) w).getTitle()).collect(Collectors.toList())));
            showing = titles.get();
        }
        assertEquals(List.of("Mapacho Test Application"), showing);
        // Hiding the last window ends the FX application, so launch returns and the thread should
        // finish within the join's 10 s.
        Platform.runLater(() -> Window.getWindows().get(0).hide());
        launcher.join(10000);
        assertFalse(launcher.isAlive());
    }
}
