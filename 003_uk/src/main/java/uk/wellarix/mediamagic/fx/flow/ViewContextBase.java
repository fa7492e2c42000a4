/*
 * Base for contexts that own a root node and a title. Each constructor builds the injector
 * differently: a root MagicDIBase over a factory, or a child of the parent's injector with or
 * without its own factory. The title property is created on first use.
 */
package uk.wellarix.mediamagic.fx.flow;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Parent;

import uk.wellarix.mediamagic.fx.concurrent.MExecutor;

/**
 * @see ViewContext
 */
public abstract class ViewContextBase extends ContextBase {
    private StringProperty title = null;
    
    public ViewContextBase(ContextBase parent, BeanFactory2 factory) {
	// The lambda's argument is cast to MagicDIBase and used as the parent injector.
	super(parent, (p) -> new MagicDIBase((MagicDIBase) p, factory));
    }

    public ViewContextBase(BeanFactory2 factory) {
	super(new MagicDIBase(factory));
    }

    public ViewContextBase(ContextBase parent) {
	super(parent, p -> new MagicDIBase( (MagicDIBase) p, null));
    }

   

   

   
    public abstract Parent getRootNode();

    public MExecutor getExecutor() {
	return getBean(MExecutor.class);
    }

    public final StringProperty titleProperty() {
        if(title == null) {
            title = new SimpleStringProperty();
        }
        return title;
    }

    public final String getTitle() {
        // Reading the title does not create the property; null is returned until one is set.
        return title == null ? null : title.get();
    }

   
    public final void setTitle(String title) {
        titleProperty().set(title);
    }

    
    
    public static ViewContextBase of(Parent rootNode, ContextBase context) {
	// Wraps a fixed root node in a context whose injector is a child of the given context's
	// injector.
	return new ViewContextBase(context) {
	    @Override
	    public Parent getRootNode() {
		return rootNode;
	    }
	};
    }

}
