/*
 * Keeps a client-side list of water bursts and draws every live one each frame in a frame centred
 * on its origin, with local +Y along the burst's axis. spawn checks its input, snaps upward bursts
 * onto the ground and appends them to the static BURSTS list, which holds at most 48 entries. The
 * client tick and world unload handlers prune that list, and onRenderWorldLast walks it with
 * partial-tick time and hands each burst to render. render draws ground decals, the pre-burst
 * tell, the flash, cached crown, jet, bead, mist and skirt geometry from Burst.rebuild, then
 * droplets, the shock ring and rocks. Afterwards it flushes the three render types it wrote to.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.GroundBurstProfile;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.WaterBurstTimeline;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Quaternion;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client rendering of water bursts: a crown wall with jets and beads, mist puffs, an eruption
 * skirt, falling droplets, a flash, a shock ring, ground decals and thrown rocks.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class WaterBurstClientEffects {
    /**
     * Ramp texture sampled by the WATER render type; the shading value computed per vertex becomes
     * the U coordinate into it.
     */
    static final ResourceLocation RAMP = new ResourceLocation("iceeramen",
            "textures/entity/water_jutsu/water_ramp.png");
    /**
     * Render type used for every water shape; it is flushed together with DUST and DECAL at the
     * end of onRenderWorldLast.
     */
    static final RenderType WATER = CelImpactKit.ImpactTypes.solid("iceeramen_water_burst", RAMP);

    /**
     * Row indices passed to CelImpactKit.rowV to choose the V coordinate of a ramp row. ROW_FLAT
     * also makes drawWater tint vertices with the given colour and skip the outline hull.
     */
    static final int ROW_WATER = 0;
    static final int ROW_FOAM = 1;
    static final int ROW_DEEP = 2;
    static final int ROW_FLAT = 3;

    /**
     * Colours packed as 0xRRGGBB and unpacked by shifting; OUTLINE_WATER gives red 26, green 79,
     * blue 143.
     */
    static final int OUTLINE_WATER = 0x1A4F8F;
    static final int OUTLINE_FOAM = 0x5A8FC0;
    static final int FLASH = 0xF2FCFF;
    static final int SHOCK = 0xD6F4FF;
    static final int STAIN = 0x12304C;

    /**
     * Cap on live bursts; when full, spawn evicts the oldest entry before adding.
     */
    private static final int MAX_BURSTS = 48;
    /**
     * Kept in insertion order, so index 0 is always the oldest burst.
     */
    private static final List<Burst> BURSTS = new ArrayList<>();

    private WaterBurstClientEffects() {
    }

    /**
     * Records a new burst starting at the current game time, with rendering held back by delay
     * ticks. Input is dropped when the world or position is null, the profile is not valid, size
     * is not above 0.05 or a coordinate is not finite.
     */
    public static void spawn(ClientWorld world, int profile, Vector3d at, Vector3d up, float size,
                             int delay, int seed) {
        // Writing the size test as !(size > 0.05F) also rejects NaN, which would pass a plain size
        // <= 0.05F check.
        if (world == null || at == null || !WaterBurstTimeline.valid(profile) || !(size > 0.05F)
                || !Double.isFinite(at.field_72450_a) || !Double.isFinite(at.field_72448_b)
                || !Double.isFinite(at.field_72449_c)) {
            return;
        }
        // A null or near-zero up vector falls back to world up; any other vector is normalised so
        // later axis math can assume unit length.
        Vector3d axis = up == null || up.func_189985_c() < 1.0E-6 ? new Vector3d(0, 1, 0) : up.func_72432_b();
        Vector3d origin = at;
        boolean grounded = false;
        // Only axes with Y above 0.35 try to snap to the ground, searching 3.2 blocks down. On
        // success the origin drops to the surface, the axis becomes straight up and the burst is
        // marked grounded, which turns on decals, cracks, the skirt, the shock ring and rocks.
        if (axis.field_72448_b > 0.35) {
            Double ground = groundBelow(world, at, 3.2);
            if (ground != null) {
                origin = new Vector3d(at.field_72450_a, ground, at.field_72449_c);
                axis = new Vector3d(0, 1, 0);
                grounded = true;
            }
        }
        // Eviction happens before the add, so the list never exceeds MAX_BURSTS.
        if (BURSTS.size() >= MAX_BURSTS) {
            BURSTS.remove(0);
        }
        // Size is capped at 16 and a negative delay becomes 0; the start time is what render and
        // the tick handler measure elapsed ticks from.
        BURSTS.add(new Burst(world, profile, origin, axis, Math.min(size, 16.0F), Math.max(0, delay),
                seed, grounded, world.func_82737_E()));
    }

    /**
     * Convenience entry for code holding a generic World: it does nothing on a non-client world
     * and always passes a delay of 0.
     */
    public static void spawnIn(World world, int profile, Vector3d at, Vector3d up,
                               float size, int seed) {
        if (world instanceof ClientWorld) {
            spawn((ClientWorld) world, profile, at, up, size, 0, seed);
        }
    }

    /**
     * Scans the block column below a point for the first block with a non-empty collision shape or
     * a non-empty fluid and returns its surface height, or null. Example: at.y = 64.3 and reach
     * 3.2 scan y = 64 down to 61; a full block at 63 gives 63 + 1 = 64.0.
     */
    static Double groundBelow(ClientWorld world, Vector3d at, double reach) {
        BlockPos.Mutable pos = new BlockPos.Mutable();
        int x = MathHelper.func_76128_c(at.field_72450_a);
        int z = MathHelper.func_76128_c(at.field_72449_c);
        // Starting half a block above the point catches a surface just above a point that sits
        // slightly inside a block.
        int top = MathHelper.func_76128_c(at.field_72448_b + 0.5);
        int bottom = MathHelper.func_76128_c(at.field_72448_b - reach);
        // The scan runs top-down, so the highest solid or fluid block in range wins.
        for (int y = top; y >= bottom; y--) {
            pos.func_181079_c(x, y, z);
            BlockState state = world.func_180495_p(pos);
            // Fluid counts as ground even where the collision shape is empty, so bursts over water
            // sit on the water surface.
            if (!state.func_196952_d(world, pos).func_197766_b()
                    || !state.func_204520_s().func_206888_e()) {
                // With no fluid the top of the collision shape is used; with fluid the fluid's own
                // height in the block is used instead.
                double surface = y + (state.func_204520_s().func_206888_e()
                        ? state.func_196952_d(world, pos).func_197758_c(Direction.Axis.Y)
                        : state.func_204520_s().func_215679_a(world, pos));
                // A surface more than 0.6 above the starting point is rejected, so a burst inside
                // a block is not lifted on top of it.
                return surface <= at.field_72448_b + 0.6 ? surface : null;
            }
        }
        // Nothing solid or fluid within reach means the burst stays at its given position and is
        // not grounded.
        return null;
    }

    /**
     * Prunes BURSTS once per client tick. It runs in the END phase only, so the work is not
     * repeated for the START phase.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Without the phase check the same pruning would run twice per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // With no client world loaded every burst is dropped, since none could be drawn.
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        if (world == null) {
            BURSTS.clear();
            return;
        }
        long now = world.func_82737_E();
        Iterator<Burst> iterator = BURSTS.iterator();
        while (iterator.hasNext()) {
            Burst burst = iterator.next();
            // A burst is removed when it belongs to another world, when game time is earlier than
            // its start, or once more than delay + profile.end ticks have passed since it started.
            if (burst.world != world || now < burst.start
                    || now - burst.start > burst.delay + burst.profile.end) {
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Only client-side worlds are matched; bursts are removed by world identity.
        if (event.getWorld().func_201670_d()) {
            BURSTS.removeIf(burst -> burst.world == event.getWorld());
        }
    }

    /**
     * Draws every live burst at the end of world rendering, then flushes the buffers it used.
     */
    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        // Cheap early exit for most frames, before any client state is read.
        if (BURSTS.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft.field_71441_e;
        if (world == null) {
            return;
        }
        // Camera position in world space; each burst is translated relative to it.
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack stack = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        // Set once anything is drawn, so the flush below only runs on frames with output.
        boolean drawn = false;
        for (Burst burst : BURSTS) {
            if (burst.world != world) {
                continue;
            }
            // Elapsed time in ticks since spawn, including the delay, made smooth with the partial
            // tick.
            float t = (world.func_82737_E() - burst.start) + event.getPartialTicks();
            // Uses the same end test as onClientTick, and skips bursts more than 128 blocks away
            // by comparing the squared distance against 16384.
            if (t < 0.0F || t > burst.delay + burst.profile.end
                    || camera.func_72436_e(burst.origin) > 16384.0) {
                continue;
            }
            // Push and pop bracket each burst so its translation and any axis rotation added
            // inside render do not leak into the next burst.
            stack.func_227860_a_();
            stack.func_227861_a_(burst.origin.field_72450_a - camera.field_72450_a,
                    burst.origin.field_72448_b - camera.field_72448_b,
                    burst.origin.field_72449_c - camera.field_72449_c);
            render(burst, t, camera, stack, buffers);
            stack.func_227865_b_();
            drawn = true;
        }
        // Flushing these three render types submits the water shapes, the rock dust and the ground
        // decals collected above.
        if (drawn) {
            buffers.func_228462_a_(WATER);
            buffers.func_228462_a_(CelImpactKit.DUST);
            buffers.func_228462_a_(CelImpactKit.DECAL);
        }
    }

    /**
     * Draws one burst at time t inside a matrix already translated to its origin. local is the
     * time since the delay ran out and is negative while the burst is waiting.
     */
    private static void render(Burst b, float t, Vector3d cameraWorld, MatrixStack stack,
                               IRenderTypeBuffer buffers) {
        WaterBurstTimeline.Profile p = b.profile;
        float local = t - b.delay;
        double size = b.size;
        double distance = Math.sqrt(cameraWorld.func_72436_e(b.origin));
        // Distance picks a detail tier (under 20 → 0, under 44 → 1, else 2), where higher tiers
        // draw fewer pieces.
        int tier = distance < 20.0 ? 0 : distance < 44.0 ? 1 : 2;
        // The global quality tier can only make detail coarser, and the result stays within 0..2
        // for the tier-indexed tables. Example: distance 30 gives 1, a quality tier of 2 raises it
        // to 2.
        tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));

        // Decals use the matrix before any axis rotation; grounded bursts always have a
        // straight-up axis anyway.
        if (b.grounded) {
            IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
            Matrix4f flat = stack.func_227866_c_().func_227870_a_();
            // Stain opacity from the timeline, held at 0 during the delay; a stain value of 0.5
            // gives alpha 59.
            float stain = local >= 0 ? WaterBurstTimeline.stainAlpha(p, local) : 0.0F;
            if (stain > 0.0F) {
                // The stain is drawn at 85% of the burst size.
                drawStain(decal, flat, size * 0.85, b.seed, (int) (118 * stain));
            }
            // The tell uses t rather than local, so it can show during the delay, before the burst
            // itself.
            float tell = WaterBurstTimeline.tellStrength(t, b.delay);
            if (tell > 0.0F) {
                drawSwirl(decal, flat, size * 0.60, t, b.seed, (int) (150 * tell));
            }
            // Cracks draw only after the delay. Their alpha never drops below 220 × 0.25 = 55,
            // even after the stain has faded.
            if (p.cracks > 0 && local >= 0) {
                float spread = WaterBurstTimeline.crackSpread(local);
                int alpha = (int) (220 * Math.max(0.25F, stain));
                for (int i = 0; i < p.cracks; i++) {
                    // Cracks are spaced evenly with per-crack jitter. Example: 6 cracks, i = 2,
                    // hash 0.5 gives an angle of 2π × 2.3 / 6.
                    double angle = Math.PI * 2.0
                            * (i + 0.6 * CelImpactKit.hash01(b.seed, i, 731)) / p.cracks;
                    double inner = (0.32 + 0.12 * CelImpactKit.hash01(b.seed, i, 732)) * size;
                    double length = (0.55 + 0.6 * Math.pow(CelImpactKit.hash01(b.seed, i, 733), 1.3))
                            * size * spread;
                    CelImpactKit.crackRibbon(decal, flat, angle, inner, length,
                            (0.07 + 0.05 * CelImpactKit.hash01(b.seed, i, 734)) * size * 0.5,
                            b.seed * 13 + i, alpha);
                }
            }
        }

        // Camera position relative to the burst origin, in the same frame as the geometry.
        Vector3d camera = cameraWorld.func_178788_d(b.origin);
        // For a tilted axis the matrix is rotated so local +Y points along it, by an angle found
        // from up × axis and acos of the axis Y.
        if (b.axis.field_72448_b < 0.999) {
            Vector3d axis = new Vector3d(0, 1, 0).func_72431_c(b.axis);
            // Clamping keeps acos from returning NaN when rounding pushes the component slightly
            // beyond ±1.
            double angle = Math.acos(MathHelper.func_151237_a(b.axis.field_72448_b, -1.0, 1.0));
            // If the axis points almost straight down the cross product vanishes and no rotation
            // is applied.
            if (axis.func_189985_c() > 1.0E-8) {
                axis = axis.func_72432_b();
                stack.func_227863_a_(new Quaternion(new Vector3f((float) axis.field_72450_a,
                        (float) axis.field_72448_b, (float) axis.field_72449_c), (float) angle, false));
                // The camera vector gets the inverse rotation so that c.camX/camY/camZ live in the
                // geometry's local frame, where the shading and inside tests expect them.
                camera = rotate(camera, axis, -angle);
            }
        }
        // The context captures the matrix after rotation, so every shape drawn through c shares
        // the burst's local frame.
        CelImpactKit.Ctx c = new CelImpactKit.Ctx(stack.func_227866_c_().func_227870_a_(), camera, tier,
                CelImpactKit.outlineFor(distance), 1.0F);
        // Every water shape below writes to this buffer until drawRocks switches c.b to DUST.
        c.b = buffers.getBuffer(WATER);

        // The same tell strength as the decal swirl, again from t, so the vortex band can show
        // during the delay.
        float tell = WaterBurstTimeline.tellStrength(t, b.delay);
        if (tell > 0.0F) {
            drawTell(c, b, t, tell);
        }
        // During the delay only the tell and the decals above are drawn.
        if (local < 0) {
            return;
        }

        // Geometry is rebuilt only when the quantized step or the quality tier changes.
        float flash = WaterBurstTimeline.flashScale(p, local);
        // The flash is drawn before rebuild and uses no cached geometry.
        if (flash > 0.0F) {
            drawFlash(c, b, flash);
        }
        // Must run before wall, jets, beads, mist, skirt, crownReach or crownTop are read, since
        // it refills all of them.
        b.rebuild(tier, WaterBurstTimeline.step(local), local);

        // Wall and jets are skipped while the camera is inside the crown's cylinder.
        double horizontal = Math.sqrt(c.camX * c.camX + c.camZ * c.camZ);
        // The camera counts as inside when it is within crownReach + 0.6 horizontally and between
        // 1 below the origin and crownTop + 1 vertically. Example: reach 3, crownTop 4, camera 3.4
        // out at height 2 is inside.
        boolean inside = horizontal < b.crownReach + 0.6
                && c.camY < b.crownTop + 1.0 && c.camY > -1.0;
        if (!inside) {
            if (b.wall != null) {
                // The inner face is drawn first with the deep row, then the outer face with the
                // water row.
                drawInside(c, b.wall, ROW_DEEP, 0.10F);
                drawWater(c, b.wall, ROW_WATER, 0.04F, 0.8F, OUTLINE_WATER);
            }
            for (CelImpactKit.Blob jet : b.jets) {
                drawWater(c, jet, ROW_WATER, 0.06F, 0.8F, OUTLINE_WATER);
            }
        }
        // Jet beads are drawn from any camera position.
        for (CelImpactKit.Blob bead : b.beads) {
            drawWater(c, bead, ROW_WATER, 0.10F, 0.6F, OUTLINE_WATER);
        }

        // Mist puffs are culled one by one; other shapes are not.
        for (CelImpactKit.Lobe lobe : b.mist) {
            double dx = c.camX - lobe.cx;
            double dy = c.camY - lobe.cy;
            double dz = c.camZ - lobe.cz;
            // Squared distances are compared, so the cutoff is about 1.07 times the puff radius.
            if (dx * dx + dy * dy + dz * dz < lobe.radius * lobe.radius * 1.15) {
                continue; // camera inside this puff: skip it
            }
            drawWater(c, lobe.blob, ROW_FOAM, 0.0F, 0.8F, OUTLINE_FOAM);
        }
        // The negative bias shifts the skirt toward the darker end of the foam row.
        if (b.skirt != null) {
            drawWater(c, b.skirt, ROW_FOAM, -0.16F, 0.6F, OUTLINE_FOAM);
        }
        drawDroplets(c, b, local, tier);

        // Shock needs ground and a profile flag. The half-width is 0.06 plus 0.05 × size × alpha,
        // so size 4 at alpha 0.5 gives 0.16.
        if (b.grounded && p.shock) {
            float ring = WaterBurstTimeline.shockRadius(local);
            if (ring > 0.0F) {
                drawShock(c, ring * size, 0.06 + 0.05 * size
                        * WaterBurstTimeline.shockAlpha(local));
            }
        }
        // Rocks are skipped at the coarsest tier and for bursts in the air. They come last because
        // the buffer switches to DUST here.
        if (p.rocks > 0 && b.grounded && tier < 2) {
            c.b = buffers.getBuffer(CelImpactKit.DUST);
            drawRocks(c, b, local);
        }
    }

    /**
     * Rotates v about a unit axis by angle (Rodrigues' formula): v cos + (axis × v) sin + axis
     * (axis · v)(1 − cos).
     */
    private static Vector3d rotate(Vector3d v, Vector3d axis, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        Vector3d cross = axis.func_72431_c(v);
        double dot = axis.func_72430_b(v);
        // Only correct for a unit axis; render normalises it before the call.
        return v.func_186678_a(cos).func_178787_e(cross.func_186678_a(sin))
                .func_178787_e(axis.func_186678_a(dot * (1 - cos)));
    }

    /**
     * Draws the pre-burst warning: a wavy vortex band at half the burst size, plus foam bubbles
     * whose size and band amplitude scale with strength.
     */
    private static void drawTell(CelImpactKit.Ctx c, Burst b, float t, float strength) {
        // The step comes from total time t, so the band's phase advances in steps, including
        // during the delay.
        int step = WaterBurstTimeline.step(t);
        int[] res = CelImpactKit.SKIRT_RES[c.tier];
        double size = b.size;
        // A vortex band oscillating in radius.
        CelImpactKit.Blob ring = CelImpactKit.buildBand(res[0], res[1], 0, 0, 0.50 * size,
                0.09 * size, 0.11 * size * strength, 9, b.seed * 0.31 + step * 0.9, 0.01);
        // Drawn as water at low bias with a thin outline.
        drawWater(c, ring, ROW_WATER, 0.02F, 0.6F, OUTLINE_WATER);

        // Small foam bubbles inside the band: 3 at low quality, otherwise 7.
        int bubbles = c.tier == 2 ? 3 : 7;
        // Bubbles use one resolution tier coarser than the current one, capped at 2.
        int[] lobe = CelImpactKit.LOBE_RES[Math.min(2, c.tier + 1)];
        for (int i = 0; i < bubbles; i++) {
            // Each bubble cycles through a four-step slot with staggered offsets.
            float phase = (step + i * 3 + (b.seed & 7)) % 4;
            // Phase is (step + 3i + (seed & 7)) % 4 and phase 3 is skipped; phase 1 is full size,
            // phases 0 and 2 are 65%. Example: step 5, seed & 7 = 2, i = 1 gives phase 2.
            if (phase >= 3) {
                continue; // gap: a few bubbles are always between slots
            }
            // Position hashes include step × 17, so bubbles jump to new spots each step.
            double angle = Math.PI * 2.0 * CelImpactKit.hash01(b.seed, i + step * 17, 801);
            // The square root spreads points over the disc area instead of crowding the centre,
            // within 42% of size.
            double reach = Math.sqrt(CelImpactKit.hash01(b.seed, i + step * 17, 802))
                    * 0.42 * size;
            // The size hash uses only i, so each bubble keeps its base size across steps.
            double radius = (0.05 + 0.05 * CelImpactKit.hash01(b.seed, i, 803)) * size
                    * (phase == 1 ? 1.0 : 0.65) * strength;
            // The bubble centre is lifted by 0.4 of its radius.
            CelImpactKit.Blob bubble = CelImpactKit.buildBlob(lobe[0], lobe[1],
                    Math.cos(angle) * reach, radius * 0.4, Math.sin(angle) * reach,
                    radius, 0.85, 0.01);
            drawWater(c, bubble, ROW_FOAM, 0.10F, 0.6F, OUTLINE_FOAM);
        }
    }

    /**
     * Draws the flash: a flat-tinted ball 0.35 × size above the origin, plus rays in the plane
     * facing the camera.
     */
    private static void drawFlash(CelImpactKit.Ctx c, Burst b, float flash) {
        double radius = 0.42 * b.size * flash;
        // A flash of 0 gives zero radius and width; render only calls this when flash is positive.
        double cy = 0.35 * b.size; // radiates from the dome, not the ground
        int[] res = CelImpactKit.LOBE_RES[c.tier];
        CelImpactKit.Blob ball = CelImpactKit.buildBlob(res[0], res[1], 0, cy, 0,
                radius, 1.0, -1.0E9);
        // The flat row uses the FLASH colour as a tint and skips the outline hull.
        drawWater(c, ball, ROW_FLAT, 0.0F, 0.0F, FLASH);
        // Rays lie in the plane facing the camera.
        double[] toward = CelImpactKit.toward(c, 0, cy, 0);
        // side is horizontal and perpendicular to the view direction; up = side × toward completes
        // the basis of the plane facing the viewer.
        double[] side = CelImpactKit.norm(-toward[2], 0, toward[0]);
        double[] up = {side[1] * toward[2] - side[2] * toward[1],
                side[2] * toward[0] - side[0] * toward[2],
                side[0] * toward[1] - side[1] * toward[0]};
        // Tier 2 draws 6 rays, the others 10.
        int rays = c.tier == 2 ? 6 : 10;
        for (int i = 0; i < rays; i++) {
            double angle = Math.PI * 2.0
                    * (i + 0.5 * CelImpactKit.hash01(b.seed, i, 811)) / rays;
            // Rays reach 0.8 to 1.5 times size, scaled by flash.
            double reach = b.size * (0.80 + 0.70 * CelImpactKit.hash01(b.seed, i, 812)) * flash;
            double width = 0.06 * b.size * flash;
            double ca = Math.cos(angle);
            double sa = Math.sin(angle);
            double dx = side[0] * ca + up[0] * sa;
            double dy = side[1] * ca + up[1] * sa;
            double dz = side[2] * ca + up[2] * sa;
            double px = -side[0] * sa + up[0] * ca;
            double py = -side[1] * sa + up[1] * ca;
            double pz = -side[2] * sa + up[2] * ca;
            // Each ray starts at 70% of the ball radius, width on either side, and ends in a
            // point, since the last two corners coincide. Example: size 4, flash 1 gives radius
            // 1.68, start 1.176, half-width 0.24.
            double r0 = radius * 0.70;
            CelImpactKit.flatQuad(c,
                    dx * r0 + px * width, cy + dy * r0 + py * width, dz * r0 + pz * width,
                    dx * r0 - px * width, cy + dy * r0 - py * width, dz * r0 - pz * width,
                    dx * reach, cy + dy * reach, dz * reach,
                    dx * reach, cy + dy * reach, dz * reach, FLASH);
        }
    }

    /**
     * Draws droplets as ballistic spheres. Horizontal distance grows linearly with age, height
     * follows y = startY + vy·age − ½·g·age², and size follows the timeline's droplet scale.
     */
    private static void drawDroplets(CelImpactKit.Ctx c, Burst b, float local, int tier) {
        WaterBurstTimeline.Profile p = b.profile;
        // Tier 2 halves the count with integer division, so 7 droplets become 3.
        int count = tier == 2 ? p.droplets / 2 : p.droplets;
        // Droplets use one resolution tier coarser than the current one, capped at 2.
        int[] res = CelImpactKit.LOBE_RES[Math.min(2, tier + 1)];
        // Gravity grows with burst size above size 3.
        double gravity = 0.075 * Math.max(1.0, b.size / 3.0);
        // Quantized to 2-tick steps like the body.
        float stepped = WaterBurstTimeline.step(local) * 2.0F;
        for (int i = 0; i < count; i++) {
            // Even droplets launch at once from near the centre, odd ones when the tips break,
            // from the flared wall ring.
            boolean late = i % 2 == 1;
            // Late droplets count their age from the tip-break tick, so before it they are
            // skipped.
            float launch = late ? WaterBurstTimeline.tipBreakTick(p) : 0.0F;
            float age = stepped - launch;
            if (age < 0.0F) {
                continue;
            }
            double angle = Math.PI * 2.0 * (i + 0.7 * CelImpactKit.hash01(b.seed, i, 821)) / count;
            double h = CelImpactKit.hash01(b.seed, i, 822);
            // Horizontal speed is proportional to size; vertical speed grows only with the square
            // root of size, and never below that of size 1.
            double vh = p.dropSpeed * b.size * (0.6 + 0.8 * h);
            double vy = p.dropVy * Math.sqrt(Math.max(1.0, b.size))
                    * (0.7 + 0.6 * CelImpactKit.hash01(b.seed, i, 823));
            // Late droplets start at the flared wall radius and 90% of the wall height; early ones
            // start at 60% of the ring and a quarter of size.
            double startR = p.wallRing * b.size * (late ? 1.0 + p.wallFlare : 0.6);
            double startY = late ? p.wallHeight * b.size * 0.90 : 0.25 * b.size;
            double y = startY + vy * age - 0.5 * gravity * age * age; // free fall
            // Life is the positive root of the fall equation for reaching 0.2 below the ground
            // plane. Example: vy 0.5, g 0.075, startY 1 gives about 15.4 ticks.
            double life = (vy + Math.sqrt(vy * vy + 2.0 * gravity * (startY + 0.2))) / gravity;
            // The timeline maps age against that life to a size factor; below 0.02 the droplet is
            // not drawn.
            float scale = WaterBurstTimeline.dropletScale(age, (float) life);
            if (scale <= 0.02F) {
                continue;
            }
            double r = startR + vh * age;
            double radius = p.dropSize * b.size
                    * (0.6 + 0.8 * CelImpactKit.hash01(b.seed, i, 824)) * scale;
            // Spherical droplet.
            CelImpactKit.Blob drop = CelImpactKit.buildBlob(res[0], res[1], Math.cos(angle) * r, y,
                    Math.sin(angle) * r, radius, 1.15, -1.0E9);
            drawWater(c, drop, ROW_WATER, 0.10F, 0.55F, OUTLINE_WATER);
        }
    }

    /**
     * Draws the shock ring as flat quads at y 0.05, spanning radius − half to radius + half, with
     * the segment count chosen by tier.
     */
    private static void drawShock(CelImpactKit.Ctx c, double radius, double half) {
        // c.tier must be in 0..2 to index this table.
        int segments = RING_SEGMENTS[c.tier];
        double y = 0.05;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            double c0 = Math.cos(a0);
            double s0 = Math.sin(a0);
            double c1 = Math.cos(a1);
            double s1 = Math.sin(a1);
            CelImpactKit.flatQuad(c,
                    c0 * (radius - half), y, s0 * (radius - half),
                    c1 * (radius - half), y, s1 * (radius - half),
                    c1 * (radius + half), y, s1 * (radius + half),
                    c0 * (radius + half), y, s0 * (radius + half), SHOCK);
        }
    }

    /**
     * Ring segment counts per detail tier, finest first.
     */
    private static final int[] RING_SEGMENTS = {48, 32, 24};

    /**
     * Draws thrown rocks with the trajectory and resting test from GroundBurstProfile, using a
     * launch velocity and a 0.20 parameter for each rock.
     */
    private static void drawRocks(CelImpactKit.Ctx c, Burst b, float local) {
        WaterBurstTimeline.Profile p = b.profile;
        // Rocks disappear 8 ticks before the profile ends.
        if (local > p.end - 8) {
            return;
        }
        for (int i = 0; i < p.rocks; i++) {
            double angle = Math.PI * 2.0
                    * (i + 0.6 * CelImpactKit.hash01(b.seed, i, 841)) / p.rocks;
            // Horizontal speed and rock size scale with size / 3, so a size-3 burst uses the base
            // values.
            double speed = (0.12 + 0.10 * CelImpactKit.hash01(b.seed, i, 842)) * b.size / 3.0;
            double vy = 0.32 + 0.26 * CelImpactKit.hash01(b.seed, i, 843);
            // The same vy and 0.20 go to chunkPosition and chunkResting, so the rock's position
            // and resting state agree.
            double[] at = GroundBurstProfile.chunkPosition(local, Math.cos(angle) * speed, vy,
                    Math.sin(angle) * speed, 0.20);
            // Rock size runs from 0.22 to 0.42 times size / 3.
            float rock = (float) ((0.22 + 0.20 * CelImpactKit.hash01(b.seed, i, 844)) * b.size / 3.0);
            // Once resting the rock stops spinning.
            boolean resting = GroundBurstProfile.chunkResting(local, vy, 0.20);
            // Spin grows linearly with local time while the rock flies.
            float spin = resting ? 0.0F : local * (14.0F + 20.0F * CelImpactKit.hash01(b.seed, i, 845));
            // Rocks start on a ring around the centre.
            double ox = Math.cos(angle) * 0.40 * b.size;
            // Trajectory offsets are added to a start point on a ring at 40% of size.
            double oz = Math.sin(angle) * 0.40 * b.size;
            // The rock is lifted by 0.3 of its size. When resting, the third angle becomes a fixed
            // per-rock value from 10 to 70 and the last becomes 0.
            CelImpactKit.celRock(c, ox + at[0], at[1] + rock * 0.3F, oz + at[2], rock,
                    360.0F * CelImpactKit.hash01(b.seed, i, 846),
                    resting ? 10.0F + 60.0F * CelImpactKit.hash01(b.seed, i, 847) : spin,
                    spin * 0.6F, b.seed * 37 + i);
        }
    }

    /** Irregular ground stain under the burst. */
    private static void drawStain(IVertexBuilder decal, Matrix4f m, double radius, int seed,
                                  int alpha) {
        // Draws the stain as 20 wedges from the centre, each a quad with two corners at the
        // centre.
        int segments = 20;
        // Slightly above the ground; the swirl sits a bit higher at 0.020.
        double y = 0.015;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0 * i / segments;
            double a1 = Math.PI * 2.0 * (i + 1) / segments;
            // Per-vertex radius varies from 78% to 112% of the given radius.
            double r0 = radius * (0.78 + 0.34 * CelImpactKit.hash01(seed, i, 851));
            // The wrap with % segments makes the last wedge reuse the first vertex's radius, so
            // the outline closes without a seam.
            double r1 = radius * (0.78 + 0.34 * CelImpactKit.hash01(seed, (i + 1) % segments, 851));
            CelImpactKit.decalQuad(decal, m, 0, y, 0, Math.cos(a1) * r1, y, Math.sin(a1) * r1,
                    Math.cos(a0) * r0, y, Math.sin(a0) * r0, 0, y, 0, STAIN, alpha);
        }
    }

    /** Three-armed spiral decal that turns in quantized steps. */
    private static void drawSwirl(IVertexBuilder decal, Matrix4f m, double radius, float t, int seed,
                                  int alpha) {
        // The swirl turns 0.55 radians per quantized step of t.
        double turn = WaterBurstTimeline.step(t) * 0.55;
        double y = 0.020;
        // The three arms are 120° apart; each sweeps 2.4 radians in 7 quads.
        for (int arm = 0; arm < 3; arm++) {
            int pieces = 7;
            for (int k = 0; k < pieces; k++) {
                double s0 = (double) k / pieces;
                double s1 = (double) (k + 1) / pieces;
                double a0 = turn + arm * Math.PI * 2.0 / 3.0 + s0 * 2.4;
                double a1 = turn + arm * Math.PI * 2.0 / 3.0 + s1 * 2.4;
                // Arms run from 15% of the radius out to the full radius.
                double r0 = radius * (0.15 + 0.85 * s0);
                double r1 = radius * (0.15 + 0.85 * s1);
                // Half-width is 11% of the radius at the root and tapers to 40% of that at the
                // tip.
                double w0 = radius * 0.11 * (1.0 - 0.6 * s0);
                double w1 = radius * 0.11 * (1.0 - 0.6 * s1);
                CelImpactKit.decalQuad(decal, m,
                        Math.cos(a0) * (r0 - w0), y, Math.sin(a0) * (r0 - w0),
                        Math.cos(a0) * (r0 + w0), y, Math.sin(a0) * (r0 + w0),
                        Math.cos(a1) * (r1 + w1), y, Math.sin(a1) * (r1 + w1),
                        Math.cos(a1) * (r1 - w1), y, Math.sin(a1) * (r1 - w1), STAIN, alpha);
            }
        }
    }

    // ---------------------------------------------------------------- shapes

    /**
     * One tongue: a tapering column rising from a base point and leaning along its direction.
     * bx/bz is the base point; ox/oz the outward lean direction.
     */
    static CelImpactKit.Blob tongue(int lat, int lon, double bx, double bz, double ox, double oz,
                                    double length, double base, double lean, double sink,
                                    int seed) {
        // Builds lat + 1 rings of lon vertices. Ring 0 is the tip at length − sink and ring lat is
        // the base at −sink. The centre line bends outward by lean × length × s², and each ring is
        // framed by the curve tangent and two perpendiculars. ox/oz are treated as a unit
        // direction, and lat must be positive.
        int count = (lat + 1) * lon;
        float[] p = new float[count * 3];
        float[] dirs = new float[count * 3];
        // s falls from 1 at the tip ring to 0 at the base ring.
        for (int i = 0; i <= lat; i++) {
            // Dividing by lat means lat must not be 0.
            double s = 1.0 - (double) i / lat;
            double cx = bx + ox * lean * length * s * s;
            double cy = -sink + length * s;
            double cz = bz + oz * lean * length * s * s;
            // Local frame around the lean direction.
            double[] tangent = CelImpactKit.norm(ox * 2.0 * lean * length * s, length,
                    oz * 2.0 * lean * length * s);
            // side is the tangent crossed with the horizontal lean direction; front = side ×
            // tangent gives the second axis of the ring.
            double[] side = CelImpactKit.norm(tangent[1] * oz,
                    tangent[2] * ox - tangent[0] * oz, -tangent[1] * ox);
            double[] front = {side[1] * tangent[2] - side[2] * tangent[1],
                    side[2] * tangent[0] - side[0] * tangent[2],
                    side[0] * tangent[1] - side[1] * tangent[0]};
            // The tip keeps ~4% of the base radius so it never collapses to a line.
            double radius = base * Math.pow(Math.max(0.0, 1.0 - s), 0.8) + base * 0.04;
            // Each vertex stores its radial direction in dirs, which CelImpactKit.normals uses
            // with the positions.
            for (int j = 0; j < lon; j++) {
                double theta = Math.PI * 2.0 * j / lon;
                // Per-vertex wobble keeps the radius within ±8% of its value.
                double wobble = 1.0 + 0.16 * (CelImpactKit.hash01(seed, j + i * 13, 861) - 0.5);
                double dx = side[0] * Math.cos(theta) + front[0] * Math.sin(theta);
                double dy = side[1] * Math.cos(theta) + front[1] * Math.sin(theta);
                double dz = side[2] * Math.cos(theta) + front[2] * Math.sin(theta);
                // Vertices are laid out ring by ring, three floats each, the layout every draw
                // routine indexes.
                int k = (i * lon + j) * 3;
                p[k] = (float) (cx + dx * radius * wobble);
                p[k + 1] = (float) (cy + dy * radius * wobble);
                p[k + 2] = (float) (cz + dz * radius * wobble);
                dirs[k] = (float) dx;
                dirs[k + 1] = (float) dy;
                dirs[k + 2] = (float) dz;
            }
        }
        // The resulting Blob has the same lat × lon grid that drawWater and drawInside walk.
        return new CelImpactKit.Blob(lat, lon, p, CelImpactKit.normals(p, dirs, lat, lon, false));
    }

    /** The crown wall: a cylindrical shell with a jagged, flaring top. */
    static CelImpactKit.Blob crownWall(int lat, int spikes, double r0, double height, double flare,
                                       double sink, int seed) {
        // Example: 8 spikes give 32 columns.
        int lon = spikes * 4; // peak, descent, trough, rise
        int count = (lat + 1) * lon;
        float[] p = new float[count * 3];
        float[] dirs = new float[count * 3];
        // rim holds each column's height factor. For hash values from 0 to 1, peaks reach 0.92 to
        // 1.22 of the height, troughs 0.50 to 0.60, and the slopes 0.66 to 0.74.
        double[] rim = new double[lon];
        for (int j = 0; j < lon; j++) {
            int k = j % 4;
            int spike = j / 4;
            rim[j] = k == 0 ? 0.92 + 0.30 * CelImpactKit.hash01(seed, spike, 891) // peak
                    : k == 2 ? 0.50 + 0.10 * CelImpactKit.hash01(seed, spike, 892) // trough
                    : 0.66 + 0.08 * CelImpactKit.hash01(seed, j, 893);
        }
        // v is 1 on the top ring and 0 on the bottom ring, which sits at −sink.
        for (int i = 0; i <= lat; i++) {
            double v = 1.0 - (double) i / lat; // 1 = top
            for (int j = 0; j < lon; j++) {
                // Columns are jittered by up to 0.3 of their angular slot.
                double theta = Math.PI * 2.0 * (j + 0.3 * CelImpactKit.hash01(seed, j, 894)) / lon;
                double y = height * rim[j] * v - sink;
                // The radius flares toward the top. Example: flare 0.4, v 1, rim 1.0 gives 1.46 ×
                // r0; the bottom ring stays at r0.
                double r = r0 * (1.0 + flare * Math.pow(v, 1.6) * (0.85 + 0.3 * rim[j]));
                int k = (i * lon + j) * 3;
                p[k] = (float) (Math.cos(theta) * r);
                p[k + 1] = (float) y;
                p[k + 2] = (float) (Math.sin(theta) * r);
                // Directions are horizontal and radial, since the wall is a vertical shell.
                dirs[k] = (float) Math.cos(theta);
                dirs[k + 1] = 0;
                dirs[k + 2] = (float) Math.sin(theta);
            }
        }
        return new CelImpactKit.Blob(lat, lon, p, CelImpactKit.normals(p, dirs, lat, lon, false));
    }

    /** Draws the inner side of a closed blob: reversed winding and inverted lighting. */
    static void drawInside(CelImpactKit.Ctx c, CelImpactKit.Blob blob, int row, float bias) {
        // Draws the inner face: shading uses the inverted half-Lambert term 0.5 − 0.5·N·L, and
        // each quad is emitted as a, d, f, e, the reverse of drawWater's a, e, f, d.
        int lat = blob.lat;
        int lon = blob.lon;
        int count = (lat + 1) * lon;
        float[] p = blob.p;
        float[] n = blob.n;
        // The scratch array belongs to the context and is overwritten by every draw call, so its
        // values are valid only within this call.
        float[] u = c.scratch(count);
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            // The light direction (−0.24, 0.92, 0.31) matches drawWater, so the inside is
            // brightest where the outside is darkest.
            double light = 0.5 - 0.5 * (n[k] * -0.24 + n[k + 1] * 0.92 + n[k + 2] * 0.31);
            double s = 0.2 + 0.55 * light + bias;
            // Clamping to 0.004..0.996 keeps the U coordinate off the ramp's edges.
            u[v] = (float) (s <= 0.004 ? 0.004 : (s >= 0.996 ? 0.996 : s));
        }
        float vRow = CelImpactKit.rowV(row);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int e = i * lon + (j + 1) % lon;
                int f = (i + 1) * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j;
                // Vertex colour stays white; all shading comes from the ramp coordinate.
                CelImpactKit.blobVertex(c, p, a, 255, 255, 255, u[a], vRow);
                CelImpactKit.blobVertex(c, p, d, 255, 255, 255, u[d], vRow);
                CelImpactKit.blobVertex(c, p, f, 255, 255, 255, u[f], vRow);
                CelImpactKit.blobVertex(c, p, e, 255, 255, 255, u[e], vRow);
            }
        }
    }

    /** Draw a closed blob: the shaded shell, then an inflated outline hull unless flat. */
    static void drawWater(CelImpactKit.Ctx c, CelImpactKit.Blob blob, int row, float bias,
                          float outlineScale, int outlineRgb) {
        // Shades each vertex from half-Lambert light, a view-facing term and a specular glint,
        // writes it to the ramp U, draws the shell, then unless flat draws an outline hull pushed
        // out along the normals by outline × outlineScale.
        int lat = blob.lat;
        int lon = blob.lon;
        int count = (lat + 1) * lon;
        float[] p = blob.p;
        float[] n = blob.n;
        // Filled fully before the quads read it, which keeps the shared scratch array consistent.
        float[] u = c.scratch(count);
        for (int v = 0; v < count; v++) {
            int k = v * 3;
            // The view vector runs from the vertex to the camera in local space, which is why
            // render rotates the camera into the burst frame.
            double vx = c.camX - p[k];
            double vy = c.camY - p[k + 1];
            double vz = c.camZ - p[k + 2];
            // The floor of 1e-4 avoids dividing by zero when the camera sits on a vertex.
            double inverse = 1.0 / Math.max(1.0e-4,
                    Math.sqrt(vx * vx + vy * vy + vz * vz));
            vx *= inverse;
            vy *= inverse;
            vz *= inverse;
            // Facing is clamped at 0, so surfaces seen edge-on or from behind get no extra
            // brightness.
            double facing = Math.max(0.0, n[k] * vx + n[k + 1] * vy + n[k + 2] * vz);
            // Half-Lambert lighting maps N·L from −1..1 to 0..1, so the unlit side is not black.
            double light = 0.5 + 0.5 * (n[k] * -0.24 + n[k + 1] * 0.92 + n[k + 2] * 0.31);
            // Tight specular highlight from the half-vector between light and view.
            double hx = -0.24 + vx;
            // H = L + V, unnormalised here; the dot product below is divided by its length.
            double hy = 0.92 + vy;
            double hz = 0.31 + vz;
            double hl = Math.max(1.0e-6, Math.sqrt(hx * hx + hy * hy + hz * hz));
            // The exponent of 10 keeps the highlight small.
            double glint = Math.pow(Math.max(0.0, (n[k] * hx + n[k + 1] * hy + n[k + 2] * hz) / hl),
                    10.0);
            // Example: a normal pointing up, seen from straight above, gives light 0.96, facing 1
            // and glint about 0.82. s is about 1.17 plus bias, which clamps to 0.996.
            double s = 0.56 * light + 0.22 * facing + 0.08 + 0.40 * glint + bias;
            u[v] = (float) (s <= 0.004 ? 0.004 : (s >= 0.996 ? 0.996 : s));
        }
        float vRow = CelImpactKit.rowV(row);
        // The flat row is tinted with the outline colour; other rows draw white.
        int flat = row == ROW_FLAT ? outlineRgb : 0xFFFFFF;
        // Here r, g and bl are 255 unless the row is flat.
        int r = flat >> 16 & 255;
        int g = flat >> 8 & 255;
        int bl = flat & 255;
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int e = i * lon + (j + 1) % lon;
                int f = (i + 1) * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j;
                CelImpactKit.blobVertex(c, p, a, r, g, bl, u[a], vRow);
                CelImpactKit.blobVertex(c, p, e, r, g, bl, u[e], vRow);
                CelImpactKit.blobVertex(c, p, f, r, g, bl, u[f], vRow);
                CelImpactKit.blobVertex(c, p, d, r, g, bl, u[d], vRow);
            }
        }
        // A scale of 0 or less, or the flat row, skips the hull; the flash relies on this.
        if (outlineScale <= 0.0F || row == ROW_FLAT) {
            return;
        }
        // c.outline comes from the camera distance, so outlines thin out with distance.
        float thickness = c.outline * outlineScale;
        int or = outlineRgb >> 16 & 255;
        int og = outlineRgb >> 8 & 255;
        int ob = outlineRgb & 255;
        float white = CelImpactKit.rowV(ROW_FLAT);
        // Hull quads are wound a, d, f, e, opposite to the shell, and use the flat row's V with
        // the outline colour.
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int a = i * lon + j;
                int e = i * lon + (j + 1) % lon;
                int f = (i + 1) * lon + (j + 1) % lon;
                int d = (i + 1) * lon + j;
                CelImpactKit.hullVertex(c, p, n, a, thickness, or, og, ob, white);
                CelImpactKit.hullVertex(c, p, n, d, thickness, or, og, ob, white);
                CelImpactKit.hullVertex(c, p, n, f, thickness, or, og, ob, white);
                CelImpactKit.hullVertex(c, p, n, e, thickness, or, og, ob, white);
            }
        }
    }

    // ------------------------------------------------------------------ burst

    private static final class Burst {
        /**
         * The final fields are fixed at spawn; the fields after them hold geometry cached by
         * rebuild.
         */
        final ClientWorld world;
        final WaterBurstTimeline.Profile profile;
        final Vector3d origin;
        final Vector3d axis;
        final double size;
        final int delay;
        final int seed;
        final boolean grounded;
        /**
         * Game time at spawn; the tick and render code compare elapsed time against delay +
         * profile.end.
         */
        final long start;

        /** Cached geometry, rebuilt only when the quantized step or the tier changes. */
        int cachedStep = Integer.MIN_VALUE;
        /**
         * These starting values never match a real step and tier, so the first rebuild always
         * builds.
         */
        int cachedTier = -1;

        /**
         * Null when the crown is hidden or too short.
         */
        CelImpactKit.Blob wall;
        final List<CelImpactKit.Blob> jets = new ArrayList<>();
        final List<CelImpactKit.Blob> beads = new ArrayList<>();
        /**
         * Horizontal and vertical extent of the wall and jets, used by render's inside test; both
         * are 0 when nothing was built.
         */
        double crownReach;
        double crownTop;
        /**
         * Each mist puff keeps its centre and radius beside its blob, so render can cull per puff.
         */
        final List<CelImpactKit.Lobe> mist = new ArrayList<>();
        CelImpactKit.Blob skirt;

        /**
         * The profile is resolved from its id once; spawn has already checked that the id is
         * valid.
         */
        Burst(ClientWorld world, int profile, Vector3d origin, Vector3d axis, double size,
              int delay, int seed, boolean grounded, long start) {
            this.world = world;
            // Stores the resolved profile rather than the id.
            this.profile = WaterBurstTimeline.of(profile);
            this.origin = origin;
            this.axis = axis;
            this.size = size;
            this.delay = delay;
            this.seed = seed;
            this.grounded = grounded;
            this.start = start;
        }

        /**
         * Rebuilds cached geometry for a quantized step and tier. local is not used; all shapes
         * come from the step's own time.
         */
        void rebuild(int tier, int step, float local) {
            // Between step changes every frame reuses the same blobs, which keeps motion stepped.
            if (step == cachedStep && tier == cachedTier) {
                return;
            }
            cachedStep = step;
            cachedTier = tier;
            // Everything is reset first, so shapes a step no longer needs do not linger.
            wall = null;
            jets.clear();
            beads.clear();
            mist.clear();
            skirt = null;
            crownReach = 0.0;
            crownTop = 0.0;

            WaterBurstTimeline.Profile p = profile;
            // Build from the quantized step's own time, not local time.
            float stepped = step * 2.0F;
            // grow raises the crown and fall collapses it.
            if (WaterBurstTimeline.crownVisible(p, stepped)) {
                float grow = WaterBurstTimeline.crownGrowth(stepped);
                float fall = WaterBurstTimeline.crownFall(p, stepped);
                // At fall 1 the height drops to 20%, the ring widens 30% and the flare grows 60%.
                // Example: wallHeight 1.2, size 4, grow 1, fall 0.5 gives height 2.88 and sink
                // 0.288.
                double height = p.wallHeight * size * grow * (1.0 - 0.80 * fall);
                double ring = p.wallRing * size * (1.0 + 0.30 * fall);
                double flare = p.wallFlare * (1.0 + 0.6 * fall);
                // At fall=1 the wall sinks by 12% of its authored height.
                double sink = p.wallHeight * size * 0.12 * fall;
                // Walls under 0.05 tall are skipped and leave crownReach and crownTop at 0.
                if (height > 0.05) {
                    // Tier 0 uses 4 rows, the others 3; tier 2 drops 2 spikes but keeps at least
                    // 5.
                    wall = WaterBurstClientEffects.crownWall(tier == 0 ? 4 : 3,
                            tier == 2 ? Math.max(5, p.spikes - 2) : p.spikes,
                            ring, height, flare, sink, seed);
                    // The extents are padded beyond the wall (1.2 × flare on the radius, 25% on
                    // the height) and enlarged below by the jets.
                    crownReach = ring * (1.0 + flare * 1.2);
                    crownTop = height * 1.25;
                }

                // Jets use a finer grid only at tier 0.
                int lat = tier == 0 ? 6 : 4;
                int lon = tier == 0 ? 7 : 5;
                // Tier 2 halves the jet count but keeps at least 2.
                int count = tier == 2 ? Math.max(2, p.jets / 2) : p.jets;
                int[] beadRes = CelImpactKit.LOBE_RES[2];
                for (int i = 0; i < count; i++) {
                    // Jets spread evenly around the ring with a jittered angle.
                    double angle = Math.PI * 2.0
                            * (i + 0.5 * CelImpactKit.hash01(seed, i, 871)) / count;
                    // ox/oz form a unit outward direction, as tongue expects.
                    double ox = Math.cos(angle);
                    double oz = Math.sin(angle);
                    // Odd-indexed jets are 20% shorter, so neighbouring jets alternate in height.
                    double tall = (0.70 + 0.30 * CelImpactKit.hash01(seed, i, 872)) * (i % 2 == 1 ? 0.8 : 1.0);
                    // Length falls to 10% at fall 1; a jet under 0.05 is skipped and adds no bead.
                    double length = p.jetHeight * size * tall * grow * (1.0 - 0.9 * fall);
                    if (length < 0.05) {
                        continue;
                    }
                    // Base width shrinks by up to 40% as the crown falls.
                    double base = p.jetBase * size
                            * (0.8 + 0.4 * CelImpactKit.hash01(seed, i, 873)) * (1.0 - 0.4 * fall);
                    // Jets stand at 0.90 to 1.15 times the ring radius.
                    double at = ring * (0.90 + 0.25 * CelImpactKit.hash01(seed, i, 874));
                    // Lean doubles at fall 1, so jets tip outward as they collapse.
                    double lean = p.lean * (0.75 + 0.5 * CelImpactKit.hash01(seed, i, 875))
                            * (1.0 + fall);
                    // seed + i gives each jet its own wobble pattern.
                    jets.add(WaterBurstClientEffects.tongue(lat, lon, ox * at, oz * at, ox, oz,
                            length, base, lean, sink, seed + i));
                    // The jet tip's reach and height widen the inside test when they exceed the
                    // wall's.
                    crownReach = Math.max(crownReach, at + lean * length);
                    crownTop = Math.max(crownTop, length);
                    // A spherical bead crowns each jet until the crown starts to fall.
                    if (fall <= 0.0F) {
                        // The bead sits past the jet tip by 1.6 × base along the lean line, with a
                        // radius of 55% of base.
                        double lift = base * 1.6;
                        double tipX = ox * at + ox * lean * (length + lift);
                        double tipZ = oz * at + oz * lean * (length + lift);
                        beads.add(CelImpactKit.buildBlob(beadRes[0], beadRes[1], tipX,
                                length + lift - sink, tipZ, base * 0.55, 1.15, -1.0E9));
                    }
                }
            }

            // Mist puffs sit at fixed radial offsets and rise with the step.
            if (p.mist > 0) {
                // Mist uses the current tier's resolution directly.
                int[] res = CelImpactKit.LOBE_RES[tier];
                for (int i = 0; i < p.mist; i++) {
                    // The per-puff scale from the timeline; puffs at 0.02 or below are skipped.
                    float scale = WaterBurstTimeline.mistScale(p, stepped, i);
                    if (scale <= 0.02F) {
                        continue;
                    }
                    double angle = Math.PI * 2.0
                            * (i + 0.5 * CelImpactKit.hash01(seed, i, 881)) / p.mist;
                    // Puffs sit at 50% to 75% of size from the centre.
                    double reach = size * (0.50 + 0.25 * CelImpactKit.hash01(seed, i, 882));
                    double radius = size * (0.15 + 0.08 * CelImpactKit.hash01(seed, i, 883)) * scale;
                    CelImpactKit.Lobe lobe = new CelImpactKit.Lobe();
                    lobe.cx = Math.cos(angle) * reach;
                    lobe.cz = Math.sin(angle) * reach;
                    // The rise stops after 6 steps. Example: size 4 at step 10 lifts a puff 0.72
                    // above half its radius.
                    lobe.cy = radius * 0.5 + size * 0.03 * Math.min(6, step);
                    lobe.radius = radius;
                    lobe.blob = CelImpactKit.buildBlob(res[0], res[1], lobe.cx, lobe.cy, lobe.cz,
                            radius, 0.78, 0.01);
                    mist.add(lobe);
                }
            }

            // The skirt only exists for grounded bursts.
            float skirt = grounded ? WaterBurstTimeline.skirtScale(p, stepped) : 0.0F;
            if (skirt > 0.0F) {
                int[] res = CelImpactKit.SKIRT_RES[tier];
                // The band radius grows from 0.38 to 0.88 of size as the skirt scale goes from 0
                // to 1; thickness and wave amplitude grow with it, and the wave phase advances
                // each step.
                this.skirt = CelImpactKit.buildBand(res[0], res[1], 0, 0,
                        (0.38 + 0.50 * skirt) * size, 0.16 * skirt * size, 0.13 * skirt * size,
                        13, seed * 0.29 + step * 0.6, 0.01);
            }
        }
    }
}
