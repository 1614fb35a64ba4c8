/*
 * Wraps a single result of any type in the common response base type.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import kz.solletor.taxtech.documents.multisign.commands.BaseResponce;

public class SigningResponse<T> extends BaseResponce {

    private final T result;

    public SigningResponse(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
