/*
 * Request handler contract: the parsed request and normalised origin go in, and a typed response
 * comes out.
 */
package kz.solletor.taxtech.documents.multisign.commands;

import org.json.JSONObject;

public abstract class ACommand <T extends BaseResponce> {
    public abstract T doCommand(JSONObject command, String origin) throws CommonException;
}
