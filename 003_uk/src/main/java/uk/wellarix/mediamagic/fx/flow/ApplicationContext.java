package uk.wellarix.mediamagic.fx.flow;

import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.ApplicationService;
import uk.wellarix.mediamagic.fx.concurrent.MExecutor;

/**
 * The Application Context is a top level global context. 
 * <p>
 * The following objects are accessible:
 * <ul>
 * <li> ApplicationContext * (registered when ApplicationContext is created)
 * <li> MExecutor * (registered when ApplicationContext is created)
 * </ul>
 */
public class ApplicationContext extends ContextBase {

  /**
   * Setup a context for Application wide environment that persists for the application
   * duration
   */
  public ApplicationContext() {
    // Root context with no parent and no bean factory. It registers itself and one MExecutor so
    // both can be found by type.
    super(new MagicDIBase(null, null));
    register(ApplicationContext.class, this);
    register(MExecutor.class, new MExecutor());
  }

  /**
   * Setup an application context using the supplied bean factory
   * @param factory
   */
  public ApplicationContext(BeanFactory2 factory) {
    super(new MagicDIBase(null,  factory));
    register(ApplicationContext.class, this);
    register(MExecutor.class, new MExecutor());
  }

  /**
   * Top of the displayNode chain, since child contexts delegate up to here. It relies on an
   * ApplicationService bean being registered.
   */
  @Override
  public Runnable displayNode(Parent node) {
    ApplicationService as = getBean(ApplicationService.class);
    return as.addNewNode(node);
  }
  


}
