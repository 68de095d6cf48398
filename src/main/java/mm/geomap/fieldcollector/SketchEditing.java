/*
 * Helpers for interactive sketch editing: snapping a vertex to nearby geometry, carrying a vertex
 * move into other features that share those vertices, and undo and redo of a sketch's vertex list.
 * snap measures distances in MapCoordinates x and y units at the given zoom, so the tolerance is
 * in those units too. shared works on copies of the other features and either returns a complete
 * new feature list or throws. History changes the sketch it wraps in place, and each change must
 * be preceded by a call to before().
 */
package mm.geomap.fieldcollector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;

final class SketchEditing {
   private SketchEditing() {
   }

   // Snaps to the nearest vertex within the tolerance, otherwise to the nearest edge point, otherwise keeps the vertex.
   static SketchEditing.Snap snap(SurveyGeometry.Vertex vertex, List<SurveyGeometry> geometries, int zoom, double tolerance) {
      // Vertices take priority over edges: any vertex within the tolerance wins before edges are
      // looked at, and because the test uses <=, a later candidate at an equal distance replaces
      // an earlier one.
      SurveyGeometry.Vertex snapped = null;
      double originX = MapCoordinates.x(vertex.x, zoom);
      double originY = MapCoordinates.y(vertex.y, zoom);
      double worldSize = MapCoordinates.worldSize(zoom);
      // Distances are compared squared, so the limit is tolerance squared; with tolerance 10, a
      // candidate 6 units across and 8 down gives 100 and still snaps.
      double bestDistance = tolerance * tolerance;

      for(SurveyGeometry geometry : geometries) {
         for(SurveyGeometry.Vertex candidate : geometry.vertices) {
            // IEEEremainder wraps the horizontal difference to within half a worldSize either way,
            // so a vertex just across the world's wrap point still measures as near.
            double dx = Math.IEEEremainder(MapCoordinates.x(candidate.x, zoom) - originX, worldSize);
            double dy = MapCoordinates.y(candidate.y, zoom) - originY;
            double distance = dx * dx + dy * dy;
            if (distance <= bestDistance) {
               bestDistance = distance;
               snapped = candidate;
            }
         }
      }

      // Edges are searched only when no vertex snapped, and bestDistance is still tolerance
      // squared here, so edge snapping uses the same limit.
      if (snapped != null) {
         return new SketchEditing.Snap(snapped, "Snapped to vertex");
      } else {
         for(SurveyGeometry geometry : geometries) {
            // A polygon also gets the closing edge from its last vertex back to its first; a line
            // gets one edge fewer than its vertex count, and a single vertex gives no edges.
            int edges = geometry.type == SurveyGeometry.Type.POLYGON ? geometry.vertices.size() : geometry.vertices.size() - 1;

            for(int index = 0; index < edges; ++index) {
               SurveyGeometry.Vertex start = geometry.vertices.get(index);
               SurveyGeometry.Vertex end = geometry.vertices.get((index + 1) % geometry.vertices.size());
               double startX = Math.IEEEremainder(MapCoordinates.x(start.x, zoom) - originX, worldSize);
               double startY = MapCoordinates.y(start.y, zoom) - originY;
               // The end is placed relative to the wrapped start, so an edge that crosses the wrap
               // stays one short span and does not stretch across the whole world.
               double endX = startX + Math.IEEEremainder(MapCoordinates.x(end.x, zoom) - MapCoordinates.x(start.x, zoom), worldSize);
               double endY = MapCoordinates.y(end.y, zoom) - originY;
               double deltaX = endX - startX;
               double deltaY = endY - startY;
               double lengthSquared = deltaX * deltaX + deltaY * deltaY;
               // Zero-length edges are skipped, which avoids dividing by zero below.
               if (lengthSquared != 0.0) {
                  // With the vertex being snapped at the origin, t is its projection onto the
                  // edge, clamped to the segment; start (-2, 1) and end (2, 1) give t 0.5, nearest
                  // point (0, 1) and squared distance 1.
                  double t = Math.max(0.0, Math.min(1.0, -(startX * deltaX + startY * deltaY) / lengthSquared));
                  double nearestX = startX + deltaX * t;
                  double nearestY = startY + deltaY * t;
                  double distance = nearestX * nearestX + nearestY * nearestY;
                  if (distance <= bestDistance) {
                     bestDistance = distance;
                     // The nearest point is shifted back by the origin and turned back into
                     // longitude and latitude; a later edge can still replace it if it is closer.
                     snapped = new SurveyGeometry.Vertex(MapCoordinates.longitude(originX + nearestX, zoom), MapCoordinates.latitude(originY + nearestY, zoom));
                  }
               }
            }
         }

         // When nothing is in range, the input vertex is returned unchanged and labelled as free.
         vertex = snapped != null ? snapped : vertex;
         return new SketchEditing.Snap(vertex, snapped == null ? "Free vertex" : "Snapped to edge");
      }
   }

