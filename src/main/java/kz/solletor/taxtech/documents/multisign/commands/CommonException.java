package kz.solletor.taxtech.documents.multisign.commands;

/**
 * A command failure that carries the error code sent to the client.
 */
public class CommonException extends Exception {
    private final String code;

    public CommonException(BasicsFailure failure) {
        this(failure, null);
    }

    public CommonException(BasicsFailure failure, Throwable cause) {
        this(failure.getCode(), failure.getMessage(), cause);
    }

    public CommonException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
