/*
 * Builds JavaFX colours and CSS fragments: a repeatable pastel colour from the first two
 * characters of a text, a weighted brightness value, a ladder() text-fill expression that switches
 * contrast around that brightness, and hex and rgba codes. The main method shows a demo grid
 * through FxFrameWork. In that grid createCols pairs every background with every foreground, and
 * each stripe labels shades from white to the base and from the base to black with their
 * brightness percentage, using toTextFill for the label colour.
 */
package uk.wellarix.mediamagic.fx.helpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import uk.wellarix.mediamagic.core.utils.Strings;
import uk.wellarix.mediamagic.fx.converters.ColorConverter;
import uk.wellarix.mediamagic.fx.test.FxFrameWork;

public class Colors {
  /**
   * The same text always gives the same colour, because the seed depends only on its first two
   * characters: 128 for a length below one, the char code for one character, and their XOR
   * otherwise. So "ab" and "ba", or any texts that share those two characters, get the same
   * colour.
   */
  public static Color pastelColour(String text) {
    // Increase the number to get lighter or decrease it for darker colours.
    int baseRed = 128;
    int baseGreen = 128;
    int baseBlue = 128;

    int len = Strings.length(text);
    int seed;
    if (len < 1)
      seed = 128;
    else if (len < 2)
      seed = text.charAt(0);
    else
      seed = text.charAt(0) ^ text.charAt(1);
    
    // The post-increment feeds seed, seed+1 and seed+2 into the three channels. abs(sin(x)*10000)
    // % 256 gives a value in [0, 256).
    double rand_1 = Math.abs(Math.sin((seed++)) * 10000) % 256;
    double rand_2 = Math.abs(Math.sin((seed++)) * 10000) % 256;
    double rand_3 = Math.abs(Math.sin((seed++)) * 10000) % 256;

    // build colour
    long red = Math.round((rand_1 + baseRed) / 2);
    long green = Math.round((rand_2 + baseGreen) / 2);
    long blue = Math.round((rand_3 + baseBlue) / 2);

    // Each channel is the mean of a value in [0, 256) and 128, so after rounding it lies between
    // 64 and 192. This keeps colours mid-toned and inside the range Color.rgb accepts.
    return Color.rgb((int)red, (int)green, (int)blue);
  }

  /**
   * The ladder picks a stop by the brightness of the looked-up background colour named by based.
   * For a bright foreground (percent above 50) the text is lightened 40% on darker backgrounds and
   * darkened 50% from its own brightness up. Otherwise the weights are 50% and -40%. Example: mid
   * grey 0.5 gives 50, which is not above 50, so ladderHigh is used with stops at 50% and 51%. %%
   * yields a literal percent sign and %1$s repeats the rgba colour.
   */
  public static String toTextFill(String based, Color color) {
    String ladderLow = "ladder(" +based +", %1$s 0%%, derive(%1$s, 40%%) %2$d%%, derive(%1$s, -50%%) %3$d%%, %1$s 100%%)";
    String ladderHigh = "ladder(" +based +", %1$s 0%%, derive(%1$s, 50%%) %2$d%%, derive(%1$s, -40%%) %3$d%%, %1$s 100%%)";
    
    double b = calculateBrightness(color);
    // Ladder stop positions are percentages, so the 0..1 brightness is scaled to 0..100.
    long bi = Math.round(b * 100D);
    if (bi > 50L) {
      return String.format(ladderLow, ColorConverter.toRGBA(color), bi - 1L, bi);
    } else {
      return String.format(ladderHigh, ColorConverter.toRGBA(color), bi, bi + 1L);
    } 
  }

  /**
   * Channels are 0..1 and the weights sum to 1, so the result is also 0..1; pure red gives 0.3.
   */
  public static double calculateBrightness(Color color) {
    return 0.3D * color.getRed() + 0.59D * color.getGreen() + 0.11D * color.getBlue();
  }

