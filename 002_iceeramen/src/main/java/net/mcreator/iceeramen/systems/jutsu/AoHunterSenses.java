/*
 * Runs a passive sight for shinobi NPCs on the server, driven by each living-update tick. A boss
 * opens it when its current scripted phase lists ID. It can also open early if a phase anywhere in
 * its script lists ID and a trick is seen: genjutsu, invisibility, concealment or nearby player
 * clones. Once open, it breaks genjutsu on the NPC and turns targeting from clones to their
 * owners. An ally with SENSOR_TEMPLATE keeps the sight open and marks hidden enemies for the
 * fight's players. OPEN and the per-NPC State are static weak maps, pruned when a fight ends, a
 * world unloads or the server stops.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.entity.CrowCloneEntity;
import net.mcreator.iceeramen.entity.ShadowCloneEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightSenses;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.ObfuscationReflectionHelper;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AoHunterSenses {
	public static final String ID = "npc_byakugan_sight";
	public static final String SENSOR_TEMPLATE = "story_ao";
	private static final ResourceLocation BYAKUGAN_SOUND = new ResourceLocation("iceeramen", "sfx_byakugan");
	/**
	 * Weak keys let an NPC that disappears without reaching the cleanup paths be collected instead
	 * of being held here.
	 */
	private static final Set<ShinobiNpcEntity.CustomEntity> OPEN = Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Filled lazily by state, whose only callers are tickOpen and tickAlly, so only NPCs whose
	 * sight has ticked have an entry.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, State> STATE = new WeakHashMap<>();
	@Nullable
	private static Field attackTargetField;

	private AoHunterSenses() {
	}

	private static final class State {
		/**
		 * -1 means the NPC was not under genjutsu on the last open tick; otherwise it holds the
		 * tick when that genjutsu was first seen.
		 */
		long genjutsuSince = -1L;
		/**
		 * Far-past starting ticks let the first callout and the first clone bark pass their
		 * 160-tick cooldowns at once.
		 */
		long lastCallout = -100000L;
		long lastDecoyBark = -100000L;
		/**
		 * Entity ids marked by the last ally scan, used to tell newly hidden enemies from ones
		 * already marked.
		 */
		final Set<Integer> marked = new HashSet<>();
		/**
		 * Genjutsu session ids already warned about; ids are only ever added while this State
		 * lives.
		 */
		final Set<Integer> warnedSessions = new HashSet<>();
		@Nullable
		AoKitFx.FxEntity marks;
	}

	private static State state(ShinobiNpcEntity.CustomEntity npc) {
		State state = STATE.get(npc);
		if (state == null) {
			state = new State();
			STATE.put(npc, state);
		}
		return state;
	}

	// The sight is passive and never cast.
	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		return false;
	}

	public static boolean isSightOpen(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		// A sensor ally counts as open even before open has added it to OPEN.
		return npc != null && NpcFightRuntime.isFightLive(npc) && (OPEN.contains(npc) || isSensorAlly(npc));
	}

	static boolean isSensorAlly(ShinobiNpcEntity.CustomEntity npc) {
		return NpcFightSenses.isAlly(npc) && SENSOR_TEMPLATE.equals(npc.getTemplateId());
	}

	static boolean phaseLists(ShinobiNpcEntity.CustomEntity npc) {
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(npc);
		// A missing current phase gives false.
		return phase != null && phase.getLoadout().contains(ID);
	}

	/**
	 * Unlike phaseLists, this checks every phase of the script, so a boss whose sight belongs to a
	 * later phase can still open it early.
	 */
	static boolean scriptHasEye(ShinobiNpcEntity.CustomEntity npc) {
		List<NpcCombatPhase> phases = NpcFightRuntime.phases(npc);
		if (phases == null)
			return false;
		for (NpcCombatPhase phase : phases) {
			if (phase.getLoadout().contains(ID))
				return true;
		}
		return false;
	}

	/**
	 * Handles server-side updates of shinobi NPCs only. When the fight is not live, the NPC is
	 * dropped from OPEN and, if it was there, its State is dropped too. Sensor allies then take
	 * the ally path every tick; of the rest, only bosses continue.
	 */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || entity.field_70170_p.field_72995_K)
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		if (!NpcFightRuntime.isFightLive(npc)) {
			if (OPEN.remove(npc))
				STATE.remove(npc);
			return;
		}
		long now = npc.field_70170_p.func_82737_E();
		if (isSensorAlly(npc)) {
			tickAlly(npc, now);
			return;
		}
		if (!NpcFightSenses.isBoss(npc))
			return;
		// Open the eyes as soon as the current phase lists the sight.
		boolean open = OPEN.contains(npc);
		if (!open && phaseLists(npc)) {
			open(npc, "byakugan");
			open = true;
		}
		// Closed bosses look for tricks only on every fifth tick, for example at ticks 15 and 20
		// but not 16 to 19. Open ones reach tickOpen every tick so it can count genjutsu time.
		if (now % 5 != 0 && !open)
			return;
		if (!open) {
			// Before the sight's phase: open early once a trick is detected.
			if (scriptHasEye(npc) && trickDetected(npc))
				open(npc, "byakugan_early");
			return;
		}
		tickOpen(npc, now);
	}

	/**
	 * Adds the NPC to OPEN, shows the right-eye visual and the sight effect, and plays the sound
	 * 1.6 blocks above its position when that sound is registered. Allies speak the bark as a
	 * callout; others use the fight bark.
	 */
	private static void open(ShinobiNpcEntity.CustomEntity npc, String bark) {
		OPEN.add(npc);
		npc.setDojutsuVisual(ShinobiNpcDojutsuVisual.BYAKUGAN_RIGHT);
		AoKitFx.spawnSight(npc);
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(BYAKUGAN_SOUND);
		if (sound != null)
			RockLeeTaijutsu.sound(npc, sound, npc.func_213303_ch().func_72441_c(0, 1.6, 0), 0.9F, 0.95F);
		if (NpcFightSenses.isAlly(npc))
			NpcFightSenses.allyCallout(npc, bark);
		else
			NpcFightRuntime.bark(npc, bark);
	}

	// True while the NPC is under genjutsu, is targeting a decoy, a nearby fight
	// player is invisible or concealed, or player decoys are close by.
	private static boolean trickDetected(ShinobiNpcEntity.CustomEntity npc) {
		if (GenjutsuSessions.isActive(npc))
			return true;
		LivingEntity target = npc.func_70638_az();
		if (target != null && decoyOwner(target) != null)
			return true;
		for (ServerPlayerEntity player : NpcFightSenses.fightPlayers(npc)) {
			if (player.func_70032_d(npc) <= 40
					&& (player.func_82150_aj() || CrowCloneConcealmentSystem.isConcealed(player)))
				return true;
		}
		return !decoysNear(npc).isEmpty();
	}

	/**
	 * Searches a box grown by 20 blocks on each side for living entities other than the NPC. It
	 * keeps only clones whose owner UUID matches a player in this fight, adding each clone once.
	 */
	private static List<LivingEntity> decoysNear(ShinobiNpcEntity.CustomEntity npc) {
		List<LivingEntity> decoys = new ArrayList<>();
		AxisAlignedBB box = npc.func_174813_aQ().func_186662_g(20);
		for (LivingEntity candidate : npc.field_70170_p.func_175647_a(LivingEntity.class, box,
				e -> e.func_70089_S() && e != npc)) {
			UUID owner = decoyOwner(candidate);
			if (owner == null)
				continue;
			for (ServerPlayerEntity player : NpcFightSenses.fightPlayers(npc)) {
				if (owner.equals(player.func_110124_au())) {
					decoys.add(candidate);
					break;
				}
			}
		}
		return decoys;
	}

	// Owner of a clone the sight sees through, or null for anything else.
	@Nullable
	static UUID decoyOwner(@Nullable Entity entity) {
		if (entity instanceof AcademyCloneEntity)
			return ((AcademyCloneEntity) entity).getOwnerId();
		if (entity instanceof ShadowCloneEntity)
			return ((ShadowCloneEntity) entity).getOwnerUUID();
		if (entity instanceof CrowCloneEntity)
			return ((CrowCloneEntity) entity).getCrowOwnerUUID();
		if (entity instanceof YamatoWoodCloneEntity)
			return ((YamatoWoodCloneEntity) entity).getWoodCloneOwnerUUID();
		return null;
	}

	private static void tickOpen(ShinobiNpcEntity.CustomEntity npc, long now) {
		State state = state(npc);
		// Genjutsu on the NPC is broken after 8 ticks while the eyes are open.
		if (GenjutsuSessions.isActive(npc)) {
			// Example: genjutsu first seen at tick 100 is broken at tick 108, and the timer resets
			// for the next session.
			if (state.genjutsuSince < 0)
				state.genjutsuSince = now;
			if (now - state.genjutsuSince >= 8) {
				GenjutsuSessions.end(npc, GenjutsuSessions.EndReason.BROKEN);
				state.genjutsuSince = -1L;
				NpcFightRuntime.bark(npc, "genjutsu");
			}
		} else {
			state.genjutsuSince = -1L;
		}
		// Retargeting runs only on every fifth tick.
		if (now % 5 != 0)
			return;
		LivingEntity target = npc.func_70638_az();
		UUID decoyFor = decoyOwner(target);
		ServerPlayerEntity real = null;
		// When the target is a clone, its owner among the fight players becomes the real target,
		// and the last match in the list wins. With no target or a dead one, the nearest fight
		// player within 40 blocks is chosen instead.
		if (decoyFor != null) {
			for (ServerPlayerEntity player : NpcFightSenses.fightPlayers(npc)) {
				if (player.func_110124_au().equals(decoyFor))
					real = player;
			}
		} else if (target == null || !target.func_70089_S())
			real = nearestFightPlayer(npc);
		// Nothing changes when no real target was found or it is already the target. The clone
		// bark fires only when more than 160 ticks have passed since the last one.
		if (real != null && real != target) {
			forceTarget(npc, real);
			if (decoyFor != null && now - state.lastDecoyBark > 160) {
				state.lastDecoyBark = now;
				NpcFightRuntime.bark(npc, "clones");
			}
		}
	}

	@Nullable
	private static ServerPlayerEntity nearestFightPlayer(ShinobiNpcEntity.CustomEntity npc) {
		ServerPlayerEntity best = null;
		// Only players strictly closer than 40 blocks qualify; with none, null is returned.
		double bestDistance = 40.0;
		for (ServerPlayerEntity player : NpcFightSenses.fightPlayers(npc)) {
			double distance = player.func_70032_d(npc);
			if (distance < bestDistance) {
				bestDistance = distance;
				best = player;
			}
		}
		return best;
	}

	/**
	 * Calls the setter first. If the target still differs afterwards, writes the field by
	 * reflection, caching the Field after the first lookup. Lookup or write failures are
	 * swallowed, leaving whatever the setter left.
	 */
	static void forceTarget(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		npc.func_70624_b(target);
		if (npc.func_70638_az() == target)
			return;
		// Set the field directly when the setter did not take.
		try {
			if (attackTargetField == null)
				attackTargetField = ObfuscationReflectionHelper.findField(MobEntity.class, "field_70696_bz");
			attackTargetField.set(npc, target);
		} catch (RuntimeException | IllegalAccessException ignored) {
		}
	}

	/**
	 * Opens the sight on the first ally tick. Every fifth tick it then rebuilds the hidden list
	 * from at most 8 enemies within 20 blocks of the NPC. An enemy is added once if
	 * AoKitMath.hiddenFromPlayer reports it hidden from any fight player within 40 blocks of it.
	 * Mists are gathered once per scan from a box grown by 84 blocks.
	 */
	private static void tickAlly(ShinobiNpcEntity.CustomEntity npc, long now) {
		State state = state(npc);
		if (!OPEN.contains(npc))
			open(npc, "byakugan_ally");
		if (now % 5 != 0)
			return;
		List<ServerPlayerEntity> players = NpcFightSenses.fightPlayers(npc);
		List<Integer> hidden = new ArrayList<>();
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		List<HiddenMistEntities.HiddenMistEntity> mists = world.func_175647_a(HiddenMistEntities.HiddenMistEntity.class,
				npc.func_174813_aQ().func_186662_g(84), mist -> mist.func_70089_S());
		for (ShinobiNpcEntity.CustomEntity enemy : NpcFightSenses.enemiesOfPlayerSide(npc)) {
			if (hidden.size() >= 8)
				break;
			if (enemy.func_70032_d(npc) > 20)
				continue;
			boolean invisible = enemy.func_82150_aj() || HiddenMistEntities.isVanished(enemy)
					|| NpcGenjutsuMoves.isVanished(enemy);
			boolean inMist = false;
			for (HiddenMistEntities.HiddenMistEntity mist : mists) {
				if (mist.contains(enemy.func_213303_ch(), 0)) {
					inMist = true;
					break;
				}
			}
			for (ServerPlayerEntity player : players) {
				if (player.func_70032_d(enemy) > 40)
					continue;
				if (AoKitMath.hiddenFromPlayer(invisible, inMist, player.func_70685_l(enemy),
						behind(player, enemy), player.func_70032_d(enemy))) {
					hidden.add(enemy.func_145782_y());
					break;
				}
			}
		}
		// The marks effect is spawned only when something is hidden. A live one is still updated
		// when the list is empty, which sets it to no ids.
		if (!hidden.isEmpty() && (state.marks == null || !state.marks.func_70089_S()))
			state.marks = AoKitFx.spawnMarks(npc);
		if (state.marks != null && state.marks.func_70089_S()) {
			int[] ids = new int[hidden.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = hidden.get(i);
			state.marks.setMarks(ids);
		}
		// fresh is true when any id was not in the previous scan: going from {5} to {5, 9} is
		// fresh, while going from {5, 9} to {5} is not.
		boolean fresh = false;
		for (Integer id : hidden) {
			if (!state.marked.contains(id))
				fresh = true;
		}
		state.marked.clear();
		state.marked.addAll(hidden);
		if (fresh && now - state.lastCallout > 160) {
			state.lastCallout = now;
			NpcFightSenses.allyCallout(npc, hidden.size() > 1 ? "mark_many" : "mark");
		}
		// Warn once per active genjutsu session of a fight player.
		for (ServerPlayerEntity player : players) {
			// A negative id means no active session. add returns false for a session already
			// warned, so each session is announced once.
			int session = GenjutsuSessions.activeSessionId(player);
			if (session >= 0 && state.warnedSessions.add(session))
				NpcFightSenses.allyCallout(npc, "genjutsu_warn");
		}
	}

	/**
	 * Compares the player's horizontal look direction with the horizontal direction to the enemy.
	 * A normalised dot product below cos 100°, about -0.17, means the enemy is more than 100
	 * degrees off the look line. Directly behind gives -1 and true; straight to the side gives 0
	 * and false. Zero-length vectors give false.
	 */
	static boolean behind(LivingEntity player, LivingEntity enemy) {
		Vector3d look = player.func_70040_Z();
		Vector3d to = enemy.func_213303_ch().func_178788_d(player.func_213303_ch());
		double length = Math.sqrt(to.field_72450_a * to.field_72450_a + to.field_72449_c * to.field_72449_c);
		double lookLength = Math
				.sqrt(look.field_72450_a * look.field_72450_a + look.field_72449_c * look.field_72449_c);
		if (length < 0.001 || lookLength < 0.001)
			return false;
		double dot = (look.field_72450_a * to.field_72450_a + look.field_72449_c * to.field_72449_c)
				/ (length * lookLength);
		return dot < Math.cos(Math.toRadians(100));
	}

	// Ao turns to face an attacker that hits him from outside his 90-degree arc.
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onAttack(LivingAttackEvent event) {
		// Low priority plus the isCanceled check mean a hit cancelled by an earlier handler does
		// not turn the NPC.
		LivingEntity victim = event.getEntityLiving();
		if (!(victim instanceof ShinobiNpcEntity.CustomEntity) || victim.field_70170_p.field_72995_K
				|| event.isCanceled())
			return;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) victim;
		if (!SENSOR_TEMPLATE.equals(npc.getTemplateId()) || !NpcFightRuntime.isFightLive(npc))
			return;
		Entity attacker = event.getSource() == null ? null : event.getSource().func_76346_g();
		if (!(attacker instanceof LivingEntity) || attacker == npc)
			return;
		Vector3d to = attacker.func_213303_ch().func_178788_d(npc.func_213303_ch());
		if (AoKitMath.inArc(npc.field_70759_as, to.field_72450_a, to.field_72449_c, 90))
			return;
		// Body, head and facing yaw are all set so the NPC faces the attacker at once.
		float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), attacker.func_213303_ch());
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Client worlds are skipped. On the server, entries whose entity belongs to the unloading
		// world are removed from both maps.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		OPEN.removeIf(entity -> entity.field_70170_p == event.getWorld());
		STATE.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		OPEN.clear();
		STATE.clear();
	}

	public static Set<Integer> markedIds(ShinobiNpcEntity.CustomEntity npc) {
		State state = STATE.get(npc);
		// Returns a copy, or an empty set when no State exists, so callers cannot change the
		// stored marks.
		return state == null ? new HashSet<>() : new HashSet<>(state.marked);
	}

	static Map<String, Integer> debugCounts() {
		// Sizes of both maps, keyed "open" and "state".
		Map<String, Integer> counts = new HashMap<>();
		counts.put("open", OPEN.size());
		counts.put("state", STATE.size());
		return counts;
	}
}
