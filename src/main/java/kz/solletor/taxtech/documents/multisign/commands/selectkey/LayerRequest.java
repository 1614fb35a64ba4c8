/*
 * Input handed to each selection stage; it exposes which key storages may be offered.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.util.List;

public interface LayerRequest {
    List<AllowedStorage> getAllowedStorages();
}
