/*
 * Builds the dialog where the user picks a key storage, its location and password, then loads the
 * keystore and returns its entries as a StorageResponse. The add methods place rows through the
 * shared gridPane and lastControlIndex, so they run in a fixed order before the bindings and
 * handlers that use their controls. loadSlotList rebuilds the combo list from the allowed storages
 * and the attached PC/SC readers, then reselects so the listener switches between the reader combo
 * and the path row. Submit checks the password where required, loads the keystore and closes only
 * when it has entries.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.io.File;
import java.io.InputStream;
import java.nio.CharBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.StringConverter;

import kz.solletor.taxtech.documents.multisign.LoggerHolder;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.pcsc.PCSCUtils;
import kz.gov.pki.kalkan.pcsc.Smartcard;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.KeyStoreUtil;
import kz.gov.pki.reference.KeyStoreEntry;
import lombok.Getter;

import org.osgi.service.log.LogService;

public class StorageStage extends AbstractStage {

    /**
     * Prefix of extended key usage OIDs that makes submit require the password to match the
     * complexity pattern.
     */
    private final static String NCA_USERS_OID_BRANCH = "1.2.398.3.3.4.2";

    /**
     * Keystore from the last load; it is kept even when that keystore turns out to have no entries
     * and the dialog stays open.
     */
    @Getter
    private KeyStore keyStore;

    /**
     * Password chars of the last submit attempt; assigned before the pattern check, so a rejected
     * password is still stored here.
     */
    @Getter
    private char[] password;

    /**
     * Items of the storage combo: the allowed storages that loadSlotList currently finds usable,
     * in the order they were added.
     */
    private final ObservableList<AllowedStorage> actualAllowedStorages = FXCollections.observableArrayList();
    /**
     * Every storage the request allows, filled once in addStorageControls; loadSlotList filters it
     * into actualAllowedStorages.
     */
    private final List<AllowedStorage> allowedStorages = new ArrayList<>();

    private final SelectKeyRequest request;
    private ComboBox<AllowedStorage> storageComboBox;
    private ComboBox<Smartcard> terminalNameComboBox;

    private TextField pathTextField;
    private Button openFileBtn;

    private PasswordField passwordField;

    /**
     * Reader terminal name for token storages, file path otherwise; recomputed from the controls
     * on each submit.
     */
    private String container;

    protected Provider provider = Security.getProvider("KALKAN");

    protected Label actionNameLabel;

    public StorageStage(SelectKeyRequest request, Locale locale) {
        super(locale);
        this.request = request;

        // Each add method places its row at lastControlIndex and advances it, so rows appear as
        // action, storage type, location, password; actionNameLabel must exist before its text is
        // set below.
        addActionTypeLabels();
        addStorageControls();
        addPasswordControls();

        headerLabel.setText(MessageFormat.format(localise("ui.label.origin"), request.getOrigin()));
        // Requests whose extended key usages include client authentication are labelled as
        // authentication, all others as signing.
        if (request.getSignerParams().getExtKeyUsages().contains(KeyPurposeId.id_kp_clientAuth.getId())) {
            actionNameLabel.setText(localise("ui.text.authentication"));
        } else {
            actionNameLabel.setText(localise("ui.text.signing"));
        }

        addButtons();

        // Cancelling the chooser yields null, which leaves the path and its tooltip unchanged.
        openFileBtn.setOnAction(e -> {
            File file = chooseFile(pathTextField.getText(), FileExtensions.PKCS12);
            if (file != null) {
                pathTextField.setText(file.getPath());
                pathTextField.setTooltip(new Tooltip(file.getPath()));
            }
        });
        submitButton.setText(localise("ui.button.open"));

        // Submit stays disabled while the password is empty or no storage is available, since
        // loadSlotList disables the combo when its list is empty.
        BooleanBinding booleanBinding = passwordField.textProperty().isEmpty().or(storageComboBox.disabledProperty());
        submitButton.disableProperty().bind(booleanBinding);

        submitButton.setOnAction(e -> {
            AllowedStorage storage = storageComboBox.getSelectionModel().getSelectedItem();

            // Token storages are addressed by the selected reader's terminal name, file storages
            // by the path text.
            container = storage.getStorage().isToken()
                    ? terminalNameComboBox.getSelectionModel().getSelectedItem().getTerminalName()
                    : pathTextField.getText();
            try {
                password = passwordField.getText().toCharArray();
                // Only when some extended key usage starts with the prefix must the password have
                // an uppercase letter, a lowercase letter, a digit and one of the listed symbols,
                // with 8 to 32 characters; otherwise an error is shown and the dialog stays open.
                if (request.getSignerParams().getExtKeyUsages().stream().anyMatch(o -> o.startsWith(NCA_USERS_OID_BRANCH))) {
                    CharBuffer passSeq = CharBuffer.wrap(password);
                    Pattern pattern = Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9])(?=.*?[#$^+=!*()@%&_-]).{8,32}$");
                    Matcher matcher = pattern.matcher(passSeq);
                    if (!matcher.matches()) {
                        showAlertWithHeader(Alert.AlertType.ERROR, localise("ui.text.error.inner_password_pattern_mismatch"));
                        return;
                    }
                }
                if (storage.getStorage() == Storage.KZIDCARD) {
                    KeyStoreUtil.getKeyStore(storage.getStorage(), container, password, provider);
                }
                keyStore = KeyStoreUtil.getKeyStore(storage.getStorage(), container, password, provider);

                // An empty alias map keeps the dialog open with an error; otherwise the map
                // becomes the response and the stage closes.
                Map<String, KeyStoreEntry> aliasToEntry = KeyStoreUtil.getKeyStoreEntries(keyStore, password);
                if (aliasToEntry.isEmpty()) {
                    showAlertWithHeader(Alert.AlertType.ERROR, localise("ui.text.error.empty_storage"));
                } else {
                    response = StorageResponse.builder()
                            .aliasToEntry(aliasToEntry)
                            .build();
                    stage.close();
                }
            } catch (ProviderUtilException providerException) {
                // Provider failures are logged and their message shown; any other exception is
                // only shown, by its toString, without logging.
                LoggerHolder
                        .getInstance()
                        .getLogService()
                        .log(LogService.LOG_ERROR,
                                "Error",
                                providerException
                        );
                showAlertWithMessage(Alert.AlertType.ERROR, localise("ui.text.error.keystore_not_loaded"), providerException.getMessage());
            } catch (Exception exception) {
                showAlertWithMessage(Alert.AlertType.ERROR, localise("ui.text.error.keystore_not_loaded"), exception.toString());
            }
        });
    }

    /**
     * Storage type row with a refresh button, then a location row where the reader combo and the
     * path box share one grid cell and the selection listener makes only one of them visible.
     */
    private void addStorageControls() {
        Label keystoreLabel = new Label(localise("ui.label.keystore_type"));
        gridPane.add(keystoreLabel, 0, lastControlIndex);
        storageComboBox = new ComboBox<>(actualAllowedStorages);

        Button refreshButton = new Button("", loadImageFromResource("/imgs/refresh.png"));
        refreshButton.setTooltip(new Tooltip(localise("ui.button.refresh")));
        refreshButton.setOnAction(e -> {
            loadSlotList();
        });

        HBox storageHBox = new HBox();
        storageHBox.setSpacing(5);
        storageHBox.getChildren().addAll(storageComboBox, refreshButton);

        // Post-increment: the storage row takes the current index and the location row the next
        // one.
        gridPane.add(storageHBox, 1, lastControlIndex++);

        Label locationLabel = new Label(localise("ui.label.keystore_location"));
        locationLabel.setWrapText(true);
        gridPane.add(locationLabel, 0, lastControlIndex);

        terminalNameComboBox = new ComboBox<>();
        HBox.setHgrow(terminalNameComboBox, Priority.ALWAYS);
        GridPane.setHgrow(terminalNameComboBox, Priority.ALWAYS);
        gridPane.add(terminalNameComboBox, 1, lastControlIndex);

        pathTextField = new TextField();
        // The path is never typed; it changes only through the chooser or the default path a file
        // storage supplies in loadSlotList.
        pathTextField.setEditable(false);
        openFileBtn = new Button("", loadImageFromResource("/imgs/open.png"));

        HBox pathHBox = new HBox();
        pathHBox.setSpacing(5);
        pathHBox.getChildren().addAll(pathTextField, openFileBtn);
        gridPane.add(pathHBox, 1, lastControlIndex);

        // Combo text comes from the localised storage name rather than from the item's toString.
        storageComboBox.setConverter(new StringConverter<AllowedStorage>() {
            @Override
            public String toString(AllowedStorage object) {
                return localiseStorage(object);
            }

            @Override
            public AllowedStorage fromString(String string) {
                return null;
            }
        });

        terminalNameComboBox.setConverter(new StringConverter<Smartcard>() {
            @Override
            public String toString(Smartcard object) {
                // JavaFX asks for the text of the empty value too, as it lays out a file storage.
                return object == null ? null : object.getTerminalName();
            }

            @Override
            public Smartcard fromString(String string) {
                return null;
            }
        });

        // Empty cells get empty text so a reused cell shows no stale storage name.
        storageComboBox.setCellFactory(e -> new ListCell<AllowedStorage>() {
            @Override
            protected void updateItem(AllowedStorage item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null) {
                    setText(localiseStorage(item));
                } else {
                    setText("");
                }
            }
        });

        // On each new selection the reader list is rebuilt: a SmartcardStorage fills it with its
        // found cards, preselects the first and sets container to its terminal name; other
        // storages point container at the path text.
        storageComboBox.valueProperty().addListener((obsValue, oldValue, newValue) -> {
            if (newValue != null) {
                boolean isToken = newValue.getStorage().isToken();
                pathHBox.setVisible(!isToken);
                terminalNameComboBox.setVisible(isToken);
                terminalNameComboBox.getItems().clear();
                if (newValue instanceof SmartcardStorage) {
                    SmartcardStorage smartcardStorage = (SmartcardStorage) newValue;
                    terminalNameComboBox.getItems().addAll(smartcardStorage.getSmartcards());
                    if (!smartcardStorage.getSmartcards().isEmpty()) {
                        terminalNameComboBox.setValue(terminalNameComboBox.getItems().get(0));
                        container = terminalNameComboBox.getItems().get(0).getTerminalName();
                    }
                } else {
                    container = pathTextField.getText();
                }
            } else {
                // A cleared selection, as loadSlotList makes before reselecting, empties the
                // reader list.
                terminalNameComboBox.getItems().clear();
            }
        });


        // pathTextField must already exist here, since loadSlotList writes the default path into
        // it; the location row index advances only after this call.
        allowedStorages.addAll(request.getAllowedStorages());
        loadSlotList();
        lastControlIndex++;
    }

    /**
     * Rescans the PC/SC readers and syncs the combo list: a SmartcardStorage stays only while some
     * reader's type equals its storage name, and takes those readers as its cards; any other
     * storage is added once and cast to FileStorage. Re-added storages go to the end, so with
     * allowed [card A, file F] and no reader the list is [F]; after a reader appears and refresh
     * it becomes [F, A], and selectFirst picks F.
     */
    private void loadSlotList() {
        List<Smartcard> smartcards = PCSCUtils.loadSlotList();

        for (AllowedStorage allowedStorage : allowedStorages) {
            if (allowedStorage instanceof SmartcardStorage) {
                SmartcardStorage smartcardStorage = (SmartcardStorage) allowedStorage;
                List<Smartcard> foundSmartcards = smartcards
                        .stream()
                        .filter(e -> e.getType().equals(smartcardStorage.getStorage().getName()))
                        .collect(Collectors.toList());
                if (foundSmartcards.isEmpty()) {
                    actualAllowedStorages.remove(smartcardStorage);
                } else {
                    if (!actualAllowedStorages.contains(smartcardStorage)) {
                        actualAllowedStorages.add(smartcardStorage);
                    }
                    smartcardStorage.setSmartcards(foundSmartcards);
                }
            } else {
                if (!actualAllowedStorages.contains(allowedStorage)) {
                    actualAllowedStorages.add(allowedStorage);

                    // A file storage added while the path is empty fills it with its own path;
                    // later ones keep the existing text.
                    if (pathTextField.getText().isEmpty()) {
                        String path = ((FileStorage)allowedStorage).getPath();
                        pathTextField.setText(path);
                    }
                    if (!pathTextField.getText().isEmpty()) {
                        pathTextField.setTooltip(new Tooltip(pathTextField.getText()));
                    }
                }
            }
        }

        // With no storage left, the combo is disabled, and that also disables submit through the
        // binding. Otherwise the selection is cleared first, so the listener refills the readers
        // even when the same storage stays selected.
        if (storageComboBox.getItems().isEmpty()) {
            storageComboBox.setDisable(true);
        } else {
            storageComboBox.setDisable(false);
            storageComboBox.getSelectionModel().clearSelection();
            storageComboBox.getSelectionModel().selectFirst();
        }
    }

    /**
     * Builds the message key from the lowercased enum name, e.g. KZIDCARD gives
     * ui.text.storage.kzidcard.
     */
    private String localiseStorage(AllowedStorage object) {
        return localise("ui.text.storage." + object.getStorage().name().toLowerCase());
    }

    private void addPasswordControls() {
        Label passwordLabel = new Label(localise("ui.label.password"));
        gridPane.add(passwordLabel, 0, lastControlIndex);
        passwordField = new PasswordField();
        Button showPasswordButton = new Button("", loadImageFromResource("/imgs/eye.png"));
        // While the button is held, the password is shown as plain prompt text
        showPasswordButton.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
            // Clearing the field also empties the password text, which disables submit through the
            // binding until release restores it.
            passwordField.setPromptText(passwordField.getText());
            passwordField.clear();
        });
        showPasswordButton.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
            passwordField.setText(passwordField.getPromptText());
            passwordField.setPromptText("");
        });

        HBox passwordHBox = new HBox();
        passwordHBox.setSpacing(5);
        passwordHBox.getChildren().addAll(passwordField, showPasswordButton);
        gridPane.add(passwordHBox, 1, lastControlIndex);
        lastControlIndex++;
    }

    /**
     * Any failure while reading the resource gives an empty ImageView, so the button shows no icon
     * instead of failing the dialog.
     */
    private ImageView loadImageFromResource(String imageFilePath) {
        try (InputStream resourceAsStream = getClass().getResourceAsStream(imageFilePath)) {
            return new ImageView(new Image(resourceAsStream));
        } catch (Exception e) {
            return new ImageView();
        }
    }

    /**
     * Adds a filter for the given extension set unless it is null or ALL, and starts in the
     * initial path's folder, or the path itself if it is a folder, when that folder exists. The
     * dialog is owned by a small transparent always-on-top stage that is closed once the dialog
     * returns; the result is null if the user cancels.
     */
    public File chooseFile(String initialFilePath, FileExtensions fileExtension) {
        FileChooser fileChooser = new FileChooser();
        if (fileExtension != null && !fileExtension.equals(FileExtensions.ALL)) {
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(fileExtension.getDesc(), fileExtension.getExts());
            fileChooser.getExtensionFilters().add(extFilter);
        }

        if (initialFilePath != null && !initialFilePath.trim().isEmpty()) {
            File initialDir = new File(initialFilePath);
            if (!initialDir.isDirectory()) {
                initialDir = initialDir.getParentFile();
            }
            if (Files.exists(initialDir.toPath())) {
                fileChooser.setInitialDirectory(initialDir);
            }
        }
        fileChooser.setTitle(localise("ui.window.title.choose_file"));

        Stage stage = createTransparentStage();

        File f = fileChooser.showOpenDialog(stage);

        stage.close();

        return f;
    }

    /**
     * Ten by ten pixel transparent stage, centred, always on top and already shown, used only as
     * the owner of the file dialog.
     */
    private Stage createTransparentStage() {
        Stage stage = new Stage();

        stage.setWidth(10);
        stage.setHeight(10);

        stage.setAlwaysOnTop(true);

        addIcon(stage);

        stage.initStyle(StageStyle.TRANSPARENT);

        stage.centerOnScreen();
        stage.show();

        return stage;
    }

    /**
     * Action row: a fixed label and a red label whose text the constructor sets to authentication
     * or signing.
     */
    protected void addActionTypeLabels() {
        Label actionTypeLabel = new Label(localise("ui.label.action"));
        gridPane.add(actionTypeLabel, 0, lastControlIndex);

        actionNameLabel = new Label();
        actionNameLabel.setTextFill(Color.RED);
        actionNameLabel.setId("actionNameLabel");
        gridPane.add(actionNameLabel, 1, lastControlIndex);
        lastControlIndex++;
    }

}
