/*
 * Base for modal JavaFX dialogs. The constructor builds an always-on-top, non-resizable window
 * around a two-column grid with a header in row 0; subclasses then add rows and, last, the
 * buttons. showStage blocks until the window is hidden. Any close request, including cancel, sets
 * the result to EmptyResponse, and the protected response field lets subclasses store another
 * result. Text comes from the i18n/Basics bundle, falling back to the key itself.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.solletor.taxtech.documents.multisign.LoggerHolder;

import org.osgi.service.log.LogService;

public abstract class AbstractStage {

    private final Locale locale;
    protected Stage stage;
    protected GridPane gridPane;
    protected Button submitButton;
    protected Button cancelButton;
    // Used to place elements on gridpane
    protected int lastControlIndex;
    /**
     * Read by callers after showStage returns; it is null until something sets it and becomes
     * EmptyResponse on each close request.
     */
    protected LayerResponse response;
    protected Label headerLabel;

    protected AbstractStage(Locale locale) {
        this.locale = locale;
        // createStage must run first because it assigns gridPane, which addPaneControls adds the
        // header to.
        stage = createStage();
        addPaneControls();
    }

    public void showStage() {
        // showAndWait blocks until the window is hidden and must be called on the JavaFX
        // application thread.
        stage.showAndWait();
    }

    private void addPaneControls() {
        //Add header
        headerLabel = new Label("Base Header");
        headerLabel.setId("headerLabel");
        headerLabel.setWrapText(true);
        headerLabel.setTextAlignment(TextAlignment.CENTER);
        gridPane.add(headerLabel, 0, 0, 2, 1);
        GridPane.setHalignment(headerLabel, HPos.CENTER);
        GridPane.setMargin(headerLabel, new Insets(10, 0, 10, 0));
        // The next free row becomes 1, so subclass controls start below the header.
        lastControlIndex++;
    }

    /**
     * Puts the buttons at row lastControlIndex without advancing it, so any row added afterwards
     * would land on top of them.
     */
    protected void addButtons() {
        submitButton = new Button(localise("ui.button.ok"));
        submitButton.setDefaultButton(true);
        submitButton.setPrefWidth(100);

        cancelButton = new Button(localise("ui.button.cancel"));
        cancelButton.setPrefWidth(100);
        cancelButton.setCancelButton(true);
        cancelButton.getStyleClass().add("custom-cancel-button");
        // Firing a close request instead of closing directly runs onCloseRequest, so cancel
        // records EmptyResponse just like closing the window.
        cancelButton.setOnAction(e -> {
            stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });

        HBox buttonsHBox = new HBox(20, submitButton, cancelButton);
        buttonsHBox.setAlignment(Pos.CENTER);

        gridPane.add(buttonsHBox, 0, lastControlIndex, 2, 1);
        GridPane.setMargin(buttonsHBox, new Insets(10, 0, 10, 0));
    }

    private GridPane createGridPane() {
        GridPane gridPane = new GridPane();
        gridPane.setAlignment(Pos.CENTER);
        gridPane.setPadding(new Insets(10, 20, 10, 20));
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        // Add columns constraints to gridpane to allow children resize
        //provides col-0 resize
        ColumnConstraints columnOneConstraints = new ColumnConstraints(150, 150, Double.MAX_VALUE);
        columnOneConstraints.setHalignment(HPos.LEFT);
        // allows col-1 resize
        ColumnConstraints columnTwoConstrains = new ColumnConstraints(200, 250, Double.MAX_VALUE);
        columnTwoConstrains.setHgrow(Priority.ALWAYS);

        gridPane.getColumnConstraints().addAll(columnOneConstraints, columnTwoConstrains);

        return gridPane;
    }

    private Stage createStage() {
        Stage stage = new Stage();
        stage.setAlwaysOnTop(true);
        addIcon(stage);
        stage.setTitle("NCALayer");
        gridPane = createGridPane();
        Scene scene = new Scene(gridPane);
        scene.getStylesheets().add(getClass().getResource("/styles/stylesheet.css").toExternalForm());
        stage.setScene(scene);
        stage.setResizable(false);
        stage.centerOnScreen();
        // Close requests from the window decorations or the cancel button both land here.
        stage.setOnCloseRequest(e -> {
            response = new EmptyResponse();
        });
        return stage;
    }

    /**
     * A missing icon resource is skipped; only a read failure is logged.
     */
    protected void addIcon(Stage stage) {
        try {
            URL url = AbstractStage.class.getResource("/icon.png");
            if (url != null) {
                try (InputStream is = url.openStream()) {
                    stage.getIcons().add(new Image(is));
                }
            }
        } catch (IOException e) {
            LoggerHolder.getInstance().getLogService().log(LogService.LOG_ERROR, "Error loading icon", e);
        }
    }

    protected String localise(String key) {
        // getBundle throws MissingResourceException when no bundle exists, while a missing key
        // returns the key, e.g. ui.button.ok is shown as is.
        ResourceBundle bundle = ResourceBundle.getBundle("i18n/Basics", this.locale);
        if (bundle.containsKey(key)) {
            return bundle.getString(key);
        } else {
            return key;
        }
    }

    private void showAlert(Alert.AlertType alertType, String title, String header, String message) {
        Alert alert = new Alert(alertType);
        alert.setHeaderText(header);
        alert.setTitle(title);
        alert.setContentText(message);
        // The alert is owned by this stage, and show returns at once without waiting for the user.
        alert.initOwner(stage);
        alert.show();
    }

    protected void showAlertWithHeader(Alert.AlertType alertType, String header) {
        showAlert(alertType, "NCALayer", header, null);
    }

    protected void showAlertWithMessage(Alert.AlertType alertType, String header, String message) {
        showAlert(alertType, "NCALayer", header, message);
    }

    public LayerResponse getResponse() {
        return this.response;
    }
}
