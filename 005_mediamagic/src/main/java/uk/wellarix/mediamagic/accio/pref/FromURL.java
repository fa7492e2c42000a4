package uk.wellarix.mediamagic.accio.pref;

import java.net.URL;

/**
 * Interface to be implemented by {@link Configuration} types that can be created from a URL 
 * 
 */
public interface FromURL<T> {
	/**
	 * Builds a configuration of type T from the given URL.
	 */
	T configureFromURL(URL url);
}
