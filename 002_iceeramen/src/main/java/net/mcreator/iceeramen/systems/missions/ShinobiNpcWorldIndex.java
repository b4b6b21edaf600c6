package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.server.ServerWorld;

/**
 * Scans every loaded entity of a world for Shinobi NPCs whose bounding box
 * intersects the given box.
 */
public final class ShinobiNpcWorldIndex {
	private ShinobiNpcWorldIndex() {
	}

	/**
	 * Cost grows linearly with the world's loaded entities. Each call returns a new list, which is
	 * empty when nothing matches.
	 */
	public static List<ShinobiNpcEntity.CustomEntity> within(ServerWorld world, AxisAlignedBB box) {
		List<ShinobiNpcEntity.CustomEntity> result = new ArrayList<>();
		for (Entity entity : world.func_241136_z_()) {
			if (entity instanceof ShinobiNpcEntity.CustomEntity && entity.func_174813_aQ().func_72326_a(box))
				result.add((ShinobiNpcEntity.CustomEntity) entity);
		}
		return result;
	}
}
