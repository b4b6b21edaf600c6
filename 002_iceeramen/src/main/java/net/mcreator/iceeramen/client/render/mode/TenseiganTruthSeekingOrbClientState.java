/*
 * Keeps a per-entity client record of eight orb slots and turns it into interpolated render
 * samples. Each slot moves toward either a formation point or a target set by ability code. The
 * setters create a rig on demand. The end-of-tick handler advances every rig whose entity passes
 * isTenseiganChakraModeActive, and sample or sampleInto also advance a rig lazily before reading
 * it. Each world tick runs one spring-damper step, with a snap back to formation on first use,
 * when time goes backwards, or after more than eight missed ticks. Opacity, reservation and
 * availability come from the authority state, which can also send ability-controlled slots back to
 * formation; all rigs share one map, pruned after 40 unseen ticks and capped at 256.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.TenseiganRebirthEntities;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side retained state for the eight Tenseigan Truth-Seeking Orbs, keyed by entity UUID.
 *
 * <p>Every rig owns orb indices 0..7. Formation mode uses Susanoo's formation mapping, while
 * controlled targets use a spring-damper integrator that is interpolated between client ticks.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class TenseiganTruthSeekingOrbClientState {
    /**
     * Slots per rig; it is also the divisor of the default formation angle, so orbs sit 45 degrees
     * apart, and the length of every RenderSample array.
     */
    public static final int ORB_COUNT = 8;
    /**
     * Cap on the rig map; getOrCreate trims back to this size after each insert.
     */
    static final int MAX_RIGS = 256;
    /**
     * prune removes a rig once the world tick is more than this far past its lastSeenWorldTick;
     * e.g. a rig last seen at tick 100 is removed at tick 141.
     */
    static final long STALE_TICKS = 40L;

    /**
     * FORMATION follows the formation point plus movement lag, ABILITY_CONTROLLED follows
     * abilityTarget, and HIDDEN keeps integrating toward formation but is reported invisible.
     */
    public enum ControlMode {
        FORMATION, ABILITY_CONTROLLED, HIDDEN
    }

    /**
     * Ellipse used by defaultFormationPosition: half-widths in x and y, a vertical centre, and a
     * fixed local z offset.
     */
    static final double FORMATION_RADIUS_X = 0.58125D;
    static final double FORMATION_RADIUS_Y = 0.625D;
    static final double FORMATION_CENTER_Y = 0.09375D;
    static final double FORMATION_Z = 0.628125D;

    /**
     * Spring constants for RigState.advance: each tick velocity becomes (velocity + 0.24 * (target
     * - position)) * 0.64, and its length is capped at 0.42 units per tick.
     */
    private static final double POSITION_STIFFNESS = 0.24D;
    private static final double POSITION_DAMPING = 0.64D;
    private static final double MAX_SLOT_SPEED = 0.42D;
    // Access-ordered so trimToBound evicts the least recently used rig first.
    private static final Map<UUID, RigState> RIGS = new LinkedHashMap<>(32, 0.75F, true);

    private TenseiganTruthSeekingOrbClientState() {
    }

    /**
     * Drops all rigs and the chakra visual state when the unloading world passes func_201670_d, so
     * no rig carries into the next world.
     */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld().func_201670_d()) {
            clearAll();
            TenseiganChakraVisualState.clearAll();
        }
    }

    /**
     * Handles only the END phase; advancing here keeps rigs moving and their lastSeenWorldTick
     * fresh even when nothing samples them, so prune keeps rigs for entities still in the mode.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.func_71410_x();
        // With no client world there is nothing to anchor rigs to, so every rig is dropped.
        if (minecraft == null || minecraft.field_71441_e == null) {
            clearAll();
            return;
        }

        // Stop advancing the shared integrators during singleplayer pause.
        if (minecraft.func_147113_T()) {
            return;
        }

        // One tick value is read for the whole pass, so every rig step and prune compare against
        // the same world tick.
        long worldTick = minecraft.field_71441_e.func_82737_E();
        // An entity can match more than one check; the wheel hooks run in the same pass as rig
        // advancement.
        for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
            if (entity instanceof KekkeiJutsuEntities.DustBeamEntity) {
                applyGoldenWheelFormation((KekkeiJutsuEntities.DustBeamEntity) entity);
            }
            if (entity instanceof TenseiganRebirthEntities.SilverWheelControllerEntity) {
                applySilverWheelFormation((TenseiganRebirthEntities.SilverWheelControllerEntity) entity);
            }
            if (entity instanceof LivingEntity
                    && isTenseiganChakraModeActive((LivingEntity) entity)) {
                advanceToTick((LivingEntity) entity, worldTick);
            }
        }
        prune(worldTick);
    }

    /**
     * Hands the beam to GoldenWheelOrbApertureClientHook only for a golden wheel with a non-empty
     * orb mask that the shooter fully reserves; e.g. wheel mask 0b0110 passes with reserved 0b1110
     * but fails with reserved 0b0100.
     */
    private static void applyGoldenWheelFormation(KekkeiJutsuEntities.DustBeamEntity beam) {
        if (beam == null || !beam.isGoldenWheel()) {
            return;
        }
        LivingEntity shooter = beam.getRenderOwner();
        if (shooter == null || shooter.field_70170_p == null) {
            return;
        }
        int wheelMask = beam.getGoldenWheelOrbMask();
        int reservedMask = TenseiganTruthSeekingOrbAuthorityClientState.snapshot(shooter)
                .getReservedMask();
        if (wheelMask != 0 && (reservedMask & wheelMask) == wheelMask) {
            GoldenWheelOrbApertureClientHook.apply(beam, shooter);
        }
    }

    /**
     * Needs a non-fading wheel whose low eight mask bits have exactly seven set, all reserved by
     * the summoner; e.g. 0x7F with reserved 0xFF passes, while 0xFF fails the count.
     */
    private static void applySilverWheelFormation(TenseiganRebirthEntities.SilverWheelControllerEntity wheel) {
        if (wheel == null || wheel.isFading()) {
            return;
        }
        LivingEntity summoner = wheel.getOwnerLiving();
        if (summoner == null || summoner.field_70170_p == null) {
            return;
        }
        int wheelMask = wheel.getReservedOrbMask();
        int reservedMask = TenseiganTruthSeekingOrbAuthorityClientState.snapshot(summoner)
                .getReservedMask();
        if (Integer.bitCount(wheelMask & 0xFF) == 7
                && (reservedMask & wheelMask) == wheelMask) {
            SilverWheelOrbFormationClientHook.apply(wheel, summoner);
        }
    }

    /**
     * Single predicate for the Tenseigan visual suite.
     */
    public static boolean isTenseiganChakraModeActive(LivingEntity entity) {
        // True when the status flag is active or the authority state has synchronized data for the
        // entity; the tick handler uses it to choose which entities to advance.
        return entity != null && (StatusController.isActive(entity, "tenseigan_chakra_mode")
                || TenseiganTruthSeekingOrbAuthorityClientState.hasSynchronizedState(entity));
    }

    /**
     * Returns false and changes nothing for a null owner, an index outside 0..7, or a null, NaN or
     * infinite target. Otherwise it creates the rig if needed and points the slot at the target,
     * which the integrator then chases from the slot's current position.
     */
    public static boolean setAbilityTarget(UUID ownerId, int orbIndex, Vector3d target) {
        if (ownerId == null || !isValidOrbIndex(orbIndex) || !isFinite(target)) {
            return false;
        }
        RigState rig = getOrCreate(ownerId);
        OrbSlot slot = rig.slots[orbIndex];
        slot.controlMode = ControlMode.ABILITY_CONTROLLED;
        slot.abilityTarget = target;
        return true;
    }

    /**
     * Applies all or nothing: the first loop checks every pair and uses a bitmask to reject
     * duplicates before the second loop writes. For example, indices {2,5,2} fail on the third
     * element because bit 2 is already set. Two empty arrays pass and only create the rig.
     */
    public static boolean setAbilityFormation(UUID ownerId, int[] orbIndices, Vector3d[] targets) {
        if (ownerId == null || orbIndices == null || targets == null
                || orbIndices.length != targets.length) {
            return false;
        }
        int claimed = 0;
        for (int index = 0; index < orbIndices.length; index++) {
            int orbIndex = orbIndices[index];
            if (!isValidOrbIndex(orbIndex) || !isFinite(targets[index])
                    || (claimed & (1 << orbIndex)) != 0) {
                return false;
            }
            claimed |= 1 << orbIndex;
        }

        RigState rig = getOrCreate(ownerId);
        for (int index = 0; index < orbIndices.length; index++) {
            OrbSlot slot = rig.slots[orbIndices[index]];
            slot.controlMode = ControlMode.ABILITY_CONTROLLED;
            slot.abilityTarget = targets[index];
        }
        return true;
    }

    /**
     * abilityTarget is kept; while hidden, the slot's integrator target falls back to formation
     * and the slot is reported invisible.
     */
    public static boolean hideOrb(UUID ownerId, int orbIndex) {
        if (ownerId == null || !isValidOrbIndex(orbIndex)) {
            return false;
        }
        OrbSlot slot = getOrCreate(ownerId).slots[orbIndex];
        slot.controlMode = ControlMode.HIDDEN;
        return true;
    }

    /**
     * Unlike returnAllToFormation and returnToFormation, this creates the rig when it is absent.
     */
    public static boolean returnOrbToFormation(UUID ownerId, int orbIndex) {
        if (ownerId == null || !isValidOrbIndex(orbIndex)) {
            return false;
        }
        OrbSlot slot = getOrCreate(ownerId).slots[orbIndex];
        slot.controlMode = ControlMode.FORMATION;
        slot.abilityTarget = null;
        return true;
    }

    public static void returnAllToFormation(UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        // A missing rig stays missing rather than being created.
        RigState rig = RIGS.get(ownerId);
        if (rig == null) {
            return;
        }
        for (OrbSlot slot : rig.slots) {
            slot.controlMode = ControlMode.FORMATION;
            slot.abilityTarget = null;
        }
    }

    /**
     * Returns the requested orbs to formation control, leaving the other orbs untouched.
     */
    public static void returnToFormation(UUID ownerId, int[] orbIndices) {
        if (ownerId == null || orbIndices == null) {
            return;
        }
        RigState rig = RIGS.get(ownerId);
        if (rig == null) {
            return;
        }
        // Invalid indices are skipped rather than failing the whole call.
        for (int orbIndex : orbIndices) {
            if (isValidOrbIndex(orbIndex)) {
                OrbSlot slot = rig.slots[orbIndex];
                slot.controlMode = ControlMode.FORMATION;
                slot.abilityTarget = null;
            }
        }
    }

    public static void clear(UUID ownerId) {
        if (ownerId != null) {
            // The next access recreates the rig, starting at formation with fresh kinematics.
            RIGS.remove(ownerId);
        }
    }

    public static void clearAll() {
        RIGS.clear();
    }

    public static RigSnapshot sample(LivingEntity entity, float partialTicks) {
        // The same entity serves as both visual anchor and authority owner.
        return sample(entity, entity, partialTicks);
    }

    /**
     * Samples orb positions and control modes from {@code visualAnchor}'s rig but alpha,
     * reservation and availability from {@code authorityOwner}.
     */
    public static RigSnapshot sample(LivingEntity visualAnchor, LivingEntity authorityOwner, float partialTicks) {
        if (visualAnchor == null || authorityOwner == null) {
            // Null input yields the shared EMPTY snapshot, whose size is zero.
            return RigSnapshot.EMPTY;
        }
        // When the anchor has no world, its own field_70173_aa counter is used as the tick.
        long worldTick = visualAnchor.field_70170_p == null
                ? visualAnchor.field_70173_aa : visualAnchor.field_70170_p.func_82737_E();
        // Sampling advances the rig first, so a rig read between client ticks catches up to the
        // current tick; repeat calls within one tick do not step again.
        RigState state = advanceToTick(visualAnchor, worldTick);
        TenseiganTruthSeekingOrbAuthorityClientState.Snapshot authority =
                TenseiganTruthSeekingOrbAuthorityClientState.snapshot(authorityOwner);
        // The clamped fraction blends previousPosition into position; e.g. t 0.25 with x going
        // from 0.4 to 0.8 gives 0.5.
        float t = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        OrbSnapshot[] snapshots = new OrbSnapshot[ORB_COUNT];
        for (int index = 0; index < ORB_COUNT; index++) {
            OrbSlot slot = state.slots[index];
            // Without synchronized authority, every orb is fully opaque and available.
            float alpha = authority.isSynchronized() ? authority.getAlpha(index) : 1.0F;
            // Ability-controlled orbs that are still reserved stay fully opaque.
            if (slot.controlMode == ControlMode.ABILITY_CONTROLLED
                    && authority.isSynchronized() && authority.isReserved(index)) {
                alpha = 1.0F;
            }
            boolean available = !authority.isSynchronized() || authority.isAvailable(index);
            // Visibility needs a non-hidden mode and alpha above 0.001, so a fully faded formation
            // orb counts as invisible.
            snapshots[index] = new OrbSnapshot(
                    index,
                    lerp(slot.previousPosition, slot.position, t),
                    slot.controlMode != ControlMode.HIDDEN && alpha > 0.001F,
                    slot.controlMode,
                    available,
                    alpha);
        }
        return new RigSnapshot(snapshots);
    }

    /** Reusable output buffer for {@link #sampleInto}, avoiding per-frame allocation. */
    static final class RenderSample {
        /**
         * Reset to zero first, so an early return leaves it at zero; it is ORB_COUNT after a full
         * fill. The arrays keep values from earlier calls, so readers must check size.
         */
        int size;
        final double[] x = new double[ORB_COUNT];
        final double[] y = new double[ORB_COUNT];
        final double[] z = new double[ORB_COUNT];
        final float[] alpha = new float[ORB_COUNT];
        final boolean[] visible = new boolean[ORB_COUNT];
        final boolean[] available = new boolean[ORB_COUNT];
        final ControlMode[] mode = new ControlMode[ORB_COUNT];
    }

    /**
     * Follows the same rules as sample but writes into arrays the caller owns; unlike OrbSnapshot,
     * alpha is stored here without clamping.
     */
    static void sampleInto(LivingEntity visualAnchor, LivingEntity authorityOwner,
                           float partialTicks, RenderSample output) {
        output.size = 0;
        if (visualAnchor == null || authorityOwner == null) {
            return;
        }
        long worldTick = visualAnchor.field_70170_p == null
                ? visualAnchor.field_70173_aa : visualAnchor.field_70170_p.func_82737_E();
        RigState state = advanceToTick(visualAnchor, worldTick);
        TenseiganTruthSeekingOrbAuthorityClientState.Snapshot authority =
                TenseiganTruthSeekingOrbAuthorityClientState.snapshot(authorityOwner);
        float t = MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F);
        for (int index = 0; index < ORB_COUNT; index++) {
            OrbSlot slot = state.slots[index];
            float alpha = authority.isSynchronized() ? authority.getAlpha(index) : 1.0F;
            if (slot.controlMode == ControlMode.ABILITY_CONTROLLED
                    && authority.isSynchronized() && authority.isReserved(index)) {
                alpha = 1.0F;
            }
            output.x[index] = MathHelper.func_219803_d(t, slot.previousPosition.field_72450_a,
                    slot.position.field_72450_a);
            output.y[index] = MathHelper.func_219803_d(t, slot.previousPosition.field_72448_b,
                    slot.position.field_72448_b);
            output.z[index] = MathHelper.func_219803_d(t, slot.previousPosition.field_72449_c,
                    slot.position.field_72449_c);
            output.alpha[index] = alpha;
            output.available[index] = !authority.isSynchronized() || authority.isAvailable(index);
            output.visible[index] = slot.controlMode != ControlMode.HIDDEN && alpha > 0.001F;
            output.mode[index] = slot.controlMode;
        }
        output.size = ORB_COUNT;
    }

    /**
     * Throws on an invalid index. Orb i sits at angle 2πi/8: index 0 at x 0, y 0.09375 - 0.625 =
     * -0.53125, and index 4 at y 0.71875. Each orb has a bob of ±0.012, and crouching shifts it
     * 0.2 up and 0.04 out. In this class it only seeds new RigState slots.
     */
    static Vector3d defaultFormationPosition(int orbIndex, double tick, boolean crouching) {
        requireOrbIndex(orbIndex);
        double angle = Math.PI * 2.0D * orbIndex / ORB_COUNT;
        double x = Math.sin(angle) * FORMATION_RADIUS_X;
        double y = FORMATION_CENTER_Y - Math.cos(angle) * FORMATION_RADIUS_Y;
        y += Math.sin(tick * 0.085D + orbIndex * 0.910D) * 0.012D;
        if (crouching) {
            y += 0.200D;
        }
        return new Vector3d(x, y, FORMATION_Z + (crouching ? 0.040D : 0.000D));
    }

    /** The small movement-space lag that makes the constellation read as retained, not riveted. */
    static Vector3d movementLag(LivingEntity entity) {
        if (entity == null) {
            return Vector3d.field_186680_a;
        }
        // A null entity or a non-finite velocity yields the zero vector. Otherwise velocity is
        // rotated by the field_70761_aq angle into right and forward parts, and a clamped turn
        // term is added to x. Each axis is then scaled and clamped; e.g. forward 0.2 gives z 0.22,
        // while 0.4 gives 0.44, clamped to 0.34.
        Vector3d velocity = entity.func_213322_ci();
        if (!isFinite(velocity)) {
            return Vector3d.field_186680_a;
        }
        double yaw = Math.toRadians(entity.field_70761_aq);
        double sine = Math.sin(yaw);
        double cosine = Math.cos(yaw);
        double right = velocity.field_72450_a * cosine + velocity.field_72449_c * sine;
        double forward = -velocity.field_72450_a * sine + velocity.field_72449_c * cosine;
        double bodyTurn = MathHelper.func_151237_a(
                MathHelper.func_76142_g(entity.field_70177_z - entity.field_70126_B), -35.0D, 35.0D);
        double x = MathHelper.func_151237_a(right * 1.35D + bodyTurn * 0.0035D, -0.30D, 0.30D);
        double y = MathHelper.func_151237_a(velocity.field_72448_b * 0.72D, -0.24D, 0.24D);
        // The forward clamp is asymmetric: up to 0.34 ahead but only 0.24 behind.
        double z = MathHelper.func_151237_a(forward * 1.10D, -0.24D, 0.34D);
        return new Vector3d(x, y, z);
    }

    /**
     * Stepping routine shared by the tick handler and both samplers; refreshing lastSeenWorldTick
     * here is what keeps a rig out of prune.
     */
    private static RigState advanceToTick(LivingEntity entity, long worldTick) {
        UUID ownerId = entity.func_110124_au();
        RigState state = getOrCreate(ownerId);
        TenseiganTruthSeekingOrbAuthorityClientState.Snapshot authority =
                TenseiganTruthSeekingOrbAuthorityClientState.snapshot(entity);
        if (authority.isSynchronized()) {
            // Once the synchronized reservation is gone, ability-controlled orbs fall back to
            // formation.
            for (int index = 0; index < ORB_COUNT; index++) {
                OrbSlot slot = state.slots[index];
                if (slot.controlMode == ControlMode.ABILITY_CONTROLLED && !authority.isReserved(index)) {
                    slot.controlMode = ControlMode.FORMATION;
                    slot.abilityTarget = null;
                }
            }
        }
        state.lastSeenWorldTick = worldTick;

        if (state.lastUpdateTick == Long.MIN_VALUE) {
            // First update: start at formation without any motion history.
            state.snapToFormation(entity, worldTick);
            state.lastUpdateTick = worldTick;
            return state;
        }
        if (worldTick < state.lastUpdateTick) {
            // World time went backwards; keep the rig but restart its kinematics.
            state.snapToFormation(entity, worldTick);
            state.lastUpdateTick = worldTick;
            return state;
        }
        // Already current: a second call in the same tick, for example from rendering, does not
        // step twice.
        if (worldTick == state.lastUpdateTick) {
            return state;
        }

        long missing = worldTick - state.lastUpdateTick;
        if (missing > 8L) {
            // Too many missed ticks: snap instead of replaying them all.
            state.snapToFormation(entity, worldTick);
            state.lastUpdateTick = worldTick;
            return state;
        }
        // Each missed tick is replayed so the spring's path does not depend on frame timing; e.g.
        // last update 100, now 103 runs steps for 101, 102 and 103, while a gap of 9 or more snaps
        // instead.
        for (long elapsed = 1L; elapsed <= missing; elapsed++) {
            state.advance(entity, state.lastUpdateTick + elapsed);
        }
        state.lastUpdateTick = worldTick;
        return state;
    }

    /**
     * Inserts and then trims; a new rig enters at the most recent end, so at the cap the least
     * recently accessed other rig is evicted.
     */
    private static RigState getOrCreate(UUID ownerId) {
        RigState state = RIGS.get(ownerId);
        if (state == null) {
            state = new RigState();
            RIGS.put(ownerId, state);
            trimToBound();
        }
        return state;
    }

    private static void prune(long worldTick) {
        // The entry iterator allows removal during the loop.
        Iterator<Map.Entry<UUID, RigState>> iterator = RIGS.entrySet().iterator();
        while (iterator.hasNext()) {
            RigState state = iterator.next().getValue();
            // Rigs created by the setters but never advanced start their stale count here.
            if (state.lastSeenWorldTick == Long.MIN_VALUE) {
                state.lastSeenWorldTick = worldTick;
            } else if (worldTick - state.lastSeenWorldTick > STALE_TICKS) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes entries from the head of the map until its size is within MAX_RIGS.
     */
    private static void trimToBound() {
        while (RIGS.size() > MAX_RIGS) {
            Iterator<UUID> iterator = RIGS.keySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            iterator.next();
            iterator.remove();
        }
    }

    private static boolean isValidOrbIndex(int orbIndex) {
        return orbIndex >= 0 && orbIndex < ORB_COUNT;
    }

    private static void requireOrbIndex(int orbIndex) {
        if (!isValidOrbIndex(orbIndex)) {
            throw new IllegalArgumentException("Tenseigan orb index must be between 0 and "
                    + (ORB_COUNT - 1));
        }
    }

    /**
     * Null counts as not finite, so the setters reject null targets through this check.
     */
    private static boolean isFinite(@Nullable Vector3d vector) {
        return vector != null
                && isFinite(vector.field_72450_a)
                && isFinite(vector.field_72448_b)
                && isFinite(vector.field_72449_c);
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Interpolates each component separately; t 0 gives from and t 1 gives to.
     */
    private static Vector3d lerp(Vector3d from, Vector3d to, float t) {
        return new Vector3d(
                MathHelper.func_219803_d(t, from.field_72450_a, to.field_72450_a),
                MathHelper.func_219803_d(t, from.field_72448_b, to.field_72448_b),
                MathHelper.func_219803_d(t, from.field_72449_c, to.field_72449_c));
    }

    /**
     * Wraps the per-orb array; its size is 8 for a real sample and 0 for EMPTY.
     */
    public static final class RigSnapshot {
        private static final RigSnapshot EMPTY = new RigSnapshot(new OrbSnapshot[0]);
        private final OrbSnapshot[] orbs;

        private RigSnapshot(OrbSnapshot[] orbs) {
            this.orbs = orbs;
        }

        public int size() {
            return orbs.length;
        }

        /**
         * Throws rather than returning null, so callers should check size first; EMPTY rejects
         * every index.
         */
        public OrbSnapshot get(int orbIndex) {
            if (orbIndex < 0 || orbIndex >= orbs.length) {
                throw new IndexOutOfBoundsException("Tenseigan orb snapshot index " + orbIndex
                        + " is outside " + orbs.length);
            }
            return orbs[orbIndex];
        }
    }

    /**
     * Holds the values of one orb for one sample; alpha is clamped to 0..1 in the constructor.
     */
    public static final class OrbSnapshot {
        private final int index;
        private final Vector3d localPosition;
        private final boolean visible;
        private final ControlMode controlMode;
        private final boolean available;
        private final float alpha;

        private OrbSnapshot(int index, Vector3d localPosition, boolean visible, ControlMode controlMode,
                            boolean available, float alpha) {
            this.index = index;
            this.localPosition = localPosition;
            this.visible = visible;
            this.controlMode = controlMode;
            this.available = available;
            this.alpha = MathHelper.func_76131_a(alpha, 0.0F, 1.0F);
        }

        public int getIndex() {
            return index;
        }

        public Vector3d getLocalPosition() {
            return localPosition;
        }

        public boolean isVisible() {
            return visible;
        }

        public ControlMode getControlMode() {
            return controlMode;
        }

        public boolean isAvailable() {
            return available;
        }

        public float getAlpha() {
            return alpha;
        }
    }

    /**
     * Both ticks start at Long.MIN_VALUE as never-set markers: lastUpdateTick triggers the first
     * snap, and lastSeenWorldTick tells prune that the rig has not been stepped yet.
     */
    private static final class RigState {
        private final OrbSlot[] slots = new OrbSlot[ORB_COUNT];
        private long lastUpdateTick = Long.MIN_VALUE;
        private long lastSeenWorldTick = Long.MIN_VALUE;

        private RigState() {
            for (int index = 0; index < ORB_COUNT; index++) {
                // Slots start at the default formation for tick 0; the first advanceToTick call
                // then snaps them to their actual targets.
                Vector3d position = defaultFormationPosition(index, 0.0D, false);
                slots[index] = new OrbSlot(position);
            }
        }

        /**
         * Sets position and previousPosition to the target and zeroes velocity, so interpolation
         * shows no motion for that tick; ability-controlled slots snap to their ability target,
         * not to the formation.
         */
        private void snapToFormation(LivingEntity entity, long worldTick) {
            Vector3d lag = movementLag(entity);
            for (int index = 0; index < ORB_COUNT; index++) {
                OrbSlot slot = slots[index];
                Vector3d target = slot.target(entity, worldTick, lag, index);
                slot.position = target;
                slot.previousPosition = target;
                slot.velocity = Vector3d.field_186680_a;
            }
        }

        /**
         * Velocity is updated before position. For example, an orb at rest 1.0 below its target
         * gets acceleration 0.24 and velocity 0.24 * 0.64 = 0.1536, and it moves 0.1536. Any speed
         * above 0.42 is rescaled to exactly 0.42, keeping its direction.
         */
        private void advance(LivingEntity entity, long worldTick) {
            Vector3d lag = movementLag(entity);
            for (int index = 0; index < ORB_COUNT; index++) {
                OrbSlot slot = slots[index];
                Vector3d target = slot.target(entity, worldTick, lag, index);
                // previousPosition is captured before the move, so sampling interpolates across
                // this step.
                slot.previousPosition = slot.position;
                Vector3d acceleration = target.func_178788_d(slot.position)
                        .func_186678_a(POSITION_STIFFNESS);
                Vector3d velocity = slot.velocity.func_178787_e(acceleration)
                        .func_186678_a(POSITION_DAMPING);
                double speed = velocity.func_72433_c();
                if (speed > MAX_SLOT_SPEED) {
                    velocity = velocity.func_186678_a(MAX_SLOT_SPEED / speed);
                }
                slot.velocity = velocity;
                slot.position = slot.position.func_178787_e(velocity);
            }
        }
    }

    private static final class OrbSlot {
        private Vector3d previousPosition;
        private Vector3d position;
        private Vector3d velocity = Vector3d.field_186680_a;
        /**
         * Kept by hideOrb; cleared when the slot returns to formation or when advanceToTick
         * demotes it.
         */
        @Nullable
        private Vector3d abilityTarget;
        private ControlMode controlMode = ControlMode.FORMATION;

        private OrbSlot(Vector3d position) {
            this.previousPosition = position;
            this.position = position;
        }

        /**
         * An ability-controlled slot with a null target falls through to formation. Formation
         * points come from SusanooTruthSeekingOrbVisuals plus the lag, which is computed once per
         * step for the whole rig.
         */
        private Vector3d target(LivingEntity entity, long worldTick, Vector3d lag, int index) {
            if (controlMode == ControlMode.ABILITY_CONTROLLED && abilityTarget != null) {
                return abilityTarget;
            }
            boolean crouching = entity != null && entity.func_213453_ef();
            return SusanooTruthSeekingOrbVisuals.formationPosition(entity, index, worldTick, crouching)
                    .func_178787_e(lag);
        }
    }
}
