/*
 * Runs an earth technique in which two walls rise on either side of a spot, hold bodies in the gap
 * and slam shut once to crush them. An NPC caster goes through canCastNpc and castNpc, which spawn
 * a SandwichEntity under the target and record it in CASTS; castPlayer spawns one for a player
 * without touching CASTS. The entity's server tick drives the whole timeline from its age: early
 * shakes and sounds, pushing bodies back into the gap through tick 33, a single crush at tick 34,
 * and self-removal once its age passes 74. While an NPC is casting, the event handlers keep it
 * planted and facing the walls and cancel attacks it makes directly, except the crush, which
 * raises applyingCrush around its damage calls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KitsuchiSandwich {
	private KitsuchiSandwich() {
	}

	public static final String NPC_JUTSU_ID = "npc_sandwich_technique";

	public static final double CAST_MIN_RANGE = 3.0d;
	public static final double CAST_MAX_RANGE = 18.0d;
	public static final int RISE_TICKS = 15;
	public static final int SLAM_START_TICK = 30;
	public static final int SLAM_TICKS = 4;
	public static final int CLOSED_TICKS = 12;
	public static final int CRUMBLE_TICKS = 16;
	/**
	 * With the values above this is 30 + 4 + 12 + 16 = 62 ticks; the entity removes itself only
	 * once its age passes 74, twelve ticks later.
	 */
	public static final int LIFETIME_TICKS = SLAM_START_TICK + SLAM_TICKS + CLOSED_TICKS + CRUMBLE_TICKS;
	public static final double GAP_WIDTH = 7.0d;
	public static final double WALL_LENGTH = 6.0d;
	public static final double WALL_HEIGHT = 4.5d;
	public static final double WALL_THICKNESS = 1.3d;
	public static final float CRUSH_DAMAGE = 16.0f;
	public static final int CRUSH_HOLD_TICKS = 20;
	public static final int COOLDOWN_TICKS = 2_400;

	/**
	 * Maps each NPC caster to its latest sandwich; weak keys let an unloaded NPC drop out without
	 * an explicit remove.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, SandwichEntity> CASTS = new WeakHashMap<>();
	/**
	 * Set only while crush damage is dealt, so onLivingAttack lets through the hit whose direct
	 * source is the owner, who is still inside its casting window.
	 */
	private static boolean applyingCrush;

	/**
	 * The entity never moves, so velocity updates are off; the client builds it through the packet
	 * constructor and fills it from readSpawnData.
	 */
	public static final EntityType<SandwichEntity> SANDWICH = (EntityType) EntityType.Builder
			.<SandwichEntity>func_220322_a(SandwichEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(10)
			.setCustomClientFactory(SandwichEntity::new).func_220321_a(1f, 1f)
			.func_206830_a(NPC_JUTSU_ID).setRegistryName(NPC_JUTSU_ID);

	public static double wallOffset(float age) {
		return KitsuchiSandwichMath.wallOffset(age);
	}

	public static double wallRise(float age) {
		return KitsuchiSandwichMath.wallRise(age);
	}

	public static boolean caughtBetween(double along, double across, double width) {
		return KitsuchiSandwichMath.caughtBetween(along, across, width);
	}

	public static float crushDamage(float levelScale) {
		return KitsuchiSandwichMath.crushDamage(levelScale);
	}

	/**
	 * True from the cast until the sandwich's age passes 34 (SLAM_START_TICK + SLAM_TICKS), so the
	 * crush tick itself still counts; a null npc or a missing or dead sandwich gives false.
	 */
	public static boolean isCasting(@Nullable LivingEntity npc) {
		SandwichEntity live = npc == null ? null : CASTS.get(npc);
		return live != null && live.func_70089_S() && live.field_70173_aa <= SLAM_START_TICK + SLAM_TICKS;
	}

	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		return isCasting(npc);
	}

	/**
	 * Refuses unless both are alive in the same server world and the NPC is not already casting,
	 * is attached to a fight, and is not scripted, a passenger, rooted or silenced; the target
	 * must then be 3 to 18 blocks away, in sight, and have ground within six blocks below.
	 */
	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc,
			@Nullable LivingEntity target) {
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || isCasting(npc)
				|| !NpcFightRuntime.isAttached(npc) || StoryKitMoves.isScripted(npc) || npc.func_184218_aH()
				|| CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc))
			return false;
		// The distance is three-dimensional, so a target straight above at 3 blocks passes even
		// with almost no horizontal distance, a case castNpc handles.
		double distance = npc.func_70032_d(target);
		return distance >= CAST_MIN_RANGE && distance <= CAST_MAX_RANGE && npc.func_70685_l(target)
				&& groundBelow((ServerWorld) npc.field_70170_p, target.func_213303_ch()) != null;
	}

	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCastNpc(npc, target))
			return false;
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Recomputed because canCastNpc returns only a boolean, not the height.
		Double ground = groundBelow(world, target.func_213303_ch());
		if (ground == null)
			return false;
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		// A target almost straight above or below leaves no horizontal direction, so below 0.001
		// blocks the caster's own yaw sets the wall axis.
		float axisYaw = flat < 0.001d ? npc.field_70177_z
				: RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
		SandwichEntity sandwich = new SandwichEntity(SANDWICH, world);
		sandwich.ownerId = npc.func_145782_y();
		sandwich.axisYaw = axisYaw;
		sandwich.targetId = target.func_110124_au();
		sandwich.pose = StoryKitPose.start(npc, 5);
		sandwich.func_70107_b(target.func_226277_ct_(), ground, target.func_226281_cx_());
		// If the world refuses the entity, nothing is recorded in CASTS, so the NPC is not treated
		// as casting.
		if (!world.func_217376_c(sandwich))
			return false;
		CASTS.put(npc, sandwich);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// Keeps any longer cooldown already set; otherwise raises it to 44, ten beyond the end of
		// the casting window.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), SLAM_START_TICK + SLAM_TICKS + 10));
		NpcFightRuntime.bark(npc, "sandwich");
		Vector3d at = new Vector3d(target.func_226277_ct_(), ground, target.func_226281_cx_());
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187835_fT, at, 1.2f, 0.5f);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_219648_fh, at, 1.0f, 0.5f);
		return true;
	}

	/**
	 * The caller supplies the spot and its ground height; no cast checks, CASTS entry or cooldown
	 * apply here, and a null target is simply stored. Returns null when the player is null, not in
	 * a server world, or the spawn fails.
	 */
	@Nullable
	static SandwichEntity castPlayer(ServerPlayerEntity player, @Nullable LivingEntity target,
			Vector3d spot, double ground) {
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return null;
		ServerWorld world = (ServerWorld) player.field_70170_p;
		double dx = spot.field_72450_a - player.func_226277_ct_();
		double dz = spot.field_72449_c - player.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		float axisYaw = flat < 0.001d ? player.field_70177_z
				: RockLeeTaijutsu.yawToward(player.func_213303_ch(), spot);
		SandwichEntity sandwich = new SandwichEntity(SANDWICH, world);
		sandwich.ownerId = player.func_145782_y();
		sandwich.axisYaw = axisYaw;
		sandwich.targetId = target == null ? null : target.func_110124_au();
		sandwich.func_70107_b(spot.field_72450_a, ground, spot.field_72449_c);
		if (!world.func_217376_c(sandwich))
			return null;
		Vector3d at = new Vector3d(spot.field_72450_a, ground, spot.field_72449_c);
		RockLeeTaijutsu.sound(player, SoundEvents.field_187835_fT, at, 1.2f, 0.5f);
		RockLeeTaijutsu.sound(player, SoundEvents.field_219648_fh, at, 1.0f, 0.5f);
		return sandwich;
	}

	// Scans up to six blocks downward for the first collidable surface.
	@Nullable
	static Double groundBelow(ServerWorld world, Vector3d at) {
		// Starting half a block above the given height means feet exactly on a block top at y 64.0
		// start in block 64; if that block has no collision, block 63 is checked next, and a full
		// cube there gives 63 + 1.0 = 64.0.
		BlockPos.Mutable pos = new BlockPos.Mutable(MathHelper.func_76128_c(at.field_72450_a),
				MathHelper.func_76128_c(at.field_72448_b + 0.5d), MathHelper.func_76128_c(at.field_72449_c));
		for (int step = 0; step < 6; step++) {
			// An empty collision shape counts as passable; the first non-empty one wins, and its
			// highest point is added to the block's Y, so a bottom slab at y 63 gives 63.5.
			if (!world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b()) {
				double top = world.func_180495_p(pos).func_196952_d(world, pos)
						.func_197758_c(Direction.Axis.Y);
				return pos.func_177956_o() + top;
			}
			pos.func_189536_c(Direction.DOWN);
		}
		// Null when all six blocks are passable, which makes canCastNpc refuse and castNpc abort.
		return null;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client entities leave before CASTS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		// Quick exit when no cast is active, since this handler runs for every living entity on
		// every update.
		if (CASTS.isEmpty())
			return;
		SandwichEntity sandwich = CASTS.get(entity);
		if (sandwich == null)
			return;
		// Drops the entry once either side is dead or removed, so a finished cast is cleared by
		// the caster's own update.
		if (!sandwich.func_70089_S() || !entity.func_70089_S()) {
			CASTS.remove(entity);
			return;
		}
		// After the casting window the entry stays until the sandwich dies, but the NPC is no
		// longer held in place.
		if (!isCasting(entity) || !(entity instanceof ShinobiNpcEntity.CustomEntity))
			return;
		// Keep the caster planted and facing the walls while the technique is active.
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		npc.func_70661_as().func_75499_g();
		// Horizontal motion is zeroed and only downward vertical motion is kept, so the NPC can
		// fall but not rise or drift.
		npc.func_213293_j(0.0d, Math.min(0.0d, npc.func_213322_ci().field_72448_b), 0.0d);
		float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), sandwich.func_213303_ch());
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		if (CASTS.isEmpty() || applyingCrush || event.getSource() == null)
			return;
		Entity immediate = event.getSource().func_76364_f();
		// Only attacks whose direct source is a casting NPC are cancelled; this handler has
		// highest priority, so it runs before lower-priority handlers.
		if (immediate instanceof ShinobiNpcEntity.CustomEntity && isCasting((LivingEntity) immediate))
			event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		// Removes every NPC key whose world is the one unloading; client worlds are skipped above.
		CASTS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		CASTS.clear();
	}

	/**
	 * Server-side timer for one cast; it takes no damage, is neither pickable nor pushable, and is
	 * never kept across a save.
	 */
	public static final class SandwichEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Network id of the caster, resolved every tick through owner(); an id that finds no
		 * living entity makes the entity remove itself on its next server tick.
		 */
		private int ownerId = -1;
		private float axisYaw;
		@Nullable
		private UUID targetId;
		@Nullable
		private StoryKitPose.PoseEntity pose;
		private boolean crushed;
		/**
		 * UUIDs already hit, so one body is damaged at most once per sandwich even if a scan finds
		 * it again.
		 */
		private final Set<UUID> caught = new HashSet<>();

		public SandwichEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(KitsuchiSandwich.SANDWICH, world);
		}

		public SandwichEntity(EntityType<? extends SandwichEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			func_189654_d(true);
			field_70158_ak = true;
		}

		public float getAxisYaw() {
			return axisYaw;
		}

		/**
		 * holdIn checks the projection on along() against half the wall length and the projection
		 * on across() against the wall offset, so the walls lie along the caster-to-target line
		 * and close sideways.
		 */
		public Vector3d along() {
			return StoryKitSlashMath.facing(axisYaw, 0.0f);
		}

		public Vector3d across() {
			return StoryKitSlashMath.side(axisYaw, 0.0f, 0.0f);
		}

		@Nullable
		LivingEntity owner() {
			Entity entity = field_70170_p.func_73045_a(ownerId);
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Override
		protected void func_70088_a() {
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is cleared on both sides every tick, keeping the entity at its spawn point.
			func_213317_d(Vector3d.field_186680_a);
			if (field_70170_p.field_72995_K)
				return;
			// If the owner is gone, dead or in another world, or the age passes 74, any running
			// pose is ended and the entity removed.
			LivingEntity owner = owner();
			if (owner == null || !owner.func_70089_S() || owner.field_70170_p != field_70170_p
					|| field_70173_aa > LIFETIME_TICKS + 12) {
				if (pose != null && pose.func_70089_S())
					pose.end();
				func_70106_y();
				return;
			}
			Vector3d base = func_213303_ch();
			Vector3d across = across();
			Vector3d along = along();

			// Timeline by age: 1 shake and sound, 7 sound, 3 to 33 holdIn, 30 slam sound, 34
			// crush, 46 sound and shake, 49 final sound.
			if (field_70173_aa == 1) {
				shake(owner, base, 14.0d, 0.5f, 10, 1);
				RockLeeTaijutsu.sound(owner, SoundEvents.field_187581_bW, base, 1.2f, 0.6f);
			}
			if (field_70173_aa == 7)
				RockLeeTaijutsu.sound(owner, SoundEvents.field_187835_fT,
						base.func_72441_c(0.0d, 2.0d, 0.0d), 1.0f, 0.45f);

			if (field_70173_aa > 2 && field_70173_aa < SLAM_START_TICK + SLAM_TICKS)
				holdIn(owner, base, along, across);

			if (field_70173_aa == SLAM_START_TICK) {
				RockLeeTaijutsu.sound(owner, SoundEvents.field_187596_cD,
						base.func_72441_c(0.0d, 1.5d, 0.0d), 1.2f, 0.5f);
			}

			// The crushed flag makes the crush run once although the age test stays true
			// afterwards; it is not saved, but a loaded sandwich removes itself anyway.
			if (!crushed && field_70173_aa >= SLAM_START_TICK + SLAM_TICKS) {
				crushed = true;
				if (pose != null && pose.func_70089_S())
					pose.end();
				crush(owner, base, along, across);
			}
			if (field_70173_aa == SLAM_START_TICK + SLAM_TICKS + CLOSED_TICKS) {
				RockLeeTaijutsu.sound(owner, SoundEvents.field_187835_fT,
						base.func_72441_c(0.0d, 1.5d, 0.0d), 1.0f, 0.6f);
				shake(owner, base, 12.0d, 0.35f, 8, 3);
			}
			if (field_70173_aa == SLAM_START_TICK + SLAM_TICKS + CLOSED_TICKS + 3)
				RockLeeTaijutsu.sound(owner, SoundEvents.field_187581_bW, base.func_72441_c(0.0d, 1.0d, 0.0d),
						1.1f, 0.5f);
		}

		/**
		 * Player casts use the player shake; NPC casts send one shake to each player viewing the
		 * NPC's boss bar; any other owner gets none. The last argument, entity id times 4 plus
		 * salt, differs for each of the three shakes, e.g. id 10 gives 41, 42 and 43.
		 */
		private void shake(LivingEntity owner, Vector3d at, double radius, float strength,
				int ticks, int salt) {
			if (StormReleaseCastHelper.isPlayerCast(owner)) {
				DaruiBlackPanther.shake(this, at, radius, strength, ticks);
				return;
			}
			if (!(owner instanceof ShinobiNpcEntity.CustomEntity))
				return;
			for (ServerPlayerEntity viewer : NpcEncounterBossBars
					.viewers((ShinobiNpcEntity.CustomEntity) owner))
				JutsuCameraShake.sendTo(field_70170_p, viewer, at, radius, strength, ticks,
						func_145782_y() * 4 + salt);
		}

		// Pushes bodies standing inside a rising wall back into the gap.
		private void holdIn(LivingEntity owner, Vector3d base, Vector3d along, Vector3d across) {
			// The inner face sits 0.65 inside the wall offset; the search box adds 3 + 2 blocks
			// beyond it on each side and spans from 2.25 below to 6.75 above the base.
			double inner = KitsuchiSandwich.wallOffset(field_70173_aa) - 0.65d;
			AxisAlignedBB box = new AxisAlignedBB(base, base)
					.func_72314_b(3.0d + inner + 2.0d, WALL_HEIGHT, 3.0d + inner + 2.0d)
					.func_72317_d(0.0d, WALL_HEIGHT / 2.0d, 0.0d);
			double rise = KitsuchiSandwich.wallRise(field_70173_aa);
			for (LivingEntity body : field_70170_p.func_175647_a(LivingEntity.class, box,
					candidate -> candidate != owner && candidate.func_70089_S())) {
				if (!YugitoMouseHairball.legalHit(owner, body))
					continue;
				Vector3d offset = body.func_213303_ch().func_178788_d(base);
				double alongness = offset.func_72430_b(along);
				double sideness = offset.func_72430_b(across);
				// Bodies past either wall end, above the risen part of the wall, or more than one
				// block below the base are skipped; if wallRise gives 0.5, only bodies up to 2.25
				// above the base are held.
				if (Math.abs(alongness) > WALL_LENGTH / 2.0d || offset.field_72448_b > WALL_HEIGHT * rise
						|| offset.field_72448_b < -1.0d)
					continue;
				// If wallOffset gives 3.5, inner is 2.85, and a body 0.6 wide is left alone for a
				// side distance up to 2.55, pushed between 2.55 and 4.15, and ignored beyond.
				double edge = inner - body.func_213311_cf() * 0.5d;
				if (Math.abs(sideness) <= edge || Math.abs(sideness) > inner + WALL_THICKNESS)
					continue;
				// The push points toward the centre line at 0.35, and upward motion is capped at
				// 0.1; the velocity-changed flag makes the new motion reach the client.
				Vector3d push = across.func_186678_a(-Math.signum(sideness) * 0.35d);
				body.func_213293_j(push.field_72450_a, Math.min(body.func_213322_ci().field_72448_b, 0.1d),
						push.field_72449_c);
				body.field_70133_I = true;
			}
		}

		/**
		 * The search box reaches 13 blocks sideways from the base; which bodies count is decided
		 * by caughtBetween and the one-hit set, not by the box.
		 */
		private void crush(LivingEntity owner, Vector3d base, Vector3d along, Vector3d across) {
			ServerWorld world = (ServerWorld) field_70170_p;
			RockLeeTaijutsu.sound(owner, SoundEvents.field_187539_bB,
					base.func_72441_c(0.0d, 1.5d, 0.0d), 1.0f, 0.55f);
			RockLeeTaijutsu.sound(owner, SoundEvents.field_187689_f,
					base.func_72441_c(0.0d, 1.5d, 0.0d), 0.8f, 0.4f);

			if (StormReleaseCastHelper.isPlayerCast(owner)) {
				crushForPlayer(owner, world, base, along, across);
				shake(owner, base, 18.0d, 1.1f, 10, 2);
				return;
			}

			// Owners that are neither player casts nor NPCs deal damage at scale 1.
			float levelScale = owner instanceof ShinobiNpcEntity.CustomEntity
					? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner) : 1.0f;
			AxisAlignedBB box = new AxisAlignedBB(base, base).func_72314_b(13.0d,
					WALL_HEIGHT, 13.0d).func_72317_d(0.0d, WALL_HEIGHT / 2.0d, 0.0d);
			List<LivingEntity> bodies = world.func_175647_a(LivingEntity.class, box,
					candidate -> candidate != owner && candidate.func_70089_S());
			for (LivingEntity body : bodies) {
				Vector3d offset = body.func_213303_ch().func_178788_d(base);
				if (offset.field_72448_b < -1.0d || offset.field_72448_b > WALL_HEIGHT)
					continue;
				if (!KitsuchiSandwich.caughtBetween(offset.func_72430_b(along), offset.func_72430_b(across),
						body.func_213311_cf()) || !YugitoMouseHairball.legalHit(owner, body))
					continue;
				if (!caught.add(body.func_110124_au()))
					continue;
				// Hurt resistance is cleared so a recent hit cannot swallow the crush, and
				// restored if the attack does not land.
				int previous = body.field_70172_ad;
				body.field_70172_ad = 0;
				// Without this flag onLivingAttack would cancel the NPC's own crush, because the
				// owner is the direct source and still casting at tick 34; finally clears it even
				// if the attack throws.
				KitsuchiSandwich.applyingCrush = true;
				boolean landed;
				try {
					landed = ShinobiDamageFeedbackAttribution.attack(owner, body,
							DamageSource.func_76358_a(owner), crushDamage(levelScale));
				} finally {
					KitsuchiSandwich.applyingCrush = false;
				}
				if (!landed) {
					body.field_70172_ad = previous;
					continue;
				}
				// Root and silence last 20 ticks and apply only to landed hits that also pass the
				// hostile-impact check.
				if (YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, body))
					CombatControlStatusSystem.tryRootAndSilenceFrom(owner, body, CRUSH_HOLD_TICKS,
							body.func_213303_ch());
				if (owner instanceof ShinobiNpcEntity.CustomEntity)
					NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) owner, "crushed");
			}
			shake(owner, base, 18.0d, 1.1f, 10, 2);
		}

		/**
		 * Body filters match the NPC path, plus a line-of-effect test from one block above the
		 * base; barriers that touch the gap are then hit once for 55.
		 */
		private void crushForPlayer(LivingEntity owner, ServerWorld world, Vector3d base,
				Vector3d along, Vector3d across) {
			AxisAlignedBB box = new AxisAlignedBB(base, base)
					.func_72314_b(13.0d, WALL_HEIGHT, 13.0d)
					.func_72317_d(0.0d, WALL_HEIGHT / 2.0d, 0.0d);
			Vector3d center = base.func_72441_c(0.0d, 1.0d, 0.0d);
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterArea(world,
					"earth_release_sandwich", func_110124_au(), owner, box, center)) {
				// When the area context absorbs the technique, neither bodies nor barriers are
				// hit.
				if (JutsuEffectContext.current().tryAbsorb())
					return;
				DurableJutsuBarrierDamageContext.runPulse(this, field_70173_aa, () -> {
					for (LivingEntity body : MultipartCombatTargets.livingEntities(world, box,
							candidate -> candidate != owner && candidate.func_70089_S())) {
						Vector3d offset = body.func_213303_ch().func_178788_d(base);
						if (offset.field_72448_b < -1.0d || offset.field_72448_b > WALL_HEIGHT
								|| !KitsuchiSandwich.caughtBetween(offset.func_72430_b(along),
										offset.func_72430_b(across), body.func_213311_cf())
								|| !YugitoMouseHairball.legalHit(owner, body)
								|| caught.contains(body.func_110124_au())
								|| !JutsuRadialCombat.hasAreaLineOfEffect(world, center, body))
							continue;
						caught.add(body.func_110124_au());
						KitsuchiSandwich.applyingCrush = true;
						try {
							NatureStoryPortCastHelper.crushForPlayer(owner, body);
						} finally {
							KitsuchiSandwich.applyingCrush = false;
						}
					}
					NatureStoryPortCastHelper.hitBarriersOnce(world, owner, box,
							shell -> NatureStoryPortCastHelper.gapTouches(base, along, across, shell),
							ElementalJutsuDamage.forRequirement("earth_release_sandwich", owner),
							55.0f, null);
				});
			}
		}

		/**
		 * Only an NPC owner is reported, so player casts give null.
		 */
		@Override
		@Nullable
		public Entity privacyCaster() {
			Entity owner = field_70170_p.func_73045_a(ownerId);
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		/**
		 * Ignores every damage source, so the entity cannot be killed by hits.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		public boolean func_70104_M() {
			return false;
		}

		/**
		 * A sandwich read from saved data removes itself at once.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		/**
		 * Returning false keeps the entity out of saved data.
		 */
		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Owner id, wall axis and current age are sent so a client that starts tracking mid-cast
		 * begins at the right phase.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(ownerId);
			buffer.writeFloat(axisYaw);
			buffer.func_150787_b(field_70173_aa);
		}

		/**
		 * Reads in the same order as writeSpawnData; a non-finite yaw becomes 0, the age is
		 * clamped to 0 through 74, and trailing bytes are rejected.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Sandwich spawn data");
			ownerId = buffer.func_150792_a();
			float yaw = buffer.readFloat();
			axisYaw = Float.isFinite(yaw) ? yaw : 0.0f;
			field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, LIFETIME_TICKS + 12);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Sandwich spawn data");
		}
	}
}
