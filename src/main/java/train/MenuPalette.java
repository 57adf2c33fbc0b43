/*
 * Four fixed int values that getMenuColors returns as the shared array, not a copy.
 */
package train;

public abstract class MenuPalette {
   private static final Integer[] menuColors = new Integer[]{8139057, 8923947, 7878712, 7418161};

    public static final Integer[] getMenuColors() {
      return menuColors;
   }
}
