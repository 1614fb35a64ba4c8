package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import kz.gov.pki.kalkan.Storage;

import lombok.Data;

/**
 * A storage the user may open: a file storage or a smartcard storage.
 */
@Data
public abstract class AllowedStorage {
    private Storage storage;
}
