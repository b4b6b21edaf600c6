/*
 * Stores active hunts, capture journals and three cooldown maps as overworld world data, written
 * as a version 1 NBT compound. Loading validates strictly and throws IllegalStateException on any
 * malformed, duplicate or unknown entry. get fetches or creates the single instance; callers
 * change the public maps directly and then call persist, which saves at once and verifies the
 * written file by reading it back. Hunt and Capture are plain mutable records whose ids serve as
 * their map keys.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;

public final class TailedBeastHuntSavedData extends WorldSavedData {
    /**
     * Used both as the data-storage key and as the name of the saved file.
     */
    public static final String NAME = "iceeramen_tailed_beast_hunts";
    /**
     * Keyed by hunt id. Insertion-ordered maps make the save write entries in the order they were
     * added.
     */
    public final Map<UUID, Hunt> hunts = new LinkedHashMap<>();
    public final Map<UUID, Capture> captures = new LinkedHashMap<>();
    /**
     * Each cooldown map pairs a string key with a long, and loading accepts only non-negative
     * values.
     */
    public final Map<String, Long> declaringCooldowns = new LinkedHashMap<>();
    public final Map<String, Long> defenseCooldowns = new LinkedHashMap<>();
    public final Map<String, Long> beastCooldowns = new LinkedHashMap<>();

    public TailedBeastHuntSavedData() {
        super(NAME);
    }

    /**
     * Always resolves through the overworld, so every dimension shares one instance; the supplier
     * creates an empty store when nothing has been saved yet.
     */
    public static TailedBeastHuntSavedData get(MinecraftServer server) {
        return server.func_71218_a(World.field_234918_g_).func_217481_x()
            .func_215752_a(TailedBeastHuntSavedData::new, NAME);
    }

    public void persist(MinecraftServer server) {
        func_76185_a();
        // The expected compound is built before saving, so the file is checked against what this
        // object serialized at call time.
        CompoundNBT expected = func_189551_b(new CompoundNBT());
        ServerTargetedPersistence.saveWorldData(server, this);
        File file = ServerTargetedPersistence.worldDataFile(server, NAME);
        try {
            // The file's payload is compared under the data key, the wrapper used by world-data
            // files. A false result from forceFile, a mismatch or an IOException all become
            // IllegalStateException, so a normal return means the write was verified.
            if (!ServerTargetedPersistence.forceFile(file)
                || !expected.equals(CompressedStreamTools.func_244263_a(file).func_74775_l("data"))) {
                throw new IllegalStateException("Tailed beast hunt save could not be verified.");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Tailed beast hunt save failed.", e);
        }
    }

    /**
     * Hunts and captures become lists of compounds in map order. Sealing fields are written only
     * once sealing has started (tick >= 0), which matches the load rule that rejects sealers
     * without a start tick.
     */
    @Override public CompoundNBT func_189551_b(CompoundNBT root) {
        root.func_74768_a("Version", 1);
        ListNBT huntsTag = new ListNBT();
        ListNBT capturesTag = new ListNBT();
        for (Hunt hunt : hunts.values()) {
            CompoundNBT huntTag = new CompoundNBT();
            huntTag.func_186854_a("Id", hunt.id);
            huntTag.func_186854_a("Target", hunt.target);
            huntTag.func_74778_a("TargetName", hunt.targetName);
            huntTag.func_74778_a("Beast", hunt.beastId);
            huntTag.func_74778_a("AttackVillage", hunt.attackingVillage);
            huntTag.func_74778_a("DefenseVillage", hunt.defendingVillage);
            huntTag.func_74778_a("Phase", hunt.phase);
            huntTag.func_74772_a("Deadline", hunt.deadline);
            huntTag.func_74778_a("Dimension", hunt.dimension);
            huntTag.func_74772_a("Center", hunt.center.func_218275_a());
            huntTag.func_74768_a("Radius", hunt.radius);
            huntTag.func_218657_a("Attackers", ids(hunt.attackers));
            huntTag.func_218657_a("Entered", ids(hunt.entered));
            huntTag.func_218657_a("Eliminated", ids(hunt.eliminated));
            huntsTag.add(huntTag);
            if (hunt.chainsSealingStartedTick >= 0L) {
                huntTag.func_74772_a("ChainsSealStarted", hunt.chainsSealingStartedTick);
                huntTag.func_218657_a("ChainsSealers", ids(hunt.chainsSealers));
            }
        }
        for (Capture capture : captures.values()) {
            CompoundNBT captureTag = new CompoundNBT();
            captureTag.func_186854_a("Id", capture.id);
            captureTag.func_186854_a("Former", capture.former);
            captureTag.func_74778_a("Beast", capture.beastId);
            captureTag.func_74778_a("Village", capture.village);
            captureTag.func_74778_a("Phase", capture.phase);
            // Recipient is omitted while null; loading requires it for the ALLOCATING and COMPLETE
            // phases.
            if (capture.recipient != null) {
                captureTag.func_186854_a("Recipient", capture.recipient);
            }
            capturesTag.add(captureTag);
        }
        root.func_218657_a("Hunts", huntsTag);
        root.func_218657_a("Captures", capturesTag);
        root.func_218657_a("Declaring", clocks(declaringCooldowns));
        root.func_218657_a("Defense", clocks(defenseCooldowns));
        root.func_218657_a("Beast", clocks(beastCooldowns));
        return root;
    }

    @Override public void func_76184_a(CompoundNBT root) {
        // The version is checked before anything is cleared, so an unsupported version leaves the
        // current state untouched.
        if (root.func_74762_e("Version") != 1) {
            throw new IllegalStateException("Unsupported hunt save version.");
        }
        hunts.clear(); captures.clear(); declaringCooldowns.clear(); defenseCooldowns.clear(); beastCooldowns.clear();
        // Type 10 asks for a list of compounds; a list with another element type reads as empty.
        ListNBT list = root.func_150295_c("Hunts", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundNBT huntTag = list.func_150305_b(i);
            Hunt hunt = new Hunt(huntTag.func_186857_a("Id"), huntTag.func_186857_a("Target"));
            hunt.targetName = huntTag.func_74779_i("TargetName");
            hunt.beastId = huntTag.func_74779_i("Beast");
            TailedBeastDefinitionRegistry.require(hunt.beastId);
            hunt.attackingVillage = huntTag.func_74779_i("AttackVillage");
            hunt.defendingVillage = huntTag.func_74779_i("DefenseVillage");
            hunt.phase = huntTag.func_74779_i("Phase");
            // Only SEARCH, ASSEMBLY and COMBAT are valid hunt phases.
            if (!Arrays.asList("SEARCH", "ASSEMBLY", "COMBAT").contains(hunt.phase)) {
                throw new IllegalStateException("Unknown hunt phase.");
            }
            hunt.deadline = huntTag.func_74763_f("Deadline");
            hunt.dimension = huntTag.func_74779_i("Dimension");
            hunt.center = BlockPos.func_218283_e(huntTag.func_74763_f("Center"));
            hunt.radius = huntTag.func_74762_e("Radius");
            readIds(huntTag.func_150295_c("Attackers", 10), hunt.attackers);
            readIds(huntTag.func_150295_c("Entered", 10), hunt.entered);
            readIds(huntTag.func_150295_c("Eliminated", 10), hunt.eliminated);
            if (huntTag.func_74764_b("ChainsSealStarted")) {
                // Type 4 is long and type 9 is list. A start tick without its sealer list, or
                // either one stored with the wrong type, is rejected.
                if (!huntTag.func_150297_b("ChainsSealStarted", 4) || !huntTag.func_150297_b("ChainsSealers", 9)) {
                    throw new IllegalStateException("Malformed chains sealing receipt.");
                }
                hunt.chainsSealingStartedTick = huntTag.func_74763_f("ChainsSealStarted");
                readIds(huntTag.func_150295_c("ChainsSealers", 10), hunt.chainsSealers);
                // Mirrors TailedBeastHuntPolicy.validChainsSealers, with the attackers acting as
                // the selected players, and adds the COMBAT phase and a non-negative start tick.
                if (!"COMBAT".equals(hunt.phase) || hunt.chainsSealingStartedTick < 0L
                    || hunt.chainsSealers.size() != TailedBeastHuntPolicy.CHAINS_SEAL_PARTICIPANTS
                    || !hunt.attackers.containsAll(hunt.chainsSealers)
                    || !hunt.entered.containsAll(hunt.chainsSealers)
                    || !Collections.disjoint(hunt.chainsSealers, hunt.eliminated)) {
                    throw new IllegalStateException("Malformed chains sealing receipt.");
                }
            } else if (huntTag.func_74764_b("ChainsSealers")) {
                throw new IllegalStateException("Orphan chains sealing participants.");
            }
            // Every hunt needs exactly 6 attackers not including the target, a radius from 32 to
            // 2000, a positive deadline and two distinct non-empty villages. For example, a radius
            // of 20, or the same name on both sides, is rejected.
            if (hunt.attackers.size() != 6 || hunt.attackers.contains(hunt.target) || hunt.radius < 32
                || hunt.radius > 2000 || hunt.deadline <= 0L || hunt.attackingVillage.isEmpty()
                || hunt.defendingVillage.isEmpty() || hunt.attackingVillage.equals(hunt.defendingVillage)) {
                throw new IllegalStateException("Malformed hunt record.");
            }
            // put returns the previous value, so a non-null result means the id appeared twice.
            if (hunts.put(hunt.id, hunt) != null) {
                throw new IllegalStateException("Duplicate hunt id.");
            }
        }
        list = root.func_150295_c("Captures", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundNBT captureTag = list.func_150305_b(i);
            Capture capture = new Capture(captureTag.func_186857_a("Id"), captureTag.func_186857_a("Former"),
                captureTag.func_74779_i("Beast"), captureTag.func_74779_i("Village"));
            capture.phase = captureTag.func_74779_i("Phase");
            if (captureTag.func_186855_b("Recipient")) {
                capture.recipient = captureTag.func_186857_a("Recipient");
            }
            // Phase must be one of the four journal states, the village must be non-empty, and
            // ALLOCATING or COMPLETE entries must name a recipient.
            if (!Arrays.asList("REVOKING", "AVAILABLE", "ALLOCATING", "COMPLETE").contains(capture.phase)
                || capture.village.isEmpty()
                || (("ALLOCATING".equals(capture.phase) || "COMPLETE".equals(capture.phase)) && capture.recipient == null)) {
                throw new IllegalStateException("Malformed capture journal.");
            }
            TailedBeastDefinitionRegistry.require(capture.beastId);
            if (captures.put(capture.id, capture) != null) {
                throw new IllegalStateException("Duplicate capture journal id.");
            }
        }
        readClocks(root.func_74775_l("Declaring"), declaringCooldowns);
        readClocks(root.func_74775_l("Defense"), defenseCooldowns);
        readClocks(root.func_74775_l("Beast"), beastCooldowns);
    }

    private static ListNBT ids(Set<UUID> ids) {
        ListNBT list = new ListNBT();
        for (UUID id : ids) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_186854_a("Id", id);
            list.add(entry);
        }
        return list;
    }

    /**
     * Throws when an id repeats within one list; each hunt's sets start empty, so only repeats
     * inside that list count.
     */
    private static void readIds(ListNBT list, Set<UUID> ids) {
        for (int i = 0; i < list.size(); i++) {
            if (!ids.add(list.func_150305_b(i).func_186857_a("Id"))) {
                throw new IllegalStateException("Duplicate hunt participant.");
            }
        }
    }

    private static CompoundNBT clocks(Map<String, Long> values) {
        CompoundNBT tag = new CompoundNBT();
        values.forEach(tag::func_74772_a);
        return tag;
    }

    /**
     * Every key must hold a non-negative long; any other tag type or a negative value throws.
     */
    private static void readClocks(CompoundNBT tag, Map<String, Long> values) {
        for (String key : tag.func_150296_c()) {
            if (!tag.func_150297_b(key, 4) || tag.func_74763_f(key) < 0L) {
                throw new IllegalStateException("Malformed hunt cooldown.");
            }
            values.put(key, tag.func_74763_f(key));
        }
    }

    /**
     * Defaults (empty strings, SEARCH phase, the overworld, origin center, radius 300) stand until
     * set or overwritten by loading.
     */
    public static final class Hunt {
        public final UUID id;
        public final UUID target;
        public String targetName = "";
        public String beastId = "";
        public String attackingVillage = "";
        public String defendingVillage = "";
        public String phase = "SEARCH";
        public String dimension = "minecraft:overworld";
        public final Set<UUID> attackers = new LinkedHashSet<>();
        public final Set<UUID> entered = new LinkedHashSet<>();
        public final Set<UUID> eliminated = new LinkedHashSet<>();
        public final Set<UUID> chainsSealers = new LinkedHashSet<>();
        public final Map<UUID, Long> offlineSince = new LinkedHashMap<>();
        public BlockPos center = BlockPos.field_177992_a;
        public int radius = 300;
        public long deadline;
        /**
         * -1 means sealing has not started; the sealing fields are saved only when this is at
         * least 0.
         */
        public long chainsSealingStartedTick = -1L;

        /**
         * Both ids must be non-null, otherwise construction throws NullPointerException.
         */
        public Hunt(UUID id, UUID target) { this.id = Objects.requireNonNull(id); this.target = Objects.requireNonNull(target); }
    }

    public static final class Capture {
        public final UUID id, former;
        public final String beastId, village;
        public String phase = "REVOKING";
        /**
         * May stay null in the REVOKING and AVAILABLE phases, but loading rejects a null recipient
         * in ALLOCATING or COMPLETE.
         */
        public UUID recipient;

        public Capture(UUID id, UUID former, String beastId, String village) {
            this.id = id; this.former = former; this.beastId = beastId; this.village = village;
        }
    }
}
