/*
 * Swaps the view shown in a flow's root pane at once, with no animation. displayState fills in a
 * missing title, binds the flow title to non-popup contexts, disables every existing child, then
 * attaches the new node anchored to all edges and enables it. The old node is removed straight
 * away unless a popup is opened forward, in which case it stays beneath the popup.
 */
package uk.wellarix.mediamagic.fx.flow;

import com.sun.javafx.scene.traversal.Direction;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.DataUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class BasicFlow extends Flow {
  private static final Logger log = MLogger.log(BasicFlow.class);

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
    // Assertions only, so with them off a null view fails later, at the anchor calls.
    assert newNode != null;
    
    if ( newContext.getTitle() == null) {
      newContext.setTitle(DataUtils.coalease(oldContext == null ? null : oldContext.getTitle(), getTitle()));
    }
    
    if ( !newContext.isPopup()) {
      this.titleProperty().unbind();
      this.titleProperty().bind(newContext.titleProperty());
    }
    
    
    // Existing children are disabled so only the new node takes input; a bound disable property
    // cannot be set, hence the exception.
    for(Node n : getRootContext().getRootNode().getChildren()) {
      if ( n.disableProperty().isBound() )
        // This should never happen, but one can never be sure.
        throw new IllegalStateException("The disble property on " + n.getClass() + " has been bound.");
      n.setDisable(true);
    }
    ObservableList<Node> children = getRootContext().getRootNode().getChildren();


    //
    // Ensure the node is not attached
    children.remove(newNode);

    AnchorPane.setBottomAnchor(newNode, 0d);
    AnchorPane.setTopAnchor(newNode, 0d);
    AnchorPane.setLeftAnchor(newNode, 0d);
    AnchorPane.setRightAnchor(newNode, 0d);
    // Going back places the new node under the old one; the old node must be a child, since an
    // index of -1 makes add throw.
    if ( dir == Direction.PREVIOUS) {
      children.add(children.indexOf(oldNode), newNode);
    } else {
      children.add(newNode);
    }
    // Book sheet order: N <- O
    newNode.setDisable(false);
    

    // Removal happens immediately here, unlike the animated flow, which waits for its transition
    // to end.
    boolean keepOld = newContext.isPopup() && dir == Direction.NEXT;
    if( !keepOld)
      if ( oldNode != null)
        children.remove(oldNode);

    log.trace("The root pane has {0} children",  children.size());
  }
}
