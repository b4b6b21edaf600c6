/*
 * Static helpers that tessellate effect geometry into quads and write them to a vertex builder.
 * They cover spheres, hemispheres, flat and oriented rings, ground-following discs, annuli and
 * chevrons, ribbons, cubes, cones, lances, billboards and planes. Each shape is cut into cells by
 * angle, latitude or radius, and each cell becomes four corner points. Every vertex goes through
 * the private vertex helper, which applies the current pose of the matrix stack and writes colour,
 * UV, overlay, a fixed light value and a normal. Ground variants take each vertex's height from
 * KuramaTailfallGroundProfile at that vertex's x and z. Callers set any transform on the stack
 * before calling, and most shapes write nothing when their size or alpha is not positive.
 */
package net.mcreator.iceeramen.client.render.kurama;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Package-private and final with a private constructor, so it is only a holder of static helpers
 * for classes in this package and is never instantiated.
 */
final class KuramaRenderPrimitives {
    /**
     * Packed light value written into every vertex emitted by vertex(); changing it changes the
     * light of every shape drawn here at once.
     */
    static final int FULL_LIGHT = 0x00F000F0;

    private KuramaRenderPrimitives() {
    }

    /**
     * Delegates to sphereAt with the zero vector as centre, so the sphere sits wherever the
     * current pose puts the local origin.
     */
    static void sphere(MatrixStack ms, IVertexBuilder buffer, float radius, int segments, int rings, int r, int g, int b, int alpha, float phase) {
        sphereAt(ms, buffer, Vector3d.field_186680_a, radius, segments, rings, r, g, b, alpha, phase);
    }

    /**
     * Latitude phi runs from -π/2 to π/2 in `segments` steps and longitude theta runs once around
     * in `rings` steps shifted by phase. For example, segments=8 and rings=16 give bands π/8 tall
     * with 16 quads each, 128 quads in all. A non-positive radius or alpha writes nothing, and a
     * zero or negative step count leaves the loops empty.
     */
    static void sphereAt(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, float radius, int segments, int rings, int r, int g, int b, int alpha, float phase) {
        if (radius <= 0.0F || alpha <= 0) {
            return;
        }
        for (int lat = 0; lat < segments; lat++) {
            float phi0 = -1.5707964F + 3.1415927F * lat / segments;
            float phi1 = -1.5707964F + 3.1415927F * (lat + 1) / segments;
            for (int lon = 0; lon < rings; lon++) {
                float theta0 = 6.2831855F * lon / rings + phase;
                float theta1 = 6.2831855F * (lon + 1) / rings + phase;
                // Points are built around the origin and then offset by centre. In the bottom band
                // p00 and p01 both lie at the pole, so addQuad's face normal from them is near
                // zero and may fall back to straight up.
                Vector3d p00 = spherePoint(radius, phi0, theta0).func_178787_e(centre);
                Vector3d p01 = spherePoint(radius, phi0, theta1).func_178787_e(centre);
                Vector3d p11 = spherePoint(radius, phi1, theta1).func_178787_e(centre);
                Vector3d p10 = spherePoint(radius, phi1, theta0).func_178787_e(centre);
                addQuad(ms, buffer, p00, p01, p11, p10, r, g, b, alpha);
            }
        }
    }

    /**
     * Draws a sphere whose radius ripples slightly. It writes vertices directly rather than
     * through addQuad, so every vertex carries its own radial normal and a UV that runs
     * continuously over the surface. It needs at least 3 latitude and 6 longitude segments, the
     * same minimums progressiveSphereVertexCount checks, so that method gives the number of
     * vertices a call writes once radius and alpha also pass.
     */
    static void progressiveSphereSurface(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, float radius,
            int latitudeSegments, int longitudeSegments, int r, int g,
            int b, int alpha, int profileSeed, float phase) {
        if (radius <= 0.001F || latitudeSegments < 3 || longitudeSegments < 6 || alpha <= 0) {
            return;
        }
        // The pose and normal matrices are read once and reused for every vertex, so all quads use
        // the pose that is on top of the stack at entry.
        MatrixStack.Entry matrixEntry = ms.func_227866_c_();
        Matrix4f matrix = matrixEntry.func_227870_a_();
        Matrix3f normalMatrix = matrixEntry.func_227872_b_();
        for (int lat = 0; lat < latitudeSegments; lat++) {
            float v0 = progressiveSphereV(lat, latitudeSegments);
            float v1 = progressiveSphereV(lat + 1, latitudeSegments);
            // v is mapped to a polar angle of 0..π, and progressiveSpherePoint puts phi=0 at +Y,
            // so v=0 is the top pole and v=1 the bottom pole.
            float phi0 = v0 * (float) Math.PI;
            float phi1 = v1 * (float) Math.PI;
            // Alpha is highest near the equator and falls toward the poles. With alpha=200 and 8
            // bands, band 0 has latGrade 0.0625 and polarFade 0.125, giving 200·0.755=151. Band 3
            // has polarFade 0.875, giving 200·0.965=193. The clamp keeps the result inside 0..255.
            float latGrade = (lat + 0.5F) / latitudeSegments;
            float polarFade = 1.0F - Math.abs(latGrade * 2.0F - 1.0F);
            int quadAlpha = MathHelper.func_76125_a(Math.round(alpha * (0.72F + polarFade * 0.28F)), 0, 255);
            for (int lon = 0; lon < longitudeSegments; lon++) {
                // u spans 0..1 inclusive. The last column ends at theta=2π, which lands on the
                // same point as theta=0 but carries u=1, so the texture wraps exactly once around
                // the sphere.
                float u0 = progressiveSphereU(lon, longitudeSegments);
                float u1 = progressiveSphereU(lon + 1, longitudeSegments);
                float theta0 = u0 * 6.2831855F;
                float theta1 = u1 * 6.2831855F;
                Vector3d n00 = progressiveSpherePoint(radius, phi0, theta0, profileSeed, phase);
                Vector3d n01 = progressiveSpherePoint(radius, phi0, theta1, profileSeed, phase);
                Vector3d n11 = progressiveSpherePoint(radius, phi1, theta1, profileSeed, phase);
                Vector3d n10 = progressiveSpherePoint(radius, phi1, theta0, profileSeed, phase);
                // Each cell writes four vertices in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1),
                // matching four vertices per cell in progressiveSphereVertexCount.
                progressiveSphereVertex(buffer, matrix, normalMatrix, centre, n00, u0, v0, r, g, b, quadAlpha);
                progressiveSphereVertex(buffer, matrix, normalMatrix, centre, n01, u1, v0, r, g, b, quadAlpha);
                progressiveSphereVertex(buffer, matrix, normalMatrix, centre, n11, u1, v1, r, g, b, quadAlpha);
                progressiveSphereVertex(buffer, matrix, normalMatrix, centre, n10, u0, v1, r, g, b, quadAlpha);
            }
        }
    }

