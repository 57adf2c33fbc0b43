/*
 * Holds one value and, on each setValue, stores it before calling notifyValueChanged with it;
 * construction notifies no one.
 */
package app.values;

public final class ObservableValue extends RewardState {
   private Object value;

   public ObservableValue(Object value) {
      this.value = value;
   }

   public final Object getValue() {
      return this.value;
   }

   public final void setValue(Object value) {
      this.value = value;
      this.notifyValueChanged(value);
   }
}
