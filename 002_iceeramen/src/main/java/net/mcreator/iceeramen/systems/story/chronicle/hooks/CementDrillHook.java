/*
 * Runs a timed strike drill as a chronicle hook: place spawns a caster NPC at the step point and a
 * ring of partner NPCs, and tick drives a three-phase loop kept in a State object in the context
 * scratch map. In IDLE the caster casts QUICKLIME on the next unset living partner; in LIMED the
 * player's strikes, which onAttack records into STRIKES and tick drains, are judged against the
 * wet window; in SETTING the follow-up resolves, the stored SET counter rises and the partner is
 * removed. PARTNERS maps each partner to its owning player so onAttack and interact can recognise
 * it, and end or cleanup clears those entries and despawns the bodies. The scratch State is not
 * saved, so a rebuilt drill reads SET to skip partners already finished.
 */
package net.mcreator.iceeramen.systems.story.chronicle.hooks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHookAccess;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleHooks;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleMission;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Set piece: "Set like stone".
 *
 * Kurotsuchi stands in the middle of a ring of partners held at fixed home
 * points. She casts quicklime on one partner; once it has landed, the player
 * must strike that partner while the lime is wet. A strike in time makes her
 * follow with Water Trumpet and the partner sets: smoke, and the body is
 * removed so it cannot be set twice. If the window passes, the lime crumbles
 * and the loop restarts after a pause.
 *
 * params: count (1..6), radius (4..12), window_ticks (20..120),
 *         partner{template,name,skin}.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CementDrillHook implements ChronicleHooks.Hook
{
	public static final String ID = "cement_drill";
	/**
	 * Key of the per-step counter in c.data; it outlives the scratch State, so progress survives a
	 * rebuild of the drill.
	 */
	static final String SET = "set";
	/**
	 * Scratch-map key under which tick stores the live State; state() reads it back.
	 */
	static final String SCRATCH = "cement_drill.state";
	/**
	 * Jutsu names looked up in NpcJutsuRegistry by cast(); an unknown name makes cast return
	 * false.
	 */
	static final String QUICKLIME = "lava_release_quicklime_congealing";
	static final String WATER_TRUMPET = "water_release_shark_bullet";

	/**
	 * Timings in game ticks: delay from the lime cast to the start of the wet window, delay from
	 * Water Trumpet to the partner setting, and the pause before the next lime.
	 */
	static final int LAND_TICKS = 12;
	static final int SETTING_TICKS = 16;
	static final int RETRY_TICKS = 40;

	/**
	 * Only these top-level parameter names pass validate; any other key is reported as unknown.
	 */
	private static final List<String> KEYS = Arrays.asList("count", "radius", "window_ticks", "partner");
	private static final List<String> ACTOR_KEYS = Arrays.asList("template", "name", "skin");
	private static final ResourceLocation SUBSTITUTION_SOUND =
			new ResourceLocation("iceeramen", "substitution");

	// partner entity UUID -> UUID of the player whose drill it belongs to
	static final Map<UUID, UUID> PARTNERS = new ConcurrentHashMap<UUID, UUID>();

	// player UUID -> recorded strikes on partners (UUID bits, game time),
	// waiting for tick() to judge them against the wet window
	static final Map<UUID, List<long[]>> STRIKES = new ConcurrentHashMap<UUID, List<long[]>>();

	/**
	 * IDLE waits for next and picks a partner, LIMED judges strikes until wetUntil, SETTING waits
	 * for setAt; both LIMED and SETTING lead back to IDLE.
	 */
	enum Phase
	{
		IDLE, LIMED, SETTING
	}

	/**
	 * Per-player drill state; partners, homes and done share one index per ring slot, so all three
	 * must stay the same length as count.
	 */
	static final class State
	{
		UUID kurotsuchi;
		final List<UUID> partners = new ArrayList<UUID>();
		final List<Vector3d> homes = new ArrayList<Vector3d>();
		/**
		 * True for a slot already set, either in this run or, via SET, before the State was
		 * rebuilt; such slots are skipped by picking and by keepInPlace.
		 */
		final boolean[] done;

		Phase phase = Phase.IDLE;
		/**
		 * Index of the partner last limed; -1 before the first pick, so the round-robin starts at
		 * slot 0.
		 */
		int current = -1;
		/**
		 * Game-time marks: wetFrom and wetUntil bound the strike window, setAt is when SETTING
		 * resolves, next is the earliest tick IDLE may cast again.
		 */
		long wetFrom, wetUntil, setAt, next;

		State(int count)
		{
			this.done = new boolean[count];
		}
	}

	@Override
	public List<String> validate(JsonObject p)
	{
		// Collects every problem rather than stopping at the first, so an empty list means the
		// parameters passed.
		List<String> r = new ArrayList<String>();
		for (Map.Entry<String, JsonElement> e : p.entrySet())
			if (!KEYS.contains(e.getKey()))
				r.add("unknown parameter " + e.getKey() + " (allowed: " + KEYS + ")");
		// range skips absent keys, leaving the defaults used later (count 3, radius 7,
		// window_ticks 50).
		range(p, "count", 1, 6, r);
		range(p, "radius", 4, 12, r);
		range(p, "window_ticks", 20, 120, r);
		JsonElement partner = p.get("partner");
		if (partner != null && partner.isJsonObject())
		{
			for (Map.Entry<String, JsonElement> e : partner.getAsJsonObject().entrySet())
				if (!ACTOR_KEYS.contains(e.getKey()))
					r.add("partner: unknown key " + e.getKey());
			// The name rule explains only for name that it must be a speaker id; skin is allowed
			// but never required.
			if (BeamDrillHook.string(partner.getAsJsonObject(), "template") == null)
				r.add("partner.template is required");
			if (BeamDrillHook.string(partner.getAsJsonObject(), "name") == null)
				r.add("partner.name (a speaker id) is required");
		}
		else
			r.add("partner (an actor: template, name, skin) is required");
		return r;
	}

	@Nullable
	@Override
	public String tick(ChronicleHooks.Context c)
	{
		// Only a server world can host the drill; on any other world tick does nothing.
		if (!(c.player.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) c.player.field_70170_p;
		int count = BeamDrillHook.integer(c.params, "count", 3);
		// Returns "+" as soon as the stored counter reaches count, before any State is built, so a
		// finished drill spawns nothing.
		if (c.data.func_74762_e(SET) >= count)
			return "+";

		State s = state(c);
		if (s == null)
		{
			// No State yet (first tick or scratch lost): place spawns everyone; if it fails,
			// nothing is stored and the next tick retries.
			s = place(c, world, count);
			if (s == null)
				return null;
			c.scratch.put(SCRATCH, s);
		}
		ShinobiNpcEntity.CustomEntity kuro = npc(world, s.kurotsuchi);
		if (kuro == null)
		{
			// Without the caster no phase can advance, so everything is torn down; the next tick
			// will place a fresh drill.
			end(c); // Kurotsuchi is gone: the set piece is void
			return null;
		}
		keepInPlace(world, s);
		long now = c.now();
		// Removing the list drains it, so strikes are judged once, and strikes arriving in IDLE or
		// SETTING are discarded, not saved for a later window.
		List<long[]> strikes = STRIKES.remove(c.player.func_110124_au());

		switch (s.phase)
		{
			case IDLE:
				if (now < s.next)
					break;
				int pick = -1;
				// Round-robin from the slot after current; with count 3 and current 0 it tries 1,
				// 2, then 0, skipping set or dead partners.
				for (int i = 0; i < count; i++)
				{
					int idx = (s.current + 1 + i) % count;
					if (!s.done[idx] && npc(world, s.partners.get(idx)) != null)
					{
						pick = idx;
						break;
					}
				}
				if (pick < 0)
					break; // nothing left alive to lime
				ShinobiNpcEntity.CustomEntity bound = npc(world, s.partners.get(pick));
				face(kuro, bound);
				if (!cast(world, kuro, bound, QUICKLIME))
				{
					s.next = now + 20; // cast failed: try again shortly
					break;
				}
				s.current = pick;
				s.phase = Phase.LIMED;
				s.wetFrom = now + LAND_TICKS;
				// Example: cast at tick 1000 with window_ticks 50 gives wetFrom 1012 and wetUntil
				// 1062.
				s.wetUntil = s.wetFrom + BeamDrillHook.integer(c.params, "window_ticks", 50);
				say(c, "lime", "Kurotsuchi's quicklime lands on a partner. Strike while it's wet!",
						TextFormatting.GOLD, true);
				break;

			case LIMED:
				UUID want = s.partners.get(s.current);
				boolean outcome = false;
				if (strikes != null)
					for (long[] hit : strikes)
					{
						// A strike is {most bits, least bits, game time}; the first two rebuild
						// the partner UUID.
						UUID who = new UUID(hit[0], hit[1]);
						if (!who.equals(want))
						{
							say(c, "dry", "No lime on that one. Hit the one she limed.", TextFormatting.GRAY, true);
							continue;
						}
						// LAND_TICKS / 3 is integer 4, so a strike is accepted from 4 ticks before
						// wetFrom; in the example, ticks 1008 through 1062 count.
						if (hit[2] < s.wetFrom - LAND_TICKS / 3)
						{
							say(c, "early", "Too early: the lime hasn't landed.", TextFormatting.GRAY, true);
							continue;
						}
						// One valid strike is enough; the loop still runs so every wrong or early
						// strike in the batch gets its message.
						if (hit[2] <= s.wetUntil)
						{
							outcome = true;
						}
					}
				if (outcome)
				{
					// The state still moves to SETTING if the partner died meanwhile; only the
					// cast and facing are skipped.
					ShinobiNpcEntity.CustomEntity b = npc(world, want);
					if (b != null)
					{
						face(kuro, b);
						cast(world, kuro, b, WATER_TRUMPET);
					}
					s.phase = Phase.SETTING;
					s.setAt = now + SETTING_TICKS;
					say(c, "trumpet", "Kurotsuchi: \"Water Trumpet!\" The wet lime takes the water.",
							TextFormatting.AQUA, true);
				}
				else if (now > s.wetUntil)
				{
					s.phase = Phase.IDLE; // it dried: try again
					s.next = now + RETRY_TICKS;
					say(c, "crumbled", "The lime dried and crumbled. Again.", TextFormatting.RED, true);
				}
				break;

			case SETTING:
				if (now < s.setAt)
					break;
				// Counter is written before the body is removed, so a crash after this point never
				// lets the same slot count twice.
				int set = c.data.func_74762_e(SET) + 1;
				c.data.func_74768_a(SET, set);
				s.done[s.current] = true;
				ShinobiNpcEntity.CustomEntity done = npc(world, s.partners.get(s.current));
				if (done != null)
				{
					smoke(c.player, done.func_213303_ch());
					PARTNERS.remove(done.func_110124_au());
					done.func_70106_y(); // the set partner is removed so it cannot be set twice
				}
				s.phase = Phase.IDLE;
				s.next = now + RETRY_TICKS;
				// Math.min keeps the shown count from exceeding count even if SET was already
				// higher.
				c.player.func_146105_b(new StringTextComponent("Set like stone: " + Math.min(set, count)
						+ "/" + count).func_240699_a_(TextFormatting.GOLD), true);
				ChronicleHookAccess.changed(c.player, "cement drill");
				if (set >= count)
					return "+";
				break;
		}
		return null;
	}

	@Nullable
	@Override
	public String progress(ChronicleHooks.Context c)
	{
		int count = BeamDrillHook.integer(c.params, "count", 3);
		State s = state(c);
		// Clamped the same way as the tick message; the wet hint appears only once wetFrom is
		// reached, not from the cast.
		String line = "Partners set in cement: " + Math.min(count, c.data.func_74762_e(SET)) + "/" + count;
		if (s != null && s.phase == Phase.LIMED && c.now() >= s.wetFrom)
			line += " · the lime is wet: strike!";
		return line;
	}

	@Override
	public boolean interact(ChronicleHooks.Context c, Entity target)
	{
		// Returns true only for partners owned by this player, which swallows the interaction;
		// other players' partners and all other entities fall through with false.
		UUID owner = target == null ? null : PARTNERS.get(target.func_110124_au());
		if (owner != null && owner.equals(c.player.func_110124_au()))
		{
			c.player.func_146105_b(new StringTextComponent(
					"Strike him while Kurotsuchi's lime is wet.").func_240699_a_(TextFormatting.GRAY), true);
			return true; // partners are not talked to
		}
		return false;
	}

	@Override
	public void end(ChronicleHooks.Context c)
	{
		State s = state(c);
		if (s != null && c.player.field_70170_p instanceof ServerWorld)
		{
			ServerWorld world = (ServerWorld) c.player.field_70170_p;
			for (UUID id : s.partners)
			{
				PARTNERS.remove(id);
				Entity e = world.func_217461_a(id);
				if (e != null)
					e.func_70106_y();
			}
			Entity shooter = s.kurotsuchi == null ? null : world.func_217461_a(s.kurotsuchi);
			if (shooter != null)
				shooter.func_70106_y();
		}
		// Also clears entries whose State was lost, matching by owner, so no stale partner keeps
		// cancelling attacks.
		PARTNERS.values().removeIf(owner -> owner.equals(c.player.func_110124_au()));
		STRIKES.remove(c.player.func_110124_au());
		c.scratch.remove(SCRATCH);
	}

	@Override
	public void autopilot(ChronicleHooks.Context c)
	{
		State s = state(c);
		// Waits until 4 ticks after wetFrom, inside the window, so the hit is never judged early.
		if (s != null && s.phase == Phase.LIMED
				&& c.now() >= s.wetFrom + LAND_TICKS / 3)
		{
			if (!(c.player.field_70170_p instanceof ServerWorld))
				return;
			Entity e = ((ServerWorld) c.player.field_70170_p).func_217461_a(s.partners.get(s.current));
			if (e != null)
				e.func_70097_a(DamageSource.func_76365_a(c.player), 1f);
		}
	}

	// Attacks on drill partners never land. Hits by the owning player are
	// recorded as strikes for tick() to judge.
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttack(LivingAttackEvent event)
	{
		LivingEntity hit = event.getEntityLiving();
		// The empty-map check returns before the UUID lookup on every attack in the world while no
		// drill is running.
		if (hit == null || hit.field_70170_p.field_72995_K || PARTNERS.isEmpty())
			return;
		UUID owner = PARTNERS.get(hit.func_110124_au());
		if (owner == null)
			return;
		// Cancelled for any attacker, so partners can't be hurt by mobs, other players or stray
		// jutsu.
		event.setCanceled(true);
		DamageSource source = event.getSource();
		// Prefers the true source over the direct one, so a projectile fired by the owner still
		// counts as the owner's strike.
		Entity attacker = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
		if (attacker == null || !owner.equals(attacker.func_110124_au()))
			return;
		UUID id = hit.func_110124_au();
		// A synchronized list inside a concurrent map; tick takes the whole list out with remove,
		// and later strikes start a fresh one.
		STRIKES.computeIfAbsent(owner, k -> Collections.synchronizedList(new ArrayList<long[]>()))
				.add(new long[]{id.getMostSignificantBits(), id.getLeastSignificantBits(),
						hit.field_70170_p.func_82737_E()});
	}

	// ---------------- placement ----------------

	@Nullable
	private State place(ChronicleHooks.Context c, ServerWorld world, int count)
	{
		// Fails, returning null, when the step has no point, no actor template, or any spawn
		// fails; tick then retries on its next call.
		if (c.point == null)
			return null;
		ChronicleMission.Actor shooter = c.step.actor;
		if (shooter == null || shooter.template == null)
			return null;
		Vector3d centre = new Vector3d(c.point.x + 0.5, c.point.y, c.point.z + 0.5);
		ShinobiNpcEntity.CustomEntity kuro = ChronicleHookAccess.spawnContact(c, shooter, new BlockPos(centre), 30);
		if (kuro == null)
			return null;
		State s = new State(count);
		s.kurotsuchi = kuro.func_110124_au();
		double radius = BeamDrillHook.integer(c.params, "radius", 7);
		JsonObject pspec = BeamDrillHook.object(c.params, "partner");
		Vector3d faces = kuro.func_213303_ch();
		double start = world.field_73012_v.nextDouble() * 360;
		// partners already set earlier are not spawned again
		int alreadySet = c.data.func_74762_e(SET);
		for (int i = 0; i < count; i++)
		{
			Vector3d home = null;
			for (int attempt = 0; attempt < 24 && home == null; attempt++)
			{
				// Each slot starts at an even share of 360 from a random start; each retry turns a
				// further 15, so 24 attempts cover a full 360.
				double angle = start + 360.0 * i / count + attempt * 15;
				double ring = radius;
				// Rings shrink by 1 down to max(3, 0.6·radius); radius 7 tries 7, 6, 5, and radius
				// 4 tries 4, 3.
				while (ring >= Math.max(3, radius * 0.6) && home == null)
				{
					home = BeamDrillHook.floor(world, faces, angle, ring);
					ring -= 1;
				}
			}
			if (home == null) // no floor found: fall back to a fixed offset
				home = faces.func_72441_c(radius * Math.cos(i), 0, radius * Math.sin(i));
			s.homes.add(home);
			if (i < alreadySet)
			{
				// placeholder entry so indices line up with the count
				s.done[i] = true;
				// Filler id keeps later indices aligned with homes and done; the slot is already
				// done, so it is never picked.
				s.partners.add(new UUID(0, i));
				continue;
			}
			ShinobiNpcEntity.CustomEntity body = ChronicleHookAccess.spawnContact(c,
					BeamDrillHook.string(pspec, "template"), new BlockPos(home),
					BeamDrillHook.string(pspec, "name"), BeamDrillHook.string(pspec, "skin"), 1);
			if (body == null)
			{
				// One failed spawn undoes the whole ring and the caster, so no half-built drill is
				// left registered in PARTNERS.
				cleanup(world, s);
				return null;
			}
			body.func_184224_h(false);
			body.func_70634_a(home.field_72450_a, home.field_72448_b, home.field_72449_c);
			face(body, kuro);
			s.partners.add(body.func_110124_au());
			// Registered only after the spawn succeeded, so cleanup and end remove exactly these
			// bodies.
			PARTNERS.put(body.func_110124_au(), c.player.func_110124_au());
		}
		// First lime comes RETRY_TICKS after placement, giving the player time to see the ring.
		s.next = c.now() + RETRY_TICKS;
		ChronicleHookAccess.changed(c.player, "cement drill placed");
		return s;
	}

	/**
	 * Same teardown as end but without touching STRIKES or scratch, since the State was never
	 * stored.
	 */
	private void cleanup(ServerWorld world, State s)
	{
		for (UUID id : s.partners)
		{
			PARTNERS.remove(id);
			Entity e = world.func_217461_a(id);
			if (e != null)
				e.func_70106_y();
		}
		Entity shooter = s.kurotsuchi == null ? null : world.func_217461_a(s.kurotsuchi);
		if (shooter != null)
			shooter.func_70106_y();
	}

	// Holds unset partners at their home points at full health with no effects.
	private void keepInPlace(ServerWorld world, State s)
	{
		for (int i = 0; i < s.partners.size(); i++)
		{
			if (s.done[i])
				continue; // already set
			Entity e = world.func_217461_a(s.partners.get(i));
			if (!(e instanceof LivingEntity))
				continue;
			Vector3d home = s.homes.get(i);
			// Small drift is tolerated; past the 0.16 threshold the motion is zeroed before the
			// teleport so the body does not keep sliding.
			if (e.func_213303_ch().func_72436_e(home) > 0.16)
			{
				e.func_213317_d(Vector3d.field_186680_a);
				e.func_70634_a(home.field_72450_a, home.field_72448_b, home.field_72449_c);
			}
			LivingEntity le = (LivingEntity) e;
			// Health is topped back to max every tick, so no partner dies from damage that slips
			// past onAttack.
			if (le.func_110143_aJ() < le.func_110138_aP())
				le.func_70606_j(le.func_110138_aP());
			le.func_70066_B();
		}
	}

	// ---------------- helpers ----------------

	// Casts a registered NPC jutsu; false if it is unknown or the cast fails.
	private static boolean cast(ServerWorld world, ShinobiNpcEntity.CustomEntity caster,
			LivingEntity target, String name)
	{
		NpcJutsuDefinition def = NpcJutsuRegistry.find(name);
		if (def == null)
			return false;
		try
		{
			// Exceptions from a jutsu are caught and read as a failed cast, so IDLE retries in 20
			// ticks instead of the tick breaking.
			return def.cast(world, caster, target);
		}
		catch (RuntimeException ignored)
		{
			return false;
		}
	}

	@Nullable
	private static ShinobiNpcEntity.CustomEntity npc(ServerWorld world, @Nullable UUID id)
	{
		// Returns null for a null id, a missing entity, another entity type, or one that fails the
		// func_70089_S check, so callers treat removed bodies as gone.
		Entity e = id == null ? null : world.func_217461_a(id);
		return e instanceof ShinobiNpcEntity.CustomEntity && e.func_70089_S()
				? (ShinobiNpcEntity.CustomEntity) e : null;
	}

	private static void face(LivingEntity body, LivingEntity towards)
	{
		// atan2 of the coordinate differences, turned to degrees with 90 taken off; the same yaw
		// goes into all three rotation fields so they agree.
		float yaw = (float) (MathHelper.func_181159_b(
				towards.func_226281_cx_() - body.func_226281_cx_(),
				towards.func_226277_ct_() - body.func_226277_ct_()) * (180 / Math.PI)) - 90.0F;
		body.field_70177_z = yaw;
		body.field_70759_as = yaw;
		body.field_70761_aq = yaw;
	}

	private static void say(ChronicleHooks.Context c, String key, String fallback,
			TextFormatting colour, boolean actionBar)
	{
		// Looks up chronicle.<mission>.<step>.<key> and uses the fallback only when that key has
		// no text.
		String translation = "chronicle." + c.mission.id + "." + c.step.id + "." + key;
		String line = ChronicleHookAccess.hasText(translation)
				? ChronicleHookAccess.text(translation, c.player)
				: fallback;
		c.player.func_146105_b(new StringTextComponent(line).func_240699_a_(colour), actionBar);
	}

	private static void smoke(ServerPlayerEntity to, Vector3d at)
	{
		// the substitution puff and sound, sent only to this player
		JutsuVisualBurstNetwork.sendTo(to, 14, at.func_72441_c(0, 0.35, 0),
				new Vector3d(0, 1, 0), 1f, 0, to.func_70681_au().nextInt());
		SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
		// The sound is skipped when it is not in the registered sound map; the visual burst is
		// still sent.
		if (sound != null)
			to.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
					sound, SoundCategory.PLAYERS,
					at.field_72450_a, at.field_72448_b, at.field_72449_c, 0.75f, 1f));
	}

	@Nullable
	private static State state(ChronicleHooks.Context c)
	{
		Object s = c.scratch.get(SCRATCH);
		// The scratch map may hold other hooks' objects under other keys; anything not a State
		// under this key counts as absent.
		return s instanceof State ? (State) s : null;
	}

	private static void range(JsonObject p, String key, int min, int max, List<String> r)
	{
		if (!p.has(key))
			return;
		JsonElement el = p.get(key);
		if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber())
		{
			r.add(key + " must be a number");
			return;
		}
		double v = el.getAsDouble();
		// Whole-number check: 3.5 fails because rint gives 4.0, and 2.0 passes for an int range.
		if (v != Math.rint(v) || v < min || v > max)
			r.add(key + " must be a whole number " + min + "-" + max);
	}
}
