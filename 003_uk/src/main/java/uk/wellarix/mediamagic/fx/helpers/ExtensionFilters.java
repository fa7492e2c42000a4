/*
 * Shared FileChooser filters for CSV, XML, LDIF and vCard files, each with a description and a
 * single lowercase extension pattern. Each is one static instance reused wherever it is added.
 */
package uk.wellarix.mediamagic.fx.helpers;

import javafx.stage.FileChooser;

public class ExtensionFilters {
  public static final FileChooser.ExtensionFilter CSV = new FileChooser.ExtensionFilter("CSV File", new String[] {"*.csv"});

  public static final FileChooser.ExtensionFilter XML = new FileChooser.ExtensionFilter("XML File", new String[] {"*.xml"});

  public static final FileChooser.ExtensionFilter LDIF = new FileChooser.ExtensionFilter("LDIF File", new String[] {"*.ldif"});

  public static final FileChooser.ExtensionFilter VCARD = new FileChooser.ExtensionFilter("vCard File", new String[] {"*.vcard"});
}