   /**
    * The copy gets its own vertex list but holds the same vertex objects, so editing the list does
    * not touch the source geometry.
    */
   static SurveyGeometry copy(SurveyGeometry geometry) {
      SurveyGeometry result = new SurveyGeometry(geometry.type);
      result.vertices.addAll(geometry.vertices);
      return result;
   }

   // Moves shared vertices in the other features and inserts edited vertices that lie on their edges.
   static List<DigitizerLayer.Feature> shared(List<DigitizerLayer.Feature> features, int editedIndex, SurveyGeometry original, SurveyGeometry edited, Map<SurveyGeometry.Vertex, SurveyGeometry.Vertex> moved) {
      // The edited feature is passed through as it is; every other feature is rebuilt from a copy,
      // so the input list and its geometries' vertex lists are not modified.
      List<DigitizerLayer.Feature> result = new ArrayList<>();

      for(int index = 0; index < features.size(); ++index) {
         DigitizerLayer.Feature feature = features.get(index);
         if (index == editedIndex) {
            result.add(feature);
         } else {
            SurveyGeometry geometry = copy(feature.geometry);

            for(int vertexIndex = 0; vertexIndex < geometry.vertices.size(); ++vertexIndex) {
               SurveyGeometry.Vertex vertex = geometry.vertices.get(vertexIndex);

               // Each vertex is replaced by the value of the first moved entry whose key it
               // matches, in the map's iteration order.
               for(Map.Entry<SurveyGeometry.Vertex, SurveyGeometry.Vertex> entry : moved.entrySet()) {
                  if (vertex.matches(entry.getKey())) {
                     geometry.vertices.set(vertexIndex, entry.getValue());
                     break;
                  }
               }
            }

            // Points have no edges, so only the vertex replacement above applies to them.
            if (geometry.type != SurveyGeometry.Type.POINT) {
               List<SurveyGeometry.Vertex> merged = new ArrayList<>();
               int edges = geometry.type == SurveyGeometry.Type.POLYGON ? geometry.vertices.size() : geometry.vertices.size() - 1;

               // The vertex list is rebuilt edge by edge: each edge adds its start vertex,
               // followed by the edited vertices that lie on it.
               for(int edge = 0; edge < edges; ++edge) {
                  SurveyGeometry.Vertex start = geometry.vertices.get(edge);
                  SurveyGeometry.Vertex end = geometry.vertices.get((edge + 1) % geometry.vertices.size());
                  merged.add(start);
                  List<SurveyGeometry.Vertex> onEdge = new ArrayList<>();
                  // Coordinates are taken at a fixed zoom of 20, so the on-edge tolerance below is
                  // in those units whatever zoom the editing uses.
                  double startX = MapCoordinates.x(start.x, 20);
                  double startY = MapCoordinates.y(start.y, 20);
                  double deltaX = MapCoordinates.x(end.x, 20) - startX;
                  double deltaY = MapCoordinates.y(end.y, 20) - startY;
                  double lengthSquared = deltaX * deltaX + deltaY * deltaY;
                  if (lengthSquared > 0.0) {
                     for(SurveyGeometry.Vertex candidate : edited.vertices) {
                        double offsetX = MapCoordinates.x(candidate.x, 20) - startX;
                        double offsetY = MapCoordinates.y(candidate.y, 20) - startY;
                        // t runs from 0 at the start to 1 at the end; a candidate qualifies only
                        // strictly between the ends, within 1e-4 of the edge line, and when it
                        // does not already match a vertex of this feature.
                        double t = (offsetX * deltaX + offsetY * deltaY) / lengthSquared;
                        if (t > 1.0E-9 && t < 0.999999999 && Math.hypot(offsetX - t * deltaX, offsetY - t * deltaY) < 1.0E-4 && !geometry.vertices.stream().anyMatch((existing) -> {
                           return existing.matches(candidate);
                        })) {
                           onEdge.add(candidate);
                        }
                     }
                  }

                  // Inserted vertices are ordered by their projection along the edge, so they
                  // follow the direction from start to end.
                  onEdge.sort(Comparator.comparingDouble((SurveyGeometry.Vertex inserted) -> {
                     return (MapCoordinates.x(inserted.x, 20) - startX) * deltaX + (MapCoordinates.y(inserted.y, 20) - startY) * deltaY;
                  }));
                  merged.addAll(onEdge);
               }

               // The edge loop adds only start vertices, so a line needs its last vertex appended;
               // a polygon's closing edge ends at the first vertex, which is already present.
               if (geometry.type == SurveyGeometry.Type.LINE && !geometry.vertices.isEmpty()) {
                  merged.add(geometry.vertices.get(geometry.vertices.size() - 1));
               }

               geometry.vertices.clear();
               geometry.vertices.addAll(merged);
            }

            // One invalid feature aborts the whole call, and the message gives that feature's
            // position counting from 1.
            String error = geometry.validationError();
            if (error != null) {
               throw new IllegalArgumentException("Shared edit would invalidate feature " + (index + 1) + ": " + error);
            }

            // The rebuilt feature keeps the original values and created fields.
            result.add(new DigitizerLayer.Feature(geometry, feature.values, feature.created));
         }
      }

      return result;
   }

