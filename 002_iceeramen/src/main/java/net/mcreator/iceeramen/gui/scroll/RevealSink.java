package net.mcreator.iceeramen.gui.scroll;

import net.minecraft.nbt.CompoundNBT;

/**
 * Anything that can receive a revealed entry.
 */
public interface RevealSink {
    /** Reveal one entry into the sink. @return true if the reveal was accepted. */
    boolean acceptReveal(CompoundNBT entryTag);
}
