/*
 * Adds an arc whose sweep depends on angle, then a line to a point at distance radius times
 * interpolation.
 */
package shape.path;

/** Implements a rounded corner arc. */
public class ArcTreatment extends PathTreatment {
  float angle = -1;

  public ArcTreatment() {
  }

  @Override
  public void addSegment(
      ShapePath shapePath, float angle, float interpolation, float radius) 
  {
    shapePath.addArc(0, interpolation * radius, 180, 180 - angle);

    // For angle 90, sin is 1 and sin2 is 0, so the line ends at (radius * interpolation, 0).
    double sin = Math.sin(Math.toRadians(angle));
    double sin2 = Math.sin(Math.toRadians(90 - angle));
    shapePath.lineTo(
        (float) (radius * sin * interpolation), (float) (radius * sin2 * interpolation));
  }
}
