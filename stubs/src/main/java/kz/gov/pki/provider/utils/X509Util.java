// Stand-in for the crypto library's utilities: reading names and key usages of a certificate.
package kz.gov.pki.provider.utils;

import java.security.cert.X509Certificate;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;
import kz.gov.pki.kalkan.asn1.x509.X509Name;
import kz.gov.pki.reference.KeyUsageType;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;

public class X509Util {

    public static X509Name getSubjectDN(X509Certificate cert) {
        return new X509Name(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
    }

    /**
     * The value of the index-th attribute of that type, or null where there is none.
     */
    public static String getRdn(X509Name name, ASN1ObjectIdentifier type, int index) {
        RDN[] rdns = name.getRDNs(type);
        return index < rdns.length ? rdns[index].getFirst().getValue().toString() : null;
    }

    public static boolean containsKeyUsage(X509Certificate cert, KeyUsageType usage) {
        boolean[] keyUsage = cert.getKeyUsage();
        return keyUsage != null && keyUsage.length > usage.getBit() && keyUsage[usage.getBit()];
    }
}
