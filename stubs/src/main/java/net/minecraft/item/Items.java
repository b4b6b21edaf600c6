// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.Items, only the members the mod calls.
package net.minecraft.item;

public class Items {
	public static final Item field_190931_a = new Item(new Item.Properties()).setRegistryName("minecraft", "air");
	public static final Item field_151015_O = make("wheat");
	public static final Item field_151112_aM = make("fishing_rod");
	public static final Item field_221603_aE = make("white_wool");
	public static final Item field_151116_aA = make("leather");
	public static final Item field_222114_py = make("bamboo");
	public static final Item field_151027_R = make("leather_boots");
	public static final Item field_151111_aL = make("compass");
	public static final Item field_151072_bj = make("blaze_rod");
	public static final Item field_151042_j = make("iron_ingot");
	public static final Item field_151134_bR = make("enchanted_book");
	public static final Item field_151059_bz = make("fire_charge");
	public static final Item field_151044_h = make("coal");
	public static final Item field_151043_k = make("gold_ingot");
	public static final Item field_151033_d = make("flint_and_steel");

	private static Item make(String name) { return new Item(new Item.Properties()).setRegistryName("minecraft", name); }
}
