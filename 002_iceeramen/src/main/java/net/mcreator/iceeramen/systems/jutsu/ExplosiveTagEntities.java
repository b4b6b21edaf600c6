/*
 * Spawns and coordinates the explosive-tag jutsu entities: NPC tag sequences, player-thrown or
 * placed tags, NPC tag vests and bee-bomb swarms, plus the shared blast, sound and particle
 * helpers they call. An NPC cast stores a TagSequence in SEQUENCES and ticks it at once, then
 * onLivingUpdate keeps ticking it until every placement is thrown. A sequence also ends when the
 * caster dies, its fight ends, its world unloads or it arms a vest. Detonation presents the blast
 * first and then applies damage inside a barrier impact context. SEQUENCES and SOUND_GATES are
 * static weak maps keyed by entity and shared by every caster.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.ExplosiveTagRenderers;
import net.mcreator.iceeramen.particle.GreatFireballEmberParticle;
import net.mcreator.iceeramen.particle.GreatFireballFlameParticle;
import net.mcreator.iceeramen.particle.GreatFireballSmokeParticle;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterAlliance;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.monster.IMob;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Both a mod element, registered with id 2618 in the constructor, and a Forge event subscriber
 * whose static handlers advance the pending sequences.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ExplosiveTagEntities extends IceeramenModElements.ModElement {
	public static final String NPC_JUTSU_ID = "npc_explosive_tag";
	public static final String VEST_JUTSU_ID = "npc_tag_vest";
	public static final String BEE_JUTSU_ID = "npc_bee_bomb";
	/**
	 * Parameter names looked up under a jutsu id through NpcFightRuntime: a boolean flag for
	 * drills and a numeric count.
	 */
	public static final String DRILL_PARAM = "drill";
	public static final String COUNT_PARAM = "count";
	public static final String DAMAGE_TYPE = "iceeramen_explosive_tag";
	/**
	 * Persistent-data key holding the next drill pattern index; castNpc reads it and stores it
	 * plus one on every drill cast, so successive casts walk through the patterns.
	 */
	static final String DRILL_INDEX_KEY = "iceeramen_tag_drill_index";

	/**
	 * Looked up in IceeramenModElements.sounds at blast time; when the lookup yields null only the
	 * second, quieter layer plays.
	 */
	private static final ResourceLocation EXPLOSION_SOUND = new ResourceLocation("iceeramen", "tsuchigumo_explosion");
	/**
	 * One pending throw sequence per caster. Weak keys let a collected caster drop out, and
	 * entries are also removed explicitly. A present key makes canThrowTags refuse a new cast.
	 */
	private static final Map<LivingEntity, TagSequence> SEQUENCES = new WeakHashMap<>();
	/**
	 * For each entity, the last game tick on which each sound channel played: slot 0 is ignition
	 * and slot 1 is the blast.
	 */
	private static final Map<Entity, long[]> SOUND_GATES = new WeakHashMap<>();

	/**
	 * The paper tag itself, registered under NPC_JUTSU_ID; it does not request velocity updates
	 * and has an update interval of 10.
	 */
	public static final EntityType<ExplosiveTagEntity> EXPLOSIVE_TAG = (EntityType<ExplosiveTagEntity>) (Object) EntityType.Builder
			.<ExplosiveTagEntity>func_220322_a(ExplosiveTagEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(10).setCustomClientFactory(ExplosiveTagEntity::new).func_200706_c()
			.func_220321_a(0.45F, 0.1F).func_206830_a(NPC_JUTSU_ID).setRegistryName(NPC_JUTSU_ID);

	/**
	 * The blast carrier spawned by presentBlast, with the widest tracking range of the four types
	 * (96).
	 */
	public static final EntityType<ExplosiveTagBlastEntity> TAG_BLAST = (EntityType<ExplosiveTagBlastEntity>) (Object) EntityType.Builder
			.<ExplosiveTagBlastEntity>func_220322_a(ExplosiveTagBlastEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(ExplosiveTagBlastEntity::new).func_200706_c()
			.func_220321_a(1.0F, 1.0F).func_206830_a("npc_explosive_tag_blast").setRegistryName("npc_explosive_tag_blast");

	/**
	 * The vest entity, updated every 3 ticks.
	 */
	public static final EntityType<TagVestEntity> TAG_VEST = (EntityType<TagVestEntity>) (Object) EntityType.Builder
			.<TagVestEntity>func_220322_a(TagVestEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(TagVestEntity::new).func_200706_c()
			.func_220321_a(0.6F, 1.8F).func_206830_a(VEST_JUTSU_ID).setRegistryName(VEST_JUTSU_ID);

	/**
	 * Bee bombs are the only type here that asks for velocity updates, and they have the shortest
	 * update interval (2).
	 */
	public static final EntityType<KamizuruBeeBombEntity> BEE_BOMB = (EntityType<KamizuruBeeBombEntity>) (Object) EntityType.Builder
			.<KamizuruBeeBombEntity>func_220322_a(KamizuruBeeBombEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(KamizuruBeeBombEntity::new).func_200706_c()
			.func_220321_a(0.35F, 0.35F).func_206830_a(BEE_JUTSU_ID).setRegistryName(BEE_JUTSU_ID);

	/**
	 * Length of the aim ray for a thrown player tag; placing uses the shorter PLAYER_PLACE_RANGE.
	 */
	public static final double PLAYER_THROW_RANGE = 14.0D;
	public static final double PLAYER_PLACE_RANGE = 4.5D;
	/**
	 * Fuse for placed player tags; thrown player tags use a fixed 30 ticks in throwPlayerTag.
	 */
	public static final int PLAYER_PLACED_FUSE_TICKS = 100;

	/**
	 * Snapshot of one NPC cast: the target's UUID, its position when the cast began (anchor), the
	 * placements, one thrown flag per placement, the start tick and a seed. lastTargetFeet starts
	 * at anchor and is refreshed while the target can be found.
	 */
	private static final class TagSequence {
		final UUID targetId;
		final Vector3d anchor;
		final List<ExplosiveTagBalance.Placement> placements;
		final boolean[] thrown;
		final long startTick;
		final int seed;
		Vector3d lastTargetFeet;

		TagSequence(UUID targetId, Vector3d anchor, List<ExplosiveTagBalance.Placement> placements, long startTick, int seed) {
			this.targetId = targetId;
			this.anchor = anchor;
			// The list is copied, so later changes to the caller's list cannot shift indices away
			// from the thrown flags sized from it.
			this.placements = new ArrayList<>(placements);
			this.thrown = new boolean[placements.size()];
			this.startTick = startTick;
			this.seed = seed;
			this.lastTargetFeet = anchor;
		}

		/**
		 * Deterministic value in [0, 1): the fractional part of a scaled sine of seed and index.
		 * The same seed and index always give the same result, so each tag's paper yaw is fixed
		 * for the sequence.
		 */
		double random(int index) {
			double value = Math.sin(seed * 12.9898D + index * 78.233D) * 43758.5453D;
			return value - Math.floor(value);
		}
	}

	public ExplosiveTagEntities(IceeramenModElements instance) {
		super(instance, 2618);
		// Only on the client, the renderer model handler is also registered on the mod event bus;
		// DistExecutor takes the supplier-of-runnable form.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new ExplosiveTagRenderers.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// Hands the four entity types to the element registry as suppliers.
		elements.entities.add(() -> EXPLOSIVE_TAG);
		elements.entities.add(() -> TAG_BLAST);
		elements.entities.add(() -> TAG_VEST);
		elements.entities.add(() -> BEE_BOMB);
	}

	/**
	 * True only for an attached shinobi NPC whose NPC_JUTSU_ID move has the drill flag set; null
	 * and every other entity give false.
	 */
	public static boolean isDrillInstructor(@Nullable Entity entity) {
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity))
			return false;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		return NpcFightRuntime.isAttached(npc) && NpcFightRuntime.moveFlag(npc, NPC_JUTSU_ID, DRILL_PARAM);
	}

	/**
	 * Requires two distinct, non-null entities that both pass func_70089_S, sharing one
	 * ServerWorld. The caster must also have no pending sequence and no active vest, so a second
	 * sequence cannot start until the first ends.
	 */
	public static boolean canThrowTags(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
		return caster != null && target != null && caster.func_70089_S() && target.func_70089_S() && target != caster
				&& target.field_70170_p == caster.field_70170_p && caster.field_70170_p instanceof ServerWorld && !SEQUENCES.containsKey(caster)
				&& !TagVestEntity.hasActiveVest(caster);
	}

	public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canThrowTags(caster, target)) {
			return false;
		}
		// Angle in radians of the caster-to-target line, taken from the two coordinate
		// differences; used as the drill axis and as the fallback heading.
		double axis = Math.atan2(target.func_226281_cx_() - caster.func_226281_cx_(), target.func_226277_ct_() - caster.func_226277_ct_());
		List<ExplosiveTagBalance.Placement> placements;
		String bark;
		// The drill index is stored incremented before the pattern is built, so the next cast gets
		// the next pattern. The bark key is the pattern name lowercased with Locale.ROOT, so it
		// does not change with the system locale.
		if (isDrillInstructor(caster)) {
			int index = caster.getPersistentData().func_74762_e(DRILL_INDEX_KEY);
			caster.getPersistentData().func_74768_a(DRILL_INDEX_KEY, index + 1);
			ExplosiveTagBalance.Pattern pattern = ExplosiveTagBalance.drillPattern(index);
			placements = ExplosiveTagBalance.drill(pattern, axis);
			bark = "drill." + pattern.name().toLowerCase(Locale.ROOT);
		} else {
			Vector3d motion = target.func_213322_ci();
			// The target's horizontal motion sets the heading only when its squared length exceeds
			// 0.0009, a speed above 0.03 per tick. For example, motion (0.02, y, 0.02) squares to
			// 0.0008 and falls back to axis.
			double heading = motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c > 0.0009D
					? Math.atan2(motion.field_72449_c, motion.field_72450_a)
					: axis;
			// Count defaults to 3 when the move has no count parameter and is then clamped by
			// clampSequenceCount.
			int count = ExplosiveTagBalance
					.clampSequenceCount(NpcFightRuntime.moveParam(caster, NPC_JUTSU_ID, COUNT_PARAM, 3.0D));
			placements = ExplosiveTagBalance.sequence(count, heading);
			bark = "tags";
		}
		// Only the target's UUID is kept, so each tick resolves it afresh; its current position
		// becomes the fixed anchor, and the world time becomes the start tick.
		TagSequence sequence = new TagSequence(target.func_110124_au(), target.func_213303_ch(), placements,
				caster.field_70170_p.func_82737_E(), caster.func_70681_au().nextInt());
		SEQUENCES.put(caster, sequence);
		NpcFightRuntime.bark(caster, bark);
		caster.func_70661_as().func_75499_g();
		// Ticking right away throws any placement with zero delay on the cast tick rather than on
		// the next living update.
		tickSequence(caster, sequence);
		return true;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Skips worlds flagged field_72995_K. The isEmpty check returns early when no sequence is
		// pending.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K || SEQUENCES.isEmpty())
			return;
		TagSequence sequence = SEQUENCES.get(entity);
		if (sequence == null)
			return;
		// A caster that fails func_70089_S or is flagged field_70128_L drops its sequence, and its
		// unthrown tags are never thrown.
		if (!entity.func_70089_S() || entity.field_70128_L) {
			SEQUENCES.remove(entity);
			return;
		}
		tickSequence(entity, sequence);
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Skipped when func_201670_d is true. Otherwise every sequence whose caster belongs to the
		// unloading world is discarded, so entries do not outlive that world.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		SEQUENCES.keySet().removeIf(entity -> entity == null || entity.field_70170_p == event.getWorld());
	}

	private static void tickSequence(LivingEntity caster, TagSequence sequence) {
		// An attached NPC whose fight is no longer live abandons its sequence. Unattached NPCs and
		// other casters carry on.
		if (caster instanceof ShinobiNpcEntity.CustomEntity && NpcFightRuntime.isAttached((ShinobiNpcEntity.CustomEntity) caster)
				&& !NpcFightRuntime.isFightLive((ShinobiNpcEntity.CustomEntity) caster)) {
			SEQUENCES.remove(caster);
			return;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		long elapsed = world.func_82737_E() - sequence.startTick;
		Entity found = world.func_217461_a(sequence.targetId);
		// If the target cannot be resolved, fails func_70089_S or has changed worlds, the last
		// known position is kept. Tracking tags then land where it was last seen.
		if (found instanceof LivingEntity && found.func_70089_S() && found.field_70170_p == world)
			sequence.lastTargetFeet = found.func_213303_ch();
		boolean threw = false;
		// Each unthrown placement whose delay has elapsed is thrown. With delays 0, 10 and 20, a
		// tick at elapsed 10 throws indices 0 and 1 if they are still pending.
		for (int index = 0; index < sequence.placements.size(); index++) {
			if (sequence.thrown[index])
				continue;
			ExplosiveTagBalance.Placement placement = sequence.placements.get(index);
			if (placement.delayTicks > elapsed)
				continue;
			// The flag is set before the ground lookup, so a placement with no ground below is
			// consumed and skipped, not retried on later ticks.
			sequence.thrown[index] = true;
			// Tracking placements are offset from the target's latest position; the others are
			// offset from the anchor captured at cast time.
			Vector3d base = placement.trackTarget ? sequence.lastTargetFeet : sequence.anchor;
			double x = base.field_72450_a + placement.dx;
			double z = base.field_72449_c + placement.dz;
			Double ground = groundTop(world, x, base.field_72448_b, z);
			if (ground == null)
				continue;
			float paperYaw = (float) (sequence.random(index) * 360.0D);
			// The tag rests 0.012 above the ground top. Its seed is the sequence seed XOR a
			// per-index product, so sibling tags differ. threw becomes true if any spawn succeeds,
			// and then the caster swings its main hand once.
			threw |= throwTag(caster, new Vector3d(x, ground + 0.012D, z), placement.fuseTicks, placement.proximity, paperYaw,
					sequence.seed ^ (index * -1640531527));
		}
		if (threw)
			caster.func_184609_a(Hand.MAIN_HAND);
		// The sequence ends only when every flag is set. An empty placement list therefore
		// finishes and is removed on its first tick.
		boolean done = true;
		for (boolean thrown : sequence.thrown)
			done &= thrown;
		if (done)
			SEQUENCES.remove(caster);
	}

	private static boolean throwTag(LivingEntity caster, Vector3d rest, int fuse, boolean proximity, float paperYaw, int seed) {
		// The tag is configured to travel from the caster's hand to the rest point; the return
		// value is whether the world accepted the spawn.
		ExplosiveTagEntity tag = new ExplosiveTagEntity(EXPLOSIVE_TAG, caster.field_70170_p);
		tag.configure(caster, rest, handPosition(caster), fuse, proximity, paperYaw, seed);
		return caster.field_70170_p.func_217376_c(tag);
	}

	static Vector3d handPosition(LivingEntity caster) {
		// Offsets the caster's position 0.36 along a right vector and 0.3 along a forward vector,
		// both built from field_70761_aq converted to radians, and raises it to 72% of
		// func_213302_cg.
		float yaw = caster.field_70761_aq * ((float) Math.PI / 180F);
		double forwardX = -MathHelper.func_76126_a(yaw);
		double forwardZ = MathHelper.func_76134_b(yaw);
		double rightX = -MathHelper.func_76134_b(yaw);
		double rightZ = -MathHelper.func_76126_a(yaw);
		return caster.func_213303_ch().func_72441_c(rightX * 0.36D + forwardX * 0.3D, caster.func_213302_cg() * 0.72D,
				rightZ * 0.36D + forwardZ * 0.3D);
	}

	// Scans downward from just above baseY and returns the top of the first
	// usable collision shape, not merely the block's Y coordinate.
	@Nullable
	static Double groundTop(World world, double x, double baseY, double z) {
		BlockPos.Mutable pos = new BlockPos.Mutable();
		// Nine samples, from two blocks above baseY down to six below, each in the block
		// containing (x, baseY + dy, z).
		for (int dy = 2; dy >= -6; dy--) {
			pos.func_189532_c(x, baseY + dy, z);
			BlockState state = world.func_180495_p(pos);
			VoxelShape shape = state.func_196952_d(world, pos);
			// Blocks with an empty collision shape are passed over.
			if (shape.func_197766_b()) {
				continue;
			}
			double top = pos.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
			// Tops more than 1.6 above baseY are rejected, so a wall or overhang is not chosen.
			// With baseY 64.0, a full block at 66 (top 67) or at 65 (top 66) is skipped, but a
			// slab at 65 topping out at 65.5 passes.
			if (top > baseY + 1.6D) {
				continue;
			}
			// A full-height top covered by another collider is buried; partial
			// tops such as slabs are always accepted.
			BlockPos above = pos.func_177984_a();
			if (!world.func_180495_p(above).func_196952_d(world, above).func_197766_b() && top >= pos.func_177956_o() + 1.0D) {
				continue;
			}
			return top;
		}
		// Null when nothing in the window qualifies; NPC sequences then skip the placement, and
		// playerTagRest tries a lower window.
		return null;
	}

	// Placing uses the short reach; throwing uses the long reach and falls back
	// to the end of the aim ray when no block is hit.
	@Nullable
	public static Vector3d playerTagRest(ServerPlayerEntity player, boolean place) {
		double range = place ? PLAYER_PLACE_RANGE : PLAYER_THROW_RANGE;
		Vector3d eye = player.func_174824_e(1.0F);
		Vector3d look = player.func_70040_Z();
		Vector3d end = eye.func_178787_e(look.func_186678_a(range));
		BlockRayTraceResult hit = player.field_70170_p.func_217299_a(
				new RayTraceContext(eye, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, player));
		Vector3d point;
		// On a block hit, the point is pushed 0.3 out along the hit face's normal, so the ground
		// scan starts just off that face.
		if (hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
			Direction face = hit.func_216354_b();
			point = hit.func_216347_e().func_72441_c(face.func_82601_c() * 0.3D, face.func_96559_d() * 0.3D, face.func_82599_e() * 0.3D);
		} else if (place) {
			// A placement with no block hit falls back to 0.8 ahead along the look's horizontal
			// components and 0.2 above the player.
			point = player.func_213303_ch().func_72441_c(look.field_72450_a * 0.8D, 0.2D, look.field_72449_c * 0.8D);
		} else {
			point = end;
		}
		// Tries drops of 0, 8, 16 and 24. Each scans from two above to six below the lowered
		// point, so together they cover from 2 above to 30 below the point, and the first ground
		// found wins.
		for (int drop = 0; drop <= 24; drop += 8) {
			Double ground = groundTop(player.field_70170_p, point.field_72450_a, point.field_72448_b - drop, point.field_72449_c);
			if (ground != null) {
				return new Vector3d(point.field_72450_a, ground + 0.012D, point.field_72449_c);
			}
		}
		return null;
	}

	/**
	 * Fires for any IMob, any shinobi NPC, or a MobEntity whose func_70638_az() is the owner.
	 */
	static boolean isPlayerTrapTrigger(LivingEntity owner, LivingEntity candidate) {
		return candidate instanceof IMob || candidate instanceof ShinobiNpcEntity.CustomEntity
				|| candidate instanceof MobEntity && ((MobEntity) candidate).func_70638_az() == owner;
	}

	public static boolean throwPlayerTag(ServerPlayerEntity player, Vector3d rest, boolean place) {
		// False for null arguments, a non-server world or a player failing func_70089_S; no tag is
		// created then.
		if (player == null || rest == null || !(player.field_70170_p instanceof ServerWorld) || !player.func_70089_S())
			return false;
		// Paper yaw is the player's yaw plus a random spread of up to 30 degrees either way.
		float paperYaw = player.field_70177_z + (player.func_70681_au().nextFloat() - 0.5F) * 60.0F;
		int fuse = place ? PLAYER_PLACED_FUSE_TICKS : 30;
		ExplosiveTagEntity tag = new ExplosiveTagEntity(EXPLOSIVE_TAG, player.field_70170_p);
		// The place flag is passed as the proximity argument, so placed tags are proximity traps
		// with a 100-tick fuse, while thrown ones have neither and use 30 ticks.
		tag.configure(player, rest, playerHand(player), fuse, place, paperYaw, player.func_70681_au().nextInt());
		return player.field_70170_p.func_217376_c(tag);
	}

	static Vector3d playerHand(ServerPlayerEntity player) {
		// Starts from the eye position and moves 0.38 to the right and 0.45 along the look, then
		// down 0.42 plus 30% of the look's vertical part. Yaw comes from field_70177_z, unlike
		// handPosition.
		float yaw = player.field_70177_z * ((float) Math.PI / 180F);
		double rightX = -MathHelper.func_76134_b(yaw);
		double rightZ = -MathHelper.func_76126_a(yaw);
		Vector3d look = player.func_70040_Z();
		return player.func_174824_e(1.0F).func_72441_c(rightX * 0.38D + look.field_72450_a * 0.45D, -0.42D + look.field_72448_b * 0.3D,
				rightZ * 0.38D + look.field_72449_c * 0.45D);
	}

	public static boolean canArmVest(@Nullable ShinobiNpcEntity.CustomEntity caster) {
		// Needs a non-null caster that passes func_70089_S, in a ServerWorld, with no active vest.
		// It must also be attached to a fight or have func_110143_aJ at or below 35% of
		// func_110138_aP; with a value of 40 that means 14 or less.
		return caster != null && caster.func_70089_S() && caster.field_70170_p instanceof ServerWorld && !TagVestEntity.hasActiveVest(caster)
				&& (NpcFightRuntime.isAttached(caster) || caster.func_110143_aJ() <= caster.func_110138_aP() * 0.35D);
	}

	public static boolean castVestNpc(ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target) {
		if (!canArmVest(caster))
			return false;
		float yaw = caster.field_70761_aq;
		// The vest faces the caster's yaw unless a target shares the world. In that case the
		// target's bearing, converted from radians to degrees, is used minus 90.
		if (target != null && target.field_70170_p == caster.field_70170_p)
			yaw = (float) (MathHelper.func_181159_b(target.func_226281_cx_() - caster.func_226281_cx_(),
					target.func_226277_ct_() - caster.func_226277_ct_()) * 57.29577951308232D) - 90.0F;
		TagVestEntity vest = new TagVestEntity(TAG_VEST, caster.field_70170_p);
		vest.configure(caster, yaw, caster.func_70681_au().nextInt());
		// If the spawn is refused, nothing else changes and the cast reports failure.
		if (!caster.field_70170_p.func_217376_c(vest))
			return false;
		// Arming the vest cancels any pending tag sequence.
		SEQUENCES.remove(caster);
		caster.func_70661_as().func_75499_g();
		// The cooldown is raised to at least ten ticks past the vest's blast tick and is never
		// lowered.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), TagVestEntity.blastTick() + 10));
		NpcFightRuntime.bark(caster, "vest");
		return true;
	}

	public static boolean canSendBees(@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target) {
		if (caster == null || target == null || !caster.func_70089_S() || !target.func_70089_S() || target.field_70170_p != caster.field_70170_p
				|| !(caster.field_70170_p instanceof ServerWorld))
			return false;
		double distance = caster.func_70032_d(target);
		// Distance must lie between 4 and 24 inclusive, so a target 3.5 away is refused. The
		// caster also must have no live swarm.
		return distance >= 4.0D && distance <= 24.0D && !hasLiveSwarm(caster);
	}

	public static boolean hasLiveSwarm(LivingEntity caster) {
		// Searches the caster's bounding box grown by 48 for bee bombs that it owns and that pass
		// func_70089_S; bees farther away do not count.
		return !caster.field_70170_p
				.func_175647_a(KamizuruBeeBombEntity.class, caster.func_174813_aQ().func_186662_g(48.0D),
						bee -> bee.func_70089_S() && bee.isOwnedBy(caster))
				.isEmpty();
	}

	public static boolean castBeeBombNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canSendBees(caster, target))
			return false;
		// Defaults to five bees when no count parameter is set, then clamped by clampBeeCount.
		int count = ExplosiveTagBalance
				.clampBeeCount(NpcFightRuntime.moveParam(caster, BEE_JUTSU_ID, COUNT_PARAM, 5.0D));
		float yaw = caster.field_70761_aq * ((float) Math.PI / 180F);
		// This vector is the exact negation of the forward vector in handPosition. The hive point
		// sits 0.32 along it at 78% of func_213302_cg.
		Vector3d back = new Vector3d(MathHelper.func_76126_a(yaw), 0.0D, -MathHelper.func_76134_b(yaw));
		Vector3d hive = caster.func_213303_ch().func_178787_e(back.func_186678_a(0.32D))
				.func_72441_c(0.0D, caster.func_213302_cg() * 0.78D, 0.0D);
		int seed = caster.func_70681_au().nextInt();
		int spawned = 0;
		for (int slot = 0; slot < count; slot++) {
			// Slots are spread evenly around a circle; with four bees the angles are 0, 90, 180
			// and 270 degrees. Each launch is a 0.6 ring offset, 1.0 upward and 0.4 backward, and
			// each spawn point is nudged 0.12 outward and 0.03 higher per slot.
			double angle = Math.PI * 2.0D * slot / count;
			Vector3d launch = new Vector3d(Math.cos(angle) * 0.6D, 1.0D, Math.sin(angle) * 0.6D)
					.func_178787_e(back.func_186678_a(0.4D));
			KamizuruBeeBombEntity bee = new KamizuruBeeBombEntity(BEE_BOMB, caster.field_70170_p);
			bee.configure(caster, target, hive.func_72441_c(Math.cos(angle) * 0.12D, slot * 0.03D, Math.sin(angle) * 0.12D), launch, slot,
					count, seed ^ (slot * 49722305));
			if (caster.field_70170_p.func_217376_c(bee))
				spawned++;
		}
		// The cast counts as successful, and barks, if at least one bee spawned.
		if (spawned == 0)
			return false;
		NpcFightRuntime.bark(caster, "bee_bomb");
		return true;
	}

	static void detonate(ServerWorld world, Entity carrier, LivingEntity owner, Vector3d center, ExplosiveTagBalance.BlastProfile profile,
			int seed) {
		// Visuals and sound always play, even if the damage is absorbed later.
		presentBlast(world, owner, center, profile, seed);
		DurableJutsuBarrierDamageContext.runAreaImpact(() -> applyBlast(world, carrier, owner, center, profile));
	}

	private static void applyBlast(ServerWorld world, Entity carrier, LivingEntity owner, Vector3d center,
			ExplosiveTagBalance.BlastProfile profile) {
		// The jutsu id is chosen by profile identity: the VEST profile maps to the vest id, BEE to
		// the bee id and every other profile to the tag id.
		String requirement = profile == ExplosiveTagBalance.VEST ? VEST_JUTSU_ID : profile == ExplosiveTagBalance.BEE ? BEE_JUTSU_ID : NPC_JUTSU_ID;
		// The scope is closed by try-with-resources even on the early absorb return.
		try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterSphere(world, requirement, carrier, center, profile.radius)) {
			// If the sphere is absorbed, no target takes any damage.
			if (JutsuEffectContext.current().tryAbsorb()) {
				return;
			}
			DamageSource source = new EntityDamageSource(DAMAGE_TYPE, owner).func_94540_d();
			for (JutsuRadialCombat.PreparedRadialTarget prepared : JutsuRadialCombat.collectPreparedRadialTargets(world, owner, center,
					profile.radius)) {
				LivingEntity target = prepared.getTarget();
				// The owner, fight allies and targets rejected by either legality check are
				// skipped.
				if (target == owner || isFightAlly(owner, target)
						|| !JutsuRadialCombat.canAffectHostileTarget(owner, target)
						|| !YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target))
					continue;
				// Damage falls off with distance from the center; a target at a distance yielding
				// zero or less is skipped.
				float damage = ExplosiveTagBalance.damageAt(profile, prepared.getDistance());
				if (damage <= 0.0F) {
					continue;
				}
				JutsuRadialCombat.applyPreparedRadialHit(world, owner, center, profile.radius, 0.0D, target, source, damage,
						profile.horizontalKnockback, profile.upwardKnockback);
			}
		}
	}

	static boolean canTrigger(LivingEntity owner, LivingEntity candidate) {
		// The owner, allies and anything that cannot be affected never trigger a tag.
		if (candidate == owner || isFightAlly(owner, candidate)
				|| !JutsuRadialCombat.canAffectHostileTarget(owner, candidate))
			return false;
		// When the owner's encounter is private, a player triggers only if it can track that
		// owner; non-player candidates are not affected by privacy.
		if (candidate instanceof ServerPlayerEntity && NpcEncounterPrivacy.isPrivate(owner))
			return NpcEncounterPrivacy.canTrack((ServerPlayerEntity) candidate, owner);
		return true;
	}

	private static boolean isFightAlly(LivingEntity owner, LivingEntity target) {
		// resolve may yield null; Boolean.TRUE.equals treats null the same as false.
		return Boolean.TRUE.equals(NpcEncounterAlliance.resolve(owner, target));
	}

	static void presentBlast(ServerWorld world, @Nullable LivingEntity caster, Vector3d center,
			ExplosiveTagBalance.BlastProfile profile, int seed) {
		ExplosiveTagBlastEntity carrier = new ExplosiveTagBlastEntity(TAG_BLAST, world);
		Double ground = groundTop(world, center.field_72450_a, center.field_72448_b, center.field_72449_c);
		// The carrier receives the blast's height above the ground top, or -1 when no ground is
		// found within groundTop's window.
		carrier.configureBlast(caster, center, profile,
				ground == null ? -1.0F : (float) (center.field_72448_b - ground.doubleValue()), seed);
		world.func_217376_c(carrier);
		Vector3d up = new Vector3d(0.0D, 1.0D, 0.0D);
		// Channel 1 lets only the first blast per caster per tick make sound; every blast still
		// sends its visual.
		boolean audible = claimSoundGate(caster, world.func_82737_E(), 1);
		SoundEvent boom = IceeramenModElements.sounds.get(EXPLOSION_SOUND);
		// BEE uses pitch 1.5 and volume 0.8, VEST 0.9 and 2.4, and all others 1.25 and 1.3. The
		// second layer plays at 45% volume and 90% pitch, so a vest gives 1.08 and 0.81.
		float pitch = profile == ExplosiveTagBalance.BEE ? 1.5F
				: profile == ExplosiveTagBalance.VEST ? 0.9F : 1.25F;
		float volume = profile == ExplosiveTagBalance.VEST ? 2.4F : profile == ExplosiveTagBalance.BEE ? 0.8F : 1.3F;
		List<ServerPlayerEntity> viewers = privateViewers(caster);
		// A private encounter sends visuals and sound only to its viewers, with bit 4 added to the
		// burst variant; otherwise they are broadcast within 96 blocks. A null caster always takes
		// the broadcast path.
		if (viewers != null) {
			for (ServerPlayerEntity viewer : viewers) {
				JutsuVisualBurstNetwork.sendTo(viewer, 55, center, up, profile.burstScale, profile.burstVariant | 4, seed);
				if (!audible)
					continue;
				if (boom != null)
					viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(boom, SoundCategory.HOSTILE, center.field_72450_a,
							center.field_72448_b, center.field_72449_c, volume, pitch));
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187539_bB, SoundCategory.HOSTILE,
						center.field_72450_a, center.field_72448_b, center.field_72449_c, volume * 0.45F, pitch * 0.9F));
			}
		} else {
			JutsuVisualBurstNetwork.send(world, 55, center, up, profile.burstScale, profile.burstVariant, seed, 96.0D);
			if (!audible)
				return;
			if (boom != null)
				world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, boom, SoundCategory.HOSTILE,
						volume, pitch);
			world.func_184148_a(null, center.field_72450_a, center.field_72448_b, center.field_72449_c, SoundEvents.field_187539_bB,
					SoundCategory.HOSTILE, volume * 0.45F, pitch * 0.9F);
		}
	}

	static void playIgnition(Entity carrier, @Nullable LivingEntity caster) {
		// Channel 0 limits ignition sound to once per caster per tick; a null caster is never
		// limited.
		if (!(carrier.field_70170_p instanceof ServerWorld)
				|| !claimSoundGate(caster, carrier.field_70170_p.func_82737_E(), 0))
			return;
		// Pitch ranges from 1.55 to 1.75, and the sound plays 0.2 above the carrier at volume
		// 0.45.
		float pitch = 1.55F + carrier.field_70170_p.field_73012_v.nextFloat() * 0.2F;
		List<ServerPlayerEntity> viewers = privateViewers(caster);
		if (viewers != null) {
			for (ServerPlayerEntity viewer : viewers) {
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187616_bj, SoundCategory.HOSTILE,
						carrier.func_226277_ct_(), carrier.func_226278_cu_() + 0.2D, carrier.func_226281_cx_(), 0.45F, pitch));
			}
		} else {
			carrier.field_70170_p.func_184148_a(null, carrier.func_226277_ct_(), carrier.func_226278_cu_() + 0.2D, carrier.func_226281_cx_(),
					SoundEvents.field_187616_bj, SoundCategory.HOSTILE, 0.45F, pitch);
		}
	}

	private static boolean claimSoundGate(@Nullable Entity caster, long gameTime, int channel) {
		// A null caster is never gated and always gets true.
		if (caster == null)
			return true;
		long[] last = SOUND_GATES.get(caster);
		if (last == null) {
			// Both channels start at Long.MIN_VALUE, so the first claim on any tick succeeds.
			last = new long[] { Long.MIN_VALUE, Long.MIN_VALUE };
			SOUND_GATES.put(caster, last);
		}
		// Two blasts from one caster on the same tick: the first claim records the tick and
		// returns true, and the second returns false.
		if (last[channel] == gameTime)
			return false;
		last[channel] = gameTime;
		return true;
	}

	@Nullable
	static List<ServerPlayerEntity> privateViewers(@Nullable LivingEntity caster) {
		// Null means the encounter is public and callers broadcast. A non-null list, even an empty
		// one, limits output to those players, so an empty list sends nothing.
		return caster instanceof ShinobiNpcEntity.CustomEntity && NpcEncounterPrivacy.isPrivate(caster)
				? NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) caster)
				: null;
	}

	// Embers follow the burn front as it crosses the paper from back to front.
	static void emitBurningTagParticles(ExplosiveTagEntity tag) {
		World world = tag.field_70170_p;
		// Runs only when the world is flagged field_72995_K and the tag is lit.
		if (!world.field_72995_K || !tag.isLit(0.0F))
			return;
		float progress = tag.getBurnProgress(0.0F);
		// Progress at or above 0.999 counts as burnt out, and no embers are emitted.
		if (progress >= 0.999F)
			return;
		float yaw = tag.getPaperYaw() * ((float) Math.PI / 180F);
		// The front moves from -0.3125 to +0.3125 along the paper as progress goes from 0 to 1; at
		// progress 0.5 it sits at 0. Sideways jitter spans 0.15625 either way.
		double localZ = -0.3125D + progress * 0.625D;
		// Racing tags emit two bursts per tick, each with its own budget key.
		int rate = tag.isRacing() ? 2 : 1;
		for (int burst = 0; burst < rate; burst++) {
			double localX = (world.field_73012_v.nextDouble() - 0.5D) * 0.3125D;
			Vector3d front = rotateFlat(localX, localZ, yaw).func_72441_c(tag.func_226277_ct_(), tag.func_226278_cu_() + 0.02D,
					tag.func_226281_cx_());
			emitFrontParticles(world, front, tag.func_145782_y() * 31 + tag.field_70173_aa * 7 + burst, tag.field_70173_aa, 1.0F);
		}
	}

	static void emitVestParticles(TagVestEntity vest, @Nullable LivingEntity owner) {
		World world = vest.field_70170_p;
		if (!world.field_72995_K || owner == null)
			return;
		float yaw = owner.field_70761_aq;
		// Six strips are checked. A lit strip emits only when its index plus the vest's age is
		// even, so neighbouring strips take turns tick by tick.
		for (int index = 0; index < 6; index++) {
			if (!vest.isLit(index, 0.0F) || (vest.field_70173_aa + index) % 2 != 0)
				continue;
			float burn = vest.burn(index, 0.0F);
			Vector3d front = TagPaperGeometry.vestFrontPosition(owner, yaw, index, burn);
			emitFrontParticles(world, front, vest.func_145782_y() * 131 + index * 17 + vest.field_70173_aa, vest.field_70173_aa, 1.15F);
		}
	}

	// A single ember under each armed bomb, every other tick.
	static void emitBeeParticles(KamizuruBeeBombEntity bee) {
		World world = bee.field_70170_p;
		// Stinger bees and unarmed bees never emit, and the rest emit only on even ticks.
		if (!world.field_72995_K || bee.isStinger() || !bee.isArmed(0.0F) || bee.field_70173_aa % 2 != 0)
			return;
		Vector3d at = bee.func_213303_ch().func_72441_c(0.0D, -0.18D, 0.0D);
		int key = bee.func_145782_y() * 53 + bee.field_70173_aa;
		// The ember is dropped when the ambient visual budget refuses its key.
		if (!JutsuVisualBudget.tryConsumeAmbient(world, at, key))
			return;
		GreatFireballEmberParticle.setNextScale(0.32F);
		world.func_195594_a(GreatFireballEmberParticle.particle, at.field_72450_a, at.field_72448_b, at.field_72449_c,
				(world.field_73012_v.nextDouble() - 0.5D) * 0.03D,
				0.01D + world.field_73012_v.nextDouble() * 0.02D,
				(world.field_73012_v.nextDouble() - 0.5D) * 0.03D);
	}

	private static void emitFrontParticles(World world, Vector3d front, int key, int age, float scale) {
		// Each layer asks the budget with its own key (key, key + 1 and key + 2), so one refusal
		// does not block the others. The ember can appear on every call, the flame on every third
		// age and the smoke when age mod 4 is 1.
		if (JutsuVisualBudget.tryConsumeAmbient(world, front, key)) {
			GreatFireballEmberParticle.setNextScale(0.34F * scale);
			world.func_195594_a(GreatFireballEmberParticle.particle, front.field_72450_a, front.field_72448_b, front.field_72449_c,
					(world.field_73012_v.nextDouble() - 0.5D) * 0.035D,
					0.025D + world.field_73012_v.nextDouble() * 0.035D,
					(world.field_73012_v.nextDouble() - 0.5D) * 0.035D);
		}
		if (age % 3 == 0 && JutsuVisualBudget.tryConsumeAmbient(world, front, key + 1)) {
			// The flame's scale is fixed at 0.08; only the ember and smoke follow the scale
			// argument.
			GreatFireballFlameParticle.setNextScale(0.08F);
			world.func_195594_a(GreatFireballFlameParticle.particle, front.field_72450_a, front.field_72448_b + 0.03D,
					front.field_72449_c, 0.0D, 0.012D, 0.0D);
		}
		if (age % 4 == 1 && JutsuVisualBudget.tryConsumeAmbient(world, front, key + 2)) {
			GreatFireballSmokeParticle.setNextScale(0.42F * scale);
			world.func_195594_a(GreatFireballSmokeParticle.particle, front.field_72450_a, front.field_72448_b + 0.08D,
					front.field_72449_c, (world.field_73012_v.nextDouble() - 0.5D) * 0.02D, 0.02D,
					(world.field_73012_v.nextDouble() - 0.5D) * 0.02D);
		}
	}

	/**
	 * The result is a purely horizontal offset with y always 0; callers add the world position
	 * afterwards.
	 */
	static Vector3d rotateFlat(double localX, double localZ, float yawRadians) {
		double cos = MathHelper.func_76134_b(yawRadians);
		double sin = MathHelper.func_76126_a(yawRadians);
		// Rotates a local horizontal offset by the given yaw.
		return new Vector3d(localX * cos - localZ * sin, 0.0D, localX * sin + localZ * cos);
	}
}
