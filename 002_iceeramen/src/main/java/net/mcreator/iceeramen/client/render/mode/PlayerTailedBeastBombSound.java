/*
 * Plays the bomb-charge sound and short absorb sounds for nearby players whose tailed-beast form
 * state shows action 2. On each client tick, the static handler first stops and drops any finished
 * sounds. It then scans loaded players, creates one charge sound per qualifying player, and plays
 * an absorb sound for each of 48 particles whose arrival time falls within the ticks since its
 * last pass. ACTIVE ties each player to their one live sound across ticks. Each sound's lastAge
 * records how far the absorb schedule has already played.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodyEntity;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastBodySystem;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombVisualPlan;
import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.TickableSound;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PlayerTailedBeastBombSound extends TickableSound {
	/**
	 * One charge sound per player; entries are removed only in client() once ended() reports true.
	 */
	private static final Map<AbstractClientPlayerEntity, PlayerTailedBeastBombSound> ACTIVE = new HashMap<>();
	private final AbstractClientPlayerEntity owner;
	/**
	 * activation, seed and action snapshot the bomb that started this sound, so ended() can tell
	 * when the state now describes a different bomb.
	 */
	private final long activation;
	private final long seed;
	private final long action;
	private final boolean full;
	/**
	 * Age seen on the previous pass; it is the exclusive lower bound of the absorb window in
	 * client().
	 */
	private double lastAge;

	private PlayerTailedBeastBombSound(AbstractClientPlayerEntity owner, TailedBeastFormClientState.State state) {
		super(IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", "player_beast_bomb_charge")), SoundCategory.PLAYERS);
		this.owner = owner;
		this.activation = state.activationTick;
		this.seed = state.seed;
		this.action = state.actionTick;
		this.field_147662_b = 0.20F;
		this.field_147663_c = 1F;
		this.field_147659_g = false;
		// Stage 4 is the full-body form; only that stage is heard out to 144 blocks, so it drops
		// built-in attenuation.
		this.full = state.form.stage == 4;
		if (this.full) {
			this.field_147666_i = ISound.AttenuationType.NONE;
		}
		// Seeded with the current age so the creating tick plays no absorb sounds for particles
		// that already arrived: created at age 9.5, arrivals at or below 9.5 are skipped.
		this.lastAge = TailedBeastBombClientClock.age(owner, state, owner.field_70170_p.func_82737_E());
		// Runs one update now so the position is set before the sound manager first plays it.
		func_73660_a();
	}

	/**
	 * True once the player is dead or removed, the state is gone or belongs to another activation,
	 * seed or action tick, the action leaves 2, or the age reaches 80.
	 */
	private boolean ended() {
		TailedBeastFormClientState.State state = TailedBeastFormClientState.get(owner);
		return owner.field_70128_L || !owner.func_70089_S() || state == null || state.activationTick != activation || state.seed != seed
				|| state.action != 2 || state.actionTick != action
				|| TailedBeastBombClientClock.age(owner, state, owner.field_70170_p.func_82737_E()) >= 80D;
	}

	@Override
	public void func_73660_a() {
		if (ended()) {
			func_239509_o_();
			return;
		}
		Vector3d position = position(owner);
		this.field_147660_d = position.field_72450_a;
		this.field_147661_e = position.field_72448_b;
		this.field_147658_f = position.field_72449_c;
		if (full) {
			// Full-body form plays without attenuation, so fade it manually with listener distance
			Vector3d listener = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
			// Linear fade to zero at 144 blocks: a listener 72 blocks away gets 0.20 * (1 - 0.5) =
			// 0.10.
			this.field_147662_b = 0.20F * (float) Math.max(0D, 1D - listener.func_72438_d(position) / 144D);
		}
	}

	/**
	 * With a full body the sound sits at the body's centre at partial tick 0; otherwise it sits
	 * 1.4 blocks above the player's feet.
	 */
	private static Vector3d position(AbstractClientPlayerEntity player) {
		FullTailedBeastBodyEntity body = FullTailedBeastBodySystem.body(player);
		if (body != null) {
			return player.func_213303_ch().func_178787_e(
					PlayerTailedBeastBombCharge.fullCenter(player, body.sample(0F), body.bodyYaw(0F)));
		}
		return player.func_213303_ch().func_72441_c(0D, 1.4D, 0D);
	}

	@SubscribeEvent
	public static void client(TickEvent.ClientTickEvent event) {
		// Only the END phase is handled, so the work runs once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft mc = Minecraft.func_71410_x();
		// Ended sounds are cleared first, so a player whose bomb restarted gets a fresh sound
		// later in the same tick.
		Iterator<PlayerTailedBeastBombSound> iterator = ACTIVE.values().iterator();
		while (iterator.hasNext()) {
			PlayerTailedBeastBombSound sound = iterator.next();
			if (sound.ended()) {
				sound.func_239509_o_();
				mc.func_147118_V().func_147683_b(sound);
				iterator.remove();
			}
		}
		if (mc.field_71441_e == null || mc.field_71439_g == null)
			return;
		for (Entity entity : mc.field_71441_e.func_217416_b()) {
			// Squared distances avoid a square root; 144 * 144 is the outer hearing range.
			if (!(entity instanceof AbstractClientPlayerEntity) || mc.field_71439_g.func_70068_e(entity) >= 144D * 144D)
				continue;
			AbstractClientPlayerEntity player = (AbstractClientPlayerEntity) entity;
			TailedBeastFormClientState.State state = TailedBeastFormClientState.get(player);
			// Stages below 2 make no sound, and stages 2 and 3 are heard only within 48 blocks.
			if (state == null || state.action != 2 || state.form.stage < 2
					|| (state.form.stage < 4 && mc.field_71439_g.func_70068_e(entity) >= 48D * 48D))
				continue;
			double age = TailedBeastBombClientClock.age(player, state, mc.field_71441_e.func_82737_E());
			// The first 8 ticks of the charge stay silent, and nothing starts at or after tick 80,
			// the same limit ended() uses.
			if (age < 8D || age >= 80D)
				continue;
			if (!ACTIVE.containsKey(player)) {
				PlayerTailedBeastBombSound sound = new PlayerTailedBeastBombSound(player, state);
				ACTIVE.put(player, sound);
				mc.func_147118_V().func_147682_a(sound);
			}
			PlayerTailedBeastBombSound sound = ACTIVE.get(player);
			for (int particle = 0; particle < 48; particle++) {
				// The schedule comes only from seed ^ actionTick and the particle index, so every
				// client hears the same arrivals.
				double arrival = PlayerTailedBeastBombVisualPlan.arrival(state.seed ^ state.actionTick, particle);
				Vector3d at = position(player);
				// The window (lastAge, age] lets each particle trigger once; red particles use the
				// lower 0.8 pitch.
				if (arrival > sound.lastAge && arrival <= age)
					mc.field_71441_e.func_184134_a(at.field_72450_a, at.field_72448_b, at.field_72449_c,
							IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", "player_beast_bomb_absorb")), SoundCategory.PLAYERS, 0.06F,
							PlayerTailedBeastBombVisualPlan.red(particle) ? 0.8F : 1.15F, false);
			}
			sound.lastAge = age;
		}
	}
}
