/*
 * Defines what the UI asks of the host application: status messages, adding a node with a Runnable
 * that later closes it, running flows, the server address and a debug flag.
 */
package uk.wellarix.mediamagic.fx;

import java.util.function.BiFunction;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.Flow;

public interface ApplicationService {
	void setMessage(String message);

	Runnable addNewNode(Node n);

	void realiseFlow(String title, BiFunction<ApplicationContext, Pane, Flow> flowSupplier);

	String getServerAddress();

	boolean isDebug();

	/**
	 * No-op version: prints messages to standard output, reports debug as true, returns the
	 * loopback address and a Runnable that does nothing.
	 */
	final class Null implements ApplicationService {

		@Override
		public void setMessage(String message) {
			System.out.println("MESSAGE: "+ message);
		}

		@Override
		public boolean isDebug() {
			return true;
		}

		@Override
		public Runnable addNewNode(Node n) {
			return () -> { };
		}

		@Override
		public void realiseFlow(String title, BiFunction<ApplicationContext, Pane, Flow> flowSupplier) { }

		@Override
		public String getServerAddress() {
			return "127.0.0.1";
		}
	}
}
