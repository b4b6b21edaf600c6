/*
 * Draws the ink splash of a lion projectile on the client, rebuilt every frame from triangles and
 * quads in a batched vertex buffer. render picks one of two modes from the projectile's state.
 * Once the ink is grounded, it moves the pose to the ground point and lays a flat puddle.
 * Otherwise it draws a camera-facing burst that shrinks while the falling blob grows. The shape
 * helpers stream and drop write only through a Canvas, which turns 2D screen-plane coordinates
 * plus a small depth into pose-space vertices; renderPuddle instead uses worldTriangle for shapes
 * lying in the horizontal plane. Every varied choice comes from SaiInkSplatMath with a
 * per-projectile seed, so the splash looks the same from frame to frame.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.SaiInkLionProjectile;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SaiInkSplatRenderer {
    /**
     * One render type serves all ink. Every vertex samples the texture at one fixed coordinate, so
     * colour comes from the per-vertex shade: 0 for ink and 255 for highlights.
     */
    private static final RenderType INK = SaiInkRenderTypes.cutout(
            new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png")
    );

    private SaiInkSplatRenderer() {
    }

    public static void render(SaiInkLionProjectile lion, MatrixStack stack, IRenderTypeBuffer buffer,
                              float partialTicks, int light) {
        // Nothing is drawn for a null projectile or outside the splatter phase, and a negative
        // splat age is treated the same way.
        if (lion == null || !lion.isSplattering()) {
            return;
        }
        float local = lion.getSplatAge(partialTicks);
        if (local < 0) {
            return;
        }

        // Multiplication binds before XOR, so the index is scaled by 631 and then mixed into the
        // visual seed. Lions sharing a visual seed still get different splashes.
        int seed = lion.getVisualSeed() ^ lion.getLionIndex() * 631;
        if (lion.isInkGrounded()) {
            Vector3d ground = lion.getInkGroundPosition();
            // The pose is pushed and moved by the ground point minus the entity position
            // interpolated between last tick and now. The puddle therefore stays on the ground
            // while the entity moves, and the matching pop follows the puddle draw.
            stack.func_227860_a_();
            stack.func_227861_a_(
                    ground.field_72450_a - (lion.field_70142_S
                            + (lion.func_226277_ct_() - lion.field_70142_S) * partialTicks),
                    ground.field_72448_b - (lion.field_70137_T
                            + (lion.func_226278_cu_() - lion.field_70137_T) * partialTicks),
                    ground.field_72449_c - (lion.field_70136_U
                            + (lion.func_226281_cx_() - lion.field_70136_U) * partialTicks)
            );
            // The Canvas is built after the translation, so its matrix and camera axes include it.
            Canvas canvas = new Canvas(stack, buffer.getBuffer(INK), light);
            renderPuddle(canvas, seed, lion.getGroundedInkAge(partialTicks));
            stack.func_227865_b_();
            return;
        }

        Canvas canvas = new Canvas(stack, buffer.getBuffer(INK), light);
        // Fall age is clamped at zero. drainProgress turns it into the share of ink moved from
        // burst to blob; for example, packed 0.4 gives burst scale 0.6 and blob mass 0.45 + 0.4 ×
        // 0.55 = 0.67.
        float fall = Math.max(0.0F, lion.getInkFallAge(partialTicks));
        float packed = SaiInkSplatMath.drainProgress(fall);
        // Once packed reaches 1, the burst is skipped entirely.
        if (packed < 1.0F) {
            renderBurst(canvas, seed, SaiInkSplatMath.progress(local, 4), 1.0F - packed);
        }
        // Only downward motion counts as vertical speed; upward motion becomes 0.
        if (lion.isInkFalling()) {
            renderFallingInk(canvas, seed, fall,
                    (float) Math.max(0.0, -lion.getReplicatedMotion().field_72448_b),
                    0.45F + packed * 0.55F);
        }
    }

    /**
     * Draws the mid-air splash in the screen plane around a sinking impact point: ten curved
     * streams, four tip drops, a ragged round body, twenty-two flying droplets and two white
     * highlight marks. progress drives how far things travel and how far the centre sinks, while
     * scale shrinks widths and the body as ink drains away.
     */
    private static void renderBurst(Canvas canvas, int seed, float progress, float scale) {
        float travel = SaiInkSplatMath.spread(progress);
        float impactX = (SaiInkSplatMath.unit(seed, 9) - 0.5F) * 0.10F * progress;
        // The centre sinks along a curve, so at progress 1 it sits 0.10 + 0.12 = 0.22 below the
        // start.
        float impactY = -0.10F * progress - 0.12F * progress * progress;
        for (int i = 0; i < 10; i++) {
            // Successive streams step by about 2.4 radians, the golden angle, so ten directions
            // spread round the circle without bunching. A seed-wide rotation and a small
            // per-stream jitter vary the pattern.
            float angle = i * 2.3999631F
                    + SaiInkSplatMath.unit(seed, 17) * 6.2831855F
                    + (SaiInkSplatMath.unit(seed, i + 25) - 0.5F) * 0.45F;
            float dx = (float) Math.cos(angle);
            // Vertical components are squashed to 80%, so the splash is wider than tall.
            float dy = (float) Math.sin(angle) * 0.80F;
            float reach = (0.48F + SaiInkSplatMath.unit(seed, i + 43) * 0.36F) * travel;
            // curve shifts the Bezier control point perpendicular to (dx, dy), bending the stream
            // to one side according to its sign.
            float curve = (SaiInkSplatMath.unit(seed, i + 59) - 0.5F) * 0.38F * travel;
            float startX = impactX + dx * 0.13F;
            float startY = impactY + dy * 0.13F;
            float controlX = impactX + dx * reach * 0.63F - dy * curve;
            float controlY = impactY + dy * reach * 0.63F + dx * curve;
            float tipX = impactX + dx * reach;
            // The tip also sags by progress² × 0.10, so streams droop as they extend.
            float tipY = impactY + dy * reach - progress * progress * 0.10F;
            float width = (0.055F + SaiInkSplatMath.unit(seed, i + 71) * 0.047F) * scale;
            // Depth −0.001 sits slightly away from the camera, so the body at depth 0 covers the
            // stream roots.
            stream(canvas, startX, startY, controlX, controlY, tipX, tipY, width, -0.001F, 0, i);
            // Indices 0, 3, 6 and 9 get a drop at the tip, pointing along the stream direction.
            if (i % 3 == 0) {
                drop(canvas, tipX, tipY, dx, dy, width * 0.45F, width * 0.68F, -0.001F, 0);
            }
        }

        // Body size grows from 0.55 to 1.0 of scale as travel goes from 0 to 1. The 64 fan
        // triangles from the impact trace its rim, with bodyRadius giving the uneven edge and Y
        // squashed to 83%.
        float puddle = (0.55F + travel * 0.45F) * scale;
        int rim = 64;
        for (int i = 0; i < rim; i++) {
            float a0 = (float) i * 6.2831855F / (float) rim;
            float a1 = (float) (i + 1) * 6.2831855F / (float) rim;
            float r0 = SaiInkSplatMath.bodyRadius(a0, seed) * puddle;
            float r1 = SaiInkSplatMath.bodyRadius(a1, seed) * puddle;
            canvas.triangle(impactX, impactY,
                    impactX + (float) Math.cos(a0) * r0,
                    impactY + (float) Math.sin(a0) * r0 * 0.83F,
                    impactX + (float) Math.cos(a1) * r1,
                    impactY + (float) Math.sin(a1) * r1 * 0.83F,
                    0.0F, 0);
        }
        // Droplets appear only after the first 3.5% of progress.
        if (progress > 0.035F) {
            for (int i = 0; i < 22; i++) {
                float x0 = SaiInkSplatMath.dropX(seed, i, progress);
                float y0 = SaiInkSplatMath.dropY(seed, i, progress);
                // A droplet's direction is the step along its path 0.015 ahead. At progress 1 the
                // clamp makes that step zero, and drop() then falls back to pointing down the
                // screen.
                float nextProgress = Math.min(1.0F, progress + 0.015F);
                float dx = SaiInkSplatMath.dropX(seed, i, nextProgress) - x0;
                float dy = SaiInkSplatMath.dropY(seed, i, nextProgress) - y0;
                float drop = SaiInkSplatMath.dropRadius(seed, i) * scale;
                float length = drop * (1.55F + progress * 1.75F + SaiInkSplatMath.unit(seed, i + 211));
                // Depth 0.002 puts droplets in front of the body.
                drop(canvas, impactX + x0, impactY + y0, dx, dy, drop, length, 0.002F, 0);
            }
        }
        // Both highlights scale with the body size, so they stay on it as it grows and shrinks.
        // They are drawn at depth 0.006 in shade 255, in front of every ink layer.
        float eyeScale = puddle;
        stream(canvas,
                impactX - 0.16F * eyeScale, impactY + 0.035F * eyeScale,
                impactX - 0.17F * eyeScale, impactY + 0.15F * eyeScale,
                impactX - 0.055F * eyeScale, impactY + 0.16F * eyeScale,
                0.009F * eyeScale, 0.006F, 255, 0);
        drop(canvas,
                impactX + 0.11F * eyeScale, impactY - 0.025F * eyeScale,
                -0.40F, 1.0F, 0.009F * eyeScale, 0.023F * eyeScale, 0.006F, 255);
    }

    /**
     * Draws the falling blob and its droplets, each stretched along gravity as it appears on
     * screen. mass scales every radius, and verticalSpeed thins the body and feeds fallStretch.
     */
    private static void renderFallingInk(Canvas canvas, int seed, float fallAge, float verticalSpeed, float mass) {
        // project gives gravity in camera axes. Its x and y are the on-screen direction, and their
        // length, capped at 1, is how much of the fall is seen sideways rather than toward or away
        // from the viewer.
        Vector3d gravity = canvas.project(new Vector3d(0.0, -1.0, 0.0));
        float projectedGravity = (float) Math.min(1.0,
                Math.sqrt(gravity.field_72450_a * gravity.field_72450_a
                        + gravity.field_72448_b * gravity.field_72448_b));
        float stretch = SaiInkSplatMath.fallStretch(verticalSpeed, projectedGravity);
        // Faster falls give a thinner body: 0.30 at rest, down to 0.205 at speed 1.7 or more,
        // times mass.
        float body = (0.30F - 0.095F * Math.min(1.0F, verticalSpeed / 1.7F)) * mass;
        canvas.origin = Vector3d.field_186680_a;
        drop(canvas,
                0.0F, 0.0F,
                (float) gravity.field_72450_a, (float) gravity.field_72448_b,
                body, body * stretch, 0.0F, 0);

        float tailLength = body * stretch;
        // A thin white streak, offset up and left of the blob centre, acts as its highlight, with
        // its length tied to the stretched body.
        drop(canvas,
                -body * 0.28F, body * 0.15F,
                (float) gravity.field_72450_a, (float) gravity.field_72448_b,
                body * 0.035F, tailLength * 0.20F, 0.006F, 255);
        for (int i = 0; i < 22; i++) {
            // The offset is added to every vertex in pose coordinates, so droplets are placed
            // along the pose axes rather than along the camera plane.
            Vector3d offset = SaiInkSplatMath.fallingDropOffset(seed, i, fallAge);
            canvas.origin = offset;
            float drop = SaiInkSplatMath.dropRadius(seed, i) * mass;
            // Each droplet gets its own stretch around the blob's, so they do not look identical.
            float dropStretch = stretch * (0.60F + SaiInkSplatMath.unit(seed, i + 211));
            drop(canvas,
                    0.0F, 0.0F,
                    (float) gravity.field_72450_a, (float) gravity.field_72448_b,
                    drop, drop * (1.0F + dropStretch), 0.0F, 0);
        }
        // origin is reset so any later draw through this canvas is not displaced by the last
        // droplet's offset.
        canvas.origin = Vector3d.field_186680_a;
    }

    /**
     * Draws the ground puddle in the horizontal plane at the pose origin, which render has moved
     * to the ground point. Spread and droplet sizes are both multiplied by groundRemaining(age,
     * 60), so the puddle shrinks away instead of vanishing at once.
     */
    private static void renderPuddle(Canvas canvas, int seed, float age) {
        float remaining = SaiInkSplatMath.groundRemaining(age, 60);
        // Nothing is drawn once 0.001 or less remains.
        if (remaining <= 0.001F) {
            return;
        }
        float spread = SaiInkSplatMath.groundSpread(age) * remaining;
        // The body is lifted 0.003, droplets another 0.001 and the highlight 0.002, keeping the
        // layers in a fixed order above the ground and each other.
        Vector3d center = new Vector3d(0.0, 0.003, 0.0);
        int rim = 64;
        for (int i = 0; i < rim; i++) {
            float a0 = (float) i * 6.2831855F / rim;
            float a1 = (float) (i + 1) * 6.2831855F / rim;
            // Rim radius is bodyRadius × spread × 2.15, with Z squashed to 78%, giving an uneven
            // oval.
            float r0 = SaiInkSplatMath.bodyRadius(a0, seed) * spread * 2.15F;
            float r1 = SaiInkSplatMath.bodyRadius(a1, seed) * spread * 2.15F;
            canvas.worldTriangle(center,
                    center.func_72441_c(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0 * 0.78),
                    center.func_72441_c(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1 * 0.78), 0);
        }
        for (int i = 0; i < 11; i++) {
            float angle = SaiInkSplatMath.dropAngle(seed, i);
            // Eleven satellite spots sit between 0.58 and 0.80 of spread from the centre for unit
            // values 0 to 1. Each is a 12-segment ellipse with 30° steps, squashed to 80% in Z.
            float distance = (0.58F + SaiInkSplatMath.unit(seed, i + 307) * 0.22F) * spread;
            Vector3d drop = center.func_72441_c(Math.cos(angle) * distance, 0.001, Math.sin(angle) * distance);
            float dropSize = (0.035F + SaiInkSplatMath.unit(seed, i + 331) * 0.065F) * remaining;
            for (int j = 0; j < 12; j++) {
                double a0 = j * Math.PI / 6.0;
                double a1 = (j + 1) * Math.PI / 6.0;
                canvas.worldTriangle(drop,
                        drop.func_72441_c(Math.cos(a0) * dropSize, 0.0, Math.sin(a0) * dropSize * 0.80),
                        drop.func_72441_c(Math.cos(a1) * dropSize, 0.0, Math.sin(a1) * dropSize * 0.80), 0);
            }
        }
        Vector3d highlight = center.func_72441_c(-0.18 * spread, 0.002, 0.06 * spread);
        canvas.worldTriangle(highlight,
                highlight.func_72441_c(0.20 * spread, 0.0, 0.008 * spread),
                highlight.func_72441_c(0.16 * spread, 0.0, 0.025 * spread), 255);
    }

    /**
     * Draws a tapering ribbon along the quadratic Bezier from (x0, y0) through control (x1, y1) to
     * (x2, y2), sampled 14 times. Each sample's edges are offset along the curve normal, and a
     * quad joins them to the previous edges. Width falls linearly to 0 at the tip and wobbles
     * between 87% and 100% with sin(18t + seed).
     */
    private static void stream(Canvas canvas, float x0, float y0, float x1, float y1, float x2, float y2,
                               float width, float depth, int shade, int seed) {
        if (width < 0.0001F) {
            return;
        }
        int samples = 14;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float startLength = (float) Math.sqrt(dx * dx + dy * dy);
        // The first edge uses the start-to-control direction. If the control point coincides with
        // the start, the normal falls back to (1, 0).
        float nx = startLength > 0.000001F ? -dy / startLength : 1.0F;
        float ny = startLength > 0.000001F ? dx / startLength : 0.0F;
        float lastLeftX = x0 - nx * width;
        float lastLeftY = y0 - ny * width;
        float lastRightX = x0 + nx * width;
        float lastRightY = y0 + ny * width;
        for (int i = 1; i <= samples; i++) {
            float t = i / (float) samples;
            float mt = 1.0F - t;
            float curveX = mt * mt * x0 + 2.0F * mt * t * x1 + t * t * x2;
            float curveY = mt * mt * y0 + 2.0F * mt * t * y1 + t * t * y2;
            // This is half the Bezier derivative; only its direction matters after normalising.
            float tx = mt * (x1 - x0) + t * (x2 - x1);
            float ty = mt * (y1 - y0) + t * (y2 - y1);
            float length = (float) Math.sqrt(tx * tx + ty * ty);
            // A zero tangent skips the sample but keeps the previous edges, so the next quad
            // bridges the gap.
            if (length <= 0.000001F) {
                continue;
            }
            float localNx = -ty / length;
            float localNy = tx / length;
            float localWidth = width * (1.0F - t) * (0.87F + 0.13F * (float) Math.sin(t * 18.0F + seed));
            float leftX = curveX - localNx * localWidth;
            float leftY = curveY - localNy * localWidth;
            float rightX = curveX + localNx * localWidth;
            float rightY = curveY + localNy * localWidth;
            canvas.quad(lastLeftX, lastLeftY, leftX, leftY, rightX, rightY,
                    lastRightX, lastRightY, depth, shade);
            lastLeftX = leftX;
            lastLeftY = leftY;
            lastRightX = rightX;
            lastRightY = rightY;
        }
    }

    /**
     * Draws a 14-segment egg shape centred on (x, y), reaching stretch forward and back along (dx,
     * dy) and radius across it. The factor 0.72 + 0.28·cos(a) widens the half facing the direction
     * and narrows the other, so the blunt end leads. A zero direction falls back to (0, −1),
     * straight down the screen.
     */
    private static void drop(Canvas canvas, float x, float y, float dx, float dy,
                             float radius, float stretch, float depth, int shade) {
        if (radius < 0.0001F || stretch < 0.0001F) {
            return;
        }
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0.000001F) {
            dx = 0.0F;
            dy = -1.0F;
        } else {
            dx /= length;
            dy /= length;
        }
        int sides = 14;
        for (int i = 0; i < sides; i++) {
            float a0 = i * 6.2831855F / (float) sides;
            float a1 = (i + 1) * 6.2831855F / (float) sides;
            float uLine0 = (float) Math.cos(a0);
            float uLine1 = (float) Math.cos(a1);
            float vLine0 = (float) Math.sin(a0) * radius * (0.72F + uLine0 * 0.28F);
            float vLine1 = (float) Math.sin(a1) * radius * (0.72F + uLine1 * 0.28F);
            canvas.triangle(x, y,
                    x + dx * uLine0 * stretch - dy * vLine0,
                    y + dy * uLine0 * stretch + dx * vLine0,
                    x + dx * uLine1 * stretch - dy * vLine1,
                    y + dy * uLine1 * stretch + dx * vLine1,
                    depth, shade);
        }
    }

    /**
     * Maps 2D coordinates in a camera-facing plane, plus depth toward the camera, to pose-space
     * vertices offset by origin. The basis is fixed when the Canvas is built, from the pose
     * current at that moment.
     */
    private static final class Canvas {
        private final IVertexBuilder builder;
        private final Matrix4f matrix;
        private final Matrix3f normal;
        private final Vector3d right;
        private final Vector3d up;
        private final Vector3d towardsCamera;
        private final int light;
        /**
         * Pose-space offset added by vertex() to every point; renderFallingInk moves it per
         * droplet, and worldVertex ignores it.
         */
        private Vector3d origin = Vector3d.field_186680_a;

        private Canvas(MatrixStack stack, IVertexBuilder builder, int light) {
            this.builder = builder;
            this.matrix = stack.func_227866_c_().func_227870_a_();
            this.normal = stack.func_227866_c_().func_227872_b_();
            this.light = light;
            // Copies the pose matrix and inverts the copy. The screen x and y axes are passed
            // through it with w = 0, so translation is ignored, giving pose-space directions that
            // face the viewer; if inversion fails, the raw axes are kept.
            Matrix4f inverse = this.matrix.func_226601_d_();
            Vector4f toRight = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
            Vector4f toUp = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
            if (inverse.func_226600_c_()) {
                toRight.func_229372_a_(inverse);
                toUp.func_229372_a_(inverse);
            }
            this.right = new Vector3d(toRight.func_195910_a(), toRight.func_195913_b(), toRight.func_195914_c()).func_72432_b();
            this.up = new Vector3d(toUp.func_195910_a(), toUp.func_195913_b(), toUp.func_195914_c()).func_72432_b();
            // right × up points toward the camera and serves as both the depth axis and the vertex
            // normal.
            this.towardsCamera = this.right.func_72431_c(this.up).func_72432_b();
        }

        /**
         * Expresses a pose-space direction in camera axes: x right, y up, z toward the viewer.
         */
        private Vector3d project(Vector3d worldDirection) {
            return new Vector3d(
                    worldDirection.func_72430_b(right),
                    worldDirection.func_72430_b(up),
                    worldDirection.func_72430_b(towardsCamera)
            );
        }

        /**
         * Writes the three corners plus a repeat of the first, the same four-vertex shape that
         * triangle() produces. The points are taken straight in pose space, without the camera
         * basis or origin.
         */
        private void worldTriangle(Vector3d a, Vector3d b, Vector3d c, int shade) {
            worldVertex(a, shade);
            worldVertex(b, shade);
            worldVertex(c, shade);
            worldVertex(a, shade);
        }

        /**
         * The normal points straight up, matching the flat puddle.
         */
        private void worldVertex(Vector3d point, int shade) {
            builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
                            (float) point.field_72449_c)
                    .func_225586_a_(shade, shade, shade, 255)
                    .func_225583_a_(0.5F, 0.5F)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(light)
                    .func_227887_a_(normal, 0.0F, 1.0F, 0.0F)
                    .func_181675_d();
        }

        /**
         * Repeating the first corner as the fourth vertex makes a degenerate quad, so triangles
         * and quads share one four-vertex layout.
         */
        private void triangle(float x0, float y0, float x1, float y1, float x2, float y2,
                              float depth, int shade) {
            quad(x0, y0, x1, y1, x2, y2, x0, y0, depth, shade);
        }

        private void quad(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3,
                          float depth, int shade) {
            vertex(x0, y0, depth, shade);
            vertex(x1, y1, depth, shade);
            vertex(x2, y2, depth, shade);
            vertex(x3, y3, depth, shade);
        }

        /**
         * The position is origin + right·x + up·y + towardsCamera·depth, and the builder then
         * applies the pose matrix.
         */
        private void vertex(float x, float y, float depth, int shade) {
            float worldX = (float) (origin.field_72450_a + right.field_72450_a * x
                    + up.field_72450_a * y + towardsCamera.field_72450_a * depth);
            float worldY = (float) (origin.field_72448_b + right.field_72448_b * x
                    + up.field_72448_b * y + towardsCamera.field_72448_b * depth);
            float worldZ = (float) (origin.field_72449_c + right.field_72449_c * x
                    + up.field_72449_c * y + towardsCamera.field_72449_c * depth);
            builder.func_227888_a_(matrix, worldX, worldY, worldZ)
                    .func_225586_a_(shade, shade, shade, 255)
                    .func_225583_a_(0.5F, 0.5F)
                    .func_227891_b_(OverlayTexture.field_229196_a_)
                    .func_227886_a_(light)
                    .func_227887_a_(normal, (float) towardsCamera.field_72450_a,
                            (float) towardsCamera.field_72448_b, (float) towardsCamera.field_72449_c)
                    .func_181675_d();
        }
    }
}