    /**
     * Here phi is measured from +Y (y = cos phi · r) and theta turns around the Y axis. The radius
     * is scaled by 1+wave, where wave reaches at most 0.028·sin phi. That gives up to ±2.8% at the
     * equator and none at the poles, so each pole stays a single point. seed&511 keeps the seed
     * term in 0..511, an angle offset of up to 6.132 rad, and phase·5 moves the ripple as phase
     * changes.
     */
    static Vector3d progressiveSpherePoint(float radius, float phi, float theta, int seed, float phase) {
        double sinPhi = Math.sin(phi);
        float wave = MathHelper.func_76126_a(theta * 3.0F + phi * 1.75F + phase * 5.0F + (seed & 511) * 0.012F) * 0.028F * (float) sinPhi;
        float r = radius * (1.0F + wave);
        return new Vector3d(Math.cos(theta) * sinPhi * r, Math.cos(phi) * r, Math.sin(theta) * sinPhi * r);
    }

    /**
     * Returns the fraction of the way around, so longitude 3 of 12 gives 0.25. A non-positive
     * count returns 0 instead of dividing by zero.
     */
    static float progressiveSphereU(int longitude, int longitudeSegments) {
        return longitudeSegments <= 0 ? 0.0F : longitude / (float) longitudeSegments;
    }

    /**
     * Works like progressiveSphereU along latitude, so 2 of 8 gives 0.25, and a non-positive count
     * returns 0.
     */
    static float progressiveSphereV(int latitude, int latitudeSegments) {
        return latitudeSegments <= 0 ? 0.0F : latitude / (float) latitudeSegments;
    }

    /**
     * Returns the direction from the sphere centre to the displaced point, not the exact normal of
     * the rippled surface. A null point or one with squared length below 1e-12 yields straight up.
     */
    static Vector3d progressiveSphereNormal(Vector3d localPoint) {
        if (localPoint == null || localPoint.func_189985_c() < 1.0E-12D) {
            return new Vector3d(0.0D, 1.0D, 0.0D);
        }
        return localPoint.func_72432_b();
    }

    /**
     * Each cell takes four vertices, so 8 latitude by 16 longitude segments give 512.
     * multiplyExact throws ArithmeticException on int overflow rather than wrapping. Counts below
     * the surface's minimums return 0.
     */
    static int progressiveSphereVertexCount(int latitudeSegments, int longitudeSegments) {
        if (latitudeSegments < 3 || longitudeSegments < 6) {
            return 0;
        }
        return Math.multiplyExact(Math.multiplyExact(latitudeSegments, longitudeSegments), 4);
    }

