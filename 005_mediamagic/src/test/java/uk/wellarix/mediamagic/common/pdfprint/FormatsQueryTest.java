/*
 * Saves and rereads print format records in the test database. A label page format goes through
 * the DataSet load, edit and save cycle, and a multi-page format is stored as JSON with a
 * description field. Neither test deletes what it writes.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import uk.wellarix.mediamagic.TestDatabase;
import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.core.data.DataSet;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.data.DataUtils;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;

class FormatsQueryTest {

    @BeforeAll
    static void start() throws Exception {
        TestDatabase.start();
    }

    @Test
    void labelPageFormatSavedAndRead() throws Exception {
        // createNew yields a data set with a single new row, which is filled column by column and
        // then saved.
        DataSet ds = DataUtils.loadNew(LabelFormatsQuery.createNew());
        assertEquals(1, ds.getRowCount());
        ds.setValueAt("Demo-make", 0, "make", true);
        ds.setValueAt("A4-3x8", 0, "type", true);
        ds.setValueAt(8, 0, "rows", true);
        ds.setValueAt(3, 0, "cols", true);
        ds.setValueAt(7.0, 0, "width_cm", true);
        DataUtils.save(ds);

        // lockAndLoad reads the row back by make and type; the changed rows value must be saved
        // before the next read sees it.
        DataSet read = DataUtils.lockAndLoad(LabelFormatsQuery.get("Demo-make", "A4-3x8"));
        assertEquals(1, read.getRowCount());
        assertEquals(8, (Integer) read.getValueAt(0, "rows"));
        assertEquals(7.0, (Double) read.getValueAt(0, "width_cm"));
        read.setValueAt(9, 0, "rows", true);
        DataUtils.save(read);

        assertEquals(9, (Integer) DataUtils.lockAndLoad(LabelFormatsQuery.get("Demo-make", "A4-3x8")).getValueAt(0, "rows"));
        assertTrue(Arrays.asList(LabelFormatsQuery.getMakes()).contains("Demo-make"));
        // getTypes pairs each type with a rows x cols text, so after the update 9 rows by 3
        // columns reads 9x3.
        assertArrayEquals(new Object[][] { { "A4-3x8", "9x3" } }, LabelFormatsQuery.getTypes("Demo-make"));
    }

    @Test
    void multiPageFormatUpdated() throws Exception {
        // The test format's JSON starts with a brace; substring(1) drops it so a description key
        // can be put in front inside the same object.
        String json = JsonQ.toJsonString(MultiPageFormat.test(), false);
        int id = MultiPageFormatQuery.create("{\"description\":\"Demo format\"," + json.substring(1));
        MultiPageFormat format = MultiPageFormatQuery.getById(id);
        format.setNumberOfPages(3);
        format.getSections().remove(0);
        MultiPageFormatQuery.update(id, "{\"description\":\"Demo renamed\"," + JsonQ.toJsonString(format, false).substring(1));

        MultiPageFormat read = MultiPageFormatQuery.getById(id);
        assertEquals(3, read.getNumberOfPages());
        // Removing the first section must persist, and the first remaining section is expected to
        // be named Header.
        assertEquals(format.getSections().size(), read.getSections().size());
        assertEquals("Header", read.getSections().get(0).getPrintableName());
        assertTrue(MultiPageFormatQuery.getDescriptions().contains(new Pair<>(id, "Demo renamed")));
        format.setNumberOfPages(4);
        // Updating with the object instead of JSON changes the page count but keeps the
        // description set by the earlier JSON update.
        MultiPageFormatQuery.update(id, format);
        assertEquals(4, MultiPageFormatQuery.getById(id).getNumberOfPages());
        assertTrue(MultiPageFormatQuery.getDescriptions().contains(new Pair<>(id, "Demo renamed")));
        // An unknown id raises RecordNotFoundException instead of returning null.
        assertThrows(RecordNotFoundException.class, () -> MultiPageFormatQuery.getById(-1));
    }
}
