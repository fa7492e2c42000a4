/*
 * Redirects text written through a PrintStream into an SLF4J logger. Bytes collect in an in-memory
 * buffer, and each flush turns the buffered text into one log message at a fixed level, then
 * empties the buffer. The auto-flushing PrintStream returned by getPrintStream makes println calls
 * trigger that flush, so a line normally becomes one message. MLogger.removeConsoleLogger installs
 * it as System.out.
 */
package uk.wellarix.mediamagic.core.debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.event.Level;

import uk.wellarix.mediamagic.core.utils.Strings;

public class LoggingOutputStream{

    private Logger log;
    private java.io.PrintStream originalStream;
    private Level logLevel;
    /**
     * Must be initialised before bufferPrintStream, which receives it in its constructor; swapping
     * the two field declarations would hand the PrintStream a null stream.
     */
    private Std buffer = new Std();
    
    private PrintStream bufferPrintStream = new PrintStream(buffer,true){

        @Override
        public void flush() {
            log.error("** FLUSHING ");
            super.flush();
        }

    };


	LoggingOutputStream(PrintStream realPrintStream, java.util.logging.Level pLogLevel){
            this(realPrintStream, convertLevel(pLogLevel));
	}

	LoggingOutputStream(PrintStream realPrintStream, Level pLogLevel){
        this.originalStream=realPrintStream;
        logLevel=pLogLevel;
        // The logger is named STDERR only for ERROR; every other level logs under STDOUT.
        log = MLogger.log(Level.ERROR.equals(pLogLevel)?"STDERR":"STDOUT");
	}
        
        /**
         * Matches by identity against the standard constants. FINE and FINER both become DEBUG,
         * while CONFIG, ALL, OFF or any other level become ERROR. For example, SEVERE, as passed
         * by MLogger.removeConsoleLogger, gives ERROR and therefore the STDERR logger.
         */
        private static Level convertLevel(java.util.logging.Level level){
            if(level==java.util.logging.Level.FINEST){
                return Level.TRACE;
            }
            if(level==java.util.logging.Level.FINER){
                return Level.DEBUG;
            }
            if(level==java.util.logging.Level.FINE){
                return Level.DEBUG;
            }
            if(level==java.util.logging.Level.INFO){
                return Level.INFO;
            }
            if(level==java.util.logging.Level.WARNING){
                return Level.WARN;
            }
            if(level==java.util.logging.Level.SEVERE){
                return Level.ERROR;
            }
            // Default...
            return Level.ERROR;
        }

    public PrintStream getPrintStream(){
        return bufferPrintStream;
    }

    @SuppressWarnings("PublicInnerClass")
    private class Std extends ByteArrayOutputStream{

            /**
             * Reached from PrintStream.flush. Here buffer is this same object, so it reads its own
             * bytes, decoded with the platform charset, and then resets so the next message starts
             * empty.
             */
            @Override
            public void flush() throws IOException{
                super.flush();
                String message = buffer.toString();
                    out(message);
                    buffer.reset();
            }

            /**
             * Send the given message to the logger, skipping blank messages
             */
            private void out(String message){
                // Whitespace-only text is not logged, though flush still resets the buffer
                // afterwards.
                if(!Strings.isBlank(message)){
                        log.atLevel(logLevel).log(message);
                }
            }
    }
}
