/*
 * Turns a plane's dip and direction, given in degrees, into unit vectors and plots them on an
 * equal-area stereonet; a missing direction counts as 0.
 */
package mm.geomap.fieldcollector;

final class StereonetMath {
   static double[] pole(PlaneOrientation orientation) {
      double dip = Math.toRadians(orientation.dip);
      double direction = Math.toRadians(orientation.direction == null ? 0.0 : orientation.direction.doubleValue());
      return new double[]{-Math.sin(dip) * Math.sin(direction), -Math.sin(dip) * Math.cos(direction), Math.cos(dip)};
   }

   /**
    * angle, in radians, walks the plane's great circle, and every point it gives is perpendicular
    * to pole's vector.
    */
   static double[] planePoint(PlaneOrientation orientation, double angle) {
      double direction = Math.toRadians(orientation.direction == null ? 0.0 : orientation.direction.doubleValue());
      double dip = Math.toRadians(orientation.dip);
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      return new double[]{-Math.cos(direction) * cos + Math.cos(dip) * Math.sin(direction) * sin, Math.sin(direction) * cos + Math.cos(dip) * Math.cos(direction) * sin, Math.sin(dip) * sin};
   }

   /**
    * A vector with negative z is plotted as its opposite, and the radius sqrt(1 - |z|) puts
    * vertical vectors at the centre and horizontal ones on the unit circle.
    */
   static double[] equalArea(double[] vector) {
      double sign = vector[2] < -1.0E-12 ? -1.0 : 1.0;
      double scale = Math.sqrt(Math.max(0.0, vector[2] * sign) + 1.0);
      return new double[]{vector[0] * sign / scale, -sign * vector[1] / scale};
   }

   private StereonetMath() {
   }
}
