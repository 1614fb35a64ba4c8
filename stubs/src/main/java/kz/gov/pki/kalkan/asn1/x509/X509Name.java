// Stand-in for the crypto library: a distinguished name, on BouncyCastle's X500Name.
package kz.gov.pki.kalkan.asn1.x509;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/**
 * Only three attribute identifiers here; the library's X509Name also has CN.
 */
public class X509Name extends X500Name {
    public static final ASN1ObjectIdentifier SERIALNUMBER = new ASN1ObjectIdentifier(BCStyle.SERIALNUMBER.getId());
    public static final ASN1ObjectIdentifier OU = new ASN1ObjectIdentifier(BCStyle.OU.getId());
    public static final ASN1ObjectIdentifier O = new ASN1ObjectIdentifier(BCStyle.O.getId());

    public X509Name(X500Name name) {
        super(name.getRDNs());
    }
}
