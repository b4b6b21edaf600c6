/*
 * Registers five bait items and four tiered rod items as suppliers, and exposes the instances
 * Forge injects into the ObjectHolder fields. Those fields stay null until injection happens, so
 * baitItems and customRodItems drop any nulls and itemFor may return null. On the client, queued
 * setup work adds a "cast" model property to each custom rod. It also subscribes a tooltip handler
 * that appends the BASIC tier lines to the item itemFor maps to FishingRodTier.BASIC.
 */
package net.mcreator.iceeramen.systems.fishing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.itemgroup.ShinobiWeaponsTabElement;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.FishingRodItem;
import net.minecraft.item.Item;
import net.minecraft.item.ItemModelsProperties;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.item.Rarity;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ObjectHolder;

@IceeramenModElements.ModElement.Tag
public final class FishingItems extends IceeramenModElements.ModElement {
	private static final ResourceLocation CAST_PROPERTY = new ResourceLocation("cast");
	@ObjectHolder("iceeramen:basic_bait")
	public static final Item BASIC_BAIT = null;
	@ObjectHolder("iceeramen:scented_bait")
	public static final Item SCENTED_BAIT = null;
	@ObjectHolder("iceeramen:chakra_bait")
	public static final Item CHAKRA_BAIT = null;
	@ObjectHolder("iceeramen:master_bait")
	public static final Item MASTER_BAIT = null;
	@ObjectHolder("iceeramen:sage_bait")
	public static final Item SAGE_BAIT = null;
	@ObjectHolder("iceeramen:reinforced_fishing_rod")
	public static final Item REINFORCED_FISHING_ROD = null;
	@ObjectHolder("iceeramen:shinobi_fishing_rod")
	public static final Item SHINOBI_FISHING_ROD = null;
	@ObjectHolder("iceeramen:chakra_fishing_rod")
	public static final Item CHAKRA_FISHING_ROD = null;
	@ObjectHolder("iceeramen:sage_fishing_rod")
	public static final Item SAGE_FISHING_ROD = null;

	public FishingItems(IceeramenModElements elements) {
		super(elements, 9912);
	}

	@Override
	public void initElements() {
		// Each tier gets a fixed rarity here. The registry name itself comes from
		// tier.registryId(), so it must agree with the ObjectHolder ids above.
		registerBait(FishingBaitTier.BASIC, Rarity.COMMON);
		registerBait(FishingBaitTier.SCENTED, Rarity.COMMON);
		registerBait(FishingBaitTier.CHAKRA, Rarity.UNCOMMON);
		registerBait(FishingBaitTier.MASTER, Rarity.RARE);
		registerBait(FishingBaitTier.SAGE, Rarity.EPIC);
		registerRod(FishingRodTier.REINFORCED, Rarity.UNCOMMON);
		registerRod(FishingRodTier.SHINOBI, Rarity.RARE);
		registerRod(FishingRodTier.CHAKRA, Rarity.RARE);
		registerRod(FishingRodTier.SAGE, Rarity.EPIC);
	}

	private void registerBait(FishingBaitTier tier, Rarity rarity) {
		// A supplier is added rather than an item, so the item is built only when elements
		// consumes the list. Bait stacks to 64.
		elements.items.add(() -> new FishingBaitItem(tier,
				new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200917_a(64).func_208103_a(rarity)).setRegistryName(tier.registryId()));
	}

	private void registerRod(FishingRodTier tier, Rarity rarity) {
		// The maximum damage comes from the rod tier's durability, so each tier wears out at its
		// own rate.
		elements.items.add(() -> new TieredFishingRodItem(tier,
				new Item.Properties().func_200916_a(ShinobiWeaponsTabElement.tab).func_200918_c(tier.durability()).func_208103_a(rarity)).setRegistryName(tier.registryId()));
	}

	@Override
	@OnlyIn(Dist.CLIENT)
	public void clientLoad(FMLClientSetupEvent event) {
		// The property registration runs as queued work instead of directly inside the event
		// handler.
		event.enqueueWork(() -> ClientOnly.register());
	}

