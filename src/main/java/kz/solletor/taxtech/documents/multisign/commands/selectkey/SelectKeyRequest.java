/*
 * Carries one key-selection session through its stages. Before any window opens, the command fills
 * in the origin, the allowed storages and the signer parameters. After the storage stage, it adds
 * the opened key store, its password and the alias map. The keystore stage reads the signer
 * parameters and the alias map, so both must be set before that stage is built. The command later
 * passes the whole request on together with the chosen certificate.
 */
package kz.solletor.taxtech.documents.multisign.commands.selectkey;

import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import kz.gov.pki.reference.KeyStoreEntry;

public class SelectKeyRequest implements LayerRequest {

    /**
     * Источник запроса (адрес сайта-инициатора)
     */
    private String origin;

    /**
     * Разрешенные источники хранения
     */
    private List<AllowedStorage> allowedStorages;

    /**
     * Параметры подписанта
     */
    private SignerParams signerParams;

    /**
     * Ключевое хранилище, выбранное пользователем
     */
    private KeyStore keyStore;

    /**
     * Пароль от открытого хранилища ключей
     */
    private char[] password;

    /**
     * Набор ключей (отображение алиаса к сущности)
     */
    private Map<String, KeyStoreEntry> aliasToEntry;

    public String getOrigin() {
        return origin;
    }

    @Override
    public List<AllowedStorage> getAllowedStorages() {
        return allowedStorages;
    }

    public SignerParams getSignerParams() {
        return signerParams;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public char[] getPassword() {
        return password;
    }

    /**
     * Null until the storage stage's result is copied in.
     */
    public Map<String, KeyStoreEntry> getAliasToEntry() {
        return aliasToEntry;
    }

    /**
     * Origin and allowed storages reject null; the other setters accept it.
     */
    public void setOrigin(String origin) {
        if (origin == null) {
            throw new NullPointerException("origin is marked non-null but is null");
        }
        this.origin = origin;
    }

    public void setAllowedStorages(List<AllowedStorage> allowedStorages) {
        if (allowedStorages == null) {
            throw new NullPointerException("allowedStorages is marked non-null but is null");
        }
        this.allowedStorages = allowedStorages;
    }

    public void setSignerParams(SignerParams signerParams) {
        this.signerParams = signerParams;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Keeps the caller's array itself, not a copy.
     */
    public void setPassword(char[] password) {
        this.password = password;
    }

    public void setAliasToEntry(Map<String, KeyStoreEntry> aliasToEntry) {
        this.aliasToEntry = aliasToEntry;
    }
}
