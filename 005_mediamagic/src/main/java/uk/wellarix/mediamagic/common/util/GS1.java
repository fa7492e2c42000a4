/*
 * Converts between GS1 element strings and typed values. Parsing walks the string one character at
 * a time until a known application-identifier prefix matches, then reads that field's value, and
 * collects the fields into an EnumMap wrapped by a GS1 instance. Building validates each value
 * against its AI and concatenates the fields, putting a group separator after shorter
 * variable-length values. Static helpers cover the SSCC check digit, yyMMdd dates, weights and
 * bracketed display formats. Parsed instances are read through contains, get and getBatchNo, and
 * an empty instance (null data) stands for a failed parse.
 */
package uk.wellarix.mediamagic.common.util;

import java.lang.ref.SoftReference;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.data.Pair;
import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class GS1 {

	private final static Logger log = MLogger.log(GS1.class);

	/**
	 * The two-digit year pattern resolves "yy" into 2000–2099.
	 */
	public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyMMdd");

	/**
	 * The SSCC is derived from the prefix and unit-load number with extension digit '0', and the
	 * raw unit-load number is also written under UNITLOAD. Null or blank arguments are left out by
	 * buildComponents.
	 */
	public static String toGS1Pallet(String companyPrefix, String unitloadNo, String gtin, String batchNo, LocalDate bbd, int quantity) {
		return build( //
				AI.SSCC, sscc('0', companyPrefix, unitloadNo), //
				AI.GTIN, gtin, //
				AI.BEST_BEFORE, bbd, //
				AI.BATCH_LOT, batchNo, //
				AI.COUNT, quantity, //
				AI.UNITLOAD, unitloadNo//
				);
	}
	
	/**
	 * The fields come out in the order GTIN, BEST_BEFORE, BATCH_LOT. Only the batch is variable
	 * length, and as the last field it loses its separator, so the result has none.
	 */
	public static String toGS1(String gtin, String batchNo, LocalDate bbd) {
		return build(//
				AI.GTIN, gtin, //
				AI.BEST_BEFORE, bbd, //
				AI.BATCH_LOT, batchNo//
				);
	}

	/**
	 * A parse failure is logged at debug level and becomes an empty Optional. A malformed date
	 * raises DateTimeParseException from parseDate, which this catch does not cover.
	 */
	public static Optional<GS1BatchNo> getBatchNo(String barcode) {
		try {
			GS1 data = GS1.getCode128Data(barcode, '\u001d');
			return data.getBatchNo();
		} catch (IllegalArgumentException e) {
			if (log.isDebugEnabled()) {
				log.debug("While parsing " + barcode, e);
			}
			return Optional.empty();
		}
	}

	public static GS1 getCode128Data(String s) {
		return getCode128Data(s, '\u001d');
	}

	/**
	 * Throws IllegalArgumentException on null input, an unknown AI, a value shorter than its AI's
	 * minimum, or a barcode with none of GTIN, SSCC or CONTENT. A repeated AI keeps its last
	 * value.
	 */
	public static GS1 getCode128Data(String s, char fnc1) {
		if (s == null)
			throw new IllegalArgumentException("Null string is not a GS1 barcode");
		StringBuilder ai = new StringBuilder();
		EnumMap<AI, String> data = new EnumMap<>(AI.class);
		int index = 0;
		// The accumulated AI grows one character per pass until it matches a prefix exactly, so
		// "240" is found after "2" and "24" miss.
		while (index < s.length()) {
			ai.append(s.charAt(index++));
			AI info = getAI(ai.toString());
			if (info != null) {
				StringBuilder value = new StringBuilder();
				// Reads at most max characters and stops early at FNC1. The separator is consumed
				// before the break, so it is never part of the value.
				for (int i = 0; i < info.max && index < s.length(); i++) {
					char c = s.charAt(index++);
					if (c == fnc1)
						break;
					value.append(c);
				}
				// After a field that stopped by reaching its max length, this skips a separator
				// that follows it. For example, with "01"+14 digits+FNC1+"17…" the FNC1 is skipped
				// here, not inside the loop.
				if (index < s.length() && s.charAt(index) == fnc1) {
					index++;
				}
				if (value.length() < info.min) {
					throw new IllegalArgumentException("Short field for AI \"" + ai + "\": \"" + value + "\".");
				}
				data.put(info, value.toString());
				ai.setLength(0);
			}
		}
		// Characters left over that never formed a known prefix mean an unknown AI. The message
		// marks the failure point with '>'.
		if (ai.length() > 0)
			throw new IllegalArgumentException("Unknown GS1 Application ID \"" + ai + "\"." + Strings.left(s, index) + ">"
					+ Strings.right(s, s.length() - index));
		if (!data.containsKey(AI.GTIN) && !data.containsKey(AI.SSCC) && !data.containsKey(AI.CONTENT))
			throw new IllegalArgumentException("GS1 barcode must contain a core identifier (GTIN 01, SSCC 00, or CONTENT 02).");
		return new GS1(data);
	}

	/**
	 * Looks for the value of one AI by scanning the string token by token. An unknown AI or a
	 * short field makes nextToken throw, and that exception passes out of this method.
	 */
	public static Optional<String> get(AI ai, String s) {
		char seperator = '\u001d';
		int index = 0;
		while (index < s.length()) {
			Pair<AI, String> token = nextToken(s, index, '\u001d');
			if (token == null)
				return Optional.empty();
			if (token.left == ai) {
				return Optional.of(token.right);
			}
			// The token length does not include a separator consumed inside nextToken, which is
			// why the separator is skipped separately below.
			index += token.left.prefix.length() + token.right.length();
			if (index < s.length() && s.charAt(index) == '\u001d') {
				index++;
			}
		}
		return Optional.empty();
	}

	/**
	 * Reads one AI and its value starting at start, the same way getCode128Data does, but it does
	 * not skip a trailing separator. It throws rather than returning null.
	 */
	public static Pair<AI, String> nextToken(String s, int start, char fnc1) {
		StringBuilder ai = new StringBuilder();
		int index = start;
		while (index < s.length()) {
			ai.append(s.charAt(index++));
			AI info = getAI(ai.toString());
			if (info != null) {
				StringBuilder value = new StringBuilder();
				for (int i = 0; i < info.max && index < s.length(); i++) {
					char c = s.charAt(index++);
					if (c == fnc1)
						break;
					value.append(c);
				}
				if (value.length() < info.min) {
					throw new IllegalArgumentException("Short field for AI \"" + ai + "\": \"" + value + "\".");
				}
				return new Pair<>(info, value.toString());
			}
		}
		throw new IllegalArgumentException("Unknown GS1 Application ID \"" + ai + "\"." + Strings.left(s, start) + ">"
				+ Strings.left(s, 0 - start));
	}

	/**
	 * The prefix-to-AI map is built lazily and held softly. If the garbage collector clears it,
	 * the next getAI call rebuilds it from AI.values().
	 */
	private static SoftReference<Map<String, AI>> aiMapReference = new SoftReference<Map<String, AI>>(null);
	/**
	 * Null for an instance made by empty(). contains, get, getString and stream read this map
	 * directly, so callers test isEmpty first, as map and getBatchNo do.
	 */
	private final Map<AI, String> data;

	private static AI getAI(String aiPrefix) {
		Map<String, AI> map = aiMapReference.get();
		if (map == null) {
			map = new TreeMap<>();
			for (AI ai : AI.values()) {
				map.put(ai.prefix, ai);
			}
			aiMapReference = new SoftReference<>(map);
		}
		return map.get(aiPrefix);
	}

	/**
	 * gtin may hold a CONTENT value, and bestBefore and batchNo are null when those fields are
	 * missing.
	 */
	public static record GS1BatchNo(String gtin, LocalDate bestBefore, String batchNo) {
		
	}

	/**
	 * Prints the sample barcodes. getBatchNo(t).get() throws NoSuchElementException for any sample
	 * that does not yield a batch.
	 */
	public static void main(String[] args) throws Exception {
		String[] testBatch = new String[] { //
				"01050275190062051724093010H9940N\u001d", //
				"010502751900620510H9940N\u001d17240930", //
				"010502751900620510H9940N7890123467890\u001d17240930", //
				"010001234500005817270101", //
				"172701010100012345000058", //
				"010001234500005810123", //
				"0100012345000058112101011727010110123\u001d21987\u001d16250101",};
		for (String t : testBatch) {
			GS1BatchNo s = getBatchNo(t).get();
			System.out.println(s);
		}
		String[] testOthers = new String[] { //
				"0105000143918755", //
				"010500014391875521Q7P8TCVGBKEV", //
				"010500014392445921BYA2Z4L6LWQ9", //
		};
		for (String t : testOthers) {
			String s = getCode128Data(t, '\u001d').toString();
			System.out.println(s);
		}
	}

	/**
	 * Blank input gives null. Invalid digits raise DateTimeParseException.
	 */
	public static LocalDate parseDate(String data) {
		if (Strings.isBlank(data)) {
			return null;
		}
		// For example, a value ending in "0200" within a leap year resolves to the 29th.
		if (data.length() == 6 && data.endsWith("00")) {
			// a day of 00 denotes the last day of the month
			LocalDate first = LocalDate.parse(data.substring(0, 4) + "01", DATE_FORMAT);
			return first.withDayOfMonth(first.lengthOfMonth());
		}
		return LocalDate.parse(data, DATE_FORMAT);
	}

	public static String formatDate(LocalDate data) {
		if (data == null)
			return null;
		return data.format(DATE_FORMAT);
	}

	/**
	 * The first digit gives the number of decimal places in the six-digit kilogram value. Grams
	 * are raw × 10^(3−dp), so "2001234" is 12.34 kg and gives 12340. "4012345" gives 1234, because
	 * integer division truncates.
	 */
	public static int parseWeightInGrams(String data) {
		if (data.length() != 7)
			throw new IllegalArgumentException("Weights should be length 7, <DP>nnnnnn");
		int raw = Integer.parseInt(data, 1, data.length(), 10);
		switch (data.charAt(0)) {
		case '0':
			return raw * 1000;
		case '1':
			return raw * 100;
		case '2':
			return raw * 10;
		case '3':
			return raw * 1;
		case '4':
			return raw / 10;
		case '5':
			return raw / 100;
		}
		throw new IllegalArgumentException("Weights decimal places value of " + data.charAt(0) + " not supported");
	}

	/**
	 * Each AI has a prefix, a minimum and maximum value length used by both parsing and building,
	 * and a regex that is checked only when building.
	 */
	public static enum AI {
		SSCC("00", 18, "(\\d{18})"), // SEQUENTIAL SER
		GTIN("01", 14, "(\\d{14})"), // GTIN/“cases or each”, n2+n14
		CONTENT("02", 14, "(\\d{14})"), // content-of GTIN inner, n2+n14
		MtO("03", 14, "(\\d{14})"), // content-of GTIN Mixed To Order,
		BATCH_LOT("10", 1, 20, "([!%-?A-Z_a-z\\x22]{1,20})"), // LOT/BATCH
		PROD_DATE("11", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // PRODUCTION DATE
		DUE_DATE("12", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // DUE DATE
		PACKING_DATE("13", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // PACKING DATE
		BEST_BEFORE("15", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // BEST BEFORE, effectiveDate
		SELL_BY("16", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // SELL BY, effectiveDate
		EXPIRY("17", 6, "(\\d{2}(?:0\\d|1[0-2])(?:[0-2]\\d|3[01]))"), // EXPIRY, effectiveDate "in which the contents should be used",
		SERIAL_NO("21", 1, 20, "([!%-?A-Z_a-z\\x22]{1,20})"), // SERIAL
		ADDITIONAL_ID("240", 1, 30, "([!%-?A-Z_a-z\\x22]{1,30})"), // Additional product identification
		CUST_PART_NO("241", 1, 30, "([!%-?A-Z_a-z\\x22]{1,30})"), // Customer part no.
		GROSS_WEIGHT_KG("330", 7, "\\d(\\d{6})"),
		COUNT("37", 1, 8, "\\d{1,8}"), // (AI 37) Units of measure (count)
		ORDER_NUMBER("400", 1, 30, "[!%-?A-Z_a-z\\x22]{1,30}"), // customer order number
		UNITLOAD("91M1", 1, 90, "[!%-?A-Z_a-z\\x22]{1,90}"),
		;
		private String prefix;
		private int min, max;
		private String regexp;

		private AI(String prefix, int min, int max, String regexp) {
			this.prefix = prefix;
			this.min = min;
			this.max = max;
			this.regexp = regexp;
		}

		/**
		 * Used for fixed-length fields, where min equals max.
		 */
		private AI(String prefix, int len, String regexp) {
			this(prefix, len, len, regexp);
		}

		public int min() {
			return min;
		}

		public int max() {
			return max;
		}

		public String prefix() {
			return prefix;
		}

		public String prettyPrint() {
			switch (this) {
			case GTIN:
			case SSCC:
				return name();
			default:
				return Strings.prettyString(name());
			}
		}

		/**
		 * Validates the value and encodes it with its prefix. A variable field filled to its max
		 * gets no separator, which matches the parser reading exactly max characters.
		 */
		public String get(String value) {
			int len = Strings.length(value);
			if (len < min || len > max) {
				throw new IllegalArgumentException(name() + ": The value must be in the range[" + min + ", " + max + "] '" + value + "'");
			}
			if (!value.matches(regexp)) {
				throw new IllegalArgumentException(
						name() + ": The value must match " + regexp + " for value '" + Strings.displayNonPrintingChars(value) + "'");
			}
			String out = prefix + value;
			// variable length values are terminated by the group separator
			if (len < max) {
				out += '\u001d';
			}
			return out;
		}

	}

	/**
	 * Unlike getCode128Data, a failure here returns GS1.empty() rather than throwing.
	 */
	public static GS1 parse(String barcode) {
		try {
			return getCode128Data(barcode, '\u001d');
		} catch (IllegalArgumentException e) {
			log.info("While parsing GS1 {}", barcode);
			if (log.isTraceEnabled()) {
				log.trace("While parsing GS1 {}", barcode, e);
			}
			return GS1.empty();
		}
	}

	public static String build(AI ai1, Object value1) {
		return buildComponents(ai1, value1);
	}

	public static String build(AI ai1, Object value1, AI ai2, Object value2) {
		return buildComponents(ai1, value1, ai2, value2);
	}

	public static String build(AI ai1, Object value1, AI ai2, Object value2, AI ai3, Object value3) {
		return buildComponents(ai1, value1, ai2, value2, ai3, value3);
	}

	public static String build(AI ai1, Object value1, AI ai2, Object value2, AI ai3, Object value3, AI ai4, Object value4) {
		return buildComponents(ai1, value1, ai2, value2, ai3, value3, ai4, value4);
	}

	public static String build(AI ai1, Object value1, AI ai2, Object value2, AI ai3, Object value3, AI ai4, Object value4, AI ai5,
			Object value5) {
		return buildComponents(ai1, value1, ai2, value2, ai3, value3, ai4, value4, ai5, value5);
	}

	public static String build(AI ai1, Object value1, AI ai2, Object value2, AI ai3, Object value3, AI ai4, Object value4, AI ai5,
			Object value5, AI ai6, Object value6) {
		return buildComponents(ai1, value1, ai2, value2, ai3, value3, ai4, value4, ai5, value5, ai6, value6);
	}

	/**
	 * Takes alternating (AI, value) arguments. A null value or a blank string skips its pair, and
	 * any value type other than Integer, Long, LocalDate or String is rejected.
	 */
	private static String buildComponents(Object... components) {
		if (components.length % 2 != 0) {
			throw new IllegalArgumentException("Must be pairs (AI, String)");
		}
		int len = components.length / 2;
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < len; i++) {
			AI ai = (AI) components[i * 2];
			Object value = components[i * 2 + 1];
			if (value == null){
				continue;
			}
			final String strValue;
			if (value instanceof Integer number) {
				strValue = Integer.toString(number);
			} else if (value instanceof Long longNumber) {
				strValue = Long.toString(longNumber);			
			} else if (value instanceof LocalDate date) {
				strValue = date.format(DATE_FORMAT);
			} else if (value instanceof String text) {
				if(Strings.isBlank(text)){
					continue;
				}
				strValue = text;
			}else {
				throw new IllegalArgumentException("Cannot parse value of type " + value.getClass());
			}
			out.append(ai.get(strValue));
		}
		// The final separator is dropped because a last field needs no terminator, whether it is
		// variable length or not.
		if (!out.isEmpty() && out.charAt(out.length() - 1) == '\u001d') {
			out.deleteCharAt(out.length() - 1);
		}
		return out.toString();
	}

	/**
	 * Produces 17 digits: the extension digit, the prefix, and the unit-load number left-padded
	 * with zeros to 16 minus the prefix length. It then appends the last element of
	 * EAN13.encodeEAN, giving 18 digits.
	 */
	public static String sscc(char extentionDigit, String gs1Prefix, String unitloadNo) {
		if (!unitloadNo.matches("\\d+")) {
			throw new IllegalArgumentException("Only numeric unitload numbers are supported for SSCC palette number, " + unitloadNo
					+ " is not allowed.");
		}
		int len = 1 + gs1Prefix.length() + unitloadNo.length();
		String ssccPalletNo;
		// For example, a 7-digit prefix with unit load "123" adds 16−7−3 = 6 zeros.
		if (len < 18) {
			ssccPalletNo = extentionDigit + gs1Prefix + Strings.repeat('0', 16 - gs1Prefix.length() - unitloadNo.length()) + unitloadNo;
		} else {
			// When prefix and unit load together exceed 16 digits, only the rightmost digits of
			// the unit load are kept.
			ssccPalletNo = extentionDigit + gs1Prefix + Strings.right(unitloadNo, 16 - gs1Prefix.length());
		}
		// append the check digit
		int[] ssccPalletNoEncoded = EAN13.encodeEAN(ssccPalletNo);
		ssccPalletNo = ssccPalletNo + ssccPalletNoEncoded[ssccPalletNoEncoded.length - 1];
		return ssccPalletNo;

	}

	/**
	 * The prefix and length test only decides whether a full parse is attempted. The result is
	 * true when parse succeeds.
	 */
	public static boolean isGS1(String code) {
		if (Strings.isBlank(code)) {
			return false;
		} else {
			int len = code.length();
			if (code.startsWith(AI.SSCC.prefix()) && len > AI.SSCC.min()) {
				return !parse(code).isEmpty();
			} else if (code.startsWith(AI.GTIN.prefix()) && len > AI.GTIN.min()) {
				return !parse(code).isEmpty();
			} else if (code.startsWith(AI.CONTENT.prefix()) && len > AI.CONTENT.min()) {
				return !parse(code).isEmpty();
			}
			return false;
		}
	}

	/**
	 * Checks only the leading core AI prefix and a length beyond that field's digit count, and
	 * never parses. A string can pass here and still fail isGS1.
	 */
	public static boolean isGS1Quick(String code) {
		if (Strings.isBlank(code)) {
			return false;
		} else {
			int len = code.length();
			if (code.startsWith(AI.SSCC.prefix()) && len > AI.SSCC.min()) {
				return true;
			} else if (code.startsWith(AI.GTIN.prefix()) && len > AI.GTIN.min()) {
				return true;
			} else if (code.startsWith(AI.CONTENT.prefix()) && len > AI.CONTENT.min()) {
				return true;
			}
			return false;
		}
	}

	private static String formatout(Map<GS1.AI, String> gs1) {
		return gs1.entrySet().stream()//
				.map(p -> p.getKey().prettyPrint() + ": " + p.getValue())//
				.collect(Collectors.joining(", "));
	}

	/**
	 * Renders every field as "(prefix)value" in AI declaration order, because the data is an
	 * EnumMap.
	 */
	private static String format(String seperator, GS1 gs1) {
		return gs1.stream()//
				.map(p -> "(" + p.getKey().prefix() + ")" + p.getValue())//
				.collect(Collectors.joining(seperator));
	}

	/**
	 * Only the requested AIs that are present are output, in the order of ids.
	 */
	private static String format(GS1 gs1, final AI... ids) {
		return Arrays.stream(ids)//
				.filter(id -> gs1.contains(id))//
				.map(id -> "(" + id.prefix() + ")" + gs1.get(id))//
				.collect(Collectors.joining());
	}

	/**
	 * Returns the input unchanged when it does not parse.
	 */
	public static String formatMultiLine(String gs1) {
		return parse(gs1).map(s -> format("\n", s)).orElse(gs1);
	}

	public static String format(String gs1) {
		return parse(gs1).map(s -> format("", s)).orElse(gs1);
	}

	public static String format(String gs1, final AI... ids) {
		return parse(gs1).map(s -> format(s, ids)).orElse(gs1);
	}

	public static GS1 empty() {
		return new GS1(null);
	}

	private GS1(Map<AI, String> data) {
		this.data = data;
	}

	@Override
	public String toString() {
		if (isEmpty()) {
			return "<EMPTY>";
		} else {
			return stream().map(e -> "(" + e.getKey() + ": " + e.getValue() + ")").collect(Collectors.joining(", "));
		}
	}

	public boolean isEmpty() {
		return data == null || data.isEmpty();
	}

	/**
	 * The same identifier test applies in every branch.
	 */
	public boolean isValid() {
		if (contains(AI.BEST_BEFORE)) {
			return contains(AI.GTIN) || contains(AI.CONTENT) || contains(AI.MtO);
		} else if (contains(AI.BATCH_LOT)) {
			return contains(AI.GTIN) || contains(AI.CONTENT) || contains(AI.MtO);
		} else {
			return contains(AI.GTIN) || contains(AI.CONTENT) || contains(AI.MtO);
		}
	}

	public boolean contains(final AI ai) {
		return data.containsKey(ai);
	}

	public String get(final AI ai) {
		return data.get(ai);
	}

	/**
	 * Returns the first non-blank value, in the order of ais.
	 */
	public Optional<String> getFirst(final AI... ais) {
		for (final AI ai : ais) {
			String value = get(ai);
			if (!Strings.isBlank(value)) {
				return Optional.of(value);
			}
		}
		return Optional.empty();
	}

	public Optional<String> getString(final AI ai) {
		return Optional.ofNullable(data.get(ai));
	}

	/**
	 * A non-numeric value is logged at error level and gives an empty Optional.
	 */
	public Optional<Integer> getInt(final AI ai) {
		String value = get(ai);
		if (Strings.isBlank(value)) {
			return Optional.empty();
		} else {
			try {
				int i = Integer.parseInt(value);
				return Optional.of(i);
			} catch (NumberFormatException e) {
				log.error("While parsing {}", ai, e);
				return Optional.empty();
			}
		}
	}

	public Stream<Map.Entry<AI, String>> stream() {
		return data.entrySet().stream();
	}

	/**
	 * Empty instances never call f, and a null result from f becomes Optional.empty().
	 */
	public <T> Optional<T> map(Function<GS1, T> f) {
		if (isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.ofNullable(f.apply(this));
		}
	}

	/**
	 * The product code falls back from GTIN to CONTENT. The date is taken from the first of
	 * BEST_BEFORE, EXPIRY and SELL_BY that is present.
	 */
	public Optional<GS1BatchNo> getBatchNo() {
		if (isEmpty()) {
			return Optional.empty();
		}
		String gtin = get(AI.GTIN);
		if (gtin == null) {
			gtin = get(AI.CONTENT);
		}
		if (gtin == null) {
			return Optional.empty();
		}
		LocalDate bbd = parseDate(get(AI.BEST_BEFORE));
		if (bbd == null) {
			bbd = parseDate(get(AI.EXPIRY));
		}
		if (bbd == null) {
			bbd = parseDate(get(AI.SELL_BY));
		}
		String batch = get(AI.BATCH_LOT);

		log.warn("Parsing GS1 GTIN {}, BBD {}, BATCH {} ", gtin, bbd, batch);
		return Optional.of(new GS1BatchNo(gtin, bbd, batch));
	}

}
