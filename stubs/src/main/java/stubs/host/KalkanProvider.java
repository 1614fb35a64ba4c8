// Stand-in for the crypto library's JCA provider: BouncyCastle's services under the name KALKAN.
package stubs.host;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KalkanProvider extends Provider {
    public KalkanProvider() {
        super("KALKAN", "1.0", "BouncyCastle's services under the name KALKAN");
        putAll(new BouncyCastleProvider());
    }
}
