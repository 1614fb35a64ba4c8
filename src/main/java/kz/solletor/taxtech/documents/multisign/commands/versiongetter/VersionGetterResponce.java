/*
 * Response for the version command, carrying a fixed version string of "1.0" readable through its
 * getter.
 */
package kz.solletor.taxtech.documents.multisign.commands.versiongetter;

import kz.solletor.taxtech.documents.multisign.commands.BaseResponce;

public class VersionGetterResponce extends BaseResponce {
    private String version = "1.0";

    public String getVersion() {
        return version;
    }
}
