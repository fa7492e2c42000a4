/*
 * Tests the res.R resources: that its style sheets load and give the awesome style class the
 * FontAwesome font, and that icon glyphs render as visible shapes that differ from one another.
 * All rendering runs on the FX thread through FxToolkit.call. ink reduces each image to an 8x8
 * text mask so that shapes can be compared as strings.
 */
package res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.fx.FxToolkit;

class RTest {

    @Test
    void stylesheetsResolveAndStyleTheIconFont() throws Exception {
        String[] sheets = R.getStyleSheets();
        // Expects three sheet URLs, each of which must open and yield at least one byte.
        assertEquals(3, sheets.length);
        for (String s : sheets) {
            try (var in = new URL(s).openStream()) {
                assertTrue(in.readAllBytes().length > 0, s);
            }
        }
        String family = FxToolkit.call(() -> {
            Label l = new Label("x");
            l.getStyleClass().add("awesome");
            Scene scene = new Scene(new HBox(l));
            scene.getStylesheets().addAll(R.getStyleSheets());
            l.applyCss();
            return l.getFont().getFamily();
        });
        assertEquals("FontAwesome", family);
    }

    @Test
    void awesomeGlyphsRenderAsDistinctShapes() throws Exception {
        Set<String> inked = FxToolkit.call(() -> {
            Set<String> shapes = new HashSet<>();
            for (Node icon : new Node[] { R.icons.save(), R.icons.delete(), R.icons.print() }) {
                Scene scene = new Scene(new HBox(icon));
                scene.getStylesheets().addAll(R.getStyleSheets());
                // Appending the size keeps any inline style the icon already has and makes the
                // glyph large enough to fill the 8x8 grid.
                icon.setStyle(icon.getStyle() + "-fx-font-size: 32px;");
                shapes.add(ink(icon.snapshot(new SnapshotParameters(), null)));
            }
            shapes.add(ink(R.createAwesomeIcon(AwesomeIcons.save, 32)));
            return shapes;
        });
        // Four masks go into a set, which keeps duplicates only once: three snapshots and one
        // createAwesomeIcon image. A size of four therefore also requires the save icon's snapshot
        // and the createAwesomeIcon save image to have different masks.
        assertEquals(4, inked.size(), "each glyph draws its own shape");
        assertTrue(inked.stream().allMatch(s -> s.contains("#")), "every glyph puts ink on the image");
    }

    @Test

    /** A coarse 8x8 map of where the image has dark, opaque pixels. */
    private static String ink(Image img) {
        PixelReader r = img.getPixelReader();
        int w = (int) img.getWidth(), h = (int) img.getHeight();
        StringBuilder sb = new StringBuilder();
        for (int gy = 0; gy < 8; gy++) {
            for (int gx = 0; gx < 8; gx++) {
                int dark = 0;
                // Cell bounds use integer division. For a 20-pixel-wide image, column gx=1 spans x
                // 2 to 4 (20/8=2, 40/8=5, exclusive), and the bounds chain so that no pixel is
                // counted twice.
                for (int y = gy * h / 8; y < (gy + 1) * h / 8; y++) {
                    for (int x = gx * w / 8; x < (gx + 1) * w / 8; x++) {
                        Color c = r.getColor(x, y);
                        if (c.getOpacity() > 0.5 && c.getBrightness() < 0.5) {
                            dark++;
                        }
                    }
                }
                sb.append(dark > 0 ? '#' : '.');
            }
        }
        return sb.toString();
    }
}
