/*
 * Server-side casting logic for two Tsuchigumo jutsus. castFury toggles the "tsuchigumo_fury_seal"
 * status through StatusController and pushes the matching visual through IceeMenuNetwork.
 * castCreationOfHeavenAndEarth either asks the caster's active TsuchigumoChargeEntity to detonate
 * or spawns a new charge on a Fury-sealed target found by a short look trace. The NPC variants
 * apply the seal or spawn a charge without chakra, chat messages or cooldowns. On player lifecycle
 * events, sealed players get the seal visual at once and again on a schedule held in the static
 * PENDING_FURY_VISUAL_REPLAYS map, which onPlayerTick drains and server stop empties.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Tsuchigumo Fury is an explicit toggle. Creation of Heaven and Earth starts a charge on a
 * Fury-sealed target, or detonates the caster's active charge.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TsuchigumoJutsuCastHelper {
    public static final String FURY_REQUIREMENT_ID = "tsuchigumo_fury";
    public static final String CREATION_OF_HEAVEN_AND_EARTH_REQUIREMENT_ID =
            "tsuchigumo_creation_of_heaven_and_earth";

    public static final double FURY_CHAKRA_COST = 0.0D;
    public static final double CREATION_OF_HEAVEN_AND_EARTH_CHAKRA_COST = 200.0D;
    public static final int FURY_COOLDOWN_TICKS = 2 * 40;
    public static final int FURY_NPC_COOLDOWN_TICKS = 40;
    public static final int CREATION_OF_HEAVEN_AND_EARTH_COOLDOWN_TICKS = 30 * 20;
    public static final int CREATION_FAILURE_COOLDOWN_TICKS = 100;
    /**
     * Length, in blocks, of the eye-direction trace in findSealedTarget.
     */
    public static final double TARGET_RANGE = 6.0D;
    /** Ticks after a lifecycle event at which the Fury visual is re-sent to the player. */
    private static final int[] FURY_VISUAL_REPLAY_DELAYS = {5, 20, 60};
    /**
     * Keyed by player UUID, so each player has at most one pending schedule; a new lifecycle event
     * replaces the old schedule.
     */
    private static final Map<UUID, FuryVisualReplay> PENDING_FURY_VISUAL_REPLAYS = new HashMap<>();
    /**
     * clearLegacyFuryState removes the modifier with this UUID from the movement-speed attribute.
     */
    private static final UUID LEGACY_FURY_SLOW_MODIFIER_ID =
            UUID.fromString("5f0cbd4d-3f8f-41eb-bfb8-5f141df7e75d");

    private TsuchigumoJutsuCastHelper() {
    }

    public static boolean castFury(JutsuCastContext input) {
        JutsuCastContext context = JutsuCastContext.require(input, "Tsuchigumo Fury cast", FURY_REQUIREMENT_ID);
        ServerPlayerEntity player = context.getPlayer();
        // Leftover legacy slow state is stripped on every cast, before the toggle.
        clearLegacyFuryState(player);
        // This is a toggle. A sealed player loses the seal, and every charge targeting their UUID
        // is cancelled. An unsealed player gets the seal activated.
        if (isFurySealed(player)) {
            StatusController.clear(player, "tsuchigumo_fury_seal");
            IceeMenuNetwork.sendStatusVisual(player, "tsuchigumo_fury_seal", false, 0);
            TsuchigumoJutsuEntities.cancelChargesTargeting(player.func_110124_au());
        } else {
            StatusController.activate(player, "tsuchigumo_fury_seal", -1, 0,
                    TsuchigumoJutsuCastHelper.FURY_REQUIREMENT_ID);
            IceeMenuNetwork.sendStatusVisual(player, "tsuchigumo_fury_seal", true, 0);
        }
        // The cooldown applies on both branches.
        context.setCooldown(TsuchigumoJutsuCastHelper.FURY_COOLDOWN_TICKS);
        // The pitch reads the state after the toggle: 0.72 when the seal was just turned on and
        // 0.48 when it was turned off.
        player.field_70170_p.func_184148_a(null,
                player.func_226277_ct_(),
                player.func_226280_cw_(),
                player.func_226281_cx_(),
                SoundEvents.field_190021_aL,
                SoundCategory.PLAYERS,
                0.8F,
                isFurySealed(player) ? 0.72F : 0.48F);
        return true;
    }

    public static boolean castCreationOfHeavenAndEarth(JutsuCastContext input) {
        JutsuCastContext context = JutsuCastContext.require(input,
                "Creation of Heaven and Earth cast",
                CREATION_OF_HEAVEN_AND_EARTH_REQUIREMENT_ID);
        ServerPlayerEntity player = context.getPlayer();

        TsuchigumoJutsuEntities.TsuchigumoChargeEntity existing =
                TsuchigumoJutsuEntities.findActiveCharge(player);
        // An existing active charge takes precedence over targeting: this cast then only detonates
        // it, and no chakra is spent.
        if (existing != null) {
            // Below minimum charge the cast fails with its own chat message, and
            // suppressFailureMessage is called alongside it.
            if (!existing.canDetonate()) {
                player.func_146105_b(
                        new StringTextComponent("The Tsuchigumo formula has not reached minimum charge."), false);
                context.suppressFailureMessage();
                return false;
            }
            existing.requestDetonation();
            return true;
        }

        // Chakra is taken only after a sealed target is found. A failed spend returns false
        // without a custom message.
        LivingEntity target = findSealedTarget(player);
        if (target == null) {
            player.func_146105_b(
                    new StringTextComponent("Activate your Fury seal, or aim at another Fury-sealed target."), false);
            context.suppressFailureMessage();
            return false;
        }
        if (!context.spendChakra(CREATION_OF_HEAVEN_AND_EARTH_CHAKRA_COST)) return false;
        TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
                new TsuchigumoJutsuEntities.TsuchigumoChargeEntity(
                        TsuchigumoJutsuEntities.TSUCHIGUMO_CHARGE, player.field_70170_p);
        // The charge is configured with owner, target and the context slot before it is added to
        // the player's world, which is cast to ServerWorld.
        charge.configure(player, target, context.getSlot());
        ((ServerWorld) player.field_70170_p).func_217376_c(charge);
        // The sound plays at the target's position, which is the player's own when the target is
        // the player.
        player.field_70170_p.func_184148_a(null,
                target.func_226277_ct_(), target.func_226280_cw_(), target.func_226281_cx_(),
                SoundEvents.field_206938_K,
                SoundCategory.PLAYERS, 0.9F, 0.55F);
        return true;
    }

    /** Explicit Fury state; this is never a combat-target or attacker heuristic. */
    public static boolean isFurySealed(Entity entity) {
        // Null-safe; only the "tsuchigumo_fury_seal" status counts.
        return entity != null && StatusController.isActive(entity, "tsuchigumo_fury_seal");
    }

    /**
     * NPC-side Fury activation on the server; applies the seal if it is not already active.
     */
    public static boolean castFuryNpc(LivingEntity caster) {
        // Rejects a null caster or world, a world with field_72995_K set, and a caster whose
        // func_70089_S is false.
        if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K
                || !caster.func_70089_S())
            return false;
        // Unlike castFury this never removes the seal. An already-sealed NPC is left unchanged and
        // the call still returns true.
        if (!isFurySealed(caster)) {
            StatusController.activate(caster, "tsuchigumo_fury_seal", -1, 0,
                    TsuchigumoJutsuCastHelper.FURY_REQUIREMENT_ID);
            IceeMenuNetwork.sendStatusVisual(caster, "tsuchigumo_fury_seal", true, 0);
        }
        return true;
    }

    /**
     * Spawns the real detonation charge for NPCs. The NPC itself becomes both owner and target.
     */
    public static boolean castCreationNpc(ServerWorld world, LivingEntity caster, LivingEntity target) {
        // The caster must be in exactly this world, and both caster and target must pass
        // func_70089_S.
        if (world == null || caster == null || caster.field_70170_p != world
                || !caster.func_70089_S() || target == null || !target.func_70089_S()) return false;
        // Limited to one active charge per caster: while one exists this returns false instead of
        // detonating it.
        if (TsuchigumoJutsuEntities.findActiveCharge(caster) != null) return false;

        // The seal is ensured before the charge spawns. The target parameter is only checked above
        // and is not passed to configure, which also gets slot 0.
        castFuryNpc(caster);
        TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
                new TsuchigumoJutsuEntities.TsuchigumoChargeEntity(
                        TsuchigumoJutsuEntities.TSUCHIGUMO_CHARGE, world);
        charge.configure(caster, caster, 0);
        world.func_217376_c(charge);
        world.func_184148_a(null,
                caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
                SoundEvents.field_206938_K,
                SoundCategory.PLAYERS, 0.9F, 0.55F);
        return true;
    }

    /**
     * The block trace (colliders, no fluids) up to TARGET_RANGE shortens the line. An entity trace
     * along that line then returns the living entity it hits that is not the player, passes
     * func_70089_S, is sealed and is combat-valid for the player. If none matches, a sealed player
     * gets themselves back; otherwise the result is null.
     */
    private static LivingEntity findSealedTarget(ServerPlayerEntity player) {
        World world = player.field_70170_p;
        Vector3d eyePosition = player.func_174824_e(1.0F);
        Vector3d direction = player.func_70040_Z().func_72432_b();
        Vector3d limitedEnd = eyePosition.func_178787_e(direction.func_186678_a(TARGET_RANGE));
        BlockRayTraceResult blockHit = world.func_217299_a(new RayTraceContext(
                eyePosition, limitedEnd, RayTraceContext.BlockMode.COLLIDER,
                RayTraceContext.FluidMode.NONE, player));
        // Ending the line at the block hit keeps entities behind it out of reach: a wall 3 blocks
        // ahead limits the entity search to 3 blocks instead of 6.
        Vector3d traceEnd = blockHit != null
                && blockHit.func_216346_c() != RayTraceResult.Type.MISS
                ? blockHit.func_216347_e() : limitedEnd;
        // The candidate box is the player's func_174813_aQ box stretched along the look direction
        // by the trace length, then grown by 1 on every side.
        AxisAlignedBB traceBox = player.func_174813_aQ()
                .func_216361_a(direction.func_186678_a(eyePosition.func_72438_d(traceEnd)))
                .func_186662_g(1.0D);
        EntityRayTraceResult entityHit = ProjectileHelper.func_221269_a(world, player, eyePosition, traceEnd, traceBox,
                entity -> entity instanceof LivingEntity
                        && entity != player
                        && entity.func_70089_S()
                        && isFurySealed(entity)
                        && RinneganJutsuEntities.isCombatValidTarget(player, (LivingEntity) entity));
        if (entityHit != null && entityHit.func_216348_a() instanceof LivingEntity)
            return (LivingEntity) entityHit.func_216348_a();
        // Fallback to self-targeting: a sealed player not aiming at a valid sealed entity charges
        // themselves.
        return isFurySealed(player) ? player : null;
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Legacy state is cleared for any player object, but only a ServerPlayerEntity gets the
        // visual resend.
        clearLegacyFuryState(event.getPlayer());
        if (event.getPlayer() instanceof ServerPlayerEntity)
            syncPlayerFuryVisualLifecycle((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() != null) {
            // Dropping the schedule on logout keeps no map entry for a player who has left;
            // creation slow sources are cleared as well.
            PENDING_FURY_VISUAL_REPLAYS.remove(event.getPlayer().func_110124_au());
            clearCreationMovementSlow(event.getPlayer());
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // The visual goes only to the player who starts tracking, and only when the tracked entity
        // is sealed.
        if (event.getPlayer() instanceof ServerPlayerEntity && isFurySealed(event.getTarget())) {
            IceeMenuNetwork.sendStatusVisualTo((ServerPlayerEntity) event.getPlayer(), event.getTarget(),
                    "tsuchigumo_fury_seal", true, 0);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        clearCreationMovementSlow(event.getPlayer());
        clearLegacyFuryState(event.getPlayer());
        if (event.getPlayer() instanceof ServerPlayerEntity)
            syncPlayerFuryVisualLifecycle((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        clearCreationMovementSlow(event.getPlayer());
        clearLegacyFuryState(event.getPlayer());
        if (event.getPlayer() instanceof ServerPlayerEntity)
            syncPlayerFuryVisualLifecycle((ServerPlayerEntity) event.getPlayer());
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the original and the new player entity are cleared, but no resend is scheduled
        // here.
        clearCreationMovementSlow(event.getOriginal());
        clearCreationMovementSlow(event.getPlayer());
        clearLegacyFuryState(event.getOriginal());
        clearLegacyFuryState(event.getPlayer());
    }

    private static void clearCreationMovementSlow(LivingEntity player) {
        if (player == null) return;
        // Removes every movement-slow source whose id starts with "tsuchigumo_creation:", whatever
        // follows the colon.
        MovementSlowCoordinator.clearSourcesWithPrefix(player, "tsuchigumo_creation:");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Cheap exits come first: only the END phase, only when some replay is pending, only
        // server players in a world without field_72995_K set.
        if (event.phase != TickEvent.Phase.END || PENDING_FURY_VISUAL_REPLAYS.isEmpty()
                || !(event.player instanceof ServerPlayerEntity)
                || event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) return;
        ServerPlayerEntity player = (ServerPlayerEntity) event.player;
        UUID playerId = player.func_110124_au();
        FuryVisualReplay replay = PENDING_FURY_VISUAL_REPLAYS.get(playerId);
        long now = player.field_70170_p.func_82737_E();
        // Nothing happens until the world's func_82737_E reaches dueTick; because the check is
        // "less than", a tick that is skipped still fires on the next one.
        if (replay == null || now < replay.getDueTick()) return;
        // If the seal was removed in the meantime, the schedule is dropped without sending.
        // Otherwise one send happens and the schedule advances, ending after the last delay.
        if (!isFurySealed(player)) {
            PENDING_FURY_VISUAL_REPLAYS.remove(playerId);
        } else {
            sendPlayerFuryVisual(player);
            if (!replay.advance()) PENDING_FURY_VISUAL_REPLAYS.remove(playerId);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        PENDING_FURY_VISUAL_REPLAYS.clear();
    }

    /**
     * Unsealed players have any pending schedule removed and nothing sent. Sealed players get one
     * send now plus a fresh schedule that replaces any earlier one.
     */
    private static void syncPlayerFuryVisualLifecycle(ServerPlayerEntity player) {
        if (!isFurySealed(player)) {
            PENDING_FURY_VISUAL_REPLAYS.remove(player.func_110124_au());
            return;
        }
        sendPlayerFuryVisual(player);
        // Schedule the follow-up resends.
        PENDING_FURY_VISUAL_REPLAYS.put(player.func_110124_au(),
                new FuryVisualReplay(player.field_70170_p.func_82737_E()));
    }

    private static void sendPlayerFuryVisual(ServerPlayerEntity player) {
        IceeMenuNetwork.sendStatusVisualTo(player, player, "tsuchigumo_fury_seal", true, 0);
    }

    /**
     * Every due tick is measured from the lifecycle tick, not from the previous send. For
     * lifecycle tick 1000 the sends fall at 1005, then 1005 + (20 - 5) = 1020, then 1020 + (60 -
     * 20) = 1060, and the next advance returns false.
     */
    private static final class FuryVisualReplay {
        private int delayIndex = 0;
        private long dueTick;
        private FuryVisualReplay(long lifecycleTick) {
            dueTick = lifecycleTick + FURY_VISUAL_REPLAY_DELAYS[delayIndex];
        }
        private long getDueTick() { return dueTick; }
        private boolean advance() {
            int previousDelay = FURY_VISUAL_REPLAY_DELAYS[delayIndex];
            delayIndex++;
            if (delayIndex >= FURY_VISUAL_REPLAY_DELAYS.length) return false;
            dueTick += FURY_VISUAL_REPLAY_DELAYS[delayIndex] - previousDelay;
            return true;
        }
    }

    /** Removes the legacy Fury slow status and movement-speed modifier. */
    private static void clearLegacyFuryState(Entity entity) {
        // Null-safe. The status clear applies to any entity; the modifier removal applies only to
        // a LivingEntity that has the movement attribute instance.
        if (entity == null) return;
        StatusController.clear(entity, "tsuchigumo_fury_slow");
        if (entity instanceof LivingEntity) {
            ModifiableAttributeInstance movement = ((LivingEntity) entity).func_110148_a(Attributes.field_233821_d_);
            if (movement != null) movement.func_188479_b(LEGACY_FURY_SLOW_MODIFIER_ID);
        }
    }

}
