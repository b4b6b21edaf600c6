/*
 * Tracks NPCs whose template id maps to a Rinnegan path, limits each one to that path's technique
 * ids, and keeps a weak map from spawned effects back to the actor that produced them. A
 * thread-local scope is set by cast, presentAs, ticked and cleanup to mark the current actor.
 * While that scope is set, entities joining the world are recorded as that actor's effects, and
 * burstViewers reads it to limit who sees a burst. blocksInteraction uses the actor mapping and
 * encounter viewers to decide whether an interaction crosses the boundary. left and cleanup end
 * every path system and discard the recorded effects.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Separates all NPC Rinnegan from the player implementation and gives each its own resource. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class RinneganStoryActors {
	/**
	 * Template ids of the story actors, each mapped to a Path in TEMPLATES.
	 */
	public static final String DEVA = "story_pain_deva";
	public static final String ASURA = "story_pain_asura";
	public static final String HUMAN = "story_pain_human";
	public static final String PRETA = "story_pain_preta";
	public static final String NARAKA = "story_pain_naraka";
	public static final String ANIMAL = "story_pain_animal";
	public static final String NAGATO = "story_nagato";
	/**
	 * Resource key for the actor's separate chakra pool, read and written through
	 * JutsuCombatService.
	 */
	static final String CHAKRA_SOURCE = "story_rinnegan";
	static final double STORY_CHAKRA = 6000.0;
	/**
	 * OUTER is the path given to the NAGATO template.
	 */
	public enum Path {DEVA, ASURA, HUMAN, PRETA, NARAKA, ANIMAL, OUTER}
	private static final Map<String, Path> TEMPLATES;
	private static final Map<Path, Set<String>> TECHNIQUES;
	static {
		Map<String, Path> templates = new LinkedHashMap<>();
		templates.put(DEVA, Path.DEVA);
		templates.put(ASURA, Path.ASURA);
		templates.put(HUMAN, Path.HUMAN);
		templates.put(PRETA, Path.PRETA);
		templates.put(NARAKA, Path.NARAKA);
		templates.put(ANIMAL, Path.ANIMAL);
		templates.put(NAGATO, Path.OUTER);
		TEMPLATES = Collections.unmodifiableMap(templates);
		Map<Path, Set<String>> techniques = new LinkedHashMap<>();
		// Shared by DEVA and OUTER, so both paths may use push and pull.
		String selfPush = "rinnegan_almighty_push", selfPull = "rinnegan_universal_pull";
		techniques.put(Path.DEVA, set(selfPush, selfPull));
		techniques.put(Path.ASURA, set("rinnegan_asura_mode", "rinnegan_flaming_arrow_warhead", "rinnegan_bazooka_arm"));
		techniques.put(Path.HUMAN, set("rinnegan_soul_removal"));
		techniques.put(Path.PRETA, set("rinnegan_chakra_absorption"));
		techniques.put(Path.NARAKA, set(KingOfHellLifecycle.Variant.INTERROGATE.id, KingOfHellLifecycle.Variant.REPAIR.id));
		List<String> animals = new ArrayList<>();
		// One id per AnimalKind, so adding a kind automatically widens the ANIMAL set.
		for (AnimalKind kind : AnimalKind.values()) animals.add(kind.id);
		techniques.put(Path.ANIMAL, set(animals.toArray(new String[0])));
		techniques.put(Path.OUTER, set("rinnegan_demon_statue_chains", selfPush, selfPull));
		TECHNIQUES = Collections.unmodifiableMap(techniques);
	}
	private RinneganStoryActors() {}
	private static Set<String> set(String... ids) {
		// Duplicate ids collapse, and the result cannot be modified.
		return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(ids)));
	}
	public static Map<String, Path> templates() {
		return TEMPLATES;
	}
	/**
	 * Every Path value has an entry, so this yields null only for a null path.
	 */
	public static Set<String> techniques(Path path) {
		return TECHNIQUES.get(path);
	}
	public static boolean isStoryActor(@Nullable Entity entity) {
		// PainPathEntity is excluded even when its template id is a story id.
		return entity instanceof ShinobiNpcEntity.CustomEntity && !(entity instanceof PainPathEntity)
				&& TEMPLATES.containsKey(((ShinobiNpcEntity.CustomEntity) entity).getTemplateId());
	}
	@Nullable public static Path path(@Nullable Entity entity) {
		return isStoryActor(entity) ? TEMPLATES.get(((ShinobiNpcEntity.CustomEntity) entity).getTemplateId()) : null;
	}
	public static boolean active(@Nullable LivingEntity actor) {
		// Requires a story actor that has func_70089_S() true and field_70128_L false, is in a
		// ServerWorld, and whose NPC fight is live.
		return isStoryActor(actor) && actor.func_70089_S() && !actor.field_70128_L
				&& actor.field_70170_p instanceof ServerWorld && NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) actor);
	}
	public static boolean allows(@Nullable LivingEntity actor, String id) {
		Path path = path(actor);
		// A null id or a non-story entity is rejected before the set lookup.
		return path != null && id != null && TECHNIQUES.get(path).contains(id);
	}
	static boolean spendChakra(LivingEntity actor) {
		// NPC Rinnegan is backed by a fixed pool that is refilled every tick,
		// so spending only requires the actor to be active.
		return active(actor);
	}
	/**
	 * Runs body with actor as the current scope and returns its result, or false without running
	 * it when the actor is inactive; nested calls restore the outer actor afterwards.
	 */
	static boolean cast(LivingEntity actor, BooleanSupplier body) {
		if (!active(actor)) return false;
		LivingEntity previous = SCOPE.get();
		SCOPE.set(actor);
		try {
			return body.getAsBoolean();
		} finally {
			// Removing, rather than storing null, clears the thread's entry once the outermost
			// scope ends.
			if (previous == null) SCOPE.remove();
			else SCOPE.set(previous);
		}
	}
	/**
	 * Unlike cast, this runs body whether or not the actor is active.
	 */
	static void presentAs(LivingEntity actor, Runnable body) {
		scoped(actor, body);
	}
	private static void scoped(LivingEntity actor, Runnable body) {
		LivingEntity previous = SCOPE.get();
		SCOPE.set(actor);
		try {
			body.run();
		} finally {
			if (previous == null) SCOPE.remove();
			else SCOPE.set(previous);
		}
	}
	/**
	 * Null outside any scope, when the scoped entity is not a story NPC, or when its encounter is
	 * not private.
	 */
	@Nullable public static Set<UUID> burstViewers() {
		LivingEntity actor = SCOPE.get();
		return actor instanceof ShinobiNpcEntity.CustomEntity && NpcEncounterPrivacy.isPrivate(actor)
				? NpcEncounterPrivacy.viewers((ShinobiNpcEntity.CustomEntity) actor) : null;
	}
	// --- generic virtual-body effect ownership -------------------------
	private static final ThreadLocal<LivingEntity> SCOPE = new ThreadLocal<>();
	/**
	 * Effect entity to owning actor; weak keys let entries disappear once an effect is garbage
	 * collected.
	 */
	private static final Map<Entity, LivingEntity> EFFECTS = new WeakHashMap<>();
	/**
	 * Used as a weak set of joined story actors, so lookups can bail out early when none exist.
	 */
	private static final Map<LivingEntity, Boolean> ACTORS = new WeakHashMap<>();
	@Nullable public static LivingEntity storyActorFor(@Nullable Entity entity) {
		// Client-side entities never map to an actor.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) return null;
		if (isStoryActor(entity)) return (LivingEntity) entity;
		// With no story actor in the world, recorded effects and owners are not consulted.
		if (ACTORS.isEmpty()) return null;
		synchronized (EFFECTS) {
			LivingEntity followed = EFFECTS.get(entity);
			if (followed != null) return followed;
		}
		// Fallback for summons and King of Hell entities that were not recorded: their owner
		// counts only if it is itself a story actor.
		Entity owner = null;
		if (entity instanceof AnimalSummonEntity) owner = ((AnimalSummonEntity) entity).getCombatOwner();
		else if (entity instanceof KingOfHellEntity) owner = entity.field_70170_p.func_73045_a(((KingOfHellEntity) entity).ownerId());
		return isStoryActor(owner) ? (LivingEntity) owner : null;
	}
	public static boolean belongsTo(@Nullable Entity effect, @Nullable Entity actor) {
		// An actor is never treated as belonging to itself.
		return effect != null && actor != null && effect != actor && storyActorFor(effect) == actor;
	}
	/**
	 * Counts one for Asura, one for Preta or Soul Removal together, one for a Naraka king, one per
	 * animal kind with a living summon, and one per live recorded living effect. Recorded summons
	 * and kings are skipped here, since they were counted already. For example, Asura plus two
	 * animal summons plus one recorded living effect gives 4.
	 */
	public static int openSessions(@Nullable Entity entity) {
		if (!(entity instanceof LivingEntity)) return 0;
		LivingEntity actor = (LivingEntity) entity;
		int open = 0;
		if (AsuraPathJutsu.isActive(actor) || AsuraPathJutsu.barraging(actor)) open++;
		if (actor.field_70170_p instanceof ServerWorld && (PretaChakraAbsorptionSystem.isActive(actor)
				|| SoulRemovalSystem.isActive(actor))) open++;
		if (NarakaPathJutsu.hasKing(actor)) open++;
		for (AnimalKind kind : AnimalKind.values()) if (AnimalPathSummons.livingSummon(actor, kind) != null) open++;
		synchronized (EFFECTS) {
			for (Map.Entry<Entity, LivingEntity> entry : EFFECTS.entrySet())
				if (entry.getValue() == actor && !entry.getKey().field_70128_L && entry.getKey().func_70089_S()
						&& entry.getKey() instanceof LivingEntity && !(entry.getKey() instanceof AnimalSummonEntity)
						&& !(entry.getKey() instanceof KingOfHellEntity)) open++;
		}
		return open;
	}
	/** Story-actor boundary: only its own effects and allowed viewers may cross. */
	@Nullable public static Boolean blocksInteraction(@Nullable Entity source, @Nullable Entity target) {
		// Null means no decision, on the client side or with missing parties.
		if (source == null || target == null || source.field_70170_p == null || source.field_70170_p.field_72995_K) return null;
		LivingEntity sourceActor = storyActorFor(source), targetActor = storyActorFor(target);
		if (sourceActor == null && targetActor == null) return null;
		boolean sourceFightActor = source instanceof ShinobiNpcEntity.CustomEntity
				&& NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) source);
		boolean targetFightActor = target instanceof ShinobiNpcEntity.CustomEntity
				&& NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) target);
		boolean playerAllowed;
		// On the actor side, the target must be a viewer player; otherwise the player responsible
		// for the source must be a viewer of the target actor.
		if (sourceActor != null) {
			playerAllowed = target instanceof PlayerEntity && allowed(sourceActor, (PlayerEntity) target);
		} else {
			PlayerEntity player = source instanceof PlayerEntity ? (PlayerEntity) source
				: ShinobiPartyRelations.resolveResponsiblePlayer(source, (ServerWorld) source.field_70170_p);
			playerAllowed = player != null && allowed(targetActor, player);
		}
		// The identity checks tell the actor itself apart from an effect it owns.
		return decide(sourceActor, source == sourceActor, targetActor, target == targetActor,
				target instanceof PlayerEntity, sourceFightActor, targetFightActor, playerAllowed);
	}
	/**
	 * Null leaves the interaction undecided, TRUE blocks it and FALSE explicitly lets it through.
	 */
	@Nullable static Boolean decide(@Nullable Object sourceActor, boolean sourceIsActor,
			@Nullable Object targetActor, boolean targetIsActor, boolean targetIsPlayer,
			boolean sourceFightActor, boolean targetFightActor, boolean playerAllowed) {
		if (sourceActor == null && targetActor == null) return null;
		if (sourceActor != null) {
			// Players outside the actor's viewers are blocked entirely.
			if (targetActor == sourceActor) return true;
			// A viewer hit by the actor's own effect gets FALSE, and by the actor itself null. A
			// non-viewer player gets TRUE.
			if (targetIsPlayer) return !playerAllowed ? Boolean.TRUE : (sourceIsActor ? null : Boolean.FALSE);
			// Targets attached to an NPC fight are left undecided.
			if (targetFightActor) return null;
			// Another actor's side is left undecided, while any other non-player target is
			// blocked.
			return targetActor != null ? null : Boolean.TRUE;
		}
		// Outsiders reaching a story actor are only let through for allowed viewers.
		if (sourceFightActor) return null;
		if (!playerAllowed) return Boolean.TRUE;
		// A viewer reaching the actor itself is undecided; a viewer reaching one of its effects is
		// explicitly allowed.
		return targetIsActor ? null : Boolean.FALSE;
	}
	public static double summonHealth(@Nullable LivingEntity actor, AnimalKind kind) {
		return kind.health * summonHealthScaleFor(actor);
	}
	/** Story actors scale effective summon health from 40% at level 40 to 100% at level 100. */
	public static double summonHealthScaleFor(@Nullable LivingEntity actor) {
		return isStoryActor(actor) ? summonHealthScale(((ShinobiNpcEntity.CustomEntity) actor).getNpcLevel()) : 1.0;
	}
	static double summonHealthScale(int level) {
		// Clamped to 0.4–1.0: level 10 gives 0.4, level 70 gives 0.7 and level 150 gives 1.0.
		return Math.max(0.4, Math.min(1.0, level / 100.0));
	}
	private static boolean allowed(LivingEntity actor, PlayerEntity player) {
		return actor instanceof ShinobiNpcEntity.CustomEntity
				&& NpcEncounterPrivacy.viewers((ShinobiNpcEntity.CustomEntity) actor).contains(player.func_110124_au());
	}
	/**
	 * Besides recording ownership, the effect is handed to encounter privacy so it follows the
	 * caster's visibility.
	 */
	private static void follow(Entity effect, LivingEntity actor) {
		synchronized (EFFECTS) { EFFECTS.put(effect, actor); }
		NpcEncounterPrivacy.followCaster(effect, actor);
	}
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void joined(EntityJoinWorldEvent event) {
		Entity entity = event.getEntity();
		// Players and client-side joins are never tracked.
		if (entity == null || event.getWorld().field_72995_K || entity instanceof PlayerEntity) return;
		if (isStoryActor(entity)) {
			synchronized (ACTORS) { ACTORS.put((LivingEntity) entity, Boolean.TRUE); }
			// A joining actor starts with its own pool, with STORY_CHAKRA passed for both values.
			JutsuCombatService.setRawChakra(entity, STORY_CHAKRA, STORY_CHAKRA, CHAKRA_SOURCE);
			return;
		}
		// Inside a scope, any non-player entity that joins is attributed to the scoped actor.
		LivingEntity actor = SCOPE.get();
		if (actor == null) {
			if (ACTORS.isEmpty()) return;
			actor = storyActorFor(entity);
			// Non-living entities such as projectiles are traced through their responsible living
			// entity to an actor.
			if (actor == null && !(entity instanceof LivingEntity) && entity.field_70170_p instanceof ServerWorld)
				actor = storyActorFor(ShinobiPartyRelations.resolveResponsibleLivingEntity(entity, (ServerWorld) entity.field_70170_p));
		}
		// Guards against recording the actor as its own effect.
		if (actor != null && actor != entity) follow(entity, actor);
	}
	@SubscribeEvent
	public static void ticked(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || living.field_70170_p.field_72995_K || !isStoryActor(living)) return;
		// Scoped so that entities spawned by the path systems during the tick are attributed to
		// this actor.
		scoped(living, () -> tick(living));
	}
	private static void tick(LivingEntity actor) {
		// The pool is only reset when it falls below 4200: 4199 goes back to 6000, while 4500
		// stays as is.
		if (JutsuCombatService.getRawChakra(actor, CHAKRA_SOURCE) < 4200.0)
			JutsuCombatService.setRawChakra(actor, STORY_CHAKRA, STORY_CHAKRA, CHAKRA_SOURCE);
		AsuraPathJutsu.tickActor(actor);
		PretaChakraAbsorptionSystem.tick(actor);
		PretaChakraAbsorptionSystem.interceptAtShell(actor);
		NarakaPathJutsu.tickStoryRepair(actor);
	}
	@SubscribeEvent
	public static void left(EntityLeaveWorldEvent event) {
		Entity entity = event.getEntity();
		if (entity == null || event.getWorld().field_72995_K || !isStoryActor(entity)) return;
		cleanup((LivingEntity) entity);
	}
	/**
	 * Runs inside the actor's scope, so anything that joins during teardown is attributed to it.
	 * Effects are copied under the lock and discarded outside it, so the lock is not held while
	 * calling into entities.
	 */
	public static void cleanup(LivingEntity actor) {
		scoped(actor, () -> {
			AsuraPathJutsu.cleanup(actor);
			PretaChakraAbsorptionSystem.forceEnd(actor);
			SoulRemovalSystem.forceEnd(actor);
			NarakaPathJutsu.ownerCleanup(actor);
			AnimalPathSummons.ownerCleanup(actor);
			OuterPathJutsu.ownerCleanup(actor);
			RinneganStoryTells.cleanup(actor);
			List<Entity> effects = new ArrayList<>();
			synchronized (EFFECTS) {
				for (Map.Entry<Entity, LivingEntity> entry : EFFECTS.entrySet())
					if (entry.getValue() == actor) effects.add(entry.getKey());
			}
			// Effects with field_70128_L already set are skipped.
			for (Entity effect : effects) if (!effect.field_70128_L) effect.func_70106_y();
		});
		// Deregistered last, after the scoped teardown has finished.
		synchronized (ACTORS) { ACTORS.remove(actor); }
	}
	/**
	 * Non-NPC actors have no viewers.
	 */
	static Set<UUID> viewers(LivingEntity actor) {
		return actor instanceof ShinobiNpcEntity.CustomEntity
				? NpcEncounterPrivacy.viewers((ShinobiNpcEntity.CustomEntity) actor) : Collections.emptySet();
	}
	/**
	 * A valid target is a server player for which func_70089_S() is true, in the actor's world,
	 * and among its encounter viewers.
	 */
	static boolean target(LivingEntity actor, @Nullable LivingEntity target) {
		return target instanceof ServerPlayerEntity && target.func_70089_S() && target.field_70170_p == actor.field_70170_p
				&& viewers(actor).contains(target.func_110124_au());
	}
}