    /**
     * The position is offset by centre, but the normal comes from the un-offset local point, so
     * normals stay radial wherever the sphere is placed.
     */
    private static void progressiveSphereVertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normalMatrix,
                                                Vector3d centre, Vector3d localPoint, float u, float v, int r,
                                                int g, int b, int alpha) {
        Vector3d worldPoint = centre.func_178787_e(localPoint);
        Vector3d normal = progressiveSphereNormal(localPoint);
        vertex(buffer, matrix, normalMatrix, worldPoint, u, v, r, g, b, alpha, normal);
    }

    /**
     * Using spherePoint's convention, phi from 0 to π/2 covers the upper half, from the equator at
     * y=0 to the pole at y=radius. The bottom is left open and the shape is not offset. For
     * example, stacks=4 gives bands π/8 apart, and at least 1 stack and 3 slices are required.
     */
    static void hemisphere(MatrixStack ms, IVertexBuilder buffer, float radius, int stacks, int slices, int r, int g, int b, int alpha, float phase) {
        if (radius <= 0.0F || stacks < 1 || slices < 3 || alpha <= 0) {
            return;
        }
        for (int lat = 0; lat < stacks; lat++) {
            float phi0 = 1.5707964F * lat / stacks;
            float phi1 = 1.5707964F * (lat + 1) / stacks;
            for (int lon = 0; lon < slices; lon++) {
                float theta0 = 6.2831855F * lon / slices + phase;
                float theta1 = 6.2831855F * (lon + 1) / slices + phase;
                Vector3d p00 = spherePoint(radius, phi0, theta0);
                Vector3d p01 = spherePoint(radius, phi0, theta1);
                Vector3d p11 = spherePoint(radius, phi1, theta1);
                Vector3d p10 = spherePoint(radius, phi1, theta0);
                addQuad(ms, buffer, p00, p01, p11, p10, r, g, b, alpha);
            }
        }
    }

    /**
     * Draws a flat annulus at height y between the inner and outer radius. When parts>0 and
     * gapArc>0 the circle splits into parts groups, each step=2π/parts wide. Each group draws
     * step−2·gapArc, starting gapArc after its boundary, so each gap totals 2·gapArc across the
     * boundary. For example, parts=4 and gapArc=0.1 give step≈1.571 and drawArc≈1.371. With
     * slices=30 that means (30+3)/4=8 slices per group.
     */
    static void horizontalRing(MatrixStack ms, IVertexBuilder buffer, float inner, float outer, float y, int slices, int r, int g, int b, int alpha, float phase, float gapArc, int parts) {
        if (outer <= inner || slices < 3 || alpha <= 0) {
            return;
        }
        boolean segmented = parts > 0 && gapArc > 0.0F;
        int groupCount = segmented ? parts : 1;
        float step = 6.2831855F / groupCount;
        float drawArc = segmented ? step - gapArc * 2.0F : step;
        // When the gaps use up the whole step nothing is drawn. For example, parts=8 and
        // gapArc=0.4 give step≈0.785 and drawArc≈−0.015.
        if (drawArc <= 0.0F) {
            return;
        }
        // Ceiling division means the groups together carry at least `slices` slices. Unsegmented
        // rings use `slices` directly as one full-circle group.
        int slicesPerGroup = segmented ? Math.max(1, (slices + groupCount - 1) / groupCount) : slices;
        for (int group = 0; group < groupCount; group++) {
            float start = phase + group * step + (segmented ? gapArc : 0.0F);
            for (int slice = 0; slice < slicesPerGroup; slice++) {
                float a0 = start + drawArc * slice / slicesPerGroup;
                float a1 = start + drawArc * (slice + 1) / slicesPerGroup;
                // Corners go inner-a0, inner-a1, outer-a1, outer-a0. addQuad derives the normal
                // from this winding, so reordering the corners flips which way the face points.
                Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, y, MathHelper.func_76126_a(a0) * inner);
                Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, y, MathHelper.func_76126_a(a1) * inner);
                Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, y, MathHelper.func_76126_a(a1) * outer);
                Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, y, MathHelper.func_76126_a(a0) * outer);
                addQuad(ms, buffer, p0, p1, p2, p3, r, g, b, alpha);
            }
        }
    }

    /**
     * Draws the same ring in the plane perpendicular to `normal`. right is projected onto that
     * plane by removing its component along the unit normal. For example, normal (0,1,0) and right
     * (1,1,0) give localRight (1,0,0). If right is zero or parallel to normal, normal×Y is tried,
     * then normal×X for a vertical normal. localUp = normal×localRight completes the basis, so
     * angle 0 lies along localRight and π/2 along localUp.
     */
    static void orientedRing(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, Vector3d normal, Vector3d right, float inner, float outer, int slices, int r, int g, int b, int alpha, float phase, float gapArc, int parts) {
        if (outer <= inner || slices < 3 || alpha <= 0 || normal.func_189985_c() < 1.0e-8) {
            return;
        }
        Vector3d normalUnit = normal.func_72432_b();
        Vector3d localRight = right.func_178788_d(normalUnit.func_186678_a(right.func_72430_b(normalUnit)));
        if (localRight.func_189985_c() < 1.0e-8) {
            localRight = normalUnit.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        }
        if (localRight.func_189985_c() < 1.0e-8) {
            localRight = normalUnit.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
        }
        localRight = localRight.func_72432_b();
        Vector3d localUp = normalUnit.func_72431_c(localRight).func_72432_b();
        // Segmentation, gap placement and slice counts follow the same rules as horizontalRing.
        boolean segmented = parts > 0 && gapArc > 0.0F;
        int groupCount = segmented ? parts : 1;
        float step = 6.2831855F / groupCount;
        float drawArc = segmented ? step - gapArc * 2.0F : step;
        if (drawArc <= 0.0F) {
            return;
        }
        int slicesPerGroup = segmented ? Math.max(1, (slices + groupCount - 1) / groupCount) : slices;
        for (int group = 0; group < groupCount; group++) {
            float start = phase + group * step + (segmented ? gapArc : 0.0F);
            for (int slice = 0; slice < slicesPerGroup; slice++) {
                float a0 = start + drawArc * slice / slicesPerGroup;
                float a1 = start + drawArc * (slice + 1) / slicesPerGroup;
                Vector3d p0 = planePoint(centre, localRight, localUp, a0, inner);
                Vector3d p1 = planePoint(centre, localRight, localUp, a1, inner);
                Vector3d p2 = planePoint(centre, localRight, localUp, a1, outer);
                Vector3d p3 = planePoint(centre, localRight, localUp, a0, outer);
                addQuad(ms, buffer, p0, p1, p2, p3, r, g, b, alpha);
            }
        }
    }

    /**
     * Draws a flat oriented ring from radius−thickness (clamped at 0) to radius+thickness. It is
     * always split into at least 3 arcs with a fixed 0.075 rad gap on each side. For example,
     * arcs=1 gives 3 arcs with step≈2.094 and drawn arcs≈1.944. A zero thickness makes inner equal
     * outer, so orientedRing draws nothing.
     */
    static void openSphericalBand(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, Vector3d normal, Vector3d right, float radius, float thickness, int slices, int r, int g, int b, int alpha, float phase, int arcs) {
        orientedRing(ms, buffer, centre, normal, right,
                Math.max(0.0F, radius - thickness), radius + thickness,
                slices, r, g, b, alpha, phase, 0.075F, Math.max(3, arcs));
    }

    /**
     * A segmented ring around the local origin, 2·thickness wide with the inner radius clamped at
     * 0. Each vertex's height is the profile's localHeight at its x and z plus yOffset, so the
     * ring follows the ground profile instead of a flat plane. Segmentation follows
     * horizontalRing.
     */
    static void groundRing(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground, float radius, float thickness, float yOffset, int slices, int r, int g, int b, int alpha, float phase, float gapArc, int parts) {
        if (radius <= 0.0F || thickness <= 0.0F || slices < 3 || alpha <= 0) {
            return;
        }
        float inner = Math.max(0.0F, radius - thickness);
        float outer = radius + thickness;
        boolean segmented = parts > 0 && gapArc > 0.0F;
        int groupCount = segmented ? parts : 1;
        float step = 6.2831855F / groupCount;
        float drawArc = segmented ? step - gapArc * 2.0F : step;
        if (drawArc <= 0.0F) {
            return;
        }
        int slicesPerGroup = segmented ? Math.max(1, (slices + groupCount - 1) / groupCount) : slices;
        for (int group = 0; group < groupCount; group++) {
            float start = phase + group * step + (segmented ? gapArc : 0.0F);
            for (int slice = 0; slice < slicesPerGroup; slice++) {
                float a0 = start + drawArc * slice / slicesPerGroup;
                float a1 = start + drawArc * (slice + 1) / slicesPerGroup;
                Vector3d p0 = groundPoint(ground, a0, inner, yOffset);
                Vector3d p1 = groundPoint(ground, a1, inner, yOffset);
                Vector3d p2 = groundPoint(ground, a1, outer, yOffset);
                Vector3d p3 = groundPoint(ground, a0, outer, yOffset);
                addQuad(ms, buffer, p0, p1, p2, p3, r, g, b, alpha);
            }
        }
    }

    /**
     * Fills a disc with radialSegments concentric bands from the centre to radius. In the
     * innermost band both inner corners sit at the origin, so texturedQuad's normal from p0 and p1
     * is zero and falls back to straight up. The ground profile must not be null, because
     * groundPoint calls it for every corner.
     */
    static void texturedGroundDisc(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground,
                                   float radius, float yOffset, int radialSegments, int angularSegments,
                                   int r, int g, int b, int alpha, float phase) {
        if (radius <= 0.0F || radialSegments < 1 || angularSegments < 3 || alpha <= 0) {
            return;
        }
        for (int ring = 0; ring < radialSegments; ring++) {
            float inner = radius * ring / radialSegments;
            float outer = radius * (ring + 1) / radialSegments;
            for (int segment = 0; segment < angularSegments; segment++) {
                float a0 = phase + 6.2831855F * segment / angularSegments;
                float a1 = phase + 6.2831855F * (segment + 1) / angularSegments;
                Vector3d p0 = groundPoint(ground, a0, inner, yOffset);
                Vector3d p1 = groundPoint(ground, a1, inner, yOffset);
                Vector3d p2 = groundPoint(ground, a1, outer, yOffset);
                Vector3d p3 = groundPoint(ground, a0, outer, yOffset);
                // UVs come from each corner's x and z, not from the loop angle. The texture
                // therefore stays fixed while phase rotates the mesh, and it spans the disc's
                // bounding square once: x=radius gives u=1 and z=radius gives v=0.
                texturedQuad(ms, buffer, p0, p1, p2, p3,
                        textureU(p0.field_72450_a, radius), textureV(p0.field_72449_c, radius),
                        textureU(p1.field_72450_a, radius), textureV(p1.field_72449_c, radius),
                        textureU(p2.field_72450_a, radius), textureV(p2.field_72449_c, radius),
                        textureU(p3.field_72450_a, radius), textureV(p3.field_72449_c, radius),
                        r, g, b, alpha);
            }
        }
    }

    /**
     * Splits the ring between inner and outer into radialBands bands of equal width, then into
     * segmented groups as in horizontalRing. The loops run band, then group, then slice, and every
     * corner follows the ground profile plus yOffset.
     */
    static void texturedGroundAnnulus(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground,
                                      float inner, float outer, float yOffset, int radialBands, int slices,
                                      int r, int g, int b, int alpha, float phase, float gapArc, int parts) {
        if (inner < 0.0F || outer <= inner || radialBands < 1 || slices < 3 || alpha <= 0) {
            return;
        }
        boolean segmented = parts > 0 && gapArc > 0.0F;
        int groupCount = segmented ? parts : 1;
        float step = 6.2831855F / groupCount;
        float drawArc = segmented ? step - gapArc * 2.0F : step;
        if (drawArc <= 0.0F) {
            return;
        }
        int slicesPerGroup = segmented ? Math.max(1, (slices + groupCount - 1) / groupCount) : slices;
        for (int ring = 0; ring < radialBands; ring++) {
            float innerRadius = inner + (outer - inner) * ring / radialBands;
            float outerRadius = inner + (outer - inner) * (ring + 1) / radialBands;
            for (int group = 0; group < groupCount; group++) {
                float start = phase + group * step + (segmented ? gapArc : 0.0F);
                for (int slice = 0; slice < slicesPerGroup; slice++) {
                    float a0 = start + drawArc * slice / slicesPerGroup;
                    float a1 = start + drawArc * (slice + 1) / slicesPerGroup;
                    Vector3d p0 = groundPoint(ground, a0, innerRadius, yOffset);
                    Vector3d p1 = groundPoint(ground, a1, innerRadius, yOffset);
                    Vector3d p2 = groundPoint(ground, a1, outerRadius, yOffset);
                    Vector3d p3 = groundPoint(ground, a0, outerRadius, yOffset);
                    // UVs are scaled by the outer radius, so the texture covers the full outer
                    // diameter and the hole cuts out its middle. For example, with inner=2 and
                    // outer=4, a corner at x=2, z=0 gets u=0.75 and v=0.5.
                    texturedQuad(ms, buffer, p0, p1, p2, p3,
                            textureU(p0.field_72450_a, outer), textureV(p0.field_72449_c, outer),
                            textureU(p1.field_72450_a, outer), textureV(p1.field_72449_c, outer),
                            textureU(p2.field_72450_a, outer), textureV(p2.field_72449_c, outer),
                            textureU(p3.field_72450_a, outer), textureV(p3.field_72449_c, outer),
                            r, g, b, alpha);
                }
            }
        }
    }

    /**
     * Lays a flat strip from a to b over the ground. Only x and z set its direction, and each
     * corner's own y is replaced by the profile height plus yOffset. aWidth and bWidth are
     * half-widths at each end. The blue channel is named b2 because b is the end point. For
     * example, a at the origin, b=(2,0,0) and aWidth 0.5 give corners at z=−0.5 and z=0.5 at x=0.
     */
    static void groundTaperedRibbon(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground,
                                    Vector3d a, Vector3d b, float aWidth, float bWidth, float yOffset,
                                    int r, int g, int b2, int alpha) {
        Vector3d horizontal = new Vector3d(b.field_72450_a - a.field_72450_a, 0.0D, b.field_72449_c - a.field_72449_c);
        if (horizontal.func_189985_c() < 1.0e-8 || aWidth <= 0.0F || bWidth <= 0.0F || alpha <= 0) return;
        // Rotating the horizontal direction (dx,dz) by a quarter turn to (−dz,dx) gives the
        // perpendicular in the XZ plane. The early return has already ruled out a zero direction
        // before it is normalised.
        Vector3d normal = new Vector3d(-horizontal.field_72449_c, 0.0D, horizontal.field_72450_a).func_72432_b();
        Vector3d p0 = groundWithOffset(ground, a.func_178788_d(normal.func_186678_a(aWidth)), yOffset);
        Vector3d p1 = groundWithOffset(ground, a.func_178787_e(normal.func_186678_a(aWidth)), yOffset);
        Vector3d p2 = groundWithOffset(ground, b.func_178787_e(normal.func_186678_a(bWidth)), yOffset);
        Vector3d p3 = groundWithOffset(ground, b.func_178788_d(normal.func_186678_a(bWidth)), yOffset);
        addQuad(ms, buffer, p0, p1, p2, p3, r, g, b2, alpha);
    }

    /**
     * An untextured version of texturedGroundAnnulus, with band radii interpolated linearly
     * between inner and outer by the band fraction. Unlike the other ring helpers it uses floor
     * division for slices per group, with a minimum of 1. For example, slices=30 and parts=4 give
     * 7 slices per group, not 8.
     */
    static void groundSectorField(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground,
                                  float inner, float outer, float yOffset, int radialBands, int slices,
                                  int r, int g, int b, int alpha, float phase, float gapArc, int parts) {
        if (inner < 0.0F || outer <= inner || radialBands < 1 || slices < 3 || alpha <= 0) {
            return;
        }
        boolean segmented = parts > 0 && gapArc > 0.0F;
        int groupCount = segmented ? parts : 1;
        float step = 6.2831855F / groupCount;
        float drawArc = segmented ? step - gapArc * 2.0F : step;
        if (drawArc <= 0.0F) {
            return;
        }
        int slicesPerGroup = segmented ? Math.max(1, slices / groupCount) : slices;
        for (int ring = 0; ring < radialBands; ring++) {
            float innerRadius = net.minecraft.util.math.MathHelper.func_219799_g((float) ring / radialBands, inner, outer);
            float outerRadius = net.minecraft.util.math.MathHelper.func_219799_g((float) (ring + 1) / radialBands, inner, outer);
            for (int group = 0; group < groupCount; group++) {
                float start = phase + group * step + (segmented ? gapArc : 0.0F);
                for (int slice = 0; slice < slicesPerGroup; slice++) {
                    float a0 = start + drawArc * slice / slicesPerGroup;
                    float a1 = start + drawArc * (slice + 1) / slicesPerGroup;
                    addQuad(ms, buffer,
                            groundPoint(ground, a0, innerRadius, yOffset),
                            groundPoint(ground, a1, innerRadius, yOffset),
                            groundPoint(ground, a1, outerRadius, yOffset),
                            groundPoint(ground, a0, outerRadius, yOffset), r, g, b, alpha);
                }
            }
        }
    }

    /**
     * Draws a V whose point faces the origin. For example, angle 0, innerRadius 1, length 2 and
     * width 1 give forward (1,0,0) and side (0,0,1). That puts the apex at (1,0,0) and the arm
     * ends at (3,0,1) and (3,0,−1).
     */
    static void groundChevron(MatrixStack ms, IVertexBuilder buffer, KuramaTailfallGroundProfile ground,
                              float angle, float innerRadius, float length, float width, float yOffset,
                              int r, int g, int b, int alpha) {
        if (innerRadius < 0.0F || length <= 0.0F || width <= 0.0F || alpha <= 0) {
            return;
        }
        Vector3d forward = new Vector3d(net.minecraft.util.math.MathHelper.func_76134_b(angle), 0.0D,
                net.minecraft.util.math.MathHelper.func_76126_a(angle));
        Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
        Vector3d apex = forward.func_186678_a(innerRadius);
        Vector3d upperEnd = forward.func_186678_a(innerRadius + length).func_178787_e(side.func_186678_a(width));
        Vector3d lowerEnd = forward.func_186678_a(innerRadius + length).func_178788_d(side.func_186678_a(width));
        // Each arm runs from its end to the apex with half-width 0.34·width at the end and
        // 0.09·width at the apex, so both arms narrow toward the point. Both arms follow the
        // ground profile.
        groundTaperedRibbon(ms, buffer, ground, upperEnd, apex, width * 0.34F, width * 0.09F, yOffset, r, g, b, alpha);
        groundTaperedRibbon(ms, buffer, ground, lowerEnd, apex, width * 0.34F, width * 0.09F, yOffset, r, g, b, alpha);
    }

    /**
     * Draws two quads crossing along the segment a→b: one spans ±width along side and the other
     * ±0.65·width along up. side is dir×Y, falling back to dir×X when the segment is vertical, and
     * up is dir×side. For example, a=(0,0,0), b=(0,0,1) and width 1 give side (−1,0,0) and up
     * (0,−1,0). A zero-length segment, non-positive width or non-positive alpha draws nothing.
     */
    static void ribbon(MatrixStack ms, IVertexBuilder buffer, Vector3d a, Vector3d b, float width, int r, int g, int bl, int alpha) {
        Vector3d dir = b.func_178788_d(a);
        if (dir.func_189985_c() < 1.0e-8 || width <= 0.0F || alpha <= 0) {
            return;
        }
        dir = dir.func_72432_b();
        Vector3d side = dir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0e-8) {
            side = dir.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
        }
        side = side.func_72432_b().func_186678_a(width);
        Vector3d up = dir.func_72431_c(side).func_72432_b().func_186678_a(width * 0.65F);
        addQuad(ms, buffer, a.func_178788_d(side), a.func_178787_e(side), b.func_178787_e(side), b.func_178788_d(side), r, g, bl, alpha);
        addQuad(ms, buffer, a.func_178788_d(up), a.func_178787_e(up), b.func_178787_e(up), b.func_178788_d(up), r, g, bl, alpha);
    }

    /**
     * Builds the same crossed pair as ribbon, but with half-width aWidth at a and bWidth at b.
     * aWidth must be positive while bWidth may be 0, in which case both quads narrow to a point at
     * b. The second quad uses 0.65 of each width.
     */
    static void taperedCrossRibbon(MatrixStack ms, IVertexBuilder buffer, Vector3d a, Vector3d b, float aWidth, float bWidth, int r, int g, int bl, int alpha) {
        Vector3d dir = b.func_178788_d(a);
        if (dir.func_189985_c() < 1.0e-8 || aWidth <= 0.0F || bWidth < 0.0F || alpha <= 0) {
            return;
        }
        dir = dir.func_72432_b();
        Vector3d side = dir.func_72431_c(new Vector3d(0.0D, 1.0D, 0.0D));
        if (side.func_189985_c() < 1.0e-8) {
            side = dir.func_72431_c(new Vector3d(1.0D, 0.0D, 0.0D));
        }
        side = side.func_72432_b();
        Vector3d up = dir.func_72431_c(side).func_72432_b();
        addQuad(ms, buffer, a.func_178788_d(side.func_186678_a(aWidth)), a.func_178787_e(side.func_186678_a(aWidth)), b.func_178787_e(side.func_186678_a(bWidth)), b.func_178788_d(side.func_186678_a(bWidth)), r, g, bl, alpha);
        addQuad(ms, buffer, a.func_178788_d(up.func_186678_a(aWidth * 0.65F)), a.func_178787_e(up.func_186678_a(aWidth * 0.65F)), b.func_178787_e(up.func_186678_a(bWidth * 0.65F)), b.func_178788_d(up.func_186678_a(bWidth * 0.65F)), r, g, bl, alpha);
    }

    /**
     * Draws an axis-aligned cube with edge 2·h around c, with each face's corners ordered to set
     * its normal through addQuad. There is no early return, so all six faces, 24 vertices, are
     * written for any h and alpha.
     */
    static void cube(MatrixStack ms, IVertexBuilder buffer, Vector3d c, float h, int r, int g, int b, int alpha) {
        double minX = c.field_72450_a - h;
        double maxX = c.field_72450_a + h;
        double minY = c.field_72448_b - h;
        double maxY = c.field_72448_b + h;
        double minZ = c.field_72449_c - h;
        double maxZ = c.field_72449_c + h;
        addQuad(ms, buffer, new Vector3d(minX, minY, minZ), new Vector3d(maxX, minY, minZ), new Vector3d(maxX, maxY, minZ), new Vector3d(minX, maxY, minZ), r, g, b, alpha);
        addQuad(ms, buffer, new Vector3d(maxX, minY, maxZ), new Vector3d(minX, minY, maxZ), new Vector3d(minX, maxY, maxZ), new Vector3d(maxX, maxY, maxZ), r, g, b, alpha);
        addQuad(ms, buffer, new Vector3d(minX, minY, maxZ), new Vector3d(minX, minY, minZ), new Vector3d(minX, maxY, minZ), new Vector3d(minX, maxY, maxZ), r, g, b, alpha);
        addQuad(ms, buffer, new Vector3d(maxX, minY, minZ), new Vector3d(maxX, minY, maxZ), new Vector3d(maxX, maxY, maxZ), new Vector3d(maxX, maxY, minZ), r, g, b, alpha);
        addQuad(ms, buffer, new Vector3d(minX, maxY, minZ), new Vector3d(maxX, maxY, minZ), new Vector3d(maxX, maxY, maxZ), new Vector3d(minX, maxY, maxZ), r, g, b, alpha);
        addQuad(ms, buffer, new Vector3d(minX, minY, maxZ), new Vector3d(maxX, minY, maxZ), new Vector3d(maxX, minY, minZ), new Vector3d(minX, minY, minZ), r, g, b, alpha);
    }

    /**
     * Builds a cone frustum around the local Y axis, with the base radius at y=0 and 0.12·radius
     * at y=height. For example, radius 2 gives a top radius of 0.24. Only the side walls are
     * drawn, with no caps, and segments ≤ 0 draws nothing.
     */
    static void verticalColumn(MatrixStack ms, IVertexBuilder buffer, float radius, float height, int segments, int r, int g, int b, int alpha) {
        for (int side = 0; side < segments; side++) {
            float a0 = 6.2831855F * side / segments;
            float a1 = 6.2831855F * (side + 1) / segments;
            Vector3d b0 = new Vector3d(MathHelper.func_76134_b(a0) * radius, 0.0D, MathHelper.func_76126_a(a0) * radius);
            Vector3d b1 = new Vector3d(MathHelper.func_76134_b(a1) * radius, 0.0D, MathHelper.func_76126_a(a1) * radius);
            Vector3d t1 = new Vector3d(MathHelper.func_76134_b(a1) * radius * 0.12F, height, MathHelper.func_76126_a(a1) * radius * 0.12F);
            Vector3d t0 = new Vector3d(MathHelper.func_76134_b(a0) * radius * 0.12F, height, MathHelper.func_76126_a(a0) * radius * 0.12F);
            addQuad(ms, buffer, b0, b1, t1, t0, r, g, b, alpha);
        }
    }

    /**
     * Draws a vertical quad in the plane spanned by +Y and the horizontal axis at `angle`. It
     * spans ±baseHalfWidth at baseY and ±tipHalfWidth at baseY+height, so a tipHalfWidth of 0
     * gives a pointed tip. v is 1 at the base and 0 at the tip, so the texture stands upright.
     */
    static void texturedLancePlane(MatrixStack ms, IVertexBuilder buffer, float angle, float baseY, float height,
                                   float baseHalfWidth, float tipHalfWidth,
                                   int r, int g, int b, int alpha) {
        if (height <= 0.0F || baseHalfWidth <= 0.0F || tipHalfWidth < 0.0F || alpha <= 0) {
            return;
        }
        Vector3d axis = new Vector3d(MathHelper.func_76134_b(angle), 0.0D, MathHelper.func_76126_a(angle));
        Vector3d n0 = axis.func_186678_a(-baseHalfWidth).func_72441_c(0.0D, baseY, 0.0D);
        Vector3d n1 = axis.func_186678_a(baseHalfWidth).func_72441_c(0.0D, baseY, 0.0D);
        Vector3d n2 = axis.func_186678_a(tipHalfWidth).func_72441_c(0.0D, baseY + height, 0.0D);
        Vector3d n3 = axis.func_186678_a(-tipHalfWidth).func_72441_c(0.0D, baseY + height, 0.0D);
        // A single tapered plane from base to tip.
        texturedQuad(ms, buffer, n0, n1, n2, n3,
                0.0F, 1.0F,
                1.0F, 1.0F,
                1.0F, 0.0F,
                0.0F, 0.0F,
                r, g, b, alpha);
    }

    /**
     * Draws a quad centred on centre that faces cameraLocal, which must be in the same space as
     * centre. If the camera sits on centre, the view direction defaults to +Z.
     */
    static void billboard(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, Vector3d cameraLocal, float halfWidth, float halfHeight, float roll, int r, int g, int b, int alpha) {
        if (halfWidth <= 0.0F || halfHeight <= 0.0F || alpha <= 0) {
            return;
        }
        Vector3d view = cameraLocal.func_178788_d(centre);
        if (view.func_189985_c() < 1.0e-8) {
            view = new Vector3d(0.0D, 0.0D, 1.0D);
        } else {
            view = view.func_72432_b();
        }
        // right is Y×view. When the view is straight up or down that product vanishes, so +X is
        // used instead. up then comes from view×right.
        Vector3d right = new Vector3d(0.0D, 1.0D, 0.0D).func_72431_c(view);
        if (right.func_189985_c() < 1.0e-8) {
            right = new Vector3d(1.0D, 0.0D, 0.0D);
        } else {
            right = right.func_72432_b();
        }
        Vector3d up = view.func_72431_c(right).func_72432_b();
        double cos = Math.cos(roll);
        double sin = Math.sin(roll);
        // This rotates the right/up basis within the quad's plane by roll radians. For example,
        // roll=π/2 gives rr=up and uu=−right, a quarter turn.
        Vector3d rr = right.func_186678_a(cos).func_178787_e(up.func_186678_a(sin));
        Vector3d uu = up.func_186678_a(cos).func_178788_d(right.func_186678_a(sin));
        rr = rr.func_186678_a(halfWidth);
        uu = uu.func_186678_a(halfHeight);
        texturedQuad(ms, buffer, centre.func_178788_d(rr).func_178788_d(uu), centre.func_178787_e(rr).func_178788_d(uu), centre.func_178787_e(rr).func_178787_e(uu), centre.func_178788_d(rr).func_178787_e(uu), 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, r, g, b, alpha);
    }

    /**
     * Both axes are normalised but not made perpendicular, so non-perpendicular axes give a
     * parallelogram. A zero-length axis, non-positive size or non-positive alpha draws nothing.
     * UVs match billboard, with v=0 on the +vertical edge.
     */
    static void texturedPlane(MatrixStack ms, IVertexBuilder buffer, Vector3d centre, Vector3d horizontalAxis, Vector3d verticalAxis, float halfWidth, float halfHeight, int r, int g, int b, int alpha) {
        if (horizontalAxis.func_189985_c() < 1.0e-8 || verticalAxis.func_189985_c() < 1.0e-8 || halfWidth <= 0.0F || halfHeight <= 0.0F || alpha <= 0) {
            return;
        }
        Vector3d horizontal = horizontalAxis.func_72432_b().func_186678_a(halfWidth);
        Vector3d vertical = verticalAxis.func_72432_b().func_186678_a(halfHeight);
        texturedQuad(ms, buffer,
                centre.func_178788_d(horizontal).func_178788_d(vertical),
                centre.func_178787_e(horizontal).func_178788_d(vertical),
                centre.func_178787_e(horizontal).func_178787_e(vertical),
                centre.func_178788_d(horizontal).func_178787_e(vertical),
                0.0F, 1.0F,
                1.0F, 1.0F,
                1.0F, 0.0F,
                0.0F, 0.0F,
                r, g, b, alpha);
    }

    /**
     * A deterministic pseudo-random value from a sine hash of seed, index and salt, so the same
     * arguments always give the same result. Subtracting the floor keeps finite results in [0,1).
     */
    static double random01(int seed, int index, double salt) {
        double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
        return value - Math.floor(value);
    }

    /**
     * Here phi is latitude from the equator (y = sin phi · r), the opposite convention to
     * progressiveSpherePoint, where phi is measured from the top pole.
     */
    private static Vector3d spherePoint(float radius, float phi, float theta) {
        float scale = MathHelper.func_76134_b(phi);
        return new Vector3d(MathHelper.func_76134_b(theta) * scale * radius, MathHelper.func_76126_a(phi) * radius, MathHelper.func_76126_a(theta) * scale * radius);
    }

    /**
     * Places a point at `radius` from centre in the plane of right and up, so angle 0 lies along
     * right and π/2 along up.
     */
    private static Vector3d planePoint(Vector3d centre, Vector3d right, Vector3d up, float angle, float radius) {
        return centre.func_178787_e(right.func_186678_a((double) MathHelper.func_76134_b(angle) * radius))
                .func_178787_e(up.func_186678_a((double) MathHelper.func_76126_a(angle) * radius));
    }

    /**
     * Converts the polar pair (angle, radius) about the local origin into x and z, then takes the
     * height from the profile plus yOffset.
     */
    private static Vector3d groundPoint(KuramaTailfallGroundProfile ground, float angle, float radius, float yOffset) {
        double x = (double) MathHelper.func_76134_b(angle) * radius;
        double z = (double) MathHelper.func_76126_a(angle) * radius;
        return new Vector3d(x, ground.localHeight(x, z) + yOffset, z);
    }

    /**
     * Keeps the point's x and z and replaces its y with the profile height there plus yOffset.
     */
    private static Vector3d groundWithOffset(KuramaTailfallGroundProfile ground, Vector3d point, float yOffset) {
        return new Vector3d(point.field_72450_a, ground.localHeight(point.field_72450_a, point.field_72449_c) + yOffset, point.field_72449_c);
    }

    /**
     * Maps x in −radius..radius onto 0..1 and clamps anything outside. For example, x=−radius/2
     * gives 0.25. Callers pass a positive radius, so the division is defined.
     */
    private static float textureU(double x, float radius) {
        return MathHelper.func_76131_a((float) (0.5D + x / (radius * 2.0D)), 0.0F, 1.0F);
    }

    /**
     * The mapping is flipped relative to textureU: z=+radius gives 0 and z=−radius gives 1, again
     * clamped.
     */
    private static float textureV(double z, float radius) {
        return MathHelper.func_76131_a((float) (0.5D - z / (radius * 2.0D)), 0.0F, 1.0F);
    }

    /**
     * The face normal is (p1−p0)×(p2−p0), so it follows the winding of the first three corners and
     * ignores p3. If those corners are coincident or collinear (squared length below 1e-8) the
     * normal falls back to +Y. UVs are fixed so that p0=(0,1) and p2=(1,0). The pose is read from
     * the top of the stack on every call.
     */
    private static void addQuad(MatrixStack ms, IVertexBuilder buffer, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, int r, int g, int b, int alpha) {
        Vector3d normal = p1.func_178788_d(p0).func_72431_c(p2.func_178788_d(p0));
        if (normal.func_189985_c() < 1.0e-8) {
            normal = new Vector3d(0.0D, 1.0D, 0.0D);
        } else {
            normal = normal.func_72432_b();
        }
        MatrixStack.Entry entry = ms.func_227866_c_();
        Matrix4f pose = entry.func_227870_a_();
        Matrix3f normalMat = entry.func_227872_b_();
        vertex(buffer, pose, normalMat, p0, 0.0F, 1.0F, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p1, 1.0F, 1.0F, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p2, 1.0F, 0.0F, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p3, 0.0F, 0.0F, r, g, b, alpha, normal);
    }

    /**
     * Computes the normal and uses the pose exactly as addQuad does, but writes the caller's UV
     * for each corner.
     */
    private static void texturedQuad(MatrixStack ms, IVertexBuilder buffer, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3, int r, int g, int b, int alpha) {
        Vector3d normal = p1.func_178788_d(p0).func_72431_c(p2.func_178788_d(p0));
        if (normal.func_189985_c() < 1.0e-8) {
            normal = new Vector3d(0.0D, 1.0D, 0.0D);
        } else {
            normal = normal.func_72432_b();
        }
        MatrixStack.Entry entry = ms.func_227866_c_();
        Matrix4f pose = entry.func_227870_a_();
        Matrix3f normalMat = entry.func_227872_b_();
        vertex(buffer, pose, normalMat, p0, u0, v0, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p1, u1, v1, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p2, u2, v2, r, g, b, alpha, normal);
        vertex(buffer, pose, normalMat, p3, u3, v3, r, g, b, alpha, normal);
    }

    /**
     * Positions are narrowed from double to float before the pose matrix transforms them, and the
     * normal goes through the normal matrix so it turns with the pose. Colour values are passed on
     * unclamped, with only progressiveSphereSurface clamping its alpha.
     */
    private static void vertex(IVertexBuilder buffer, Matrix4f pose, Matrix3f normalMat, Vector3d p, float u, float v, int r, int g, int b, int alpha, Vector3d normal) {
        // Emit a single complete vertex: position, colour, UV, overlay, full-bright light, normal.
        buffer.func_227888_a_(pose, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
        .func_225586_a_(r, g, b, alpha)
        .func_225583_a_(u, v)
        .func_227891_b_(OverlayTexture.field_229196_a_)
        .func_227886_a_(FULL_LIGHT)
        .func_227887_a_(normalMat, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c)
        .func_181675_d();
    }
}
