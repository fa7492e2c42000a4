/*
 * Runs the SQL that toSQL() produces as a query and passes the ResultSet to a SQLFunction that
 * turns it into a result. The query runs through the builder's statement, either at once or on an
 * executor. The SQL text is logged at info level with the SQL marker before each run. The nested
 * ConstructorN interfaces let a constructor reference of three to five arguments serve as that
 * SQLFunction for one row. getColumnClass maps a JDBC type code to the Java class used for that
 * column.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.event.Level;

import uk.wellarix.mediamagic.core.debug.MLogger;

public abstract class Finisher extends FinisherBase {
    public static final Level logLevel = Level.INFO;
    public static final Logger log = MLogger.log(Finisher.class);

    /** A functional interface used in conjunction with the simple static method
     * {@link Constructor3#of(Constructor3)} to allow new objects to be
     * initialised from a row in a query.
     *
     *
     * @param <R> The type of object created from each row.
     */
    //spotless:off
    @FunctionalInterface public static interface Constructor3<R,A,B,C> extends SQLFunction<ResultSet, R> {
        R newInstance(A a, B b, C c);

        /**
         * of returns its argument unchanged; it only gives a constructor reference such as
         * Car::new the Constructor3 target type, so the compiler picks the three-argument
         * constructor and the result can be used as a SQLFunction.
         */
        public static <R,A,B,C> SQLFunction<ResultSet,R> of(Constructor3<R,A,B,C> c) { return c; }

        /**
         * Columns are read by position, 1 to 3, with getObject, and the casts are unchecked, so a
         * column whose type doesn't match the parameter is not caught here.
         */
        @SuppressWarnings("unchecked")
        default R apply(ResultSet rs) throws SQLException { return newInstance((A)rs.getObject(1),(B)rs.getObject(2),(C)rs.getObject(3)); }
    }

    @FunctionalInterface public static interface Constructor4<R,A,B,C,D> extends SQLFunction<ResultSet, R> {
        R newInstance(A a, B b, C c, D d);

        public static <R,A,B,C,D> SQLFunction<ResultSet,R> of(Constructor4<R,A,B,C,D> c) { return c; }

        @SuppressWarnings("unchecked")
        default R apply(ResultSet rs) throws SQLException { return newInstance((A)rs.getObject(1),(B)rs.getObject(2),(C)rs.getObject(3),(D)rs.getObject(4)); }
    }
    @FunctionalInterface public static interface Constructor5<R,A,B,C,D,E> extends SQLFunction<ResultSet, R> {
        R newInstance(A a, B b, C c, D d, E e);

        public static <R,A,B,C,D,E> SQLFunction<ResultSet,R> of(Constructor5<R,A,B,C,D,E> c) { return c; }

        @SuppressWarnings("unchecked")
        default R apply(ResultSet rs) throws SQLException { return newInstance((A)rs.getObject(1),(B)rs.getObject(2),(C)rs.getObject(3),(D)rs.getObject(4),(E)rs.getObject(5)); }
    }
    //spotless:on

    public Finisher(KeywordBase parent) {
        super(parent);
    }

    /**
     * Uses FinishLater's one-argument constructor, so the work runs on the common ForkJoinPool.
     */
    public FinishLater later() {
        return new FinishLater(this);
    }
    public FinishLater later(Executor exec) {
        return new FinishLater(this, exec);
    }

    @Override
    protected <T> CompletableFuture<T> getFuture(Executor executor, SQLFunction<ResultSet, T> get) {
        return getBuilder().withFutureStatement(executor, (stmt) -> {
            String sql = toSQL();
            log.info(MLogger.SQL_MARKER, sql);
            try (ResultSet result = stmt.executeQuery(sql)) {
                return get.apply(result);
            }
        });
    }

    @Override
    protected <T> T get(SQLFunction<ResultSet, T> get) throws SQLException {
        return getBuilder().withStatement((stmt) -> {
            String sql = toSQL();
            log.info(MLogger.SQL_MARKER, sql);
            try (ResultSet result = stmt.executeQuery(sql)) {
                return get.apply(result);
            }
        });
    }

    /**
     * The statement is not closed here; closeOnCompletion closes it once the returned ResultSet is
     * closed, so the caller owns that ResultSet and must close it. A fetch size of 1000 asks the
     * driver to bring rows over in chunks of that many.
     */
    public ResultSet getResultSet() throws SQLException {
        Statement stmt = getBuilder().createStement();
        stmt.closeOnCompletion();
        stmt.setFetchSize(1000);
        String sql = toSQL();
        log.info(MLogger.SQL_MARKER, sql);
        return stmt.executeQuery(sql);
    }

    //spotless:off
    public static Class<?> getColumnClass(int sqlType)
    {
        // For example, Types.BIGINT gives Long.class and Types.OTHER gives String.class.
        switch (sqlType)
        {
        case Types.BIT:
        case Types.BINARY:
        case Types.BOOLEAN:
            return Boolean.class;

        case Types.CHAR:
        case Types.VARCHAR:
        case Types.LONGVARCHAR:
            return String.class;

        case Types.BIGINT:
            return Long.class;
        case Types.NUMERIC:
            return BigDecimal.class;
        case Types.FLOAT:
        case Types.REAL:
            return Float.class;
        case Types.DOUBLE:
            return Double.class;
        case Types.INTEGER:
            return Integer.class;

        case Types.ARRAY:
            return Array.class;

        case Types.OTHER:
            return String.class;

        case Types.DATE:
            return Date.class;
        case Types.TIME:
            return Time.class;
        case Types.TIMESTAMP:
            return Timestamp.class;
        }

        // A type not listed, such as Types.SMALLINT, fails this assertion when assertions are
        // enabled, and otherwise falls through to String.class.
        assert false :"Unknown column type "+sqlType;

        return String.class;
    }
    //spotless:on
    public String asQuery() {
        // Returns the SQL text without running it or logging it.
        return toSQL();
    }

}
