/*
 * A control holding a chosen directory as a File property; its default skin shows the path in a
 * read-only field beside a browse button that opens a directory chooser.
 */
package uk.wellarix.mediamagic.fx.control;

import java.io.File;

import javafx.beans.DefaultProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

@DefaultProperty("value")
public class DirectoryField extends Control{

   private final ObjectProperty<File> file = new SimpleObjectProperty<File>();

   public final ObjectProperty<File> fileProperty() {
      return file;
   }

   public final File getFile() {
      return fileProperty().get();
   }

   public final void setFile(File file) {
      fileProperty().set(file);
   }

   @Override protected Skin<?> createDefaultSkin() {
      return new DirectoryFieldSkin(this);
   }

}
