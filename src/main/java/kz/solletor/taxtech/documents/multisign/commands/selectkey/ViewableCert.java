/*
 * Certificate together with its display name, alias and revoked and disabled flags, created
 * through the builder.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.security.cert.X509Certificate;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public final class ViewableCert implements Comparable<ViewableCert> {
    private final X509Certificate certificate;
    private final String commonName;
    private final String alias;
    private final boolean revoked;
    private final boolean disabled;

    /**
     * Orders by certificate start date, earliest first; both certificates must be non-null.
     */
    @Override
    public int compareTo(ViewableCert o) {
        return getCertificate().getNotBefore().compareTo(o.getCertificate().getNotBefore());
    }
}
