/*
 * Builds and validates an immutable picture of a three-slot squad HUD and writes it into an NBT
 * compound. Each row is checked by the private Slot constructor. The SquadHudSyncState constructor
 * then applies mode-specific rules across all three slots and cross-checks the counts, so any
 * instance reaching toSnapshot already satisfies them. Permanent mode carries per-member status,
 * entity id and tier color, while leadership mode allows only trainee slots and adds a required
 * survival count. Each enum maps a fixed integer network id back through a linear scan that throws
 * on unknown ids.
 */
package net.mcreator.iceeramen.systems.squad;

import java.util.Arrays;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Immutable snapshot for the squad HUD.
 *
 * <p>Equality and hashing include every field, so a changed snapshot can be
 * detected by comparing it with the last one sent.</p>
 */
public final class SquadHudSyncState {
    /**
     * SLOT_COUNT fixes the array length the constructor demands and the upper bound in
     * requireCount, so every count lies in 0..3.
     */
    public static final int SLOT_COUNT = 3;
    /**
     * Upper bound for max health, enforced in the Slot constructor; health is itself bounded by
     * max health, so it can never exceed this either.
     */
    public static final float MAX_WIRE_HEALTH = 1_000_000.0F;

    /**
     * Mode selects which slot rules the state constructor applies and which key layout toSnapshot
     * writes.
     */
    public enum Mode {
        PERMANENT(0),
        LEADERSHIP(1);

        private final int networkId;
        Mode(int networkId) { this.networkId = networkId; }
        public int getNetworkId() { return this.networkId; }
        /**
         * Linear scan over values(); an id with no matching constant, such as 2, fails with
         * IllegalArgumentException instead of yielding null.
         */
        public static Mode fromNetworkId(int id) {
            for (Mode mode : values()) {
                if (mode.networkId == id) return mode;
            }
            throw new IllegalArgumentException(
                    "Unknown squad HUD mode " + id + "."
            );
        }
    }

    public enum Command {
        FOLLOW(0),
        ATTACK(1),
        RETREAT(2);

        private final int networkId;
        Command(int networkId) { this.networkId = networkId; }
        public int getNetworkId() { return this.networkId; }
        public static Command fromNetworkId(int id) {
            for (Command command : values()) {
                if (command.networkId == id) return command;
            }
            throw new IllegalArgumentException(
                    "Unknown squad HUD command " + id + "."
            );
        }
        /** Parses a command name case-insensitively, falling back to FOLLOW. */
        public static Command fromName(String name) {
            // equalsIgnoreCase returns false for null, so a null name, "follow" or any
            // unrecognised text such as "charge" ends at FOLLOW without an exception.
            if ("ATTACK".equalsIgnoreCase(name)) return ATTACK;
            if ("RETREAT".equalsIgnoreCase(name)) return RETREAT;
            return FOLLOW;
        }
    }

    /** Slot status; the trainee statuses are used only in leadership mode. */
    public enum Status {
        /**
         * Only READY and TRAINEE_READY are alive; the Slot constructor uses that flag to forbid
         * nonzero health on every other status.
         */
        EMPTY(0, false, "Empty"),
        AWAY(1, false, "Away"),
        READY(2, true, "Ready"),
        DOWN(3, false, "Down"),
        /**
         * The trainee constants reuse the display names of READY and DOWN; the name is only
         * written to NBT in permanent mode, where trainee statuses are rejected.
         */
        TRAINEE_READY(4, true, "Ready"),
        TRAINEE_DOWN(5, false, "Down");

        private final int networkId;
        private final boolean alive;
        private final String displayName;
        Status(int networkId, boolean alive, String displayName) {
            this.networkId = networkId;
            this.alive = alive;
            this.displayName = displayName;
        }
        public int getNetworkId() { return this.networkId; }
        public boolean isAlive() { return this.alive; }
        public String getDisplayName() { return this.displayName; }
        /**
         * This is the split the state constructor relies on: leadership mode requires it for every
         * slot, and permanent mode forbids it for every slot.
         */
        public boolean isLeadershipStatus() {
            return this == TRAINEE_READY || this == TRAINEE_DOWN;
        }
        public static Status fromNetworkId(int id) {
            for (Status status : values()) {
                if (status.networkId == id) return status;
            }
            throw new IllegalArgumentException(
                    "Unknown squad HUD slot status " + id + "."
            );
        }
    }