	public static List<Item> baitItems() {
		return immutableNonNullItems(BASIC_BAIT, SCENTED_BAIT, CHAKRA_BAIT, MASTER_BAIT, SAGE_BAIT);
	}

	public static List<Item> customRodItems() {
		return immutableNonNullItems(REINFORCED_FISHING_ROD, SHINOBI_FISHING_ROD, CHAKRA_FISHING_ROD, SAGE_FISHING_ROD);
	}

	@Nullable
	public static Item itemFor(FishingBaitTier tier) {
		if (tier == null)
			return null;
		switch (tier) {
		case BASIC:
			return BASIC_BAIT;
		case SCENTED:
			return SCENTED_BAIT;
		case CHAKRA:
			return CHAKRA_BAIT;
		case MASTER:
			return MASTER_BAIT;
		case SAGE:
			return SAGE_BAIT;
		default:
			return null;
		}
	}

	@Nullable
	public static Item itemFor(FishingRodTier tier) {
		if (tier == null)
			return null;
		switch (tier) {
		case BASIC:
			return Items.field_151112_aM;
		case REINFORCED:
			return REINFORCED_FISHING_ROD;
		case SHINOBI:
			return SHINOBI_FISHING_ROD;
		case CHAKRA:
			return CHAKRA_FISHING_ROD;
		case SAGE:
			return SAGE_FISHING_ROD;
		default:
			return null;
		}
	}

	/**
	 * Nulls are filtered out and the list is wrapped as unmodifiable, so callers get an empty list
	 * if nothing has been injected yet.
	 */
	private static List<Item> immutableNonNullItems(Item... candidates) {
		ArrayList<Item> items = new ArrayList<>();
		for (Item candidate : candidates) {
			if (candidate != null)
				items.add(candidate);
		}
		return Collections.unmodifiableList(items);
	}

	@OnlyIn(Dist.CLIENT)
	private static final class ClientOnly {
		/**
		 * This guard stops the property registration and the event-bus subscription from happening
		 * twice if register runs again.
		 */
		private static boolean registered;

		private static void register() {
			if (registered)
				return;
			registered = true;
			registerCastProperty(FishingItems.REINFORCED_FISHING_ROD);
			registerCastProperty(FishingItems.SHINOBI_FISHING_ROD);
			registerCastProperty(FishingItems.CHAKRA_FISHING_ROD);
			registerCastProperty(FishingItems.SAGE_FISHING_ROD);
			MinecraftForge.EVENT_BUS.register(new ClientOnly());
		}

		private static void registerCastProperty(Item item) {
			if (item == null)
				return;
			// The property reads 1.0 only when the stack is in a counted hand, the holder is a
			// PlayerEntity and its field_71104_cf is non-null; otherwise it reads 0.0.
			ItemModelsProperties.func_239418_a_(item, CAST_PROPERTY, (stack, world, entity) -> {
				if (entity == null)
					return 0.0F;
				// Stacks are compared by identity, so only the exact held instance counts as being
				// in hand.
				boolean mainHand = entity.func_184614_ca() == stack;
				boolean offHand = entity.func_184592_cb() == stack;
				// A rod in the main hand takes precedence over one held in the offhand.
				if (entity.func_184614_ca().func_77973_b() instanceof FishingRodItem)
					offHand = false;
				// Example: with rods in both hands, the offhand stack gets offHand=false and
				// mainHand=false, so it renders as not cast while the main-hand rod can read 1.0.
				return (mainHand || offHand) && entity instanceof PlayerEntity && ((PlayerEntity) entity).field_71104_cf != null ? 1.0F : 0.0F;
			});
		}

		@SubscribeEvent
		public void onVanillaFishingRodTooltip(ItemTooltipEvent event) {
			ItemStack stack = event.getItemStack();
			if (!stack.func_190926_b() && stack.func_77973_b() == Items.field_151112_aM)
				TieredFishingRodItem.appendTierTooltip(FishingRodTier.BASIC, event.getToolTip());
		}
	}
}
