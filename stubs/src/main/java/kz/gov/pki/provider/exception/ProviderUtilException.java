// Stand-in for the crypto library's utilities: a failure with the utilities' own code.
package kz.gov.pki.provider.exception;

public class ProviderUtilException extends Exception {

    public enum Code {
        KEYSTORE_LOADING_FAILURE,
        CHAIN_VALIDATION_FAILURE,
        SIGNATURE_CREATION_FAILURE,
        TSP_FAILURE
    }

    private final Code code;

    public ProviderUtilException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
