/*
 * Runs server-side Forge menu sessions: a player opens a forge, the server checks reach and line
 * of sight, stores one Session per player UUID and sends an NBT snapshot of the player's learned
 * nature and kekkei jutsu upgrades. Client actions return through handleAction, which checks
 * credentials, packet rate, nonce, dimension, access and revision in that order before it runs a
 * refresh or upgrade, bumps the revision and sends a fresh snapshot. Sessions end on CLOSE, on
 * terminate, when cancelRoot sees the structure removed, when tick finds them idle or out of
 * range, or through player cleanup. All static methods share the SESSIONS and LAST_OPEN_TICKS
 * HashMaps, and nothing here synchronizes access to them.
 */
package net.mcreator.iceeramen.systems.jutsuforge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.progression.IceeMenuSnapshotScheduler;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

public final class JutsuForgeService
{
    /**
     * Written as "schema" into every snapshot header, terminal ones included.
     */
    private static final int SNAPSHOT_SCHEMA = 3;
    /**
     * Caps the combined move list. Nature moves fill it first, so with 14 learned nature moves and
     * 5 kekkei moves only 2 kekkei moves fit.
     */
    private static final int MAX_SNAPSHOT_MOVES = 16;
    /**
     * Checked by tick against lastActivityTick. At the standard 20 ticks per second, 6000 ticks is
     * five minutes without an accepted action or reopen.
     */
    private static final long SESSION_IDLE_TIMEOUT_TICKS = 6_000L;
    /**
     * Minimum gap between action packets that handleAction will process for one session.
     */
    private static final long ACTION_RATE_LIMIT_TICKS = 2L;
    private static final long OPEN_RATE_LIMIT_TICKS = 5L;
    /**
     * A reopen of the same forge within this many ticks of the last opening snapshot keeps the
     * existing session instead of building a new one.
     */
    private static final long SESSION_REOPEN_RATE_LIMIT_TICKS = 20L;
    /**
     * Minimum gap between two full rebuilds caused by REFRESH. Refreshes inside the window are
     * answered from the cached snapshot.
     */
    private static final long REFRESH_REBUILD_RATE_LIMIT_TICKS = 10L;
    /**
     * Limits how often a stale-revision request gets a cached snapshot reply.
     */
    private static final long STALE_RESPONSE_RATE_LIMIT_TICKS = 20L;
    /**
     * At most one live session per player UUID. A new open replaces the player's earlier entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Per-player tick of the last open that passed the rate limit. Only cancelPlayer,
     * terminatePlayerSession and clearRuntime remove entries.
     */
    private static final Map<UUID, Long> LAST_OPEN_TICKS = new HashMap<>();

    private JutsuForgeService()
    {
    }

    /**
     * Server-side entry point for opening a Forge session. The requested
     * position is resolved to the structure root and access is revalidated
     * on the server before a session and snapshot are created.
     */
    public static void open(ServerPlayerEntity player, BlockPos requestedPos)
    {
        // Client-side worlds are ignored, so sessions only ever exist on the server.
        if (player == null || requestedPos == null || !(player.field_70170_p instanceof ServerWorld))
            return;
        long now = player.field_70170_p.func_82737_E();
        Long lastOpen = LAST_OPEN_TICKS.get(player.func_110124_au());
        // For example, with lastOpen 100 an open at tick 104 is dropped (4 < 5) and one at tick
        // 105 passes. Dropped opens do not update the stored tick.
        if (lastOpen != null && now - lastOpen < OPEN_RATE_LIMIT_TICKS)
            return;
        // Recorded before root and access checks, so an open that fails validation still starts
        // the five-tick window.
        LAST_OPEN_TICKS.put(player.func_110124_au(), now);
        BlockPos root = JutsuForgeStructureService.resolveRoot(player.field_70170_p, requestedPos);
        // resolveAccess needs the structure root, so any part the client names is first mapped to
        // it. A null root or failed access check ends the open without a reply.
        AccessContext access = root == null ? null : resolveAccess(player, root);
        JutsuForgeTileEntity tile = access == null ? null : access.tile;
        if (root == null || tile == null || !tile.isInitialized() || tile.getForgeId() == null)
            return;

        // A repeated open of the same forge, dimension and forge id soon after the last opening
        // snapshot only marks activity. The client keeps its current session id and revision, and
        // no new snapshot is sent.
        Session existing = SESSIONS.get(player.func_110124_au());
        if (existing != null && existing.root.equals(root)
                && existing.forgeId.equals(tile.getForgeId())
                && existing.dimensionId.equals(dimensionId(player.field_70170_p))
                && now - existing.lastOpenSnapshotTick < SESSION_REOPEN_RATE_LIMIT_TICKS) {
            existing.lastActivityTick = now;
            return;
        }

        // Each new session gets a random id, so requests still carrying an earlier session's id
        // fail the credential check in handleAction.
        Session session = new Session(UUID.randomUUID(), tile.getForgeId(), root.func_185334_h(),
                dimensionId(player.field_70170_p), now);
        SESSIONS.put(player.func_110124_au(), session);
        // opened=true stamps lastOpenSnapshotTick, which the reopen coalescing above compares
        // against.
        sendFreshSnapshot(player, session, null, true);
    }

