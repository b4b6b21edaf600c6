/*
 * Validates a closed polygon mesh and packages it as an immutable, client-only hull. The
 * constructor first copies the vertex list and checks its bounds, the face indices and the edge
 * topology. It then triangulates each face by ear clipping in a 2D projection and uses the signed
 * volume of those triangles to flip every face to outward winding when needed. Every failed check
 * throws IllegalArgumentException, so a built instance always holds a closed, consistently wound
 * mesh with positive volume, per-face normals, triangles carrying their face normal, per-vertex
 * normals and at least one uniquely named trail contour. FaceTriangulation and ProjectedPoint
 * exist only during construction.
 */
package net.mcreator.iceeramen.client.render.inferno;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Forge's distribution marker limits this class to the client side, so only client-side code paths
 * should reference it.
 */
@OnlyIn(Dist.CLIENT)
public final class InfernoFlameHull {

   /**
    * Smallest allowed bounding-box size on each axis; a size equal to this value still counts as
    * flat and is rejected.
    */
   private static final float EXTENT_EPSILON = 1.0E-5F;
   /**
    * Floor for the per-face area tolerance in triangulateFace, which otherwise grows with the
    * square of the face's projected span.
    */
   private static final double AREA_EPSILON = 1.0E-10;
   /**
    * A signed volume whose magnitude is at or below this is rejected; after a winding flip the
    * volume must be strictly above it.
    */
   private static final double VOLUME_EPSILON = 1.0E-9;
   private final String id;
   /**
    * Unmodifiable copy; every index in faces, triangles and the topology check points into this
    * list.
    */
   private final List<InfernoFlameHull.Point> vertices;
   private final List<InfernoFlameHull.Face> faces;
   private final List<InfernoFlameHull.Triangle> triangles;
   /**
    * Parallel to vertices: entry i is the unit normal for vertex i.
    */
   private final List<InfernoFlameHull.Point> vertexNormals;
   private final List<InfernoFlameHull.TrailContour> trailContours;
   private final InfernoFlameHull.Bounds bounds;
   private final float inflation;
   /**
    * Stored after winding normalization, so it is always greater than VOLUME_EPSILON.
    */
   private final double volume;

