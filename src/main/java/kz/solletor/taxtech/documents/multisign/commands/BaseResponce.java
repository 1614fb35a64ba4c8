package kz.solletor.taxtech.documents.multisign.commands;

/**
 * Base of every response; NCAModule serializes it by its getters. The no-arg form is a success.
 */
public class BaseResponce {
    private final String code;
    private final String message;

    public BaseResponce() {
        this("200", null);
    }

    public BaseResponce(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
