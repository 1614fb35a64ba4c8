// Stand-in for the crypto library: the extended key usage identifiers that the module asks for.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;

public class KeyPurposeId {
    public static final ASN1ObjectIdentifier id_kp_clientAuth =
            new ASN1ObjectIdentifier(org.bouncycastle.asn1.x509.KeyPurposeId.id_kp_clientAuth.getId());
}
