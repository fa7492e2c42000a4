package uk.wellarix.mediamagic.common.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.csv.CSVHeader;
import uk.wellarix.mediamagic.common.util.csv.CSVRowMap;
import uk.wellarix.mediamagic.common.util.csv.ColumnName;
import uk.wellarix.mediamagic.core.data.ArrayDataSet;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.MArrays;
import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * A very simple CSV reader.
 */
public class CSVReader implements Closeable {
	/**
	 * Logger for this reader; also used by handleException and the multi-line quoted field trace.
	 */
	private static final Logger	log					;
	static {
		log= MLogger.log(CSVReader.class);
	}

	private BufferedReader	bufferedReader;
	/**
	 * Cleared by getNextLine once the reader is exhausted, which readNext's one-line lookahead
	 * reaches while the last record is still unreturned.
	 */
	private boolean			hasNext			= true;
	/**
	 * One parsed line of lookahead; it becomes an empty array, not null, once input is exhausted.
	 */
	private String[] nextLine = null;
	private boolean linesSkiped;
	/**
	 * Line count before the most recent physical read, reported by getLine.
	 */
	private int previousLine = 0;
	/**
	 * Set only while parseLine pulls a continuation line, so blank and comment lines inside a
	 * quoted field are kept.
	 */
	private boolean inQuotedField;


	private int line =0;
	private int row =0;

	private final char separatorChar;
	private final char[] commentChars;
	private final char quoteChar;
	private final int skipLines;

	/** The default separator to use if none is supplied to the constructor. */
	public static final char	DEFAULT_SEPARATOR	= ',';

	/**
	 * The default quote character to use if none is supplied to the
	 * constructor.
	 */
	public static final char	DEFAULT_QUOTE_CHARACTER	= '"';

	/**
	 * The default line to start reading.
	 */

	public static final int DEFAULT_SKIP_LINES	= 0;

	/** Default comment starting characters. Comment lines in csv files will be ignored. **/
	public static final char[] DEFAULT_COMMENT_CHARS = new char[]{ ';', '#'};

	public CSVReader(Reader reader) {
		this(reader, DEFAULT_SEPARATOR );
	}

	public CSVReader(Reader reader, char separator ){
		this(reader, separator, DEFAULT_QUOTE_CHARACTER , DEFAULT_COMMENT_CHARS);
	}

	public CSVReader(Reader reader, char separator, char quotechar, char[] comment) {
		this(reader, separator, quotechar, comment, DEFAULT_SKIP_LINES);
	}

	/**
	 * The line count skipped here is read past on the first read and is not added to getLine.
	 */
	public CSVReader(Reader reader, char separator, char quotechar, char[] comment, int line) {
		this.bufferedReader = new BufferedReader(reader);
		this.separatorChar = separator;
		this.quoteChar=quotechar;
		this.commentChars = comment;
		this.skipLines = line;
	}
	
	public static CSVReader forTabSeperated(Reader r) {
		// Quote equal to separator turns quoting off, so tab files have no quoted fields.
		return new CSVReader(r,'\t','\t',new char[0],0);
	}
	public static CSVReader forSeperator( char sep, Reader r) {
		return new CSVReader(r,sep,'"',new char[0],0);

	}

	public char getSeparatorChar() {
		return separatorChar;
	}

	public char getQuoteChar() {
		return quoteChar;
	}

