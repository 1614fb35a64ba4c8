/*
 * Holds the current key selection in one shared instance. setData stores the selecting request and
 * its certificate together, resetKey clears both, and the getters return null while nothing is
 * selected. The stored request's origin is what ties a selection to the site that made it.
 */
package kz.solletor.taxtech.documents.multisign;

import kz.solletor.taxtech.documents.multisign.commands.selectkey.SelectKeyRequest;
import kz.solletor.taxtech.documents.multisign.commands.selectkey.ViewableCert;

public class SelectedKeyHolder {
    private static final SelectedKeyHolder instance = new SelectedKeyHolder();


    SelectedKeyHolder() {
    }

    public static SelectedKeyHolder getInstance() {
        return instance;
    }

    private SelectKeyRequest selectKeyRequest;
    private ViewableCert viewableCert;

    public void setData(SelectKeyRequest selectKeyRequest, ViewableCert viewableCert) {
        this.selectKeyRequest = selectKeyRequest;
        this.viewableCert = viewableCert;
    }

    public SelectKeyRequest getSelectKeyRequest() {
        return selectKeyRequest;
    }

    public ViewableCert getViewableCert() {
        return viewableCert;
    }

    public void resetKey() {
        this.selectKeyRequest = null;
        this.viewableCert = null;
    }
}
