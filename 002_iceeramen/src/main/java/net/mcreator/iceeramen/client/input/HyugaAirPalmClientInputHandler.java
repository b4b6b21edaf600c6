/*
 * Gives the Hyuga air palm technique a short client-side armed window, during which it claims the
 * left click and draws wind particles at the player's palm. accept sets a shot count and a tick
 * window, and onClientTick counts the window down once per tick, clearing the shots when it runs
 * out. While both counts are positive, the router's dispatch calls handleM1, which sends a
 * sequenced input packet to the server. The same armed check gates the palm particles that
 * onClientTick emits each tick.
 */
package net.mcreator.iceeramen.client.input;

import java.util.Random;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.HyugaAirPalmInputNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class HyugaAirPalmClientInputHandler
{
	private static final HyugaAirPalmClientInputHandler INSTANCE = new HyugaAirPalmClientInputHandler();

	/**
	 * Never negative, because accept clamps it. It is reset to zero when the tick window expires,
	 * and handleM1 leaves it unchanged.
	 */
	private int shotsRemaining;
	/**
	 * Decremented once per client tick, at the END phase only.
	 */
	private int ticksRemaining;
	private int nextInputSequence = 1;
	/**
	 * Guards against subscribing this instance twice.
	 */
	private boolean registered;

	private HyugaAirPalmClientInputHandler()
	{
	}

	public static void register()
	{
		INSTANCE.registerInternal();
	}

	public static void accept(int shots, int ticks)
	{
		INSTANCE.acceptInternal(shots, ticks);
	}

	private void registerInternal()
	{
		if (registered) return;
		MinecraftForge.EVENT_BUS.register(this);
		// Registering the router here makes sure dispatch will call handleM1 on a left click.
		M1JutsuClientInputRouter.register();
		registered = true;
	}

	private void acceptInternal(int shots, int ticks)
	{
		// For example, accept(3, 40) gives 3 shots and 40 ticks, while accept(0, 40) or accept(-2,
		// 40) gives 0 and 0, so a zero shot count never leaves a running window behind.
		shotsRemaining = Math.max(0, shots);
		ticksRemaining = shotsRemaining <= 0 ? 0 : Math.max(0, ticks);
	}

	private boolean isArmed()
	{
		return shotsRemaining > 0 && ticksRemaining > 0;
	}

	private void tick()
	{
		if (ticksRemaining > 0) ticksRemaining--;
		// With ticksRemaining at 1, one call drops it to 0 and also zeroes the shots. So accept(3,
		// 40) stays armed through the first 39 end-of-tick checks and disarms on the 40th.
		if (ticksRemaining <= 0) shotsRemaining = 0;
	}

	static boolean ownsM1(Minecraft minecraft)
	{
		// Runs the same guard as handleM1 but has no side effects, so the router can ask about
		// ownership without sending anything.
		return minecraft != null
			&& minecraft.field_71439_g != null
			&& minecraft.field_71441_e != null
			&& minecraft.field_71462_r == null
			&& INSTANCE.isArmed();
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft)
	{
		if (minecraft == null
			|| minecraft.field_71439_g == null
			|| minecraft.field_71441_e == null
			|| minecraft.field_71462_r != null
			|| !INSTANCE.isArmed())
		{
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(new HyugaAirPalmInputNetwork.AirPalmM1C2SPacket(INSTANCE.takeInputSequence()));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}

	// Sequence numbers wrap back to 1 before they can overflow.
	private int takeInputSequence()
	{
		int sequence = nextInputSequence;
		// The value 1_000_000_000 is followed by 1, so the sequence stays positive and never
		// reaches Integer.MAX_VALUE.
		nextInputSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}

	@SubscribeEvent
	public void onClientTick(TickEvent.ClientTickEvent event)
	{
		// Client ticks fire once at START and once at END, so filtering the phase keeps the
		// countdown at one step per tick.
		if (event.phase != TickEvent.Phase.END) return;
		// The countdown runs before the screen and player checks, so the window still expires
		// while a menu is open.
		tick();
		if (!isArmed()) return;

		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null) return;
		emitPalmCue(minecraft.field_71439_g);
	}

	// Spawns the wind particles swirling around the player's palm while the technique is armed.
	private static void emitPalmCue(PlayerEntity player)
	{
		Vector3d look = safeNormalize(player.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		// The horizontal perpendicular of the look vector is (-z, 0, x). When looking straight up
		// or down this is zero length, so it falls back to +X.
		Vector3d right = safeNormalize(new Vector3d(-look.field_72449_c, 0.0D, look.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
		// Crossing right with look gives a camera-relative up vector that completes the frame used
		// for the palm offset.
		Vector3d up = safeNormalize(right.func_72431_c(look), new Vector3d(0.0D, 1.0D, 0.0D));
		// Mirrors the sideways offset when the main arm is the left one.
		double handSide = player.func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
		// The palm sits 0.58 ahead of the eye position, 0.32 toward the main-hand side and 0.22
		// below.
		Vector3d palm = player.func_174824_e(1.0F)
			.func_178787_e(look.func_186678_a(0.58D))
			.func_178787_e(right.func_186678_a(0.32D * handSide))
			.func_178788_d(up.func_186678_a(0.22D));
		Random random = player.func_70681_au();
		// Every eighth tick of the player's tick count emits two smoke puffs, and every other tick
		// emits one.
		int burst = player.field_70173_aa % 8 == 0 ? 2 : 1;
		for (int i = 0; i < burst; i++)
		{
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// Each puff starts on a ring of radius 0.045 to 0.16 in the right/up plane, up to 0.08
			// further forward. It drifts forward at 0.035 to 0.07 per tick, plus 5% of its outward
			// offset.
			double radius = 0.045D + random.nextDouble() * 0.115D;
			Vector3d radial = right.func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius));
			Vector3d pos = palm.func_178787_e(radial).func_178787_e(look.func_186678_a(random.nextDouble() * 0.08D));
			Vector3d motion = look.func_186678_a(0.035D + random.nextDouble() * 0.035D).func_178787_e(radial.func_186678_a(0.05D));
			// Alpha ranges from 42 to 75 and is shifted into the top byte of the colour, so 42
			// gives 0x2ABDEEFF.
			int alpha = 42 + random.nextInt(34);
			player.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke(
					(alpha << 24) | 0xBDEEFF,
					0.06F + random.nextFloat() * 0.08F,
					5 + random.nextInt(4),
					230,
					0.0F),
				pos.field_72450_a,
				pos.field_72448_b,
				pos.field_72449_c,
				motion.field_72450_a,
				motion.field_72448_b,
				motion.field_72449_c);
		}
		// Every third tick adds one rope particle on an ellipse 0.13 wide and 0.1 tall. Its angle
		// advances 0.82 rad per tick plus up to 0.45 of jitter, so successive ropes circle the
		// palm.
		if (player.field_70173_aa % 3 == 0)
		{
			double angle = player.field_70173_aa * 0.82D + random.nextDouble() * 0.45D;
			Vector3d radial = right.func_186678_a(Math.cos(angle) * 0.13D).func_178787_e(up.func_186678_a(Math.sin(angle) * 0.1D));
			Vector3d pos = palm.func_178787_e(radial);
			Vector3d motion = look.func_186678_a(0.055D).func_178787_e(radial.func_186678_a(0.075D));
			player.field_70170_p.func_195594_a(WindAirRopeParticle.rope(
					0x5CDDFBFF,
					0.04F + random.nextFloat() * 0.02F,
					0.42F + random.nextFloat() * 0.38F,
					5 + random.nextInt(3),
					240,
					0.0F),
				pos.field_72450_a,
				pos.field_72448_b,
				pos.field_72449_c,
				motion.field_72450_a,
				motion.field_72448_b,
				motion.field_72449_c);
		}
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback)
	{
		// Vectors at or below the 1.0E-6 magnitude threshold count as degenerate, since
		// normalizing them would give unusable directions.
		if (vector != null && vector.func_189985_c() > 1.0E-6D)
		{
			return vector.func_72432_b();
		}
		// If the fallback is also missing or degenerate, the unit +Z vector is returned, so
		// callers always get a usable direction.
		return fallback != null && !(fallback.func_189985_c() <= 1.0E-6D)
			? fallback.func_72432_b()
			: new Vector3d(0.0D, 0.0D, 1.0D);
	}
}
