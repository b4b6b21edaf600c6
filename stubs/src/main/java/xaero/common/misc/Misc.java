// Stand-in for Xaero's Minimap (other mod, not rebuilt): xaero.common.misc.Misc, only the members the mod's mixins name as targets.
package xaero.common.misc;

import net.minecraft.entity.Entity;
import net.minecraft.util.text.ITextComponent;

public class Misc {
	/** The name the radar shows for an entity: its display name. */
	public static ITextComponent getFixedDisplayName(Entity entity) {
		return entity.func_145748_c_();
	}
}
