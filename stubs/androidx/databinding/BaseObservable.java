// Stand-in for androidx.databinding's BaseObservable (the data-binding runtime is not served):
// OrderItem's superclass. Nothing binds to it, so a change notice reaches no observer.
package androidx.databinding;

public class BaseObservable {
  /**
   * Empty here, while the library version calls every registered property-change callback.
   */
  public void notifyChange() {
  }
}
