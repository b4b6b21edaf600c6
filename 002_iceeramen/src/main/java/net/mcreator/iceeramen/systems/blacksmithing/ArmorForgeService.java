/*
 * Runs the server side of an Armor Forge multiblock menu. Opening the forge checks that the player
 * can reach and see it, creates a session for that player and sends an NBT snapshot listing
 * craftable recipes, upgradeable armor and repairable armor. Client actions come back with the
 * session id, the snapshot revision and a nonce. They are rate-limited and checked against the
 * session and against fresh access to the forge, then run through ArmorForgeTransactions and
 * answered with a rebuilt snapshot that carries the result. Two static maps keyed by player UUID
 * hold all state, shared by open, handleAction and the cleanup entry points. Sessions end with a
 * terminal snapshot on range or dimension loss, idling, or forge removal.
 */
package net.mcreator.iceeramen.systems.blacksmithing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.items.StoryOutfitArmorItem;
import net.mcreator.iceeramen.systems.items.VillageArmorItem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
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

public final class ArmorForgeService {
	/**
	 * Written as "schema" into every snapshot header, including terminal ones.
	 */
	private static final int SNAPSHOT_SCHEMA = 3;
	/**
	 * 20 ticks times 60 times 5 gives 6000 ticks, five minutes at 20 ticks per second; tick
	 * compares it against lastActivityTick.
	 */
	private static final long SESSION_IDLE_TIMEOUT_TICKS = 20L * 60L * 5L;
	/**
	 * An action packet arriving 1 tick after the last accepted packet is dropped; one arriving 2
	 * ticks after is processed.
	 */
	private static final long ACTION_RATE_LIMIT_TICKS = 2L;
	private static final long OPEN_RATE_LIMIT_TICKS = 5L;
	/**
	 * A repeated open of the same forge within 20 ticks of the last opening snapshot keeps the
	 * current session instead of building a new one.
	 */
	private static final long SESSION_REOPEN_RATE_LIMIT_TICKS = 20L;
	/**
	 * A REFRESH within 10 ticks of the last rebuild reuses the cached snapshot instead of
	 * analysing the inventory again.
	 */
	private static final long REFRESH_REBUILD_RATE_LIMIT_TICKS = 10L;
	/**
	 * Revision mismatches are answered at most once per 20 ticks; extra stale packets get no
	 * reply.
	 */
	private static final long STALE_RESPONSE_RATE_LIMIT_TICKS = 20L;
	/**
	 * At most one session per player UUID; open replaces any earlier session with put.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * Game time of each player's last open call that passed the rate check, kept across sessions
	 * until cancelPlayer, terminatePlayerSession or clearRuntime.
	 */
	private static final Map<UUID, Long> LAST_OPEN_TICKS = new HashMap<>();

	private ArmorForgeService() {
	}

	/**
	 * Accepts any block position that the structure service resolves to a forge root. Every failed
	 * check returns silently, so the client gets no snapshot and no error.
	 */
	public static void open(ServerPlayerEntity player, BlockPos requestedPos) {
		if (player == null || requestedPos == null || !(player.field_70170_p instanceof ServerWorld))
			return;
		// Game time in ticks, the clock for every rate limit and timeout here.
		long now = player.field_70170_p.func_82737_E();
		Long lastOpen = LAST_OPEN_TICKS.get(player.func_110124_au());
		if (lastOpen != null && now - lastOpen.longValue() < OPEN_RATE_LIMIT_TICKS)
			return;
		// Recorded before the structure and access checks, so a failed open also starts the 5-tick
		// window.
		LAST_OPEN_TICKS.put(player.func_110124_au(), now);
		BlockPos root = ArmorForgeStructureService.resolveRoot(player.field_70170_p, requestedPos);
		AccessContext access = root == null ? null : resolveAccess(player, root);
		ArmorForgeTileEntity tile = access == null ? null : access.tile;
		// A forge that is not initialized or has no forge id cannot be bound to a session, because
		// sessions and later actions identify the forge by that id.
		if (root == null || tile == null || !tile.isInitialized() || tile.getForgeId() == null)
			return;
		Session existing = SESSIONS.get(player.func_110124_au());
		// Example: a session opened at tick 100 and reopened at tick 115 gives 15 < 20, so only
		// the activity time is refreshed and no snapshot is sent.
		if (existing != null && existing.root.equals(root) && existing.forgeId.equals(tile.getForgeId())
				&& existing.dimensionId.equals(dimensionId(player.field_70170_p))
				&& now - existing.lastOpenSnapshotTick < SESSION_REOPEN_RATE_LIMIT_TICKS) {
			existing.lastActivityTick = now;
			return;
		}
		// A new random session id makes packets carrying the id of a replaced session fail the
		// check in handleAction.
		Session session = new Session(UUID.randomUUID(), tile.getForgeId(), root.func_185334_h(),
				dimensionId(player.field_70170_p), now);
		SESSIONS.put(player.func_110124_au(), session);
		// Passing true records lastOpenSnapshotTick and asks the network layer to open the screen.
		sendFreshSnapshot(player, session, null, true);
	}

