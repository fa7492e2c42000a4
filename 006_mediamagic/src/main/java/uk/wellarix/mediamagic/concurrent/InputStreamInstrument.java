/*
 * Wraps an input stream so that each read or skip counts bytes and reports the count against an
 * expected size to an IProgress. It also posts a throughput message at most every half second. The
 * expected size comes from available() or from a URLConnection's content length. Once the progress
 * object reports cancellation, the next read that moves data throws InterruptedIOException
 * carrying the byte count so far.
 */
package uk.wellarix.mediamagic.concurrent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLConnection;

public class InputStreamInstrument extends FilterInputStream {
  
  IProgress tiSupport;
  private int nread = 0;
  private int lastRead = 0;
  private long lastTime = System.currentTimeMillis();
  private int size = 0;

  public InputStreamInstrument(InputStream in, IProgress ti) {
    super(in);
    try {
      // available() is only an estimate of the bytes readable without blocking. A failure leaves
      // size 0, which keeps progress indeterminate.
      size = in.available();
    } catch (IOException ioe) {
      size = 0;
    }
    tiSupport = ti;
  }
  
  public InputStreamInstrument(URLConnection con, IProgress ti) throws IOException {
    super(con.getInputStream());
    // getContentLength is -1 when the length is unknown, and doInstrument treats that as
    // indeterminate.
    size = con.getContentLength();
    tiSupport = ti;
  }

  public InputStreamInstrument(InputStream in) {
    this(in, new MTaskInstrumentSupport());
  }
  
  protected void doInstrument() throws IOException {
    // Reports a percentage only while the count is strictly between zero and a known size; for
    // example, 5000 of 20000 bytes gives 25. Otherwise -1 of 1 gives progress -1, the
    // indeterminate value.
    if (0 < nread && nread < size && size != 0) {
      tiSupport.updateProgress(nread, size);
    }
    else {
      tiSupport.updateProgress(-1, 1);
    }
    long currentTime = System.currentTimeMillis();
    if (currentTime - lastTime >= 500) {
      // Bytes per second since the last message. For example, 600000 bytes in 500 ms is 1200000
      // B/s, which shows as 1.14 MB/s.
      float s = (float)(nread-lastRead) / (float)(currentTime - lastTime) * 1000f;
      String speed;
      if (s < 1024) {
        speed = String.format("%,2.2f B/s", s);
      }
      else if (s < 1024*1024) {
        speed = String.format("%,2.2f KB/s", s/1024f);
      }
      else {
        speed = String.format("%,2.2f MB/s", s/(1024*1024f));
      }
      lastTime = currentTime;
      lastRead = nread;
      if (nread < 10*1024*1024) {
        tiSupport.updateMessage(String.format("%,d KB", nread/1024) + " " + speed);
      }
      else {
        tiSupport.updateMessage(String.format("%,2.2f MB", nread/(1024d*1024d)) + " " + speed);
      }
    }
    if (tiSupport.isCancelled()) {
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
  public int read(byte b[]) throws IOException {
    int nr = in.read(b);
    nread += nr;
    if (nr > 0) {
      doInstrument();
    }
    return nr;
  }

  @Override
  public int read(byte b[], int off, int len)
      throws IOException {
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
    tiSupport.updateProgress(1, 1);
  }

  @Override
  public synchronized void reset() throws IOException {
    in.reset();
    nread = size - in.available();
    doInstrument();
  }

  public IProgress getTaskInstrument() {
    return tiSupport;
  }
  
}
