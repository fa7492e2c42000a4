/*
 * Tests the JsonQ query wrapper on a small orders document. It covers path lookups, lists and
 * streams over arrays, optional lookups that tolerate missing indices, and mapping into the Order
 * and Line classes with dates, times and decimals. The second order stores its due date as a
 * year/month/day object and its placed time with a space, so the same accessors must read both
 * shapes. The last test serialises back to compact JSON and builds objects fluently.
 */
package uk.wellarix.mediamagic.common.jsonq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonSyntaxException;

class JsonQTest {

    /**
     * Field names match the JSON keys, so mapping with as and deserialise fills them directly;
     * slot is absent from the second order.
     */
    static class Order {
        String id;
        LocalDate due;
        LocalDateTime placed;
        LocalTime slot;
        List<Line> lines;
    }

    static class Line {
        String sku;
        BigDecimal qty;
    }

    /**
     * A1 uses ISO strings throughout; A2 uses an object for due, a space-separated date-time and
     * an empty lines array.
     */
    static final String ORDERS = "{\"shop\":{\"name\":\"North\",\"open\":true},\"orders\":["
            + "{\"id\":\"A1\",\"due\":\"2024-03-01\",\"placed\":\"2024-02-28T09:30:00\",\"slot\":\"10:15:00\",\"lines\":[{\"sku\":\"X\",\"qty\":2.5}]},"
            + "{\"id\":\"A2\",\"due\":{\"year\":2024,\"month\":3,\"day\":2},\"placed\":\"2024-02-29 08:00:00\",\"lines\":[]}]}";

    @Test
    void queryAndMapJson() {
        Match m = JsonQ.$(ORDERS);
        assertEquals("North", m.get("shop").string("name"));
        assertTrue(m.exists("shop.open"));
        assertFalse(m.exists("shop.closed"));
        assertEquals(List.of("A1", "A2"), m.list("orders", o -> o.string("id")));
        assertEquals(List.of(1, 0), m.stream("orders").map(o -> o.list("lines").size()).collect(Collectors.toList()));
        // Path parts are given separately, with array indices as strings; an index past the end
        // yields empty rather than an error.
        assertEquals(Optional.of("X"), m.stringOptional("orders", "0", "lines", "0", "sku"));
        assertEquals(Optional.empty(), m.stringOptional("orders", "5", "id"));
        assertEquals(LocalDate.of(2024, 3, 2), m.list("orders").get(1).localDate("due"));
        assertEquals(LocalDateTime.of(2024, 2, 29, 8, 0), m.list("orders").get(1).localDateTime("placed"));
        // find returns the first element matching the predicate, here A2, whose lines array is
        // empty.
        assertEquals("A2", m.get("orders").find(o -> o.get("lines").isEmpty()).string("id"));

        Order first = m.list("orders").get(0).as(Order.class);
        assertEquals(LocalDate.of(2024, 3, 1), first.due);
        assertEquals(LocalDateTime.of(2024, 2, 28, 9, 30), first.placed);
        assertEquals(LocalTime.of(10, 15), first.slot);
        assertEquals(new BigDecimal("2.5"), first.lines.get(0).qty);
        assertEquals(LocalDate.of(2024, 3, 2), m.list("orders").get(1).get("due").as(LocalDate.class));

        // A missing key makes string throw JsonSyntaxException instead of returning null, and an
        // unfinished document is not JSON.
        assertThrows(JsonSyntaxException.class, () -> m.get("shop").string("missing"));
        assertFalse(JsonQ.isJson("{\"a\":"));
    }

    @Test
    void readsDateTimeWithTSeparator() {
        assertEquals(LocalDateTime.of(2024, 2, 28, 9, 30), JsonQ.$(ORDERS).list("orders").get(0).localDateTime("placed"));
    }

    @Test
    void serialiseAndBuild() {
        Order o = JsonQ.$(ORDERS).list("orders").get(0).as(Order.class);
        String json = JsonQ.serialise(o);
        // Dates and times serialise as ISO strings and the decimal keeps its scale as 2.5. The
        // next assertion checks that a deserialise and serialise round trip gives the same text.
        assertEquals("{\"id\":\"A1\",\"due\":\"2024-03-01\",\"placed\":\"2024-02-28T09:30:00\",\"slot\":\"10:15:00\",\"lines\":[{\"sku\":\"X\",\"qty\":2.5}]}", json);
        assertEquals(json, JsonQ.serialise(JsonQ.deserialise(json, Order.class)));

        // addIfNotEmpty skips the empty string and the empty list, the lambda builds a nested
        // object, and remove drops the key added just before it. Only id, qty and line remain, in
        // insertion order.
        Match built = JsonQ.$().add("id", "B1").addIfNotEmpty("note", "").addIfNotEmpty("tags", List.of())
                .add("qty", 3).add("line", l -> l.add("sku", "Y")).add("drop", true).remove("drop");
        assertEquals("{\"id\":\"B1\",\"qty\":3,\"line\":{\"sku\":\"Y\"}}", built.toJson());
        // formatJsonString pretty-prints with newlines and two-space indentation.
        assertEquals("{\n  \"a\": [\n    1\n  ]\n}", JsonQ.formatJsonString("{\"a\":[1]}"));
    }
}
