/*
 * One-argument function whose apply may throw the checked SQLException.
 */
package uk.wellarix.mediamagic.common.sql.builder.function;

import java.sql.SQLException;

@FunctionalInterface
public interface SQLFunction<T, R> {

    R apply(T resultSet) throws SQLException;

}
