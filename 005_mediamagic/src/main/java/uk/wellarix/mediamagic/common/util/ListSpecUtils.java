/*
 * Expands a comma-separated list spec, such as "2,8-12,A-a", into strings padded to a fixed width.
 * Numeric items and ranges are zero-padded with %0Nd, and word items and letter ranges are
 * right-aligned by formatToWidth with spaces turned into '0'.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;

public class ListSpecUtils {
	private final static Logger log = MLogger.log(ListSpecUtils.class);

	/**
	 * With size 2, "8 - 12" gives "08" to "12". A reversed range yields nothing, and numbers wider
	 * than size are not cut.
	 */
	public static List<String> parseNumberRange(int size, String s) {
		ArrayList<String> out = new ArrayList<>();
		if (s.matches("\\d+\\s*-\\s*\\d+")) {
			int start = Integer.parseInt(s.substring(0, s.indexOf('-')).trim());
			int end = Integer.parseInt(s.substring(s.indexOf('-') + 1).trim());
			for (int i = start; i <= end; i++) {
				out.add(String.format("%0" + size + "d", i));
			}
		}
		return out;
	}
	/**
	 * Only the first character of each bound is used, and non-letters are dropped. "A - a" gives
	 * A–Z then a, skipping the symbols between 'Z' and 'a'.
	 */
	public static List<String> parseLetterRange(int size, String s) {
		ArrayList<String> out = new ArrayList<>();
		if (s.matches("\\w+\\s*-\\s*\\w+")) {
			String start = s.substring(0, s.indexOf('-')).trim();
			String end = s.substring(s.indexOf('-') + 1).trim();
			for (char i = start.charAt(0); i <= end.charAt(0); i++) {
				if(Character.isAlphabetic(i)){
					out.add(formatToWidth(size, Character.toString(i)));
				}
			}
		}
		return out;
	}

	/**
	 * Parts are split on commas with surrounding spaces, and empty parts are skipped. A part
	 * containing a dash that is neither a numeric nor a single-letter range throws, as does any
	 * part that is not a number or a word.
	 */
	public static List<String> toList(int size, String spec) {
		log.info("Parsing spec <" + spec + ">");
		String[] specs = spec.split("\\s*,\\s*");
		ArrayList<String> out = new ArrayList<>();
		for (String s : specs) {
			log.info("Part <" + s + ">");
			if(s.isEmpty()){
				log.info("Skipping empty Spec part.");
				continue;
			}
			if (s.contains("-")) {
				s = s.trim();
				if (s.matches("\\d+\\s*-\\s*\\d+")) {
					out.addAll(parseNumberRange(size, s));
				} else if (s.matches("\\w\\s*-\\s*\\w")) {
					out.addAll(parseLetterRange(size, s));
				}else{
					throw new IllegalArgumentException("Known list spec " + s);
				}
			} else if (s.trim().matches("\\d+")) {
				out.add(String.format("%0" + size + "d", Integer.parseInt(s.trim())));
			}else if (s.trim().matches("\\w+")) {
				out.add(formatToWidth(size, s));
			}else{
				throw new IllegalArgumentException("Known list spec " + s);
			}
		}
		return out;
	}

	// right-aligns to the given width, padding with zeros
	private static String formatToWidth(int size, String s) {
		s = String.format("%" +size+ "s",s.trim());
		s=  s.replace(' ', '0');
		return s;
	}

	public static void main(String[] args) {
		System.out.println(toList(2, "     A, 2,3 ,4 ,7   , 8 -  12, A,B,  D, A -   a"));
	}
}