   /**
    * Checks run cheapest first (counts, inflation, bounds, indices, topology) before the costly
    * triangulation, and no field is assigned until every check has passed.
    */
   InfernoFlameHull(String id, List<InfernoFlameHull.Point> vertices, List<int[]> rawFaces, List<InfernoFlameHull.TrailContour> trailContours, float inflation) {
      requireId(id, "flame hull");
      // Four vertices and four faces are the minimum because a tetrahedron is the smallest closed
      // polyhedron.
      if (vertices != null && vertices.size() >= 4 && rawFaces != null && rawFaces.size() >= 4) {
         requireFinite(inflation, "inflation");
         // The range is inclusive, so 0.012 and 0.025 both pass. requireFinite must run first,
         // because a NaN makes both comparisons false and would slip through this test.
         if (!(inflation < 0.012F) && !(inflation > 0.025F)) {
            List<InfernoFlameHull.Point> copiedVertices = immutablePoints(vertices);
            InfernoFlameHull.Bounds calculatedBounds = new InfernoFlameHull.Bounds(copiedVertices);
            // A point set that is flat on any axis cannot enclose volume; for example, all z equal
            // to 0 gives getSizeZ() of 0 and is rejected here.
            if (!(calculatedBounds.getSizeX() <= EXTENT_EPSILON) && !(calculatedBounds.getSizeY() <= EXTENT_EPSILON) && !(calculatedBounds.getSizeZ() <= EXTENT_EPSILON)) {
               // Faces are cloned here, so the in-place reverseFaces below never touches the
               // caller's arrays.
               List<int[]> copiedFaces = copyAndValidateFaces(rawFaces, copiedVertices.size());
               // Edge pairing is checked before triangulation, so later volume and normal math
               // only ever sees closed, consistently wound meshes.
               validateClosedTopology(copiedFaces);
               List<InfernoFlameHull.FaceTriangulation> triangulatedFaces = triangulateFaces(copiedVertices, copiedFaces);
               double signedVolume = signedVolume(copiedVertices, triangulatedFaces);
               // A positive sum means faces wind counterclockwise seen from outside; a negative
               // sum means they all wind inward, and near zero means no enclosed space.
               if (Math.abs(signedVolume) <= VOLUME_EPSILON) {
                  throw new IllegalArgumentException("Inferno flame hulls must enclose a non-zero volume.");
               } else {
                  if (signedVolume < 0.0D) {
                     // Reversing every face flips every edge direction, so the topology check
                     // still holds. Triangles and normals depend on winding, so they are rebuilt
                     // from the reversed faces.
                     reverseFaces(copiedFaces);
                     triangulatedFaces = triangulateFaces(copiedVertices, copiedFaces);
                     signedVolume = signedVolume(copiedVertices, triangulatedFaces);
                     if (signedVolume <= VOLUME_EPSILON) {
                        throw new IllegalArgumentException("Inferno flame hull faces could not be normalized to outward winding.");
                     }
                  }

                  // Index i of copiedFaces and triangulatedFaces describes the same face, which
                  // this loop relies on to pair each face with its triangles.
                  List<InfernoFlameHull.Face> calculatedFaces = new ArrayList<>(copiedFaces.size());
                  List<InfernoFlameHull.Triangle> calculatedTriangles = new ArrayList<>();

                  for(int faceIndex = 0; faceIndex < copiedFaces.size(); ++faceIndex) {
                     int[] face = copiedFaces.get(faceIndex);
                     InfernoFlameHull.FaceTriangulation triangulation = triangulatedFaces.get(faceIndex);
                     // The Face keeps the copied int array itself; Face.getIndices hands out
                     // clones, so the array cannot change after construction.
                     InfernoFlameHull.Face calculatedFace = new InfernoFlameHull.Face(face, triangulation.normal);
                     calculatedFaces.add(calculatedFace);

                     for(int[] triangle : triangulation.triangles) {
                        // Each triangle takes its owning face's normal, so every triangle of one
                        // polygon shares a single flat normal.
                        calculatedTriangles.add(new InfernoFlameHull.Triangle(triangle[0], triangle[1], triangle[2], calculatedFace));
                     }
                  }

                  if (trailContours != null && !trailContours.isEmpty()) {
                     Set<String> contourIds = new HashSet<>();
                     List<InfernoFlameHull.TrailContour> copiedContours = new ArrayList<>(trailContours.size());

                     for(InfernoFlameHull.TrailContour contour : trailContours) {
                        // HashSet.add returns false for a repeated id, so the null test and the
                        // duplicate test throw the same error. The contour objects are kept as
                        // given, since their fields are final and their point lists unmodifiable.
                        if (contour == null || !contourIds.add(contour.id)) {
                           throw new IllegalArgumentException("Inferno flame hull trail contour ids must be non-null and unique.");
                        }

                        copiedContours.add(contour);
                     }

                     this.id = id;
                     this.vertices = copiedVertices;
                     this.faces = Collections.unmodifiableList(calculatedFaces);
                     this.triangles = Collections.unmodifiableList(calculatedTriangles);
                     // Vertex normals come from the final, outward-wound faces, so a winding flip
                     // above is already reflected in them.
                     this.vertexNormals = calculateVertexNormals(copiedVertices, calculatedFaces);
                     this.trailContours = Collections.unmodifiableList(copiedContours);
                     this.bounds = calculatedBounds;
                     this.inflation = inflation;
                     this.volume = signedVolume;
                  } else {
                     throw new IllegalArgumentException("Every Inferno flame hull needs at least one reduced trail contour.");
                  }
               }
            } else {
               throw new IllegalArgumentException("Inferno flame hulls must have non-zero thickness on all three axes.");
            }
         } else {
            throw new IllegalArgumentException("Inferno flame hull inflation must stay within the fitted 0.012-0.025 range.");
         }
      } else {
         throw new IllegalArgumentException("Inferno flame hulls require at least four vertices and four faces.");
      }
   }

   public String getId() {
      return this.id;
   }

   public List<InfernoFlameHull.Point> getVertices() {
      return this.vertices;
   }

   public List<InfernoFlameHull.Face> getFaces() {
      return this.faces;
   }

   public List<InfernoFlameHull.Triangle> getTriangles() {
      return this.triangles;
   }

   public List<InfernoFlameHull.Point> getVertexNormals() {
      return this.vertexNormals;
   }

   public List<InfernoFlameHull.TrailContour> getTrailContours() {
      return this.trailContours;
   }

   public InfernoFlameHull.Bounds getBounds() {
      return this.bounds;
   }

   public float getInflation() {
      return this.inflation;
   }

   public double getVolume() {
      return this.volume;
   }

   /**
    * Length of the bounding-box diagonal; sizes 1, 2 and 2 give sqrt(1 + 4 + 4) = 3.
    */
   public float getBoundingDiameter() {
      float x = this.bounds.getSizeX();
      float y = this.bounds.getSizeY();
      float z = this.bounds.getSizeZ();
      return (float)Math.sqrt(x * x + y * y + z * z);
   }

   /**
    * Ear clipping turns an n-vertex face into n - 2 triangles, so a cube of six quads yields 12.
    */
   public int getTriangleCount() {
      return this.triangles.size();
   }