    public static void handleAction(
            ServerPlayerEntity player,
            BlockPos root,
            UUID sessionId,
            long revision,
            int requestNonce,
            JutsuForgeNetwork.Action action,
            String requirementId,
            int expectedTier
    )
    {
        // Nonces must lie in 1..1,000,000,000. A fresh session's lastNonce is 0, so its first
        // accepted nonce is at least 1.
        if (player == null || root == null || sessionId == null || action == null
                || requestNonce <= 0 || requestNonce > 1_000_000_000)
            return;

        Session session = SESSIONS.get(player.func_110124_au());
        // The admission object compares the stored session id and packed root position with the
        // ones in the packet. Later steps run only while each of its accept calls agrees.
        JutsuForgeActionAdmission admission = JutsuForgeActionAdmission.begin(
                session != null,
                session == null ? null : session.sessionId,
                session == null ? 0L : session.root.func_218275_a(),
                sessionId,
                root.func_218275_a());
        if (!admission.credentialsAccepted()) {
            // A stale or forged request must not close or mutate the player's
            // current Forge session.
            return;
        }
        // The packet tick is stored before the nonce check, so even replayed or rejected packets
        // use up the window. Accepted at tick 50, another packet at 51 is dropped and one at 52
        // passes.
        long now = player.field_70170_p.func_82737_E();
        if (now - session.lastPacketTick < ACTION_RATE_LIMIT_TICKS)
            return;
        session.lastPacketTick = now;
        // Nonces must strictly increase. The stored nonce only advances after dimension and access
        // checks pass.
        boolean replayedNonce = requestNonce <= session.lastNonce;
        if (!admission.acceptNonce(session.lastNonce, requestNonce) || replayedNonce)
            return;
        // A player who has changed dimension loses the session with an out_of_range terminal
        // snapshot.
        if (!admission.acceptDimension(session.dimensionId, dimensionId(player.field_70170_p))) {
            terminate(player, session, "out_of_range");
            return;
        }

        // Reach, visibility and forge identity are checked again on every action, not only at
        // open. A forge swapped for a new one with another id at the same root ends the session.
        AccessContext access = resolveAccess(player, session.root);
        boolean matchingForge = access != null && session.forgeId.equals(access.tile.getForgeId());
        if (!admission.acceptAccess(session.forgeId, access == null ? null : access.tile.getForgeId())
                || !matchingForge) {
            terminate(player, session, "out_of_range");
            return;
        }
        // The nonce and activity are recorded before the revision check, so a stale request still
        // consumes its nonce and keeps the session from expiring.
        session.lastNonce = requestNonce;
        session.lastActivityTick = now;

        boolean staleRevision = revision != session.revision;
        // A stale request gets at most one reply per 20 ticks: the cached snapshot marked rejected
        // with stale_revision. The revision is not bumped, so the client can resync from that
        // reply.
        if (!admission.acceptRevision(session.revision, revision) || staleRevision) {
            if (now - session.lastStaleResponseTick >= STALE_RESPONSE_RATE_LIMIT_TICKS) {
                session.lastStaleResponseTick = now;
                sendCachedSnapshot(player, session,
                        Result.rejected(requestNonce, action, "stale_revision", requirementId, -1));
            }
            return;
        }

        if (action == JutsuForgeNetwork.Action.CLOSE) {
            // The two-argument remove only deletes the entry if it still maps to this session. No
            // snapshot is sent and the revision stays unchanged.
            admission.runIfAdmitted(() -> SESSIONS.remove(player.func_110124_au(), session));
            return;
        }
        if (action == JutsuForgeNetwork.Action.REFRESH
                && now - session.lastRefreshBuildTick < REFRESH_REBUILD_RATE_LIMIT_TICKS) {
            // A duplicate refresh has the same logical revision and therefore the
            // same state. Answering from the cached snapshot keeps a spamming
            // client from forcing a full snapshot rebuild at rate-limit speed.
            if (now - session.lastCoalescedResponseTick >= REFRESH_REBUILD_RATE_LIMIT_TICKS) {
                session.lastCoalescedResponseTick = now;
                sendCachedSnapshot(player, session,
                        Result.success(requestNonce, action, "already_current", "", -1));
            }
            return;
        }
        if (action == JutsuForgeNetwork.Action.REFRESH) {
            // Stamped before applyAction so the next ten ticks of refreshes take the cached path.
            session.lastRefreshBuildTick = now;
        }

        // A one-element array lets the lambda pass the Result out, since locals captured by a
        // lambda cannot be reassigned.
        Result[] outcome = new Result[1];
        if (!admission.runIfAdmitted(() -> outcome[0] = applyAction(player, session, requestNonce, action,
                requirementId, expectedTier))) {
            return;
        }
        // Every admitted refresh or upgrade bumps the revision, rejected upgrades included. The
        // client must send the revision carried by this new snapshot with its next action.
        session.revision++;
        sendFreshSnapshot(player, session, outcome[0], false);
    }

