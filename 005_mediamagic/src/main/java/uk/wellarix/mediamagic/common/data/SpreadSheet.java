/*
 * Keeps a sparse grid of cells, keyed by column letters and a 1-based row, where each cell holds
 * either a plain value or a formula over other cells' numbers. Setting a cell marks every formula
 * cell that depends on it, directly or through other cells, as stale. Reading a cell through get
 * recalculates a stale formula, and that recalculation reads its own references through get, so
 * chains of formulas are evaluated on demand. A formula's references are replaced by their numeric
 * values and the text is passed to Calculator; a missing reference or an error cell gives the
 * value "#REF" or "#ERR". A grid can be loaded from CSV text and written to a CSV file, a CSV
 * string or a one-sheet ODS file, with column names of one or two letters.
 */
package uk.wellarix.mediamagic.common.data;

import com.github.miachm.sods.Range;
import com.github.miachm.sods.Sheet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.common.concurrent.IProgress;
import uk.wellarix.mediamagic.common.util.CSVReader;
import uk.wellarix.mediamagic.common.util.CSVWriter;
import uk.wellarix.mediamagic.common.util.Calculator;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Regexp;
import uk.wellarix.mediamagic.core.utils.Strings;

public class SpreadSheet {
    public static final Logger log = MLogger.log(SpreadSheet.class);

    /**
     * Orders column names by length, then alphabetically, so "Z" comes before "AA" as in
     * spreadsheet order.
     */
    public static Comparator<String> COLUMN_STRING_COMPARATOR = Comparator
            .<String>comparingInt(c -> c.length())
            .thenComparing(c -> c);

    /**
     * Applies the same length-then-alphabetical order to a reference's column; nextColumn() uses
     * it to find the rightmost used column.
     */
    public static Comparator<CellRef> COLUMN_COMPARATOR = Comparator
            .<CellRef>comparingInt(c -> c.getColumn().length())
            .thenComparing(CellRef::getColumn);

    public static Comparator<CellRef> ROW_COMPARATOR = Comparator
            .<CellRef>comparingInt(CellRef::getRow);

    /**
     * Only cells that have been set have entries, so get returns null for any other reference.
     */
    Map<CellRef, Cell> data = Collections.synchronizedMap(new HashMap<>());

    /**
     * Replaces any cell already at ref, then marks the formulas that reference ref as stale so
     * they recompute on their next read; the new cell itself is not marked by this call.
     */
    public CellRef set(CellRef ref, Cell value) {
        data.put(ref, value);
        invalidated(ref);
        return ref;
    }

    /**
     * The cell is stored first by setValue and then fetched back, so it is a formula cell that was
     * just evaluated.
     */
    public CellRef setReadonlyValue(String column, int row, Object value) {
        CellRef cellRef = setValue(column, row, value);
        Cell cell = get(cellRef);
        cell.setEditable(false);
        return cellRef;
    }

    /**
     * A string starting with "=" becomes a formula; any other value, including null or a number,
     * is stored as it is.
     */
    public CellRef setValue(String column, int row, Object value) {
        Cell cell = new Cell();
        if (value instanceof String && Strings.startsWith((String) value, "=")) {
            log.trace("Setting string to value {}x{} = {} ", column, row, value);
            cell.setFormula(Strings.right((String) value, -1));
            // Evaluated before the cell is put in the map, so a reference to this cell's own
            // position reads the cell it is replacing, or gives "#REF" if there is none.
            cell.recalculate(this);
            log.trace("Setting final value {}x{} = {} ", column, row, cell.getValue());
        } else {
            log.trace("Setting non string to value {}x{} = {} ", column, row, value);
            cell.setValue(value);
        }

        return set(new CellRef(column, row), cell);
    }

    /**
     * Parses text such as "b12" with CellRef.of, which throws IllegalArgumentException if the text
     * is not a reference.
     */
    public Cell get(String ref) {
        return get(CellRef.of(ref));
    }