   /**
    * Sums the unit normals of every face that uses a vertex, without area weighting, then
    * normalizes the sum. If the sum nearly cancels, it falls back to the direction from the vertex
    * centroid, and then to +Y.
    */
   private static List<InfernoFlameHull.Point> calculateVertexNormals(List<InfernoFlameHull.Point> vertices, List<InfernoFlameHull.Face> faces) {
      float[] sumX = new float[vertices.size()];
      float[] sumY = new float[vertices.size()];
      float[] sumZ = new float[vertices.size()];

      for(InfernoFlameHull.Face face : faces) {
         // A cube corner shared by three faces gets the sum of three axis normals, for example
         // (1,1,1), which normalizes to about (0.577, 0.577, 0.577).
         for(int index : face.indices) {
            sumX[index] += face.normalX;
            sumY[index] += face.normalY;
            sumZ[index] += face.normalZ;
         }
      }

      // This is the plain average of the vertex positions, not the volume centroid.
      float centerX = 0.0F;
      float centerY = 0.0F;
      float centerZ = 0.0F;

      for(InfernoFlameHull.Point vertex : vertices) {
         centerX += vertex.x;
         centerY += vertex.y;
         centerZ += vertex.z;
      }

      centerX /= (float)vertices.size();
      centerY /= (float)vertices.size();
      centerZ /= (float)vertices.size();
      List<InfernoFlameHull.Point> normals = new ArrayList<>(vertices.size());

      for(int index = 0; index < vertices.size(); ++index) {
         float x = sumX[index];
         float y = sumY[index];
         float z = sumZ[index];
         float length = (float)Math.sqrt(x * x + y * y + z * z);
         // Taken only when the summed face normals nearly cancel; the vertex then points away from
         // the average position instead.
         if (length <= 1.0E-5F) {
            InfernoFlameHull.Point vertex = vertices.get(index);
            x = vertex.x - centerX;
            y = vertex.y - centerY;
            z = vertex.z - centerZ;
            length = (float)Math.sqrt(x * x + y * y + z * z);
         }

         // A vertex sitting on the average position has no usable direction, so it gets straight
         // up.
         if (length <= 1.0E-5F) {
            x = 0.0F;
            y = 1.0F;
            z = 0.0F;
            length = 1.0F;
         }

         normals.add(new InfernoFlameHull.Point(x / length, y / length, z / length));
      }

      return Collections.unmodifiableList(normals);
   }

   /**
    * Rebuilds every Point rather than sharing the caller's objects and rejects null entries; the
    * Point constructor re-checks finiteness. The result cannot be modified.
    */
   private static List<InfernoFlameHull.Point> immutablePoints(List<InfernoFlameHull.Point> points) {
      List<InfernoFlameHull.Point> copy = new ArrayList<>(points.size());

      for(InfernoFlameHull.Point point : points) {
         if (point == null) {
            throw new IllegalArgumentException("Inferno flame hull points cannot be null.");
         }

         copy.add(new InfernoFlameHull.Point(point.x, point.y, point.z));
      }

      return Collections.unmodifiableList(copy);
   }

   /**
    * The same index may appear in many faces, but not twice in one face; {0, 1, 1} is rejected, as
    * is any index outside 0 to vertexCount - 1.
    */
   private static List<int[]> copyAndValidateFaces(List<int[]> rawFaces, int vertexCount) {
      List<int[]> faces = new ArrayList<>(rawFaces.size());

      for(int[] rawFace : rawFaces) {
         if (rawFace == null || rawFace.length < 3) {
            throw new IllegalArgumentException("Inferno flame hull faces require at least three vertices.");
         }

         int[] face = rawFace.clone();
         Set<Integer> unique = new HashSet<>();

         for(int index : face) {
            if (index < 0 || index >= vertexCount || !unique.add(index)) {
               throw new IllegalArgumentException("Inferno flame hull face indices must be valid and unique within each face.");
            }
         }

         faces.add(face);
      }

      return faces;
   }

   /**
    * Every undirected edge must be used by exactly two faces, once in each direction. This is what
    * makes the mesh closed and lets a single global flip fix its winding.
    */
   private static void validateClosedTopology(List<int[]> faces) {
      Map<Long, Integer> edgeCounts = new HashMap<>();
      Map<Long, Integer> edgeDirections = new HashMap<>();

      for(int[] face : faces) {
         for(int index = 0; index < face.length; ++index) {
            int from = face[index];
            int to = face[(index + 1) % face.length];
            int low = Math.min(from, to);
            int high = Math.max(from, to);
            // Packs the smaller index into the high 32 bits and the larger into the low 32 bits,
            // so edge 3-7 and edge 7-3 share the key 3 << 32 | 7.
            long edge = (long)low << 32 | (long)high & 4294967295L;
            Integer count = edgeCounts.get(edge);
            Integer direction = edgeDirections.get(edge);
            edgeCounts.put(edge, count == null ? 1 : count + 1);
            // Counts +1 when the face walks the edge from low to high index and -1 otherwise;
            // faces {0,1,2} and {0,2,1} give edge 0-1 the values +1 and -1, summing to 0.
            int sign = from == low ? 1 : -1;
            edgeDirections.put(edge, direction == null ? sign : direction + sign);
         }
      }

      for(Map.Entry<Long, Integer> entry : edgeCounts.entrySet()) {
         // Both maps hold the same keys; a count other than 2 means an open or over-shared edge,
         // and a non-zero direction sum means two faces wind the edge the same way.
         if (entry.getValue() != 2 || edgeDirections.get(entry.getKey()) != 0) {
            throw new IllegalArgumentException("Inferno flame hull meshes must be closed, consistently wound two-manifolds.");
         }
      }
   }