   /**
    * The undo and redo stacks hold snapshots of the sketch's vertex list, with the newest on top.
    */
   static final class History {
      final SurveyGeometry sketch;
      final Deque<List<SurveyGeometry.Vertex>> undo = new ArrayDeque<>();
      final Deque<List<SurveyGeometry.Vertex>> redo = new ArrayDeque<>();

      History(SurveyGeometry sketch) {
         this.sketch = sketch;
      }

      /**
       * Snapshots the current vertices before a change, keeps at most 100 undo steps by dropping
       * the oldest from the tail, and clears redo because a new change ends the redo path.
       */
      void before() {
         this.undo.push(new ArrayList<>(this.sketch.vertices));
         if (this.undo.size() > 100) {
            this.undo.removeLast();
         }

         this.redo.clear();
      }

      boolean redo() {
         return this.restore(this.redo, this.undo);
      }

      boolean undo() {
         return this.restore(this.undo, this.redo);
      }

      /**
       * Saves the current vertices onto the other stack so the step can be reversed, then replaces
       * the list in place with the popped snapshot; when the source stack is empty it returns
       * false and changes nothing.
       */
      private boolean restore(Deque<List<SurveyGeometry.Vertex>> source, Deque<List<SurveyGeometry.Vertex>> target) {
         if (source.isEmpty()) {
            return false;
         } else {
            target.push(new ArrayList<>(this.sketch.vertices));
            this.sketch.vertices.clear();
            this.sketch.vertices.addAll(source.pop());
            return true;
         }
      }
   }

   /**
    * The result of snap: the vertex to use and a status text saying how it was chosen.
    */
   static final class Snap {
      final SurveyGeometry.Vertex vertex;
      final String description;

      Snap(SurveyGeometry.Vertex vertex, String description) {
         this.vertex = vertex;
         this.description = description;
      }
   }
}