	/**
	 * The checks run in a fixed order: argument sanity, session identity, CLOSE, rate limit,
	 * nonce, dimension, access, revision, refresh coalescing. Only after all of them is the action
	 * applied, the revision raised and a fresh snapshot sent.
	 */
	public static void handleAction(ServerPlayerEntity player, BlockPos root, UUID sessionId, long revision,
			int requestNonce, ArmorForgeNetwork.Action action, String targetId, int inventorySlot,
			int expectedTierLevel) {
		// The nonce must lie in 1..1,000,000,000; a new session starts with lastNonce 0, so the
		// first accepted nonce can be 1.
		if (player == null || root == null || sessionId == null || action == null || requestNonce <= 0
				|| requestNonce > 1000000000)
			return;
		Session session = SESSIONS.get(player.func_110124_au());
		// Packets tied to an older session id or another root are dropped without reply.
		if (session == null || !session.sessionId.equals(sessionId) || !session.root.equals(root))
			return;
		// CLOSE skips the rate limit and nonce checks; the two-argument remove leaves a newer
		// session for the same player in place.
		if (action == ArmorForgeNetwork.Action.CLOSE) {
			SESSIONS.remove(player.func_110124_au(), session);
			return;
		}
		long now = player.field_70170_p.func_82737_E();
		if (now - session.lastPacketTick < ACTION_RATE_LIMIT_TICKS)
			return;
		// Updated before the nonce check, so a replayed nonce still uses up the rate-limit window.
		session.lastPacketTick = now;
		// Nonces must strictly increase; duplicates and reordered packets are dropped without
		// reply.
		if (requestNonce <= session.lastNonce)
			return;
		if (!session.dimensionId.equals(dimensionId(player.field_70170_p))) {
			terminate(player, session, "You moved out of range of the Armor Forge.");
			return;
		}
		// Access is checked again for every action. A forge rebuilt at the same root gets a
		// different forge id and also ends the session.
		AccessContext access = resolveAccess(player, session.root);
		if (access == null || !session.forgeId.equals(access.tile.getForgeId())) {
			terminate(player, session, "You moved out of range of the Armor Forge.");
			return;
		}
		// Nonce and activity are only recorded once the player has passed the dimension and access
		// checks.
		session.lastNonce = requestNonce;
		session.lastActivityTick = now;
		// The client acted on an older snapshot, so nothing is applied and the revision stays the
		// same; the cached snapshot tells the client which revision is current.
		if (revision != session.revision) {
			if (now - session.lastStaleResponseTick >= STALE_RESPONSE_RATE_LIMIT_TICKS) {
				session.lastStaleResponseTick = now;
				sendCachedSnapshot(player, session,
						Result.rejected(requestNonce, action,
								"The forge menu changed; the latest inventory view was restored."));
			}
			return;
		}
		// Example: a rebuild at tick 300 and a REFRESH at tick 305 gives 5 < 10, so the cached
		// view is resent, and at most once per 10 ticks.
		if (action == ArmorForgeNetwork.Action.REFRESH
				&& now - session.lastRefreshBuildTick < REFRESH_REBUILD_RATE_LIMIT_TICKS) {
			if (now - session.lastCoalescedResponseTick >= REFRESH_REBUILD_RATE_LIMIT_TICKS) {
				session.lastCoalescedResponseTick = now;
				sendCachedSnapshot(player, session,
						Result.success(requestNonce, action, "The current forge inventory is already displayed."));
			}
			return;
		}
		if (action == ArmorForgeNetwork.Action.REFRESH)
			session.lastRefreshBuildTick = now;
		Result result = applyAction(player, session, requestNonce, action, targetId, inventorySlot, expectedTierLevel);
		// Raised after every applied action, rejected ones included, so the client must send the
		// revision from the snapshot that follows.
		session.revision++;
		sendFreshSnapshot(player, session, result, false);
	}

