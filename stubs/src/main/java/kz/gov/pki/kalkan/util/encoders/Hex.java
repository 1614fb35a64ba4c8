// Stand-in for the crypto library: lower-case hex, by BouncyCastle's encoder.
package kz.gov.pki.kalkan.util.encoders;

public class Hex {
    public static String encodeStr(byte[] data) {
        return org.bouncycastle.util.encoders.Hex.toHexString(data);
    }
}
