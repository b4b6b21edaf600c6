/*
 * Starts and stops the slotted Kekkei jutsu for player and NPC casters. Each cast builds a jutsu
 * entity, configures it and passes it to the caster's world through func_217376_c. Player casts
 * resolve a JutsuCastContext, refuse to start while the same kind of entity is still recorded as
 * active, spend chakra where needed, and record the new entity's id under a per-jutsu key in the
 * player's persistent data. NPC casts do none of that bookkeeping or chakra spending. A stored id
 * counts only while it is also in the static SESSION_ACTIVE_IDS set, so setActive, getActive and
 * clearActive must stay paired.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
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

/**
 * Shared cast-side glue for the slotted Kekkei jutsu. This helper centralizes
 * the entity spawning, active-entity tracking, and damage for player and NPC
 * casts.
 */
public final class KekkeiJutsuCastHelper {

	/* ---------- Requirement IDs ---------- */
	public static final String STEAM_EXPLOSION_REQUIREMENT_ID = "boil_steam_explosion";
	/**
	 * Each id is handed to JutsuCastContext.require, and the returned context supplies the chakra
	 * cost, slot and id; cylinder and drill share one beam entity and differ only by id and drill
	 * flag.
	 */
	public static final String SKILLED_MIST_REQUIREMENT_ID = "boil_skilled_mist";
	public static final String DUST_CUBE_REQUIREMENT_ID = "dust_primitive_world_cube";
	public static final String DUST_CYLINDER_REQUIREMENT_ID = "dust_primitive_world_cylinder";
	public static final String DUST_DRILL_REQUIREMENT_ID = "dust_primitive_world_drill";

	/* ---------- Persistent-data keys (active-entity bookkeeping) ---------- */
	private static final String ACTIVE_STEAM_KEY = "iceeramen_active_steam_explosion";
	/**
	 * describeActiveKey accepts exactly these keys plus ACTIVE_STEAM_KEY and throws for any other,
	 * so a new key must be added there as well.
	 */
	private static final String ACTIVE_SKILLED_MIST_KEY = "iceeramen_active_skilled_mist";
	private static final String ACTIVE_DUST_BEAM_KEY = "iceeramen_active_dust_beam";
	private static final String ACTIVE_DUST_CUBE_BARRAGE_KEY = "iceeramen_active_dust_cube_barrage";

	/* ---------- Steam Explosion tuning ---------- */
	public static final int STEAM_EXPLOSION_PLAYER_COOLDOWN_TICKS = 80;
	/**
	 * Cooldowns are in ticks; only the player steam value is applied in this class, through
	 * castContext.setCooldown.
	 */
	public static final int STEAM_EXPLOSION_NPC_COOLDOWN_TICKS = 96;
	public static final int SKILLED_MIST_NPC_COOLDOWN_TICKS = 208;
	/**
	 * Used twice: to grow the caster's bounding box for the coarse search, and as the base of the
	 * per-target distance cut in applySteamExplosionDamage.
	 */
	private static final double STEAM_EXPLOSION_RADIUS = 5.0D;
	public static final float STEAM_EXPLOSION_DAMAGE = 20.0F;
	/**
	 * Used when the crouch flag is set; that branch also skips knockback and debuff softening.
	 */
	public static final float STEAM_EXPLOSION_CROUCH_DAMAGE = 15.0F;

	/* ---------- Dust Cube tuning ---------- */
	private static final double DUST_CUBE_COST = 55.0D;
	/**
	 * Each follow-up barrage shot charges a player DUST_CUBE_COST, and DUST_CUBE_COOLDOWN goes to
	 * finishModernChannel when the barrage ends.
	 */
	private static final int DUST_CUBE_COOLDOWN = 100;
	/**
	 * Length of the NPC aim ray when no target is given; the cube aims at the first block hit or
	 * at the ray's far end.
	 */
	private static final double DUST_CUBE_NPC_AIM_RANGE = 12.0D;
	private static final int TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS = 200;
	/**
	 * Type code handed to func_150297_b when checking the stored id tag; a tag that fails that
	 * check makes the lookup throw.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	/* Entity ids recorded during this server run; ids saved by an earlier run are stale. */
	private static final Set<Integer> SESSION_ACTIVE_IDS = new HashSet<>();

