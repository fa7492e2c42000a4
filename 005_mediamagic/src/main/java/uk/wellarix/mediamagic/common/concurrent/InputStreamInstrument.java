/*
 * Wraps an input stream, counts the bytes read or skipped, and after each read that yields data
 * reports progress plus a size, speed and time-to-go message to an IProgress. It throws
 * InterruptedIOException once that progress reports cancellation. The total size comes from the
 * caller, from a URLConnection's content length, or from available(). When the size is unknown or
 * the count falls outside it, progress is reported as indeterminate (-1 of 1). The asReader
 * helpers add this wrapper only when a progress is given, and close() marks the work complete.
 */
package uk.wellarix.mediamagic.common.concurrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.URLConnection;
import java.nio.charset.Charset;

import uk.wellarix.mediamagic.core.data.format.HumanTime;

public class InputStreamInstrument extends FilterInputStream {

    private final IProgress tiSupport;

    /**
     * Running total of bytes consumed, used for both the fraction and the speed.
     */
    private long nread = 0;

    /**
     * Byte count at the last speed report; lastTime below is its timestamp.
     */
    private long lastRead = 0;

    private long lastTime = System.currentTimeMillis();

    /**
     * 0 or less means the size is unknown.
     */
    private long size = 0;

    private String messagePrefix;

    /**
     * Without a progress this returns a plain reader in the default charset, with no
     * instrumenting.
     */
    public static Reader asReader(File in, IProgress ti) throws FileNotFoundException {
        InputStream is = new FileInputStream(in);
        if (ti != null) {
            is = new InputStreamInstrument(is, ti);
        }
        return new InputStreamReader(is);
    }

    /**
     * Open a file as a Reader with character set, reporting progress to
     * {@code ti} when it is not null.
     *
     * @param in
     * @param charset
     * @param ti
     * @return
     * @throws FileNotFoundException
     */
    public static Reader asReader(File in, Charset charset, IProgress ti) throws FileNotFoundException {
        InputStream is = new FileInputStream(in);
        if (ti != null) {
            is = new InputStreamInstrument(is, ti);
        }
        return new InputStreamReader(is, charset);
    }

    /**
     * Instrument a stream, putting {@code messagePrefix} before the progress messages.
     * @param in
     * @param size
     * @param tiSupport
     * @param messagePrefix
     */
    public InputStreamInstrument(InputStream in, long size, IProgress tiSupport, String messagePrefix) {
        super(in);
        this.size = size;
        this.tiSupport = tiSupport;
        this.messagePrefix = messagePrefix;
        // available() only estimates the bytes readable without blocking, so size may stay 0 or
        // fall below the true length.
        if (size <= 0) { // (0 is not helpful)
            try {
                this.size = in.available();
            } catch (IOException ioe) {
                /* This error doesn't matter */
                this.size = 0;
            }
        }
    }

    /**
     * Instrument a stream, taking its size from {@link InputStream#available()}.
     * While the size is unknown the progress is reported as indeterminate.
     * @param in
     * @param tiSupport
     */
    public InputStreamInstrument(InputStream in, IProgress tiSupport) {
        this(in, 0, tiSupport);
    }

    public InputStreamInstrument(InputStream in, long size, IProgress tiSupport) {
        this(in, size, tiSupport, null);
    }

    /**
     * Build from a {@link URLConnection} to get the natural size of the stream.
     * @param con
     * @param tiSupport
     * @throws IOException
     */
    public InputStreamInstrument(URLConnection con, IProgress tiSupport) throws IOException {
        super(con.getInputStream());
        // Content length is -1 when the server does not send one, which doInstrument treats as an
        // unknown size.
        this.size = con.getContentLength();
        this.tiSupport = tiSupport;
    }

    public InputStreamInstrument(InputStream in) {
        this(in, new MTaskInstrumentSupport());
    }

    /**
     * Set the prefix put before progress messages.
     * @param message
     */
    public void setMessagePrefix(String message) {
        this.messagePrefix = message;
    }

    protected void doInstrument() throws IOException {

        // A real fraction is sent only while 0 < nread < size. Before the first byte, or once
        // nread reaches an underestimated size, the progress shows as indeterminate.
        if (0 < nread && nread < size && size != 0) {
            tiSupport.updateProgress(nread, size);
        } else {
            tiSupport.updateProgress(-1, 1);
        }

        long currentTime = System.currentTimeMillis();
        String speed;

        String prefix = messagePrefix == null ? "" : messagePrefix + " ";
        // speed and time to go are reported at most every 250ms
        if (currentTime - lastTime >= 250) {
            // Bytes per second since the last report. For example, 512,000 bytes over 500 ms gives
            // 1,024,000 B/s, which shows as "1,000 KB/s".
            float speedBytes = ((float) (nread - lastRead)) / (currentTime - lastTime) * 1000f;

            if (speedBytes < 1024f) {
                speed = String.format("%,2.0f B/s", speedBytes);
            } else if (speedBytes < 1024 * 1024f) {
                speed = String.format("%,2.0f KB/s", speedBytes / 1024f);
            } else {
                speed = String.format("%,2.2f MB/s", speedBytes / (1024 * 1024f));
            }

            lastTime = currentTime;
            String eta;
            if (size > 0) {
                // Remaining bytes over current speed. For example, 6 MB left at 1 MB/s is 6 s,
                // passed on as 6000 ms.
                final float ttgSeconds = (size - nread) / speedBytes;
                eta = HumanTime.approximately(Math.round(ttgSeconds * 1000));
            } else {
                eta = "";
            }

            lastRead = nread;
            // Below 10 MiB the count shows in whole KB (3,145,728 bytes is "3,072 KB"); above that
            // it shows in MB with two decimals.
            if (nread < 10 * 1024 * 1024) {
                tiSupport.updateMessage2(
                        String.format("%s%,d KB", prefix, nread / 1024)
                                + " @ " + speed
                                + ", time to go " + eta);
            } else {
                tiSupport.updateMessage2(
                        String.format("%s%,2.2f MB", prefix, nread / (1024 * 1024d))
                                + " @ " + speed
                                + ", time to go " + eta);
            }

        } else if (nread <= 0) {
            // Before any bytes arrive, between timed reports, this shows the prefix or "Please
            // wait...".
            tiSupport.updateMessage2(messagePrefix == null ? "Please wait..." : messagePrefix);
        }

        if (tiSupport.isCancelled()) {

            // The cancellation check runs after every instrumented read; the byte count is
            // narrowed to int for bytesTransferred.
            InterruptedIOException exc = new InterruptedIOException("progress");
            exc.bytesTransferred = (int) nread;
            throw exc;
        }
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        nread++;
        // The single-byte read reports on every call, which also applies the time throttle and the
        // cancellation check.
        doInstrument();
        return c;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int nr = in.read(b);
        nread += nr;
        // The array reads report only when bytes actually arrived.
        if (nr > 0) {
            doInstrument();
        }
        return nr;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int nr = in.read(b, off, len);
        nread += nr;
        if (nr > 0) {
            doInstrument();
        }
        return nr;
    }

    @Override
    public long skip(long n) throws IOException {
        long nr = in.skip(n);
        nread += nr;
        if (nr > 0) {
            doInstrument();
        }
        return nr;
    }

    @Override
    public void close() throws IOException {
        in.close();
        // Reports full completion on close, whatever count was reached.
        tiSupport.updateProgress(1L, 1L);
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // Recomputes the position from the remaining bytes: with size 1000 and available() 600,
        // nread becomes 400.
        nread = (size - in.available());
        doInstrument();
    }

    public IProgress getTaskInstrument() {
        return tiSupport;
    }
}
