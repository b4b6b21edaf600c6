package net.mcreator.iceeramen.systems.facilities;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.persistence.ServerTargetedPersistence;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.ListNBT;
import net.minecraft.world.server.ServerWorld;

public final class MiningFacilityService {

    private static boolean persistFacilityReceiptImage(
            ServerWorld level,
            MiningFacilityWorldData facilities,
            String receiptKey,
            @Nullable CompoundNBT expectedReceipt,
            String recoveryKey
    ) {
        // Every failure in this method returns false instead of throwing, and empty keys are
        // rejected before any I/O.
        if (level == null || level.func_73046_m() == null || facilities == null
                || receiptKey == null || receiptKey.isEmpty()
                || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.receipt_journal_force_verify", 1L, recoveryKey)) {
            // Each failure path below calls func_76185_a on the data before returning false.
            if (!MiningFacilityReceiptJournal.persist(
                    level.func_73046_m(), facilities, receiptKey, expectedReceipt)) {
                facilities.func_76185_a();
                return false;
            }
            CompoundNBT installed = facilities.receipt(receiptKey);
            // Success is judged by the in-memory receipt after the journal write. A null
            // expectation passes only if the receipt is absent, so removals are verified too.
            return expectedReceipt == null ? installed == null : expectedReceipt.equals(installed);
        } catch (RuntimeException ignored) {
            facilities.func_76185_a();
            return false;
        }
    }

