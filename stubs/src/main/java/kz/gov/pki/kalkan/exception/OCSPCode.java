// Stand-in for the crypto library: the OCSP answers that the module reads.
package kz.gov.pki.kalkan.exception;

public enum OCSPCode {
    STATUS_REVOKED
}