    /**
     * Each category's one-letter prefix is joined with a slot number to build the HUD label.
     */
    public enum LabelCategory {
        SQUAD(0, "S"),
        HEALER(1, "H"),
        CONTROLLER(2, "C"),
        VANGUARD(3, "V"),
        BACKLINE(4, "B"),
        PERCEPTION(5, "P"),
        TRAINEE(6, "T");

        private final int networkId;
        private final String prefix;
        LabelCategory(int networkId, String prefix) {
            this.networkId = networkId;
            this.prefix = prefix;
        }
        public int getNetworkId() { return this.networkId; }
        /**
         * The number is appended as given, so HEALER.label(2) yields "H2"; toHealthEntry passes
         * the slot's position rather than any stored number.
         */
        public String label(int oneBasedSlot) { return this.prefix + oneBasedSlot; }
        public static LabelCategory fromNetworkId(int id) {
            for (LabelCategory category : values()) {
                if (category.networkId == id) return category;
            }
            throw new IllegalArgumentException(
                    "Unknown squad HUD label category " + id + "."
            );
        }
    }

    /** One independently validated row in the fixed three-slot HUD. */
    public static final class Slot {
        private final Status status;
        private final LabelCategory labelCategory;
        private final int entityId;
        private final float health;
        private final float maxHealth;
        private final int tierColor;

        /**
         * Private, so every slot goes through the factories. The checks run in this order:
         * non-null enums, entity id, finite floats, max-health range, health range, and finally
         * the rule that non-living statuses carry zero health.
         */
        private Slot(Status status,
                     LabelCategory labelCategory,
                     int entityId,
                     float health,
                     float maxHealth,
                     int tierColor) {
            if (status == null || labelCategory == null) {
                throw new IllegalArgumentException(
                        "Squad HUD slot requires status and label category."
                );
            }
            // -1 is the entity id that the empty, away and trainee factories use; any value from
            // -1 upward is accepted.
            if (entityId < -1) {
                throw new IllegalArgumentException(
                        "Squad HUD entity id cannot be below -1: "
                                + entityId + "."
                );
            }
            // Finiteness is checked first so NaN and infinities fail here with a named message; a
            // NaN would otherwise slip past every comparison below, since each comparison with NaN
            // is false.
            requireFinite("health", health);
            requireFinite("max health", maxHealth);
            if (maxHealth < 1.0F) {
                throw new IllegalArgumentException(
                        "Squad HUD max health must be at least 1."
                );
            }
            if (maxHealth > MAX_WIRE_HEALTH) {
                throw new IllegalArgumentException(
                        "Squad HUD max health exceeds the wire limit."
                );
            }
            // For example, health 25 with max 20 throws, while health 20 with max 20 is accepted.
            if (health < 0.0F || health > maxHealth) {
                throw new IllegalArgumentException(
                        "Squad HUD health must be between zero and max health."
                );
            }
            // AWAY, DOWN, EMPTY and TRAINEE_DOWN slots must therefore be built with 0 health.
            if (!status.isAlive() && health != 0.0F) {
                throw new IllegalArgumentException(
                        "A non-living squad HUD slot cannot carry health."
                );
            }
            this.status = status;
            this.labelCategory = labelCategory;
            this.entityId = entityId;
            this.health = health;
            this.maxHealth = maxHealth;
            // tierColor is stored as given; any int is accepted.
            this.tierColor = tierColor;
        }

        public static Slot of(Status status,
                              LabelCategory labelCategory,
                              int entityId,
                              float health,
                              float maxHealth,
                              int tierColor) {
            return new Slot(
                    status, labelCategory, entityId, health, maxHealth, tierColor
            );
        }

        public static Slot empty() {
            // Max health 1 is the smallest value allowed. The label is still written to NBT, so an
            // empty first slot is labelled "S1".
            return new Slot(Status.EMPTY, LabelCategory.SQUAD, -1, 0.0F, 1.0F, 0);
        }

        /**
         * Away slots keep their label and color but carry no entity and no health.
         */
        public static Slot away(LabelCategory labelCategory, int tierColor) {
            return new Slot(
                    Status.AWAY, labelCategory, -1, 0.0F, 1.0F, tierColor
            );
        }

