/*
 * Replaces the view shown in a flow's root pane and animates the change by navigation direction.
 * displayState disables every current child, attaches the new context's node, enables only that
 * node and binds the flow title to non-popup contexts. It then starts a slide, explode or implode
 * animation with a callback that removes the old node when the animation ends, unless a popup is
 * opened forward. Each animation caches the node for speed while running and puts back its earlier
 * cache setting at the end.
 */
package uk.wellarix.mediamagic.fx.flow;

import javafx.scene.robot.Robot;
import com.sun.javafx.scene.traversal.Direction;

import javafx.animation.Interpolator;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.TranslateTransition;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import org.slf4j.Logger;

import uk.wellarix.mediamagic.core.utils.DataUtils;
import uk.wellarix.mediamagic.core.debug.MLogger;

public class AnimatedFlow extends Flow {
  private static final Logger log = MLogger.log(AnimatedFlow.class);
  

  public AnimatedFlow(FlowContext context) {
    super(context);
  }


  public AnimatedFlow(Pane root, FlowContext context) {
    super(root, context);
  }


  @Override
  public void displayState(ViewContext oldContext, ViewContext newContext, Direction dir) {
    // oldContext is null when nothing was shown before, which leaves oldNode null so the later
    // removal is skipped.
    Node oldNode = oldContext == null ? null : oldContext.getActiveView();
    Node newNode = newContext.getActiveView();
    
    // A context without its own title is given one derived from the previous context's title and
    // this flow's current title.
    if ( newContext.getTitle() == null) {
      newContext.setTitle(DataUtils.coalease(oldContext == null ? null : oldContext.getTitle(), getTitle()));
    }
    
    
    // Every child already present is disabled so it stops taking input; setting a bound disable
    // property would fail, so a bound one is reported with an explicit exception.
    for(Node n : getRootContext().getRootNode().getChildren()) {
      if ( n.disableProperty().isBound() )
        // This should never happen, but one can never be sure.
        throw new IllegalStateException("The disble property on " + n.getClass() + " has been bound.");
      n.setDisable(true);
    }
    // newNode is removed before being added back below, because a JavaFX parent rejects the same
    // node twice in its child list.
    ObservableList<Node> children = getRootContext().getRootNode().getChildren();


    //
    // Ensure the node is not attached
    children.remove(newNode);

    AnchorPane.setBottomAnchor(newNode, 0d);
    AnchorPane.setTopAnchor(newNode, 0d);
    AnchorPane.setLeftAnchor(newNode, 0d);
    AnchorPane.setRightAnchor(newNode, 0d);
    // Going back, the new node is inserted at the old node's index so it sits beneath the old one,
    // which then animates away to reveal it. The old node must be a child here, since an index of
    // -1 would make add throw.
    if ( dir == Direction.PREVIOUS) {
      children.add(children.indexOf(oldNode), newNode);
    } else {
      children.add(newNode);
    }
    // Book sheet order: N <- O
    newNode.setDisable(false);

    // An old view stays under a popup opened forward; otherwise its removal waits for the
    // animation's finish handler, so it stays visible during the transition.
    boolean keepOld = newContext.isPopup() && dir == Direction.NEXT;
    Runnable removeOldNode = () -> { 
      if( !keepOld && oldNode != null)
        children.remove(oldNode);
      };
      
    // A popup leaves the flow title bound to the view beneath it; otherwise the old binding is
    // dropped and the title follows the new context.
    if ( !newContext.isPopup()) {
      this.titleProperty().unbind();
      this.titleProperty().bind(newContext.titleProperty());
    }

    // Forward moves animate the new node and backward moves animate the old one, which needs a
    // non-null oldContext; DOWN and any other direction slide the new node down.
    if ( dir == Direction.NEXT ) {
      if ( newContext.isPopup() ) {
        explode(newNode, removeOldNode);
      } else {
        slideIn(newNode, removeOldNode);
      }

    } else if ( dir == Direction.PREVIOUS) {
      if ( oldContext.isPopup() ) {
        implode(oldNode, removeOldNode);
      } else {
        slideOut(oldNode, removeOldNode);
      }
    } else if ( dir == Direction.DOWN) {
      slideDown(newNode, removeOldNode);
    } else {
      slideDown(newNode, removeOldNode);
    }

    log.trace("The root pane has {0} children",  children.size());
  }

  /**
   * Reads the pointer position in screen coordinates; JavaFX only allows a Robot to be created on
   * its application thread.
   */
  public Point2D getMousePosition() {
    Robot robot = new Robot();
    double x = robot.getMouseX();
    double y = robot.getMouseY();
    return new Point2D(x,  y);
  }
  

  
  /**
   * Slides the node in from the right over 500 ms: with a root 800 wide it starts 800 px to the
   * right and eases in to its place.
   */
  public void slideIn(Node node, Runnable onComplete) {
    /* I want it to slide in from the right */
    Bounds b = getRoot().getBoundsInParent();
    boolean wasCache = node.isCache();

    TranslateTransition translate = new TranslateTransition(Duration.millis(500), node);
    translate.setFromX(b.getWidth());
    translate.setToX(0);
    translate.setInterpolator(Interpolator.EASE_IN);
    // Puts back the node's own cache flag and the default hint before running the caller's
    // callback.
    translate.setOnFinished(event -> { 
      node.setCache(wasCache);
      node.setCacheHint(CacheHint.DEFAULT);
      onComplete.run();
      });

    // Cache it for smooth transitioning
    node.setCache(true);
    node.setCacheHint(CacheHint.SPEED);
    translate.play();
  }

