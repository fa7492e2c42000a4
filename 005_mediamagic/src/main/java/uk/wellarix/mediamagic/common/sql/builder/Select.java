/*
 * Builds the SELECT clause of a query. Column expressions are gathered in call order from strings,
 * enums, window expressions, or the components and annotated fields of a class. toSQL places them
 * after the parent's SQL, with an optional DISTINCT or DISTINCT ON list. from moves on to the FROM
 * clause, taking either a table name or another SELECT wrapped as a subquery.
 */
package uk.wellarix.mediamagic.common.sql.builder;

import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import uk.wellarix.mediamagic.common.sql.builder.annotations.Column;
import uk.wellarix.mediamagic.core.utils.ReflectUtils;
import uk.wellarix.mediamagic.core.utils.Strings;

public class Select extends KeywordBase {
	/**
	 * Kept in insertion order and joined with ", "; duplicates are kept.
	 */
	private final ArrayList<String> fields = new ArrayList<>();
	private String[] distinctFields=null;
	private boolean distinct=false;
	public Select(KeywordBase parent) {
		super(parent);
	}

	public Select windowColumn(String col,String window) {
		fields.add(col+" OVER "+window);
		return this;
	}

	public Select windowColumn(String col,String window,String as) {
		fields.add(col+" OVER "+window+" AS "+as);
		return this;
	}

	public Select columns(String... cols) {
		fields.addAll(Arrays.asList(cols));
		return this;
	}
	
	public Select columns(Class<?> cls) {
		columns("", cls);
        return this;
    }
    
    public Select columns(String prefix, Class<?> cls) {
    	// An empty prefix leaves column names unchanged; otherwise each becomes prefix.name, e.g.
    	// prefix "u" turns user_id into u.user_id.
    	return columns(cls, Strings.isEmpty(prefix)?UnaryOperator.identity():s->prefix+"."+s);
    }

    public Select columns(Class<?> cls,UnaryOperator<String> converter){
		// Record components need no annotation. Without one, the column is the Strings.camel2Snake
		// form of the component name and the alias is the class's simple name, an underscore and
		// the raw component name. With one, a non-empty value wins, e.g. value "user_id" and as
		// "uid" on Item with prefix "u" give "u.user_id AS Item_uid".
		if(cls.isRecord()) {
			var cols = new ArrayList<String>();
			for(RecordComponent f : cls.getRecordComponents()) {
				var cAnnot = f.getAnnotation(Column.class);
				String columnName;
				String fieldName;
				if(cAnnot==null) {
					columnName = cls.getSimpleName()+"_"+f.getName();
					fieldName = Strings.camel2Snake(f.getName());
				}else {
					columnName = cls.getSimpleName()+"_"+Strings.coalesce(cAnnot.as(), cAnnot.value(),f.getName());
					fieldName = Strings.isNotEmpty(cAnnot.value())?cAnnot.value():Strings.camel2Snake(f.getName());
				}
				cols.add(converter.apply(fieldName)+" AS "+columnName);
			}
			columns(cols);
		}else {		
	    	// For other classes, only fields carrying Column are used. The column is the
	    	// annotation's value when non-empty, otherwise the snake-case form of the field name.
	    	List<Field> fields = ReflectUtils.annotatedFields(cls,Column.class);
			var cols = new ArrayList<String>();
			for(var f : fields) {
				var cAnnot = f.getAnnotation(Column.class);
				String columnName = cls.getSimpleName()+"_"+Strings.coalesce(cAnnot.as(), cAnnot.value(),f.getName());
				String fieldName = Strings.isNotEmpty(cAnnot.value())?cAnnot.value():Strings.camel2Snake(f.getName());
				cols.add(converter.apply(fieldName)+" AS "+columnName);
			}
			columns(cols);
		}
		return this;
    }

	public Select columns(Collection<String> cols) {
		fields.addAll(cols);
		return this;
	}

	public Select prefixedColumns(String prefix, List<String> cols) {
		cols.stream().map(n -> prefix + "." + n).forEach(fields::add);
		return this;
	}

	public Select prefixedColumns(String prefix, String... cols) {
		prefixedColumns(prefix, Arrays.asList(cols));
		return this;
	}

	public Select columns(Enum<?>... cols) {
		Arrays.stream(cols).map(Enum::name).forEach(fields::add);
		return this;
	}

	public Select prefixedColumns(String prefix,Enum<?>... cols) {
		Arrays.stream(cols).map(Enum::name).map(n -> prefix + "." + n).forEach(fields::add);
		return this;
	}
	
	public Select distinct() {
	    distinct=true;
	    // Drops any earlier DISTINCT ON list, so whichever distinct call comes last decides the
	    // form.
	    distinctFields=null;
	    return this;
	}
	public Select distinctOn(String... cols) {
		distinct=true;
		distinctFields=cols;
		return this;
	}
	public Select distinctOn(Enum<?>... cols) {
		distinct=true;
        distinctFields = Arrays.stream(cols).map(Enum::name).toArray(String[]::new);
        return this;
    }
    

	public From from(String table) {
		return new From(this, table);
	}
	
	public From from(KeywordBase select) {
		var selectString=select.toSQL();
		// Only text that Strings.startsWith reports as starting with SELECT is wrapped in
		// parentheses; anything else raises IllegalArgumentException.
		if(Strings.startsWith(selectString, "SELECT")) {
			return new From(this,"("+selectString+")");
		}
		throw new IllegalArgumentException("Excepected select statement");
	}

	@Override
	String toSQL() {
		if(distinct) {
			// An empty DISTINCT ON list, such as from distinctOn() with no names, falls back to
			// plain DISTINCT.
			if(distinctFields!=null && distinctFields.length>0) {
				return parent.toSQL() + "SELECT DISTINCT ON ("+Strings.join(", ",distinctFields)+") " + Strings.join(", ", fields);
			}else {
				return parent.toSQL() + "SELECT DISTINCT " + Strings.join(", ", fields);
			}
		}
		// No space is added after the parent's SQL, so any separator must come from the parent's
		// text.
		return parent.toSQL() + "SELECT " + Strings.join(", ", fields);
	}
}
