/*
 * Builds a SQL INSERT for one table from column/value pairs collected in call order, then runs it
 * as literal SQL text, as a prepared statement with bound parameters, or as an entry in the parent
 * builder's batch. Values wrapped in NString are written into the SQL as raw expressions in both
 * forms. Other values are quoted by toSQL or become '?' placeholders in toPreparedSQL. The order
 * of the values list fixes both the column order and the parameter indices, so executePrepared
 * must walk it in the same order and skip expressions exactly as toPreparedSQL does.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Insert extends KeywordBase {
	private static final Logger log = MLogger.log(Insert.class);
	private String tableName;
	private enum OnConflict {
		DO_NOTHING,
		UPDATE
	}
	/**
	 * Null means no conflict clause is emitted; toSQL and toPreparedSQL only act on DO_NOTHING,
	 * and values(...) rejects any other non-null mode.
	 */
	private OnConflict onConflict = null;
	/**
	 * Insertion order is kept and duplicate column names are not merged, so each pair yields its
	 * own column and value.
	 */
	private List<Pair<String, Object>> values = new ArrayList<>();

	public Insert(KeywordBase parent, String tableName) {
		super(parent);
		this.tableName = tableName;
	}

	public SubQuery values(String... columns) {
		String suffix;
		if (onConflict == null) {
			suffix = "";
		} else if (onConflict == OnConflict.DO_NOTHING) {
			suffix = "ON CONFLICT DO NOTHING";
		} else {
			throw new UnsupportedOperationException(onConflict + " is not supported by insert");
		}
		// For example, values("a","b") on table t gives the head "INSERT INTO t (a,b) "; with no
		// columns the list is omitted.
		if (columns.length == 0) {
			return new SubQuery(this, "INSERT INTO " + tableName + " ", suffix);
		} else
			return new SubQuery(this, "INSERT INTO " + tableName + " (" + Strings.join(",", columns) + ") ", suffix);
	}

	public Insert value(String col, Object value) {
		values.add(new Pair<>(col, value));
		return this;
	}

	public Insert value(String col, String value, int limit) {
		// Stores Strings.left(value, limit) rather than the full string.
		values.add(new Pair<>(col, Strings.left(value, limit)));
		return this;
	}

	public Insert value(Enum<?> col, Object value) {
		values.add(new Pair<>(col.name(), value));
		return this;
	}

	public Insert value(Object pojo) {
		// The predicate skips readonly columns; each remaining field is added through value(...)
		// in the order forEachField supplies.
		Finishers.forEachField(pojo, c -> !c.readonly(), this::value);
		return this;
	}

	public Insert valueExpression(Enum<?> col, String value) {
		// NString marks the text as a raw SQL expression that is written unquoted and never bound
		// as a parameter.
		values.add(new Pair<>(col.name(), new NString(value)));
		return this;
	}

	public Insert valueExpression(String col, String value) {
		values.add(new Pair<>(col, new NString(value)));
		return this;
	}

	public Insert onConflictDoNothing() {
		this.onConflict = OnConflict.DO_NOTHING;
		return this;
	}

	public OnConflictUpdate onConflict(String... columns) {
		if (columns.length == 0) {
			throw new IllegalArgumentException("An empty array is not allowed");
		}
		// At least one conflict column is required, so the check above rejects an empty array
		// before the builder is made.
		return new OnConflictUpdate(this, columns);
	}

	public void batch() {
		// Queues the literal SQL from toSQL, not the prepared form; executeBatch then runs
		// everything queued on the builder.
		getBuilder().addBatch(toSQL());
	}

	public int[] executeBatch() throws SQLException {
		return getBuilder().executeBatch();
	}

	/**
	 * Execute as a statement without replacement. Values will be replaced using the string builder, which
	 * native types converted by serialisation.
	 */
	public int execute() throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String sql = toSQL();
			log.info(sql);
			return stmt.executeUpdate(sql);
		});
	}

	public int executePrepared() throws SQLException {
		String query = toPreparedSQL();
		return getBuilder().withPreparedStatement(query, stmt -> {
			// JDBC indices start at 1; e.g. a=1, b=NString "now()", c=date binds 1 to index 1 and
			// the date to index 2, matching "(?,now(),?)".
			int parameterCount = 1;
			for (Pair<String, Object> v : values) {
				Object o = v.getRight();
				// expressions are written inline and take no parameter
				if (o instanceof NString) {
					continue;
				}
				if (o instanceof byte[] b) {
					stmt.setBytes(parameterCount, b);
					parameterCount++;
					continue;
				}
				if (o instanceof LocalDate ld) {
					// LocalDate is bound as java.sql.Date and LocalDateTime as Timestamp;
					// everything else goes to setObject unchanged.
					stmt.setObject(parameterCount, Date.valueOf(ld));
					parameterCount++;
					continue;
				}
				if (o instanceof LocalDateTime ld) {
					stmt.setObject(parameterCount, Timestamp.valueOf(ld));
					parameterCount++;
					continue;
				}
				stmt.setObject(parameterCount, o);
				parameterCount++;
			}

			return stmt.executeUpdate();
		});
	}

	/**
	 * Generate SQL syntax for a prepared statement
	 * 
	 * @return the SQL syntax
	 */
	String toPreparedSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName);
		// No space precedes '(', giving "INSERT INTO t(a,b)"; an empty values list gives "INSERT
		// INTO t() VALUES ()".
		sb.append('(');
		boolean firstColumn = true;
		for (Pair<String, Object> v : values) {
			if (!firstColumn) {
				sb.append(',');
			} else {
				firstColumn = false;
			}
			sb.append(v.getLeft());
		}

		sb.append(") VALUES (");
		boolean firstValue = true;
		for (Pair<String, Object> v : values) {
			if (!firstValue) {
				sb.append(',');
			} else {
				firstValue = false;
			}
			if (v.getRight() instanceof NString) {
				sb.append(v.getRight());
			} else {
				sb.append('?');
			}

		}

		sb.append(')');
		if (onConflict == OnConflict.DO_NOTHING) {
			sb.append(" ON CONFLICT DO NOTHING");
		}
		return sb.toString();
	}

	@Override
	public String toSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName);
		sb.append('(');
		boolean firstColumn = true;
		for (Pair<String, Object> v : values) {
			if (!firstColumn) {
				sb.append(',');
			} else {
				firstColumn = false;
			}
			sb.append(v.getLeft());
		}

		sb.append(") VALUES (");
		boolean firstValue = true;
		for (Pair<String, Object> v : values) {
			if (!firstValue) {
				sb.append(',');
			} else {
				firstValue = false;
			}
			if (v.getRight() instanceof NString)
				sb.append(v.getRight());
			else if (v.getRight() == null) {
				// Null is written as the unquoted SQL keyword rather than the quoted string
				// "null".
				sb.append("null");
			} else if (v.getRight() instanceof byte[])
				sb.append(SQL.quote("'", "\\x" + HexFormat.of().formatHex((byte[]) v.getRight())));
			else
				sb.append(SQL.quote("'", Objects.toString(v.getRight())));
		}

		sb.append(')');
		if (onConflict == OnConflict.DO_NOTHING) {
			sb.append(" ON CONFLICT DO NOTHING");
		}
		return sb.toString();
	}

}
