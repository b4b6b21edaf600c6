// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.settings.PointOfView, only the members the mod calls.
package net.minecraft.client.settings;

public enum PointOfView {
	FIRST_PERSON(true, false), THIRD_PERSON_BACK(false, false), THIRD_PERSON_FRONT(false, true);

	private final boolean firstPerson;
	private final boolean mirrored;

	PointOfView(boolean firstPerson, boolean mirrored) { this.firstPerson = firstPerson; this.mirrored = mirrored; }
	public boolean func_243192_a() { return firstPerson; }
	public boolean func_243193_b() { return mirrored; }
	public PointOfView func_243194_c() { return values()[(ordinal() + 1) % values().length]; }
}
