/*
 * Persists one activity record per player UUID and beast id in the saved data of the world for
 * World.field_234918_g_. record checks the id with TailedBeastDefinitionRegistry.require, then
 * finds or creates the entry keyed "uuid:beast". It calls func_76185_a only when it creates an
 * entry, so a caller that changes an existing record must flag the data itself, as sample does.
 * func_189551_b writes a version 1 compound holding every record and its weeks. func_76184_a reads
 * it back and throws IllegalStateException on a wrong version, a missing player, a duplicate key,
 * bad grant timing or a malformed week.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.storage.WorldSavedData;

public final class TailedBeastHuntActivitySavedData extends WorldSavedData {
    public static final String NAME = "iceeramen_tailed_beast_hunt_activity";
    private final Map<String, Record> records = new LinkedHashMap<>();

    public TailedBeastHuntActivitySavedData() {
        super(NAME);
    }

    public static TailedBeastHuntActivitySavedData get(MinecraftServer server) {
        // Always looked up in the storage of the world for World.field_234918_g_, whatever
        // dimension the caller is in.
        return server.func_71218_a(World.field_234918_g_).func_217481_x()
                .func_215752_a(TailedBeastHuntActivitySavedData::new, NAME);
    }

    public Record record(UUID player, String beast) {
        TailedBeastDefinitionRegistry.require(beast);
        // The same UUID and beast id always give the same key; LinkedHashMap keeps insertion order
        // for saving.
        String key = player.toString() + ':' + beast;
        Record result = records.get(key);
        if (result == null) {
            result = new Record(player, beast);
            records.put(key, result);
            func_76185_a();
        }
        return result;
    }

    public Collection<Record> records() {
        return Collections.unmodifiableCollection(records.values());
    }

    @Override
    public CompoundNBT func_189551_b(CompoundNBT root) {
        // Must match the version check in func_76184_a, which rejects any other value.
        root.func_74768_a("Version", 1);
        ListNBT list = new ListNBT();
        for (Record r : records.values()) {
            CompoundNBT tag = new CompoundNBT();
            tag.func_186854_a("Player", r.player);
            tag.func_74778_a("Beast", r.beast);
            tag.func_74778_a("Name", r.name);
            tag.func_74778_a("Village", r.village);
            tag.func_74757_a("Held", r.held);
            tag.func_74772_a("GrantedAt", r.grantedAt);
            tag.func_74772_a("ProtectedUntil", r.protectedUntil);
            ListNBT weeks = new ListNBT();
            // The ledger's map is a TreeMap, so weeks are written in ascending start order.
            r.activity.entries().forEach((start, millis) -> {
                CompoundNBT w = new CompoundNBT();
                w.func_74772_a("Week", start);
                w.func_74772_a("ActiveMillis", millis);
                weeks.add(w);
            });
            tag.func_218657_a("Weeks", weeks);
            list.add(tag);
        }
        root.func_218657_a("Records", list);
        return root;
    }

    @Override
    public void func_76184_a(CompoundNBT root) {
        if (root.func_74762_e("Version") != 1)
            throw new IllegalStateException("Unsupported tailed beast activity version.");
        // Clearing first makes loading replace the current records rather than merge into them.
        records.clear();
        // 10 is the NBT compound tag id, so the list is read as compounds.
        ListNBT list = root.func_150295_c("Records", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundNBT tag = list.func_150305_b(i);
            if (!tag.func_186855_b("Player"))
                throw new IllegalStateException("Missing tailed beast activity player.");
            UUID player = tag.func_186857_a("Player");
            String beast = tag.func_74779_i("Beast");
            TailedBeastDefinitionRegistry.require(beast);
            String key = player.toString() + ':' + beast;
            if (records.containsKey(key))
                throw new IllegalStateException("Duplicate tailed beast activity record.");
            Record r = new Record(player, beast);
            r.name = tag.func_74779_i("Name");
            r.village = tag.func_74779_i("Village");
            r.held = tag.func_74767_n("Held");
            r.grantedAt = tag.func_74763_f("GrantedAt");
            r.protectedUntil = tag.func_74763_f("ProtectedUntil");
            // Grant time must be non-negative and protection cannot end before the grant:
            // grantedAt 5000 with protectedUntil 4000 fails the load.
            if (r.grantedAt < 0L || r.protectedUntil < r.grantedAt)
                throw new IllegalStateException("Malformed tailed beast grant timing.");
            ListNBT weeks = tag.func_150295_c("Weeks", 10);
            for (int j = 0; j < weeks.size(); j++) {
                CompoundNBT w = weeks.func_150305_b(j);
                // Any week that restore rejects throws and fails the whole load.
                r.activity.restore(w.func_74763_f("Week"), w.func_74763_f("ActiveMillis"));
            }
            records.put(key, r);
        }
    }

    /**
     * Player, beast and the ledger object are fixed; the other fields are public and mutable. The
     * private constructor leaves creation to record and the loader.
     */
    public static final class Record {
        public final UUID player;
        public final String beast;
        public String name = "";
        public String village = "";
        public boolean held;
        public long grantedAt;
        public long protectedUntil;
        public final TailedBeastHuntActivityLedger activity = new TailedBeastHuntActivityLedger();

        private Record(UUID player, String beast) {
            this.player = player;
            this.beast = beast;
        }
    }
}
