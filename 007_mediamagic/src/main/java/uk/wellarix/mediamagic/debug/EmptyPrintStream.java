package uk.wellarix.mediamagic.debug;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * A PrintStream that never produces output and never reports an error.
 */
public class EmptyPrintStream extends PrintStream {
    public EmptyPrintStream() {
        // Every byte written here is dropped, so even the overrides that delegate to super still
        // print nothing.
        super(new OutputStream() {
            @Override
            public void write(int b) {
            }
        });
    }

    @Override
    public void println(float value) {
        super.println(value);
    }

    @Override
    public void println(Object obj) {
        super.println(obj);
    }

    @Override
    public void print(char[] values) {
        super.print(values);
    }

    @Override
    public void print(int value) {
    }

    @Override
    public void println(int value) {
    }

    @Override
    public void println(char value) {
    }

    @Override
    public void print(boolean value) {
    }

    @Override
    public void println(boolean value) {
    }

    @Override
    public void print(char value) {
    }

    @Override
    public void println() {
    }

    @Override
    public void print(float value) {
    }

    @Override
    public void println(long value) {
    }

    /**
     * Always false, because setError below is a no-op too.
     */
    @Override
    public boolean checkError() {
        return false;
    }

    @Override
    public void print(Object obj) {
    }

    @Override
    public void print(String text) {
    }

    @Override
    public void print(long value) {
    }

    @Override
    public void println(double value) {
    }

    @Override
    public void println(String text) {
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        return this;
    }

    @Override
    public PrintStream printf(Locale locale, String format, Object... args) {
        return this;
    }

    @Override
    public void print(double value) {
    }

    @Override
    public void println(char[] values) {
    }

    @Override
    protected void setError() {
    }
}
