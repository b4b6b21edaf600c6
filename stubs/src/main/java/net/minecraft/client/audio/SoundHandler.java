// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.audio.SoundHandler, only the members the mod calls.
package net.minecraft.client.audio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The sounds playing: play adds, stop removes, ticking ticks the tickable ones and drops those done. Nothing is heard. */
public class SoundHandler {
	private final List<ISound> playing = new ArrayList<>();

	public void func_147682_a(ISound sound) { if (!playing.contains(sound)) playing.add(sound); }
	public void func_147683_b(ISound sound) { playing.remove(sound); }
	public void func_147690_c() { playing.clear(); }
	public boolean func_215294_c(ISound sound) { return playing.contains(sound); }
	public List<ISound> playing() { return playing; }
	public void func_73660_a(boolean paused) {
		if (paused) return;
		for (Iterator<ISound> it = new ArrayList<>(playing).iterator(); it.hasNext();) {
			ISound s = it.next();
			if (s instanceof TickableSound) {
				TickableSound t = (TickableSound) s;
				t.func_73660_a();
				if (t.func_147667_k()) playing.remove(t);
			} else if (!s.func_147657_c()) {
				playing.remove(s);
			}
		}
	}
}
