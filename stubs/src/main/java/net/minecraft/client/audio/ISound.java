// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.audio.ISound, only the members the mod calls.
package net.minecraft.client.audio;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;

/** A sound to play: what, where, how loud and whether it repeats. */
public interface ISound {
	ResourceLocation func_147650_b();
	SoundCategory func_184365_d();
	boolean func_147657_c();
	float func_147653_e();
	float func_147655_f();
	double func_147649_g();
	double func_147654_h();
	double func_147651_i();
	ISound.AttenuationType func_147656_j();

	enum AttenuationType { NONE, LINEAR }
}
