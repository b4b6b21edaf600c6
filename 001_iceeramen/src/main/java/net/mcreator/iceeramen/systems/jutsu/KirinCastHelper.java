/*
 * Manages the Kirin lightning-dragon technique on the server: casting it for players (with chakra,
 * slot and cooldown rules) or for NPCs, tracking the one live dragon per owner, and resolving its
 * ground strike. The owner's persistent NBT stores the dragon's entity id, plus the cast slot for
 * players. getActiveKirin reads and repairs that record, and every start, launch, cancel and
 * cleanup path goes through it. Forge event handlers turn a player's melee swing into a dragon
 * launch while a dragon is active. They also end the technique on death, logout or dimension
 * change, so the stored record and the cooldown are settled.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Direction;
import net.minecraft.util.RegistryKey;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KirinCastHelper {
    /**
     * Requirement id checked by the cast context, passed to the exclusive-hand coordinator and
     * used as the cooldown key.
     */
    public static final String REQUIREMENT_ID = "sasuke_uchiha_kirin";

    public static final double CHAKRA_COST = 200.0D;
    /**
     * Full cooldown applied through applyFullCooldown; at the standard 20 ticks per second this is
     * 25 seconds.
     */
    public static final int COOLDOWN_TICKS = 500;
    public static final float DAMAGE = 50.0F;
    /**
     * Horizontal radius of the strike's damage field; also sent, cast to float, as the size of the
     * impact visual burst.
     */
    public static final double IMPACT_RADIUS = 12.0D;
    public static final double IMPACT_VERTICAL_HALF_HEIGHT = 6.0D;
    public static final double PLAYER_RANGE = 34.0D;
    public static final int SPAWN_ANIMATION_TICKS = 130;
    public static final int WALK_ANIMATION_TICKS = 30;
    public static final int FOLLOW_MAX_TICKS = 600;
    public static final int ATTACK_ANIMATION_TICKS = 80;
    public static final int SLAM_START_TICK = 37;
    public static final int IMPACT_TICK = 40;
    public static final double FOLLOW_DISTANCE = 5.0D;
    public static final double FOLLOW_HEIGHT = 1.50D;
    public static final double FOLLOW_SPEED = 0.75D;
    public static final double FOLLOW_EASING = 0.30D;
    public static final double HARD_CATCH_UP_DISTANCE = 12.0D;
    public static final float FOLLOW_TURN_DEGREES = 18.0F;
    public static final double PRESENTATION_EASING = 0.45D;

    /**
     * Persistent-data key holding the live dragon's entity id; written by setActive and dropped
     * whenever lookup finds it stale.
     */
    private static final String ACTIVE_KIRIN_KEY = "iceeramen_active_kirin";
    /**
     * Player-only key holding the combat slot of the cast. It can outlive the id key, and its
     * presence alone tells the cleanup paths that a cooldown is still owed.
     */
    private static final String ACTIVE_KIRIN_SLOT_KEY = "iceeramen_active_kirin_slot";
    /**
     * NBT type id that matches a tag of any numeric type, so the contains checks accept however
     * the int was stored.
     */
    private static final int TAG_ANY_NUMERIC = 99;

    private KirinCastHelper() {
    }

    /**
     * Player cast entry point. It returns true only once a dragon has spawned and been recorded. A
     * false return after suppressFailureMessage means the cast was refused silently, not for lack
     * of chakra.
     */
    public static boolean startKirin(JutsuCastContext context) {
        JutsuCastContext jutsuContext = JutsuCastContext.require(
                context, "Kirin cast", REQUIREMENT_ID
        );
        ServerPlayerEntity player = jutsuContext.getPlayer();
        // A live dragon already exists, so a second cast is refused instead of replacing it.
        if (getActiveKirin(player) != null) {
            jutsuContext.suppressFailureMessage();
            return false;
        }
        // A slot key without a resolvable dragon is left from an earlier cast that ended unseen;
        // settling it applies that cast's cooldown and refuses this one.
        if (player.getPersistentData().func_150297_b(
                ACTIVE_KIRIN_SLOT_KEY,
                TAG_ANY_NUMERIC
        )) {
            finishDetachedPlayerState(player);
            jutsuContext.suppressFailureMessage();
            return false;
        }
        // Affordability is checked before the exclusive-hand handover, so a player who cannot pay
        // keeps their current hand technique.
        if (!JutsuCombatService.hasMoveChakra(
                player,
                jutsuContext.getRequirement().getChakraCost(),
                "Kirin chakra affordability"
        )) {
            return false;
        }

        ExclusiveHandTechniqueCoordinator.replaceFor(player, REQUIREMENT_ID);
        // The check above ran on the same thread just before, so a failed spend here means state
        // changed unexpectedly and is treated as a hard error.
        if (!jutsuContext.spendChakra(jutsuContext.getRequirement().getChakraCost())) {
            throw new IllegalStateException(
                    "Kirin chakra changed after a same-thread affordability check."
            );
        }

        KirinProjectiles.KirinDragonProjectile kirin =
                new KirinProjectiles.KirinDragonProjectile(
                        KirinProjectiles.KIRIN_DRAGON,
                        player.field_70170_p
                );
        kirin.configurePlayer(
                player,
                jutsuContext.getSlot(),
                jutsuContext.getRequirement().getId(),
                nonZeroSeed(player.func_70681_au().nextInt())
        );
        // If the world rejects the entity, the slot still gets the full cooldown, because the
        // chakra was already spent above.
        if (!player.field_70170_p.func_217376_c(kirin)) {
            applyFullCooldown(player, jutsuContext.getSlot());
            jutsuContext.suppressFailureMessage();
            return false;
        }

        // The record is written only after a successful spawn, because setActive throws for an
        // entity id of zero or below.
        setActive(player, kirin);
        onSummoned((ServerWorld) player.field_70170_p, player, kirin.getKirinVisualSeed());
        return true;
    }

    /**
     * NPC cast: no chakra, slot or cooldown. It requires caster and target alive in the same
     * world, no dragon already active for the caster, and a valid strike point under the target.
     */
    public static boolean castNpc(ServerWorld world, LivingEntity caster, LivingEntity target) {
        if (world == null || caster == null || target == null
                || caster.field_70170_p != world || target.field_70170_p != world
                || !caster.func_70089_S() || !target.func_70089_S()
                || getActiveKirin(caster) != null) {
            return false;
        }
        // Only cast when the target stands on a supported, loaded strike point.
        if (findSupportedTargetPoint(world, target) == null) {
            return false;
        }

        KirinProjectiles.KirinDragonProjectile kirin =
                new KirinProjectiles.KirinDragonProjectile(
                        KirinProjectiles.KIRIN_DRAGON,
                        world
                );
        kirin.configureNpc(
                caster,
                target,
                REQUIREMENT_ID,
                nonZeroSeed(caster.func_70681_au().nextInt())
        );
        // No state has been written yet, so a rejected spawn needs no cleanup.
        if (!world.func_217376_c(kirin)) {
            return false;
        }

        setActive(caster, kirin);
        onSummoned(world, caster, kirin.getKirinVisualSeed());
        return true;
    }

    public static boolean hasActiveKirin(LivingEntity owner) {
        return getActiveKirin(owner) != null;
    }

    /**
     * Drops only the id key for non-players. Player records also carry a slot and owe a cooldown,
     * so they are settled through finishPlayerController or finishDetachedPlayerState instead.
     */
    public static void clearNpcActiveState(LivingEntity owner) {
        if (owner == null || owner instanceof ServerPlayerEntity) {
            return;
        }
        owner.getPersistentData().func_82580_o(ACTIVE_KIRIN_KEY);
    }

    /**
     * Resolves the owner's live dragon. It reads the stored id, accepts the entity only if it is a
     * living, unfinished dragon owned by this owner, and removes the key otherwise. If a reference
     * existed, it falls back to a world scan and re-stores any dragon found.
     */
    public static KirinProjectiles.KirinDragonProjectile getActiveKirin(LivingEntity owner) {
        if (owner == null || owner.field_70170_p == null) {
            return null;
        }
        CompoundNBT data = owner.getPersistentData();
        boolean hadActiveReference = false;
        if (data.func_150297_b(ACTIVE_KIRIN_KEY, 99)) {
            hadActiveReference = true;
            int entityId = data.func_74762_e(ACTIVE_KIRIN_KEY);
            Entity entity = entityId > 0 ? owner.field_70170_p.func_73045_a(entityId) : null;
            if (entity instanceof KirinProjectiles.KirinDragonProjectile
                    && entity.func_70089_S()) {
                KirinProjectiles.KirinDragonProjectile kirin =
                        (KirinProjectiles.KirinDragonProjectile) entity;
                if (kirin.isOwnedBy(owner) && !kirin.isFinished()) {
                    return kirin;
                }
            }
            // Reached whenever the stored id is zero or below, missing, of another type, dead,
            // foreign or finished.
            data.func_82580_o(ACTIVE_KIRIN_KEY);
        }

        // For a player, a leftover slot key also counts as a reference, so a missing id key still
        // triggers the scan.
        hadActiveReference = hadActiveReference
                || owner instanceof ServerPlayerEntity
                && data.func_150297_b(ACTIVE_KIRIN_SLOT_KEY, 99);
        if (!hadActiveReference) {
            return null;
        }

        // The scan runs only when a reference existed, which keeps owners with no Kirin state from
        // paying for a full entity sweep.
        KirinProjectiles.KirinDragonProjectile recovered =
                findActiveForOwner(owner);
        if (recovered != null) {
            setActive(owner, recovered);
        }
        return recovered;
    }

    /**
     * Server-side only, for a living player that has not been removed. The launch itself and its
     * result belong to the dragon's beginPlayerAttack.
     */
    public static boolean tryLaunchPlayer(ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null
                || player.field_70170_p.field_72995_K || player.field_70128_L
                || !player.func_70089_S()) {
            return false;
        }
        KirinProjectiles.KirinDragonProjectile kirin = getActiveKirin(player);
        return kirin != null && kirin.beginPlayerAttack(player);
    }

    /**
     * Cancels the live dragon without falling back to detached cleanup. It returns false when
     * there is no dragon or the dragon declines the cancel.
     */
    public static boolean consumeForReplacement(ServerPlayerEntity player) {
        KirinProjectiles.KirinDragonProjectile kirin = getActiveKirin(player);
        return kirin != null && kirin.cancel(player);
    }

    /**
     * Unlike consumeForReplacement, a missing or refusing dragon still settles any stored slot,
     * which applies the cooldown.
     */
    public static boolean forceEndKirin(ServerPlayerEntity player) {
        KirinProjectiles.KirinDragonProjectile kirin = getActiveKirin(player);
        if (kirin != null && kirin.cancel(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * Normal end of a player's dragon. It clears the record only if it still points at this
     * dragon, then puts the cast slot on full cooldown.
     */
    static void finishPlayerController(
            ServerPlayerEntity player,
            KirinProjectiles.KirinDragonProjectile kirin
    ) {
        if (player == null || kirin == null) {
            throw new IllegalArgumentException(
                    "Kirin finish requires a player and controller."
            );
        }
        clearActive(player, kirin);
        // A clean finish starts the full Kirin cooldown on the cast slot.
        applyFullCooldown(player, kirin.getSlot());
    }

    /**
     * The id must match this dragon, so an older dragon finishing late cannot erase the record of
     * a newer one. The slot key goes with it for players.
     */
    static void clearActive(LivingEntity owner, KirinProjectiles.KirinDragonProjectile kirin) {
        if (owner == null || kirin == null) {
            return;
        }
        CompoundNBT data = owner.getPersistentData();
        if (data.func_150297_b(ACTIVE_KIRIN_KEY, 99)
                && data.func_74762_e(ACTIVE_KIRIN_KEY) == kirin.func_145782_y()) {
            data.func_82580_o(ACTIVE_KIRIN_KEY);
            if (owner instanceof ServerPlayerEntity) {
                data.func_82580_o(ACTIVE_KIRIN_SLOT_KEY);
            }
        }
    }

    /**
     * Uses the owner's body yaw, not head yaw.
     */
    public static Vector3d getFollowAnchor(LivingEntity owner) {
        if (owner == null) {
            throw new IllegalArgumentException("Kirin follow anchor requires an owner.");
        }
        return getFollowAnchor(owner, owner.field_70761_aq);
    }

    /**
     * Point FOLLOW_DISTANCE behind the owner and FOLLOW_HEIGHT up. Yaw 0 gives forward (0,0,1), so
     * an owner at (0,64,0) yields (0,65.5,-5). Yaw 90 gives forward (-1,0,0) and yields
     * (5,65.5,0).
     */
    public static Vector3d getFollowAnchor(
            LivingEntity owner,
            float bodyYawDegrees
    ) {
        if (owner == null || !Float.isFinite(bodyYawDegrees)) {
            throw new IllegalArgumentException(
                    "Kirin follow anchor requires an owner and finite body yaw."
            );
        }
        // Degrees to radians (pi/180).
        float yaw = bodyYawDegrees * 0.017453292F;
        Vector3d forward = new Vector3d(
                -MathHelper.func_76126_a(yaw),
                0.0D,
                MathHelper.func_76134_b(yaw)
        );
        return owner.func_213303_ch()
                .func_178788_d(forward.func_186678_a(FOLLOW_DISTANCE))
                .func_72441_c(0.0D, FOLLOW_HEIGHT, 0.0D);
    }

    public static Vector3d getOverheadAnchor(LivingEntity owner) {
        if (owner == null) {
            throw new IllegalArgumentException("Kirin overhead anchor requires an owner.");
        }
        return owner.func_213303_ch().func_72441_c(0.0D, FOLLOW_HEIGHT, 0.0D);
    }

    /**
     * Strike point for a player: the top face of the first block collider hit within PLAYER_RANGE
     * along the look direction, ignoring fluids. It returns null for a miss, a side or bottom
     * face, or an invalid point.
     */
    public static Vector3d findPlayerStrikePoint(ServerPlayerEntity player) {
        if (player == null || !(player.field_70170_p instanceof ServerWorld)
                || !player.func_70089_S()) {
            return null;
        }
        Vector3d eye = player.func_174824_e(1.0F);
        // A degenerate look vector falls back to straight down, so the ray still has length
        // PLAYER_RANGE.
        Vector3d end = eye.func_178787_e(
                safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, -1.0D, 0.0D))
                        .func_186678_a(PLAYER_RANGE)
        );
        BlockRayTraceResult hit = player.field_70170_p.func_217299_a(
                new RayTraceContext(
                        eye,
                        end,
                        RayTraceContext.BlockMode.COLLIDER,
                        RayTraceContext.FluidMode.NONE,
                        player
                )
        );
        if (hit.func_216346_c() != RayTraceResult.Type.BLOCK
                || hit.func_216354_b() != Direction.UP) {
            return null;
        }
        Vector3d point = hit.func_216347_e();
        return isValidStrikePoint((ServerWorld) player.field_70170_p, point) ? point : null;
    }

    /**
     * Casts a ray straight down through the target's position to find the floor it stands on. The
     * ray starts at least 2 blocks above the feet and ends 8 below. For a 1.8-tall target it
     * starts 2.3 above, so a target in a pit up to 8 deep still gets a point.
     */
    public static Vector3d findSupportedTargetPoint(
            ServerWorld world,
            LivingEntity target
    ) {
        if (world == null || target == null || target.field_70170_p != world
                || !target.func_70089_S()) {
            return null;
        }
        Vector3d start = target.func_213303_ch().func_72441_c(
                0.0D,
                Math.max(2.0D, target.func_213302_cg() + 0.5D),
                0.0D
        );
        Vector3d end = target.func_213303_ch().func_72441_c(0.0D, -8.0D, 0.0D);
        // The target is passed as the ray's entity context, not the caster.
        BlockRayTraceResult hit = world.func_217299_a(
                new RayTraceContext(
                        start,
                        end,
                        RayTraceContext.BlockMode.COLLIDER,
                        RayTraceContext.FluidMode.NONE,
                        target
                )
        );
        Vector3d point = hit.func_216346_c() == RayTraceResult.Type.BLOCK
                && hit.func_216354_b() == Direction.UP
                ? hit.func_216347_e()
                : null;
        return point != null && isValidStrikePoint(world, point) ? point : null;
    }

    /**
     * A strike point is valid when it is finite, inside the world border, and loaded, with its
     * neighbours loaded too. The block just under it must also be solid, have a non-empty
     * collision shape and a sturdy top face.
     */
    public static boolean isValidStrikePoint(ServerWorld world, Vector3d point) {
        if (world == null || point == null || !Double.isFinite(point.field_72450_a)
                || !Double.isFinite(point.field_72448_b)
                || !Double.isFinite(point.field_72449_c)) {
            return false;
        }
        // Offsets pick blocks on either side of a top face: a point at y=64.0 gives surface block
        // y=64 and ground block y=63.
        BlockPos surface = new BlockPos(point.field_72450_a, point.field_72448_b + 0.01D, point.field_72449_c);
        BlockPos ground = new BlockPos(point.field_72450_a, point.field_72448_b - 0.05D, point.field_72449_c);
        if (!world.func_175723_af().func_177746_a(surface)
                || !world.func_175667_e(ground)
                || !world.isAreaLoaded(ground, 1)) {
            return false;
        }
        BlockState groundState = world.func_180495_p(ground);
        return groundState.func_185904_a().func_76220_a()
                && !groundState.func_196952_d(world, ground).func_197766_b()
                && groundState.func_224755_d(world, ground, Direction.UP);
    }

    /**
     * Plays the launch sounds, one at the owner and a quieter, higher one at the strike point. For
     * a private Itachi-night source, only that source's viewer gets them.
     */
    public static void onAttackStarted(
            ServerWorld world,
            LivingEntity owner,
            Vector3d strikePoint,
            int visualSeed
    ) {
        if (world == null || owner == null || strikePoint == null) {
            return;
        }
        ServerPlayerEntity privateViewer =
                ClanMissionSystem.getItachiNightPrivateViewerForSource(owner);
        // Randomised pitches: owner 0.82 to 0.90, strike point 1.24 to 1.34.
        float ownerPitch = 0.82F + world.field_73012_v.nextFloat() * 0.08F;
        float strikePitch = 1.24F + world.field_73012_v.nextFloat() * 0.10F;
        // If the private viewer lookup returned null, sendPrivateSound drops the sound, so nobody
        // hears it.
        if (ClanMissionSystem.isItachiNightPrivateSource(owner)) {
            sendPrivateSound(
                    privateViewer,
                    SoundEvents.field_187754_de,
                    SoundCategory.PLAYERS,
                    owner.func_226277_ct_(),
                    owner.func_226280_cw_(),
                    owner.func_226281_cx_(),
                    1.08F,
                    ownerPitch
            );
            sendPrivateSound(
                    privateViewer,
                    SoundEvents.field_187754_de,
                    SoundCategory.WEATHER,
                    strikePoint.field_72450_a,
                    strikePoint.field_72448_b,
                    strikePoint.field_72449_c,
                    0.62F,
                    strikePitch
            );
        } else {
            world.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_187754_de, SoundCategory.PLAYERS, 1.08F, ownerPitch);
            world.func_184148_a(null, strikePoint.field_72450_a, strikePoint.field_72448_b, strikePoint.field_72449_c, SoundEvents.field_187754_de, SoundCategory.WEATHER, 0.62F, strikePitch);
        }
    }

    /**
     * Uses the owner as the private-night source.
     */
    public static int resolveImpact(ServerWorld world, LivingEntity owner, Vector3d center, int visualSeed) {
        return resolveImpact(world, owner, center, visualSeed, owner);
    }

    /**
     * Applies the strike and returns how many entities the ground field reported hit. It returns 0
     * with no effects when the world or centre is missing or the owner is no longer live. Damage
     * is applied before any visual or sound.
     */
    public static int resolveImpact(
            ServerWorld world,
            LivingEntity owner,
            Vector3d center,
            int visualSeed,
            Entity privateSource
    ) {
        LivingEntity liveOwner = world == null
                ? null
                : JutsuOwnerLifecycle.getLiveLivingOwner(world, owner);
        if (liveOwner == null || center == null) {
            return 0;
        }
        // Cylinder of radius 12 and half-height 6 around the centre, for DAMAGE 50 of the owner's
        // Kirin elemental damage.
        int hits = JutsuRadialCombat.applyGroundFieldDamage(
                world,
                liveOwner,
                center,
                IMPACT_RADIUS,
                IMPACT_VERTICAL_HALF_HEIGHT,
                ElementalJutsuDamage.kirin(liveOwner),
                DAMAGE,
                0.7D,
                0.28D
        );
        boolean privateNight =
                ClanMissionSystem.isItachiNightPrivateSource(privateSource);
        // For a private source, the lightning entity is spawned only if the mission system agreed
        // to open a private cast.
        boolean resumed = privateNight
                && ClanMissionSystem.beginItachiNightJutsuCastFromSource(
                        privateSource
                );
        // The finally block closes an opened private cast even if the spawn throws.
        try {
            if (!privateNight || resumed) {
                LightningStyleVfxEntity.spawn(
                        world,
                        3,
                        center,
                        center,
                        12.0F,
                        40,
                        nonZeroSeed(visualSeed)
                );
            }
        } finally {
            if (resumed) {
                ClanMissionSystem.endItachiNightJutsuCast();
            }
        }
        // The burst and sounds below go only to this viewer on a private night, and are skipped
        // entirely if there is none.
        ServerPlayerEntity privateViewer = privateNight
                ? ClanMissionSystem.getItachiNightPrivateViewerForSource(
                        privateSource
                )
                : null;
        if (privateNight) {
            if (privateViewer != null) {
                JutsuVisualBurstNetwork.sendTo(
                        privateViewer,
                        36,
                        center,
                        new Vector3d(0.0D, 1.0D, 0.0D),
                        (float) IMPACT_RADIUS,
                        0,
                        nonZeroSeed(visualSeed)
                );
                sendPrivateSound(
                        privateViewer,
                        SoundEvents.field_187754_de,
                        SoundCategory.WEATHER,
                        center.field_72450_a,
                        center.field_72448_b,
                        center.field_72449_c,
                        1.8F,
                        0.58F + world.field_73012_v.nextFloat() * 0.08F
                );
                sendPrivateSound(
                        privateViewer,
                        SoundEvents.field_187752_dd,
                        SoundCategory.PLAYERS,
                        center.field_72450_a,
                        center.field_72448_b,
                        center.field_72449_c,
                        1.55F,
                        0.72F + world.field_73012_v.nextFloat() * 0.10F
                );
                sendPrivateSound(
                        privateViewer,
                        SoundEvents.field_187539_bB,
                        SoundCategory.PLAYERS,
                        center.field_72450_a,
                        center.field_72448_b,
                        center.field_72449_c,
                        0.90F,
                        1.18F + world.field_73012_v.nextFloat() * 0.10F
                );
            }
        } else {
            // Public path: the burst goes out through the world send with the 96.0 argument, and
            // the sounds play for everyone nearby.
            JutsuVisualBurstNetwork.send(
                    world,
                    36,
                    center,
                    new Vector3d(0.0D, 1.0D, 0.0D),
                    (float) IMPACT_RADIUS,
                    0,
                    nonZeroSeed(visualSeed),
                    96.0D
            );
            world.func_184148_a(
                    null,
                    center.field_72450_a,
                    center.field_72448_b,
                    center.field_72449_c,
                    SoundEvents.field_187754_de,
                    SoundCategory.WEATHER,
                    1.8F,
                    0.58F + world.field_73012_v.nextFloat() * 0.08F
            );
            world.func_184148_a(
                    null,
                    center.field_72450_a,
                    center.field_72448_b,
                    center.field_72449_c,
                    SoundEvents.field_187752_dd,
                    SoundCategory.PLAYERS,
                    1.55F,
                    0.72F + world.field_73012_v.nextFloat() * 0.10F
            );
            world.func_184148_a(
                    null,
                    center.field_72450_a,
                    center.field_72448_b,
                    center.field_72449_c,
                    SoundEvents.field_187539_bB,
                    SoundCategory.PLAYERS,
                    0.90F,
                    1.18F + world.field_73012_v.nextFloat() * 0.10F
            );
        }
        return hits;
    }

    /**
     * Summon sound at the follow anchor where the dragon is expected to hover, pitch 0.68 to 0.76.
     * It is private to the mission viewer when the owner is a private source.
     */
    private static void onSummoned(ServerWorld world, LivingEntity owner, int visualSeed) {
        Vector3d anchor = getFollowAnchor(owner);
        float pitch = 0.68F + world.field_73012_v.nextFloat() * 0.08F;
        if (ClanMissionSystem.isItachiNightPrivateSource(owner)) {
            sendPrivateSound(
                    ClanMissionSystem.getItachiNightPrivateViewerForSource(owner),
                    SoundEvents.field_187754_de,
                    SoundCategory.PLAYERS,
                    anchor.field_72450_a,
                    anchor.field_72448_b,
                    anchor.field_72449_c,
                    0.96F,
                    pitch
            );
        } else {
            world.func_184148_a(
                    null,
                    anchor.field_72450_a,
                    anchor.field_72448_b,
                    anchor.field_72449_c,
                    SoundEvents.field_187754_de,
                    SoundCategory.PLAYERS,
                    0.96F,
                    pitch
            );
        }
    }

    /**
     * Sends the sound packet straight to one client's connection, so only that player hears it. A
     * null viewer is a silent no-op.
     */
    private static void sendPrivateSound(
            ServerPlayerEntity viewer,
            SoundEvent sound,
            SoundCategory category,
            double x,
            double y,
            double z,
            float volume,
            float pitch
    ) {
        if (viewer != null) {
            viewer.field_71135_a.func_147359_a(
                    new SPlaySoundEffectPacket(
                            sound,
                            category,
                            x,
                            y,
                            z,
                            volume,
                            pitch
                    )
            );
        }
    }

    /**
     * Highest priority and receiveCanceled let this run even after other handlers cancel the
     * attack. While a dragon is active, a player's hit is swallowed and becomes a launch request.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayerEntity)) {
            return;
        }
        ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
        if (hasActiveKirin(player)) {
            event.setCanceled(true);
            tryLaunchPlayer(player);
        }
    }

    /**
     * Same rule for damage, from a melee hit resolved through ShinobiMeleeHitContext. Damage of
     * type iceeramen_kirin is let through first, so this handler never cancels it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event == null || event.getSource() == null
                || "iceeramen_kirin".equals(event.getSource().func_76355_l())) {
            return;
        }
        ShinobiMeleeHitContext melee =
                ShinobiMeleeHitContext.from(event);
        ServerPlayerEntity attacker = melee == null
                ? null
                : melee.getPlayerAttacker();
        if (attacker != null && hasActiveKirin(attacker)) {
            event.setCanceled(true);
            tryLaunchPlayer(attacker);
        }
    }

    /**
     * A dying player's dragon is cancelled, or any stale slot is settled with a cooldown.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntityLiving() instanceof ServerPlayerEntity) {
            forceEndKirin((ServerPlayerEntity) event.getEntityLiving());
        }
    }

    /**
     * Ending Kirin on logout keeps a stale id from pointing at an unrelated entity after the next
     * login. The input sequence is cleared too.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
            forceEndKirin(player);
            KirinInputNetwork.clearInputSequence(player);
        }
    }

    /**
     * The player's world is already the destination here, so the dragon must be looked up in the
     * world they left.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getPlayer() instanceof ServerPlayerEntity) {
            forceEndForDimensionChange(
                    (ServerPlayerEntity) event.getPlayer(),
                    event.getFrom()
            );
        }
    }

    /**
     * Fallback lookup that walks every entity in the owner's server world. It returns the nearest
     * living, unfinished dragon owned by the owner, comparing squared distance, or null.
     */
    private static KirinProjectiles.KirinDragonProjectile findActiveForOwner(LivingEntity owner) {
        if (!(owner.field_70170_p instanceof ServerWorld)) {
            return null;
        }
        Entity[] candidates = ((ServerWorld) owner.field_70170_p)
                .getEntities()
                .filter(entity -> entity instanceof KirinProjectiles.KirinDragonProjectile)
                .toArray(Entity[]::new);
        KirinProjectiles.KirinDragonProjectile closest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : candidates) {
            KirinProjectiles.KirinDragonProjectile candidate =
                    (KirinProjectiles.KirinDragonProjectile) entity;
            if (!candidate.func_70089_S() || candidate.isFinished()
                    || !candidate.isOwnedBy(owner)) {
                continue;
            }
            double distance = candidate.func_70068_e(owner);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Records the dragon's id on the owner, plus the cast slot for players, overwriting any
     * earlier record.
     */
    private static void setActive(LivingEntity owner, KirinProjectiles.KirinDragonProjectile kirin) {
        if (kirin.func_145782_y() <= 0) {
            throw new IllegalStateException(
                    "Kirin controller must be spawned before it becomes active."
            );
        }
        owner.getPersistentData().func_74768_a(ACTIVE_KIRIN_KEY, kirin.func_145782_y());
        if (owner instanceof ServerPlayerEntity) {
            owner.getPersistentData().func_74768_a(ACTIVE_KIRIN_SLOT_KEY, kirin.getSlot());
        }
    }

    /**
     * Looks up the dragon by stored id in the origin world and asks it to cancel for a transferred
     * owner. If that fails, or the server or origin world cannot be resolved, it falls back to
     * detached cleanup.
     */
    private static boolean forceEndForDimensionChange(
            ServerPlayerEntity player,
            RegistryKey<World> fromWorld
    ) {
        if (player == null) {
            return false;
        }
        CompoundNBT data = player.getPersistentData();
        int entityId = data.func_150297_b(ACTIVE_KIRIN_KEY, 99)
                ? data.func_74762_e(ACTIVE_KIRIN_KEY)
                : 0;
        ServerWorld origin = player.func_184102_h() == null || fromWorld == null
                ? null
                : player.func_184102_h().func_71218_a(fromWorld);
        Entity entity = origin == null || entityId <= 0
                ? null
                : origin.func_73045_a(entityId);
        if (entity instanceof KirinProjectiles.KirinDragonProjectile
                && ((KirinProjectiles.KirinDragonProjectile) entity).isOwnedBy(player)
                && ((KirinProjectiles.KirinDragonProjectile) entity)
                        .cancelAfterOwnerTransfer(player)) {
            return true;
        }
        return finishDetachedPlayerState(player);
    }

    /**
     * Settles a player record whose dragon cannot be reached. It removes both keys, checks the
     * stored slot, then applies the full cooldown. It returns true only when a slot was settled.
     */
    private static boolean finishDetachedPlayerState(ServerPlayerEntity player) {
        if (player == null) {
            return false;
        }
        CompoundNBT data = player.getPersistentData();
        if (!data.func_150297_b(ACTIVE_KIRIN_SLOT_KEY, TAG_ANY_NUMERIC)) {
            // Without a stored slot the entity reference is stale; drop it.
            data.func_82580_o(ACTIVE_KIRIN_KEY);
            return false;
        }
        int slot = data.func_74762_e(ACTIVE_KIRIN_SLOT_KEY);
        // Both keys are removed before validation, so even an invalid slot that throws below
        // leaves no record behind.
        data.func_82580_o(ACTIVE_KIRIN_KEY);
        data.func_82580_o(ACTIVE_KIRIN_SLOT_KEY);
        if (!ShinobiBuildSystem.isNormalSlot(slot)) {
            throw new IllegalStateException(
                    "Detached Kirin state has invalid combat slot " + slot + "."
            );
        }
        applyFullCooldown(player, slot);
        return true;
    }

    /**
     * Closes the channel on the given slot with the full COOLDOWN_TICKS cooldown.
     */
    private static void applyFullCooldown(ServerPlayerEntity player, int slot) {
        JutsuCombatService.finishModernChannel(
                player,
                REQUIREMENT_ID,
                slot,
                COOLDOWN_TICKS
        );
    }

    /**
     * Maps 0 to 1 and leaves every other value unchanged, so seeds passed to the dragon and
     * visuals are never zero.
     */
    private static int nonZeroSeed(int seed) {
        return seed == 0 ? 1 : seed;
    }

    /**
     * Falls back when the vector is null, has a non-finite component, or is shorter than 1e-4
     * (squared length below 1e-8); the fallback is normalised too.
     */
    private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
        if (vector == null || !Double.isFinite(vector.field_72450_a)
                || !Double.isFinite(vector.field_72448_b)
                || !Double.isFinite(vector.field_72449_c)
                || vector.func_189985_c() < 1.0E-8D) {
            return fallback.func_72432_b();
        }
        return vector.func_72432_b();
    }
}
