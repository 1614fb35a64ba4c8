/*
 * Handles the reset method by clearing the shared key selection for any origin, then returns an
 * empty response.
 */
package kz.solletor.taxtech.documents.multisign.commands.reset;

import kz.solletor.taxtech.documents.multisign.SelectedKeyHolder;
import kz.solletor.taxtech.documents.multisign.commands.ACommand;

import org.json.JSONObject;

public class ResetCommand extends ACommand<ResetResponce> {

    public static final String COMMAND = "reset";

    @Override
    public ResetResponce doCommand(JSONObject command, String origin) {
        SelectedKeyHolder.getInstance().resetKey();
        return new ResetResponce();
    }
}
