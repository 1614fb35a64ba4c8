/*
 * Checks the module's plain commands and that it uses the log and provider services the shared
 * host registers only after the launcher started.
 */
package kz.solletor.taxtech.documents.multisign;

import static kz.solletor.taxtech.documents.multisign.TestHost.ORIGIN;
import static kz.solletor.taxtech.documents.multisign.TestHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LauncherTest {

    @BeforeAll
    static void start() throws Exception {
        TestHost.module();
    }

    @Test
    void startTakesServicesRegisteredAfterIt() {
        // An unknown method ends as TECH_ERROR and gets logged, and the holder keeps the host's
        // provider, though both services came after Launcher.start.
        assertEquals("TECH_ERROR", call(ORIGIN, "unknown", new JSONObject()).getString("code"));
        assertTrue(TestHost.logged.contains("Error"));
        assertSame(TestHost.provider, KalkanProvHolder.getInstance().getProvider());
    }

    @Test
    void plainCommands() {
        assertEquals("1.0", call(ORIGIN, "version", new JSONObject()).getString("version"));
        // reset from this origin clears a key that another test class may have selected for it in
        // this JVM, so the next line holds whatever ran first.
        assertEquals("200", call(ORIGIN, "reset", new JSONObject()).getString("code"));
        assertEquals("KEY_NOT_SELECTED", call(ORIGIN, "selectedKeyInfo", new JSONObject()).getString("code"));
    }
}