	/**
	 * Turns one validated client action into a Result. Inventory changes happen only through a
	 * transaction plan; each rejection leaves the inventory as it was before the plan was applied.
	 */
	private static Result applyAction(ServerPlayerEntity player, Session session, int nonce,
			ArmorForgeNetwork.Action action, String targetId, int inventorySlot, int expectedTierLevel) {
		if (action == ArmorForgeNetwork.Action.REFRESH)
			return Result.success(nonce, action, "Forge inventory refreshed.");
		if (action == ArmorForgeNetwork.Action.CRAFT) {
			ArmorForgeCatalog.CraftRecipe recipe = ArmorForgeCatalog.findRecipe(targetId);
			if (recipe == null)
				return Result.rejected(nonce, action, "That armor recipe is unavailable.");
			ArmorForgeTransactions.Plan plan = ArmorForgeTransactions.planCraft(player, recipe);
			// An invalid plan is never applied; if apply reports failure, the plan's own failure
			// code chooses the message.
			if (!plan.isValid() || !plan.apply(player))
				return Result.rejected(nonce, action, failureMessage(plan.getFailure()));
			// Pushes the changed slots to the client before the snapshot that describes them is
			// sent.
			synchronizeInventory(player);
			playForgeSound(player, session.root);
			return Result.success(nonce, action, "Crafted " + displayItem(plan.getResultStack()) + ".");
		}
		// For UPGRADE, inventorySlot is a plain index into the main inventory list.
		if (action == ArmorForgeNetwork.Action.UPGRADE) {
			ArmorForgeTier expected = ArmorForgeTier.fromSerializedLevel(expectedTierLevel);
			if (expected == null || inventorySlot < 0 || inventorySlot >= player.field_71071_by.field_70462_a.size())
				return Result.rejected(nonce, action, "That armor selection is invalid.");
			ItemStack selected = player.field_71071_by.field_70462_a.get(inventorySlot);
			// The selected stack must still equal the copy taken when the last snapshot was built,
			// and its registry path must equal targetId. Otherwise the item moved or changed since
			// the menu was drawn.
			ItemStack expectedStack = session.expectedArmorStacks.get(inventorySlot);
			ResourceLocation selectedId = selected.func_190926_b() ? null : selected.func_77973_b().getRegistryName();
			if (expectedStack == null || !ItemStack.func_77989_b(expectedStack, selected)
					|| !(selected.func_77973_b() instanceof VillageArmorItem) || selectedId == null
					|| !selectedId.func_110623_a().equals(targetId))
				return Result.rejected(nonce, action, "The selected inventory slot changed; refresh the forge menu.");
			ArmorForgeTransactions.Plan plan = ArmorForgeTransactions.planUpgrade(player, inventorySlot, expected);
			if (!plan.isValid() || !plan.apply(player))
				return Result.rejected(nonce, action, failureMessage(plan.getFailure()));
			synchronizeInventory(player);
			playForgeSound(player, session.root);
			// At the highest tier there is no next tier, so the message falls back to the expected
			// tier's numeral.
			ArmorForgeTier next = expected.getNextTier();
			return Result.success(nonce, action,
					"Upgraded " + displayItem(plan.getResultStack()) + " to Tier "
							+ (next == null ? expected.getRomanNumeral() : next.getRomanNumeral()) + ".");
		}
		// For REPAIR, inventorySlot is an encoded slot reference that can point at main inventory
		// or equipped armor; the same encoded value keys expectedArmorStacks.
		if (action == ArmorForgeNetwork.Action.REPAIR) {
			ArmorForgeTier expected = ArmorForgeTier.fromSerializedLevel(expectedTierLevel);
			ArmorForgeSlotReference reference = ArmorForgeSlotReference.decode(inventorySlot);
			if (expected == null || reference == null)
				return Result.rejected(nonce, action, "That armor selection is invalid.");
			ItemStack selected = reference.resolve(player.field_71071_by);
			ItemStack expectedStack = session.expectedArmorStacks.get(inventorySlot);
			ResourceLocation selectedId = selected.func_190926_b() ? null : selected.func_77973_b().getRegistryName();
			// Repair also accepts StoryOutfitArmorItem, while upgrade accepts only
			// VillageArmorItem.
			if (expectedStack == null || !ItemStack.func_77989_b(expectedStack, selected)
					|| (!(selected.func_77973_b() instanceof VillageArmorItem)
							&& !(selected.func_77973_b() instanceof StoryOutfitArmorItem))
					|| selectedId == null || !selectedId.func_110623_a().equals(targetId))
				return Result.rejected(nonce, action, "The selected armor changed; refresh the forge menu.");
			ArmorForgeTransactions.Plan plan = ArmorForgeTransactions.planRepair(player, inventorySlot, expectedStack,
					expected);
			if (!plan.isValid() || !plan.apply(player))
				return Result.rejected(nonce, action, failureMessage(plan.getFailure()));
			synchronizeInventory(player);
			playForgeSound(player, session.root);
			return Result.success(nonce, action, "Repaired " + displayItem(plan.getResultStack()) + ".");
		}
		return Result.rejected(nonce, action, "Unsupported forge action.");
	}

