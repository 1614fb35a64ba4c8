package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;

import kz.solletor.taxtech.documents.multisign.SelectedKeyHolder;
import kz.solletor.taxtech.documents.multisign.commands.ACommand;
import kz.solletor.taxtech.documents.multisign.commands.BasicsFailure;
import kz.solletor.taxtech.documents.multisign.commands.CommonException;
import kz.solletor.taxtech.documents.multisign.commands.SelectKeyResponse;
import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.provider.utils.KeyStoreUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles "selectKey". It shows the storage dialog, then the certificate dialog, stores the choice
 * in SelectedKeyHolder and returns the subject DN.
 */
public class SelectKeyCommand extends ACommand<SelectKeyResponse> {

    private static final CertificateFactory certificateFactory;
    public static final String COMMAND = "selectKey";

    static {
        try {
            // Created once with the KALKAN provider. If that fails, class initialisation fails and
            // the command cannot be used.
            certificateFactory = CertificateFactory.getInstance("X.509", "KALKAN");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public SelectKeyResponse doCommand(JSONObject command, String origin) throws CommonException {
        JSONObject jsonArgs = command.getJSONObject("args");

        List<AllowedStorage> allowedStorages = obtainAllStorages();
        // The locale defaults to "kk" when absent.
        String localeArg = jsonArgs.optString("locale", "kk");
        final Locale locale = new Locale(localeArg);

        // Формируем запрос в цепочку стейджей
        final SelectKeyRequest selectKeyRequest = new SelectKeyRequest();
        selectKeyRequest.setOrigin(origin);
        selectKeyRequest.setAllowedStorages(allowedStorages);

        JSONObject jsonSignerParams = jsonArgs.getJSONObject("signerParams");
        JSONArray jsonChain = jsonSignerParams.optJSONArray("chain");
        final List<X509Certificate> chain;
        // Without "chain", the default CA certificates are used. An explicit empty array gives an
        // empty chain, which skips both chain and OCSP checks in KeystoreStage.
        if (jsonChain == null) {
            chain = KeyStoreUtil.getDefaultCACerts();
        } else {
            List<X509Certificate> tmp = new ArrayList<>();
            for (Object e : jsonChain) {
                try {
                    // A bad certificate gives CERTIFICATE_PARSING_FAILURE. A non-string element or
                    // malformed Base64 throws an unchecked exception instead.
                    tmp.add(getCertificateFromString((String) e));
                } catch (CertificateException e1) {
                    throw new CommonException(BasicsFailure.CERTIFICATE_PARSING_FAILURE, e1);
                }
            }
            chain = tmp;
        }
        Set<String> extKeyUsages = new HashSet<>();
        // extKeyUsageOids is required; getJSONArray throws when it is missing. Missing iin, bin or
        // serialNumber become empty strings, meaning no restriction.
        jsonSignerParams.getJSONArray("extKeyUsageOids").iterator().forEachRemaining(o -> extKeyUsages.add((String) o));
        String iin = jsonSignerParams.optString("iin");
        String bin = jsonSignerParams.optString("bin");
        String serialNumber = jsonSignerParams.optString("serialNumber");

        SignerParams signerParams = new SignerParams(extKeyUsages, chain, iin, bin, serialNumber);
        selectKeyRequest.setSignerParams(signerParams);

        // Отображение диалогового окна возможно только /в FX-потоке/ (основном)
        // В то время, когда "вебсокетный" поток блокируется (чтобы получить соответствующий ответ)
        // Поэтому вебсокетный поток "подвешиваем" и выполняем обещание в FX-потоке (в котором отображаем экран)
        // В результате его выполнения получаем результат, что и отправляем в "вебсокетный" поток

        FutureTask<LayerResponse> query = new FutureTask<>(() -> {
            StorageStage stage = new StorageStage(selectKeyRequest, locale);
            stage.showStage();
            // Получение ответа на текущий запрос
            LayerResponse response = stage.getResponse();

            // Т.к. у нас следующий полученный ответ - ответ на выбор хранилища, то
            // мы собираем данные и отправляем запрос для отображения списка сертификатов из этого хранилища
            // (на уровне следующего стейджа) и в результате выполнения следующего стейджа
            // получим уже двойной ответ: с выбранным хранилищем и сертификатом
            if (response instanceof StorageResponse) {
                StorageResponse storageResponse = (StorageResponse) response;
                // Цепочка, тип хранилища, а также результаты его открытия
                // (ключи и алиасы? их еще нужно выбирать, а поэтому они должны быть доступны для получения унифицированным образом)
                selectKeyRequest.setAliasToEntry(storageResponse.getAliasToEntry());
                selectKeyRequest.setKeyStore(stage.getKeyStore());
                selectKeyRequest.setPassword(stage.getPassword());

                // Следующий уровень (отображение сертификатов)
                KeystoreStage ksStage = new KeystoreStage(selectKeyRequest, locale);
                ksStage.showStage();

                // И его ответ: с сертификатом
                return ksStage.getResponse();
            }
            // А если ответ на текущий уровень не требует дополнительных действий, то просто возвращаем его
            return response;
        });

        // The dialogs must run on the FX thread.
        Platform.runLater(query);

        // Получение конечного ответа,
        // проталкиваемого цепочкой "вверх" от последнего стейджа к первому
        LayerResponse ret;
        try {
            // Blocks the calling thread until both dialogs finish. Calling this on the FX thread
            // would wait on a task that can never run.
            ret = query.get();
        } catch (InterruptedException | ExecutionException e) {
            /* выкидываем исключение в /единственном/случае нештатной ситуации,
             когда ответ не получается /физически/ */
            throw new CommonException(BasicsFailure.SIGNING_FAILURE, e);
        }

        // EmptyResponse means the user left without choosing a key.
        if (ret instanceof EmptyResponse) {
            throw new CommonException(BasicsFailure.KEY_NOT_SELECTED);
        }

        // Any other response is cast to KeystoreResponse; a different type fails with
        // ClassCastException.
        SelectedKeyHolder.getInstance().setData(selectKeyRequest, ((KeystoreResponse) ret).getViewableCert());

        return new SelectKeyResponse(((KeystoreResponse) ret).getViewableCert().getCertificate().getSubjectDN().getName());
    }


    /**
     * Список всех возможных хранилищ ключей
     */
    private List<AllowedStorage> obtainAllStorages() {
        return Arrays.stream(Storage.values())
                .map(e -> {
                    if (e.isToken()) {
                        return new SmartcardStorage(e);
                    } else {
                        return new FileStorage(e);
                    }
                }).collect(Collectors.toList());

    }

    public static X509Certificate getCertificateFromString(String base64Cert) throws CertificateException {
        // Line breaks and outer whitespace are stripped because the basic Base64 decoder rejects
        // them. PEM header lines are not removed.
        base64Cert = base64Cert.replace("\n", "").replace("\r", "").trim();
        return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(
                Base64.getDecoder().decode(base64Cert)));
    }
}