    /**
     * Only REFRESH and UPGRADE reach real work here, since CLOSE returns earlier in handleAction.
     * The nature catalog is searched before the kekkei catalog, so an id found in both is handled
     * as a nature upgrade.
     */
    private static Result applyAction(
            ServerPlayerEntity player,
            Session session,
            int nonce,
            JutsuForgeNetwork.Action action,
            String requirementId,
            int expectedTier
    )
    {
        if (action == JutsuForgeNetwork.Action.REFRESH)
            return Result.success(nonce, action, "refreshed", "", -1);
        if (action != JutsuForgeNetwork.Action.UPGRADE)
            return Result.rejected(nonce, action, "unsupported_action", "", -1);

        NatureJutsuUpgradeDefinition nature = NatureJutsuUpgradeCatalog.get(requirementId);
        if (nature != null)
            return applyNatureUpgrade(player, session, nonce, action, nature, expectedTier);
        KekkeiJutsuUpgradeDefinition kekkei = KekkeiJutsuUpgradeCatalog.get(requirementId);
        if (kekkei != null)
            return applyKekkeiUpgrade(player, session, nonce, action, kekkei, expectedTier);
        return Result.rejected(nonce, action, "unknown_move", requirementId, -1);
    }

    private static Result applyNatureUpgrade(
            ServerPlayerEntity player,
            Session session,
            int nonce,
            JutsuForgeNetwork.Action action,
            NatureJutsuUpgradeDefinition definition,
            int expectedTier
    )
    {
        // The client's expected tier must map to a known nature tier. An unknown level is reported
        // as unknown_move with tier -1.
        NatureJutsuUpgradeTier expected = NatureJutsuUpgradeTier.tryForLevel(expectedTier);
        if (expected == null)
            return Result.rejected(nonce, action, "unknown_move", definition.getRequirementId(), -1);
        NatureJutsuUpgradeTransactions.Plan plan = NatureJutsuUpgradeTransactions.planUpgrade(
                player,
                definition.getRequirementId(),
                expected);
        // apply runs only for a valid plan. Whether planning or applying fails, the reply carries
        // the plan's failure code and the expected tier.
        if (!plan.isValid() || !plan.apply(player)) {
            return Result.rejected(nonce, action, plan.getFailureCode(), definition.getRequirementId(), expected.getLevel());
        }
        // Runs only after a successful apply: resend inventory slots, play the forge sound at the
        // root, then ask for an immediate menu snapshot refresh.
        synchronizeInventory(player);
        playForgeSound(player, session.root);
        NatureJutsuUpgradeTier target = plan.getTargetTier();
        IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "jutsu forge upgrade");
        return Result.success(
                nonce,
                action,
                "upgraded",
                definition.getRequirementId(),
                target == null ? -1 : target.getLevel());
    }

    private static Result applyKekkeiUpgrade(
            ServerPlayerEntity player,
            Session session,
            int nonce,
            JutsuForgeNetwork.Action action,
            KekkeiJutsuUpgradeDefinition definition,
            int expectedTier
    )
    {
        // The expected tier must lie in 0..maxTier. With maxTier 3, an expectedTier of 4 or -1 is
        // rejected as stale_tier before any plan is built.
        if (expectedTier < 0 || expectedTier > definition.getMaxTier())
            return Result.rejected(nonce, action, "stale_tier", definition.getRequirementId(), -1);
        KekkeiJutsuUpgradeTransactions.Plan plan = KekkeiJutsuUpgradeTransactions.planUpgrade(
                player,
                definition.getRequirementId(),
                expectedTier);
        if (!plan.isValid() || !plan.apply(player)) {
            return Result.rejected(nonce, action, plan.getFailureCode(), definition.getRequirementId(), expectedTier);
        }
        synchronizeInventory(player);
        playForgeSound(player, session.root);
        IceeMenuSnapshotScheduler.requestImmediateAuthoritativeRefresh(player, "jutsu forge upgrade");
        // Unlike the nature path, the kekkei plan reports its target tier directly as an int.
        return Result.success(nonce, action, "upgraded", definition.getRequirementId(), plan.getTargetTier());
    }

    /**
     * Builds the full snapshot: header, per-family validity flags and error names, then the move
     * list and an optional result. When both families are invalid, upgrade_data_error holds the
     * nature reason.
     */
    private static CompoundNBT buildSnapshot(ServerPlayerEntity player, Session session, @Nullable Result result)
    {
        CompoundNBT root = snapshotHeader(session);
        NatureJutsuUpgradeData.State state = NatureJutsuUpgradeData.read(player);
        KekkeiJutsuUpgradeData.State kekkeiState = KekkeiJutsuUpgradeData.read(player);
        boolean dataValid = state.isValid() && kekkeiState.isValid();
        root.func_74757_a("upgrade_data_valid", dataValid);
        root.func_74757_a("nature_upgrade_data_valid", state.isValid());
        root.func_74757_a("kekkei_upgrade_data_valid", kekkeiState.isValid());
        if (!state.isValid())
            root.func_74778_a("nature_upgrade_data_error", state.getInvalidReason().name().toLowerCase(Locale.ROOT));
        if (!kekkeiState.isValid())
            root.func_74778_a("kekkei_upgrade_data_error", kekkeiState.getInvalidReason().name().toLowerCase(Locale.ROOT));
        if (!dataValid)
            root.func_74778_a("upgrade_data_error", !state.isValid()
                    ? state.getInvalidReason().name().toLowerCase(Locale.ROOT)
                    : kekkeiState.getInvalidReason().name().toLowerCase(Locale.ROOT));
        ListNBT moves = new ListNBT();
        // Definitions with no registered requirement are skipped and take no slot. The cap is
        // checked before each add, so the list never exceeds MAX_SNAPSHOT_MOVES.
        for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeService.getLearnedDefinitions(player)) {
            if (moves.size() >= MAX_SNAPSHOT_MOVES)
                break;
            JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
            if (requirement == null)
                continue;
            moves.add(buildMove(player, state, definition, requirement));
        }
        for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeService.getLearnedDefinitions(player)) {
            if (moves.size() >= MAX_SNAPSHOT_MOVES)
                break;
            JutsuRequirement requirement = JutsuRequirementRegistry.get(definition.getRequirementId());
            if (requirement == null)
                continue;
            moves.add(buildMove(player, kekkeiState, definition, requirement));
        }
        // Replaces the empty moves list that snapshotHeader put under the same key.
        root.func_218657_a("moves", moves);
        if (result != null)
            putResult(root, result);
        return root;
    }

    /**
     * Describes one nature move: tier, the tier it would upgrade to, paired effect rows, damage at
     * both tiers, material costs and whether the upgrade button is enabled.
     */
    private static CompoundNBT buildMove(
            ServerPlayerEntity player,
            NatureJutsuUpgradeData.State state,
            NatureJutsuUpgradeDefinition definition,
            JutsuRequirement requirement
    )
    {
        CompoundNBT compound = new CompoundNBT();
        NatureJutsuUpgradeTier current = state.getTier(definition.getRequirementId());
        NatureJutsuUpgradeTier next = current.nextTier();
        // At the top tier there is no next tier, so the preview is the current tier and next_tier
        // equals tier.
        NatureJutsuUpgradeTier preview = next == null ? current : next;
        compound.func_74778_a("requirement_id", definition.getRequirementId());
        compound.func_74778_a("display_name", requirement.getDisplayName());
        compound.func_74778_a("nature", definition.getNatureKey());
        compound.func_74778_a("family", "nature");
        compound.func_74778_a("icon", requirement.getIconTexturePath());
        compound.func_74768_a("tier", current.getLevel());
        compound.func_74768_a("next_tier", preview.getLevel());
        compound.func_74768_a("max_tier", NatureJutsuUpgradeTier.TIER_V.getLevel());
        compound.func_74757_a("data_valid", state.isValid());

        // Current and next effect rows must line up key by key and kind by kind
        // so each displayed row compares the same effect across the two tiers.
        List<NatureJutsuUpgradeEffects.EffectValue> currentEffects =
                NatureJutsuUpgradeEffects.effectValues(definition.getRequirementId(), current);
        List<NatureJutsuUpgradeEffects.EffectValue> nextEffects =
                NatureJutsuUpgradeEffects.effectValues(definition.getRequirementId(), preview);
        // Either mismatch throws out of buildSnapshot before sendFreshSnapshot caches or sends
        // anything.
        if (currentEffects.size() != nextEffects.size()) {
            throw new IllegalStateException("Nature-jutsu current/next effect rows do not match: "
                    + definition.getRequirementId());
        }
        ListNBT effects = new ListNBT();
        for (int i = 0; i < currentEffects.size(); i++) {
            NatureJutsuUpgradeEffects.EffectValue currentEffect = currentEffects.get(i);
            NatureJutsuUpgradeEffects.EffectValue nextEffect = nextEffects.get(i);
            if (!currentEffect.getKey().equals(nextEffect.getKey())
                    || currentEffect.getKind() != nextEffect.getKind()) {
                throw new IllegalStateException("Nature-jutsu effect row order is not stable: "
                        + definition.getRequirementId());
            }
            CompoundNBT effect = new CompoundNBT();
            effect.func_74778_a("key", currentEffect.getKey());
            effect.func_74780_a("current", currentEffect.getValue());
            effect.func_74780_a("next", nextEffect.getValue());
            effects.add(effect);
        }
        compound.func_218657_a("upgrade_effects", effects);

        ListNBT damage = new ListNBT();
        for (NatureJutsuUpgradeDefinition.DamageComponent component : definition.getDamageComponents()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("key", component.getKey());
            entry.func_74778_a("base_detail_row_label", component.getBaseDetailRowLabel());
            entry.func_74778_a("display_name", component.getDisplayName());
            entry.func_74778_a("suffix", component.getDisplaySuffix());
            entry.func_74780_a("authored", component.getAuthoredDamage());
            entry.func_74780_a("current", component.damageAt(current));
            entry.func_74780_a("next", component.damageAt(preview));
            damage.add(entry);
        }
        compound.func_218657_a("damage_components", damage);

        ListNBT costs = new ListNBT();
        // The button disabled state must describe the complete promotion, not
        // just whether the first material can be paid. Multi-material upgrades
        // therefore only become affordable once every row is satisfied.
        boolean affordable = true;
        // A quote exists only when a next tier does. At maximum the costs list stays empty and
        // affordable stays true, but maximum still disables the upgrade.
        NatureJutsuUpgradeCatalog.UpgradeQuote quote = next == null ? null
                : NatureJutsuUpgradeCatalog.quote(definition, next);
        if (quote != null) {
            for (NatureJutsuUpgradeCatalog.MaterialCost cost : quote.getCosts()) {
                long available = NatureJutsuUpgradeTransactions.count(player, cost);
                CompoundNBT entry = new CompoundNBT();
                entry.func_74778_a("item_id", cost.getItemId().toString());
                entry.func_74768_a("required", cost.getCount());
                // The sent count is clamped to fit an int field, while affordability compares the
                // unclamped long count.
                entry.func_74768_a("available", boundedCount(available));
                entry.func_74757_a("affordable", available >= cost.getCount());
                // One short material makes the whole upgrade unaffordable. For example, 5 of 3 ore
                // but 1 of 2 gems gives affordable false for the move.
                affordable &= available >= cost.getCount();
                costs.add(entry);
            }
        }
        compound.func_218657_a("costs", costs);

        boolean maximum = next == null;
        boolean upgradeable = state.isValid() && !maximum && affordable;
        compound.func_74757_a("maximum", maximum);
        compound.func_74757_a("upgradeable", upgradeable);
        // Reason precedence: invalid data first, then maximum tier, then missing materials.
        compound.func_74778_a("disabled_code", upgradeable ? "none" : !state.isValid()
                ? "invalid_upgrade_data"
                : maximum ? "maximum_tier" : "insufficient_materials");
        return compound;
    }

    /**
     * Kekkei counterpart of the nature buildMove. Tiers are plain ints up to the definition's own
     * maximum, and costs use the nature catalog's MaterialCost type.
     */
    private static CompoundNBT buildMove(
            ServerPlayerEntity player,
            KekkeiJutsuUpgradeData.State state,
            KekkeiJutsuUpgradeDefinition definition,
            JutsuRequirement requirement
    )
    {
        CompoundNBT compound = new CompoundNBT();
        int current = state.getTier(definition.getRequirementId());
        // The preview tier stops at the maximum. With maxTier 3, current 2 previews 3 and current
        // 3 previews 3.
        int next = current >= definition.getMaxTier() ? current : current + 1;
        compound.func_74778_a("requirement_id", definition.getRequirementId());
        compound.func_74778_a("display_name", requirement.getDisplayName());
        compound.func_74778_a("nature", definition.getReleaseKey());
        compound.func_74778_a("family", "kekkei");
        compound.func_74778_a("icon", requirement.getIconTexturePath());
        compound.func_74768_a("tier", current);
        compound.func_74768_a("next_tier", next);
        compound.func_74768_a("max_tier", definition.getMaxTier());
        compound.func_74757_a("data_valid", state.isValid());

        ListNBT effects = new ListNBT();
        for (KekkeiJutsuUpgradeDefinition.PreviewMetric metric : definition.getPreviewMetrics()) {
            CompoundNBT effect = new CompoundNBT();
            effect.func_74778_a("key", metric.getKey());
            effect.func_74780_a("current", metric.valueAt(current));
            effect.func_74780_a("next", metric.valueAt(next));
            effects.add(effect);
        }
        compound.func_218657_a("upgrade_effects", effects);

        ListNBT damage = new ListNBT();
        for (KekkeiJutsuUpgradeDefinition.DamageMetric metric : definition.getDamageMetrics()) {
            CompoundNBT entry = new CompoundNBT();
            entry.func_74778_a("key", metric.getKey());
            // Kekkei metrics have no separate base-stat label, so the metric's
            // display name is reused for the base detail row.
            entry.func_74778_a("base_detail_row_label", metric.getDisplayName());
            entry.func_74778_a("display_name", metric.getDisplayName());
            entry.func_74778_a("suffix", metric.getDisplaySuffix());
            // The authored value is the metric at tier 0.
            entry.func_74780_a("authored", metric.valueAt(0));
            entry.func_74780_a("current", metric.valueAt(current));
            entry.func_74780_a("next", metric.valueAt(next));
            damage.add(entry);
        }
        compound.func_218657_a("damage_components", damage);

        ListNBT costs = new ListNBT();
        // As with nature-jutsu upgrades, the disabled flag represents the complete
        // quote. Otherwise an affordable first material would create a button state
        // contradicting the second, unaffordable, material.
        boolean affordable = true;
        // The quote asks for current + 1, which is the same value as next whenever a quote is
        // built.
        KekkeiJutsuUpgradeCatalog.UpgradeQuote quote = current >= definition.getMaxTier() ? null
                : KekkeiJutsuUpgradeCatalog.quote(definition, current + 1);
        if (quote != null) {
            for (NatureJutsuUpgradeCatalog.MaterialCost cost : quote.getCosts()) {
                long available = KekkeiJutsuUpgradeTransactions.count(player, cost);
                CompoundNBT entry = new CompoundNBT();
                entry.func_74778_a("item_id", cost.getItemId().toString());
                entry.func_74768_a("required", cost.getCount());
                entry.func_74768_a("available", boundedCount(available));
                entry.func_74757_a("affordable", available >= cost.getCount());
                affordable &= available >= cost.getCount();
                costs.add(entry);
            }
        }
        compound.func_218657_a("costs", costs);

        // Uses >=, so a stored tier above the maximum also counts as maximum.
        boolean maximum = current >= definition.getMaxTier();
        boolean upgradeable = state.isValid() && !maximum && affordable;
        compound.func_74757_a("maximum", maximum);
        compound.func_74757_a("upgradeable", upgradeable);
        compound.func_74778_a("disabled_code", upgradeable ? "none" : !state.isValid()
                ? "invalid_upgrade_data"
                : maximum ? "maximum_tier" : "insufficient_materials");
        return compound;
    }

    /**
     * Every full snapshot is cached on the session for later stale and coalesced replies, result
     * included. putResult overwrites each result key, so a later reply never shows the older
     * result.
     */
    private static void sendFreshSnapshot(ServerPlayerEntity player, Session session, @Nullable Result result, boolean opened)
    {
        CompoundNBT snapshot = buildSnapshot(player, session, result);
        session.lastSnapshot = snapshot;
        // Only opening snapshots move lastOpenSnapshotTick, which controls reopen coalescing in
        // open.
        if (opened)
            session.lastOpenSnapshotTick = player.field_70170_p.func_82737_E();
        JutsuForgeNetwork.sendSnapshot(player, snapshot, opened);
    }

    /**
     * Answers without rebuilding: the last full snapshot with a new result attached. If nothing
     * has been cached yet, no reply is sent.
     */
    private static void sendCachedSnapshot(ServerPlayerEntity player, Session session, Result result)
    {
        if (session.lastSnapshot == null)
            return;
        // putResult writes into this returned compound, not into session.lastSnapshot itself.
        CompoundNBT snapshot = session.lastSnapshot.func_74737_b();
        putResult(snapshot, result);
        JutsuForgeNetwork.sendSnapshot(player, snapshot, false);
    }

    /**
     * Identity and revision fields shared by full and terminal snapshots. Terminal snapshots carry
     * only this header, so their move list stays empty.
     */
    private static CompoundNBT snapshotHeader(Session session)
    {
        CompoundNBT root = new CompoundNBT();
        root.func_74768_a("schema", SNAPSHOT_SCHEMA);
        root.func_186854_a("session_id", session.sessionId);
        root.func_186854_a("forge_id", session.forgeId);
        root.func_74772_a("root", session.root.func_218275_a());
        root.func_74778_a("dimension", session.dimensionId);
        root.func_74772_a("revision", session.revision);
        root.func_218657_a("moves", new ListNBT());
        return root;
    }

    /**
     * Fixed set of result keys. Code, target and tier have already been cleaned by the Result
     * constructor.
     */
    private static void putResult(CompoundNBT root, Result result)
    {
        root.func_74757_a("has_result", true);
        root.func_74768_a("result_nonce", result.nonce);
        root.func_74778_a("result_action", result.action.getId());
        root.func_74778_a("result_status", result.status);
        root.func_74778_a("result_code", result.code);
        root.func_74778_a("result_target", result.requirementId);
        root.func_74768_a("result_tier", result.tier);
    }

    /**
     * The two-argument remove leaves the map alone if the player already has a different session.
     * The revision bump makes this terminal snapshot newer than anything sent before, and the
     * reason is cleaned before sending.
     */
    private static void terminate(ServerPlayerEntity player, Session session, String reason)
    {
        SESSIONS.remove(player.func_110124_au(), session);
        session.revision++;
        CompoundNBT root = snapshotHeader(session);
        root.func_74757_a("terminal", true);
        root.func_74778_a("terminal_reason", cleanCode(reason));
        JutsuForgeNetwork.sendSnapshot(player, root, false);
    }

    /**
     * Drops the player's session and open timestamp without notifying the client.
     */
    public static void cancelPlayer(ServerPlayerEntity player)
    {
        if (player != null) {
            SESSIONS.remove(player.func_110124_au());
            LAST_OPEN_TICKS.remove(player.func_110124_au());
        }
    }

    /**
     * Ends the player's Forge session, if any, and sends a terminal snapshot
     * with the given reason.
     */
    public static void terminatePlayerSession(ServerPlayerEntity player, String reason)
    {
        if (player == null)
            return;
        // Unlike cancelPlayer, this notifies the client. Clearing the open timestamp also lets the
        // player reopen at once.
        Session session = SESSIONS.remove(player.func_110124_au());
        LAST_OPEN_TICKS.remove(player.func_110124_au());
        if (session != null) {
            terminate(player, session, reason);
        }
    }

    /**
     * Ends every session whose root and dimension match, whichever player owns it, with a
     * "removed" terminal snapshot.
     */
    public static void cancelRoot(World world, BlockPos rootOrPart)
    {
        if (world == null || rootOrPart == null)
            return;
        BlockPos resolved = JutsuForgeStructureService.resolveRoot(world, rootOrPart);
        // If the position no longer resolves to a root, for example after the structure is gone,
        // it is compared as given.
        BlockPos root = resolved == null ? rootOrPart : resolved;
        String dimension = dimensionId(world);
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> next = iterator.next();
            Session session = next.getValue();
            if (!session.root.equals(root) || !session.dimensionId.equals(dimension))
                continue;
            // The iterator's remove is used so the map can change during the loop. Sessions are
            // removed even when no owner is online to notify.
            iterator.remove();
            if (world instanceof ServerWorld) {
                ServerPlayerEntity player = ((ServerWorld) world).func_73046_m().func_184103_al()
                        .func_177451_a(next.getKey());
                if (player != null) {
                    session.revision++;
                    CompoundNBT header = snapshotHeader(session);
                    header.func_74757_a("terminal", true);
                    header.func_74778_a("terminal_reason", "removed");
                    JutsuForgeNetwork.sendSnapshot(player, header, false);
                }
            }
        }
    }

    /**
     * Sweeps sessions once every 20 server ticks. Entries for players no longer online are dropped
     * without a message.
     */
    public static void tick(MinecraftServer server)
    {
        if (server == null || server.func_71259_af() % 20 != 0)
            return;
        Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Session> next = iterator.next();
            ServerPlayerEntity player = server.func_184103_al().func_177451_a(next.getKey());
            Session session = next.getValue();
            if (player == null) {
                iterator.remove();
                continue;
            }
            // With lastActivityTick 1000, a sweep at tick 7001 gives 6001 > 6000 and the session
            // expires. Expiry is checked first and wins as the terminal reason.
            boolean expired = player.field_70170_p.func_82737_E() - session.lastActivityTick > SESSION_IDLE_TIMEOUT_TICKS;
            boolean wrongDimension = !session.dimensionId.equals(dimensionId(player.field_70170_p));
            // Access is only resolved when the session is neither expired nor in the wrong
            // dimension.
            AccessContext access = expired || wrongDimension ? null : resolveAccess(player, session.root);
            if (!expired && !wrongDimension && access != null && session.forgeId.equals(access.tile.getForgeId()))
                continue;
            iterator.remove();
            session.revision++;
            CompoundNBT root = snapshotHeader(session);
            root.func_74757_a("terminal", true);
            root.func_74778_a("terminal_reason", expired ? "expired" : "out_of_range");
            JutsuForgeNetwork.sendSnapshot(player, root, false);
        }
    }

    /**
     * Empties both maps, discarding every session and open timestamp without sending terminal
     * snapshots.
     */
    public static void clearRuntime()
    {
        SESSIONS.clear();
        LAST_OPEN_TICKS.clear();
    }

    /**
     * Grants access only when all checks pass: the player is alive and not removed, root is loaded
     * and holds the forge block with its tile entity, the player's box overlaps the interaction
     * bounds, and a sight line to the footprint is clear.
     */
    @Nullable
    private static AccessContext resolveAccess(ServerPlayerEntity player, BlockPos root)
    {
        if (player == null || root == null || !player.func_70089_S() || player.field_70128_L
                || !player.field_70170_p.func_175667_e(root))
            return null;
        BlockState state = player.field_70170_p.func_180495_p(root);
        if (state.func_177230_c() != JutsuForgeContent.JUTSU_FORGE_BLOCK)
            return null;
        TileEntity tile = player.field_70170_p.func_175625_s(root);
        if (!(tile instanceof JutsuForgeTileEntity))
            return null;
        JutsuForgeTileEntity forge = (JutsuForgeTileEntity) tile;
        // Both the interaction box and the render box depend on the root block's facing.
        Direction facing = state.func_177229_b(JutsuForgeContent.JutsuForgeRootBlock.FACING);
        AxisAlignedBB interactionBounds = JutsuForgeFootprint.interactionBounds(root, facing);
        if (!player.func_174813_aQ().func_72326_a(interactionBounds))
            return null;

        // The forge must also be visible: trace from the eye to the nearest
        // point of the rendered footprint and accept only hits on this forge.
        AxisAlignedBB bounds = JutsuForgeFootprint.renderBounds(root, facing);
        Vector3d eye = player.func_174824_e(1.0F);
        Vector3d target = closestPoint(bounds, eye);
        // An eye inside or on the render box is its own nearest point, so no ray trace is needed.
        if (eye.func_72436_e(target) < 0.0001D)
            return new AccessContext(forge);
        BlockRayTraceResult result = player.field_70170_p.func_217299_a(new RayTraceContext(eye, target,
                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
        // A miss, or a hit on any block whose structure root is this root, counts as visible.
        // Other parts of the same forge therefore do not block the view.
        if (result.func_216346_c() == RayTraceResult.Type.MISS || root.equals(result.func_216350_a()))
            return new AccessContext(forge);
        BlockPos hit = JutsuForgeStructureService.resolveRoot(player.field_70170_p, result.func_216350_a());
        return root.equals(hit) ? new AccessContext(forge) : null;
    }

    /**
     * Clamps each coordinate into the box. For a box spanning x 0..3, an eye at x 5 maps to 3 and
     * an eye at x 1.5 stays 1.5.
     */
    private static Vector3d closestPoint(AxisAlignedBB box, Vector3d point)
    {
        return new Vector3d(
                Math.max(box.field_72340_a, Math.min(box.field_72336_d, point.field_72450_a)),
                Math.max(box.field_72338_b, Math.min(box.field_72337_e, point.field_72448_b)),
                Math.max(box.field_72339_c, Math.min(box.field_72334_f, point.field_72449_c)));
    }

    /**
     * Uses the world's registry key location as a string, so sessions and packets compare
     * dimensions by text.
     */
    private static String dimensionId(World world)
    {
        return world.func_234923_W_().func_240901_a_().toString();
    }

    /**
     * Keeps counts in 0..1,000,000 for the int NBT field. For example, 2,500,000 becomes 1,000,000
     * and -3 becomes 0.
     */
    private static int boundedCount(long count)
    {
        return (int) Math.min(1_000_000L, Math.max(0L, count));
    }

    private static void synchronizeInventory(ServerPlayerEntity player)
    {
        // Force both the player inventory container and the currently open
        // menu to resend their slots after the upgrade changed the inventory.
        player.field_71069_bz.func_75142_b();
        // The open menu is only synced separately when it is not the inventory container, so the
        // same container is not synced twice.
        if (player.field_71070_bA != player.field_71069_bz)
            player.field_71070_bA.func_75142_b();
    }

    private static void playForgeSound(ServerPlayerEntity player, BlockPos root)
    {
        // The null player argument means the sound is not withheld from anyone nearby, including
        // the acting player.
        player.field_70170_p.func_184133_a(null, root, SoundEvents.field_187698_i, SoundCategory.BLOCKS, 0.75F, 1.05F);
    }

    /**
     * Normalizes a status or reason code. " Out_Of_Range " becomes "out_of_range". Anything with
     * other characters, or longer than 48 characters, becomes "closed".
     */
    private static String cleanCode(String raw)
    {
        String value = raw == null ? "closed" : raw.trim().toLowerCase(Locale.ROOT);
        return value.matches("[a-z0-9_]+") && value.length() <= 48 ? value : "closed";
    }

    /**
     * Per-player session state. Identity fields are fixed at creation, and the tick fields drive
     * every rate limit and timeout in this class.
     */
    private static final class Session
    {
        private final UUID sessionId;
        private final UUID forgeId;
        private final BlockPos root;
        private final String dimensionId;
        /**
         * Starts at 1 and only grows: after each admitted action and before each terminal
         * snapshot.
         */
        private long revision = 1L;
        private int lastNonce;
        private long lastPacketTick;
        private long lastActivityTick;
        private long lastOpenSnapshotTick;
        private long lastRefreshBuildTick;
        private long lastStaleResponseTick;
        private long lastCoalescedResponseTick;
        private CompoundNBT lastSnapshot;

        private Session(UUID sessionId, UUID forgeId, BlockPos root, String dimensionId, long now)
        {
            this.sessionId = sessionId;
            this.forgeId = forgeId;
            this.root = root;
            this.dimensionId = dimensionId;
            // The throttle timestamps start one full window in the past, so the first action,
            // refresh and stale reply pass at once. At now 500, lastPacketTick is 498 and an
            // action at 500 passes (2 >= 2).
            this.lastPacketTick = now - ACTION_RATE_LIMIT_TICKS;
            this.lastActivityTick = now;
            // Set to now, so an immediate reopen of the same forge within 20 ticks is coalesced.
            this.lastOpenSnapshotTick = now;
            this.lastRefreshBuildTick = now - REFRESH_REBUILD_RATE_LIMIT_TICKS;
            this.lastStaleResponseTick = now - STALE_RESPONSE_RATE_LIMIT_TICKS;
            this.lastCoalescedResponseTick = now - REFRESH_REBUILD_RATE_LIMIT_TICKS;
        }
    }

    /**
     * Holds the forge tile entity that resolveAccess has verified at the requested root.
     */
    private static final class AccessContext
    {
        private final JutsuForgeTileEntity tile;

        private AccessContext(JutsuForgeTileEntity tile)
        {
            this.tile = tile;
        }
    }

    /**
     * Outcome of one action as sent back in a snapshot. Every field is cleaned in the constructor,
     * whatever the caller passes.
     */
    private static final class Result
    {
        private final int nonce;
        private final JutsuForgeNetwork.Action action;
        private final String status;
        private final String code;
        private final String requirementId;
        private final int tier;

        private Result(
                int nonce,
                JutsuForgeNetwork.Action action,
                String status,
                String code,
                String requirementId,
                int tier
        )
        {
            this.nonce = nonce;
            this.action = action;
            this.status = status;
            this.code = cleanCode(code);
            String id = JutsuForgeNetwork.cleanRequirementId(requirementId);
            // The target id is kept only if either upgrade catalog accepts it as eligible.
            // Otherwise it is sent as an empty string.
            this.requirementId = NatureJutsuUpgradeCatalog.isEligible(id)
                    || KekkeiJutsuUpgradeCatalog.isEligible(id) ? id : "";
            // The tier is clamped to -1..5, so 7 becomes 5 and -4 becomes -1.
            this.tier = Math.max(-1, Math.min(5, tier));
        }

        private static Result success(int nonce, JutsuForgeNetwork.Action action, String code, String requirementId, int tier)
        {
            return new Result(nonce, action, "success", code, requirementId, tier);
        }

        private static Result rejected(int nonce, JutsuForgeNetwork.Action action, String code, String requirementId, int tier)
        {
            return new Result(nonce, action, "rejected", code, requirementId, tier);
        }
    }
}
