/*
 * Runs the village leadership panel on a dedicated server: opening it, applying vote, advisor and
 * ANBU actions, and removing members whose vote points reach 3. Every decision first re-reads
 * roles through LuckPermsVillageIntegration asynchronously, then finishes on the server thread via
 * server.execute and checks isCurrent so results from a stopped server are dropped. Static sets
 * serialize the work: BUSY_VILLAGES allows one action per village, BUSY_PLAYERS marks members with
 * a LuckPerms group change in flight, and READS allows one read per requester.
 * VillageLeadershipSavedData holds the rosters, ballots and pending selections; reconcile keeps
 * them in line with the read snapshots. A 40-tick scan resumes interrupted removals and refreshes
 * open panels.
 */
package net.mcreator.iceeramen.systems.governance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.LuckPermsVillageIntegration;
import net.mcreator.iceeramen.systems.integration.VillageIndicatorSyncSystem;
import net.mcreator.iceeramen.systems.integration.VillageSelectionNetwork;
import net.mcreator.iceeramen.systems.party.VillagePvpProtectionService;
import net.mcreator.iceeramen.systems.tailedbeasthunt.TailedBeastHuntService;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStartedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Registered on the event bus for server start and stop, logout and server ticks. All state is
 * static and touched only from the server thread, because every async result is handed back
 * through server.execute before it is used.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class VillageLeadershipService {
    /**
     * CLOSE is handled before the request rate limit, and GO_ROGUE after the rate limit but before
     * any leadership check. VOTE and WITHDRAW are open to any leader; every other action requires
     * a Kage.
     */
    public enum Action {
        VOTE,
        WITHDRAW,
        APPOINT_ADVISOR,
        REVOKE_ADVISOR,
        ADD_ANBU,
        REMOVE_ANBU,
        CAPTAIN,
        CLOSE,
        GO_ROGUE
    }

    /**
     * Players whose panel is open; finish and the tick scan push fresh state to each of them, and
     * send drops anyone who is no longer authorized.
     */
    private static final Set<UUID> SESSIONS = new HashSet<UUID>();
    /**
     * Requesters with a role read in flight; a second read for the same id is dropped rather than
     * queued. The tick scan also reserves one fixed id here so its reads never overlap.
     */
    private static final Set<UUID> READS = new HashSet<UUID>();
    /**
     * Village names with an action being saved; every path that adds a name must end in finish,
     * which is the only place the name is released.
     */
    private static final Set<String> BUSY_VILLAGES = new HashSet<String>();
    /**
     * Players with a LuckPerms group change in flight; reconcileRecords skips them so a
     * half-applied change is not written back.
     */
    private static final Set<UUID> BUSY_PLAYERS = new HashSet<UUID>();
    /**
     * Players whose removal failed in this login; they are skipped by recovery and the tick scan
     * until logout clears the mark.
     */
    private static final Set<UUID> FAILED_REMOVALS = new HashSet<UUID>();
    /**
     * Tick of each player's last counted action, used for the 5-tick spacing in action.
     */
    private static final java.util.Map<UUID, Integer> LAST_REQUEST = new HashMap<UUID, Integer>();
    /**
     * Tick of each player's last counted panel open, used for the 20-tick spacing in open.
     */
    private static final java.util.Map<UUID, Integer> LAST_OPEN = new HashMap<UUID, Integer>();
    /**
     * Starts 1200 ticks back, so at ticks 0 the gap is already 1200 and the first Kage open may
     * import advisors; stopped restores this value.
     */
    private static int advisorScanTick = -1200;
    private static LuckPermsVillageIntegration.UserEventSubscriptions subscriptions;
    /**
     * Counted once per server tick at the END phase; stopped resets it to 0.
     */
    private static int ticks;

    private VillageLeadershipService() {
    }

    /**
     * A snapshot is usable only when it exists, the user data is loaded, LuckPerms was detected
     * and no error was recorded; a null snapshot returns false, so callers can pass map lookups
     * directly.
     */
    public static boolean ready(LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot) {
        return snapshot != null && snapshot.userLoaded && snapshot.luckPermsDetected && snapshot.error == null;
    }

    /**
     * Leadership means a usable snapshot, membership in a village, and the Kage or advisor role.
     */
    public static boolean leadership(LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot) {
        return ready(snapshot) && snapshot.isInVillage() && (snapshot.isKage() || snapshot.isAdvisor());
    }

    /**
     * A vote target must be online, usable, in the same village, neither Kage nor advisor, and not
     * the voter. The last check blocks self-votes even for leaders who passed every other test.
     */
    static boolean canVoteTarget(String village, LuckPermsVillageIntegration.PlayerVillageSnapshot target, boolean online, UUID actor, UUID targetId) {
        return online && ready(target) && village.equals(target.village) && !target.isKage() && !target.isAdvisor() && !actor.equals(targetId);
    }

    /**
     * Leaders always get the panel; other players get it when TailedBeastHuntService.canOpen
     * allows, which lets them see the hunt data but not the member list.
     */
    private static boolean panelAccess(ServerPlayerEntity player, LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot) {
        return leadership(snapshot) || TailedBeastHuntService.canOpen(player);
    }

    /**
     * A stored selection record for the player means a village change is under way. Outside the
     * dedicated server runtime this is always false, so the panel and recovery never treat anyone
     * as pending there.
     */
    public static boolean pending(ServerPlayerEntity player) {
        return player != null && FastTravelSystem.isDedicatedServerRuntime(player)
                && VillageLeadershipSavedData.get(player.func_184102_h()).selections.containsKey(player.func_110124_au());
    }

    public static boolean busy(UUID id) {
        return BUSY_PLAYERS.contains(id);
    }

    /**
     * Returns false when the id is already held, so a caller can test and take the lock in one
     * step.
     */
    public static boolean lock(UUID id) {
        return BUSY_PLAYERS.add(id);
    }

    public static void unlock(UUID id) {
        BUSY_PLAYERS.remove(id);
    }

    /**
     * Runs after any role change: clears the cached PvP protection, resyncs the village indicator,
     * then updates mission membership.
     */
    public static void refreshVillageState(ServerPlayerEntity player) {
        VillagePvpProtectionService.invalidate(player.func_110124_au());
        VillageIndicatorSyncSystem.refreshAfterAssignment(player);
        VillageMissionEngine.refreshMembership(player);
    }

    /**
     * Opens or refreshes the panel after access checks, then re-checks access once the async role
     * read returns. The read is keyed on the player, so a second open while one is in flight is
     * dropped by readAuthority.
     */
    public static void open(ServerPlayerEntity player, boolean openScreen) {
        if (player == null || !FastTravelSystem.isDedicatedServerRuntime(player)) {
            return;
        }
        // Lazily subscribes to LuckPerms user events in case the server-start event ran before
        // this class could subscribe.
        if (subscriptions == null) {
            subscribe();
        }
        // Missing entries default to ticks - 20, so the first open passes with a gap of exactly
        // 20. For example, an open at tick 100 blocks another at 115 and allows one at 120.
        if (ticks - LAST_OPEN.getOrDefault(player.func_110124_au(), ticks - 20) < 20) {
            return;
        }
        LAST_OPEN.put(player.func_110124_au(), ticks);
        // A player in the middle of a village change gets the selection screen instead of the
        // panel.
        if (pending(player)) {
            VillageSelectionNetwork.sendOpen(player);
            return;
        }
        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        if (!panelAccess(player, snapshot)) {
            deny(player, "Only your village's leadership and ANBU can open this panel.");
            return;
        }
        SESSIONS.add(player.func_110124_au());
        // Only Kages trigger the wider advisor import, and at most once per 600 ticks; the stamp
        // is set in the callback, so a failed read leaves the next open free to retry.
        boolean importAdvisors = snapshot.isKage() && ticks - advisorScanTick >= 600;
        readAuthority(player.func_184102_h(), tracked(player.func_184102_h()), importAdvisors, player.func_110124_au(), snapshots -> {
            if (importAdvisors) {
                advisorScanTick = ticks;
            }
            // Access is checked again on fresh data because roles may have changed while the read
            // was in flight; sending with allow false pushes an unauthorized state so the client
            // closes the panel.
            LuckPermsVillageIntegration.PlayerVillageSnapshot current = LuckPermsVillageIntegration.inspect(player);
            if (!panelAccess(player, current)) {
                send(player, false, "Panel access was revoked.", false);
                return;
            }
            reconcile(player.func_184102_h(), snapshots);
            send(player, openScreen, "", true);
        });
    }

    /**
     * Applies one panel action. It runs cheap local checks, takes the village lock, reads fresh
     * roles for every tracked id plus the actor and target, and then validates everything again in
     * the callback. Every outcome after the lock is taken goes through finish, so the village is
     * always released, either immediately or when the nested async role change completes.
     */
    public static void action(ServerPlayerEntity actor, Action action, UUID targetId) {
        if (actor == null || !FastTravelSystem.isDedicatedServerRuntime(actor)) {
            return;
        }
        if (action == Action.CLOSE) {
            SESSIONS.remove(actor.func_110124_au());
            return;
        }
        // Same spacing scheme as open, with a 5-tick gap: a request at tick 10 blocks requests
        // until tick 15.
        if (ticks - LAST_REQUEST.getOrDefault(actor.func_110124_au(), ticks - 5) < 5) {
            return;
        }
        LAST_REQUEST.put(actor.func_110124_au(), ticks);
        if (action == Action.GO_ROGUE) {
            VillageRogueService.goRogue(actor);
            return;
        }
        LuckPermsVillageIntegration.PlayerVillageSnapshot source = LuckPermsVillageIntegration.inspect(actor);
        // A leader who is pending or has a change in flight is refused so two role updates cannot
        // overlap for one person.
        if (!leadership(source) || pending(actor) || busy(actor.func_110124_au())) {
            deny(actor, "Leadership access is unavailable while a role change is being saved.");
            return;
        }
        boolean voting = action == Action.VOTE || action == Action.WITHDRAW;
        if (!voting && !source.isKage()) {
            deny(actor, "Only Kages can manage advisors and ANBU.");
            return;
        }
        MinecraftServer server = actor.func_184102_h();
        ServerPlayerEntity target = server.func_184103_al().func_177451_a(targetId);
        if (target == null) {
            deny(actor, "That player must be online.");
            return;
        }
        final String village = source.village;
        // Set.add returns false when the village is already held, which serializes all actions for
        // one village.
        if (!BUSY_VILLAGES.add(village)) {
            deny(actor, "Another village action is being saved. Try again shortly.");
            return;
        }
        // tracked returns a new set, so adding the actor and target here does not alter shared
        // state.
        Set<UUID> ids = tracked(server);
        ids.add(targetId);
        ids.add(actor.func_110124_au());
        // Advisor changes ask for the wider read so advisors not yet tracked are imported before
        // the three-advisor limit is checked. requester is null, so this read is never dropped as
        // a duplicate; failure reaches finish through the error callback.
        readAuthority(server, ids, action == Action.APPOINT_ADVISOR || action == Action.REVOKE_ADVISOR, null, snapshots -> {
            try {
                reconcile(server, snapshots);
                // Actor and target are resolved again because either may have logged out or
                // changed role during the read.
                ServerPlayerEntity owner = server.func_184103_al().func_177451_a(actor.func_110124_au());
                ServerPlayerEntity currentTarget = server.func_184103_al().func_177451_a(targetId);
                LuckPermsVillageIntegration.PlayerVillageSnapshot actorSnapshot = owner == null ? null : LuckPermsVillageIntegration.inspect(owner);
                LuckPermsVillageIntegration.PlayerVillageSnapshot targetSnapshot = currentTarget == null ? null : LuckPermsVillageIntegration.inspect(currentTarget);
                if (!leadership(actorSnapshot) || !village.equals(actorSnapshot.village)
                        || (!voting && !actorSnapshot.isKage()) || pending(owner)) {
                    finish(server, village, actor.func_110124_au(), "Your leadership role changed.");
                    return;
                }
                if (!ready(targetSnapshot) || !village.equals(targetSnapshot.village)
                        || pending(currentTarget) || busy(targetId)) {
                    finish(server, village, actor.func_110124_au(), "Choose an available online member of your own village.");
                    return;
                }
                VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
                VillageLeadershipSavedData.Village villageData = data.village(village);
                if (voting) {
                    // Passing currentTarget != null as online keeps the vote rule the same as the
                    // one the tick scan uses.
                    if (!canVoteTarget(village, targetSnapshot, currentTarget != null, actor.func_110124_au(), targetId)) {
                        finish(server, village, actor.func_110124_au(), "Kages and advisors are protected from removal.");
                        return;
                    }
                    // A new vote clears any earlier failed-removal mark, so a fresh threshold can
                    // retry the removal in this login.
                    FAILED_REMOVALS.remove(targetId);
                    villageData.vote(targetId, actor.func_110124_au(), action == Action.VOTE);
                    data.persist(server);
                    DISPLAY_POINTS.put(village + ":" + targetId, points(villageData, targetId, snapshots, village));
                    // Three points removes the target now; remove then owns releasing the village
                    // through finish. Below three, finish releases it with the vote message.
                    if (points(villageData, targetId, snapshots, village) >= 3) {
                        remove(server, village, currentTarget, actor.func_110124_au());
                    } else {
                        finish(server, village, actor.func_110124_au(), action == Action.VOTE ? "Vote recorded." : "Vote withdrawn.");
                    }
                    return;
                }
                if (action == Action.APPOINT_ADVISOR || action == Action.REVOKE_ADVISOR) {
                    boolean appoint = action == Action.APPOINT_ADVISOR;
                    // Refused when the target is a Kage, already holds the requested state, or the
                    // village already lists three advisors.
                    if (targetSnapshot.isKage() || (appoint && targetSnapshot.isAdvisor()) || (!appoint && !targetSnapshot.isAdvisor())
                            || (appoint && villageData.advisors.size() >= 3)) {
                        finish(server, village, actor.func_110124_au(), appoint
                                ? "Choose a non-Kage member; only three advisors are allowed."
                                : "Choose an advisor to revoke.");
                        return;
                    }
                    // The target is locked so reconcile and other actions leave them alone until
                    // the async group change completes; the callback unlocks before doing anything
                    // that could throw.
                    lock(targetId);
                    LuckPermsVillageIntegration.changeVillageGroupAsync(currentTarget, village, true, appoint)
                            .whenComplete((result, failure) -> server.execute(() -> {
                                if (!isCurrent(server)) {
                                    return;
                                }
                                unlock(targetId);
                                try {
                                    // The local roster changes only after LuckPerms reports
                                    // success. An appointed advisor's ballot is dropped, since
                                    // advisors are protected, and a revoked advisor's votes are
                                    // removed from every ballot.
                                    if (failure == null && result.success) {
                                        if (appoint) {
                                            villageData.advisors.put(targetId, currentTarget.func_200200_C_().getString());
                                            villageData.ballots.remove(targetId);
                                        } else {
                                            villageData.advisors.remove(targetId);
                                            villageData.ballots.values().forEach(voters -> voters.remove(targetId));
                                        }
                                        data.persist(server);
                                        refreshVillageState(currentTarget);
                                    }
                                    finish(server, village, actor.func_110124_au(), failure == null
                                            ? result.message : "LuckPerms role update failed.");
                                } catch (RuntimeException saveError) {
                                    finish(server, village, actor.func_110124_au(),
                                            "The LuckPerms role was saved, but the local roster save could not be verified. Contact staff.");
                                }
                            }));
                    return;
                }
                if (action == Action.REMOVE_ANBU) {
                    // When addAnbu returns false the action is refused with the eight-member
                    // message; CAPTAIN goes through the same addAnbu call with the captain flag
                    // set.
                    villageData.removeAnbu(targetId);
                } else if (!villageData.addAnbu(targetId, currentTarget.func_200200_C_().getString(), action == Action.CAPTAIN)) {
                    finish(server, village, actor.func_110124_au(), "ANBU already has eight members, including the captain.");
                    return;
                }
                data.persist(server);
                finish(server, village, actor.func_110124_au(), "ANBU roster updated.");
            } catch (RuntimeException e) {
                finish(server, village, actor.func_110124_au(), "Could not save this action: " + e.getMessage());
            }
        }, error -> finish(server, village, actor.func_110124_au(), error));
    }

    /**
     * Removes a member in two stages: first a stored selection record, then the LuckPerms group
     * change. The record makes pending true for the target, so if the change fails or the server
     * stops mid-way, recoverInternal can find and finish or cancel it later.
     */
    private static void remove(MinecraftServer server, String village, ServerPlayerEntity target, UUID actor) {
        UUID id = target.func_110124_au();
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
        // If the target already has a change in flight, the caller's village lock is released
        // through finish without touching the record.
        if (!lock(id)) {
            finish(server, village, actor, "Player has a pending role change.");
            return;
        }
        // The previous record is kept so a failed save can put the map back exactly as it was.
        VillageLeadershipSavedData.Selection previous = data.selections.put(id, new VillageLeadershipSavedData.Selection(village));
        try {
            data.persist(server);
        } catch (RuntimeException e) {
            if (previous == null) {
                data.selections.remove(id);
            } else {
                data.selections.put(id, previous);
            }
            unlock(id);
            finish(server, village, actor, e.getMessage());
            return;
        }
        LuckPermsVillageIntegration.changeVillageGroupAsync(target, village, false, false)
                .whenComplete((result, failure) -> server.execute(() -> {
                    if (!isCurrent(server)) {
                        return;
                    }
                    unlock(id);
                    try {
                        // On success the target moves to village selection and everyone with an
                        // open panel is refreshed.
                        if (failure == null && result.success) {
                            completeRemoval(server, id);
                            finish(server, village, actor, target.func_200200_C_().getString() + " was removed from " + village + ".");
                        } else {
                            // Marking the player stops the 40-tick scan and recoverInternal from
                            // retrying during this login. logout() clears the mark, so the next
                            // login retries. A player who already left is not marked.
                            if (server.func_184103_al().func_177451_a(id) == target) {
                                FAILED_REMOVALS.add(id);
                            }
                            // A failure result without a rollback in its message means nothing was
                            // changed in LuckPerms, so the record is cancelled. An exception or a
                            // rollback keeps the record and saves it so recovery can act at the
                            // next login.
                            if (failure == null && !result.message.contains("Rollback")) {
                                cancelRemovalRecord(target);
                            } else {
                                data.persist(server);
                            }
                            finish(server, village, actor, failure == null
                                    ? result.message : "Village removal failed; recovery will retry at login.");
                        }
                    } catch (RuntimeException saveError) {
                        finish(server, village, actor, "Removal save could not be verified; recovery remains pending.");
                    }
                }));
    }

    /**
     * Switches the stored record to SELECT, calls departed on the former village, saves, and then,
     * if the player is online, refreshes their state, sends them to spawn and opens village
     * selection. A missing record makes this a no-op.
     */
    private static void completeRemoval(MinecraftServer server, UUID id) {
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
        VillageLeadershipSavedData.Selection selection = data.selections.get(id);
        if (selection == null) {
            return;
        }
        selection.phase = "SELECT";
        data.village(selection.former).departed(id);
        data.persist(server);
        ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
        if (player != null) {
            refreshVillageState(player);
            VillageSelectionNetwork.moveToServerSpawn(player);
            VillageSelectionNetwork.sendOpen(player);
            player.func_146105_b(new StringTextComponent("You were removed from " + selection.former + ". Choose another village."), false);
        }
    }

    /**
     * Same sequence as completeRemoval for a player who went rogue, except the player is not moved
     * to spawn.
     */
    static void completeRogue(MinecraftServer server, UUID id) {
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
        VillageLeadershipSavedData.Selection selection = data.selections.get(id);
        if (selection == null) {
            return;
        }
        selection.phase = "SELECT";
        data.village(selection.former).departed(id);
        data.persist(server);
        ServerPlayerEntity player = server.func_184103_al().func_177451_a(id);
        if (player != null) {
            refreshVillageState(player);
            VillageSelectionNetwork.sendOpen(player);
            player.func_146105_b(new StringTextComponent("You went rogue from " + selection.former + ". Choose a new village."), false);
        }
    }

    /**
     * Wraps recoverInternal so a save failure is reported to the player instead of escaping into
     * the tick loop.
     */
    public static void recover(ServerPlayerEntity player) {
        try {
            recoverInternal(player);
        } catch (RuntimeException e) {
            player.func_146105_b(new StringTextComponent("Village selection recovery could not be saved. Please contact staff."), false);
        }
    }

    /**
     * Deletes the pending record and saves it; if the save throws, the old record is put back and
     * the error rethrown, so the pending selection screen is cancelled only after the deletion is
     * stored.
     */
    private static void cancelRemovalRecord(ServerPlayerEntity player) {
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(player.func_184102_h());
        VillageLeadershipSavedData.Selection old = data.selections.remove(player.func_110124_au());
        try {
            data.persist(player.func_184102_h());
        } catch (RuntimeException e) {
            if (old != null) {
                data.selections.put(player.func_110124_au(), old);
            }
            throw e;
        }
        VillageSelectionNetwork.cancelPendingOpen(player);
    }

    /**
     * Resumes a stored village change for an online player, based on its phase. Players who are
     * busy or marked in FAILED_REMOVALS are skipped. Because pending is true on entry, the record
     * lookup is non-null.
     */
    private static void recoverInternal(ServerPlayerEntity player) {
        if (!pending(player) || busy(player.func_110124_au()) || FAILED_REMOVALS.contains(player.func_110124_au())) {
            return;
        }
        MinecraftServer server = player.func_184102_h();
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
        VillageLeadershipSavedData.Selection selection = data.selections.get(player.func_110124_au());
        LuckPermsVillageIntegration.PlayerVillageSnapshot current = LuckPermsVillageIntegration.inspect(player);
        if (!ready(current)) {
            return;
        }
        // Rogue departures share the REMOVE phase but are handled by VillageRogueService.
        if ("REMOVE".equals(selection.phase) && "ROGUE".equals(selection.reason)) {
            VillageRogueService.recover(player, current);
            return;
        }
        if ("REMOVE".equals(selection.phase)) {
            // Not being in any village means the LuckPerms removal already took effect, so only
            // local cleanup remains.
            if (!current.isInVillage()) {
                completeRemoval(server, player.func_110124_au());
            } else if (!selection.former.equals(current.village) || current.isKage() || current.isAdvisor()) {
                cancelRemovalRecord(player);
            } else if (BUSY_VILLAGES.add(selection.former)) {
                readAuthority(server, tracked(server), false, null, snapshots -> {
                    reconcile(server, snapshots);
                    LuckPermsVillageIntegration.PlayerVillageSnapshot now = LuckPermsVillageIntegration.inspect(player);
                    // The removal goes ahead only if the player is still the same online instance,
                    // in the same village, unprotected, and has at least 3 points from current
                    // leaders.
                    if (!ready(now) || !selection.former.equals(now.village) || now.isKage() || now.isAdvisor()
                            || server.func_184103_al().func_177451_a(player.func_110124_au()) != player
                            || points(data.village(selection.former), player.func_110124_au(), snapshots, selection.former) < 3) {
                        cancelRemovalRecord(player);
                        finish(server, selection.former, player.func_110124_au(),
                                "The pending removal no longer meets the voting requirements.");
                    } else {
                        // The player is passed as the actor so the outcome message reaches them.
                        remove(server, selection.former, player, player.func_110124_au());
                    }
                }, error -> {
                    finish(server, selection.former, player.func_110124_au(), error);
                });
            }
        } else if ("ASSIGN".equals(selection.phase)) {
            // ASSIGN completes when LuckPerms already shows the chosen destination; otherwise the
            // record falls back to SELECT with an empty destination and the selection screen
            // reopens.
            if (selection.destination.equals(current.village)) {
                VillageSelectionNetwork.completeChoice(player, selection.destination, true);
            } else {
                selection.phase = "SELECT";
                selection.destination = "";
                data.persist(server);
                VillageSelectionNetwork.sendOpen(player);
            }
        } else {
            VillageSelectionNetwork.sendOpen(player);
        }
    }

    /**
     * Collects every id whose role can affect the panel: online players, plus each village's
     * advisors, ANBU, ballot targets and ballot voters. A LinkedHashSet drops duplicates and keeps
     * the order in which ids were added.
     */
    private static Set<UUID> tracked(MinecraftServer server) {
        Set<UUID> ids = new LinkedHashSet<UUID>();
        for (ServerPlayerEntity p : server.func_184103_al().func_181057_v()) {
            ids.add(p.func_110124_au());
        }
        VillageLeadershipSavedData.get(server).villages.values().forEach(villageData -> {
            ids.addAll(villageData.advisors.keySet());
            ids.addAll(villageData.anbu.keySet());
            ids.addAll(villageData.ballots.keySet());
            villageData.ballots.values().forEach(ids::addAll);
        });
        return ids;
    }

    /**
     * Convenience form whose failure handler only denies the requester, and only if they are still
     * online; with a null requester errors are silent.
     */
    private static void readAuthority(MinecraftServer server, Set<UUID> ids, boolean all, UUID requester, ReadSuccess success) {
        readAuthority(server, ids, all, requester, success, error -> {
            ServerPlayerEntity p = requester == null ? null : server.func_184103_al().func_177451_a(requester);
            if (p != null) {
                deny(p, error);
            }
        });
    }

    /**
     * Reads roles for ids asynchronously and delivers them on the server thread. A requester
     * already in READS makes the call return at once, and neither callback runs. Online players'
     * entries are replaced with fresh local inspections before success runs, and an exception
     * thrown by success is turned into a failure message.
     */
    private static void readAuthority(MinecraftServer server, Set<UUID> ids, boolean all, UUID requester, ReadSuccess success, ReadFailure failure) {
        if (requester != null && !READS.add(requester)) {
            return;
        }
        LuckPermsVillageIntegration.inspectUsersAsync(ids, all).whenComplete((snapshots, error) -> server.execute(() -> {
            // A result for a previous server instance is dropped; stopped has already cleared
            // READS.
            if (!isCurrent(server)) {
                return;
            }
            if (requester != null) {
                READS.remove(requester);
            }
            if (error != null) {
                failure.accept("LuckPerms membership could not be verified. Please try again.");
                return;
            }
            for (ServerPlayerEntity p : server.func_184103_al().func_181057_v()) {
                snapshots.put(p.func_110124_au(), LuckPermsVillageIntegration.inspect(p));
            }
            try {
                success.accept(snapshots);
            } catch (RuntimeException e) {
                failure.accept("Leadership state could not be saved: " + e.getMessage());
            }
        }));
    }

    /**
     * Sums the weight from VillageLeadershipSavedData.weight for each voter on the target's ballot
     * who is a leader of the same village in the given snapshots. Voters missing from the map or
     * no longer leaders add nothing, so points can fall without any vote being withdrawn. Removal
     * happens at 3 or more.
     */
    static int points(VillageLeadershipSavedData.Village villageData, UUID target,
                      java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> snapshots, String village) {
        int points = 0;
        for (UUID id : villageData.ballots.getOrDefault(target, Collections.<UUID>emptySet())) {
            LuckPermsVillageIntegration.PlayerVillageSnapshot voter = snapshots.get(id);
            if (leadership(voter) && village.equals(voter.village)) {
                points += VillageLeadershipSavedData.weight(voter.isKage(), voter.isAdvisor());
            }
        }
        return points;
    }

    private interface ReadSuccess {
        void accept(java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> snapshots);
    }
    private interface ReadFailure { void accept(String message); }

    /**
     * Applies reconcileRecords and saves only when the serialized data actually changed, comparing
     * NBT written before and after. Then it rebuilds DISPLAY_POINTS for every ballot from the same
     * snapshots.
     */
    private static void reconcile(MinecraftServer server, java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> snapshots) {
        VillageLeadershipSavedData data = VillageLeadershipSavedData.get(server);
        CompoundNBT previous = data.func_189551_b(new CompoundNBT());
        reconcileRecords(data, snapshots, BUSY_PLAYERS);
        if (!previous.equals(data.func_189551_b(new CompoundNBT()))) {
            data.persist(server);
        }
        DISPLAY_POINTS.clear();
        data.villages.forEach((name, villageData) -> villageData.ballots.keySet().forEach(id
                -> DISPLAY_POINTS.put(name + ":" + id, points(villageData, id, snapshots, name))));
    }

    /**
     * Makes stored rosters agree with role snapshots, skipping unusable or busy ids. For each
     * other village it calls departed. In the member's own village it mirrors the advisor flag,
     * refreshes ANBU names, drops ballots against a Kage or advisor, removes the votes of
     * non-leaders, and prunes ballots left with no voters.
     */
    static void reconcileRecords(VillageLeadershipSavedData data,
                                 java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> snapshots,
                                 Set<UUID> busy) {
        snapshots.forEach((id, snapshot) -> {
            if (!ready(snapshot) || busy.contains(id)) {
                return;
            }
            data.villages.forEach((name, villageData) -> {
                if (!name.equals(snapshot.village)) {
                    villageData.departed(id);
                    return;
                }
                if (snapshot.isAdvisor()) {
                    villageData.advisors.put(id, snapshot.playerName);
                } else {
                    villageData.advisors.remove(id);
                }
                if (villageData.anbu.containsKey(id)) {
                    villageData.anbu.put(id, snapshot.playerName);
                }
                if (snapshot.isKage() || snapshot.isAdvisor()) {
                    villageData.ballots.remove(id);
                }
                if (!leadership(snapshot)) {
                    villageData.ballots.values().forEach(voters -> voters.remove(id));
                }
                villageData.ballots.values().removeIf(Set::isEmpty);
            });
            // Runs after the village loop because data.village may add the member's village when
            // it is not already in the map, which the loop above would not have visited.
            if (snapshot.isAdvisor() && snapshot.isInVillage()) {
                data.village(snapshot.village).advisors.put(id, snapshot.playerName);
            }
        });
        data.changed();
    }

    /**
     * Ends an action: releases the village, then refreshes every open panel. Only the actor's
     * panel gets the message, and an actor without an open panel gets it in chat instead. SESSIONS
     * is copied because send can remove entries while it loops.
     */
    private static void finish(MinecraftServer server, String village, UUID actor, String message) {
        BUSY_VILLAGES.remove(village);
        for (UUID id : new HashSet<UUID>(SESSIONS)) {
            ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
            if (p != null) {
                send(p, false, id.equals(actor) ? message : "", true);
            }
        }
        ServerPlayerEntity p = server.func_184103_al().func_177451_a(actor);
        if (p != null && !SESSIONS.contains(actor)) {
            p.func_146105_b(new StringTextComponent(message), false);
        }
    }

    private static void deny(ServerPlayerEntity player, String message) {
        send(player, false, message, true);
    }

    /**
     * Builds the panel state sent to the client. Authorization is recomputed on every send, and a
     * pending player is never authorized. allow false limits the payload to the authorization
     * flags and notice. Member rows are built only for leaders, and the extra role flags and
     * rosters only for Kages.
     */
    private static void send(ServerPlayerEntity player, boolean open, String notice, boolean allow) {
        LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = LuckPermsVillageIntegration.inspect(player);
        CompoundNBT root = new CompoundNBT();
        boolean authorized = panelAccess(player, snapshot) && !pending(player);
        root.func_74757_a("Authorized", authorized);
        root.func_74757_a("Kage", authorized && snapshot.isKage());
        root.func_74757_a("Leadership", authorized && leadership(snapshot));
        root.func_74778_a("Village", authorized ? snapshot.village : "");
        root.func_74778_a("Notice", notice == null ? "" : notice);
        if (authorized && allow) {
            root.func_218657_a("Hunt", TailedBeastHuntService.snapshot(player));
        }
        if (authorized && allow && leadership(snapshot)) {
            VillageLeadershipSavedData.Village villageData = VillageLeadershipSavedData.get(player.func_184102_h()).village(snapshot.village);
            ListNBT members = new ListNBT();
            // Snapshots of online players only, so the fallback point count ignores voters who are
            // offline.
            java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> online = new HashMap<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot>();
            for (ServerPlayerEntity p : player.func_184102_h().func_184103_al().func_181057_v()) {
                online.put(p.func_110124_au(), LuckPermsVillageIntegration.inspect(p));
            }
            for (ServerPlayerEntity p : player.func_184102_h().func_184103_al().func_181057_v()) {
                LuckPermsVillageIntegration.PlayerVillageSnapshot t = online.get(p.func_110124_au());
                // Lists only ready, same-village, non-pending online members, so anyone mid-change
                // is hidden from voting.
                if (!ready(t) || !snapshot.village.equals(t.village) || pending(p)) {
                    continue;
                }
                CompoundNBT row = row(p.func_110124_au(), p.func_200200_C_().getString(), true);
                row.func_74757_a("Protected", t.isKage() || t.isAdvisor());
                // Uses the cached value from the last full reconcile when present; otherwise it
                // counts with online voters only.
                row.func_74768_a("Points", DISPLAY_POINTS.getOrDefault(snapshot.village + ":" + p.func_110124_au(),
                        points(villageData, p.func_110124_au(), online, snapshot.village)));
                row.func_74757_a("Voted", villageData.ballots.getOrDefault(p.func_110124_au(), Collections.<UUID>emptySet()).contains(player.func_110124_au()));
                if (snapshot.isKage()) {
                    row.func_74757_a("Advisor", t.isAdvisor());
                    row.func_74757_a("Kage", t.isKage());
                    row.func_74757_a("Anbu", villageData.anbu.containsKey(p.func_110124_au()));
                    row.func_74757_a("Captain", p.func_110124_au().equals(villageData.captain));
                }
                members.add(row);
            }
            root.func_218657_a("Members", members);
            if (snapshot.isKage()) {
                root.func_218657_a("Advisors", roster(villageData.advisors, online, null));
                root.func_218657_a("Anbu", roster(villageData.anbu, online, villageData.captain));
            }
        }
        // An unauthorized player is dropped from SESSIONS, so they stop receiving pushes; the
        // screen opens only when both open and authorized are true.
        if (!authorized) {
            SESSIONS.remove(player.func_110124_au());
        }
        VillageLeadershipNetwork.send(player, root, open && authorized);
    }

    /**
     * Cached vote points keyed as village name, a colon, then the target id, for example "A:" plus
     * the id; reconcile and the tick scan rebuild it from full snapshots.
     */
    private static final java.util.Map<String, Integer> DISPLAY_POINTS = new HashMap<String, Integer>();

    private static CompoundNBT row(UUID id, String name, boolean online) {
        CompoundNBT row = new CompoundNBT();
        row.func_186854_a("Id", id);
        row.func_74778_a("Name", name);
        row.func_74757_a("Online", online);
        return row;
    }

    /**
     * One row per stored name, marked online when the id is in the online map and flagged when it
     * equals captain; a null captain matches nobody.
     */
    private static ListNBT roster(java.util.Map<UUID, String> names, java.util.Map<UUID, LuckPermsVillageIntegration.PlayerVillageSnapshot> online, UUID captain) {
        ListNBT list = new ListNBT();
        names.forEach((id, name) -> {
            CompoundNBT n = row(id, name, online.containsKey(id));
            n.func_74757_a("Captain", id.equals(captain));
            list.add(n);
        });
        return list;
    }

    /**
     * Guards async callbacks so work queued for an earlier server instance does nothing.
     */
    private static boolean isCurrent(MinecraftServer server) {
        return ServerLifecycleHooks.getCurrentServer() == server;
    }

    @SubscribeEvent
    public static void started(FMLServerStartedEvent event) {
        subscribe();
    }

    /**
     * Subscribes at most once. Each user event is moved to the server thread and reconciled for
     * that single player if they are online and not busy.
     */
    private static void subscribe() {
        if (subscriptions != null) {
            return;
        }
        subscriptions = LuckPermsVillageIntegration.subscribeToUserEvents(id -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                if (!isCurrent(server) || busy(id)) {
                    return;
                }
                ServerPlayerEntity online = server.func_184103_al().func_177451_a(id);
                if (online != null) {
                    try {
                        // reconcile with a one-player map would recompute every ballot from that
                        // single snapshot, so the previous values are copied, trimmed to keys that
                        // still exist, and restored. For example, a cached 4 stays 4 instead of
                        // dropping to what the lone snapshot supports.
                        Map<String, Integer> shown = new HashMap<String, Integer>(DISPLAY_POINTS);
                        reconcile(server, Collections.singletonMap(id, LuckPermsVillageIntegration.inspect(online)));
                        shown.keySet().retainAll(DISPLAY_POINTS.keySet());
                        DISPLAY_POINTS.putAll(shown);
                    } catch (RuntimeException e) {
                        online.func_146105_b(new StringTextComponent("Leadership membership could not be saved. Contact staff."), false);
                    }
                }
            });
        });
    }

    @SubscribeEvent
    public static void stopped(FMLServerStoppedEvent event) {
        if (subscriptions != null) {
            subscriptions.close();
        }
        subscriptions = null;
        SESSIONS.clear();
        READS.clear();
        BUSY_VILLAGES.clear();
        BUSY_PLAYERS.clear();
        FAILED_REMOVALS.clear();
        LAST_REQUEST.clear();
        LAST_OPEN.clear();
        DISPLAY_POINTS.clear();
        ticks = 0;
        advisorScanTick = -1200;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        SESSIONS.remove(event.getPlayer().func_110124_au());
        LAST_REQUEST.remove(event.getPlayer().func_110124_au());
        LAST_OPEN.remove(event.getPlayer().func_110124_au());
        FAILED_REMOVALS.remove(event.getPlayer().func_110124_au());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ticks++;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The counter advances even when the server is absent or not dedicated, so the 40-tick
        // schedule is not tied to those checks.
        if (server == null || !FastTravelSystem.isDedicatedServerRuntime(server)) {
            return;
        }
        if (ticks % 40 != 0) {
            return;
        }
        for (ServerPlayerEntity player : server.func_184103_al().func_181057_v()) {
            if (pending(player)) {
                recover(player);
            }
        }
        boolean ballots = VillageLeadershipSavedData.get(server).villages.values().stream()
                .anyMatch(villageData -> !villageData.ballots.isEmpty());
        // The fixed id in READS keeps the scan to one read at a time; it is removed on both the
        // success and error paths.
        if ((SESSIONS.isEmpty() && !ballots) || !READS.add(new UUID(0L, 0L))) {
            return;
        }
        readAuthority(server, tracked(server), false, null, snapshots -> {
            READS.remove(new UUID(0L, 0L));
            reconcile(server, snapshots);
            DISPLAY_POINTS.clear();
            VillageLeadershipSavedData.get(server).villages.forEach((name, villageData) -> villageData.ballots.keySet().forEach(ballotTarget
                    -> DISPLAY_POINTS.put(name + ":" + ballotTarget, points(villageData, ballotTarget, snapshots, name))));
            // Open panels are refreshed before removals start, so they show the freshly computed
            // points.
            for (UUID id : new HashSet<UUID>(SESSIONS)) {
                ServerPlayerEntity p = server.func_184103_al().func_177451_a(id);
                if (p != null) {
                    send(p, false, "", true);
                }
            }
            for (java.util.Map.Entry<String, VillageLeadershipSavedData.Village> entry : VillageLeadershipSavedData.get(server).villages.entrySet()) {
                // Ballot keys are copied before the loop because removal work can change the
                // stored data while it runs.
                for (UUID target : new ArrayList<UUID>(entry.getValue().ballots.keySet())) {
                    ServerPlayerEntity p = server.func_184103_al().func_177451_a(target);
                    LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot = snapshots.get(target);
                    // The village lock is the last condition, so it is taken only when every other
                    // check passes and no lock is left held for a skipped target. Because remove
                    // keeps it until finish, each village starts at most one removal per scan.
                    if (p != null && ready(snapshot) && entry.getKey().equals(snapshot.village) && !snapshot.isKage() && !snapshot.isAdvisor()
                            && !pending(p) && !busy(target) && !FAILED_REMOVALS.contains(target)
                            && points(entry.getValue(), target, snapshots, entry.getKey()) >= 3
                            && BUSY_VILLAGES.add(entry.getKey())) {
                        // The target is passed as the actor, so the outcome message goes to the
                        // removed member.
                        remove(server, entry.getKey(), p, target);
                    }
                }
            }
        }, error -> READS.remove(new UUID(0L, 0L)));
    }
}
