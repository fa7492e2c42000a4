/*
 * Searches the first lines of a delimited source for a row that names every column of an enum,
 * trying each candidate charset in turn, and returns the first such row as a CSVHeader. Exactly
 * one source method must be called before build; build then calls the stored constructor once per
 * charset, so the source is opened or rewound again for each attempt. If no row matches under any
 * charset, build throws UnsupportedFileFormatException, describing either a file that seems to
 * lack separators or the missing columns of the closest row.
 */
package uk.wellarix.mediamagic.common.util.csv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.util.CSVReader;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class CSVHeaderBuilder<C extends Enum<C> & ColumnName> {

    private static final Logger log = MLogger.log(CSVHeaderBuilder.class);
    /**
     * Remains null until one of the source methods is called; build calls it without checking.
     */
    private CSVReaderConstructor getReader = null; 
    final Class<C> cols;
    private BiPredicate<C, String> matchColumn = defaultMatcher();
    private Collection<Charset> charSets = Collections.singleton(Charset.defaultCharset());
    /**
     * Maximum number of lines read per charset while looking for the header.
     */
    private int lineLimit = 30;
    
    @FunctionalInterface
    public interface CSVReaderConstructor {
        /**
         * Called once for each candidate charset, so each call must return a reader that starts at
         * the beginning of the data.
         */
        public CSVReader create(Charset c) throws IOException;
    }
    
    CSVHeaderBuilder(Class<C> cols) {
        this.cols = cols;
        this.matchColumn = (t, s) -> Strings.equals(t.columnName(), s);
        
    }
    
    public CSVHeaderBuilder<C> file(File file) {
        return reader(charset -> new CSVReader(new InputStreamReader(new FileInputStream(file), charset)));
    }
    public CSVHeaderBuilder<C> tabSeperatedFile(File file) {
        return reader(c -> CSVReader.forTabSeperated(new FileReader(file, c)));
    }
    public CSVHeaderBuilder<C> file(File file, char seperator) {
        return reader(c -> CSVReader.forSeperator(seperator, new FileReader(file, c)));
    }
    public CSVHeaderBuilder<C> reader(CSVReaderConstructor constructor) {
        // Every source method goes through here, so calling any two of them throws.
        if (this.getReader != null) {
            throw new IllegalStateException("Multiple calls to has already been set");
        }
        this.getReader = constructor;
        return this;
    }
    
    public CSVHeaderBuilder<C> inputStream(InputStream in) {
        return reader(charset -> {
            // Rewinds to the stream's mark before each charset attempt; a stream without
            // mark/reset support throws IOException here.
            in.reset();
            return new CSVReader(new InputStreamReader(in, charset));
        });
    }
    
    public CSVHeaderBuilder<C> matchColumns(BiPredicate<C, String> match) {
        this.matchColumn = match;
        return this;
    }
    /**
     * Charsets are tried in the iteration order of this collection, and the first one that yields
     * a full header wins.
     */
    public CSVHeaderBuilder<C> charset(Collection<Charset> charsets) {
        this.charSets = charsets;
        return this;
    }
    public CSVHeaderBuilder<C> charset(Charset... charsets) {
        return charset(Arrays.asList(charsets));
    }
    public CSVHeaderBuilder<C> limit(int i) {
        this.lineLimit = i;
        return this;
    }
    
    public CSVHeader<C> build() throws Exception {
        List<String> needCols = Arrays.stream(cols.getEnumConstants())
                                      .map(ColumnName::columnName)
                                      .collect(Collectors.toList());
        // Starts as every column missing, so the first row read always replaces it.
        List<String> bestMissingMatch = needCols;
        // Shared across all charsets and lines, so one multi-column line anywhere avoids the
        // no-separator error.
        int maxColumns = 0;
        String seperator = "?";
        for (Charset charset : charSets) {
            try (CSVReader r = getReader.create(charset)) {
                
                for (int i = 0; i < lineLimit && r.hasNext(); i++) {
                    // The raw cells are kept for logging, while the trimmed and cleaned copy is
                    // what gets matched against column names.
                    List<String> nextLine = Arrays.asList(r.readNext());
                    maxColumns = Math.max(nextLine.size(), maxColumns);
                    List<String> l = nextLine.stream()
                                             .map(String::trim)
                                             .map(Strings::clean)
                                             .collect(Collectors.toList());
                    // The reader's line count after reading this row is stored as the header's
                    // start of data.
                    CSVHeader<C>  headerData = new CSVHeader<>(cols, charset, r.getLine(), matchColumn, l);
                    if (headerData.isValid()) {
                        log.trace("exit {} findHeader() = {}", charset, headerData);
                        return headerData;
                    } else {
                        List<String> missingCols = headerData.getMissing();
                        if (log.isDebugEnabled()) {
                            // Some columns matched, so the separator worked and only names differ;
                            // the next branch covers rows with no match at all where every line so
                            // far had a single cell.
                            if (missingCols.size() < needCols.size()) {
                                log.debug("READ " + charset.name() + ": " + nextLine.stream().collect(Collectors.joining(", ")));
                                log.debug("fileHeader ({}) not found missing {} of {}\n{}", charset.name(), missingCols.size(), needCols.size(), missingCols.stream().collect(Collectors.joining(", ")));
                            } else if (maxColumns <= 1) {
                                // A tab is written as the escaped text so it is visible in the
                                // message; this value is reused by the final exception.
                                seperator = r.getSeparatorChar() == '\t' ? "\\t" : Character.toString(r.getSeparatorChar());
                                log.debug("READ " + charset.name() + ": " + nextLine.stream().collect(Collectors.joining(", ")));
                                log.debug("fileHeader ({}) Expected to find a '{}' seperated file but this file does not look like it has seperators, only {} column was found", charset.name(), seperator, maxColumns);
                            } else {
                                log.debug("READ " + charset.name() + ": " + nextLine.stream().collect(Collectors.joining(", ")));
                                log.debug("fileHeader ({}) not found missing {} of {}", charset.name(), missingCols.size(), needCols.size());
                            }
                        }
                        // Keeps the row missing the fewest columns; for example, with four columns
                        // needed, a row missing one replaces an earlier row missing three, and
                        // ties go to the later row.
                        if (missingCols.size() <= bestMissingMatch.size()) {
                            bestMissingMatch = missingCols;
                        }
                    }
                }
            }
        }
        if (maxColumns <= 1) {
            // seperator is only set inside the debug branch above, so without debug logging this
            // message shows "?".
            throw new UnsupportedFileFormatException("Expected to find a ''{0}'' seperated file but this file does not look like it has seperators as only {1} column was found", seperator, maxColumns);
        } else {
            // Lists at most five of the missing column names.
            throw new UnsupportedFileFormatException("The file is missing columns: {0}", bestMissingMatch.stream().limit(5).collect(Collectors.joining(", ")));
        }
    }
    public static <C extends Enum<C> & ColumnName> BiPredicate<C, String> defaultMatcher() {
        return (t, s) -> Strings.equals(t.columnName(), s);
    }
    public static <C extends Enum<C> & ColumnName> BiPredicate<C, String> caseInsensitiveMatcher() {
        // Same comparison as the default matcher but ignoring case, so "order date" matches Order
        // Date.
        return (t, s) -> Strings.equalsIgnoreCase(t.columnName(), s);
    }
}
