/*
 * Marker for the results that a selection stage returns to the select-key command.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

public interface LayerResponse {
}
