/*
 * Answers the "version" command with a new response, ignoring both the command body and the
 * caller's origin.
 */
package kz.solletor.taxtech.documents.multisign.commands.versiongetter;

import kz.solletor.taxtech.documents.multisign.commands.ACommand;

import org.json.JSONObject;

public class VersionGetter extends ACommand<VersionGetterResponce> {

    public static final String COMMAND = "version";

    @Override
    public VersionGetterResponce doCommand(JSONObject command, String fromUrl) {
        return new VersionGetterResponce();
    }
}
