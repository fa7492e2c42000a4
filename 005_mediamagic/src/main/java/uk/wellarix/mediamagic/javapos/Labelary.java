package uk.wellarix.mediamagic.javapos;

import uk.wellarix.mediamagic.common.net.Curl;

/**
 * This class is used to demo the label printer output by sending
 * the ZPL output to Lebelaryt.com based on an image of the label.
 *
 */
public class Labelary
{
  /**
   * Width and height are in millimetres and converted to inches; for example, 100 x 50 gives
   * "3.937x1.969". The trailing 0 selects the first label.
   */
  public static byte[] getPNG(int width, int height, String zpl) throws Exception
  {
    return Curl.create()
            .url("http://api.labelary.com/v1/printers/8dpmm/labels/" +
            "%.3fx%.3f".formatted(width / 25.4, height / 25.4) + "/" + 0)
            .showResonseHeaders()
            .post(zpl.getBytes());
  }

  // curl -v -H "Accept: application/pdf" --data "^XA^FO220,50^A0N,44,33^FDTest Print^FS^XZ" http://api.labelary.com/v1/printers/8dpmm/labels/3x3/0/


  public static byte[] getPDF(int width, int height, String zpl) throws Exception
  {
    // The Accept header asks for a PDF; unlike getPNG, the URL has no label index.
    return Curl.create()
            .header("Accept", "application/pdf")
            .url("http://api.labelary.com/v1/printers/8dpmm/labels/" +
                    "%.3fx%.3f".formatted(width / 25.4, height / 25.4) + "/")
            .showResonseHeaders()
            .post(zpl.getBytes());
  }
}