   /**
    * Returns one FaceTriangulation per face in input order, so callers can pair results with faces
    * by index.
    */
   private static List<InfernoFlameHull.FaceTriangulation> triangulateFaces(List<InfernoFlameHull.Point> vertices, List<int[]> faces) {
      List<InfernoFlameHull.FaceTriangulation> triangulations = new ArrayList<>(faces.size());

      for(int[] face : faces) {
         triangulations.add(triangulateFace(vertices, face));
      }

      return triangulations;
   }

   /**
    * Computes the face normal, drops its largest axis to get a 2D polygon, validates that polygon
    * and ear-clips it. It then checks each triangle's winding in both 2D and 3D, and checks that
    * the triangles' areas add up to the polygon's area.
    */
   private static InfernoFlameHull.FaceTriangulation triangulateFace(List<InfernoFlameHull.Point> vertices, int[] face) {
      InfernoFlameHull.Point normal = calculateNormal(vertices, face);
      // Dropping the axis where the normal is largest gives the projection with the largest area,
      // so a non-degenerate planar face never collapses to a line.
      int droppedAxis = dominantAxis(normal);
      List<InfernoFlameHull.ProjectedPoint> projected = new ArrayList<>(face.length);
      double minU = Double.POSITIVE_INFINITY;
      double minV = Double.POSITIVE_INFINITY;
      double maxU = Double.NEGATIVE_INFINITY;
      double maxV = Double.NEGATIVE_INFINITY;

      for(int index : face) {
         InfernoFlameHull.ProjectedPoint point = project(vertices.get(index), index, droppedAxis);
         projected.add(point);
         minU = Math.min(minU, point.u);
         minV = Math.min(minV, point.v);
         maxU = Math.max(maxU, point.u);
         maxV = Math.max(maxV, point.v);
      }

      // Tolerances scale with the face's larger projected span; a span of 2 gives a linear epsilon
      // of max(1e-9, 2e-8) = 2e-8 and an area epsilon of max(1e-10, 4e-9) = 4e-9.
      double scale = Math.max(maxU - minU, maxV - minV);
      double linearEpsilon = Math.max(1.0E-9D, scale * 1.0E-8D);
      double areaEpsilon = Math.max(AREA_EPSILON, scale * scale * 1.0E-9D);
      validateProjectedPolygon(projected, linearEpsilon, areaEpsilon);
      double signedAreaTwice = signedAreaTwice(projected);
      // The shoelace sum is twice the area, so it is compared against twice the area epsilon.
      if (Math.abs(signedAreaTwice) <= areaEpsilon * 2.0D) {
         throw new IllegalArgumentException("Inferno flame hull faces must enclose a non-zero projected area.");
      } else {
         // Multiplying every orientation by this sign makes convex corners positive whether the
         // projected polygon runs clockwise or counterclockwise.
         double winding = signedAreaTwice > 0.0D ? 1.0D : -1.0D;
         // Holds offsets into projected, not vertex indices; ProjectedPoint.vertexIndex maps back
         // to the mesh.
         List<Integer> active = new ArrayList<>(projected.size());

         for(int index = 0; index < projected.size(); ++index) {
            active.add(index);
         }

         List<int[]> triangles = new ArrayList<>(face.length - 2);

         // Each pass removes exactly one ear and restarts the scan; a full pass with no ear means
         // the polygon cannot be triangulated, which stops the loop.
         while(active.size() > 3) {
            boolean clipped = false;

            for(int cursor = 0; cursor < active.size(); ++cursor) {
               int previousOffset = active.get((cursor + active.size() - 1) % active.size());
               int currentOffset = active.get(cursor);
               int nextOffset = active.get((cursor + 1) % active.size());
               InfernoFlameHull.ProjectedPoint previous = projected.get(previousOffset);
               InfernoFlameHull.ProjectedPoint current = projected.get(currentOffset);
               InfernoFlameHull.ProjectedPoint next = projected.get(nextOffset);
               double corner = orient(previous, current, next);
               // Reflex corners and near-collinear corners, whose corner value times winding is at
               // or below epsilon, are never clipped.
               if (!(winding * corner <= areaEpsilon)) {
                  boolean containsVertex = false;

                  // Points on the candidate triangle's edges count as inside, so an ear that
                  // merely touches another vertex is also refused.
                  for(int offset : active) {
                     if (offset != previousOffset
                        && offset != currentOffset
                        && offset != nextOffset
                        && pointInOrOnTriangle(projected.get(offset), previous, current, next, winding, areaEpsilon)) {
                        containsVertex = true;
                        break;
                     }
                  }

                  if (!containsVertex) {
                     triangles.add(new int[]{previous.vertexIndex, current.vertexIndex, next.vertexIndex});
                     // Only the middle corner leaves the polygon; its neighbours stay and become
                     // adjacent.
                     active.remove(cursor);
                     clipped = true;
                     break;
                  }
               }
            }

            if (!clipped) {
               throw new IllegalArgumentException(
                  "Inferno flame hull faces must be simple, non-degenerate polygons that can be triangulated."
               );
            }
         }

         InfernoFlameHull.ProjectedPoint first = projected.get(active.get(0));
         InfernoFlameHull.ProjectedPoint second = projected.get(active.get(1));
         InfernoFlameHull.ProjectedPoint third = projected.get(active.get(2));
         // The last three offsets must still form a strictly convex triangle in the face's
         // winding.
         if (winding * orient(first, second, third) <= areaEpsilon) {
            throw new IllegalArgumentException("Inferno flame hull faces cannot end in a degenerate triangle.");
         } else {
            triangles.add(new int[]{first.vertexIndex, second.vertexIndex, third.vertexIndex});
            double triangleAreaTwice = 0.0D;

            // Re-projects each triangle and also tests its 3D cross product against the face
            // normal, catching triangles whose 3D winding disagrees with the face.
            for(int[] triangle : triangles) {
               InfernoFlameHull.ProjectedPoint a = project(vertices.get(triangle[0]), triangle[0], droppedAxis);
               InfernoFlameHull.ProjectedPoint b = project(vertices.get(triangle[1]), triangle[1], droppedAxis);
               InfernoFlameHull.ProjectedPoint c = project(vertices.get(triangle[2]), triangle[2], droppedAxis);
               double area = orient(a, b, c);
               if (winding * area <= areaEpsilon || triangleNormalDot(vertices, triangle, normal) <= 1.0E-10D) {
                  throw new IllegalArgumentException("Inferno flame hull face triangulation produced invalid winding or a degenerate triangle.");
               }

               triangleAreaTwice += Math.abs(area);
            }

            // For a unit square, signedAreaTwice is 2 and areaEpsilon is 1e-10, so the tolerance
            // is max(1.6e-9, 2e-7) = 2e-7.
            double areaTolerance = Math.max(areaEpsilon * face.length * 4.0D, Math.abs(signedAreaTwice) * 1.0E-7D);
            // Triangle areas are summed as magnitudes, so any overlap or gap between triangles
            // shows up as a mismatch with the polygon area.
            if (Math.abs(triangleAreaTwice - Math.abs(signedAreaTwice)) > areaTolerance) {
               throw new IllegalArgumentException("Inferno flame hull face triangulation must preserve the authored polygon area.");
            } else {
               return new InfernoFlameHull.FaceTriangulation(normal, triangles);
            }
         }
      }
   }

