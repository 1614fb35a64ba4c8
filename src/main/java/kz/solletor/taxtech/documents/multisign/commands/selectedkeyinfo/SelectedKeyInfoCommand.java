/*
 * Returns the subject of the selected certificate, but only to the origin that made the selection.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectedkeyinfo;

import kz.solletor.taxtech.documents.multisign.SelectedKeyHolder;
import kz.solletor.taxtech.documents.multisign.commands.ACommand;
import kz.solletor.taxtech.documents.multisign.commands.BasicsFailure;
import kz.solletor.taxtech.documents.multisign.commands.CommonException;
import kz.solletor.taxtech.documents.multisign.commands.SelectKeyResponse;

import org.json.JSONObject;

public class SelectedKeyInfoCommand extends ACommand<SelectKeyResponse> {
    public static final String COMMAND = "selectedKeyInfo";

    @Override
    public SelectKeyResponse doCommand(JSONObject command, String origin) throws CommonException {
        // Fails with KEY_NOT_SELECTED when no certificate is held or the caller's origin differs
        // from the stored one. The null check runs first, so the stored request is only read once
        // a certificate exists.
        if (SelectedKeyHolder.getInstance().getViewableCert() == null || !origin.equals(SelectedKeyHolder.getInstance().getSelectKeyRequest().getOrigin())) {
            throw new CommonException(BasicsFailure.KEY_NOT_SELECTED);
        } else {
            // The response parses the IIN and BIN from this DN string.
            return new SelectKeyResponse(SelectedKeyHolder.getInstance().getViewableCert().getCertificate().getSubjectDN().getName());
        }
    }
}
