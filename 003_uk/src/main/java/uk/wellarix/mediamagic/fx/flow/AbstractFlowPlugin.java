/*
 * Keeps the source passed to init so subclasses can read it back through getSource.
 */
package uk.wellarix.mediamagic.fx.flow;

public class AbstractFlowPlugin<T> implements FlowPlugin<T> {
  private T source;
  
  
  public AbstractFlowPlugin() {
  }


  public T getSource() {
    return source;
  }

  @Override
  public void init(T source) {
    this.source = source;
  }
}
