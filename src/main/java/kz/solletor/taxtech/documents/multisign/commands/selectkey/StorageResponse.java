/*
 * Carries the alias-to-entry map that StorageStage builds from a loaded keystore when the user
 * submits a storage that has at least one entry.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.util.Map;

import kz.gov.pki.reference.KeyStoreEntry;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class StorageResponse implements LayerResponse {
    private Map<String, KeyStoreEntry> aliasToEntry;
}