    public Cell get(String column, int row) {
        return get(new CellRef(column, row));
    }

    /**
     * Returns null for an unset reference; a stale formula is recomputed before it is returned, so
     * callers see a current value.
     */
    public Cell get(CellRef ref) {
        Cell cell = data.get(ref);
        if (cell != null && cell.isInvalidated()) {
            cell.recalculate(this);
        }
        return cell;
    }

    /**
     * Returns the column after the rightmost used one: with columns A and C in use it gives "D",
     * and an empty sheet gives "A"; it throws when "ZZ" is in use.
     */
    public String nextColumn() {
        return data
                .keySet()
                .stream()
                .max(COLUMN_COMPARATOR)
                .map(CellRef::getColumn)
                .map(SpreadSheet::nextColumn)
                .orElse("A");
    }

    /**
     * Gaps count as rows: if rows 1 and 5 are used this returns 6, and an empty sheet returns 1.
     */
    public int nextRow() {
        return getRowCount() + 1;
    }

    /**
     * Lists the used column names once each, in spreadsheet order; unused columns between them are
     * left out.
     */
    public String[] getColumns() {
        return data
                .keySet()
                .stream()
                .map(CellRef::getColumn)
                .distinct()
                .sorted(COLUMN_STRING_COMPARATOR)
                .toArray(String[]::new);
    }

    /**
     * Uses the index of the next column minus one: a rightmost column of "C" gives "D", so 4 - 1 =
     * 3; an empty sheet gives "A", so 0.
     */
    public int getColumnCount() {
        return CellRef.getColumnIndex(this.nextColumn()) - 1;
    }

    public int getRowCount() {
        return data
                .keySet()
                .stream()
                .mapToInt(CellRef::getRow)
                .max()
                .orElse(0);
    }

    /**
     * Writes rows 1 to getRowCount() to a temporary file, one array per row sized to
     * getColumnCount(), so an unset cell leaves a null slot. When eval is false a formula cell is
     * written as "=" plus its formula, and a null value is written as the text "null".
     */
    public File writeToCSV(String filename, boolean eval) throws Exception {
        File file = Files.createTempFile(filename, ".csv");
        try (CSVWriter w = new CSVWriter(new FileWriter(file))) {

            int rows = getRowCount();
            int columns = getColumnCount();
            for (int row = 1; row <= rows; row++) {
                int rowFinal = row;
                String line[] = new String[columns];
                // Every key is scanned once per row, and get may recalculate a formula cell before
                // its value is read.
                data.keySet().stream().filter(c -> c.getRow() == rowFinal).forEach(c -> {
                    Cell cell = get(c);
                    // Turns column letters into a 0-based slot, e.g. "B" gives index 2 and so slot
                    // 1.
                    int columnIndex = CellRef.getColumnIndex(c.getColumn()) - 1;
                    if (cell.getFormula().isEmpty() || eval) {
                        line[columnIndex] = Objects.toString(cell.getValue());
                    } else {
                        line[columnIndex] = "=" + cell.getFormula();
                    }
                });
                w.writeNext(line);
            }
            w.flush();
            return file;
        }
    }

    /**
     * Builds one sheet named "A", sized to the used rows and columns, copies every cell into it
     * and saves it to a temporary .ods file. The progress reporter receives done() in the finally
     * block, including when writing throws.
     */
    public File writeToODS(String filename, IProgress p) throws IOException {
        File file = Files.createTempFile(filename, ".ods");

        p.updateMessage("Opening File");
        try {
            Sheet sheet = new Sheet("A", getRowCount(), getColumnCount());
            p.updateMessage("Writing data, Please wait...");
            for (java.util.Map.Entry<CellRef, Cell> e : data.entrySet()) {
                int row = e.getKey().getRow();
                int col = CellRef.getColumnIndex(e.getKey().getColumn());
                // cell references are 1-based, the sheet ranges are 0-based
                Range r = sheet.getRange(row - 1, col - 1);
                Cell cell = e.getValue();
                // Reads the map entry directly instead of calling get, so nothing is recalculated;
                // a formula cell is exported as formula text, not as its value.
                if (cell.getFormula().isEmpty()) {
                    r.setValue(cell.getValue());
                } else {
                    r.setFormula(Strings.removeStarting(cell.getFormula(), "="));
                }
            }
            com.github.miachm.sods.SpreadSheet spread = new com.github.miachm.sods.SpreadSheet();
            spread.appendSheet(sheet);
            spread.save(file);
            return file;
        } finally {
            p.updateMessage("Closing file");
            p.done();
        }
    }

