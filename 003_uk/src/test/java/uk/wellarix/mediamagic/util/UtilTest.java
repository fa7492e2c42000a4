/*
 * Unit tests for the util helpers, covering null-tolerant function chains, map/list/array helpers,
 * breadth- and depth-first walks over JavaFX TreeItem trees, a binding whose value is computed on
 * another thread after each change, and cached thumbnail files. Each test builds its own small
 * inputs, so the tests share no state. The FX test runs its binding code through FxToolkit.call
 * and waits on a latch for the background result.
 */
package uk.wellarix.mediamagic.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import javax.imageio.ImageIO;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TreeItem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.wellarix.mediamagic.fx.FxToolkit;

class UtilTest {

    /**
     * The records nest, so o.customer().name() throws NullPointerException when either the
     * customer or the order is null; the null-handling helpers below are checked against exactly
     * that.
     */
    record Customer(String name) {
    }

    record Order(Customer customer) {
    }

    @Test
    void closuresAndCollectionsHandleNullsAndMerges() {
        // nullsTo turns the failing chain into the fallback: a null customer here and a null order
        // on the next line both give "?", while a full chain gives the real name.
        assertEquals("?", Closures.nullsTo((Order o) -> o.customer().name(), "?").apply(new Order(null)));
        assertEquals("?", Closures.nullsTo((Order o) -> o.customer().name(), "?").apply(null));
        assertEquals("Ann", Closures.nullsTo((Order o) -> o.customer().name(), "?").apply(new Order(new Customer("Ann"))));
        Order none = new Order(null);
        // resolve reports a chain that breaks on a null link as an empty Optional instead of
        // throwing.
        assertEquals(Optional.empty(), Closures.resolve(() -> none.customer().name()));
        // follows applies the first function and then the second: "a" becomes "a-", then "a-B".
        assertEquals("a-B", Closures.follows((String s) -> s + "-", s -> s + "B").apply("a"));

        // Values under a shared key are combined with the reducer and keys found in one map only
        // are copied, so tea is 1.50 + 2.25 = 3.75 while jam and bun pass through unchanged.
        Map<String, BigDecimal> merged = MCollections2.mergeWithReduce(BigDecimal::add,
                Map.of("tea", new BigDecimal("1.50"), "jam", BigDecimal.ONE),
                Map.of("tea", new BigDecimal("2.25"), "bun", BigDecimal.TEN));
        assertEquals(Map.of("tea", new BigDecimal("3.75"), "jam", BigDecimal.ONE, "bun", BigDecimal.TEN), merged);
        // partition keys the elements by the predicate result and keeps input order within each
        // list.
        Map<Boolean, List<Integer>> parts = MCollections2.partition(List.of(1, 2, 3, 4, 5), i -> i % 2 == 0);
        assertEquals(List.of(2, 4), parts.get(true));
        assertEquals(List.of(1, 3, 5), parts.get(false));
        assertArrayEquals(new String[] { "bb", "ccc" }, MCollections2.filter(new String[] { "a", "bb", "ccc" }, s -> s.length() > 1));
        // The null element is skipped, so the sum is 1 + 3 = 4.
        assertEquals(new BigDecimal("4"), MCollections2.sum(java.util.Arrays.asList(BigDecimal.ONE, null, new BigDecimal("3")), b -> b));
    }

    @Test
    void treeUtilsWalkTreesBreadthAndDepthFirst() {
        TreeItem<String> root = new TreeItem<>("all");
        TreeItem<String> fruit = new TreeItem<>("fruit");
        fruit.getChildren().addAll(List.of(new TreeItem<>("apple"), new TreeItem<>("avocado")));
        root.getChildren().addAll(List.of(fruit, new TreeItem<>("veg")));

        // Breadth-first finishes a whole level before going down, taking children in list order.
        List<String> breadth = StreamSupport.stream(new TreeUtils.TreeSpliterator<>(TreeUtils.TreeSpliterator.Traversal.BREATH_FIRST,
                root, (TreeItem<String> t) -> t.getChildren()), false).map(TreeItem::getValue).toList();
        assertEquals(List.of("all", "fruit", "veg", "apple", "avocado"), breadth);
        // The expected depth-first order takes the last child first, veg before fruit and avocado
        // before apple.
        List<String> depth = StreamSupport.stream(new TreeUtils.TreeSpliterator<>(TreeUtils.TreeSpliterator.Traversal.DEPTH_FIRST,
                root, (TreeItem<String> t) -> t.getChildren()), false).map(TreeItem::getValue).toList();
        assertEquals(List.of("all", "veg", "fruit", "avocado", "apple"), depth);

        // Nodes that fail the test still have their subtrees walked: fruit is left out, yet apple
        // and avocado under it are mapped and kept.
        assertEquals(List.of("ALL", "APPLE", "AVOCADO"), TreeUtils.filterToList(root, s -> s.startsWith("a"), String::toUpperCase));
        // findFirst returns the matching value itself, not its TreeItem.
        assertEquals("avocado", TreeUtils.findFirst(root, s -> s.startsWith("av")));
    }

    @Test
    void lateBindingResolvesInTheBackgroundAfterEachChange() throws Exception {
        SimpleIntegerProperty qty = new SimpleIntegerProperty(2);
        CountDownLatch done = new CountDownLatch(1);
        // The binding is created, listened to and changed inside FxToolkit.call, and its final
        // value is read back through the same call.
        ReadOnlyObjectProperty<String> price = FxToolkit.call(() -> {
            // The executor gives each computation its own thread, and "…" is the value until a
            // computation finishes.
            ReadOnlyObjectProperty<String> p = LateBindings.createObjectBinding(r -> new Thread(r).start(),
                    () -> "£" + qty.get() * 3, "…", qty);
            p.addListener((o, a, n) -> {
                if ("£15".equals(n)) {
                    done.countDown();
                }
            });
            // After qty becomes 5, the value stays at the default until the worker computes 5 * 3
            // and the listener sees "£15".
            qty.set(5);
            assertEquals("…", p.get(), "the default shows while the value is worked out");
            return p;
        });
        // Waits at most ten seconds for the listener; a timeout means the background value never
        // arrived.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("£15", FxToolkit.call(price::get));
    }

    @Test
    void thumbnailsAreMadeOnceBesideTheImage(@TempDir File dir) throws Exception {
        File big = new File(dir, "holiday.png");
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", big);
        File small = new File(dir, "icon.png");
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", small);

        // A 200x100 image fitted into 40x30 scales by min(40/200, 30/100) = 0.2, giving the 40x20
        // file asserted below, written into THUMBS_DIR beside the image as name-width-height.png.
        File thumb = Images.thumbnail(big, 40, 30);
        assertEquals(new File(new File(dir, Images.THUMBS_DIR), "holiday-40-30.png"), thumb);
        BufferedImage t = ImageIO.read(thumb);
        assertEquals(40, t.getWidth());
        assertEquals(20, t.getHeight());
        // The timestamp is kept so the second call can be shown to reuse the file rather than
        // rewrite it.
        long made = thumb.lastModified();
        assertEquals(thumb, Images.thumbnail(big, 40, 30));
        assertEquals(made, thumb.lastModified(), "an up to date thumbnail is reused");

        // 20x10 already fits inside 40x30, since both ratios are above 1; the repeated call must
        // give the same answer.
        assertEquals(small, Images.thumbnail(small, 40, 30), "a small image is its own thumbnail");
        assertEquals(small, Images.thumbnail(small, 40, 30));
        assertTrue(Files.exists(new File(new File(dir, Images.THUMBS_DIR), "icon-40-30.png").toPath()), "an empty marker is left");
    }
}
