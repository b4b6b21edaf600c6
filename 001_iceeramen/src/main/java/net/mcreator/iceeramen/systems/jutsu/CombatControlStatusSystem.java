/*
 * Keeps root, jutsu silence and chakra charge block as absolute expiry ticks in each entity's
 * persistent NBT, with one shared source id and a movement anchor. Full stuns are held only in
 * memory, in a map keyed by target UUID whose sessions keep live entity references. Every apply
 * method first asks canApplyControlFrom, extends expiries with max so they never shorten, enforces
 * the effect at once and pushes remaining ticks to players through CombatControlNetwork. Forge
 * handlers re-enforce roots and stuns each tick, cancel the actions of fully stunned entities, and
 * end state on death, logout, dimension change, cloning, world unload and server stop. Stored
 * values that are malformed make the readers throw IllegalStateException rather than being treated
 * as absent.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

/*
 * Root, jutsu silence and chakra charge block status kept in entity persistent
 * data, plus in-memory full stun sessions, so targeting, jutsu casting and
 * movement obey one source of truth.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class CombatControlStatusSystem {
	/**
	 * Each *_UNTIL key holds the game tick at which the effect ends, not a duration; a missing key
	 * reads as tick 0, so it counts as expired. Root and silence share SOURCE_KEY, so the last
	 * applier owns both.
	 */
	private static final String ROOT_UNTIL_KEY = "iceeramen_control_root_until";
	private static final String SILENCE_UNTIL_KEY = "iceeramen_control_silence_until";
	private static final String ANCHOR_X_KEY = "iceeramen_control_anchor_x";
	private static final String ANCHOR_Y_KEY = "iceeramen_control_anchor_y";
	private static final String ANCHOR_Z_KEY = "iceeramen_control_anchor_z";
	private static final String HAS_ANCHOR_KEY = "iceeramen_control_has_anchor";
	private static final String SOURCE_KEY = "iceeramen_control_source";
	private static final String CHAKRA_CHARGE_BLOCK_UNTIL_KEY = "iceeramen_chakra_charge_block_until";
	private static final String CHAKRA_CHARGE_BLOCK_SOURCE_KEY = "iceeramen_chakra_charge_block_source";
	/**
	 * Source ids passed in by callers; getSilenceMessage maps them to text, and any id starting
	 * with "magnet_" shares one message.
	 */
	public static final String SOURCE_SHADOW = "nara_shadow";
	public static final String SOURCE_UZUMAKI_CHAINS = "uzumaki_chains";
	public static final String SOURCE_UZUMAKI_CHAINS_RECOIL = "uzumaki_chains_recoil";
	public static final String SOURCE_SHACKLING_STAKES = "shackling_stakes";
	public static final String SOURCE_MAGNET_BLACK_IRON = "magnet_black_iron";
	public static final String SOURCE_MAGNET_ASSAULT = "magnet_iron_sand_assault";
	public static final String SOURCE_MAGNET_ASSAULT_SEAL = "magnet_iron_sand_assault_seal";
	/**
	 * At most one session per target UUID. Entries leave only through finishFullStun, and only
	 * when the stored entry is that same session, or through the clear in onServerStopped.
	 */
	private static final Map<UUID, FullStunSession> FULL_STUNS_BY_TARGET = new HashMap<>();
	/**
	 * Squared drift allowed before snapping back: 0.06 blocks squared is 0.0036.
	 */
	private static final double SNAP_DISTANCE_SQ = 0.0036D;
	/**
	 * NBT type ids for typed presence checks; 99 accepts any numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	private CombatControlStatusSystem() {
	}

	/**
	 * Overloads without a source entity pass null, which canApplyControlFrom hands on to the clan
	 * mission and Chunin exam checks.
	 */
	public static void rootAndSilence(Entity entity, int ticks, Vector3d movementAnchor) {
		rootAndSilenceFrom(null, entity, ticks, movementAnchor, SOURCE_SHADOW);
	}

	public static void rootAndSilence(Entity entity, int ticks, Vector3d movementAnchor, String sourceKey) {
		rootAndSilenceFrom(null, entity, ticks, movementAnchor, sourceKey);
	}

	/**
	 * These void wrappers drop the boolean, so their callers cannot tell whether control was
	 * refused.
	 */
	public static void rootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d movementAnchor) {
		tryRootAndSilenceFrom(source, entity, ticks, movementAnchor, SOURCE_SHADOW);
	}

	public static void rootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d movementAnchor,
			String sourceKey) {
		tryRootAndSilenceFrom(source, entity, ticks, movementAnchor, sourceKey);
	}

	public static boolean tryRootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d movementAnchor) {
		return tryRootAndSilenceFrom(source, entity, ticks, movementAnchor, SOURCE_SHADOW);
	}

	public static boolean tryRootAndSilenceFrom(Entity source, Entity entity, int ticks, Vector3d movementAnchor,
			String sourceKey) {
		// A non-positive duration is refused before any state is touched.
		if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| ticks <= 0)
			return false;
		// The boss never keeps control state; any stored root, silence or charge block is wiped
		// and the call fails.
		if (entity instanceof KuramaBossEntity) {
			clear(entity.getPersistentData());
			return false;
		}
		if (!canApplyControlFrom(source, entity))
			return false;

		LivingEntity living = (LivingEntity) entity;
		// Bad arguments throw IllegalArgumentException instead of returning false; the source is
		// stored trimmed.
		String requiredSource = requireSource(sourceKey, "Combat control status source");
		Vector3d requiredAnchor = requireFiniteAnchor(movementAnchor, "Combat control status anchor");
		CompoundNBT data = living.getPersistentData();
		// The snapshot is read before any write so that the previous expiries decide both the
		// extension and the interrupt. It throws if an active root has no anchor marker.
		ControlSnapshot previous = readControlSnapshot(living);
		long now = previous.gameTime;
		// Expiry only grows: at tick 1000 with root already until 1100 and ticks 40, until is 1040
		// and max keeps 1100.
		long until = now + ticks;
		long rootUntil = Math.max(previous.rootUntil, until);
		long silenceUntil = Math.max(previous.silenceUntil, until);

		data.func_74772_a(ROOT_UNTIL_KEY, rootUntil);
		data.func_74772_a(SILENCE_UNTIL_KEY, silenceUntil);
		// Source and anchor are overwritten even when the expiry is not extended, so the newest
		// caller is the one clearRootAndSilenceFrom and updateRootAnchor will accept.
		data.func_74778_a(SOURCE_KEY, requiredSource);
		data.func_74780_a(ANCHOR_X_KEY, requiredAnchor.field_72450_a);
		data.func_74780_a(ANCHOR_Y_KEY, requiredAnchor.field_72448_b);
		data.func_74780_a(ANCHOR_Z_KEY, requiredAnchor.field_72449_c);
		data.func_74757_a(HAS_ANCHOR_KEY, true);
		// During a full stun the session anchor holds the entity; the root anchor is only stored,
		// and onLivingUpdate enforces it once the stun ends.
		if (!isFullyStunned(living))
			enforceRoot(living, requiredAnchor);
		if (living instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) living;
			// Channels are interrupted only on a fresh hold: prior root 900, silence 0, now 1000
			// gives true; prior root 1100 gives false because the player was already held.
			if (shouldInterruptOnApply(previous.rootUntil, previous.silenceUntil, now))
				JutsuCombatService.interruptActiveModernChannels(player);
			syncPlayerControlStatus(player);
		}
		return true;
	}

	public static boolean tryFullStunFrom(LivingEntity source, LivingEntity target, int ticks, Vector3d anchor,
			String sourceKey) {
		// Both entities must be distinct, alive, in the same server world and allowed by
		// canApplyControlFrom, which also refuses a target that is already fully stunned.
		if (source == null || target == null || source == target || ticks <= 0
				|| !(source.field_70170_p instanceof ServerWorld) || source.field_70170_p != target.field_70170_p
				|| source.field_70128_L || target.field_70128_L || !source.func_70089_S()
				|| !target.func_70089_S() || source.func_175149_v() || target.func_175149_v()
				|| !canApplyControlFrom(source, target)) {
			return false;
		}
		Vector3d requiredAnchor = requireFiniteAnchor(anchor, "Full stun anchor");
		// The same position check runs every tick in onWorldTick and onLivingUpdate; failing it
		// there ends the session.
		if (!RinneganJutsuEntities.isSafePosition(target, requiredAnchor)) {
			return false;
		}
		String requiredSource = requireSource(sourceKey, "Full stun source");
		// An active stun blocks a second one from any source; an inactive leftover is finished
		// first so its map slot can be reused.
		FullStunSession existing = FULL_STUNS_BY_TARGET.get(target.func_110124_au());
		if (existing != null) {
			if (isFullStunSessionActive(existing)) {
				return false;
			}
			finishFullStun(existing);
		}

		ServerWorld world = (ServerWorld) source.field_70170_p;
		long now = world.func_82737_E();
		// Guards now + ticks against long overflow before the expiry is built.
		if (now > Long.MAX_VALUE - ticks) {
			throw new IllegalStateException("Full stun expiry exceeds the server tick range.");
		}
		FullStunSession session = new FullStunSession(source, target, world, requiredAnchor, requiredSource,
				now + ticks);
		// Registering before the player sync lets remainingFullStunTicks see the new session, so
		// the client receives the stun duration.
		FULL_STUNS_BY_TARGET.put(session.targetId, session);
		enforceFullStun(session);
		if (target instanceof ServerPlayerEntity) {
			ServerPlayerEntity player = (ServerPlayerEntity) target;
			JutsuCombatService.interruptActiveModernChannels(player);
			if (ShinobiBuildSystem.isBodyFlickerActive(player)) {
				ShinobiBuildSystem.setBodyFlickerActive(player, false);
			}
			syncPlayerControlStatus(player);
		}
		return true;
	}

	public static boolean isFullyStunned(Entity entity) {
		return getActiveFullStun(entity) != null;
	}

	/**
	 * Matches by source UUID and the trimmed key, since sessions store the key trimmed by
	 * requireSource.
	 */
	public static boolean isFullyStunnedFrom(Entity source, Entity target, String sourceKey) {
		FullStunSession session = getActiveFullStun(target);
		return session != null && source != null && sourceKey != null
				&& session.sourceId.equals(source.func_110124_au()) && session.sourceKey.equals(sourceKey.trim());
	}

	/**
	 * Applying also needs no active stun. Sessions themselves are checked with
	 * canMaintainControlFrom; calling this method there would loop through getActiveFullStun and
	 * isFullStunSessionActive without end.
	 */
	public static boolean canApplyControlFrom(Entity source, Entity entity) {
		return canMaintainControlFrom(source, entity) && getActiveFullStun(entity) == null;
	}

	/**
	 * Refuses dead, non-living and boss entities, NPCs under external control, clan mission actors
	 * the source may not affect, Chunin finals targets, dust beam clash participants and entities
	 * already held by Shackling Stakes.
	 */
	private static boolean canMaintainControlFrom(Entity source, Entity entity) {
		if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K
				|| !((LivingEntity) entity).func_70089_S() || entity instanceof KuramaBossEntity) {
			return false;
		}
		if (entity instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
			if (ClanMissionSystem.isExternallyControlled(npc))
				return false;
			if (ClanMissionSystem.isClanMissionActor(npc)
					&& !ClanMissionSystem.canAffect(source, (LivingEntity) entity)) {
				return false;
			}
		}
		return !ChuninExamStorySystem.shouldBlockFinalsControl(source, entity)
				&& !DustBeamClashService.isParticipant(entity)
				&& !ShacklingStakesStatusSystem.isActive(entity);
	}

	/**
	 * The charge block has its own expiry and source, independent of root and silence, and is
	 * extended with max; no packet is sent to players.
	 */
	public static boolean tryBlockChakraChargeFrom(Entity source, Entity entity, int ticks, String sourceKey) {
		if (ticks <= 0 || !canApplyControlFrom(source, entity))
			return false;
		String requiredSource = requireSource(sourceKey, "Chakra charge block source");
		CompoundNBT data = entity.getPersistentData();
		long now = gameTime(entity);
		long currentUntil = readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY, "chakra charge block expiry");
		data.func_74772_a(CHAKRA_CHARGE_BLOCK_UNTIL_KEY, Math.max(currentUntil, now + ticks));
		data.func_74778_a(CHAKRA_CHARGE_BLOCK_SOURCE_KEY, requiredSource);
		return true;
	}

	/**
	 * Expired state is removed as a side effect of this query.
	 */
	public static boolean isChakraChargeBlocked(Entity entity) {
		if (entity == null || entity.field_70170_p == null || entity instanceof KuramaBossEntity)
			return false;
		CompoundNBT data = entity.getPersistentData();
		long until = readUntilTick(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY, "chakra charge block expiry");
		if (until <= gameTime(entity)) {
			clearChakraChargeBlock(data);
			return false;
		}
		return true;
	}

	/**
	 * Lets an effect move its anchor only while it still owns the active source and the entity is
	 * rooted; the new anchor is enforced immediately.
	 */
	public static boolean updateRootAnchor(Entity entity, Vector3d movementAnchor, String sourceKey) {
		if (!(entity instanceof LivingEntity) || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return false;
		CompoundNBT data = entity.getPersistentData();
		String requiredSource = requireSource(sourceKey, "Combat control anchor source");
		if (!requiredSource.equals(readActiveSource(data, entity)) || !isMovementRooted(entity))
			return false;
		Vector3d requiredAnchor = requireFiniteAnchor(movementAnchor, "Combat control moving anchor");
		data.func_74780_a(ANCHOR_X_KEY, requiredAnchor.field_72450_a);
		data.func_74780_a(ANCHOR_Y_KEY, requiredAnchor.field_72448_b);
		data.func_74780_a(ANCHOR_Z_KEY, requiredAnchor.field_72449_c);
		data.func_74757_a(HAS_ANCHOR_KEY, true);
		enforceRoot((LivingEntity) entity, requiredAnchor);
		return true;
	}

	/**
	 * Clears only when the caller owns the active source, so an effect that was overwritten cannot
	 * lift a newer one. The charge block is left alone. A stunned player is resynced instead of
	 * cleared because the stun still holds.
	 */
	public static void clearRootAndSilenceFrom(Entity entity, String sourceKey) {
		if (entity == null)
			return;
		CompoundNBT data = entity.getPersistentData();
		String requiredSource = requireSource(sourceKey, "Combat control cleanup source");
		if (!requiredSource.equals(readActiveSource(data, entity)))
			return;
		clearRoot(data);
		clearSilence(data);
		if (entity instanceof ServerPlayerEntity) {
			if (isFullyStunned(entity))
				syncPlayerControlStatus((ServerPlayerEntity) entity);
			else
				CombatControlNetwork.sendClear((ServerPlayerEntity) entity);
		}
	}

	/**
	 * Matches the stored charge block source whether or not it has expired.
	 */
	public static void clearChakraChargeBlockFrom(Entity entity, String sourceKey) {
		if (entity == null)
			return;
		CompoundNBT data = entity.getPersistentData();
		String requiredSource = requireSource(sourceKey, "Chakra charge block cleanup source");
		if (data.func_150297_b(CHAKRA_CHARGE_BLOCK_SOURCE_KEY, TAG_STRING)
				&& requiredSource.equals(data.func_74779_i(CHAKRA_CHARGE_BLOCK_SOURCE_KEY))) {
			clearChakraChargeBlock(data);
		}
	}

	/**
	 * Removes root, silence and the charge block regardless of source; full stun sessions are not
	 * touched.
	 */
	public static void clearRootAndSilence(Entity entity) {
		if (entity == null)
			return;
		clear(entity.getPersistentData());
		if (entity instanceof ServerPlayerEntity)
			syncPlayerControlStatus((ServerPlayerEntity) entity);
	}

	/**
	 * Shackling Stakes and full stuns count as rooted. The stored expiry is compared strictly:
	 * until 1040 at tick 1040 is not rooted.
	 */
	public static boolean isMovementRooted(Entity entity) {
		if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null) {
			return false;
		}
		if (ShacklingStakesStatusSystem.isActive(entity) || isFullyStunned(entity))
			return true;
		CompoundNBT data = entity.getPersistentData();
		return data.func_74764_b(ROOT_UNTIL_KEY)
				&& readUntilTick(data, ROOT_UNTIL_KEY, "root expiry") > gameTime(entity);
	}

	public static boolean isJutsuSilenced(Entity entity) {
		if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null)
			return false;
		if (ShacklingStakesStatusSystem.isActive(entity) || isFullyStunned(entity))
			return true;
		CompoundNBT data = entity.getPersistentData();
		return data.func_74764_b(SILENCE_UNTIL_KEY)
				&& readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry") > gameTime(entity);
	}

	/**
	 * Priority is Shackling Stakes, then the full stun key, then the stored source; empty string
	 * when nothing is active.
	 */
	public static String getSilenceSource(Entity entity) {
		if (entity == null || entity instanceof KuramaBossEntity || entity.field_70170_p == null)
			return "";
		if (ShacklingStakesStatusSystem.isActive(entity)) {
			return SOURCE_SHACKLING_STAKES;
		}
		FullStunSession fullStun = getActiveFullStun(entity);
		if (fullStun != null) {
			return fullStun.sourceKey;
		}
		CompoundNBT data = entity.getPersistentData();
		long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry");
		// Throws if silence is active but no non-blank source is stored.
		return silenceUntil > gameTime(entity) ? readRequiredSource(data) : "";
	}

	/**
	 * Unknown or empty sources fall back to the generic message.
	 */
	public static String getSilenceMessage(Entity entity) {
		String source = getSilenceSource(entity);
		if (SOURCE_UZUMAKI_CHAINS.equals(source) || SOURCE_UZUMAKI_CHAINS_RECOIL.equals(source))
			return "Your chakra is sealed by Uzumaki chains.";
		if (SOURCE_SHADOW.equals(source))
			return "You are trapped by shadow.";
		if (SOURCE_SHACKLING_STAKES.equals(source))
			return "You are trapped in Shackling Stakes.";
		if (source.startsWith("magnet_"))
			return "You are encased in iron sand.";
		return "You cannot use jutsu right now.";
	}

	/**
	 * Only Uzumaki chain silences produce the burst and sound; other sources return without
	 * effect.
	 */
	public static void spawnSilenceFizzle(Entity entity) {
		if (!(entity instanceof LivingEntity) || !(entity.field_70170_p instanceof ServerWorld))
			return;
		String source = getSilenceSource(entity);
		if (!SOURCE_UZUMAKI_CHAINS.equals(source) && !SOURCE_UZUMAKI_CHAINS_RECOIL.equals(source))
			return;
		LivingEntity living = (LivingEntity) entity;
		ServerWorld world = (ServerWorld) living.field_70170_p;
		double x = living.func_226277_ct_();
		double y = living.func_226278_cu_() + living.func_213302_cg() * 0.62F;
		double z = living.func_226281_cx_();
		JutsuVisualBurstNetwork.send(world, 33, new Vector3d(x, y, z), new Vector3d(0D, 1D, 0D),
				1F, 8, living.func_145782_y() * 31 + living.field_70173_aa, 64D);
		world.func_184148_a(null, x, y, z, SoundEvents.field_232694_bB_, SoundCategory.PLAYERS, 0.45F, 1.35F);
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K)
			return;
		// Runs every tick so a boss never holds control state, whether as stun source, stun target
		// or NBT holder.
		if (living instanceof KuramaBossEntity) {
			finishFullStunsFor(living);
			clear(living.getPersistentData());
			return;
		}
		FullStunSession fullStun = getFullStunForTarget(living);
		if (fullStun != null && (!isFullStunSessionActive(fullStun)
				|| !RinneganJutsuEntities.isSafePosition(living, fullStun.anchor))) {
			finishFullStun(fullStun);
			fullStun = null;
		}
		// hasControlState also matches leftover anchor or source keys, so those are cleaned even
		// with no live expiry.
		if (hasControlState(living.getPersistentData())) {
			ControlSnapshot snapshot = readControlSnapshot(living);
			if (snapshot.rooted && fullStun == null) {
				enforceRoot(living, snapshot.anchor);
			} else if (!snapshot.rooted) {
				clearRoot(snapshot.data);
			}
			if (!snapshot.silenced)
				clearSilence(snapshot.data);
			if (readUntilTick(snapshot.data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY, "chakra charge block expiry") <= snapshot.gameTime) {
				clearChakraChargeBlock(snapshot.data);
			}
		}
		if (fullStun != null) {
			enforceFullStun(fullStun);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (event == null || event.isCanceled() || event.getSource() == null)
			return;
		Entity trueSource = event.getSource().func_76346_g();
		Entity immediateSource = event.getSource().func_76364_f();
		if (isFullyStunned(trueSource) || isFullyStunned(immediateSource)) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onAttackEntity(AttackEntityEvent event) {
		if (event != null && isFullyStunned(event.getPlayer())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerInteract(PlayerInteractEvent event) {
		if (event == null || event.getPlayer() == null || event.getPlayer().field_70170_p.field_72995_K)
			return;
		if (isFullyStunned(event.getPlayer())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		if (event != null && isFullyStunned(event.getPlayer())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onUseItem(LivingEntityUseItemEvent.Start event) {
		if (event != null && isFullyStunned(event.getEntityLiving())) {
			event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public static void onWorldTick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !(event.world instanceof ServerWorld)
				|| FULL_STUNS_BY_TARGET.isEmpty()) {
			return;
		}
		ServerWorld world = (ServerWorld) event.world;
		List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
		for (FullStunSession session : sessions) {
			if (session.world != world) {
				continue;
			}
			if (!isFullStunSessionActive(session) || !RinneganJutsuEntities.isSafePosition(session.target, session.anchor)) {
				finishFullStun(session);
			} else {
				enforceFullStun(session);
			}
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() != null) {
			finishFullStunsFor(event.getEntityLiving());
			clearRootAndSilence(event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		finishFullStunsFor(event.getPlayer());
		clearRootAndSilence(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		finishFullStunsFor(event.getPlayer());
		clearRootAndSilence(event.getPlayer());
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		finishFullStunsFor(event.getOriginal());
		finishFullStunsFor(event.getPlayer());
		clearRootAndSilence(event.getOriginal());
		clearRootAndSilence(event.getPlayer());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event != null) {
			finishFullStunsFor(event.getEntity());
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (!(event.getWorld() instanceof ServerWorld) || FULL_STUNS_BY_TARGET.isEmpty()) {
			return;
		}
		ServerWorld world = (ServerWorld) event.getWorld();
		List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
		for (FullStunSession session : sessions) {
			if (session.world == world) {
				finishFullStun(session);
			}
		}
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
		for (FullStunSession session : sessions) {
			finishFullStun(session);
		}
		FULL_STUNS_BY_TARGET.clear();
	}

	/**
	 * Requires an anchor and throws without one. Clears motion every call and resets NPC
	 * navigation; only when drift exceeds SNAP_DISTANCE_SQ does it teleport back and clear motion
	 * again.
	 */
	private static void enforceRoot(LivingEntity living, Vector3d anchor) {
		if (anchor == null)
			throw new IllegalStateException("Active combat control root requires an anchor snapshot.");
		if (living instanceof ShinobiNpcEntity.CustomEntity)
			((ShinobiNpcEntity.CustomEntity) living).func_70661_as().func_75499_g();
		living.func_213293_j(0D, 0D, 0D);
		living.field_70133_I = true;
		living.field_70143_R = 0F;
		// Snap back only when the entity has drifted noticeably from the anchor.
		if (living.func_213303_ch().func_72436_e(anchor) > SNAP_DISTANCE_SQ) {
			living.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
			living.func_213293_j(0D, 0D, 0D);
			living.field_70133_I = true;
		}
	}

	/**
	 * Like enforceRoot but stronger: mobs also lose navigation and target, and the target is reset
	 * further before the same snap-back check.
	 */
	private static void enforceFullStun(FullStunSession session) {
		if (session == null) {
			return;
		}
		LivingEntity target = session.target;
		if (target instanceof MobEntity) {
			MobEntity mob = (MobEntity) target;
			mob.func_70661_as().func_75499_g();
			mob.func_70624_b(null);
		}
		target.func_184597_cx();
		target.func_70031_b(false);
		target.func_213317_d(Vector3d.field_186680_a);
		target.field_70133_I = true;
		target.field_70143_R = 0F;
		if (target.func_213303_ch().func_72436_e(session.anchor) > SNAP_DISTANCE_SQ) {
			target.func_70634_a(session.anchor.field_72450_a, session.anchor.field_72448_b,
					session.anchor.field_72449_c);
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
		}
	}

	/**
	 * Returns the session only when its stored object is this exact entity in the same world, so a
	 * new entity with the same UUID does not inherit it. Activity is not checked here.
	 */
	private static FullStunSession getFullStunForTarget(Entity entity) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return null;
		}
		FullStunSession session = FULL_STUNS_BY_TARGET.get(entity.func_110124_au());
		return session != null && session.target == entity && session.world == entity.field_70170_p
				&& session.targetId.equals(entity.func_110124_au()) ? session : null;
	}

	private static FullStunSession getActiveFullStun(Entity entity) {
		FullStunSession session = getFullStunForTarget(entity);
		return isFullStunSessionActive(session) ? session : null;
	}

	/**
	 * Expiry is strict: expiresAt 1040 at tick 1040 is inactive. Source death, world change or a
	 * failed maintain check ends the stun as well.
	 */
	private static boolean isFullStunSessionActive(FullStunSession session) {
		return session != null && !session.finished && session.world != null && session.source != null
				&& session.target != null && !session.source.field_70128_L && !session.target.field_70128_L
				&& session.source.func_70089_S() && session.target.func_70089_S() && !session.source.func_175149_v()
				&& !session.target.func_175149_v() && session.source.field_70170_p == session.world
				&& session.target.field_70170_p == session.world
				&& session.sourceId.equals(session.source.func_110124_au())
				&& session.targetId.equals(session.target.func_110124_au())
				&& session.expiresAt > session.world.func_82737_E()
				&& canMaintainControlFrom(session.source, session.target);
	}

	/**
	 * Zero when no stun is active; otherwise remainingTicks, which throws above int range.
	 */
	private static int remainingFullStunTicks(Entity entity) {
		FullStunSession session = getActiveFullStun(entity);
		return session == null ? 0 : remainingTicks(session.expiresAt, session.world.func_82737_E(), "full stun expiry");
	}

	/**
	 * Ends every session where the entity is source or target, iterating a copy of the map values.
	 */
	private static void finishFullStunsFor(Entity entity) {
		if (entity == null || FULL_STUNS_BY_TARGET.isEmpty()) {
			return;
		}
		UUID entityId = entity.func_110124_au();
		List<FullStunSession> sessions = new ArrayList<>(FULL_STUNS_BY_TARGET.values());
		for (FullStunSession session : sessions) {
			if (session.sourceId.equals(entityId) || session.targetId.equals(entityId)) {
				finishFullStun(session);
			}
		}
	}

	/**
	 * Idempotent through the finished flag. The map entry is removed only if it is still this
	 * session, so finishing a leftover never removes a newer one. The player sync runs after
	 * removal, so it reports no stun.
	 */
	private static void finishFullStun(FullStunSession session) {
		if (session == null || session.finished) {
			return;
		}
		session.finished = true;
		if (FULL_STUNS_BY_TARGET.get(session.targetId) == session) {
			FULL_STUNS_BY_TARGET.remove(session.targetId);
		}
		if (session.target instanceof ServerPlayerEntity) {
			syncPlayerControlStatus((ServerPlayerEntity) session.target);
		}
	}

	/**
	 * Root and silence each send the larger of their own and the stun's remaining ticks: root 20,
	 * silence 0, stun 60 sends 60 and 60.
	 */
	private static void syncPlayerControlStatus(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K)
			return;
		ControlSnapshot legacy = readControlSnapshot(player);
		int rootedTicks = legacy.rooted ? remainingTicks(legacy.rootUntil, legacy.gameTime, ROOT_UNTIL_KEY) : 0;
		int silencedTicks = legacy.silenced ? remainingTicks(legacy.silenceUntil, legacy.gameTime, SILENCE_UNTIL_KEY) : 0;
		int fullStunTicks = remainingFullStunTicks(player);
		CombatControlNetwork.sendStatus(player, Math.max(rootedTicks, fullStunTicks), Math.max(silencedTicks, fullStunTicks));
	}

	/**
	 * Needs the marker byte set true and all three coordinates numeric and finite.
	 */
	private static Vector3d readRequiredAnchor(CompoundNBT data) {
		if (!data.func_150297_b(HAS_ANCHOR_KEY, TAG_BYTE) || !data.func_74767_n(HAS_ANCHOR_KEY))
			throw new IllegalStateException("Active combat control root requires an explicit anchor marker.");
		return new Vector3d(readRequiredDouble(data, ANCHOR_X_KEY, "combat control anchor x"),
				readRequiredDouble(data, ANCHOR_Y_KEY, "combat control anchor y"),
				readRequiredDouble(data, ANCHOR_Z_KEY, "combat control anchor z"));
	}

	/**
	 * Each clear helper reports whether any key was removed.
	 */
	private static boolean clearRoot(CompoundNBT data) {
		boolean changed = removeIfPresent(data, ROOT_UNTIL_KEY);
		changed |= removeIfPresent(data, ANCHOR_X_KEY);
		changed |= removeIfPresent(data, ANCHOR_Y_KEY);
		changed |= removeIfPresent(data, ANCHOR_Z_KEY);
		changed |= removeIfPresent(data, HAS_ANCHOR_KEY);
		return changed;
	}

	private static boolean clearSilence(CompoundNBT data) {
		boolean changed = removeIfPresent(data, SILENCE_UNTIL_KEY);
		changed |= removeIfPresent(data, SOURCE_KEY);
		return changed;
	}

	/**
	 * clearChakraChargeBlock sits on the left of || so it always runs; written as changed ||
	 * clearChakraChargeBlock it would be skipped whenever changed was true.
	 */
	private static boolean clear(CompoundNBT data) {
		boolean changed = clearRoot(data);
		changed |= clearSilence(data);
		return clearChakraChargeBlock(data) || changed;
	}

	private static boolean clearChakraChargeBlock(CompoundNBT data) {
		boolean changed = removeIfPresent(data, CHAKRA_CHARGE_BLOCK_UNTIL_KEY);
		changed |= removeIfPresent(data, CHAKRA_CHARGE_BLOCK_SOURCE_KEY);
		return changed;
	}

	/**
	 * Without a world the time is 0, so any stored expiry above 0 still reads as active.
	 */
	private static long gameTime(Entity entity) {
		return entity.field_70170_p == null ? 0L : entity.field_70170_p.func_82737_E();
	}

	/**
	 * Non-positive remaining time gives 0; more than Integer.MAX_VALUE throws because the packet
	 * carries an int.
	 */
	private static int remainingTicks(long until, long now, String key) {
		long remaining = until - now;
		if (remaining <= 0L)
			return 0;
		if (remaining > Integer.MAX_VALUE)
			throw new IllegalStateException(key + " remaining ticks exceed packet integer range: "
					+ remaining + ".");
		return (int) remaining;
	}

	/**
	 * Package-visible for direct checks; true only when both expiries are at or before the game
	 * time, and any negative input throws.
	 */
	static boolean shouldInterruptOnApply(long rootUntil, long silenceUntil, long gameTime) {
		if (rootUntil < 0L || silenceUntil < 0L || gameTime < 0L) {
			throw new IllegalArgumentException("Combat control transition ticks must be non-negative.");
		}
		return rootUntil <= gameTime && silenceUntil <= gameTime;
	}

	/**
	 * Anchor and source are read only for active effects, so leftover keys of an expired effect do
	 * not throw.
	 */
	private static ControlSnapshot readControlSnapshot(Entity entity) {
		CompoundNBT data = entity.getPersistentData();
		long now = gameTime(entity);
		long rootUntil = readUntilTick(data, ROOT_UNTIL_KEY, "root expiry");
		long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry");
		boolean rooted = rootUntil > now;
		boolean silenced = silenceUntil > now;
		Vector3d anchor = rooted ? readRequiredAnchor(data) : null;
		String source = silenced ? readRequiredSource(data) : "";
		return new ControlSnapshot(data, now, rootUntil, silenceUntil, rooted, silenced, anchor, source);
	}

	private static boolean hasControlState(CompoundNBT data) {
		return data.func_74764_b(ROOT_UNTIL_KEY) || data.func_74764_b(SILENCE_UNTIL_KEY)
				|| data.func_74764_b(ANCHOR_X_KEY) || data.func_74764_b(ANCHOR_Y_KEY)
				|| data.func_74764_b(ANCHOR_Z_KEY) || data.func_74764_b(HAS_ANCHOR_KEY)
				|| data.func_74764_b(SOURCE_KEY) || data.func_74764_b(CHAKRA_CHARGE_BLOCK_UNTIL_KEY)
				|| data.func_74764_b(CHAKRA_CHARGE_BLOCK_SOURCE_KEY);
	}

	/**
	 * Active while either expiry is in the future; unlike readRequiredSource it returns empty
	 * rather than throwing when the source is missing.
	 */
	private static String readActiveSource(CompoundNBT data, Entity entity) {
		long rootUntil = readUntilTick(data, ROOT_UNTIL_KEY, "root expiry");
		long silenceUntil = readUntilTick(data, SILENCE_UNTIL_KEY, "silence expiry");
		if (Math.max(rootUntil, silenceUntil) <= gameTime(entity)
				|| !data.func_150297_b(SOURCE_KEY, TAG_STRING)) {
			return "";
		}
		return data.func_74779_i(SOURCE_KEY);
	}

	/**
	 * Missing gives 0. Any numeric tag is accepted but must be a finite, non-negative whole number
	 * within long range: 12.5 or -1 throws.
	 */
	private static long readUntilTick(CompoundNBT data, String key, String label) {
		if (!data.func_74764_b(key)) {
			return 0L;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(label + " must be numeric.");
		}
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value) || value < 0D || Math.floor(value) != value
				|| value > Long.MAX_VALUE) {
			throw new IllegalStateException(label + " must be a non-negative whole tick in long range: "
					+ value + ".");
		}
		return data.func_74763_f(key);
	}

	/**
	 * Used only where silence is known to be active, so a missing or blank source there is a data
	 * error.
	 */
	private static String readRequiredSource(CompoundNBT data) {
		if (!data.func_150297_b(SOURCE_KEY, TAG_STRING)) {
			throw new IllegalStateException("Active combat control silence requires an explicit source id.");
		}
		String source = data.func_74779_i(SOURCE_KEY);
		if (source.trim().isEmpty()) {
			throw new IllegalStateException("Active combat control silence source id cannot be empty.");
		}
		return source;
	}

	/**
	 * Throws on null or blank and returns the trimmed id, so " nara_shadow " is stored as
	 * "nara_shadow".
	 */
	private static String requireSource(String source, String label) {
		if (source == null || source.trim().isEmpty()) {
			throw new IllegalArgumentException(label + " requires a non-empty source id.");
		}
		return source.trim();
	}

	/**
	 * NaN or infinite coordinates are rejected before they can be stored or teleported to.
	 */
	private static Vector3d requireFiniteAnchor(Vector3d anchor, String label) {
		if (anchor == null)
			throw new IllegalArgumentException(label + " cannot be null.");
		if (!Double.isFinite(anchor.field_72450_a) || !Double.isFinite(anchor.field_72448_b)
				|| !Double.isFinite(anchor.field_72449_c))
			throw new IllegalArgumentException(label + " must contain finite coordinates.");
		return anchor;
	}

	/**
	 * Any numeric tag type passes; the value must be finite.
	 */
	private static double readRequiredDouble(CompoundNBT data, String key, String label) {
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(label + " must be numeric.");
		double value = data.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(label + " must be finite.");
		return value;
	}

	private static boolean removeIfPresent(CompoundNBT data, String key) {
		if (data == null || !data.func_74764_b(key))
			return false;
		data.func_82580_o(key);
		return true;
	}

	/**
	 * A single read of an entity's control state; data is the live compound, so clears done
	 * through it change the entity.
	 */
	private static final class ControlSnapshot {
		private final CompoundNBT data;
		private final long gameTime;
		private final long rootUntil;
		private final long silenceUntil;
		private final boolean rooted;
		private final boolean silenced;
		private final Vector3d anchor;
		private final String source;

		private ControlSnapshot(CompoundNBT data, long gameTime, long rootUntil, long silenceUntil, boolean rooted,
				boolean silenced, Vector3d anchor, String source) {
			this.data = data;
			this.gameTime = gameTime;
			this.rootUntil = rootUntil;
			this.silenceUntil = silenceUntil;
			this.rooted = rooted;
			this.silenced = silenced;
			this.anchor = anchor;
			this.source = source;
		}
	}

	/**
	 * Holds live entity references plus the UUIDs taken at creation so isFullStunSessionActive can
	 * detect a swapped entity; finished is the only mutable field.
	 */
	private static final class FullStunSession {
		private final LivingEntity source;
		private final LivingEntity target;
		private final UUID sourceId;
		private final UUID targetId;
		private final ServerWorld world;
		private final Vector3d anchor;
		private final String sourceKey;
		private final long expiresAt;
		private boolean finished;

		private FullStunSession(LivingEntity source, LivingEntity target, ServerWorld world, Vector3d anchor,
				String sourceKey, long expiresAt) {
			this.source = source;
			this.target = target;
			this.sourceId = source.func_110124_au();
			this.targetId = target.func_110124_au();
			this.world = world;
			this.anchor = anchor;
			this.sourceKey = sourceKey;
			this.expiresAt = expiresAt;
		}
	}
}
