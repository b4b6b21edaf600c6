/*
 * Keeps a per-entity pool of eight orbs in the entity's persistent NBT as a single compound that
 * every operation reads, changes and writes back, so nothing is cached between calls. activate
 * starts an epoch. Orbs are then taken directly (consume, consumeNextAvailable), which starts a
 * recharge, or through a Reservation handle that is later finished (recharge) or cancelled (free
 * at once). reconcileOrphanedReservations frees handles that callers no longer track. Each
 * consume, reserve, finish, cancel or release bumps sequence, writes the state and then calls
 * sync, which builds a Snapshot from the stored NBT for IceeMenuNetwork; death and dimension
 * travel delete the state, so older handles stop matching.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shared server-authoritative projectile reserve for a single Tenseigan activation.
 *
 * Each activation has an epoch. Consumption and reservations are scoped to that epoch and to a
 * reservation id, so handles from a different activation cannot consume or release orbs.
 *
 * Reservations are not consumed when created. Cancelling a reservation returns its orbs to the
 * pool without starting recharge; finishing it starts recharge.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class TenseiganTruthSeekingOrbSystem {

    /**
     * Masks use bit i for orb i, so with eight orbs every mask fits in the low eight bits of an
     * int and indices run 0 to 7.
     */
    public static final int ORB_COUNT = 8;
    /** Two seconds. */
    public static final int RECHARGE_TICKS = 40;
    /** Public snapshots expose a held orb as not yet restored. */
    public static final int RESERVED_REMAINING_TICKS = -1;

    /**
     * All orb state lives in one compound under this key in the owner's persistent data; the keys
     * below name its entries.
     */
    private static final String STATE_KEY = "iceeramen_tenseigan_truth_seeking_orbs";
    private static final String ACTIVE_KEY = "active";
    private static final String EPOCH_KEY = "epoch";
    private static final String SEQUENCE_KEY = "sequence";
    private static final String READY_AT_KEY = "ready_at";
    private static final String RESERVATION_IDS_KEY = "reservation_ids";
    private static final String RESERVED_AT_KEY = "reserved_at";
    /**
     * NBT's type id for a compound tag, so presence checks ignore a non-compound value stored
     * under STATE_KEY.
     */
    private static final int TAG_COMPOUND = 10;

    private TenseiganTruthSeekingOrbSystem() {
    }

    /** Orb layout. Ordinals are sent as the formation id in snapshots. */
    public enum Formation {
        /**
         * Only member, so snapshots always carry formation id 0.
         */
        RING
    }

    /** Activates a fresh server-side orb epoch. */
    public static void activate(LivingEntity owner) {
        // Throws on a null or client-side owner instead of returning quietly as clear does.
        requireServerOwner(owner, "Tenseigan orb activation");
        // A new State replaces any earlier one, so previous reservations and recharge timers are
        // dropped and sequence restarts at 0.
        State state = new State();
        state.active = true;
        // A zero epoch marks active state as malformed in State.fromNbt, so a drawn value of 0 is
        // mapped to 1.
        state.epoch = nonZero(owner.func_70681_au().nextLong());
        // Written before sync because sync rebuilds the snapshot from the stored NBT.
        write(owner, state);
        sync(owner);
    }

    /** Clears the shared reserve. Outstanding handles are invalid after this call. */
    public static void clear(LivingEntity owner) {
        // Null or client-side owners return without an exception, which lets the event handlers
        // call this unconditionally.
        if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
            return;
        }
        // Checked before removal so an inactive snapshot is only sent when there was something to
        // clear.
        boolean hadState = owner.getPersistentData().func_150297_b(STATE_KEY, TAG_COMPOUND);
        owner.getPersistentData().func_82580_o(STATE_KEY);
        // Same func_145782_y and field_70128_L guard as sync.
        if (hadState && owner.func_145782_y() > 0 && !owner.field_70128_L) {
            IceeMenuNetwork.sendTenseiganOrbState(owner, Snapshot.inactive());
        }
    }

    public static boolean isActive(LivingEntity owner) {
        // read also returns null for stored but inactive state and deletes malformed state as a
        // side effect, so this query can change persistent data.
        return read(owner) != null;
    }

    public static int availableCount(LivingEntity owner) {
        State state = read(owner);
        if (state == null) {
            return 0;
        }
        // isAvailable excludes both reserved orbs and orbs whose readyAt lies in the future.
        long now = gameTime(owner);
        int count = 0;
        for (int index = 0; index < ORB_COUNT; index++) {
            if (state.isAvailable(index, now)) {
                count++;
            }
        }
        return count;
    }

    public static boolean isAvailable(LivingEntity owner, int orbIndex) {
        // Validated before state is read, so an out-of-range index throws even with no activation.
        requireOrbIndex(orbIndex);
        State state = read(owner);
        return state != null && state.isAvailable(orbIndex, gameTime(owner));
    }

    /** Bit mask of orbs currently held by a reservation. */
    public static int getReservedMask(LivingEntity owner) {
        State state = read(owner);
        if (state == null) {
            return 0;
        }
        int mask = 0;
        for (int index = 0; index < ORB_COUNT; index++) {
            if (state.reservationIds[index] != 0L) {
                // Example: orbs 0 and 3 reserved gives 1 + 8 = 9.
                mask |= 1 << index;
            }
        }
        return mask;
    }

    /** Consumes the first available orb. Prefer reservations for deliberate spatial selection. */
    public static int consumeNextAvailable(LivingEntity owner) {
        State state = read(owner);
        if (state == null) {
            return -1;
        }
        long now = gameTime(owner);
        // Scans in index order, so the lowest-numbered ready orb is taken; -1 means inactive or
        // nothing ready.
        for (int index = 0; index < ORB_COUNT; index++) {
            if (state.isAvailable(index, now)) {
                // Example: consumed at tick 500, the orb is ready again at tick 540.
                state.readyAt[index] = now + RECHARGE_TICKS;
                // Bumped so the next snapshot carries a higher sequence than the previous one.
                state.sequence++;
                write(owner, state);
                sync(owner);
                return index;
            }
        }
        return -1;
    }

    /** Consumes exactly the requested orb when it belongs to the active activation and is ready. */
    public static boolean consume(LivingEntity owner, int orbIndex) {
        requireOrbIndex(orbIndex);
        State state = read(owner);
        // gameTime tolerates a null owner and read then returns null, so a null owner yields false
        // rather than an exception.
        long now = gameTime(owner);
        if (state == null || !state.isAvailable(orbIndex, now)) {
            return false;
        }
        state.readyAt[orbIndex] = now + RECHARGE_TICKS;
        state.sequence++;
        write(owner, state);
        sync(owner);
        return true;
    }

    /** Reserves distinct, currently available orbs. The reserve is empty/unchanged on failure. */
    @Nullable
    public static Reservation reserve(LivingEntity owner, int count) {
        // Checked before state is read, so a bad count throws even when inactive.
        if (count < 1 || count > ORB_COUNT) {
            throw new IllegalArgumentException("Tenseigan orb reservation count must be between 1 and "
                    + ORB_COUNT + ": " + count + ".");
        }
        State state = read(owner);
        if (state == null) {
            return null;
        }
        long now = gameTime(owner);
        int[] indices = new int[count];
        int cursor = 0;
        // Takes the lowest available indices. Example: orbs 0 and 2 recharging and count 3 gives
        // indices 1, 3 and 4.
        for (int index = 0; index < ORB_COUNT && cursor < count; index++) {
            if (state.isAvailable(index, now)) {
                indices[cursor++] = index;
            }
        }
        // All or nothing: too few ready orbs returns null before anything is written.
        if (cursor != count) {
            return null;
        }
        // Also advances state.sequence, so a reservation bumps sequence although no orb starts
        // recharging.
        long reservationId = nextReservationId(state);
        for (int index : indices) {
            // readyAt is left untouched; the non-zero id alone makes these orbs unavailable until
            // the handle is finished, cancelled or reconciled.
            state.reservationIds[index] = reservationId;
            // Start tick that reconcileOrphanedReservations uses to time its grace period.
            state.reservedAt[index] = now;
        }
        write(owner, state);
        sync(owner);
        // The handle also binds the owner UUID and epoch, so it cannot match another entity or a
        // later activation.
        return new Reservation(owner.func_110124_au(), state.epoch, reservationId, indices);
    }

    /**
     * Converts exactly the matching reservation into recharging orbs.
     *
     * The whole handle must still match. If any orb moved, was re-reserved, or belongs to another
     * activation, no state is changed.
     */
    public static boolean finishReservation(LivingEntity owner, Reservation reservation) {
        return resolveReservation(owner, reservation, true);
    }

    /** Releases a matching reservation without starting recharge. */
    public static boolean cancelReservation(LivingEntity owner, Reservation reservation) {
        return resolveReservation(owner, reservation, false);
    }

    /** True only when every orb in the supplied handle is still owned by it in the same epoch. */
    public static boolean isReservationActive(LivingEntity owner, Reservation reservation) {
        // Same checks resolveReservation makes before it changes anything.
        if (owner == null || reservation == null || !owner.func_110124_au().equals(reservation.ownerId)) {
            return false;
        }
        State state = read(owner);
        if (state == null || state.epoch != reservation.epoch) {
            return false;
        }
        for (int index : reservation.orbIndices) {
            if (state.reservationIds[index] != reservation.reservationId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Releases only reservations absent from the supplied live-reservation set, after the supplied
     * grace period. A reservation found without a valid recorded start tick is treated as started
     * now. Released orbs begin recharging.
     */
    public static int reconcileOrphanedReservations(LivingEntity owner, Set<Long> liveReservationIds,
                                                    int graceTicks) {
        // Arguments are checked before state is read, so bad input throws even when inactive.
        if (graceTicks < 1) {
            throw new IllegalArgumentException("Tenseigan orb orphan grace must be positive.");
        }
        if (liveReservationIds == null) {
            throw new IllegalArgumentException("Tenseigan orb reconciliation requires live reservation ids.");
        }
        // Copied so changes to the caller's set cannot affect this pass; stored ids are never
        // negative (State.fromNbt rejects them) and 0 means unreserved, so non-positive live ids
        // are rejected.
        Set<Long> liveIds = new HashSet<>();
        for (Long id : liveReservationIds) {
            if (id == null || id <= 0L) {
                throw new IllegalArgumentException("Tenseigan orb reconciliation received an invalid live reservation id.");
            }
            liveIds.add(id);
        }

        State state = read(owner);
        if (state == null) {
            return 0;
        }
        long now = gameTime(owner);
        boolean changed = false;
        int releasedHandles = 0;
        Set<Long> examined = new HashSet<>();
        for (int orb = 0; orb < ORB_COUNT; orb++) {
            long reservationId = state.reservationIds[orb];
            // Several orbs share one id, so examined makes each reservation be judged once; live
            // ids are left alone.
            if (reservationId == 0L || !examined.add(reservationId) || liveIds.contains(reservationId)) {
                continue;
            }
            // Throws IllegalStateException if one reservation's orbs disagree on their start tick;
            // persistent data has not been written at that point.
            long recordedStart = reservationStartTick(state, reservationId);
            // Example: state saved without reserved_at loads zeros, so its reservation is stamped
            // with the current tick and gets a full grace period; a tick ahead of now is restamped
            // the same way.
            if (recordedStart <= 0L || recordedStart > now) {
                // No usable start tick: the grace period starts now.
                setReservationStartTick(state, reservationId, now);
                // Only the start tick changes, and snapshots do not expose it, so this path writes
                // without syncing.
                changed = true;
                continue;
            }
            // Example: start 100, grace 20: kept through tick 119, released at tick 120.
            if (now - recordedStart < graceTicks) {
                continue;
            }
            // Unlike cancelReservation, orphans are released into recharge rather than straight
            // back to the pool.
            for (int index = 0; index < ORB_COUNT; index++) {
                if (state.reservationIds[index] == reservationId) {
                    state.reservationIds[index] = 0L;
                    state.reservedAt[index] = 0L;
                    state.readyAt[index] = now + RECHARGE_TICKS;
                }
            }
            state.sequence++;
            changed = true;
            // The return value counts reservations released, not orbs.
            releasedHandles++;
        }
        if (changed) {
            write(owner, state);
            if (releasedHandles > 0) {
                sync(owner);
            }
        }
        return releasedHandles;
    }

    /**
     * Immutable UI/network view. Available entries have zero remaining ticks; entries with
     * RESERVED_REMAINING_TICKS are held by a reservation and cannot be used.
     */
    public static Snapshot snapshot(LivingEntity owner) {
        State state = read(owner);
        if (state == null) {
            return Snapshot.inactive();
        }
        long now = gameTime(owner);
        int available = 0;
        int[] remaining = new int[ORB_COUNT];
        for (int index = 0; index < ORB_COUNT; index++) {
            // Reservation takes precedence over recharge timing, so a held orb reports -1 whatever
            // its readyAt.
            if (state.reservationIds[index] != 0L) {
                remaining[index] = RESERVED_REMAINING_TICKS;
            } else if (state.readyAt[index] <= now) {
                available |= 1 << index;
                remaining[index] = 0;
            } else {
                // Example: readyAt 150 at tick 130 reports 20; the cap keeps the value at most 40
                // before narrowing to int.
                remaining[index] = (int) Math.min(RECHARGE_TICKS, state.readyAt[index] - now);
            }
        }
        return new Snapshot(true, now, state.epoch, state.sequence, Formation.RING.ordinal(),
                available, remaining);
    }

    public static void sync(LivingEntity owner) {
        // Throws on a client-side or null owner, so only server code may call sync.
        requireServerOwner(owner, "Tenseigan orb synchronization");
        // Nothing is sent when func_145782_y() is not positive or field_70128_L is set; stored
        // state is unaffected.
        if (owner.func_145782_y() > 0 && !owner.field_70128_L) {
            IceeMenuNetwork.sendTenseiganOrbState(owner, snapshot(owner));
        }
    }

    public static void syncTo(LivingEntity owner, ServerPlayerEntity viewer) {
        requireServerOwner(owner, "Tenseigan orb targeted synchronization");
        if (viewer == null) {
            throw new IllegalArgumentException("Tenseigan orb targeted synchronization requires a viewer.");
        }
        // Sends to the one viewer without the func_145782_y and field_70128_L guard that sync
        // applies.
        IceeMenuNetwork.sendTenseiganOrbStateTo(viewer, owner, snapshot(owner));
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Server-side deaths only; clear would also return early for client-side owners.
        if (event.getEntityLiving() != null && event.getEntityLiving().field_70170_p != null
                && !event.getEntityLiving().field_70170_p.field_72995_K) {
            clear(event.getEntityLiving());
        }
    }

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Orb state is only ever stored on LivingEntity by this class, so other entities are
        // ignored.
        if (event.getEntity() instanceof LivingEntity && event.getEntity().field_70170_p != null
                && !event.getEntity().field_70170_p.field_72995_K) {
            clear((LivingEntity) event.getEntity());
        }
    }

    private static boolean resolveReservation(LivingEntity owner, Reservation reservation,
                                              boolean startRecharge) {
        // Every check precedes any mutation, so a handle that matches only partly changes nothing.
        if (owner == null || reservation == null || !owner.func_110124_au().equals(reservation.ownerId)) {
            return false;
        }
        State state = read(owner);
        if (state == null || state.epoch != reservation.epoch) {
            return false;
        }
        for (int index : reservation.orbIndices) {
            if (state.reservationIds[index] != reservation.reservationId) {
                return false;
            }
        }
        // Cancel stores 0, which is never above gameTime because that is clamped to zero or more,
        // so cancelled orbs are ready at once; finishing at tick 200 sets 240.
        long readyAt = startRecharge ? gameTime(owner) + RECHARGE_TICKS : 0L;
        for (int index : reservation.orbIndices) {
            state.reservationIds[index] = 0L;
            state.reservedAt[index] = 0L;
            state.readyAt[index] = readyAt;
        }
        state.sequence++;
        // Written before sync so the sent snapshot shows the release.
        write(owner, state);
        sync(owner);
        return true;
    }

    @Nullable
    private static State read(LivingEntity owner) {
        // Client-side owners never see state, so every query made there reports inactive.
        if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                || !owner.getPersistentData().func_150297_b(STATE_KEY, TAG_COMPOUND)) {
            return null;
        }
        try {
            State state = State.fromNbt(owner.getPersistentData().func_74775_l(STATE_KEY));
            // Stored state with active false counts as absent but stays in place.
            return state.active ? state : null;
        } catch (RuntimeException malformed) {
            // Malformed state is discarded.
            owner.getPersistentData().func_82580_o(STATE_KEY);
            return null;
        }
    }

    private static void write(LivingEntity owner, State state) {
        requireServerOwner(owner, "Tenseigan orb state write");
        owner.getPersistentData().func_218657_a(STATE_KEY, state.toNbt());
    }

    private static long gameTime(LivingEntity owner) {
        // A null owner reads as tick 0 and negative values are clamped to 0.
        return owner == null || owner.field_70170_p == null ? 0L
                : Math.max(0L, owner.field_70170_p.func_82737_E());
    }

    private static long nextReservationId(State state) {
        // Ids come from the same counter as sequence, so each reservation advances it at least
        // once; an id still held by an orb is skipped.
        long id = nonZero(++state.sequence);
        while (contains(state.reservationIds, id)) {
            id = nonZero(++state.sequence);
        }
        return id;
    }

    private static boolean contains(long[] values, long searched) {
        for (long value : values) {
            if (value == searched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the common reservedAt of the id's orbs, or the first non-positive value found, which
     * the caller treats as unusable; with no matching orb it returns 0.
     */
    private static long reservationStartTick(State state, long reservationId) {
        long tick = 0L;
        for (int orb = 0; orb < ORB_COUNT; orb++) {
            if (state.reservationIds[orb] != reservationId) {
                continue;
            }
            long slotTick = state.reservedAt[orb];
            if (slotTick <= 0L) {
                return slotTick;
            }
            if (tick == 0L) {
                tick = slotTick;
            } else if (tick != slotTick) {
                // reserve and setReservationStartTick stamp all orbs of a reservation together, so
                // a mismatch can only come from stored data.
                throw new IllegalStateException("Tenseigan orb reservation has inconsistent start ticks.");
            }
        }
        return tick;
    }

    private static void setReservationStartTick(State state, long reservationId, long startTick) {
        for (int orb = 0; orb < ORB_COUNT; orb++) {
            if (state.reservationIds[orb] == reservationId) {
                state.reservedAt[orb] = startTick;
            }
        }
    }

    private static long nonZero(long value) {
        // Keeps 0 free as the marker for no epoch and no reservation.
        return value == 0L ? 1L : value;
    }

    private static void requireServerOwner(LivingEntity owner, String action) {
        // Same condition read and clear test, but here it throws.
        if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
            throw new IllegalArgumentException(action + " requires a server living entity.");
        }
    }

    private static void requireOrbIndex(int orbIndex) {
        if (orbIndex < 0 || orbIndex >= ORB_COUNT) {
            throw new IndexOutOfBoundsException("Tenseigan orb index must be between 0 and "
                    + (ORB_COUNT - 1) + ": " + orbIndex + ".");
        }
    }

    /** Immutable one-shot ownership handle. Its indices are defensively copied both ways. */
    public static final class Reservation {
        /**
         * Compared with owner.func_110124_au() on use, so the handle only works on the entity that
         * created it.
         */
        private final UUID ownerId;
        private final long epoch;
        private final long reservationId;
        private final int[] orbIndices;

        private Reservation(UUID ownerId, long epoch, long reservationId, int[] orbIndices) {
            this.ownerId = ownerId;
            this.epoch = epoch;
            this.reservationId = reservationId;
            // Copied here and in getOrbIndices so callers cannot edit the indices the handle is
            // checked against.
            this.orbIndices = Arrays.copyOf(orbIndices, orbIndices.length);
        }

        public int[] getOrbIndices() {
            return Arrays.copyOf(orbIndices, orbIndices.length);
        }

        public UUID getOwnerId() {
            return ownerId;
        }

        public long getEpoch() {
            return epoch;
        }

        public long getReservationId() {
            return reservationId;
        }

        public int getOrbMask() {
            // Same bit layout as getReservedMask and Snapshot.availableMask.
            int mask = 0;
            for (int orb : orbIndices) {
                mask |= 1 << orb;
            }
            return mask;
        }

        /** Serializes the exact reservation handle. */
        public CompoundNBT toNbt() {
            CompoundNBT compound = new CompoundNBT();
            compound.func_186854_a("owner", ownerId);
            compound.func_74772_a("epoch", epoch);
            compound.func_74772_a("reservation_id", reservationId);
            compound.func_74783_a("orb_indices", orbIndices);
            return compound;
        }

        /** Reconstructs a non-empty handle whose indices are all distinct in-range orbs. */
        public static Reservation fromNbt(CompoundNBT compound) {
            // Validated before construction so a loaded handle cannot index outside the orb
            // arrays.
            if (compound == null || !compound.func_186855_b("owner")) {
                throw new IllegalArgumentException("Tenseigan orb reservation NBT requires an owner UUID.");
            }
            long epoch = compound.func_74763_f("epoch");
            long reservationId = compound.func_74763_f("reservation_id");
            int[] rawIndices = compound.func_74759_k("orb_indices");
            // Zero epoch and zero id are rejected because nonZero ensures neither is issued.
            if (epoch == 0L || reservationId == 0L
                    || rawIndices.length < 1 || rawIndices.length > ORB_COUNT) {
                throw new IllegalArgumentException("Malformed Tenseigan orb reservation NBT.");
            }
            int mask = 0;
            for (int index : rawIndices) {
                // Out-of-range indices throw IndexOutOfBoundsException rather than
                // IllegalArgumentException.
                requireOrbIndex(index);
                int bit = 1 << index;
                // Example: indices 2, 5, 2 fail on the second 2 because bit 4 is already set.
                if ((mask & bit) != 0) {
                    throw new IllegalArgumentException(
                            "Tenseigan orb reservation contains duplicate index " + index + ".");
                }
                mask |= bit;
            }
            // Passing these checks does not make the handle live; resolveReservation and
            // isReservationActive compare it against current state.
            return new Reservation(compound.func_186857_a("owner"), epoch, reservationId, rawIndices);
        }
    }

    /** Immutable synchronized state. Remaining ticks and the available mask share the orb order. */
    public static final class Snapshot {
        /**
         * False only for inactive(), where the other fields are zero.
         */
        public final boolean active;
        /**
         * Tick at which remainingTicks were computed.
         */
        public final long snapshotGameTick;
        public final long epoch;
        public final long sequence;
        public final int formationId;
        public final int availableMask;
        public final int[] remainingTicks;

        private Snapshot(boolean active, long snapshotGameTick, long epoch, long sequence,
                         int formationId, int availableMask, int[] remainingTicks) {
            this.active = active;
            this.snapshotGameTick = snapshotGameTick;
            this.epoch = epoch;
            this.sequence = sequence;
            this.formationId = formationId;
            this.availableMask = availableMask;
            // Always exactly ORB_COUNT entries; shorter input is zero-padded.
            this.remainingTicks = Arrays.copyOf(remainingTicks, ORB_COUNT);
        }

        public static Snapshot inactive() {
            return new Snapshot(false, 0L, 0L, 0L, Formation.RING.ordinal(), 0, new int[ORB_COUNT]);
        }
    }

    private static final class State {
        private boolean active;
        private long epoch;
        private long sequence;
        /**
         * Tick at which each orb is ready again; a value at or below the current tick means ready.
         */
        private final long[] readyAt = new long[ORB_COUNT];
        // 0 means no reservation.
        private final long[] reservationIds = new long[ORB_COUNT];
        // Game tick at which the slot's reservation started; 0 when unreserved.
        private final long[] reservedAt = new long[ORB_COUNT];

        /**
         * Requires active, no reservation and an elapsed recharge; a reserved orb stays
         * unavailable however old its readyAt.
         */
        private boolean isAvailable(int orbIndex, long now) {
            return active && reservationIds[orbIndex] == 0L && readyAt[orbIndex] <= now;
        }

        private CompoundNBT toNbt() {
            CompoundNBT compound = new CompoundNBT();
            compound.func_74757_a(ACTIVE_KEY, active);
            compound.func_74772_a(EPOCH_KEY, epoch);
            compound.func_74772_a(SEQUENCE_KEY, sequence);
            compound.func_197644_a(READY_AT_KEY, readyAt);
            compound.func_197644_a(RESERVATION_IDS_KEY, reservationIds);
            compound.func_197644_a(RESERVED_AT_KEY, reservedAt);
            return compound;
        }

        private static State fromNbt(CompoundNBT compound) {
            State state = new State();
            state.active = compound.func_74767_n(ACTIVE_KEY);
            state.epoch = compound.func_74763_f(EPOCH_KEY);
            state.sequence = compound.func_74763_f(SEQUENCE_KEY);
            long[] readyAt = compound.func_197645_o(READY_AT_KEY);
            long[] reservations = compound.func_197645_o(RESERVATION_IDS_KEY);
            // State saved without reserved_at loads every start tick as 0, which
            // reconcileOrphanedReservations treats as unknown.
            boolean legacy = !compound.func_74764_b(RESERVED_AT_KEY);
            long[] reservedAt = legacy ? new long[ORB_COUNT] : compound.func_197645_o(RESERVED_AT_KEY);
            // Lengths and epoch are enforced only for active state; inactive data is copied with
            // truncation or zero padding.
            if (state.active && (state.epoch == 0L || readyAt.length != ORB_COUNT
                    || reservations.length != ORB_COUNT || reservedAt.length != ORB_COUNT)) {
                throw new IllegalStateException("Malformed Tenseigan orb state.");
            }
            System.arraycopy(readyAt, 0, state.readyAt, 0, Math.min(readyAt.length, ORB_COUNT));
            System.arraycopy(reservations, 0, state.reservationIds, 0, Math.min(reservations.length, ORB_COUNT));
            System.arraycopy(reservedAt, 0, state.reservedAt, 0, Math.min(reservedAt.length, ORB_COUNT));
            // Rejects negative ids or ticks and a start tick on an unreserved slot; a reserved
            // slot with tick 0 is allowed.
            for (int index = 0; index < ORB_COUNT; index++) {
                if (state.reservationIds[index] < 0L || state.reservedAt[index] < 0L
                        || (state.reservationIds[index] == 0L && state.reservedAt[index] != 0L)) {
                    throw new IllegalStateException("Malformed Tenseigan orb reservation metadata.");
                }
            }
            return state;
        }
    }
}
