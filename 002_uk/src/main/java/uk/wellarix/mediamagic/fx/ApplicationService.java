/*
 * Defines what UI code needs from the running application: posting a status message, showing a
 * node with a way to remove it again, running a named flow, and the server address. Null is a
 * stand-alone implementation that prints messages and does nothing else.
 */
package uk.wellarix.mediamagic.fx;

import java.util.function.BiFunction;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

import uk.wellarix.mediamagic.fx.flow.ApplicationContext;
import uk.wellarix.mediamagic.fx.flow.Flow;

public interface ApplicationService {
	
	void setMessage(String string);

	
	/**
	 * Show new Node.
	 * 
	 * @param n  Node to add
	 * @return  Runnable that removes the node again.
	 */
	Runnable addNewNode(Node n);
	
	void realiseFlow(String title, BiFunction<ApplicationContext, Pane, Flow> func);

	String getServerAddress();

	
	/**
	 * addNewNode here returns a removal Runnable that does nothing, and the server address is
	 * always loopback.
	 */
	public final static class Null implements ApplicationService {
		@Override public void setMessage(String string) {
			System.out.println("MESSAGE: "+string);
		}
		@Override public Runnable addNewNode(Node n) {return () -> {};	}
		
		@Override public void realiseFlow(String string, BiFunction<ApplicationContext, Pane, Flow> func) {
			
		}
		@Override public String getServerAddress() {return "127.0.0.1";}
	}
}
