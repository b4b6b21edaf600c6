/*
 * Server-side bookkeeping for the chakra saturation pool, which is kept as a numeric 'points'
 * entry in a compound under ROOT_KEY in each player's persistent data. ChakraSaturationPolicy does
 * all the arithmetic. Finishing a food item adds points, consumeTickAndGetRecovery drains them and
 * reports the chakra to restore, and death clears them while other clones copy them over. After a
 * grant, and on login, respawn and dimension change, sync sends the current pool to that player.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.config.IceeRamenConfig;
import net.mcreator.iceeramen.systems.survival.IceeRamenSurvivalSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Food;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.network.PacketDistributor;

/**
 * Stores a small amount of chakra from consumed food without granting
 * hunger/saturation effects.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChakraSaturationSystem {
	/**
	 * The stored value lives at ROOT_KEY then POINTS_KEY. TAG_COMPOUND and TAG_ANY_NUMERIC are the
	 * NBT type ids used to reject a wrongly typed entry.
	 */
	private static final String ROOT_KEY = "iceeramen_chakra_saturation";
	private static final String POINTS_KEY = "points";
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Remainders at or below this count as empty and remove the key, so tiny floating-point
	 * leftovers do not keep a pool alive.
	 */
	private static final double EMPTY_EPSILON = 0.0000001D;

	private ChakraSaturationSystem() {
	}

	/**
	 * Handles server players only. Hunger is enforced away before any grant, and food worth zero
	 * points grants nothing. A stack that passes both checks but has no Food metadata throws.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
		if (!(event.getEntityLiving() instanceof ServerPlayerEntity))
			return;
		ItemStack consumed = event.getItem();
		if (consumed == null || consumed.func_190926_b() || !consumed.func_222117_E())
			return;

		Food food = consumed.func_77973_b().func_219967_s();
		if (food == null)
			throw new IllegalStateException("Food item " + consumed.func_77973_b().getRegistryName() + " has no Food metadata.");
		double points = ChakraSaturationPolicy.foodSaturationPoints(food.func_221466_a(), food.func_221469_b());
		IceeRamenSurvivalSystem.enforceNoHunger((ServerPlayerEntity) event.getEntityLiving());
		if (points > 0.0D)
			grant((ServerPlayerEntity) event.getEntityLiving(), points);
	}

	/**
	 * A death clone clears the pool on both the old and the new player. Any other clone carries
	 * the remaining points across unchanged.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.isWasDeath()) {
			clear(event.getOriginal());
			clear(event.getPlayer());
			return;
		}
		double remaining = getRemainingPoints(event.getOriginal());
		setRemainingPoints(event.getPlayer(), remaining);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			sync((ServerPlayerEntity) event.getPlayer());
	}

	/**
	 * Respawn clears the pool unless the end-conquered flag is set, then always syncs.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			if (!event.isEndConquered())
				clear(event.getPlayer());
			sync((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			sync((ServerPlayerEntity) event.getPlayer());
	}

	/**
	 * Must be called with a server player. An empty pool returns 0 without writing or syncing.
	 * Otherwise one tick's drain is stored and converted to recovery. A sync goes out when the
	 * pool empties or when field_70173_aa is a multiple of 20. For example, 0.03 left drains to 0,
	 * removes the key and syncs at once.
	 */
	public static double consumeTickAndGetRecovery(ServerPlayerEntity player, double maxChakra) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			throw new IllegalArgumentException("Chakra saturation tick requires a server player.");
		double current = getRemainingPoints(player);
		if (current <= 0.0D)
			return 0.0D;

		double consumed = ChakraSaturationPolicy.consumedThisTick(current);
		double remaining = ChakraSaturationPolicy.remainingAfterTick(current);
		setRemainingPoints(player, remaining);
		if (remaining <= EMPTY_EPSILON || player.field_70173_aa % ChakraSaturationPolicy.TICKS_PER_SECOND == 0)
			sync(player);
		return ChakraSaturationPolicy.chakraRecovery(maxChakra, consumed);
	}

	/**
	 * Absent data reads as 0. A wrongly typed root or points entry, or a stored value outside
	 * 0..20, throws IllegalStateException, keeping corrupt saves apart from bad caller arguments.
	 */
	public static double getRemainingPoints(PlayerEntity player) {
		if (player == null)
			return 0.0D;
		CompoundNBT persistent = player.getPersistentData();
		if (!persistent.func_74764_b(ROOT_KEY))
			return 0.0D;
		if (!persistent.func_150297_b(ROOT_KEY, TAG_COMPOUND))
			throw new IllegalStateException("Chakra saturation root must be a compound.");
		CompoundNBT root = persistent.func_74775_l(ROOT_KEY);
		if (!root.func_150297_b(POINTS_KEY, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Chakra saturation points must be numeric.");
		double points = root.func_74769_h(POINTS_KEY);
		try {
			ChakraSaturationPolicy.requireValidPool(points, "Stored chakra saturation");
		} catch (IllegalArgumentException exception) {
			throw new IllegalStateException(exception.getMessage(), exception);
		}
		return points;
	}

	/**
	 * Adds on top of the current pool, capped at 20, then syncs; for example, 15 plus 7.2 stores
	 * 20.
	 */
	public static void grant(ServerPlayerEntity player, double addedPoints) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.func_201670_d())
			throw new IllegalArgumentException("Chakra saturation grant requires a server player.");
		double next = ChakraSaturationPolicy.stack(getRemainingPoints(player), addedPoints);
		setRemainingPoints(player, next);
		sync(player);
	}

	public static void clear(PlayerEntity player) {
		if (player != null)
			player.getPersistentData().func_82580_o(ROOT_KEY);
	}

	/**
	 * Validates before writing. An empty value removes the root so later reads take the absent
	 * path; otherwise a fresh compound replaces the old one.
	 */
	private static void setRemainingPoints(PlayerEntity player, double points) {
		if (player == null)
			throw new IllegalArgumentException("Chakra saturation state requires a player.");
		ChakraSaturationPolicy.requireValidPool(points, "Chakra saturation state");
		if (points <= EMPTY_EPSILON) {
			clear(player);
			return;
		}
		CompoundNBT root = new CompoundNBT();
		root.func_74780_a(POINTS_KEY, points);
		player.getPersistentData().func_218657_a(ROOT_KEY, root);
	}

	/**
	 * Re-reads the stored pool, so corrupt data throws here too. The message also carries the
	 * no-hunger config flag and goes only to this player.
	 */
	public static void sync(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Chakra saturation sync requires a server player.");
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player),
				new ShinobiProfileSyncService.ChakraSaturationSyncMessage(getRemainingPoints(player),
						IceeRamenConfig.isNoHungerEnabled()));
	}
}
