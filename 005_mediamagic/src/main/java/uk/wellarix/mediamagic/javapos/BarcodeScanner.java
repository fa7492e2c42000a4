package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.util.Map;

import uk.wellarix.mediamagic.common.concurrent.MTaskInstrument;

/**
 * A barcode device that delivers scans as BarcodeEvent objects to its registered listeners.
 */
public interface BarcodeScanner
{
  /**
   * Listeners added here receive the scans read after open().
   */
  void addBarcodeListener(BarcodeListener l);

  /**
   * open() throws IllegalStateException if the scanner is already open, so close() must come
   * before reopening.
   */
  void removeBarcodeListener(BarcodeListener l);

  // ---------------------------------------------------------------------------

  /**
   *
   * @param attr
   * @throws IllegalStateException If the scanner is already open.
   * @throws IOException If a communication error occurs
   */
  void open(Map<String, String> attr) throws IllegalStateException, IOException;

  // ---------------------------------------------------------------------------

  void close();

  // ---------------------------------------------------------------------------

  public interface Train
  {
    /**
     * This method can be used to program the barcode scanner via a simulated keyboard.
     *
     * @param mode The type of training used.
     * @param code The code the that used to instruct the train method on what to do.
     * @param task The task progress to show the result of the instructions.
     * @return The result.
     * @throws IOException
     */
    String train(int mode, String code, MTaskInstrument task) throws IOException;
  }
}
