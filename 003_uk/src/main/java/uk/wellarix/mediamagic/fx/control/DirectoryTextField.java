/*
 * Like DirectoryField but holds the path as a String property, with DirectoryTextFieldSkin as its
 * default skin.
 */
package uk.wellarix.mediamagic.fx.control;

import javafx.beans.DefaultProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

@DefaultProperty("value")
public class DirectoryTextField extends Control{

   /**
    * The path as plain text; no File conversion happens here.
    */
   private final StringProperty file = new SimpleStringProperty();

   public final StringProperty fileProperty() {
      return file;
   }

   public final String getFile() {
      return fileProperty().get();
   }

   public final void setFile(String file) {
      fileProperty().set(file);
   }

   @Override protected Skin<?> createDefaultSkin() {
      return new DirectoryTextFieldSkin(this);
   }

}
