/*
 * Storage option for hardware tokens. The select-key command creates one for each token-type
 * Storage value, each starting with an empty smart-card list that Lombok exposes through
 * accessors.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.util.ArrayList;
import java.util.List;

import kz.gov.pki.kalkan.Storage;
import kz.gov.pki.kalkan.pcsc.Smartcard;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SmartcardStorage extends AllowedStorage {

    /**
     * Список смарт-карт (ключевых носителей)
     */
    private List<Smartcard> smartcards = new ArrayList<>();

    public SmartcardStorage(Storage storage) {
        setStorage(storage);
    }
}
