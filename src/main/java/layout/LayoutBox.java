/*
 * Mutable record of a labeled box's edges and size; the constructor stores each argument
 * unchanged, without checking width or height against the edges.
 */
package layout;

public final class LayoutBox {
   public float left;
   public float top;
   private float right;
   private float bottom;
   public float width;
   public float height;
   public String label;

    public LayoutBox(float left, float top, float right, float bottom, float width, float height, String label) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.width = width;
      this.height = height;
      this.label = label;
   }
}
