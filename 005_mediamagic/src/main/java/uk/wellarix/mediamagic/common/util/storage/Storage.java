/*
 * Defines the common contract for remote file stores addressed by string keys, plus a factory that
 * picks the implementation from a StorageConfig's type. Implementations keep the config, pass keys
 * through filterKey in put and release connections in close. Stores that can expose files by URI
 * also implement URLAccessable.
 */
package uk.wellarix.mediamagic.common.util.storage;

import java.io.File;
import java.net.URI;
import java.util.List;

public abstract class Storage implements AutoCloseable {
    
    private final StorageConfig config;

    public Storage(StorageConfig config) {
        this.config = config;
    }

    public StorageConfig getConfig() {
        return config;
    }

    public StorageConfig.StorageName getName() {
        return getConfig().getName();
    }
    
    protected String filterKey(String key) {
        // Only spaces are changed: "my file.pdf" becomes "my_file.pdf".
        return key.replace(' ', '_');
    }
    
    public static interface URLAccessable {
        /**
         * Defaults to true; both implementations here override it so that a configured prefix is
         * required.
         */
        public default boolean isURLSupported() {
            return true;
        }
        public URI getURI(String key) throws Exception;
    }
    
    public abstract List<String> getFiles(String root) throws Exception;
    
    public abstract File get(String key) throws Exception;
    
    /**
     * Puts the specified file into the storage as the specified key.
     * The key will be resolved for illegal characters ( e.g. spaces )
     * @return the amended key
     * @throws Exception
     */
    public abstract String put(String key, File file) throws Exception;
    
    public abstract void delete(String key) throws Exception;
    
    public abstract void cleanUp() throws Exception;
    
    public abstract boolean exist(String key) throws Exception;

    @Override
    public void close() throws Exception {
    }
    
    /**
     * Factory function to create the required storage type
     */
    public final static Storage createStorage(StorageConfig config) {
        StorageConfig.StorageType type = config.getType();
        switch(type) {
        // FTP and FTPS share one implementation, which takes the protocol from its own FTP
        // settings; LOCAL and any other type throw.
        case FTP :
            return new FTPFileStorage(config);
        case FTPS :
            return new FTPFileStorage(config);
        case SFTP :
            return new SFTPFileStorage(config);
        default :
            throw new UnsupportedOperationException("Unsupported storage type " + type + " for storage " + config.getName());
        }
    }
}
