/*
 * Ignores its input and returns a new two-element long array of zeros for every arg value.
 */
package app.hook2;

import java.util.function.Function;

public final class ZeroLongPairFunction implements Function {

  public final int arg;


  public ZeroLongPairFunction(int arg) {
    this.arg = arg;
  }


  public Object apply(Object t) {
    int val = arg;
    return switch (val) {
      case 0 -> new long[]{0L, 0L};
      default -> new long[]{0L, 0L};
    };
  }
}
