package uk.wellarix.mediamagic.javapos;

import java.util.Date;

/**
 * This class stores the details of a barcode scane event.
 *
 */
public class BarcodeEvent
{
  /**
   * Milliseconds since the epoch.
   */
  private final long time;

  private final String barcode;

  private final BarcodeScanner source;

  /**
   * The only mutable field; every event starts unconsumed.
   */
  private boolean consumed;

  /**
   *
   * @param s The POS barcode scanner that sent the barcode.
   * @param code The barcode.
   * @param t the time the barcode was read.
   */
  public BarcodeEvent(BarcodeScanner s, String code, long t)
  {
    source = s;
    barcode = code;
    time = t;
    consumed = false;
  }

  /**
   *
   * @param code The barcode.
   */
  public BarcodeEvent(String code)
  {
    // No scanner is attached, so getSource() returns null; the time is taken at construction.
    source = null;
    barcode = code;
    time = System.currentTimeMillis();

    consumed = false;
  }

  /**
   * Creates a ne barcode event with the 'now' as the timestamp.
   *
   * @param s The POS barcode scanner that sent the barcode.
   * @param code The barcode.
   */
  public BarcodeEvent(BarcodeScanner s, String code)
  {
    this(s, code, new Date().getTime());
  }

  public BarcodeScanner getSource()
  {
    return source;
  }

  /**
   * Sets the consume flag, this can be used to mark the event as having been processed.
   *
   */
  public void consume()
  {
    // A one-way flag with no reset.
    consumed = true;
  }

  /**
   * A utility method for the consume() method.
   *
   * @return Returns true if this event has been consumed.
   */
  public boolean isConsumed()
  {
    return consumed;
  }

  public String getBarcode()
  {
    return barcode;
  }

  public long getTime()
  {
    return time;
  }
}
