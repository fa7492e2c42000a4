/*
 * Builds a function that, given DatabaseMetaData, calls getColumns with the four filters and
 * returns each row's COLUMN_NAME in the order the result set yields them.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MetaFinishers {
    public static FinisherBase.SQLFunction<DatabaseMetaData, List<String>> getColumnNames(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) {
        return md -> {
            ResultSet columns = md.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
            var out = new ArrayList<String>();
            while(columns.next()) {
                String columnName = columns.getString("COLUMN_NAME");
                out.add(columnName);
            }
            return out;
        };
    }
}
