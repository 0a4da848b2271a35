/*
 * Walks a preloader through its states with notifications: a message before each step, HIDE and
 * SHOW around five-second pauses in init() and start(), then DISPOSE once the FXML scene is
 * showing. The pauses only simulate slow startup and a login step.
 */
package uno.anahata.mapacho.test.app;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import uno.anahata.mapacho.client.LoadingStage;
import uno.anahata.mapacho.client.Mapacho;

public class MapachoTestApplication extends Application {

    @Override
    public void init() throws Exception {
        // JavaFX runs init() on the launcher thread, so sleeping here delays start() without
        // freezing the UI thread.
        notifyPreloader(new LoadingStage.MessageNotification("Doing some serious init()"));
        Thread.sleep(5000);
        notifyPreloader(new LoadingStage.MessageNotification("init() woke up, hiding preloader"));
        hidePreloader();
        Thread.sleep(5000);
        notifyPreloader(new LoadingStage.MessageNotification("showing preloader, still in init()"));
        showPreloader();
    }

    public void showPreloader() {
        notifyPreloader(LoadingStage.StateNotification.SHOW);
    }

    public void hidePreloader() {
        notifyPreloader(LoadingStage.StateNotification.HIDE);
    }

    public void disposePreloader() {
        notifyPreloader(LoadingStage.StateNotification.DISPOSE);
    }

    @Override
    public void start(Stage stage) throws Exception {

        Parent root = FXMLLoader.load(getClass().getResource("/fxml/Scene.fxml"));

        notifyPreloader(new LoadingStage.MessageNotification("in start(), hiding preloader to show login dialog (fake)"));
        hidePreloader();
        // start() runs on the JavaFX application thread, so this pause holds all UI events for
        // five seconds.
        Thread.sleep(5000);
        notifyPreloader(new LoadingStage.MessageNotification("Logged In! (fake)"));
        showPreloader();

        Scene scene = new Scene(root);
        scene.getStylesheets().add("/styles/Styles.css");

        stage.setTitle("Mapacho Test Application");
        stage.setScene(scene);
        stage.show();

        // With implicit exit on, the runtime shuts down once the last window closes.
        Platform.setImplicitExit(true);
        // tell preloader to quit
        Mapacho.log("Notifying preloader to hide");
        // runLater queues DISPOSE behind pending events, so it reaches the preloader after start()
        // returns.
        Platform.runLater(() -> {
            notifyPreloader(new LoadingStage.MessageNotification("Sending DISPOSE"));
            notifyPreloader(LoadingStage.StateNotification.DISPOSE);
        });
    }

    public static void main(String[] args) {
        launch(args);
    }

}
