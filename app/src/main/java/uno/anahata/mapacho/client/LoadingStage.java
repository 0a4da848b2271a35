package uno.anahata.mapacho.client;

import javafx.application.Preloader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

/**
 * The preloader: a small loading window that shows the latest message the application sent, and
 * that the application shows, hides and disposes of with a StateNotification.
 */
public class LoadingStage extends Preloader {

    private Stage stage;
    private Label message;

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        message = new Label("Loading...");
        stage.setTitle("Loading");
        stage.setScene(new Scene(new StackPane(message), 400, 100));
        stage.show();
    }

    @Override
    public void handleApplicationNotification(PreloaderNotification info) {
        if (info instanceof MessageNotification notification) {
            message.setText(notification.message());
        } else if (info == StateNotification.SHOW) {
            stage.show();
        } else if (info == StateNotification.HIDE) {
            stage.hide();
        } else if (info == StateNotification.DISPOSE) {
            stage.close();
        }
    }

    public record MessageNotification(String message) implements PreloaderNotification {
    }

    public enum StateNotification implements PreloaderNotification {
        SHOW, HIDE, DISPOSE
    }
}
