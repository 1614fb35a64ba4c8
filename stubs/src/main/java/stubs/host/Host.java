// Stand-in for the NCALayer host program: a plain one on Apache Felix. It registers the KALKAN
// provider, starts JavaFX, a log service on standard error and the NCALayer service, installs and
// starts the bundle jar, then hands each JSON request line of standard input to the module that
// the request names and prints each response as one line.
// Arguments: the bundle jar, the origin of the requests (such as https://example.kz).
package stubs.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.stream.Collectors;

import javafx.application.Platform;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.apache.felix.framework.FrameworkFactory;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;

public class Host {

    public static void main(String[] args) throws Exception {
        Provider provider = new KalkanProvider();
        Security.addProvider(provider);
        Platform.setImplicitExit(false);
        Platform.startup(() -> {
        });

        // The packages the bundle imports, but for those the framework exports itself, are exported
        // from here at the lowest version the bundle accepts.
        String imports = new JarFile(args[0]).getManifest().getMainAttributes().getValue("Import-Package");
        String exports = Arrays.stream(imports.replaceAll(";version=\"\\[?([\\d.]+)[^\"]*\"", ";version=$1").split(","))
                .filter(p -> !p.matches("(java\\.|org\\.osgi\\.(framework|util)).*"))
                .collect(Collectors.joining(","));
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, exports);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(LogService.class, new StandardErrorLog(), null);
        context.registerService(NCALayerService.class, () -> provider, null);
        context.installBundle(new File(args[0]).toURI().toString()).start();

        String headers = new JSONObject().put("origin", args[1]).toString();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                String module = new JSONObject(line).getString("module");
                Collection<ServiceReference<ModuleService>> refs = context.getServiceReferences(ModuleService.class, "(module=" + module + ")");
                if (refs.isEmpty()) {
                    System.err.println("No module " + module);
                }
                for (ServiceReference<ModuleService> ref : refs) {
                    System.out.println(context.getService(ref).process(line, headers));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        framework.stop();
        Platform.exit();
    }

    static class StandardErrorLog implements LogService {
        public void log(int level, String message) {
            log(null, level, message, null);
        }

        public void log(int level, String message, Throwable exception) {
            log(null, level, message, exception);
        }

        public void log(ServiceReference sr, int level, String message) {
            log(sr, level, message, null);
        }

        public void log(ServiceReference sr, int level, String message, Throwable exception) {
            System.err.println("[log " + level + "] " + message);
            if (exception != null) {
                exception.printStackTrace();
            }
        }
    }
}
