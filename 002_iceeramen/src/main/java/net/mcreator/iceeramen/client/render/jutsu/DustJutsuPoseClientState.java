/*
 * Decides on the client whether a living entity should take a bow-aim pose by searching a box
 * around it for a jutsu entity it owns that is still active. shouldUseBowAimPose chooses between
 * two search paths, shouldPoseFor accepts or rejects each candidate by type and state, and
 * isOwnedBy matches the owner by object identity or by UUID.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.UUID;

import net.mcreator.iceeramen.client.ClientEntitySearch;
import net.mcreator.iceeramen.client.render.mode.ModeRenderOptimizations;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class DustJutsuPoseClientState {
	/**
	 * Amount by which the entity's bounding box is widened in every direction before searching.
	 */
	private static final double SEARCH_RANGE = 96.0D;

	private DustJutsuPoseClientState() {
	}

	public static boolean shouldUseBowAimPose(LivingEntity entity) {
		// Returns false for a null entity or world, or when either world or entity check fails, so
		// no search runs.
		if (entity == null || entity.field_70170_p == null || !entity.field_70170_p.field_72995_K || !entity.func_70089_S()) {
			return false;
		}
		AxisAlignedBB area = entity.func_174813_aQ().func_186662_g(SEARCH_RANGE);
		// The fast path repeats the type test before shouldPoseFor, so cheap instanceof checks
		// reject unrelated entities first.
		if (ModeRenderOptimizations.fastEntitySearch() && entity.field_70170_p instanceof ClientWorld) {
			return ClientEntitySearch.any((ClientWorld) entity.field_70170_p, Entity.class, area,
					candidate -> (candidate instanceof UzumakiJutsuEntities.RasenganEntity || candidate instanceof KekkeiJutsuEntities.BaseKekkeiEntity)
							&& shouldPoseFor(entity, candidate));
		}
		// The first element returns true, so any non-empty result counts as a match, but the whole
		// list is collected before that happens.
		for (Entity candidate : entity.field_70170_p.func_175647_a(Entity.class, area, candidate -> shouldPoseFor(entity, candidate))) {
			return true;
		}
		return false;
	}

	/**
	 * A Rasengan counts while its living owner is this entity and it is not finished. Kekkei
	 * entities must be owned: a DustBeam always counts, and a DustCube counts until detonation
	 * while field_70173_aa is under 6 (5 passes, 6 fails). All other types fail.
	 */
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
			return !cube.isDetonated() && cube.field_70173_aa < 6;
		}
		return false;
	}

	/**
	 * Render-owner identity is checked first; otherwise the stored UUID must equal the owner's,
	 * and a null UUID never matches.
	 */
	private static boolean isOwnedBy(KekkeiJutsuEntities.BaseKekkeiEntity jutsu, LivingEntity owner) {
		LivingEntity renderOwner = jutsu.getRenderOwner();
		if (renderOwner == owner) {
			return true;
		}
		UUID ownerUuid = jutsu.getJutsuOwnerUuid();
		return ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
	}
}
