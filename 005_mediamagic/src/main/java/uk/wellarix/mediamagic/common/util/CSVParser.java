/*
 * Reads and writes comma-separated text. parseLine splits one line into fields, passing quoted
 * fields to getQuoted and the rest to getUnquoted. parseCSVReader and the two load methods run
 * every line through one parser and collect the rows that are not null. The static toString and
 * getHeader methods go the other way: they write rows from arrays, DataSets or value functions,
 * wrapping strings in double quotes and doubling embedded quotes through escapeQuotes.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import uk.wellarix.mediamagic.common.sql.builder.parser.SqlLang;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.DataSetMetaData;
import uk.wellarix.mediamagic.data.DataSetStringConverter;

public class CSVParser
{
    public final static char DEFAULT_SEP=',';

    /**
     * A line starting with any of these markers is skipped by parseLine.
     */
    public final static String[] COMMENT_CHARS = { "#", "!", ";" };

    public CSVParser()
    {
	this(DEFAULT_SEP);
    }

    public CSVParser(char sep)
    {
	fieldSep=sep;
    }

    protected ArrayList<String> list = new ArrayList<String>();

    protected char fieldSep;

    public String[] parseLine(String line)
    {
	// The marker test runs before trim, so a marker preceded by spaces is not treated as a
	// comment.
	for (int i=0;i<COMMENT_CHARS.length;i++) {
	    if (line.startsWith(COMMENT_CHARS[i])) {
		return null;
	    }
	}
	line=line.trim();
	if (line.length()==0) {
	    return null;
	}

	// A separator is put in front so that every field, the first included, follows a separator.
	// Each pass can then cut up to the next separator and read one field; for "a, b" the buffer
	// starts as ", a, b".
	StringBuffer sb=new StringBuffer(fieldSep+" "+line);

	ArrayList<String> myList = new ArrayList<String>();

	while (sb.length()>0)
        {

	    while (sb.length()>0 && sb.charAt(0)==' ')
		sb.deleteCharAt(0);

	    // With no separator left the loop ends, and any text remaining after the last field is
	    // dropped.
	    int nextField = sb.indexOf(Character.toString(fieldSep));
	    if (nextField < 0)
		break;
	    
	    sb.delete(0,nextField+1);
	    
	    while (sb.length()>0 && sb.charAt(0)==' ')
		sb.deleteCharAt(0);
	    String token;
	    if (sb.length()>0)
	    {
		if (sb.charAt(0)=='"')
		{ 
		    token = getQuoted(sb); sb.delete(0,token.length());
		    token=token.trim();
		    // The quoted token still carries its quotes. A token of two characters or fewer
		    // becomes empty; otherwise its first and last characters are cut.
		    if (token.length()>2)
			token=token.substring(1,token.length()-1);
		    else
			token="";
		} else { 
		    token = getUnquoted(sb); sb.delete(0,token.length());
		    token=token.trim();
		}
		myList.add(token);
	    } else {
		// A separator at the end of the line gives a trailing empty field, so "a," parses to
		// ["a",""].
		myList.add("");
	    }
	}
	return myList.toArray(new String[0]);
    }

    /**
     * Scans from just after the opening quote and edits the buffer in place as it goes. A doubled
     * quote loses one quote. A backslash followed by t becomes a tab. Any other backslash is
     * deleted, and the character after it is kept as it is. The scan stops just past the first
     * lone quote, or at the end if none is found. The returned prefix matches the edited buffer,
     * so parseLine deletes exactly that much.
     */
    protected String getQuoted(StringBuffer sb)
    {
	int i;
	for (i=1;i<sb.length();i++)
        {   if (sb.charAt(i)=='"' && ((i+1)<sb.length()))
		if (sb.charAt(i+1)!='"')
		{
		    i++;
		    break;
		} else
		    sb.deleteCharAt(i);
            else if (sb.charAt(i)=='"' && i+1==sb.length())
	    {
		i++;
		break;
	    } else if (i+1<sb.length() && sb.charAt(i)=='\\' && sb.charAt(i+1)=='t') {
		sb.deleteCharAt(i);
		sb.setCharAt(i,'\t');
	    } else if (sb.charAt(i)=='\\' && i+1<sb.length())
            {
                sb.deleteCharAt(i);
            }
        }

	if (sb.length()>1)
            return sb.substring(0,i);
	else
	    return "";
    }

    protected String getUnquoted(StringBuffer sb)
    {
	int j=sb.indexOf(Character.toString(fieldSep));
	if (j==-1)
	{
            return sb.toString();
	} else {
            return sb.substring(0,j);
	}

    }

    /**
     * The finally block closes the stream even when parsing throws. InputStreamReader decodes with
     * the platform default charset.
     */
    public static String[][] loadCSVfile(String file) throws IOException
    {
	FileInputStream in = new FileInputStream(file);
	try {
	    return parseCSVReader(new InputStreamReader(in));
	} finally {
	    in.close();
	}
    }


    public static String[][] loadCSVString(String data) throws IOException
    {
	return parseCSVReader(new StringReader(data));
    }

    /**
     * Comment and blank lines are dropped, so the rows that come back may differ in length.
     */
    public static String[][] parseCSVReader(Reader data) throws IOException
    {
	ArrayList<String[]> list = new ArrayList<String[]>();
	BufferedReader read = new BufferedReader(data);

	CSVParser cp = new CSVParser();
	while (read.ready())
	{
	    String line = read.readLine();
	    if (line==null)
		break;
	    String[] cols = cp.parseLine(line);
	    if (cols!=null)
		list.add(cols);
	}

	return list.toArray(new String[0][]);
    }

    public static String toString(Object[][] in)
    {
	return toString(Arrays.asList(in));
    }

    /**
     * Numbers are written bare, other values quoted, and null cells left empty; the row {1,
     * "a\"b", null} becomes 1,"a""b", followed by a newline.
     */
    public static String toString(List<Object[]> in)
    {
	StringBuffer r = new StringBuffer();

	for (Object[] row: in) {
	    for (int i=0;i<row.length;i++) {
		if (row[i] !=null) {
		    if (row[i] instanceof Number) {
			r.append(row[i].toString());
		    } else {

			String out = escapeQuotes(row[i].toString());
			r.append("\"").append(out).append("\"");
		    }
		}
		if (i==row.length-1) {
		    r.append("\n");
		}
		else
		    r.append(",");
	    }
	}
	return r.toString();
    }

    public static String toStringUnQuoted(Object[][] in)
    {
	return toStringUnQuoted(DEFAULT_SEP,in);
    }

    /**
     * Values are not quoted, so any separator inside a value is deleted to stop it splitting the
     * field; "a,b" becomes ab.
     */
    public static String toStringUnQuoted(char seperator, Object[][] in)
    {
	StringBuilder r = new StringBuilder();

	for (Object[] row: in) {
	    for (int i=0;i<row.length;i++) {
		if (row[i] !=null) {
		    if (row[i] instanceof Number) {
			r.append(row[i].toString());
		    } else {
			String out = row[i].toString();
			out = out.replace(Character.toString(seperator),"");
			r.append(out);
		    }
		}
		if (i==row.length-1) {
		    r.append("\n");
		}
		else
		    r.append(seperator);
	    }
	}
	return r.toString();
    }

    /**
     * Any numeric zero, such as 0.0, is written as 0. A null cell takes its filler from the
     * java.sql.Types code at the same index: 0 for numeric types, an empty quoted string for all
     * others, or nothing when types is null.
     */
    public static String toString(int[] types, Object[][] in)
	{
			StringBuffer r = new StringBuffer();
			
			for (Object[] row: in) {
				for (int i=0;i<row.length;i++) {
					if (row[i] !=null) {
						if (row[i] instanceof Number) {
							if(((Number)row[i]).doubleValue() == 0)
								r.append("0");
							else
								r.append(row[i].toString());
						} else {
							
							String out = escapeQuotes(row[i].toString());
							r.append("\"").append(out).append("\"");
						}												
					}					
					else if (types != null){
													
						switch (types[i]){
							case Types.SMALLINT:
							case Types.INTEGER:
							case Types.BIGINT:
							case Types.FLOAT:
							case Types.DECIMAL:
							case Types.REAL:
							case Types.DOUBLE:
							case Types.NUMERIC:
							case Types.TINYINT:
								r.append("0");
								break;
							default:
								r.append("\"\"");	
						}
					}
					if (i==row.length-1)
						r.append("\n");
					else
						r.append(",");
				}
			}
			return r.toString();
	}

    /**
     * Cells follow metadata column order. A comma is added after every cell and the last one is
     * removed at the end.
     */
    public static String toString(DataSet ds, int row)
    {
	StringBuffer r = new StringBuffer();
	String[] columns = ds.getMetaData().getColumns();
	
	for (String i : columns) {
	    Object value = ds.getValueAt(row, i);
	    if (value !=null) {
		if (value instanceof Number) {
		    if(((Number)value).doubleValue() == 0)
			r.append("0");
		    else
			r.append(value.toString());
		} else {
							
		    String out = escapeQuotes(value.toString());
		    r.append("\"").append(out).append("\"");
		}												
	    }					
	    r.append(',');
	}
			
	if (r.length()>0)
	    r.deleteCharAt(r.length()-1);

	return r.toString();
    }
    
    @Deprecated
    public static String toString(DataSet ds, int row, int[] columns)
    {
	return toString(ds,new DataSetStringConverter.Default(),row,columns);
    }
   
    @Deprecated
    public static String toString(DataSet ds, DataSetStringConverter c,int row, int[] columns)
    {
	StringBuffer r = new StringBuffer();
	int cols = ds.getColumnCount();
	int pos = 0;
	for (int i : columns) {
	    Object value = ds.getValueAt(row, i);
	    String valueStr = c.toString(ds, row, ds.getMetaData().getColumnName(i));
	    if (value !=null) {
		if (value instanceof Number) {
		    if(((Number)value).doubleValue() == 0)
			r.append("0");
		    else
			r.append(valueStr);
		} else {		
		   
		    r.append("\"").append(escapeQuotes(valueStr)).append("\"");
		}												
	    }					
	    if (++pos<columns.length) {
		r.append(",");
	    }
	}
			
	return r.toString();
    }

    protected static String escapeQuotes(String in)
	{
		return in.replace("\"","\"\"");
	}

    public static String toString(DataSet ds, int row, List<String> columns)
    {
	Objects.requireNonNull(ds);
	return toString(ds,new DataSetStringConverter.Default(),row,columns);
    }

    /**
     * Each lookup name comes from SqlLang.column(i).as(). Unlike the older overloads, numbers are
     * quoted too, with zero as "0". Text whose converter string is null becomes "", and a null
     * value leaves the cell empty.
     */
    public static String toString(DataSet ds, DataSetStringConverter c,int row, List<String> columns)
    {
	StringBuffer r = new StringBuffer();
	for (String i : columns) {
	    String columnName = SqlLang.column(i).as();
	    Object value = ds.getValueAt(row, columnName);
	    String valueStr = c.toString(ds, row, columnName);
	    if (value !=null) {
		if (value instanceof Number) {
		    if(((Number)value).doubleValue() == 0)
			r.append("\"0\"");
		    else
			r.append("\"").append(escapeQuotes(valueStr)).append("\"");
		} else {
		    if (valueStr==null) {
			r.append("\"").append("\"");
		    } else {
			r.append("\"").append(escapeQuotes(valueStr)).append("\"");
		    }
		}												
	    }					
	    r.append(',');
	}
			
	if (r.length()>0)
	    r.deleteCharAt(r.length()-1);

	return r.toString();
    }

    /**
     * Follows the same rules as the DataSet list overload, but values come from getValue rather
     * than from a row.
     */
    public static String toString(DataSetMetaData dsmd, Function<String, Object> getValue, DataSetStringConverter c,List<String> columns)
    {
	StringBuffer r = new StringBuffer();
	for (String i : columns) {
	    Object value = getValue.apply(i);
	    String valueStr = c.toString(dsmd, getValue, i);
	    if (value !=null) {
		if (value instanceof Number) {
		    if(((Number)value).doubleValue() == 0)
			r.append("\"0\"");
		    else
			r.append("\"").append(escapeQuotes(valueStr)).append("\"");
		} else {
		    if (valueStr==null) {
			r.append("\"").append("\"");
		    } else {
			r.append("\"").append(escapeQuotes(valueStr)).append("\"");
		    }
		}												
	    }					
	    r.append(',');
	}
			
	if (r.length()>0)
	    r.deleteCharAt(r.length()-1);

	return r.toString();
    }

    public static String getHeader(DataSet ds, int[] columns)
    {
	StringBuffer r = new StringBuffer();
	int cols = ds.getColumnCount();
	int pos = 0;
	DataSetMetaData md = ds.getMetaData();
	for (int i : columns) {
	    String out = md.getColumnName(i);
	    out=escapeQuotes(out);
	    r.append("\"").append(out).append("\"");
	    if (++pos<columns.length) {
		r.append(",");
	    }
	}
	return r.toString();
    }

    public static String getHeader(DataSet ds, List<String> columns)
    {
	StringBuffer r = new StringBuffer();
	for (String i : columns)  {
	    String out = i;
	    out=escapeQuotes(out);
	    r.append('"').append(out).append('"');
	    r.append(',');
	}
	if (r.length()>0 && r.charAt(r.length()-1)==',')
	    r.deleteCharAt(r.length()-1);
	return r.toString();
    }

    public static String getHeader(List<String> columns)
    {
	StringBuffer r = new StringBuffer();
	for (String i : columns)  {
	    String out = i;
	    out=escapeQuotes(out);
	    r.append('"').append(out).append('"');
	    r.append(',');
	}
	if (r.length()>0 && r.charAt(r.length()-1)==',')
	    r.deleteCharAt(r.length()-1);
	return r.toString();
    }

    /**
     * The name is escaped before decorateColumnName, so the decoration receives the doubled
     * quotes.
     */
    public static String getPrettyHeader(DataSet ds, List<String> columns)
    {
	StringBuffer r = new StringBuffer();
	for (String i : columns)  {
	    String out = i;
	    out=escapeQuotes(out);
	    r.append('"').append(ds.decorateColumnName(out)).append('"');
	    r.append(',');
	}
	if (r.length()>0 && r.charAt(r.length()-1)==',')
	    r.deleteCharAt(r.length()-1);
	return r.toString();
    }

    public static String getHeader(DataSet ds)
    {
	StringBuffer r = new StringBuffer();

	DataSetMetaData md = ds.getMetaData();
	for (String out : md.getColumnsList()) {
	    out=escapeQuotes(out);
	    r.append("\"").append(out).append("\"").append(",");
	}

	if (r.length()>0)
	    r.deleteCharAt(r.length()-1);
	return r.toString();
    }

    /**
     * Prints the first row; the quote embedded in col1 comes out doubled.
     */
    static public void main(String[] args) {
	ArrayDataSet ds = new ArrayDataSet(new Object[][] {
		{"This is a test 20\"", "test"}
	    }, new String[] {
		    "col1",
		    "col2"
		},
	    new DataSet.ColType[] {
			DataSet.ColType.STRING, DataSet.ColType.STRING
		},
	    new String[]{"col1"}
	    );
	String out = toString(ds,new DataSetStringConverter.Default(),0,Arrays.asList("col1","col2"));
	System.out.println(out);
    }
}
