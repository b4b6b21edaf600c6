/*
 * Plays client-side sounds for dust beam entities and for one beam-clash collision point. At the
 * end of each client tick, onClientTick calls tickBeam for every DustBeamEntity in the world, then
 * drops BEAM_SOUNDS entries whose beam is gone. Each beam gets a BeamSoundSet, which plays a
 * charge sound early in the beam's life. It plays an active sound while field_70173_aa is between
 * 40 and 199, unless the beam is clash-controlled. Only one clash sound exists at a time, held in
 * clashSound and clashSessionId and driven by tickClash and stopClash.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
@OnlyIn(Dist.CLIENT)
public final class DustBeamSoundClientHandler {
	/**
	 * Both ids are looked up in the registry each time a sound starts. If the lookup returns null,
	 * that start is skipped and tried again on the next call.
	 */
	private static final ResourceLocation DUST_BEAM_START = new ResourceLocation("iceeramen", "dust_beam_start");
	private static final ResourceLocation BEAM_CLASH_COLLIDE = new ResourceLocation("iceeramen", "beam_clash_collide");
	/**
	 * Keyed by the beam's func_145782_y value, with one entry per beam that has been ticked.
	 */
	private static final Map<Integer, BeamSoundSet> BEAM_SOUNDS = new HashMap<>();
	private static ClashCollisionSound clashSound;
	/**
	 * Holds 0 whenever no clash sound is held, because stopClash resets it to 0.
	 */
	private static int clashSessionId;

	private DustBeamSoundClientHandler() {
	}

	/**
	 * Does nothing unless field_72995_K is set on the beam's world. A dead beam has its sounds
	 * stopped and its entry removed. A live beam gets a BeamSoundSet the first time it is seen.
	 */
	public static void tickBeam(KekkeiJutsuEntities.DustBeamEntity beam) {
		if (beam == null || beam.field_70170_p == null || !beam.field_70170_p.field_72995_K)
			return;
		BeamSoundSet sounds = BEAM_SOUNDS.get(beam.func_145782_y());
		if (beam.field_70128_L || !beam.func_70089_S()) {
			if (sounds != null) {
				sounds.stop();
				BEAM_SOUNDS.remove(beam.func_145782_y());
			}
			return;
		}
		if (sounds == null) {
			sounds = new BeamSoundSet(beam);
			BEAM_SOUNDS.put(beam.func_145782_y(), sounds);
		}
		sounds.tick();
	}

	/**
	 * A new sound starts when none is held, when the session id changes, or when the held sound
	 * reports func_147667_k. Example: session 5 is playing and tickClash(7, p, true) arrives.
	 * stopClash(5) ends the old sound, and then a sound for session 7 starts at p. If the lookup
	 * fails, clashSound stays null and the method returns before setPosition.
	 */
	public static void tickClash(int sessionId, Vector3d collisionPoint, boolean active) {
		if (!active || collisionPoint == null) {
			stopClash(sessionId);
			return;
		}
		if (clashSound == null || clashSessionId != sessionId || clashSound.func_147667_k()) {
			stopClash(clashSessionId);
			SoundEvent sound = sound(BEAM_CLASH_COLLIDE);
			if (sound == null)
				return;
			clashSessionId = sessionId;
			clashSound = new ClashCollisionSound(sessionId, sound, collisionPoint);
			play(clashSound);
		}
		// Called on every tick, so the sound follows a collision point that moves.
		clashSound.setPosition(collisionPoint);
	}

	public static void stopClash(int sessionId) {
		if (clashSound == null)
			return;
		// A session id of 0 stops whatever clash sound is playing
		if (sessionId != 0 && sessionId != clashSessionId)
			return;
		clashSound.stopNow();
		stop(clashSound);
		clashSound = null;
		clashSessionId = 0;
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Filtering on the END phase makes the pass run once per client tick instead of twice.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null && minecraft.field_71441_e != null)
			for (Entity entity : minecraft.field_71441_e.func_217416_b())
				if (entity instanceof KekkeiJutsuEntities.DustBeamEntity)
					tickBeam((KekkeiJutsuEntities.DustBeamEntity) entity);
		// tickBeam only reaches entities still in the world list. This pass stops sounds for beams
		// that have dropped out of that list.
		Iterator<Map.Entry<Integer, BeamSoundSet>> iterator = BEAM_SOUNDS.entrySet().iterator();
		while (iterator.hasNext()) {
			BeamSoundSet sounds = iterator.next().getValue();
			if (sounds == null) {
				iterator.remove();
				continue;
			}
			if (sounds.shouldRemove()) {
				sounds.stop();
				iterator.remove();
			}
		}
	}

	private static SoundEvent sound(ResourceLocation id) {
		return ForgeRegistries.SOUND_EVENTS.getValue(id);
	}

	private static void play(ISound sound) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.func_147118_V() == null || sound == null)
			return;
		minecraft.func_147118_V().func_147682_a(sound);
	}

	private static void stop(ISound sound) {
		Minecraft minecraft = Minecraft.func_71410_x();
		SoundHandler handler = minecraft == null ? null : minecraft.func_147118_V();
		if (handler != null && sound != null)
			handler.func_147683_b(sound);
	}

	private enum SoundStage {
		CHARGE, ACTIVE
	}

	/**
	 * The started flags let each stage begin at most once per beam. A sound that ends early, or is
	 * cut off by clash control, is never restarted.
	 */
	private static final class BeamSoundSet {
		private final KekkeiJutsuEntities.DustBeamEntity beam;
		private BeamEntitySound chargeSound;
		private BeamEntitySound activeSound;
		private boolean chargeStarted;
		private boolean activeStarted;

		private BeamSoundSet(KekkeiJutsuEntities.DustBeamEntity beam) {
			this.beam = beam;
		}

		private void tick() {
			if (beam == null || beam.field_70128_L || !beam.func_70089_S()) {
				stop();
				return;
			}
			// Charge phase runs for the first 40 ticks, the active beam until tick 200
			if (!chargeStarted && beam.field_70173_aa <= 40) {
				// The charge sound only starts if the set first ticks while field_70173_aa is 40
				// or less. A beam first seen later never gets one.
				SoundEvent sound = sound(DUST_BEAM_START);
				if (sound != null) {
					chargeStarted = true;
					chargeSound = new BeamEntitySound(sound, beam, 0.92F, 40, SoundStage.CHARGE);
					play(chargeSound);
				}
			}
			// Ends the charge sound once the beam reaches tick 40, or earlier if it has already
			// finished.
			if (chargeSound != null && (beam.field_70173_aa >= 40 || chargeSound.func_147667_k())) {
				chargeSound.stopNow();
				DustBeamSoundClientHandler.stop(chargeSound);
				chargeSound = null;
			}
			// The window is half-open: tick 40 is inside and tick 200 is outside.
			boolean activeWindow = beam.field_70173_aa >= 40 && beam.field_70173_aa < 200;
			if (!activeStarted && activeWindow && !beam.isClashControlled()) {
				SoundEvent sound = sound(BEAM_CLASH_COLLIDE);
				if (sound != null) {
					activeStarted = true;
					// maxTicks of 160 equals the length of the window: 200 minus 40.
					activeSound = new BeamEntitySound(sound, beam, 0.82F, 160, SoundStage.ACTIVE);
					play(activeSound);
				}
			}
			// Because activeStarted stays true, a beam that becomes clash-controlled and is later
			// released does not get its active sound back.
			if (activeSound != null && (!activeWindow || beam.isClashControlled() || activeSound.func_147667_k())) {
				activeSound.stopNow();
				DustBeamSoundClientHandler.stop(activeSound);
				activeSound = null;
			}
		}

		private void stop() {
			if (chargeSound != null) {
				chargeSound.stopNow();
				DustBeamSoundClientHandler.stop(chargeSound);
				chargeSound = null;
			}
			if (activeSound != null) {
				activeSound.stopNow();
				DustBeamSoundClientHandler.stop(activeSound);
				activeSound = null;
			}
		}

		private boolean shouldRemove() {
			return beam == null || beam.field_70128_L || !beam.func_70089_S();
		}
	}

	/**
	 * Moves with its beam on every tick. It repeats the end checks of BeamSoundSet, so it ends
	 * itself even when the set is not ticked.
	 */
	private static final class BeamEntitySound extends TickableSound {
		private final KekkeiJutsuEntities.DustBeamEntity beam;
		private final int maxTicks;
		private final SoundStage stage;
		private int age;

		private BeamEntitySound(SoundEvent sound, KekkeiJutsuEntities.DustBeamEntity beam, float volume, int maxTicks, SoundStage stage) {
			super(sound, SoundCategory.PLAYERS);
			this.beam = beam;
			this.field_147662_b = volume;
			this.field_147663_c = 1.0F;
			this.field_147659_g = false;
			this.field_147665_h = 0;
			// Clamped to at least 1, so a zero or negative limit still gives a sound that ends on
			// its first tick.
			this.maxTicks = Math.max(1, maxTicks);
			this.stage = stage;
			this.field_147666_i = ISound.AttenuationType.LINEAR;
			updatePosition();
		}

		@Override
		public void func_73660_a() {
			// age is incremented before the check, so with maxTicks 40 the sound ends on its 40th
			// tick.
			++age;
			if (beam == null || beam.field_70128_L || !beam.func_70089_S() || age >= maxTicks) {
				func_239509_o_();
				return;
			}
			if (stage == SoundStage.CHARGE && beam.field_70173_aa >= 40) {
				func_239509_o_();
				return;
			}
			if (stage == SoundStage.ACTIVE && (beam.isClashControlled() || beam.field_70173_aa >= 200)) {
				func_239509_o_();
				return;
			}
			updatePosition();
		}

		private void updatePosition() {
			// A null beam puts the sound at field_186680_a instead of throwing.
			Vector3d position = beam == null ? Vector3d.field_186680_a : beam.func_213303_ch();
			this.field_147660_d = position.field_72450_a;
			this.field_147661_e = position.field_72448_b;
			this.field_147658_f = position.field_72449_c;
		}

		private void stopNow() {
			func_239509_o_();
		}
	}

	/**
	 * Plays for at most 120 of its own ticks. tickClash moves it with setPosition.
	 */
	private static final class ClashCollisionSound extends TickableSound {
		private int age;

		private ClashCollisionSound(int sessionId, SoundEvent sound, Vector3d position) {
			super(sound, SoundCategory.PLAYERS);
			this.field_147662_b = 1.0F;
			this.field_147663_c = 1.0F;
			this.field_147659_g = false;
			this.field_147665_h = 0;
			this.field_147666_i = ISound.AttenuationType.LINEAR;
			setPosition(position);
		}

		@Override
		public void func_73660_a() {
			++age;
			if (age >= 120)
				func_239509_o_();
		}

		private void setPosition(Vector3d position) {
			// A null position keeps the last coordinates.
			if (position == null)
				return;
			this.field_147660_d = position.field_72450_a;
			this.field_147661_e = position.field_72448_b;
			this.field_147658_f = position.field_72449_c;
		}

		private void stopNow() {
			func_239509_o_();
		}
	}
}
