/*
 * Maps the JVM's ISO country codes to display names and back, using one sorted code array and a
 * name array kept index-aligned with it, so a binary search on codes finds the matching name.
 */
package uk.wellarix.mediamagic.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.debug.MLogger;
import uk.wellarix.mediamagic.core.utils.Strings;

public class CountryCode {

	public static final Logger log = MLogger.log(CountryCode.class);

	private static final String isoCodes[] = Locale.getISOCountries();
	private static final String isoCountryNames[];

	static {
		// Sorting must come before the names are built: binarySearch needs sorted codes, and each
		// name is read at its code's index.
		Arrays.sort(isoCodes);
		isoCountryNames = Arrays.stream(isoCodes).map( (iso) -> new Locale("", iso).getDisplayCountry() ).toArray(String[]::new);
	}

	public static boolean isLocal(String countryCode) {
		// Null or empty counts as local, as does GB; every other code does not.
		if( Strings.isEmpty(countryCode)) {
			return true;
		}
		return Strings.equals("GB",countryCode);
	}

	public static List<String> getCodes() {
		return Collections.unmodifiableList( Arrays.asList(isoCodes));
	}

	public static List<String> sortOnCountryName(List<String> codes) {
		// Sorts the caller's list in place, so passing the unmodifiable list from getCodes()
		// throws.
		codes.sort( Comparator.comparing(CountryCode::getCountryName));
		return codes;
	}

	public static String getCountryName(String code) {
		int i = Arrays.binarySearch(isoCodes, code );
		if( 0 <= i && i < isoCountryNames.length) {
			return isoCountryNames[i];
		}
		// An unknown code is returned unchanged.
		return code;
	}

	public static String getCodeForCountryName(String name) {
		// Linear scan over display names in the default locale; gives null when no name matches.
		for( String code : isoCodes) {
			if( Strings.equals(name, getCountryName(code))) {
				return code;
			}
		}
		return null;
	}



	public static void main(String[] args) {
		System.out.println("Codes: "+Arrays.toString(isoCodes));
		System.out.println(Locale.getDefault().getCountry());
		System.out.println("Is local GB "+isLocal("GB")+" for "+getCountryName("GB"));
		System.out.println("Is local FR "+isLocal("FR")+" for "+getCountryName("FR"));
		System.out.println("Is local FR "+isLocal("IE")+" for "+getCountryName("IE"));
	}

	public static boolean exists(String countryCode) {
		return Arrays.binarySearch(isoCodes, countryCode) >= 0;
	}
}
