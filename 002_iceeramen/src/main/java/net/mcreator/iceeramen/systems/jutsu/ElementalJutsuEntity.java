/*
 * Marks entities created by elemental jutsu with an element and an optional owner UUID, decides
 * which elements dispel them, and by default removes the entity when dispelled.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import net.minecraft.entity.Entity;

public interface ElementalJutsuEntity {
	enum Element {
		NONE,
		WIND,
		WATER,
		ICE,
		LIGHTNING,
		SCORCH,
		STEAM,
		BOIL,
		DUST,
		LAVA,
		MAGNET
	}

	Element getJutsuElement();

	default UUID getJutsuOwnerUuid() {
		return null;
	}

	/**
	 * STEAM dispels only WATER or ICE. DUST dispels any element except DUST, NONE included. Every
	 * other element dispels nothing.
	 */
	default boolean canBeDispelledBy(Element element) {
		Element ownElement = getJutsuElement();
		if (element == Element.STEAM) {
			return ownElement == Element.WATER || ownElement == Element.ICE;
		}
		return element == Element.DUST && ownElement != Element.DUST;
	}

	default void dispelJutsu(Entity source) {
		if (this instanceof Entity) {
			((Entity) this).func_70106_y();
		}
	}
}
