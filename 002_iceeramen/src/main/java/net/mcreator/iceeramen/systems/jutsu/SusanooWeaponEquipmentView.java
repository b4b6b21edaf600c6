/*
 * Answers which Susanoo weapon a player currently has and which items it puts in their hands, on
 * either logical side. On the server it asks SusanooWeaponActionSystem and SusanooModeSystem
 * directly. On the client it calls resolvers that must be installed first; until then it reports
 * no weapon and stage 0. The off-hand Yata Mirror stack is cached per player and dropped once that
 * player's weapon no longer has a shield.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.item.Items;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class SusanooWeaponEquipmentView {
	private static volatile ClientResolver clientResolver;
	private static volatile ClientStageResolver clientStageResolver;
	/**
	 * Weak keys let an entry go once its player object is unreachable, and the synchronized
	 * wrapper serialises each individual map call.
	 */
	private static final Map<PlayerEntity, ItemStack> SHIELDS = Collections.synchronizedMap(new WeakHashMap<>());

	private SusanooWeaponEquipmentView() {}

	public static boolean isVirtualWeapon(ItemStack stack) {
		// Null or empty stacks are never virtual weapons; otherwise the item's registry id is
		// checked.
		return stack != null && !stack.func_190926_b() && isVirtualWeaponId(stack.func_77973_b().getRegistryName());
	}

	/**
	 * Only these five paths in the iceeramen namespace count. bow_of_susanoo is not among them, so
	 * the bow's item is not treated as a virtual weapon here.
	 */
	static boolean isVirtualWeaponId(ResourceLocation id) {
		if (id == null || !"iceeramen".equals(id.func_110624_b())) return false;
		String path = id.func_110623_a();
		return "sword_of_susanoo".equals(path) || "dual_sword_of_susanoo".equals(path)
				|| "susanoo_weapon_totsuka".equals(path) || "susanoo_weapon_drill".equals(path)
				|| "susanoo_weapon_yata_mirror".equals(path);
	}

	public interface ClientResolver {
		@Nullable SusanooWeaponDefinition resolve(PlayerEntity player);
	}

	public static void installClientResolver(ClientResolver resolver) {
		if (resolver == null) throw new IllegalArgumentException("Susanoo weapon client resolver is required.");
		clientResolver = resolver;
	}

	/**
	 * On the server only a ServerPlayerEntity can resolve. On the client the resolver is read once
	 * into a local, so a concurrent install cannot swap it between the null check and the call.
	 */
	@Nullable public static SusanooWeaponDefinition resolve(PlayerEntity player) {
		if (player == null || player.field_70170_p == null) return null;
		if (!player.field_70170_p.field_72995_K) {
			return player instanceof ServerPlayerEntity ? SusanooWeaponActionSystem.getEquippedDefinition((ServerPlayerEntity)player) : null;
		}
		ClientResolver resolver = clientResolver;
		return resolver == null ? null : resolver.resolve(player);
	}

	/**
	 * True for any equipment definition, which includes the Totsuka, the Yata Mirror and the drill
	 * as well as swords.
	 */
	public static boolean isSwordEquipped(PlayerEntity player) {
		SusanooWeaponDefinition definition = resolve(player);
		return definition != null && definition.isEquipment();
	}

	/**
	 * Requires a main-hand item, so a lone Yata Mirror with OFF_HAND_TOOL gives false while the
	 * combined Totsuka and Yata gives true.
	 */
	public static boolean isArmed(PlayerEntity player) {
		SusanooWeaponDefinition definition = resolve(player);
		return definition != null && definition.isEquipment() && definition.itemForHand(Hand.MAIN_HAND) != null;
	}

	public interface ClientStageResolver { int activeStage(PlayerEntity player); }

	public static void installClientStageResolver(ClientStageResolver resolver) {
		if (resolver == null) throw new IllegalArgumentException("Susanoo client stage resolver is required.");
		clientStageResolver = resolver;
	}

	/**
	 * True only at active stage 4 or 5. A client with no stage resolver uses stage 0 and so
	 * returns false.
	 */
	public static boolean usesShellWeaponsOnly(PlayerEntity player) {
		if (player == null || player.field_70170_p == null) return false;
		if (!player.field_70170_p.field_72995_K) {
			return SusanooModeSystem.isActiveStage(player, 4) || SusanooModeSystem.isActiveStage(player, 5);
		}
		ClientStageResolver resolver = clientStageResolver;
		int stage = resolver == null ? 0 : resolver.activeStage(player);
		return stage == 4 || stage == 5;
	}

	/**
	 * Any non-shield result also clears the cached mirror so a stale stack is not reused. The main
	 * hand gets an empty stack for a lone mirror, or a new blade stack on every call for the
	 * combined kind. The off hand gets the one cached mirror stack.
	 */
	@Nullable public static ItemStack shieldStack(PlayerEntity player, Hand hand) {
		SusanooWeaponDefinition definition = resolve(player);
		if (definition == null || !definition.hasShield()) {
			SHIELDS.remove(player);
			return null;
		}
		if (hand == Hand.MAIN_HAND) {
			if (definition.getKind() == SusanooWeaponDefinition.Kind.YATA_MIRROR) return ItemStack.field_190927_a;
			Item blade = ForgeRegistries.ITEMS.getValue(definition.itemForHand(hand));
			return blade == null ? ItemStack.field_190927_a : new ItemStack(blade);
		}
		return SHIELDS.computeIfAbsent(player, key -> {
			Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("iceeramen", "susanoo_weapon_yata_mirror"));
			// The registry lookup is checked for both null and air, and either one fails loudly
			// rather than caching an air stack.
			if (item == null || item == Items.field_190931_a) throw new IllegalStateException("Missing virtual Yata Mirror item");
			return new ItemStack(item);
		});
	}
}
