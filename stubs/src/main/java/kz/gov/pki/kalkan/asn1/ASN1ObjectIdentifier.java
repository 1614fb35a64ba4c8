// Stand-in for the crypto library: an object identifier, BouncyCastle's under this package.
package kz.gov.pki.kalkan.asn1;

public class ASN1ObjectIdentifier extends org.bouncycastle.asn1.ASN1ObjectIdentifier {
    public ASN1ObjectIdentifier(String id) {
        super(id);
    }
}
