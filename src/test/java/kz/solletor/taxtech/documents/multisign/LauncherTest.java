package kz.solletor.taxtech.documents.multisign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;
import stubs.host.KalkanProvider;

class LauncherTest {
    static final List<String> logged = new ArrayList<>();
    static final Provider provider = new KalkanProvider();
    static ModuleService module;

    /** The module as the host gets it: started on Felix, with its services registered only after. */
    @BeforeAll
    static void start() throws Exception {
        Security.addProvider(provider);
        Framework framework = new FrameworkFactory().newFramework(
                Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        new Launcher().start(context);
        module = context.getService(context.getServiceReferences(ModuleService.class,
                "(module=" + NCAModule.class.getName() + ")").iterator().next());
        context.registerService(LogService.class, (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(),
                new Class<?>[]{LogService.class}, (proxy, method, args) -> logged.add((String) args[1])), null);
        context.registerService(NCALayerService.class, () -> provider, null);
    }

    static JSONObject call(String method) {
        return new JSONObject(module.process("{\"method\":\"" + method + "\",\"args\":{}}", "{\"origin\":\"https://a.kz/page\"}"));
    }

    @Test
    void startTakesServicesRegisteredAfterIt() {
        assertEquals("TECH_ERROR", call("unknown").getString("code"));
        assertTrue(logged.contains("Error"));
        assertSame(provider, KalkanProvHolder.getInstance().getProvider());
    }

    @Test
    void plainCommands() {
        assertEquals("1.0", call("version").getString("version"));
        assertEquals("200", call("reset").getString("code"));
        assertEquals("KEY_NOT_SELECTED", call("selectedKeyInfo").getString("code"));
        assertTrue(call("unknown").getString("message").contains("null"));
    }
}
