/*
 * Lets an implementer produce its message text from a supplied ResourceBundle.
 */
package uk.wellarix.mediamagic.common.i18n;

import java.util.ResourceBundle;

public interface LocalisedMessage {
  String getLocalisedMessage(ResourceBundle msgs);
}
