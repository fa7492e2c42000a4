package uk.wellarix.mediamagic.javapos;

/**
 * When a BarcodeListener is added to a BarcodeScanner
 * if must be invoked via the barcodeHandler method when a barcode if found.
 *
 */
public interface BarcodeListener
{
  /**
   * Called once for each scanned barcode; a handler can call event.consume() to mark the event as
   * processed.
   */
  void barcodeHandler(BarcodeEvent event);
}
