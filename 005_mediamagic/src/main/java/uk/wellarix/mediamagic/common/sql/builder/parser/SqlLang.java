/*
 * Splits a column expression of the form "expr AS alias" at its first " AS ", which is matched
 * case-sensitively and only with spaces on both sides.
 */
package uk.wellarix.mediamagic.common.sql.builder.parser;

public class SqlLang {

    public static Column column(String column) {
        return new Column(column);
    }

    public record Column(String column) {

        public String calculation() {
            int asIndex = column.indexOf(" AS ");
            // The index must be above zero, so text that starts with " AS " counts as having no
            // alias; for example "a+b AS total" gives "a+b".
            if (asIndex > 0) {
                return column.substring(0, asIndex);
            }
            return column;
        }

        public String as() {
            int asIndex = column.indexOf(" AS ");
            if (asIndex > 0) {
                return column.substring(asIndex + 4);
            }
            // With no alias, the whole column text serves as its name.
            return column;
        }
    }
}
