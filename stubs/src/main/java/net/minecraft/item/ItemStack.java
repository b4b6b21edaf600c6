// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ItemStack (with Forge's additions), only the members the mod calls.
package net.minecraft.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.enchantment.Enchantment;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.IItemProvider;
import net.minecraft.util.text.ITextComponent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
	public static final ItemStack field_190927_a = new ItemStack((IItemProvider) null);

	private final Item item;
	private int count;
	private CompoundNBT tag;
	/**
	 * The custom name and the enchantments live in these fields rather than in the tag as in the
	 * game, so writing, reading and tag comparison never see them, and display or Enchantments
	 * data in the tag has no effect on them.
	 */
	private ITextComponent displayName;
	private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

	public ItemStack(IItemProvider item) { this(item, 1); }
	public ItemStack(IItemProvider item, int count) { this(item, count, null); }
	/**
	 * The capability tag is ignored, where Forge would use it to restore the stack's capabilities.
	 */
	public ItemStack(IItemProvider item, int count, CompoundNBT capNBT) { this.item = item == null ? null : item.func_199767_j(); this.count = count; }

	public Item func_77973_b() { return func_190926_b() ? Items.field_190931_a : item; }
	public boolean func_190926_b() { return this == field_190927_a || item == null || item == Items.field_190931_a || count <= 0; }
	public int func_190916_E() { return func_190926_b() ? 0 : count; }
	public void func_190920_e(int count) { this.count = count; }
	public void func_190917_f(int amount) { this.count += amount; }
	public void func_190918_g(int amount) { this.count -= amount; }
	public ItemStack func_77979_a(int amount) { int n = Math.min(amount, count); ItemStack part = func_77946_l(); part.func_190920_e(n); func_190918_g(n); return part; }
	public int func_77976_d() { return item == null ? 64 : item.getItemStackLimit(this); }
	public boolean func_77985_e() { return func_77976_d() > 1 && (!func_77984_f() || !func_77951_h()); }

	public ItemStack func_77946_l() {
		if (func_190926_b()) return field_190927_a;
		ItemStack copy = new ItemStack(item, count);
		if (tag != null) copy.tag = tag.func_74737_b();
		copy.displayName = displayName;
		copy.enchantments.putAll(enchantments);
		return copy;
	}

	// NBT
	public boolean func_77942_o() { return !func_190926_b() && tag != null && !tag.isEmpty(); }
	public CompoundNBT func_77978_p() { return tag; }
	public void func_77982_d(CompoundNBT tag) { this.tag = tag; }
	public CompoundNBT func_196082_o() { if (tag == null) tag = new CompoundNBT(); return tag; }
	public CompoundNBT func_179543_a(String key) { return tag != null && tag.func_150297_b(key, 10) ? tag.func_74775_l(key) : null; }
	public CompoundNBT func_190925_c(String key) {
		if (tag != null && tag.func_150297_b(key, 10)) return tag.func_74775_l(key);
		CompoundNBT child = new CompoundNBT();
		func_77983_a(key, child);
		return child;
	}
	public void func_77983_a(String key, net.minecraft.nbt.INBT value) { func_196082_o().func_218657_a(key, value); }
	public CompoundNBT func_77955_b(CompoundNBT out) {
		net.minecraft.util.ResourceLocation id = item == null ? null : item.getRegistryName();
		out.func_74778_a("id", id == null ? "minecraft:air" : id.toString());
		out.func_74774_a("Count", (byte) count);
		if (tag != null) out.func_218657_a("tag", tag.func_74737_b());
		return out;
	}
	public static ItemStack func_199557_a(CompoundNBT nbt) {
		Item item = ForgeRegistries.ITEMS.getValue(new net.minecraft.util.ResourceLocation(nbt.func_74779_i("id")));
		if (item == null) return field_190927_a;
		ItemStack stack = new ItemStack(item, nbt.func_74771_c("Count"));
		if (nbt.func_150297_b("tag", 10)) stack.tag = nbt.func_74775_l("tag");
		return stack;
	}

	// damage
	public boolean func_77984_f() { return !func_190926_b() && item.func_77645_m(); }
	public boolean func_77951_h() { return func_77984_f() && func_77952_i() > 0; }
	public int func_77952_i() { return item == null ? 0 : item.getDamage(this); }
	public void func_196085_b(int damage) { if (item != null) item.setDamage(this, damage); }
	public int func_77958_k() { return item == null ? 0 : item.getMaxDamage(this); }
	/**
	 * Unlike the game, this skips the creative-mode and client-world checks, the Unbreaking roll
	 * and the item's own damageItem hook, and adds no broken-item statistic.
	 */
	public <T extends LivingEntity> void func_222118_a(int amount, T entity, Consumer<T> onBroken) {
		if (!func_77984_f()) return;
		func_196085_b(func_77952_i() + amount);
		if (func_77952_i() >= func_77958_k()) { if (onBroken != null) onBroken.accept(entity); func_190918_g(1); func_196085_b(0); }
	}
	int getDamageValue() { return tag == null ? 0 : tag.func_74762_e("Damage"); }
	void setDamageValue(int damage) { func_196082_o().func_74768_a("Damage", damage); }

	// use
	public UseAction func_77975_n() { return func_77973_b().func_77661_b(this); }
	public void func_77961_a(LivingEntity target, net.minecraft.entity.player.PlayerEntity attacker) { func_77973_b().func_77644_a(this, target, attacker); }

	// names and enchantments
	public ITextComponent func_200301_q() { return displayName != null ? displayName : func_77973_b().func_200295_i(this); }
	public ItemStack func_200302_a(ITextComponent name) { this.displayName = name; return this; }
	public boolean func_82837_s() { return displayName != null; }
	public boolean func_77948_v() { return !enchantments.isEmpty(); }
	public void func_77966_a(Enchantment enchantment, int level) { enchantments.put(enchantment, level); }
	public Map<Enchantment, Integer> enchantmentsView() { return enchantments; }
	public boolean func_77962_s() { return func_77973_b().func_77636_d(this); }

	// comparisons
	public static boolean func_77989_b(ItemStack a, ItemStack b) {
		if (a.func_190926_b() && b.func_190926_b()) return true;
		if (a.func_190926_b() || b.func_190926_b()) return false;
		return a.count == b.count && func_77970_a(a, b) && a.func_77973_b() == b.func_77973_b();
	}
	public static boolean func_77970_a(ItemStack a, ItemStack b) {
		if (a.func_190926_b() && b.func_190926_b()) return true;
		if (a.func_190926_b() || b.func_190926_b()) return false;
		return Objects.equals(a.tag, b.tag);
	}
	public static boolean func_179545_c(ItemStack a, ItemStack b) { return a.func_190926_b() ? b.func_190926_b() : !b.func_190926_b() && a.func_77973_b() == b.func_77973_b(); }
	public boolean func_77969_a(ItemStack other) { return !other.func_190926_b() && func_77973_b() == other.func_77973_b(); }
	@Override public String toString() { return func_190916_E() + " " + func_77973_b(); }

	// more members the mod calls
	private int animationsToGo;
	public int func_82838_A() { return func_77942_o() && tag.func_150297_b("RepairCost", 3) ? tag.func_74762_e("RepairCost") : 0; }
	public void func_82841_c(int cost) { func_196082_o().func_74768_a("RepairCost", cost); }
	public boolean func_222117_E() { return func_77973_b().func_219971_r(); }
	public com.google.common.collect.Multimap<net.minecraft.entity.ai.attributes.Attribute, net.minecraft.entity.ai.attributes.AttributeModifier> func_111283_C(net.minecraft.inventory.EquipmentSlotType slot) { return func_77973_b().getAttributeModifiers(slot, this); }
	/**
	 * The random source and the player are ignored, so there is no Unbreaking roll and no
	 * durability advancement trigger, both of which the game applies.
	 */
	public boolean func_96631_a(int amount, java.util.Random random, net.minecraft.entity.player.ServerPlayerEntity player) {
		if (!func_77984_f() || amount <= 0) return false;
		int damage = func_77952_i() + amount;
		func_196085_b(damage);
		return damage >= func_77958_k();
	}
	public void func_190915_d(int animations) { this.animationsToGo = animations; }
	public ITextComponent func_151000_E() { return func_200301_q(); }
	/**
	 * Only calls the item's onCreated hook; the game also adds the amount to the player's
	 * crafted-item statistic.
	 */
	public void func_77980_a(net.minecraft.world.World world, net.minecraft.entity.player.PlayerEntity player, int amount) { func_77973_b().func_77622_d(this, world, player); }
	public void func_135074_t() { this.displayName = null; }
}
