package uk.wellarix.mediamagic.javapos;

import java.math.BigDecimal;
import java.util.Map;

/**
 * The interface supported by any label printing class.
 *
 */
public interface LabelPrinter
{
  /**
   * Initializes the label printer with the required settings.
   * The support keys are defined in the implementing class.
   *
   * @param settings A key value map of all the settings (option attributes)
   *                 in the global config file.
   */
  void init(Map<String, String> settings);

  /**
   * The ZPL output that will be generate a retail label similar to the one shown below.
   * <pre>
   * ┌───────────────────────────┐
   * │ prtNo             price   │
   * │ desc                      │
   * │ ||||||||||||||||||||||||  │
   * │               barcode     │
   * └───────────────────────────┘
   * </pre>
   *
   * @param partNo the main part number. This will be in large letters.
   * @param desc The description or first information to display.
   * @param price The price
   * @param barcode the barcode used
   * @param qty the number of labels required.
   * @return the ZPL content.
   */
  String retailLabel(String partNo, String desc, BigDecimal price, String barcode, int qty);

  /**
   * The ZPL output that will be generate a stock label similar to the one shown below.
   * <pre>
   * ┌───────────────────────────┐
   * │ prtNo             Supplier│
   * │ desc                Loc   │
   * │ ||||||||||||||||||||||||  │
   * │               barcode     │
   * └───────────────────────────┘
   * </pre>
   *
   * @param partNo the main part number. This will be in large letters.
   * @param desc The description or first information to display.
   * @param sup The product supplier, this could be changed into other information.
   * @param loc The current location other information.
   * @param barcode the barcode used
   * @param qty the number of labels required.
   * @return the ZPL content.
   */
  String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty);

  /**
   * The ZPL output that will be generate a gasket label similar to the one shown below.
   * <pre>
   * The default label
   *
   * ┌───────────────────────────┐
   * │ partNo                    │
   * │                           │
   * │ |   ||||  |   |  ||   |   │
   * │              location     │
   * └───────────────────────────┘
   * </pre>
   *
   * @param partNo
   * @param location
   * @param qty
   * @return
   */
  String gasketLabel(String partNo, String location, int qty);

  /**
   * The ZPL output that will be generate a print string given on a label.
   * <pre>
   * ┌───────────────────────────┐
   * │ str                       │
   * │                           │
   * │                           │
   * │                           │
   * └───────────────────────────┘
   * </pre>
   * @param str The string to print
   * @param qty The print quantity.
   * @return The ZPL version of the label.
   */
  String oneLine(String str, int qty);

  /**
   * The ZPL output that will be generate a print the barcode and string given.
   * <pre>
   * ┌───────────────────────────┐
   * │ str                       │
   * │ ||||||||||||||||||||||||  │
   * │               barcode     │
   * └───────────────────────────┘
   * </pre>
   * @param str The string to print
   * @param barcode The barcode to print.
   * @param qty The print quantity.
   * @return The ZPL version of the label.
   */
  String oneLineBarcode(String str, String barcode, int qty);

  /**
   * Prints three strings on one label, the value are never null.
   * <pre>
   * ┌───────────────────────────┐
   * │ str1                      │
   * │ str2                      │
   * │ str3                      │
   * │                           │
   * └───────────────────────────┘
   * </pre>
   * @param str1 The first string to print.
   * @param str2 The second string to print.
   * @param str3 The second string to print.
   * @param qty The print quantity.
   * @return The ZPL version of the label.
   */
  String threeLines(String str1, String str2, String str3, int qty);

  /**
   * A none specific print label method, the line parameters define what/how is printed,
   *
   * @param qty The print quantity.
   * @param lines The number of lines required
   * @return The ZPL version of the label.
   */
  String smallLines(int qty, String... lines);
}
