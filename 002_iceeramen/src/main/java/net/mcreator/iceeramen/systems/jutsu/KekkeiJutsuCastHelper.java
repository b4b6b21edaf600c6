/*
 * Starts player and NPC casts of steam, mist, dust cube and dust beam jutsu by building and
 * configuring the matching entities, and keeps a per-player record of each running entity in
 * persistent data under one key per jutsu. Player casts validate through JutsuCastContext, refuse
 * while a recorded entity is still alive, spend chakra, add the entity to the world and then
 * record its numeric id. Stop methods look the record up and ask the entity to stop, while the
 * package-visible clear and finish methods drop a record only when it still names the given
 * entity. Stored ids count only while they are in SESSION_ACTIVE_IDS, and NPC dust beams are
 * tracked by UUID with a short relink window next to the owner-keyed DustBeamRegistry.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.BaseKekkeiEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.DustBeamEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.DustCubeBarrageEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.DustCubeEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.MistChannelEntity;
import net.mcreator.iceeramen.systems.jutsu.KekkeiJutsuEntities.SteamPlumeEntity;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcCombatBrain;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class KekkeiJutsuCastHelper {
	public static final String STEAM_EXPLOSION_REQUIREMENT_ID = "boil_steam_explosion";
	public static final String SKILLED_MIST_REQUIREMENT_ID = "boil_skilled_mist";
	public static final String DUST_CUBE_REQUIREMENT_ID = "dust_primitive_world_cube";
	public static final String DUST_CYLINDER_REQUIREMENT_ID = "dust_primitive_world_cylinder";
	public static final String DUST_DRILL_REQUIREMENT_ID = "dust_primitive_world_drill";
	/**
	 * Player keys hold a positive int entity id that is valid only while it is also in
	 * SESSION_ACTIVE_IDS; describeActiveKey accepts exactly these four player keys.
	 */
	private static final String ACTIVE_STEAM_KEY = "iceeramen_active_steam_explosion";
	private static final String ACTIVE_SKILLED_MIST_KEY = "iceeramen_active_skilled_mist";
	private static final String ACTIVE_DUST_BEAM_KEY = "iceeramen_active_dust_beam";
	/**
	 * Unlike the player keys, this NPC key stores the beam's UUID, so it can still be matched
	 * after the entity id changes.
	 */
	private static final String ACTIVE_NPC_DUST_BEAM_KEY = "iceeramen_active_npc_dust_beam";
	/**
	 * Holds the game-time value after which a beam UUID that no longer resolves to an entity stops
	 * counting as active.
	 */
	private static final String ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY = "iceeramen_active_npc_dust_beam_relink_until";
	private static final String ACTIVE_DUST_CUBE_BARRAGE_KEY = "iceeramen_active_dust_cube_barrage";
	/**
	 * 20 * 40 = 800 ticks, applied at cast time and not when the plume ends.
	 */
	public static final int STEAM_EXPLOSION_PLAYER_COOLDOWN_TICKS = 20 * 40;
	public static final int STEAM_EXPLOSION_NPC_COOLDOWN_TICKS = 4 * 24;
	public static final int SKILLED_MIST_NPC_COOLDOWN_TICKS = 13 * 16;
	/**
	 * 20 * 10 = 200 ticks, used as a floor on the other shared beam cooldowns.
	 */
	public static final int BEAM_SIBLING_COOLDOWN_TICKS = 20 * 10;
	/**
	 * Casting any one of these puts the other two on at least BEAM_SIBLING_COOLDOWN_TICKS in
	 * applySiblingBeamCooldowns.
	 */
	private static final String[] SHARED_BEAM_REQUIREMENT_IDS = new String[] {
			DUST_CYLINDER_REQUIREMENT_ID,
			DUST_DRILL_REQUIREMENT_ID,
			"tenseigan_golden_wheel_rebirth"
	};
	/**
	 * Used both to grow the search box on each side and as the radius of the damage sphere.
	 */
	private static final double STEAM_EXPLOSION_RADIUS = 5.0D;
	public static final float STEAM_EXPLOSION_DAMAGE = 20.0F;
	public static final float STEAM_EXPLOSION_CROUCH_DAMAGE = 15.0F;
	/** Player cube barrages spend this once per shot. */
	private static final double DUST_CUBE_COST = 55.0D;
	/** Cooldown applied when a cube barrage finishes. */
	private static final int DUST_CUBE_COOLDOWN = 20 * 10;
	/**
	 * How far the NPC cube ray trace reaches when no target is given.
	 */
	private static final double DUST_CUBE_NPC_AIM_RANGE = 12.0D;
	private static final int TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS = 20 * 10;
	/** Bounded relink window while the tracked beam entity is not loaded. A missing UUID does not admit a second beam. */
	private static final long DUST_BEAM_RELINK_GRACE_TICKS = 40L;
	private static final int TAG_ANY_NUMERIC = 99;
	/** Entity ids recorded during this server run; ids saved by an earlier run are stale. */
	private static final Set<Integer> SESSION_ACTIVE_IDS = new HashSet<>();

	private KekkeiJutsuCastHelper() {
	}

	/**
	 * Guard order matters: an existing live plume, shackling stakes or a full stun rejects the
	 * cast before any chakra is taken. The full requirement cost is then paid, and only after that
	 * are the trap statuses cleared.
	 */
	public static boolean castSteamExplosion(JutsuCastContext context) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Steam Explosion cast", STEAM_EXPLOSION_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		if (hasActive(player, ACTIVE_STEAM_KEY)
				|| ShacklingStakesStatusSystem.isActive(player)
				|| CombatControlStatusSystem.isFullyStunned(player)) {
			return false;
		}
		double chakraCost = validated.getRequirement().getChakraCost();
		if (!validated.spendChakra(chakraCost)) {
			return false;
		}
		// Comes after the spend, so a cast that cannot be paid leaves the caster's debuffs in
		// place.
		clearTrapLikeStatuses(player);

		// Picks between two paths: the true branch deals 15 with no knockback and no debuff
		// softening, and the false branch deals 20 with knockback and then softens control
		// debuffs.
		boolean crouchVariant = player.func_225608_bj_();
		SteamPlumeEntity plume = new SteamPlumeEntity(KekkeiJutsuEntities.STEAM_PLUME, player.field_70170_p);
		plume.configure(player, crouchVariant);
		player.field_70170_p.func_217376_c(plume);
		setActive(player, ACTIVE_STEAM_KEY, plume);
		validated.setCooldown(STEAM_EXPLOSION_PLAYER_COOLDOWN_TICKS);
		if (crouchVariant) {
			applySteamExplosionDamage(player, STEAM_EXPLOSION_CROUCH_DAMAGE, false);
		} else {
			applySteamExplosionNormal(player);
		}
		return true;
	}

	/**
	 * Starts a channel with a zero spend; a false result from that spend still aborts the cast
	 * before any entity exists.
	 */
	public static boolean startSkilledMist(JutsuCastContext context) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Skilled Mist cast", SKILLED_MIST_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		if (hasActive(player, ACTIVE_SKILLED_MIST_KEY) || !validated.spendChakra(0.0D)) {
			return false;
		}
		MistChannelEntity channel = new MistChannelEntity(KekkeiJutsuEntities.MIST_CHANNEL, player.field_70170_p);
		channel.configure(player, validated.getSlot(), validated.getRequirement().getId());
		player.field_70170_p.func_217376_c(channel);
		setActive(player, ACTIVE_SKILLED_MIST_KEY, channel);
		return true;
	}

	/**
	 * Only requests a stop. The record stays until clearSkilledMistChannel is called with this
	 * same channel, and false means no live channel is recorded.
	 */
	public static boolean stopSkilledMist(JutsuCastContext context) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Skilled Mist release", SKILLED_MIST_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		MistChannelEntity channel = getActive(player, ACTIVE_SKILLED_MIST_KEY, MistChannelEntity.class);
		if (channel == null) {
			return false;
		}
		channel.requestStop();
		return true;
	}

	/**
	 * The first cube is paid with the requirement's chakra cost here. Later barrage shots go
	 * through fireDustCubeBarrageShot, where players pay DUST_CUBE_COST each.
	 */
	public static boolean castDustCube(JutsuCastContext context) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Dust Cube cast", DUST_CUBE_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		if (hasActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY)
				|| !validated.spendChakra(validated.getRequirement().getChakraCost())) {
			return false;
		}
		if (!fireDustCubeProjectile(player, null, validated.getSlot(), validated.getRequirement().getId())) {
			return false;
		}
		// The barrage is only created and recorded once the first cube has been fired.
		DustCubeBarrageEntity barrage = new DustCubeBarrageEntity(KekkeiJutsuEntities.DUST_CUBE_BARRAGE, player.field_70170_p);
		barrage.configure(player, validated.getSlot(), validated.getRequirement().getId(), 1);
		player.field_70170_p.func_217376_c(barrage);
		setActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY, barrage);
		return true;
	}

	public static boolean stopDustCubeBarrage(JutsuCastContext context) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Dust Cube release", DUST_CUBE_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		DustCubeBarrageEntity barrage = getActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY, DustCubeBarrageEntity.class);
		if (barrage == null) {
			return false;
		}
		barrage.requestStop();
		return true;
	}

	/**
	 * drillVariant selects which requirement the context must match. hasActiveBeam looks at both
	 * the player record and the registry, so either one blocks a second beam.
	 */
	public static boolean startDustBeam(JutsuCastContext context, boolean drillVariant) {
		JutsuCastContext validated = JutsuCastContext.require(context, "Dust Beam cast",
				drillVariant ? DUST_DRILL_REQUIREMENT_ID : DUST_CYLINDER_REQUIREMENT_ID);
		ServerPlayerEntity player = validated.getPlayer();
		if (hasActiveBeam(player) || !validated.spendChakra(0.0D)) {
			return false;
		}
		DustBeamEntity beam = new DustBeamEntity(KekkeiJutsuEntities.DUST_BEAM, player.field_70170_p);
		beam.configure(player, validated.getSlot(), validated.getRequirement().getId(), drillVariant);
		// After the add, the registry must map this owner to this exact beam instance. If the add
		// returns false or another beam holds the owner's slot, the new beam is passed to
		// func_70106_y and the cast fails without being recorded.
		if (!player.field_70170_p.func_217376_c(beam)
				|| DustBeamRegistry.find(player.field_70170_p, player.func_110124_au()) != beam) {
			beam.func_70106_y();
			return false;
		}
		trackActiveBeam(player, beam);
		return true;
	}

	/**
	 * Stops every channel owned by the player and removes the player's steam plumes and dust cubes
	 * in the player's current world.
	 */
	public static void stopAllActiveChannels(ServerPlayerEntity player) {
		// The steam record is simply removed. The plumes themselves are removed by the scan below,
		// matched by owner UUID in the player's current world.
		player.getPersistentData().func_82580_o(ACTIVE_STEAM_KEY);
		// The stream is copied to an array first, so removing entities does not change the
		// collection while it is being walked.
		for (Entity entity : player.func_71121_q().getEntities()
				.filter(candidate -> candidate instanceof SteamPlumeEntity || candidate instanceof DustCubeEntity)
				.toArray(Entity[]::new)) {
			if (player.func_110124_au().equals(((BaseKekkeiEntity) entity).getJutsuOwnerUuid())) {
				entity.func_70106_y();
			}
		}

		MistChannelEntity mist = getActive(player, ACTIVE_SKILLED_MIST_KEY, MistChannelEntity.class);
		if (mist != null) {
			mist.cancelImmediately();
		}
		// When the player record is missing, for example an id left over from an earlier run, the
		// registry lookup by owner UUID still finds the beam.
		DustBeamEntity beam = getActive(player, ACTIVE_DUST_BEAM_KEY, DustBeamEntity.class);
		if (beam == null) {
			beam = DustBeamRegistry.find(player.field_70170_p, player.func_110124_au());
		}
		if (beam != null) {
			beam.cancelImmediately();
		}
		DustCubeBarrageEntity barrage = getActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY,
				DustCubeBarrageEntity.class);
		if (barrage != null) {
			barrage.cancelImmediately();
		}
	}

	/**
	 * NPC steam casts pay no chakra, set no cooldown and keep no record. They always use the
	 * non-crouch path, with 20 damage plus knockback.
	 */
	public static boolean castSteamExplosionNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		SteamPlumeEntity plume = new SteamPlumeEntity(KekkeiJutsuEntities.STEAM_PLUME, caster.field_70170_p);
		plume.configure(caster, false);
		caster.field_70170_p.func_217376_c(plume);
		applySteamExplosionNormal(caster);
		return true;
	}

	public static boolean castSkilledMistNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		MistChannelEntity channel = new MistChannelEntity(KekkeiJutsuEntities.MIST_CHANNEL, caster.field_70170_p);
		// Passes 20 * 4 = 80 to configureNpc; the channel is not recorded anywhere here.
		channel.configureNpc(caster, target, 20 * 4);
		caster.field_70170_p.func_217376_c(channel);
		return true;
	}

	public static boolean castDustCubeNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		// With a target, the cube aims at the target's position raised by half its height; without
		// one, it aims at a block-traced point up to 12 blocks along the caster's look.
		Vector3d targetPoint = target == null ? rayTraceTarget(caster, DUST_CUBE_NPC_AIM_RANGE)
				: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
		return fireDustCubeProjectile(caster, targetPoint, 0, DUST_CUBE_REQUIREMENT_ID);
	}

	/**
	 * Refuses when the NPC's own tracking or the registry already shows a beam. Neither check uses
	 * chakra or cooldowns, and slot 0 is passed because NPCs have no jutsu slots.
	 */
	public static boolean castDustBeamNpc(LivingEntity caster, LivingEntity target, boolean drillVariant) {
		if (caster == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		if (caster instanceof ShinobiNpcEntity.CustomEntity && hasActiveDustBeam((ShinobiNpcEntity.CustomEntity) caster)) {
			return false;
		}
		if (DustBeamRegistry.find(caster.field_70170_p, caster.func_110124_au()) != null) {
			return false;
		}
		DustBeamEntity beam = new DustBeamEntity(KekkeiJutsuEntities.DUST_BEAM, caster.field_70170_p);
		beam.configure(caster, 0, drillVariant ? DUST_DRILL_REQUIREMENT_ID : DUST_CYLINDER_REQUIREMENT_ID, drillVariant);
		beam.setNpcChannelTicks(getDustBeamNpcChannelTicks(caster));
		beam.setNpcTarget(target);
		if (target != null) {
			// Aim runs from 0.74 of the caster's eye height to the target's mid-height, with the
			// caster's look vector given to safeNormalize as the second argument.
			beam.setJutsuDirection(KekkeiJutsuEntities.safeNormalize(
					target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D)
							.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.74D, 0.0D)),
					caster.func_70040_Z()));
		}
		// This is the same add-then-verify step as the player beam, so an owner never keeps two
		// beams through this path.
		if (!caster.field_70170_p.func_217376_c(beam)
				|| DustBeamRegistry.find(caster.field_70170_p, caster.func_110124_au()) != beam) {
			beam.func_70106_y();
			return false;
		}
		// Only ShinobiNpcEntity.CustomEntity casters get a saved UUID; any other caster is tracked
		// by the registry alone.
		if (caster instanceof ShinobiNpcEntity.CustomEntity) {
			rememberNpcDustBeam((ShinobiNpcEntity.CustomEntity) caster, beam);
		}
		return true;
	}

	/**
	 * Checks the beam registry and the NPC's saved beam UUID for an active Dust Beam owned by the NPC.
	 */
	public static boolean hasActiveDustBeam(ShinobiNpcEntity.CustomEntity npc) {
		// Client-side or null NPCs never count as having a beam.
		if (npc == null || !(npc.field_70170_p instanceof ServerWorld)) {
			return false;
		}
		CompoundNBT data = npc.getPersistentData();
		// A registry hit wins. It refreshes the saved UUID and drops any pending relink deadline.
		DustBeamEntity tracked = DustBeamRegistry.find(npc.field_70170_p, npc.func_110124_au());
		if (tracked != null) {
			rememberNpcDustBeam(npc, tracked);
			return true;
		}
		if (!data.func_74764_b(ACTIVE_NPC_DUST_BEAM_KEY)) {
			return false;
		}
		if (!data.func_186855_b(ACTIVE_NPC_DUST_BEAM_KEY)) {
			throw new IllegalStateException("NPC Dust Beam active state must store an entity UUID.");
		}
		Entity entity = ((ServerWorld) npc.field_70170_p).func_217461_a(
				data.func_186857_a(ACTIVE_NPC_DUST_BEAM_KEY));
		// An unloaded beam still counts for a bounded time. The first miss at tick 1000 sets the
		// deadline to 1040; checks up to and including tick 1040 return true, and at 1041 the
		// state is cleared and false is returned.
		if (entity == null) {
			long now = npc.field_70170_p.func_82737_E();
			if (!data.func_74764_b(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY)) {
				data.func_74772_a(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY, now + DUST_BEAM_RELINK_GRACE_TICKS);
				return true;
			}
			if (!data.func_150297_b(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY, TAG_ANY_NUMERIC)) {
				throw new IllegalStateException("NPC Dust Beam relink deadline must be numeric.");
			}
			if (now <= data.func_74763_f(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY)) {
				return true;
			}
			clearNpcDustBeamState(data);
			return false;
		}
		// A resolved entity counts only if it is a living DustBeamEntity in the same world and
		// owned by this NPC; anything else clears the saved state.
		if (!(entity instanceof DustBeamEntity) || !entity.func_70089_S() || entity.field_70170_p != npc.field_70170_p
				|| !npc.func_110124_au().equals(((DustBeamEntity) entity).getJutsuOwnerUuid())) {
			clearNpcDustBeamState(data);
			return false;
		}
		DustBeamEntity beam = (DustBeamEntity) entity;
		// Re-registers the found beam. If the registry refuses it, the beam already registered for
		// the owner, if any, is remembered instead.
		if (!DustBeamRegistry.register(beam)) {
			tracked = DustBeamRegistry.find(npc.field_70170_p, npc.func_110124_au());
			if (tracked == null) {
				clearNpcDustBeamState(data);
				return false;
			}
			beam = tracked;
		}
		rememberNpcDustBeam(npc, beam);
		return true;
	}

	static void clearSkilledMistChannel(LivingEntity owner, MistChannelEntity channel) {
		clearActive(owner, ACTIVE_SKILLED_MIST_KEY, channel);
	}

	/**
	 * Unregisters first. The NPC UUID is cleared only when it names this beam, and the player
	 * record only when it holds this beam's id, so a newer beam's state survives an older beam
	 * ending.
	 */
	static void clearDustBeam(LivingEntity owner, DustBeamEntity beam) {
		DustBeamRegistry.unregister(beam);
		if (owner instanceof ShinobiNpcEntity.CustomEntity && beam != null) {
			CompoundNBT data = owner.getPersistentData();
			if (data.func_186855_b(ACTIVE_NPC_DUST_BEAM_KEY)
					&& beam.func_110124_au().equals(data.func_186857_a(ACTIVE_NPC_DUST_BEAM_KEY))) {
				clearNpcDustBeamState(data);
			}
		}
		clearActive(owner, ACTIVE_DUST_BEAM_KEY, beam);
	}

	/**
	 * The id is resolved through the registry before the membership check, so a saved alias of a
	 * shared beam is accepted. For example, casting the cylinder beam raises the drill and
	 * golden-wheel cooldowns to at least 200 ticks, and any other id throws.
	 */
	static void applySiblingBeamCooldowns(ServerPlayerEntity player, String activeRequirementId) {
		requireServerPlayer(player, "Shared beam cooldown");
		String activeId = requireRequirementId(activeRequirementId, "Shared beam cooldown");
		boolean sharedBeam = false;
		for (String requirementId : SHARED_BEAM_REQUIREMENT_IDS) {
			if (requirementId.equals(activeId)) {
				sharedBeam = true;
				break;
			}
		}
		if (!sharedBeam) {
			throw new IllegalArgumentException("Shared beam cooldown received non-beam requirement "
					+ activeId + ".");
		}
		for (String requirementId : SHARED_BEAM_REQUIREMENT_IDS) {
			if (!requirementId.equals(activeId)) {
				JutsuCombatService.setModernRequirementCooldownFixedMinimum(player, requirementId,
						BEAM_SIBLING_COOLDOWN_TICKS);
			}
		}
	}

	/**
	 * Non-finite or non-positive damage is ignored. Each living beam owned by this entity inside
	 * its bounding box grown by 4 blocks on every side records the damage.
	 */
	static void recordActiveBeamDamage(LivingEntity owner, float damage) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
				|| !Float.isFinite(damage) || damage <= 0.0F) {
			return;
		}
		AxisAlignedBB search = owner.func_174813_aQ().func_186662_g(4.0D);
		for (DustBeamEntity beam : WideEntitySearch.within(owner.field_70170_p, DustBeamEntity.class, search,
				candidate -> candidate != null && candidate.func_70089_S()
						&& owner.func_110124_au().equals(candidate.getJutsuOwnerUuid()))) {
			beam.recordInterruptionDamage(damage);
		}
	}

	/**
	 * Either source counts, since a player record can be dropped as stale from an earlier run
	 * while the registry still holds a live beam.
	 */
	static boolean hasActiveBeam(ServerPlayerEntity player) {
		return hasActive(player, ACTIVE_DUST_BEAM_KEY)
				|| DustBeamRegistry.find(player.field_70170_p, player.func_110124_au()) != null;
	}

	static void trackActiveBeam(ServerPlayerEntity player, DustBeamEntity beam) {
		setActive(player, ACTIVE_DUST_BEAM_KEY, beam);
	}

	/** Drops the player's saved active-beam pointer unless it still refers to a live beam the player owns. */
	static boolean reconcileActiveBeamReference(ServerPlayerEntity player) {
		// Unlike getStoredActiveEntityId, this method removes bad data instead of throwing and
		// does not consult SESSION_ACTIVE_IDS.
		requireServerPlayer(player, "Dust Beam active-state reconciliation");
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(ACTIVE_DUST_BEAM_KEY)) {
			return false;
		}
		if (!data.func_150297_b(ACTIVE_DUST_BEAM_KEY, TAG_ANY_NUMERIC)) {
			data.func_82580_o(ACTIVE_DUST_BEAM_KEY);
			return false;
		}
		int entityId = data.func_74762_e(ACTIVE_DUST_BEAM_KEY);
		// An id of zero or less is treated as naming no entity, so the record is removed below.
		Entity entity = entityId > 0 ? player.field_70170_p.func_73045_a(entityId) : null;
		if (entity instanceof DustBeamEntity
				&& !entity.field_70128_L && entity.func_70089_S()
				&& player.func_110124_au().equals(((DustBeamEntity) entity).getJutsuOwnerUuid())) {
			return true;
		}
		data.func_82580_o(ACTIVE_DUST_BEAM_KEY);
		return false;
	}

	/**
	 * The UUID is rewritten only when it differs, but the relink deadline is always removed,
	 * because a confirmed beam ends any grace window.
	 */
	private static void rememberNpcDustBeam(ShinobiNpcEntity.CustomEntity npc, DustBeamEntity beam) {
		CompoundNBT data = npc.getPersistentData();
		if (!data.func_186855_b(ACTIVE_NPC_DUST_BEAM_KEY)
				|| !beam.func_110124_au().equals(data.func_186857_a(ACTIVE_NPC_DUST_BEAM_KEY))) {
			data.func_186854_a(ACTIVE_NPC_DUST_BEAM_KEY, beam.func_110124_au());
		}
		data.func_82580_o(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY);
	}

	private static void clearNpcDustBeamState(CompoundNBT data) {
		data.func_82580_o(ACTIVE_NPC_DUST_BEAM_KEY);
		data.func_82580_o(ACTIVE_NPC_DUST_BEAM_RELINK_UNTIL_KEY);
	}

	/**
	 * Players pay DUST_CUBE_COST (55) per shot and a failed spend fires nothing; non-player owners
	 * fire for free.
	 */
	static boolean fireDustCubeBarrageShot(LivingEntity owner, int slot, String requirementId) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
			return false;
		}
		if (owner instanceof ServerPlayerEntity
				&& !JutsuCombatService.spendModernChakra((ServerPlayerEntity) owner, DUST_CUBE_COST)) {
			return false;
		}
		return fireDustCubeProjectile(owner, null, slot, requirementId);
	}

	/**
	 * Players get the 200-tick cooldown through their channel finish, using the barrage's own
	 * requirement id and slot, before the matching record is cleared.
	 */
	static void finishDustCubeBarrage(LivingEntity owner, DustCubeBarrageEntity barrage) {
		if (owner instanceof ServerPlayerEntity) {
			JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
					barrage.getRequirementId(), barrage.getSlot(), DUST_CUBE_COOLDOWN);
		}
		clearActive(owner, ACTIVE_DUST_CUBE_BARRAGE_KEY, barrage);
	}

	private static boolean fireDustCubeProjectile(LivingEntity caster, Vector3d targetPoint, int slot,
			String requirementId) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		// Throws for a null, empty or unregistered id before any cube is built; the id given to
		// configure is the one passed in, not the resolved one.
		requireRequirementId(requirementId, "Dust Cube projectile");
		DustCubeEntity cube = new DustCubeEntity(KekkeiJutsuEntities.DUST_CUBE, caster.field_70170_p);
		cube.configure(caster, targetPoint, slot, requirementId);
		caster.field_70170_p.func_217376_c(cube);
		playDustCubeSound(caster);
		return true;
	}

	private static void applySteamExplosionNormal(LivingEntity caster) {
		applySteamExplosionDamage(caster, STEAM_EXPLOSION_DAMAGE, true);
		StatusController.softenControlDebuffs(caster);
	}

	private static void clearTrapLikeStatuses(LivingEntity entity) {
		StatusController.clearControlDebuffs(entity);
		CombatControlStatusSystem.clearRootAndSilence(entity);
	}

	/**
	 * Targets are collected before the pulse runs, and an absorb inside the sphere scope cancels
	 * all damage, including the mirror damage.
	 */
	private static void applySteamExplosionDamage(final LivingEntity caster, final float damage, final boolean knockback) {
		final World world = caster.field_70170_p;
		final Vector3d center = caster.func_213303_ch().func_72441_c(0.0D, caster.func_213302_cg() * 0.5D, 0.0D);
		final AxisAlignedBB area = caster.func_174813_aQ().func_186662_g(STEAM_EXPLOSION_RADIUS);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere((ServerWorld) world,
				STEAM_EXPLOSION_REQUIREMENT_ID, caster, caster.func_213303_ch(), STEAM_EXPLOSION_RADIUS)) {
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(world,
					area, target -> KekkeiJutsuEntities.isValidTarget(caster, target));
			DurableJutsuBarrierDamageContext.runPulse(caster, world.func_82737_E(), () -> {
				for (LivingEntity target : targets) {
					// Movement-root targets are tested by squared distance to the caster's feet
					// against 5 * 5 = 25, so 24 is inside and 26 is outside. Others are tested by
					// plain distance against 5 plus the value of func_213311_cf.
					double distance = MultipartCombatTargets.isMovementRoot(target)
							? MultipartCombatTargets.distanceSquared(target, caster.func_213303_ch())
							: target.func_70032_d(caster);
					double limit = MultipartCombatTargets.isMovementRoot(target)
							? STEAM_EXPLOSION_RADIUS * STEAM_EXPLOSION_RADIUS
							: STEAM_EXPLOSION_RADIUS + target.func_213311_cf();
					if (distance <= limit && JutsuRadialCombat.hasAreaLineOfEffect(world, center, target)) {
						boolean damaged = KekkeiJutsuEntities.damage(caster, target, damage,
								ElementalJutsuDamage.steamExplosion(caster));
						// Knockback only follows a hit that actually landed, and only on the
						// non-crouch path.
						if (knockback && damaged) {
							knockAway(caster, target);
						}
					}
				}
				// Runs once after every target has been processed, inside the same pulse, using a
				// 5-block sphere around the mid-height center.
				DemonicIceMirrorAreaDamage.damage(caster, STEAM_EXPLOSION_REQUIREMENT_ID,
						ElementalJutsuDamage.steamExplosion(caster), damage, area,
						Collections.singletonList(DemonicIceMirrorAreaGeometry.sphere(center,
								STEAM_EXPLOSION_RADIUS)));
			});
		}
	}

	/**
	 * Only the horizontal direction is used. A target 3 east and 4 north gives (0.6, 0, 0.8),
	 * scaled to (0.81, 0, 1.08) and added to its velocity along with 0.24 upward.
	 */
	private static void knockAway(LivingEntity caster, LivingEntity target) {
		Vector3d away = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
		away = KekkeiJutsuEntities.safeNormalize(new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c), caster.func_70040_Z());
		target.func_213317_d(target.func_213322_ci().func_178787_e(away.func_186678_a(1.35D)).func_72441_c(0.0D, 0.24D, 0.0D));
		target.field_70133_I = true;
	}

	/**
	 * Traces from eye height along the look vector, with +z given as the safeNormalize second
	 * argument. Fluids are ignored; a miss returns the full-range end point and a block hit
	 * returns the hit location.
	 */
	private static Vector3d rayTraceTarget(LivingEntity caster, double range) {
		Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e(), 0.0D);
		Vector3d direction = KekkeiJutsuEntities.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d end = eye.func_178787_e(direction.func_186678_a(range));
		BlockRayTraceResult blockHit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
		return blockHit == null || blockHit.func_216346_c() == RayTraceResult.Type.MISS
				? end
				: blockHit.func_216347_e();
	}

	/**
	 * Every caster gets 20 * 10 = 200 ticks, whether or not the specialist check passes.
	 */
	private static int getDustBeamNpcChannelTicks(LivingEntity caster) {
		if (caster instanceof ShinobiNpcEntity.CustomEntity && ShinobiNpcCombatBrain.isDustSpecialist((ShinobiNpcEntity.CustomEntity) caster)) {
			return TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS;
		}
		return TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS;
	}

	private static void playDustCubeSound(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null) {
			return;
		}
		// Plays at volume 0.55 with a pitch between 1.35 and 1.53.
		caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
				SoundEvents.field_187567_bP, SoundCategory.PLAYERS,
				0.55F, 1.35F + (caster.func_70681_au().nextFloat() * 0.18F));
	}

	/**
	 * Goes through getActive, so a check on a dead or stale record also deletes that record.
	 */
	private static boolean hasActive(ServerPlayerEntity player, String key) {
		return getActive(player, key, Entity.class) != null;
	}

	/**
	 * Null or empty ids throw, and so does an id that resolves to an empty string. The resolved id
	 * is returned so callers compare the registered form.
	 */
	static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		String resolvedRequirementId = JutsuRequirementRegistry.resolveSavedJutsuRequirementId(requirementId);
		if (resolvedRequirementId.isEmpty()) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id "
					+ requirementId + ".");
		}
		return resolvedRequirementId;
	}

	/**
	 * describeActiveKey throws for any other key, so the NPC beam keys can never be written
	 * through this path.
	 */
	private static void setActive(ServerPlayerEntity player, String key, Entity entity) {
		String source = describeActiveKey(key) + " active state";
		requireServerPlayer(player, source);
		if (entity == null) {
			throw new IllegalArgumentException(source + " requires an active entity.");
		}
		setStoredActiveEntityId(player, key, entity.func_145782_y(), source);
	}

	/**
	 * A stored id of 0 means no record. A missing or dead entity drops both the key and the
	 * session id, and a live entity of the wrong type throws instead of returning null.
	 */
	private static <T extends Entity> T getActive(ServerPlayerEntity player, String key, Class<T> type) {
		String source = describeActiveKey(key) + " active lookup";
		int entityId = getStoredActiveEntityId(player, key, source);
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity == null || !entity.func_70089_S()) {
			player.getPersistentData().func_82580_o(key);
			SESSION_ACTIVE_IDS.remove(entityId);
			return null;
		}
		if (!type.isInstance(entity)) {
			throw new IllegalStateException(source + " points to "
					+ entity.func_200600_R().getRegistryName() + " instead of " + type.getSimpleName() + ".");
		}
		return type.cast(entity);
	}

	/**
	 * Non-player owners are ignored. The record is cleared only when it still holds this entity's
	 * id.
	 */
	private static void clearActive(LivingEntity owner, String key, Entity entity) {
		if (!(owner instanceof ServerPlayerEntity) || entity == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, key, describeActiveKey(key) + " active state") == entity.func_145782_y()) {
			player.getPersistentData().func_82580_o(key);
			SESSION_ACTIVE_IDS.remove(entity.func_145782_y());
		}
	}

	/**
	 * A missing key gives 0, while non-numeric data or a non-positive id throws. An id absent from
	 * SESSION_ACTIVE_IDS was saved by an earlier run, so its key is removed and 0 is returned.
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		if (!SESSION_ACTIVE_IDS.contains(entityId)) {
			data.func_82580_o(key);
			return 0;
		}
		return entityId;
	}

	/**
	 * Writes the id and adds it to the session set, which is what lets later lookups trust it.
	 */
	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received "
					+ entityId + ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
		SESSION_ACTIVE_IDS.add(entityId);
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		// Throws unless the player is present, has a world and that world's field_72995_K flag is
		// false.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	private static String describeActiveKey(String key) {
		if (ACTIVE_STEAM_KEY.equals(key)) {
			return "Steam Explosion";
		}
		if (ACTIVE_SKILLED_MIST_KEY.equals(key)) {
			return "Skilled Mist";
		}
		if (ACTIVE_DUST_BEAM_KEY.equals(key)) {
			return "Dust Beam";
		}
		if (ACTIVE_DUST_CUBE_BARRAGE_KEY.equals(key)) {
			return "Dust Cube Barrage";
		}
		throw new IllegalArgumentException("Unknown Kekkei active-state key " + key + ".");
	}
}
