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

/**
 * An instrumenting {@link FilterInputStream}
 *
 */
public class InputStreamInstrument extends FilterInputStream {

	private final IProgress tiSupport;

	private int nread = 0;
	private int lastRead = 0;
	private long lastTime = System.currentTimeMillis();
	private int size = 0;
	private String messagePrefix;

	/**
	 * Wrap a {@link File} in an instrumenting {@link InputStream}, returning the {@link Reader} which the input streams decode to
	 *
	 * @param file
	 * @param p
	 * @return
	 * @throws FileNotFoundException
	 */
	public static Reader asReader(File file, IProgress p) throws FileNotFoundException {
		return new InputStreamReader(new InputStreamInstrument(new FileInputStream(file), p));
	}


	/**
	 * Wrap a {@link File} in an instrumenting {@link InputStream}, returning the {@link Reader} which the input streams decode to
	 *
	 * @param file
	 * @param charset
	 * @param p
	 * @return
	 * @throws FileNotFoundException
	 */
	public static Reader asReader(File file, Charset charset, IProgress p) throws FileNotFoundException {
		return new InputStreamReader(new InputStreamInstrument(new FileInputStream(file), p), charset);
	}


	/**
	 *
	 * @param in {@link InputStream} to wrap
	 * @param size The expected size in bytes of the input stream so we can report percentage completion
	 * @param ti {@link IProgress} implementation
	 */
	public InputStreamInstrument(InputStream in, int size, IProgress ti, String prefix) {
		super(in);
		this.size = size;
		tiSupport = ti;
		messagePrefix = prefix;

		// An unknown size falls back to available() at construction, which may be less than the
		// whole stream. A size of 0 leaves progress indeterminate.
		if ( size <= 0 ) {
			try {
				this.size = in.available();

			} catch (IOException ioe) {
				this.size = 0;
			}
		}

	}

	public InputStreamInstrument(InputStream in, IProgress ti) {
		this(in, 0, ti);

	}
	/**
	 *
	 * @param in {@link InputStream} to wrap
	 * @param size The expected size in bytes of the input stream so we can report percentage completion
	 * @param ti {@link IProgress} implementation
	 */
	public InputStreamInstrument(InputStream in, int size, IProgress ti) {
		this(in, size, ti, null);
	}

	/**
	 * getContentLength() returns -1 when the length is unknown, so progress stays indeterminate,
	 * and no message prefix is set.
	 */
	public InputStreamInstrument(URLConnection con, IProgress ti) throws IOException {
		super(con.getInputStream());
		size = con.getContentLength();
		tiSupport = ti;
	}

	/**
	 * Construct an instrumented {@link InputStream}. The size of the stream is obtained from {@link InputStream#available()} at the time of construction.
	 * A default {@link IProgress} implementation is created
	 *
	 * @param in
	 */
	public InputStreamInstrument(InputStream in) {
		this(in, new MTaskInstrumentSupport());
	}

	public void setMessagePrefix(String message) {
		messagePrefix = message;
	}

	protected void doInstrument() throws IOException {
		// A fraction is reported only while strictly inside 0..size, e.g. 512 of 2048 gives
		// updateProgress(512, 2048). Otherwise -1 of 1 is sent to mean indeterminate.
		if ( 0 < nread && nread < size && size != 0 ) {
			// we can instrument this read
			tiSupport.updateProgress(nread, size);
		} else {
			// nread <= 0 || size <= 0 || nread >= size
			// indeterminate
			tiSupport.updateProgress(-1, 1);
		}


		// update the message if the time had passed a certain threshold
		final long currentTime = System.currentTimeMillis();
		String prefix = (messagePrefix == null ? "" : messagePrefix + " ");

		// Messages are throttled to one per 250 ms. For example, 100,000 bytes in 250 ms is
		// 400,000 B/s, shown as "391 KB/s".
		if (currentTime - lastTime >= 250) {
			// get the read speed in bytes/second
			final float s = (nread - lastRead) / (float)(currentTime - lastTime) * 1000;
			String speed;
			if (s < 1024) {
				speed = String.format("%,2.0f B/s", s);

			} else if (s < 1024 * 1024) {
				speed = String.format("%,2.0f KB/s", s / 1024);

			} else {
				speed = String.format("%,2.2f MB/s", s / (1024 * 1024));

			}

			// remember our current situtation
			lastTime = currentTime;
			lastRead = nread;

			// Below 10 MB the count is shown in whole KB, e.g. 5,242,880 bytes gives "5,120 KB".
			// Above that it is shown in MB with two decimals.
			if (nread < 10 * 1024 * 1024) {
				// had read less than 10Mb
				tiSupport.updateMessage(String.format("%s%,d KB", prefix, nread / 1024 ) + " @ " + speed);

			} else {
				tiSupport.updateMessage(String.format("%s%,2.2f MB", prefix, (double) nread / (1024 * 1024)) + " @ " + speed);
			}
		} else if ( nread <= 0 ) {
			// Reached only before any byte has been read and before 250 ms have passed.
			tiSupport.updateMessage(messagePrefix == null ? "Please wait..." : messagePrefix);
		}

		// Cancellation is checked only here, so only reads that call doInstrument can abort. The
		// exception carries the byte count so far.
		if ( tiSupport.isCancelled() ){
			InterruptedIOException exc = new InterruptedIOException("progress");
			exc.bytesTransferred = nread;
			throw exc;
		}
	}

	@Override
	public int read() throws IOException {
		int c = in.read();
		nread++;
		doInstrument();
		return c;
	}


	@Override
	public int read(byte[] b) throws IOException {
		final int nr = in.read(b);
		nread += nr;
		// Reads that return no bytes skip doInstrument, so they send no progress and check no
		// cancellation.
		if ( nr > 0 ) {
			// only report completion on a positive read
			doInstrument();
		}
		return nr;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int nr = in.read(b, off, len);
		nread += nr;
		if ( nr > 0 ) {
			// only report completion on a positive read
			doInstrument();
		}
		return nr;
	}


	@Override
	public long skip(long n) throws IOException {
		final long nr = in.skip(n);
		nread += nr;
		if ( nr > 0 ) {
			// only report completion on a positive skip
			doInstrument();
		}
		return nr;
	}

	@Override
	public void close() throws IOException {
		// Reports full progress (1 of 1) after closing, whatever number of bytes was read.
		in.close();
		// complete
		tiSupport.updateProgress(1, 1);
	}

	@Override
	public synchronized void reset() throws IOException {
		in.reset();
		// After the reset, the position is rebuilt as size minus what is still available.
		nread = size - this.in.available();
		doInstrument();
	}

	/**
	 * @return the {@link IProgress} responsible for instrumenting this {@link InputStream}
	 */
	public IProgress getTaskInstrument() {
		return tiSupport;
	}



}
