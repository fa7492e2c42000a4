/*
 * Turns rows of strings into CSV text and hands each finished line to the wrapped Writer. The
 * separator and quote characters come from CSVReader's defaults, so the two classes agree on the
 * format. Each writeNext call builds the whole line in memory and then writes it once. close
 * flushes the Writer before closing it.
 */
package uk.wellarix.mediamagic.common.util;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.Writer;

/**
 * A very simple CSV writer, the partner of {@link CSVReader}: every value is quoted, quotes inside are doubled, and
 * a null value is written as an empty field.
 */
public class CSVWriter implements Closeable, Flushable {

    private final Writer writer;
    private final char separatorChar = CSVReader.DEFAULT_SEPARATOR;
    private final char quoteChar = CSVReader.DEFAULT_QUOTE_CHARACTER;
    private static final String LINE_END = "\n";

    public CSVWriter(Writer writer) {
        this.writer = writer;
    }

    /**
     * Writes one line.
     */
    public void writeNext(String[] values) throws IOException {
        // A null row writes nothing, not even an empty line.
        if (values == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separatorChar);
            }
            String value = values[i];
            // The separator for this field was already added, so a null value still keeps the
            // field count. For example, [null, "a"] gives the separator followed by the quoted a.
            if (value == null) {
                continue;
            }
            sb.append(quoteChar);
            for (int j = 0; j < value.length(); j++) {
                char c = value.charAt(j);
                // A quote character inside a value is written twice, so it cannot end the field
                // early.
                if (c == quoteChar) {
                    sb.append(quoteChar);
                }
                sb.append(c);
            }
            sb.append(quoteChar);
        }
        sb.append(LINE_END);
        writer.write(sb.toString());
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.flush();
        writer.close();
    }
}
