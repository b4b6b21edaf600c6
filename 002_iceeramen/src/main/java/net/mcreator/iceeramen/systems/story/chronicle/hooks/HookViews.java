package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import net.mcreator.iceeramen.IceeramenMod;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/**
 * Adds hook-specific view data to chapter page NBT.
 */
public final class HookViews {
    private HookViews() {
    }

    /** Lets each hook with a view merge its data into {@code out}. */
    public static void decorate(CompoundNBT out, ServerPlayerEntity player) {
        // One try covers both views, so an exception in the first view also skips the second. out
        // may be left partly filled.
        try {
            WrittenTestHook.decorate(out, player);
            FodScrollHuntHook.decorate(out, player);
        } catch (RuntimeException ex) {
            // A failing view is logged, not thrown.
            IceeramenMod.LOGGER.warn(
                    "Chronicle hook view failed for {}: {}", player.func_195047_I_(), ex.toString());
        }
    }
}