   /**
    * Quadratic pairwise checks: no two projected vertices closer than linearEpsilon, and no two
    * non-adjacent edges touching or crossing.
    */
   private static void validateProjectedPolygon(List<InfernoFlameHull.ProjectedPoint> points, double linearEpsilon, double areaEpsilon) {
      double minimumDistanceSquared = linearEpsilon * linearEpsilon;

      for(int first = 0; first < points.size(); ++first) {
         InfernoFlameHull.ProjectedPoint a = points.get(first);

         for(int second = first + 1; second < points.size(); ++second) {
            InfernoFlameHull.ProjectedPoint b = points.get(second);
            double deltaU = a.u - b.u;
            double deltaV = a.v - b.v;
            if (deltaU * deltaU + deltaV * deltaV <= minimumDistanceSquared) {
               throw new IllegalArgumentException("Inferno flame hull faces cannot contain coincident projected vertices.");
            }
         }
      }

      for(int firstEdge = 0; firstEdge < points.size(); ++firstEdge) {
         int firstNext = (firstEdge + 1) % points.size();

         for(int secondEdge = firstEdge + 1; secondEdge < points.size(); ++secondEdge) {
            int secondNext = (secondEdge + 1) % points.size();
            // Edges sharing a vertex are skipped, including the pair joined across the wrap. With
            // four points, edges 0-1 and 3-0 are skipped because secondNext equals firstEdge,
            // while edges 0-1 and 2-3 are tested.
            if (firstEdge != secondEdge
               && firstEdge != secondNext
               && firstNext != secondEdge
               && firstNext != secondNext
               && segmentsIntersect(points.get(firstEdge), points.get(firstNext), points.get(secondEdge), points.get(secondNext), areaEpsilon)) {
               throw new IllegalArgumentException("Inferno flame hull faces cannot self-intersect.");
            }
         }
      }
   }