    private static boolean persistFacilityIndexState(
            ServerWorld level,
            MiningFacilityWorldData facilities,
            UUID facilityId,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expectedFacility,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expectedCleanup,
            String recoveryKey
    ) {
        if (level == null || level.func_73046_m() == null || facilities == null
                || facilityId == null || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_index_save_verify", 1L, recoveryKey)) {
            // Write the index file, force it to disk, then re-read it and check the stored entries.
            facilities.func_76185_a();
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_save", 1L, recoveryKey)) {
                ServerTargetedPersistence.saveWorldData(level.func_73046_m(), facilities);
            }
            File file = ServerTargetedPersistence.worldDataFile(level.func_73046_m(), "iceeramen_mining_facilities");
            // If the save left no regular file, there is nothing to force or re-read, so the
            // attempt fails.
            if (!file.isFile()) {
                facilities.func_76185_a();
                return false;
            }
            // The size recorded on the scope is the file length only when diagnostics are enabled,
            // and 0 otherwise.
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    facilities.func_76185_a();
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                // The re-read is from disk, not memory. The payload may be wrapped under "data",
                // and if it is not, the root itself is checked.
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT saved = root.func_150297_b("data", 10)
                        ? root.func_74775_l("data")
                        : root;
                // Both lists must agree with their expectation. A null expectation means the id
                // must not appear in that list.
                boolean match = verifyPersistedFacilityEntry(saved, "Facilities", facilityId, expectedFacility)
                        && verifyPersistedFacilityEntry(saved, "CleanupQueue", facilityId, expectedCleanup);
                // The journal checkpoint runs only after the on-disk index matches, and its result
                // decides the outcome.
                if (match) {
                    match = MiningFacilityReceiptJournal.onCanonicalCheckpoint(
                            level.func_73046_m(), facilities, saved);
                }
                if (!match) facilities.func_76185_a();
                return match;
            }
        } catch (Exception ignored) {
            facilities.func_76185_a();
            return false;
        }
    }

    private static boolean verifyPersistedFacilityEntry(
            CompoundNBT saved,
            String key,
            UUID facilityId,
            @Nullable MiningFacilityWorldData.FacilityIndexEntry expected
    ) {
        // A missing or mistyped list fails even when absence is expected.
        if (saved == null || key == null || facilityId == null
                || !saved.func_150297_b(key, 9)) return false;
        ListNBT list = (ListNBT) saved.func_74781_a(key);
        // An empty list passes regardless of its element type. A non-empty one must carry the
        // required element type.
        if (list == null || (!list.isEmpty() && list.func_230528_d__() != 10)) return false;
        CompoundNBT matched = null;
        for (int i = 0; i < list.size(); i++) {
            CompoundNBT row = list.func_150305_b(i);
            if (row.func_186855_b("FacilityId") && facilityId.equals(row.func_186857_a("FacilityId"))) {
                if (matched != null) return false; // The index key must be exact, not last-write-wins.
                matched = row;
            }
        }
        // With nothing expected, this passes only if no row carries the id.
        if (expected == null) return matched == null;
        // Each field must exist with the required tag type as well as an equal value. RootPos is
        // compared as the long from func_218275_a, and Facing by the string from func_176742_j.
        if (matched == null || !expected.facilityId.equals(facilityId)
                || !matched.func_150297_b("Resource", 8)
                || !expected.resourceId.equals(matched.func_74779_i("Resource"))
                || !matched.func_150297_b("OwnerVillage", 8)
                || !expected.ownerId.equals(matched.func_74779_i("OwnerVillage"))
                || !matched.func_150297_b("RootPos", 4)
                || expected.rootPos.func_218275_a() != matched.func_74763_f("RootPos")
                || !matched.func_150297_b("Facing", 8)
                || !expected.facing.func_176742_j().equals(matched.func_74779_i("Facing"))
                || !matched.func_150297_b("StateImage", 7)
                || !Arrays.equals(expected.stateImage, matched.func_74770_j("StateImage"))) return false;
        // When no receiver is expected, any tag named ReceiverId fails the check, whatever its
        // type.
        return expected.receiverId == null
                ? !matched.func_74764_b("ReceiverId")
                : matched.func_186855_b("ReceiverId")
                && expected.receiverId.equals(matched.func_186857_a("ReceiverId"));
    }

    /**
     * Unlike the index check, this verifies only that no row in "Facilities" carries the id. Other
     * rows are not inspected.
     */
    private static boolean persistStormsteelFacilityAbsence(
            ServerWorld level,
            StormsteelFacilityWorldData registry,
            UUID facilityId,
            String recoveryKey
    ) {
        if (level == null || level.func_73046_m() == null || registry == null
                || facilityId == null || recoveryKey == null || recoveryKey.isEmpty()) return false;
        try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.beginCritical(
                "facility.mine.targeted_stormsteel_save_verify", 1L, recoveryKey)) {
            registry.func_76185_a();
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_save", 1L, recoveryKey)) {
                ServerTargetedPersistence.saveWorldData(level.func_73046_m(), registry);
            }
            File file = ServerTargetedPersistence.worldDataFile(
                    level.func_73046_m(), "iceeramen_stormsteel_facility_ai");
            if (!file.isFile()) {
                registry.func_76185_a();
                return false;
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_force",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                if (!ServerTargetedPersistence.forceFile(file)) {
                    registry.func_76185_a();
                    return false;
                }
            }
            try (IceeServerDiagnostics.Scope io = IceeServerDiagnostics.begin(
                    "facility.mine.targeted_world_data_verify",
                    IceeServerDiagnostics.isEnabled() ? file.length() : 0L,
                    recoveryKey)) {
                CompoundNBT root = CompressedStreamTools.func_244263_a(file);
                CompoundNBT saved = root.func_150297_b("data", 10)
                        ? root.func_74775_l("data")
                        : root;
                if (!saved.func_150297_b("Facilities", 9)) {
                    registry.func_76185_a();
                    return false;
                }
                ListNBT rows = (ListNBT) saved.func_74781_a("Facilities");
                // An empty list passes here, which counts as the facility being absent.
                if (rows == null || (!rows.isEmpty() && rows.func_230528_d__() != 10)) {
                    registry.func_76185_a();
                    return false;
                }
                for (int i = 0; i < rows.size(); i++) {
                    CompoundNBT row = rows.func_150305_b(i);
                    if (row.func_186855_b("FacilityId")
                            && facilityId.equals(row.func_186857_a("FacilityId"))) {
                        registry.func_76185_a();
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception ignored) {
            registry.func_76185_a();
            return false;
        }
    }

    private static boolean persistAndVerifyPlayerDebit(
            ServerPlayerEntity player,
            String marketKey,
            String receiptKey,
            String phase
    ) {
        if (player == null || player.func_184102_h() == null || marketKey == null || marketKey.isEmpty()
                || receiptKey == null || receiptKey.isEmpty() || phase == null || phase.isEmpty()) {
            return false;
        }
        // The receipt must already sit under the market compound as a compound. Otherwise nothing
        // is persisted and false is returned.
        CompoundNBT expectedMarket = player.getPersistentData().func_74775_l(marketKey);
        if (!expectedMarket.func_150297_b(receiptKey, 10)) return false;
        return persistAndVerifyPlayerRoot(player, marketKey, expectedMarket, phase);
    }

}
