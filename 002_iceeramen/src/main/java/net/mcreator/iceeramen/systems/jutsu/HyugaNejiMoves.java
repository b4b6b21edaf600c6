package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcActionDirector;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.entity.projectile.ProjectileEntity;
import net.minecraft.network.play.server.SEntityVelocityPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/**
 * Hyuga Neji's NPC moves, Revolving Heaven and Sixty-Four Palms, plus the
 * player-cast versions driven by {@link HyugaClanTaijutsu}.
 * <p>
 * <b>Revolving Heaven</b> spins a dome that turns incoming projectiles,
 * throws nearby hostiles out and cancels attacks on the spinner, except
 * those coming through the optional blind spot behind the spin.
 * <p>
 * <b>Sixty-Four Palms</b> draws a field, pins the target with a
 * {@link CombatControlStatusSystem} full stun, lands its volleys and, after a
 * full sequence, blocks the target's chakra charging for six seconds.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class HyugaNejiMoves {
    /**
     * Both ids also serve as the loadout entries checked by phaseLists and as the keys for move
     * params.
     */
    public static final String ROTATION_ID = "npc_revolving_heaven";
    public static final String PALMS_ID = "npc_sixty_four_palms";
    public static final String DAMAGE_TYPE = "iceeramen_gentle_fist";
    public static final String HOLD_SOURCE = "npc_sixty_four_palms";

    // -- Revolving Heavens Dome --
    /** Spin duration. */
    public static final int SPIN_TICKS = 24;
    /** Push radius (blocks). */
    public static final double DOME_RADIUS = 3.0;
    /** A hostile closing in this near can trigger the rotation. */
    public static final double TRIGGER_RANGE = 4.0;
    /** Cooldown after the spin ends. */
    public static final int ROTATION_COOLDOWN_TICKS = 160;
    /** Default post-spin "dizzy" freeze. */
    public static final int DIZZY_TICKS = 12;
    /** This many hostiles within this range at once trigger the rotation. */
    public static final double SURROUND_RANGE = 3.0;
    public static final int SURROUND_COUNT = 3;
    public static final double RUSH_SPEED = 0.45;
    public static final double PUSH_SPEED = 1.25;
    public static final double PUSH_LIFT = 0.35;
    /** Degrees of spin per tick (decorative body rotation). */
    static final float SPIN_DEGREES_PER_TICK = 360F / 10F;
    /**
     * Move parameter for the half-angle (degrees) of the cone behind the
     * spin where the dome neither pushes nor blocks attacks.
     */
    public static final String BLIND_SPOT_PARAM = "blind_spot";
    /**
     * A 60 degree half-angle gives a cone at most 120 degrees wide.
     */
    public static final double BLIND_SPOT_MAX_DEGREES = 60.0;

    // -- Sixty-Four Palms --
    /** Open-hand interdiction range. */
    public static final double PALMS_CAST_RANGE = 3.0;
    /** Radius of the palms field. */
    public static final double FIELD_RADIUS = 4.0;
    /** Ticks spent drawing the field before the first strike. */
    public static final int FIELD_DRAW_TICKS = 16;
    public static final int PALMS_COOLDOWN_TICKS = 400;
    public static final int[] VOLLEYS = SixtyFourPalmsTimeline.VOLLEYS;
    public static final int VOLLEY_GAP_TICKS = 9;
    /**
     * The 9 is the same spacing as VOLLEY_GAP_TICKS, so the span ends 5 ticks after the last
     * volley offset. For example, four volleys give 9 * 3 + 5 = 32 ticks.
     */
    public static final int STRIKE_TICKS = 9 * (VOLLEYS.length - 1) + 5;
    /** A few ticks of margin past the last strike before the hold drops. */
    public static final int HOLD_TICKS = STRIKE_TICKS + 4;
    /** Distance the held target may move from where it was pinned before the hold breaks. */
    static final double HOLD_ESCAPE_DISTANCE = 1.5;
    /** Damage multipliers for the regular volleys and the finisher. */
    public static final float VOLLEY_MULTIPLIER = 0.6F;
    public static final float FINISH_MULTIPLIER = 4.5F;
    /** Ticks of chakra-charge block after a completed sequence. */
    public static final int SEALED_TICKS = 120;

    // -- The dash --
    public static final int OPEN_TICKS = 20;
    public static final double DASH_SPEED = 0.4;

    /**
     * Fraction of the offset back to the anchor applied as velocity each tick.
     */
    static final double PLAYER_HOLD_CORRECTION = 0.35;
    static final double PLAYER_DRIFT_BREAK = 6.0;
    static final double PLAYER_VIEW_RANGE = 64.0;

    static final class NpcFightMeleeBase {
        static final float DAMAGE = 3.2F;

        private NpcFightMeleeBase() {
        }
    }

    /**
     * Weak keys let the state of an entity that is no longer referenced be collected without an
     * explicit end.
     */
    private static final Map<LivingEntity, Spin> SPINS = new WeakHashMap<>();
    /**
     * World time at which the NPC may rotate again, on the same clock as Spin.started.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Long> SPIN_READY = new WeakHashMap<>();
    /**
     * NPCs that have already shown the rotation once; the first chance in
     * a fight spins unprompted.
     */
    private static final Map<ShinobiNpcEntity.CustomEntity, Boolean> SHOWN = new WeakHashMap<>();

    private static boolean phaseLists(ShinobiNpcEntity.CustomEntity npc, String move) {
        if (npc == null || !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isFightLive(npc))
            return false;
        NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
        // Offered only when the scripted phase's loadout lists the move.
        return phase != null && phase.getLoadout().contains(move);
    }
    private static final Map<LivingEntity, Palms> PALMS = new WeakHashMap<>();
    private static final Vector3d UP = new Vector3d(0.0, 1.0, 0.0);

    private HyugaNejiMoves() {
    }

    /** Damage of one volley; the last volley is the finisher. */
    public static float volleyDamage(int volley, float levelScale) {
        float base = NpcFightMeleeBase.DAMAGE * levelScale;
        // Any index at or past the last counts as the finisher. At levelScale 1 a regular volley
        // deals 3.2 * 0.6 = 1.92 and the finisher 3.2 * 4.5 = 14.4.
        return volley >= VOLLEYS.length - 1 ? base * FINISH_MULTIPLIER : base * VOLLEY_MULTIPLIER;
    }

    /** Total of all volleys. */
    public static float totalDamage(float levelScale) {
        float total = 0F;
        for (int v = 0; v < VOLLEYS.length; v++)
            total += volleyDamage(v, levelScale);
        return total;
    }

    /** Damage for a player volley: intermediate hits share VOLLEY, finish uses FINISH. */
    public static float playerVolleyDamage(int index, float volley, float finish) {
        // Player damage is fixed at cast and not level-scaled. Index 0 uses the regular volley
        // value.
        return index >= VOLLEYS.length - 1 ? finish : volley;
    }

    /** Offset of volley `volley` from cast, in ticks. */
    public static int volleyTick(int volley) {
        // Volley 0 falls at tick 16 after cast and volley 2 at 16 + 18 = 34.
        return FIELD_DRAW_TICKS + volley * VOLLEY_GAP_TICKS;
    }

    /** Offset of strike `strikeIndex` from cast, in ticks. */
    public static int strikeTick(int strikeIndex) {
        return volleyTick(0) + SixtyFourPalmsTimeline.strikeOffset(strikeIndex);
    }

    /** True while the palms stun is still owned and the target stays near where it was pinned. */
    static boolean holdStands(boolean stillFullyStunnedByPalms, @Nullable Vector3d heldAt, Vector3d now) {
        // Squared distance is compared with 1.5 * 1.5 = 2.25. The distance is full 3D, so being
        // lifted or dropped 1.5 blocks breaks the hold too. A null heldAt means no hold.
        return stillFullyStunnedByPalms && heldAt != null && now.func_72436_e(heldAt) <= HOLD_ESCAPE_DISTANCE * HOLD_ESCAPE_DISTANCE;
    }

    /** Horizontal field containment without Y-axis height/fall inclusion. */
    public static boolean insideField(Vector3d field, double x, double z) {
        double dx = x - field.field_72450_a;
        double dz = z - field.field_72449_c;
        // Only x and z count. A target 3 blocks out horizontally but high above the centre is
        // still inside (9 <= 16).
        return dx * dx + dz * dz <= FIELD_RADIUS * FIELD_RADIUS;
    }

    /**
     * True when an attacker stands in the spinning dome's blind spot:
     * within {@code halfAngle} degrees of the directly-behind direction of
     * spin {@code yaw} viewed from {@code (cx, cz)}. A position directly
     * above or below the pivot is never in it.
     */
    public static boolean inBlindSpot(float yaw, double cx, double cz, double ax, double az, double halfAngle) {
        // Written as !(x > 0) so that NaN, zero and negative half-angles all mean no blind spot.
        if (!(halfAngle > 0.0)) return false;
        double dx = ax - cx;
        double dz = az - cz;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // An attacker within 1.0E-4 horizontally of the pivot has no direction, so it never counts
        // as behind.
        if (dist < 1.0E-4) return false;
        // Forward from yaw is (-sin, 0, cos); the blind spot is the cone
        // opposite it.
        double rad = yaw * (Math.PI / 180.0);
        double forwardX = -Math.sin(rad);
        double forwardZ = Math.cos(rad);
        double facing = (dx * forwardX + dz * forwardZ) / dist;
        double limit = Math.toRadians(Math.min(halfAngle, BLIND_SPOT_MAX_DEGREES));
        // facing is the cosine between forward and the direction to the attacker. With a 30 degree
        // half-angle, facing must be <= -0.866, i.e. within 30 degrees of straight behind. Wider
        // angles are capped at 60 here as well.
        return facing <= -Math.cos(limit);
    }

    /** Dizzy window length, clamped to 0..40 ticks. */
    public static int dizzyTicks(double param) {
        // The value is rounded before clamping: 12.6 gives 13, 100 gives 40 and -5 gives 0.
        return MathHelper.func_76125_a((int) Math.round(param), 0, 40);
    }

    // ---------------------------------------------------------------------
    //  Casting gates
    // ---------------------------------------------------------------------

    public static boolean isSpinning(@Nullable Entity entity) {
        return entity instanceof LivingEntity && SPINS.containsKey(entity);
    }

    public static boolean isPalming(@Nullable Entity entity) {
        return entity instanceof LivingEntity && PALMS.containsKey(entity);
    }

    /** Requirement id of the player's running move, or null. */
    @Nullable
    public static String playerMoveRequirement(@Nullable LivingEntity player) {
        if (player == null) return null;
        // Palms is checked first; readyPlayer keeps a player from running both at once.
        Palms palms = PALMS.get(player);
        if (palms != null) return palms.requirementId;
        Spin spin = SPINS.get(player);
        return spin == null ? null : spin.requirementId;
    }

    /** Revolving Heavens is never cast on demand; it only goes up as a reaction. */
    public static boolean canCastRotation(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        return false;
    }

    // ---------------------------------------------------------------------
    //  The technique
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        LivingEntity living = event.getEntityLiving();
        if (living instanceof ServerPlayerEntity && !living.field_70170_p.field_72995_K) {
            tickPlayer((ServerPlayerEntity) living);
            return;
        }
        if (!(living instanceof ShinobiNpcEntity.CustomEntity) || living.field_70170_p.field_72995_K) return;
        ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) living;
        // A running palms or spin owns the tick, so no new rotation starts while either runs.
        Palms palms = PALMS.get(npc);
        if (palms != null) {
            tickPalms(npc, palms);
            return;
        }
        Spin spin = SPINS.get(npc);
        if (spin != null) {
            tickSpin(npc, spin);
            return;
        }
        if (!phaseLists(npc, ROTATION_ID)) return;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long now = world.func_82737_E();
        Long ready = SPIN_READY.get(npc);
        if (CombatControlStatusSystem.isFullyStunned(npc) || (ready != null && now < ready)) {
            return;
        }
        // The first chance spins unprompted; after that only a threat
        // raises the dome.
        boolean trackedNow = SHOWN.put(npc, Boolean.TRUE) == null;
        if (trackedNow || threatened(world, npc)) {
            startSpin(npc, now);
        }
    }

    private static void tickPlayer(ServerPlayerEntity player) {
        // Most players are in neither map, so this returns before any lookup.
        if (PALMS.isEmpty() && SPINS.isEmpty()) return;
        if (!player.func_70089_S() || player.field_70128_L) {
            cancelPlayer(player, false);
            return;
        }
        Palms palms = PALMS.get(player);
        if (palms != null) {
            tickPalms(player, palms);
            return;
        }
        Spin spin = SPINS.get(player);
        if (spin != null) tickSpin(player, spin);
    }

    /**
     * Should the dome go up? An approaching projectile from the other side,
     * a hostile rushing in from outside the blind spot, or enough hostiles
     * standing close all count.
     */
    private static boolean threatened(ServerWorld world, ShinobiNpcEntity.CustomEntity npc) {
        Vector3d centre = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.5, 0.0);
        AxisAlignedBB area = npc.func_174813_aQ().func_186662_g(4.0);
        // Projectiles in flight that are actually approaching.
        double blindSpot = blindSpot(npc);
        // A projectile counts only if it is approaching, not from the NPC's side, and outside the
        // blind spot. Here the blind spot uses the current head yaw, not a stored one.
        for (Entity entity : world.func_175674_a(npc, area, JutsuProjectileInteractionService::isInteractionCandidate)) {
            if (!TemariFanDeflection.approaching(entity.func_213303_ch(), entity.func_213322_ci(), centre))
                continue;
            // Projectiles from Neji or his own side are no threat.
            if (fromOwnSide(npc, world, entity)) continue;
            if (inBlindSpot(npc.field_70759_as, centre.field_72450_a, centre.field_72449_c, entity.func_226277_ct_(), entity.func_226281_cx_(), blindSpot))
                continue;
            return true;
        }
        // A hostile moving toward Neji inside the trigger range.
        int close = 0;
        for (LivingEntity near : world.func_175647_a(LivingEntity.class, area, entity -> entity != npc && entity.func_70089_S())) {
            if (!hostile(npc, near)) continue;
            double distance = near.func_70032_d(npc);
            // Close bodies are counted before the blind-spot skip, so hostiles behind the NPC
            // still add to the surround count.
            if (distance <= SURROUND_RANGE) close++;
            if (inBlindSpot(npc.field_70759_as, centre.field_72450_a, centre.field_72449_c, near.func_226277_ct_(), near.func_226281_cx_(), blindSpot))
                continue;
            Vector3d toward = npc.func_213303_ch().func_178788_d(near.func_213303_ch());
            // Rush test: the hostile's velocity along the unit vector toward the NPC must exceed
            // 0.45 blocks per tick (the value of RUSH_SPEED), within TRIGGER_RANGE.
            if (distance <= TRIGGER_RANGE && toward.func_189985_c() > 1.0E-4)
                if (near.func_213322_ci().func_72430_b(toward.func_72432_b()) > RUSH_SPEED)
                    return true;
        }
        // Surrounded by enough hostiles at close range.
        return close >= SURROUND_COUNT;
    }

    private static void startSpin(ShinobiNpcEntity.CustomEntity npc, long now) {
        int dizzy = dizzyTicks(NpcFightRuntime.moveParam(npc, ROTATION_ID, "dizzy", DIZZY_TICKS));
        Spin spin = new Spin(now, dizzy);
        spin.blindYaw = npc.field_70759_as;
        spin.blindSpot = blindSpot(npc);
        SPINS.put(npc, spin);
        // The cooldown counts from cast: the NPC is ready again 24 + 160 = 184 ticks later. That
        // already covers the longest dizzy window of 40.
        SPIN_READY.put(npc, now + SPIN_TICKS + ROTATION_COOLDOWN_TICKS);
        NpcActionDirector.cancel(npc);
        npc.func_70661_as().func_75499_g();
        // No casting through the spin and the dizzy window.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), SPIN_TICKS + dizzy));
        Vector3d feet = npc.func_213303_ch();
        RevolvingHeavenDome.spawnDome(npc, DOME_RADIUS);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_203271_im, feet, 1.0F, 1.25F);
        NpcFightRuntime.bark(npc, "rotation");
    }

    private static void tickSpin(LivingEntity npc, Spin spin) {
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        long elapsed = world.func_82737_E() - spin.started;
        if (spin.player()) {
            holdPlayer((ServerPlayerEntity) npc, spin.anchor);
        } else {
            ShinobiNpcEntity.CustomEntity shinobi = (ShinobiNpcEntity.CustomEntity) npc;
            shinobi.func_70661_as().func_75499_g();
            // Horizontal motion is zeroed every tick. Vertical motion is kept only when downward,
            // so the NPC can fall but not rise.
            npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        }
        // The end test comes before the dizzy test, so the entry (and isSpinning) lasts SPIN_TICKS
        // + dizzy ticks. Player spins are built with dizzy 0 and end at 24.
        if (elapsed >= SPIN_TICKS + spin.dizzy) {
            SPINS.remove(npc);
            if (spin.player()) HyugaClanTaijutsu.onMoveEnded((ServerPlayerEntity) npc, spin.requirementId);
            return;
        }
        if (elapsed >= SPIN_TICKS) return; // dizzy window: no spinning, no pushes

        if (!spin.player()) {
            // 36 degrees per tick is a full turn every 10 ticks, 2.4 turns over the spin. Only
            // NPCs turn, and the blind spot stays on blindYaw.
            float yaw = npc.field_70177_z + SPIN_DEGREES_PER_TICK;
            npc.field_70177_z = yaw;
            npc.field_70759_as = yaw;
            npc.field_70761_aq = yaw;
        }

        Vector3d feet = npc.func_213303_ch();
        if (elapsed % 8L == 0L) {
            // Whirl sound every 8 ticks, pitch rising with the spin.
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, feet, 0.8F, 0.7F + elapsed * 0.01F);
        }

        Vector3d dome = feet.func_72441_c(0.0, npc.func_213302_cg() * 0.5, 0.0);
        AxisAlignedBB reach = npc.func_174813_aQ().func_186662_g(3.8);
        for (Entity projectile : world.func_175674_a(npc, reach, JutsuProjectileInteractionService::isInteractionCandidate)) {
            // Projectiles from Neji or his own side pass through.
            if (fromOwnSide(npc, world, projectile)) continue;
            Vector3d away = projectile.func_213303_ch().func_178788_d(dome);
            if (JutsuProjectileInteractionService.interact(npc, projectile, away) == JutsuProjectileInteractionService.Result.IGNORED)
                continue;
            // Projectiles share the 10-contact cap with thrown bodies.
            if (spin.contact(projectile.func_110124_au()))
                RevolvingHeavenDome.spawnContact(npc, projectile.func_213303_ch(), away, 1F);
        }
        // Player spins push through playerPushes, which has no blind-spot check and deals
        // pushDamage. NPC pushes deal no damage.
        if (spin.player()) {
            playerPushes(world, (ServerPlayerEntity) npc, spin, feet, dome);
            return;
        }
        for (LivingEntity hostile : world.func_175647_a(LivingEntity.class, npc.func_174813_aQ().func_186662_g(DOME_RADIUS), entity -> entity != npc && entity.func_70089_S())) {
            if (!hostile((ShinobiNpcEntity.CustomEntity) npc, hostile)) continue;
            // Reach is DOME_RADIUS plus half the body's width, so a 0.6-wide body is reached up to
            // 3.3 blocks away.
            if (hostile.func_70032_d(npc) > DOME_RADIUS + hostile.func_213311_cf() * 0.5) continue;
            if (inBlindSpot(spin.blindYaw, feet.field_72450_a, feet.field_72449_c, hostile.func_226277_ct_(), hostile.func_226281_cx_(), spin.blindSpot))
                continue;
            // The blind-spot test runs before a body is marked. A body skipped for standing in the
            // cone can still be thrown on a later tick once it leaves the cone.
            if (!spin.pushed.add(hostile.func_110124_au())) continue;
            throwOut(npc, spin, hostile, feet);
        }
    }

    /**
     * Fling a body out from the spin's centre; the velocity-changed flag
     * sends the new motion to clients.
     */
    private static void throwOut(LivingEntity npc, Spin spin,
            LivingEntity target, Vector3d feet) {
        Vector3d away = new Vector3d(target.func_226277_ct_() - feet.field_72450_a, 0.0, target.func_226281_cx_() - feet.field_72449_c);
        // A body right at the centre has no outward direction, so the vector from
        // npc.func_70040_Z() is used instead, flattened.
        if (away.func_189985_c() < 1.0E-4) away = npc.func_70040_Z();
        away = new Vector3d(away.field_72450_a, 0.0, away.field_72449_c).func_72432_b();
        // Velocity is replaced, not added: 1.25 outward and 0.35 up, whatever the prior motion.
        target.func_213293_j(away.field_72450_a * PUSH_SPEED, PUSH_LIFT, away.field_72449_c * PUSH_SPEED);
        target.field_70133_I = true;
        target.field_70160_al = true;
        // At most one contact effect per body per spin.
        if (spin.contact(target.func_110124_au()))
            RevolvingHeavenDome.spawnContact(npc, target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.5, 0.0), away,
                    (float) MathHelper.func_151237_a(0.8 + target.func_213311_cf() * 0.5, 0.9, 2.0));
    }

    /** Player spins push and damage each hittable body in reach once, inside the jutsu effect scope. */
    private static void playerPushes(
            ServerWorld world, ServerPlayerEntity player, Spin spin, Vector3d feet, Vector3d centre) {
        if (spin.absorbed) return;
        List<LivingEntity> fresh = new ArrayList<>();
        for (LivingEntity body : MultipartCombatTargets.livingEntities(world, player.func_174813_aQ().func_186662_g(DOME_RADIUS),
                entity -> entity != player && entity.func_70089_S())) {
            // Candidates are gathered first, so no effect scope opens on ticks with nobody new in
            // reach. fresh.contains keeps each body listed once.
            if (!spin.pushed.contains(body.func_110124_au()) && !fresh.contains(body)
                    && RockLeeTaijutsu.canHit(player, body)
                    && !(body.func_70032_d(player) > DOME_RADIUS + body.func_213311_cf() * 0.5))
                fresh.add(body);
        }
        if (fresh.isEmpty()) return;
        try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world, spin.requirementId, player, centre,
                DOME_RADIUS)) {
            if (JutsuEffectContext.current().tryAbsorb()) {
                spin.absorbed = true;
                return;
            }
            for (LivingEntity target : fresh) {
                if (!target.func_70089_S() || !RockLeeTaijutsu.canHit(player, target)
                        || !JutsuRadialCombat.hasAreaLineOfEffect(world, centre, target)) continue;
                // A body is marked before its hit, so one whose hit is rejected is not tried again
                // this spin. Bodies failing line of effect are not marked and are retried next
                // tick.
                spin.pushed.add(target.func_110124_au());
                playerHit(player, target, ElementalJutsuDamage.forRequirement(spin.requirementId, player), spin.pushDamage);
                throwOut(player, spin, target, feet);
            }
        }
    }

    // ---------------------------------------------------------------------
    //  The blind spot
    // ---------------------------------------------------------------------

    /**
     * While the spin lasts, attacks on the spinner are cancelled unless they
     * come through the blind spot behind it. Void damage always goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity taker = event.getEntityLiving();
        // Void damage is never blocked.
        if (taker == null || taker.field_70170_p.field_72995_K || event.getSource() == DamageSource.field_76380_i) return;
        Spin spin = SPINS.isEmpty() ? null : SPINS.get(taker);
        // Protection covers only the first SPIN_TICKS; the dizzy window leaves the spinner open.
        // Player spins keep blindSpot at 0, so every non-void attack on them is cancelled in that
        // span.
        if (spin == null || taker.field_70170_p.func_82737_E() - spin.started >= SPIN_TICKS) return;
        if (spin.blindSpot > 0.0 && fromBlindSpot(taker, spin, event.getSource())) {
            // Bark once per spin when the blind spot is found.
            if (!spin.blindBarked && taker instanceof ShinobiNpcEntity.CustomEntity) {
                spin.blindBarked = true;
                NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) taker, "blind_spot");
            }
            return;
        }
        event.setCanceled(true);
    }

    /** Did this source reach Neji through the blind spot behind his spin? */
    private static boolean fromBlindSpot(LivingEntity taker, Spin spin, DamageSource source) {
        // source.func_76364_f() is preferred over source.func_76346_g(). A self-caused origin
        // never counts as the blind spot, so that attack is cancelled.
        Entity origin = source.func_76364_f() != null ? source.func_76364_f() : source.func_76346_g();
        return origin != null && origin != taker && inBlindSpot(spin.blindYaw, taker.func_226277_ct_(), taker.func_226281_cx_(), origin.func_226277_ct_(), origin.func_226281_cx_(), spin.blindSpot);
    }

    private static double blindSpot(ShinobiNpcEntity.CustomEntity npc) {
        // With no blind_spot param the default is 0, meaning no blind spot; values clamp to 0..60
        // degrees.
        return MathHelper.func_151237_a(NpcFightRuntime.moveParam(npc, ROTATION_ID, BLIND_SPOT_PARAM, 0.0), 0.0, BLIND_SPOT_MAX_DEGREES);
    }

    // ---------------------------------------------------------------------
    //  Sixty-Four Palms
    // ---------------------------------------------------------------------

    /**
     * Can Neji open the palms on this target right now?
     */
    public static boolean canCastPalms(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
                || !npc.func_70089_S()
                || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
                || PALMS.containsKey(npc) || SPINS.containsKey(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)
                || CombatControlStatusSystem.isMovementRooted(npc)) return false;
        if (target instanceof PlayerEntity && (((PlayerEntity) target).func_184812_l_() || target.func_175149_v()))
            return false;
        // Only a hostile target inside the cast range that is barely moving
        // horizontally.
        Vector3d motion = target.func_213322_ci();
        // Range grows with target width: a 0.6-wide target can be up to 3.3 blocks away.
        // Horizontal speed must stay below 0.4 blocks per tick.
        return npc.func_70032_d(target) <= PALMS_CAST_RANGE + target.func_213311_cf() * 0.5
                && Math.sqrt(motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c) < 0.4
                && hostile(npc, target);
    }

    public static boolean castPalms(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastPalms(npc, target)) return false;
        ServerWorld world = (ServerWorld) npc.field_70170_p;
        // The field is centred on the caster, not the target. The target must still be within
        // FIELD_RADIUS of it horizontally when the draw ends.
        Vector3d field = fieldAt(world, npc);
        PALMS.put(npc, new Palms(target.func_110124_au(), field, world.func_82737_E()));
        // The jutsu cooldown starts at cast and is never shortened, so a miss still costs the full
        // 400 ticks.
        npc.setJutsuCooldown(PALMS_ID,
                Math.max(npc.getJutsuCooldown(PALMS_ID), PALMS_COOLDOWN_TICKS));
        NpcActionDirector.cancel(npc);
        npc.func_70661_as().func_75499_g();
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), FIELD_DRAW_TICKS + STRIKE_TICKS + 10));
        face(npc, target.func_213303_ch());
        drawField(npc, field);
        NpcFightRuntime.bark(npc, "sixty_four");
        return true;
    }

    /** Field centre at the caster's feet, on the ground below when one is found. */
    private static Vector3d fieldAt(ServerWorld world, LivingEntity caster) {
        Vector3d feet = caster.func_213303_ch();
        // The ground search starts 0.5 above the feet; NaN means none was found and the feet
        // height is kept.
        double ground = RaigaLightningMoves.groundTop(world, feet.field_72450_a, feet.field_72448_b + 0.5, feet.field_72449_c, 0, 2);
        return new Vector3d(feet.field_72450_a, Double.isNaN(ground) ? feet.field_72448_b : ground, feet.field_72449_c);
    }

    /** Field marker burst and sound. */
    private static void drawField(LivingEntity npc, Vector3d field) {
        RockLeeTaijutsu.burstAt(npc, 53, field, UP, (float) FIELD_RADIUS, 11);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_206938_K, field, 0.9F, 1.7F);
    }

    private static void tickPalms(LivingEntity caster, Palms palms) {
        ServerWorld world = (ServerWorld) caster.field_70170_p;
        long elapsed = world.func_82737_E() - palms.started;
        // The caster is held in place for the whole move.
        ShinobiNpcEntity.CustomEntity npc = palms.player() ? null : (ShinobiNpcEntity.CustomEntity) caster;
        if (npc != null) {
            npc.func_70661_as().func_75499_g();
            npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
        } else {
            holdPlayer((ServerPlayerEntity) caster, palms.anchor);
        }
        Entity subject = world.func_217461_a(palms.target);
        LivingEntity target = subject instanceof LivingEntity && subject.func_70089_S() && subject.field_70170_p == world
                ? (LivingEntity) subject : null;
        // The move ends when the target is gone, the NPC's fight is over,
        // the player caster drifted off the anchor, or the caster is stunned.
        boolean fightAbandoned = npc != null && NpcFightRuntime.isAttached(npc) && !NpcFightRuntime.isFightLive(npc);
        boolean casterGone = npc == null
                && (palms.anchor == null || caster.func_213303_ch().func_72438_d(palms.anchor) > PLAYER_DRIFT_BREAK);
        if (target == null || fightAbandoned || casterGone
                || CombatControlStatusSystem.isFullyStunned(caster)) {
            endPalms(caster, palms, target);
            return;
        }

        if (elapsed < FIELD_DRAW_TICKS) {
            face(caster, target.func_213303_ch());
            return;
        }
        if (!palms.holding) {
            if (npc == null) {
                if (!holdForPlayer(world, (ServerPlayerEntity) caster, palms, target)) {
                    // A player miss reports through onPalmsMissed instead of onMoveEnded.
                    PALMS.remove(caster);
                    HyugaClanTaijutsu.onPalmsMissed((ServerPlayerEntity) caster, palms.requirementId);
                    return;
                }
            } else {
                Vector3d snapshot = target.func_213303_ch();
                // The hold needs three things when the draw ends: the target still horizontally
                // inside the field, still hostile, and the stun accepted. Any failure drops the
                // move without endPalms.
                if (!insideField(palms.field, target.func_226277_ct_(), target.func_226281_cx_())
                        || !hostile(npc, target)
                        || !CombatControlStatusSystem.tryFullStunFrom(npc, target, HOLD_TICKS, snapshot, PALMS_ID)) {
                    // Removing the entry directly skips endPalms, so there is no stun to clear.
                    // The PALMS_COOLDOWN_TICKS set at cast stays, and only a 20-tick cast cooldown
                    // is added.
                    PALMS.remove(npc);
                    npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
                    NpcFightRuntime.bark(npc, "sixty_four_miss");
                    return;
                }
                palms.holding = true;
                palms.held = snapshot;
                stepInto(world, npc, target);
            }
        } else if (!holdStands(CombatControlStatusSystem.isFullyStunnedFrom(caster, target, palms.holdSource()),
                palms.held, target.func_213303_ch())) {
            escapePalms(caster, palms, target);
            return;
        }
        // A sequence that has already counted 64 strikes ends before any more are scheduled.
        if (palms.strike >= 64) {
            endPalms(caster, palms, target);
            return;
        }

        // Due strikes are counted from the first volley tick, FIELD_DRAW_TICKS after cast. Several
        // can fall due in one tick and form one batch.
        int due = SixtyFourPalmsTimeline.strikesDue(palms.strike, (int) (elapsed - volleyTick(0)));
        if (due <= 0) {
            face(caster, target.func_213303_ch());
            return;
        }
        int firstStrike = palms.strike;
        palms.strike += due;
        face(caster, target.func_213303_ch());
        // Alternate hands between strike batches.
        caster.func_184609_a(firstStrike % 2 == 0 ? Hand.MAIN_HAND : Hand.OFF_HAND);
        for (int strike = firstStrike; strike < firstStrike + due; strike++) {
            if (!SixtyFourPalmsTimeline.completesVolley(strike)) continue;
            int volley = SixtyFourPalmsTimeline.volleyOf(strike);
            // palms.volley is the next volley still owed, so each volley is dealt at most once. A
            // player cast already dealt volley 0 in holdForPlayer and set this to 1.
            if (volley >= palms.volley) {
                if (npc != null) strike(world, npc, target, volley);
                else strikeForPlayer((ServerPlayerEntity) caster, palms, target, volley);
                palms.volley = volley + 1;
            }
        }
        barrage(caster, target, firstStrike, due);
        if (palms.strike >= 64) endPalms(caster, palms, target);
    }

    private static boolean holdForPlayer(ServerWorld world, ServerPlayerEntity player, Palms palms, LivingEntity target) {
        if (!(insideField(palms.field, target.func_226277_ct_(), target.func_226281_cx_())
                && RockLeeTaijutsu.canHit(player, target) && player.func_70685_l(target))) return false;
        YamatoWoodClonePassiveSystem.HardControlInterception interception =
                YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(player, target, palms.holdSource());
        // A consumed control attempt fails the hold before any damage is dealt.
        if (interception.consumesControlAttempt()) return false;
        DamageSource source = ElementalJutsuDamage.forRequirement(palms.requirementId, player);
        // Volley 0 lands before the stun is tried, so the stun only goes on a target the hit
        // reached. If the stun is then refused, the volley 0 damage stays dealt.
        if (!playerHit(player, target, source, playerVolleyDamage(0, palms.volleyDamage, palms.finishDamage))) return false;
        Vector3d snapshot = target.func_213303_ch();
        if (!CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(
                player, target, HOLD_TICKS, snapshot, palms.holdSource(), source)) return false;
        palms.holding = true;
        palms.held = snapshot;
        stepIntoForPlayer(world, player, palms, target);
        palms.volley = 1;
        return true;
    }

    private static void strike(ServerWorld world, ShinobiNpcEntity.CustomEntity npc,
            LivingEntity target, int volley) {
        float scale = NpcJutsuCaster.levelScale(npc);
        boolean finisher = volley >= VOLLEYS.length - 1;

        // Unless the animation bridge asks for a fallback, no damage is dealt here; the animation
        // owns the regular volley's hit. palms.volley still advances in tickPalms either way.
        if (!finisher) {
            // Regular volleys hit through the animation unless it asks for a fallback.
            if (EpicFightNpcAnimationBridge.playFistStrike(npc, volley)
                    == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED) {
                hit(npc, target, volleyDamage(volley, scale));
            }
        } else {
            // The finisher always deals its hit directly.
            hit(npc, target, volleyDamage(volley, scale));
        }
        // Call out the count on the third volley.
        if (volley == 2) NpcFightRuntime.bark(npc, "sixty_four_count");
    }

    private static void strikeForPlayer(ServerPlayerEntity player, Palms palms, LivingEntity target, int volley) {
        // canHit is checked again every volley; a skipped volley still counts as dealt in
        // tickPalms.
        if (!RockLeeTaijutsu.canHit(player, target)) return;
        playerHit(player, target,
                ElementalJutsuDamage.forRequirement(palms.requirementId, player),
                playerVolleyDamage(volley, palms.volleyDamage, palms.finishDamage));
    }

    /**
     * Strike visuals for one batch: a seeded burst at the target's chest
     * aimed from the caster, plus a finishing burst on the last strikes.
     */
    private static void barrage(LivingEntity npc, LivingEntity target, int firstStrike, int due) {
        Vector3d centre = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0);
        Vector3d hand = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.6, 0.0);
        // The batch that reaches 64 also gets the finishing burst, 0.6 below the chest point.
        if (firstStrike + due >= 64) {
            // Finishing burst in white chakra.
            RockLeeTaijutsu.burstAt(npc, 38, centre.func_178786_a(0.0, 0.6, 0.0), UP, 1.0F,
                    JutsuVisualBurstNetwork.encodeChakraChargeVariant(ChakraColor.WHITE, false));
        }
        // Spread scales with the target's height.
        float spread = (float) MathHelper.func_151237_a(target.func_213302_cg() / 1.8, 0.6, 2.5);
        // The seed carries the strike range of this batch.
        RockLeeTaijutsu.burstAt(npc, 53, centre, centre.func_178788_d(hand), spread, 13,
                SixtyFourPalmsTimeline.encodeSeed(npc.func_70681_au().nextInt(), firstStrike, due));
    }

    private static void hit(ShinobiNpcEntity.CustomEntity npc, LivingEntity target, float damage) {
        // Zeroing lets closely spaced volleys land even while the target is still invulnerable
        // from the last one.
        int previous = target.field_70172_ad;
        target.field_70172_ad = 0;
        if (!ShinobiDamageFeedbackAttribution.attack(npc, target,
                new EntityDamageSource(DAMAGE_TYPE, npc), damage)) {
            // A rejected hit must not use up the target's invulnerability window.
            target.field_70172_ad = previous;
        }
    }

    private static boolean playerHit(ServerPlayerEntity player, LivingEntity target, DamageSource source, float damage) {
        // A zero or negative damage returns false before the invulnerability value is touched.
        // holdForPlayer then fails, and the player's palms count as missed.
        if (damage <= 0.0F) return false;
        // Clear hurt time so the strike lands; restore it if it doesn't.
        int previous = target.field_70172_ad;
        target.field_70172_ad = 0;
        boolean landed = ShinobiDamageFeedbackAttribution.attack(player, target, source, damage);
        if (!landed) target.field_70172_ad = previous;
        return landed;
    }

    private static void endPalms(LivingEntity caster, Palms palms, @Nullable LivingEntity target) {
        PALMS.remove(caster);
        if (palms.player() && caster instanceof ServerPlayerEntity) {
            HyugaClanTaijutsu.onMoveEnded((ServerPlayerEntity) caster, palms.requirementId);
        }
        // Everything below runs only if the hold was taken and the target still resolves. An NPC
        // whose target vanished therefore gets no 40-tick recovery, and no stun is cleared.
        if (target == null || !palms.holding) return;
        // Uses the same holdSource that the stun was applied with in tickPalms and holdForPlayer.
        CombatControlStatusSystem.clearFullStunFrom(caster.func_110124_au(), target, palms.holdSource());
        // palms.volley reaches VOLLEYS.length only once the finisher was dealt or attempted. An
        // escaped or interrupted sequence gets no seal.
        if (palms.volley >= VOLLEYS.length) {
            // A completed sequence seals the target's chakra charging for a while.
            CombatControlStatusSystem.tryBlockChakraChargeFrom(caster, target, SEALED_TICKS, palms.holdSource());
            if (!palms.player()) NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) caster, "sixty_four_done");
        }
        if (!palms.player()) {
            ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) caster;
            // Short recovery before the next cast.
            npc.setCastCooldown(Math.max(npc.getCastCooldown(), 40));
        }
    }

    /** The target broke the hold before the sequence finished. */
    private static void escapePalms(LivingEntity caster, Palms palms, @Nullable LivingEntity target) {
        endPalms(caster, palms, target);
        if (palms.player() && caster instanceof ServerPlayerEntity) {
            ((ServerPlayerEntity) caster).func_146105_b(new StringTextComponent("Sixty-Four Palms: the target broke free of the hold."), true);
        } else if (caster instanceof ShinobiNpcEntity.CustomEntity) {
            NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) caster, "sixty_four_miss");
        }
    }

    /**
     * Step up to the target, on the caster's side of it; the step is undone
     * if the new spot collides or loses sight of the target.
     */
    private static void stepInto(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        Vector3d spot = frontSpot(world, npc, target);
        if (spot == null) return;
        Vector3d before = npc.func_213303_ch();
        npc.func_70634_a(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
        // The NPC is moved first and then checked; if either check fails, it goes back where it
        // stood.
        if (!world.func_226669_j_(npc) || !npc.func_70685_l(target)) {
            npc.func_70634_a(before.field_72450_a, before.field_72448_b, before.field_72449_c);
        }
    }

    private static void stepIntoForPlayer(
            ServerWorld world, ServerPlayerEntity player, Palms palms, LivingEntity target) {
        Vector3d spot = frontSpot(world, player, target);
        if (spot != null && JutsuRadialCombat.hasAreaLineOfEffect(
                world, spot.func_72441_c(0.0, player.func_70047_e(), 0.0), target)
                && LeeClanTaijutsu.blink(player, spot)) {
            // The anchor moves only after a successful blink. holdPlayer then pins the player at
            // the new spot, and the 6-block drift check measures from there.
            palms.anchor = player.func_213303_ch();
        }
    }

    @Nullable
    private static Vector3d frontSpot(ServerWorld world, LivingEntity caster, LivingEntity target) {
        Vector3d out = new Vector3d(caster.func_226277_ct_() - target.func_226277_ct_(), 0.0, caster.func_226281_cx_() - target.func_226281_cx_());
        // Casters within 1.6 blocks horizontally don't step. Otherwise the spot is 1.2 blocks from
        // the target toward the caster. A caster 3 blocks east lands 1.2 blocks east of the
        // target, at ground looked up from the target's height.
        if (out.func_189985_c() <= 1.6 * 1.6) return null;
        out = out.func_72432_b().func_186678_a(1.2);
        return NpcSubstitutionReaction.groundAt(world, target.func_226277_ct_() + out.field_72450_a, target.func_226278_cu_(), target.func_226281_cx_() + out.field_72449_c);
    }

    public static boolean readyPlayer(@Nullable ServerPlayerEntity player) {
        return RockLeeTaijutsu.readyPlayer(player)
                && !SPINS.containsKey(player) && !PALMS.containsKey(player);
    }

    /** Starts a player's Revolving Heaven; fails when the dome can't spawn. */
    public static boolean castPlayerRevolvingHeaven(ServerPlayerEntity player, String requirementId,
            float pushDamage) {
        if (!readyPlayer(player) || requirementId == null) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        long now = world.func_82737_E();
        Vector3d feet = player.func_213303_ch();
        RevolvingHeavenDome.DomeEntity moving = RevolvingHeavenDome.spawnDome(player, DOME_RADIUS);
        // The dome is spawned before any state is stored, so a failed spawn leaves nothing
        // running.
        if (moving == null) return false;
        // A non-null requirementId is what makes Spin.player() true. Dizzy is 0, and the anchor is
        // the feet at cast.
        Spin spin = new Spin(now, 0, requirementId, pushDamage, feet);
        spin.dome = moving;
        SPINS.put(player, spin);
        player.field_70143_R = 0.0F;
        RockLeeTaijutsu.sound(player, SoundEvents.field_203271_im, feet, 1.0F, 1.25F);
        return true;
    }

    /** Whether the player can start Sixty-Four Palms on this target. */
    public static boolean canPlayerSixtyFourPalms(ServerPlayerEntity player, @Nullable LivingEntity target) {
        if (!readyPlayer(player) || target == null || !target.func_70089_S() || target.field_70170_p != player.field_70170_p || target == player
                || !RockLeeTaijutsu.canHit(player, target) || !player.func_70685_l(target)) return false;
        if (target instanceof PlayerEntity && (((PlayerEntity) target).func_184812_l_() || target.func_175149_v()))
            return false;
        return insideField(player.func_213303_ch(), target.func_226277_ct_(), target.func_226281_cx_());
    }

    public static boolean castPlayerSixtyFourPalms(ServerPlayerEntity player, LivingEntity target, String requirementId,
            float volleyDamage, float finishDamage) {
        if (requirementId == null || !canPlayerSixtyFourPalms(player, target)) return false;
        ServerWorld world = (ServerWorld) player.field_70170_p;
        Vector3d field = fieldAt(world, player);
        PALMS.put(player, new Palms(target.func_110124_au(), field, world.func_82737_E(), requirementId, volleyDamage, finishDamage,
                player.func_213303_ch()));
        player.field_70143_R = 0.0F;
        drawField(player, field);
        return true;
    }

    /** True when this call stopped an already-committed player move. */
    public static boolean cancelPlayer(@Nullable ServerPlayerEntity player, boolean undoCast) {
        if (player == null) return false;
        boolean changed = false;
        Palms palms = PALMS.get(player);
        if (palms != null && palms.player()) {
            LivingEntity target = null;
            // Outside a server world the target stays null, and endPalms then leaves any stun in
            // place.
            if (player.field_70170_p instanceof ServerWorld) {
                Entity entity = ((ServerWorld) player.field_70170_p).func_217461_a(palms.target);
                if (entity instanceof LivingEntity) target = (LivingEntity) entity;
            }
            endPalms(player, palms, target);
            changed = true;
        }
        Spin spin = SPINS.get(player);
        if (spin != null && spin.player()) {
            SPINS.remove(player);
            // Only undoCast removes the dome; a death or other cancel leaves it. Palms always end
            // through endPalms, so the held target's stun is cleared and a completed sequence
            // still seals.
            if (undoCast && spin.dome != null && spin.dome.func_70089_S()) spin.dome.func_70106_y();
            HyugaClanTaijutsu.onMoveEnded(player, spin.requirementId);
            changed = true;
        }
        return changed;
    }

    private static void holdPlayer(ServerPlayerEntity player, @Nullable Vector3d anchor) {
        // Without an anchor or a network connection the player is not held.
        if (anchor == null || player.field_71135_a == null) return;
        Vector3d correction = anchor.func_178788_d(player.func_213303_ch());
        Vector3d held = new Vector3d(
                correction.field_72450_a * PLAYER_HOLD_CORRECTION,
                Math.min(0.0, player.func_213322_ci().field_72448_b),
                correction.field_72449_c * PLAYER_HOLD_CORRECTION);
        player.func_213317_d(held);
        // The velocity is sent at once and the changed flag cleared, so the correction goes out
        // once per tick. For example, 2 blocks off the anchor gives 0.7 blocks per tick back.
        player.field_71135_a.func_147359_a(new SEntityVelocityPacket(player));
        player.field_70133_I = false;
        player.field_70143_R = 0.0F;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A cancelled death keeps the move running.
        if (!event.isCanceled() && event.getEntityLiving() instanceof ServerPlayerEntity) {
            cancelPlayer((ServerPlayerEntity) event.getEntityLiving(), false);
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Entries of entities in the unloading world are dropped. SPIN_READY and SHOWN are left to
        // their weak keys and the server stop.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        for (Iterator<Map.Entry<LivingEntity, Spin>> iterator = SPINS.entrySet().iterator(); iterator.hasNext();) {
            LivingEntity entry = iterator.next().getKey();
            if (entry != null && entry.field_70170_p == event.getWorld()) iterator.remove();
        }
        for (Iterator<Map.Entry<LivingEntity, Palms>> iterator = PALMS.entrySet().iterator(); iterator.hasNext();) {
            LivingEntity entry = iterator.next().getKey();
            if (entry != null && entry.field_70170_p == event.getWorld()) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        SPINS.clear();
        PALMS.clear();
        SPIN_READY.clear();
        SHOWN.clear();
    }

    // ---------------------------------------------------------------------
    //  Shared helpers
    // ---------------------------------------------------------------------

    private static void face(LivingEntity npc, Vector3d point) {
        if (npc instanceof PlayerEntity) return;
        double dx = point.field_72450_a - npc.func_226277_ct_();
        double dz = point.field_72449_c - npc.func_226281_cx_();
        if (dx * dx + dz * dz < 1.0E-4) return;
        // A target due +z gives atan2(1, 0) = 90, so the yaw is 0. That matches the forward (-sin,
        // cos) used in inBlindSpot.
        float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        npc.field_70177_z = yaw;
        npc.field_70759_as = yaw;
        npc.field_70761_aq = yaw;
    }

    private static boolean hostile(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        return RaigaLightningMoves.isHostile(npc, target);
    }

    /**
     * Was this projectile thrown by the caster or by someone on the caster's
     * side? NPCs ask the encounter alliance; players use the hit rules.
     */
    private static boolean fromOwnSide(LivingEntity npc, ServerWorld world, Entity projectile) {
        Entity thrower = null;
        if (projectile instanceof RedirectableJutsuProjectile) thrower = ((RedirectableJutsuProjectile) projectile).getJutsuProjectileOwner();
        if (thrower == null && projectile instanceof ProjectileEntity) thrower = ((ProjectileEntity) projectile).func_234616_v_();
        if (thrower == null && projectile instanceof ElementalJutsuEntity && ((ElementalJutsuEntity) projectile).getJutsuOwnerUuid() != null) thrower = world.func_217461_a(((ElementalJutsuEntity) projectile).getJutsuOwnerUuid());
        // A projectile with no known thrower is not treated as own side, so it is handled like a
        // hostile one.
        if (thrower == null) return false;
        if (thrower == npc) return true;
        if (!(npc instanceof ShinobiNpcEntity.CustomEntity)) {
            // For player spinners, a thrower the player can't hit counts as own side.
            return thrower instanceof LivingEntity && !RockLeeTaijutsu.canHit(npc, (LivingEntity) thrower);
        }
        // Only an explicit TRUE from the alliance counts; any other result is not allied.
        return thrower instanceof LivingEntity && Boolean.TRUE.equals(NpcEncounterAlliance.resolve((ShinobiNpcEntity.CustomEntity) npc, (LivingEntity) thrower));
    }

    static int active() {
        return SPINS.size() + PALMS.size();
    }

    static List<String> moves() {
        return Arrays.asList(ROTATION_ID, PALMS_ID);
    }

    /** State of one running Revolving Heaven. */
    static final class Spin {
        /** Bodies already thrown out this spin. */
        final Set<UUID> pushed = new HashSet<>();
        /** Projectiles and bodies that already got a contact effect; capped per spin. */
        final Set<UUID> contacts = new HashSet<>();
        @Nullable
        final String requirementId;
        final float pushDamage;
        @Nullable
        final Vector3d anchor;
        /** The player's dome entity, removed when the cast is undone. */
        @Nullable
        RevolvingHeavenDome.DomeEntity dome;
        /** Set once the player's push was absorbed; no more pushes this spin. */
        boolean absorbed;

        /**
         * NPC spin: no requirement id, no push damage, no anchor.
         */
        Spin(long started, int dizzy) { this(started, dizzy, null, 0F, null); }

        Spin(long started, int dizzy, @Nullable String requirementId, float pushDamage, @Nullable Vector3d anchor) {
            this.started = started;
            this.dizzy = dizzy;
            this.requirementId = requirementId;
            this.pushDamage = pushDamage;
            this.anchor = anchor;
        }
        /** Player-cast spins carry a requirement id. */
        boolean player() { return requirementId != null; }
        /**
         * The size is checked first, so once 10 are stored nothing more is added; a repeated id
         * returns false.
         */
        boolean contact(UUID id) {
            // At most 10 contact effects per spin.
            return contacts.size() < 10 && contacts.add(id);
        }
        /**
         * World time at cast; every elapsed count measures from it.
         */
        final long started;
        /** The post-spin dizzy this spin committed to, resolved at cast. */
        final int dizzy;
        /** Facing at cast; the blind spot does not turn with the body. */
        float blindYaw;
        /** Resolved blind-spot half-angle for this spin, also captured at cast. */
        double blindSpot;
        /** Barked at most ONCE per spin, on the first hit through the blind spot. */
        boolean blindBarked;
    }

    /**
     * State of one running Sixty-Four Palms: the field centre, the timing and
     * the hold.
     */
    static final class Palms {
        final UUID target;
        final Vector3d field;
        final long started;
        boolean holding;
        /**
         * Index of the next volley still to deal.
         */
        int volley;
        /** Strikes thrown so far. */
        int strike;
        /**
         * Where the subject stood when the hold pinned it; moving too far
         * from here breaks the hold.
         */
        @Nullable
        Vector3d held;
        @Nullable
        final String requirementId;
        final float volleyDamage;
        final float finishDamage;
        @Nullable
        Vector3d anchor;

        Palms(UUID target, Vector3d field, long started) { this(target, field, started, null, 0F, 0F, null); }

        Palms(UUID target, Vector3d field, long started, @Nullable String requirementId, float volleyDamage, float finishDamage, @Nullable Vector3d anchor) {
            this.target = target;
            this.field = field;
            this.started = started;
            this.requirementId = requirementId;
            this.volleyDamage = volleyDamage;
            this.finishDamage = finishDamage;
            this.anchor = anchor;
        }
        boolean player() { return requirementId != null; }
        /**
         * Player casts apply and clear the stun under their requirement id, NPC casts under
         * PALMS_ID.
         */
        String holdSource() { return requirementId != null ? requirementId : PALMS_ID; }
    }
}
