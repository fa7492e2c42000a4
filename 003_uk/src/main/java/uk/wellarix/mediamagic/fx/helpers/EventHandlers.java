package uk.wellarix.mediamagic.fx.helpers;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * uk.wellarix.mediamagic.fx.helpers.EventHandlers
 * 
 * Helper class for FX Event Handlers
 * 
 */
public class EventHandlers {

  /**
   * Chains two <code>EventHandler&lt;? super E&gt;</code>'s together
   * causing them to be executed sequentially if either
   * is <code>null</code> then return the other
   */
  public static final <E extends Event> EventHandler<? super E> seq(final EventHandler<? super E> a, final EventHandler<? super E> b) {
    if (a == null) {
      return b;
    }
    if (b == null) {
      return a;
    }
    // b runs only if a did not consume the event, so a can stop b. Both receive the same event
    // object.
    return (E e) -> {
      a.handle(e);
      if (! e.isConsumed()) {
        b.handle(e);
      }
    };
  }



}
