/*
 * Shares one module across all test classes in the JVM. module() starts Felix once, runs
 * Launcher.start on the framework's context, looks up the module's ModuleService, and only then
 * registers the log and provider services. call wraps a method and its arguments into a command
 * string and parses the JSON answer; callLater moves it off the test thread because selectKey
 * waits for its dialogs. Key material is built in static fields in declaration order and written
 * to one PKCS12 file. The dialog helpers touch windows only on the JavaFX thread through fx.
 */
package kz.solletor.taxtech.documents.multisign;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.ViewableCert;

import org.apache.felix.framework.FrameworkFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.log.LogService;
import stubs.host.KalkanProvider;

/**
 * Joins the bundle as the host does (its activator on Felix, the services registered after it),
 * makes test keys, and drives the dialogs from the test thread.
 */
class TestHost {
    static final String ORIGIN = "https://a.kz";
    static final String PASSWORD = "password";
    /**
     * Holds args[1] of each LogService call, the message text in log(level, message).
     */
    static final List<String> logged = new ArrayList<>();
    /**
     * The same provider is added to Security, backs the PKCS12 keystores and is the
     * NCALayerService's answer, so identity can be checked with assertSame.
     */
    static final Provider provider = new KalkanProvider();
    static ModuleService module;

    /**
     * synchronized with the null check so every test class shares one framework and one module.
     */
    static synchronized ModuleService module() throws Exception {
        if (module == null) {
            Security.addProvider(provider);
            Framework framework = new FrameworkFactory().newFramework(
                    Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
            framework.start();
            BundleContext context = framework.getBundleContext();
            // Launcher.start must register the ModuleService before returning, or next() finds no
            // reference and throws.
            new Launcher().start(context);
            module = context.getService(context.getServiceReferences(ModuleService.class,
                    "(module=" + NCAModule.class.getName() + ")").iterator().next());
            // Registered only after start, so the launcher must pick these services up later.
            context.registerService(LogService.class, (LogService) Proxy.newProxyInstance(LogService.class.getClassLoader(),
                    new Class<?>[]{LogService.class}, (proxy, method, args) -> logged.add((String) args[1])), null);
            context.registerService(NCALayerService.class, () -> provider, null);
        }
        return module;
    }

    static JSONObject call(String origin, String method, JSONObject args) {
        // The second string carries the origin with a /page path, so the module is given a page
        // address rather than a bare origin.
        String command = new JSONObject().put("method", method).put("args", args).toString();
        return new JSONObject(module.process(command, new JSONObject().put("origin", origin + "/page").toString()));
    }

    static CompletableFuture<JSONObject> callLater(String method, JSONObject args) {
        // Returns at once and runs on the common pool, leaving the test thread free to work the
        // dialog the call waits on.
        return CompletableFuture.supplyAsync(() -> call(ORIGIN, method, args));
    }

    // ---- keys: a CA, another CA, and user certificates in one PKCS12 ----

    static final KeyPurposeId CLIENT_AUTH = KeyPurposeId.id_kp_clientAuth;
    /**
     * Static fields initialise top to bottom, so both key pairs and ocspPort exist before any
     * certificate, and the revoked one embeds that port.
     */
    static final KeyPair caKeys = keyPair();
    static final KeyPair userKeys = keyPair();
    static final int ocspPort = freePort();
    /**
     * Both CAs carry caKeys and are valid from 365 days back to 3650 days ahead; they differ in
     * name and serial.
     */
    static final X509Certificate ca = cert("CN=Test CA", null, 1, -365, 3650, null);
    static final X509Certificate otherCa = cert("CN=Other CA", null, 2, -365, 3650, null);
    static final String SUBJECT = "CN=Good,SERIALNUMBER=IIN123456789012,OU=BIN987654321098,O=Org";
    /**
     * Against good, each other alias differs in one respect: key usage, IIN, BIN, issuer, OCSP
     * status or validity, which for expired ended one day ago.
     */
    static final Map<String, X509Certificate> users = Map.of(
            "good", cert(SUBJECT, ca, 0x11, -10, 365, CLIENT_AUTH),
            "noeku", cert(SUBJECT, ca, 0x12, -10, 365, KeyPurposeId.id_kp_emailProtection),
            "otheriin", cert("CN=I,SERIALNUMBER=IIN000000000000,OU=BIN987654321098", ca, 0x13, -10, 365, CLIENT_AUTH),
            "otherbin", cert("CN=B,SERIALNUMBER=IIN123456789012,OU=BIN000000000000", ca, 0x14, -10, 365, CLIENT_AUTH),
            "foreign", cert(SUBJECT, otherCa, 0x15, -10, 365, CLIENT_AUTH),
            "revoked", cert(SUBJECT, ca, 0x42, -10, 365, CLIENT_AUTH),
            "expired", cert(SUBJECT, ca, 0x16, -30, -1, CLIENT_AUTH));
    static final File keys = keyStore(PASSWORD, users);

    static KeyPair keyPair() {
        // Checked exceptions are wrapped because these helpers run in static field initialisers,
        // which cannot throw them.
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int freePort() {
        // Binding port 0 makes the system pick a free port; the socket closes so openssl can bind
        // that number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Issued by issuer with the CA key, or a self-signed CA when issuer is null. Serial 0x42 names the OCSP responder. */
    static X509Certificate cert(String subject, X509Certificate issuer, long serial, int fromDay, int toDay, KeyPurposeId eku) {
        try {
            long now = System.currentTimeMillis();
            // day is a long, so fromDay * day is computed as a long: 3650 days is 315,360,000,000
            // ms, beyond the int range.
            long day = 86_400_000L;
            // A self-signed CA names itself as issuer and holds caKeys' public key; an issued
            // certificate copies its issuer's encoded subject and holds userKeys' public key.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    issuer == null ? new X500Name(subject) : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
                    BigInteger.valueOf(serial), new Date(now + fromDay * day), new Date(now + toDay * day), new X500Name(subject),
                    (issuer == null ? caKeys : userKeys).getPublic());
            if (issuer == null) {
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            }
            if (eku != null) {
                builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(eku));
            }
            if (serial == 0x42) {
                builder.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, "http://127.0.0.1:" + ocspPort)));
            }
            // All certificates are signed with caKeys' private key, so foreign verifies under the
            // Test CA key even though it names Other CA.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static File keyStore(String password, Map<String, X509Certificate> entries) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12", provider);
            // Loading null makes an empty store; an empty map leaves it empty, which is how the
            // empty-storage case gets its file.
            keyStore.load(null, null);
            for (Map.Entry<String, X509Certificate> e : entries.entrySet()) {
                // Every alias holds the same private key under the store password, with a chain of
                // its certificate then Test CA, so any alias's signature verifies with any user
                // certificate.
                keyStore.setKeyEntry(e.getKey(), userKeys.getPrivate(), password.toCharArray(), new Certificate[]{e.getValue(), ca});
            }
            File file = File.createTempFile("keys", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password.toCharArray());
            }
            return file;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Debian's openssl OCSP responder, reached at 127.0.0.1, answering that serial 0x42 is revoked. */
    static void startOcsp() throws Exception {
        File dir = Files.createTempDirectory("ocsp").toFile();
        // One entry in openssl's index format: R for revoked, then expiry and revocation times,
        // then the serial in hex, 42, matching 0x42.
        Files.writeString(new File(dir, "index.txt").toPath(), "R\t491231235959Z\t250101000000Z\t42\tunknown\t/CN=Good\n");
        for (Object[] pem : new Object[][]{{"ca.pem", ca}, {"ca.key", caKeys.getPrivate()}}) {
            try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(new File(dir, (String) pem[0])))) {
                writer.writeObject(pem[1]);
            }
        }
        // The CA signs the responses too; merging stderr into stdout lets one reader see the ready
        // line. openssl must be on the PATH.
        Process process = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(ocspPort),
                "-CA", "ca.pem", "-rsigner", "ca.pem", "-rkey", "ca.key").directory(dir).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until openssl reports it is listening; line starts empty so reading begins with
        // the first check.
        for (String line = ""; !line.contains("waiting for OCSP client connections"); line = output.readLine()) {
        }
    }

    // ---- the dialogs ----

    static <T> T fx(Callable<T> task) throws Exception {
        // The task runs on the FX thread, where JavaFX nodes must be touched, and the caller waits
        // up to 20 seconds; a thrown exception comes back wrapped in ExecutionException.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, SECONDS);
    }

    /** The root of the showing window that holds a node of this style class. */
    static Parent waitFor(String styleClass) throws Exception {
        // 200 tries 100 ms apart give a window about 20 seconds to appear; styleClass is a CSS
        // selector such as .password-field.
        for (int i = 0; i < 200; i++) {
            Parent root = fx(() -> Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot())
                    .filter(r -> r.lookup(styleClass) != null).findFirst().orElse(null));
            if (root != null) {
                return root;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window with " + styleClass);
    }

    static void press(Parent root, boolean submit) {
        // Fires the first default button to submit, or otherwise the first cancel button;
        // orElseThrow fails when there is none. Callers run it inside fx.
        root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> submit ? b.isDefaultButton() : b.isCancelButton()).findFirst().orElseThrow().fire();
    }

    static void cancel(Parent root) throws Exception {
        fx(() -> {
            press(root, false);
            return null;
        });
    }

    /** Fills the storage dialog's path and password and presses its submit button. */
    static void open(Parent storage, File file, String password) throws Exception {
        fx(() -> {
            // PasswordField also carries the text-field style class, so this loop fills the
            // password field with the password and every other text field with the file path.
            for (Node node : storage.lookupAll(".text-field")) {
                ((TextField) node).setText(node instanceof PasswordField ? password : file.getPath());
            }
            press(storage, true);
            return null;
        });
    }

    /** Closes the alert that shows and returns its header. */
    static String alert() throws Exception {
        // An Alert's scene root is its DialogPane, so this root can be cast to read the header.
        Parent alert = waitFor(".dialog-pane");
        return fx(() -> {
            press(alert, true);
            return ((DialogPane) alert).getHeaderText();
        });
    }

    static String localised(String key) {
        // Expected headers come from the same bundle under the kk locale, so the asserts compare
        // against that locale's text.
        return ResourceBundle.getBundle("i18n/Basics", new Locale("kk")).getString(key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, ViewableCert> listed(Parent keystore) throws Exception {
        // toMap keys the entries by alias and throws if two share one.
        return fx(() -> ((ListView<ViewableCert>) keystore.lookup(".list-view")).getItems().stream()
                .collect(Collectors.toMap(ViewableCert::getAlias, c -> c)));
    }

    @SuppressWarnings("unchecked")
    static void pick(Parent keystore, String alias) throws Exception {
        fx(() -> {
            ListView<ViewableCert> list = (ListView<ViewableCert>) keystore.lookup(".list-view");
            list.getSelectionModel().select(list.getItems().stream().filter(c -> c.getAlias().equals(alias)).findFirst().orElseThrow());
            press(keystore, true);
            return null;
        });
    }

    static JSONObject signerParams(String... extKeyUsageOids) {
        // The chain starts empty; tests that need one replace it with put.
        return new JSONObject().put("extKeyUsageOids", new JSONArray(extKeyUsageOids)).put("chain", new JSONArray());
    }

    /** selectKey through both dialogs, picking the entry of that alias. */
    static JSONObject selectKey(String alias) throws Exception {
        CompletableFuture<JSONObject> response = callLater("selectKey", new JSONObject().put("signerParams", signerParams()));
        open(waitFor(".password-field"), keys, PASSWORD);
        pick(waitFor(".list-view"), alias);
        return response.get(20, SECONDS);
    }

    static {
        // Keeps the FX runtime alive after its last window closes, or closing the first dialog
        // would end it for later tests; this block runs after every static field above.
        Platform.setImplicitExit(false);
        Platform.startup(() -> {
        });
    }
}
