// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.Item (with Forge's additions), only the members the mod calls.
package net.minecraft.item;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.util.ActionResult;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.Hand;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.registries.ForgeRegistryEntry;

public class Item extends ForgeRegistryEntry<Item> implements IItemProvider {
	public static final Map<Block, Item> field_179220_a = new HashMap<>();
	protected static final Random field_77697_d = new Random();

	protected final ItemGroup field_77701_a;
	private final Rarity rarity;
	private final int maxStackSize;
	private final int maxDamage;
	private final boolean burnable;
	private final Food food;
	private final Item containerItem;
	private final boolean canRepair;

	public Item(Properties properties) {
		this.field_77701_a = properties.group;
		this.rarity = properties.rarity;
		this.maxStackSize = properties.maxStackSize;
		this.maxDamage = properties.maxDamage;
		this.burnable = !properties.immuneToFire;
		this.food = properties.food;
		this.containerItem = properties.containerItem;
		this.canRepair = properties.canRepair;
	}

	@Override public Item func_199767_j() { return this; }
	public ItemGroup func_77640_w() { return field_77701_a; }
	public int func_77639_j() { return maxStackSize; }
	public boolean func_77645_m() { return maxDamage > 0; }
	public Food func_219967_s() { return food; }
	public boolean func_219971_r() { return food != null; }
	public Item func_77668_q() { return containerItem; }
	public boolean isRepairable(ItemStack stack) { return canRepair && func_77645_m(); }
	/**
	 * Always the rarity from the properties, while the game raises an enchanted common or uncommon
	 * item to rare and a rare one to epic.
	 */
	public Rarity func_77613_e(ItemStack stack) { return rarity; }
	/**
	 * A missing registry name gives item.unregistered here, where the game gives
	 * item.unregistered_sadface; a slash in the path also stays a slash here, where the game turns
	 * it into a dot.
	 */
	public String func_77658_a() { ResourceLocation id = getRegistryName(); return id == null ? "item.unregistered" : "item." + id.func_110624_b() + "." + id.func_110623_a(); }
	public String func_77667_c(ItemStack stack) { return func_77658_a(); }
	public ITextComponent func_200296_o() { return new net.minecraft.util.text.TranslationTextComponent(func_77658_a()); }
	public ITextComponent func_200295_i(ItemStack stack) { return new net.minecraft.util.text.TranslationTextComponent(func_77667_c(stack)); }
	@Override public String toString() { ResourceLocation id = getRegistryName(); return id == null ? super.toString() : id.func_110623_a(); }

	/**
	 * Always passes with the held stack, so a food item cannot be eaten here, unlike the game,
	 * which starts eating when the player is able to eat.
	 */
	public ActionResult<ItemStack> func_77659_a(World world, PlayerEntity player, Hand hand) { return ActionResult.func_226250_c_(player.func_184586_b(hand)); }
	public ActionResultType func_195939_a(ItemUseContext context) { return ActionResultType.PASS; }
	public ItemStack func_77654_b(ItemStack stack, World world, LivingEntity entity) { return stack; }
	public void func_77615_a(ItemStack stack, World world, LivingEntity entity, int timeLeft) {}
	public void onUsingTick(ItemStack stack, LivingEntity player, int count) {}
	/**
	 * Zero even for food, and the use action below stays NONE for it, where the game gives food 32
	 * ticks, or 16 for fast food, and the EAT action.
	 */
	public int func_77626_a(ItemStack stack) { return 0; }
	public UseAction func_77661_b(ItemStack stack) { return UseAction.NONE; }
	public void func_77663_a(ItemStack stack, World world, Entity entity, int slot, boolean selected) {}
	public void func_77622_d(ItemStack stack, World world, PlayerEntity player) {}
	public boolean func_77644_a(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
	public void func_77624_a(ItemStack stack, World world, List<ITextComponent> tooltip, net.minecraft.client.util.ITooltipFlag flag) {}
	public boolean func_82789_a(ItemStack toRepair, ItemStack repair) { return false; }
	public boolean func_77636_d(ItemStack stack) { return stack.func_77948_v(); }
	public int func_77619_b() { return 0; }
	public boolean func_179215_a(net.minecraft.nbt.CompoundNBT nbt) { return false; }
	public Multimap<Attribute, AttributeModifier> func_111205_h(EquipmentSlotType slot) { return HashMultimap.create(); }
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlotType slot, ItemStack stack) { return func_111205_h(slot); }
	public boolean onDroppedByPlayer(ItemStack item, PlayerEntity player) { return true; }
	/**
	 * Always false, while Forge answers true for the game's shield item.
	 */
	public boolean isShield(ItemStack stack, LivingEntity entity) { return false; }
	public int getMaxDamage(ItemStack stack) { return maxDamage; }
	public int getDamage(ItemStack stack) { return stack.getDamageValue(); }
	public void setDamage(ItemStack stack, int damage) { stack.setDamageValue(Math.max(0, damage)); }
	public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) { return amount; }
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlotType slot, String type) { return null; }
	/** Forge: the armour model for the item (null: the default). */
	public <A extends net.minecraft.client.renderer.entity.model.BipedModel<?>> A getArmorModel(net.minecraft.entity.LivingEntity entity, ItemStack stack, EquipmentSlotType slot, A defaultModel) { return null; }
	public int getItemStackLimit(ItemStack stack) { return maxStackSize; }
	public boolean onEntitySwing(ItemStack stack, LivingEntity entity) { return false; }
	public boolean onEntityItemUpdate(ItemStack stack, net.minecraft.entity.item.ItemEntity entity) { return false; }

	public static Item func_150898_a(Block block) { Item item = field_179220_a.get(block); return item == null ? Items.field_190931_a : item; }

	public static class Properties {
		private int maxStackSize = 64;
		private int maxDamage;
		private Item containerItem;
		private ItemGroup group;
		private Rarity rarity = Rarity.COMMON;
		private Food food;
		private boolean immuneToFire;
		private boolean canRepair = true;

		public Properties func_200916_a(ItemGroup group) { this.group = group; return this; }
		public Properties func_200917_a(int size) { this.maxStackSize = size; return this; }
		public Properties func_200918_c(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; }
		public Properties func_200915_b(int damage) { return maxDamage == 0 ? func_200918_c(damage) : this; }
		public Properties func_208103_a(Rarity rarity) { this.rarity = rarity; return this; }
		public Properties func_221540_a(Food food) { this.food = food; return this; }
		public Properties func_234689_a_() { this.immuneToFire = true; return this; }
		public Properties setNoRepair() { this.canRepair = false; return this; }
		private java.util.function.Supplier<java.util.concurrent.Callable<net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer>> ister;
		public Properties setISTER(java.util.function.Supplier<java.util.concurrent.Callable<net.minecraft.client.renderer.tileentity.ItemStackTileEntityRenderer>> ister) { this.ister = ister; return this; }
	}
}
