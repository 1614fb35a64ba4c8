/*
 * Dialog result that carries a ViewableCert, unlike EmptyResponse, which carries nothing.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

public final class KeystoreResponse implements LayerResponse {
    private final ViewableCert viewableCert;

    public KeystoreResponse(ViewableCert viewableCert) {
        this.viewableCert = viewableCert;
    }

    public ViewableCert getViewableCert() {
        return viewableCert;
    }
}
