// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.util.ITooltipFlag, only the members the mod calls.
package net.minecraft.client.util;

/** Whether advanced tooltips are on. */
public interface ITooltipFlag {
	boolean func_194127_a();

	enum TooltipFlags implements ITooltipFlag {
		NORMAL(false), ADVANCED(true);

		private final boolean advanced;

		TooltipFlags(boolean advanced) { this.advanced = advanced; }
		@Override public boolean func_194127_a() { return advanced; }
	}
}
