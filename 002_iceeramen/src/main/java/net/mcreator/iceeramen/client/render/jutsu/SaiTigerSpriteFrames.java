/*
 * Holds atlas rectangles and anchor points for a 4x4 grid of tiger sprite frames, indexed by view
 * and frame, and converts them to normalized coordinates. Pixel anchors (pivot, root, neck) become
 * fractions of their frame's region. atlasU/atlasV turn those fractions back into atlas UVs, and
 * the scale methods compare regions against a 768x512 reference. centerX/centerY express the pivot
 * as an offset in -1..1. The head quad spans the full region width from the top down to the neck
 * line, and the extent methods scan every frame of a view for the widest span around the pivot.
 */
package net.mcreator.iceeramen.client.render.jutsu;

/** Atlas rectangles (1536x1024) and pivots for four views of four tiger frames each. */
public final class SaiTigerSpriteFrames {
 /**
  * atlasU and atlasV divide by these sizes.
  */
 public static final int ATLAS_WIDTH = 1536, ATLAS_HEIGHT = 1024;
 // Per frame, in atlas pixels: region minX minY maxX maxY, pivot x y, root x y, neck x y.
 private static final double[][][] FRAMES = {
  {{97,25,649,477,377,290,389.5,475,389,375},{800,28,1472,477,1134,242,1130.5,475,1132,375},{189,519,588,963,390,755,387.5,961,387,863},{922,516,1323,963,1126,755,1122.5,961,1124,863}},
  {{126,30,662,476,370,282,526.5,474,526,400},{750,30,1282,476,1005,300,1145,474,1145,400},{141,505,665,974,366,730,524,972,528,836},{895,504,1286,974,1052,750,1143,972,1142,836}},
  {{259,3,709,491,555,253,366,489,360,383},{885,4,1420,491,1205,270,1002,489,995,383},{251,494,673,1010,548,750,365,1008,355,845},{890,495,1281,1010,1150,770,989,1008,982,845}},
  {{135,21,565,496,280,280,432,494,440,382},{830,22,1325,498,1069,257,1192,496,1203,382},{136,497,560,978,269,731,432,976,445,827},{922,497,1337,980,1047,750,1126,978,1138,827}}
 };
 // Half torso widths in pixels, per view and frame.
 private static final double[][] TORSO_HALF_PIXELS={{40,40,37,37},{36,38,56,50},{28,29,36,38},{46,48,58,58}};
 /**
  * floorMod wraps any int, so view -1 reads view 3.
  */
 private static final double[] frame(int view, int frame) { return FRAMES[Math.floorMod(view, 4)][Math.floorMod(frame, 4)]; }
 public static int regionX(int v, int frame) { return (int) frame(v, frame)[0]; } public static int regionY(int v, int frame) { return (int) frame(v, frame)[1]; }
 /**
  * The table holds whole pixels, so the int casts lose nothing.
  */
 public static int regionWidth(int v, int frame) { return (int) (frame(v, frame)[2] - frame(v, frame)[0]); } public static int regionHeight(int v, int frame) { return (int) (frame(v, frame)[3] - frame(v, frame)[1]); }
 /**
  * Converts the pixel coordinate at index i into a fraction of the region width; for view 0 frame
  * 0 the pivot is (377-97)/552 ≈ 0.507.
  */
 private static double u(int v, int frame, int i) { return (frame(v, frame)[i] - regionX(v, frame)) / regionWidth(v, frame); }
 /**
  * Does the same vertically, relative to regionY and regionHeight.
  */
 private static double v(int v, int frame, int i) { return (frame(v, frame)[i] - regionY(v, frame)) / regionHeight(v, frame); }
 public static double pivotU(int v, int frame) { return u(v, frame, 4); } public static double pivotV(int v, int frame) { return v(v, frame, 5); }
 public static double rootU(int v, int frame) { return u(v, frame, 6); } public static double rootV(int v, int frame) { return v(v, frame, 7); }
 public static double neckU(int v, int frame) { return u(v, frame, 8); } public static double neckV(int v, int frame) { return v(v, frame, 9); }
 public static double bodyCenterU(int v, int frame, double line) { return rootU(v, frame) + (neckU(v, frame) - rootU(v, frame)) * line; }
 /**
  * Inverse of u: for view 0 frame 0, local 0.5 gives (97+276)/1536 ≈ 0.243.
  */
 public static double atlasU(int v, int frame, double local) { return (regionX(v, frame) + local * regionWidth(v, frame)) / (double) ATLAS_WIDTH; }
 public static double atlasV(int v, int frame, double local) { return (regionY(v, frame) + local * regionHeight(v, frame)) / (double) ATLAS_HEIGHT; }
 public static double aspect(int v, int frame) { return regionWidth(v, frame) / (double) regionHeight(v, frame); }
 /**
  * Fixed at 1.5, which matches the 768x512 reference, whatever the view.
  */
 public static double aspect(int v) { return 1.5; }
 /**
  * For view 0 frame 0, 452/512 ≈ 0.883.
  */
 public static double frameHeightScale(int v, int frame) { return regionHeight(v, frame) / 512.0; }
 public static double frameWidthScale(int v, int frame) { return regionWidth(v, frame) / 768.0; }
 /**
  * Converts the pixel half width to a region fraction; for view 0 frame 0, 40/552 ≈ 0.072.
  */
 public static double torsoHalfU(int v, int frame) { return TORSO_HALF_PIXELS[Math.floorMod(v, 4)][Math.floorMod(frame, 4)] / (double) regionWidth(v, frame); }
 // Offset of the pivot from the frame center, in the -1..1 range.
 public static double centerX(int v, int frame, boolean mirrored) { double src = sampled(pivotU(v, frame)); return (0.5 - (mirrored ? 1.0 - src : src)) * 2.0; }
 /**
  * sampled(0.5) stays 0.5, so a pivot at mid height yields 0, and values above 0.5 give a positive
  * offset.
  */
 public static double centerY(int v, int frame) { return (sampled(pivotV(v, frame)) - 0.5) * 2.0; }
 /**
  * headU is only 0 or 1, so this is 2*max(pivotU, 1-pivotU) scaled by frame width, maximized over
  * all four frames.
  */
 public static double horizontalExtent(int v) {
  double result = 0.0;
  for (int frame = 0; frame < 4; frame++) for (int pip = 0; pip < 4; pip++)
   result = Math.max(result, Math.abs(headU(v, frame, pip) - pivotU(v, frame)) * 2.0 * frameWidthScale(v, frame));
  return result;
 }
 /**
  * headV is only 0 or neckV, so each frame compares pivotV with |neckV-pivotV|.
  */
 public static double verticalExtent(int v) {
  double result = 0.0;
  for (int frame = 0; frame < 4; frame++) for (int pip = 0; pip < 4; pip++)
   result = Math.max(result, Math.abs(headV(v, frame, pip) - pivotV(v, frame)) * 2.0 * frameHeightScale(v, frame));
  return result;
 }
 // Head quad corners: top-left, top-right, bottom-right, bottom-left; the bottom edge sits at the neck.
 public static int headVertexCount(int v, int frame) { return 4; }
 /**
  * Corners 0 and 3 take the left edge and corners 1 and 2 the right.
  */
 public static double headU(int v, int frame, int pip) { return pip == 0 || pip == 3 ? 0.0 : 1.0; }
 public static double headV(int v, int frame, int pip) { return pip < 2 ? 0.0 : neckV(v, frame); }
 /**
  * Maps 0.002 to 0 and 0.998 to 1; inputs outside that band land below 0 or above 1.
  */
 private static double sampled(double uv) { return (uv - 0.002) / 0.996; }
}