        /**
         * A max health below 1, say 0, is raised to 1 so the slot still builds. A NaN passes
         * through Math.max and still fails the finite check, and values above MAX_WIRE_HEALTH
         * still throw.
         */
        public static Slot down(LabelCategory labelCategory,
                                int entityId,
                                float maxHealth,
                                int tierColor) {
            return new Slot(
                    Status.DOWN, labelCategory, entityId, 0.0F,
                    Math.max(1.0F, maxHealth), tierColor
            );
        }

        /**
         * No clamping happens here: the health and max health passed in must already satisfy the
         * constructor's ranges.
         */
        public static Slot ready(LabelCategory labelCategory,
                                 int entityId,
                                 float health,
                                 float maxHealth,
                                 int tierColor) {
            return new Slot(
                    Status.READY, labelCategory, entityId, health,
                    maxHealth, tierColor
            );
        }

        /**
         * A dead trainee has its health forced to 0 so the non-living rule holds, while a living
         * trainee's health must lie within the raised max health. trainee() always sets entity -1
         * and color 0, which is what leadership mode demands.
         */
        public static Slot trainee(boolean alive, float health, float maxHealth) {
            return new Slot(alive ? Status.TRAINEE_READY : Status.TRAINEE_DOWN,
                    LabelCategory.TRAINEE, -1, alive ? health : 0.0F,
                    Math.max(1.0F, maxHealth), 0);
        }

