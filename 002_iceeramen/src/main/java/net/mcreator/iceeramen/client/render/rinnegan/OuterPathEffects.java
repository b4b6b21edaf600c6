/*
 * Spawns client-side smoke particles and keeps short-lived pressure-wave and flying-block records
 * for the statue and chain jutsu. Entity-side callers trigger them: dragonChains, chains, slam and
 * gedoTick emit particles, and roar draws spheres straight into the caller's matrix stack. Every
 * particle goes through permit, which shares one per-game-tick counter tracked by budgetWorld,
 * budgetTick and emitted. Slam and sweep effects append Wave and Debris entries to static lists.
 * The client tick handler prunes those lists, the world-unload handler drops a closing world's
 * entries, and the render-world-last handler draws whatever is left.
 */
package net.mcreator.iceeramen.client.render.rinnegan;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.entity.renderer.RinneganJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.DemonStatueChainsEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoDragonChainState;
import net.mcreator.iceeramen.systems.jutsu.GedoDragonChainsEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoMazoEntity;
import net.mcreator.iceeramen.systems.jutsu.GedoPose;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.OuterPathRules;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side visual effects for the Outer Path jutsu: chakra chain smoke,
 * slam and roar pressure waves, and flying block debris.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class OuterPathEffects {
    /**
     * WAVE_LIFETIME is in ticks and is shared by tick pruning, render skipping and the growth
     * curve in wave. MAX_WAVES and MAX_DEBRIS cap their lists by evicting index 0, and
     * MAX_PARTICLES_PER_TICK caps the accepted count in permit.
     */
    private static final int WAVE_LIFETIME = 12, MAX_WAVES = 32, MAX_PARTICLES_PER_TICK = 640, MAX_DEBRIS = 384;
    private static final float CHAIN_PARTICLE_SIZE = 0.242F;
    /**
     * New entries are always appended and eviction removes index 0, so both lists stay ordered
     * oldest first.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Debris> DEBRIS = new ArrayList<>();
    /**
     * Holds each statue's sweep box from the previous tick so gedoTick can trail particles between
     * consecutive boxes. Weak keys keep this map from holding entities alive.
     */
    private static final Map<GedoMazoEntity, AxisAlignedBB> LAST_SWEEP = new WeakHashMap<>();
    private static final Random RANDOM = new Random();
    /**
     * The world and game time that the emitted count refers to. permit resets the count whenever
     * either one changes.
     */
    private static ClientWorld budgetWorld;
    private static long budgetTick;
    private static int emitted;

    private OuterPathEffects() {
    }

    /**
     * Emits smoke around the statue's jaw and along the curve of every
     * chain head that is not retracted.
     */
    public static void dragonChains(GedoDragonChainsEntity cast) {
        Minecraft mc = Minecraft.func_71410_x();
        GedoMazoEntity gedo = cast.gedo();
        GedoDragonChainState.Frame frame = cast.frame();
        // Bails out unless the cast is in the client's current world, a player exists, the statue
        // and frame are present, and the player is within 96 blocks (a squared-distance compare).
        if (mc.field_71441_e != cast.field_70170_p || mc.field_71439_g == null || gedo == null || frame == null
                || cast.func_70068_e(mc.field_71439_g) > 96.0 * 96.0) return;
        Vector3d jaw = gedo.boneOrigin("jaw", 0.0F);
        // A negative endingAt means the cast is not ending, so fade stays at 1. Otherwise it falls
        // linearly over 20 ticks: at age endingAt+5 it is 0.75, giving (int)(64*0.75)=48 jaw
        // puffs, and it reaches 0 after 20 ticks.
        float fade = frame.endingAt < 0 ? 1.0F
                : MathHelper.func_76131_a(1.0F - (frame.age - frame.endingAt) / 20.0F, 0.0F, 1.0F);
        // Dense cloud of overlapping puffs around the jaw.
        for (int i = 0, max = (int) (64.0F * fade); i < max; i++) {
            // Spreads puffs through a 3.5-block cube around the jaw (±1.75 per axis). Colours
            // alternate purple and white by index parity, with scale 4–7 and a 12-tick lifetime
            // cap.
            chargePuff(jaw.func_178787_e(jitter(3.5)), jitter(0.12), 4.0F + RANDOM.nextFloat() * 3.0F, 12,
                    (i & 1) == 0 ? ChakraChargeSmokeParticle.purpleParticle : ChakraChargeSmokeParticle.whiteParticle);
        }
        // Reads exactly nine heads, so frame.heads must hold at least nine entries.
        for (int i = 0; i < 9; i++) {
            if (frame.heads[i].phase == GedoDragonChainState.Phase.RETRACTED) continue;
            Vector3d end = cast.headPosition(i, 0.0F);
            // One puff per block of straight-line jaw-to-head distance, capped at 24: 10.2 blocks
            // gives 11. If the head sits on the jaw, count is 0, the loop is skipped and no
            // division happens.
            int count = Math.min(24, (int) Math.ceil(jaw.func_72438_d(end)));
            for (int p = 0; p < count; p++) {
                // The parameter (p + random)/count puts each puff in its own slice of the curve.
                // With count 4 and p 2, t falls in [0.5, 0.75). The added 0.035 gives a slow
                // upward drift.
                chargePuff(
                        GedoDragonChainState.curve(jaw, end, i, (p + RANDOM.nextDouble()) / count)
                                .func_178787_e(jitter(1.4)),
                        jitter(0.02).func_72441_c(0.0, 0.035, 0.0), 0.9F, 9,
                        ChakraChargeSmokeParticle.purpleParticle);
            }
        }
    }

    /**
     * Same setup and reset as puff, but the caller picks the particle type and no tint is applied.
     */
    private static void chargePuff(Vector3d point, Vector3d motion, float scale, int life,
            BasicParticleType type) {
        if (!permit(point, RANDOM)) return;
        // These setters configure the next particle spawned. The finally block restores the
        // defaults so a throw from the spawn call cannot leak scale, motion or lifetime into
        // later, unrelated spawns.
        ChakraChargeSmokeParticle.setNextScale(scale);
        ChakraChargeSmokeParticle.setNextMotion(motion);
        ChakraChargeSmokeParticle.setNextLifetimeCap(life);
        try {
            Minecraft.func_71410_x().field_71452_i.func_199280_a(type, point.field_72450_a, point.field_72448_b,
                    point.field_72449_c, 0.0, 0.0, 0.0);
        } finally {
            ChakraChargeSmokeParticle.setNextScale(1.0F);
            ChakraChargeSmokeParticle.setNextMotion(null);
            ChakraChargeSmokeParticle.setNextLifetimeCap(null);
        }
    }

    /**
     * Draws one smoke strand from the owner's chain start to each render target. It only runs
     * while the cast is younger than 75 ticks.
     */
    public static void chains(DemonStatueChainsEntity cast) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != cast.field_70170_p || mc.field_71439_g == null || cast.age() >= 75) return;
        Entity owner = cast.ownerEntity();
        if (!(owner instanceof LivingEntity)) return;
        Vector3d start = UzumakiJutsuEntities.getChainsStart((LivingEntity) owner, 1.0F);
        List<Entity> targets = cast.renderTargets();
        // Rotating the starting target by the entity's tick count means that when permit's budget
        // runs out partway through, a different strand loses out each tick. The max(1, …) keeps
        // floorMod from dividing by zero on an empty list.
        int first = Math.floorMod(cast.field_70173_aa, Math.max(1, targets.size()));
        for (int strand = 0; strand < targets.size(); strand++) {
            Entity target = targets.get((first + strand) % targets.size());
            // end is the target's mid-height, its position plus half its height.
            Vector3d end = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0),
                    delta = end.func_178788_d(start);
            // About 10.5 puffs per block, clamped to 18–90: 3 blocks gives ceil(31.5)=32, 1 block
            // gives 18, and 10 blocks gives 90.
            int count = MathHelper.func_76125_a((int) Math.ceil(delta.func_72433_c() * 10.5), 18, 90);
            for (int i = 0; i < count; i++) {
                double t = (i + RANDOM.nextDouble()) / count;
                // Subtracting sin(πt)*0.30 makes the strand sag. The drop is zero at both ends and
                // 0.30 at the midpoint, before jitter is added.
                Vector3d point = start.func_178787_e(delta.func_186678_a(t))
                        .func_72441_c(0.0, -Math.sin(Math.PI * t) * 0.30, 0.0).func_178787_e(jitter(0.22));
                puff(point, jitter(0.018).func_72441_c(0.0, 0.018, 0.0), CHAIN_PARTICLE_SIZE,
                        7 + RANDOM.nextInt(4), true, RANDOM);
            }
            // Six puffs ring the target at its mid-height, one per 60° sector at a random angle
            // inside it. The radius is 0.6 of the target's width, never below 0.38.
            for (int i = 0; i < 6; i++) {
                double angle = (i + RANDOM.nextDouble()) * Math.PI / 3.0,
                        radius = Math.max(0.38, target.func_213311_cf() * 0.6);
                puff(end.func_72441_c(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius)
                                .func_178787_e(jitter(0.16)),
                        jitter(0.02), CHAIN_PARTICLE_SIZE, 7, true, RANDOM);
            }
        }
    }

    /**
     * Queues a pressure wave sized by OuterPathRules (variant 0 selects one of its two radii),
     * emits 160 radial smoke puffs, then throws ground debris. It uses the caller's Random
     * throughout.
     */
    public static void slam(ClientWorld world, Vector3d center, float radius, int variant, Random random) {
        if (world == null || Minecraft.func_71410_x().field_71441_e != world) return;
        // Evicting the oldest wave keeps the list at MAX_WAVES or fewer.
        if (WAVES.size() >= MAX_WAVES) WAVES.remove(0);
        WAVES.add(new Wave(world, center, OuterPathRules.slamWaveRadius(variant == 0)));
        // Each of the 160 puffs takes its own angular slice. It starts within 1.5 blocks of the
        // centre and moves outward at 0.8–1.8 with a small upward lift.
        for (int i = 0; i < 160; i++) {
            double angle = (i + random.nextDouble()) * Math.PI * 2.0 / 160.0;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
            double speed = 0.8 + random.nextDouble();
            puff(center.func_178787_e(radial.func_186678_a(random.nextDouble() * 1.5)).func_72441_c(0.0, 0.15, 0.0),
                    radial.func_186678_a(speed).func_72441_c(0.0, 0.04 + random.nextDouble() * 0.2, 0.0),
                    0.6F + random.nextFloat() * 0.7F, 24 + random.nextInt(9), true, random);
        }
        debris(world, center, random);
    }

    /**
     * Per-tick statue effects: ground dust while emerging, then purple trails and flying blocks
     * while sweeping.
     */
    public static void gedoTick(GedoMazoEntity body) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e != body.field_70170_p || mc.field_71439_g == null
                || body.func_70068_e(mc.field_71439_g) > 96.0 * 96.0) {
            // Forgetting the box here means a later sweep never trails from a stale position.
            LAST_SWEEP.remove(body);
            return;
        }
        int age = body.actionAge();
        // On even ticks during the first 40 ticks of "emerge", throws 32 block-dust particles at
        // random points across the posed footprint, at the statue's feet height.
        if (body.action().equals("emerge") && age <= 40 && (age % 2) == 0) {
            AxisAlignedBB footprint = body.transform(GedoPose.BOUNDS);
            for (int i = 0; i < 32; i++) {
                Vector3d point = new Vector3d(
                        MathHelper.func_219803_d(RANDOM.nextDouble(), footprint.field_72340_a, footprint.field_72336_d),
                        body.func_226278_cu_(),
                        MathHelper.func_219803_d(RANDOM.nextDouble(), footprint.field_72339_c, footprint.field_72334_f));
                groundParticles(mc.field_71441_e, point, new Vector3d(0.0, 0.12 + RANDOM.nextDouble() * 0.2, 0.0),
                        false);
            }
        }
        // Leaving "sweep" clears the stored box so the next sweep starts without a trail from the
        // old one.
        if (!body.action().equals("sweep")) {
            LAST_SWEEP.remove(body);
            return;
        }
        AxisAlignedBB box = body.sweepBox();
        // put stores this tick's box and returns the previous one. It runs before the age window
        // check so the first in-window tick already has a predecessor.
        AxisAlignedBB before = LAST_SWEEP.put(body, box);
        if (age < 22 || age > 34) return;
        // With no predecessor, previous equals current and travel is zero, so the clamp below
        // yields 12 puffs clustered on the current centre.
        Vector3d current = box.func_189972_c(),
                previous = before == null ? current : before.func_189972_c(),
                travel = current.func_178788_d(previous);
        // Ten puffs per block travelled, clamped to 12–48: a 2.5-block move gives 25.
        int count = MathHelper.func_76125_a((int) Math.ceil(travel.func_72433_c() * 10.0), 12, 48);
        for (int i = 0; i < count; i++) {
            Vector3d point = previous.func_178787_e(travel.func_186678_a((i + RANDOM.nextDouble()) / count));
            // Scatters each point across the box's full horizontal width and depth, so the trail
            // covers the whole swept area.
            point = point.func_72441_c((RANDOM.nextDouble() - 0.5) * box.func_216364_b(), 0.0,
                    (RANDOM.nextDouble() - 0.5) * box.func_216362_d());
            groundParticles(mc.field_71441_e, point, travel.func_186678_a(0.08).func_72441_c(0.0, 0.10, 0.0), true);
        }
        // Debris fires at ages 22, 25, 28, 31 and 34, five bursts in all: two fragments on quality
        // tier 0, one otherwise.
        if ((age - 22) % 3 == 0) {
            int fragments = JutsuVisualBudget.qualityTier() == 0 ? 2 : 1;
            for (int i = 0; i < fragments; i++) {
                sweepDebris(mc.field_71441_e, current.func_178787_e(jitter(2.0)), travel);
            }
        }
    }

    /**
     * Scans 14 positions, from one block above the point down to 12 below. It returns the first
     * one with a non-empty collision shape and no fluid, or null if it reaches an unloaded
     * position or finds nothing. The mutable cursor is copied before returning because it is
     * reused each step.
     */
    private static BlockPos ground(ClientWorld world, Vector3d point) {
        BlockPos.Mutable pos = new BlockPos.Mutable();
        for (int dy = 1; dy >= -12; dy--) {
            pos.func_189532_c(point.field_72450_a, point.field_72448_b + dy, point.field_72449_c);
            if (!world.func_175667_e(pos)) return null;
            BlockState state = world.func_180495_p(pos);
            if (!state.func_196952_d(world, pos).func_197766_b()
                    && state.func_204520_s().func_206888_e()) return pos.func_185334_h();
        }
        return null;
    }

    /**
     * Lifts the point to the top of the ground's collision shape plus 0.08, so a half-height shape
     * at y puts it at y+0.58. Purple smoke goes through puff, which calls permit itself. The
     * block-particle branch calls the world directly, so it checks permit here.
     */
    private static void groundParticles(ClientWorld world, Vector3d point, Vector3d motion,
            boolean purple) {
        BlockPos ground = ground(world, point);
        if (ground == null) return;
        BlockState state = world.func_180495_p(ground);
        double top = ground.func_177956_o() + state.func_196952_d(world, ground)
                .func_197758_c(Direction.Axis.Y);
        Vector3d surface = new Vector3d(point.field_72450_a, top + 0.08, point.field_72449_c);
        if (purple) puff(surface, motion, 0.7F, 18, true, RANDOM);
        else if (permit(surface, RANDOM)) world.func_195594_a(
                new BlockParticleData(ParticleTypes.field_197611_d, state), surface.field_72450_a,
                surface.field_72448_b, surface.field_72449_c,
                motion.field_72450_a, motion.field_72448_b, motion.field_72449_c);
    }

    /**
     * Copies only ground states with no tile entity that pass func_200015_d, then launches them
     * along the sweep's horizontal direction at 0.30–0.65 plus 0.40–0.65 upward. The fragment is
     * lit by the light at the block above the ground.
     */
    private static void sweepDebris(ClientWorld world, Vector3d point, Vector3d travel) {
        BlockPos ground = ground(world, point);
        if (ground == null) return;
        BlockState state = world.func_180495_p(ground);
        if (state.hasTileEntity() || !state.func_200015_d(world, ground)) return;
        double top = ground.func_177956_o() + state.func_196952_d(world, ground)
                .func_197758_c(Direction.Axis.Y);
        Vector3d surface = new Vector3d(point.field_72450_a, top + 0.1, point.field_72449_c);
        if (!permit(surface, RANDOM)) return;
        // Debris has its own cap; permit above only decides whether this fragment spawns at all.
        if (DEBRIS.size() >= MAX_DEBRIS) DEBRIS.remove(0);
        Vector3d motion = travel.func_216372_d(1, 0, 1).func_72432_b()
                .func_186678_a(0.30 + RANDOM.nextDouble() * 0.35)
                .func_72441_c(0.0, 0.40 + RANDOM.nextDouble() * 0.25, 0.0);
        DEBRIS.add(new Debris(world, surface, motion, state,
                WorldRenderer.func_228421_a_(world, ground.func_177984_a()), RANDOM));
    }

    /**
     * Samples 16 ground points at 22.5° steps with radii i % 4 (0 to 3 blocks). The distinct
     * eligible states form the palette, and if none qualify, nothing is thrown.
     */
    private static void debris(ClientWorld world, Vector3d center, Random random) {
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            double angle = i * Math.PI / 8.0;
            BlockPos ground = ground(world, center.func_72441_c(Math.cos(angle) * (i % 4),
                    0.0, Math.sin(angle) * (i % 4)));
            if (ground != null) {
                BlockState state = world.func_180495_p(ground);
                if (!state.hasTileEntity() && state.func_200015_d(world, ground)
                        && !palette.contains(state)) palette.add(state);
            }
        }
        if (palette.isEmpty()) return;
        // Quality tier 0 throws 64 fragments, tier 1 throws 40, and any other tier 20. None of
        // them pass through permit.
        int count = JutsuVisualBudget.qualityTier() == 0 ? 64
                : JutsuVisualBudget.qualityTier() == 1 ? 40 : 20;
        // One light value, sampled at the centre, is shared by every fragment in the burst.
        int light = WorldRenderer.func_228421_a_(world, new BlockPos(center));
        for (int i = 0; i < count; i++) {
            // Evicting on each add keeps the list at MAX_DEBRIS or fewer. A full list loses one
            // oldest entry per new fragment.
            if (DEBRIS.size() >= MAX_DEBRIS) DEBRIS.remove(0);
            double angle = (i + random.nextDouble()) * Math.PI * 2.0 / count,
                    speed = 0.35 + random.nextDouble() * 0.85;
            Vector3d radial = new Vector3d(Math.cos(angle), 0.0, Math.sin(angle));
            DEBRIS.add(new Debris(world, center.func_178787_e(radial.func_186678_a(random.nextDouble() * 2.0)),
                    radial.func_186678_a(speed).func_72441_c(0.0, 0.55 + random.nextDouble() * 0.8, 0.0),
                    palette.get(random.nextInt(palette.size())), light, random));
        }
    }

    /**
     * Draws expanding white pressure spheres from the statue's jaw while it roars.
     */
    public static void roar(GedoMazoEntity body, float partial, MatrixStack stack,
            IRenderTypeBuffer buffers) {
        // The roar spheres are drawn only while the visual age is in [20, 96).
        float age = body.roarVisualAge(partial);
        if (age < 20.0F || age >= 96.0F) return;
        float radius = GedoPose.ROAR_WAVE_RADIUS;
        Vector3d center = body.boneOrigin("jaw", partial),
                localCenter = center.func_178788_d(body.func_213303_ch());
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n()
                .func_216785_c().func_178788_d(center);
        stack.func_227860_a_();
        stack.func_227861_a_(localCenter.field_72450_a, localCenter.field_72448_b, localCenter.field_72449_c);
        int newest = OuterPathRules.latestRoarWaveTick(age);
        // Walks back from the newest wave tick in steps of 2 while the wave is younger than 12
        // ticks and started at 20 or later. If the newest is 30 at age 30.5, ticks 30 down to 20
        // draw six overlapping spheres aged 0.5 to 10.5.
        for (int tick = newest; tick >= 20 && age - tick < 12.0F; tick -= 2) {
            wave(stack, buffers, camera, radius, age - tick, 0.42F);
        }
        stack.func_227865_b_();
    }

    /**
     * Each axis is uniform in [-width/2, width/2).
     */
    private static Vector3d jitter(double width) {
        return new Vector3d((RANDOM.nextDouble() - 0.5) * width,
                (RANDOM.nextDouble() - 0.5) * width, (RANDOM.nextDouble() - 0.5) * width);
    }

    /**
     * Spawns purple or black smoke. Black puffs get a warm grey tint: shade 0.5 gives (0.5, 0.455,
     * 0.39).
     */
    private static void puff(Vector3d point, Vector3d motion, float scale, int life,
            boolean purple, Random random) {
        Minecraft mc = Minecraft.func_71410_x();
        if (!permit(point, random)) return;
        ChakraChargeSmokeParticle.setNextScale(scale);
        ChakraChargeSmokeParticle.setNextMotion(motion);
        ChakraChargeSmokeParticle.setNextLifetimeCap(life);
        try {
            Particle p = mc.field_71452_i.func_199280_a(purple
                            ? ChakraChargeSmokeParticle.purpleParticle : ChakraChargeSmokeParticle.blackParticle,
                    point.field_72450_a, point.field_72448_b, point.field_72449_c, 0.0, 0.0, 0.0);
            if (p != null && !purple) {
                float shade = 0.42F + random.nextFloat() * 0.20F;
                p.func_70538_b(shade, shade * 0.91F, shade * 0.78F);
            }
        } finally {
            ChakraChargeSmokeParticle.setNextScale(1.0F);
            ChakraChargeSmokeParticle.setNextMotion(null);
            ChakraChargeSmokeParticle.setNextLifetimeCap(null);
        }
    }

    /** Per-tick particle budget shared by all outer-path effects, further thinned by quality tier. */
    private static boolean permit(Vector3d point, Random random) {
        // Rejects points beyond 96 blocks of the player. The counter resets on a new world or game
        // time, making the budget per tick. The hard cap is checked before random thinning: tier 1
        // keeps 1 in 2, higher tiers 1 in 6. JutsuVisualBudget has the final say, and only
        // accepted particles increment emitted.
        Minecraft mc = Minecraft.func_71410_x();
        ClientWorld world = mc.field_71441_e;
        if (world == null || mc.field_71439_g == null
                || mc.field_71439_g.func_213303_ch().func_72436_e(point) > 96.0 * 96.0) return false;
        if (world != budgetWorld || budgetTick != world.func_82737_E()) {
            budgetWorld = world;
            budgetTick = world.func_82737_E();
            emitted = 0;
        }
        if (emitted >= MAX_PARTICLES_PER_TICK) return false;
        int quality = JutsuVisualBudget.qualityTier();
        if (quality > 0 && random.nextInt(quality == 1 ? 2 : 6) != 0) return false;
        if (!JutsuVisualBudget.tryConsumeFidelityCritical(world, point, random.nextInt())) return false;
        emitted++;
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Acting only in the END phase means pruning happens once per tick.
        if (e.phase != TickEvent.Phase.END) return;
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        // Removes waves from other worlds, waves that have reached their lifetime, and waves whose
        // start lies ahead of the current game time. With no world loaded, every entry fails the
        // world test and the lists empty. The time calls are short-circuited, so they are never
        // made on a null world.
        WAVES.removeIf(w -> w.world != world
                || world.func_82737_E() - w.start >= WAVE_LIFETIME
                || world.func_82737_E() < w.start);
        DEBRIS.removeIf(d -> d.world != world || world.func_82737_E() - d.start >= d.life);
        // Drops statues that have been removed or that belong to another world.
        LAST_SWEEP.keySet().removeIf(b -> b.field_70128_L || b.field_70170_p != world);
        if (world == null) budgetWorld = null;
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload e) {
        // Clears everything tied to the world being unloaded, including the budget's world
        // reference.
        WAVES.removeIf(w -> w.world == e.getWorld());
        DEBRIS.removeIf(d -> d.world == e.getWorld());
        LAST_SWEEP.keySet().removeIf(b -> b.field_70170_p == e.getWorld());
        if (budgetWorld == e.getWorld()) budgetWorld = null;
    }

    @SubscribeEvent
    public static void render(RenderWorldLastEvent e) {
        Minecraft mc = Minecraft.func_71410_x();
        // Nothing to draw without a world or without records.
        if (mc.field_71441_e == null || (WAVES.isEmpty() && DEBRIS.isEmpty())) return;
        MatrixStack stack = e.getMatrixStack();
        // Waves and debris share one buffer source, which is flushed once at the end only if
        // something was drawn.
        IRenderTypeBuffer.Impl buffers = mc.func_228019_au_().func_228487_b_();
        Vector3d camera = mc.field_71460_t.func_215316_n().func_216785_c();
        boolean rendered = false;
        for (Wave w : WAVES) {
            if (w.world != mc.field_71441_e || camera.func_72436_e(w.center) > 96.0 * 96.0) continue;
            // Partial ticks make the age fractional, so growth and motion stay smooth between
            // ticks.
            float age = mc.field_71441_e.func_82737_E() - w.start + e.getPartialTicks();
            if (age < 0.0F || age >= WAVE_LIFETIME) continue;
            stack.func_227860_a_();
            Vector3d d = w.center.func_178788_d(camera);
            stack.func_227861_a_(d.field_72450_a, d.field_72448_b, d.field_72449_c);
            wave(stack, buffers, camera.func_178788_d(w.center), w.radius, age, 0.70F);
            stack.func_227865_b_();
            rendered = true;
        }
        for (Debris d : DEBRIS) {
            if (d.world != mc.field_71441_e) continue;
            float age = mc.field_71441_e.func_82737_E() - d.start + e.getPartialTicks();
            // Position is computed in closed form with no collision: origin plus motion*age, minus
            // 0.03*age² for gravity. With 0.8 upward motion at age 10 the fragment is 8 − 3 = 5
            // blocks up.
            Vector3d point = d.origin.func_178787_e(d.motion.func_186678_a(age))
                    .func_72441_c(0.0, -0.03 * age * age, 0.0);
            if (age < 0.0F || age >= d.life || camera.func_72436_e(point) > 96.0 * 96.0) continue;
            // Size shrinks over the last 8 ticks of life: 4 ticks before the end it is half size.
            float size = d.size * Math.min(1.0F, (d.life - age) / 8.0F);
            stack.func_227860_a_();
            Vector3d offset = point.func_178788_d(camera);
            stack.func_227861_a_(offset.field_72450_a, offset.field_72448_b, offset.field_72449_c);
            // Spins about two axes at different rates, both growing with age.
            stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(d.spin * age));
            stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(d.spin * age * 0.7F));
            stack.func_227862_a_(size, size, size);
            // Shifting by -0.5 centres the unit block model on the pivot, so rotation and scaling
            // happen about the block's middle.
            stack.func_227861_a_(-0.5, -0.5, -0.5);
            mc.func_175602_ab().func_228791_a_(d.state, stack, buffers, d.light,
                    OverlayTexture.field_229196_a_);
            stack.func_227865_b_();
            rendered = true;
        }
        if (rendered) buffers.func_228461_a_();
    }

    private static void wave(MatrixStack stack, IRenderTypeBuffer buffers, Vector3d camera,
            float radius, float age, float alpha) {
        // t is age over WAVE_LIFETIME, clamped to [0, 1]. Shell radius 0.04 + 0.96(1 − (1−t)³)
        // gives 0.04 at t=0, 0.88 at t=0.5 and 1 at t=1. Alpha scales by (1−t)², so it is a
        // quarter at t=0.5.
        float t = MathHelper.func_76131_a(age / WAVE_LIFETIME, 0.0F, 1.0F), fade = 1.0F - t;
        // Shell grows fast at first, then eases out while the sphere fades.
        float shell = 0.04F + 0.96F * (1.0F - fade * fade * fade);
        RinneganJutsuEntityRenderer.renderWhitePressureSphere(stack, buffers, radius * shell, camera,
                alpha * fade * fade);
    }

    /**
     * One queued slam sphere. Its start is the world's game time at construction, which tick and
     * render compare against.
     */
    private static final class Wave {
        final ClientWorld world;
        final Vector3d center;
        final float radius;
        final long start;

        Wave(ClientWorld world, Vector3d center, float radius) {
            this.world = world;
            this.center = center;
            this.radius = radius;
            this.start = world.func_82737_E();
        }
    }

    /**
     * One thrown block. Its state and light are captured at spawn, and its position is derived
     * from origin and motion during render.
     */
    private static final class Debris {
        final ClientWorld world;
        final Vector3d origin, motion;
        final BlockState state;
        final int light;
        final int life;
        final long start;
        final float size, spin;

        Debris(ClientWorld world, Vector3d origin, Vector3d motion, BlockState state,
                int light, Random random) {
            this.world = world;
            this.origin = origin;
            this.motion = motion;
            this.state = state;
            this.light = light;
            this.start = world.func_82737_E();
            // Lifetime is 40–60 ticks, size is 0.25–0.85 of a block, and spin is an angle of up to
            // ±10 per tick.
            this.life = 40 + random.nextInt(21);
            this.size = 0.25F + random.nextFloat() * 0.60F;
            this.spin = (random.nextFloat() - 0.5F) * 20.0F;
        }
    }
}