  /**
   * Moves the node one root width to the right over 500 ms, uncovering the node beneath it.
   */
  public void slideOut(Node node, Runnable onComplete) {
    /* I want it to slide out to the right */
    Bounds b = getRoot().getBoundsInParent();
    boolean wasCache = node.isCache();
    System.out.println("Slide out from " + b.getWidth() + " to 0");
    
    TranslateTransition translate = new TranslateTransition(Duration.millis(500), node);
    translate.setFromX(0);
    translate.setToX(b.getWidth());
    translate.setInterpolator(Interpolator.EASE_OUT);
    translate.setOnFinished(event -> { 
      node.setCache(wasCache);
      node.setCacheHint(CacheHint.DEFAULT);
      onComplete.run();
      });

    // Cache it for smooth transitioning
    node.setCache(true);
    node.setCacheHint(CacheHint.SPEED);
    translate.play();
  }


  public void slideDown(Node node, Runnable onComplete) {
    /* I want it to slide down from the top */
    Bounds b = getRoot().getBoundsInParent();
    boolean wasCache = node.isCache();
    
    TranslateTransition translate = new TranslateTransition(Duration.millis(500), node);
    translate.setFromY(-b.getHeight());
    translate.setToY(0);
    translate.setInterpolator(Interpolator.EASE_IN);
    translate.setOnFinished(event -> { 
      node.setCache(wasCache);
      node.setCacheHint(CacheHint.DEFAULT);
      onComplete.run();
      });

    // Cache it for smooth transitioning
    node.setCache(true);
    node.setCacheHint(CacheHint.SPEED);
    translate.play();
  }
  

  /**
   * Grows the node from zero scale at the pointer to full size over 200 ms while moving it into
   * place.
   */
  public void explode(Node node, Runnable onComplete) {
    /* Grow the node out from the mouse position */
    Point2D mouse = getMousePosition();
    Scene scene = getRoot().getScene();

    Point2D windowCoord = new Point2D(scene.getWindow().getX(),  scene.getWindow().getY());
    Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
    Point2D nodeCoord = getRoot().localToScene(0d,  0d);
    // Pointer position relative to the root, taking away the rounded sum of window, scene and root
    // offsets: window x 100, scene x 8, root x 0 and pointer x 400 give x = 292.
    double x = mouse.getX() - Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
    double y = mouse.getY() - Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY());
    getRoot().getScene().getWindow().getX();
    
    Bounds b = getRoot().getBoundsInParent();
    boolean wasCache = node.isCache();
    
    TranslateTransition translate = new TranslateTransition(Duration.millis(200), node);
    // Taking away half the root width centres a node that fills the root on the pointer: with
    // width 800 and x = 292 the start is -108.
    translate.setFromX(x - b.getWidth()/2);
    translate.setToX(0);
    translate.setFromY(y - b.getHeight()/2);
    translate.setToY(0);
    
    ScaleTransition scale = new ScaleTransition(Duration.millis(200), node);
    scale.setFromX(0);
    scale.setToX(1d);
    scale.setFromY(0);
    scale.setToY(1d);
    
    ParallelTransition parallel = new ParallelTransition(translate, scale);
    parallel.setOnFinished(event -> { 
      node.setCache(wasCache);
      node.setCacheHint(CacheHint.DEFAULT);
      onComplete.run();
      });

    // Cache it for smooth transitioning
    node.setCache(true);
    node.setCacheHint(CacheHint.SPEED);
    // The start point is kept under this key so a later implode shrinks the node back to the same
    // place.
    node.getProperties().put("AnimatedFlow-explode-point", new Point2D(x,  y));
    parallel.play();
  }
  

  /**
   * Reverses explode over 200 ms, shrinking the node to zero while moving it toward the recorded
   * point.
   */
  public void implode(Node node, Runnable onComplete) {
    double x, y;
    /* Shrink the node back towards the point it exploded from, or the mouse position */
    Point2D ep = (Point2D) node.getProperties().get("AnimatedFlow-explode-point");
    // A node never exploded has no recorded point, so the current pointer is converted as in
    // explode.
    if ( ep == null ) {
      Point2D mouse = getMousePosition();
      Scene scene = getRoot().getScene();

      Point2D windowCoord = new Point2D(scene.getWindow().getX(),  scene.getWindow().getY());
      Point2D sceneCoord = new Point2D(scene.getX(), scene.getY());
      Point2D nodeCoord = getRoot().localToScene(0d,  0d);
      x = mouse.getX() - Math.round(windowCoord.getX() + sceneCoord.getX() + nodeCoord.getX());
      y = mouse.getY() - Math.round(windowCoord.getY() + sceneCoord.getY() + nodeCoord.getY());
    } else {
      x = ep.getX();
      y = ep.getY();
    }
    getRoot().getScene().getWindow().getX();
    
    Bounds b = getRoot().getBoundsInParent();
    boolean wasCache = node.isCache();
    
    TranslateTransition translate = new TranslateTransition(Duration.millis(200), node);
    translate.setFromX(0);
    translate.setToX(x - b.getWidth()/2);
    translate.setFromY(0);
    translate.setToY(y - b.getHeight()/2);
    
    ScaleTransition scale = new ScaleTransition(Duration.millis(200), node);
    scale.setFromX(1d);
    scale.setToX(0);
    scale.setFromY(1d);
    scale.setToY(0);
    
    ParallelTransition parallel = new ParallelTransition(translate, scale);
    parallel.setOnFinished(event -> { 
      node.setCache(wasCache);
      node.setCacheHint(CacheHint.DEFAULT);
      onComplete.run();
      });

    // Cache it for smooth transitioning
    node.setCache(true);
    node.setCacheHint(CacheHint.SPEED);
    parallel.play();
  }
}
