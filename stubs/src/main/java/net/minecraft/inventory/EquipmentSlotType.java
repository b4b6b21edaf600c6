// Stand-in for Minecraft (host, not rebuilt): net.minecraft.inventory.EquipmentSlotType, only the members the mod calls.
package net.minecraft.inventory;

/**
 * Hand and armour slots, each with a group index, a slot index and a name.
 */
public enum EquipmentSlotType {
	MAINHAND(Group.HAND, 0, 0, "mainhand"),
	OFFHAND(Group.HAND, 1, 5, "offhand"),
	FEET(Group.ARMOR, 0, 1, "feet"),
	LEGS(Group.ARMOR, 1, 2, "legs"),
	CHEST(Group.ARMOR, 2, 3, "chest"),
	HEAD(Group.ARMOR, 3, 4, "head");

	public enum Group { HAND, ARMOR }

	private final Group group;
	private final int index, slotIndex;
	private final String name;

	EquipmentSlotType(Group group, int index, int slotIndex, String name) { this.group = group; this.index = index; this.slotIndex = slotIndex; this.name = name; }
	public Group func_188453_a() { return group; }
	public int func_188454_b() { return index; }
	public String func_188450_d() { return name; }
}
