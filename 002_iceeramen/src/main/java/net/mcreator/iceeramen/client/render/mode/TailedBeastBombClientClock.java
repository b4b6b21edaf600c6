/*
 * Keeps a client tick counter and works out animation ages for tailed beast form actions, with
 * special handling for the bomb action (action 2). tick advances the counter once per client tick
 * and empties the projectile cache on a world change and every 200 ticks. For a bomb charge, age
 * asks projectile for the owner's launched bomb; that lookup is cached per owner for the current
 * tick and action start. Once a bomb is found, the age jumps past 80 and follows the bomb's own
 * age.
 */
package net.mcreator.iceeramen.client.render.mode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.mcreator.iceeramen.client.ClientEntitySearch;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client tick counter for Tailed Beast bomb animations, with a per-tick cache
 * of each owner's launched bomb.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastBombClientClock {
	static final int HOLD_LIMIT = 60;

	/**
	 * Just under 80, so charging still reports true while the pose holds.
	 */
	private static final double HELD = 79.999D;
	private static long ticks;
	private static World observedWorld;
	/**
	 * Bomb lookups keyed by the owner's integer id.
	 */
	private static final Map<Integer, Lookup> PROJECTILES = new HashMap<>();

	private TailedBeastBombClientClock() {
	}

	public static long ticks() {
		return ticks;
	}

	/**
	 * Falls back to 1 when there is no local player or no form state.
	 */
	public static double rate() {
		Minecraft mc = Minecraft.func_71410_x();
		TailedBeastFormClientState.State state = mc.field_71439_g == null
				? null : TailedBeastFormClientState.get(mc.field_71439_g);
		return state == null ? 1D : state.rate;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Only the END phase counts, so the counter advances once per tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		++ticks;
		World world = Minecraft.func_71410_x().field_71441_e;
		// Cached bombs belong to the old world, so a world change drops them.
		if (world != observedWorld) {
			observedWorld = world;
			PROJECTILES.clear();
		}
		// Periodically drop cached lookups so the cache cannot grow unbounded.
		if (ticks % 200L == 0L)
			PROJECTILES.clear();
	}

	/** Returns the animation age of the current action at the given time. */
	public static double age(Entity owner, TailedBeastFormClientState.State state, double now) {
		if (state == null)
			return 0D;
		if (state.action == 2 && owner != null) {
			// The fractional part of the time, e.g. 12.3 gives 0.3.
			double partial = now - Math.floor(now);
			double local = Math.max(0D, TailedBeastFormClock.now(state, partial) - state.actionTick);
			PlayerTailedBeastBombEntity shot = projectile(owner, state);
			if (shot != null)
				return 80 + shot.field_70173_aa + partial;
			// Hold at the end of the charge while waiting for the launched bomb to appear.
			if (local >= HELD && local < 140.0D)
				return HELD;
			return local;
		}
		// Other actions are not clamped, so a time before actionTick gives a negative age.
		return now - state.actionTick;
	}

	public static boolean charging(Entity owner, TailedBeastFormClientState.State state, double now) {
		return state != null && state.action == 2 && age(owner, state, now) < 80.0D;
	}

	/**
	 * A cache hit needs the same tick and the same action start, and a null result is cached as
	 * well, so a missing bomb is searched at most once per tick. The search matches live bombs
	 * owned by the owner's UUID with a flight tick no earlier than the action start, within 200
	 * blocks, and keeps the one with the smallest flight tick. The faster search is used only when
	 * enabled and the world is a ClientWorld.
	 */
	private static PlayerTailedBeastBombEntity projectile(Entity owner, TailedBeastFormClientState.State state) {
		Lookup cached = PROJECTILES.get(owner.func_145782_y());
		if (cached != null && cached.tick == ticks && cached.actionTick == state.actionTick)
			return cached.shot;
		PlayerTailedBeastBombEntity found = null;
		Predicate<PlayerTailedBeastBombEntity> mine =
				bomb -> !bomb.field_70128_L && owner.func_110124_au().equals(bomb.ownerId())
						&& bomb.flightTick() >= state.actionTick;
		AxisAlignedBB around = owner.func_174813_aQ().func_186662_g(200D);
		for (PlayerTailedBeastBombEntity bomb : ModeRenderOptimizations.fastEntitySearch()
				&& owner.field_70170_p instanceof ClientWorld
				? ClientEntitySearch.within((ClientWorld) owner.field_70170_p,
						PlayerTailedBeastBombEntity.class, around, mine)
				: owner.field_70170_p.func_175647_a(
						PlayerTailedBeastBombEntity.class, around, mine))
			if (found == null || bomb.flightTick() < found.flightTick())
				found = bomb;
		PROJECTILES.put(owner.func_145782_y(), new Lookup(ticks, state.actionTick, found));
		return found;
	}

	/**
	 * One cached search result, tagged with the tick and the action start it was computed for.
	 */
	private static final class Lookup {
		final long tick;
		final long actionTick;
		final PlayerTailedBeastBombEntity shot;

		Lookup(long tick, long actionTick, PlayerTailedBeastBombEntity shot) {
			this.tick = tick;
			this.actionTick = actionTick;
			this.shot = shot;
		}
	}
}