  /**
   * Number of shades in each half of a stripe, so every stripe holds 2*div labels (40 at 20). It
   * is public and mutable, and later createStripe calls use whatever value it holds.
   */
  public static double div = 20D;
  /**
   * The first loop runs from white at i=0 toward backBase and stops at fraction 19/20, so backBase
   * itself is not reached. The second loop starts at backBase and stops at 19/20 of the way to
   * black.
   */
  private static Parent createStripe(Color backBase, Color fgColor) {
    VBox stripe = new VBox();
    stripe.setStyle("-fx-font-size: 16px");
    for (double i = 0D; i < div; i += 1D) {
      Color bckGrnd = Color.WHITE.interpolate(backBase, i / div);
      String strColour = ColorConverter.toRGBA(bckGrnd);
      Label l = new Label(String.format("%d%%", Math.round(calculateBrightness(bckGrnd) * 100D)));
      // The label's -fx-text-background-color is set to its own background, so the ladder in
      // -fx-text-fill resolves against that shade.
      l.setStyle("-fx-text-fill: " +toTextFill("-fx-text-background-color", fgColor) +"; -fx-text-background-color: " + strColour);
      StackPane p = new StackPane(new Node[] {l});
      p.setStyle(String.format("-fx-background-color: %s; -fx-background-fill: solid", strColour));
      
      stripe.getChildren().add(p);
    }
    for (double i = 0D; i < div; i += 1D) {
      Color bckGrnd = backBase.interpolate(Color.BLACK, i / div);
      String strColour = ColorConverter.toRGBA(bckGrnd);
      Label l = new Label(String.format("%d%%", Math.round(calculateBrightness(bckGrnd) * 100D)));
      l.setStyle("-fx-text-fill: " +toTextFill("-fx-text-background-color", fgColor) +"; -fx-text-background-color: " + strColour);
      StackPane p = new StackPane(new Node[] {l});
      p.setStyle(String.format("-fx-background-color: %s; -fx-background-fill: solid", strColour));
      
      stripe.getChildren().add(p);
    }
    return stripe;
  }

  /**
   * Backgrounds form the outer loop, so the HBox holds 4 × 7 = 28 stripes grouped by background.
   */
  private static Parent createCols() {
    List<Color> colors = Arrays.asList(new Color[] {Color.RED, Color.GRAY, Color.DARKGRAY, Color.LIGHTGREY, Color.BLUE, Color.DARKGREEN, Color.WHITE});
    List<Color> backCols = Arrays.asList(new Color[] {Color.web("#ececec"), Color.web("#3c3c3c"), Color.web("#0096C9"), Color.BLACK});
    
    HBox grid = new HBox();
    for (Color bg : backCols)
      grid.getChildren().addAll(colors.stream().map(c -> createStripe(bg, c)).collect(Collectors.toList())); 
    return grid;
  }

  /**
   * The frame is configured and the root supplier registered before Application.launch, which
   * blocks until the application exits.
   */
  public static void main(String[] args) throws Exception {
    FxFrameWork.startNoFrame("automagic_bhmp");
    FxFrameWork.build((Supplier<Parent>) Colors::createCols);
    Application.launch(FxFrameWork.class, new String[0]);
  }

  /**
   * Channels are truncated, not rounded, when scaled to 255 (0.5 gives 127, "7F"). Hex is
   * uppercase and opacity is dropped.
   */
  public static String toRGBCode(Color color) {
    return String.format("#%02X%02X%02X", new Object[] { Integer.valueOf((int)(color.getRed() * 255.0D)), Integer.valueOf((int)(color.getGreen() * 255.0D)), Integer.valueOf((int)(color.getBlue() * 255.0D)) });
  }

  /**
   * Locale.ROOT keeps the opacity's decimal separator a dot, as CSS needs; %f prints six decimals,
   * e.g. rgba(255,0,0,1.000000).
   */
  public static String toRGBACode(Color color) {
    return String.format(Locale.ROOT, "rgba(%d,%d,%d,%f)", new Object[] { Integer.valueOf((int)(color.getRed() * 255.0D)), Integer.valueOf((int)(color.getGreen() * 255.0D)), Integer.valueOf((int)(color.getBlue() * 255.0D)), Double.valueOf(color.getOpacity()) });
  }
}
