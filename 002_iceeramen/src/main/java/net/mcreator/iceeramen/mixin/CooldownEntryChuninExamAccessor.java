/*
 * Exposes the int field expireTicks of CooldownTracker's inner Cooldown entry through a generated
 * getter.
 */
package net.mcreator.iceeramen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.util.CooldownTracker$Cooldown")
public interface CooldownEntryChuninExamAccessor {
	@Accessor("expireTicks")
	int iceeramen$getExamCooldownEnd();
}
