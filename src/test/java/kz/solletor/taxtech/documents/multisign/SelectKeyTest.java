/*
 * Drives selectKey through its storage and key-list dialogs and checks which keystore entries are
 * offered, disabled or refused. Calls that open dialogs go through callLater so the test thread
 * can work the dialogs meanwhile. The OCSP responder started once here is what reports serial 0x42
 * as revoked.
 */
package kz.solletor.taxtech.documents.multisign;

import static java.util.concurrent.TimeUnit.SECONDS;
import static kz.solletor.taxtech.documents.multisign.TestHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.stage.Stage;

import kz.solletor.taxtech.documents.multisign.commands.selectkey.ViewableCert;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SelectKeyTest {

    @BeforeAll
    static void start() throws Exception {
        module();
        // The revoked certificate names this responder's port as its OCSP address, so the
        // responder must listen before any key list is built.
        startOcsp();
    }

    @Test
    void selectsAKeyForItsOrigin() throws Exception {
        JSONObject response = selectKey("good");
        // The numbers are the subject's SERIALNUMBER IIN123456789012 and OU BIN987654321098
        // without their letter prefixes, and selectedKeyInfo must repeat this answer exactly.
        assertEquals("123456789012", response.getString("iin"));
        assertEquals("987654321098", response.getString("bin"));
        assertTrue(response.getString("subjectDN").contains("CN=Good"));
        assertEquals(response.toString(), call(ORIGIN, "selectedKeyInfo", new JSONObject()).toString());
        // The selection belongs to the origin that made it; another origin gets KEY_NOT_SELECTED
        // while this one still has its key.
        assertEquals("KEY_NOT_SELECTED", call("https://b.kz", "selectedKeyInfo", new JSONObject()).getString("code"));
        call(ORIGIN, "reset", new JSONObject());
        assertEquals("KEY_NOT_SELECTED", call(ORIGIN, "selectedKeyInfo", new JSONObject()).getString("code"));
    }

    /** The test classpath holds /icon.png, so the dialog wears it. Under 1.2.398.3.3.4.2 the password rule comes first;
     * then a wrong password; then an empty storage; then cancel. */
    @Test
    void storageDialogKeepsOpenOnErrors() throws Exception {
        CompletableFuture<JSONObject> response = callLater("selectKey",
                new JSONObject().put("signerParams", signerParams("1.2.398.3.3.4.2.1")));
        Parent storage = waitFor(".password-field");
        assertEquals(1, fx(() -> ((Stage) storage.getScene().getWindow()).getIcons().size()));
        open(storage, keys, PASSWORD);
        assertEquals(localised("ui.text.error.inner_password_pattern_mismatch"), alert());
        // Passw0rd! passes the rule but is not the password keys was stored with; the same storage
        // root is reused, showing the dialog stayed open after each alert.
        open(storage, keys, "Passw0rd!");
        assertEquals(localised("ui.text.error.keystore_not_loaded"), alert());
        File empty = keyStore("Passw0rd!", Map.of());
        open(storage, empty, "Passw0rd!");
        assertEquals(localised("ui.text.error.empty_storage"), alert());
        cancel(storage);
        assertEquals("KEY_NOT_SELECTED", response.get(20, SECONDS).getString("code"));
    }

    @Test
    void badChainCertificate() {
        // Plain call, not callLater: the bad chain entry must be refused before the storage dialog
        // opens, or this call would block.
        JSONObject args = new JSONObject().put("signerParams", signerParams().put("chain", new JSONArray().put("AAAA")));
        assertEquals("CERTIFICATE_PARSING_FAILURE", call(ORIGIN, "selectKey", args).getString("code"));
    }

    @Test
    void disablesEntriesThatBreakARule() throws Exception {
        // Against these params each other entry breaks one rule: noeku lacks client-auth usage,
        // otheriin and otherbin carry other numbers, foreign names Other CA as issuer, and revoked
        // fails OCSP.
        JSONObject params = signerParams(CLIENT_AUTH.getId()).put("iin", "123456789012").put("bin", "987654321098")
                .put("chain", new JSONArray().put(Base64.getEncoder().encodeToString(ca.getEncoded())));
        CompletableFuture<JSONObject> response = callLater("selectKey", new JSONObject().put("signerParams", params));
        open(waitFor(".password-field"), keys, PASSWORD);
        Parent keystore = waitFor(".list-view");
        Map<String, ViewableCert> listed = listed(keystore);
        // expired stays enabled in the list; its validity is checked only once it is picked, as
        // the alert below shows.
        assertEquals(Map.of("good", false, "noeku", true, "otheriin", true, "otherbin", true, "foreign", true, "revoked", true, "expired", false),
                listed.values().stream().collect(Collectors.toMap(ViewableCert::getAlias, ViewableCert::isDisabled)));
        assertTrue(listed.get("revoked").isRevoked());
        assertFalse(listed.get("good").isRevoked());
        pick(keystore, "expired");
        assertEquals(localised("ui.text.error.cert_expired"), alert());
        pick(keystore, "good");
        assertEquals("123456789012", response.get(20, SECONDS).getString("iin"));
    }

    @Test
    void disablesAllButTheRequestedSerialNumber() throws Exception {
        // good has serial 0x11, so 11 is matched in hex; read as decimal it would be 0xB, which no
        // entry has.
        JSONObject params = signerParams().put("serialNumber", "11");
        CompletableFuture<JSONObject> response = callLater("selectKey", new JSONObject().put("signerParams", params));
        open(waitFor(".password-field"), keys, PASSWORD);
        Parent keystore = waitFor(".list-view");
        listed(keystore).values().forEach(c -> assertEquals(!c.getAlias().equals("good"), c.isDisabled(), c.getAlias()));
        cancel(keystore);
        assertEquals("KEY_NOT_SELECTED", response.get(20, SECONDS).getString("code"));
    }
}