	/**
	 * Builds a complete snapshot from a single inventory analysis. It also refills
	 * session.expectedArmorStacks with copies of every listed armor stack, which applyAction later
	 * compares against.
	 */
	private static CompoundNBT buildSnapshot(ServerPlayerEntity player, Session session,
			@Nullable Result result) {
		CompoundNBT payload = snapshotHeader(session);
		ArmorForgeTransactions.InventoryAnalysis analysis = ArmorForgeTransactions.analyzeInventory(player);
		ListNBT recipes = new ListNBT();
		for (RecipeSnapshotTemplate template : RecipeSnapshotTemplatesHolder.TEMPLATES) {
			ArmorForgeCatalog.CraftRecipe recipe = template.recipe;
			// Each entry starts from a copy of the template's fixed fields, so adding costs and
			// flags never changes the shared template.
			CompoundNBT entry = template.staticPayload.func_74737_b();
			ArmorForgeTransactions.Failure failure = analysis.craftFailure(recipe, template.output);
			entry.func_218657_a("costs", costs(analysis, recipe.getRequirements()));
			entry.func_74757_a("craftable", failure == ArmorForgeTransactions.Failure.NONE);
			// Empty when the action is allowed; otherwise the player-facing text for the failure.
			entry.func_74778_a("disabled_reason", failure == ArmorForgeTransactions.Failure.NONE ? "" : failureMessage(failure));
			recipes.add(entry);
		}
		payload.func_218657_a("recipes", recipes);
		ListNBT upgrades = new ListNBT();
		// Cleared first so that stacks from an older snapshot can no longer validate an action.
		session.expectedArmorStacks.clear();
		for (ArmorForgeTransactions.InventoryArmorEntry armor : analysis.getInventoryArmor()) {
			CompoundNBT entry = new CompoundNBT();
			ArmorForgeTier current = armor.getCurrentTier();
			ArmorForgeCatalog.UpgradeCost upgradeCost = armor.getUpgradeCost();
			ArmorForgeTier next = armor.getNextTier();
			EquipmentSlotType equipmentSlot = armor.getEquipmentSlot();
			ArmorForgeTransactions.Failure failure = analysis.upgradeFailure(armor);
			ResourceLocation registryId = armor.getRegistryId();
			ItemStack stack = armor.getStack();
			entry.func_74768_a("inventory_slot", armor.getMainSlot());
			session.expectedArmorStacks.put(armor.getMainSlot(), stack.func_77946_l());
			entry.func_218657_a("stack", stack.func_77955_b(new CompoundNBT()));
			// A stack whose item has no registry name is still listed, under this placeholder id.
			entry.func_74778_a("item_id", registryId == null ? "iceeramen:missing" : registryId.toString());
			entry.func_74768_a("tier", current.getLevel());
			// With no next tier, every "next_" value repeats the current one, so the client shows
			// no change.
			entry.func_74768_a("next_tier", next == null ? current.getLevel() : next.getLevel());
			entry.func_74780_a("armor", current.getArmorPoints(equipmentSlot));
			entry.func_74780_a("next_armor",
					next == null ? current.getArmorPoints(equipmentSlot) : next.getArmorPoints(equipmentSlot));
			entry.func_74780_a("toughness", current.getArmorToughness(equipmentSlot));
			entry.func_74780_a("next_toughness",
					next == null ? current.getArmorToughness(equipmentSlot) : next.getArmorToughness(equipmentSlot));
			entry.func_74768_a("current_durability", armor.getCurrentDurability());
			entry.func_74768_a("max_durability", armor.getMaximumDurability());
			entry.func_74768_a("next_current_durability", armor.getNextCurrentDurability());
			entry.func_74768_a("next_max_durability", armor.getNextMaximumDurability());
			entry.func_218657_a("costs",
					costs(analysis, upgradeCost == null ? Collections.emptyList() : upgradeCost.getRequirements()));
			entry.func_74757_a("upgradeable", failure == ArmorForgeTransactions.Failure.NONE);
			entry.func_74778_a("disabled_reason", failure == ArmorForgeTransactions.Failure.NONE ? "" : failureMessage(failure));
			upgrades.add(entry);
		}
		payload.func_218657_a("upgrades", upgrades);
		ListNBT repairs = new ListNBT();
		for (ArmorForgeTransactions.RepairArmorEntry armor : analysis.getRepairArmor()) {
			CompoundNBT entry = new CompoundNBT();
			int slotId = armor.getSlotId();
			ItemStack stack = armor.getStack();
			ArmorForgeTier current = armor.getCurrentTier();
			ArmorForgeCatalog.RepairCost repairCost = armor.getRepairCost();
			ArmorForgeTransactions.Failure failure = analysis.repairFailure(armor);
			ResourceLocation registryId = armor.getRegistryId();
			// Upgrade entries were stored first, so on a shared key the upgrade copy stays in
			// place.
			if (!session.expectedArmorStacks.containsKey(slotId))
				session.expectedArmorStacks.put(slotId, stack.func_77946_l());
			entry.func_74768_a("slot_id", slotId);
			entry.func_74778_a("slot_label", slotLabel(slotId));
			entry.func_218657_a("stack", stack.func_77955_b(new CompoundNBT()));
			entry.func_74778_a("item_id", registryId == null ? "iceeramen:missing" : registryId.toString());
			entry.func_74768_a("tier", current.getLevel());
			entry.func_74768_a("current_durability", armor.getCurrentDurability());
			entry.func_74768_a("max_durability", armor.getMaximumDurability());
			// A repair always restores full durability, so the result equals the maximum.
			entry.func_74768_a("result_durability", armor.getMaximumDurability());
			entry.func_74768_a("damage_percent",
					damagePercent(armor.getMissingDurability(), armor.getMaximumDurability()));
			entry.func_218657_a("costs",
					costs(analysis, repairCost == null ? Collections.emptyList() : repairCost.getRequirements()));
			entry.func_74757_a("repairable", failure == ArmorForgeTransactions.Failure.NONE);
			entry.func_74778_a("disabled_reason", failure == ArmorForgeTransactions.Failure.NONE ? "" : failureMessage(failure));
			repairs.add(entry);
		}
		payload.func_218657_a("repairs", repairs);
		payload.func_74768_a("equipped_count", analysis.getEquippedArmorCount());
		if (result != null)
			putResult(payload, result);
		return payload;
	}

