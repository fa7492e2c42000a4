/*
 * Appends a RETURNING clause to the parent keyword's SQL and runs the result as a plain statement,
 * passing the returned result set to a caller-supplied function. The column list is given as names
 * or built from a class's Column-annotated fields. Execution uses the builder's statement helpers,
 * either directly or on an executor through a CompletableFuture.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Returning extends FinisherBase {
    public static final Logger log = MLogger.log(Returning.class);
	private final String fields;

 	public Returning(KeywordBase parent,String... fields) {
		super(parent);
		// Names are joined with commas and no spaces, e.g. ("id", "name") gives "id,name"; no
		// names give an empty list.
		this.fields = Arrays.asList(fields).stream().collect(Collectors.joining(","));
	}

 	public Returning(KeywordBase parent, Class<?> cls){
		super(parent);
	    List<Field> fields = ReflectUtils.annotatedFields(cls,Column.class);
		var cols = new ArrayList<String>();
		for(var f : fields) {
			var cAnnot = f.getAnnotation(Column.class);
			// The alias is the class's simple name, an underscore and the result of
			// Strings.coalesce over the annotation's as and value, e.g. value "user_id" and as
			// "uid" on class Item give "user_id AS Item_uid".
			String columnName = cls.getSimpleName()+"_"+Strings.coalesce(cAnnot.as(), cAnnot.value());
			cols.add(cAnnot.value()+" AS "+columnName);
		}
		this.fields = cols.stream().collect(Collectors.joining(","));
	}


	@Override
	String toSQL() {
    	return parent.toSQL()+" RETURNING "+fields;
    }

    @Override
    protected <T> CompletableFuture<T> getFuture(Executor executor, SQLFunction<ResultSet, T> get) {
    	return getBuilder().withFutureStatement(executor, stmt -> { 
				String sql = toSQL();
				log.info(MLogger.SQL_MARKER,sql);
    			stmt.execute(sql);
    			// The result set is closed as soon as get returns, so get must read everything it
    			// needs before returning.
    			try(ResultSet result = stmt.getResultSet()){
    				return get.apply(result);
    			}
		});
    }
    
    @Override
    protected <T> T get(SQLFunction<ResultSet, T> get) throws SQLException {
    	return getBuilder().withStatement(stmt -> { 
    			String sql = toSQL();  //Cache the sql generated so the it is logged nicely
    			log.info(MLogger.SQL_MARKER,sql);
    			// Sent as plain text with no bound parameters, so the whole statement must already
    			// be in the generated SQL.
    			stmt.execute(sql);
    			try(ResultSet result = stmt.getResultSet()){
    				return get.apply(result);
    			}    			
		});
    }

}
