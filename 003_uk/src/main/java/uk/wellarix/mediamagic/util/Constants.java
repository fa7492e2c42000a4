/*
 * Two enumerations that name highlight colours and print output kinds, with no behaviour.
 */
package uk.wellarix.mediamagic.util;

public class Constants {

    public enum HighlightColour {
        Red, Yellow, Green, Blue;
    }
    
    public enum PrintFlavour {
        Printer, File, Email, LinePrinter
    }
    
}
