/*
 * Shows a new view context's active node in the flow's root pane, either replacing the previous
 * view or stacking on top of it. The flow's title follows the new context unless that context is a
 * popup. Every existing child is disabled, and the new node is anchored to all four edges and then
 * enabled again, so only the newest view takes input.
 */
package uk.wellarix.mediamagic.fx.flow;

import com.sun.javafx.scene.traversal.Direction;

import java.util.logging.Level;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import uk.wellarix.mediamagic.common.utils.DataUtils;
import uk.wellarix.mediamagic.debug.MLogger;

public class BasicFlow extends Flow {
   public BasicFlow(FlowContext context) {
      super(context);
   }

   public BasicFlow(Pane root, FlowContext context) {
      super(root, context);
   }

   @Override
   public void displayState(ViewContext oldContext, ViewContext newContext, Direction dir) {
      Node oldNode = oldContext == null ? null : oldContext.getActiveView();
      Node newNode = newContext.getActiveView();
      assert newNode != null;
      // A context without its own title takes the old context's title, or the flow's title when
      // there is no old context or the old one has no title.
      if (newContext.getTitle() == null) {
         newContext.setTitle((String) DataUtils.coalease(oldContext == null ? null : oldContext.getTitle(), getTitle()));
      }
      if (!newContext.isPopup()) {
         titleProperty().unbind();
         titleProperty().bind((ObservableValue) newContext.titleProperty());
      }

      // Disabling every child first leaves only the new node enabled; a bound disable property
      // cannot be set, so that case is reported as an error.
      for (Node n : getRootContext().getRootNode().getChildren()) {
         if (n.disableProperty().isBound()) {
            throw new IllegalStateException("The disble property on " + n.getClass() + " has been bound.");
         }
         n.setDisable(true);
      }

      ObservableList<Node> children = getRootContext().getRootNode().getChildren();
      children.remove(newNode);
      AnchorPane.setBottomAnchor(newNode, 0d);
      AnchorPane.setTopAnchor(newNode, 0d);
      AnchorPane.setLeftAnchor(newNode, 0d);
      AnchorPane.setRightAnchor(newNode, 0d);
      // Going back inserts the new node just before the old one, so it sits underneath the old
      // node until that node is removed.
      if (dir == Direction.PREVIOUS) {
         children.add(children.indexOf(oldNode), newNode);
      } else {
         children.add(newNode);
      }
      newNode.setDisable(false);
      // A popup opened going forward keeps the previous view in the pane underneath it; any other
      // transition removes that view.
      boolean keepOld = newContext.isPopup() && dir == Direction.NEXT;
      if (!keepOld && oldNode != null) {
         children.remove(oldNode);
      }
      MLogger.log(this).log(Level.FINEST, "The root pane has {0} children", children.size());
   }
}
