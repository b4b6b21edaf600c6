/*
 * Routes player, NPC and story casts through eligible() into either the demon statue chains or the
 * Gedo Mazo summon. Four static UUID-keyed maps hold the shared state: Gedo sessions, chain and
 * dragon-chain entities per owner, and an index from captive to chain. Each live Gedo session is
 * advanced from the world tick, which plays the summon animation, scans for a target, turns the
 * body, picks an attack and then applies that attack's contacts through slam, sweep and area.
 * Chakra is spent before an entity is added, and a failed add refunds the measured difference.
 * end() applies the dismissal cooldown, and logout, dimension change, death, world unload and
 * server stop all lead into cleanup.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.movement.ChakraWaterWalkSystem;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/** Server-side state for Outer Path casts: Gedo Mazo sessions, demon statue chains and their cleanup. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class OuterPathJutsu {
	/**
	 * Keyed by owner UUID. gedo() refuses a new summon while the owner already has an entry, and
	 * end() removes an entry only while it still maps to the session being ended.
	 */
	private static final Map<UUID, GedoSession> GEDOS = new HashMap<>();
	/**
	 * Owner UUID to that owner's active demon statue chain. While an entry exists, castKind is
	 * told a chain is already active.
	 */
	private static final Map<UUID, DemonStatueChainsEntity> CHAINS = new HashMap<>();
	/**
	 * Owner UUID to the dragon-chain entity bound to the owner's Gedo body. dragonManaged compares
	 * by identity, so an older entity whose owner now maps to a newer one reports as unmanaged.
	 */
	private static final Map<UUID, GedoDragonChainsEntity> DRAGON_CHAINS = new HashMap<>();
	/**
	 * Keyed by the captive's UUID, not the owner's. The value is the chain currently holding that
	 * captive.
	 */
	private static final Map<UUID, DemonStatueChainsEntity> CAPTIVES = new HashMap<>();

	private OuterPathJutsu() {
	}

	/**
	 * Bosses and story actors skip the unlock path and need only the ability id, Rinnegan and the
	 * learned jutsu. All others also need a copy grant, or an active Rinnegan plus three unlocks.
	 * The third unlock is built from the id, so "rinnegan_gedo_mazo_summon" requires
	 * "iceeramen:rinnegan_gedo_mazo_summon_unlock". The session tick re-checks this every tick, so
	 * losing an unlock ends a running Gedo.
	 */
	public static boolean eligible(LivingEntity owner, String jutsuId) {
		if (RinneganCombatContext.isBoss(owner) || RinneganStoryActors.isStoryActor(owner))
			return OuterPathRules.ability(jutsuId) && RinneganCast.rinnegan(owner)
					&& RinneganCast.learned(owner, jutsuId);
		return owner != null && OuterPathRules.ability(jutsuId) && owner.func_70089_S() && !owner.field_70128_L
				&& !owner.func_175149_v()
				&& (JutsuCopyAuthority.grants(owner, jutsuId)
						|| (DojutsuStateSystem.isRinneganActive(owner) && ShinobiUnlockService
								.hasUnlock(owner, "iceeramen:rinnegan_unlock")
								&& ShinobiUnlockService.hasUnlock(owner, "iceeramen:rinnegan_outer_path")
								&& ShinobiUnlockService.hasUnlock(owner, "iceeramen:" + jutsuId + "_unlock")));
	}

	/**
	 * Player entry point. Eligibility is checked against the requirement id before the context is
	 * wrapped, so an ineligible cast returns false before any chakra is spent.
	 */
	public static boolean cast(JutsuCastContext context) {
		LivingEntity owner = context.getPlayer();
		String id = context.getRequirement().getId();
		if (!eligible(owner, id))
			return false;
		return cast(RinneganCast.player(context));
	}

	/**
	 * NPC entry point. It checks canCast, then eligibility, then movement rooting. Any one of them
	 * returning false stops the cast before any cost.
	 */
	public static boolean castNpc(PainPathEntity actor, String jutsuId) {
		if (!actor.canCast(jutsuId) || !eligible(actor, jutsuId)
				|| CombatControlStatusSystem.isMovementRooted(actor))
			return false;
		// The boss encounter may hold back the Gedo summon.
		if ("rinnegan_gedo_mazo_summon".equals(jutsuId) && !PainBossEncounter.maySummonGedo(actor))
			return false;
		return cast(RinneganCast.npc(actor, jutsuId));
	}

	/**
	 * Story actors may only cast the chains. Any other id returns false before eligibility is even
	 * evaluated.
	 */
	public static boolean castStory(LivingEntity actor, String jutsuId) {
		return "rinnegan_demon_statue_chains".equals(jutsuId) && RinneganStoryActors.active(actor)
				&& eligible(actor, jutsuId) && !CombatControlStatusSystem.isMovementRooted(actor)
				&& cast(RinneganCast.story(actor, jutsuId));
	}

	/**
	 * Dispatch is by id alone: every id other than the chains id is handled as the Gedo summon.
	 */
	private static boolean cast(RinneganCast cast) {
		return "rinnegan_demon_statue_chains".equals(cast.getRequirement().getId()) ? chains(cast) : gedo(cast);
	}

	/**
	 * castKind receives three flags: whether a chain or dragon chain is already active, whether a
	 * session exists, and whether that session is live with its body ready. BLOCKED costs nothing.
	 * GEDO redirects the cast into dragon chains on the summoned body. Any other kind falls
	 * through to ordinary captive chains.
	 */
	private static boolean chains(RinneganCast cast) {
		LivingEntity caster = cast.actor();
		GedoSession session = GEDOS.get(caster.func_110124_au());
		GedoDragonChainState.CastKind kind = GedoDragonChainState.castKind(
				CHAINS.containsKey(caster.func_110124_au()) || DRAGON_CHAINS.containsKey(caster.func_110124_au()),
				session != null, session != null && !session.ended && session.body.ready());
		if (kind == GedoDragonChainState.CastKind.BLOCKED)
			return false;
		if (kind == GedoDragonChainState.CastKind.GEDO)
			return dragonChains(cast, session.body);
		// The box is grown by 24 and then filtered by squared distance of at most 576 (24 × 24).
		// The box corners reach farther than 24 blocks, so the distance test trims them back to a
		// true radius.
		List<LivingEntity> targets = MultipartCombatTargets.livingEntities(caster.field_70170_p,
				caster.func_174813_aQ().grow(24.0),
				candidate -> enemy(caster, candidate)
						&& MultipartCombatTargets.targetDistanceSquared(candidate,
								caster.func_213303_ch()) <= 24.0 * 24.0
						&& !candidate.func_82150_aj()
						&& CombatControlStatusSystem.canApplyControlFrom(caster, candidate)
						&& !CombatControlStatusSystem.isFullyStunned(candidate));
		// Candidates are sorted nearest first, so the six captives taken below are the closest
		// ones with line of sight. They are not simply the first six returned.
		targets.sort(Comparator.comparingDouble(
				candidate -> MultipartCombatTargets.targetDistanceSquared(candidate, caster.func_213303_ch())));
		List<LivingEntity> captives = new ArrayList<>();
		for (LivingEntity target : targets) {
			if (!AimedTargetingSupport.hasLineOfSight(caster, target))
				continue;
			captives.add(target);
			// At most six captives per cast. Candidates without line of sight are skipped and do
			// not count toward the six.
			if (captives.size() == 6)
				break;
		}
		if (captives.isEmpty())
			return false;
		// Raw chakra is read before spending, so a refund returns exactly what spendChakra removed
		// rather than the nominal 300.
		double before = JutsuCombatService.getRawChakra(caster, "rinnegan_demon_statue_chains");
		if (!cast.spendChakra(300))
			return false;
		DemonStatueChainsEntity chain = new DemonStatueChainsEntity(OuterPathEntities.CHAINS, caster.field_70170_p);
		// The chain is registered under the caster's UUID before initialize and addEntity run, so
		// code reached from those calls can already find it in CHAINS.
		CHAINS.put(caster.func_110124_au(), chain);
		if (!chain.initialize(caster, captives) || !((ServerWorld) caster.field_70170_p).addEntity(chain)) {
			chain.func_70106_y();
			RinneganCast.refund(caster,
					before - JutsuCombatService.getRawChakra(caster, "rinnegan_demon_statue_chains"),
					"rinnegan_demon_statue_chains");
			return false;
		}
		// The 600-tick cooldown is set only after the chain entity has been added successfully.
		// The failure path above returns before reaching it.
		cast.setCooldown(600);
		// The sound is looked up in the Forge registry on each cast. A missing registration yields
		// null and the cast still succeeds silently.
		net.minecraft.util.SoundEvent sound = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
				.getValue(new net.minecraft.util.ResourceLocation("iceeramen", "uzumaki_chains"));
		if (sound != null)
			caster.field_70170_p.playSound(null, caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_(), sound,
					net.minecraft.util.SoundCategory.PLAYERS, 1.0F, 0.75F);
		return true;
	}

	/**
	 * Binds chains to the owner's live Gedo body. The entity is initialized before chakra is
	 * spent, but only registered after spending succeeds. The cooldown is 1800 ticks, three times
	 * the ordinary chains' 600.
	 */
	private static boolean dragonChains(RinneganCast cast, GedoMazoEntity gedo) {
		LivingEntity caster = cast.actor();
		GedoDragonChainsEntity entity = new GedoDragonChainsEntity(
				OuterPathEntities.DRAGON_CHAINS, caster.field_70170_p);
		entity.initialize(caster, gedo);
		double before = JutsuCombatService.getRawChakra(caster, "rinnegan_demon_statue_chains");
		if (!cast.spendChakra(300))
			return false;
		DRAGON_CHAINS.put(caster.func_110124_au(), entity);
		if (!((ServerWorld) caster.field_70170_p).addEntity(entity)) {
			entity.func_70106_y();
			RinneganCast.refund(caster,
					before - JutsuCombatService.getRawChakra(caster, "rinnegan_demon_statue_chains"),
					"rinnegan_demon_statue_chains");
			return false;
		}
		// The body is flagged for dragon chains only once the entity is in the world. A failed add
		// therefore leaves the body unflagged.
		gedo.dragonChains(true);
		cast.setCooldown(1800);
		net.minecraft.util.SoundEvent sound = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
				.getValue(new net.minecraft.util.ResourceLocation("iceeramen", "uzumaki_chains"));
		if (sound != null)
			caster.field_70170_p.playSound(null, gedo.func_226277_ct_(), gedo.func_226278_cu_(), gedo.func_226281_cx_(), sound,
					net.minecraft.util.SoundCategory.PLAYERS, 2.0F, 0.65F);
		return true;
	}

	/**
	 * Returns null when there is no live session. nextAttack is stored as remaining ticks rather
	 * than absolute game time. For example, nextAttack 1050 at time 1000 saves 50, and an overdue
	 * value saves 0.
	 */
	static CompoundNBT saveBossGedo(LivingEntity owner) {
		GedoSession session = owner == null ? null : GEDOS.get(owner.func_110124_au());
		if (session == null || session.ended || !session.body.func_70089_S())
			return null;
		CompoundNBT saved = new CompoundNBT();
		saved.putDouble("x", session.body.func_226277_ct_());
		saved.putDouble("y", session.body.func_226278_cu_());
		saved.putDouble("z", session.body.func_226281_cx_());
		saved.func_74776_a("yaw", session.body.field_70177_z);
		saved.func_74776_a("health", session.body.func_110143_aJ());
		saved.putString("action", session.body.action());
		saved.putInt("age", session.body.actionAge());
		saved.putLong("nextAttack",
				Math.max(0L, session.nextAttack - session.world.getGameTime()));
		return saved;
	}

	/**
	 * The owner's yaw is temporarily set to the saved yaw, because clearPlacement and
	 * nearbyPlacement build the footprint from the caster's yaw. The finally block puts it back
	 * even if placement throws. If the saved spot is blocked, up to eight headings 45° apart are
	 * tried, each scanning distances 10, 14 and 18.
	 */
	static boolean restoreBossGedo(PainPathEntity owner, CompoundNBT saved) {
		Vector3d position = new Vector3d(saved.getDouble("x"), saved.getDouble("y"), saved.getDouble("z"));
		float originalYaw = owner.field_70177_z;
		owner.field_70177_z = saved.getFloat("yaw");
		try {
			if (!clearPlacement(owner, position)) {
				position = null;
				for (int i = 0; i < 8 && position == null; i++)
					position = nearbyPlacement(owner, owner.field_70177_z + i * 45);
			}
		} finally {
			owner.field_70177_z = originalYaw;
		}
		if (position == null)
			return false;
		GedoMazoEntity entity = new GedoMazoEntity(OuterPathEntities.GEDO, owner.field_70170_p);
		entity.initialize(owner, position);
		entity.field_70177_z = saved.getFloat("yaw");
		// Saved health is capped at the new entity's maximum, so a lower maximum never yields
		// overfull health.
		entity.func_70606_j(Math.min(entity.func_110138_aP(), saved.getFloat("health")));
		String action = saved.getString("action");
		entity.restoreSummoning(action, saved.getInt("age"));
		// Restored sessions use slot 0, which is the slot that receives the dismissal cooldown in
		// end().
		GedoSession session = new GedoSession(owner, entity, 0);
		// At least 20 ticks must pass before the first attack. A saved 0 gives time + 20, and a
		// saved 50 gives time + 50.
		session.nextAttack = owner.field_70170_p.getGameTime() + Math.max(20L, saved.getLong("nextAttack"));
		GEDOS.put(owner.func_110124_au(), session);
		// On a failed add, the entry is removed and the session marked ended directly, without
		// going through end(), so no cooldown or dismissal effect is applied.
		if (!session.world.addEntity(entity)) {
			GEDOS.remove(owner.func_110124_au());
			session.ended = true;
			entity.func_70106_y();
			return false;
		}
		return true;
	}

	/**
	 * True only while this exact entity is the one mapped for its owner.
	 */
	static boolean dragonManaged(GedoDragonChainsEntity entity) {
		return DRAGON_CHAINS.get(entity.ownerId()) == entity;
	}

	/**
	 * Two-argument remove: it does nothing if the owner already maps to a different dragon-chain
	 * entity.
	 */
	static void forgetDragon(GedoDragonChainsEntity entity) {
		DRAGON_CHAINS.remove(entity.ownerId(), entity);
	}

	/**
	 * One session per owner. Placement is resolved before chakra is spent, so a failed placement
	 * costs nothing. The summon costs 1000 chakra and is refunded by the measured difference if
	 * the entity cannot be added.
	 */
	private static boolean gedo(RinneganCast cast) {
		LivingEntity caster = cast.actor();
		if (GEDOS.containsKey(caster.func_110124_au()))
			return false;
		Vector3d position = placement(caster);
		if (position == null)
			return false;
		GedoPose.MODEL.sample("emerge", 0);
		double before = JutsuCombatService.getRawChakra(caster, "rinnegan_gedo_mazo_summon");
		if (!cast.spendChakra(1000))
			return false;
		GedoMazoEntity entity = new GedoMazoEntity(OuterPathEntities.GEDO, caster.field_70170_p);
		entity.initialize(caster, position);
		GedoSession session = new GedoSession(caster, entity, cast.getSlot());
		GEDOS.put(caster.func_110124_au(), session);
		if (!session.world.addEntity(entity)) {
			GEDOS.remove(caster.func_110124_au());
			session.ended = true;
			RinneganCast.refund(caster,
					before - JutsuCombatService.getRawChakra(caster, "rinnegan_gedo_mazo_summon"),
					"rinnegan_gedo_mazo_summon");
			return false;
		}
		// Only boss casters notify the encounter, and the cast to PainPathEntity relies on isBoss
		// holding for them.
		if (RinneganCombatContext.isBoss(caster))
			PainBossEncounter.gedoSpawned((PainPathEntity) caster);
		// Plays the seal-variant burst. No poof sound is played on summon.
		effect(entity, true);
		return true;
	}

	/**
	 * Bosses always take the forward scan. Everyone else goes through SummonGroundPlacement, with
	 * clearPlacement as the validator and the forward scan as the fallback.
	 */
	static Vector3d placement(LivingEntity caster) {
		if (RinneganCombatContext.isBoss(caster))
			return nearbyPlacement(caster);
		return SummonGroundPlacement.resolve(caster,
				location -> clearPlacement(caster, location), () -> nearbyPlacement(caster));
	}

	private static Vector3d nearbyPlacement(LivingEntity caster) {
		return nearbyPlacement(caster, caster.field_70177_z);
	}

	/**
	 * Steps 10, 14 and 18 blocks along the yaw. In each column it checks dy from 3 down to -5, so
	 * the highest usable support block is found first. The result is centered on the column, one
	 * block above the support, and raised 0.01 on a water surface.
	 */
	private static Vector3d nearbyPlacement(LivingEntity caster, float yaw) {
		Vector3d forward = Vector3d.fromPitchYaw(0, yaw);
		for (int distance = 10; distance <= 18; distance += 4) {
			Vector3d target = caster.func_213303_ch().add(forward.scale(distance));
			BlockPos column = new BlockPos(target);
			for (int dy = 3; dy >= -5; dy--) {
				BlockPos below = column.add(0, dy - 1, 0);
				// Supports that fail func_175667_e are skipped rather than ending the scan of the
				// column.
				if (!caster.field_70170_p.func_175667_e(below))
					continue;
				boolean liquid = ChakraWaterWalkSystem.isWaterSurface(caster.field_70170_p, below);
				// Non-water supports must pass func_224755_d for the UP face. A water surface is
				// accepted without that test.
				if (!liquid && !caster.field_70170_p.func_180495_p(below).func_224755_d(caster.field_70170_p, below, Direction.UP))
					continue;
				Vector3d position = new Vector3d(column.getX() + 0.5, below.getY() + 1 + (liquid ? 0.01 : 0),
						column.getZ() + 0.5);
				if (clearPlacement(caster, position))
					return position;
			}
		}
		return null;
	}

	/**
	 * Tests the Gedo footprint at the caster's yaw. On water, the liquid-check box has its bottom
	 * raised to the standing height, so the water underfoot is left out of the func_72953_d test.
	 */
	private static boolean clearPlacement(LivingEntity caster, Vector3d position) {
		AxisAlignedBB bounds = AnimalModelGeometry.toWorld(GedoPose.BOUNDS, position, 1, caster.field_70177_z, 0, 0);
		boolean liquid = ChakraWaterWalkSystem.isWaterSurface(caster.field_70170_p,
				new BlockPos(position.add(0, -0.02, 0)));
		AxisAlignedBB placement = liquid
				? new AxisAlignedBB(bounds.minX, Math.max(position.y, bounds.minY), bounds.minZ,
						bounds.maxX, bounds.maxY, bounds.maxZ)
				: bounds;
		// Rejects a spot if the top reaches func_217301_I, the area is not loaded, the
		// world-border test fails, or the liquid test hits.
		if (bounds.maxY >= caster.field_70170_p.func_217301_I() || !AnimalPathSummons.loaded(caster.field_70170_p, bounds)
				|| !caster.field_70170_p.func_175723_af().func_177743_a(bounds) || caster.field_70170_p.func_72953_d(placement))
			return false;
		// Each model part in its idle pose must be collision-free. Part bottoms are lifted to at
		// least y + 0.05 and tops to at least y + 0.06, so the supporting block is not counted and
		// every box keeps a nonzero height.
		for (AxisAlignedBB localPart : GedoPose.parts(GedoPose.MODEL.sample("idle", 0).cubeBounds())) {
			if (localPart == null)
				continue;
			AxisAlignedBB part = AnimalModelGeometry.toWorld(localPart, position, 1, caster.field_70177_z, 0, 0);
			part = new AxisAlignedBB(part.minX, Math.max(position.y + 0.05, part.minY), part.minZ,
					part.maxX, Math.max(position.y + 0.06, part.maxY), part.maxZ);
			if (!caster.field_70170_p.func_226666_b_(null, part).allMatch(
							shape -> shape.isEmpty()))
				return false;
		}
		return true;
	}

	/**
	 * Recasting the summon while a session exists dismisses it with manual = true and returns
	 * true, so the recast is consumed. Any other id, or no session, returns false.
	 */
	public static boolean dismissRecast(LivingEntity owner, String id) {
		GedoSession session = GEDOS.get(owner.func_110124_au());
		if (session == null || !"rinnegan_gedo_mazo_summon".equals(id))
			return false;
		end(session, true);
		return true;
	}

	/**
	 * The world and contains checks guard against a CAPTIVES entry that points at a chain no
	 * longer holding this entity.
	 */
	public static boolean isChained(Entity entity) {
		if (entity == null || entity.field_70170_p.field_72995_K)
			return false;
		DemonStatueChainsEntity chain = CAPTIVES.get(entity.func_110124_au());
		return chain != null && chain.field_70170_p == entity.field_70170_p && chain.contains(entity);
	}

	/**
	 * Same lookup as isChained, but it asks ownsCaptive and also tolerates a null world.
	 */
	static boolean isChainParticipant(Entity entity) {
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return false;
		DemonStatueChainsEntity chain = CAPTIVES.get(entity.func_110124_au());
		return chain != null && chain.field_70170_p == entity.field_70170_p && chain.ownsCaptive(entity);
	}

	/**
	 * A later chain replaces any earlier mapping for the same captive.
	 */
	static void captive(LivingEntity entity, DemonStatueChainsEntity chain) {
		CAPTIVES.put(entity.func_110124_au(), chain);
	}

	/**
	 * Removes only when the captive is still mapped to this chain, so a newer chain's claim
	 * survives.
	 */
	static void releaseCaptive(LivingEntity entity, DemonStatueChainsEntity chain) {
		CAPTIVES.remove(entity.func_110124_au(), chain);
	}

	/**
	 * Matches by identity across all values, so the chain is removed whichever owner key it sits
	 * under.
	 */
	static void forget(DemonStatueChainsEntity chain) {
		CHAINS.values().removeIf(active -> active == chain);
	}

	/**
	 * A body counts as managed only while it is the current, not-ended session body for its owner.
	 */
	static boolean managed(GedoMazoEntity entity) {
		GedoSession session = GEDOS.get(entity.getOwnerUUID());
		return session != null && session.body == entity && !session.ended;
	}

	/**
	 * The owner can never damage its own Gedo. Sources whose true source is not living (including
	 * null) are allowed. Living sources must pass isLegalHostileImpact.
	 */
	static boolean canDamage(GedoMazoEntity entity, DamageSource source) {
		GedoSession session = GEDOS.get(entity.getOwnerUUID());
		return session != null && !session.ended && source.getTrueSource() != session.owner
				&& (!(source.getTrueSource() instanceof LivingEntity
						) || YamatoWoodClonePassiveSystem.isLegalHostileImpact(source.getTrueSource(), entity));
	}

	/**
	 * A mob retaliates only against a live, revealed Gedo that it could legally damage, tested
	 * with a mob damage source.
	 */
	static boolean retaliation(MobEntity attacker, LivingEntity target) {
		return target instanceof GedoMazoEntity && target.func_70089_S()
				&& ((GedoMazoEntity) target).revealed()
				&& canDamage((GedoMazoEntity) target, DamageSource.causeMobDamage(attacker));
	}

	/**
	 * The body identity check keeps a stale body from ending a newer session for the same owner.
	 */
	static void destroy(GedoMazoEntity entity) {
		GedoSession session = GEDOS.get(entity.getOwnerUUID());
		if (session != null && session.body == entity)
			end(session, false);
	}

	static void removed(GedoMazoEntity entity) {
		destroy(entity);
	}

	/**
	 * Removes the owner's chains and dragon chains and ends any Gedo session as non-manual. It
	 * does nothing when field_72995_K is set.
	 */
	public static void ownerCleanup(Entity owner) {
		if (owner == null || owner.field_70170_p.field_72995_K)
			return;
		DemonStatueChainsEntity chain = CHAINS.get(owner.func_110124_au());
		if (chain != null)
			chain.func_70106_y();
		GedoDragonChainsEntity dragon = DRAGON_CHAINS.get(owner.func_110124_au());
		if (dragon != null)
			dragon.func_70106_y();
		GedoSession gedo = GEDOS.get(owner.func_110124_au());
		if (gedo != null)
			end(gedo, false);
	}

	/**
	 * Stops only the chains. The Gedo session keeps running.
	 */
	public static void interruptChains(Entity owner) {
		DemonStatueChainsEntity chain = CHAINS.get(owner.func_110124_au());
		if (chain != null)
			chain.func_70106_y();
		GedoDragonChainsEntity dragon = DRAGON_CHAINS.get(owner.func_110124_au());
		if (dragon != null)
			dragon.func_70106_y();
	}

	/**
	 * Guarded by the ended flag, so repeated calls do nothing. Dragon chains are removed with the
	 * session. Stuns applied under this session's control key are cleared inside a null effect
	 * scope. The cooldown starts from 3600 ticks scaled by the build, then dismissalCooldown
	 * adjusts it from the body's health and the manual flag.
	 */
	private static void end(GedoSession session, boolean manual) {
		if (session.ended)
			return;
		session.ended = true;
		GEDOS.remove(session.owner.func_110124_au(), session);
		GedoDragonChainsEntity dragon = DRAGON_CHAINS.get(session.owner.func_110124_au());
		if (dragon != null)
			dragon.func_70106_y();
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enter(null)) {
			for (LivingEntity target : session.stunned)
				CombatControlStatusSystem.clearFullStunFrom(session.owner.func_110124_au(), target,
						session.controlKey());
		}
		session.stunned.clear();
		session.target = null;
		session.swept.clear();
		JutsuCameraShake.cancel(session.world, session.body.func_145782_y());
		JutsuRequirement requirement = JutsuRequirementRegistry.get("rinnegan_gedo_mazo_summon");
		int cooldown = OuterPathRules.dismissalCooldown(
				ShinobiBuildSystem.scaleCooldownTicks(session.owner, requirement, 3600),
				session.body.func_110143_aJ(), session.body.func_110138_aP(), manual);
		RinneganCombatContext.fixedCooldown(session.owner, session.slot, requirement, cooldown);
		effect(session.body, false);
		session.body.func_70106_y();
	}

	/**
	 * Burst 42 carries 1 for a summon seal and 0 otherwise. The poof sound plays only for the 0
	 * case, which covers dismissal and the summon-stage change in tick.
	 */
	private static void effect(GedoMazoEntity entity, boolean sealNotDeath) {
		if (!(entity.field_70170_p instanceof ServerWorld))
			return;
		JutsuVisualBurstNetwork.send((ServerWorld) entity.field_70170_p, 42,
				entity.func_213303_ch(), Vector3d.fromPitchYaw(0, entity.field_70177_z), 1,
				sealNotDeath ? 1 : 0, entity.field_70170_p.rand.nextInt(), 96.0);
		if (!sealNotDeath) {
			net.minecraft.util.SoundEvent dismissal = net.minecraftforge.registries.ForgeRegistries.SOUND_EVENTS
					.getValue(new net.minecraft.util.ResourceLocation("iceeramen", "animal_summon_poof"));
			if (dismissal != null)
				entity.field_70170_p.playSound(null, entity.func_226277_ct_(), entity.func_226278_cu_(),
						entity.func_226281_cx_(), dismissal,
						net.minecraft.util.SoundCategory.PLAYERS, 2.0F, 1.0F);
		}
	}

	/**
	 * Runs at END phase on the server only. It iterates over a copy because end() removes entries
	 * from GEDOS during the loop.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K || GEDOS.isEmpty())
			return;
		for (GedoSession session : new ArrayList<>(GEDOS.values()))
			if (session.world == event.world)
				tick(session);
	}

	/**
	 * The lastTick guard makes a session advance at most once per game tick, even if tick is
	 * reached twice.
	 */
	static void tick(GedoSession session) {
		long time = session.world.getGameTime();
		if (session.ended || time <= session.lastTick)
			return;
		session.lastTick = time;
		// The session ends if the body is gone, the owner is in another world, the owner is no
		// longer eligible, the body is more than 200 blocks from the owner, or the 0.5 upkeep
		// cannot be paid.
		if (session.body.field_70128_L || session.owner.field_70170_p != session.world
				|| !eligible(session.owner, "rinnegan_gedo_mazo_summon")
				|| session.body.func_70068_e(session.owner) > 200.0 * 200.0 || !RinneganCombatContext.upkeep(session.owner,
						0.5, "rinnegan_gedo_mazo_summon")) {
			end(session, false);
			return;
		}
		GedoMazoEntity body = session.body;
		int age = body.actionAge();
		String action = body.action();
		// During seal or emerge nothing else runs. Change 1 plays the dismissal-style effect, and
		// change 2 allows an attack immediately.
		if (action.equals("seal") || action.equals("emerge")) {
			int changed = body.advanceSummoning();
			if (changed == 1)
				effect(body, false);
			if (changed == 2)
				session.nextAttack = time;
			return;
		}
		// An attack runs until its age reaches ceil(duration × 20). For example, a 2.3 s action
		// ends at age 46. The body then idles with a 40-tick pause and the sweep history cleared.
		if (!action.equals("idle")) {
			attackTick(session, age);
			if (age >= Math.ceil(
					GedoPose.MODEL.duration(action) * 20.0))
			{
				body.action("idle");
				session.nextAttack = time + 40;
				session.previousSweepBox = null;
				session.previousSweepHand = null;
			}
			return;
		}
		// The current target is dropped if it stops being an enemy, has func_82150_aj set, or is
		// more than 20 blocks away (400 squared).
		if (session.target != null && (!enemy(session.owner, session.target)
				|| session.target.func_82150_aj() || session.target.func_70068_e(body) > 400.0))
			session.target = null;
		// Rescans every 10 ticks. The same pass prunes stunned entries whose stun from this
		// control key has already lapsed.
		if (time >= session.nextScan) {
			session.nextScan = time + 10;
			session.target = AnimalPathSummons.nearestAutomaticTarget(session.world,
					body.func_174813_aQ().grow(20.0), body.func_213303_ch(),
					candidate -> enemy(session.owner, candidate) && !candidate.func_82150_aj()
							&& candidate.func_70068_e(body) <= 400.0,
					candidate -> AimedTargetingSupport.hasLineOfSight(body, candidate));
			session.stunned.removeIf(
					target -> !CombatControlStatusSystem.isFullyStunnedFrom(session.owner,
							target, session.controlKey()));
		}
		if (session.target == null)
			return;
		Vector3d direction = session.target.func_213303_ch().subtract(body.func_213303_ch());
		// Minecraft yaw from the offset: a target straight along +z gives 0°, and one along -x
		// gives 90°.
		float targetYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
		float maxTurn = 6.0F;
		// The body turns at most 6° per tick, and wrapDegrees picks the shorter direction. A 90°
		// turn therefore takes 15 ticks.
		body.field_70177_z += MathHelper.clamp(
				MathHelper.wrapDegrees(targetYaw - body.field_70177_z), -maxTurn, maxTurn);
		body.field_70761_aq = body.field_70177_z;
		body.field_70759_as = body.field_70177_z;
		// An attack starts only after nextAttack and once the body faces within 8° of the target.
		if (time < session.nextAttack
				|| Math.abs(MathHelper.wrapDegrees(targetYaw - body.field_70177_z)) > 8)
			return;
		// A roar pushes the next allowed roar 400 ticks out. swept is cleared so each new attack
		// can hit every target once.
		String next = OuterPathRules.chooseAttack(session.world.rand, session.lastAttack, time,
				session.nextRoar);
		session.lastAttack = next;
		session.swept.clear();
		body.action(next);
		if (next.equals("roar"))
			session.nextRoar = time + 400;
		// The starting hand and sweep boxes are recorded here, so the first sweep tick already has
		// a previous box to join.
		session.previousSweepHand = body.handBox("right_hand_aoe_hitbox");
		session.previousSweepBox = body.sweepBox();
	}

	/**
	 * Roar: damage pulses of 3 where roarDamagePulse allows, a 0-damage stun and drain at age 20,
	 * and camera shakes at ages 20, 40 and 60. Smash hits once at age 36. The sweep is active from
	 * age 22 to 34.
	 */
	private static void attackTick(GedoSession session, int age) {
		String action = session.body.action();
		if (action.equals("roar")) {
			if (OuterPathRules.roarDamagePulse(age))
				area(session, session.body.func_213303_ch().add(0, 2, 0), 64.0, 3.0F, 0, false);
			if (age == 20)
				area(session, session.body.func_213303_ch().add(0, 2, 0), 64.0, 0.0F, 60, true);
			if (age >= 20 && age < 80 && (age - 20) % 20 == 0)
				JutsuCameraShake.send(session.world, session.body.func_213303_ch(), 64.0, 1.0F,
						20, session.body.func_145782_y());
			return;
		}
		if (action.equals("slam_barrage") && OuterPathRules.barragePulse(age)) {
			slam(session, GedoAttackContacts.barrageHand(age), 16.0, 10.0F);
			return;
		}
		if (action.equals("smash") && age == 36) {
			slam(session, "left_hand_aoe_hitbox", 8.0, 25.0F);
			return;
		}
		if (action.equals("sweep")) {
			AxisAlignedBB hand = session.body.handBox("right_hand_aoe_hitbox");
			AxisAlignedBB live = session.body.sweepBox();
			if (age >= 22 && age <= 34)
				sweep(session, live, session.previousSweepBox,
						GedoPose.sweepDirection(hand, session.previousSweepHand));
			// The boxes are updated on every sweep tick, not only active ones, so the first active
			// tick has the pose from the tick before.
			session.previousSweepHand = hand;
			session.previousSweepBox = live;
		}
	}

	/**
	 * Casts from 4 above to 12 below the hand against block colliders, ignoring fluids. A block
	 * hit centers the impact 0.2 above it, otherwise at the hand. Shake radius is max(24, 2r):
	 * radius 8 gives 24 and radius 16 gives 32. The burst variant is 0 for the barrage and 1 for
	 * the smash.
	 */
	private static void slam(GedoSession session, String handBone, double radius, float damage) {
		Vector3d hand = session.body.hand(handBone);
		BlockRayTraceResult hit = session.world.rayTraceBlocks(new net.minecraft.util.math.RayTraceContext(
				hand.add(0, 4, 0), hand.add(0, -12, 0), net.minecraft.util.math.RayTraceContext.BlockMode.COLLIDER,
				net.minecraft.util.math.RayTraceContext.FluidMode.NONE, session.body));
		Vector3d center = hit.getType() == RayTraceResult.Type.BLOCK ? hit.getHitVec().add(0, 0.2, 0)
				: hand;
		area(session, center, radius, damage, 20, false);
		JutsuCameraShake.send(session.world, center, Math.max(24.0, radius * 2.0), 1.25F, 12,
				session.body.func_145782_y());
		JutsuVisualBurstNetwork.send(session.world, 43, center,
				new Vector3d(0, 1, 0), (float) radius, session.body.action().equals("slam_barrage") ? 0 : 1,
				session.world.rand.nextInt(), 96.0);
		session.world.playSound(null, center.x, center.y, center.z, net.minecraft.util.SoundEvents.ENTITY_GENERIC_EXPLODE,
				net.minecraft.util.SoundCategory.PLAYERS, 2.0F, 0.7F);
	}

	/**
	 * The live box is joined with the previous tick's box, so a fast swing cannot pass over a
	 * target between ticks. swept limits each target to one hit per attack.
	 */
	private static void sweep(GedoSession session, AxisAlignedBB live, AxisAlignedBB previous,
			Vector3d direction) {
		AxisAlignedBB path = previous == null ? live : live.union(previous);
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(session.world,
				"rinnegan_gedo_mazo_summon", session.body, path, path.getCenter())) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(session.world, path,
					entity -> enemy(session.owner, entity))) {
				if (session.swept.contains(target.func_110124_au())
						|| JutsuEffectContext.isCurrentAreaSuppressed(target)
						|| !RinneganJutsuEntities.hasLineOfEffect(session.world, session.body,
						live.getCenter(), MultipartCombatTargets.aimPoint(target,
								live.getCenter(), 0.5)))
					continue;
				session.swept.add(target.func_110124_au());
				// The fling applies only when the hit lands and control may be applied to the
				// target.
				if (hit(session.owner, session.body, target, "rinnegan_gedo_mazo_summon", 20.0F)
						&& CombatControlStatusSystem.canApplyControlFrom(session.owner, target))
					fling(target, direction);
			}
		}
	}

	/**
	 * Susceptibility is 1 minus the clamped func_233637_b_ attribute value. At 0.4 it is 0.6,
	 * giving horizontal speed 1.2 and an upward speed of at least 0.33. A near-zero horizontal
	 * direction does nothing.
	 */
	static void fling(LivingEntity target, Vector3d direction) {
		double susceptibility = 1.0 - MathHelper.clamp(
				target.func_233637_b_(Attributes.field_233820_c_), 0.0, 1.0);
		Vector3d horizontal = direction.mul(1.0, 0.0, 1.0);
		if (susceptibility <= 0.0 || horizontal.lengthSquared() < 1.0e-8)
			return;
		Vector3d launch = horizontal.normalize().scale(2.0 * susceptibility);
		target.func_213293_j(launch.x, Math.max(target.func_213322_ci().y, 0.55 * susceptibility),
				launch.z);
		target.field_70133_I = true;
	}

	/**
	 * Candidates come from a cube around the center, then any part bounds must intersect the
	 * sphere. Damage ≤ 0 skips the hit, so the roar's stun pulse applies without damage. An
	 * existing stun from this key is extended as a hold, otherwise a new stun is tried, and only
	 * acquired stuns are recorded for cleanup.
	 */
	private static void area(GedoSession session, Vector3d center, double radius, float damage,
			int stunTicks, boolean roar) {
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(session.world,
				"rinnegan_gedo_mazo_summon", session.body, center, radius)) {
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(session.world,
					new AxisAlignedBB(center, center).grow(radius), candidate -> enemy(session.owner, candidate));
			for (LivingEntity target : targets)
				if (MultipartCombatTargets.anyBounds(target,
						box -> JutsuEffectContext.sphereIntersects(center, radius, box))
						&& !JutsuEffectContext.isCurrentAreaSuppressed(target)
						&& RinneganJutsuEntities.hasLineOfEffect(session.world, session.body,
						center, MultipartCombatTargets.aimPoint(target, center, .5))
						&& (damage <= 0 || hit(session.owner, session.body, target,
								"rinnegan_gedo_mazo_summon", damage))) {
					if (stunTicks > 0) {
						boolean acquired =
								CombatControlStatusSystem.isFullyStunnedFrom(session.owner,
								target, session.controlKey())
										? CombatControlStatusSystem.beginFullStunHoldFrom(
												session.owner, target, stunTicks,
												target.func_213303_ch(), session.controlKey())
										: CombatControlStatusSystem.tryFullStunFrom(session.owner,
										target, stunTicks, target.func_213303_ch(),
										session.controlKey());
						if (acquired)
							session.stunned.add(target);
					}
					// Roar pulses drain a quarter of the target's chakra without healing the
					// owner.
					if (roar)
						drain(session.owner, target, "rinnegan_gedo_mazo_summon", .25, false);
				}
		}
	}

	/**
	 * A Gedo is a valid target only when revealed, not owned by this owner, and its owner, if
	 * present, may legally be hit. Everything else defers to AnimalPathSummons.enemy.
	 */
	static boolean enemy(LivingEntity owner, LivingEntity target) {
		if (target == null || target.field_70170_p != owner.field_70170_p || !target.func_70089_S() || target.field_70128_L)
			return false;
		if (target instanceof GedoMazoEntity) {
			GedoMazoEntity gedo = (GedoMazoEntity) target;
			if (!gedo.revealed() || owner.func_110124_au().equals(gedo.getOwnerUUID()))
				return false;
			if (gedo.getOwner() != null && !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner,
					gedo.getOwner()))
				return false;
		}
		return AnimalPathSummons.enemy(owner, target);
	}

	/**
	 * field_70172_ad is zeroed for the attack so rapid pulses are not absorbed, and restored only
	 * when the attack fails. A mob that was hit and may retaliate is pointed at the Gedo via
	 * func_70604_c and func_70624_b.
	 */
	static boolean hit(LivingEntity owner, GedoMazoEntity gedo, LivingEntity target, String id, float power) {
		if (!enemy(owner, target))
			return false;
		int saved = target.field_70172_ad;
		target.field_70172_ad = 0;
		boolean hit = ShinobiDamageFeedbackAttribution.attack(owner, target,
				ElementalJutsuDamage.forRequirement(id, owner), power);
		if (!hit) {
			target.field_70172_ad = saved;
			return false;
		}
		if (gedo != null && target instanceof MobEntity
				&& retaliation((MobEntity) target, gedo)) {
			((MobEntity) target).func_70604_c(gedo);
			((MobEntity) target).func_70624_b(gedo);
		}
		return true;
	}

	/**
	 * Trapped targets are skipped. Players are drained by the service, which reports the amount
	 * taken. Custom shinobi NPCs have their value set directly, floored at 0. Other entities lose
	 * nothing. With heal, the owner regains the taken amount, capped at its maximum chakra.
	 */
	static void drain(LivingEntity owner, LivingEntity target, String id, double fraction, boolean heal) {
		if (TsukuyomiFieldSystem.isTrapped(target))
			return;
		double taken = 0;
		if (target instanceof PlayerEntity)
			taken = JutsuCombatService.drainPlayerRawChakraAmount(target,
					OuterPathRules.drain(JutsuCombatService
							.getRawChakra(target, id), fraction), id, true);
		else if (target instanceof ShinobiNpcEntity.CustomEntity) {
			double current = JutsuCombatService.getRawChakra(target, id);
			taken = OuterPathRules.drain(current, fraction);
			ShinobiProfile.setCurrentChakra(target, Math.max(0, current - taken), id);
		}
		if (heal && taken > 0)
			JutsuCombatService.restoreRawChakra(owner, taken,
					ShinobiBuildSystem.getMaxChakra(owner), id);
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		ownerCleanup(event.getPlayer());
	}

	@SubscribeEvent
	public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		ownerCleanup(event.getPlayer());
	}

	/**
	 * LOWEST priority lets other death handlers run before the owner's summons are torn down.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void death(LivingDeathEvent event) {
		ownerCleanup(event.getEntityLiving());
	}

	/**
	 * Only sessions and chains in the unloading world are ended. The lists are copied because
	 * ending mutates the maps.
	 */
	@SubscribeEvent
	public static void unload(net.minecraftforge.event.world.WorldEvent.Unload event) {
		for (GedoSession session : new ArrayList<>(GEDOS.values()))
			if (session.world == event.getWorld())
				end(session, false);
		for (DemonStatueChainsEntity chain : new ArrayList<>(CHAINS.values()))
			if (chain.field_70170_p == event.getWorld())
				chain.func_70106_y();
		for (GedoDragonChainsEntity chain : new ArrayList<>(DRAGON_CHAINS.values()))
			if (chain.field_70170_p == event.getWorld())
				chain.func_70106_y();
	}

	/**
	 * Ends every session and removes every chain on server stop, whatever the world.
	 */
	@SubscribeEvent
	public static void stop(FMLServerStoppingEvent event) {
		for (GedoSession session : new ArrayList<>(GEDOS.values()))
			end(session, false);
		for (DemonStatueChainsEntity chain : new ArrayList<>(CHAINS.values()))
			chain.func_70106_y();
		for (GedoDragonChainsEntity chain : new ArrayList<>(DRAGON_CHAINS.values()))
			chain.func_70106_y();
	}

	/**
	 * Mutable per-summon state. It is advanced only by tick and torn down by end.
	 */
	static final class GedoSession {
		final LivingEntity owner;
		final ServerWorld world;
		final GedoMazoEntity body;
		final int slot;
		/**
		 * Entities stunned under this session's control key. end() clears their stuns and then
		 * empties the set.
		 */
		final Set<LivingEntity> stunned = new HashSet<>();
		/**
		 * UUIDs already hit by the current sweep. The set is cleared whenever a new attack begins.
		 */
		final Set<UUID> swept = new HashSet<>();
		/**
		 * Initialized to the creation time, so the session does not advance on the tick it was
		 * created.
		 */
		long lastTick;
		long nextScan;
		long nextAttack;
		long nextRoar;
		LivingEntity target;
		String lastAttack = "";
		boolean ended;
		AxisAlignedBB previousSweepHand;
		AxisAlignedBB previousSweepBox;

		GedoSession(LivingEntity owner, GedoMazoEntity body, int slot) {
			this.owner = owner;
			this.world = (ServerWorld) owner.field_70170_p;
			this.body = body;
			this.slot = slot;
			this.lastTick = world.getGameTime();
		}

		/**
		 * Keyed by the body's UUID, so stuns from different Gedo bodies never share a control key.
		 */
		String controlKey() {
			return "gedo_mazo_" + body.func_110124_au();
		}
	}
}
