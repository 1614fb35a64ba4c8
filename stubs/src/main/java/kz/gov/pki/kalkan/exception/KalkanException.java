// Stand-in for the crypto library: a failure that carries the library's error code.
package kz.gov.pki.kalkan.exception;

public class KalkanException extends Exception {
    private final Enum<?> errorCode;

    public KalkanException(Enum<?> errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public Enum<?> getErrorCode() {
        return errorCode;
    }
}
