/*
 * Holds one storage definition as a database row: its type, name, description and a config string.
 * The config string carries settings specific to the implementation, serialised to JSON and
 * encrypted when written and passed back through decryption when read. Callers therefore work with
 * typed settings objects rather than with the raw text.
 */
package uk.wellarix.mediamagic.common.util.storage;

import java.util.Optional;

import uk.wellarix.mediamagic.common.crypto.CryptoObject;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.utils.Strings;

public class StorageConfig {
    
    public static enum StorageType { FTP, FTPS, SFTP, LOCAL }
    public static enum StorageName { DOCUMENTS, IMAGES, FEDEX_SHIPPING_LABEL }
    
    @Column("type")
    private StorageType type;

    @Column("name")
    private StorageName name;

    @Column("config")
    private String config;

    @Column("description")
    private String description;
    
    public StorageType getType() {
        return type;
    }

    public void setType(StorageType type) {
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public StorageName getName() {
        return name;
    }

    public void setName(StorageName name) {
        this.name = name;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return description;
    }
    
    public <T> Optional<T> getConfig(Class<T> cls) {
        // A blank config gives an empty Optional, which the storage constructors turn into a
        // not-configured error.
        if (Strings.isBlank(config)) {
            return Optional.empty();
        }
        // Reverses setConfig: the stored text is decrypted before it is deserialised into cls.
        String decryptedData = CryptoObject.tryToDecryptFromJson(config);
        return Optional.of(JsonQ.deserialise(decryptedData, cls));
    }

    public <T> void setConfig(Class<T> cls, T object) {
        // Serialises the settings to JSON, encrypts that, and replaces the raw config string with
        // the result.
        String jsonData = JsonQ.serialise(object);
        String encryptedData = CryptoObject.encryptToJson(jsonData);
        setConfig(encryptedData);
    }
}
