/*
 * Routes a window's key events through a keyboard-style barcode scanner before normal dispatch.
 * The wrapper replaces the window's dispatcher and keeps the previous one as the inner dispatcher.
 * Key events the scanner consumes are held in a buffer together with their dispatch chain. On a
 * reset they are replayed through the inner dispatcher, and on a completed dispatch they are
 * dropped. Every other event goes straight to the inner dispatcher.
 */
package uk.wellarix.mediamagic.fxcommon;

import java.util.LinkedList;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;
import javafx.event.EventType;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;
import javafx.util.Pair;

import uk.wellarix.mediamagic.javapos.BarcodeManager;
import uk.wellarix.mediamagic.javapos.BarcodeScanner;
import uk.wellarix.mediamagic.javapos.FxKeyboardScanner;

public class MBarcodeEventDispatcher implements EventDispatcher {

        /**
         * Buffered key events in arrival order, each paired with its chain so a replay follows the
         * original route.
         */
        private final LinkedList<Pair<Event, EventDispatchChain>> buffer = new LinkedList<Pair<Event, EventDispatchChain>>();
        private final EventDispatcher innerDispatcher;

        public MBarcodeEventDispatcher(EventDispatcher innerDispatcher) {
                // Wrapping an instance of this class is rejected, so registering twice on the same
                // window throws instead of stacking wrappers.
                if (innerDispatcher instanceof MBarcodeEventDispatcher) {
                        throw new IllegalArgumentException("Recursive call to event dispatcher");
                }
                this.innerDispatcher = innerDispatcher;
        }


        public FxKeyboardScanner getKeyScanner() {
                // The scanner is looked up on every call, so replacing it in BarcodeManager takes
                // effect without re-registering.
                BarcodeScanner scanner = BarcodeManager.getScanner();
                if (scanner instanceof FxKeyboardScanner)
                        return (FxKeyboardScanner) scanner;

                return null;
        }

        public void replay () {
                while (!buffer.isEmpty()) {
                        // remove() takes from the head, so replay keeps the order in which the
                        // events were buffered.
                        Pair<Event, EventDispatchChain> e = buffer.remove();
                        innerDispatcher.dispatchEvent(e.getKey(), e.getValue());
                }
        }

        @Override
        public Event dispatchEvent(Event event, EventDispatchChain tail) {
                if ((event.getSource() == Event.NULL_SOURCE_TARGET) && (event instanceof KeyEvent)) {
                        EventType<? extends Event> type = event.getEventType();
                        FxKeyboardScanner scanner = getKeyScanner();
                        //If these are not key events, pass on immediately
                        //Events aimed at fake focus targets are passed on unchanged
                        if ((scanner != null) && ((type == KeyEvent.KEY_PRESSED) || (type == KeyEvent.KEY_TYPED) || (type == KeyEvent.KEY_RELEASED)) && (!event.getTarget().getClass().getName().contains("FakeFocus"))) {
                                switch(scanner.handle((KeyEvent)event)) {
                                        case CONSUME:
                                                // The event is held back, and returning null stops
                                                // its dispatch for now.
                                                buffer.add(new Pair<Event, EventDispatchChain>(event, tail));
                                                return null;
                                        case RESET:
                                                // The buffered keys are replayed first, then the
                                                // current event falls through to normal dispatch
                                                // after them.
                                                replay();
                                                buffer.clear();
                                                break;
                                        case DISPATCHED:
                                                // The scanner used the buffered keys, so they are
                                                // discarded and the current event is stopped too.
                                                buffer.clear();
                                                return null;
                                        default:
                                                break;
                                }
                        }
                }
                return innerDispatcher.dispatchEvent(event, tail);
        }

        public static void registerBarcodeListener(Window window) {
                if (window == null) {
                        throw new IllegalArgumentException("Node must not be null");
                }
                // With any other scanner type, the window's dispatcher is left unchanged.
                if (BarcodeManager.getScanner() instanceof FxKeyboardScanner) {
                        EventDispatcher old = window.getEventDispatcher();
                        window.setEventDispatcher(new MBarcodeEventDispatcher(old));
                }
        }
}