        public Status getStatus() { return this.status; }
        public LabelCategory getLabelCategory() { return this.labelCategory; }
        public int getEntityId() { return this.entityId; }
        public float getHealth() { return this.health; }
        public float getMaxHealth() { return this.maxHealth; }
        public int getTierColor() { return this.tierColor; }
        public boolean isAlive() { return this.status.isAlive(); }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Slot)) return false;
            Slot other = (Slot) object;
            return this.status == other.status
                    && this.labelCategory == other.labelCategory
                    && this.entityId == other.entityId
                    && Float.floatToIntBits(this.health)
                    == Float.floatToIntBits(other.health)
                    && Float.floatToIntBits(this.maxHealth)
                    == Float.floatToIntBits(other.maxHealth)
                    && this.tierColor == other.tierColor;
        }

        @Override
        public int hashCode() {
            // Folds in the same six fields as equals, using the multiply-by-31 scheme.
            int result = this.status.hashCode();
            result = 31 * result + this.labelCategory.hashCode();
            result = 31 * result + this.entityId;
            result = 31 * result + Float.floatToIntBits(this.health);
            result = 31 * result + Float.floatToIntBits(this.maxHealth);
            return 31 * result + this.tierColor;
        }
    }

    /**
     * The factories set requiredAliveCount to 0 for permanent mode and rosterCount to SLOT_COUNT
     * for leadership mode.
     */
    private final Mode mode;
    private final boolean active;
    private final Command command;
    private final int rosterCount;
    private final int aliveCount;
    private final int requiredAliveCount;
    private final Slot[] slots;

    /**
     * Checks run in this order: non-null mode and command, each count within 0..3, exactly three
     * slots, then per-slot mode rules while tallying occupied and living slots, then the tallies
     * against the counts.
     */
    private SquadHudSyncState(Mode mode,
                              boolean active,
                              Command command,
                              int rosterCount,
                              int aliveCount,
                              int requiredAliveCount,
                              Slot[] slots) {
        if (mode == null || command == null) {
            throw new IllegalArgumentException(
                    "Squad HUD state requires mode and command."
            );
        }
        requireCount("roster", rosterCount);
        requireCount("alive", aliveCount);
        requireCount("required alive", requiredAliveCount);
        if (slots == null || slots.length != SLOT_COUNT) {
            throw new IllegalArgumentException(
                    "Squad HUD state requires exactly three slots."
            );
        }
        // The array is copied before the per-slot checks, so later changes to the caller's array
        // cannot alter this state; Slot objects are immutable and are shared, not copied.
        this.slots = Arrays.copyOf(slots, SLOT_COUNT);
        int occupied = 0;
        int alive = 0;
        for (Slot slot : this.slots) {
            if (slot == null) {
                throw new IllegalArgumentException(
                        "Squad HUD slots cannot be null."
                );
            }
            // In leadership mode every slot counts as occupied, since only the two trainee
            // statuses are permitted there.
            if (mode == Mode.LEADERSHIP) {
                if (!slot.status.isLeadershipStatus()
                        || slot.labelCategory != LabelCategory.TRAINEE
                        || slot.entityId != -1
                        || slot.tierColor != 0) {
                    throw new IllegalArgumentException(
                            "Leadership HUD slots must use trainee-only metadata."
                    );
                }
                occupied++;
            } else {
                if (slot.status.isLeadershipStatus()
                        || slot.labelCategory == LabelCategory.TRAINEE) {
                    throw new IllegalArgumentException(
                            "Permanent HUD slots cannot use trainee metadata."
                    );
                }
                // Every non-EMPTY slot, including AWAY and DOWN, counts toward the roster. For
                // example, READY, AWAY, EMPTY gives occupied 2, so rosterCount must be 2.
                if (slot.status != Status.EMPTY) {
                    occupied++;
                }
            }
            // In that same example only the READY slot is alive, so aliveCount must be 1.
            if (slot.isAlive()) alive++;
        }
        if (alive != aliveCount) {
            throw new IllegalArgumentException(
                    "Squad HUD alive count does not match its slots."
            );
        }
        // An inactive state therefore holds no READY or TRAINEE_READY slot.
        if (!active && aliveCount != 0) {
            throw new IllegalArgumentException(
                    "Inactive squad HUD state cannot contain living members."
            );
        }
        if (mode == Mode.PERMANENT && occupied != rosterCount) {
            throw new IllegalArgumentException(
                    "Permanent squad HUD roster count does not match its slots."
            );
        }
        // Together with requireCount, leadership needs requiredAliveCount from 1 to 3; permanent
        // mode passes 0 and skips this check.
        if (mode == Mode.LEADERSHIP && requiredAliveCount == 0) {
            throw new IllegalArgumentException(
                    "Leadership squad HUD requires a positive survival count."
            );
        }
        this.mode = mode;
        this.active = active;
        this.command = command;
        this.rosterCount = rosterCount;
        this.aliveCount = aliveCount;
        this.requiredAliveCount = requiredAliveCount;
    }

    public static SquadHudSyncState permanent(boolean active,
                                             String command,
                                             int rosterCount,
                                             int aliveCount,
                                             Slot[] slots) {
        // The String overloads map the name through Command.fromName, so an unknown or null
        // command becomes FOLLOW instead of failing.
        return permanent(active, Command.fromName(command), rosterCount,
                aliveCount, slots);
    }

    public static SquadHudSyncState permanent(boolean active,
                                             Command command,
                                             int rosterCount,
                                             int aliveCount,
                                             Slot[] slots) {
        return new SquadHudSyncState(
                Mode.PERMANENT, active, command, rosterCount, aliveCount, 0,
                slots
        );
    }

    public static SquadHudSyncState leadership(boolean active,
                                              String command,
                                              int aliveCount,
                                              int requiredAliveCount,
                                              Slot[] slots) {
        return leadership(active, Command.fromName(command), aliveCount,
                requiredAliveCount, slots);
    }

    public static SquadHudSyncState leadership(boolean active,
                                              Command command,
                                              int aliveCount,
                                              int requiredAliveCount,
                                              Slot[] slots) {
        // rosterCount is fixed at SLOT_COUNT because every leadership slot holds a trainee.
        return new SquadHudSyncState(
                Mode.LEADERSHIP, active, command, SLOT_COUNT, aliveCount,
                requiredAliveCount, slots
        );
    }

    public Mode getMode() { return this.mode; }
    public boolean isActive() { return this.active; }
    public Command getCommand() { return this.command; }
    public int getRosterCount() { return this.rosterCount; }
    public int getAliveCount() { return this.aliveCount; }
    public int getRequiredAliveCount() { return this.requiredAliveCount; }

    /**
     * Positions are one-based to match the "slot" values and labels written to NBT, so slot 1
     * reads index 0.
     */
    public Slot getSlot(int oneBasedSlot) {
        if (oneBasedSlot < 1 || oneBasedSlot > SLOT_COUNT) {
            throw new IllegalArgumentException(
                    "Squad HUD slot must be between 1 and 3."
            );
        }
        return this.slots[oneBasedSlot - 1];
    }

    /**
     * Returns a fresh array on each call, so callers may modify it without affecting this state.
     */
    public Slot[] getSlots() { return Arrays.copyOf(this.slots, SLOT_COUNT); }

    /** Translates this state to its NBT tag snapshot. */
    public CompoundNBT toSnapshot() {
        CompoundNBT snapshot = new CompoundNBT();
        // Leadership snapshots use their own key set, include a temporary_trial flag set to true
        // and omit the roster count.
        if (this.mode == Mode.LEADERSHIP) {
            snapshot.func_74757_a("temporary_trial", true);
            snapshot.func_74757_a("squad_active", this.active);
            snapshot.func_74778_a("squad_command", this.command.name());
            snapshot.func_74768_a("trainees_alive", this.aliveCount);
            snapshot.func_74768_a(
                    "trainees_required_alive", this.requiredAliveCount
            );
            ListNBT health = new ListNBT();
            // When inactive, trainee_health is written as an empty list; the constructor has
            // already ensured no slot is alive in that case.
            if (this.active) {
                for (int index = 0; index < SLOT_COUNT; index++) {
                    health.add(toHealthEntry(index + 1, this.slots[index], true));
                }
            }
            snapshot.func_218657_a("trainee_health", health);
            return snapshot;
        }

        // Permanent snapshots always list all three slots, including EMPTY ones, whether active or
        // not.
        snapshot.func_74757_a("deployed", this.active);
        snapshot.func_74778_a("command", this.command.name());
        snapshot.func_74768_a("roster_count", this.rosterCount);
        snapshot.func_74768_a("members_alive", this.aliveCount);
        ListNBT health = new ListNBT();
        for (int index = 0; index < SLOT_COUNT; index++) {
            health.add(toHealthEntry(index + 1, this.slots[index], false));
        }
        snapshot.func_218657_a("member_health", health);
        return snapshot;
    }

    private static CompoundNBT toHealthEntry(int oneBasedSlot,
                                             Slot slot,
                                             boolean leadershipMode) {
        CompoundNBT entry = new CompoundNBT();
        entry.func_74768_a("slot", oneBasedSlot);
        entry.func_74778_a("label", slot.labelCategory.label(oneBasedSlot));
        entry.func_74757_a("alive", slot.isAlive());
        entry.func_74776_a("health", slot.health);
        entry.func_74776_a("max_health", slot.maxHealth);
        // Percent is health divided by max health, rounded, then clamped to 0..100. For example,
        // 7.5 of 20 gives 37.5, which Math.round turns into 38. Max health is at least 1, so the
        // division never divides by zero.
        entry.func_74768_a("percent", Math.max(0, Math.min(100,
                Math.round(slot.health / slot.maxHealth * 100.0F))));
        // Status name, entity id and tier color are written only for permanent mode.
        if (!leadershipMode) {
            entry.func_74778_a("status", slot.status.getDisplayName());
            entry.func_74768_a("entity_id", slot.entityId);
            entry.func_74768_a("tier_color", slot.tierColor);
        }
        return entry;
    }

    /**
     * Shared bound for all three counts, 0 to SLOT_COUNT inclusive, so -1 or 4 throws.
     */
    private static void requireCount(String name, int value) {
        if (value < 0 || value > SLOT_COUNT) {
            throw new IllegalArgumentException(
                    "Squad HUD " + name + " count must be between zero and three."
            );
        }
    }

    private static void requireFinite(String name, float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException(
                    "Squad HUD " + name + " must be finite."
            );
        }
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof SquadHudSyncState)) return false;
        SquadHudSyncState other = (SquadHudSyncState) object;
        // Slots are compared element by element through Slot.equals.
        return this.mode == other.mode
                && this.active == other.active
                && this.command == other.command
                && this.rosterCount == other.rosterCount
                && this.aliveCount == other.aliveCount
                && this.requiredAliveCount == other.requiredAliveCount
                && Arrays.equals(this.slots, other.slots);
    }

    @Override
    public int hashCode() {
        int result = this.mode.hashCode();
        result = 31 * result + (this.active ? 1 : 0);
        result = 31 * result + this.command.hashCode();
        result = 31 * result + this.rosterCount;
        result = 31 * result + this.aliveCount;
        result = 31 * result + this.requiredAliveCount;
        // Arrays.hashCode folds in each slot's hashCode, which keeps this consistent with equals.
        return 31 * result + Arrays.hashCode(this.slots);
    }
}
