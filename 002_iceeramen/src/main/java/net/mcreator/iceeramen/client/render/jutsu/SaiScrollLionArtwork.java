/*
 * Builds textured grid meshes for four drawings placed across a scroll's paper. Any index wraps to
 * 0..3 through view. That value picks an atlas rectangle and a fixed slot on the paper. drawing
 * clips the slot to the current paper size and emits a 9x7 vertex grid: depth comes from
 * SaiInkRenderMath.paperDepth, and UVs point back into the atlas rectangle. Mesh exposes the
 * packed vertices and turns quad corners into vertex indices.
 */
package net.mcreator.iceeramen.client.render.jutsu;

/** Four drawings cut from atlas regions and meshed onto the scroll paper. */
public final class SaiScrollLionArtwork {
 public static final int DRAWINGS = 4; public static final float FULL_PAPER_WIDTH = 1.0550001F;
 /**
  * An 8x6 quad grid gives 63 vertices per mesh; each drawing is DRAWING_WIDTH wide and takes its
  * height from the source aspect.
  */
 private static final int COLUMNS = 8, ROWS = 6; private static final double DRAWING_WIDTH = 0.184;
 public static final float ROLLER_MARGIN = 0.052F;
 /**
  * floorMod keeps negative indices in range, so -1 maps to 3.
  */
 public static int view(int index) { return Math.floorMod(index, DRAWINGS); }
 // Drawings are spaced evenly along the paper, alternating slightly below and above its middle.
 public static float centerX(int index) { return FULL_PAPER_WIDTH * (0.14F + view(index) * 0.24F); }
 /**
  * Even views sit below the middle at -0.04 and odd views above it at 0.045.
  */
 public static float centerY(int index) { return view(index) % 2 == 0 ? -0.04F : 0.045F; }
 /**
  * Clamps the center between ROLLER_MARGIN and 0.06 short of reelX; for index 3 the center is
  * about 0.907, so a reelX of 0.5 gives 0.44.
  */
 public static float emergenceX(int index, float reelX) { return Math.max(ROLLER_MARGIN, Math.min(centerX(index), reelX - ROLLER_MARGIN - 0.008F)); }
 /**
  * Each row holds minX, minY, maxX and maxY in pixels, then its own texture width and height,
  * which UVs divide by.
  */
 private static final int[][] REGIONS = {{233,0,654,490,1536,1024},{776,5,1312,509,1448,1086},{62,31,698,437,1536,1024},{202,6,692,468,1536,1024}};
 public static int sourceX(int index) { return REGIONS[view(index)][0]; } public static int sourceY(int index) { return REGIONS[view(index)][1]; }
 public static int sourceWidth(int index) { int[] r = REGIONS[view(index)]; return r[2] - r[0]; } public static int sourceHeight(int index) { int[] r = REGIONS[view(index)]; return r[3] - r[1]; }
 public static int textureWidth(int index) { return REGIONS[view(index)][4]; } public static int textureHeight(int index) { return REGIONS[view(index)][5]; }
 /**
  * Returned for rejected input; it has zero vertices and zero quads.
  */
 private static final Mesh EMPTY = new Mesh(new float[0]);
 public static Mesh drawing(int index, float width, float height, float paperAmount, float zOffset) {
  // The width must exceed both margins (0.104), or no column would remain.
  if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(paperAmount) || !Float.isFinite(zOffset) || width <= ROLLER_MARGIN * 2.0F || height <= 0) return EMPTY;
  // For view 0 the source is 421x490, so h = 0.184*490/421 ≈ 0.214.
  int i = view(index); double w = DRAWING_WIDTH, h = w * sourceHeight(i) / sourceWidth(i);
  double left = centerX(i) - w/2.0, top = centerY(i) + h/2.0;
  // Clips horizontally to the margins of the current width and vertically to ±0.44 of the height.
  double u0 = Math.max(left, ROLLER_MARGIN), u1 = Math.min(left + w, width - ROLLER_MARGIN), v0 = Math.min(top, height * 0.44), v1 = Math.max(top - h, -height * 0.44);
  // Each vertex takes five floats: x, y, z, u and v.
  if (u1 <= u0 || v0 <= v1) return EMPTY; float[] v = new float[(COLUMNS+1)*(ROWS+1)*5]; int o = 0;
  // Rows run from v0 down to v1; y*2/height maps the paper's half height to ±1 for paperDepth.
  for (int row = 0; row <= ROWS; row++) for (int col = 0; col <= COLUMNS; col++) { double x = u0 + (u1-u0)*col/COLUMNS, y = v0 + (v1-v0)*row/ROWS; v[o++]=(float)x; v[o++]=(float)y; v[o++]=SaiInkRenderMath.paperDepth((float)x/width,(float)y*2.0F/height,paperAmount)+zOffset;
    // UVs use the unclipped rectangle, so clipping crops the image instead of squeezing it.
    double artU = sourceX(i) + (x-left) / w * sourceWidth(i), artV = sourceY(i) + (top-y) / h * sourceHeight(i);
    v[o++]=(float)(artU/textureWidth(i)); v[o++]=(float)(artV/textureHeight(i)); }
  return new Mesh(v);
 }
 public static final class Mesh { private final float[] data; private Mesh(float[] data){this.data=data;} public int vertexCount(){return data.length/5;} public int quadCount(){return data.length == 0 ? 0 : COLUMNS*ROWS;}
  /**
   * Corners 0..3 step right, then down; quad 9 is row 1 col 1 with base 10, and corner 2 gives
   * 10+1+9 = 20.
   */
  public int vertexIndex(int quad, int corner){int base = (quad / COLUMNS) * (COLUMNS + 1) + quad % COLUMNS; return base + (corner == 1 || corner == 2 ? 1 : 0) + (corner >= 2 ? COLUMNS + 1 : 0);} public float x(int i){return data[i*5];} public float y(int i){return data[i*5+1];} public float z(int i){return data[i*5+2];} public float u(int i){return data[i*5+3];} public float v(int i){return data[i*5+4];}} private SaiScrollLionArtwork(){}
}