   /**
    * Reports a proper crossing when each segment's endpoints lie strictly on opposite sides of the
    * other. Failing that, it reports touching when an endpoint is collinear within epsilon and
    * inside the other segment's padded box.
    */
   private static boolean segmentsIntersect(
      InfernoFlameHull.ProjectedPoint a, InfernoFlameHull.ProjectedPoint b, InfernoFlameHull.ProjectedPoint c, InfernoFlameHull.ProjectedPoint d, double epsilon
   ) {
      double abC = orient(a, b, c);
      double abD = orient(a, b, d);
      double cdA = orient(c, d, a);
      double cdB = orient(c, d, b);
      if (((abC > epsilon && abD < -epsilon) || (abC < -epsilon && abD > epsilon)) && ((cdA > epsilon && cdB < -epsilon) || (cdA < -epsilon && cdB > epsilon))) {
         return true;
      } else {
         return Math.abs(abC) <= epsilon && onSegment(a, b, c, epsilon)
            || Math.abs(abD) <= epsilon && onSegment(a, b, d, epsilon)
            || Math.abs(cdA) <= epsilon && onSegment(c, d, a, epsilon)
            || Math.abs(cdB) <= epsilon && onSegment(c, d, b, epsilon);
      }
   }

   /**
    * Only a padded bounding-box test; every caller first establishes that the point is collinear
    * with a and b.
    */
   private static boolean onSegment(
      InfernoFlameHull.ProjectedPoint a, InfernoFlameHull.ProjectedPoint b, InfernoFlameHull.ProjectedPoint point, double epsilon
   ) {
      return point.u >= Math.min(a.u, b.u) - epsilon
         && point.u <= Math.max(a.u, b.u) + epsilon
         && point.v >= Math.min(a.v, b.v) - epsilon
         && point.v <= Math.max(a.v, b.v) + epsilon;
   }

   /**
    * True when the point lies on the inner side of all three edges, measured in the polygon's
    * winding; the negative epsilon lets points on an edge count as inside.
    */
   private static boolean pointInOrOnTriangle(
      InfernoFlameHull.ProjectedPoint point,
      InfernoFlameHull.ProjectedPoint a,
      InfernoFlameHull.ProjectedPoint b,
      InfernoFlameHull.ProjectedPoint c,
      double winding,
      double epsilon
   ) {
      return winding * orient(a, b, point) >= -epsilon && winding * orient(b, c, point) >= -epsilon && winding * orient(c, a, point) >= -epsilon;
   }

   /**
    * Shoelace formula; the square (0,0), (1,0), (1,1), (0,1) gives +2, and the same points in
    * reverse order give -2.
    */
   private static double signedAreaTwice(List<InfernoFlameHull.ProjectedPoint> points) {
      double area = 0.0D;

      for(int index = 0; index < points.size(); ++index) {
         InfernoFlameHull.ProjectedPoint current = points.get(index);
         InfernoFlameHull.ProjectedPoint next = points.get((index + 1) % points.size());
         area += current.u * next.v - next.u * current.v;
      }

      return area;
   }

   /**
    * The z part of (b - a) x (c - a): positive for a counterclockwise turn and equal to twice the
    * triangle's area; (0,0), (1,0), (0,1) gives 1.
    */
   private static double orient(InfernoFlameHull.ProjectedPoint a, InfernoFlameHull.ProjectedPoint b, InfernoFlameHull.ProjectedPoint c) {
      return (b.u - a.u) * (c.v - a.v) - (b.v - a.v) * (c.u - a.u);
   }

   /**
    * Ties go to x, then y; a normal of (0.6, 0.6, 0.53) drops axis 0.
    */
   private static int dominantAxis(InfernoFlameHull.Point normal) {
      float absoluteX = Math.abs(normal.x);
      float absoluteY = Math.abs(normal.y);
      float absoluteZ = Math.abs(normal.z);
      if (absoluteX >= absoluteY && absoluteX >= absoluteZ) {
         return 0;
      } else {
         return absoluteY >= absoluteZ ? 1 : 2;
      }
   }

   /**
    * Axis 0 keeps (y, z), axis 1 keeps (x, z) and axis 2 keeps (x, y). The mesh index travels
    * along, so clipped triangles can be written as vertex indices.
    */
   private static InfernoFlameHull.ProjectedPoint project(InfernoFlameHull.Point point, int vertexIndex, int droppedAxis) {
      if (droppedAxis == 0) {
         return new InfernoFlameHull.ProjectedPoint(point.y, point.z, vertexIndex);
      } else {
         return droppedAxis == 1 ? new InfernoFlameHull.ProjectedPoint(point.x, point.z, vertexIndex) : new InfernoFlameHull.ProjectedPoint(point.x, point.y, vertexIndex);
      }
   }

   /**
    * Positive when the triangle's 3D winding agrees with the face normal; the arithmetic uses
    * doubles to limit float error on thin triangles.
    */
   private static double triangleNormalDot(List<InfernoFlameHull.Point> vertices, int[] triangle, InfernoFlameHull.Point normal) {
      InfernoFlameHull.Point first = vertices.get(triangle[0]);
      InfernoFlameHull.Point second = vertices.get(triangle[1]);
      InfernoFlameHull.Point third = vertices.get(triangle[2]);
      double abX = (double)second.x - (double)first.x;
      double abY = (double)second.y - (double)first.y;
      double abZ = (double)second.z - (double)first.z;
      double acX = (double)third.x - (double)first.x;
      double acY = (double)third.y - (double)first.y;
      double acZ = (double)third.z - (double)first.z;
      double crossX = abY * acZ - abZ * acY;
      double crossY = abZ * acX - abX * acZ;
      double crossZ = abX * acY - abY * acX;
      return crossX * (double)normal.x + crossY * (double)normal.y + crossZ * (double)normal.z;
   }

