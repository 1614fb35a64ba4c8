/*
 * Reset result with no fields of its own beyond BaseResponce.
 */
package kz.solletor.taxtech.documents.multisign.commands.reset;

import kz.solletor.taxtech.documents.multisign.commands.BaseResponce;

public class ResetResponce extends BaseResponce {
}
