/*
 * Relates saved survey records to one reference feature, and separately locates a point along a
 * road line. run checks the request, finds the reference record, then compares every other point
 * record with it: containment for a polygon search, otherwise a distance in meters that the buffer
 * tools test against the radius. Distances are measured on a sphere: vertices become unit Vectors,
 * consecutive vertices become great-circle Segments, and angles are multiplied by
 * SurveyGeometry.RADIUS_METERS. Containment is the one test done in plain longitude and latitude.
 * Invalid input raises IllegalArgumentException.
 */
package mm.geomap.fieldcollector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class SpatialAnalysis {
   /**
    * The upper limit in meters for the buffer radius, checked in run.
    */
   static final double MAX_BUFFER_M = 100000.0;

   /**
    * A point buffer needs a plain point record. A record without a sketch serves every tool except
    * POLYGON when it has coordinates; a sketched record must be a polygon for POLYGON and needs at
    * least as many vertices as its type's wkb value.
    */
   static boolean canUse(SpatialAnalysis.Tool tool, SurveyRecord record) {
      if (tool == SpatialAnalysis.Tool.POINT_BUFFER) {
         return isPoint(record);
      } else if (record.sketch == null) {
         return tool != SpatialAnalysis.Tool.POLYGON && record.hasCoordinates();
      } else {
         if (tool == SpatialAnalysis.Tool.POLYGON && record.sketch.type != SurveyGeometry.Type.POLYGON) {
            return false;
         } else {
            return record.sketch.vertices.size() >= record.sketch.type.wkb;
         }
      }
   }

   /**
    * Sketched records never count as points, so run analyses only records that have coordinates
    * and no sketch.
    */
   static boolean isPoint(SurveyRecord record) {
      return record.sketch == null && record.hasCoordinates();
   }

   static SpatialAnalysis.Result run(SpatialAnalysis.Request request, List<SurveyRecord> records) {
      // isFinite also rejects NaN, which would fail
      // the other comparisons silently. The radius is checked only for tools that use it.
      if (request.tool.usesRadius() && (!Double.isFinite(request.radius) || request.radius <= 0.0 || request.radius > MAX_BUFFER_M)) {
         throw new IllegalArgumentException("Enter a buffer distance above 0 and up to 100,000 meters.");
      } else {
         SurveyRecord reference = null;

         // If several records share the reference id, the last one decides, and it gives null when
         // the tool cannot use it.
         for(SurveyRecord record : records) {
            if (request.referenceId.equals(record.id)) {
               reference = canUse(request.tool, record) ? record : null;
            }
         }

         if (reference == null) {
            throw new IllegalArgumentException("The saved reference feature is unavailable.");
         } else {
            SurveyGeometry geometry = reference.geometry();
            String error;
            if ((error = geometry.validationError()) != null) {
               throw new IllegalArgumentException(error);
            } else {
               // POLYGON needs only containment, so segments are built only for the distance
               // tools, one for each pair of consecutive coordinates.
               List<SurveyGeometry.Vertex> coordinates = geometry.coordinates();
               List<SpatialAnalysis.Segment> segments = new ArrayList<>();
               if (request.tool != SpatialAnalysis.Tool.POLYGON) {
                  for(int index = 1; index < coordinates.size(); ++index) {
                     segments.add(new SpatialAnalysis.Segment(coordinates.get(index - 1), coordinates.get(index)));
                  }
               }

               List<SpatialAnalysis.Row> rows = new ArrayList<>();
               int matched = 0;

               // Only point records are analysed, and the reference is skipped, so it never
               // appears in its own results.
               for(SurveyRecord record : records) {
                  if (isPoint(record)) {
                     if (record.id.equals(reference.id)) {
                        continue;
                     }

                     SurveyGeometry.Vertex point = new SurveyGeometry.Vertex(record.longitude, record.latitude);
                     // Containment is tested only against a polygon reference; a point inside it
                     // gets distance 0 from the distance tools.
                     boolean inside = geometry.type == SurveyGeometry.Type.POLYGON && covers(coordinates, point);
                     Double distance = null;
                     Boolean matches;
                     if (request.tool == SpatialAnalysis.Tool.POLYGON) {
                        matches = inside;
                     } else {
                        if (inside) {
                           distance = 0.0;
                        } else if (geometry.type == SurveyGeometry.Type.POINT) {
                           distance = SurveyGeometry.distance(coordinates.get(0), point);
                        } else {
                           // For a line or a polygon outline, the distance is the smallest
                           // great-circle angle to any segment, in meters; for an equator segment
                           // from longitude 0 to 90 and a point at longitude 45, latitude 10, the
                           // angle is 10 degrees, about 0.1745 radians.
                           SpatialAnalysis.Vector vector = SpatialAnalysis.Vector.from(point);
                           double angle = Double.POSITIVE_INFINITY;

                           for(SpatialAnalysis.Segment segment : segments) {
                              angle = Math.min(angle, segment.distance(vector));
                           }

                           distance = angle * SurveyGeometry.RADIUS_METERS;
                        }

                        // The 1e-7 meter allowance keeps a point at exactly the radius from
                        // failing through rounding; DISTANCE sets no radius, so it leaves matches
                        // null.
                        if (request.tool.usesRadius()) {
                           matches = distance <= request.radius + 1.0E-7;
                        } else {
                           matches = null;
                        }
                     }

                     if (Boolean.TRUE.equals(matches)) {
                        ++matched;
                     }

                     rows.add(new SpatialAnalysis.Row(record, distance, matches));
                  }
               }

               // A point buffer may return an empty list, while the other tools need at least one
               // other point to report.
               if (rows.isEmpty() && request.tool != SpatialAnalysis.Tool.POINT_BUFFER) {
                  throw new IllegalArgumentException("Save at least one observation point other than the reference.");
               } else {
                  Comparator<SpatialAnalysis.Row> bySite = Comparator.comparing((SpatialAnalysis.Row row) -> {
                     return row.point.site;
                  }, String.CASE_INSENSITIVE_ORDER);
                  // Polygon results list inside points first, since false sorts before true on the
                  // negated flag, and then by site ignoring case; the other tools sort nearest
                  // first, and every one of their rows has a distance.
                  if (request.tool == SpatialAnalysis.Tool.POLYGON) {
                     rows.sort(Comparator.comparing((SpatialAnalysis.Row row) -> {
                        return !row.matches.booleanValue();
                     }).thenComparing(bySite));
                  } else {
                     rows.sort(Comparator.comparingDouble((SpatialAnalysis.Row row) -> {
                        return row.distance;
                     }).thenComparing(bySite));
                  }

                  // matched counts the rows whose matches is true, so it stays 0 for DISTANCE.
                  return new SpatialAnalysis.Result(request, reference, rows, matched);
               }
            }
         }
      }
   }

   // Ray-casting test over a closed ring; points on an edge count as inside.
   private static boolean covers(List<SurveyGeometry.Vertex> ring, SurveyGeometry.Vertex point) {
      boolean inside = false;

      // Edges come from consecutive entries, so the ring must repeat its first vertex at the end
      // for the closing edge to be tested.
      for(int index = 1; index < ring.size(); ++index) {
         SurveyGeometry.Vertex start = ring.get(index - 1);
         SurveyGeometry.Vertex end = ring.get(index);
         double deltaX = end.x - start.x;
         double deltaY = end.y - start.y;
         double scaledY = (point.y - start.y) * deltaX;
         double cross = scaledY - (point.x - start.x) * deltaY;
         // cross divided by the edge length is the point's perpendicular distance from the edge
         // line, so this accepts points within 1e-10 degrees of the edge and inside its bounding
         // box, and reports them inside at once.
         if (Math.abs(cross) <= Math.hypot(deltaX, deltaY) * 1.0E-10 && point.x >= Math.min(start.x, end.x) - 1.0E-10 && point.x <= Math.max(start.x, end.x) + 1.0E-10 && point.y >= Math.min(start.y, end.y) - 1.0E-10 && point.y <= Math.max(start.y, end.y) + 1.0E-10) {
            return true;
         }

         // An edge counts when it straddles the point's latitude, with strict comparisons so a
         // shared vertex is counted once, and when the point lies left of where the edge crosses
         // that latitude; deltaY is never zero once the straddle holds. For the ring
         // (0,0),(2,0),(2,2),(0,2),(0,0) and the point (1,1), only the edge at x 2 counts, so the
         // point is inside.
         if (start.y > point.y != end.y > point.y && point.x < start.x + scaledY / deltaY) {
            inside = !inside;
         }
      }

      return inside;
   }

   /**
    * Finds the road segment nearest the point and reports, in meters, the distance along the road
    * to the point's foot, the distance from the road, and which side the point lies on.
    */
   static SpatialAnalysis.RoadPosition roadPosition(List<SurveyGeometry.Vertex> road, SurveyGeometry.Vertex point) {
      SpatialAnalysis.Vector vector = SpatialAnalysis.Vector.from(point);
      double bestDistance = Double.POSITIVE_INFINITY;
      String side = "";
      double chainage = 0.0;
      double travelled = 0.0;

      for(int index = 1; index < road.size(); ++index) {
         SpatialAnalysis.Segment segment = new SpatialAnalysis.Segment(road.get(index - 1), road.get(index));
         double along;
         // Segments whose ends coincide have no normal; they are skipped and add nothing to the
         // travelled length.
         if (segment.normal != null) {
            // along is the angle from the segment start to the point's projection on the great
            // circle; outside 0 to arc, or when it is NaN, it is clamped to whichever end is
            // angularly closer.
            along = Math.atan2(vector.dot(segment.tangent), vector.dot(segment.a));
            if (!(along >= 0.0) || !(along <= segment.arc)) {
               along = segment.a.angle(vector) <= segment.b.angle(vector) ? 0.0 : segment.arc;
            }

            double distance = segment.distance(vector);
            // Only a strictly closer segment replaces the result, so on a tie the earlier segment
            // along the road wins.
            if (distance < bestDistance) {
               bestDistance = distance;
               chainage = travelled + along * SurveyGeometry.RADIUS_METERS;
               // The dot with the normal is the sine of the signed angle from the great circle,
               // and with the normal taken as start cross end, a positive value is left of the
               // direction from start to end.
               double offset = vector.dot(segment.normal) * SurveyGeometry.RADIUS_METERS;
               // Within half a meter of the great circle, the side is Center when the point is
               // also within half a meter of the segment itself, and otherwise Unspecified, as for
               // a point beyond a segment end on its extension.
               if (Math.abs(offset) < 0.5) {
                  side = distance * SurveyGeometry.RADIUS_METERS < 0.5 ? "Center" : "Unspecified";
               } else {
                  side = offset > 0.0 ? "Left" : "Right";
               }
            }

            travelled += segment.arc * SurveyGeometry.RADIUS_METERS;
         }
      }

      // The distance stays infinite only when the road has fewer than two vertices or none of its
      // segments has a normal.
      if (!Double.isFinite(bestDistance)) {
         throw new IllegalArgumentException("The selected road has no measurable length.");
      } else {
         // The returned offset is the unsigned nearest distance, and its sign appears only through
         // side.
         return new SpatialAnalysis.RoadPosition(chainage, bestDistance * SurveyGeometry.RADIUS_METERS, side);
      }
   }

   private SpatialAnalysis() {
   }

   static final class Request {
      final SpatialAnalysis.Tool tool;
      final String referenceId;
      final double radius;

      Request(SpatialAnalysis.Tool tool, String referenceId, double radius) {
         this.tool = tool;
         this.referenceId = referenceId;
         this.radius = radius;
      }
   }

   static final class Result {
      final SpatialAnalysis.Request request;
      final SurveyRecord reference;
      final List<SpatialAnalysis.Row> rows;
      final int matched;

      Result(SpatialAnalysis.Request request, SurveyRecord reference, List<SpatialAnalysis.Row> rows, int matched) {
         this.request = request;
         this.reference = reference;
         this.rows = rows;
         this.matched = matched;
      }
   }

   static final class RoadPosition {
      final double chainage;
      final double offset;
      final String side;

      RoadPosition(double chainage, double offset, String side) {
         this.chainage = chainage;
         this.offset = offset;
         this.side = side;
      }
   }

   /**
    * distance is null for POLYGON, and matches is null for DISTANCE.
    */
   static final class Row {
      final SurveyRecord point;
      final Double distance;
      final Boolean matches;

      Row(SurveyRecord point, Double distance, Boolean matches) {
         this.point = point;
         this.distance = distance;
         this.matches = matches;
      }
   }

   /**
    * Each tool carries its own title, description and example text.
    */
   static enum Tool {
      POINT_BUFFER("Buffer from Point", "Draw a radius around one saved point and show nearby observations.", "Example: view samples within 250 m of a borehole."),
      DISTANCE("Distance to Feature", "Measure how far each saved point is from a selected feature.", "Example: measure sample distances to a mapped fault trace."),
      BUFFER("Buffer and Select", "Find saved points within a distance you set.", "Example: select damage observations within 100 m of a rupture trace."),
      POLYGON("Points in Polygon", "Count and list saved points inside one survey area.", "Example: count water samples inside a mapped wetland boundary.");

      final String title;
      final String description;
      final String example;

      private Tool(String title, String description, String example) {
         this.title = title;
         this.description = description;
         this.example = example;
      }

      boolean usesRadius() {
         return this == BUFFER || this == POINT_BUFFER;
      }
   }

   /**
    * A great-circle arc between two vertices held as unit vectors: arc is its angle in radians,
    * normal is the unit pole of its great circle, and tangent points from a toward b at a; both
    * are null when the ends coincide.
    */
   private static final class Segment {
      final SpatialAnalysis.Vector a;
      final SpatialAnalysis.Vector b;
      final double arc;
      final SpatialAnalysis.Vector normal;
      final SpatialAnalysis.Vector tangent;

      Segment(SurveyGeometry.Vertex start, SurveyGeometry.Vertex end) {
         this.a = SpatialAnalysis.Vector.from(start);
         this.b = SpatialAnalysis.Vector.from(end);
         // The cross product's length is the sine of the angle between the ends and the dot
         // product is its cosine, so atan2 gives the arc angle and stays stable for short
         // segments.
         SpatialAnalysis.Vector cross = this.a.cross(this.b);
         double length = cross.length();
         double dot = this.a.dot(this.b);
         // Nearly parallel vectors with a negative dot are antipodal, and no single great circle
         // joins them.
         if (length < 1.0E-15 && dot < 0.0) {
            throw new IllegalArgumentException("Split the reference segment between opposite sides of the globe.");
         } else {
            this.arc = Math.atan2(length, dot);
            this.normal = length < 1.0E-15 ? null : cross.scale(1.0 / length);
            // For a at longitude 0 and b at longitude 90 on the equator, normal is (0, 0, 1) and
            // tangent is (0, 1, 0), pointing toward b.
            this.tangent = this.normal != null ? this.normal.cross(this.a) : null;
         }
      }

      /**
       * Gives the angular distance in radians: the cross-track angle when the point projects
       * inside the arc, otherwise the angle to the nearer end.
       */
      double distance(SpatialAnalysis.Vector vector) {
         if (this.normal != null) {
            double along = Math.atan2(vector.dot(this.tangent), vector.dot(this.a));
            if (along >= 0.0 && along <= this.arc) {
               // min keeps a dot product rounded slightly above 1 from sending asin to NaN.
               return Math.asin(Math.min(1.0, Math.abs(vector.dot(this.normal))));
            }
         }

         return Math.min(this.a.angle(vector), this.b.angle(vector));
      }
   }

   private static final class Vector {
      final double x;
      final double y;
      final double z;

      Vector(double x, double y, double z) {
         this.x = x;
         this.y = y;
         this.z = z;
      }

      /**
       * Longitude and latitude in degrees become a unit vector with z toward the north pole and x
       * toward longitude 0 on the equator.
       */
      static SpatialAnalysis.Vector from(SurveyGeometry.Vertex vertex) {
         double longitude = Math.toRadians(vertex.x);
         double latitude = Math.toRadians(vertex.y);
         double cosLatitude = Math.cos(latitude);
         return new SpatialAnalysis.Vector(cosLatitude * Math.cos(longitude), cosLatitude * Math.sin(longitude), Math.sin(latitude));
      }

      SpatialAnalysis.Vector cross(SpatialAnalysis.Vector other) {
         return new SpatialAnalysis.Vector(this.y * other.z - this.z * other.y, this.z * other.x - this.x * other.z, this.x * other.y - this.y * other.x);
      }

      SpatialAnalysis.Vector scale(double factor) {
         return new SpatialAnalysis.Vector(this.x * factor, this.y * factor, this.z * factor);
      }

      double dot(SpatialAnalysis.Vector other) {
         return this.x * other.x + this.y * other.y + this.z * other.z;
      }

      double length() {
         return Math.sqrt(this.dot(this));
      }

      /**
       * atan2 of the cross length and the dot stays accurate for very small angles and for nearly
       * opposite vectors.
       */
      double angle(SpatialAnalysis.Vector other) {
         return Math.atan2(this.cross(other).length(), this.dot(other));
      }
   }
}
