/*
 * Runs Rock Lee's four scripted taijutsu moves on the server for shinobi NPCs and for players, and
 * defines the two synced visual entities those moves spawn. A cast method checks the caster and
 * target, builds a Script and stores it in SCRIPTS under the caster. onLivingUpdate then advances
 * that script each tick by its age: it places the caster (NPCs are teleported, players steered by
 * velocity), lands hits and, for the two lotus moves, launches the target. A launched target is
 * entered in VICTIMS, and three handlers keep it on its scripted path with its stun anchored to
 * it: the high-priority update handler, the end-of-world-tick handler and the low-priority update
 * handler. A script ends through finish, breakLotus, collapse, whiff or recover, which release the
 * victim, restore the caster and arm FALL_GUARD so a later landing does no fall damage.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.RockLeeTaijutsuRenderer;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.GroundBursts;
import net.mcreator.iceeramen.systems.jutsu.JutsuCameraShake;
import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionTransparent;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.LeeClanTaijutsu;
import net.mcreator.iceeramen.systems.jutsu.LeeEightGatesSystem;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.TaijutsuWindClientEffects;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.KaguyaJutsuModeSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;
import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightMelee;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcPhaseDirector;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.item.UseAction;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Rock Lee's scripted taijutsu, used by NPCs and by players:
 * <ul>
 *   <li><b>Leaf Hurricane</b>: a spin around his own body in two passes — a low sweep for
 *       grounded targets and a high kick for airborne ones — with light knockback.</li>
 *   <li><b>Weights Off</b>: he stands still and drops both leg weights, then gains the
 *       weights-off mode (NPCs) or {@link LeeClanTaijutsu#applyWeightsOffBuff} (players).</li>
 *   <li><b>Front Lotus</b>: dashes behind the target, launches it, spins around it in the
 *       air and slams it down.</li>
 *   <li><b>Reverse Lotus</b>: opens the gates, turns invisible, reappears behind the target,
 *       lifts it with a strike barrage and slams it down. NPCs pay with health, but never
 *       below the next phase threshold.</li>
 * </ul>
 * Airborne victims and released participants are kept safe from fall damage for a short time.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RockLeeTaijutsu extends IceeramenModElements.ModElement {

    /**
     * Tags for the full stun each lotus applies. isFullyStunnedFrom, moveFullStunAnchorFrom and
     * clearFullStunFrom are all called with one of these, so a lotus only checks, moves or clears
     * the stun it applied itself. Script.controlSource picks the tag from the move.
     */
    private static final String FRONT_CONTROL_SOURCE = "npc_front_lotus";
    private static final String REVERSE_CONTROL_SOURCE = "npc_reverse_lotus";

    /** Set once the NPC has used Reverse Lotus; it never casts it again. */
    private static final String REVERSE_USED_KEY = "iceeramen_reverse_lotus_used";
    /**
     * Used only by clearLift. The probe box is the target's box widened by 0.3 on each horizontal
     * side and raised in 0.25 steps, so head room is measured slightly wider than the victim
     * itself.
     */
    private static final double LOTUS_ROOF_GROW = 0.3;
    private static final double LOTUS_ROOF_STEP = 0.25;
    /** Set once the NPC's Eight Gates are open. */
    private static final String GATES_OPEN_KEY = "iceeramen_lee_gates_open";
    /**
     * Persistent flag written by applyWeightsOff. It is true when the NPC was attached to a fight
     * at that moment, and reconcileWeightsOff uses it to clear the mode once the NPC is no longer
     * attached.
     */
    private static final String WEIGHTS_FIGHT_KEY = "iceeramen_weights_off_fight";
    /**
     * Fraction of the gap between the expected and the actual position added to each tick's
     * velocity by steer and by the victim catch-up. MAX_VICTIM_STEP caps the length of that
     * velocity at 2.2 blocks per tick in both places.
     */
    private static final double PATH_CORRECTION = 0.35;
    private static final double MAX_VICTIM_STEP = 2.2;
    /**
     * Extra ticks past the air window after which onVictimUpdateBefore drops a victim whose script
     * never ended, for example with 60 air ticks a victim is released once its air age passes 220.
     */
    private static final int STALE_SCRIPT_TICKS = 160;
    /**
     * Distance in blocks from the last steered point at which tickScript ends a player's script.
     * PLAYER_GRAB_SLACK widens the Front Lotus grab reach for players only, and PLAYER_VIEW_RANGE
     * bounds both player bursts and the viewers list.
     */
    private static final double PLAYER_DRIFT_BREAK = 10.0;
    private static final double PLAYER_GRAB_SLACK = 1.5;
    private static final double PLAYER_VIEW_RANGE = 64.0;

    /**
     * Entity type for the bandage and gate-steam visual. Velocity updates are off because the
     * entity moves itself to its owner on both sides every tick. The custom client factory builds
     * it from the spawn packet, and initElements adds it to the mod's entity list.
     */
    public static final EntityType<LotusBandageEntity> LOTUS_BANDAGE =
            (EntityType<LotusBandageEntity>) (EntityType<?>) EntityType.Builder.func_220322_a(LotusBandageEntity::new,
                            EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
                    .setUpdateInterval(3).setCustomClientFactory(LotusBandageEntity::new).func_220321_a(0.1F, 0.1F)
                    .func_206830_a("npc_lotus_bandage").setRegistryName("npc_lotus_bandage");

    /** Visual leg weight dropped during Weights Off. */
    public static final EntityType<LegWeightEntity> LEG_WEIGHT =
            (EntityType<LegWeightEntity>) (EntityType<?>) EntityType.Builder.func_220322_a(LegWeightEntity::new,
                            EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(64)
                    .setUpdateInterval(10).setCustomClientFactory(LegWeightEntity::new).func_220321_a(0.3F, 0.2F)
                    .func_206830_a("npc_leg_weight").setRegistryName("npc_leg_weight");

    /**
     * Active script per caster, for NPCs and players alike. Weak keys let an unloaded caster drop
     * out without an explicit cleanup. There is at most one script per caster, because ready and
     * readyPlayer refuse anyone already scripted. leeOf scans this map to find the caster that
     * owns a script.
     */
    private static final Map<LivingEntity, Script> SCRIPTS = new WeakHashMap<>();
    /**
     * Victim UUID to the script holding it in the air. Entries are added when the launch succeeds
     * and removed on landing, break, finish, death or staleness. The value is the same Script
     * object that SCRIPTS holds, which lets finish tell by identity whether the victim still
     * belongs to it.
     */
    private static final Map<UUID, Script> VICTIMS = new HashMap<>();
    /**
     * UUID to the world time until which that entity's fall distance is reset on each update.
     * guardFall removes the entry as soon as the entity touches ground or water, or once the time
     * has passed.
     */
    private static final Map<UUID, Long> FALL_GUARD = new HashMap<>();
    /**
     * Gate-steam entity per owner, for NPCs with open gates and for players with an open gate.
     * gatesBurst only shows a burst for owners found here.
     */
    private static final Map<LivingEntity, LotusBandageEntity> GATES = new WeakHashMap<>();

    /**
     * True only while strikeWith runs the attack, so onLivingHurt does not add the wind-impact
     * burst to damage this class applies itself.
     */
    private static boolean applyingScriptedHit;

    static {
        // Registered once, when the class loads. Every phase change of any NPC fight reaches
        // onPhaseEntered, which decides whether the gates open.
        NpcPhaseDirector.addListener(RockLeeTaijutsu::onPhaseEntered);
    }

    /**
     * The renderer's model handler is registered on the mod bus only on the client. DistExecutor
     * keeps the client-only renderer class from loading on a dedicated server.
     */
    public RockLeeTaijutsu(IceeramenModElements instance) {
        super(instance, 2620);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
                        .register(new RockLeeTaijutsuRenderer.ModelRegisterHandler()));
    }

    /**
     * Both visual entity types are handed to the mod's element list for registration; nothing here
     * spawns them.
     */
    @Override
    public void initElements() {
        elements.entities.add(() -> LOTUS_BANDAGE);
        elements.entities.add(() -> LEG_WEIGHT);
    }

    // === Scripted combos ===================================================

    enum Move {
        /**
         * tickScript picks the per-tick routine from this value, and the two lotus values share
         * the airborne, break and victim logic.
         */
        LEAF_HURRICANE, WEIGHTS_OFF, FRONT_LOTUS, REVERSE_LOTUS
    }

    /**
     * Per-cast state shared by the tick routines and the victim handlers. Ages are world ticks
     * since start, or since airStart once the victim has been launched. The values -1 in airStart
     * and recoverUntil mean "not launched yet" and "not recovering".
     */
    static final class Script {
        final Move move;
        /**
         * World game time at the cast. Every pre-launch step, such as the dash at age 10 or the
         * gate flash at age 14, is counted from here.
         */
        final long start;
        final UUID targetId;
        /**
         * True when the NPC had AI at the cast. begin switches AI off, and finish or breakLotus
         * switch it back on only when this is set, so an NPC that started without AI stays without
         * it. It is always false for players.
         */
        final boolean restoreAi;
        /**
         * Cast position. The player Leaf Hurricane replaces it each tick with the player's x and z
         * and the lowest y reached so far.
         */
        Vector3d origin;
        /**
         * Network entity ids already struck by this Leaf Hurricane, so each candidate takes at
         * most one of the two passes.
         */
        final Set<Integer> hit = new HashSet<>();
        /** Player-only: the ability that started the script (requirement id); null for NPCs. */
        @Nullable final String requirementId;
        // Damage per hit: NPCs use the level formula, players pass it in.
        float hurricaneDamage;
        float launchDamage;
        float slamDamage;
        float strikeDamage;
        float reverseSlamDamage;
        // Player-only: last steered position; drifting too far from it breaks the script.
        @Nullable
        Vector3d steerPrev;

        /**
         * Facing in degrees used by hold for NPCs. Several phases recompute it each tick toward
         * the target before using it.
         */
        float yaw;

        /**
         * Take-off point of the victim. It stays null until the launch, so victimAt and leeY must
         * only run once airStart is set.
         */
        @Nullable
        Vector3d axis;
        /**
         * Start angle in radians of Lee's orbit around the axis, as atan2 of the z and x offsets.
         * cos gives the x offset and sin the z offset of his position.
         */
        double orbitBase;
        /**
         * Multiplies the scripted rise of the victim. fitUnderRoof lowers it when the head room is
         * shorter than the full lift.
         */
        double heightScale = 1.0;
        /**
         * Highest y Lee's feet may take in the air, set by fitUnderRoof so his head stays below
         * the same roof as the victim's.
         */
        double leeCeiling = Double.MAX_VALUE;
        /**
         * Lee's position at the first dash tick of Front Lotus. The dash arc runs from here to the
         * spot behind the target.
         */
        Vector3d dashFrom;
        /**
         * World time of the launch, or -1 before it. Most checks use this field to tell a launched
         * lotus from a pending one.
         */
        long airStart = -1;
        /**
         * World time at which an NPC recovery ends, or -1. While it is set, the lotus tick
         * routines only call recover, and onLivingHurt no longer breaks the script.
         */
        long recoverUntil = -1;
        /**
         * landed ends the airborne window normally, and broken ends it early. A broken flag set
         * from onLivingHurt or onLivingDeath is acted on by the caster's next tick.
         */
        boolean landed;
        boolean broken;
        /**
         * absorbed records that an absorbing defence negated the Reverse Lotus, so the player's
         * after-effects still apply. invisible records that the gathering phase made Lee
         * invisible, so every exit path can reveal him.
         */
        boolean absorbed;
        boolean invisible;
        /**
         * Bandage visual spawned by the cast. It may be null when the spawn is refused, so every
         * use checks it.
         */
        @Nullable
        LotusBandageEntity vfx;

        Script(Move move, long start, UUID targetId, boolean restoreAi, Vector3d origin, float yaw,
               @Nullable String requirementId) {
            this.move = move;
            this.start = start;
            this.targetId = targetId;
            this.restoreAi = restoreAi;
            this.origin = origin;
            this.yaw = yaw;
            this.requirementId = requirementId;
        }

        /**
         * NPC scripts are built with a null requirement id and player scripts with a non-null one,
         * so this is the only player test the script needs.
         */
        boolean player() {
            return requirementId != null;
        }

        /**
         * The window in which the captivity handlers act: launched, not yet landed, not broken.
         */
        boolean airborneVictim() {
            return airStart >= 0 && !landed && !broken;
        }

        /**
         * Rise from the shared height curve for the move, scaled to the head room and added to the
         * axis. For example a curve value of 4.0 with heightScale 0.5 puts the victim 2.0 above
         * the take-off point.
         */
        Vector3d victimAt(double age) {
            double rise = move == Move.FRONT_LOTUS ? RockLeeTaijutsuMath.frontLotusVictimHeight(age)
                    : RockLeeTaijutsuMath.reverseLotusVictimHeight(age);
            return axis.func_72441_c(0.0, rise * heightScale, 0.0);
        }

        /**
         * Clamps between the take-off height and the roof ceiling. With the axis at y 64 and the
         * ceiling at 69.2, a request for 70 gives 69.2 and a request for 63 gives 64.
         */
        double leeY(double y) {
            return Math.max(axis.field_72448_b, Math.min(y, leeCeiling));
        }

        int airTicks() {
            return move == Move.FRONT_LOTUS ? RockLeeTaijutsuMath.frontLotusAirTicks()
                    : RockLeeTaijutsuMath.reverseLotusAirTicks();
        }

        String controlSource() {
            return move == Move.FRONT_LOTUS ? FRONT_CONTROL_SOURCE : REVERSE_CONTROL_SOURCE;
        }
    }

    /**
     * Covers player casters as well as NPCs, since both are keys of SCRIPTS.
     */
    public static boolean isScripted(@Nullable LivingEntity npc) {
        return npc != null && SCRIPTS.containsKey(npc);
    }

    /** True while a scripted combo drives this NPC, so Epic Fight hit sparks are skipped. */
    public static boolean suppressesEpicFightHitSparks(@Nullable net.minecraft.entity.LivingEntity attacker) {
        // Only shinobi NPCs qualify, so a player running a script never suppresses these sparks.
        if (!(attacker instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity)) return false;
        return isScripted(attacker);
    }

    /** True while the entity is held in the air by a Front or Reverse Lotus. */
    public static boolean isLotusVictim(@Nullable net.minecraft.entity.LivingEntity entity) {
        // Keyed by UUID, so the check still holds if the victim is a different object for the same
        // entity.
        return entity != null && VICTIMS.containsKey(entity.func_110124_au());
    }

    /** The participant's ability requirement id, or null when not a player participant. */
    @Nullable
    public static String playerScriptRequirement(@Nullable LivingEntity player) {
        Script script = player == null ? null : SCRIPTS.get(player);
        return script == null ? null : script.requirementId;
    }

    // === NPC casting ======================================================

    static boolean phaseAllows(ShinobiNpcEntity.CustomEntity npc, String moveId) {
        // The move's last_phase parameter defaults to 0, and the comparison with the NPC's current
        // phase number is left to the math class.
        double lastPhase = NpcFightRuntime.moveParam(npc, moveId, "last_phase", 0);
        return RockLeeTaijutsuMath.phaseAllows(npc.getCombatPhaseNumber(), lastPhase);
    }

    public static boolean canLeafHurricane(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!ready(npc, target) || !npc.func_233570_aj_() || !phaseAllows(npc, "npc_leaf_hurricane")) return false;
        double distance = npc.func_70032_d(target);
        // Reach is 3.4 plus half the target's width, for example 3.7 against a target 0.6 wide,
        // and Lee must see the target.
        return distance <= 3.4 + target.func_213311_cf() * 0.5 && npc.func_70685_l(target);
    }

    /**
     * Weights Off needs no target: it only requires a living, idle NPC in a server world
     * that has not dropped its weights yet.
     */
    public static boolean canWeightsOff(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // The active weights-off mode is what prevents a second cast; the persistent flag alone
        // does not block it.
        return npc != null && npc.func_70089_S() && !isScripted(npc)
                && npc.field_70170_p instanceof net.minecraft.world.server.ServerWorld
                && !NpcFightMelee.hasMode(npc, "npc_weights_off");
    }

    public static boolean canFrontLotus(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        // Both must stand on the ground. The target must not be riding or in water, not be held by
        // another lotus and not be fully stunned already, because the grab stun would otherwise
        // collide with the existing one.
        if (!ready(npc, target) || !npc.func_233570_aj_() || !target.func_233570_aj_() || target.func_184218_aH()
                || target.func_70090_H() || isLotusVictim(target) || CombatControlStatusSystem.isFullyStunned(target)
                || !phaseAllows(npc, "npc_front_lotus")) {
            return false;
        }
        double distance = npc.func_70032_d(target);
        // The lower bound of 1.5 leaves room for the dash arc to the spot behind the target.
        // Unlike Leaf Hurricane, the target's width does not enter this range.
        return distance >= 1.5 && distance <= 11.0 && npc.func_70685_l(target);
    }

    public static boolean canReverseLotus(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!ready(npc, target) || !npc.func_233570_aj_() || target.func_184218_aH() || target.func_70090_H()
                || isLotusVictim(target) || CombatControlStatusSystem.isFullyStunned(target)
                || npc.getPersistentData().func_74767_n(REVERSE_USED_KEY)
                || !phaseAllows(npc, "npc_reverse_lotus")) {
            return false;
        }
        // Reverse Lotus only starts while the target's health ratio qualifies.
        double health = target.func_110138_aP() <= 0 ? 0 : target.func_110143_aJ() / target.func_110138_aP();
        if (!RockLeeTaijutsuMath.reverseLotusWantsTarget(health)) return false;
        double distance = npc.func_70032_d(target);
        return distance <= 8.0 && npc.func_70685_l(target);
    }

    /**
     * Shared NPC preconditions: both alive, Lee not removed, on a server world, both in the same
     * world, not already scripted, not riding, neither rooted nor silenced.
     */
    private static boolean ready(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return npc != null && target != null && npc.func_70089_S() && target.func_70089_S()
                && !npc.field_70128_L && npc.field_70170_p instanceof net.minecraft.world.server.ServerWorld
                && target.field_70170_p == npc.field_70170_p && !isScripted(npc) && !npc.func_184218_aH()
                && !CombatControlStatusSystem.isMovementRooted(npc) && !CombatControlStatusSystem.isJutsuSilenced(npc);
    }

    // === Player casting ===================================================

    /** Common checks for a player starting a combo. */
    public static boolean readyPlayer(@Nullable ServerPlayerEntity player) {
        // The player preconditions also reject spectators and a player who is currently held in
        // the air by someone else's lotus.
        return player != null && player.func_70089_S() && !player.field_70128_L && !player.func_175149_v()
                && player.field_70170_p instanceof net.minecraft.world.server.ServerWorld
                && !isScripted(player) && !player.func_184218_aH() && !isLotusVictim(player)
                && !CombatControlStatusSystem.isFullyStunned(player) && !CombatControlStatusSystem.isMovementRooted(player)
                && !CombatControlStatusSystem.isJutsuSilenced(player);
    }

    /** Front Lotus checks for players: range 11 plus half the target's width, target near the ground and in sight. */
    public static boolean canPlayerFrontLotus(ServerPlayerEntity player, @Nullable LivingEntity target) {
        // canHit applies the hostile-target and wood-clone rules. The reach here is 11 plus half
        // the target's width, for example 11.5 against a target 1.0 wide, and it has no minimum
        // distance, unlike the NPC check.
        if (!readyPlayer(player) || target == null || !target.func_70089_S()
                || target.field_70170_p != player.field_70170_p || target.func_184218_aH() || target.func_70090_H()
                || isLotusVictim(target) || CombatControlStatusSystem.isFullyStunned(target)
                || !canHit(player, target)) return false;
        return player.func_70032_d(target) <= 11.0 + target.func_213311_cf() * 0.5
                && nearGround(target) && player.func_70685_l(target);
    }

    /** Reverse Lotus checks for players: range 8 plus half the target's width, same ground rule as Front Lotus. */
    public static boolean canPlayerReverseLotus(ServerPlayerEntity player, @Nullable LivingEntity target) {
        if (!readyPlayer(player) || target == null || !target.func_70089_S()
                || target.field_70170_p != player.field_70170_p || target.func_184218_aH() || target.func_70090_H()
                || isLotusVictim(target) || CombatControlStatusSystem.isFullyStunned(target)
                || !canHit(player, target)) return false;
        return player.func_70032_d(target) <= 8.0 + target.func_213311_cf() * 0.5
                && nearGround(target) && player.func_70685_l(target);
    }

    /** True when the target stands on the ground or is at most 1.3 blocks above it. */
    private static boolean nearGround(LivingEntity target) {
        // Off the ground, the height is measured to the ground point found below the target. At
        // 1.2 above it the check passes, at 1.4 it fails, and where no ground is found it fails
        // too.
        if (target.func_233570_aj_()) return true;
        if (!(target.field_70170_p instanceof net.minecraft.world.server.ServerWorld)) return false;
        Vector3d ground = NpcSubstitutionReaction.groundAt((net.minecraft.world.server.ServerWorld) target.field_70170_p,
                target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
        return ground != null && target.func_226278_cu_() - ground.field_72448_b <= 1.3;
    }

    // === Environment ======================================================

    /** Free head room above the target, measured in 0.25 steps with a slightly widened box, capped at max. */
    static double clearLift(LivingEntity target, double max) {
        // Steps upward from 0.25 and keeps the last step whose raised box is free of collisions.
        // The loop stops at the first blocked step, so open air above a low ceiling is never
        // counted. Free up to 2.0 and blocked at 2.25 gives 2.0. The small epsilon lets the exact
        // max step pass despite rounding.
        net.minecraft.world.World world = target.field_70170_p;
        net.minecraft.util.math.AxisAlignedBB box = target.func_174813_aQ().func_72314_b(LOTUS_ROOF_GROW, 0.0, LOTUS_ROOF_GROW);
        double clear = 0;
        for (double y = LOTUS_ROOF_STEP; y <= max + 1.0E-6
                && world.func_226665_a__(target, box.func_72317_d(0.0, y, 0.0)); y += LOTUS_ROOF_STEP) {
            clear = y;
        }
        return Math.min(clear, max);
    }

    /** Scales the lift to the head room above the victim and keeps Lee below the roof. */
    private static void fitUnderRoof(LivingEntity lee, Script script, LivingEntity target, double full) {
        // roomTop is the highest the victim's head can rise, and lift is the rise available from
        // the axis. Example: feet and axis at 64, clear 3.0, height 1.8 gives roomTop 68.8 and
        // lift 3.0, and for a Lee 1.8 tall the ceiling is 67.0. For player casters the axis may
        // sit below the feet, so the lift includes that gap.
        double roomTop = target.func_226278_cu_() + clearLift(target, full + 2.0) + target.func_213302_cg();
        double lift = roomTop - target.func_213302_cg() - script.axis.field_72448_b;
        script.heightScale = RockLeeTaijutsuMath.lotusHeightScale(lift, full);
        script.leeCeiling = roomTop - lee.func_213302_cg();
    }

    // === NPC combos =======================================================

    public static boolean castLeafHurricane(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canLeafHurricane(npc, target)) return false;
        // The hold of 15 ticks only raises the NPC's cast cooldown. The move itself ends at age 11
        // and then adds a 12-tick cast lock.
        Script script = begin(npc, Move.LEAF_HURRICANE, target, 15);
        NpcFightRuntime.bark(npc, "leaf_hurricane");
        burst(npc, 0, script.origin.func_72441_c(0.0, 0.08, 0.0), Vector3d.field_186680_a, 3.0f);
        return true;
    }

    public static boolean castWeightsOff(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (!canWeightsOff(npc, target)) return false;
        // With no usable target, the script is aimed at the NPC itself. Its targetId is then its
        // own UUID, and it keeps its current body yaw instead of turning.
        LivingEntity facing = target != null && target.func_70089_S() && target.field_70170_p == npc.field_70170_p
                ? target : null;
        Script script = begin(npc, Move.WEIGHTS_OFF, facing == null ? npc : facing, 46);
        if (facing == null) {
            script.yaw = npc.field_70761_aq;
            face(npc, script.yaw);
        }
        NpcFightRuntime.bark(npc, "weights_off");
        script.vfx = LotusBandageEntity.spawn(npc, null, 3);
        return true;
    }

    public static boolean castFrontLotus(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canFrontLotus(npc, target)) return false;
        // The cooldown covers the grab tick, the air window, the 40-tick recovery set by landFront
        // and 6 more ticks, so the NPC cannot start another cast before the combo can have ended.
        Script script = begin(npc, Move.FRONT_LOTUS, target,
                RockLeeTaijutsuMath.frontLotusGrabTick() + RockLeeTaijutsuMath.frontLotusAirTicks() + 40 + 6);
        NpcFightRuntime.bark(npc, "front_lotus");
        script.vfx = LotusBandageEntity.spawn(npc, target, LotusBandageEntity.KIND_FRONT);
        return true;
    }

    public static boolean castReverseLotus(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canReverseLotus(npc, target)) return false;
        // The flag is written before the combo runs, so a Reverse Lotus that later misses, is
        // absorbed or breaks still counts as used, and canReverseLotus refuses it from then on.
        npc.getPersistentData().func_74757_a(REVERSE_USED_KEY, true);
        Script script = begin(npc, Move.REVERSE_LOTUS, target,
                RockLeeTaijutsuMath.reverseLotusFirstStrikeTick() + RockLeeTaijutsuMath.reverseLotusAirTicks() + 80 + 6);
        NpcFightRuntime.bark(npc, "reverse_lotus");
        // openGates does nothing when the gates are already open, for example after the configured
        // phase already opened them.
        openGates(npc);
        gatesBurst(npc);
        burst(npc, 6, script.origin, Vector3d.field_186680_a, 1.2f);
        sound(npc, SoundEvents.field_187524_aN, script.origin, 0.9f, 0.62f);
        script.vfx = LotusBandageEntity.spawn(npc, target, LotusBandageEntity.KIND_REVERSE);
        return true;
    }

    /**
     * Shared NPC start. It switches AI off when it was on, stops navigation, drops horizontal and
     * upward motion while keeping a fall in progress, raises the cast cooldown to at least the
     * hold and faces the target. The damage values for every move are filled from the NPC's level
     * scale, whichever move runs.
     */
    private static Script begin(ShinobiNpcEntity.CustomEntity npc, Move move, LivingEntity target, int holdTicks) {
        long now = npc.field_70170_p.func_82737_E();
        boolean ai = !npc.func_175446_cd();
        float yaw = yawToward(npc.func_213303_ch(), target.func_213303_ch());
        Script script = new Script(move, now, target.func_110124_au(), ai, npc.func_213303_ch(), yaw, null);
        float scale = NpcJutsuCaster.levelScale(npc);
        script.hurricaneDamage = RockLeeTaijutsuMath.leafHurricaneDamage(scale);
        script.launchDamage = RockLeeTaijutsuMath.frontLotusLaunchDamage(scale);
        script.slamDamage = RockLeeTaijutsuMath.frontLotusSlamDamage(scale);
        script.strikeDamage = RockLeeTaijutsuMath.reverseLotusStrikeDamage(scale);
        script.reverseSlamDamage = RockLeeTaijutsuMath.reverseLotusSlamDamage(scale);
        if (ai) {
            npc.func_94061_f(true);
        }
        npc.func_70661_as().func_75499_g();
        // Math.min keeps only downward motion: a vertical speed of 0.3 becomes 0, while -0.5 stays
        // -0.5.
        npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
        // Never shortens a cooldown that is already longer than this move's hold.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), holdTicks));
        face(npc, yaw);
        SCRIPTS.put(npc, script);
        return script;
    }

    // === Player combos (server side; client sends only the intent) ========

    public static boolean castPlayerLeafHurricane(ServerPlayerEntity player, String requirementId, float damage) {
        if (!readyPlayer(player)) return false;
        // A player Leaf Hurricane targets the player's own UUID, and its damage comes from the
        // caller rather than the level formula.
        Script script = beginPlayer(player, Move.LEAF_HURRICANE, player, requirementId);
        script.hurricaneDamage = damage;
        burst(player, 0, script.origin.func_72441_c(0.0, 0.08, 0.0), Vector3d.field_186680_a, 3.0f);
        return true;
    }

    /** Weights Off for players; the player must be on the ground. */
    public static boolean castPlayerWeightsOff(ServerPlayerEntity player, String requirementId) {
        if (!readyPlayer(player) || !player.func_233570_aj_()) return false;
        Script script = beginPlayer(player, Move.WEIGHTS_OFF, player, requirementId);
        script.vfx = LotusBandageEntity.spawn(player, null, LotusBandageEntity.KIND_WEIGHTS);
        // Carrying marks the bandage while the player's combo runs. finish clears it again.
        if (script.vfx != null) script.vfx.setCarrying(true);
        return true;
    }

    public static boolean castPlayerFrontLotus(ServerPlayerEntity player, LivingEntity target, String requirementId,
                                               float launchDamage, float slamDamage) {
        if (!canPlayerFrontLotus(player, target)) return false;
        Script script = beginPlayer(player, Move.FRONT_LOTUS, target, requirementId);
        script.launchDamage = launchDamage;
        script.slamDamage = slamDamage;
        script.vfx = LotusBandageEntity.spawn(player, target, LotusBandageEntity.KIND_FRONT);
        if (script.vfx != null) script.vfx.setCarrying(true);
        return true;
    }

    public static boolean castPlayerReverseLotus(ServerPlayerEntity player, LivingEntity target, String requirementId,
                                                 float strikeDamage, float slamDamage) {
        if (!canPlayerReverseLotus(player, target)) return false;
        Script script = beginPlayer(player, Move.REVERSE_LOTUS, target, requirementId);
        script.strikeDamage = strikeDamage;
        script.reverseSlamDamage = slamDamage;
        // Shows a gate burst only if the player already has a live gate-steam entity in GATES.
        gatesBurst(player);
        burst(player, 6, script.origin, Vector3d.field_186680_a, 1.2f);
        sound(player, SoundEvents.field_187524_aN, script.origin, 0.9f, 0.62f);
        script.vfx = LotusBandageEntity.spawn(player, target, LotusBandageEntity.KIND_REVERSE);
        if (script.vfx != null) script.vfx.setCarrying(true);
        return true;
    }

    /**
     * restoreAi is false because players have no AI to restore. steerPrev starts at the current
     * position, so the first steer adds no correction term.
     */
    private static Script beginPlayer(ServerPlayerEntity player, Move move, LivingEntity target, String requirementId) {
        long now = player.field_70170_p.func_82737_E();
        float yaw = (target == player) ? player.field_70177_z
                : yawToward(player.func_213303_ch(), target.func_213303_ch());
        Script script = new Script(move, now, target.func_110124_au(), false, player.func_213303_ch(), yaw, requirementId);
        script.steerPrev = player.func_213303_ch();
        player.field_70143_R = 0f; // Fall distance gathered before the script must not hurt on landing.
        SCRIPTS.put(player, script);
        return script;
    }

    /** Ends the player's active script; a lotus already in the air is broken off. */
    public static boolean cancelPlayerScript(@Nullable ServerPlayerEntity player) {
        Script script = player == null ? null : SCRIPTS.get(player);
        if (script == null) return false;
        // Only a lotus that is already airborne and not landed is broken. A pending, landed or
        // non-lotus script simply ends.
        if (player.field_70170_p instanceof net.minecraft.world.server.ServerWorld && (script.move == Move.FRONT_LOTUS
                || script.move == Move.REVERSE_LOTUS) && script.airStart >= 0 && !script.landed) {
            breakLotus(player, script, resolve((net.minecraft.world.server.ServerWorld) player.field_70170_p,
                    script.targetId), player.field_70170_p.func_82737_E());
        } else {
            finish(player, script);
        }
        return true;
    }

    // === Runtime ==========================================================

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // Runs server-side for every living entity. The fall guard is checked for any entity once
        // a guard exists, and NPCs reconcile weights off on every 16th tick of their age. Living
        // entities that are neither NPCs nor players stop here, so only those two kinds can run
        // scripts.
        LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return;
        if (!FALL_GUARD.isEmpty()) guardFall(entity);
        if (entity instanceof ShinobiNpcEntity.CustomEntity) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
            if ((npc.field_70173_aa & 15) == 0) reconcileWeightsOff(npc);
        } else if (!(entity instanceof ServerPlayerEntity)) return;
        if (SCRIPTS.isEmpty()) return;
        Script script = SCRIPTS.get(entity);
        if (script == null) return;
        // A dead or removed caster ends its script here, which also releases any victim it still
        // holds.
        if (!entity.func_70089_S() || entity.field_70128_L) {
            finish(entity, script);
            return;
        }
        tickScript(entity, script);
    }

    /**
     * The target is resolved by UUID every tick and may be null once it leaves or unloads; each
     * move handles that itself. The mob path is cleared every tick so navigation does not fight
     * the scripted placement.
     */
    private static void tickScript(LivingEntity lee, Script script) {
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) lee.field_70170_p;
        long now = world.func_82737_E();
        int age = (int) (now - script.start);
        LivingEntity target = resolve(world, script.targetId);
        clearPath(lee);
        if (script.player() && script.steerPrev != null
                && lee.func_213303_ch().func_72438_d(script.steerPrev) > PLAYER_DRIFT_BREAK) {
            // A player pulled far away from the steered path ends the combo.
            if (script.airborneVictim()) breakLotus(lee, script, target, now);
            else finish(lee, script);
            return;
        }
        switch (script.move) {
            case LEAF_HURRICANE:
                tickLeafHurricane(lee, script, target, age);
                break;
            case WEIGHTS_OFF:
                tickWeightsOff(lee, script, target, age);
                break;
            case FRONT_LOTUS:
                tickFrontLotus(lee, script, target, age, now);
                break;
            case REVERSE_LOTUS:
                tickReverseLotus(lee, script, target, age, now);
                break;
            default:
                finish(lee, script);
        }
    }

    /**
     * Charge runs for ages 0 to 2, the low pass fires at age 4, the high pass at age 7, and the
     * script ends at age 11. For NPCs the body rises on a sine arc peaking at 0.55 when t is 0.5,
     * which is age 7. The yaw turns 84 degrees per active tick, 672 degrees over the 8 ticks from
     * age 3 to 10.
     */
    private static void tickLeafHurricane(LivingEntity lee, Script script, @Nullable LivingEntity target, int age) {
        int charge = 3, end = 11;
        double y = 0;
        if (script.player()) {
            // Players move freely: the spin follows them, with a small hop on the first active tick if grounded.
            script.origin = new Vector3d(lee.func_226277_ct_(), Math.min(script.origin.field_72448_b, lee.func_226278_cu_()),
                    lee.func_226281_cx_());
            if (age < charge) return;
            if (age == charge && lee.func_233570_aj_()) {
                // The hop of 0.42 upward velocity keeps the player's horizontal motion as it is.
                nudge((ServerPlayerEntity) lee, new Vector3d(lee.func_213322_ci().field_72450_a, 0.42,
                        lee.func_213322_ci().field_72449_c));
            }
        } else {
            if (age < charge) {
                if (target != null) script.yaw = yawToward(lee.func_213303_ch(), target.func_213303_ch());
                hold(lee, script, script.origin, script.yaw);
                return;
            }
            double t = (double) (age - charge) / (end - charge);
            y = 0.55 * Math.sin(Math.PI * MathHelper.func_151237_a(t, 0.0, 1.0));
            script.yaw = MathHelper.func_76142_g(script.yaw + 84f);
            hold(lee, script, script.origin.func_72441_c(0.0, y, 0.0), script.yaw);
        }
        if (age == charge + 1) {
            lee.func_184609_a(Hand.MAIN_HAND);
            // Passing true selects the low pass, which hits candidates grounded at foot level. The
            // later call with false hits the rest.
            hurricaneHits(lee, script, true);
            burst(lee, 1, script.origin.func_72441_c(0.0, 0.22, 0.0), Vector3d.field_186680_a, 3.0f);
            sound(lee, SoundEvents.field_187730_dW, script.origin, 0.95f, 0.82f);
        } else if (age == charge + 4) {
            lee.func_184609_a(Hand.OFF_HAND);
            hurricaneHits(lee, script, false);
            burst(lee, 2, script.origin.func_72441_c(0.0, 1.15 + y, 0.0), Vector3d.field_186680_a, 3.0f);
            sound(lee, SoundEvents.field_187524_aN, script.origin, 0.7f, 1.25f);
        }
        if (age >= end) {
            // The NPC is put back at the cast position before the script ends. castLock then adds
            // 12 ticks of cooldown for NPCs and does nothing for players.
            if (!script.player()) hold(lee, script, script.origin, script.yaw);
            finish(lee, script);
            castLock(lee, 12);
        }
    }

    /**
     * One hurricane pass around the caster: the low sweep hits grounded targets, the high
     * kick hits airborne ones. Each target is hit at most once per script.
     */
    private static void hurricaneHits(LivingEntity lee, Script script, boolean airSweep) {
        // The effect context lets a defence absorb the whole pass before any target is checked.
        // Candidates are taken from a box reaching 3 blocks out, 3 blocks up and 0.6 down from the
        // center. They must then lie within 3 plus half their width horizontally, be hittable, not
        // yet struck, and have area line of effect from 0.6 above the center.
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) lee.field_70170_p;
        Vector3d center = script.origin;
        final double radius = 3.0;
        final float damage = script.hurricaneDamage;
        final double verticalReach = 3.0;
        final double footFront = 0.6;
        String hurricaneAreaId = script.player() ? script.requirementId : "npc_leaf_hurricane";
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterCylinder(world, hurricaneAreaId, lee, center, radius, footFront, verticalReach)) {
            if (JutsuEffectContext.current().tryAbsorb()) return;
            net.minecraft.util.math.AxisAlignedBB box = new net.minecraft.util.math.AxisAlignedBB(center, center)
                    .func_72314_b(radius, 0.0, radius).func_72321_a(0.0, verticalReach, 0.0).func_72321_a(0.0, -footFront, 0.0);
            for (LivingEntity candidate : MultipartCombatTargets.livingEntities(world, box,
                    e -> e != lee && e.func_70089_S())) {
                if (script.hit.contains(candidate.func_145782_y()) || !canHit(lee, candidate)) continue;
                double dx = candidate.func_226277_ct_() - center.field_72450_a;
                double dz = candidate.func_226281_cx_() - center.field_72449_c;
                double reach = radius + candidate.func_213311_cf() * 0.5;
                if (dx * dx + dz * dz > reach * reach) continue;
                // The sweep catches grounded targets, the high kick airborne ones.
                boolean groundedAtFeet = candidate.func_233570_aj_()
                        && candidate.func_226278_cu_() - center.field_72448_b <= 0.6;
                if (airSweep == groundedAtFeet && JutsuRadialCombat.hasAreaLineOfEffect(
                        world, center.func_72441_c(0.0, footFront, 0.0), candidate)) {
                    // The id is recorded before the strike, so a target whose damage was refused
                    // is not tried again by the second pass.
                    script.hit.add(candidate.func_145782_y());
                    if (strike(lee, script, candidate, damage)) {
                        // Knockback points away from the center horizontally. A target exactly at
                        // the center is pushed along Lee's yaw instead, since a zero vector cannot
                        // be normalized.
                        Vector3d away = new Vector3d(dx, 0, dz);
                        away = away.func_189985_c() < 1.0E-4 ? Vector3d.func_189986_a(0f, script.yaw)
                                : away.func_72432_b();
                        candidate.func_70024_g(away.field_72450_a * 0.95, 0.32, away.field_72449_c * 0.95);
                        candidate.field_70133_I = true;
                        burst(lee, 9, candidate.func_213303_ch().func_72441_c(0.0, candidate.func_213302_cg() * (airSweep ? 0.25 : 0.6), 0.0),
                                away, 1.0f);
                    }
                }
            }
        }
    }

    private static void tickWeightsOff(LivingEntity lee, Script script, @Nullable LivingEntity target, int age) {
        // Lee is held at the cast spot for the whole move, so the 40 ticks are a fixed
        // stand-still.
        hold(lee, script, script.origin, script.yaw);
        // Weights drop at 8, sounds at 12 and 26, the buff applies at 38.
        if (age == 8) {
            LegWeightEntity.grab(lee, script.origin, script.yaw, -1);
            LegWeightEntity.grab(lee, script.origin, script.yaw, 1);
            sound(lee, SoundEvents.field_187728_s, script.origin.func_72441_c(0.0, 0.6, 0.0), 1.0f, 0.7f);
        } else if (age == 12) {
            sound(lee, SoundEvents.field_187730_dW, script.origin.func_72441_c(0.0, 1.3, 0.0), 0.45f, 0.55f);
        } else if (age == 26) {
            sound(lee, SoundEvents.field_187728_s, script.origin.func_72441_c(0.0, 1.3, 0.0), 0.8f, 1.2f);
        }
        if (age == 38) {
            if (lee instanceof ShinobiNpcEntity.CustomEntity) {
                applyWeightsOff((ShinobiNpcEntity.CustomEntity) lee);
            } else if (lee instanceof ServerPlayerEntity) {
                LeeClanTaijutsu.applyWeightsOffBuff((ServerPlayerEntity) lee);
            }
            burst(lee, 8, script.origin.func_72441_c(0.0, 0.1, 0.0), Vector3d.field_186680_a, 1.6f);
            sound(lee, SoundEvents.field_187730_dW, script.origin, 0.8f, 0.6f);
        }
        if (age >= 40) {
            // Apply the mode if it is still missing, never twice.
            if (lee instanceof ShinobiNpcEntity.CustomEntity && !NpcFightMelee.hasMode(
                    (ShinobiNpcEntity.CustomEntity) lee, "npc_weights_off")) {
                applyWeightsOff((ShinobiNpcEntity.CustomEntity) lee);
            }
            finish(lee, script);
        }
    }

    /** Puts the NPC into the weights-off melee mode and adds the speed bonus. */
    static void applyWeightsOff(net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc) {
        // The mode is applied with no end time. The speed modifier is added only when missing, so
        // repeated calls do not stack. As a total multiplier of 0.6 it gives 1.6 times the speed,
        // for example 0.3 becomes 0.48.
        NpcFightMelee.applyMode(npc, "npc_weights_off", 1.0F, 0.6F, -1);
        net.minecraft.entity.ai.attributes.ModifiableAttributeInstance speed =
                npc.func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233821_d_);
        if (speed != null && speed.func_111127_a(RockLeeTaijutsuMath.WEIGHTS_OFF_SPEED_MODIFIER_ID) == null) {
            speed.func_233767_b_(new net.minecraft.entity.ai.attributes.AttributeModifier(
                    RockLeeTaijutsuMath.WEIGHTS_OFF_SPEED_MODIFIER_ID, "Weights off", 0.6,
                    net.minecraft.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // Remember whether this happened during a fight, so it can be undone when the fight ends.
        npc.getPersistentData().func_74757_a(WEIGHTS_FIGHT_KEY, NpcFightRuntime.isAttached(npc));
    }

    /** Removes the speed bonus once the fight is over, the NPC is dead or the mode is gone. */
    private static void reconcileWeightsOff(ShinobiNpcEntity.CustomEntity npc) {
        // Does nothing unless the speed modifier is present. The mode is cleared only when the
        // fight flag was set and the NPC is detached. The modifier and the flag go whenever the
        // fight is over, the NPC is dead or the mode is already gone.
        net.minecraft.entity.ai.attributes.ModifiableAttributeInstance speed =
                npc.func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233821_d_);
        if (speed == null || speed.func_111127_a(RockLeeTaijutsuMath.WEIGHTS_OFF_SPEED_MODIFIER_ID) == null) return;
        net.minecraft.nbt.CompoundNBT data = npc.getPersistentData();
        boolean fightOver = data.func_74767_n(WEIGHTS_FIGHT_KEY) && !NpcFightRuntime.isAttached(npc);
        if (fightOver) NpcFightMelee.clearMode(npc, "npc_weights_off");
        if (fightOver || !npc.func_70089_S()
                || !NpcFightMelee.hasMode(npc, "npc_weights_off")) {
            speed.func_188479_b(RockLeeTaijutsuMath.WEIGHTS_OFF_SPEED_MODIFIER_ID);
            data.func_82580_o(WEIGHTS_FIGHT_KEY);
        }
    }

    private static void tickFrontLotus(LivingEntity lee, Script script, @Nullable LivingEntity target, int age,
                                       long now) {
        // Until the launch, a target that is missing, dead, in another world or more than 16 away
        // gives a 16-tick whiff, and a hit that broke the script gives a 26-tick whiff. Ages 0 to
        // 9 face the target; age 10 starts the dash; later ages arc to the spot behind it; the
        // grab tick calls grabFront.
        int dashEnd = 10, grabTick = RockLeeTaijutsuMath.frontLotusGrabTick();
        if (script.recoverUntil >= 0) {
            recover(lee, script, now);
            return;
        }
        if (script.airStart < 0) {
            if (target == null || !target.func_70089_S() || target.field_70170_p != lee.field_70170_p
                    || lee.func_70032_d(target) > 16.0) {
                whiff(lee, script, now, 16);
                return;
            }
            if (script.broken) {
                whiff(lee, script, now, 26);
                return;
            }
            if (age < dashEnd) {
                script.yaw = yawToward(lee.func_213303_ch(), target.func_213303_ch());
                hold(lee, script, script.origin, script.yaw);
                return;
            }
            // The spot behind the target is recomputed every tick, so the dash follows a target
            // that moves during it.
            Vector3d behind = behind(target, 0.85);
            if (age == dashEnd) {
                script.dashFrom = lee.func_213303_ch();
                Vector3d streak = behind.func_178788_d(script.dashFrom);
                burst(lee, 3, script.dashFrom.func_72441_c(0.0, 0.9, 0.0), streak,
                        (float) MathHelper.func_151237_a(streak.func_72433_c(), 0.5, 16.0));
                sound(lee, SoundEvents.field_187730_dW, script.dashFrom, 0.8f, 1.45f);
                if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_TRAIL);
            }
            if (age < grabTick) {
                // The raw fraction (age - 9) / 6 is 1/6 on the first dash tick and reaches 1 at
                // age 15. The smoothed value drives both the straight path and a hop of up to 0.8
                // blocks.
                double t = RockLeeTaijutsuMath.smooth((age - dashEnd + 1) / 6.0);
                Vector3d from = script.dashFrom == null ? lee.func_213303_ch() : script.dashFrom;
                Vector3d position = from.func_178787_e(behind.func_178788_d(from).func_186678_a(t))
                        .func_72441_c(0.0, 0.8 * Math.sin(Math.PI * t), 0.0);
                script.yaw = yawToward(position, target.func_213303_ch());
                hold(lee, script, position, script.yaw);
                return;
            }
            if (!grabFront(lee, script, target, now)) whiff(lee, script, now, 16);
            return;
        }
        // Airborne: Lee's orbit is a function of air age; a broken script or a lost stun ends the lotus.
        int age2 = (int) (now - script.airStart);
        if (script.broken || target == null || !target.func_70089_S() || !CombatControlStatusSystem.isFullyStunnedFrom(
                lee, target, FRONT_CONTROL_SOURCE)) {
            breakLotus(lee, script, target, now);
            return;
        }
        placeFrontLee(lee, script, age2);
        // The bandage switches to wrap at air age 12 and to drop at 16, and the landing follows at
        // the end of the air window.
        if (age2 == 12 && script.vfx != null) {
            script.vfx.setState(LotusBandageEntity.STATE_WRAP);
        } else if (age2 == 16 && script.vfx != null) {
            script.vfx.setState(LotusBandageEntity.STATE_DROP);
            sound(lee, SoundEvents.field_187524_aN, script.victimAt(age2), 0.85f, 0.75f);
        }
        if (age2 >= RockLeeTaijutsuMath.frontLotusAirTicks()) landFront(lee, script, target, now);
    }

    /** Front Lotus grab: checks reach and sight, then strikes, stuns and lifts the target. */
    private static boolean grabFront(LivingEntity lee, Script script, LivingEntity target, long now) {
        // Reach is 2.6 plus half the target's width, plus 1.5 for players; a target 0.6 wide gives
        // 2.9 for NPCs and 4.4 for players. The order matters: an intercepted control attempt
        // stops before any damage, and a stun refused after the launch strike returns false with
        // that damage already dealt.
        double grabSlack = 2.6 + (script.player() ? PLAYER_GRAB_SLACK : 0.0);
        if (lee.func_70032_d(target) > grabSlack + target.func_213311_cf() * 0.5
                || !lee.func_70685_l(target) || !canHit(lee, target)
                || target.func_184218_aH() || CombatControlStatusSystem.isFullyStunned(target)) return false;
        YamatoWoodClonePassiveSystem.HardControlInterception interception =
                YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
                        lee, target, FRONT_CONTROL_SOURCE);
        if (interception.consumesControlAttempt()) return false;
        DamageSource source = damageSource(lee, script);
        if (!strikeWith(lee, target, source, script.launchDamage)) return false;
        if (!CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
                lee, target, RockLeeTaijutsuMath.frontLotusStunTicks(), target.func_213303_ch(),
                FRONT_CONTROL_SOURCE, source)) return false;
        // The lift is fitted to the head room before airStart is set, so the first victimAt call
        // already uses the scaled height.
        script.axis = takeOffGround(script, target);
        fitUnderRoof(lee, script, target, 6.0);
        // The orbit starts from Lee's side of the target.
        script.orbitBase = Math.atan2(lee.func_226281_cx_() - target.func_226281_cx_(),
                lee.func_226277_ct_() - target.func_226277_ct_());
        script.airStart = now;
        VICTIMS.put(target.func_110124_au(), script);
        // The victim is dismounted. Gravity is switched off for mobs only, because players are
        // moved by velocity in onVictimUpdateAfter and keep their own physics.
        target.func_184210_p();
        if (!(target instanceof ServerPlayerEntity)) target.func_189654_d(true);
        burst(lee, 4, script.axis.func_72441_c(0.0, 0.1, 0.0), new Vector3d(0, 1, 0), 1.2f);
        sound(lee, SoundEvents.field_187721_dT, script.axis, 1.0f, 0.70f);
        return true;
    }

    /** Axis of the air window: the target's feet, or for player casters the ground under a slightly airborne target. */
    private static Vector3d takeOffGround(Script script, LivingEntity target) {
        // For player casters a target hovering up to 1.6 above ground is launched from the ground
        // below it, so the rise starts from the floor. NPC casters and grounded targets launch
        // from the feet.
        Vector3d feet = target.func_213303_ch();
        if (!script.player() || target.func_233570_aj_()
                || !(target.field_70170_p instanceof net.minecraft.world.server.ServerWorld)) return feet;
        Vector3d ground = NpcSubstitutionReaction.groundAt((net.minecraft.world.server.ServerWorld) target.field_70170_p,
                feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
        return ground != null && feet.field_72448_b - ground.field_72448_b <= 1.6
                ? new Vector3d(feet.field_72450_a, ground.field_72448_b, feet.field_72449_c) : feet;
    }

    /** Places Lee on his orbit around the rising victim. */
    private static void placeFrontLee(LivingEntity lee, Script script, int age) {
        // Lee's angle is the orbit start plus the scripted spin for this air age. His radius and
        // height offset come from the same curve family, and his height is clamped below the roof.
        Vector3d victim = script.victimAt(age);
        double angle = script.orbitBase + Math.toRadians(RockLeeTaijutsuMath.frontLotusSpinDegrees(age));
        double radius = RockLeeTaijutsuMath.frontLotusLeeRadius(age);
        double height = victim.field_72448_b + RockLeeTaijutsuMath.frontLotusLeeHeightOffset(age);
        Vector3d at = new Vector3d(script.axis.field_72450_a + Math.cos(angle) * radius, script.leeY(height),
                script.axis.field_72449_c + Math.sin(angle) * radius);
        hold(lee, script, at, yawToward(at, script.axis));
    }

    private static void landFront(LivingEntity lee, Script script, LivingEntity target, long now) {
        // The victim entry goes first, so the captivity handlers stop moving the victim before it
        // is settled on the ground.
        script.landed = true;
        VICTIMS.remove(script.targetId);
        Vector3d ground = script.axis;
        // The stun anchor moves to the ground point, so the stun that remains holds the victim
        // where it lands.
        CombatControlStatusSystem.moveFullStunAnchorFrom(lee, target, ground, FRONT_CONTROL_SOURCE);
        settleVictim(target, ground);
        strike(lee, script, target, script.slamDamage);
        impact(lee, ground, 1.0f);
        if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        // Lee stands 1.6 blocks out from the slam point along the final orbit angle, on the ground
        // found there, or on the slam point itself when no ground is found.
        double landAngle = script.orbitBase
                + Math.toRadians(RockLeeTaijutsuMath.frontLotusSpinDegrees(RockLeeTaijutsuMath.frontLotusAirTicks()));
        Vector3d away = new Vector3d(Math.cos(landAngle), 0.0, Math.sin(landAngle));
        Vector3d stand = NpcSubstitutionReaction.groundAt((net.minecraft.world.server.ServerWorld) lee.field_70170_p,
                ground.field_72450_a + away.field_72450_a * 1.6, ground.field_72448_b,
                ground.field_72449_c + away.field_72449_c * 1.6);
        hold(lee, script, stand != null ? stand : ground, yawToward(stand != null ? stand : ground, ground));
        // NPCs pay 10 percent of max health, limited by the next phase floor. Players pay through
        // LeeClanTaijutsu. Either way a 40-tick recovery follows.
        if (lee instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) {
            selfDamage((net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) lee, 0.10f);
        } else if (lee instanceof ServerPlayerEntity) {
            LeeClanTaijutsu.payFrontLotusCost((ServerPlayerEntity) lee);
        }
        script.recoverUntil = now + 40L;
    }

    private static void tickReverseLotus(LivingEntity lee, Script script, @Nullable LivingEntity target, int age,
                                         long now) {
        // Before the launch: a target that is missing, dead, in another world or more than 14 away
        // collapses the move. Ages 0 to 13 face it, age 14 flashes the gates and turns Lee
        // invisible, and he then holds until the first strike tick, where openReverse runs.
        int gatherEnd = 14, strikeTick = RockLeeTaijutsuMath.reverseLotusFirstStrikeTick();
        if (script.recoverUntil >= 0) {
            recover(lee, script, now);
            return;
        }
        if (script.airStart < 0) {
            if (target == null || !target.func_70089_S() || target.field_70170_p != lee.field_70170_p
                    || lee.func_70032_d(target) > 14.0) {
                collapse(lee, script, now);
                return;
            }
            if (age < gatherEnd) {
                script.yaw = yawToward(lee.func_213303_ch(), target.func_213303_ch());
                hold(lee, script, script.origin, script.yaw);
                return;
            }
            if (age == gatherEnd) {
                gatesBurst(lee);
                burst(lee, 7, lee.func_213303_ch().func_72441_c(0, 1, 0), Vector3d.field_186680_a, 1.3f);
                sound(lee, SoundEvents.field_187539_bB, lee.func_213303_ch(), 0.5f, 1.6f);
                lee.func_82142_c(true);
                script.invisible = true;
            }
            if (age < strikeTick) {
                hold(lee, script, script.origin, script.yaw);
                return;
            }
            if (!openReverse(lee, script, target, now)) collapse(lee, script, now);
            return;
        }
        int age2 = (int) (now - script.airStart);
        if (script.broken || target == null || !target.func_70089_S() || !CombatControlStatusSystem.isFullyStunnedFrom(
                lee, target, REVERSE_CONTROL_SOURCE)) {
            breakLotus(lee, script, target, now);
            return;
        }
        // Air phases: the barrage runs until barrageTicks, the lift until dropTick, which is
        // barrageTicks plus 10 with the whip at plus 8, and the drop runs after that.
        int barrageTicks = RockLeeTaijutsuMath.reverseLotusBarrageTicks(), launchTick = barrageTicks + 8,
            dropTick = launchTick + 2;
        Vector3d victim = script.victimAt(age2);
        if (age2 < barrageTicks) {
            // Barrage: Lee circles the victim, moving to a new strike position every 5 ticks.
            int strike = age2 / 5;
            double angle = script.orbitBase + Math.toRadians(RockLeeTaijutsuMath.reverseLotusStrikeAngle(strike));
            Vector3d at = new Vector3d(script.axis.field_72450_a + Math.cos(angle) * 1.05,
                    script.leeY(victim.field_72448_b - 0.25),
                    script.axis.field_72449_c + Math.sin(angle) * 1.05);
            hold(lee, script, at, yawToward(at, script.axis));
            if (RockLeeTaijutsuMath.reverseLotusStrikeAt(age2) > 0) {
                barrageStrike(lee, script, target, strike, at);
            }
        } else if (age2 < dropTick) {
            if (age2 == barrageTicks) {
                burst(lee, 4, victim, new Vector3d(0, 1, 0), 1.4f);
                sound(lee, SoundEvents.field_187727_dV, victim, 1.0f, 0.6f);
                lee.func_184609_a(Hand.MAIN_HAND);
            }
            // Lee rises from 0.4 to 1.8 above the victim at 45 degrees past the orbit start and
            // 0.6 out. The height of 1.8 at the end matches the start of the drop phase, so there
            // is no jump.
            double t = RockLeeTaijutsuMath.smooth((age2 - barrageTicks) / (double) (dropTick - barrageTicks));
            double angle = script.orbitBase + Math.toRadians(45.0);
            Vector3d at = new Vector3d(script.axis.field_72450_a + Math.cos(angle) * 0.6,
                    script.leeY(victim.field_72448_b + 0.4 + 1.4 * t),
                    script.axis.field_72449_c + Math.sin(angle) * 0.6);
            hold(lee, script, at, yawToward(at, script.axis));
            if (age2 == launchTick && script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_WHIP);
        } else {
            // Lee moves out and down while the victim drops.
            double t = MathHelper.func_151237_a((age2 - dropTick) / 8.0, 0.0, 1.0);
            double angle = script.orbitBase + Math.toRadians(45.0);
            double radius = 0.6 + 0.8 * t;
            Vector3d at = new Vector3d(script.axis.field_72450_a + Math.cos(angle) * radius,
                    script.leeY(victim.field_72448_b + 1.8 * (1.0 - t)),
                    script.axis.field_72449_c + Math.sin(angle) * radius);
            hold(lee, script, at, yawToward(at, script.axis));
        }
        if (age2 >= RockLeeTaijutsuMath.reverseLotusAirTicks()) landReverse(lee, script, target, now);
    }

    /** Reverse Lotus opening: Lee reappears behind the target and, unless a defence absorbs it, strikes, stuns and lifts it. */
    private static boolean openReverse(LivingEntity lee, Script script, LivingEntity target, long now) {
        // Lee becomes visible before any check, so every failure path below leaves him seen. A
        // failed player blink ends the move. After a blink, steerPrev is reset to the new position
        // so steering does not pull the player back to the old path.
        Vector3d side = behind(target, 1.05);
        script.orbitBase = Math.atan2(side.field_72449_c - target.func_226281_cx_(),
                side.field_72450_a - target.func_226277_ct_());
        lee.func_82142_c(false);
        script.invisible = false;
        if (lee instanceof ServerPlayerEntity) {
            if (!LeeClanTaijutsu.blink((ServerPlayerEntity) lee, side)) return false;
            script.steerPrev = lee.func_213303_ch();
        } else {
            hold(lee, script, side, yawToward(side, target.func_213303_ch()));
        }
        if (!canHit(lee, target) || target.func_184218_aH() || CombatControlStatusSystem.isFullyStunned(target)) return false;
        // An absorbing defence stops the move before interception or damage. absorbed stays set,
        // so a player still gets the after-effects in collapse.
        if (isAbsorbingDefence(target)) {
            script.absorbed = true;
            burstAt(lee, 5, target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.6, 0),
                    target.func_213303_ch().func_178788_d(side), 1.0f, 0);
            sound(lee, SoundEvents.field_187767_eL, target.func_213303_ch(), 1.0f, 0.8f);
            return false;
        }
        YamatoWoodClonePassiveSystem.HardControlInterception interception =
                YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
                        lee, target, REVERSE_CONTROL_SOURCE);
        if (interception.consumesControlAttempt()) return false;
        // As in grabFront, an intercepted attempt deals no damage, while a stun refused after the
        // strike leaves that damage dealt and returns false.
        DamageSource source = damageSource(lee, script);
        lee.func_184609_a(Hand.MAIN_HAND);
        if (!strikeWith(lee, target, source, script.strikeDamage)) return false;
        if (!CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
                lee, target, RockLeeTaijutsuMath.reverseLotusStunTicks(), target.func_213303_ch(),
                REVERSE_CONTROL_SOURCE, source)) return false;
        script.axis = takeOffGround(script, target);
        // Reverse Lotus fits the roof against a full lift of 7.5, against 6.0 for Front Lotus.
        fitUnderRoof(lee, script, target, 7.5);
        script.airStart = now;
        VICTIMS.put(target.func_110124_au(), script);
        target.func_184210_p();
        if (!(target instanceof ServerPlayerEntity)) target.func_189654_d(true);
        burst(lee, 9, target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0),
                target.func_213303_ch().func_178788_d(side), 1.1f);
        return true;
    }

    /** One barrage punch; when no Epic Fight animation owns the hit, the damage is applied here. */
    private static void barrageStrike(LivingEntity lee, Script script, LivingEntity target, int index, Vector3d at) {
        // Hands alternate by strike index. For an NPC the Epic Fight bridge may play the fist
        // animation and own the hit. Only when it reports FALLBACK_REQUIRED is the damage applied
        // here, which is always the case for players. The sound pitch rises by 0.08 per strike.
        lee.func_184609_a(index % 2 == 0 ? Hand.MAIN_HAND : Hand.OFF_HAND);
        Vector3d face = target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * 0.55, 0);
        burst(lee, 3, at.func_72441_c(0, 1, 0), face.func_178788_d(at.func_72441_c(0, 1, 0)), 1.2f);
        EpicFightNpcAnimationBridge.HitOwnership fistAnimation = EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED;
        if (lee instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) {
            net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc = (net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) lee;
            fistAnimation = EpicFightNpcAnimationBridge.playFistStrike(npc, index);
        }
        if (fistAnimation == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
            strike(lee, script, target, script.strikeDamage);
        }
        burst(lee, 9, face, face.func_178788_d(at), 1.0f);
        sound(lee, SoundEvents.field_187727_dV, face, 0.9f, 0.85f + index * 0.08f);
    }

    private static void landReverse(LivingEntity lee, Script script, LivingEntity target, long now) {
        // The victim entry and the stun anchor are handled as in landFront. Multiplying by 0 makes
        // an absorbed slam deal nothing, while impact still plays at the smaller scale of 0.8.
        script.landed = true;
        VICTIMS.remove(script.targetId);
        Vector3d ground = script.axis;
        CombatControlStatusSystem.moveFullStunAnchorFrom(lee, target, ground, REVERSE_CONTROL_SOURCE);
        settleVictim(target, ground);
        float slam = script.reverseSlamDamage;
        // An absorbing defence (blocking, Susanoo, bone armour, ...) negates the slam.
        if (isAbsorbingDefence(target)) {
            slam *= 0f;
            script.absorbed = true;
        }
        if (slam > 0) strike(lee, script, target, slam);
        impact(lee, ground, script.absorbed ? 0.8f : 1.35f);
        if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        // collapse pays the NPC health cost and sets the 80-tick recovery, or runs the player
        // after-effects and ends the player script.
        collapse(lee, script, now);
    }

    /**
     * Shared end of a Reverse Lotus that landed or failed. For NPCs the script stays in SCRIPTS,
     * and because recoverUntil is now set, the next tick only runs recover until finish. NPCs pay
     * 20 percent of max health above the phase floor and get at least 90 ticks of cast cooldown.
     */
    private static void collapse(LivingEntity lee, Script script, long now) {
        if (script.invisible) {
            lee.func_82142_c(false);
            script.invisible = false;
        }
        if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        if (lee instanceof ServerPlayerEntity) {
            // A miss that never caught or touched the target skips the after-effects.
            if (script.airStart >= 0 || script.absorbed) LeeClanTaijutsu.afterReverseLotus((ServerPlayerEntity) lee);
            finish(lee, script);
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) lee;
        Vector3d at = npc.func_213303_ch();
        Vector3d ground = NpcSubstitutionReaction.groundAt((net.minecraft.world.server.ServerWorld) npc.field_70170_p,
                at.field_72450_a, at.field_72448_b, at.field_72449_c);
        hold(npc, script, ground != null ? ground : at, script.yaw);
        selfDamage(npc, 0.20f);
        script.recoverUntil = now + 80L;
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 90));
    }

    /**
     * The NPC is put on the ground below and locked for the given ticks through the recover path.
     * The script stays registered until recover finishes it.
     */
    private static void whiff(LivingEntity lee, Script script, long now, int locked) {
        if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        if (script.player()) {
            // Players have no recovery stance; the script just ends.
            finish(lee, script);
            return;
        }
        Vector3d at = lee.func_213303_ch();
        Vector3d ground = NpcSubstitutionReaction.groundAt((net.minecraft.world.server.ServerWorld) lee.field_70170_p,
                at.field_72450_a, at.field_72448_b, at.field_72449_c);
        hold(lee, script, ground != null ? ground : at, script.yaw);
        script.recoverUntil = now + locked;
    }

    /** Lets the victim fall normally again, with a short fall-damage guard. */
    private static void releaseVictim(LivingEntity target) {
        // Gravity is restored for mobs only, mirroring the launch. The 80-tick guard keeps the
        // fall after an early release from hurting.
        if (!(target instanceof ServerPlayerEntity)) {
            target.func_189654_d(false);
        }
        target.field_70143_R = 0f;
        FALL_GUARD.put(target.func_110124_au(), target.field_70170_p.func_82737_E() + 80);
    }

    /** Puts the victim down at the slam point with no momentum and no fall distance. */
    private static void settleVictim(LivingEntity target, Vector3d ground) {
        // Mobs are teleported to the slam point with gravity back on. Players keep their own
        // position. Both lose all motion, and the velocity change is flagged so clients receive
        // it.
        target.field_70143_R = 0f;
        if (!(target instanceof ServerPlayerEntity)) {
            target.func_189654_d(false);
            target.func_70107_b(ground.field_72450_a, ground.field_72448_b, ground.field_72449_c);
            target.field_70160_al = true;
        }
        target.func_213317_d(Vector3d.field_186680_a);
        target.field_70133_I = true;
    }

    /**
     * Clears only this script's stun on the victim and releases it. For NPCs the script is removed
     * directly instead of through finish, with a 40-tick lock, or 80 ticks plus 20 percent health
     * for Reverse Lotus. The NPC also gets its own fall guard, since it may be in the air.
     */
    private static void breakLotus(LivingEntity lee, Script script, @Nullable LivingEntity target, long now) {
        script.broken = true;
        VICTIMS.remove(script.targetId);
        if (target != null) {
            CombatControlStatusSystem.clearFullStunFrom(lee.func_110124_au(), target, script.controlSource());
            releaseVictim(target);
        }
        if (script.vfx != null) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        if (script.invisible) {
            lee.func_82142_c(false);
            script.invisible = false;
        }
        burst(lee, 7, lee.func_213303_ch().func_72441_c(0, 1, 0), Vector3d.field_186680_a, 0.7f);
        if (lee instanceof ServerPlayerEntity) {
            // A Reverse Lotus that already launched still pays its after-effects.
            if (script.move == Move.REVERSE_LOTUS && script.airStart >= 0) LeeClanTaijutsu.afterReverseLotus((ServerPlayerEntity) lee);
            finish(lee, script);
            return;
        }
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) lee;
        int lock = script.move == Move.REVERSE_LOTUS ? 80 : 40;
        if (script.move == Move.REVERSE_LOTUS) selfDamage(npc, 0.20f);
        if (script.restoreAi) npc.func_94061_f(false);
        FALL_GUARD.put(npc.func_110124_au(), now + 80);
        SCRIPTS.remove(npc);
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), lock));
    }

    /** NPC recovery lock after launched moves; player participants end immediately. */
    private static void recover(LivingEntity lee, Script script, long now) {
        // Holds the NPC in place with its current yaw until recoverUntil. Players have no recovery
        // and end at once.
        if (script.player()) {
            finish(lee, script);
            return;
        }
        hold(lee, script, lee.func_213303_ch(), lee.field_70177_z);
        if (now >= script.recoverUntil) finish(lee, script);
    }

    private static void finish(LivingEntity lee, Script script) {
        SCRIPTS.remove(lee);
        // The victim is released only when its VICTIMS entry is still this script, so a landed
        // victim, or one whose entry was removed earlier, is left alone.
        if (VICTIMS.get(script.targetId) == script) {
            VICTIMS.remove(script.targetId);
            if (lee.field_70170_p instanceof net.minecraft.world.server.ServerWorld) {
                LivingEntity target = resolve((net.minecraft.world.server.ServerWorld) lee.field_70170_p, script.targetId);
                if (target != null) {
                    CombatControlStatusSystem.clearFullStunFrom(lee.func_110124_au(), target, script.controlSource());
                    releaseVictim(target);
                }
            }
        }
        // The bandage stops carrying and switches to release only while it is still alive. The
        // entity then removes itself RELEASE_TICKS later.
        if (script.vfx != null) {
            script.vfx.setCarrying(false);
            if (script.vfx.func_70089_S()) script.vfx.setState(LotusBandageEntity.STATE_RELEASE);
        }
        if (script.invisible) {
            lee.func_82142_c(false);
        }
        // AI comes back only for a living mob that had it at the cast.
        if (script.restoreAi && lee.func_70089_S() && lee instanceof net.minecraft.entity.MobEntity) {
            ((net.minecraft.entity.MobEntity) lee).func_94061_f(false);
        }
        lee.field_70160_al = true;
        if (lee instanceof ServerPlayerEntity) {
            lee.field_70143_R = 0f; // No fall damage from the script before the guard arms.
            if (lee.field_70170_p != null) FALL_GUARD.put(lee.func_110124_au(), lee.field_70170_p.func_82737_E() + 80);
            // The requirement id tells LeeClanTaijutsu which ability ended.
            LeeClanTaijutsu.onScriptEnded((ServerPlayerEntity) lee, script.requirementId);
        }
    }

    /**
     * The ground burst is kept private to Lee's encounter. The first sound's volume and the camera
     * shake scale with the impact. The shake seed, entity id times 31 plus age in ticks, gives
     * each impact its own pattern.
     */
    private static void impact(LivingEntity lee, Vector3d ground, float scale) {
        burst(lee, 5, ground.func_72441_c(0, 0.12, 0), new Vector3d(0, 1, 0), scale * 2.6f);
        if (lee.field_70170_p instanceof ServerWorld) {
            GroundBursts.Request.at((ServerWorld) lee.field_70170_p, ground).profile(0).strength(scale).privacy(lee)
                    .spawn();
        }
        sound(lee, SoundEvents.field_187539_bB, ground, 1.0f * scale, 0.7f);
        sound(lee, SoundEvents.field_187721_dT, ground, 1.0f, 0.55f);
        ServerWorld world = (ServerWorld) lee.field_70170_p;
        for (ServerPlayerEntity viewer : viewers(lee)) {
            JutsuCameraShake.sendTo(world, viewer, ground, 14.0, 1.1f * scale, 12,
                    lee.func_145782_y() * 31 + lee.field_70173_aa);
        }
    }

    /** Costs the NPC a fraction of its health, never dropping below the next phase threshold. */
    private static void selfDamage(ShinobiNpcEntity.CustomEntity npc, float fraction) {
        // The floor is the next phase's activation ratio, so a lotus cost can lower an NPC's
        // health but never push it into the next phase.
        if (!npc.func_70089_S()) return;
        npc.func_70606_j(RockLeeTaijutsuMath.selfDamagedHealth(npc.func_110143_aJ(), npc.func_110138_aP(), fraction,
                nextPhaseFloor(npc)));
    }

    /**
     * Phase numbers start at 1 and the list at 0, so get(current) is the following phase. With
     * three phases in phase 1 this reads the second phase's ratio. In the last phase current
     * equals the size and the floor is 0. The clamp keeps out-of-range numbers inside the list.
     */
    private static double nextPhaseFloor(ShinobiNpcEntity.CustomEntity npc) {
        List<NpcCombatPhase> phases = NpcFightRuntime.phases(npc);
        if (phases == null) return 0.0;
        int current = MathHelper.func_76125_a(npc.getCombatPhaseNumber(), 1, phases.size());
        return current < phases.size() ? phases.get(current).getActivationHealthRatio() : 0.0;
    }

    /**
     * Fall distance is reset before the exit check, so the tick on which the entity lands is still
     * covered.
     */
    private static void guardFall(LivingEntity entity) {
        Long until = FALL_GUARD.get(entity.func_110124_au());
        if (until == null) return;
        entity.field_70143_R = 0f;
        if (entity.func_233570_aj_() || entity.func_70090_H() || entity.field_70170_p.func_82737_E() > until) {
            FALL_GUARD.remove(entity.func_110124_au());
        }
    }

    // === Victim captivity =================================================

    /**
     * Holds each airborne victim at its scripted position: mobs are placed directly,
     * players keep their own position. The stun anchor follows either way; orphaned or
     * overdue victims are released.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onVictimUpdateBefore(LivingEvent.LivingUpdateEvent event) {
        // High priority, so the mob is placed before other handlers and its own movement in this
        // update. A victim whose caster is gone, or whose air age exceeds the air window plus 160
        // ticks, is released without breaking a script.
        LivingEntity victim = event.getEntityLiving();
        if (VICTIMS.isEmpty() || victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K) {
            return;
        }
        Script script = VICTIMS.get(victim.func_110124_au());
        if (script == null || !script.airborneVictim()) return;
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) victim.field_70170_p;
        long age = world.func_82737_E() - script.airStart;
        LivingEntity lee = leeOf(script);
        if (lee == null || age > script.airTicks() + STALE_SCRIPT_TICKS) {
            VICTIMS.remove(victim.func_110124_au()); // Orphaned or overdue.
            releaseVictim(victim);
            return;
        }
        Vector3d p;
        // Players keep their own position and are pulled along by velocity afterwards. The stun
        // anchor follows the actual or scripted point, so the stun does not snap the victim
        // elsewhere.
        if (victim instanceof ServerPlayerEntity) {
            p = victim.func_213303_ch();
        } else {
            p = script.victimAt(age);
            victim.func_70107_b(p.field_72450_a, p.field_72448_b, p.field_72449_c);
            victim.field_70160_al = true;
        }
        CombatControlStatusSystem.moveFullStunAnchorFrom(
                lee, victim, p, script.controlSource());
    }

    /** Re-anchors the stun of every airborne victim at the end of each world tick. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onWorldTickAnchor(TickEvent.WorldTickEvent event) {
        // Only the END phase on server worlds, and only victims and casters in this world. The
        // entries are copied first, so the loop does not iterate the live map while it runs.
        if (event.phase != TickEvent.Phase.END || VICTIMS.isEmpty()
                || !(event.world instanceof net.minecraft.world.server.ServerWorld)) return;
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) event.world;
        for (Map.Entry<UUID, Script> entry : new ArrayList<>(VICTIMS.entrySet())) {
            Script script = entry.getValue();
            if (!script.airborneVictim()) continue;
            LivingEntity victim = resolve(world, entry.getKey());
            LivingEntity lee = victim == null ? null : leeOf(script);
            if (victim == null || lee == null || lee.field_70170_p != world) continue;
            Vector3d anchor = victim instanceof ServerPlayerEntity
                    ? victim.func_213303_ch() : script.victimAt(world.func_82737_E() - script.airStart);
            CombatControlStatusSystem.moveFullStunAnchorFrom(
                    lee, victim, anchor, script.controlSource());
        }
    }

    /** After the tick: mobs lose all motion; players get a capped catch-up velocity, sent to their client each tick. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onVictimUpdateAfter(LivingEvent.LivingUpdateEvent event) {
        // Low priority, so this runs after the victim's own update. Hurt cooldown is zeroed during
        // the barrage and 2 ticks after it. Mobs lose any motion gained during the tick.
        LivingEntity victim = event.getEntityLiving();
        if (VICTIMS.isEmpty() || victim == null || victim.field_70170_p == null
                || victim.field_70170_p.field_72995_K) {
            return;
        }
        Script script = VICTIMS.get(victim.func_110124_au());
        if (script == null || !script.airborneVictim()) return;
        long age = victim.field_70170_p.func_82737_E() - script.airStart;
        victim.field_70143_R = 0f;
        if (script.move == Move.REVERSE_LOTUS && age < RockLeeTaijutsuMath.reverseLotusBarrageTicks() + 2) {
            victim.field_70172_ad = 0; // Barrage punches must each land.
        }
        if (!(victim instanceof ServerPlayerEntity)) {
            victim.func_213317_d(Vector3d.field_186680_a);
            return;
        }
        // Catch-up velocity: the path step plus a part of the gap to the expected position, clamped.
        Vector3d here = script.victimAt(age);
        Vector3d next = script.victimAt(age + 1);
        Vector3d v = next.func_178788_d(here).func_178787_e(
                here.func_178788_d(victim.func_213303_ch()).func_186678_a(PATH_CORRECTION));
        if (v.func_189985_c() > MAX_VICTIM_STEP * MAX_VICTIM_STEP) v = v.func_72432_b().func_186678_a(MAX_VICTIM_STEP);
        victim.func_213317_d(v);
        ServerPlayerEntity player = (ServerPlayerEntity) victim;
        // The velocity is sent directly to the victim's client, and the changed flag is then
        // cleared so it is not sent twice.
        player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
        victim.field_70133_I = false;
    }

    // === Piercing damage / interruption ===================================

    /** Hits on Lee during a lotus can break it; NPC melee with the wind-impact flag gets its burst visual. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Low priority, skipping cancelled, client-side and zero-damage hurts. A lotus breaks only
        // when its own caster is hurt by another living entity while not recovering. The flag
        // alone is set here; the caster's next tick acts on it.
        LivingEntity victim = event.getEntityLiving();
        if (event.isCanceled() || victim == null || victim.field_70170_p == null || victim.field_70170_p.field_72995_K
                || event.getAmount() <= 0.0f) return;
        DamageSource source = event.getSource();
        Entity attacker = source.func_76346_g();
        if (!SCRIPTS.isEmpty()) {
            Script script = SCRIPTS.get(victim);
            if (script != null && attacker instanceof LivingEntity && attacker != victim
                    && (script.move == Move.FRONT_LOTUS || script.move == Move.REVERSE_LOTUS)
                    && script.recoverUntil < 0 && breaksOnHit(script, victim, event.getAmount())) {
                script.broken = true;
            }
        }
        // Only direct melee from an NPC with the wind_impact flag qualifies, because the direct
        // source must be the attacker itself. The burst scale is 0.9 in weights-off mode and 0.7
        // otherwise.
        if (!applyingScriptedHit && attacker instanceof ShinobiNpcEntity.CustomEntity
                && source.func_76364_f() == attacker
                && NpcFightRuntime.moveFlag((ShinobiNpcEntity.CustomEntity) attacker, "melee", "wind_impact")) {
            ShinobiNpcEntity.CustomEntity lee = (ShinobiNpcEntity.CustomEntity) attacker;
            Vector3d chest = victim.func_213303_ch().func_72441_c(0, victim.func_213302_cg() * 0.6, 0);
            float scale = NpcFightMelee.hasMode(lee, "npc_weights_off") ? 0.7f : 0.5f;
            burstAt(lee, 53, chest, chest.func_178788_d(lee.func_213303_ch().func_72441_c(0, 1, 0)),
                    scale + 0.2f, 9);
        }
    }

    /** In the air any hit breaks the lotus; before that only a Front Lotus breaks, on a hit of 6% max health or more. */
    private static boolean breaksOnHit(Script script, LivingEntity lee, float amount) {
        // Example: with 40 max health, a pending Front Lotus breaks on a hit of 2.4 or more. A
        // pending Reverse Lotus ignores hits.
        if (script.airStart >= 0) return true;
        return script.move == Move.FRONT_LOTUS && amount >= lee.func_110138_aP() * 0.06f;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A dead caster ends its script. A dead victim leaves VICTIMS and flags its script broken,
        // so the caster breaks off on the next tick. Gate steam is removed here only for players;
        // an NPC's steam ends itself once its owner is gone.
        LivingEntity dead = event.getEntityLiving();
        if (event.isCanceled() || dead == null || dead.field_70170_p == null || dead.field_70170_p.field_72995_K) return;
        Script script = SCRIPTS.get(dead);
        if (script != null) finish(dead, script);
        Script held = VICTIMS.remove(dead.func_110124_au());
        if (held != null) held.broken = true;
        LotusBandageEntity gates = dead instanceof PlayerEntity ? GATES.remove(dead) : null;
        if (gates != null && gates.func_70089_S()) gates.func_70106_y();
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Server worlds only. Scripts and gates of entities in that world go. VICTIMS and
        // FALL_GUARD are keyed by UUID without a world, so they are cleared only when no script
        // remains anywhere.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        Iterator<Map.Entry<LivingEntity, Script>> scripts = SCRIPTS.entrySet().iterator();
        while (scripts.hasNext()) {
            if (scripts.next().getKey().field_70170_p == event.getWorld()) scripts.remove();
        }
        Iterator<Map.Entry<LivingEntity, LotusBandageEntity>> gates = GATES.entrySet().iterator();
        while (gates.hasNext()) {
            if (gates.next().getKey().field_70170_p == event.getWorld()) gates.remove();
        }
        if (SCRIPTS.isEmpty()) {
            VICTIMS.clear();
            FALL_GUARD.clear();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        GATES.clear();
        SCRIPTS.clear();
        VICTIMS.clear();
        FALL_GUARD.clear();
    }

    /** Opens the NPC's gates when the configured phase is entered. */
    private static void onPhaseEntered(ShinobiNpcEntity.CustomEntity npc, int previous, NpcCombatPhase phase) {
        // The gates_phase parameter defaults to 0, which disables this. Otherwise it is rounded to
        // a phase number, so 2.0 opens the gates on entering phase 2.
        double gatesPhase = NpcFightRuntime.moveParam(npc, "npc_reverse_lotus", "gates_phase", 0.0);
        if (gatesPhase >= 1.0 && phase.getPhaseNumber() == (int) Math.round(gatesPhase)) {
            openGates(npc);
            burst(npc, 6, npc.func_213303_ch(), Vector3d.field_186680_a, 1.4f);
            sound(npc, SoundEvents.field_187524_aN, npc.func_213303_ch(), 0.9f, 0.55f);
        }
    }

    private static void openGates(ShinobiNpcEntity.CustomEntity npc) {
        // The persistent flag limits this to once per NPC. A burst follows only if the steam
        // spawned, since gatesBurst needs the GATES entry.
        if (npc.getPersistentData().func_74767_n(GATES_OPEN_KEY)) return;
        npc.getPersistentData().func_74757_a(GATES_OPEN_KEY, true);
        LotusBandageEntity gates = LotusBandageEntity.spawn(npc, null, LotusBandageEntity.KIND_STEAM);
        if (gates != null) GATES.put(npc, gates);
        gatesBurst(npc);
    }

    /**
     * Higher gates give a stronger, louder and deeper burst. Gate 8 gives strength 2.2, volume 1.5
     * and pitch 0.3.
     */
    public static void openPlayerGate(ServerPlayerEntity player, int gate) {
        ensurePlayerGates(player, gate);
        gatesBurst(player);
        burst(player, 6, player.func_213303_ch(), Vector3d.field_186680_a, 1.0f + 0.15f * gate);
        sound(player, SoundEvents.field_187524_aN, player.func_213303_ch(), 0.7f + 0.1f * gate, 0.7f - 0.05f * gate);
    }

    /** Makes sure the player has a live gate steam entity in the current world, at the given level. */
    public static void ensurePlayerGates(ServerPlayerEntity player, int gate) {
        // A new steam entity is spawned when none exists, the old one is dead, or it is in another
        // world. A live stale one is removed first. If the spawn fails the mapping is dropped and
        // the level is not set.
        LotusBandageEntity carrier = GATES.get(player);
        if (carrier == null || !carrier.func_70089_S() || carrier.field_70170_p != player.field_70170_p) {
            if (carrier != null && carrier.func_70089_S()) carrier.func_70106_y();
            carrier = LotusBandageEntity.spawn(player, null, LotusBandageEntity.KIND_STEAM, gate);
            if (carrier == null) {
                GATES.remove(player);
                return;
            }
            GATES.put(player, carrier);
        }
        carrier.setGateLevel(gate);
    }

    public static void closePlayerGates(@Nullable LivingEntity player) {
        if (player == null) return;
        LotusBandageEntity carrier = GATES.remove(player);
        if (carrier != null && carrier.func_70089_S()) carrier.func_70106_y();
    }

    /**
     * The burst ring is marked on the steam entity, and the viewers get a light camera shake of
     * 0.6 for 6 ticks.
     */
    static void gatesBurst(LivingEntity lee) {
        LotusBandageEntity gates = GATES.get(lee);
        if (gates == null || !gates.func_70089_S()) return;
        Vector3d feet = lee.func_213303_ch();
        gates.burst(feet);
        ServerWorld world = (ServerWorld) lee.field_70170_p;
        for (ServerPlayerEntity viewer : viewers(lee)) {
            JutsuCameraShake.sendTo(world, viewer, feet, 14.0, 0.6f, 6,
                    lee.func_145782_y() * 41 + lee.field_70173_aa);
        }
    }

    static boolean canHit(LivingEntity lee, LivingEntity target) {
        return JutsuRadialCombat.canAffectHostileTarget(lee, target)
                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(lee, target);
    }

    /** Blocking, an active use action of block or none, or an active protective mode. */
    static boolean isAbsorbingDefence(LivingEntity target) {
        // Counts as absorbing: active blocking, an in-use item whose use action is BLOCK or NONE,
        // a non-empty Kaguya mode, Susanoo, Human Boulder or wood-clone protection.
        if (target == null) return false;
        if (target.func_184585_cz()) return true;
        if (target.func_184587_cr()) {
            ItemStack active = target.func_184607_cu();
            if (active != null && !active.func_190926_b()) {
                UseAction action = active.func_77975_n();
                if (action == UseAction.BLOCK || action == UseAction.NONE) return true;
            }
        }
        String boneArmor = KaguyaJutsuModeSystem.getActiveMode(target);
        return SusanooModeSystem.isActive(target) || boneArmor != null && !boneArmor.isEmpty()
                || AkimichiJutsuSystem.isHumanBoulderActive(target) || YamatoWoodClonePassiveSystem.isProtected(target);
    }

    /** Player scripts use the ability's elemental damage source, NPCs a plain mob source. */
    private static DamageSource damageSource(LivingEntity lee, Script script) {
        // Players use the ability's elemental source, so damage is attributed to that ability;
        // NPCs use a plain mob source.
        return script.player() ? ElementalJutsuDamage.forRequirement(script.requirementId, lee) : DamageSource.func_76358_a(lee);
    }

    /** Applies scripted damage, ignoring the target's hurt cooldown. */
    private static boolean strike(LivingEntity lee, Script script, LivingEntity target, float amount) {
        return strikeWith(lee, target, damageSource(lee, script), amount);
    }

    /**
     * Hurt cooldown is zeroed so a recent hit cannot swallow the scripted one, and restored when
     * the attack fails. The flag is reset in finally, so an exception in attack cannot leave
     * onLivingHurt muted.
     */
    private static boolean strikeWith(LivingEntity lee, LivingEntity target, DamageSource source, float amount) {
        int previous = target.field_70172_ad;
        target.field_70172_ad = 0;
        applyingScriptedHit = true;
        boolean hit;
        try {
            hit = ShinobiDamageFeedbackAttribution.attack(lee, target, source, amount);
        } finally {
            applyingScriptedHit = false;
        }
        if (!hit) target.field_70172_ad = previous;
        return hit;
    }

    /** Holds a caster at a script position. Players are steered by velocity instead. */
    private static void hold(LivingEntity lee, Script script, Vector3d at, float yaw) {
        // NPCs are teleported with zero motion and zero fall distance every call, so physics never
        // carries them off the script path.
        if (lee instanceof ServerPlayerEntity) {
            steer((ServerPlayerEntity) lee, script, at);
            return;
        }
        lee.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        lee.func_213317_d(Vector3d.field_186680_a);
        lee.field_70143_R = 0f;
        lee.field_70160_al = true;
        face(lee, yaw);
    }

    /** Steers a player caster toward the script position with a capped velocity, keeping fall distance at zero. */
    private static void steer(ServerPlayerEntity player, Script script, Vector3d at) {
        // The velocity is the path step from the last target point plus 0.35 of the player's lag
        // behind it. A step of 1.0 with the player 2.0 behind gives 1.7 along that line, capped at
        // 2.2. steerPrev then becomes this target point, which tickScript also uses for its drift
        // check.
        Vector3d prev = script.steerPrev == null ? player.func_213303_ch() : script.steerPrev;
        Vector3d v = at.func_178788_d(prev).func_178787_e(
                prev.func_178788_d(player.func_213303_ch()).func_186678_a(PATH_CORRECTION));
        if (v.func_189985_c() > MAX_VICTIM_STEP * MAX_VICTIM_STEP) v = v.func_72432_b().func_186678_a(MAX_VICTIM_STEP);
        script.steerPrev = at;
        player.field_70143_R = 0f;
        nudge(player, v);
    }

    /** Sets a player's motion and sends it to their client. */
    private static void nudge(ServerPlayerEntity player, Vector3d v) {
        // The velocity packet goes to the player's own client, and the changed flag is cleared so
        // the regular tracker does not resend it.
        player.func_213317_d(v);
        player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
        player.field_70133_I = false;
    }

    private static void face(LivingEntity lee, float yaw) {
        // Players keep control of their own view, so only mobs are turned.
        if (lee instanceof PlayerEntity) {
            return;
        }
        lee.field_70177_z = yaw;
        lee.field_70759_as = yaw;
        lee.field_70761_aq = yaw;
    }

    /** Stops the mob's current path. */
    private static void clearPath(LivingEntity lee) {
        if (lee instanceof net.minecraft.entity.MobEntity) {
            ((net.minecraft.entity.MobEntity) lee).func_70661_as().func_75499_g();
        }
    }

    /**
     * Only raises an NPC's cooldown and does nothing for players.
     */
    private static void castLock(LivingEntity lee, int ticks) {
        if (lee instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) {
            net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity npc = (net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity) lee;
            npc.setCastCooldown(Math.max(npc.getCastCooldown(), ticks));
        }
    }

    /**
     * atan2 of the z and x offsets in degrees minus 90 matches Minecraft yaw. Facing +z gives 0,
     * and facing +x gives -90.
     */
    static float yawToward(Vector3d from, Vector3d to) {
        return (float) (MathHelper.func_181159_b(to.field_72449_c - from.field_72449_c, to.field_72450_a - from.field_72450_a)
                * (180f / Math.PI)) - 90f;
    }

    /** A standable spot behind the target, trying other angles around it before falling back to straight behind. */
    private static Vector3d behind(LivingEntity target, double range) {
        // The back direction is opposite the target's horizontal look, or angle 0 when it looks
        // straight up or down. Offsets of 0, ±40, ±90 and 180 degrees are tried, and the first
        // spot with ground within 1.6 of the target's feet wins. Otherwise straight behind at the
        // target's height is used.
        Vector3d look = target.func_70040_Z();
        double back = look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c < 1.0E-4
                ? 0 : Math.atan2(-look.field_72449_c, -look.field_72450_a);
        net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) target.field_70170_p;
        for (double offset : new double[]{0, 40, -40, 90, -90, 180}) {
            double angle = back + Math.toRadians(offset);
            Vector3d ground = NpcSubstitutionReaction.groundAt(world, target.func_226277_ct_() + Math.cos(angle) * range,
                    target.func_226278_cu_(), target.func_226281_cx_() + Math.sin(angle) * range);
            if (ground != null && Math.abs(ground.field_72448_b - target.func_226278_cu_()) < 1.6) {
                return new Vector3d(target.func_226277_ct_() + Math.cos(angle) * range, ground.field_72448_b,
                        target.func_226281_cx_() + Math.sin(angle) * range);
            }
        }
        return target.func_213303_ch().func_72441_c(Math.cos(back) * range, 0.0, Math.sin(back) * range);
    }

    @Nullable
    private static LivingEntity resolve(net.minecraft.world.server.ServerWorld world, @Nullable UUID id) {
        // A null id, a missing entity or a non-living entity all give null.
        if (id == null) {
            return null;
        }
        Entity entity = world.func_217461_a(id);
        return entity instanceof LivingEntity ? (LivingEntity) entity : null;
    }

    @Nullable
    private static LivingEntity leeOf(Script script) {
        for (Map.Entry<LivingEntity, Script> entry : SCRIPTS.entrySet()) {
            if (entry.getValue() == script && entry.getKey() != null && entry.getKey().func_70089_S()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * NPCs use their encounter viewers. Other casters use players within 64 blocks whom
     * DungeonIsolation lets track the caster.
     */
    private static List<ServerPlayerEntity> viewers(LivingEntity lee) {
        if (lee instanceof ShinobiNpcEntity.CustomEntity) {
            return NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) lee);
        }
        List<ServerPlayerEntity> result = new ArrayList<>();
        if (!(lee.field_70170_p instanceof net.minecraft.world.server.ServerWorld)) {
            return result;
        }
        for (ServerPlayerEntity player : ((net.minecraft.world.server.ServerWorld) lee.field_70170_p).func_217369_A()) {
            if (player.func_70068_e(lee) <= PLAYER_VIEW_RANGE * PLAYER_VIEW_RANGE
                    && DungeonIsolation.canTrack(player, lee)) {
                result.add(player);
            }
        }
        return result;
    }

    /**
     * Every burst here is kind 53, and the given type becomes its subtype.
     */
    private static void burst(LivingEntity lee, int type, Vector3d at, Vector3d direction, float strength) {
        burstAt(lee, 53, at, direction, strength, type);
    }

    /** Sends a visual burst: player sources broadcast nearby, NPC sources only to their encounter viewers. */
    static void burstAt(LivingEntity source, int type, Vector3d at, Vector3d direction,
                        float strength, int subType) {
        burstAt(source, type, at, direction, strength, subType, source.func_70681_au().nextInt());
    }

    static void burstAt(LivingEntity source, int type, Vector3d at, Vector3d direction,
                        float strength, int subType, int noiseSeed) {
        // A direction near zero length is replaced by straight up, and strength is clamped to 0.1
        // to 24. Player sources broadcast within 64 blocks, NPC sources send to each encounter
        // viewer, and any other source sends nothing.
        Vector3d normal = direction.func_189985_c() < 1.0E-6 ? new Vector3d(0, 1, 0) : direction;
        float scale = MathHelper.func_76131_a(strength, 0.1f, 24.0f);
        if (source instanceof ServerPlayerEntity && source.field_70170_p instanceof net.minecraft.world.server.ServerWorld) {
            net.minecraft.world.server.ServerWorld world = (net.minecraft.world.server.ServerWorld) source.field_70170_p;
            JutsuVisualBurstNetwork.send(world, type, at, normal, scale, subType, noiseSeed, PLAYER_VIEW_RANGE);
            return;
        }
        if (source instanceof ShinobiNpcEntity.CustomEntity) {
            for (ServerPlayerEntity player : NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) source)) {
                JutsuVisualBurstNetwork.sendTo(player, type, at, normal, scale, subType, noiseSeed);
            }
        }
    }

    /**
     * Player sources play a world sound in the PLAYERS category. NPC sources send a HOSTILE sound
     * packet to each encounter viewer only. Other sources stay silent.
     */
    static void sound(LivingEntity source, SoundEvent sound, Vector3d at, float volume, float pitch) {
        if (sound == null) return;
        if (source instanceof ServerPlayerEntity && source.field_70170_p != null) {
            source.field_70170_p.func_184148_a(null, at.field_72450_a, at.field_72448_b, at.field_72449_c,
                    sound, SoundCategory.PLAYERS, volume, pitch);
            return;
        } else if (!(source instanceof ShinobiNpcEntity.CustomEntity)) {
            return;
        }
        for (ServerPlayerEntity player : NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) source)) {
            player.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                    at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
        }
    }

    /**
     * Bandage and gate-steam visual that follows its owner. Kinds: front, reverse, steam and
     * weights; states run from unwind to release. Owner, target, state start, age and the last
     * gate burst are synced so clients resume the animation at the right point.
     */
    public static final class LotusBandageEntity extends Entity implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {

        /**
         * Kinds choose the client look. Only KIND_STEAM follows gate rules and skips the age sync,
         * and KIND_WEIGHTS ends after 44 ticks.
         */
        public static final int KIND_FRONT = 0;
        public static final int KIND_REVERSE = 1;
        public static final int KIND_STEAM = 2;
        public static final int KIND_WEIGHTS = 3;

        /**
         * States are set from the server scripts. STATE_RELEASE is the last one; RELEASE_TICKS
         * after entering it, the entity removes itself.
         */
        public static final int STATE_UNWIND = 0;
        public static final int STATE_TRAIL = 1;
        public static final int STATE_WRAP = 2;
        public static final int STATE_DROP = 3;
        public static final int STATE_WHIP = 4;
        public static final int STATE_RELEASE = 5;
        public static final int RELEASE_TICKS = 10;

        /** Gate level range; NPCs use level 0. */
        public static final int GATE_NPC = 0;
        public static final int GATE_MAX = 8;

        /**
         * Age cap for every kind but steam. Steam uses STEAM_LIFETIME instead.
         */
        private static final int MAX_LIFETIME = 400;
        private static final int STEAM_LIFETIME = 6000; // Safety net; steam normally goes with its owner, fight or gate.

        /**
         * Owner and target are synced as network ids for the client; the server keeps ownerUuid to
         * find the owner again. STATE_START is the age at which the current state began.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE_START = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        // Server-side age, so clients catch up instead of restarting the animation.
        private static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        // The point and time of the last gate burst, for the burst ring.
        private static final DataParameter<Integer> BURST_AGE = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Float> BURST_X = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> BURST_Y = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> BURST_Z = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187193_c);
        // Open gate level, 0 for NPCs.
        private static final DataParameter<Integer> GATE = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187192_b);
        // Set while a player's combo is still running.
        private static final DataParameter<Boolean> CARRYING = EntityDataManager.func_187226_a(LotusBandageEntity.class, DataSerializers.field_187198_h);

        /**
         * Far below any real age, so burstSince reports no burst until one is marked.
         */
        private static final int NO_BURST = -100_000;

        // Server-side only, not synced.
        private UUID ownerUuid;

        /**
         * Set at spawn when the owner is an NPC attached to a fight. Steam with this set removes
         * itself once the NPC is no longer attached.
         */
        private boolean fightBound;

        public LotusBandageEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(RockLeeTaijutsu.LOTUS_BANDAGE, world);
        }

        public LotusBandageEntity(EntityType<? extends LotusBandageEntity> type, World world) {
            super(type, world);
            // No collision, no gravity, and rendering is not culled by the view frustum, since the
            // entity only sits on its owner.
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        @Nullable
        static LotusBandageEntity spawn(LivingEntity owner, @Nullable LivingEntity target, int kind) {
            return spawn(owner, target, kind, GATE_NPC);
        }

        /** @param gate initial gate level, clamped to 0..8 */
        @Nullable
        static LotusBandageEntity spawn(LivingEntity owner, @Nullable LivingEntity target, int kind, int gate) {
            // Placed at the owner's position and yaw. A refused spawn returns null, which every
            // caller checks.
            LotusBandageEntity entity = new LotusBandageEntity(RockLeeTaijutsu.LOTUS_BANDAGE, owner.field_70170_p);
            entity.ownerUuid = owner.func_110124_au();
            entity.fightBound = owner instanceof ShinobiNpcEntity.CustomEntity
                    && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) owner);
            entity.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            entity.field_70180_af.func_187227_b(TARGET_ID, target == null ? -1 : target.func_145782_y());
            entity.field_70180_af.func_187227_b(KIND, kind);
            entity.field_70180_af.func_187227_b(GATE, MathHelper.func_76125_a(gate, GATE_NPC, GATE_MAX));
            entity.func_70080_a(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
                    owner.field_70177_z, 0.0f);
            return owner.field_70170_p.func_217376_c(entity) ? entity : null;
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(TARGET_ID, -1);
            this.field_70180_af.func_187214_a(KIND, KIND_FRONT);
            this.field_70180_af.func_187214_a(STATE, STATE_UNWIND);
            this.field_70180_af.func_187214_a(STATE_START, 0);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
            this.field_70180_af.func_187214_a(BURST_AGE, NO_BURST);
            this.field_70180_af.func_187214_a(BURST_X, 0.0f);
            this.field_70180_af.func_187214_a(BURST_Y, 0.0f);
            this.field_70180_af.func_187214_a(BURST_Z, 0.0f);
            this.field_70180_af.func_187214_a(GATE, GATE_NPC);
            this.field_70180_af.func_187214_a(CARRYING, Boolean.FALSE);
        }

        // --- Behavior state (server authority / replicated display) ---------

        /** Marks a gate burst at the given point for the client's burst ring. */
        void burst(Vector3d at) {
            // The point and the current age are recorded, and the client draws the ring from
            // burstSince and burstPoint.
            this.field_70180_af.func_187227_b(BURST_X, (float) at.field_72450_a);
            this.field_70180_af.func_187227_b(BURST_Y, (float) at.field_72448_b);
            this.field_70180_af.func_187227_b(BURST_Z, (float) at.field_72449_c);
            this.field_70180_af.func_187227_b(BURST_AGE, field_70173_aa);
        }

        /** Ticks since the last burst, or -1 when none is showing (never started, or more than 22 ticks ago). */
        public float burstSince(float partialTicks) {
            // Example: a burst marked at age 100 and read at age 110 with partial tick 0.5 gives
            // 10.5. At age 123 it gives -1.
            int at = this.field_70180_af.func_187225_a(BURST_AGE);
            if (at == NO_BURST) {
                return -1.0f;
            }
            float since = this.field_70173_aa - at + partialTicks;
            return since < 0.0f || since > 22.0f ? -1.0f : since;
        }

        public Vector3d burstPoint() {
            return new Vector3d(this.field_70180_af.func_187225_a(BURST_X),
                    this.field_70180_af.func_187225_a(BURST_Y),
                    this.field_70180_af.func_187225_a(BURST_Z));
        }

        void setState(int state) {
            // Unchanged states are ignored, so repeated release calls do not restart the release
            // timer.
            if (this.getState() == state) {
                return;
            }
            this.field_70180_af.func_187227_b(STATE, state);
            this.field_70180_af.func_187227_b(STATE_START, this.field_70173_aa);
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        public int getKind() {
            return this.field_70180_af.func_187225_a(KIND);
        }

        public int getGateLevel() {
            return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(GATE), GATE_NPC, GATE_MAX);
        }

        void setGateLevel(int gate) {
            // Writes only on a real change after clamping to 0 to 8, so the synced value is not
            // touched on every call.
            int clamped = MathHelper.func_76125_a(gate, GATE_NPC, GATE_MAX);
            if (this.field_70180_af.func_187225_a(GATE) != clamped) {
                this.field_70180_af.func_187227_b(GATE, clamped);
            }
        }

        public boolean isCarrying() {
            return this.field_70180_af.func_187225_a(CARRYING);
        }

        void setCarrying(boolean carrying) {
            if (this.field_70180_af.func_187225_a(CARRYING) != carrying) {
                this.field_70180_af.func_187227_b(CARRYING, carrying);
            }
        }

        /**
         * Never negative, even when the client's age briefly lags behind the synced start.
         */
        public float stateAge(float partialTicks) {
            return Math.max(0.0f, this.field_70173_aa - this.field_70180_af.func_187225_a(STATE_START) + partialTicks);
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            // The network id may not resolve after reloads or world changes, so this can return
            // null. The server then tries the UUID in its tick.
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Nullable
        public LivingEntity getTargetEntity() {
            int id = this.field_70180_af.func_187225_a(TARGET_ID);
            Entity entity = id < 0 ? null : this.field_70170_p.func_73045_a(id);
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Override
        public void func_70071_h_() {
            // Client: non-steam kinds never run behind the server's age, the entity follows its
            // owner, and the client effects tick. Server: it finds the owner again by UUID, stamps
            // its age, and removes or releases itself. Steam ends when the owner is gone, the
            // fight is over, a player's gate is closed or the lifetime passes. Other kinds switch
            // to release when the owner is gone.
            super.func_70071_h_();
            LivingEntity owner = this.getOwnerEntity();
            int kindNow = this.getKind();
            if (this.field_70170_p.field_72995_K) {
                if (kindNow != KIND_STEAM) {
                    // Never run the client age behind the server's, so the animation does not restart.
                    this.field_70173_aa = Math.max(this.field_70173_aa,
                            this.field_70180_af.func_187225_a(SERVER_AGE));
                }
                if (owner != null) {
                    this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
                }
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TaijutsuWindClientEffects.tickBandage(this));
                return;
            }
            int kind = kindNow;
            if (owner == null && this.ownerUuid != null) {
                // The synced owner id no longer resolves: find the owner again by UUID.
                Entity byUuid = ((net.minecraft.world.server.ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    owner = (LivingEntity) byUuid;
                    this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
                }
            }
            // Stamped before any teardown path so the client reads a true value.
            if (kind != KIND_STEAM) {
                this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            }
            boolean ownerGone = owner == null || !owner.func_70089_S() || owner.field_70128_L;
            if (kind == KIND_STEAM) {
                boolean fightOver = this.fightBound && owner instanceof ShinobiNpcEntity.CustomEntity
                        && !NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) owner);
                // Player steam ends as soon as the player's open gate reads 0 or less. NPC steam
                // does not check gates.
                boolean gateClosed = owner instanceof PlayerEntity && LeeEightGatesSystem.openGate(owner) <= 0;
                if (ownerGone || fightOver || gateClosed || this.field_70173_aa > STEAM_LIFETIME) {
                    this.func_70106_y();
                    return;
                }
            } else if (ownerGone && this.getState() != STATE_RELEASE) {
                this.setState(STATE_RELEASE);
                this.setCarrying(false);
            } else if (kind == KIND_WEIGHTS && this.field_70173_aa > 44) {
                // The weights bandage is short-lived.
                this.func_70106_y();
                return;
            }
            if (owner != null) {
                // Follow the owner.
                this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
            }
            // Removed 10 ticks after entering release, or for non-steam kinds past 400 ticks of
            // age.
            if (this.getState() == STATE_RELEASE && this.stateAge(0) > RELEASE_TICKS
                    || this.field_70173_aa > MAX_LIFETIME && kind != KIND_STEAM) {
                this.func_70106_y();
            }
        }

        /** Encounter privacy follows the owner when it is an NPC. */
        @Override
        @Nullable
        public Entity privacyCaster() {
            LivingEntity owner = this.getOwnerEntity();
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // Cannot be damaged, picked by collision or pushed, so it never interferes with
            // combat.
            return false;
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        public boolean func_70112_a(double distance) {
            // Renders up to 96 blocks, matching the tracking range.
            return distance < 96.0 * 96.0;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            // Never saved: any copy that is read back from disk removes itself at once.
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            // Returning false keeps the entity out of saved chunk data.
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(net.minecraft.network.PacketBuffer buffer) {
            // The target id is shifted by one so "no target" (-1) goes out as 0. The state age is
            // sent before the absolute age.
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID) + 1);
            buffer.func_150787_b(this.getKind());
            buffer.func_150787_b(this.getState());
            buffer.func_150787_b(Math.max(0, this.field_70173_aa - this.field_70180_af.func_187225_a(STATE_START)));
            // Current age, so the client resumes the animation at the same point.
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(net.minecraft.network.PacketBuffer buffer) {
            // Kind and state are clamped into the known ranges, and the state start is rebuilt as
            // age minus state age. A server age of 120 with the state started at 100 sends 20 and
            // 120, and the client rebuilds 100. Extra or missing bytes fail through the validator.
            StrictPacketValidator.requirePayload(buffer, "Lotus bandage spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a() - 1);
            this.field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(buffer.func_150792_a(), KIND_FRONT,
                    KIND_WEIGHTS));
            this.field_70180_af.func_187227_b(STATE, MathHelper.func_76125_a(buffer.func_150792_a(), STATE_UNWIND,
                    STATE_RELEASE));
            int stateAge = Math.max(0, buffer.func_150792_a());
            this.field_70173_aa = Math.max(0, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(STATE_START, this.field_70173_aa - stateAge);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Lotus bandage spawn data");
        }
    }

    /**
     * One leg weight dropped during Weights Off: held first, then released to fall to the ground.
     * The client replays the motion from the synced start point, landing height, yaw, side and age.
     */
    public static final class LegWeightEntity extends Entity implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {

        private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Float> START_X = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> START_Y = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> START_Z = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> LAND_Y = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Float> YAW = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Integer> SIDE = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187192_b);
        /** See {@link LotusBandageEntity#SERVER_AGE}; same reason, same field. */
        private static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(LegWeightEntity.class, DataSerializers.field_187192_b);

        /**
         * Kept on the server only, to find the owner again when the network id no longer matches.
         */
        private UUID ownerUuid;
        /** Hard cap on the entity's age in ticks. */
        private int lifetime = 2400;

        public LegWeightEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(RockLeeTaijutsu.LEG_WEIGHT, world);
        }

        public LegWeightEntity(EntityType<? extends LegWeightEntity> type, World world) {
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        /**
         * The landing height is measured once on the server at the release point, the held
         * position at animation age 26. The ground search starts 0.5 above the origin, and the
         * weight rests 0.04 above the ground found, or above the origin when none is found. The
         * spawn position is the curve at animation age 8.
         */
        static void grab(LivingEntity owner, Vector3d origin, float yaw, int side) {
            LegWeightEntity weight = new LegWeightEntity(RockLeeTaijutsu.LEG_WEIGHT, owner.field_70170_p);
            weight.ownerUuid = owner.func_110124_au();
            // Weights dropped by players vanish sooner.
            if (owner instanceof net.minecraft.entity.player.PlayerEntity) weight.lifetime = 600;
            weight.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
            weight.field_70180_af.func_187227_b(START_X, (float) origin.field_72450_a);
            weight.field_70180_af.func_187227_b(START_Y, (float) origin.field_72448_b);
            weight.field_70180_af.func_187227_b(START_Z, (float) origin.field_72449_c);
            weight.field_70180_af.func_187227_b(YAW, yaw);
            weight.field_70180_af.func_187227_b(SIDE, side);
            // The landing height is measured here on the server and synced.
            Vector3d release = weight.heldAt(26.0F);
            Vector3d ground = NpcSubstitutionReaction.groundAt(
                    (net.minecraft.world.server.ServerWorld) owner.field_70170_p,
                    release.field_72450_a, origin.field_72448_b + 0.5, release.field_72449_c);
            double landY = (ground == null ? origin.field_72448_b : ground.field_72448_b)
                    + 0.07
                    - 0.03;
            weight.field_70180_af.func_187227_b(LAND_Y, (float) landY);
            Vector3d at = weight.positionAt(8.0F);
            weight.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
            owner.field_70170_p.func_217376_c(weight);
        }

        /** Animation age: ticks existed plus the 8 ticks of the cast before the weight spawned. */
        public float animAge(float partialTicks) {
            // The weight spawns at script age 8, so adding 8 lines its animation up with the
            // script. Release at 26 matches the second Weights Off sound, and landing is at 32.
            return this.field_70173_aa + 8 + partialTicks;
        }

        /** Position while held, from the shared offset curve. */
        private Vector3d heldAt(float animAge) {
            double[] local = RockLeeTaijutsuMath.heldWeightOffset(animAge, this.getSide());
            return frame(local[0], local[1], local[2]);
        }

        /** A local right/up/forward point relative to the start point, turned by the yaw. */
        private Vector3d frame(double right, double up, double forward) {
            // Yaw 0 gives forward +z and right -x. Right and forward offsets are turned by the yaw
            // around the start point, and up is added directly.
            double rad = Math.toRadians(this.field_70180_af.func_187225_a(YAW));
            double fx = -Math.sin(rad);
            double fz = Math.cos(rad);
            double rx = -Math.cos(rad);
            double rz = -Math.sin(rad);
            return new Vector3d(
                    this.field_70180_af.func_187225_a(START_X) + rx * right + fx * forward,
                    this.field_70180_af.func_187225_a(START_Y) + up,
                    this.field_70180_af.func_187225_a(START_Z) + rz * right + fz * forward);
        }

        /**
         * 0 until animation age 26, then linear to 1 at 32. Age 29 gives 0.5.
         */
        public float fallProgress(float animAge) {
            return MathHelper.func_76131_a(
                    (animAge - 26.0F) / 6.0f, 0.0f, 1.0f);
        }

        public boolean isLanded(float animAge) {
            return animAge >= 32.0F;
        }

        /**
         * After release, the weight slips up to 0.07 outward on its side and drops with the square
         * of progress. At t 0.5 it has covered a quarter of the height.
         */
        public Vector3d positionAt(float animAge) {
            if (animAge < 26.0F) return heldAt(animAge);
            Vector3d from = heldAt(26.0F);
            float t = fallProgress(animAge);
            Vector3d slip = frame(0.07 * this.getSide() * t, 0, 0)
                    .func_178788_d(frame(0, 0, 0));
            double landY = this.field_70180_af.func_187225_a(LAND_Y);
            return new Vector3d(from.field_72450_a + slip.field_72450_a,
                    from.field_72448_b + (landY - from.field_72448_b) * t * t,
                    from.field_72449_c + slip.field_72449_c);
        }

        /** Tilt in degrees: 90 while held, flat once landed. */
        public float tumbleAt(float animAge) {
            // At t 0.5 the tilt is 67.5 degrees, and at landing it is 0.
            float t = fallProgress(animAge);
            return 90.0f * (1.0f - t * t);
        }

        /** Base yaw plus a small sideways turn during the fall. */
        public float yawAt(float animAge) {
            // The turn reaches 14 degrees to the weight's side at landing.
            return this.field_70180_af.func_187225_a(YAW)
                    + 14.0f * this.getSide() * fallProgress(animAge);
        }

        /** Base yaw of the weight. */
        public float getWeightYaw() {
            return this.field_70180_af.func_187225_a(YAW);
        }

        /** Horizontal direction pointing out to this weight's side. */
        public Vector3d outwardDirection() {
            double rad = Math.toRadians(this.field_70180_af.func_187225_a(YAW));
            // The right vector of frame times the side, so -1 and 1 point away from each other.
            return new Vector3d(-Math.cos(rad) * this.getSide(), 0.0, -Math.sin(rad) * this.getSide());
        }

        /** Horizontal forward direction of the base yaw. */
        public Vector3d facingDirection() {
            double rad = Math.toRadians(this.field_70180_af.func_187225_a(YAW));
            return new Vector3d(-Math.sin(rad), 0.0, Math.cos(rad));
        }

        public int getSide() {
            // Any negative synced value counts as -1 and everything else as 1.
            return this.field_70180_af.func_187225_a(SIDE) < 0 ? -1 : 1;
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(START_X, 0.0f);
            this.field_70180_af.func_187214_a(START_Y, 0.0f);
            this.field_70180_af.func_187214_a(START_Z, 0.0f);
            this.field_70180_af.func_187214_a(LAND_Y, 0.0f);
            this.field_70180_af.func_187214_a(YAW, 0.0f);
            this.field_70180_af.func_187214_a(SIDE, 1);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Override
        public void func_70071_h_() {
            // Both sides place the weight from the curve each tick. The server stops stamping its
            // age after animation age 34; from 32 on the curve no longer moves.
            super.func_70071_h_();
            if (this.field_70170_p.field_72995_K) {
                this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
            } else if (this.animAge(0.0f) <= 34.0F) {
                this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            }
            float age = this.animAge(0.0f);
            Vector3d at = this.positionAt(age);
            this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
            if (this.field_70170_p.field_72995_K) {
                return;
            }
            LivingEntity owner = this.resolveOwner();
            // Runs once, at animation age 32. Subtracting the 0.04 offset from the landing height
            // gives back the ground level for the sounds.
            if ((int) age == 32 && owner != null) {
                Vector3d ground = new Vector3d(at.field_72450_a,
                        this.field_70180_af.func_187225_a(LAND_Y) - 0.07 + 0.03, at.field_72449_c);
                sound(owner, SoundEvents.field_187689_f, ground, 0.85f, 0.42f + this.getSide() * 0.04f);
                // A quieter, higher second thud on the same tick.
                sound(owner, SoundEvents.field_187539_bB, ground, 0.45f, 1.25f);
                // Only one weight of the pair shakes the camera.
                if (this.getSide() > 0) {
                    for (ServerPlayerEntity player : viewers(owner)) {
                        JutsuCameraShake.sendTo((net.minecraft.world.server.ServerWorld) this.field_70170_p, player,
                                ground, 20.0, 1.6f, 10, owner.func_145782_y() * 17 + this.field_70173_aa);
                    }
                }
            }
            boolean ownerGone = owner == null || !owner.func_70089_S() || owner.field_70128_L;
            // Removed once the owner is gone and the animation is past 72, or past the lifetime in
            // any case.
            if (ownerGone && age > 72.0F
                    || this.field_70173_aa > this.lifetime) {
                this.func_70106_y();
            }
        }

        @Override
        public boolean func_70112_a(double distance) {
            // Renders up to 64 blocks, matching the tracking range.
            return distance < 64.0 * 64.0;
        }

        @Nullable
        private LivingEntity resolveOwner() {
            // The network id is trusted when its entity's UUID matches, or when no UUID is known.
            // Otherwise the owner is found by UUID and the synced id is corrected.
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            if (entity instanceof LivingEntity && (this.ownerUuid == null || this.ownerUuid.equals(entity.func_110124_au()))) {
                return (LivingEntity) entity;
            } else if (this.field_70170_p instanceof net.minecraft.world.server.ServerWorld && this.ownerUuid != null) {
                Entity byUuid = ((net.minecraft.world.server.ServerWorld) this.field_70170_p).func_217461_a(this.ownerUuid);
                if (byUuid instanceof LivingEntity) {
                    this.field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
                    return (LivingEntity) byUuid;
                }
            }
            return null;
        }

        /** Encounter privacy follows the owner when it is an NPC. */
        @Override
        @Nullable
        public Entity privacyCaster() {
            // Only NPC owners pass their encounter privacy on to the weight.
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof net.mcreator.iceeramen.entity.ShinobiNpcEntity.CustomEntity ? entity : null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            return false;
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(net.minecraft.network.PacketBuffer buffer) {
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            buffer.writeFloat(this.field_70180_af.func_187225_a(START_X));
            buffer.writeFloat(this.field_70180_af.func_187225_a(START_Y));
            buffer.writeFloat(this.field_70180_af.func_187225_a(START_Z));
            buffer.writeFloat(this.field_70180_af.func_187225_a(LAND_Y));
            buffer.writeFloat(this.field_70180_af.func_187225_a(YAW));
            // The side is written as 0 or 2 and read back as -1 or 1.
            buffer.func_150787_b(this.getSide() + 1);
            // Current age, so the client resumes the motion at the same point.
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(net.minecraft.network.PacketBuffer buffer) {
            // Payload must be present and fully consumed. The position is set from the curve right
            // away, so the first frame shows the weight in the right place.
            StrictPacketValidator.requirePayload(buffer, "Leg weight spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(START_X, buffer.readFloat());
            this.field_70180_af.func_187227_b(START_Y, buffer.readFloat());
            this.field_70180_af.func_187227_b(START_Z, buffer.readFloat());
            this.field_70180_af.func_187227_b(LAND_Y, buffer.readFloat());
            this.field_70180_af.func_187227_b(YAW, buffer.readFloat());
            this.field_70180_af.func_187227_b(SIDE, buffer.func_150792_a() - 1 < 0 ? -1 : 1);
            this.field_70173_aa = Math.max(0, buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Leg weight spawn data");
            Vector3d at = this.positionAt(this.animAge(0.0f));
            this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
        }
    }
}
