/*
 * Draws short-lived bursts of stone chunks on the client, with no entities behind them: spawn
 * records a Burst (seed, start tick, ground height, sprite), and each frame onRenderWorldLast
 * rebuilds every chunk's position from that seed and the burst's age. The client tick handler and
 * the world-unload handler prune the shared BURSTS list, so it only holds live bursts of the
 * current world. Ordinary bursts throw rocks along a direction; shatter bursts scatter flat flakes
 * in a ring and get a second additive glow pass plus a ring of smoke particles. Geometry goes
 * through drawRock or drawFlake, then frame, drawHexahedron and vertex.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.MoonMercenaryMath;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.AtlasTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only stone debris bursts: short-lived chunks of rock that arc
 * outward, land on the ground below and fade. Nothing here is an entity;
 * every chunk is recomputed each frame from the burst's seed and age.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class MoonStoneDebris {
    private MoonStoneDebris() {}

    /**
     * Batch for the first render pass; it is flushed before the glow batch is opened.
     */
    static final RenderType STONE = RenderType.func_228644_e_(AtlasTexture.field_110575_b);

    /**
     * When the list is full, spawn drops the oldest burst to make room.
     */
    private static final int MAX_BURSTS = 32;
    /**
     * Ticks a burst lives; render fades it over the last ten, and the tick handler removes it
     * after this many.
     */
    private static final int LIFETIME = 34;
    /**
     * Downward acceleration in blocks per tick squared, used both for the arc and for the
     * landing-time solve.
     */
    private static final double GRAVITY = 0.045;
    private static final List<Burst> BURSTS = new ArrayList<>();

    public static void spawn(ClientWorld world, Vector3d feet, Vector3d outward, float height, int seed,
            boolean hedgeDust) {
        // A burst with a non-finite position is never stored, so render never meets NaN
        // coordinates.
        if (world == null || feet == null || !Double.isFinite(feet.field_72450_a)
                || !Double.isFinite(feet.field_72448_b) || !Double.isFinite(feet.field_72449_c))
            return;

        // Shatter bursts always use one fixed block state; others take a state derived from the
        // seed.
        BlockState source = hedgeDust ? Blocks.field_150348_b.func_176223_P() : Block.func_196257_b(seed);
        // Falls back to the fixed shatter state when the seeded lookup gives null or a state the
        // second check rejects.
        if (source == null || source.func_196958_f()) source = Blocks.field_150348_b.func_176223_P();
        if (BURSTS.size() >= MAX_BURSTS) BURSTS.remove(0);

        // The ground height is sampled once here, so chunks land on the terrain as it was at spawn
        // time.
        double ground = groundBelow(world, feet);
        // Non-shatter bursts mix the world time into the seed so repeated spawns with one seed
        // scatter differently; shatter bursts keep the caller's seed so the flakes and the dust
        // ring match.
        BURSTS.add(new Burst(world, feet, outward, height, hedgeDust ? seed
                : seed ^ (int) world.func_82737_E() * 31, hedgeDust, source, world.func_82737_E(), ground));
        if (hedgeDust) shatterDust(world, feet, height, seed);
    }

    /**
     * Walks down from the block holding a point 0.2 above the feet, checking at most eight blocks,
     * and returns the top of the first block whose shape is not empty; if none is found it returns
     * eight blocks below the feet.
     */
    private static double groundBelow(ClientWorld world, Vector3d feet) {
        BlockPos.Mutable pos = new BlockPos.Mutable(MathHelper.func_76128_c(feet.field_72450_a),
                MathHelper.func_76128_c(feet.field_72448_b + 0.2), MathHelper.func_76128_c(feet.field_72449_c));
        for (int i = 0; i < 8; i++) {
            if (!world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b())
                return pos.func_177956_o()
                        + world.func_180495_p(pos).func_196952_d(world, pos).func_197758_c(Direction.Axis.Y);
            pos.func_196234_d(0, -1, 0);
        }
        return feet.field_72448_b - 8.0;
    }

    private static void shatterDust(ClientWorld world, Vector3d feet, float height, int seed) {
        // Twenty-two puffs evenly spaced on a ring of radius 0.35 around the feet.
        int count = 22;
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0 * i / count;
            // Each puff's height is scaled by the noise value for that index, so puffs stack up to
            // 0.9 of the burst height above the feet.
            double y = feet.field_72448_b + 0.1 + MoonMercenaryMath.noise(seed, i, 3) * height * 0.9;
            Vector3d at = new Vector3d(feet.field_72450_a + Math.cos(angle) * 0.35, y, feet.field_72449_c
                    + Math.sin(angle) * 0.35);
            // Puffs the visual budget refuses are skipped, so fewer than 22 may appear.
            if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, at, seed * 31 + 900 + i)) continue;
            // Alpha goes into the top byte of the packed colour; every fourth puff takes the
            // second tint.
            int a = 64 + (int) (MoonMercenaryMath.noise(seed, i, 5) * 48);
            int colour = (i % 4 == 0) ? 0x00C07CFF : 0x00A696BE;
            // Puffs drift outward at 0.06 per tick along their ring angle, with a slight rise.
            world.func_195594_a(BoilVacuumSmokeParticle.clampedSmoke((a << 24) | colour, 0.45F
                    + (float) MoonMercenaryMath.noise(seed, i, 7) * 0.35F, 28, 30, 0.004F), at.field_72450_a, at.field_72448_b,
                            at.field_72449_c, Math.cos(angle) * 0.06, 0.01, Math.sin(angle) * 0.06);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, at the end phase, and does nothing while the list is empty.
        if (event.phase != TickEvent.Phase.END || BURSTS.isEmpty()) return;
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        // With no world loaded, no burst can be drawn, so the whole list is cleared.
        if (world == null) { BURSTS.clear(); return; }
        long now = world.func_82737_E();
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            // Drops bursts from another world, bursts of age over LIFETIME, and bursts whose start
            // is more than two ticks ahead of the clock.
            if (burst.world != world || now < burst.start - 2L || now - burst.start > LIFETIME) it.remove();
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Removes bursts bound to the unloading world, so the list holds no reference to it.
        if (event.getWorld().func_201670_d()) BURSTS.removeIf(burst -> burst.world == event.getWorld());
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        if (BURSTS.isEmpty()) return;
        Minecraft mc = Minecraft.func_71410_x();
        ClientWorld world = mc.field_71441_e;
        if (world == null) return;
        Vector3d cam = mc.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack ms = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers = mc.func_228019_au_().func_228487_b_();
        IVertexBuilder vb = buffers.getBuffer(STONE);
        long now = world.func_82737_E();

        ms.func_227860_a_();
        // Shifts the pose by minus the camera position so Burst geometry can be given in world
        // coordinates.
        ms.func_227861_a_(-cam.field_72450_a, -cam.field_72448_b, -cam.field_72449_c);
        boolean anyShattered = false;
        for (Burst burst : BURSTS) {
            if (burst.world == world) {
                // Partial ticks are added to the age so chunk motion is smooth between ticks.
                burst.render(ms, vb, (now - burst.start) + event.getPartialTicks(), false);
            }
            anyShattered |= burst.shatter;
        }
        // The stone batch is flushed before the glow batch is fetched, so the additive glow is
        // drawn over finished flakes.
        buffers.func_228462_a_(STONE);
        if (anyShattered) {
            // The second pass runs only when some burst is a shatter burst, and draws only the
            // glow copies of its flakes.
            IVertexBuilder glow = buffers.getBuffer(EDGE_GLOW);
            for (Burst burst : BURSTS) {
                if (burst.world == world && burst.shatter) {
                    burst.render(ms, glow, (now - burst.start) + event.getPartialTicks(), true);
                }
            }
            buffers.func_228462_a_(EDGE_GLOW);
        }
        // Pops the translation pushed above, leaving the caller's matrix stack balanced.
        ms.func_227865_b_();
    }

    /**
     * One burst's fixed inputs; render derives every chunk from these and the age, so a burst
     * holds no per-chunk state.
     */
    private static final class Burst {
        final ClientWorld world;
        final Vector3d center;
        final Vector3d direction;
        final float scale;
        final int seed;
        final boolean shatter;
        final TextureAtlasSprite sprite;
        final long start;
        /**
         * Height of the surface below the spawn point, from groundBelow.
         */
        final double ground;

        Burst(ClientWorld world, Vector3d center, Vector3d direction, float scale, int seed, boolean shatter,
                BlockState state, long start, double ground) {
            this.world = world; this.center = center;
            // A near-zero direction becomes straight up; otherwise it is normalised, so the spread
            // added in render has a fixed scale against it.
            this.direction = direction.func_189985_c() < 1.0E-6 ? new Vector3d(0, 1, 0) : direction.func_72432_b();
            this.scale = scale; this.seed = seed; this.shatter = shatter;
            this.sprite = Minecraft.func_71410_x().func_175602_ab().func_175023_a().func_178122_a(state);
            this.start = start; this.ground = ground;
        }

        void render(MatrixStack ms, IVertexBuilder vb, float age, boolean edgeGlow) {
            // A negative age means the start tick is still ahead of the clock; nothing is drawn
            // until it arrives.
            if (age < 0.0F) return;
            int count = shatter ? 26 : 12;
            // Alpha stays 1 until age 24, then falls linearly: age 29 gives 0.5, and from age 34
            // on nothing is drawn.
            float alpha = MathHelper.func_76131_a((LIFETIME - age) / 10.0F, 0.0F, 1.0F);
            if (alpha <= 0.0F) return;

            for (int i = 0; i < count; i++) {
                // Four noise values per chunk index, each with its own channel, fix that chunk's
                // path, size and spin for the burst's whole life.
                double r0 = MoonMercenaryMath.noise(seed, i, 11), r1 = MoonMercenaryMath.noise(seed, i, 13);
                double r2 = MoonMercenaryMath.noise(seed, i, 17), r3 = MoonMercenaryMath.noise(seed, i, 19);
                Vector3d origin, velocity;
                if (shatter) {
                    double a = r0 * Math.PI * 2;
                    // Flakes start spread up the burst height and 0.36 out from the centre, then
                    // fly radially outward with an upward kick.
                    double vertical = r1 * scale * 0.92;
                    origin = center.func_72441_c(Math.cos(a) * 0.36, vertical, Math.sin(a) * 0.36);
                    double speed = 0.12 + r2 * 0.14;
                    velocity = new Vector3d(Math.cos(a) * speed, 0.08 + r3 * 0.16, Math.sin(a) * speed);
                } else {
                    // Ordinary rocks bend the burst direction by a random offset scaled by 1.6 and
                    // renormalise it, falling back to straight up when the sum cancels out.
                    Vector3d spread = new Vector3d(r0 - 0.5, r1 - 0.5, r2 - 0.5).func_186678_a(1.6);
                    Vector3d dir = direction.func_178787_e(spread);
                    if (dir.func_189985_c() < 1.0E-6) dir = new Vector3d(0, 1, 0);
                    else dir = dir.func_72432_b();
                    // Speed grows with scale but is capped: scale 1.0 gives a factor of 1.4, and
                    // any scale from 1.2 up gives 1.6; an extra 0.12 upward is added after.
                    velocity = dir.func_186678_a((0.10 + r3 * 0.16) * Math.min(1.6, scale + 0.4))
                            .func_72441_c(0.0, 0.12, 0.0);
                    origin = center.func_178787_e(spread.func_186678_a(0.25 * scale));
                }

                // Half-size of a chunk; ordinary rocks clamp their scale factor to 0.6–1.5, so a
                // rock at scale 1.0 with r1 0.5 has (0.06 + 0.045) × 1.3 ≈ 0.137.
                double size = (shatter ? 0.07 + r3 * 0.07 : 0.06 + r1 * 0.09)
                        * Math.max(0.60, Math.min(1.5, shatter ? 1.0 : scale + 0.3));
                // The floor is raised by the half-size so a chunk rests on the ground instead of
                // sinking halfway into it.
                double floor = ground + size;
                double aerial = velocity.field_72448_b * velocity.field_72448_b
                        + 2.0 * GRAVITY * (origin.field_72448_b - floor);
                // Landing time solves y(t) = floor for the later root: with vy 0.12 and 1.0 above
                // the floor, aerial is 0.1044 and impact is about 9.85 ticks; a negative
                // discriminant gives 0, so the chunk sits on the floor at once.
                double impact = aerial < 0.0 ? 0.0
                        : (velocity.field_72448_b + Math.sqrt(aerial)) / GRAVITY;
                // Ballistic motion stops at impact; past that time only the settle slide below
                // moves the chunk.
                double t = Math.min(age, impact);
                double x = origin.field_72450_a + velocity.field_72450_a * t;
                double z = origin.field_72449_c + velocity.field_72449_c * t;
                double y = origin.field_72448_b + velocity.field_72448_b * t - 0.5 * GRAVITY * t * t;
                // Spin keeps turning for two ticks after landing, then freezes.
                float angle = (float) (Math.min(age, impact + 2.0) * (0.25 + r2 * 0.35));
                if (age > impact) {
                    // After landing, the chunk slides on along its horizontal velocity, easing
                    // toward 1.6 times that velocity; half of that distance is covered about 1.7
                    // ticks after impact.
                    double settle = 1.0 - Math.exp(-(age - impact) * 0.40);
                    x += velocity.field_72450_a * 1.6 * settle;
                    z += velocity.field_72449_c * 1.6 * settle;
                    y = floor;
                }
                Vector3d at = new Vector3d(x, Math.max(y, floor), z);
                // Light is sampled at the chunk's own block, so chunks darken in shade as the
                // terrain does.
                int light = WorldRenderer.func_228421_a_(world, new BlockPos(at));
                if (shatter) {
                    // The glow fades linearly over the first 16 ticks, well before the body fades.
                    float edge = MathHelper.func_76131_a(1.0F - age / 16.0F, 0.0F, 1.0F);
                    if (edgeGlow) {
                        // Glow flakes are drawn 14% larger at a fixed light value, so the rim
                        // shows around the body flake.
                        if (edge > 0.0F) MoonStoneDebris.drawFlake(ms, vb, at, size * 1.14,
                                angle, (float) (r0 * 6.0), sprite, 15728880,
                                0x00B45CFF, (int) (115.0F * edge * alpha), seed + i);
                    } else {
                        MoonStoneDebris.drawFlake(ms, vb, at, size, angle, (float) (r0 * 6.0), sprite, light,
                                0x00B8B0C4, (int) (255.0F * alpha), seed + i);
                    }
                } else if (!edgeGlow) {
                    MoonStoneDebris.drawRock(ms, vb, at, size, angle, (float) (r0 * 6.0),
                            sprite, light, 0x00FFFFFF, (int) (255.0F * alpha), seed + i);
                }
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static final class EdgeTypes extends RenderType {
        /**
         * Additive blending: the source is weighted by its alpha and added onto what is already
         * drawn, so the glow only brightens; the clear step restores the default blend.
         */
        private static final TransparencyState ADDITIVE = new TransparencyState(
                "iceeramen_moon_flake_additive",
                () -> { RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); },
                () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });

        /**
         * Exists only to reach RenderType's protected factory and state constants.
         */
        private EdgeTypes(String name, VertexFormat format, int mode, int buffer, boolean delayed,
                boolean outline, Runnable setup, Runnable clear) {
            super(name, format, mode, buffer, delayed, outline, setup, clear);
        }

        /**
         * Builds a quad render type over one texture with the additive transparency above.
         */
        static RenderType additive(String name, ResourceLocation texture) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 4096, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE).func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_).func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }
    }

    /** Additive glow layer drawn over the flakes of shattered bursts. */
    private static final RenderType EDGE_GLOW = EdgeTypes.additive("iceeramen_moon_flake_rim",
            new ResourceLocation("iceeramen",
                    "textures/jutsu/dust_release_longcube_white.png"));

    /**
     * A flattened, irregular hexahedron for shattered debris; the seed
     * jitters each corner so every flake has its own shape.
     */
    static void drawFlake(MatrixStack ms, IVertexBuilder vb, Vector3d at, double half,
            float yaw, float pitch, TextureAtlasSprite sprite, int light, int rgb, int alpha, int seed) {
        // The forward axis comes from the spin angle, with the tilt taken from the pitch argument,
        // which also serves as the roll.
        Vector3d f = new Vector3d(Math.cos(yaw), Math.sin(pitch) * 0.7, Math.sin(yaw)).func_72432_b();
        Vector3d[] frame = frame(f, pitch);
        Vector3d[] co = new Vector3d[8];
        for (int c = 0; c < 8; c++) {
            // Bits 0, 1 and 2 of the corner index pick the sign along the right, up and forward
            // axes, which is what FACES relies on.
            double sx = (c & 1) == 0 ? -1.0 : 1.0, sy = (c & 2) == 0 ? -1.0 : 1.0;
            double sz = (c & 4) == 0 ? -1.0 : 1.0;
            // Right and up offsets are jittered per corner by the noise, while the forward extent
            // is fixed at 0.32 of the half-size, making a thin plate.
            double bulge = 0.70 + 0.60 * MoonMercenaryMath.noise(seed, c, 29);
            co[c] = at.func_178787_e(frame[0].func_186678_a(sx * half * bulge))
                    .func_178787_e(frame[1].func_186678_a(sy * half * bulge))
                    .func_178787_e(frame[2].func_186678_a(sz * half * 0.32));
        }
        drawHexahedron(ms, vb, co, at, sprite, light, rgb, alpha);
    }

    /** An irregular but closed hexahedron for ordinary rock debris. */
    static void drawRock(MatrixStack ms, IVertexBuilder vb, Vector3d at, double half,
            float yaw, float pitch, TextureAtlasSprite sprite, int light, int rgb, int alpha, int seed) {
        Vector3d f = new Vector3d(Math.cos(yaw), Math.sin(pitch) * 0.7, Math.sin(yaw)).func_72432_b();
        Vector3d[] frame = frame(f, pitch);
        Vector3d[] co = new Vector3d[8];
        for (int c = 0; c < 8; c++) {
            double sx = (c & 1) == 0 ? -1.0 : 1.0, sy = (c & 2) == 0 ? -1.0 : 1.0, sz = (c & 4) == 0 ? -1.0 : 1.0;
            // Unlike a flake, all three axes get the same jitter, giving a chunky block of roughly
            // equal sides.
            double bulge = 0.75 + 0.50 * MoonMercenaryMath.noise(seed, c, 29);
            co[c] = at.func_178787_e(frame[0].func_186678_a(sx * half * bulge))
                    .func_178787_e(frame[1].func_186678_a(sy * half * bulge))
                    .func_178787_e(frame[2].func_186678_a(sz * half * bulge));
        }
        drawHexahedron(ms, vb, co, at, sprite, light, rgb, alpha);
    }

    /** Orthonormal frame around forward, with right and up rotated by roll. */
    static Vector3d[] frame(Vector3d forward, double roll) {
        // A degenerate forward falls back to +Z; a nearly vertical one uses +X as the helper up,
        // so the cross product stays well-defined.
        Vector3d f = forward.func_189985_c() < 1.0E-8 ? new Vector3d(0, 0, 1) : forward.func_72432_b();
        Vector3d up0 = Math.abs(f.field_72448_b) > 0.95 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
        Vector3d r0 = f.func_72431_c(up0).func_72432_b();
        Vector3d u0 = r0.func_72431_c(f).func_72432_b();
        // Rotating both axes by the roll keeps them orthonormal; roll π/2 makes right the old up
        // and up the negated old right.
        double s = Math.cos(roll), n = Math.sin(roll);
        return new Vector3d[] {
                r0.func_186678_a(s).func_178787_e(u0.func_186678_a(n)),
                u0.func_186678_a(s).func_178788_d(r0.func_186678_a(n)),
                f
        };
    }

    /** Corner indices of the six quad faces; winding is corrected when drawn. */
    private static final int[][] FACES = { {0,4,6,2}, {1,3,7,5}, {0,1,5,4}, {2,6,7,3}, {0,2,3,1}, {4,5,7,6} };

    /**
     * Each face's normal comes from its first two edges; if that normal points toward the centre
     * point passed in, the normal is flipped and corners 1 and 3 swapped, so every quad faces
     * outward whatever corner jitter did.
     */
    static void drawHexahedron(MatrixStack ms, IVertexBuilder vb, Vector3d[] co, Vector3d middle,
            TextureAtlasSprite sprite, int light, int rgb, int alpha) {
        MatrixStack.Entry pose = ms.func_227866_c_();
        Matrix4f matrix = pose.func_227870_a_();
        Matrix3f normal = pose.func_227872_b_();
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int a = MathHelper.func_76125_a(alpha, 0, 255);
        float u0 = sprite.func_94209_e(), u1 = sprite.func_94212_f(), v0 = sprite.func_94206_g(), v1 = sprite.func_94210_h();
        for (int[] face : FACES) {
            Vector3d a0 = co[face[0]], a1 = co[face[1]], a2 = co[face[2]], a3 = co[face[3]];
            Vector3d n = a1.func_178788_d(a0).func_72431_c(a2.func_178788_d(a0));
            // If the first three corners are collinear, the normal is retried with the other
            // diagonal edge.
            if (n.func_189985_c() < 1.0E-12) n = a2.func_178788_d(a0).func_72431_c(a3.func_178788_d(a0));
            Vector3d faceCentre = a0.func_178787_e(a1).func_178787_e(a2).func_178787_e(a3).func_186678_a(0.25);
            boolean invertedWinding = n.func_72430_b(faceCentre.func_178788_d(middle)) < 0.0;
            // A face with no usable normal is lit as if it faced straight up.
            Vector3d ni = n.func_189985_c() < 1.0E-12 ? new Vector3d(0, 1, 0) : n.func_72432_b();
            if (invertedWinding) {
                ni = ni.func_186678_a(-1.0);
                Vector3d tmp = a1; a1 = a3; a3 = tmp; // reverse winding so the quad faces outward
            }
            // Every face maps the whole sprite, corner by corner.
            vertex(vb, matrix, normal, a0, u0, v1, r, g, b, a, light, ni);
            vertex(vb, matrix, normal, a1, u1, v1, r, g, b, a, light, ni);
            vertex(vb, matrix, normal, a2, u1, v0, r, g, b, a, light, ni);
            vertex(vb, matrix, normal, a3, u0, v0, r, g, b, a, light, ni);
        }
    }

    /**
     * Writes one vertex: the position through the pose matrix, colour, sprite UV, the default
     * overlay, packed light, and the normal through the normal matrix.
     */
    static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d p,
            float u, float v, int r, int g, int b, int a, int light, Vector3d n) {
        vb.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
                .func_225586_a_(r, g, b, a).func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
                .func_181675_d();
    }
}
