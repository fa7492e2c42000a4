/*
 * Reads and writes StorageConfig rows in the storage_configuration table through SQLBuilder, which
 * maps columns onto the annotated fields. It also turns a looked-up row into a live Storage.
 */
package uk.wellarix.mediamagic.common.util.storage;

import java.sql.SQLException;
import java.util.List;
import java.util.Optional;

import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;

public class StorageQuery {
    
    public static final String TABLE_NAME = "storage_configuration";
    
    public static List<StorageConfig> getList() throws SQLException {
        return SQLBuilder
            .create()
            .select(StorageConfig.class)
            .from(TABLE_NAME)
            .asList(StorageConfig.class);
    }
    
    /**
     * Matches on the enum constant's name; when no row matches, the result is an empty Optional.
     */
    public static Optional<StorageConfig> get(StorageConfig.StorageName name) throws SQLException {
        return SQLBuilder
                .create()
                .select(StorageConfig.class)
                .from(TABLE_NAME)
                .where("name=?")
                .values(name.name())
                .as(StorageConfig.class);
    }
    
    public static Optional<Storage> getStorage(StorageConfig.StorageName name) throws SQLException {
        // Empty when no row exists; an unsupported type throws from createStorage instead.
        return StorageQuery.get(name).map(Storage::createStorage);
    }
    
    public static void save(StorageConfig config) throws SQLException {
        // Insert that, on a name conflict, writes the same values over the existing row, so it
        // serves for both new and existing names.
        SQLBuilder
            .create()
            .insert(TABLE_NAME)
            .value(config)
            .onConflict("name")
            .value(config)
            .execute();
    }
    
    public static void delete(StorageConfig config) throws SQLException {
        SQLBuilder
            .create()
            .delete(TABLE_NAME)
            .where("name=?")
            .values(config.getName())
            .execute();
    }
    
    /**
     * A plain insert without the conflict handling that save has.
     */
    public static void create(StorageConfig config) throws SQLException {
        SQLBuilder
            .create()
            .insert(TABLE_NAME)
            .value(config)
            .execute();
    }

}
