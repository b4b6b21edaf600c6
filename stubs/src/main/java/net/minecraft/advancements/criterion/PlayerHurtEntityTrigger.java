// Stand-in for Minecraft (host, not rebuilt): net.minecraft.advancements.criterion.PlayerHurtEntityTrigger, only the members the mod calls.
package net.minecraft.advancements.criterion;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;

public class PlayerHurtEntityTrigger {
	private int triggered;

	public void func_192220_a(ServerPlayerEntity player, Entity target, DamageSource source, float dealt, float taken, boolean blocked) { triggered++; }
}
