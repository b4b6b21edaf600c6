/*
 * Walks the rarities in declaration order and checks that each maps to a material of the same name
 * whose chest durability never falls below the previous rarity's. previous starts at 0, so the
 * first rarity passes with any non-negative value.
 */
package net.mcreator.iceeramen.systems.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.minecraft.inventory.EquipmentSlotType;

class StoryOutfitArmorMaterialTest {
	@Test
	void eachRarityWearsItsOwnMaterialAndNoneOutlastsTheTierAbove() {
		int previous = 0;
		for (ShinobiRollRarity rarity : ShinobiRollRarity.values()) {
			StoryOutfitArmorMaterial material = StoryOutfitArmorMaterial.of(rarity);
			assertEquals(rarity.name(), material.name());
			int chest = material.func_200896_a(EquipmentSlotType.CHEST);
			assertTrue(chest >= previous, rarity + " " + chest);
			previous = chest;
		}
	}
}
