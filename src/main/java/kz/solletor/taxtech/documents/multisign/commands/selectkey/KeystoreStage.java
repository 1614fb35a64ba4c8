/*
 * Builds the window that lists every certificate of an already opened key store and lets the user
 * pick one for signing. The constructor turns each alias entry into a ViewableCert. It marks the
 * entry disabled when it fails a signer check (extended key usage, CA chain, OCSP, IIN, BIN,
 * serial number) and revoked when OCSP reports revocation. The list cell renders these flags and
 * counts enabled cells, and that count drives the header text. Submitting an enabled, currently
 * valid certificate stores a KeystoreResponse and closes the window, so the caller reads the
 * response after showStage returns.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import kz.solletor.taxtech.documents.multisign.LoggerHolder;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.PKIXUtil;
import kz.gov.pki.provider.utils.X509Util;
import kz.gov.pki.reference.KeyUsageType;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.osgi.service.log.LogService;

public class KeystoreStage extends AbstractStage {

    /**
     * Shared by every cell to format both validity bounds as day.month.year hour:minute:second.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    /**
     * Запрос
     */
    private final SelectKeyRequest request;

    /**
     * Количество корреспондирующих ключиков в ключевом хранилище
     */
    private final IntegerProperty correspondingKeysCount = new SimpleIntegerProperty(0);

    /**
     * Expects a SelectKeyRequest whose aliasToEntry and signerParams are already set, as the
     * select-key command does after the storage stage; any other LayerRequest fails the cast, and
     * a null map fails the stream.
     */
    public KeystoreStage(LayerRequest layerRequest, Locale locale) {
        super(locale);
        this.request = (SelectKeyRequest) layerRequest;

        // Aliases with no entry or no certificate are dropped, and each remaining alias becomes
        // one ViewableCert; each check below can only switch disabled on, never back off.
        ObservableList<ViewableCert> certs = FXCollections.observableArrayList(request.getAliasToEntry().entrySet().stream()
                .filter(m -> m.getValue() != null && m.getValue().getX509Certificate() != null)
                .map(e -> {

                    X509Certificate cert = e.getValue().getX509Certificate();
                    SignerParams signerParams = request.getSignerParams();
                    Set<String> extKeyUsages = signerParams.getExtKeyUsages();
                    boolean disabled = false;
                    boolean revoked = false;

                    try {
                        HashSet<String> currentExtKeyUsages = cert.getExtendedKeyUsage() == null
                                ? new HashSet<>()
                                : new HashSet<>(cert.getExtendedKeyUsage());

                        // Older authentication certificates are treated as carrying clientAuth
                        // even when their EKU lacks it, so they pass a clientAuth requirement.
                        if (isObsoleteAuthType(extKeyUsages, cert)) {
                            currentExtKeyUsages.add(KeyPurposeId.id_kp_clientAuth.getId());
                        }
                        // 0. Ограничение по extendedKeyUsage (EKU)
                        if (!currentExtKeyUsages.containsAll(extKeyUsages)) {
                            // Every requested OID must be present; an empty requested set disables
                            // nothing.
                            disabled = true;
                        }
                    } catch (CertificateParsingException e1) {
                        // A parse failure escapes the stream and the constructor, so no window is
                        // built.
                        throw new IllegalStateException(e1);
                    }

                    List<X509Certificate> chain = signerParams.getChain();
                    // 1. Ограничение по цепочке CA (если не пустая)
                    if(!chain.isEmpty()){
                        // Path validation against the supplied CA chain ignores expiry, so expired
                        // certificates stay selectable here and are rejected later on submit.
                        PKIXUtil pkixUtil = new PKIXUtil(cert, chain).allowExpired();
                        try {
                            pkixUtil.validate();
                        } catch (ProviderUtilException ex) {
                            LoggerHolder.getInstance().getLogService().log(LogService.LOG_ERROR, "Ошибка проверки цепочки", ex);
                            disabled = true;
                        }
                    }
                    // Ограничение по OCSP (если цепочка не пустая)
                    if(!chain.isEmpty()){
                        // A second pass adds an OCSP query. Only a root cause of KalkanException
                        // with STATUS_REVOKED disables the entry and marks it revoked; any other
                        // failure, such as an unreachable responder, is only logged.
                        PKIXUtil pkixUtil = new PKIXUtil(cert, chain).withOCSP().allowExpired();
                        try {
                            pkixUtil.validate();
                        } catch (Exception ex) {
                            LoggerHolder.getInstance().getLogService().log(LogService.LOG_ERROR, "Ошибка проверки цепочки", ex);
                            Throwable cause = ExceptionUtils.getRootCause(ex);
                            if(cause instanceof KalkanException
                                    && ((KalkanException) cause).getErrorCode() == OCSPCode.STATUS_REVOKED
                            ) {
                                revoked = true;
                                disabled = true;
                            }
                        }
                    }


                    // The IIN, BIN and serial checks are each skipped when the request value is
                    // empty. The subject SERIALNUMBER has its "IIN" text removed before
                    // comparison, so "IIN123456789012" matches a requested "123456789012". The BIN
                    // is read from OU with "BIN" removed in the same way, and a subject missing
                    // the RDN is disabled.
                    String iin = signerParams.getIin();
                    X509Name x509Name = X509Util.getSubjectDN(cert);
                    String certIin = X509Util.getRdn(x509Name, X509Name.SERIALNUMBER, 0);
                    if(!iin.isEmpty() && (certIin == null || !iin.equals(certIin.replace("IIN", "")))){
                        disabled = true;
                    }

                    String bin = signerParams.getBin();
                    String certBin = X509Util.getRdn(x509Name, X509Name.OU, 0);
                    if(!bin.isEmpty() && (certBin == null || !bin.equals(certBin.replace("BIN", "")))){
                        disabled = true;
                    }

                    String serialNumber = signerParams.getSerialNumber();
                    // Compared as hex of the serial's two's-complement bytes, so the request value
                    // is lower-cased first; a serial whose top bit is set encodes with a leading
                    // "00" byte.
                    String certSerialNumber = Hex.encodeStr(cert.getSerialNumber().toByteArray());
                    if(!serialNumber.isEmpty() && !serialNumber.toLowerCase().equals(certSerialNumber)){
                        disabled = true;
                    }

                    return ViewableCert.builder()
                            .certificate(cert)
                            .alias(e.getKey())
                            .commonName(e.getValue().getSubjectCn())
                            .revoked(revoked)
                            .disabled(disabled)
                            .build();

                }).collect(Collectors.toList()));

        Collections.sort(certs);



        ListView<ViewableCert> listView = new ListView<>(certs);
        // Spans two columns of the inherited grid in the current row; advancing the row index
        // keeps controls added later beneath the list.
        gridPane.add(listView, 0, lastControlIndex, 2, 1);
        lastControlIndex++;
        listView.setCellFactory(param -> new KeystoreEntriesListCell());

        // Re-evaluated whenever the enabled-cell counter changes: it gives the choose-key prompt
        // while the counter is above zero and the not-found text otherwise.
        headerLabel.textProperty().bind(Bindings.createStringBinding(() -> {
            if (correspondingKeysCount.get() > 0) {
                return localise("ui.label.choose_key");
            } else {
                return localise("ui.label.corresponding_key_not_found");
            }
        }, correspondingKeysCount));

        addButtons();
        submitButton.setText(localise("ui.button.sign"));

        // The button only reflects whether a selection exists; the handler below still rejects
        // disabled entries.
        submitButton.disableProperty()
                .bind(Bindings.isEmpty(listView.getSelectionModel().getSelectedItems()));

        submitButton.setOnAction(event -> {

            if (listView.getItems().isEmpty()) {
                return;
            }

            ViewableCert selectedItem = listView.getSelectionModel().getSelectedItem();

            // Disabled entries never produce a response; the click is ignored and the window stays
            // open.
            if (selectedItem == null || selectedItem.isDisabled()) {
                return;
            }

            X509Certificate cert = selectedItem.getCertificate();
            if (cert != null) {
                // Validity is checked against the current clock here because both PKIX passes
                // allowed expired certificates. An expired or not-yet-valid choice shows an error
                // and keeps the window open.
                if (isNotWithinValidityPeriod(cert)) {
                    showAlertWithHeader(Alert.AlertType.ERROR,  localise("ui.text.error.cert_expired"));
                    return;
                }
                // The response must be set before closing, because the select-key command reads
                // getResponse after showStage returns and casts any non-empty result to
                // KeystoreResponse.
                response = new KeystoreResponse(selectedItem);
                stage.close();
            }
        });
    }


    /**
     * Both bounds are inclusive: a moment equal to notBefore or notAfter counts as valid.
     */
    private boolean isNotWithinValidityPeriod(X509Certificate cert) {
        Date now = new Date();
        Date notBefore = cert.getNotBefore();
        Date notAfter = cert.getNotAfter();

        return now.before(notBefore) || now.after(notAfter);
    }

    /**
     * True only when clientAuth is requested and the certificate is signed either with
     * gost3411_2015_with_gost3410_2015_512 or with sha256WithRSAEncryption plus the
     * keyEncipherment usage. Because && binds tighter than ||, the key-usage test applies to the
     * RSA case alone.
     */
    private boolean isObsoleteAuthType(Set<String> extKeyUsages, X509Certificate cert) {
        String sigAlgOID = cert.getSigAlgOID();
        return extKeyUsages.contains(KeyPurposeId.id_kp_clientAuth.getId()) &&
                (sigAlgOID.equals(KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId())
                        || sigAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())
                        && X509Util.containsKeyUsage(cert, KeyUsageType.KEY_ENCIPHERMENT));
    }

    // Уровень ячейки в VIEW
    private class KeystoreEntriesListCell extends ListCell<ViewableCert> {

        /**
         * Rebuilds the graphic on every update: the name, then organisation and BIN when the
         * subject has an OU, then the validity period (dark red when out of range), then a revoked
         * marker. An empty cell, reused after scrolling, is cleared and enabled.
         */
        @Override
        protected void updateItem(ViewableCert item, boolean empty) {
            // Must run first so the cell's item and empty state are current before the graphic is
            // rebuilt.
            super.updateItem(item, empty);

            if (!empty && item != null) {
                X509Certificate cert = item.getCertificate();
                Label commonName = new Label(localise("ui.label.cert.common_name") + item.getCommonName());
                Label validityPeriod = new Label(
                        localise("ui.label.cert.validity_period") +
                                dateFormat.format(cert.getNotBefore()) +
                                " - " +
                                dateFormat.format(cert.getNotAfter()
                                ));

                // An out-of-range period is shown in dark red, but unlike a failed check it does
                // not disable the cell.
                if (isNotWithinValidityPeriod(cert)) {
                    validityPeriod.setTextFill(Color.DARKRED);
                }

                VBox vbox = new VBox();
                vbox.setSpacing(1);
                vbox.setPadding(new Insets(3, 3, 3, 3));
                vbox.getChildren().addAll(commonName);

                X509Name x509Name = X509Util.getSubjectDN(cert);
                // An OU in the subject is shown unchanged as the BIN, together with the O value as
                // the organisation name; certificates without an OU show neither.
                String bin = X509Util.getRdn(x509Name, X509Name.OU, 0);
                if (bin != null) {
                    Label binLabel = new Label(localise("ui.label.cert.bin") + bin);
                    Label organizationName = new Label(localise("ui.label.cert.organization_name") + X509Util.getRdn(x509Name, X509Name.O, 0));
                    vbox.getChildren().addAll(organizationName, binLabel);
                }

                vbox.getChildren().add(validityPeriod);

                if (item.isRevoked()) {
                    Label revoked = new Label(localise("ui.label.cert.revoked"));
                    revoked.setTextFill(Color.DARKRED);
                    vbox.getChildren().addAll(revoked);
                }

                setGraphic(vbox);
                // Mirrors the entry's disabled flag, so rejected certificates are greyed out and
                // receive no mouse selection.
                setDisable(item.isDisabled());

                if (!isDisabled()) {
                    // Grows on each render of an enabled cell, including re-renders after
                    // scrolling; only whether it is above zero is read, by the header binding.
                    correspondingKeysCount.set(correspondingKeysCount.get() + 1);
                }

            } else {
                setGraphic(null);
                setDisable(false);
            }
        }
    }


}