   /**
    * Sums the signed volumes of tetrahedra formed with the origin. For the tetrahedron (0,0,0),
    * (1,0,0), (0,1,0), (0,0,1), only the face opposite the origin contributes, with 1/6.
    */
   private static double signedVolume(List<InfernoFlameHull.Point> vertices, List<InfernoFlameHull.FaceTriangulation> faces) {
      double volume = 0.0D;

      for(InfernoFlameHull.FaceTriangulation face : faces) {
         for(int[] triangle : face.triangles) {
            InfernoFlameHull.Point first = vertices.get(triangle[0]);
            InfernoFlameHull.Point second = vertices.get(triangle[1]);
            InfernoFlameHull.Point third = vertices.get(triangle[2]);
            volume += dot(first, cross(second, third)) / 6.0D;
         }
      }

      return volume;
   }

   /**
    * Reverses each index array in place, turning {0,1,2,3} into {3,2,1,0}; this mutates the arrays
    * passed in.
    */
   private static void reverseFaces(List<int[]> faces) {
      for(int[] face : faces) {
         int right = face.length - 1;
         int left = 0;

         while(left < right) {
            int swap = face[left];
            face[left++] = face[right];
            face[right--] = swap;
         }
      }
   }

   /**
    * Newell's method: summing over all edges gives a usable normal even for slightly non-planar
    * faces, with its direction following the face's winding. A near-zero result, as with collinear
    * points, is rejected.
    */
   private static InfernoFlameHull.Point calculateNormal(List<InfernoFlameHull.Point> vertices, int[] face) {
      double x = 0.0D;
      double y = 0.0D;
      double z = 0.0D;

      for(int index = 0; index < face.length; ++index) {
         InfernoFlameHull.Point current = vertices.get(face[index]);
         InfernoFlameHull.Point next = vertices.get(face[(index + 1) % face.length]);
         x += (double)(current.y - next.y) * (current.z + next.z);
         y += (double)(current.z - next.z) * (current.x + next.x);
         z += (double)(current.x - next.x) * (current.y + next.y);
      }

      double length = Math.sqrt(x * x + y * y + z * z);
      if (length <= 1.0E-10D) {
         throw new IllegalArgumentException("Inferno flame hull faces cannot be degenerate.");
      } else {
         return new InfernoFlameHull.Point((float)(x / length), (float)(y / length), (float)(z / length));
      }
   }

   private static InfernoFlameHull.Point cross(InfernoFlameHull.Point left, InfernoFlameHull.Point right) {
      return new InfernoFlameHull.Point(
         left.y * right.z - left.z * right.y, left.z * right.x - left.x * right.z, left.x * right.y - left.y * right.x
      );
   }

   private static double dot(InfernoFlameHull.Point left, InfernoFlameHull.Point right) {
      return (double)left.x * (double)right.x + (double)left.y * (double)right.y + (double)left.z * (double)right.z;
   }

   /**
    * The whole id must match the pattern, so "ember_core" passes while "Ember" or "ember-core"
    * throw.
    */
   private static void requireId(String id, String label) {
      if (id == null || !id.matches("[a-z0-9_]+")) {
         throw new IllegalArgumentException("Inferno " + label + " ids must use lowercase snake-case characters.");
      }
   }

   /**
    * Rejects NaN and both infinities; used for inflation and for every Point coordinate.
    */
   private static void requireFinite(float value, String label) {
      if (Float.isNaN(value) || Float.isInfinite(value)) {
         throw new IllegalArgumentException("Inferno flame hull " + label + " must be finite.");
      }
   }

   /**
    * Axis-aligned box computed once from the validated vertex list, which always holds at least
    * four points.
    */
   public static final class Bounds {

      private final float minX;
      private final float minY;
      private final float minZ;
      private final float maxX;
      private final float maxY;
      private final float maxZ;

      private Bounds(List<InfernoFlameHull.Point> points) {
         float localMinX = Float.POSITIVE_INFINITY;
         float localMinY = Float.POSITIVE_INFINITY;
         float localMinZ = Float.POSITIVE_INFINITY;
         float localMaxX = Float.NEGATIVE_INFINITY;
         float localMaxY = Float.NEGATIVE_INFINITY;
         float localMaxZ = Float.NEGATIVE_INFINITY;

         for(InfernoFlameHull.Point point : points) {
            localMinX = Math.min(localMinX, point.x);
            localMinY = Math.min(localMinY, point.y);
            localMinZ = Math.min(localMinZ, point.z);
            localMaxX = Math.max(localMaxX, point.x);
            localMaxY = Math.max(localMaxY, point.y);
            localMaxZ = Math.max(localMaxZ, point.z);
         }

         this.minX = localMinX;
         this.minY = localMinY;
         this.minZ = localMinZ;
         this.maxX = localMaxX;
         this.maxY = localMaxY;
         this.maxZ = localMaxZ;
      }

