/*
 * Plays a sound and spawns wind particles on the client for drill visuals (kind 0). At the end of
 * each client tick, ended sounds are dropped from the shared SOUNDS map first. The live drill
 * visuals in the current world are then scanned: each gets at most one DrillSound and a burst of
 * particles from emit. Every particle spawn must pass JutsuVisualBudget.tryConsumeAmbient first.
 * Each DrillSound re-reads its drill's pose on every sound tick.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.InuzukaStoryVisualRenderer;
import net.mcreator.iceeramen.particle.WindDustScrapeParticle;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class InuzukaStoryClientEffects {
	private static final ResourceLocation DRILL_SOUND = new ResourceLocation("iceeramen", "fang_over_fang_spin");
	private static final float DRILL_VOLUME = 0.85F;
	/**
	 * Maps each drill to its one active sound; an entry exists from when the sound starts until
	 * the prune loop finds it ended.
	 */
	private static final Map<InuzukaStoryVisuals.InuzukaVisualEntity, DrillSound> SOUNDS = new HashMap<>();
	private static final Random RANDOM = new Random();

	private InuzukaStoryClientEffects() {
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Runs once per tick, on the END phase only, so the START phase does not repeat the work.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		Minecraft minecraft = Minecraft.func_71410_x();
		Iterator<Map.Entry<InuzukaStoryVisuals.InuzukaVisualEntity, DrillSound>> sounds = SOUNDS.entrySet().iterator();
		while (sounds.hasNext()) {
			DrillSound sound = sounds.next().getValue();
			if (sound.ended()) {
				minecraft.func_147118_V().func_147683_b(sound);
				sounds.remove();
			}
		}

		ClientWorld world = minecraft.field_71441_e;
		// Ended sounds are still pruned when there is no world or the pause check passes; only new
		// sounds and particles stop.
		if (world == null || minecraft.func_147113_T()) {
			return;
		}

		for (InuzukaStoryVisuals.InuzukaVisualEntity drill : InuzukaStoryVisuals.InuzukaVisualEntity.clientLive()) {
			// only drill visuals (kind 0) in the current world get sound and particles
			if (drill.field_70170_p != world || drill.field_70128_L || drill.getKind() != 0) {
				continue;
			}
			// state 2 is the ending phase; no new sound is started then
			if (!SOUNDS.containsKey(drill) && drill.getState() != 2) {
				SoundEvent whine = IceeramenModElements.sounds.get(DRILL_SOUND);
				if (whine != null) {
					DrillSound sound = new DrillSound(drill, whine);
					SOUNDS.put(drill, sound);
					minecraft.func_147118_V().func_147682_a(sound);
				}
			}
			LivingEntity owner = drill.resolveOwner();
			if (owner != null) {
				emit(world, drill, owner);
			}
		}
	}

	private static void emit(ClientWorld world, InuzukaStoryVisuals.InuzukaVisualEntity drill, LivingEntity owner) {
		int state = drill.getState();
		if (state == 2) {
			return;
		}
		Vector3d center = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
		// Per-tick budget key, e.g. id 5 at tick 10 gives 4885+130=5015. The offsets +index,
		// +40+index and +80+index keep the spin-up, ring and dust spawns apart: 5015–5016,
		// 5055–5057, 5095–5097.
		int key = drill.func_145782_y() * 977 + drill.field_70173_aa * 13;

		// state 0: spin-up, wind gathers around the owner
		if (state == 0) {
			// Spin-up progress is clamped to 0..1; with 20 spin-up ticks at tick 10 it is 0.5.
			// That gives a radius of 0.775, a tangential speed of 0.31 and a lift of 0.10.
			float formation = MathHelper.func_76131_a(drill.field_70173_aa / (float) drill.getSpinUpTicks(), 0.0F, 1.0F);
			for (int index = 0; index < 2; index++) {
				double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
				double radius = 0.55D + 0.45D * formation;
				Vector3d at = center.func_72441_c(Math.cos(angle) * radius, -0.8D + RANDOM.nextDouble() * 1.7D, Math.sin(angle) * radius);
				if (JutsuVisualBudget.tryConsumeAmbient(world, at, key + index)) {
					// (sin a, 0, −cos a) is perpendicular to the radial offset (cos a, 0, sin a),
					// so the wind circles the owner rather than flying outward.
					Vector3d velocity = new Vector3d(Math.sin(angle), 0.0D, -Math.cos(angle)).func_186678_a(0.22D + 0.18D * formation)
							.func_72441_c(0.0D, 0.06D + 0.08D * formation, 0.0D);
					world.func_195594_a(WindReleaseCastHelper.randomWindRope(RANDOM, 34, 74, 0.070F, 0.120F, 0.45F, 0.80F, 5, 8, 0,
							0.0F, 0.0012F), at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
			return;
		}

		Vector3d heading = drill.axis(1.0F);
		Vector3d flat = new Vector3d(heading.field_72450_a, 0.0D, heading.field_72449_c);
		// A near-vertical axis gives too little horizontal direction, so the synced heading is
		// used instead. If that is near zero as well, +Z is used so that side can be normalised.
		if (flat.func_189985_c() < 0.04D) {
			Vector3d synced = drill.getHeading();
			flat = new Vector3d(synced.field_72450_a, 0.0D, synced.field_72449_c);
		}
		if (flat.func_189985_c() < 0.0001D) {
			flat = new Vector3d(0.0D, 0.0D, 1.0D);
		}
		Vector3d side = new Vector3d(-flat.field_72449_c, 0.0D, flat.field_72450_a).func_72432_b();
		// side and ring span the plane across the heading. If their cross product vanishes,
		// straight up stands in for ring.
		Vector3d ring = heading.func_72431_c(side);
		ring = ring.func_189985_c() < 0.0001D ? new Vector3d(0.0D, 1.0D, 0.0D) : ring.func_72432_b();

		for (int index = 0; index < 3; index++) {
			double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
			double radius = 0.70D + RANDOM.nextDouble() * 0.35D;
			// Points lie on a ring 0.70–1.05 across the heading, shifted −0.60..+0.30 along it.
			Vector3d at = center.func_178787_e(side.func_186678_a(Math.cos(angle) * radius))
					.func_178787_e(ring.func_186678_a(Math.sin(angle) * radius))
					.func_178787_e(heading.func_186678_a(RANDOM.nextDouble() * 0.90D - 0.60D));
			if (JutsuVisualBudget.tryConsumeAmbient(world, at, key + 40 + index)) {
				Vector3d swirl = side.func_186678_a(-Math.sin(angle)).func_178787_e(ring.func_186678_a(Math.cos(angle))).func_186678_a(0.12D);
				// Each particle is pushed backward along the heading at 0.32–0.44, plus a 0.12
				// swirl tangent to its ring angle.
				Vector3d velocity = heading.func_186678_a(-0.32D - RANDOM.nextDouble() * 0.12D).func_178787_e(swirl);
				world.func_195594_a(WindReleaseCastHelper.randomWindRope(RANDOM, 40, 92, 0.070F, 0.120F, 0.80F, 1.30F, 6, 9, 0, 0.0F, 0.0012F),
						at.field_72450_a, at.field_72448_b, at.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}

		// Dust is kicked up when the owner check passes, and always in state 1.
		if (owner.func_233570_aj_() || state == 1) {
			Vector3d feet = owner.func_213303_ch().func_72441_c(0.0D, 0.10D, 0.0D);
			for (int index = 0; index < 3; index++) {
				if (JutsuVisualBudget.tryConsumeAmbient(world, feet, key + 80 + index)) {
					// Indices 0 and 2 go to one side and index 1 to the other, each 0.4 out from
					// the feet.
					double sign = index % 2 == 0 ? 1.0D : -1.0D;
					Vector3d velocity = side.func_186678_a(sign * (0.08D + RANDOM.nextDouble() * 0.08D))
							.func_178787_e(flat.func_72432_b().func_186678_a(-0.05D - RANDOM.nextDouble() * 0.06D))
							.func_72441_c(0.0D, 0.03D + RANDOM.nextDouble() * 0.05D, 0.0D);
					world.func_195594_a(WindDustScrapeParticle.particle,
							feet.field_72450_a + side.field_72450_a * sign * 0.4D,
							feet.field_72448_b,
							feet.field_72449_c + side.field_72449_c * sign * 0.4D,
							velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class DrillSound extends TickableSound {
		private final InuzukaStoryVisuals.InuzukaVisualEntity drill;

		DrillSound(InuzukaStoryVisuals.InuzukaVisualEntity drill, SoundEvent event) {
			super(event, SoundCategory.PLAYERS);
			this.drill = drill;
			this.field_147659_g = true;
			this.field_147665_h = 0;
			this.field_147662_b = 0.05F;
			this.field_147663_c = DRILL_VOLUME;
			// The first tick runs now, so the opening values already follow the drill's pose.
			func_73660_a();
		}

		boolean ended() {
			// && binds tighter than ||, so the 12-tick grace applies only in state 2. A dead drill
			// or a world change ends the sound at once.
			return drill.field_70128_L || drill.field_70170_p != Minecraft.func_71410_x().field_71441_e
					|| drill.getState() == 2
					&& drill.field_70173_aa - drill.getStateAge() > 12;
		}

		@Override
		public void func_73660_a() {
			if (ended()) {
				func_239509_o_();
				return;
			}
			InuzukaStoryVisualRenderer.DrillPose pose = InuzukaStoryVisualRenderer.pose(drill.getState(), drill.getStateAge(),
					drill.getSpinUpTicks(), drill.field_70173_aa);
			// Spin scales both values. At spin 0.5 the first is 0.85×0.5=0.425 (floored at 0.0425)
			// and the second is 0.97 (range 0.82–1.12).
			float spin = pose.formation * pose.fade;
			this.field_147662_b = DRILL_VOLUME * Math.max(0.05F, spin);
			this.field_147663_c = 0.82F + 0.30F * spin;
			// The position is copied from the drill on every tick, so the sound follows it.
			this.field_147660_d = drill.func_226277_ct_();
			this.field_147661_e = drill.func_226278_cu_();
			this.field_147658_f = drill.func_226281_cx_();
		}
	}
}