	/**
	 * Reads the entire file into a List with each element being a String[] of
	 * tokens.
	 *
	 * @return a List of String[], with each String[] representing a line of the
	 *         file.
	 *
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public List<String[]> readAll() throws IOException {

		List<String[]> allElements = new ArrayList<String[]>();
		while (hasNext()) {
			String[] nextLineAsTokens = readNext();
			if (nextLineAsTokens != null) {
				allElements.add(nextLineAsTokens);
			}
		}
		return allElements;

	}

	/**
	 * Reads the remaining lines into a DataSet, using the first non-empty line
	 * as the column headings. If the key column is null then a new column
	 * 'row_no' is added.
	 *
	 * @param key
	 *            the name of the column to be used as the key. This column must
	 *            be unique. If null then the row count is used as the key.
	 * @return null if no more lines are available or a DataSet with the current
	 *         fileHeader.
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public ArrayDataSet readDataSet(final String[] key) throws IOException {
		String[] keys = key;
		final boolean keyIsNo = keys == null;
		if( keyIsNo) {
			keys = new String[] { "row_no"};
		}
		if (hasNext()) {
			String columnHeadings[];
			String[] firstRowData = readNext();
			// The header is the first line with any non-blank cell; running out of input first
			// returns null.
			while( isHeaderEmptyLine(firstRowData) ) {
				if( !hasNext ) {
					return null;
				}
				firstRowData = readNext();
			}
			if (firstRowData == null) {
				return null;
			}
			// With no key, a leading INTEGER "row_no" column is added ahead of the file's own
			// headings.
			if (keyIsNo) {
				columnHeadings = new String[firstRowData.length + 1];
				columnHeadings[0] = "row_no";
				System.arraycopy(firstRowData, 0, columnHeadings, 1, firstRowData.length);
			} else {
				columnHeadings = new String[firstRowData.length];
				System.arraycopy(firstRowData, 0, columnHeadings, 0, firstRowData.length);
			}
			final DataSet.ColType[] types = new DataSet.ColType[columnHeadings.length];
			if( keyIsNo ) {
				types[0] = DataSet.ColType.INTEGER;
				Arrays.fill(types, 1, types.length, DataSet.ColType.STRING);
			} else {
				Arrays.fill(types, 0, types.length, DataSet.ColType.STRING);
			}
			ArrayDataSet ds = new ArrayDataSet(new Object[][] {}, columnHeadings, types, keys);
			fillDataSet(keyIsNo, ds);
			return ds;
		}
		return null;
	}

	/**
	 * Uses the supplied headings, reading them from the input only if they are null or all blank.
	 * There must still be input left, or null is returned.
	 */
	public ArrayDataSet readDataSet(final String[] key, String [] olumnHeadings) throws IOException {
		String[] keys = key;
		final boolean keyIsNo = keys == null;
		if( keyIsNo) {
			keys = new String[] { "row_no"};
		}
		if (hasNext()) {
			String columnHeadings[];
			String[] firstRowData = olumnHeadings;
			while( isHeaderEmptyLine(firstRowData) ) {
				if( !hasNext ) {
					return null;
				}
				firstRowData = readNext();
			}
			if (firstRowData == null) {
				return null;
			}
			if (keyIsNo) {
				columnHeadings = new String[firstRowData.length + 1];
				columnHeadings[0] = "row_no";
				System.arraycopy(firstRowData, 0, columnHeadings, 1, firstRowData.length);
			} else {
				columnHeadings = new String[firstRowData.length];
				System.arraycopy(firstRowData, 0, columnHeadings, 0, firstRowData.length);
			}
			final DataSet.ColType[] types = new DataSet.ColType[columnHeadings.length];
			if( keyIsNo ) {
				types[0] = DataSet.ColType.INTEGER;
				Arrays.fill(types, 1, types.length, DataSet.ColType.STRING);
			} else {
				Arrays.fill(types, 0, types.length, DataSet.ColType.STRING);
			}
			ArrayDataSet ds = new ArrayDataSet(new Object[][] {}, columnHeadings, types, keys);
			fillDataSet(keyIsNo, ds);
			return ds;
		}
		return null;
	}


