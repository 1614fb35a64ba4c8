// Stand-in for the crypto library's utilities: opening key storages and reading their entries.
// File storages are the provider's PKCS12 key store; card storages need a card reader, a device
// that is not rebuilt here, so they always fail.
package kz.gov.pki.provider.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;
import kz.gov.pki.provider.exception.ProviderUtilException;
import kz.gov.pki.provider.utils.model.SigningEntity;
import kz.gov.pki.reference.KeyStoreEntry;

import org.bouncycastle.asn1.x500.style.BCStyle;

public class KeyStoreUtil {

    private static final ASN1ObjectIdentifier CN = new ASN1ObjectIdentifier(BCStyle.CN.getId());

    /**
     * The CA certificates in the PEM file named by the setting kalkan.ca.certs; none when it is unset.
     */
    public static List<X509Certificate> getDefaultCACerts() {
        List<X509Certificate> certs = new ArrayList<>();
        String file = System.getProperty("kalkan.ca.certs");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                CertificateFactory.getInstance("X.509").generateCertificates(in).forEach(c -> certs.add((X509Certificate) c));
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return certs;
    }

    public static KeyStore getKeyStore(Storage storage, String container, char[] password, Provider provider) throws ProviderUtilException {
        if (storage.isToken()) {
            throw new ProviderUtilException(ProviderUtilException.Code.KEYSTORE_LOADING_FAILURE, "No card reader for " + storage.getName(), null);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(storage.getName(), provider);
            try (InputStream in = new FileInputStream(container)) {
                keyStore.load(in, password);
            }
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new ProviderUtilException(ProviderUtilException.Code.KEYSTORE_LOADING_FAILURE, e.getMessage(), e);
        }
    }

    public static Map<String, KeyStoreEntry> getKeyStoreEntries(KeyStore keyStore, char[] password) throws KeyStoreException {
        Map<String, KeyStoreEntry> entries = new HashMap<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
                entries.put(alias, new KeyStoreEntry(cert, X509Util.getRdn(X509Util.getSubjectDN(cert), CN, 0)));
            }
        }
        return entries;
    }

    public static SigningEntity getSigningEntity(KeyStore keyStore, String alias, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return new SigningEntity((PrivateKey) keyStore.getKey(alias, password),
                Arrays.copyOf(chain, chain.length, X509Certificate[].class));
    }
}
