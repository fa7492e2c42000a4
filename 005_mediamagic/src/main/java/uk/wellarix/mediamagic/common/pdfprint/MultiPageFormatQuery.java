/*
 * Stores multi-page layouts as JSON text in the multi_page_format table, with an id and a
 * description read out of the JSON. Formats are created or updated from files, raw JSON or a
 * MultiPageFormat object. getById reads the JSON back and turns it into a MultiPageFormat.
 */
package uk.wellarix.mediamagic.common.pdfprint;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import uk.wellarix.mediamagic.common.jsonq.JsonQ;
import uk.wellarix.mediamagic.common.sql.builder.SQLBuilder;
import uk.wellarix.mediamagic.common.util.Files;
import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.sql.RecordNotFoundException;
import uk.wellarix.mediamagic.sql.SQLUtils;

public class MultiPageFormatQuery {

	public static final String TABLE_NAME = "multi_page_format";

	/**
	 * Constant names are used as column names, so renaming one changes the SQL column it refers
	 * to.
	 */
	public static enum Fields {
		id, description, json, created_at, updated_at
	}

	public static int createFormatFromFile(File file) throws SQLException, IOException {
		String json = Files.readFileToString(file);
		return create(json);
	}

	/**
	 * The id comes from SQLUtils.nextval before the insert and is returned to the caller. The
	 * description is the JSON's top-level "description" value.
	 */
	public static int create(String json) throws SQLException {
		String description = JsonQ.$(json).string("description");
		int id = SQLUtils.nextval(TABLE_NAME, Fields.id);
		SQLBuilder.create().insert(TABLE_NAME)
		.value(Fields.id, id)
		.value(Fields.description, description)
		.value(Fields.json, json)
		.execute();
		return id;
	}

	public static void update(int id, File file) throws SQLException, IOException {
		String json = Files.readFileToString(file);
		update(id, json);
	}

	/**
	 * Writes only json and updated_at; description keeps its stored value, unlike the String
	 * overload, which re-reads it from the JSON.
	 */
	public static void update(int id, MultiPageFormat f) throws SQLException {
		SQLBuilder.create().update(TABLE_NAME).value(Fields.json, JsonQ.toJsonString(f, false))
		.valueExpression(Fields.updated_at, "now()")
		.where("id=%s", id).execute();
	}

	public static void update(int id, String json) throws SQLException {
		String description = JsonQ.$(json).string("description");
		SQLBuilder.create().update(TABLE_NAME).value(Fields.json, json)
		.value(Fields.description, description)
		.valueExpression(Fields.updated_at, "now()")
		.where("id=%s", id).execute();
	}

	/**
	 * Throws RecordNotFoundException when no row has that id.
	 */
	public static MultiPageFormat getById(int id) throws SQLException {
		String json = SQLBuilder.create().select(Fields.json).from(TABLE_NAME).where("id=%s", id).asString().orElseThrow(() -> new RecordNotFoundException("Multi page format not found with id "+id));
		return JsonQ.$(json).as(MultiPageFormat.class);
	}

	public static List<Pair<Integer,String>> getDescriptions() throws SQLException {
		return SQLBuilder.create().select(Fields.id, Fields.description).from(TABLE_NAME).asPairs();
	}

}
