package uk.wellarix.mediamagic.fx.flow;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.control.FxmlNamespaceAware;

/**
 * Wraps a dependency injector and an optional parent. Every context registers itself with its
 * injector on construction.
 */
public class ContextBase {

  
  public static enum NewInstanceMessage {
    /**
     * Cancel the requested operation, the object intance may be null
     * and returned to the caller of newInstance
     */
    CANCEL
    
  }
  
  final protected ContextBase parent;
  final protected DependancyInjector di;
  
  
  /**
   * Create a child Context. The child dependency injector is created from the parent's injector.
   * @param parent
   * @param makeChild creates the child dependency injector from the parent's
   */
  public ContextBase(ContextBase parent, UnaryOperator<DependancyInjector> makeChild) {
    this.parent = parent;
    // parent must be non-null here. A null makeChild, or one that returns null, ends in the
    // NullPointerException below.
    di = makeChild == null ? null : makeChild.apply(parent.di);
    if ( di == null )
      throw new NullPointerException("Child delendancy injector returned null");
    // register casts di to MagicDIBase, so makeChild must return one or a ClassCastException
    // follows. It runs in the constructor, before subclass fields are set.
    register(this);
  }

  /**
   * Create a new context base with a delegate
   * @param di
   */
  public ContextBase(DependancyInjector di) {
    if ( di == null )
      throw new NullPointerException("Dependancy injector must not be null");
    this.parent = null;
    this.di = di;
    // Same cast applies: di must be a MagicDIBase.
    register(this);
  }

  
  /**
   * Create a new instance of the object in the specified context. The object will be 
   * injected.
   * @param cls the class to instantiate
   * @return the newly created object
   */
  public <T> T newInstance(Class<T> cls) {
    try {
      // Needs an accessible no-argument constructor. Instantiation and access failures are wrapped
      // in RuntimeException.
      T bean = cls.newInstance();
      return newInstance(bean);
    } catch (InstantiationException | IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Inject the supplied bean in the specified context.
   * @param <T> the type of the bean
   * @param bean the new bean instance
   * @return the injected bean
   */
  public <T> T newInstance(T bean) {
    // Injects in place and returns the same instance.
    di.inject(bean);
    return bean;
  }
  

  /**
   * Create a new instance of the object in the specified context. The object will be 
   * injected.
   * @param <T> the type to instantiate
   * @param cls the supplier of the instance
   * @return the newly created object
   */
  public <T> T newInstance(Supplier<T> cls) {
    T bean = cls.get();
    di.inject(bean);
    return bean;
  }
  
  /**
   * Create a new instance of the object in the specified context. The object will be 
   * injected.
   * @param <T> the type of the argument
   * @param <R> the type to instantiate
   * @param cls the function to apply
   * @return the newly created object
   */
  public <T, R> R newInstance(Function<T, R> cls,  T p) {
    R bean = cls.apply(p);
    di.inject(bean);
    return bean;
  }

  /**
   * Create a new instance of the object in the specified context. The object will be 
   * injected.
   * @param <S> the type of the first argument
   * @param <T> the type of the second argument
   * @param <R> the type to instantiate
   * @param cls the function to apply
   * @return the newly created object
   */
  public <S, T, R> R newInstance(BiFunction<S, T, R> cls, S p, T q) {
    R bean = cls.apply(p, q);
    di.inject(bean);
    return bean;
  }

  /**
   * Add a new Node to this context.
   * <p>
   * This method essentially passes the displauNode to the parent to implement.
   * <p> 
   * If this method is not overriden and there is no parent an IllegalStateException will be thrown.
   * @param node the node to add to the scene graph
   * @return a callback that removes the node from the scene graph.
   */
  public Runnable displayNode(Parent node) {
    // Each context passes the node up until one overrides this. A root that does not override it
    // throws.
    if ( parent == null )
      throw new IllegalStateException("Unable to display node, there is no parent");
    return parent.displayNode(node);
  }
  
  /**
   * Find the first object that is an instance of this type. No name label is supported and will
   * be ignored.
   * @param type
   * @return null if no object found matching the type
   */
  public <T> T getBean(Class<T> type) {
    // An empty name means the lookup is by type only.
    return di.getBean("", type);
  }
  
  /**
   * Find the first object of this type and name.
   * @param type must not be null
   * @param name may be null
   * @return null if no object found matching the type
   */
  public <T> T getBean(Class<T> type, String name) {
    // The injector takes name first, then type.
    return di.getBean(name, type);
  }


  /**
   * Register the instance
   * @param bean
   * @return this so that the call can be chained
   */
  public ContextBase  register(Object bean) {
    ((MagicDIBase) di).register(bean);
    return this;
  }
  
  
  /**
   * Register the class and the instance of the class
   * @param clazz
   * @param bean
   * @return this
   */
  public <T> ContextBase  register(Class<? super T> clazz, T bean) {
    ((MagicDIBase) di).register(clazz, bean);
    return this;
  }
  
  /**
   * Dynamically load an FXML file that is already present in an embedded child panel.
   * i.e. fxml:include
   * <p>
   * The fxml file must have it's nameSpace injected manually, 
   * @param i the object that can have it's namespace injected with data embedded in the FXML 
   * @return the node loaded by the FXML file
   */
  public Node loadFxmlEmbedded(Object i, URL fxml) {
    try {
      // Injected before loading, so injected fields are already set when FXMLLoader calls the
      // controller during load.
      autoInjectBean(i);
      FXMLLoader loader = new FXMLLoader(fxml);
      loader.setController(i);
      Node view = loader.load();
      Map<String, Object> namespace = loader.getNamespace();
      if ( i instanceof FxmlNamespaceAware )
        ((FxmlNamespaceAware) i).register(namespace);
      return view;
    } catch(IOException e) {
      // An IOException yields an error node instead of throwing; other exceptions propagate.
      return FXErrors.exceptionNode(e);
    }
  }
  
  /**
   *  Inject all fields and methods on the bean that are annotated with @AutoInject
   * @param obj
   */
  public void autoInjectBean(Object obj) {
    di.inject(obj);
  }
}