	/**
	 * The built payload is cached so that stale or coalesced replies can be sent without
	 * rebuilding.
	 */
	private static void sendFreshSnapshot(ServerPlayerEntity player, Session session,
			@Nullable Result result, boolean openScreen) {
		CompoundNBT payload = buildSnapshot(player, session, result);
		session.lastSnapshot = payload;
		if (openScreen)
			session.lastOpenSnapshotTick = player.field_70170_p.func_82737_E();
		ArmorForgeNetwork.sendSnapshot(player, payload, openScreen);
	}

	/**
	 * Resends a copy of the cached snapshot with a new result block; the revision and lists are
	 * unchanged, and nothing is sent if no snapshot was built yet.
	 */
	private static void sendCachedSnapshot(ServerPlayerEntity player, Session session, Result result) {
		if (session.lastSnapshot == null)
			return;
		CompoundNBT payload = session.lastSnapshot.func_74737_b();
		putResult(payload, result);
		ArmorForgeNetwork.sendSnapshot(player, payload, false);
	}

	/**
	 * Includes empty lists and a zero count, so terminal payloads have the same keys as full
	 * snapshots.
	 */
	private static CompoundNBT snapshotHeader(Session session) {
		CompoundNBT payload = new CompoundNBT();
		payload.func_74768_a("schema", SNAPSHOT_SCHEMA);
		payload.func_186854_a("session_id", session.sessionId);
		// The root is packed into one long.
		payload.func_74772_a("root", session.root.func_218275_a());
		payload.func_74778_a("dimension", session.dimensionId);
		payload.func_74772_a("revision", session.revision);
		payload.func_218657_a("recipes", new ListNBT());
		payload.func_218657_a("upgrades", new ListNBT());
		payload.func_218657_a("repairs", new ListNBT());
		payload.func_74768_a("equipped_count", 0);
		return payload;
	}

	/**
	 * One entry per requirement, with the required count next to how much the analysed inventory
	 * holds.
	 */
	private static ListNBT costs(ArmorForgeTransactions.InventoryAnalysis analysis,
			List<ArmorForgeMaterialRequirement> requirements) {
		ListNBT result = new ListNBT();
		for (ArmorForgeMaterialRequirement requirement : requirements) {
			CompoundNBT cost = new CompoundNBT();
			ResourceLocation materialId = requirement.getMaterialId();
			String kind = materialId.func_110623_a();
			// Tag requirements cover more than one item, so they show a fixed white wool icon
			// instead of their tag id.
			ResourceLocation icon = requirement.getKind() == ArmorForgeMaterialRequirement.Kind.TAG
					? new ResourceLocation("minecraft", "white_wool")
					: materialId;
			cost.func_74778_a("kind", kind);
			cost.func_74778_a("item_id", icon.toString());
			cost.func_74768_a("required", requirement.getCount());
			// Clamped to 0..1,000,000 so negative or very large counts fit the int field.
			cost.func_74768_a("available", boundedCount(analysis.count(requirement)));
			result.add(cost);
		}
		return result;
	}

	/**
	 * The templates are built once, the first time this holder class is initialized, which happens
	 * on the first buildSnapshot.
	 */
	private static final class RecipeSnapshotTemplatesHolder {
		private static final List<RecipeSnapshotTemplate> TEMPLATES = createTemplates();

		private static List<RecipeSnapshotTemplate> createTemplates() {
			List<RecipeSnapshotTemplate> result = new ArrayList<>();
			for (ArmorForgeCatalog.CraftRecipe recipe : ArmorForgeCatalog.recipes())
				result.add(new RecipeSnapshotTemplate(recipe));
			return Collections.unmodifiableList(result);
		}
	}

	/**
	 * Holds the per-recipe snapshot fields that never change, plus an output stack that is reused
	 * for every craftability check.
	 */
	private static final class RecipeSnapshotTemplate {
		private final ArmorForgeCatalog.CraftRecipe recipe;
		private final CompoundNBT staticPayload;
		private final ItemStack output;

