// Stand-in for Minecraft (host, not rebuilt): net.minecraft.util.CombatTracker, only the members the mod calls.
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.LivingEntity;

public class CombatTracker {
	private final LivingEntity fighter;
	private final List<DamageSource> entries = new ArrayList<>();

	public CombatTracker(LivingEntity fighter) { this.fighter = fighter; }
	public void func_94549_h() { entries.clear(); }
}
