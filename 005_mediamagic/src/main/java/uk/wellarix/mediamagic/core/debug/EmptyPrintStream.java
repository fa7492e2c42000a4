/*
 * Silences standard output with a PrintStream whose underlying OutputStream drops every byte. Most
 * print, println and printf overrides return at once, so their values are never even converted to
 * text.
 */
package uk.wellarix.mediamagic.core.debug;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

/**
 * Used to mute/silence STD Output when we no longer need it
 */
public class EmptyPrintStream extends PrintStream{
    /**
     * The anonymous OutputStream ignores each byte, and OutputStream's bulk write methods funnel
     * into write(int) by default, so array writes are discarded too.
     */
    public EmptyPrintStream() {
        // Discards everything written to it
        super(new OutputStream(){
            @Override
            public void write(int b) {
            }
        });
    }

    /**
     * Unlike the empty overrides, this and the next two pass to PrintStream, which still formats
     * the value but writes it into the discarding stream, so nothing appears.
     */
    @Override
    public void println(float f) {
        super.println(f);
    }

    @Override
    public void println(Object x) {
        super.println(x);
    }

    @Override
    public void print(char[] s) {
        super.print(s);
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
     * Always false, because setError is emptied below and the discarding stream never throws.
     */
    @Override
    public boolean checkError() {
        return false;
    }

    @Override
    public void print(Object obj) {

    }

    @Override
    public void print(String str) {

    }

    @Override
    public void print(long value) {

    }

    @Override
    public void println(double value) {

    }

    @Override
    public void println(String str) {

    }

    /**
     * Returns this stream so chained calls keep working, but the format and arguments are never
     * processed.
     */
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
    public void println(char[] x) {
    }

    @Override
    protected void setError() {
    }
    
}