		private RecipeSnapshotTemplate(ArmorForgeCatalog.CraftRecipe recipe) {
			this.recipe = recipe;
			this.output = recipe.createOutput();
			this.staticPayload = new CompoundNBT();
			staticPayload.func_74778_a("recipe_id", recipe.getId());
			staticPayload.func_74778_a("item_id", recipe.getRegistryId().toString());
			staticPayload.func_74778_a("village", recipe.getVillageId());
			staticPayload.func_74778_a("variant", recipe.getVariantId());
			staticPayload.func_74778_a("slot", slotId(recipe.getSlot()));
			// Crafted armor is shown with BASE-tier stats for its slot.
			staticPayload.func_74780_a("armor", ArmorForgeTier.BASE.getArmorPoints(recipe.getSlot()));
			staticPayload.func_74780_a("toughness", ArmorForgeTier.BASE.getArmorToughness(recipe.getSlot()));
		}
	}

	/**
	 * Adds or overwrites the result keys; the client matches result_nonce to its request.
	 */
	private static void putResult(CompoundNBT payload, Result result) {
		payload.func_74757_a("has_result", true);
		payload.func_74768_a("result_nonce", result.nonce);
		payload.func_74778_a("result_action", result.action.getId());
		payload.func_74778_a("result_status", result.status);
		payload.func_74778_a("result_message", result.message);
	}

	/**
	 * Ends a session and tells the client why; the raised revision in the header shows the client
	 * that the last view is outdated.
	 */
	private static void terminate(ServerPlayerEntity player, Session session, String message) {
		SESSIONS.remove(player.func_110124_au(), session);
		session.revision++;
		CompoundNBT payload = snapshotHeader(session);
		payload.func_74757_a("terminal", true);
		payload.func_74778_a("terminal_message", message == null ? "" : message);
		ArmorForgeNetwork.sendSnapshot(player, payload, false);
	}

	/**
	 * Removes all state for the player without sending anything to the client.
	 */
	public static void cancelPlayer(ServerPlayerEntity player) {
		if (player != null) {
			SESSIONS.remove(player.func_110124_au());
			LAST_OPEN_TICKS.remove(player.func_110124_au());
		}
	}

	/**
	 * Unlike terminate, this removes whatever session the player has and also clears the open rate
	 * limit, and it sends nothing if there was no session.
	 */
	public static void terminatePlayerSession(ServerPlayerEntity player, String message) {
		if (player == null)
			return;
		Session session = SESSIONS.remove(player.func_110124_au());
		LAST_OPEN_TICKS.remove(player.func_110124_au());
		if (session == null)
			return;
		session.revision++;
		CompoundNBT payload = snapshotHeader(session);
		payload.func_74757_a("terminal", true);
		payload.func_74778_a("terminal_message", message == null ? "" : message);
		ArmorForgeNetwork.sendSnapshot(player, payload, false);
	}

