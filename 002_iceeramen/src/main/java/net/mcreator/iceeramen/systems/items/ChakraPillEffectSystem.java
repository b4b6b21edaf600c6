/*
 * Runs the server-side effects of the two chakra pills. The brown pill restores 150 chakra at
 * once, scaled by the Akimichi multiplier and capped at the player's max. The red pill only stores
 * a 400-tick countdown in a compound under ROOT_KEY in the player's persistent data; each
 * END-phase server tick then restores a share, counts down, and deletes the compound at zero. The
 * item cooldown mirrors the remaining ticks and is reapplied on login, respawn and dimension
 * change. A death clone wipes the state, and any other clone copies it.
 */
package net.mcreator.iceeramen.systems.items;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ChakraPillEffectSystem {
	public static final int EFFECT_DURATION_TICKS = 400;
	public static final double BROWN_TOTAL_CHAKRA = 150.0;
	public static final double RED_TOTAL_CHAKRA = 500.0;
	/**
	 * 500 / 400 = 1.25 chakra per tick, so a full run restores 500 before the multiplier.
	 */
	public static final double RED_CHAKRA_PER_TICK = RED_TOTAL_CHAKRA / EFFECT_DURATION_TICKS;

	private static final String ROOT_KEY = "iceeramen_chakra_pills";
	private static final String LEGACY_BROWN_REMAINING_KEY = "brown_remaining";
	private static final String RED_REMAINING_KEY = "red_remaining";
	private static final String BROWN_RECOVERY_SOURCE = "brown chakra pill";
	private static final String RED_RECOVERY_SOURCE = "red chakra pill recovery";

	private ChakraPillEffectSystem() {
	}

	public static void startBrownPill(ServerPlayerEntity player) {
		requireServerPlayer(player);
		JutsuCombatService.restoreRawChakra(player,
				BROWN_TOTAL_CHAKRA * AkimichiJutsuSystem.getChakraPillEffectMultiplier(player),
				ShinobiBuildSystem.getMaxChakra(player), BROWN_RECOVERY_SOURCE);
	}

	public static boolean startRedPill(ServerPlayerEntity player, Item pillItem) {
		requireServerPlayer(player);
		// A second red pill while one is active is refused with false rather than stacked or
		// restarted.
		if (hasActiveRedPill(player)) {
			return false;
		}
		// With create set, getRoot attaches an empty compound if none exists, so the write below
		// always has a home.
		CompoundNBT root = getRoot(player, true);
		root.func_74768_a(RED_REMAINING_KEY, EFFECT_DURATION_TICKS);
		saveRoot(player, root);
		if (pillItem != null) {
			// The cooldown equals the effect length, so the item stays locked for the whole 400
			// ticks.
			player.func_184811_cZ().func_185145_a(pillItem, EFFECT_DURATION_TICKS);
		}
		return true;
	}

	public static boolean hasActiveRedPill(PlayerEntity player) {
		CompoundNBT root = getRoot(player, false);
		return root != null && root.func_74762_e(RED_REMAINING_KEY) > 0;
	}

	public static int getRedRemainingTicks(PlayerEntity player) {
		CompoundNBT root = getRoot(player, false);
		// Clamped to 0..400 so a stray stored value never yields a negative or oversized cooldown.
		return root == null ? 0 : Math.max(0, Math.min(EFFECT_DURATION_TICKS, root.func_74762_e(RED_REMAINING_KEY)));
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayerEntity)
				|| event.player.field_70170_p == null || event.player.field_70170_p.field_72995_K) {
			return;
		}

		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		// When func_70089_S() is false, the pill state is dropped instead of ticked.
		if (!player.func_70089_S()) {
			clear(player);
			return;
		}

		tickEffects(player);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		if (event.isWasDeath()) {
			// On death, both the old and the new player entity lose the state, so an effect never
			// survives respawn.
			clear(event.getOriginal());
			clear(event.getPlayer());
			return;
		}

		CompoundNBT original = getRoot(event.getOriginal(), false);
		if (original != null) {
			// Without a death, the copied root lets the countdown carry on in the new player
			// entity.
			saveRoot(event.getPlayer(), original.func_74737_b());
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Reapplies the cooldown for what is left, so a player with 150 ticks remaining sees a
		// 150-tick cooldown again.
		refreshRedCooldown(event.getPlayer());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		refreshRedCooldown(event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		refreshRedCooldown(event.getPlayer());
	}

	private static void tickEffects(ServerPlayerEntity player) {
		CompoundNBT root = getRoot(player, false);
		if (root == null) {
			return;
		}

		// The old brown countdown key is removed on every tick, since the brown pill now works
		// instantly.
		root.func_82580_o(LEGACY_BROWN_REMAINING_KEY);

		int redRemaining = root.func_74762_e(RED_REMAINING_KEY);
		double recovery = 0.0;
		// Counts inside 1..400 pay out and decrement; any other value is treated as expired.
		// Trace: 400 restores 1.25 × multiplier and stores 399, while 1 restores, drops to 0,
		// removes the key and finishes.
		if (redRemaining > 0 && redRemaining <= EFFECT_DURATION_TICKS) {
			recovery += RED_CHAKRA_PER_TICK * AkimichiJutsuSystem.getChakraPillEffectMultiplier(player);
			redRemaining--;
		} else {
			redRemaining = 0;
		}

		if (redRemaining > 0) {
			root.func_74768_a(RED_REMAINING_KEY, redRemaining);
		} else {
			root.func_82580_o(RED_REMAINING_KEY);
		}

		boolean finished = redRemaining == 0;
		// Finishing removes the whole root compound; otherwise the decremented count is saved.
		if (finished) {
			clear(player);
		} else {
			saveRoot(player, root);
		}

		// Restoration runs after the state update and uses the amount actually restored: nothing
		// restored (for example at max chakra) means no sync, the last tick flushes at once, and
		// earlier ticks sync throttled.
		if (recovery > 0.0) {
			double maxChakra = ShinobiBuildSystem.getMaxChakra(player);
			double restored = JutsuCombatService.restoreRawChakra(player, recovery, maxChakra, RED_RECOVERY_SOURCE,
					false);
			if (restored > 0.0) {
				if (finished) {
					JutsuCombatService.flushRawChakraSync(player, RED_RECOVERY_SOURCE);
				} else {
					JutsuCombatService.syncRawChakraThrottled(player, RED_RECOVERY_SOURCE);
				}
			}
		}
	}

	private static void refreshRedCooldown(PlayerEntity player) {
		int remaining = getRedRemainingTicks(player);
		// Skipped while the holder field is still null.
		if (remaining > 0 && ChakraPillItems.RED_CHAKRA_PILL != null) {
			player.func_184811_cZ().func_185145_a(ChakraPillItems.RED_CHAKRA_PILL, remaining);
		}
	}

	private static CompoundNBT getRoot(PlayerEntity player, boolean create) {
		if (player == null) {
			return null;
		}
		CompoundNBT persistent = player.getPersistentData();
		// Requires ROOT_KEY to hold tag type 10; any other value counts as absent.
		if (persistent.func_150297_b(ROOT_KEY, 10)) {
			return persistent.func_74775_l(ROOT_KEY);
		}
		// Lookups without create never alter the player's data.
		if (!create) {
			return null;
		}
		CompoundNBT root = new CompoundNBT();
		persistent.func_218657_a(ROOT_KEY, root);
		return root;
	}

	private static void saveRoot(PlayerEntity player, CompoundNBT root) {
		if (player == null || root == null) {
			return;
		}
		player.getPersistentData().func_218657_a(ROOT_KEY, root);
	}

	private static void clear(PlayerEntity player) {
		if (player != null) {
			player.getPersistentData().func_82580_o(ROOT_KEY);
		}
	}

	public static void clearForExamReset(ServerPlayerEntity player) {
		requireServerPlayer(player);
		clear(player);
	}

	private static void requireServerPlayer(ServerPlayerEntity player) {
		// Rejects null, a player with no world, and a world whose field_72995_K is set.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException("Chakra pill effects require a server player.");
		}
	}
}
