// Stand-in for Minecraft (host, not rebuilt): net.minecraft.world.BossInfo, only the members the mod calls.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.util.text.ITextComponent;

public abstract class BossInfo {
	private final UUID uniqueId;
	private ITextComponent name;
	private float percent;
	private Color color;
	private final Overlay overlay;

	public BossInfo(UUID id, ITextComponent name, Color color, Overlay overlay) {
		this.uniqueId = id; this.name = name; this.color = color; this.overlay = overlay; this.percent = 1.0F;
	}

	public ITextComponent func_186744_e() { return this.name; }
	/**
	 * These setters send the bar's players no update; the host's ServerBossInfo overrides them to
	 * send one.
	 */
	public void func_186739_a(ITextComponent name) { this.name = name; }
	public void func_186735_a(float percent) { this.percent = percent; }
	public void func_186745_a(Color color) { this.color = color; }

	public enum Color { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
	public enum Overlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
