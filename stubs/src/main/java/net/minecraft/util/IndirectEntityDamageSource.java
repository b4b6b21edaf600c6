// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.IndirectEntityDamageSource, only the members the mod calls.
package net.minecraft.util;

import javax.annotation.Nullable;
import net.minecraft.entity.Entity;

public class IndirectEntityDamageSource extends EntityDamageSource {
	@Nullable private final Entity indirect;

	public IndirectEntityDamageSource(String type, Entity source, @Nullable Entity indirect) { super(type, source); this.indirect = indirect; }

	@Override @Nullable public Entity func_76346_g() { return indirect; }
}
