// Stand-in for the crypto library's utilities: a plain signature; decode means the data is Base64.
package kz.gov.pki.provider.utils.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RawSigningParams implements SigningParams {
    boolean decode;
}
