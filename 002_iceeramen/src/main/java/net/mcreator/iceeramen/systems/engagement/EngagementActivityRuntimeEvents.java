/*
 * Forge event handlers that turn server-side player events into calls on EngagementActivityTracker
 * and EngagementRewardsService. Lifecycle events (login, logout, respawn, dimension change and
 * death) are forwarded as state changes. Block breaks, placements, crafting, smelting, fishing and
 * damage dealt become recorded actions, each tagged with an evidence string built by the private
 * helpers at the end. Most player handlers first pass the player through serverPlayer, so
 * client-side players are dropped. At shutdown the tracker is flushed while the server is
 * stopping, and its runtime is cleared once the server has stopped.
 */
package net.mcreator.iceeramen.systems.engagement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Converts Minecraft runtime evidence into server-owned idle activity signals.
 *
 * Only Forge server events are treated as evidence of gameplay activity.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class EngagementActivityRuntimeEvents {
	private EngagementActivityRuntimeEvents() {
	}

	/**
	 * LOWEST priority makes each handler run after handlers registered at higher priorities, so it
	 * sees the event in its final state.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null)
			EngagementActivityTracker.onLogin(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null)
			EngagementActivityTracker.onLogout(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null)
			EngagementActivityTracker.onRespawn(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onClone(PlayerEvent.Clone event) {
		// Both the old and the new player must be server players; the markers are copied from the
		// original onto its replacement.
		if (event.getOriginal() instanceof ServerPlayerEntity
				&& event.getPlayer() instanceof ServerPlayerEntity) {
			EngagementRewardsService.copyPlayerMarkersForClone(
					(ServerPlayerEntity) event.getOriginal(), (ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null)
			EngagementActivityTracker.onDimensionTransition(player);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerDeath(LivingDeathEvent event) {
		// LivingDeathEvent fires for every living entity, so only server players are forwarded;
		// this handler checks the type alone rather than going through serverPlayer.
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			EngagementActivityTracker.onUnavailable((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// ServerTickEvent fires in both the START and END phases; filtering to END makes the
		// tracker tick once per server tick.
		if (event.phase == TickEvent.Phase.END)
			EngagementActivityTracker.tick(ServerLifecycleHooks.getCurrentServer());
	}

	/**
	 * With receiveCanceled = false, a break canceled by an earlier handler is not delivered, so
	 * only breaks that still stand are recorded.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onBlockBroken(BlockEvent.BreakEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null) {
			EngagementActivityTracker.recordSuccessfulServerAction(player, "block_break",
					blockEvidence(player, event.getPos()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
		// The placement event reports a generic entity, so the player is checked by type here
		// instead of through serverPlayer.
		if (event.getEntity() instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) event.getEntity();
			EngagementActivityTracker.recordSuccessfulServerAction(player, "block_place",
					blockEvidence(player, event.getPos()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		// A null crafted stack, or one for which func_190926_b returns true, records nothing.
		if (player != null && event.getCrafting() != null && !event.getCrafting().func_190926_b()) {
			EngagementActivityTracker.recordSuccessfulServerAction(player, "craft",
					itemEvidence(event.getCrafting()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onItemSmelted(PlayerEvent.ItemSmeltedEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player != null && event.getSmelting() != null && !event.getSmelting().func_190926_b()) {
			EngagementActivityTracker.recordSuccessfulServerAction(player, "smelt",
					itemEvidence(event.getSmelting()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onItemFished(ItemFishedEvent event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		// A null or empty drop list records nothing, but a non-empty list whose stacks are all
		// filtered out still records, with the evidence "empty".
		if (player != null && event.getDrops() != null && !event.getDrops().isEmpty()) {
			EngagementActivityTracker.recordSuccessfulServerAction(player, "fish",
					fishingEvidence(event.getDrops()));
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
	public static void onSuccessfulDamage(LivingDamageEvent event) {
		// Damage outside a ServerWorld is ignored, as are amounts that are NaN, infinite, zero or
		// negative, so only positive finite hits count as combat.
		if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld)
				|| !Float.isFinite(event.getAmount()) || event.getAmount() <= 0.0F) {
			return;
		}
		ServerPlayerEntity attacker = resolveCombatActivityPlayer(
				event.getSource(), event.getEntityLiving(),
				(ServerWorld) event.getEntityLiving().field_70170_p);
		// Self-inflicted damage, where the resolved player is the target itself, is not credited.
		if (attacker != null && attacker != event.getEntityLiving()) {
			EngagementActivityTracker.recordSuccessfulCombatAction(attacker);
		}
	}

	/**
	 * Credits only the player, never a squad NPC: damage attributed to a squad
	 * NPC yields null.
	 */
	static ServerPlayerEntity resolveCombatActivityPlayer(DamageSource source, Entity target,
			ServerWorld world) {
		// The squad check runs first, so damage attributed to a squad NPC returns null before any
		// responsible player is looked up.
		if (ShinobiDamageFeedbackAttribution.isDamageAttributedTo(source, target, world,
				ShinobiSquadSystem::isSquadNpc)) {
			return null;
		}
		return ShinobiDamageFeedbackAttribution.resolveResponsiblePlayer(source, target, world);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerSaved(PlayerEvent.SaveToFile event) {
		ServerPlayerEntity player = serverPlayer(event.getPlayer());
		if (player == null)
			return;
		try {
			EngagementRewardsService.onPlayerSaved(player);
		} catch (RuntimeException ignored) {
			// A failed rewards save must not propagate out of this event handler.
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStopping(FMLServerStoppingEvent event) {
		// Runs before onServerStopped, so the tracker is flushed before its runtime state is
		// cleared.
		EngagementActivityTracker.flushForShutdown();
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onServerStopped(FMLServerStoppedEvent event) {
		EngagementActivityTracker.clearRuntime();
		EngagementRewardsService.onServerStopped();
	}

	private static ServerPlayerEntity serverPlayer(PlayerEntity player) {
		// Returns null unless the player is a ServerPlayerEntity with a non-null field_70170_p
		// whose field_72995_K flag is false; every caller treats null as "ignore this event".
		if (!(player instanceof ServerPlayerEntity) || player.field_70170_p == null)
			return null;
		if (player.field_70170_p.field_72995_K)
			return null;
		return (ServerPlayerEntity) player;
	}

	private static String blockEvidence(ServerPlayerEntity player, BlockPos position) {
		// Joins a value taken from the player's world and the position's func_218275_a() value
		// with "@" to form the block evidence string.
		return player.field_70170_p.func_234923_W_().func_240901_a_() + "@" + position.func_218275_a();
	}

	private static String itemEvidence(ItemStack stack) {
		// Falls back to "unregistered" when the item has no registry name.
		ResourceLocation id = stack.func_77973_b().getRegistryName();
		return id == null ? "unregistered" : id.toString();
	}

	private static String fishingEvidence(List<ItemStack> drops) {
		List<String> parts = new ArrayList<>();
		for (ItemStack stack : drops) {
			// Skips null stacks and those for which func_190926_b is true. Each remaining stack
			// becomes its item evidence followed by "x" and its func_190916_E value.
			if (stack != null && !stack.func_190926_b())
				parts.add(itemEvidence(stack) + "x" + stack.func_190916_E());
		}
		// Sorting makes the string independent of drop order. Cod with a func_190916_E of 2 and
		// salmon with 1 give "minecraft:codx2,minecraft:salmonx1" in either order.
		Collections.sort(parts);
		return parts.isEmpty() ? "empty" : String.join(",", parts);
	}
}
