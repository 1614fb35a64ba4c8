// Stand-in for the crypto library's utilities: where time-stamps come from. The address is the
// setting kalkan.tsa.url (a system property).
package kz.gov.pki.provider.utils.model;

import lombok.Getter;

@Getter
public class TSAProfile {
    private final String url = System.getProperty("kalkan.tsa.url");
}
