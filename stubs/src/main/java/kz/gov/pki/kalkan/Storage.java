// Stand-in for the crypto library: the kinds of key storage, a file one and a card (token) one.
package kz.gov.pki.kalkan;

public enum Storage {
    PKCS12, KZIDCARD;

    public boolean isToken() {
        return this != PKCS12;
    }

    public String getName() {
        return name();
    }
}
