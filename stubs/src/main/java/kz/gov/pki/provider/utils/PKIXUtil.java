// Stand-in for the crypto library's utilities: certificate path validation by the JDK's PKIX,
// with the JDK's revocation checker asking the OCSP responder that the certificate names.
package kz.gov.pki.provider.utils;

import java.security.GeneralSecurityException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXRevocationChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kz.gov.pki.kalkan.exception.KalkanException;
import kz.gov.pki.kalkan.exception.OCSPCode;
import kz.gov.pki.provider.exception.ProviderUtilException;

public class PKIXUtil {
    private final X509Certificate cert;
    private final List<X509Certificate> chain;
    private boolean ocsp;
    private boolean expiredAllowed;

    /**
     * The chain's self-signed certificates are the trust anchors; the others may be intermediates.
     */
    public PKIXUtil(X509Certificate cert, List<X509Certificate> chain) {
        this.cert = cert;
        this.chain = chain;
    }

    public PKIXUtil withOCSP() {
        ocsp = true;
        return this;
    }

    public PKIXUtil allowExpired() {
        expiredAllowed = true;
        return this;
    }

    public void validate() throws ProviderUtilException {
        try {
            Set<TrustAnchor> anchors = chain.stream()
                    .filter(c -> c.getSubjectX500Principal().equals(c.getIssuerX500Principal()))
                    .map(c -> new TrustAnchor(c, null))
                    .collect(Collectors.toSet());
            X509CertSelector target = new X509CertSelector();
            target.setCertificate(cert);
            PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
            List<X509Certificate> certs = new ArrayList<>(chain);
            certs.add(cert);
            params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
            params.setRevocationEnabled(false);
            if (expiredAllowed) {
                // Validated at the nearest moment within the certificate's validity.
                long now = Math.min(Math.max(System.currentTimeMillis(), cert.getNotBefore().getTime()), cert.getNotAfter().getTime());
                params.setDate(new Date(now));
            }
            CertPath path = ((PKIXCertPathBuilderResult) CertPathBuilder.getInstance("PKIX").build(params)).getCertPath();
            if (ocsp) {
                CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                params.addCertPathChecker((PKIXRevocationChecker) validator.getRevocationChecker());
                params.setRevocationEnabled(true);
                validator.validate(path, params);
            }
        } catch (CertPathValidatorException e) {
            Throwable cause = e.getReason() == CertPathValidatorException.BasicReason.REVOKED
                    ? new KalkanException(OCSPCode.STATUS_REVOKED, e.getMessage()) : e;
            throw new ProviderUtilException(ProviderUtilException.Code.CHAIN_VALIDATION_FAILURE, e.getMessage(), cause);
        } catch (GeneralSecurityException e) {
            throw new ProviderUtilException(ProviderUtilException.Code.CHAIN_VALIDATION_FAILURE, e.getMessage(), e);
        }
    }
}
