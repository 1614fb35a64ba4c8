// Stand-in for the crypto library's utilities: a CMS signature. decode means the data is Base64,
// encapsulate puts it inside, digested means it already is the message digest, and a tsaProfile
// asks for a time-stamp.
package kz.gov.pki.provider.utils.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class CmsSigningParams implements SigningParams {
    boolean decode;
    boolean encapsulate;
    boolean digested;
    TSAProfile tsaProfile;
}
