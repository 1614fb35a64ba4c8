// Stand-in for the crypto library's utilities: key usages, by their bit in the KeyUsage extension.
package kz.gov.pki.reference;

public enum KeyUsageType {
    KEY_ENCIPHERMENT(2);

    private final int bit;

    KeyUsageType(int bit) {
        this.bit = bit;
    }

    public int getBit() {
        return bit;
    }
}