	private KekkeiJutsuCastHelper() {
	}

	/* ============================================================
	 * Steam Explosion (Boil Style) — instant burst around the caster
	 * ============================================================ */

	public static boolean castSteamExplosion(JutsuCastContext context) {
		// Every later step reads player, requirement, slot and cooldown from the returned context,
		// not from the argument.
		JutsuCastContext castContext = JutsuCastContext.require(context, "Steam Explosion cast",
				STEAM_EXPLOSION_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		// One plume per player: a recorded plume that is still alive blocks the cast before any
		// chakra is spent.
		if (hasActive(player, ACTIVE_STEAM_KEY))
			return false;
		// Chakra is spent before anything spawns, so a failed spend leaves no entity, record or
		// cooldown behind.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;

		// The flag is read once and drives both the plume's configuration and which damage branch
		// runs below.
		boolean crouch = player.func_225608_bj_();
		KekkeiJutsuEntities.SteamPlumeEntity plume = new KekkeiJutsuEntities.SteamPlumeEntity(
				KekkeiJutsuEntities.STEAM_PLUME, player.field_70170_p);
		plume.configure(player, crouch);
		player.field_70170_p.func_217376_c(plume);
		// Recording the plume id is what makes the hasActive check refuse a second cast while this
		// plume lives.
		setActive(player, ACTIVE_STEAM_KEY, plume);
		castContext.setCooldown(STEAM_EXPLOSION_PLAYER_COOLDOWN_TICKS);

		// Crouching deals 15 with no knockback or softening; standing deals 20, knocks targets
		// back and calls StatusController.softenControlDebuffs on the caster.
		if (crouch) {
			applySteamExplosionDamage(player, STEAM_EXPLOSION_CROUCH_DAMAGE, false);
		} else {
			applySteamExplosionNormal(player);
		}
		return true;
	}

	/* ============================================================
	 * Skilled Mist (Boiling Water Style) — long-hold channel
	 * ============================================================ */

	public static boolean startSkilledMist(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Skilled Mist cast",
				SKILLED_MIST_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		// No chakra is spent and no cooldown set here; the channel entity receives the slot and
		// requirement id instead.
		if (hasActive(player, ACTIVE_SKILLED_MIST_KEY))
			return false;
		KekkeiJutsuEntities.MistChannelEntity channel = new KekkeiJutsuEntities.MistChannelEntity(
				KekkeiJutsuEntities.MIST_CHANNEL, player.field_70170_p);
		channel.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(channel);
		// The record stays until clearSkilledMistChannel drops it or a later lookup finds the
		// entity dead or missing.
		setActive(player, ACTIVE_SKILLED_MIST_KEY, channel);
		return true;
	}

	public static boolean stopSkilledMist(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Skilled Mist release",
				SKILLED_MIST_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		KekkeiJutsuEntities.MistChannelEntity channel = getActive(player, ACTIVE_SKILLED_MIST_KEY,
				KekkeiJutsuEntities.MistChannelEntity.class);
		if (channel == null)
			return false;
		// This only asks the channel to stop; the active record is not cleared here, so a new mist
		// can still be refused until clearSkilledMistChannel runs or the entity is gone.
		channel.requestStop();
		return true;
	}

	/* ============================================================
	 * Dust Cube (Primitive World Style) — projectile barrage
	 * ============================================================ */

	public static boolean castDustCube(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Dust Cube cast", DUST_CUBE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (hasActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY))
			return false;
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;
		// The opening cube fires with a null target point so the cube aims itself, and the barrage
		// entity is created only after that shot succeeds.
		if (!fireDustCubeProjectile(player, null, castContext.getSlot(), castContext.getRequirement().getId())) {
			return false;
		}

		KekkeiJutsuEntities.DustCubeBarrageEntity barrage = new KekkeiJutsuEntities.DustCubeBarrageEntity(
				KekkeiJutsuEntities.DUST_CUBE_BARRAGE, player.field_70170_p);
		barrage.configure(player, castContext.getSlot(), castContext.getRequirement().getId(), 1);
		player.field_70170_p.func_217376_c(barrage);
		// Recorded so a second barrage is refused until finishDustCubeBarrage clears the key.
		setActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY, barrage);
		return true;
	}

