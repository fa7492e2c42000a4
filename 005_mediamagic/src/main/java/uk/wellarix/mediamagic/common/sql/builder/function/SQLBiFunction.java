/*
 * Two-argument function whose apply may throw the checked SQLException.
 */
package uk.wellarix.mediamagic.common.sql.builder.function;

import java.sql.SQLException;

@FunctionalInterface
public interface SQLBiFunction<T, S, R> {

    R apply(T a, S b) throws SQLException;

}
