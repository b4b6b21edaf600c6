/*
 * Plays client-side sounds tied to effect entities: a looping sound until impact and a one-shot
 * explosion sound in phase 4. At the end of each client tick the handler first stops and drops
 * ended sounds from ACTIVE. It then scans all world entities, ticks renderer debris for each
 * controller, and starts a sound for any live controller that is before impact or in phase 4 and
 * has none yet. Each sound also ticks itself, following its entity's position and stopping once
 * ended.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.UzumakiRasenshurikenRenderer;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class RasenshurikenSound extends TickableSound {
	/**
	 * Keyed by controller so each entity has at most one sound; an entry is removed only once its
	 * sound has ended.
	 */
	private static final Map<RasenshurikenController, RasenshurikenSound> ACTIVE = new HashMap<>();
	private final RasenshurikenController effect;
	private final boolean explosion;

	private RasenshurikenSound(RasenshurikenController effect) {
		// The sound is picked by the phase at construction. The explosion starts quieter and does
		// not repeat, while the loop repeats with no delay.
		super(IceeramenModElements.sounds.get(new ResourceLocation("iceeramen",
						effect.phase() == 4 ? "rasenshuriken_explode" : "rasenshuriken")),
				SoundCategory.PLAYERS);
		this.effect = effect;
		this.explosion = effect.phase() == 4;
		this.field_147662_b = explosion ? 0.2F : 0.3F;
		this.field_147663_c = 1.0F;
		this.field_147659_g = !explosion;
		this.field_147665_h = 0;
		// Running one tick now places the sound at the entity before it is played.
		func_73660_a();
	}

	private boolean ended() {
		// A sound ends when its entity is flagged by field_70128_L or belongs to a world other
		// than the client's current one. An explosion also ends once the phase is neither 4 nor 5
		// with detonation.
		return effect.field_70128_L || effect.field_70170_p != Minecraft.func_71410_x().field_71441_e
				|| (explosion
						? effect.phase() != 4 && (effect.phase() != 5 || !effect.detonated())
						// The looping sound lasts only until impact.
						: !effect.beforeImpact());
	}

	@Override
	public void func_73660_a() {
		if (ended()) {
			func_239509_o_();
			return;
		}
		if (explosion) {
			// In phase 4 time is 92 - age, so volume stays full until age 62 and fades to 0 by age
			// 92; age 77 gives progress 0.5 and volume 0.1. Later phases use 12 - age, fading out
			// by age 12.
			float time = 12.0F - effect.age(0.0F);
			if (effect.phase() == 4) time += 80.0F;
			float progress = Math.max(0.0F, Math.min(1.0F, time / 30.0F));
			field_147662_b = 0.2F * progress * progress * (3.0F - 2.0F * progress);
		}
		field_147660_d = effect.func_226277_ct_();
		field_147661_e = effect.func_226278_cu_();
		field_147658_f = effect.func_226281_cx_();
	}

	@SubscribeEvent
	public static void tickClient(TickEvent.ClientTickEvent event) {
		// Skipping the START phase makes the work run once per tick.
		if (event.phase != TickEvent.Phase.END) return;
		Minecraft mc = Minecraft.func_71410_x();
		Iterator<Map.Entry<RasenshurikenController, RasenshurikenSound>> iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			RasenshurikenSound sound = iterator.next().getValue();
			if (sound.ended()) {
				sound.func_239509_o_();
				// Removal comes before the scan below, so a controller whose loop ended at impact
				// can get its explosion sound in the same tick.
				mc.func_147118_V().func_147683_b(sound);
				iterator.remove();
			}
		}
		if (mc.field_71441_e == null) return;
		for (Entity raw : mc.field_71441_e.func_217416_b()) {
			if (!(raw instanceof RasenshurikenController)) continue;
			RasenshurikenController effect = (RasenshurikenController) raw;
			// Debris is ticked for every controller, including those flagged removed, before the
			// removed check.
			UzumakiRasenshurikenRenderer.tickDebris(effect);
			if (effect.field_70128_L) continue;
			if ((effect.beforeImpact() || effect.phase() == 4) && !ACTIVE.containsKey(effect)) {
				RasenshurikenSound sound = new RasenshurikenSound(effect);
				ACTIVE.put(effect, sound);
				mc.func_147118_V().func_147682_a(sound);
			}
		}
	}
}
