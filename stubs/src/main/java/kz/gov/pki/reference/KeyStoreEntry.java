// Stand-in for the crypto library's utilities: a key entry of a key store, by its certificate.
package kz.gov.pki.reference;

import java.security.cert.X509Certificate;

import lombok.Value;

@Value
public class KeyStoreEntry {
    X509Certificate x509Certificate;
    String subjectCn;
}
