/*
 * Fixed failure codes, each with an English message; getCode returns the constant's name.
 */
package kz.solletor.taxtech.documents.multisign.commands;

public enum BasicsFailure {

    SIGNING_FAILURE("Signing has failed."),
    INVALID_SIGNING_PARAMS("Invalid signing parameters provided."),
    CERTIFICATE_PARSING_FAILURE("Certificate parsing failure."),
    CSR_GENERATING_FAILURE("CSR generation has failed."),
    CERTIFICATE_IMPORTING_FAILURE("Certificate importing failure."),
    INVALID_IMPORTING_CERTIFICATE("Importing certificate is invalid."),
    CERTIFICATE_EXPIRED("Certificate expired."),
    KEY_NOT_SELECTED("Key not selected.");

    private final String message;

    BasicsFailure(String message) {
        this.message = message;
    }

    /**
     * For example, KEY_NOT_SELECTED yields the code "KEY_NOT_SELECTED", so renaming a constant
     * changes its code.
     */
    public String getCode() {
        return this.name();
    }

    public String getMessage() {
        return this.message;
    }
}
