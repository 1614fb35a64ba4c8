// Stand-in for the crypto library: the national certificate authority's algorithm identifiers.
package kz.gov.pki.kalkan.asn1.knca;

import kz.gov.pki.kalkan.asn1.ASN1ObjectIdentifier;

public interface KNCAObjectIdentifiers {
    ASN1ObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new ASN1ObjectIdentifier("1.2.398.3.10.1.1.2.3.2");
}
