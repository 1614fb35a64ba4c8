/*
 * Result a dialog records on every close request; it carries no data.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

public class EmptyResponse implements LayerResponse {
}
