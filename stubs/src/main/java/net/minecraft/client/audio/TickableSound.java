// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.audio.TickableSound, only the members the mod calls.
package net.minecraft.client.audio;

import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;

/** A sound ticked while it plays until it says it is done. */
public abstract class TickableSound extends LocatableSound {
	private boolean field_147668_j;

	protected TickableSound(SoundEvent event, SoundCategory category) { super(event, category); }
	public boolean func_147667_k() { return field_147668_j; }
	protected final void func_239509_o_() { field_147668_j = true; field_147659_g = false; }
	public abstract void func_73660_a();
}
