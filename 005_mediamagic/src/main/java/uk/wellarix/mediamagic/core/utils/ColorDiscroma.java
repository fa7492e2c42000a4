package uk.wellarix.mediamagic.core.utils;

/**
 * Named hex colour constants, including the <b>Wong</b> and <b>Tol</b> colour sets, which are meant to
 * stay distinguishable for people with colour blindness, and conversions from hex colours to brightness,
 * RGB and CMYK values.
 */
public class ColorDiscroma {
  public static final String MAGIC_RED = "#A50324";
  public static final String MAGIC_GREEN = "#206040";
  public static final String MAGIC_YELLOW = "#FFFF00";
  public static final String MAGIC_BLUE = "#0000FF"; // Blue
  public static final String MAGIC_WHITE = "#FFFFFF";

  public static final String TOL_1_BLUE = "#4477AA";
  public static final String TOL_1_CYAN = "#66CCEE";
  public static final String TOL_1_GREEN = "#228833";
  public static final String TOL_1_YELLOW = "#CCBB44";
  public static final String TOL_1_RED = "#EE6677";
  public static final String TOL_1_PURPLE = "#AA3377";
  public static final String TOL_1_GERY = "#BBBBBB";

  public static final String TOL_2_WHITE = "#FFFFFF";
  public static final String TOL_2_YELLOW = "#DDAA33";
  public static final String TOL_2_RED = "#BB5566";
  public static final String TOL_2_BLUE = "#004488";
  public static final String TOL_2_BLACK = "#000000";

  public static final String WONG_BLACK = "#000000";
  public static final String WONG_ORANGE = "#E69F00";
  public static final String WONG_LIGHT_BLUE = "#56B4E9";
  public static final String WONG_GREEN = "#009E73";
  public static final String WONG_YELLOW = "#F0E442";
  public static final String WONG_BLUE = "#0072B2";
  public static final String WONG_RED = "#D55E00";
  public static final String WONG_PURPLE = "#CC79A7";

  /**
   * Converts hex color into brightness '0' - black to '255' - white.
   * 
   * @param hex A colour as '#RRGGBB'.
   * @return The weighted brightness.
   */
  public static int brightness(String hex) {
    // Expects a leading '#', because substring(1) drops the first character whatever it is. Six
    // hex digits fit in an int, and a value without them throws NumberFormatException.
    int hx = Integer.parseInt(hex.substring(1), 16);
    int b = (hx & 0x0000ff);
    int g = (hx & 0x00ff00) >> 8;
    int r = (hx & 0xff0000) >> 16;
    // The weights sum to 1000, so white gives 255 and black gives 0. For MAGIC_RED (165, 3, 36):
    // (49335 + 1761 + 4104) / 1000 = 55, truncated.
    return (r * 299 + g * 587 + b * 114) / 1000;
  }

  /**
   * Converts hex color into [red,green,blue] values 0 to 255.
   * 
   * @param hex A colour as '#RRGGBB'.
   * @return The red, green and blue components.
   */
  public static int[] toRGB(String hex) {
    int hx = Integer.parseInt(hex.substring(1), 16);
    int b = (hx & 0x0000ff);
    int g = (hx & 0x00ff00) >> 8;
    int r = (hx & 0xff0000) >> 16;
    return new int[] { r, g, b };
  }

  /**
   * Converts hex color into [cyan, majenta, yellow, and key values 0 to 100.
   * 
   * @param hex A colour as '#RRGGBB'.
   * @return The cyan, magenta, yellow and key components.
   */
  public static int[] toCMYK(String hex) {
    int[] rgb = toRGB(hex);
    int r = rgb[0];
    int g = rgb[1];
    int b = rgb[2];
    // Defining black-key
    double tk, c, m, y, k;
    // At this point c, m and y hold red, green and blue as percentages, not yet the ink values.
    c = ((double) r / 255) * 100;
    m = ((double) g / 255) * 100;
    y = ((double) b / 255) * 100;
    tk = Math.max(Math.max(c, m), y);
    k = 100 - tk;

    // Calculating other parameters in cmy
    if (k == 100) {
      return new int[] { 0, 0, 0, 100 };
    }
    // Works out to (max - channel) / max * 100. For #FF0000 that gives 0, 100, 100, 0.
    c = ((100 - c - k) / (100 - k)) * 100;
    m = ((100 - m - k) / (100 - k)) * 100;
    y = ((100 - y - k) / (100 - k)) * 100;
    return new int[] { (int) c, (int) m, (int) y, (int) k };
  }

}
