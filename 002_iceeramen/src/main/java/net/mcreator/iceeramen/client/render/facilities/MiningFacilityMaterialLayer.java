/*
 * Chooses a render layer for a facility texture. The three aerogel locations map to TRANSLUCENT,
 * and any other location, including null, maps to CUTOUT. MiningFacilityMesh tags each texture
 * group with this choice while loading.
 */
package net.mcreator.iceeramen.client.render.facilities;

import net.minecraft.util.ResourceLocation;

enum MiningFacilityMaterialLayer {
	CUTOUT,
	TRANSLUCENT;

	// Aerogel textures render translucent; every other facility texture uses cutout.
	private static final ResourceLocation AEROGEL_LARGE = facilityTexture("aerogel_ore_large");
	private static final ResourceLocation AEROGEL_MEDIUM = facilityTexture("aerogel_ore_medium");
	private static final ResourceLocation AEROGEL_MINECART = facilityTexture("minecart_aerogel");

	static MiningFacilityMaterialLayer forTexture(ResourceLocation texture) {
		if (AEROGEL_LARGE.equals(texture) || AEROGEL_MEDIUM.equals(texture)
				|| AEROGEL_MINECART.equals(texture)) {
			return TRANSLUCENT;
		}
		return CUTOUT;
	}

	/**
	 * Builds iceeramen:textures/facility/<name>.png, which has the prefix and suffix readTexture
	 * requires, so mesh textures can equal these constants.
	 */
	private static ResourceLocation facilityTexture(String name) {
		return new ResourceLocation("iceeramen", "textures/facility/" + name + ".png");
	}
}
