package net.mcreator.iceeramen.systems.jutsu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;

class KekkeiJutsuCombatProfilesTest {
	@Test
	void theForgePreviewShowsTheValuesTheEntitiesUseAndTiersOutsideZeroToThreeAreRefused() {
		KekkeiJutsuUpgradeDefinition rock = KekkeiJutsuUpgradeCatalog.get("lava_release_scorching_stream_rock");
		for (KekkeiJutsuUpgradeDefinition.PreviewMetric metric : rock.getPreviewMetrics())
			if (metric.getKey().equals("shot_count"))
				for (int tier = 0; tier <= 3; tier++)
					assertEquals(LavaJutsuEntities.scorchingStreamRockMaximumRocks(tier), metric.valueAt(tier), 0.0D);
		assertThrows(IllegalArgumentException.class, () -> KekkeiJutsuCombatProfiles.iceSpearDamage(4));
		assertThrows(IllegalArgumentException.class, () -> KekkeiJutsuCombatProfiles.blackIronChainRadius(-1));
	}

	@Test
	void onlyTheRadiiAServerSendsPassTheImpactCheck() {
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertTrue(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(18.0F, LavaJutsuEntities.IMPACT_TYPE_EXPLOSION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(12.0F, LavaJutsuEntities.IMPACT_TYPE_GROUND_ERUPTION));
		assertFalse(LavaJutsuEntities.isScorchingStreamRockImpactRadius(5.0F, 2));
	}
}
