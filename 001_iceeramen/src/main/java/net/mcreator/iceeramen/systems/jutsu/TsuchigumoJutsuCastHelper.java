/*
 * Runs the server-side logic for two Tsuchigumo casts, each of which spends chakra, detonates
 * rings of eight explosions around the caster and sets a cooldown. Fury also marks the caster with
 * a timed slow status and queues a pulse sequence that fires wider rings every 30 ticks. The
 * player-tick handler turns that status into a movement-speed modifier, adding it while the status
 * is active and removing it afterwards. Death, logout, dimension change and respawn cloning clear
 * both the modifier and the status, so no slow carries over.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TsuchigumoJutsuCastHelper {
    public static final String FURY_REQUIREMENT_ID = "tsuchigumo_fury";
    public static final String CREATION_OF_HEAVEN_AND_EARTH_REQUIREMENT_ID = "tsuchigumo_creation_of_heaven_and_earth";

    public static final double FURY_CHAKRA_COST = 300.0D;
    public static final double CREATION_OF_HEAVEN_AND_EARTH_CHAKRA_COST = 50.0D;

    public static final int FURY_COOLDOWN_TICKS = 300;
    public static final int CREATION_OF_HEAVEN_AND_EARTH_COOLDOWN_TICKS = 150;

    public static final int FURY_SELF_SLOW_TICKS = 100;
    public static final double FURY_SELF_SLOW_SPEED_SCALE = -0.85D;
    public static final int FURY_PULSE_INTERVAL_TICKS = 30;

    public static final double CREATION_RING_RADIUS = 8.0D;
    public static final float CREATION_EXPLOSION_STRENGTH = 4.0F;

    public static final double FURY_RING_RADIUS_SMALL = 6.0D;
    public static final double FURY_RING_RADIUS_MEDIUM = 10.0D;
    public static final double FURY_RING_RADIUS_LARGE = 14.0D;

    public static final float FURY_EXPLOSION_SMALL = 2.0F;
    public static final float FURY_EXPLOSION_MEDIUM = 4.0F;
    public static final float FURY_EXPLOSION_LARGE = 6.0F;

    /**
     * Offsets are unit steps on x and z, and the diagonals use 1 on both axes. Scaled by the
     * radius, corner blasts land radius times the square root of two from the center, so the eight
     * points form a square rather than a circle.
     */
    private static final double[][] RING_DIRECTIONS = new double[][]{
            {1.0D, 0.0D},
            {1.0D, 1.0D},
            {-1.0D, 0.0D},
            {-1.0D, 1.0D},
            {0.0D, 1.0D},
            {0.0D, -1.0D},
            {-1.0D, -1.0D},
            {1.0D, -1.0D}
    };

    private static final UUID FURY_SLOW_MODIFIER_ID = UUID.fromString("5f0cbd4d-3f8f-41eb-bfb8-5f141df7e75d");

    private TsuchigumoJutsuCastHelper() {
    }

    public static boolean castCreationOfHeavenAndEarth(JutsuCastContext castContext) {
        JutsuCastContext context = JutsuCastContext.require(
                castContext,
                "Creation of Heaven and Earth cast",
                CREATION_OF_HEAVEN_AND_EARTH_REQUIREMENT_ID);
        ServerPlayerEntity player = context.getPlayer();
        // Chakra is checked before anything else, so a failed spend returns false with no
        // explosions, sound or cooldown.
        if (!context.spendChakra(CREATION_OF_HEAVEN_AND_EARTH_CHAKRA_COST)) {
            return false;
        }

        // The position is captured once, and every ring and later pulse is centered on this spot
        // even if the caster moves.
        Vector3d center = player.func_213303_ch();
        spawnExplosionRing((ServerWorld) player.field_70170_p, player, center, CREATION_RING_RADIUS, CREATION_EXPLOSION_STRENGTH);
        context.setCooldown(CREATION_OF_HEAVEN_AND_EARTH_COOLDOWN_TICKS);
        playCastSound(player.field_70170_p, player, 0.92F, 0.72F);
        return true;
    }

    public static boolean castFury(JutsuCastContext castContext) {
        JutsuCastContext context = JutsuCastContext.require(
                castContext,
                "Tsuchigumo Fury cast",
                FURY_REQUIREMENT_ID);
        ServerPlayerEntity player = context.getPlayer();
        if (!context.spendChakra(FURY_CHAKRA_COST)) {
            return false;
        }

        Vector3d center = player.func_213303_ch();
        // The status is started before the first ring, and the tick handler reads it to apply the
        // slow for 100 ticks.
        StatusController.activate(player, "tsuchigumo_fury_slow", FURY_SELF_SLOW_TICKS, 0, FURY_REQUIREMENT_ID);
        spawnExplosionRing((ServerWorld) player.field_70170_p, player, center, FURY_RING_RADIUS_SMALL, FURY_EXPLOSION_SMALL);
        // The sequence is tied to the caster's UUID rather than the entity, so each pulse is
        // handed whatever entity the scheduler resolves at run time.
        new FuryPulseSequence(center).start((ServerWorld) player.field_70170_p, player.func_110124_au());
        context.setCooldown(FURY_COOLDOWN_TICKS);
        playCastSound(player.field_70170_p, player, 1.0F, 0.48F);
        return true;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server side proceeds, so the modifier is changed once per tick
        // and never on the client.
        if (event.phase != TickEvent.Phase.END || event.player == null || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) {
            return;
        }

        if (StatusController.isActive(event.player, "tsuchigumo_fury_slow")) {
            applyFurySlow(event.player);
        } else {
            // Removing the modifier every tick while the status is inactive is what ends the slow
            // once its 100 ticks run out.
            clearFurySlow(event.player);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        clearFuryStatus(event.getEntityLiving());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        clearFuryStatus(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearFuryStatus(event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the old and the new player entity are cleared, so a respawned player does not
        // inherit the status or the modifier.
        clearFuryStatus(event.getOriginal());
        clearFuryStatus(event.getPlayer());
    }

    private static void spawnExplosionRing(ServerWorld world, Entity owner, Vector3d center, double radius, float strength) {
        validateExplosionCast(world, owner, center);
        spawnChargeParticles(world, center, radius);

        Vector3d[] explosionCenters = new Vector3d[RING_DIRECTIONS.length];
        for (int index = 0; index < RING_DIRECTIONS.length; index++) {
            double[] direction = RING_DIRECTIONS[index];
            // Each coordinate is cast to int, which truncates toward zero. With a center of
            // (100.7, 64.2, -20.3), radius 8 and direction (1, 1), the point becomes (108, 64,
            // -12).
            explosionCenters[index] = new Vector3d(
                    (int) (center.field_72450_a + direction[0] * radius),
                    (int) center.field_72448_b,
                    (int) (center.field_72449_c + direction[1] * radius));
        }

        JutsuRadialCombat.applyExplosionBatch(world, owner, explosionCenters, strength);
    }

    private static void spawnChargeParticles(ServerWorld world, Vector3d center, double radius) {
        // With a radius of 6 this gives 48, and any radius below 3 gives the floor of 24. The
        // count only feeds the random seed XOR below.
        int particleCount = Math.max(24, (int) (radius * 8.0D));
        JutsuVisualBurstNetwork.send(
                world,
                33,
                center.func_72441_c(0.0D, 0.25D, 0.0D),
                new Vector3d(0.0D, 1.0D, 0.0D),
                (float) Math.max(0.05D, Math.min(16.0D, radius)),
                15,
                world.field_73012_v.nextInt() ^ particleCount,
                96.0D);
    }

    private static void applyFurySlow(PlayerEntity player) {
        ModifiableAttributeInstance instance = player.func_110148_a(Attributes.field_233821_d_);
        // The check on the existing modifier ID keeps repeated ticks from stacking the modifier.
        if (instance == null || instance.func_111127_a(FURY_SLOW_MODIFIER_ID) != null) {
            return;
        }

        // MULTIPLY_TOTAL with -0.85 scales the final speed by 0.15, so a base of 0.1 becomes
        // 0.015.
        instance.func_233769_c_(new AttributeModifier(
                FURY_SLOW_MODIFIER_ID,
                "Tsuchigumo Fury slow",
                FURY_SELF_SLOW_SPEED_SCALE,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void clearFurySlow(PlayerEntity player) {
        ModifiableAttributeInstance instance = player == null ? null : player.func_110148_a(Attributes.field_233821_d_);
        if (instance != null) {
            instance.func_188479_b(FURY_SLOW_MODIFIER_ID);
        }
    }

    private static void clearFuryStatus(Entity entity) {
        if (entity == null) {
            return;
        }

        if (entity instanceof PlayerEntity) {
            clearFurySlow((PlayerEntity) entity);
        }

        StatusController.clear(entity, "tsuchigumo_fury_slow");
    }

    private static void validateExplosionCast(ServerWorld world, Entity owner, Vector3d center) {
        // Unlike the sound helper, a bad world, owner or center throws here instead of returning
        // quietly.
        if (world == null || world.field_72995_K || owner == null || center == null) {
            throw new IllegalArgumentException("Tsuchigumo explosion casts require a server world, owner, and center.");
        }
    }

    private static void playCastSound(World world, LivingEntity caster, float volume, float pitch) {
        if (world == null || caster == null) {
            return;
        }

        world.func_184148_a(null,
                caster.func_226277_ct_(),
                caster.func_226280_cw_(),
                caster.func_226281_cx_(),
                SoundEvents.field_187539_bB,
                SoundCategory.PLAYERS,
                volume,
                pitch);
    }

    /**
     * Stages run 30, 60 and 90 ticks after the cast: a medium ring, then a large ring, then both
     * together.
     */
    private static final class FuryPulseSequence implements JutsuTaskScheduler.Task {
        private final Vector3d center;
        /**
         * The stage starts at 0 and moves forward only after stage 0 or 1 has fired.
         */
        private int stage;

        private FuryPulseSequence(Vector3d center) {
            this.center = center;
        }

        private void start(ServerWorld world, UUID ownerId) {
            JutsuTaskScheduler.schedule(world, ownerId, FURY_PULSE_INTERVAL_TICKS, this);
        }

        @Override
        public int run(ServerWorld world, Entity owner) {
            if (!(owner instanceof LivingEntity)) {
                // When the owner is not a living entity, the task returns -1, the same value it
                // returns after its final stage.
                return -1;
            }

            if (stage == 0) {
                spawnExplosionRing(world, owner, center, FURY_RING_RADIUS_MEDIUM, FURY_EXPLOSION_MEDIUM);
            } else if (stage == 1) {
                spawnExplosionRing(world, owner, center, FURY_RING_RADIUS_LARGE, FURY_EXPLOSION_LARGE);
            } else {
                spawnExplosionRing(world, owner, center, FURY_RING_RADIUS_MEDIUM, FURY_EXPLOSION_MEDIUM);
                spawnExplosionRing(world, owner, center, FURY_RING_RADIUS_LARGE, FURY_EXPLOSION_LARGE);
                return -1;
            }

            stage++;
            // A non-negative return asks for the next run after this many ticks.
            return FURY_PULSE_INTERVAL_TICKS;
        }
    }
}
