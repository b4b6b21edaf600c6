/*
 * Exposes a cooldown tracker's private per-item cooldown map and its internal tick counter so
 * other code can read them directly.
 */
package net.mcreator.iceeramen.mixin;

import java.util.Map;

import net.minecraft.item.Item;
import net.minecraft.util.CooldownTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CooldownTracker.class)
public interface ItemCooldownTrackerChuninExamAccessor {
    @Accessor("cooldowns")
    Map<Item, ?> iceeramen$getExamItemCooldowns();

    @Accessor("ticks")
    int iceeramen$getExamCooldownTick();
}
