/*
 * Works out which Kage clan a player may use, from an admin override or a LuckPerms snapshot, and
 * keeps that result in the player's build NBT. The getters only read the stored strings, so they
 * reflect the last reconcile. Grant, revoke and refresh all end in reconcile. It picks the new
 * effective clan, strips tree nodes, unlocks and combat-slot assignments from every other clan
 * that has any, and re-syncs the access unlocks. It then pushes attribute, slot and menu refreshes
 * when something changed.
 */
package net.mcreator.iceeramen.systems.kage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Access boundary for the five exclusive Kage branches. Stored progression is
 * cleaned when direct access is lost.
 */
public final class KageClanAccessService {
    /**
     * Clan id set by an admin. When it parses to a clan it beats LuckPerms both here and in
     * reconcile.
     */
    public static final String DATA_OVERRIDE = "kage_clan_override";
    /**
     * Written only by reconcile through encode, which is given either no clan or one clan. A
     * single id is stored, so getEffectiveClans can parse it with fromId directly.
     */
    public static final String DATA_EFFECTIVE = "kage_clan_effective";
    /**
     * World game time when LuckPerms first reported the user's data as not loaded. It is set once
     * per outage and cleared when a later reconcile sees an override, no provider, or a loaded
     * user.
     */
    public static final String DATA_UNAVAILABLE_SINCE = "kage_clan_provider_unavailable_since";
    /**
     * Village last read from LuckPerms; cleared while the provider or the
     * player's data is unavailable.
     */
    public static final String DATA_VILLAGE = "kage_clan_cached_village";

    private KageClanAccessService() {
    }

