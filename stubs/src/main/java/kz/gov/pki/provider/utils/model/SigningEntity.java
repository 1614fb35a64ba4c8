// Stand-in for the crypto library's utilities: a private key with its certificate chain, signer first.
package kz.gov.pki.provider.utils.model;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import lombok.Value;

@Value
public class SigningEntity {
    PrivateKey key;
    X509Certificate[] chain;
}