	/**
	 * Ends every session bound to this forge in this world's dimension. If the structure no longer
	 * resolves, the given position is used as the root.
	 */
	public static void cancelRoot(World world, BlockPos rootOrPart) {
		if (world == null || rootOrPart == null)
			return;
		BlockPos root = ArmorForgeStructureService.resolveRoot(world, rootOrPart);
		if (root == null)
			root = rootOrPart;
		String dimension = dimensionId(world);
		Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			Session session = entry.getValue();
			if (!session.root.equals(root) || !session.dimensionId.equals(dimension))
				continue;
			// Removing through the iterator lets the loop drop entries while walking the map.
			iterator.remove();
			if (world instanceof ServerWorld) {
				ServerPlayerEntity player = ((ServerWorld) world).func_73046_m().func_184103_al()
						.func_177451_a(entry.getKey());
				if (player != null) {
					session.revision++;
					CompoundNBT payload = snapshotHeader(session);
					payload.func_74757_a("terminal", true);
					payload.func_74778_a("terminal_message", "The Armor Forge was removed.");
					ArmorForgeNetwork.sendSnapshot(player, payload, false);
				}
			}
		}
	}

	/**
	 * Runs its checks once every 20 server ticks and ends sessions that are idle, in another
	 * dimension, out of reach, or bound to a replaced forge.
	 */
	public static void tick(MinecraftServer server) {
		if (server == null || server.func_71259_af() % 20 != 0)
			return;
		Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			ServerPlayerEntity player = server.func_184103_al().func_177451_a(entry.getKey());
			Session session = entry.getValue();
			// Sessions of players who are no longer online are dropped without a message.
			if (player == null) {
				iterator.remove();
				continue;
			}
			// Example: activity at tick 1000 and game time 7001 gives 6001 > 6000, so the session
			// expires.
			boolean expired = player.field_70170_p.func_82737_E() - session.lastActivityTick > SESSION_IDLE_TIMEOUT_TICKS;
			boolean wrongDimension = !session.dimensionId.equals(dimensionId(player.field_70170_p));
			// The access check, which includes a ray trace, is skipped when the session is already
			// ending.
			AccessContext access = expired || wrongDimension ? null : resolveAccess(player, session.root);
			if (expired || wrongDimension || access == null
					|| !session.forgeId.equals(access.tile.getForgeId())) {
				iterator.remove();
				session.revision++;
				CompoundNBT payload = snapshotHeader(session);
				payload.func_74757_a("terminal", true);
				payload.func_74778_a("terminal_message", expired
						? "The Armor Forge session expired."
						: "You moved out of range of the Armor Forge.");
				ArmorForgeNetwork.sendSnapshot(player, payload, false);
			}
		}
	}

	public static void clearRuntime() {
		SESSIONS.clear();
		LAST_OPEN_TICKS.clear();
	}

	@Nullable
	private static AccessContext resolveAccess(ServerPlayerEntity player, BlockPos root) {
		if (player == null || root == null || !player.func_70089_S() || player.field_70128_L
				|| !player.field_70170_p.func_175667_e(root))
			return null;
		BlockState rootState = player.field_70170_p.func_180495_p(root);
		if (rootState.func_177230_c() != ArmorForgeContent.ARMOR_FORGE_BLOCK)
			return null;
		TileEntity rawTile = player.field_70170_p.func_175625_s(root);
		if (!(rawTile instanceof ArmorForgeTileEntity))
			return null;
		ArmorForgeTileEntity tile = (ArmorForgeTileEntity) rawTile;
		Direction facing = rootState.func_177229_b(ArmorForgeContent.ArmorForgeRootBlock.FACING);
		AxisAlignedBB interactionBounds = ArmorForgeFootprint.interactionBounds(root, facing);
		if (!player.func_174813_aQ().func_72326_a(interactionBounds))
			return null;
		// Line of sight is checked against the full render bounds of the multiblock.
		AxisAlignedBB bounds = ArmorForgeFootprint.renderBounds(root, facing);
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d nearest = closestPoint(bounds, eye);
		// An eye within 0.01 blocks of the bounds, or inside them, counts as having sight without
		// a ray trace.
		if (eye.func_72436_e(nearest) < 0.0001D)
			return new AccessContext(tile);
		// Traces against collision shapes and ignores fluids, so water between the player and the
		// forge does not block access.
		BlockRayTraceResult hit = player.field_70170_p.func_217299_a(new RayTraceContext(eye, nearest,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		if (hit.func_216346_c() == RayTraceResult.Type.MISS)
			return new AccessContext(tile);
		if (root.equals(hit.func_216350_a()))
			return new AccessContext(tile);
		// A hit on any other block of the same multiblock still counts as seeing the forge.
		BlockPos hitRoot = ArmorForgeStructureService.resolveRoot(player.field_70170_p, hit.func_216350_a());
		return root.equals(hitRoot) ? new AccessContext(tile) : null;
	}

	/**
	 * Clamps each axis into the box. Example: x bounds 0..3 and a point at x = 5 give x = 3.
	 */
	private static Vector3d closestPoint(AxisAlignedBB bounds, Vector3d point) {
		return new Vector3d(Math.max(bounds.field_72340_a, Math.min(bounds.field_72336_d, point.field_72450_a)),
				Math.max(bounds.field_72338_b, Math.min(bounds.field_72337_e, point.field_72448_b)),
				Math.max(bounds.field_72339_c, Math.min(bounds.field_72334_f, point.field_72449_c)));
	}

	private static String dimensionId(World world) {
		return world.func_234923_W_().func_240901_a_().toString();
	}

	/**
	 * Only head, chest and feet have ids; any other slot, legs included, throws.
	 */
	private static String slotId(EquipmentSlotType slot) {
		if (slot == EquipmentSlotType.HEAD)
			return "head";
		if (slot == EquipmentSlotType.CHEST)
			return "chest";
		if (slot == EquipmentSlotType.FEET)
			return "feet";
		throw new IllegalArgumentException("Unsupported armor forge slot: " + slot);
	}

	/**
	 * Main slots 0..8 read "Hotbar 1".."Hotbar 9" and higher slots "Inventory 10" and up; equipped
	 * indices 0..3 run from feet to head.
	 */
	private static String slotLabel(int slotId) {
		ArmorForgeSlotReference reference = ArmorForgeSlotReference.decode(slotId);
		if (reference == null)
			return "Unknown slot";
		// Hotbar for indices 0-8 and Inventory for every other main slot.
		if (reference.isMainInventory())
			return reference.getIndex() < 9
					? "Hotbar " + (reference.getIndex() + 1)
					: "Inventory " + (reference.getIndex() + 1);
		switch (reference.getIndex()) {
			case 0:
				return "Equipped feet";
			case 1:
				return "Equipped legs";
			case 2:
				return "Equipped chest";
			case 3:
				return "Equipped head";
			default:
				return "Equipped armor";
		}
	}

	/**
	 * Rounds up and keeps any damage at 1..100. Example: 1 of 500 gives 0.2, reported as 1; 250 of
	 * 500 gives 50.
	 */
	private static int damagePercent(int damage, int maximumDamage) {
		if (damage <= 0 || maximumDamage <= 0)
			return 0;
		return Math.min(100, Math.max(1, (int) Math.ceil(damage * 100.0D / maximumDamage)));
	}

	private static int boundedCount(long value) {
		return (int) Math.min(1_000_000L, Math.max(0L, value));
	}

	/**
	 * Syncs the player's own container and, if a different one is open, that one as well.
	 */
	private static void synchronizeInventory(ServerPlayerEntity player) {
		player.field_71069_bz.func_75142_b();
		if (player.field_71070_bA != player.field_71069_bz)
			player.field_71070_bA.func_75142_b();
	}

	private static void playForgeSound(ServerPlayerEntity player, BlockPos root) {
		// With a null player the sound plays at the forge root for everyone nearby, including the
		// acting player.
		player.field_70170_p.func_184133_a(null, root, SoundEvents.field_187698_i, SoundCategory.BLOCKS, 0.75F, 1.05F);
	}

	private static String displayItem(ItemStack stack) {
		// Falls back to generic text for a missing or empty result stack.
		return stack == null || stack.func_190926_b() ? "village armor" : stack.func_200301_q().getString();
	}

	private static String failureMessage(ArmorForgeTransactions.Failure failure) {
		// A null failure and NONE both give the generic message.
		if (failure == null)
			return "The forge transaction failed safely.";
		switch (failure) {
			case INSUFFICIENT_MATERIALS:
				return "You do not have all required materials.";
			case INVENTORY_FULL:
				return "Make room in your inventory first.";
			case UNKNOWN_RECIPE:
			case OUTPUT_UNAVAILABLE:
				return "That armor recipe is unavailable.";
			case INVALID_SLOT:
			case NOT_VILLAGE_ARMOR:
				return "That slot no longer contains village armor.";
			case INVALID_UPGRADE_DATA:
				return "This armor has invalid upgrade data.";
			case STALE_TIER:
			case STALE_INVENTORY:
				return "Your inventory changed; refresh the forge menu.";
			case MAXIMUM_TIER:
				return "This armor is fully upgraded.";
			case ALREADY_REPAIRED:
				return "This armor is already fully repaired.";
			case INVALID_DURABILITY:
				return "This armor has invalid durability data.";
			case ALREADY_APPLIED:
				return "That forge action was already processed.";
			case WRONG_INVENTORY:
				return "That transaction no longer belongs to this inventory.";
			case INVALID_INVENTORY:
				return "Player inventory is unavailable.";
			case NONE:
			default:
				return "The forge transaction failed safely.";
		}
	}

	/**
	 * Wraps the forge tile entity found by resolveAccess; a null context means no access.
	 */
	private static final class AccessContext {
		private final ArmorForgeTileEntity tile;

		private AccessContext(ArmorForgeTileEntity tile) {
			this.tile = tile;
		}
	}

	/**
	 * Mutable per-player state for one open forge menu; sessionId, forgeId, root and dimension
	 * bind it to one forge for its whole life.
	 */
	private static final class Session {
		private final UUID sessionId;
		private final UUID forgeId;
		private final BlockPos root;
		private final String dimensionId;
		/**
		 * Starts at 1 and is raised after each applied action and on termination; clients echo it
		 * back.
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
		/**
		 * Keyed by the slot values sent in the snapshot: main-inventory indices for upgrades,
		 * encoded slot references for repairs.
		 */
		private final Map<Integer, ItemStack> expectedArmorStacks = new HashMap<>();

		private Session(UUID sessionId, UUID forgeId, BlockPos root, String dimensionId, long now) {
			this.sessionId = sessionId;
			this.forgeId = forgeId;
			this.root = root;
			this.dimensionId = dimensionId;
			// The timers start one limit in the past, so the first action, refresh and stale reply
			// are not throttled.
			this.lastPacketTick = now - ACTION_RATE_LIMIT_TICKS;
			this.lastActivityTick = now;
			this.lastOpenSnapshotTick = now;
			this.lastRefreshBuildTick = now - REFRESH_REBUILD_RATE_LIMIT_TICKS;
			this.lastStaleResponseTick = now - STALE_RESPONSE_RATE_LIMIT_TICKS;
			this.lastCoalescedResponseTick = now - REFRESH_REBUILD_RATE_LIMIT_TICKS;
		}
	}

	private static final class Result {
		private final int nonce;
		private final ArmorForgeNetwork.Action action;
		private final String status;
		private final String message;

		/**
		 * The client reads status as "success" or "rejected"; a null message is stored as an empty
		 * string.
		 */
		private Result(int nonce, ArmorForgeNetwork.Action action, String status, String message) {
			this.nonce = nonce;
			this.action = action;
			this.status = status;
			this.message = message == null ? "" : message;
		}

		private static Result success(int nonce, ArmorForgeNetwork.Action action, String message) {
			return new Result(nonce, action, "success", message);
		}

		private static Result rejected(int nonce, ArmorForgeNetwork.Action action, String message) {
			return new Result(nonce, action, "rejected", message);
		}
	}
}
