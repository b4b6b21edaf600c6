/*
 * Reports whether a living entity on the client should hold the bow aiming pose because it owns an
 * active jutsu entity nearby. shouldUseBowAimPose searches a box around the owner and filters each
 * entity through shouldPoseFor. That filter accepts an unfinished Rasengan of that owner, or a
 * Dust Beam or young, undetonated Dust Cube that passes isOwnedBy.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.Iterator;
import java.util.UUID;

import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides whether an entity should use the bow aiming pose while it owns an active Rasengan,
 * a Dust Beam, or a Dust Cube that is still in its first few ticks and not detonated.
 */
@OnlyIn(Dist.CLIENT)
public final class DustJutsuPoseClientState {
	private static final double SEARCH_RANGE = 96.0D;

	private DustJutsuPoseClientState() {
	}

	public static boolean shouldUseBowAimPose(LivingEntity owner) {
		// Only client-side worlds and living owners are checked; anything else gives false without
		// any search.
		if (owner == null || owner.field_70170_p == null || !owner.field_70170_p.field_72995_K || !owner.func_70089_S()) {
			return false;
		}

		// The owner's bounding box, grown by 96 blocks on every side, bounds the search.
		AxisAlignedBB searchBox = owner.func_174813_aQ().func_186662_g(SEARCH_RANGE);
		Iterator<Entity> iterator = owner.field_70170_p.func_175647_a(Entity.class, searchBox, nearby -> shouldPoseFor(owner, nearby)).iterator();
		// One matching entity is enough, so only the first result is looked at.
		if (iterator.hasNext()) {
			Entity candidate = iterator.next();
			return true;
		}
		return false;
	}

	private static boolean shouldPoseFor(LivingEntity owner, Entity candidate) {
		if (candidate instanceof UzumakiJutsuEntities.RasenganEntity) {
			UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) candidate;
			return rasengan.getOwnerLiving() == owner && !rasengan.isFinished();
		}
		if (!(candidate instanceof KekkeiJutsuEntities.BaseKekkeiEntity)) {
			return false;
		}

		KekkeiJutsuEntities.BaseKekkeiEntity jutsu = (KekkeiJutsuEntities.BaseKekkeiEntity) candidate;
		if (!isOwnedBy(jutsu, owner)) {
			return false;
		}

		if (candidate instanceof KekkeiJutsuEntities.DustBeamEntity) {
			return true;
		}

		if (candidate instanceof KekkeiJutsuEntities.DustCubeEntity) {
			KekkeiJutsuEntities.DustCubeEntity cube = (KekkeiJutsuEntities.DustCubeEntity) candidate;
			// A cube poses its owner only before detonation and while its tick age is under 6,
			// e.g. age 5 passes and age 6 fails.
			return !cube.isDetonated() && cube.field_70173_aa < 6;
		}

		return false;
	}

	private static boolean isOwnedBy(KekkeiJutsuEntities.BaseKekkeiEntity jutsu, LivingEntity owner) {
		LivingEntity renderOwner = jutsu.getRenderOwner();
		// The same render owner instance is accepted at once; otherwise the stored owner UUID is
		// compared with the owner's id, and a null UUID never matches.
		if (renderOwner == owner) {
			return true;
		}
		UUID ownerUuid = jutsu.getJutsuOwnerUuid();
		return ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
	}
}
