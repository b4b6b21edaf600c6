/*
 * Stores timed, amplified status effects for an entity in its persistent data under one compound,
 * and on the server turns them into movement and swim modifiers, entity flags, periodic damage,
 * healing and hunger, and damage scaling. Writes go through activate, tryActivateFrom and the
 * apply helpers into a map of expiry tick, amplifier and source per id. Reads go through a
 * validated snapshot cached per entity for one world and game tick; building it also prunes
 * expired entries and deletes the compound once nothing remains. Each server living update
 * reapplies modifiers and flags only when a fingerprint of the managed statuses changes, and runs
 * periodic effects on their own intervals kept as tick stamps. Death, logout, dimension change and
 * clone events strip runtime effects but keep the map, so the next update rebuilds them from it.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.common.collect.MapMaker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifier;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.World;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus for the mod id, so the static handlers marked with
 * SubscribeEvent run without manual registration; the class holds only static state.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class StatusController {
	/**
	 * Written into each controller compound; stored data with a lower or missing version is raised
	 * to this one in getExistingData, and a higher stored version makes every read throw.
	 */
	public static final int SCHEMA_VERSION = 1;

	/**
	 * These ids are the keys of the status map; each id also passes ShinobiProfile.validateId
	 * wherever it is read or written.
	 */
	public static final String ROCK_ARMOR_STATUS_ID = "rock_armor";
	public static final String FLIGHT_STATUS_ID = "flight";
	public static final String KAGUYA_BLEED_STATUS_ID = "kaguya_bleed";
	public static final String SHACKLING_STAKES_STATUS_ID = "shackling_stakes";
	public static final String TRUTH_SEEKING_SHIELD_STATUS_ID = "truth_seeking_shield";
	public static final String TSUCHIGUMO_FURY_SLOW_STATUS_ID = "tsuchigumo_fury_slow";
	public static final String MOVEMENT_SLOW_STATUS_ID = "movement_slow";
	public static final String MOVEMENT_ROOT_STATUS_ID = "movement_root";
	public static final String MOVEMENT_SPEED_STATUS_ID = "movement_speed";
	public static final String COMBAT_WEAKNESS_STATUS_ID = "combat_weakness";
	public static final String COMBAT_STRENGTH_STATUS_ID = "combat_strength";
	public static final String DAMAGE_RESISTANCE_STATUS_ID = "damage_resistance";
	public static final String VISION_BLIND_STATUS_ID = "vision_blind";
	public static final String POISON_STATUS_ID = "poison";
	public static final String DECAY_STATUS_ID = "decay";
	public static final String FATIGUE_STATUS_ID = "fatigue";
	public static final String HUNGER_STATUS_ID = "hunger";
	public static final String STEALTH_STATUS_ID = "stealth";
	public static final String REVEAL_STATUS_ID = "reveal";
	public static final String INVULNERABLE_STATUS_ID = "invulnerable";
	public static final String REGENERATION_STATUS_ID = "regeneration";
	public static final String WATER_BREATHING_STATUS_ID = "water_breathing";
	public static final String SWIM_SPEED_STATUS_ID = "swim_speed";
	public static final String ICE_BLADE_STATUS_ID = "ice_blade";

	/**
	 * Compound under the entity's persistent data that holds VERSION_KEY and STATUSES_KEY; it is
	 * removed entirely once no status remains.
	 */
	private static final String ROOT_KEY = "iceeramen_status_controller";
	private static final String VERSION_KEY = "version";
	private static final String STATUSES_KEY = "statuses";
	/**
	 * Per-status fields: EXPIRES_KEY holds the game tick at which the status ends, or -1 for no
	 * end; AMPLIFIER_KEY holds a whole number of zero or more; SOURCE_KEY holds a string, empty
	 * when no source was given.
	 */
	private static final String EXPIRES_KEY = "expires";
	private static final String AMPLIFIER_KEY = "amplifier";
	private static final String SOURCE_KEY = "source";
	/**
	 * Runtime bookkeeping is kept beside ROOT_KEY rather than inside it, so deleting the
	 * controller compound leaves these keys for cleanupRuntimeEffects and onLivingUpdate to act on
	 * and then delete.
	 */
	private static final String ATTRIBUTE_MODIFIERS_ACTIVE_KEY = "iceeramen_status_attributes_active";
	private static final String APPLIED_TRANSITION_STATE_KEY = "iceeramen_status_applied_transition_state";
	/**
	 * Game tick of the last periodic effect for each status; absent or zero means the next update
	 * fires at once.
	 */
	private static final String LAST_POISON_TICK_KEY = "iceeramen_status_poison_last_tick";
	private static final String LAST_DECAY_TICK_KEY = "iceeramen_status_decay_last_tick";
	private static final String LAST_HUNGER_TICK_KEY = "iceeramen_status_hunger_last_tick";
	private static final String LAST_REGENERATION_TICK_KEY = "iceeramen_status_regeneration_last_tick";
	/**
	 * Pairs of markers: the WAS_ACTIVE flag says this class turned the effect on, and the PREVIOUS
	 * flag keeps the entity's value from before, which is put back when the status ends.
	 */
	private static final String STEALTH_WAS_ACTIVE_KEY = "iceeramen_status_stealth_was_active";
	private static final String STEALTH_PREVIOUS_INVISIBLE_KEY = "iceeramen_status_stealth_previous_invisible";
	private static final String REVEAL_WAS_ACTIVE_KEY = "iceeramen_status_reveal_was_active";
	private static final String REVEAL_PREVIOUS_GLOWING_KEY = "iceeramen_status_reveal_previous_glowing";
	private static final String INVULNERABLE_WAS_ACTIVE_KEY = "iceeramen_status_invulnerable_was_active";
	private static final String INVULNERABLE_PREVIOUS_KEY = "iceeramen_status_invulnerable_previous";
	/**
	 * Tag-type codes passed to the type checks on stored values; TAG_ANY_NUMERIC lets a whole
	 * number saved as any numeric tag type still validate.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_COMPOUND = 10;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Fixed modifier ids, so the same modifier can be found, compared and replaced on later
	 * updates and after a reload instead of stacking copies.
	 */
	private static final UUID MOVEMENT_SLOW_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a01");
	private static final UUID MOVEMENT_SPEED_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a02");
	private static final UUID MOVEMENT_ROOT_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a03");
	private static final UUID SWIM_SPEED_MODIFIER_ID = UUID.fromString("470d9448-7e2e-4c22-8d68-d05dfb0c7a04");
	/**
	 * Minimum ticks between poison hits; decay and hunger use 20 each.
	 */
	private static final int POISON_INTERVAL_TICKS = 25;
	private static final int DECAY_INTERVAL_TICKS = 20;
	private static final int HUNGER_INTERVAL_TICKS = 20;
	/**
	 * Per-entity cache of the validated state for one world and game tick; weak keys compare
	 * entities by identity and let unloaded entities drop out, and every access locks the map
	 * itself so the check-then-put sequence stays atomic.
	 */
	private static final ConcurrentMap<Entity, CachedStatusSnapshot> STATUS_SNAPSHOT_CACHE =
			new MapMaker().weakKeys().makeMap();

	/**
	 * Not instantiable; all behaviour is static.
	 */
	private StatusController() {
	}

	/**
	 * Returns the controller compound, creating it with the current version and an empty status
	 * map when absent. The cache entry is dropped first because the caller may change the returned
	 * data; existing data still goes through getExistingData, so malformed stored data throws here
	 * too.
	 */
	public static CompoundNBT getData(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("StatusController requires an entity.");
		}

		invalidateSnapshot(entity);
		CompoundNBT root = entity.getPersistentData();
		CompoundNBT existing = getExistingData(entity);
		if (existing != null) {
			return existing;
		}

		CompoundNBT data = new CompoundNBT();
		data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
		data.func_218657_a(STATUSES_KEY, new CompoundNBT());
		root.func_218657_a(ROOT_KEY, data);
		return data;
	}

	/**
	 * Loads, validates and upgrades stored data without ever creating it. A ROOT_KEY of the wrong
	 * tag type, a version above SCHEMA_VERSION, a non-compound status map or any malformed status
	 * entry throws IllegalStateException; a missing version counts as 0 and is raised, and a
	 * missing status map is added.
	 */
	private static CompoundNBT getExistingData(Entity entity) {
		if (entity == null) {
			return null;
		}

		CompoundNBT root = entity.getPersistentData();
		if (root.func_74764_b(ROOT_KEY) && !root.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Status controller root must be a compound tag.");
		}
		if (!root.func_74764_b(ROOT_KEY)) {
			return null;
		}

		CompoundNBT data = root.func_74775_l(ROOT_KEY);
		boolean changed = false;
		// A version saved as 2.0 passes the helper and gives 2, which exceeds SCHEMA_VERSION 1 and
		// throws below; 0.5 or -1 already throw inside the helper.
		int storedVersion =
				data.func_74764_b(VERSION_KEY) ? getRequiredNonNegativeWholeNumber(data, VERSION_KEY, "status controller version") : 0;
		if (storedVersion > SCHEMA_VERSION) {
			throw new IllegalStateException("Saved status controller version " + storedVersion
					+ " is newer than supported version " + SCHEMA_VERSION + ".");
		}
		if (!data.func_74764_b(VERSION_KEY) || storedVersion < SCHEMA_VERSION) {
			data.func_74768_a(VERSION_KEY, SCHEMA_VERSION);
			changed = true;
		}
		if (!data.func_74764_b(STATUSES_KEY)) {
			data.func_218657_a(STATUSES_KEY, new CompoundNBT());
			changed = true;
		} else if (!data.func_150297_b(STATUSES_KEY, TAG_COMPOUND)) {
			throw new IllegalStateException("Saved status map must be a compound tag.");
		}
		validateStoredStatuses(data.func_74775_l(STATUSES_KEY));
		// Re-attach only after an upgrade, so plain reads leave the root as it was.
		if (changed) {
			root.func_218657_a(ROOT_KEY, data);
		}
		return data;
	}

	/**
	 * Forces a fresh validation pass: drops the cached state, then validates, upgrades and prunes
	 * expired statuses. When the entity has no stored data, nothing is created.
	 */
	public static void ensureInitialized(Entity entity) {
		if (entity == null) {
			throw new IllegalArgumentException("StatusController requires an entity.");
		}

		invalidateSnapshot(entity);
		getValidatedStatusState(entity);
	}

	/**
	 * Writes or replaces the status with only writeStatus's checks, so a negative duration stores
	 * a status that never expires. Clan mission actors silently ignore the harmful ids listed in
	 * isHarmfulClanActorStatus, whoever applies them.
	 */
	public static void activate(Entity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) entity)
				&& isHarmfulClanActorStatus(statusId)) {
			return;
		}
		writeStatus(entity, statusId, durationTicks, amplifier, sourceId);
	}

	/**
	 * Like activate, but a harmful status on a clan mission actor is blocked only when
	 * ClanMissionSystem.canAffect rejects this source for that target; the result tells the caller
	 * whether the status was written. The cast runs only after the entity has matched
	 * ShinobiNpcEntity.CustomEntity and the earlier conditions.
	 */
	public static boolean tryActivateFrom(
			Entity source,
			Entity entity,
			String statusId,
			int durationTicks,
			int amplifier,
			String sourceId
	) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity instanceof ShinobiNpcEntity.CustomEntity
				&& ClanMissionSystem.isClanMissionActor((ShinobiNpcEntity.CustomEntity) entity)
				&& isHarmfulClanActorStatus(statusId)
				&& !ClanMissionSystem.canAffect(source, (LivingEntity) entity)) {
			return false;
		}
		writeStatus(entity, statusId, durationTicks, amplifier, sourceId);
		return true;
	}

	/**
	 * Replaces any existing entry for the id, so a new call overwrites duration, amplifier and
	 * source instead of stacking. At tick 100 with 40 ticks the expiry is 140, and the status is
	 * pruned on the first read at tick 140 or later; a negative duration stores -1, which never
	 * expires.
	 */
	private static void writeStatus(Entity entity, String statusId, int durationTicks, int amplifier, String sourceId) {
		if (durationTicks == 0) {
			throw new IllegalArgumentException("Status duration cannot be zero for " + statusId);
		}

		CompoundNBT data = getData(entity);
		CompoundNBT statuses = data.func_74775_l(STATUSES_KEY);
		CompoundNBT status = new CompoundNBT();
		long expiresAt = durationTicks < 0 ? -1L : getGameTime(entity) + durationTicks;

		if (amplifier < 0) {
			throw new IllegalArgumentException("Status amplifier cannot be negative for " + statusId + ": " + amplifier);
		}
		status.func_74772_a(EXPIRES_KEY, expiresAt);
		status.func_74768_a(AMPLIFIER_KEY, amplifier);
		status.func_74778_a(SOURCE_KEY, sourceId == null ? "" : sourceId);

		// The entry goes into the map and the map back into the controller, then the cache entry
		// is dropped so a read later in the same tick sees the change instead of the state cached
		// earlier in that tick.
		statuses.func_218657_a(statusId, status);
		data.func_218657_a(STATUSES_KEY, statuses);
		invalidateSnapshot(entity);
	}

	/**
	 * Ids clan mission actors are shielded from in activate and tryActivateFrom; buffs such as
	 * speed, strength or resistance are not listed and always go through.
	 */
	private static boolean isHarmfulClanActorStatus(String statusId) {
		return MOVEMENT_SLOW_STATUS_ID.equals(statusId)
				|| MOVEMENT_ROOT_STATUS_ID.equals(statusId)
				|| COMBAT_WEAKNESS_STATUS_ID.equals(statusId)
				|| VISION_BLIND_STATUS_ID.equals(statusId)
				|| POISON_STATUS_ID.equals(statusId)
				|| DECAY_STATUS_ID.equals(statusId)
				|| FATIGUE_STATUS_ID.equals(statusId)
				|| HUNGER_STATUS_ID.equals(statusId)
				|| KAGUYA_BLEED_STATUS_ID.equals(statusId)
				|| SHACKLING_STAKES_STATUS_ID.equals(statusId)
				|| TSUCHIGUMO_FURY_SLOW_STATUS_ID.equals(statusId);
	}

	/**
	 * Kurama bosses stay free of slow through this method: any stored slow is cleared and the new
	 * one is dropped.
	 */
	public static void applyMovementSlow(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		if (entity instanceof KuramaBossEntity) {
			clear(entity, MOVEMENT_SLOW_STATUS_ID);
			return;
		}
		activateTimed(entity, MOVEMENT_SLOW_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	/**
	 * Same boss exemption for root; root carries no amplifier, so 0 is stored.
	 */
	public static void applyMovementRoot(LivingEntity entity, int durationTicks, String sourceId) {
		if (entity instanceof KuramaBossEntity) {
			clear(entity, MOVEMENT_ROOT_STATUS_ID);
			return;
		}
		activateTimed(entity, MOVEMENT_ROOT_STATUS_ID, durationTicks, 0, sourceId);
	}

	public static void applyMovementSpeed(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, MOVEMENT_SPEED_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	/**
	 * The wrappers from here go through activateTimed, so each needs a positive duration and a
	 * server-side living entity, and each overwrites an earlier status of the same id.
	 */
	public static void applyWeakness(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, COMBAT_WEAKNESS_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyStrength(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, COMBAT_STRENGTH_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyResistance(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, DAMAGE_RESISTANCE_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyBlindness(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, VISION_BLIND_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyPoison(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, POISON_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyDecay(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, DECAY_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyFatigue(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, FATIGUE_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	public static void applyHunger(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, HUNGER_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	/**
	 * Stealth, reveal, invulnerability and swim speed apply their flags and modifiers at once
	 * instead of waiting for the next living update; that also stores the fingerprint, so the
	 * update finds nothing to redo.
	 */
	public static void applyStealth(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, STEALTH_STATUS_ID, durationTicks, amplifier, sourceId);
		applyManagedTransitionsNow(entity);
	}

	public static void applyReveal(LivingEntity entity, int durationTicks, String sourceId) {
		activateTimed(entity, REVEAL_STATUS_ID, durationTicks, 0, sourceId);
		applyManagedTransitionsNow(entity);
	}

	public static void applyInvulnerability(LivingEntity entity, int durationTicks, String sourceId) {
		activateTimed(entity, INVULNERABLE_STATUS_ID, durationTicks, 0, sourceId);
		applyManagedTransitionsNow(entity);
	}

	public static void applyRegeneration(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, REGENERATION_STATUS_ID, durationTicks, amplifier, sourceId);
	}

	/**
	 * Water breathing tops up right away through the same routine the update loop runs every tick.
	 */
	public static void applyWaterBreathing(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, WATER_BREATHING_STATUS_ID, durationTicks, amplifier, sourceId);
		applyWaterBreathingNow(entity);
	}

	public static void applySwimSpeed(LivingEntity entity, int durationTicks, int amplifier, String sourceId) {
		activateTimed(entity, SWIM_SPEED_STATUS_ID, durationTicks, amplifier, sourceId);
		applyManagedTransitionsNow(entity);
	}

	/**
	 * Only stored here; nothing in this class reacts to ice blade beyond expiry and clearing.
	 */
	public static void applyIceBlade(LivingEntity entity, int durationTicks, String sourceId) {
		activateTimed(entity, ICE_BLADE_STATUS_ID, durationTicks, 0, sourceId);
	}

	/**
	 * Removes slow, root, weakness, blindness and fatigue in one commit; poison, decay, hunger and
	 * the other clan-listed debuffs stay. With no active status it returns before touching
	 * storage, and commitMutation writes only when at least one id was present.
	 */
	public static void clearControlDebuffs(LivingEntity entity) {
		if (entity == null) {
			return;
		}

		MutableStatusData mutation = readMutableStatusData(entity);
		if (mutation == null) {
			return;
		}

		boolean changed = removeStatus(mutation.statuses, MOVEMENT_SLOW_STATUS_ID);
		changed |= removeStatus(mutation.statuses, MOVEMENT_ROOT_STATUS_ID);
		changed |= removeStatus(mutation.statuses, COMBAT_WEAKNESS_STATUS_ID);
		changed |= removeStatus(mutation.statuses, VISION_BLIND_STATUS_ID);
		changed |= removeStatus(mutation.statuses, FATIGUE_STATUS_ID);
		commitMutation(entity, mutation, changed);
	}

	/**
	 * Halves the visible level (amplifier plus one) of slow, fatigue and blindness, rounding up,
	 * and removes one already at level one; root and weakness are untouched. Unlike activateTimed,
	 * a non-server call returns quietly instead of throwing.
	 */
	public static void softenControlDebuffs(LivingEntity entity) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}

		MutableStatusData mutation = readMutableStatusData(entity);
		if (mutation == null) {
			return;
		}

		boolean changed = softenAmplifiedStatus(mutation.statuses, MOVEMENT_SLOW_STATUS_ID);
		changed |= softenAmplifiedStatus(mutation.statuses, FATIGUE_STATUS_ID);
		changed |= softenAmplifiedStatus(mutation.statuses, VISION_BLIND_STATUS_ID);
		commitMutation(entity, mutation, changed);
	}

	/**
	 * Reads through the cached snapshot, which prunes expired statuses first, so a status whose
	 * expiry tick has been reached already reads as inactive. A null entity counts as having no
	 * statuses, but an invalid id still throws.
	 */
	public static boolean isActive(Entity entity, String statusId) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity == null) {
			return false;
		}
		return hasStatus(getSnapshot(entity).statuses, statusId);
	}

	/**
	 * True only when the status is active and its stored source equals sourceId exactly; a status
	 * written with a null source holds an empty string, so only an empty sourceId matches it.
	 */
	public static boolean isActiveFromSource(Entity entity, String statusId, String sourceId) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity == null || sourceId == null) {
			return false;
		}

		CompoundNBT statuses = getSnapshot(entity).statuses;
		return hasStatus(statuses, statusId) && sourceId.equals(statuses.func_74775_l(statusId).func_74779_i(SOURCE_KEY));
	}

	/**
	 * Returns 0 both for an absent status and for amplifier 0; callers that must tell these apart
	 * check isActive as well.
	 */
	public static int getAmplifier(Entity entity, String statusId) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity == null) {
			return 0;
		}

		StatusSnapshot snapshot = getSnapshot(entity);
		return hasStatus(snapshot.statuses, statusId) ? getStatusAmplifier(snapshot.statuses, statusId) : 0;
	}

	/**
	 * Removes one status; when it was the last, removeEmptyController deletes the controller
	 * compound and cleans runtime effects.
	 */
	public static void clear(Entity entity, String statusId) {
		ShinobiProfile.validateId(statusId, "status");
		if (entity == null) {
			return;
		}

		MutableStatusData mutation = readMutableStatusData(entity);
		if (mutation != null) {
			commitMutation(entity, mutation, removeStatus(mutation.statuses, statusId));
		}
	}

	/**
	 * Swaps in an empty map and commits it as changed, which ends in removeEmptyController
	 * whenever any status was active: the compound is deleted and modifiers and flags are restored
	 * at once.
	 */
	public static void clearAll(Entity entity) {
		if (entity == null) {
			return;
		}

		MutableStatusData mutation = readMutableStatusData(entity);
		if (mutation != null) {
			mutation.statuses = new CompoundNBT();
			commitMutation(entity, mutation, true);
		}
	}

	public static void tick(Entity entity) {
		if (entity == null) {
			return;
		}
	}

	/**
	 * Copies the source's controller compound onto the clone, replacing what the clone held under
	 * ROOT_KEY, then validates it on the clone so malformed data fails here. Without a source
	 * controller the clone keeps its own data, which is still validated; runtime keys outside
	 * ROOT_KEY are not copied.
	 */
	public static void copyPersistentDataForClone(Entity original, Entity clone) {
		requireCloneEntity(original, "source");
		requireCloneEntity(clone, "target");
		invalidateSnapshot(clone);

		CompoundNBT originalRoot = original.getPersistentData();
		if (originalRoot.func_74764_b(ROOT_KEY)) {
			if (!originalRoot.func_150297_b(ROOT_KEY, TAG_COMPOUND)) {
				throw new IllegalStateException("StatusController clone source has non-compound status data.");
			}
			clone.getPersistentData().func_218657_a(ROOT_KEY, originalRoot.func_74775_l(ROOT_KEY).func_74737_b());
		}

		// Validation also prunes statuses whose expiry tick has passed by the clone's world time.
		ensureInitialized(clone);
	}

	private static void requireCloneEntity(Entity entity, String role) {
		if (entity == null) {
			throw new IllegalArgumentException("StatusController clone copy requires a " + role + " entity.");
		}
	}

	/**
	 * Every entry must be a compound under a valid id, with an expiry of -1 or a whole
	 * non-negative tick, a whole non-negative amplifier and a string source; the first violation
	 * throws and leaves the data unchanged.
	 */
	private static void validateStoredStatuses(CompoundNBT statuses) {
		if (statuses == null) {
			throw new IllegalArgumentException("Status validation requires a compound tag.");
		}

		for (String statusId : statuses.func_150296_c()) {
			ShinobiProfile.validateId(statusId, "status");
			if (!statuses.func_150297_b(statusId, TAG_COMPOUND)) {
				throw new IllegalStateException("Saved status " + statusId + " must be a compound tag.");
			}

			CompoundNBT status = statuses.func_74775_l(statusId);
			getRequiredExpiry(status, statusId);
			getRequiredNonNegativeWholeNumber(status, AMPLIFIER_KEY, "saved status amplifier for " + statusId);
			if (!status.func_150297_b(SOURCE_KEY, TAG_STRING)) {
				throw new IllegalStateException("Saved status source for " + statusId + " must be a string.");
			}
		}
	}

	/**
	 * Checked as a double so 12.5 or -2 are rejected while -1 is accepted, then read back as a
	 * long.
	 */
	private static long getRequiredExpiry(CompoundNBT status, String statusId) {
		double value =
				getRequiredFiniteNumber(status, EXPIRES_KEY, "saved status expiry for " + statusId);
		if (value < -1.0D || Math.floor(value) != value) {
			throw new IllegalStateException("Saved status expiry for " + statusId
					+ " must be -1 or a non-negative whole number: " + value);
		}

		return status.func_74763_f(EXPIRES_KEY);
	}

	/**
	 * Any numeric tag type passes the type check; NaN and infinities, possible in floating tags,
	 * are rejected after reading as a double.
	 */
	private static double getRequiredFiniteNumber(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}

		double value = data.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(label + " must be finite: " + value);
		}
		return value;
	}

	/**
	 * Checked as a double for range and wholeness, then read as an int: a stored 3.0 returns 3,
	 * while -1 or 2.5 throw.
	 */
	private static int getRequiredNonNegativeWholeNumber(CompoundNBT data, String key, String label) {
		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		}

		return data.func_74762_e(key);
	}

	/**
	 * Public read path: null gives the shared empty snapshot, otherwise the state cached for this
	 * world and tick, rebuilt when stale.
	 */
	public static StatusSnapshot getSnapshot(Entity entity) {
		return entity == null ? StatusSnapshot.EMPTY : getValidatedStatusState(entity).snapshot;
	}

	/**
	 * Null instead of an empty snapshot lets event handlers skip all work for entities without
	 * active statuses.
	 */
	private static StatusSnapshot readActiveSnapshot(Entity entity) {
		StatusSnapshot snapshot = getSnapshot(entity);
		return snapshot.isEmpty() ? null : snapshot;
	}

	/**
	 * Lookup and rebuild run under one lock so two threads cannot both rebuild and overwrite each
	 * other's entry. A cached entry is reused only for the same world object and the same game
	 * tick, so the first read in each new tick rebuilds, and that is when expired statuses get
	 * pruned.
	 */
	private static ValidatedStatusState getValidatedStatusState(Entity entity) {
		World world = entity.field_70170_p;
		long gameTime = getGameTime(entity);
		synchronized (STATUS_SNAPSHOT_CACHE) {
			CachedStatusSnapshot cached = STATUS_SNAPSHOT_CACHE.get(entity);
			if (cached != null && cached.matches(world, gameTime)) {
				return cached.state;
			}

			ValidatedStatusState state = readValidatedStatusState(entity);
			STATUS_SNAPSHOT_CACHE.put(entity, new CachedStatusSnapshot(world, gameTime, state));
			return state;
		}
	}

	/**
	 * Builds the state from stored data and writes while reading: expired entries are removed, and
	 * when none remain the controller compound is deleted and runtime effects are cleaned. At tick
	 * 200 an entry expiring at 200 goes, while one at 201 or at -1 stays.
	 */
	private static ValidatedStatusState readValidatedStatusState(Entity entity) {
		CompoundNBT data = getExistingData(entity);
		if (data == null) {
			return ValidatedStatusState.EMPTY;
		}

		CompoundNBT statuses = data.func_74775_l(STATUSES_KEY);
		if (!statuses.isEmpty()) {
			long now = getGameTime(entity);
			// Ids are collected first and removed after the loop, so the key set is not changed
			// while it is iterated.
			List<String> expired = new ArrayList<>();
			for (String statusId : statuses.func_150296_c()) {
				long expiresAt = statuses.func_74775_l(statusId).func_74763_f(EXPIRES_KEY);
				if (expiresAt >= 0L && expiresAt <= now) {
					expired.add(statusId);
				}
			}
			if (!expired.isEmpty()) {
				for (String statusId : expired) {
					statuses.func_82580_o(statusId);
				}
				data.func_218657_a(STATUSES_KEY, statuses);
			}
		}

		if (statuses.isEmpty()) {
			removeEmptyController(entity);
			return ValidatedStatusState.EMPTY;
		}
		return new ValidatedStatusState(data, statuses, new StatusSnapshot(statuses));
	}

	/**
	 * Null means nothing to change, so mutators return without creating a controller compound.
	 */
	private static MutableStatusData readMutableStatusData(Entity entity) {
		ValidatedStatusState state = getValidatedStatusState(entity);
		return state.snapshot.isEmpty() ? null : new MutableStatusData(state.data, state.statuses);
	}

	/**
	 * Accepts null; uses the same lock as getValidatedStatusState so removal cannot interleave
	 * with a rebuild.
	 */
	private static void invalidateSnapshot(Entity entity) {
		if (entity == null) {
			return;
		}
		synchronized (STATUS_SNAPSHOT_CACHE) {
			STATUS_SNAPSHOT_CACHE.remove(entity);
		}
	}

	/**
	 * Reports whether anything was removed, so callers commit only on change.
	 */
	private static boolean removeStatus(CompoundNBT statuses, String statusId) {
		if (statuses != null && statuses.func_74764_b(statusId)) {
			statuses.func_82580_o(statusId);
			return true;
		}
		return false;
	}

	/**
	 * Writes the edited map back, then either deletes the whole controller when the map is empty,
	 * which also cleans runtime effects and the cache, or re-attaches it and drops the cache entry
	 * so the next read in this tick sees the edit.
	 */
	private static void commitMutation(Entity entity, MutableStatusData mutation, boolean changed) {
		if (!changed || entity == null || mutation == null) {
			return;
		}

		mutation.data.func_218657_a(STATUSES_KEY, mutation.statuses);
		if (mutation.statuses.isEmpty()) {
			removeEmptyController(entity);
		} else {
			entity.getPersistentData().func_218657_a(ROOT_KEY, mutation.data);
			invalidateSnapshot(entity);
		}
	}

	/**
	 * A missing stored fingerprint counts as changed, so the first update after activation, load
	 * or cleanup applies modifiers and flags.
	 */
	private static boolean needsManagedTransitionUpdate(LivingEntity living, CompoundNBT statuses) {
		CompoundNBT root = living.getPersistentData();
		if (!root.func_74764_b(APPLIED_TRANSITION_STATE_KEY)) {
			return true;
		}
		return getOptionalNonNegativeWholeLong(
				root,
				APPLIED_TRANSITION_STATE_KEY,
				"applied status transition state") != getManagedTransitionState(statuses);
	}

	private static void markManagedTransitionsApplied(LivingEntity living, CompoundNBT statuses) {
		living.getPersistentData().func_74772_a(APPLIED_TRANSITION_STATE_KEY, getManagedTransitionState(statuses));
	}

	/**
	 * Folds each managed status into one number with a multiply-by-31 step from a fixed seed: its
	 * active flag, then its amplifier for slow, speed and swim speed, or 0 for root, stealth,
	 * reveal and invulnerability, whose effects do not vary. The sign bit is cleared because
	 * getOptionalNonNegativeWholeLong reads the stored value back and throws on negatives.
	 */
	static long getManagedTransitionState(CompoundNBT statuses) {
		long state = 1125899906842597L;
		state = appendManagedStatus(state, statuses, MOVEMENT_SLOW_STATUS_ID, true);
		state = appendManagedStatus(state, statuses, MOVEMENT_ROOT_STATUS_ID, false);
		state = appendManagedStatus(state, statuses, MOVEMENT_SPEED_STATUS_ID, true);
		state = appendManagedStatus(state, statuses, SWIM_SPEED_STATUS_ID, true);
		state = appendManagedStatus(state, statuses, STEALTH_STATUS_ID, false);
		state = appendManagedStatus(state, statuses, REVEAL_STATUS_ID, false);
		state = appendManagedStatus(state, statuses, INVULNERABLE_STATUS_ID, false);
		return state & Long.MAX_VALUE;
	}

	/**
	 * Two steps per status: a 0 or 1 for presence, then the amplifier or 0, so an inactive status
	 * adds 0 and 0 while an active one at amplifier 0 adds 1 and 0.
	 */
	private static long appendManagedStatus(
			long state,
			CompoundNBT statuses,
			String statusId,
			boolean includeAmplifier
	) {
		boolean active = hasStatus(statuses, statusId);
		long next = state * 31L + (active ? 1L : 0L);
		return next * 31L + (active && includeAmplifier ? getStatusAmplifier(statuses, statusId) : 0L);
	}

	/**
	 * Runtime cleanup runs before the compound is removed; a non-living entity only loses the
	 * stored compound.
	 */
	private static void removeEmptyController(Entity entity) {
		if (entity == null) {
			return;
		}

		invalidateSnapshot(entity);
		if (entity instanceof LivingEntity) {
			cleanupRuntimeEffects((LivingEntity) entity);
		}
		entity.getPersistentData().func_82580_o(ROOT_KEY);
	}

	/**
	 * Read-only view over the status map taken when the state was built; absent ids read as
	 * inactive with amplifier 0, and EMPTY serves entities with no active statuses.
	 */
	public static final class StatusSnapshot {
		private static final StatusSnapshot EMPTY = new StatusSnapshot(new CompoundNBT());

		private final CompoundNBT statuses;

		private StatusSnapshot(CompoundNBT statuses) {
			this.statuses = statuses.func_74737_b();
		}

		public boolean isActive(String statusId) {
			ShinobiProfile.validateId(statusId, "status");
			return hasStatus(statuses, statusId);
		}

		public int getAmplifier(String statusId) {
			ShinobiProfile.validateId(statusId, "status");
			return hasStatus(statuses, statusId) ? getStatusAmplifier(statuses, statusId) : 0;
		}

		public boolean isEmpty() {
			return statuses.isEmpty();
		}
	}

	/**
	 * Pairs the controller and status compounds with their snapshot; EMPTY carries null compounds,
	 * which readMutableStatusData never hands on because it checks the snapshot first.
	 */
	private static final class ValidatedStatusState {
		private static final ValidatedStatusState EMPTY = new ValidatedStatusState(null, null, StatusSnapshot.EMPTY);

		private final CompoundNBT data;
		private final CompoundNBT statuses;
		private final StatusSnapshot snapshot;

		private ValidatedStatusState(CompoundNBT data, CompoundNBT statuses, StatusSnapshot snapshot) {
			this.data = data;
			this.statuses = statuses;
			this.snapshot = snapshot;
		}
	}

	/**
	 * statuses is not final because clearAll replaces the map with a new empty one before
	 * committing.
	 */
	private static final class MutableStatusData {
		private final CompoundNBT data;
		private CompoundNBT statuses;

		private MutableStatusData(CompoundNBT data, CompoundNBT statuses) {
			this.data = data;
			this.statuses = statuses;
		}
	}

	/**
	 * The world is held weakly so the cache does not keep an unloaded world alive; worldless
	 * records that no world was present, since a cleared reference and a missing world both read
	 * as null.
	 */
	private static final class CachedStatusSnapshot {
		private final WeakReference<World> world;
		private final boolean worldless;
		private final long gameTime;
		private final ValidatedStatusState state;

		private CachedStatusSnapshot(World world, long gameTime, ValidatedStatusState state) {
			this.world = new WeakReference<>(world);
			this.worldless = world == null;
			this.gameTime = gameTime;
			this.state = state;
		}

		private boolean matches(World world, long gameTime) {
			return isSnapshotCacheCoordinateCurrent(
					worldless,
					this.world.get(),
					this.gameTime,
					world,
					gameTime
			);
		}
	}

	/**
	 * Matches only when the ticks are equal and either both sides lack a world or both hold the
	 * same world object. A cached world that has been collected reads as null and never matches,
	 * so the entry is rebuilt.
	 */
	static boolean isSnapshotCacheCoordinateCurrent(
			boolean cachedWorldless,
			Object cachedWorld,
			long cachedGameTime,
			Object currentWorld,
			long currentGameTime
	) {
		return cachedGameTime == currentGameTime
				&& (cachedWorldless ? currentWorld == null : cachedWorld != null && cachedWorld == currentWorld);
	}

	/**
	 * Per-entity server loop. With no active statuses, any leftover runtime key triggers a restore
	 * of modifiers and flags and removal of tick stamps; otherwise modifiers and flags are
	 * reapplied only when the fingerprint changed, while periodic effects run every update and
	 * keep their own intervals.
	 */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
			return;
		}

		StatusSnapshot snapshot = readActiveSnapshot(living);
		if (snapshot == null) {
			CompoundNBT runtimeData = living.getPersistentData();
			if (hasManagedRuntimeState(living, runtimeData)) {
				clearCommonAttributeModifiers(living);
				clearStealthState(living);
				clearRevealState(living);
				clearInvulnerableState(living);
				clearPeriodicTickKeys(living);
			}
			return;
		}

		// The fingerprint is stored only after all four appliers finish, so a throw in one of them
		// leaves the work to be retried on the next update.
		if (needsManagedTransitionUpdate(living, snapshot.statuses)) {
			applyCommonAttributeModifiers(living, snapshot.statuses);
			applyStealthState(living, snapshot.statuses);
			applyRevealState(living, snapshot.statuses);
			applyInvulnerableState(living, snapshot.statuses);
			markManagedTransitionsApplied(living, snapshot.statuses);
		}
		tickPeriodicDamage(living, snapshot.statuses);
		tickRegeneration(living, snapshot.statuses);
		tickWaterBreathing(living, snapshot.statuses);
		tickHunger(living, snapshot.statuses);
	}

	/**
	 * On the server, for positive amounts, damage is scaled first by the attacker's outgoing
	 * multiplier when the entity from func_76346_g is living, then by the target's incoming
	 * multiplier. 10 damage from an attacker with weakness at amplifier 0 becomes 8.5, and a
	 * target with resistance at amplifier 0 lowers it to 6.97.
	 */
	@SubscribeEvent
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.getEntityLiving() == null || event.getEntityLiving().field_70170_p == null
				|| event.getEntityLiving().field_70170_p.field_72995_K || event.getAmount() <= 0.0F) {
			return;
		}

		Entity source = event.getSource() == null ? null : event.getSource().func_76346_g();
		if (source instanceof LivingEntity) {
			StatusSnapshot sourceSnapshot = readActiveSnapshot(source);
			// An attacker without statuses passes null, for which the multiplier is 1.0.
			event.setAmount((float) (event.getAmount() * getOutgoingDamageMultiplier(sourceSnapshot == null ? null : sourceSnapshot.statuses)));
		}

		StatusSnapshot targetSnapshot = readActiveSnapshot(event.getEntityLiving());
		event.setAmount((float) (event.getAmount() * getIncomingDamageMultiplier(targetSnapshot == null ? null : targetSnapshot.statuses)));
	}

	/**
	 * Death, logout and dimension change strip modifiers, flags and tick stamps but keep the
	 * status map; dropping the stored fingerprint makes the next update apply everything again
	 * from the map.
	 */
	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		cleanupRuntimeEffects(event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		cleanupRuntimeEffects(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		cleanupRuntimeEffects(event.getPlayer());
	}

	/**
	 * Both the old and the new player are cleaned, so no modifier or flag carries over through the
	 * clone; the status map is not touched here.
	 */
	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		cleanupRuntimeEffects(event.getOriginal());
		cleanupRuntimeEffects(event.getPlayer());
	}

	/**
	 * Entities without a world read as tick 0, which is also the tick cached for worldless
	 * entries.
	 */
	private static long getGameTime(Entity entity) {
		return entity == null || entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
	}

	/**
	 * Visible level is amplifier plus one, halved rounding up: amplifier 4 is level 5, becomes 3
	 * and is stored as 2; amplifier 1 is level 2, becomes 1 and is stored as 0; amplifier 0 is
	 * level 1 and is removed. Expiry and source stay as they were.
	 */
	private static boolean softenAmplifiedStatus(CompoundNBT statuses, String statusId) {
		if (!hasStatus(statuses, statusId)) {
			return false;
		}

		CompoundNBT status = statuses.func_74775_l(statusId);
		int visibleLevel = status.func_74762_e(AMPLIFIER_KEY) + 1;
		if (visibleLevel <= 1) {
			statuses.func_82580_o(statusId);
		} else {
			int nextVisibleLevel = Math.max(1, (int) Math.ceil(visibleLevel / 2.0));
			status.func_74768_a(AMPLIFIER_KEY, nextVisibleLevel - 1);
			statuses.func_218657_a(statusId, status);
		}
		return true;
	}

	/**
	 * Stricter gate for the apply helpers: a null entity, a missing world or a non-positive
	 * duration are argument errors, and a call while field_72995_K is set fails with the
	 * server-only message. It then defers to activate, so the clan-actor filter still applies.
	 */
	private static void activateTimed(LivingEntity entity, String statusId, int durationTicks, int amplifier,
			String sourceId) {
		if (entity == null || entity.field_70170_p == null) {
			throw new IllegalArgumentException("Status " + statusId + " requires a living entity in a world.");
		}
		if (entity.field_70170_p.field_72995_K) {
			throw new IllegalStateException("Status " + statusId + " must be applied on the server.");
		}
		if (durationTicks <= 0) {
			throw new IllegalArgumentException("Status " + statusId + " requires a positive duration.");
		}
		activate(entity, statusId, durationTicks, amplifier, sourceId);
	}

	/**
	 * Mirrors the update loop's transition block so the effect shows in the same tick as the call.
	 */
	private static void applyManagedTransitionsNow(LivingEntity living) {
		StatusSnapshot snapshot = readActiveSnapshot(living);
		if (snapshot == null) {
			return;
		}
		applyCommonAttributeModifiers(living, snapshot.statuses);
		applyStealthState(living, snapshot.statuses);
		applyRevealState(living, snapshot.statuses);
		applyInvulnerableState(living, snapshot.statuses);
		markManagedTransitionsApplied(living, snapshot.statuses);
	}

	private static void applyWaterBreathingNow(LivingEntity living) {
		StatusSnapshot snapshot = readActiveSnapshot(living);
		if (snapshot != null) {
			tickWaterBreathing(living, snapshot.statuses);
		}
	}

	/**
	 * Each status maps to one MULTIPLY_TOTAL modifier, which scales the final value by one plus
	 * its amount. Slow at amplifier 2 gives -0.42, a factor of 0.58; root gives -1.0, a factor of
	 * 0, which zeroes movement speed whatever the others add. An inactive status passes 0, which
	 * removes its modifier.
	 */
	private static void applyCommonAttributeModifiers(LivingEntity living, CompoundNBT statuses) {
		double slow = hasStatus(statuses, MOVEMENT_SLOW_STATUS_ID)
				? -getMovementSlowScale(getStatusAmplifier(statuses, MOVEMENT_SLOW_STATUS_ID))
				: 0.0D;
		applyAttribute(living, Attributes.field_233821_d_, MOVEMENT_SLOW_MODIFIER_ID, "Icee movement slow",
				slow, AttributeModifier.Operation.MULTIPLY_TOTAL);

		double root = hasStatus(statuses, MOVEMENT_ROOT_STATUS_ID) ? -1.0D : 0.0D;
		applyAttribute(living, Attributes.field_233821_d_, MOVEMENT_ROOT_MODIFIER_ID, "Icee movement root",
				root, AttributeModifier.Operation.MULTIPLY_TOTAL);

		double speed = hasStatus(statuses, MOVEMENT_SPEED_STATUS_ID)
				? getMovementSpeedScale(getStatusAmplifier(statuses, MOVEMENT_SPEED_STATUS_ID))
				: 0.0D;
		applyAttribute(living, Attributes.field_233821_d_, MOVEMENT_SPEED_MODIFIER_ID, "Icee movement speed",
				speed, AttributeModifier.Operation.MULTIPLY_TOTAL);

		double swimSpeed = hasStatus(statuses, SWIM_SPEED_STATUS_ID)
				? getSwimSpeedScale(getStatusAmplifier(statuses, SWIM_SPEED_STATUS_ID))
				: 0.0D;
		applyAttribute(living, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_ID, "Icee swim speed",
				swimSpeed, AttributeModifier.Operation.MULTIPLY_TOTAL);

		// The marker records that some modifier from this class may be present, so
		// hasManagedRuntimeState can trigger cleanup later.
		if (slow == 0.0D && root == 0.0D && speed == 0.0D && swimSpeed == 0.0D) {
			living.getPersistentData().func_82580_o(ATTRIBUTE_MODIFIERS_ACTIVE_KEY);
		} else {
			living.getPersistentData().func_74757_a(ATTRIBUTE_MODIFIERS_ACTIVE_KEY, true);
		}
	}

	/**
	 * Presence means a compound under the id; a null map reads as absent.
	 */
	private static boolean hasStatus(CompoundNBT statuses, String statusId) {
		return statuses != null && statuses.func_150297_b(statusId, TAG_COMPOUND);
	}

	/**
	 * Callers check hasStatus first; the amplifier was validated as a non-negative whole number
	 * when loaded.
	 */
	private static int getStatusAmplifier(CompoundNBT statuses, String statusId) {
		return statuses.func_74775_l(statusId).func_74762_e(AMPLIFIER_KEY);
	}

	/**
	 * Removes all four modifiers by id, present or not, plus the marker.
	 */
	private static void clearCommonAttributeModifiers(LivingEntity living) {
		removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_SLOW_MODIFIER_ID);
		removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_ROOT_MODIFIER_ID);
		removeAttribute(living, Attributes.field_233821_d_, MOVEMENT_SPEED_MODIFIER_ID);
		removeAttribute(living, ForgeMod.SWIM_SPEED.get(), SWIM_SPEED_MODIFIER_ID);
		living.getPersistentData().func_82580_o(ATTRIBUTE_MODIFIERS_ACTIVE_KEY);
	}

	/**
	 * Leaves the instance alone when it is missing, when no modifier exists and the value is 0, or
	 * when the existing one already has this value within 1e-7 and the same operation. Otherwise
	 * the old modifier is removed before the new one is added, so each id holds at most one
	 * modifier.
	 */
	private static void applyAttribute(LivingEntity living, Attribute attribute, UUID uuid, String name,
			double value, AttributeModifier.Operation operation) {
		ModifiableAttributeInstance instance = living.func_110148_a(attribute);
		if (instance == null) {
			return;
		}

		AttributeModifier existing = instance.func_111127_a(uuid);
		if (existing == null && value == 0.0D) {
			return;
		}
		if (existing != null && Math.abs(existing.func_111164_d() - value) < 1.0E-7D
				&& existing.func_220375_c() == operation) {
			return;
		}
		if (existing != null) {
			instance.func_188479_b(uuid);
		}
		if (value != 0.0D) {
			instance.func_233769_c_(new AttributeModifier(uuid, name, value, operation));
		}
	}

	/**
	 * Null-safe removal that checks presence first.
	 */
	private static void removeAttribute(LivingEntity living, Attribute attribute, UUID uuid) {
		ModifiableAttributeInstance instance = living == null ? null : living.func_110148_a(attribute);
		if (instance != null && instance.func_111127_a(uuid) != null) {
			instance.func_188479_b(uuid);
		}
	}

	/**
	 * Any single leftover key counts, so an entity whose statuses ended without cleanup is still
	 * restored on its next update.
	 */
	private static boolean hasManagedRuntimeState(LivingEntity living, CompoundNBT data) {
		return data.func_74764_b(APPLIED_TRANSITION_STATE_KEY)
				|| data.func_74764_b(ATTRIBUTE_MODIFIERS_ACTIVE_KEY)
				|| data.func_74764_b(STEALTH_WAS_ACTIVE_KEY)
				|| data.func_74764_b(STEALTH_PREVIOUS_INVISIBLE_KEY)
				|| data.func_74764_b(REVEAL_WAS_ACTIVE_KEY)
				|| data.func_74764_b(REVEAL_PREVIOUS_GLOWING_KEY)
				|| data.func_74764_b(INVULNERABLE_WAS_ACTIVE_KEY)
				|| data.func_74764_b(INVULNERABLE_PREVIOUS_KEY)
				|| data.func_74764_b(LAST_POISON_TICK_KEY)
				|| data.func_74764_b(LAST_DECAY_TICK_KEY)
				|| data.func_74764_b(LAST_HUNGER_TICK_KEY)
				|| data.func_74764_b(LAST_REGENERATION_TICK_KEY);
	}

	/**
	 * Independent factors are multiplied: weakness cuts 15% plus 8% per amplifier, capped at 55%
	 * from amplifier 5; fatigue cuts 8% plus 6% per amplifier, capped at 35%; strength adds 18%
	 * plus 12% per amplifier, capped at 78% from amplifier 5. Weakness and strength both at
	 * amplifier 0 give 0.85 times 1.18, about 1.003.
	 */
	private static double getOutgoingDamageMultiplier(CompoundNBT statuses) {
		double multiplier = 1.0D;
		if (hasStatus(statuses, COMBAT_WEAKNESS_STATUS_ID)) {
			multiplier *= 1.0D - clamp(0.15D + 0.08D * getStatusAmplifier(statuses, COMBAT_WEAKNESS_STATUS_ID), 0.15D, 0.55D);
		}
		if (hasStatus(statuses, FATIGUE_STATUS_ID)) {
			multiplier *= 1.0D - clamp(0.08D + 0.06D * getStatusAmplifier(statuses, FATIGUE_STATUS_ID), 0.08D, 0.35D);
		}
		if (hasStatus(statuses, COMBAT_STRENGTH_STATUS_ID)) {
			multiplier *= 1.0D + clamp(0.18D + 0.12D * getStatusAmplifier(statuses, COMBAT_STRENGTH_STATUS_ID), 0.18D, 0.78D);
		}
		return multiplier;
	}

	/**
	 * Resistance cuts 18% plus 12% per amplifier, capped at 70%: amplifier 4 leaves 34% of the
	 * damage, amplifier 5 or more leaves 30%.
	 */
	private static double getIncomingDamageMultiplier(CompoundNBT statuses) {
		if (!hasStatus(statuses, DAMAGE_RESISTANCE_STATUS_ID)) {
			return 1.0D;
		}
		return 1.0D - clamp(0.18D + 0.12D * getStatusAmplifier(statuses, DAMAGE_RESISTANCE_STATUS_ID), 0.18D, 0.70D);
	}

	private static void tickPeriodicDamage(LivingEntity living, CompoundNBT statuses) {
		tickStatusDamage(living, statuses, POISON_STATUS_ID, LAST_POISON_TICK_KEY, POISON_INTERVAL_TICKS, false);
		tickStatusDamage(living, statuses, DECAY_STATUS_ID, LAST_DECAY_TICK_KEY, DECAY_INTERVAL_TICKS, true);
	}

	/**
	 * One hit per interval: poison deals 0.75 plus 0.25 per amplifier, decay 1.0 plus 0.5 per
	 * amplifier. The stamp is written before the hit, so the interval holds even when the damage
	 * does not land. Once the status is gone its stamp is removed, so a later application hits on
	 * its first update.
	 */
	private static void tickStatusDamage(LivingEntity living, CompoundNBT statuses, String statusId, String lastTickKey,
			int intervalTicks, boolean decay) {
		if (!hasStatus(statuses, statusId)) {
			removeIfPresent(living.getPersistentData(), lastTickKey);
			return;
		}

		long now = getGameTime(living);
		long last = getOptionalNonNegativeWholeLong(
				living.getPersistentData(),
				lastTickKey,
				"status damage last tick for " + statusId);
		// A stamp of 0 means no hit yet, so the first update fires; with interval 25, a hit at
		// tick 100 is followed by one at 125.
		if (last > 0L && now - last < intervalTicks) {
			return;
		}

		int amplifier = getStatusAmplifier(statuses, statusId);
		float amount = (decay ? 1.0F : 0.75F) + Math.max(0, amplifier) * (decay ? 0.5F : 0.25F);
		// Poison is capped so func_110143_aJ minus the amount is not below 1.0: with 2.0,
		// amplifier 2 would deal 1.25 and is cut to 1.0; at 1.0 or less the amount is 0 and no hit
		// is dealt. Decay has no cap.
		if (!decay && living.func_110143_aJ() - amount <= 1.0F) {
			amount = Math.max(0.0F, living.func_110143_aJ() - 1.0F);
		}
		living.getPersistentData().func_74772_a(lastTickKey, now);
		if (amount > 0.0F) {
			living.func_70097_a(decay ? ElementalJutsuDamage.statusDecay() : ElementalJutsuDamage.statusPoison(), amount);
		}
	}

	/**
	 * The interval halves per amplifier step: 50 ticks at amplifier 0, 25 at 1, 12 at 2, 6 at 3, 3
	 * at 4, 1 at 5; at amplifier 6 the shift gives 0 and the floor of 1 applies. The stamp
	 * advances even when func_70691_i is skipped.
	 */
	private static void tickRegeneration(LivingEntity living, CompoundNBT statuses) {
		if (!hasStatus(statuses, REGENERATION_STATUS_ID)) {
			removeIfPresent(living.getPersistentData(), LAST_REGENERATION_TICK_KEY);
			return;
		}

		long now = getGameTime(living);
		long last = getOptionalNonNegativeWholeLong(
				living.getPersistentData(), LAST_REGENERATION_TICK_KEY, "status regeneration last tick");
		int amplifier = getStatusAmplifier(statuses, REGENERATION_STATUS_ID);
		int intervalTicks = Math.max(1, 50 >> Math.max(0, amplifier));
		if (last > 0L && now - last < intervalTicks) {
			return;
		}

		living.getPersistentData().func_74772_a(LAST_REGENERATION_TICK_KEY, now);
		if (living.func_110143_aJ() < living.func_110138_aP()) {
			living.func_70691_i(1.0F);
		}
	}

	/**
	 * No interval and no stamp: every update raises the func_70086_ai value to func_205010_bg
	 * whenever it is lower.
	 */
	private static void tickWaterBreathing(LivingEntity living, CompoundNBT statuses) {
		if (!hasStatus(statuses, WATER_BREATHING_STATUS_ID)) {
			return;
		}

		if (living.func_70086_ai() < living.func_205010_bg()) {
			living.func_70050_g(living.func_205010_bg());
		}
	}

	/**
	 * Any living entity may carry hunger, but only players are affected, and non-players get no
	 * stamp. Every 20 ticks func_71020_j receives 0.35 plus 0.18 per amplifier, 0.71 at amplifier
	 * 2.
	 */
	private static void tickHunger(LivingEntity living, CompoundNBT statuses) {
		if (!hasStatus(statuses, HUNGER_STATUS_ID)) {
			removeIfPresent(living.getPersistentData(), LAST_HUNGER_TICK_KEY);
			return;
		}

		if (!(living instanceof PlayerEntity)) {
			return;
		}

		long now = getGameTime(living);
		long last = getOptionalNonNegativeWholeLong(
				living.getPersistentData(), LAST_HUNGER_TICK_KEY, "status hunger last tick");
		if (last > 0L && now - last < HUNGER_INTERVAL_TICKS) {
			return;
		}

		living.getPersistentData().func_74772_a(LAST_HUNGER_TICK_KEY, now);
		((PlayerEntity) living).func_71020_j(0.35F + 0.18F * Math.max(0, getStatusAmplifier(statuses, HUNGER_STATUS_ID)));
	}

	/**
	 * On the first update with stealth active, saves the entity's prior func_82150_aj value and
	 * the marker, then turns the flag on if it was off. While the marker is set, later calls keep
	 * the saved value, so re-applied stealth cannot record the stealth-made value as the original.
	 */
	private static void applyStealthState(LivingEntity living, CompoundNBT statuses) {
		CompoundNBT data = living.getPersistentData();
		boolean active = hasStatus(statuses, STEALTH_STATUS_ID);
		if (active) {
			if (!getOptionalBoolean(
					data, STEALTH_WAS_ACTIVE_KEY, "stealth active marker")) {
				data.func_74757_a(STEALTH_PREVIOUS_INVISIBLE_KEY, living.func_82150_aj());
				data.func_74757_a(STEALTH_WAS_ACTIVE_KEY, true);
				if (!living.func_82150_aj()) {
					living.func_82142_c(true);
				}
			}
		} else {
			clearStealthState(living);
		}
	}

	/**
	 * Puts back the saved value only when this class set the marker, then removes both keys; a
	 * marker with no saved byte flag throws through getRequiredBoolean.
	 */
	private static void clearStealthState(LivingEntity living) {
		if (living == null) {
			return;
		}
		CompoundNBT data = living.getPersistentData();
		if (getOptionalBoolean(
				data, STEALTH_WAS_ACTIVE_KEY, "stealth active marker")) {
			boolean previous =
					getRequiredBoolean(
							data,
							STEALTH_PREVIOUS_INVISIBLE_KEY,
							"stealth previous invisible marker");
			if (living.func_82150_aj() != previous) {
				living.func_82142_c(previous);
			}
		}
		data.func_82580_o(STEALTH_WAS_ACTIVE_KEY);
		data.func_82580_o(STEALTH_PREVIOUS_INVISIBLE_KEY);
	}

	/**
	 * Same save-then-set pattern as stealth, for the flag read by func_225510_bt_ and set by
	 * func_184195_f.
	 */
	private static void applyRevealState(LivingEntity living, CompoundNBT statuses) {
		CompoundNBT data = living.getPersistentData();
		boolean active = hasStatus(statuses, REVEAL_STATUS_ID);
		if (active) {
			if (!getOptionalBoolean(
					data, REVEAL_WAS_ACTIVE_KEY, "reveal active marker")) {
				data.func_74757_a(REVEAL_PREVIOUS_GLOWING_KEY, living.func_225510_bt_());
				data.func_74757_a(REVEAL_WAS_ACTIVE_KEY, true);
				if (!living.func_225510_bt_()) {
					living.func_184195_f(true);
				}
			}
		} else {
			clearRevealState(living);
		}
	}

	/**
	 * Restores the saved flag only when it differs from the current one, then removes both keys.
	 */
	private static void clearRevealState(LivingEntity living) {
		if (living == null) {
			return;
		}
		CompoundNBT data = living.getPersistentData();
		if (getOptionalBoolean(
				data, REVEAL_WAS_ACTIVE_KEY, "reveal active marker")) {
			boolean previous =
					getRequiredBoolean(
							data,
							REVEAL_PREVIOUS_GLOWING_KEY,
							"reveal previous glowing marker");
			if (living.func_225510_bt_() != previous) {
				living.func_184195_f(previous);
			}
		}
		data.func_82580_o(REVEAL_WAS_ACTIVE_KEY);
		data.func_82580_o(REVEAL_PREVIOUS_GLOWING_KEY);
	}

	/**
	 * Same pattern for func_190530_aW and func_184224_h; the saved value is the entity's own
	 * setting from before, so an entity that already had the flag keeps it after the status ends.
	 */
	private static void applyInvulnerableState(LivingEntity living, CompoundNBT statuses) {
		CompoundNBT data = living.getPersistentData();
		boolean active = hasStatus(statuses, INVULNERABLE_STATUS_ID);
		if (active) {
			if (!getOptionalBoolean(
					data, INVULNERABLE_WAS_ACTIVE_KEY, "invulnerable active marker")) {
				data.func_74757_a(INVULNERABLE_PREVIOUS_KEY, living.func_190530_aW());
				data.func_74757_a(INVULNERABLE_WAS_ACTIVE_KEY, true);
				if (!living.func_190530_aW()) {
					living.func_184224_h(true);
				}
			}
		} else {
			clearInvulnerableState(living);
		}
	}

	private static void clearInvulnerableState(LivingEntity living) {
		if (living == null) {
			return;
		}
		CompoundNBT data = living.getPersistentData();
		if (getOptionalBoolean(
				data, INVULNERABLE_WAS_ACTIVE_KEY, "invulnerable active marker")) {
			boolean previous =
					getRequiredBoolean(
							data,
							INVULNERABLE_PREVIOUS_KEY,
							"invulnerable previous marker");
			if (living.func_190530_aW() != previous) {
				living.func_184224_h(previous);
			}
		}
		data.func_82580_o(INVULNERABLE_WAS_ACTIVE_KEY);
		data.func_82580_o(INVULNERABLE_PREVIOUS_KEY);
	}

	/**
	 * Removes all four stamps at once; used when the entity has no active statuses at all.
	 */
	private static void clearPeriodicTickKeys(LivingEntity living) {
		if (living == null) {
			return;
		}
		CompoundNBT data = living.getPersistentData();
		data.func_82580_o(LAST_POISON_TICK_KEY);
		data.func_82580_o(LAST_DECAY_TICK_KEY);
		data.func_82580_o(LAST_HUNGER_TICK_KEY);
		data.func_82580_o(LAST_REGENERATION_TICK_KEY);
	}

	private static void removeIfPresent(CompoundNBT data, String key) {
		if (data.func_74764_b(key)) {
			data.func_82580_o(key);
		}
	}

	/**
	 * Undoes everything this class placed on a living entity outside the status map: modifiers,
	 * the three saved flags and tick stamps. Dropping APPLIED_TRANSITION_STATE_KEY forces the next
	 * update, if statuses remain, to reapply from scratch.
	 */
	private static void cleanupRuntimeEffects(LivingEntity living) {
		if (living == null) {
			return;
		}
		clearCommonAttributeModifiers(living);
		clearStealthState(living);
		clearRevealState(living);
		clearInvulnerableState(living);
		clearPeriodicTickKeys(living);
		living.getPersistentData().func_82580_o(APPLIED_TRANSITION_STATE_KEY);
	}

	/**
	 * Slow fraction is 0.18 plus 0.12 per amplifier: 0.78 at amplifier 5, capped at 0.85 from
	 * amplifier 6 (0.90 before the cap).
	 */
	private static double getMovementSlowScale(int amplifier) {
		return clamp(0.18D + 0.12D * Math.max(0, amplifier), 0.18D, 0.85D);
	}

	/**
	 * Speed bonus is 0.20 plus 0.12 per amplifier: 0.92 at amplifier 6, capped at 1.0, a doubling
	 * under MULTIPLY_TOTAL, from amplifier 7.
	 */
	private static double getMovementSpeedScale(int amplifier) {
		return clamp(0.20D + 0.12D * Math.max(0, amplifier), 0.20D, 1.0D);
	}

	/**
	 * Swim bonus is 0.20 plus 0.08 per amplifier, reaching the 3.0 cap at amplifier 35.
	 */
	private static double getSwimSpeedScale(int amplifier) {
		return clamp(0.20D + 0.08D * Math.max(0, amplifier), 0.20D, 3.0D);
	}

	/**
	 * min is applied last, so it wins if min exceeds max.
	 */
	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * A missing key reads as 0, which the tick helpers treat as never stamped; a present value
	 * must be a finite whole number of zero or more, or the read throws.
	 */
	private static long getOptionalNonNegativeWholeLong(CompoundNBT data, String key, String label) {
		if (!data.func_74764_b(key)) {
			return 0L;
		}

		double value = getRequiredFiniteNumber(data, key, label);
		if (value < 0.0D || Math.floor(value) != value) {
			throw new IllegalStateException(label + " must be a non-negative whole number: " + value);
		}
		return data.func_74763_f(key);
	}

	/**
	 * A missing key reads as false; a present key of any type other than a byte tag throws.
	 */
	private static boolean getOptionalBoolean(CompoundNBT data, String key, String label) {
		if (!data.func_74764_b(key)) {
			return false;
		}
		return getRequiredBoolean(data, key, label);
	}

	/**
	 * Stored booleans must be byte tags; any other type is treated as corrupt data and throws.
	 */
	private static boolean getRequiredBoolean(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_BYTE)) {
			throw new IllegalStateException(label + " must be a boolean flag.");
		}
		return data.func_74767_n(key);
	}
}
