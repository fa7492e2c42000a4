/*
 * Parses and evaluates the expression in one pass by recursive descent. sum handles + and -,
 * product handles * and /, and factor handles signs, brackets and numbers. Each method calls the
 * next for its operands, which is what makes * and / bind tighter than + and -. All three share
 * the cursor pos over the expression. calculate then checks that the whole text was used.
 */
package uk.wellarix.mediamagic.common.util;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Evaluates an arithmetic expression such as "(1.5 + 2) * -3 / 4" with BigDecimal: + - * /, unary signs and
 * brackets, with the usual precedence.
 */
public class Calculator {

    private final String expression;
    private int pos = 0;

    private Calculator(String expression) {
        this.expression = expression;
    }

    /**
     * @throws IllegalArgumentException if the expression is malformed
     * @throws ArithmeticException on a division by zero
     */
    public static BigDecimal calculate(String expression) {
        Calculator c = new Calculator(expression);
        BigDecimal result = c.sum();
        c.skipSpaces();
        // Parsing stops at the first character no rule can use, so leftover text such as the ')'
        // in "1)" is reported here.
        if (c.pos < expression.length()) {
            throw new IllegalArgumentException("Unexpected '" + expression.charAt(c.pos) + "' at " + c.pos + " in " + expression);
        }
        return result;
    }

    private void skipSpaces() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) {
            pos++;
        }
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < expression.length() && expression.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private BigDecimal sum() {
        BigDecimal value = product();
        // The loop folds operators from left to right, so "5-2-1" is (5-2)-1 = 2.
        while (true) {
            if (take('+')) {
                value = value.add(product());
            } else if (take('-')) {
                value = value.subtract(product());
            } else {
                return value;
            }
        }
    }

    private BigDecimal product() {
        BigDecimal value = factor();
        while (true) {
            if (take('*')) {
                value = value.multiply(factor());
            } else if (take('/')) {
                // Without a MathContext, BigDecimal.divide throws for a non-terminating quotient
                // such as 1/3. DECIMAL128 rounds the result to 34 digits instead.
                value = value.divide(factor(), MathContext.DECIMAL128);
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        // Signs recurse, so "--2" is 2. A unary sign binds only to its factor, so "-2*3" is
        // (-2)*3.
        if (take('+')) {
            return factor();
        }
        if (take('-')) {
            return factor().negate();
        }
        if (take('(')) {
            BigDecimal value = sum();
            if (!take(')')) {
                throw new IllegalArgumentException("Missing ')' at " + pos + " in " + expression);
            }
            return value;
        }
        skipSpaces();
        int start = pos;
        // Only digits and dots are collected here. A malformed number such as "1.2.3" makes the
        // BigDecimal constructor throw NumberFormatException, which is an
        // IllegalArgumentException.
        while (pos < expression.length() && (Character.isDigit(expression.charAt(pos)) || expression.charAt(pos) == '.')) {
            pos++;
        }
        if (start == pos) {
            throw new IllegalArgumentException("Number expected at " + pos + " in " + expression);
        }
        return new BigDecimal(expression.substring(start, pos));
    }
}
