/*
 * Builds and runs a one-row SQL INSERT. Column/value pairs are collected in call order; toSQL
 * writes them as inline literals, while toPreparedSQL writes a placeholder for each one and
 * executePrepared binds them in the same order, so placeholders and parameters line up.
 * onConflictDoNothing adds an ON CONFLICT DO NOTHING clause to either form. values(String...)
 * instead hands an INSERT prefix to a SubQuery, and statements run through the builder reached by
 * getBuilder().
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.jsonq.JsonSerialisable;
import uk.wellarix.mediamagic.core.data.NString;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.sql.SQL;
import uk.wellarix.mediamagic.core.sql.SQLUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Insert extends KeywordBase implements ThenExecute, ThenValues<Insert> {

	/**
	 * Only DO_NOTHING is ever rendered as SQL; if the field holds UPDATE, values(String...)
	 * throws.
	 */
	private static enum OnConflict {
		DO_NOTHING,
		UPDATE
	};
	
	private static final Logger log = MLogger.log(Insert.class);
	
	private String tableName;
	private OnConflict onConflict = null;
	/**
	 * The column list and the value list are both built from this one list, so its order decides
	 * both. Pairs are not deduplicated, so adding the same column twice writes it twice.
	 */
	private List<Pair<String, Object>> values = new ArrayList<>();
	
	public Insert(KeywordBase parent, String tableName) {
		super(parent);
		this.tableName = tableName;
	}
	
	/**
	 * If the columns is empty, the columns names will be extracted from the order arguments are added to inner select 
	 */
	public SubQuery values(String... columns) {
		String suffix;
		// The suffix is empty when no conflict mode is set. The pairs collected by the value
		// methods are not used on this path; only the table name and the given columns go into the
		// prefix.
		if(onConflict == null) {
			suffix = "";
		} else if(onConflict == OnConflict.DO_NOTHING) {
			suffix = "ON CONFLICT DO NOTHING";
		} else {
			throw new UnsupportedOperationException(onConflict + " is not supported by insert");
		}
		// For example, values("a","b") on table t gives the prefix "INSERT INTO t (a,b) ".
		if(columns.length == 0) {
			return new SubQuery(this, "INSERT INTO "+tableName + " ", suffix);
		} else {
			return new SubQuery(this, "INSERT INTO "+tableName+" ("+Strings.join(",", columns)+") ", suffix);
		}
	}
	
	/**
	 * The closure receives this builder, so its value calls add to the same pair list.
	 */
	public Insert values(Consumer<ThenValues<Insert>> closure) {
		closure.accept(this);
		return this;
	}
	
	@Override
	public Insert value(String col, Object value) {
		values.add(new Pair<String,Object>(col, value));
		return this;
	}
	
	public Insert value(String col, String value, int limit) {
		// The string is cut to at most limit characters by Strings.left before it is stored.
		values.add(new Pair<String,Object>(col, Strings.left(value, limit)));
		return this;
	}

	@Override
	public Insert value(Enum<?> col, Object value) {
		values.add(new Pair<String,Object>(col.name(), value));
		return this;
	}
	
	public Insert value(Object pojo) {
		// Each field the predicate accepts is passed on as a column/value pair; fields whose
		// readonly() is true are skipped.
		Finishers.forEachField(pojo, c -> c.readonly() == false, this::value);
		return this;
	}
	
	@Override
	public Insert valueExpression(Enum<?> col, String value) {
		// Wrapping the text in NString marks it as a raw SQL expression, which toPreparedSQL
		// writes as-is with no placeholder.
		values.add(new Pair<String,Object>(col.name(), new NString(value)));
		return this;
	}
	
	@Override
	public Insert valueExpression(String col, String value) {
		values.add(new Pair<String,Object>(col, new NString(value)));
		return this;
	}
	
	/**
	 * A conflict of any type will be ignored
	 */
	public Insert onConflictDoNothing() {
		this.onConflict = OnConflict.DO_NOTHING;
		return this;
	}
	
	/**
	 * Given the key sequence of columns given, any update that conflicts will convert into an update statement
	 * This requires the ThenValues interface which is invoked after onConflict is called
	 */
	public OnConflictUpdate onConflict(String... keyColumns) {
		if(keyColumns.length == 0) {
			throw new IllegalArgumentException("An empty array is not allowed");
		}
		return new OnConflictUpdate(this, keyColumns);
	}
	
	public OnConflictUpdate onConflict(Class<? extends Enum<?>> key) {
		Objects.requireNonNull(key, "Key cannot be null");
		// The key columns are derived from the enum class by SQLUtils.asKey.
		return onConflict(SQLUtils.asKey(key));
	}

	@Override
	public void batch() {
		// Only the inline form is queued; executeBatch later runs everything queued on the
		// builder.
		getBuilder().addBatch(toSQL());
	}
	
	public int[] executeBatch() throws SQLException {
		return getBuilder().executeBatch();
	}
	
	@Override
	public int execute() throws SQLException {
		return getBuilder().withStatement(stmt -> {
			String sql = toSQL();
			// The logged text includes the literal values.
			log.info(sql);
			return stmt.executeUpdate(sql);
		});	
	}
	
	public int executePrepared() throws SQLException {
		String query = toPreparedSQL();
		return getBuilder().withPreparedStatement(query, stmt -> {
		    // JDBC parameter indexes start at 1. The counter advances only for values that
		    // received a placeholder, which keeps it in step with the question marks.
		    int parameterCount = 1;
			for (Pair<String,Object> v : values) {
				Object o = v.getRight();
				if(o instanceof NString) {
					// expressions are written inline by toPreparedSQL and take no parameter
					continue;
				}
				// byte[] is bound as bytes, LocalDate as java.sql.Date, LocalDateTime as
				// Timestamp, JsonSerialisable as its JSON text, and anything else through
				// setObject.
				if(o instanceof byte[]) {
					stmt.setBytes(parameterCount++, (byte[])o);
				} else
				if(o instanceof LocalDate) {
					stmt.setObject(parameterCount++, java.sql.Date.valueOf((LocalDate)o));
				} else {
					if(o instanceof LocalDateTime) {
						stmt.setObject(parameterCount++, java.sql.Timestamp.valueOf((LocalDateTime)o));
					} else {
						if(o instanceof JsonSerialisable) {
							stmt.setString(parameterCount++, ((JsonSerialisable)o).toJson());
						} else {
							if(o instanceof String) {
								String s = (String)o;
								// A blank string, such as "" or "  ", is stored as SQL NULL.
								if(s.isBlank()) {
									stmt.setObject(parameterCount++, null);
								} else {
									stmt.setObject(parameterCount++, o);
								}
							} else{
								stmt.setObject(parameterCount++, o);
							}
						}
					}
				}
			}
			return stmt.executeUpdate();
		});
	}
	
	/**
	 * For example, value("a",1) then valueExpression("b","now()") on table t gives "INSERT INTO
	 * t(a,b) VALUES (?,now())".
	 */
	String toPreparedSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName);
		sb.append('(');
		{
			boolean first = true;
			for (Pair<String, Object> v : values) {
				if (first == false) {
					sb.append(',');
				} else {
					first = false;
				}
				sb.append(v.getLeft());
			}
		}
		sb.append(") VALUES (");
		{
			boolean first = true;
			for (Pair<String, Object> v : values) {
				if (first == false) {
					sb.append(',');
				} else {
					first = false;
				}
				if(v.getRight() instanceof NString) {
					sb.append(v.getRight());					
				} else {
					sb.append('?');
				}
			}
		}
		sb.append(')');
		if(onConflict == OnConflict.DO_NOTHING) {
			sb.append(" ON CONFLICT DO NOTHING");
		}
		return sb.toString();
	}

	@Override
	public String toSQL() {
		StringBuilder sb = new StringBuilder();
		sb.append("INSERT INTO ").append(tableName);
		sb.append('(');
		{
			boolean first = true;
			for (Pair<String, Object> v : values) {
				if (first == false) {
					sb.append(',');
				} else {
					first = false;
				}
				sb.append(v.getLeft());
			}
		}
		sb.append(") VALUES (");
		{
			boolean first = true;
			for (Pair<String, Object> v : values) {
				if (first == false) {
					sb.append(',');
				} else {
					first = false;
				}
				// The order of checks matters: Collection, int[] and byte[] are tested before the
				// general array test. A byte[] such as {1, 255} becomes the text \x01ff, which is
				// wrapped by SQL.quote with the $STR$ tag.
				if(v.getRight() instanceof Collection) {
					Collection col = (Collection) v.getRight();
					sb.append(SQL.quote("$STR$", Sql.formatArray(col)));
				} else
				if(v.getRight() instanceof int[]) {
					sb.append(SQL.quote("$STR$", Sql.formatArray(v.getRight())));
				} else 
				if(v.getRight() instanceof byte[]) {
					sb.append(SQL.quote("$STR$", "\\x" + HexFormat.of().formatHex((byte[]) v.getRight())));
				} else
				if(v.getRight() != null && v.getRight().getClass().isArray()) {
					sb.append(SQL.quote("$STR$", Sql.formatArray(v.getRight())));
				} else
				if(v.getRight() != null && v.getRight() instanceof JsonSerialisable) {
					JsonSerialisable jsonS = (JsonSerialisable)v.getRight();
					sb.append(SQL.quote("$STR$", jsonS.toJson()));
				} else {
					// Everything else, including null and NString expressions, is written by
					// Sql.formatValue.
					sb.append(Sql.formatValue(v.getRight()));
				}
			}
		}
		sb.append(')');
		if(onConflict == OnConflict.DO_NOTHING) {
			sb.append(" ON CONFLICT DO NOTHING");
		}
		return sb.toString();
	}
}
