/*
 * Runs the Clone Technique. It checks authorization and blocking states, places up to three clones
 * on nearby ground beside the owner, and spends chakra and sets the cooldown only after every
 * clone has spawned. The clone UUIDs go into a static map keyed by owner UUID. For a short aggro
 * window, mobs that target the owner, both at cast time and on later target changes, are sent
 * round-robin to live clones. When a clone pops, its attackers move to another live clone or lose
 * their target, and the owner's record is dropped once it is empty. Logout, dimension change,
 * death, world unload and server stop each drop records; dismissAll also pops the clones in every
 * server world.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.AcademyCloneEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingSetAttackTargetEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

/**
 * Shared Clone Technique orchestration. Owns the central decoy ownership and mob-only propagated
 * aggro authority for the short clone duel.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AcademyCloneCastHelper {
	public static final String REQUIREMENT_ID = "academy_clone_technique";
	public static final String UNLOCK_ID = "iceeramen:academy_clone_technique_unlock";
	public static final String SELECTED_MOVE = "Clone Technique";
	public static final double CHAKRA_COST = 20.0D;
	/**
	 * Cooldown in ticks, set only after a fully successful cast.
	 */
	public static final int COOLDOWN_TICKS = 400;
	public static final int CLONE_COUNT = 3;
	/**
	 * Passed to each clone's configureDecoy as its lifetime.
	 */
	public static final int CLONE_LIFETIME_TICKS = 120;
	/**
	 * Length of the aggro window, added to the world game time at cast.
	 */
	public static final int AGGRO_TICKS = 80;
	/**
	 * Inflates the bounding box used in both mob searches; onSetAttackTarget uses the literal 576,
	 * which is 24 squared, so both must change together.
	 */
	public static final double AGGRO_RADIUS = 24.0;
	public static final double CLONE_SPEED = 0.34;
	public static final double LEASH_DISTANCE = 20.0;
	public static final int DOUBLE_SWING_TICK = 2;
	/** Three fixed relative slots: left/right/rear, in blocks before ground settling. */
	static final double[][] SLOTS = {{-1.6, 0.2}, {1.6, 0.2}, {0.0, -1.5}};
	/**
	 * Returns a deep copy, so callers cannot change the shared slot table.
	 */
	public static double[][] slots() {
		double[][] copy = new double[SLOTS.length][];
		for (int i = 0; i < SLOTS.length; i++)
			copy[i] = SLOTS[i].clone();
		return copy;
	}

	/**
	 * Maps owner UUID to that owner's decoy record; a new cast replaces the record after
	 * dismissAll has removed the old one.
	 */
	private static final Map<UUID, Decoys> ACTIVE = new HashMap<>();

	private AcademyCloneCastHelper() {
	}

	/**
	 * Holds the clone UUIDs, the game time when the aggro window ends, and the round-robin counter
	 * used by pick.
	 */
	private static final class Decoys {
		final List<UUID> clones = new ArrayList<>();
		final long aggroUntil;
		int nextPick;

		Decoys(long until) {
			aggroUntil = until;
		}
	}

	public static boolean cast(JutsuCastContext context) {
		JutsuCastContext ctx = JutsuCastContext.require(context, "Clone Technique", REQUIREMENT_ID);
		ServerPlayerEntity owner = ctx.getPlayer();
		if (!isOwnerAuthorized(owner) || !(owner.field_70170_p instanceof ServerWorld))
			return false;
		if (DeepForestEmergenceCastHelper.isCastingAnchored(owner)
				|| CombatControlStatusSystem.isJutsuSilenced(owner)
				|| JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID))
			return false;
		if (ChidoriInputNetwork.hasActiveHeldTechnique(owner) || UzumakiJutsuEntities.hasActiveRasengan(owner))
			return false;
		// Only affordability is checked here; chakra is actually spent after all clones have
		// spawned.
		if (!JutsuCombatService.hasMoveChakra(owner, CHAKRA_COST, "Clone Technique affordability"))
			return false;
		ServerWorld world = (ServerWorld) owner.field_70170_p;
		// May return fewer than three offsets; an empty list stops the cast with an action-bar
		// message and no cost.
		List<Vector3d> offsets = slotOffsets(world, owner);
		if (offsets.isEmpty()) {
			owner.func_146105_b(
					new StringTextComponent("No room beside you for clones.").func_240699_a_(TextFormatting.GRAY),
					true);
			ctx.suppressFailureMessage();
			return false;
		}
		// Pops any earlier clones and drops their record before spawning, so an owner never has
		// two sets at once.
		dismissAll(owner);
		List<AcademyCloneEntity> spawned = new ArrayList<>();
		for (Vector3d offset : offsets) {
			AcademyCloneEntity clone = new AcademyCloneEntity(AcademyJutsuEntities.ACADEMY_CLONE, world);
			clone.configureDecoy(owner, offset, CLONE_LIFETIME_TICKS);
			Vector3d at = owner.func_213303_ch().func_178787_e(offset);
			clone.func_70012_b(at.field_72450_a, at.field_72448_b, at.field_72449_c, owner.field_70177_z,
					owner.field_70125_A);
			clone.field_70759_as = owner.field_70759_as;
			clone.field_70761_aq = owner.field_70761_aq;
			// If adding a clone fails or it is removed at once, every clone spawned so far is
			// removed and the cast fails without spending chakra or setting a cooldown.
			if (!(world.func_217376_c(clone) && !clone.field_70128_L)) {
				for (AcademyCloneEntity s : spawned)
					s.func_70106_y();
				clone.func_70106_y();
				return false;
			}
			spawned.add(clone);
		}
		// If the spend fails, all spawned clones are discarded and no record or cooldown is
		// created.
		if (!ctx.spendChakra(CHAKRA_COST)) {
			for (AcademyCloneEntity s : spawned)
				s.func_70106_y();
			return false;
		}
		ctx.setCooldown(COOLDOWN_TICKS);
		// For example, a cast at game time 1000 sets aggroUntil to 1080; redirection runs while
		// the time is below 1080.
		Decoys rec = new Decoys(world.func_82737_E() + AGGRO_TICKS);
		for (AcademyCloneEntity s : spawned) {
			rec.clones.add(s.func_110124_au());
			InuzukaStoryVisuals.cloneSmokeAt(s, s.func_213303_ch(), false);
		}
		ACTIVE.put(owner.func_110124_au(), rec);
		// Redirects mobs that already target the owner; later target changes are handled by
		// onSetAttackTarget.
		redirectCurrentTargets(owner, rec, world);
		return true;
	}

	/**
	 * Requires a live, non-removed, non-spectator server player with a network connection, plus
	 * either a copy grant or the unlock.
	 */
	static boolean isOwnerAuthorized(@Nullable LivingEntity owner) {
		return owner instanceof ServerPlayerEntity && owner.func_70089_S() && !owner.field_70128_L
				&& !owner.func_175149_v() && ((ServerPlayerEntity) owner).field_71135_a != null
				&& (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)
						|| JutsuRequirementHelper.hasUnlock(owner, UNLOCK_ID));
	}

	/** Server-side three-slot placement around the owner. */
	static List<Vector3d> slotOffsets(ServerWorld world, ServerPlayerEntity owner) {
		List<Vector3d> out = new ArrayList<>();
		// The yaw in degrees becomes radians. Forward is (-sin, cos) and the lateral axis is
		// (-cos, -sin). At yaw 0, slot {-1.6, 0.2} lands 1.6 blocks along +x and 0.2 along +z, and
		// the rear slot lands 1.5 blocks along -z.
		float yaw = owner.field_70177_z * ((float) Math.PI / 180F);
		double fx = -MathHelper.func_76126_a(yaw), fz = MathHelper.func_76134_b(yaw);
		double rx = -MathHelper.func_76134_b(yaw), rz = -MathHelper.func_76126_a(yaw);
		for (double[] s : SLOTS) {
			double x = owner.func_226277_ct_() + rx * s[0] + fx * s[1];
			double z = owner.func_226281_cx_() + rz * s[0] + fz * s[1];
			Vector3d ground = NpcSubstitutionReaction.groundAt(world, x, owner.func_226278_cu_(), z);
			// Skips a slot when no ground is found or the ground is more than 1.6 blocks above or
			// below the owner's feet.
			if (ground == null || Math.abs(ground.field_72448_b - owner.func_226278_cu_()) > 1.6D)
				continue;
			// Offsets are stored relative to the owner, with y already set to the ground height.
			out.add(
					new Vector3d(x - owner.func_226277_ct_(), ground.field_72448_b - owner.func_226278_cu_(),
							z - owner.func_226281_cx_()));
		}
		return out;
	}

	/**
	 * Resolves UUIDs only in the owner's current world; dead or missing clones are skipped but
	 * stay in the record.
	 */
	public static List<AcademyCloneEntity> liveClones(ServerPlayerEntity owner) {
		List<AcademyCloneEntity> out = new ArrayList<>();
		Decoys rec = owner == null ? null : ACTIVE.get(owner.func_110124_au());
		if (rec == null || !(owner.field_70170_p instanceof ServerWorld))
			return out;
		for (UUID id : rec.clones) {
			Entity e = ((ServerWorld) owner.field_70170_p).func_217461_a(id);
			if (e instanceof AcademyCloneEntity && e.func_70089_S())
				out.add((AcademyCloneEntity) e);
		}
		return out;
	}

	/**
	 * True only while the window is open and at least one clone is alive.
	 */
	public static boolean isDrawingAggro(ServerPlayerEntity owner) {
		Decoys rec = owner == null ? null : ACTIVE.get(owner.func_110124_au());
		return rec != null && owner.field_70170_p.func_82737_E() < rec.aggroUntil && !liveClones(owner).isEmpty();
	}

	/** Round-robin pick so redirected mobs spread across the live clones instead of stacking. */
	@Nullable
	private static AcademyCloneEntity pick(ServerPlayerEntity owner, Decoys rec) {
		List<AcademyCloneEntity> live = liveClones(owner);
		if (live.isEmpty())
			return null;
		// floorMod keeps the index in range as the list shrinks, and stays non-negative if the
		// counter overflows. For example, nextPick 4 with 3 live clones picks index 1; with 2 live
		// clones it picks index 0.
		AcademyCloneEntity chosen = live.get(Math.floorMod(rec.nextPick, live.size()));
		rec.nextPick++;
		return chosen;
	}

	private static void redirectCurrentTargets(ServerPlayerEntity owner, Decoys rec, ServerWorld world) {
		// Finds only mobs whose current target is the owner, inside the owner's box grown by
		// AGGRO_RADIUS on each side.
		for (MobEntity mob : world.func_175647_a(MobEntity.class, owner.func_174813_aQ().func_186662_g(AGGRO_RADIUS),
				m -> m.func_70638_az() == owner)) {
			AcademyCloneEntity chosen = pick(owner, rec);
			// With no live clone, the remaining mobs keep targeting the owner.
			if (chosen == null)
				return;
			mob.func_70624_b(chosen);
		}
	}

	/** During the aggro window, a nearby mob targeting the owner is redirected to a live decoy. */
	@SubscribeEvent
	public static void onSetAttackTarget(LivingSetAttackTargetEvent event) {
		if (ACTIVE.isEmpty() || !(event.getEntityLiving() instanceof MobEntity)
				|| !(event.getTarget() instanceof ServerPlayerEntity) || event.getEntityLiving().field_70170_p.field_72995_K)
			return;
		ServerPlayerEntity owner = (ServerPlayerEntity) event.getTarget();
		Decoys rec = ACTIVE.get(owner.func_110124_au());
		// Outside the window the target is left on the owner; the record is not removed here.
		if (rec == null || owner.field_70170_p.func_82737_E() >= rec.aggroUntil)
			return;
		MobEntity mob = (MobEntity) event.getEntityLiving();
		if (mob.func_70068_e(owner) > 576.0 /* 24 blocks squared */)
			return;
		AcademyCloneEntity chosen = pick(owner, rec);
		// The new target is a clone, not a ServerPlayerEntity, so a nested target event for this
		// call returns at the first check.
		if (chosen != null)
			mob.func_70624_b(chosen);
	}

	/** Detach a popped clone and carry its current striker to a surviving targetable decoy. */
	public static void onClonePopped(AcademyCloneEntity clone) {
		UUID ownerId = clone.getOwnerId();
		if (ownerId == null || !(clone.field_70170_p instanceof ServerWorld))
			return;
		Decoys rec = ACTIVE.get(ownerId);
		if (rec == null)
			return;
		rec.clones.remove(clone.func_110124_au());
		ServerWorld world = (ServerWorld) clone.field_70170_p;
		Entity owner = world.func_73046_m().func_184103_al().func_177451_a(ownerId);
		ServerPlayerEntity player = owner instanceof ServerPlayerEntity ? (ServerPlayerEntity) owner : null;
		boolean drawing = player != null && world.func_82737_E() < rec.aggroUntil;
		for (MobEntity mob : world.func_175647_a(MobEntity.class,
				clone.func_174813_aQ().func_186662_g(AGGRO_RADIUS), m -> m.func_70638_az() == clone)) {
			AcademyCloneEntity next = drawing ? pick(player, rec) : null;
			// A mob falls back to no target when there is no other live clone or the window has
			// closed.
			mob.func_70624_b(next == null || next == clone ? null : next);
		}
		// Removing the last clone drops the record, which ends redirection even if the window is
		// still open.
		if (rec.clones.isEmpty())
			ACTIVE.remove(ownerId);
	}

	/** Idempotent full cleanup of every remaining clone owned by the player. */
	public static void dismissAll(@Nullable ServerPlayerEntity owner) {
		if (owner == null)
			return;
		// The record is removed first, so repeated calls do nothing; clones are then popped in
		// every server world.
		Decoys rec = ACTIVE.remove(owner.func_110124_au());
		if (rec == null || owner.func_184102_h() == null)
			return;
		for (ServerWorld world : owner.func_184102_h().func_212370_w()) {
			for (UUID id : rec.clones) {
				Entity e = world.func_217461_a(id);
				if (e instanceof AcademyCloneEntity)
					((AcademyCloneEntity) e).pop();
			}
		}
	}

	/** Sends the visual burst that dissolves a clone into release particles. */
	public static void dissolveDouble(AcademyCloneEntity clone) {
		if (!(clone.field_70170_p instanceof ServerWorld))
			return;
		// The burst is centered at the clone's mid-height, with size max(0.3, 0.55 × height); a
		// height of 1.8 gives 0.99.
		JutsuVisualBurstNetwork.send((ServerWorld) clone.field_70170_p,
				52,
				clone.func_213303_ch().func_72441_c(0.0, clone.func_213302_cg() * 0.5, 0.0),
				new Vector3d(0.0, 1.0, 0.0), Math.max(0.3F, clone.func_213302_cg() * 0.55F), 0,
				clone.func_145782_y() * 31 + clone.field_70173_aa, 64.0D);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			dismissAll((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity)
			dismissAll((ServerPlayerEntity) event.getPlayer());
	}

	@SubscribeEvent
	public static void onOwnerDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity)
			dismissAll((ServerPlayerEntity) event.getEntityLiving());
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d()
				|| !(event.getWorld() instanceof ServerWorld)
				|| ((ServerWorld) event.getWorld()).func_73046_m().func_212370_w() == null)
			return;
		// Removes records for owners who are no longer online without popping their clones.
		for (Iterator<Map.Entry<UUID, Decoys>> it = ACTIVE.entrySet().iterator(); it.hasNext();) {
			Map.Entry<UUID, Decoys> entry = it.next();
			// Drop records whose owner is no longer online.
			if (((ServerWorld) event.getWorld()).func_73046_m().func_184103_al().func_177451_a(entry.getKey()) == null)
				it.remove();
		}
	}

	@SubscribeEvent
	public static void onServerStopping(FMLServerStoppingEvent event) {
		// Clears every record without popping any clones.
		ACTIVE.clear();
	}
}