    /**
     * Uses the same row and column layout as writeToCSV, but writes to a string and turns a null
     * value into an empty string.
     */
    public String toCSV(boolean eval) throws Exception {
        StringWriter out = new StringWriter();
        try (CSVWriter w = new CSVWriter(out)) {

            int rows = getRowCount();
            int columns = getColumnCount();
            for (int row = 1; row <= rows; row++) {
                int rowFinal = row;
                String line[] = new String[columns];
                data.keySet().stream().filter(c -> c.getRow() == rowFinal).forEach(c -> {
                    Cell cell = get(c);
                    int columnIndex = CellRef.getColumnIndex(c.getColumn()) - 1;
                    if (cell.getFormula().isEmpty() || eval) {
                        line[columnIndex] = cell.getValue() == null ? "" : Objects.toString(cell.getValue());
                    } else {
                        line[columnIndex] = "=" + cell.getFormula();
                    }
                });
                w.writeNext(line);
            }
            w.flush();
            return out.toString();
        }
    }

    /**
     * Each CSV line becomes the next row, with fields placed in columns A, B and so on. A field
     * that parses as a BigDecimal is stored as a number and any other field as a string; every
     * cell is made read-only.
     */
    public static final SpreadSheet fromCSV(String csv) throws IOException {
        SpreadSheet ss = new SpreadSheet();
        try (CSVReader reader = new CSVReader(new StringReader(csv))) {
            while (reader.hasNext()) {
                String[] line = reader.readNext();
                // A line with no fields adds no cells, so the following line reuses the same row
                // number.
                int r = ss.nextRow();
                for (int c = 0; c < line.length; c++) {
                    try {
                        // "12.5" becomes a number, while "abc" throws NumberFormatException and is
                        // kept as text.
                        BigDecimal number = new BigDecimal(line[c]);
                        ss.setReadonlyValue(numberToColumn(c), r, number);
                    } catch (NumberFormatException e) {
                        ss.setReadonlyValue(numberToColumn(c), r, line[c]);
                    }
                }
            }
        }
        // Fields starting with "=" were evaluated while later cells were still missing, so every
        // formula is marked stale here and recomputed with all the data on its next get.
        ss.invalidated();
        return ss;
    }

    /**
     * Maps a 0-based index to letters, with high = i / 26 and low = i % 26: 0 gives "A", 25 gives
     * "Z", 26 gives "AA", and 676 gives "ZA"; any value above 676 is rejected.
     */
    public static final String numberToColumn(int i) {
        if (i < 0)
            throw new IllegalArgumentException("Column index must be greater than equal to zero");
        if (i > 676)
            throw new IllegalArgumentException("You have reached the column limit of this library");
        int low = i % 26;
        int high = i / 26;

        if (high > 0) {
            return Character.toString((char) ('A' + (high - 1)))
                    + Character.toString((char) ('A' + low));
        } else {
            return Character.toString((char) ('A' + low));
        }
    }

