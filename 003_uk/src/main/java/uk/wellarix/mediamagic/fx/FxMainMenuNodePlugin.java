/*
 * Adapts the menu-plugin handle callback for plugins that only build a node. handle asks the
 * subclass for a root node, passing the source parent, and gives a non-null result to showNode,
 * ignoring the Runnable it returns. An IOException while building is rethrown unchecked.
 */
package uk.wellarix.mediamagic.fx;

import java.io.IOException;
import java.util.function.Function;

import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.flow.ApplicationContext;

public abstract class FxMainMenuNodePlugin extends FxMainMenuPlugin {

  /**
   * THis returns the root node of whatever the plugin is invoking.<br>
   */
  public abstract Node createRootNode(ApplicationContext context, Node rootNode) throws IOException;


  @Override
  public void handle(ApplicationContext context, Parent source, Function<Node, Runnable> showNode) {
    try {
      Node child = createRootNode(context, source);
      if (child != null) {
        showNode.apply(child);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

}
