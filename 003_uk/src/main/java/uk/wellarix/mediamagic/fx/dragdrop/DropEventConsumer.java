package uk.wellarix.mediamagic.fx.dragdrop;

import javafx.scene.input.DragEvent;

/**
 * An interface that is realised to support drag/drop operations
 * @param <S> the source class
 * @param <T> the target/destination class
 * 
 */
public interface DropEventConsumer<S, T> {
  /**
   * Called whenever data has been dropped.
   * @param e the drag event
   * @param source
   * @param target
   */
  void onDataDropped(DragEvent e, S source, T target);
}