    /**
     * The input is upper-cased first. "C" gives "D", "Z" gives "AA", "BA" gives "BB" and "BZ"
     * gives "CA"; "ZZ" is rejected.
     */
    public static final String nextColumn(String column) {
        Strings.requrireNonEmpty(column);
        column = column.toUpperCase();
        if (column.equals("ZZ"))
            throw new IllegalArgumentException("You have reached the column limit of this library");
        char c = column.charAt(column.length() - 1);
        if (column.length() == 1) {
            if (c == 'Z')
                return "AA";
            return Character.toString((char) (c + 1));
        }
        // At this point column is always 2 characters long ie AB
        if (c == 'Z') // BZ -> CA
            return Character.toString((char) (column.charAt(0) + 1)) + "A";
        else // BA -> BB
            return Strings.left(column, -1) + Character.toString((char) (c + 1));
    }

    /**
     * Finds each cell whose formula references the exact text of ref, such as "B3", marks it stale
     * and repeats from that cell so that formulas built on it follow. A cell that is already stale
     * is skipped, and this ends the recursion when references form a loop.
     */
    public void invalidated(CellRef ref) {
        String r = ref.toString();
        data.entrySet().stream().filter(c -> c.getValue().isDependantOn(r)).forEach(c -> {
            if (!c.getValue().isInvalidated()) {
                c.getValue().invalidate();
                invalidated(c.getKey());
            }
        });
    }

    /**
     * Marks every formula cell stale without following references; plain values are left as they
     * are because invalidate ignores them.
     */
    public void invalidated() {
        data.entrySet().stream().forEach(c -> {
            if (!c.getValue().isInvalidated()) {
                c.getValue().invalidate();
            }
        });
    }

    /**
     * Extracts references such as "A1" or "BC12" and sorts them longest first, so recalculate
     * replaces "A10" before "A1" and does not turn "A10" into A1's value followed by "0". Only
     * upper-case letters followed by a row without a leading zero match; null or empty text gives
     * an empty array.
     */
    public static String[] cellReferences(String formula) {
        if (formula == null || formula.isEmpty())
            return new String[] {};
        String[][] m = Regexp.matchAll("([A-Z]+[1-9][0-9]*)", formula);
        if (m == null)
            return null;
        return Arrays
                .stream(m)
                .map(s -> s[1])
                .sorted(Comparator.<String>comparingInt(String::length).reversed())
                .toArray(String[]::new);
    }

    /**
     * Only a cell with a formula can be stale: setFormula sets the flag, invalidate ignores cells
     * without a formula, and setValue clears the flag.
     */
    public static class Cell {
        private Object value;
        private boolean invalidated = false;
        private boolean editable = true;
        private String formula = "";
        private String[] dependancies;

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public boolean isEditable() {
            return editable;
        }

        public boolean isInvalidated() {
            return invalidated;
        }

        public void invalidate() {
            if (Strings.isNotEmpty(formula))
                invalidated = true;
        }

        public boolean isDependantOn(String r) {
            if (dependancies == null)
                return false;
            return Strings.equalsAny(r, dependancies);
        }

        public Object getValue() {
            return value;
        }

        /**
         * Any string value starting with "#" counts as an error, whether setError stored it or it
         * was entered as text.
         */
        public boolean isError() {
            return value instanceof String && Strings.startsWith((String) value, "#");
        }

        public void setError(String error) {
            setValue("#" + error);
        }

        protected void setValue(Object value) {
            this.value = value;
            this.invalidated = false;
        }

        public String getFormula() {
            return formula;
        }

        /**
         * Clears the old value, records the formula's references for isDependantOn and marks the
         * cell stale, so the value is computed on the next recalculate.
         */
        protected void setFormula(String formula) {
            this.value = null;
            this.formula = formula;
            this.dependancies = SpreadSheet.cellReferences(formula);
            this.invalidated = true;
        }

