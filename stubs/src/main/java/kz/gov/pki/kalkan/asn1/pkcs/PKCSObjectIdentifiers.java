// Stand-in for the crypto library: the PKCS algorithm identifiers that the module compares with.
package kz.gov.pki.kalkan.asn1.pkcs;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;

public interface PKCSObjectIdentifiers {
    ASN1ObjectIdentifier sha256WithRSAEncryption =
            new ASN1ObjectIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption.getId());
}