	protected boolean isEmptyLine(String[] o) {
		if( o== null)
			return true;

		if( o.length == 0) {
			return true;
		}

		if (o.length == 1 && (o[0] == null || o[0].length() == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Stricter than isEmptyLine: a line like ",," is blank here but is kept as a row of empty
	 * cells by fillDataSet.
	 */
	protected boolean isHeaderEmptyLine(String[] o) {
		if( o== null)
			return true;

		if( o.length == 0) {
			return true;
		}
		for(String s : o) {
			if( !Strings.isBlank(s) ) {
				return false;
			}
		}
		return true;
	}

	protected void fillDataSet(final boolean keyIsNo, ArrayDataSet ds) throws IOException {
		while (hasNext()) {
			String[] nextLineAsTokens = readNext();
			if (!isEmptyLine(nextLineAsTokens)) {
				int requiredCols = nextLineAsTokens.length;
				if( keyIsNo) {
					requiredCols++;
				}
				// Rows longer than the header grow the data set with "column_N" columns; shorter
				// rows leave trailing cells null.
				while (ds.getColumnCount() < requiredCols) {
					ds.addColumn("column_" + ds.getColumnCount(), DataSet.ColType.STRING);
				}
				Object[] cols = new Object[(ds.getColumnCount())];

				if (keyIsNo) {
					// The row number is the count before adding, so it starts at 0.
					cols[0] = ds.getRowCount();
					System.arraycopy(nextLineAsTokens, 0, cols, 1, nextLineAsTokens.length);
				} else {
					System.arraycopy(nextLineAsTokens, 0, cols, 0, nextLineAsTokens.length);
				}
				ds.addRow(cols);
			}
		}
	}

	public boolean hasNext() {
		return hasNext;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	/**
	 * Reads the next line from the bufferedReader and returns it as a String
	 * array.
	 *
	 * @return the next line from the file without trailing newline
	 *
	 * @throws IOException
	 *             if bad things happen during the read
	 */
	public String[] readNext() throws IOException {
		String[] currentLine;
		if (!hasNext()) {
			throw new IOException("End of file");
		} else {
			if (nextLine == null) {
				nextLine = parseLine(getNextLine());
			}
			currentLine = nextLine;
			// Reading ahead here is what lets hasNext turn false before the last record is
			// returned.
			nextLine = parseLine(getNextLine());
			row++;
			return Objects.requireNonNull(currentLine, "At line "+getLine());
		}
	}

	private String getNextLine() throws IOException {
		// After a lookahead read this holds the line number of the record just returned, counting
		// from 1.
		previousLine = line;
		if( !linesSkiped ) {
			for(int i = 0; i < skipLines; i++) {
				bufferedReader.readLine();
			}
			linesSkiped = true;
		}
		String nextLine = bufferedReader.readLine();
		line++;
		if( nextLine != null ) {
			// Blank lines and lines whose first character is a comment char are skipped. The trim
			// check runs first, so charAt(0) never sees an empty line.
			while(!inQuotedField && (nextLine.trim().isEmpty() || MArrays.contains( nextLine.charAt(0), commentChars))) {
				nextLine = bufferedReader.readLine();
				if( nextLine == null) {
					break;
				}
				line++;
			}
		}

		if (nextLine == null) {
			setHasNext(false);
		}
		// Lines over 1,000,000 chars are rejected with an IOException.
		if( nextLine != null && nextLine.length() > 1000000) {
			throw new IOException("Cannot read text files with longer that 1,000,000 chars pwer like, check the character encoding.");
		}
		if( hasNext() ) {
			return nextLine;
		} else {
			return null;
		}
	}

	public void skipLines(int n ) throws IOException {
		for(int i = 0; i < n; i++) {
			bufferedReader.readLine();
			line++;
		}
	}

	/**
	 * Parses an incoming String and returns an array of elements.
	 *
	 * @param nextLine
	 *            the string to parse
	 * @return the tokenized list of elements, or an empty array if nextLine is null
	 * @throws IOException if bad things happen during the read
	 */
	private String[] parseLine(String nextLine) throws IOException {
		if( nextLine == null ) {
			return new String[0];
		}
		List<String> tokensOnThisLine = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		boolean inQuotes = false;
		do {

			// A quoted field still open at end of line continues on the next physical line, joined
			// by "\n". previousLine is restored so getLine still reports the line where the record
			// began. End of input inside quotes ends the record with what was read.
			if (inQuotes) {
				sb.append("\n");
				int startLine = previousLine;
				inQuotedField = true;
				nextLine = getNextLine();
				inQuotedField = false;
				previousLine = startLine;
				if( log.isDebugEnabled() ) {
					log.debug("IN QUOTES, READING NEXT LINE "+line+": "+nextLine);
				}
				if (nextLine == null) {
					break;
				}
			}
			for (int i = 0; i < nextLine.length(); i++) {

				char c = nextLine.charAt(i);
				if (quoteChar != separatorChar && c == quoteChar) {
					if (inQuotes
							&& nextLine.length() > (i + 1)
							&& nextLine.charAt(i + 1) == quoteChar) {
						sb.append(nextLine.charAt(i + 1));
						i++;
					} else {
						inQuotes = !inQuotes;
						// Past the third char, a quote with no separator on either side is kept as
						// text, though it still toggles quoting.
						if( i > 2 &&
								nextLine.charAt(i-1) != separatorChar &&
								nextLine.length() > i + 1 &&
								nextLine.charAt(i + 1) != separatorChar
								) {
							sb.append(c);
						}
					}
				} else if ( c == '\\' && nextLine.length() > (i + 1)  ) {
					sb.append(nextLine.charAt(i + 1));
					i++;
				} else if (c == separatorChar && !inQuotes) {
					addToken(tokensOnThisLine, sb.toString());
					sb = new StringBuffer();
				} else {
					sb.append(c);
				}

			}
		} while (inQuotes);
		addToken(tokensOnThisLine, sb.toString());

		return tokensOnThisLine.toArray(new String[tokensOnThisLine.size()]);
	}

	/**
	 * Adds the token to the list, dropping a leading apostrophe and trimming
	 * surrounding whitespace.
	 *
	 * @param list the current list of tokens for this line
	 * @param token the next token to add (without separators)
	 */
	private static void addToken(List<String> list, String token) {
		// One leading apostrophe is dropped before trimming, so "'007" becomes "007", but " '007"
		// keeps it.
		if (token.startsWith("'")) {
			token = token.substring(1);
		}
		list.add(token.trim());
	}

	/**
	 * Closes the underlying reader.
	 *
	 * @throws IOException if the close fails
	 */
	public void close() throws IOException{
		bufferedReader.close();
	}

	public int getLine() {
		return previousLine;
	}

	public int getRow() {
		return row;
	}

	public <C extends Enum<C> & ColumnName> CSVRowMap<C> nextRow(CSVHeader<C> h ) throws Exception {
		String[] row = readNext();
		if( row == null ) {
			return null;
		}
		return CSVRowMap.of(h,row);
	}


	public <C extends Enum<C>  & ColumnName  > CSVHeader<C> findHeader(Class<C> cols) throws Exception {
		return findHeader(cols,  (t,s) -> Strings.equals(t.columnName(),s) );
	}

	/**
	 * Reads up to 20 lines, consuming them, and returns the first that forms a valid header.
	 * Otherwise the error lists at most 5 missing columns from the closest line.
	 */
	public <C extends Enum<C>  & ColumnName  > CSVHeader<C> findHeader(Class<C> cols , BiPredicate<C,String> matchColumn) throws Exception {
		log.atTrace().addArgument(cols).log("entry findHeader({},{})");
		List<String> needCols = Arrays.stream(cols.getEnumConstants()).map(e -> e.columnName()).collect(Collectors.toList());
		List<String> bestMissingMatch = needCols;
		for(int i = 0; i < 20 && hasNext(); i++) {
			List<String> nextLine = Arrays.asList(readNext());
			List<String> l = nextLine.stream().map(String::trim).map(Strings::clean).collect(Collectors.toList());
			CSVHeader<C> headerData = new CSVHeader<>(cols, Charset.defaultCharset(), getLine(), matchColumn, l);
			if( headerData.isValid() ) {
				log.trace("exit findHeader() = {}", headerData);
				return headerData;
			}
			List<String> missingCols = headerData.getMissing();
			if( log.isDebugEnabled() ) {
				if( missingCols.size() < needCols.size()) {
					log.debug("READ "+nextLine.stream().collect(Collectors.joining(", ")) );
					log.debug("fileHeader not found missing {} of {}\n{}", missingCols.size(),needCols.size(), missingCols.stream().collect(Collectors.joining(", ")) );
				} else {
					log.debug("fileHeader not found missing {} of {}", missingCols.size(),needCols.size() );
				}
			}
			if( missingCols.size() < bestMissingMatch.size() ) {
				bestMissingMatch = missingCols;
			}
		}
		throw new IOException("Line:"+getLine()+" The file is missing columns: "+bestMissingMatch.stream().limit(5L).collect(Collectors.joining(", ")));
	}


	/**
	 * Always throws. One level of wrapping is removed, and e is used when it has no cause. The
	 * original is kept as a suppressed exception.
	 */
	public void handleException(Throwable e) throws IOException {
		Throwable cause;

		if( e instanceof RuntimeException) {
			cause = e.getCause();
		} else if( e instanceof CompletionException) {
			cause = e.getCause();
		} else if( e instanceof ExecutionException) {
			cause = e.getCause();
		} else {
			cause = e;
		}
		IOException ioe = new IOException("While reading at line "+previousLine, cause == null ? e : cause);
		log.error("Line {}", previousLine);
		ioe.addSuppressed(e);
		throw ioe;
	}

	public static void main(String[] args) throws Exception {
		FileReader file = new FileReader(new File("/home/user/Downloads/orders-example.csv"));
		try (CSVReader reader = new CSVReader(file, ';')) {
			while (reader.hasNext()) {
				String[] line = reader.readNext();
				System.out.println(Arrays.toString(line));
			}
		}
	}
}
