/*
 * Forge event subscriber that shields facility blocks and forwards player and server lifecycle
 * events to MiningFacilityService. A server-side break on a facility block is canceled unless the
 * service reports a structure mutation. The handler then only picks a rejection message or queues
 * a removal through CreativeStructureRemovalService. Explosions drop facility blocks from their
 * affected list in every dimension except the Overworld. In the Overworld they are dropped only
 * when the data is quarantined or the position holds a reservation. Player login, logout, death,
 * dimension change and clone events route to loot delivery, cancellation and receipt copying. The
 * server tick and stop events drive and then clear the service runtime.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.Iterator;

import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalService;
import net.mcreator.iceeramen.systems.structures.CreativeStructureRemovalTargeting;
import net.minecraft.block.Block;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

/**
 * Runtime guard for facility blocks against breaking and explosions, plus the
 * per-tick and player lifecycle hooks of the facility service.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MiningFacilityRuntimeEvents {
	private MiningFacilityRuntimeEvents() {}

	/**
	 * HIGHEST priority applies the cancel before handlers at lower priorities run.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBreak(BlockEvent.BreakEvent event) {
		// The mutation flag lets the service's own block edits go through.
		if (!(event.getWorld() instanceof ServerWorld) || MiningFacilityService.isStructureMutation())
			return;
		ServerWorld world = (ServerWorld) event.getWorld();
		if (!isFacilityStructureBlock(world, event.getPos()))
			return;
		// Because the cancel comes first, every later return still leaves the block in place.
		event.setCanceled(true);
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			if (event.getPlayer() instanceof ServerPlayerEntity)
				MiningFacilityService.reject((ServerPlayerEntity) event.getPlayer(), null,
						"Mining facilities can only be removed in the Overworld.");
			return;
		}

		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		if (data.isQuarantined()) {
			if (event.getPlayer() instanceof ServerPlayerEntity)
				MiningFacilityService.reject((ServerPlayerEntity) event.getPlayer(), null,
						"Mining facility data is quarantined and read-only.");
			return;
		}
		// A block with no reservation is refused before any owner lookup.
		if (!data.hasReservationAt(event.getPos())) {
			if (event.getPlayer() instanceof ServerPlayerEntity)
				MiningFacilityService.reject((ServerPlayerEntity) event.getPlayer(), null,
						"This facility block has no active removal reservation.");
			return;
		}
		// May return null. A creative-path player then gets the ambiguous-owner message, and
		// others get a rejection without a facility id.
		MiningFacilityWorldData.FacilityIndexEntry entry = data.findUniqueActiveAt(event.getPos());
		// Breaks by non-player sources stay canceled without any message.
		if (!(event.getPlayer() instanceof ServerPlayerEntity))
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) event.getPlayer();
		// The removal is queued with the facility id and root position only when both player
		// checks pass and the block has one active owner entry.
		if (player.func_184812_l_() && !player.func_175149_v() && entry != null) {
			CreativeStructureRemovalService.enqueue(player,
					CreativeStructureRemovalTargeting.Kind.MINING_FACILITY,
					entry.facilityId, entry.rootPos);
		} else if (player.func_184812_l_() && !player.func_175149_v()) {
			MiningFacilityService.reject(player, null,
					"This facility part has an ambiguous or pending owner and cannot be removed safely.");
		} else {
			MiningFacilityService.reject(player, entry == null ? null : entry.facilityId,
					"Mining facilities can only be damaged after a hostile capture, using M1 or jutsu attacks.");
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onExplosion(ExplosionEvent.Detonate event) {
		if (!(event.getWorld() instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) event.getWorld();
		// Outside the Overworld, every facility block leaves the list without consulting world
		// data.
		if (!World.field_234918_g_.equals(world.func_234923_W_())) {
			event.getAffectedBlocks().removeIf(blockPos -> isFacilityStructureBlock(world, blockPos));
			return;
		}
		MiningFacilityWorldData data = MiningFacilityWorldData.get(world);
		Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();
		while (iterator.hasNext()) {
			BlockPos pos = iterator.next();
			// Facility blocks in an unquarantined Overworld with no reservation stay in the list
			// and can be destroyed. iterator.remove avoids a ConcurrentModificationException
			// during the scan.
			if (isFacilityStructureBlock(world, pos) && (data.isQuarantined() || data.hasReservationAt(pos)))
				iterator.remove();
		}
	}

	private static boolean isFacilityStructureBlock(ServerWorld world, BlockPos pos) {
		// A block counts as part of a facility when it is the shared part block or any block that
		// MiningFacilityContent maps to a resource.
		Block block = world.func_180495_p(pos).func_177230_c();
		return block == MiningFacilityContent.FACILITY_PART_BLOCK
				|| MiningFacilityContent.resourceOf(block) != null;
	}

	/**
	 * LOWEST priority runs queued-loot delivery after the other login handlers.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			MiningFacilityService.deliverQueuedLoot((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			MiningFacilityService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			MiningFacilityService.cancelPlayer((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			MiningFacilityService.cancelPlayer((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Receipt state is copied for every clone, before the player type check that guards the
		// access invalidation.
		MiningFacilityService.copyPlayerReceiptState(event.getOriginal(), event.getPlayer());
		if (event.getPlayer() instanceof ServerPlayerEntity)
			MiningFacilityVillageAccess.invalidate(event.getPlayer().func_110124_au());
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Acting only in the END phase runs the service once per server tick and ignores START.
		if (event.phase == TickEvent.Phase.END)
			MiningFacilityService.tickServer(ServerLifecycleHooks.getCurrentServer());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		MiningFacilityService.clearRuntime();
	}
}