    /**
     * Makes no provider call. It returns at most one clan, the override before the stored
     * effective clan. The result is empty for a null player or for ids that fromId does not
     * recognise.
     */
    public static Set<KageClanId> getEffectiveClans(ServerPlayerEntity player) {
        if (player == null) {
            return Collections.emptySet();
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        KageClanId override = KageClanId.fromId(data.func_74779_i(DATA_OVERRIDE));
        if (override != null) {
            return Collections.singleton(override);
        }
        KageClanId stored = KageClanId.fromId(data.func_74779_i(DATA_EFFECTIVE));
        return stored == null ? Collections.emptySet() : Collections.singleton(stored);
    }

    public static boolean hasAccess(ServerPlayerEntity player, KageClanId clan) {
        return clan != null && getEffectiveClans(player).contains(clan);
    }

    public static boolean hasAnyAccess(ServerPlayerEntity player) {
        return !getEffectiveClans(player).isEmpty();
    }

    /**
     * True only when unlockId equals one clan's access unlock id, such as
     * "iceeramen:kage_access_hokage".
     */
    public static boolean isAuthorityManagedUnlock(String unlockId) {
        if (unlockId == null || unlockId.isEmpty()) {
            return false;
        }
        for (KageClanId clan : KageClanId.values()) {
            if (clan.getAccessUnlockId().equals(unlockId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares, ignoring case, against the village cached by the last reconcile. The answer is
     * only as fresh as that call.
     */
    public static boolean isVillageMember(ServerPlayerEntity player, String village) {
        if (player == null || village == null) {
            return false;
        }
        return village.equalsIgnoreCase(ShinobiBuildSystem.getData(player).func_74779_i(DATA_VILLAGE));
    }

    /**
     * Administrative overrides take precedence over LuckPerms.
     */
    public static void grantOverride(ServerPlayerEntity player, KageClanId clan) {
        if (player == null || clan == null) {
            throw new IllegalArgumentException("Kage override requires player and clan.");
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        // The override is stored before reconcile so that reconcile selects it and cleans up any
        // other clan's branch.
        data.func_74778_a(DATA_OVERRIDE, clan.getId());
        reconcile(player, true);
    }

    public static void revokeOverride(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Kage override revoke requires player.");
        }
        ShinobiBuildSystem.getData(player).func_82580_o(DATA_OVERRIDE);
        reconcile(player, true);
    }

    /**
     * Clears the override only if it names this clan; an override for another clan is kept.
     * Returns true when the player no longer holds the clan after reconcile. False means a
     * LuckPerms Kage title still grants it.
     */
    public static boolean revokeAdminBypassAndClean(ServerPlayerEntity player, KageClanId clan) {
        if (player == null || clan == null) {
            throw new IllegalArgumentException("Targeted Kage override revoke requires player and clan.");
        }
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        if (KageClanId.fromId(data.func_74779_i(DATA_OVERRIDE)) == clan) {
            data.func_82580_o(DATA_OVERRIDE);
        }
        // Re-run provider classification after clearing the bypass. An
        // authoritative LuckPerms grant may remain valid, but it is never
        // disguised as an administrative override.
        reconcile(player, true);
        return !hasAccess(player, clan);
    }

    /**
     * Does nothing without a world or on the client side. The steps are: invalidate the passive,
     * refresh the cached village, choose the new effective set, revoke the branches of clans
     * outside it, store it, sync unlocks, then notify.
     */
    public static void reconcile(ServerPlayerEntity player, boolean force) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        // Runs before the early return below, so the passive is invalidated on every server-side
        // call, including while the provider data is unavailable.
        WillOfFirePassiveSystem.invalidate(player);
        CompoundNBT data = ShinobiBuildSystem.getData(player);
        Set<KageClanId> before = decode(data.func_74779_i(DATA_EFFECTIVE));

        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        // The village is cached only when LuckPerms is present and the user is loaded; otherwise
        // it is removed, so isVillageMember cannot match stale data.
        if (snapshot.luckPermsDetected && snapshot.userLoaded) {
            data.func_74778_a(DATA_VILLAGE, snapshot.village == null ? "" : snapshot.village);
        } else {
            data.func_82580_o(DATA_VILLAGE);
        }

        KageClanId override = KageClanId.fromId(data.func_74779_i(DATA_OVERRIDE));
        KageClanId authoritative = null;
        Set<KageClanId> after;
        // Four cases. An override yields that clan alone. No LuckPerms yields none. An unloaded
        // user keeps the old state. A loaded user yields the clan named by the Kage title.
        if (override != null) {
            after = EnumSet.of(override);
            data.func_82580_o(DATA_UNAVAILABLE_SINCE);
        } else if (!snapshot.luckPermsDetected) {
            data.func_82580_o(DATA_UNAVAILABLE_SINCE);
            after = EnumSet.noneOf(KageClanId.class);
        } else if (!snapshot.userLoaded) {
            // The time is written only if absent, so it keeps the start of the outage rather than
            // the latest check.
            if (!data.func_74764_b(DATA_UNAVAILABLE_SINCE)) {
                data.func_74772_a(DATA_UNAVAILABLE_SINCE, player.field_70170_p.func_82737_E());
            }
            // Keep the previously effective authority while the snapshot is
            // unknown, without changing any stored progression.
            synchronizeAccessUnlocks(player, before);
            // Returning here skips branch cleanup and leaves DATA_EFFECTIVE untouched.
            return;
        } else {
            data.func_82580_o(DATA_UNAVAILABLE_SINCE);
            // A title such as "Raikage" maps to RAIKAGE through fromTitle. An unrecognised title
            // gives null and therefore no clan.
            authoritative = snapshot.isKage() ? KageClanId.fromTitle(snapshot.kageTitle) : null;
            after = authoritative == null ? EnumSet.noneOf(KageClanId.class) : EnumSet.of(authoritative);
        }

        boolean changed = false;
        boolean progressChanged = false;
        // Example: before is {HOKAGE} and after is {RAIKAGE}. HOKAGE is revoked, RAIKAGE is
        // skipped, and the other three are revoked only if they still hold leftover progression.
        for (KageClanId clan : KageClanId.values()) {
            if (after.contains(clan)) {
                continue;
            }
            // The persisted check catches branch data that DATA_EFFECTIVE does not list, so it is
            // removed as well.
            if (before.contains(clan) || hasPersistedBranchProgression(player, clan)) {
                revokeBranch(player, clan);
                progressChanged = true;
            }
        }
        if (!before.equals(after)) {
            data.func_74778_a(DATA_EFFECTIVE, encode(after));
            changed = true;
        }

        // Tree and build state must be repaired before client snapshots or
        // Kage signature registration expose any dependent capabilities.
        synchronizeAccessUnlocks(player, after);
        // Both branches do the same refresh work and differ only in the reason passed to the
        // snapshot scheduler. A change of the effective set takes priority.
        if (changed) {
            KageClanRuntimeSystem.reconcileAttributes(player);
            IceeMenuNetwork.sendCombatSlotsState(player);
            IceeMenuSnapshotScheduler.request(player, false, "kage access reconciliation");
        } else if (progressChanged) {
            KageClanRuntimeSystem.reconcileAttributes(player);
            IceeMenuNetwork.sendCombatSlotsState(player);
            IceeMenuSnapshotScheduler.request(player, false, "Kage branch cleanup reconciliation");
        }
    }

    /**
     * Cancels the clan's runtime state first. Then, for each requirement node, it revokes the
     * purchase and empties any combat slot holding that node.
     */
    private static void revokeBranch(ServerPlayerEntity player, KageClanId clan) {
        KageClanRuntimeSystem.cancelClanState(player, clan);
        for (String nodeId : KageClanProgression.requirementsFor(clan)) {
            JutsuTreeSystem.revokePurchasedNode(player, nodeId);
            clearAssignments(player, nodeId);
        }
    }

    /**
     * True as soon as one requirement node is unlocked in the tree, has its unlock id granted, or
     * sits in any of the 3 hotbars by 8 slots (24 slots).
     */
    private static boolean hasPersistedBranchProgression(ServerPlayerEntity player, KageClanId clan) {
        for (String nodeId : KageClanProgression.requirementsFor(clan)) {
            if (JutsuTreeSystem.isRequirementNodeUnlocked(player, nodeId)
                    || ShinobiUnlockService.hasUnlock(player, KageClanProgression.unlockId(nodeId))) {
                return true;
            }
            for (int hotbar = 1; hotbar <= 3; hotbar++) {
                for (int slot = 1; slot <= 8; slot++) {
                    if (nodeId.equals(ShinobiBuildSystem.getCombatSlot(player, hotbar, slot))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the same 3 by 8 slot grid and clears, through the combat service, every slot that
     * holds nodeId.
     */
    private static void clearAssignments(ServerPlayerEntity player, String nodeId) {
        for (int hotbar = 1; hotbar <= 3; hotbar++) {
            for (int slot = 1; slot <= 8; slot++) {
                if (nodeId.equals(ShinobiBuildSystem.getCombatSlot(player, hotbar, slot))) {
                    JutsuCombatService.clearSlotForProgressionReset(player, hotbar, slot);
                }
            }
        }
    }

    /**
     * For each of the clans, it grants the access unlock if the clan is in effective and revokes
     * it otherwise.
     */
    private static void synchronizeAccessUnlocks(ServerPlayerEntity player, Set<KageClanId> effective) {
        for (KageClanId clan : KageClanId.values()) {
            if (effective.contains(clan)) {
                ShinobiUnlockService.grantUnlock(player, clan.getAccessUnlockId());
            } else {
                ShinobiUnlockService.revokeUnlock(player, clan.getAccessUnlockId());
            }
        }
    }

    /**
     * Splits on commas and silently drops parts that fromId does not recognise. Null or empty
     * input gives an empty set.
     */
    private static Set<KageClanId> decode(String value) {
        EnumSet<KageClanId> result = EnumSet.noneOf(KageClanId.class);
        if (value == null || value.isEmpty()) {
            return result;
        }
        for (String part : value.split(",")) {
            KageClanId clan = KageClanId.fromId(part);
            if (clan != null) {
                result.add(clan);
            }
        }
        return result;
    }

    /**
     * Joins lowercased ids with commas in the set's iteration order. For example, {RAIKAGE}
     * becomes "raikage".
     */
    private static String encode(Set<KageClanId> clans) {
        StringBuilder builder = new StringBuilder();
        for (KageClanId clan : clans) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(clan.getId().toLowerCase(java.util.Locale.ROOT));
        }
        return builder.toString();
    }

}
