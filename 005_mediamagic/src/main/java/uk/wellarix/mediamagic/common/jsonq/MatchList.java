/*
 * Declares an empty class with no fields or methods.
 */
package uk.wellarix.mediamagic.common.jsonq;

public class MatchList {
}
