package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import kz.gov.pki.kalkan.Storage;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Storage option for file-type Storage values. The path field starts at the user's home folder.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FileStorage extends AllowedStorage {

    private String path = System.getProperty("user.home");

    public FileStorage(Storage storage) {
        setStorage(storage);
    }
}