        /**
         * Does nothing unless the cell has a formula and is stale. Otherwise each reference is
         * read through ss.get, which recalculates it first, and numeric values are substituted
         * into the formula text; values that are not numbers are left as reference text. For
         * example "A1+A10" with A1=2 and A10=5 becomes "A1+5", then "2+5", and Calculator gives 7.
         */
        public void recalculate(SpreadSheet ss) {
            if (Strings.isBlank(formula))
                return;
            if (!this.isInvalidated())
                return;

            String[] deps = dependancies;

            String eq = formula;

            try {
                for (String r : deps) {
                    Cell c = ss.get(r);
                    if (c == null) {
                        setError("REF");
                        return;
                    }
                    if (c.isError()) {
                        log.trace("Error in cell {}", r);
                        setError("ERR");
                        return;
                    }
                    // toPlainString avoids exponent text, so a value of 1E+3 is substituted as
                    // "1000".
                    if (c.getValue() instanceof BigDecimal)
                        eq = eq.replace(r, ((BigDecimal) c.getValue()).toPlainString());
                    else if (c.getValue() instanceof Number)
                        eq = eq.replace(r, Objects.toString(c.getValue()));

                }

                BigDecimal calcValue = Calculator.calculate(eq);
                log.trace("Calculated value {}", calcValue);
                setValue(calcValue);
            } catch (Throwable e) {
                if (log.isTraceEnabled()) {
                    log.trace("While evaluating", e);
                    log.trace("While evaluating formulea\n" +
                            formula + "\n" +
                            eq + "\n" +
                            Arrays.stream(deps).map(r -> {
                                Cell c = ss.get(r);
                                return r + " => " + (c == null ? "#REF" : c.getValue());
                            }).collect(Collectors.joining("\n")));
                }
                setError("ERR");
            }
        }

        /**
         * The cell gets its new value on the next get or recalculate.
         */
        public void formula(String formula, Cell... cells) {
            setFormula(formula);
        }
    }

    /**
     * Key type: the column is upper-cased on construction and equals and hashCode compare column
     * and row, so "b3" and "B3" are the same key.
     */
    public static class CellRef {
        final String column;
        final int row;

        public CellRef(String column, int row) {
            Objects.requireNonNull(column);
            this.column = column.toUpperCase();
            this.row = row;
        }

        public String getColumn() {
            return this.column;
        }

        /**
         * 65 is the code of 'A', so 'A' gives 1 and 'Z' gives 26.
         */
        private static int toInt(char c) {
            return Character.toUpperCase(c) - 65 + 1;
        }

        /**
         * Gives a 1-based index: "A" gives 1, "Z" gives 26, "AA" gives 1*26+1 = 27 and "BA" gives
         * 53; only the first two letters of a longer name are read.
         */
        public static int getColumnIndex(String column) {
            if (column.length() == 1) {
                return toInt(column.charAt(0));
            } else {
                // length == 2
                return toInt(column.charAt(0)) * 26 + toInt(column.charAt(1));
            }
        }

        public int getRow() {
            return this.row;
        }

        /**
         * Upper-cases the text, then splits letters from a row with no leading zero: "b12" gives
         * column "B" and row 12, while "A0" is rejected.
         */
        public static CellRef of(String ref) {
            String match[] = Regexp.match("([A-Z]+)([1-9][0-9]*)", ref.toUpperCase());
            if (match == null) {
                throw new IllegalArgumentException("Illegal cell reference " + ref);
            }
            return new CellRef(match[1], Integer.parseInt(match[2]));
        }

        /**
         * Gives "B12" for column "B" and row 12, the same form cellReferences extracts, which lets
         * isDependantOn match a changed cell.
         */
        @Override
        public String toString() {
            return column + row;
        }

        public static String toString(String col, int row) {
            return of(col, row);
        }

        /**
         * Joins column and row as given, without the upper-casing the constructor applies.
         */
        public static String of(String col, int row) {
            return col + row;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.column == null) ? 0 : this.column.hashCode());
            result = prime * result + this.row;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CellRef other = (CellRef) obj;
            if (this.column == null) {
                if (other.column != null)
                    return false;
            } else if (!this.column.equals(other.column))
                return false;
            if (this.row != other.row)
                return false;
            return true;
        }
    }
}
