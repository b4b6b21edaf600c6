// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.hud.minimap.radar.state.RadarList, only the members the mod's mixins name as targets.
package xaero.hud.minimap.radar.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.Entity;

/** The entities the radar lists. */
public class RadarList {
	private final List<Entity> entities = new ArrayList<>();

	public boolean add(Entity entity) {
		return entities.add(entity);
	}

	public List<Entity> getEntities() {
		return entities;
	}
}
