/*
 * Prints labels by running an external command-line program once per copy, passing the line count
 * and the text as arguments. Only oneLine, threeLines and smallLines start that program. Every
 * label method returns an empty string, because output goes to the process rather than into the
 * return value.
 */
package uk.wellarix.mediamagic.javapos;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.TextUtils;

/**
 * This class generates the label printer commands specific for thermal label printers.
 * The commands are understood 3rd party drivers.
 *
 */
public class DymoCommandStd implements LabelPrinter
{
  private static final Logger log = MLogger.log(DymoCommandStd.class);

  /**
   * Path of the program started for each label copy.
   */
  String COMMAND_LINE = "/usr/bin/java2lwxl";

  @Override
  public void init(Map<String, String> settings)
  {
    // Nothing to do.
  }

  /**
   * Backslash and double quote, paired index by index with escapes.
   */
  private static final String[] chars =
  {
    "\\",
    "\"",
  };

  private static final String[] escapes =
  {
    "\\\\",
    "\\\"",
  };

  protected static final String escape(String s)
  {
    // Prefixes each backslash or double quote with a backslash; for example, the text a"b becomes
    // a\"b.
    return TextUtils.replaceAll(s, chars, escapes);
  }

  @Override
  public String retailLabel(String partNo, String desc, BigDecimal price, String barcode, int qty)
  {
    return "";
  }

  @Override
  public String simpleLabel(String partNo, String desc, String sup, String loc, String barcode, int qty)
  {
    return "";
  }

  @Override
  public String gasketLabel(String partNo, String loc, int qty)
  {
    return "";
  }

  @Override
  public String oneLineBarcode(String str, String barcode, int qty)
  {
    return "";
  }

  @Override
  public String oneLine(String str, int qty)
  {
    // The arguments are the program, the line count 2 and the text wrapped in double quotes; exec
    // passes each array element as one argument without a shell, so the quotes reach the program
    // as they are.
    String[] command =
    {
      COMMAND_LINE,
      "2",
      "\"" + str + "\"",
    };

    try
    {
      // A qty of zero or less starts nothing, and an IOException stops the remaining copies.
      for (int i = 0; i < qty; i++)
      {
        java.lang.Runtime.getRuntime().exec(command);
      }
    }
    catch (IOException e)
    {
      log.error("", e);
    }

    return "";
  }

  @Override
  public String threeLines(String str1, String str2, String str3, int qty)
  {
    return smallLines(qty, str1, str2, str3);
  }

  @Override
  public String smallLines(int qty, String... lines)
  {
    // No lines means nothing is printed.
    if (lines.length <= 0)
    {
      return "";
    }

    StringBuilder sb = new StringBuilder();

    int lineCount = 0;

    for (String s : lines)
    {
      // Null lines are dropped and not counted: threeLines("A", null, "C", 2) passes count 2 with
      // the text A, newline, C, newline, and runs twice.
      if (s != null)
      {
        sb.append(s).append("\n");
        lineCount++;
      }
    }

    String[] command =
    {
      COMMAND_LINE,
      "" + lineCount,
      sb.toString(),
    };

    try
    {
      for (int i = 0; i < qty; i++)
      {
        // Each copy starts its own process, and the method does not wait for it to finish.
        java.lang.Runtime.getRuntime().exec(command);
      }
    }
    catch (IOException e)
    {
      log.error("", e);
    }
    return "";
  }
}