      public float getMinX() {
         return this.minX;
      }

      public float getMinY() {
         return this.minY;
      }

      public float getMinZ() {
         return this.minZ;
      }

      public float getMaxX() {
         return this.maxX;
      }

      public float getMaxY() {
         return this.maxY;
      }

      public float getMaxZ() {
         return this.maxZ;
      }

      public float getSizeX() {
         return this.maxX - this.minX;
      }

      public float getSizeY() {
         return this.maxY - this.minY;
      }

      public float getSizeZ() {
         return this.maxZ - this.minZ;
      }
   }

   /**
    * A polygon's vertex indices in outward winding, together with its unit normal.
    */
   public static final class Face {

      private final int[] indices;
      private final float normalX;
      private final float normalY;
      private final float normalZ;

      private Face(int[] indices, InfernoFlameHull.Point normal) {
         this.indices = indices;
         this.normalX = normal.x;
         this.normalY = normal.y;
         this.normalZ = normal.z;
      }

      public int size() {
         return this.indices.length;
      }

      /**
       * Reads without copying; an offset outside 0 to size() - 1 throws
       * ArrayIndexOutOfBoundsException.
       */
      public int getIndex(int offset) {
         return this.indices[offset];
      }

      /**
       * Returns a clone, so changes by callers never reach the hull.
       */
      public int[] getIndices() {
         return this.indices.clone();
      }

      public float getNormalX() {
         return this.normalX;
      }

      public float getNormalY() {
         return this.normalY;
      }

      public float getNormalZ() {
         return this.normalZ;
      }
   }

   /**
    * Immutable finite float triple, used for vertex positions, contour points and unit normals
    * alike.
    */
   public static final class Point {

      private final float x;
      private final float y;
      private final float z;

      public Point(float x, float y, float z) {
         InfernoFlameHull.requireFinite(x, "x");
         InfernoFlameHull.requireFinite(y, "y");
         InfernoFlameHull.requireFinite(z, "z");
         this.x = x;
         this.y = y;
         this.z = z;
      }

      public float getX() {
         return this.x;
      }

      public float getY() {
         return this.y;
      }

      public float getZ() {
         return this.z;
      }
   }

   /**
    * Three indices into getVertices, wound the same way as the owning face, carrying that face's
    * outward normal.
    */
   public static final class Triangle {

      private final int first;
      private final int second;
      private final int third;
      private final float normalX;
      private final float normalY;
      private final float normalZ;

      private Triangle(int first, int second, int third, InfernoFlameHull.Face face) {
         this.first = first;
         this.second = second;
         this.third = third;
         this.normalX = face.normalX;
         this.normalY = face.normalY;
         this.normalZ = face.normalZ;
      }

      public int getFirst() {
         return this.first;
      }

      public int getSecond() {
         return this.second;
      }

      public int getThird() {
         return this.third;
      }

      public float getNormalX() {
         return this.normalX;
      }

      public float getNormalY() {
         return this.normalY;
      }

      public float getNormalZ() {
         return this.normalZ;
      }
   }

   /**
    * Named outline with a hole flag and at least three finite points; no further shape checks are
    * made on the points.
    */
   public static final class TrailContour {

      private final String id;
      private final boolean hole;
      private final List<InfernoFlameHull.Point> points;

      TrailContour(String id, boolean hole, List<InfernoFlameHull.Point> points) {
         InfernoFlameHull.requireId(id, "trail contour");
         if (points != null && points.size() >= 3) {
            this.id = id;
            this.hole = hole;
            this.points = InfernoFlameHull.immutablePoints(points);
         } else {
            throw new IllegalArgumentException("Inferno trail contours require at least three points.");
         }
      }

      public String getId() {
         return this.id;
      }

      public boolean isHole() {
         return this.hole;
      }

      public List<InfernoFlameHull.Point> getPoints() {
         return this.points;
      }
   }

   /**
    * Construction-only result: the face normal and its triangles as int[3] vertex-index triples.
    */
   private static final class FaceTriangulation {

      private final InfernoFlameHull.Point normal;
      private final List<int[]> triangles;

      private FaceTriangulation(InfernoFlameHull.Point normal, List<int[]> triangles) {
         this.normal = normal;
         this.triangles = triangles;
      }
   }

   /**
    * A vertex projected to 2D in doubles, carrying its mesh index so clipped triangles can be
    * written back as vertex indices.
    */
   private static final class ProjectedPoint {

      private final double u;
      private final double v;
      private final int vertexIndex;

      private ProjectedPoint(double u, double v, int vertexIndex) {
         this.u = u;
         this.v = v;
         this.vertexIndex = vertexIndex;
      }
   }
}