	public static boolean stopDustCubeBarrage(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Dust Cube release", DUST_CUBE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		KekkeiJutsuEntities.DustCubeBarrageEntity barrage = getActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY,
				KekkeiJutsuEntities.DustCubeBarrageEntity.class);
		if (barrage == null)
			return false;
		// As with the mist, the record is left for finishDustCubeBarrage to clear.
		barrage.requestStop();
		return true;
	}

	/* ============================================================
	 * Dust Beam (Cylinder / Drill) — long-hold beam
	 * ============================================================ */

	public static boolean startDustBeam(JutsuCastContext context, boolean drill) {
		// drill only picks which requirement the context must match; both beam kinds share
		// ACTIVE_DUST_BEAM_KEY, so a player can run one beam of either kind at a time.
		JutsuCastContext castContext = JutsuCastContext.require(context, "Dust Beam cast",
				drill ? DUST_DRILL_REQUIREMENT_ID : DUST_CYLINDER_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();

		if (hasActive(player, ACTIVE_DUST_BEAM_KEY))
			return false;
		KekkeiJutsuEntities.DustBeamEntity beam = new KekkeiJutsuEntities.DustBeamEntity(
				KekkeiJutsuEntities.DUST_BEAM, player.field_70170_p);
		beam.configure(player, castContext.getSlot(), castContext.getRequirement().getId(), drill);
		player.field_70170_p.func_217376_c(beam);
		setActive(player, ACTIVE_DUST_BEAM_KEY, beam);
		return true;
	}

	/* ============================================================
	 * Channel cleanup
	 * ============================================================ */

	public static void stopAllActiveChannels(ServerPlayerEntity player) {
		// Asks each of the three channelled entities to stop and leaves steam plumes alone; each
		// lookup also purges a dead or stale record as a side effect.
		KekkeiJutsuEntities.MistChannelEntity mist = getActive(player, ACTIVE_SKILLED_MIST_KEY,
				KekkeiJutsuEntities.MistChannelEntity.class);
		if (mist != null)
			mist.requestStop();
		KekkeiJutsuEntities.DustBeamEntity beam = getActive(player, ACTIVE_DUST_BEAM_KEY,
				KekkeiJutsuEntities.DustBeamEntity.class);
		if (beam != null)
			beam.requestStop();
		KekkeiJutsuEntities.DustCubeBarrageEntity barrage = getActive(player, ACTIVE_DUST_CUBE_BARRAGE_KEY,
				KekkeiJutsuEntities.DustCubeBarrageEntity.class);
		if (barrage != null)
			barrage.requestStop();
	}

	/* ============================================================
	 * NPC variants
	 * ============================================================ */

	public static boolean castSteamExplosionNpc(LivingEntity caster, LivingEntity target) {
		// Runs only when the world lacks the field_72995_K flag that requireServerPlayer rejects;
		// no chakra, cooldown or active record is involved, so repeated calls each spawn a plume.
		if (caster == null || caster.field_70170_p.field_72995_K)
			return false;
		KekkeiJutsuEntities.SteamPlumeEntity plume = new KekkeiJutsuEntities.SteamPlumeEntity(
				KekkeiJutsuEntities.STEAM_PLUME, caster.field_70170_p);
		// NPC plumes always take the standing configuration and the full-damage path.
		plume.configure(caster, false);
		caster.field_70170_p.func_217376_c(plume);
		applySteamExplosionNormal(caster);
		return true;
	}

	public static boolean castSkilledMistNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p.field_72995_K)
			return false;
		KekkeiJutsuEntities.MistChannelEntity channel = new KekkeiJutsuEntities.MistChannelEntity(
				KekkeiJutsuEntities.MIST_CHANNEL, caster.field_70170_p);
		// NPC channels take the target and a fixed 80 rather than a slot and requirement id.
		channel.configureNpc(caster, target, 80);
		caster.field_70170_p.func_217376_c(channel);
		return true;
	}

	public static boolean castDustCubeNpc(LivingEntity caster, LivingEntity target) {
		if (caster == null || caster.field_70170_p.field_72995_K)
			return false;
		// With a target, the aim point is its position raised by half its func_213302_cg value;
		// for a target at y 64 with that value 1.8, the aim is y 64.9. Without one, rayTraceTarget
		// supplies the point.
		Vector3d targetPoint = target == null ? rayTraceTarget(caster, DUST_CUBE_NPC_AIM_RANGE)
				: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
		// Slot 0 and DUST_CUBE_REQUIREMENT_ID are passed because an NPC has no cast context.
		return fireDustCubeProjectile(caster, targetPoint, 0, DUST_CUBE_REQUIREMENT_ID);
	}

	public static boolean castDustBeamNpc(LivingEntity caster, LivingEntity target, boolean drill) {
		if (caster == null || caster.field_70170_p.field_72995_K)
			return false;
		KekkeiJutsuEntities.DustBeamEntity beam = new KekkeiJutsuEntities.DustBeamEntity(
				KekkeiJutsuEntities.DUST_BEAM, caster.field_70170_p);
		beam.configure(caster, 0, drill ? DUST_DRILL_REQUIREMENT_ID : DUST_CYLINDER_REQUIREMENT_ID, drill);
		// Channel length comes from getDustBeamNpcChannelTicks.
		beam.setNpcChannelTicks(getDustBeamNpcChannelTicks(caster));
		beam.setNpcTarget(target);
		// Direction runs from the caster's position raised by 0.74 of its func_70047_e value to
		// the target's mid-height point, normalized with func_70040_Z as the fallback; without a
		// target, no direction is set here.
		if (target != null) {
			beam.setJutsuDirection(KekkeiJutsuEntities.safeNormalize(
					target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D)
							.func_178788_d(caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e() * 0.74D, 0.0D)),
					caster.func_70040_Z()));
		}
		caster.field_70170_p.func_217376_c(beam);
		return true;
	}

	/* ============================================================
	 * Lifecycle hooks for the jutsu entities
	 * ============================================================ */

	static void clearSkilledMistChannel(LivingEntity owner, KekkeiJutsuEntities.MistChannelEntity channel) {
		// Clears the mist key only if it still holds this channel's id; see clearActive.
		clearActive(owner, ACTIVE_SKILLED_MIST_KEY, channel);
	}

	static void clearDustBeam(LivingEntity owner, KekkeiJutsuEntities.DustBeamEntity beam) {
		clearActive(owner, ACTIVE_DUST_BEAM_KEY, beam);
	}

	/**
	 * Fires one follow-up barrage cube: a player pays DUST_CUBE_COST for each shot and a failed
	 * spend returns false with nothing fired, while non-player owners pay nothing.
	 */
	static boolean fireDustCubeBarrageShot(LivingEntity owner, int slot, String requirementId) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
			return false;
		if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakra((ServerPlayerEntity) owner,
				KekkeiJutsuCastHelper.DUST_CUBE_COST))
			return false;
		return fireDustCubeProjectile(owner, null, slot, requirementId);
	}

	static void finishDustCubeBarrage(LivingEntity owner,
			KekkeiJutsuEntities.DustCubeBarrageEntity barrage) {
		// Only players get a cooldown, set from the slot and id the barrage was configured with;
		// clearActive ignores non-players anyway.
		if (owner instanceof ServerPlayerEntity) {
			JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner,
					barrage.getRequirementId(), barrage.getSlot(), KekkeiJutsuCastHelper.DUST_CUBE_COOLDOWN);
		}
		clearActive(owner, ACTIVE_DUST_CUBE_BARRAGE_KEY, barrage);
	}

	/* ============================================================
	 * Internal helpers
	 * ============================================================ */

	private static boolean fireDustCubeProjectile(LivingEntity caster, Vector3d targetPoint, int slot, String requirementId) {
		// Checked again because the barrage hook and the NPC path reach here without the player
		// guards.
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K)
			return false;
		// Only validates; the cube is configured with the id as passed, not the resolved one
		// returned by requireRequirementId.
		requireRequirementId(requirementId, "Dust Cube projectile");
		KekkeiJutsuEntities.DustCubeEntity cube = new KekkeiJutsuEntities.DustCubeEntity(
				KekkeiJutsuEntities.DUST_CUBE, caster.field_70170_p);
		cube.configure(caster, targetPoint, slot, requirementId);
		caster.field_70170_p.func_217376_c(cube);
		playDustCubeSound(caster);
		return true;
	}

	private static void applySteamExplosionNormal(LivingEntity caster) {
		// Standing burst: full damage with knockback, then softenControlDebuffs on the caster
		// itself.
		applySteamExplosionDamage(caster, STEAM_EXPLOSION_DAMAGE, true);
		StatusController.softenControlDebuffs(caster);
	}

	private static void applySteamExplosionDamage(LivingEntity caster, float damage, boolean impulse) {
		World world = caster.field_70170_p;
		// The box is the caster's bounding box grown by 5 on every side; the loop then skips
		// targets whose func_70032_d value to the caster exceeds 5 plus their func_213311_cf
		// value, so a target with 0.6 there is hit up to 5.6 away.
		AxisAlignedBB area = caster.func_174813_aQ().func_186662_g(STEAM_EXPLOSION_RADIUS);
		List<LivingEntity> targets = world.func_175647_a(LivingEntity.class, area,
				entity -> KekkeiJutsuEntities.isValidTarget(caster, entity));
		for (LivingEntity target : targets) {
			if (target.func_70032_d(caster) > STEAM_EXPLOSION_RADIUS + target.func_213311_cf())
				continue;
			KekkeiJutsuEntities.damage(caster, target, damage, ElementalJutsuDamage.steamExplosion(caster));
			if (impulse)
				knockAway(caster, target);
		}
	}

	private static void knockAway(LivingEntity caster, LivingEntity target) {
		// The offset is flattened to x and z before normalizing, so the push is horizontal unless
		// safeNormalize falls back to the caster's func_70040_Z vector.
		Vector3d away = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
		away = KekkeiJutsuEntities.safeNormalize(new Vector3d(away.field_72450_a, 0.0D, away.field_72449_c),
				caster.func_70040_Z());
		// Adds 1.35 along that direction plus 0.24 upward to the target's func_213322_ci vector
		// and hands the sum to func_213317_d.
		target.func_213317_d(target.func_213322_ci().func_178787_e(away.func_186678_a(1.35D)).func_72441_c(0.0D, 0.24D, 0.0D));
		target.field_70133_I = true;
	}

	private static Vector3d rayTraceTarget(LivingEntity caster, double range) {
		// The ray starts at the caster's position raised by func_70047_e and runs range blocks
		// along func_70040_Z, with +z as the fallback.
		Vector3d eye = caster.func_213303_ch().func_72441_c(0.0D, caster.func_70047_e(), 0.0D);
		Vector3d direction = KekkeiJutsuEntities.safeNormalize(caster.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d end = eye.func_178787_e(direction.func_186678_a(range));
		// Blocks stop the ray by collider shape and fluids are ignored; a RayTraceContext block
		// trace does not test entities.
		BlockRayTraceResult blockHit = caster.field_70170_p.func_217299_a(new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, caster));
		// Returns the block hit point or the ray's far end, so the result is never null.
		if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS)
			return blockHit.func_216347_e();
		return end;
	}

	private static int getDustBeamNpcChannelTicks(LivingEntity caster) {
		if (caster instanceof ShinobiNpcEntity.CustomEntity
				&& ShinobiNpcCombatBrain.isDustSpecialist((ShinobiNpcEntity.CustomEntity) caster))
			return TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS;
		return TSUCHIKAGE_DUST_BEAM_NPC_CHANNEL_TICKS;
	}

	private static void playDustCubeSound(LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null)
			return;
		// Plays at the caster's coordinates with a null player argument, volume 0.55 and pitch
		// between 1.35 and 1.53.
		caster.field_70170_p.func_184148_a(null, caster.func_226277_ct_(), caster.func_226280_cw_(), caster.func_226281_cx_(),
				SoundEvents.field_187567_bP, SoundCategory.PLAYERS, 0.55F, 1.35F + caster.func_70681_au().nextFloat() * 0.18F);
	}

	private static boolean hasActive(ServerPlayerEntity player, String key) {
		// Any live entity under the key counts, since every entity is an instance of Entity.class;
		// a dead or stale record reads as not active.
		return getActive(player, key, Entity.class) != null;
	}

	static String requireRequirementId(String requirementId, String source) {
		// Callers get the resolved id or an exception, never a null or empty result.
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		String resolvedRequirementId = JutsuRequirementRegistry.resolveSavedJutsuRequirementId(requirementId);
		if (resolvedRequirementId.isEmpty()) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
		return resolvedRequirementId;
	}

	private static void setActive(ServerPlayerEntity player, String key, Entity entity) {
		// describeActiveKey throws for an unknown key before the player or entity is checked, so
		// nothing is written on bad input.
		String source = describeActiveKey(key) + " active state";
		requireServerPlayer(player, source);
		if (entity == null) {
			throw new IllegalArgumentException(source + " requires an active entity.");
		}
		setStoredActiveEntityId(player, key, entity.func_145782_y(), source);
	}

	private static <T extends Entity> T getActive(ServerPlayerEntity player, String key, Class<T> type) {
		String source = describeActiveKey(key) + " active lookup";
		int entityId = getStoredActiveEntityId(player, key, source);
		// Zero means no usable record: the key is absent or the id came from an earlier server
		// run.
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		// A dead or missing entity clears both the key and the session entry, so the next cast can
		// start.
		if (entity == null || !entity.func_70089_S()) {
			player.getPersistentData().func_82580_o(key);
			SESSION_ACTIVE_IDS.remove(entityId);
			return null;
		}
		// A wrong class throws instead of returning null, so a mix-up between keys is reported
		// rather than silently ignored.
		if (!type.isInstance(entity)) {
			throw new IllegalStateException(source + " points to " + entity.func_200600_R().getRegistryName()
					+ " instead of " + type.getSimpleName() + ".");
		}
		return type.cast(entity);
	}

	private static void clearActive(LivingEntity owner, String key, Entity entity) {
		// Non-player owners never have records, so there is nothing to clear.
		if (!(owner instanceof ServerPlayerEntity) || entity == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		// Clears only while the key still holds this entity's id, so late cleanup from an old
		// entity cannot erase a newer entity's record.
		if (getStoredActiveEntityId(player, key, describeActiveKey(key) + " active state") == entity.func_145782_y()) {
			player.getPersistentData().func_82580_o(key);
			SESSION_ACTIVE_IDS.remove(entity.func_145782_y());
		}
	}

	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		// An absent key reads as 0, which callers treat as no entity; since stored ids must be
		// positive, 0 never matches a real record.
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		// A stored zero or negative id is taken as corrupt and throws.
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		// An id not recorded during this run is removed from the saved data here, so later lookups
		// read the key as absent.
		if (!SESSION_ACTIVE_IDS.contains(entityId)) {
			data.func_82580_o(key);
			return 0;
		}
		return entityId;
	}

	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		// Writes the key and the session set together; getStoredActiveEntityId accepts an id only
		// when both hold it.
		player.getPersistentData().func_74768_a(key, entityId);
		SESSION_ACTIVE_IDS.add(entityId);
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		// Throws rather than returning, so every active-state helper fails loudly for a missing
		// player, a missing world, or a world with the field_72995_K flag.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	private static String describeActiveKey(String key) {
		// The labels only appear in exception messages, but an unknown key throws here before any
		// lookup or write.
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
