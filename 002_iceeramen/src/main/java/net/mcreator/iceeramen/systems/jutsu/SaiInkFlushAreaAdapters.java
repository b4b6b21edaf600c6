package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.entity.PartEntity;

/** Maps persistent enemy jutsu areas to the requirement ids used for Sai Ink Flush tags. */
public final class SaiInkFlushAreaAdapters {
	private SaiInkFlushAreaAdapters() {
	}

	/**
	 * Returns the requirement id when the entity is a persistent jutsu zone or field in
	 * its active state, otherwise null. Living entities and entity parts never match.
	 */
	public static String nativeAftermathRequirement(Entity entity) {
		// Living entities and parts are rejected first, so no subclass of them can match a case
		// below.
		if (entity instanceof LivingEntity || entity instanceof PartEntity)
			return null;
		if (entity instanceof RasenshurikenController) {
			// Only phase 4 counts; every other phase yields null.
			return ((RasenshurikenController) entity).phase() == 4
					? "naruto_uzumaki_rasenshuriken" : null;
		}
		if (entity instanceof LavaJutsuEntities.ScorchingStreamRockEntity) {
			return ((LavaJutsuEntities.ScorchingStreamRockEntity) entity).isGrounded()
					? "lava_release_scorching_stream_rock" : null;
		}
		if (entity instanceof LavaJutsuEntities.QuicklimeSplatEntity)
			return "lava_release_quicklime_congealing";
		if (entity instanceof IceJutsuEntities.IceSpikePatchEntity)
			return "ice_shattering_ice_spear";
		if (entity instanceof KaguyaJutsuEntities.BoneSpikePatchEntity)
			return "kaguya_finger_bullets";
		if (entity instanceof AmaterasuProjectiles.AmaterasuFieldEntity)
			return "susanoo_weapon_stage_4";
		if (entity instanceof KekkeiJutsuEntities.MistCloudEntity) {
			// The mist cloud supplies its own requirement id, so the result can differ between
			// clouds.
			return ((KekkeiJutsuEntities.MistCloudEntity) entity).hasInkFlushArea()
					? ((KekkeiJutsuEntities.MistCloudEntity) entity).getRequirementId() : null;
		}
		if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity) {
			return ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity).getSwarmPhase() == 2
					? "shino_aburame_chakra_drain_insect" : null;
		}
		if (entity instanceof TsuchigumoJutsuEntities.TsuchigumoChargeEntity) {
			TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
					(TsuchigumoJutsuEntities.TsuchigumoChargeEntity) entity;
			// Needs phase 1 held for at least 60 ticks; earlier ticks of that phase do not count.
			return charge.getPhase() == 1 && charge.getPhaseTicks() >= 60
					? "tsuchigumo_creation_of_heaven_and_earth" : null;
		}
		return null;
	}
}
