/*
 * Gives a player the starter katana and a starter fishing rod once each, recording each grant as a
 * boolean flag in the tag from ShinobiBuildSystem.getData. Before that it runs the katana
 * migration from StarterKatanaProgression.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.fishing.FishingRodTier;
import net.mcreator.iceeramen.systems.weapons.StarterKatanaProgression;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.items.ItemHandlerHelper;
import net.minecraftforge.registries.ForgeRegistries;

public final class StarterEquipmentSystem {

	/**
	 * Flag keys in the persisted player data. Once a flag is set, this class never hands out that
	 * item again.
	 */
	private static final String STARTER_ITACHI_KATANA_GRANTED = "starter_itachi_katana_granted";
	private static final String STARTER_FISHING_ROD_GRANTED = "starter_fishing_rod_granted";
	private static final ResourceLocation STARTER_ITACHI_KATANA = new ResourceLocation("iceeramen", "itachi_katana");

	private StarterEquipmentSystem() {
	}

	public static void grantStarterEquipment(ServerPlayerEntity player) {
		if (player == null) {
			throw new IllegalArgumentException("Starter equipment grant requires a server player.");
		}
		StarterKatanaProgression.migratePlayerOwnedKatanas(player);
		CompoundNBT persistedPlayerData = ShinobiBuildSystem.getData(player);
		if (!persistedPlayerData.func_74767_n(STARTER_ITACHI_KATANA_GRANTED)) {
			// The item is looked up before the flag is set, so a missing registry entry throws and
			// leaves the flag unset, and a later call tries again.
			ItemStack katana = new ItemStack(getStarterItem(STARTER_ITACHI_KATANA));
			persistedPlayerData.func_74757_a(STARTER_ITACHI_KATANA_GRANTED, true);
			ItemHandlerHelper.giveItemToPlayer(player, katana);
		}
		// The rod flag is set even when no rod is given, so a player who already carries a
		// recognized rod never receives the starter rod later.
		if (!persistedPlayerData.func_74767_n(STARTER_FISHING_ROD_GRANTED)) {
			persistedPlayerData.func_74757_a(STARTER_FISHING_ROD_GRANTED, true);
			if (!hasRecognizedFishingRod(player)) {
				ItemHandlerHelper.giveItemToPlayer(player, new ItemStack(Items.field_151112_aM));
			}
		}
	}

	/**
	 * Scans two stack collections of the player's inventory and returns true at the first stack
	 * FishingRodTier recognizes.
	 */
	static boolean hasRecognizedFishingRod(ServerPlayerEntity player) {
		for (ItemStack stack : player.field_71071_by.field_70462_a) {
			if (FishingRodTier.isRecognizedRod(stack)) {
				return true;
			}
		}
		for (ItemStack stack : player.field_71071_by.field_184439_c) {
			if (FishingRodTier.isRecognizedRod(stack)) {
				return true;
			}
		}
		return false;
	}

	private static Item getStarterItem(ResourceLocation itemId) {
		Item item = ForgeRegistries.ITEMS.getValue(itemId);
		if (item == null) {
			throw new IllegalStateException("Missing starter equipment item " + itemId + ".");
		}
		return item;
	}
}
