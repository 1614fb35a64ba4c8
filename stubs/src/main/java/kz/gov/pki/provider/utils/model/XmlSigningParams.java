// Stand-in for the crypto library's utilities: signing an XML document, enveloped.
package kz.gov.pki.provider.utils.model;

import lombok.Builder;

@Builder
public class XmlSigningParams implements SigningParams {
}
