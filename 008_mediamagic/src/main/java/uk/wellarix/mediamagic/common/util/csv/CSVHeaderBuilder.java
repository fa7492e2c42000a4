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

/**
 * Class to build a CSVHeader.
 * <p>
 * @param <C> The enumeration type for a file line
 */
public class CSVHeaderBuilder<C extends Enum<C> & ColumnName> {

  private static final Logger log = MLogger.log(CSVHeaderBuilder.class);
  /**
   * Supplies a new reader for each charset tried. It is set once, through reader() or one of the
   * file and stream shortcuts.
   */
  private CSVReaderConstructor getReader = null;
  final Class<C> cols;
  private BiPredicate<C, String> matchColumn = defaultMatcher();
  private Collection<Charset> charSets = Collections.singleton(Charset.defaultCharset());
  private int lineLimit = 30;

  CSVHeaderBuilder(Class<C> cols) {
    this.cols = cols;
    matchColumn = (t, s) -> Strings.equals(t.columnName(), s);
  }

  /**
   * The file to read, default charset is the system default if not supplied
   *
   **/
  public CSVHeaderBuilder<C> file(File file) {
    // The file is reopened for every charset build() tries, so each attempt starts again from the
    // first line.
    return reader((charset) -> new CSVReader(new InputStreamReader(new FileInputStream(file), charset)));
  }

  public CSVHeaderBuilder<C> tabSeperatedFile(File file) {
    return reader((c) -> CSVReader.forTabSeperated(new FileReader(file, c)));
  }

  public CSVHeaderBuilder<C> file(File file, char seperator) {
    return reader((c) -> CSVReader.forSeperator(seperator, new FileReader(file, c)));
  }

  /**
   * A method to provide a CSVReader, this must accept a charset
   *
   **/
  public CSVHeaderBuilder<C> reader(CSVReaderConstructor constructor) {
    // Only one source may be set. A second call to file, tabSeperatedFile, inputStream or reader
    // throws.
    if (getReader != null) {
      throw new IllegalStateException("Multiple calls to has already been set");
    }
    getReader = constructor;
    return this;
  }

  /**
   * The inputStream to read, default charset is the system default if not supplied
   */
  public CSVHeaderBuilder<C> inputStream(InputStream in) {
    // Each charset attempt rewinds the stream with reset(), so the stream must support mark/reset
    // and be marked where the data starts. Otherwise reset() throws IOException when a reader is
    // created.
    return reader(charset -> {
      in.reset();
      return new CSVReader(new InputStreamReader(in, charset));
    });
  }

  /**
   * A comparator for the column and the value on the file
   */
  public CSVHeaderBuilder<C> matchColumns(BiPredicate<C, String> match) {
    matchColumn = match;
    return this;
  }

  /**
   * The charset's to test when trying to decode the file, by default only the system default charset is tested
   */
  public CSVHeaderBuilder<C> charset(Collection<Charset> charsets) {
    // The collection is kept as given. Its iteration order decides which charset wins when more
    // than one can decode a header.
    this.charSets = charsets;
    return this;
  }

  /**
   * The charset's to test when trying to decode the file, by default only the system default charset is tested
   */
  public CSVHeaderBuilder<C> charset(Charset... charsets) {
    return charset(Arrays.asList(charsets));
  }

  /**
   * How many lines to search for a CSV header line, the default is 30
   */
  public CSVHeaderBuilder<C> limit(int i) {
    // Counted per charset. Zero or a negative value reads no lines, and build() then throws
    // listing the first five required columns.
    lineLimit = i;
    return this;
  }

  /**
   * Build the CSVHeader for the supplied class.
   * 
   * @throws Exception When a UnsupportedFileFormatException encountered it will contain the name of the columns were
   *         not found as the error message. Before that the exception either is a IOException or the exception thrown
   *         by a custom supplied CSVReaderConstructor
   */
  @SuppressWarnings("resource")
  public CSVHeader<C> build() throws Exception {

    // Tries each charset in turn, reading up to lineLimit lines with each, and returns the first
    // line whose cleaned cells form a valid header. If none is valid, the exception names up to
    // five columns from the attempt that missed fewest.
    List<String> needCols = Arrays.stream(cols.getEnumConstants()).map(e -> e.columnName()).collect(Collectors.toList());
    List<String> bestMissingMatch = needCols;
    /* Expect the first lineLimit lines to contain the file header */
    for (Charset charset : charSets) {
      // A new reader for each charset, closed before the next is tried. If no source was set,
      // getReader is null and this throws NullPointerException.
      try (CSVReader r = getReader.create(charset)) {

        for (int i = 0; i < lineLimit; i++) {
          List<String> nextLine = Arrays.asList(r.readNext());
          // Cells are trimmed and passed through Strings.clean before matching, so padding around
          // header names does not stop a match.
          List<String> l = nextLine.stream().map(String::trim).map(Strings::clean).collect(Collectors.toList());
          CSVHeader<C> headerData = new CSVHeader<>(this.cols, charset, r.getLine(), matchColumn, l);
          if (headerData.isValid()) {
            log.trace("exit {} findHeader() = {}", charset, headerData);
            return headerData;
          }
          List<String> missingCols = headerData.getMissing();
          if (log.isDebugEnabled()) {
            // Lines that match at least one column are logged at debug with the missing names.
            // Lines that match none only get a count, and their content is logged at trace.
            if (missingCols.size() < needCols.size()) {
              log.debug("READ " + charset.name() + ": " + nextLine.stream().collect(Collectors.joining(", ")));
              log.debug(
                  "fileHeader ({}) not found missing {} of {}\n{}", charset.name(), missingCols.size(), needCols.size(),
                  missingCols.stream().collect(Collectors.joining(", ")));
            } else {
              log.trace("READ " + charset.name() + ": " + nextLine.stream().collect(Collectors.joining(", ")));
              log.debug("fileHeader ({}) not found missing {} of {}", charset.name(), missingCols.size(), needCols.size());
            }
          }
          if (missingCols.size() <= bestMissingMatch.size()) {
            bestMissingMatch = missingCols;
          }
        }

      }
    }
    throw new UnsupportedFileFormatException(
        "The file is missing columns: " + bestMissingMatch.stream().limit(5).collect(Collectors.joining(", ")));
  }

  /**
   * Compares columnName() with the cell through Strings.equals. caseInsensitiveMatcher uses
   * Strings.equalsIgnoreCase instead.
   */
  public static <C extends Enum<C> & ColumnName> BiPredicate<C, String> defaultMatcher() {
    return (t, s) -> Strings.equals(t.columnName(), s);
  }

  public static <C extends Enum<C> & ColumnName> BiPredicate<C, String> caseInsensitiveMatcher() {
    return (t, s) -> Strings.equalsIgnoreCase(t.columnName(), s);
  }

  /**
   * Called once per charset tried, so each call must return a reader positioned at the start of
   * the data.
   */
  @FunctionalInterface
  public interface CSVReaderConstructor {
    /**
     * Create a CSVReader
     *
     * @throws IOException
     **/
    public CSVReader create(Charset charset) throws IOException;
  }
}
