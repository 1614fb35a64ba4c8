package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import lombok.Value;

/**
 * Параметры подписанта
 */
@Value
public class SignerParams {

    /**
     * extendedKeyUsage (oid)
     */
    private Set<String> extKeyUsages;

    /**
     * цепочка для проверки доверия (если не задана - берется дефолтная цепочка от НУЦ)
     */
    private List<X509Certificate> chain;

    /**
     * сертификат сотрудника, подписывающего документ (содержит ИИН)
     */
    private String iin;

    /**
     * сертификат компании (содержит БИН, наименование компании)
     */
    private String bin;

    /**
     * серийный номер сертификата
     */
    private String serialNumber;
}
