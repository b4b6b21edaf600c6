/*
 * Keeps a per-player record of when each tailed beast was granted and until when it is protected,
 * stored under ROOT_KEY in the entity's persistent data, and mirrors that record into
 * TailedBeastHuntActivitySavedData. sync compares the collection service's owned ids with the
 * stored records: new ones go through onGranted, existing ones are re-validated and archived
 * again, and ones no longer owned go through onRevoked. protectedUntil and grantedAt read the
 * stored timing, copyForClone carries the whole record to a cloned entity, and revokeOffline edits
 * the raw persistent data of a player who is not loaded. Malformed stored data throws
 * IllegalStateException instead of being repaired.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;

public final class TailedBeastHuntOwnership {
    /**
     * Key of the compound holding one child compound per beast id, each carrying GrantedAt and
     * ProtectedUntil longs.
     */
    public static final String ROOT_KEY = "iceeramen_tailed_beast_hunt_ownership";
    private TailedBeastHuntOwnership() {
    }

    /**
     * Walks every registered beast id rather than only the owned ones, so stale entries for beasts
     * the player no longer owns are found and revoked. The now argument matters only for beasts
     * that are newly granted.
     */
    public static void sync(ServerPlayerEntity player, long now) {
        if (player == null) {
            return;
        }
        List<String> owned = TailedBeastCollectionService.getOwnedIds(player);
        CompoundNBT root = data(player);
        for (String beast : TailedBeastDefinitionRegistry.ids()) {
            if (owned.contains(beast)) {
                // A value of another tag type under the beast key counts as missing here, and
                // onGranted then replaces it with a fresh assignment.
                if (!root.func_150297_b(beast, 10)) {
                    onGranted(player, beast, now);
                } else {
                    // Existing timing is validated before archiving, so corrupt data throws
                    // instead of being copied into the activity record.
                    validateTiming(root.func_74775_l(beast));
                    archive(player, beast, true);
                }
            } else if (root.func_74764_b(beast)) {
                onRevoked(player, beast);
            }
        }
    }

    /**
     * Returns 0 when the player is not lore-authorized for the beast or holds no assignment for
     * it. Otherwise it returns the validated stored value; for example, a grant at 1000 with 5000
     * ms of protection gives 6000.
     */
    public static long protectedUntil(ServerPlayerEntity player, String beast) {
        if (!TailedBeastCollectionService.isLoreAuthorized(player, beast)) {
            return 0L;
        }
        CompoundNBT root = data(player);
        if (!root.func_150297_b(beast, 10)) {
            return 0L;
        }
        validateTiming(root.func_74775_l(beast));
        return root.func_74775_l(beast).func_74763_f("ProtectedUntil");
    }

    /**
     * Reads GrantedAt without any authorization or timing check, so a missing beast entry gives 0.
     * Going through data() also creates and attaches an empty root compound when none exists.
     */
    public static long grantedAt(ServerPlayerEntity player, String beast) {
        return data(player).func_74775_l(beast).func_74763_f("GrantedAt");
    }

    /**
     * Creates the assignment only once, so a repeated grant keeps the original GrantedAt and
     * ProtectedUntil and does not extend protection. require runs before any write, and an
     * unauthorized player gets nothing stored or archived.
     */
    public static void onGranted(ServerPlayerEntity player, String beast, long now) {
        TailedBeastDefinitionRegistry.require(beast);
        if (!TailedBeastCollectionService.isLoreAuthorized(player, beast)) {
            return;
        }
        CompoundNBT root = data(player);
        if (!root.func_150297_b(beast, 10)) {
            CompoundNBT assignment = new CompoundNBT();
            // Negative times are clamped to 0 so the stored record passes validateTiming's check
            // that GrantedAt is at least 0.
            now = Math.max(0L, now);
            assignment.func_74772_a("GrantedAt", now);

            long protection = TailedBeastHuntConfig.grantProtectionMillis();

            // Saturating add: when now + protection would overflow, Long.MAX_VALUE is stored
            // instead of a wrapped negative value that would fail the ProtectedUntil >= GrantedAt
            // check. For example, now = 1000 with protection 300000 stores 301000.
            assignment.func_74772_a(
                "ProtectedUntil",
                now > Long.MAX_VALUE - protection
                    ? Long.MAX_VALUE
                    : now + protection
            );

            root.func_218657_a(
                beast,
                assignment
            );
        }
        archive(player, beast, true);
    }

    public static void onRevoked(ServerPlayerEntity player, String beast) {
        // Archiving runs before the entry is removed because archive reads GrantedAt and
        // ProtectedUntil from the assignment that is still present.
        archive(player, beast, false);
        data(player).func_82580_o(beast);
    }

    /**
     * Offline variant that only updates the shared activity record and marks it not held, leaving
     * player data alone. When no name was ever recorded, the UUID's string form is used instead.
     */
    public static void onOfflineRevoked(MinecraftServer server, UUID player, String beast) {
        TailedBeastDefinitionRegistry.require(beast);
        TailedBeastHuntActivitySavedData data = TailedBeastHuntActivitySavedData.get(server);
        TailedBeastHuntActivitySavedData.Record record = data.record(player, beast);
        if (record.name.isEmpty()) {
            record.name = player.toString();
        }
        record.held = false;
        // Marks the world data dirty so the change is written on the next save.
        data.func_76185_a();
    }

    /**
     * Replaces any ownership compound on the clone with a copy taken from the original. Because
     * data() creates an empty root when none exists, the clone receives a compound even when the
     * original had nothing stored.
     */
    public static void copyForClone(Entity original, Entity clone) {
        clone.getPersistentData().func_218657_a(ROOT_KEY, data(original).func_74737_b());
    }

    /** Removes a beast's lore assignment and related data from an offline player's persistent data. Returns false when there was nothing to remove. */
    public static boolean revokeOffline(CompoundNBT persistent, String beast) {
        // Only a version 2 collection with a list of compound assignments is processed: versions
        // below 2 mean there is nothing to remove, while higher versions or wrong tag types throw.
        // At most 9 assignments are allowed and every beast_id must be registered, so a single bad
        // entry aborts the revocation before anything is written.
        TailedBeastDefinitionRegistry.require(beast);
        if (!persistent.func_74764_b("iceeramen_tailed_beast_collection")) {
            return false;
        }
        if (!persistent.func_150297_b("iceeramen_tailed_beast_collection", 10)) {
            throw new IllegalStateException("Malformed offline tailed beast collection.");
        }
        CompoundNBT collection = persistent.func_74775_l("iceeramen_tailed_beast_collection");
        int version = collection.func_74762_e("version");
        if (version < 2) {
            return false;
        }
        if (version != 2 || !collection.func_150297_b("lore_assignments", 9)) {
            throw new IllegalStateException("Unsupported offline tailed beast collection.");
        }
        ListNBT assignments = (ListNBT) collection.func_74781_a("lore_assignments");
        if (!assignments.isEmpty() && assignments.func_230528_d__() != 10) {
            throw new IllegalStateException("Malformed offline tailed beast assignments.");
        }
        if (assignments.size() > 9) {
            throw new IllegalStateException("Too many offline tailed beast assignments.");
        }
        ListNBT remaining = new ListNBT();
        boolean removed = false;
        // Rebuilds the list from copies of every other assignment, so every entry carrying the
        // revoked id is dropped, duplicates included.
        for (int i = 0; i < assignments.size(); i++) {
            CompoundNBT assignment = assignments.func_150305_b(i);
            String id = assignment.func_74779_i("beast_id");
            TailedBeastDefinitionRegistry.require(id);
            if (beast.equals(id)) {
                removed = true;
            } else {
                remaining.add(assignment.func_74737_b());
            }
        }
        if (!removed) {
            return false;
        }
        collection.func_218657_a("lore_assignments", remaining);
        // When the revoked beast was the selected one, selection moves to the first remaining
        // assignment, or to an empty string when none remain. For example, assignments [a, b, c]
        // with b selected become [a, c] with a selected.
        if (beast.equals(collection.func_74779_i("selected"))) {
            collection.func_74778_a("selected", remaining.isEmpty() ? "" : remaining.func_150305_b(0).func_74779_i("beast_id"));
        }
        // These removals run only after a match was found. Compounds missing along these paths
        // read as empty, so removing from them changes nothing.
        persistent.func_74775_l(ROOT_KEY).func_82580_o(beast);
        persistent.func_74775_l("iceeramen_tailed_beast_mastery").func_74775_l("beasts").func_82580_o(beast);
        CompoundNBT unlocks = persistent.func_74775_l("iceeramen_unlock_store");
        // Both the unlocks and visible maps lose the beast's own unlock id, and the stage 1 unlock
        // is cleared only when no assignments remain.
        for (String flags : new String[]{"unlocks", "visible"}) {
            CompoundNBT values = unlocks.func_74775_l(flags);
            values.func_82580_o(TailedBeastDefinitionRegistry.require(beast).getUnlockId());
            values.func_82580_o("iceeramen:shukaku_unlock");
            if (remaining.isEmpty()) {
                values.func_82580_o("iceeramen:tailed_beast_stage_1_unlock");
            }
        }
        return true;
    }

    /**
     * Returns the live attached compound, so writes through the result persist on the entity. A
     * non-compound value under ROOT_KEY throws instead of being overwritten.
     */
    private static CompoundNBT data(Entity player) {
        CompoundNBT persistent = player.getPersistentData();
        if (persistent.func_74764_b(ROOT_KEY) && !persistent.func_150297_b(ROOT_KEY, 10)) {
            throw new IllegalStateException("Malformed tailed beast hunt ownership metadata.");
        }
        if (!persistent.func_150297_b(ROOT_KEY, 10)) {
            persistent.func_218657_a(ROOT_KEY, new CompoundNBT());
        }
        return persistent.func_74775_l(ROOT_KEY);
    }

    /**
     * Type 4 is a long tag. Both timestamps must be stored as longs, with GrantedAt not negative
     * and ProtectedUntil not earlier than GrantedAt.
     */
    private static void validateTiming(CompoundNBT assignment) {
        if (!assignment.func_150297_b("GrantedAt", 4)
            || !assignment.func_150297_b("ProtectedUntil", 4)
            || assignment.func_74763_f("GrantedAt") < 0L
            || assignment.func_74763_f("ProtectedUntil") < assignment.func_74763_f("GrantedAt")) {
            throw new IllegalStateException("Malformed tailed beast hunt grant protection.");
        }
    }

    private static void archive(ServerPlayerEntity player, String beast, boolean held) {
        // Skips when there is no world or server, or when the world is client-side, so activity
        // records are written only on the server.
        if (player.field_70170_p == null || player.func_184102_h() == null || player.field_70170_p.field_72995_K) {
            return;
        }
        TailedBeastHuntActivitySavedData data = TailedBeastHuntActivitySavedData.get(player.func_184102_h());
        TailedBeastHuntActivitySavedData.Record record = data.record(player.func_110124_au(), beast);
        CompoundNBT assignment = data(player).func_74775_l(beast);
        String name = player.func_200200_C_().getString();
        LuckPermsVillageIntegration.PlayerVillageSnapshot membership = LuckPermsVillageIntegration.inspect(player);
        // Uses live LuckPerms membership when the player is in a village; otherwise the previously
        // recorded village is kept, so leaving a village does not erase it from the record.
        String village = membership != null && membership.isInVillage() ? membership.village : record.village;
        long grantedAt = assignment.func_74763_f("GrantedAt");
        long protectedUntil = assignment.func_74763_f("ProtectedUntil");
        // Fields are written and the data marked dirty only when something differs, so a routine
        // sync with no changes does not trigger a save.
        if (record.held != held || !record.name.equals(name) || !record.village.equals(village)
            || record.grantedAt != grantedAt || record.protectedUntil != protectedUntil) {
            record.held = held;
            record.name = name;
            record.village = village;
            record.grantedAt = grantedAt;
            record.protectedUntil = protectedUntil;
            data.func_76185_a();
        }
    }
}
