/*
 * One-argument action that returns nothing and may throw SQLException.
 */
package uk.wellarix.mediamagic.common.sql.builder.function;

import java.sql.SQLException;

@FunctionalInterface
public interface SQLConsumer<T> {

    void consume(T resultSet) throws SQLException;

}
