// Stand-in for the NCALayer host API: the host's service that hands modules its KALKAN provider.
package kz.gov.pki.osgi.layer.api;

import java.security.Provider;

public interface NCALayerService {
    Provider getProvider();
}
