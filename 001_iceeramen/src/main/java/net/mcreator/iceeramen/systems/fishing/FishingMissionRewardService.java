/*
 * Queues fishing-bait rewards for successful village missions and later hands them to the player.
 * prepareReward checks its arguments, builds a receipt from the mission instance and player, and
 * skips the mission if that receipt is already recorded or pending. Otherwise it picks either the
 * first-success onboarding reward or a rolled reward and enqueues it in VillageMissionSavedData.
 * On login, a per-connection session id goes into the two static maps. reconcilePending then
 * grants each valid pending entry and writes a marker holding that session into the player's data;
 * a later session that finds the marker acknowledges the entry and drops the marker.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.RewardGrantService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionSavedData;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.registries.ForgeRegistries;

public final class FishingMissionRewardService {
    /**
     * Name of the compound in the player's ShinobiBuildSystem data that maps each granted receipt
     * to the session id string of the connection that granted it.
     */
    private static final String DELIVERY_MARKERS = "fishing_bait_delivery_markers";
    /**
     * Per-player session id for the current connection. It is replaced together with
     * CONNECTION_PLAYERS whenever a different player object shows up for the same id, so a
     * reconnect gets a new session.
     */
    private static final Map<UUID, UUID> CONNECTION_SESSIONS = new HashMap<>();
    private static final Map<UUID, ServerPlayerEntity> CONNECTION_PLAYERS = new HashMap<>();

    private FishingMissionRewardService() {
    }

    /**
     * The receipt depends only on the two ids, so the same pair always yields the same key, and
     * validPendingEntry rebuilds it to check stored entries. With two 36-character UUIDs the
     * string is 97 characters long.
     */
    public static String receipt(UUID missionInstanceId, UUID playerId) {
        if (missionInstanceId == null || playerId == null) {
            throw new IllegalArgumentException("Fishing bait receipts require a mission instance and player.");
        }
        return "mission:" + missionInstanceId + ":" + playerId + ":fishing_bait:v1";
    }

    public static boolean prepareReward(VillageMissionSavedData data, UUID missionInstanceId,
                                        UUID playerId, String definitionId, VillageMissionTypes.MissionRank rank,
                                        VillageMissionTypes.Outcome outcome, int priorSameDefinitionCompletions,
                                        boolean qualified, long createdAt) {
        return prepareReward(data, missionInstanceId, playerId, definitionId, rank, outcome,
                priorSameDefinitionCompletions, qualified, createdAt, new Random());
    }

    static boolean prepareReward(VillageMissionSavedData data, UUID missionInstanceId,
                                 UUID playerId, String definitionId, VillageMissionTypes.MissionRank rank,
                                 VillageMissionTypes.Outcome outcome,
                                 int priorSameDefinitionCompletions, boolean qualified, long createdAt,
                                 Random random) {
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait rewards require village mission data.");
        }
        if (missionInstanceId == null || playerId == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a mission instance and player.");
        }
        if (definitionId == null || definitionId.trim().isEmpty()) {
            throw new IllegalArgumentException("Fishing bait rewards require a mission definition.");
        }
        if (rank == null || outcome == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a rank and outcome.");
        }
        if (priorSameDefinitionCompletions < 0) {
            throw new IllegalArgumentException("Prior mission completions cannot be negative.");
        }
        if (random == null) {
            throw new IllegalArgumentException("Fishing bait rewards require a random source.");
        }
        // Arguments are checked first, so bad input throws even for an unqualified or failed
        // mission; only a qualified SUCCESS goes on.
        if (!qualified || outcome != VillageMissionTypes.Outcome.SUCCESS) {
            return false;
        }

        String receipt = receipt(missionInstanceId, playerId);
        // A receipt that is already recorded or still queued means this mission instance was
        // handled for this player, so nothing is queued twice.
        if (data.hasReceipt(receipt) || data.hasPendingFishingBaitReward(receipt)) {
            return false;
        }

        // A player with no onboarding claim recorded gets the fixed onboarding reward instead of a
        // roll. The flag is stored with the entry so validation knows which count rules apply.
        boolean onboarding = !data.hasFishingBaitOnboardingClaim(playerId);
        FishingMissionRewardPolicy.Reward reward = onboarding
                ? FishingMissionRewardPolicy.onboardingReward()
                : FishingMissionRewardPolicy.roll(rank, priorSameDefinitionCompletions, random);
        return data.enqueueFishingBaitReward(receipt, missionInstanceId, playerId, definitionId,
                rank, priorSameDefinitionCompletions, onboarding, reward.counts(), createdAt);
    }

    public static void onPlayerLogin(ServerPlayerEntity player, VillageMissionSavedData data) {
        requirePlayer(player);
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait login recovery requires mission data.");
        }
        UUID playerId = player.func_110124_au();
        // Identity comparison: a repeated call with the same player object keeps its session,
        // while a new object for the same id gets a fresh one. Markers written under the old
        // connection then count as foreign.
        if (CONNECTION_PLAYERS.get(playerId) != player) {
            CONNECTION_PLAYERS.put(playerId, player);
            CONNECTION_SESSIONS.put(playerId, UUID.randomUUID());
        }
        reconcilePending(player, data);
    }

    public static void reconcilePending(ServerPlayerEntity player, VillageMissionSavedData data) {
        requirePlayer(player);
        if (data == null) {
            throw new IllegalArgumentException("Fishing bait delivery requires mission data.");
        }
        // Taken once before the loop so every entry in this pass is compared against one session.
        // It is created here if no login call set one up.
        UUID session = connectionSession(player);
        for (CompoundNBT pending : data.pendingFishingBaitRewards(player.func_110124_au())) {
            // Malformed entries, and entries belonging to another player, are skipped but left in
            // the queue.
            if (!validPendingEntry(pending, player.func_110124_au())) {
                continue;
            }
            String receipt = pending.func_74779_i("Receipt");
            String markerSession = markerSession(player, receipt);
            // A marker means the items were already granted. Under the current session the entry
            // is left alone; under any other session it is acknowledged and its marker removed, so
            // the bait is not handed out twice.
            if (!markerSession.isEmpty()) {
                if (!session.toString().equals(markerSession)) {
                    data.acknowledgeFishingBaitReward(receipt);
                    removeMarker(player, receipt);
                }
                continue;
            }
            try {
                // All item ids are checked before any grant, so a missing item throws before
                // anything is given. The marker is written only after the grant returns.
                validateRegisteredItems(pending.func_74775_l("Counts"));
                grantResolvedReward(player, pending.func_74775_l("Counts"));
                setMarker(player, receipt, session);
                player.func_146105_b(new StringTextComponent("Mission bait awarded: "
                        + describe(pending.func_74775_l("Counts")) + "."), false);
            } catch (RuntimeException ignored) {
                // The reward stays pending and is tried again on a later reconcile.
            }
        }
    }

    /**
     * Removes the map entries only when they belong to this exact player object, so a late logout
     * for an older object leaves a newer connection's session in place.
     */
    public static void onPlayerLogout(ServerPlayerEntity player) {
        requirePlayer(player);
        UUID playerId = player.func_110124_au();
        if (CONNECTION_PLAYERS.get(playerId) == player) {
            CONNECTION_PLAYERS.remove(playerId);
            CONNECTION_SESSIONS.remove(playerId);
        }
    }

    public static String preview(VillageMissionSavedData data, UUID playerId, VillageMissionTypes.MissionRank rank,
                                 int priorSameDefinitionCompletions) {
        if (data == null || playerId == null) {
            throw new IllegalArgumentException("Fishing bait preview requires mission data and a player.");
        }
        // Players who already have the onboarding claim see only the policy preview. Others also
        // see the 12 Basic Bait first-success text, which matches the exact counts
        // validPendingEntry demands of onboarding entries.
        return data.hasFishingBaitOnboardingClaim(playerId)
                ? FishingMissionRewardPolicy.preview(rank, priorSameDefinitionCompletions)
                : "12 Basic Bait first-success cache; later "
                    + FishingMissionRewardPolicy.preview(rank, priorSameDefinitionCompletions);
    }

    /**
     * Throws on the first bait kind with a positive count whose iceeramen item cannot be found in
     * the registry; kinds with zero or negative counts are not looked up.
     */
    private static void validateRegisteredItems(CompoundNBT counts) {
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int count = counts.func_74762_e(kind.itemPath());
            if (count <= 0) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", kind.itemPath()));
            if (item == null || item == Items.field_190931_a) {
                throw new IllegalStateException("Missing fishing bait reward item iceeramen:"
                        + kind.itemPath() + ".");
            }
        }
    }

    private static void grantResolvedReward(ServerPlayerEntity player, CompoundNBT counts) {
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int count = counts.func_74762_e(kind.itemPath());
            if (count > 0) {
                RewardGrantService.grantItem(player, kind.itemPath(), count);
            }
        }
    }

    /**
     * Each positive count is written as the count followed by the kind's display name, in BaitKind
     * order and joined by commas; zero counts are left out.
     */
    private static String describe(CompoundNBT counts) {
        StringBuilder text = new StringBuilder();
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            int count = counts.func_74762_e(kind.itemPath());
            if (count > 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(count).append(' ').append(kind.displayName());
            }
        }
        return text.toString();
    }

    private static boolean validPendingEntry(CompoundNBT pending, UUID playerId) {
        // Every required key must exist with the expected tag type, and the stored player id must
        // match the player being served.
        if (pending == null || !pending.func_186855_b("Instance") || !pending.func_186855_b("Player")
                || !playerId.equals(pending.func_186857_a("Player"))
                || !pending.func_150297_b("Receipt", 8) || !pending.func_150297_b("Definition", 8)
                || !pending.func_150297_b("Rank", 8) || !pending.func_150297_b("Outcome", 8)
                || !pending.func_150297_b("PriorRepeats", 99) || !pending.func_150297_b("Onboarding", 99)
                || !pending.func_150297_b("Counts", 10)) {
            return false;
        }
        String expected = receipt(pending.func_186857_a("Instance"), playerId);
        String savedReceipt = pending.func_74779_i("Receipt");
        // The receipt must equal the one rebuilt from the stored instance and this player. The
        // definition must be non-blank and at most 128 characters, the outcome must be SUCCESS,
        // and prior repeats must not be negative.
        if (!expected.equals(savedReceipt) || savedReceipt.length() > 192
                || pending.func_74779_i("Definition").trim().isEmpty()
                || pending.func_74779_i("Definition").length() > 128
                || !VillageMissionTypes.Outcome.SUCCESS.name().equals(pending.func_74779_i("Outcome"))
                || pending.func_74762_e("PriorRepeats") < 0) {
            return false;
        }
        VillageMissionTypes.MissionRank rank;
        try {
            rank = VillageMissionTypes.MissionRank.valueOf(pending.func_74779_i("Rank"));
        } catch (RuntimeException ignored) {
            return false;
        }
        int total = 0;
        CompoundNBT counts = pending.func_74775_l("Counts");
        // Any key that is not a known bait item path, or that holds a negative count, rejects the
        // whole entry.
        for (String key : counts.func_150296_c()) {
            FishingMissionRewardPolicy.BaitKind kind = FishingMissionRewardPolicy.BaitKind.fromItemPath(key);
            if (kind == null || counts.func_74762_e(key) < 0) {
                return false;
            }
        }
        for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
            total += counts.func_74762_e(kind.itemPath());
        }
        // Onboarding entries must hold exactly 12 Basic and nothing else. A Basic count of 12
        // alone passes; 10 Basic plus 2 of another kind also sums to 12 but fails because Basic is
        // not 12.
        if (pending.func_74767_n("Onboarding")) {
            if (total != 12 || counts.func_74762_e(FishingMissionRewardPolicy.BaitKind.BASIC.itemPath()) != 12) {
                return false;
            }
            for (FishingMissionRewardPolicy.BaitKind kind : FishingMissionRewardPolicy.BaitKind.values()) {
                if (kind != FishingMissionRewardPolicy.BaitKind.BASIC && counts.func_74762_e(kind.itemPath()) != 0) {
                    return false;
                }
            }
            return true;
        }
        // Rolled entries pass when the total lies within the policy's inclusive minimum and
        // maximum for the stored rank and prior repeats.
        return total >= FishingMissionRewardPolicy.minimumUnits(rank,
                        pending.func_74762_e("PriorRepeats"))
                && total <= FishingMissionRewardPolicy.maximumUnits(rank,
                        pending.func_74762_e("PriorRepeats"));
    }

    /**
     * Returns the stored session, or creates and stores a new one when none exists or the map
     * holds a different player object. This lets reconcilePending work even without a prior login
     * call.
     */
    private static UUID connectionSession(ServerPlayerEntity player) {
        UUID playerId = player.func_110124_au();
        UUID session = CONNECTION_SESSIONS.get(playerId);
        if (session == null || CONNECTION_PLAYERS.get(playerId) != player) {
            session = UUID.randomUUID();
            CONNECTION_PLAYERS.put(playerId, player);
            CONNECTION_SESSIONS.put(playerId, session);
        }
        return session;
    }

    private static String markerSession(ServerPlayerEntity player, String receipt) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Returns empty when the marker compound is absent, and callers treat an empty result as
        // no marker.
        return data.func_150297_b(DELIVERY_MARKERS, 10)
                ? data.func_74775_l(DELIVERY_MARKERS).func_74779_i(receipt)
                : "";
    }

    private static void setMarker(ServerPlayerEntity player, String receipt, UUID session) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // Reuses the existing marker compound or starts a new one, adds this receipt's session,
        // and writes the compound back under the same key.
        CompoundNBT markers = data.func_150297_b(DELIVERY_MARKERS, 10)
                ? data.func_74775_l(DELIVERY_MARKERS) : new CompoundNBT();
        markers.func_74778_a(receipt, session.toString());
        data.func_218657_a(DELIVERY_MARKERS, markers);
    }

    private static void removeMarker(ServerPlayerEntity player, String receipt) {
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        if (!data.func_150297_b(DELIVERY_MARKERS, 10)) {
            return;
        }
        CompoundNBT markers = data.func_74775_l(DELIVERY_MARKERS);
        markers.func_82580_o(receipt);
        data.func_218657_a(DELIVERY_MARKERS, markers);
    }

    private static void requirePlayer(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Fishing bait delivery requires a server player.");
        }
    }
}
