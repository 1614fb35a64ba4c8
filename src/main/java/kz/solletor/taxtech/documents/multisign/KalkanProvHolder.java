/*
 * Keeps one process-wide holder for a security Provider; getInstance returns null until
 * initProvider is first called.
 */
package kz.solletor.taxtech.documents.multisign;

import java.security.Provider;

public class KalkanProvHolder {
    private static KalkanProvHolder instance;

    /**
     * Later calls return early, so the first provider passed stays for the life of the class.
     */
    public static void initProvider(Provider provider) {
        if(instance!=null) {
            return;
        }
        instance = new KalkanProvHolder(provider);
    }

    private KalkanProvHolder(Provider provider) {
        this.provider = provider;
    }

    public static KalkanProvHolder getInstance() {
        return instance;
    }

    private final Provider provider;

    public Provider getProvider() {
        return provider;
    }
}
