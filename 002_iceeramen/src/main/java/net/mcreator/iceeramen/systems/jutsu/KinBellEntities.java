/*
 * Defines and registers two entity types whose server tick writes cast state into synced data
 * parameters, while the client rebuilds each position from that same data every tick rather than
 * relying on velocity updates. A senbon entity rides the caster's hand, writes two aim points once
 * its target is confirmed, then sweeps each needle lane every tick for a body or block and records
 * where that lane stopped. A chime entity is pinned each tick to the caster's bell hand, the
 * victim or a fixed anchor, depending on its kind, and removes itself by age, fade, session end or
 * distance. Both resolve their owner by network id every tick and remove themselves once that
 * owner is gone, dead or in another world. Spawn data carries the owner id and age, so a client
 * that starts tracking late begins at the server's age.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.KinBellRenderers;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.registries.ForgeRegistries;

// World entities for Kin's bell jutsu: the bell senbon pair (one bell needle
// and one silent needle) and the bell chime family (the caster's tell, the
// illusion decoy that follows a genjutsu victim, and the placed string bell).
// Both are short-lived, never saved, and carry their state in synced data.
@IceeramenModElements.ModElement.Tag
public final class KinBellEntities extends IceeramenModElements.ModElement {

	/**
	 * Registers the mod element under its numeric sort id. Only on the physical client, it adds
	 * the renderer model handler to the mod event bus; the nested supplier keeps renderer classes
	 * from loading on a dedicated server.
	 */
	public KinBellEntities(IceeramenModElements instance) {
		super(instance, 2644);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new KinBellRenderers.ModelRegisterHandler()));
	}

	// Custom bell sound ids.
	static final ResourceLocation JINGLE_SOUND = new ResourceLocation("iceeramen", "kin_bell_jingle");
	/**
	 * Both ids are resolved through the sound registry on every play, so an id with no registered
	 * sound mutes that sound instead of failing.
	 */
	static final ResourceLocation CHIME_SOUND = new ResourceLocation("iceeramen", "kin_bell_chime");

	@Override
	public void initElements() {
		// Both types are added as suppliers of the static fields below, so the fields are only
		// read after class initialisation has built them.
		elements.entities.add(() -> BELL_SENBON);
		elements.entities.add(() -> BELL_CHIME);
	}

	/**
	 * Reports whether the senbon wind-up or the bell genjutsu ring is active for this NPC; both
	 * delegated checks receive the nullable argument as is.
	 */
	public static boolean ownsTick(@Nullable ShinobiNpcEntity.CustomEntity npc) {
		return KinBellSenbon.isWindingUp(npc) || KinBellGenjutsu.isRinging(npc);
	}

	/**
	 * Runs the same two checks as ownsTick, but accepts any living entity rather than only the mod
	 * NPC type.
	 */
	public static boolean isScripted(@Nullable LivingEntity npc) {
		return KinBellSenbon.isWindingUp(npc) || KinBellGenjutsu.isRinging(npc);
	}

	// ---- Registrations --------------------------------------------------------

	public static final EntityType<BellSenbonEntity> BELL_SENBON = (EntityType<BellSenbonEntity>) EntityType.Builder
			.<BellSenbonEntity>func_220322_a(BellSenbonEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(BellSenbonEntity::new).func_220321_a(0.25f, 0.25f)
			.func_206830_a("npc_bell_senbon").setRegistryName("npc_bell_senbon");

	/**
	 * As with the senbon type above, velocity updates are off because clients recompute position
	 * from synced data each tick. The chime box is 0.30 wide and high, the senbon's 0.25, and both
	 * track within 64 blocks at a 3-tick update interval.
	 */
	public static final EntityType<BellChimeEntity> BELL_CHIME = (EntityType<BellChimeEntity>) EntityType.Builder
			.<BellChimeEntity>func_220322_a(BellChimeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(BellChimeEntity::new).func_220321_a(0.30f, 0.30f)
			.func_206830_a("npc_bell_genjutsu").setRegistryName("npc_bell_genjutsu");

	// ---- Senbon pair ------------------------------------------------------------

	public static final class BellSenbonEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/**
		 * Network id of the casting entity, -1 until spawn writes it; it is resolved every tick,
		 * so losing the owner ends the pair.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187192_b);
		/**
		 * FROM is the hand point at launch, BELL and SILENT are the two aim points, and each STOP
		 * holds that lane's stopped distance from FROM, or -1 while it still flies.
		 */
		private static final DataParameter<Float>
				FROM_X = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				FROM_Y = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				FROM_Z = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				BELL_X = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				BELL_Y = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				BELL_Z = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				SILENT_X = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				SILENT_Y = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				SILENT_Z = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				BELL_STOP = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c),
				SILENT_STOP = EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187193_c);
		/**
		 * Bit mask of lanes stuck in a wall: 1 for the bell lane, 2 for the silent lane, so 3
		 * means both are stuck.
		 */
		private static final DataParameter<Integer> STUCK =
				EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187192_b);
		/**
		 * Set once the aim points are written; before that the entity rides the caster's hand.
		 */
		private static final DataParameter<Boolean> AIMED =
				EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187198_h);
		/**
		 * The server's tick count, mirrored each tick so the client age never trails the server's.
		 */
		private static final DataParameter<Integer> SERVER_AGE =
				EntityDataManager.func_187226_a(BellSenbonEntity.class, DataSerializers.field_187192_b);
		/**
		 * Held only on the server and neither synced nor saved, so a client never knows the
		 * target.
		 */
		@Nullable
		private UUID targetId;
		public boolean jingleStarted;

		/**
		 * Client factory for the spawn packet; the packet's contents are not read here but later,
		 * by readSpawnData.
		 */
		public BellSenbonEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BELL_SENBON, world);
		}

		/**
		 * No clipping and no gravity, because each tick places the entity directly. The
		 * frustum-check flag keeps it rendered even when its small box is out of view.
		 */
		public BellSenbonEntity(EntityType<? extends BellSenbonEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/** Server: spawns the senbon pair in the caster's hand; it aims at
		 * {@code target} once the wind-up ends. */
		@Nullable
		static BellSenbonEntity spawn(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
			// Placed at the hand point for age 0 with a full partial tick. Returns null if the
			// world refuses the entity, so callers must handle a failed spawn.
			BellSenbonEntity senbon = new BellSenbonEntity(BELL_SENBON, caster.field_70170_p);
			senbon.field_70180_af.func_187227_b(OWNER_ID, caster.func_145782_y());
			// Only the UUID is kept, so targetEntity looks the target up again on every use and
			// notices when it is gone.
			senbon.targetId = target.func_110124_au();
			Vector3d hand = senbon.handPoint(caster, 0, 1);
			senbon.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
			return caster.field_70170_p.func_217376_c(senbon) ? senbon : null;
		}

		@Override
		protected void func_70088_a() {
			// Defaults for every synced value: both -1 stops mark the lanes as still flying, and
			// the owner id stays -1 until spawn writes the real one.
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(FROM_X, 0f);
			field_70180_af.func_187214_a(FROM_Y, 0f);
			field_70180_af.func_187214_a(FROM_Z, 0f);
			field_70180_af.func_187214_a(BELL_X, 0f);
			field_70180_af.func_187214_a(BELL_Y, 0f);
			field_70180_af.func_187214_a(BELL_Z, 0f);
			field_70180_af.func_187214_a(SILENT_X, 0f);
			field_70180_af.func_187214_a(SILENT_Y, 0f);
			field_70180_af.func_187214_a(SILENT_Z, 0f);
			field_70180_af.func_187214_a(BELL_STOP, -1f);
			field_70180_af.func_187214_a(SILENT_STOP, -1f);
			field_70180_af.func_187214_a(STUCK, 0);
			field_70180_af.func_187214_a(AIMED, false);
			field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// Looked up by network id on whichever side runs; it is null when the id resolves to
			// nothing or to a non-living entity.
			Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Nullable
		LivingEntity targetEntity() {
			// UUID lookup is a server-world call, so the target can only be resolved on the
			// server; a dead target also yields null.
			if (targetId == null || !(field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity = ((ServerWorld) field_70170_p).func_217461_a(targetId);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		public boolean isLaunched() {
			return field_70180_af.func_187225_a(AIMED);
		}

		public float castAge(float partialTicks) {
			// The partial tick is clamped to 0..1 before it is added, so age 12 with partial 0.4
			// gives 12.4.
			return field_70173_aa + MathHelper.func_76131_a(partialTicks, 0f, 1f);
		}

		/** Throw pose for the caster during the first 18 ticks of the cast. */
		@Override
		@Nullable
		public float[] storyPoseRig(float ageTicks) {
			return ageTicks > 18f ? null : KinBellMath.throwRig(ageTicks);
		}

		/** The throwing hand at the given cast age, in world space. */
		public Vector3d handPoint(LivingEntity caster, float age, float partialTicks) {
			return KinBellEntities.bodyPoint(caster, KinBellMath.handOffset(age), partialTicks);
		}

		// ---- Cast data (shared by both lanes) ---------------------------------

		public Vector3d from() {
			return new Vector3d(field_70180_af.func_187225_a(FROM_X), field_70180_af.func_187225_a(FROM_Y),
					field_70180_af.func_187225_a(FROM_Z));
		}

		public Vector3d aim(boolean silent) {
			return silent
					? new Vector3d(field_70180_af.func_187225_a(SILENT_X), field_70180_af.func_187225_a(SILENT_Y),
							field_70180_af.func_187225_a(SILENT_Z))
					: new Vector3d(field_70180_af.func_187225_a(BELL_X), field_70180_af.func_187225_a(BELL_Y),
							field_70180_af.func_187225_a(BELL_Z));
		}

		/** The flight's heading (origin → aim point). */
		public Vector3d heading(boolean silent) {
			// A near-zero offset (squared length under 1e-8, as when every point is still 0 before
			// aiming) falls back to +Z, so callers never normalise a zero vector.
			Vector3d delta = aim(silent).func_178788_d(from());
			return delta.func_189985_c() < 1.0E-8 ? new Vector3d(0, 0, 1)
					: delta.func_72432_b();
		}

		/** Flown distance where the lane stopped, or -1 while it still flies. */
		public double stopDistance(boolean silent) {
			return field_70180_af.func_187225_a(silent ? SILENT_STOP : BELL_STOP);
		}

		public boolean isStuck(boolean silent) {
			// Masks STUCK with 2 for the silent lane or 1 for the bell lane; for example, STUCK 2
			// reports stuck for the silent lane only.
			return (field_70180_af.func_187225_a(STUCK) & (silent ? 2 : 1)) != 0;
		}

		/** Tip position of a launched needle at a fractional age, or null when
		 * it is not in flight. */
		@Nullable
		public Vector3d needleTip(boolean silent, float age) {
			// Before launch there is no flight path; the client tick then falls back to the hand
			// point.
			if (!isLaunched()) {
				return null;
			}
			// Each lane gets its own flight time from the cast age; a non-positive value is
			// treated as not yet flying.
			float flight = KinBellMath.flightAge(age, silent);
			if (flight <= 0f) {
				return null;
			}
			double stop = stopDistance(silent);
			if (stop >= 0) {
				// Once arrived the needle is gone, unless it stuck in a wall,
				// where it stays for 30 more ticks.
				float arrived = KinBellMath.arrivalAge(silent, stop);
				if (age >= arrived && (!isStuck(silent) || age > arrived + 30f)) {
					return null;
				}
			}
			// The tip is FROM plus the heading scaled by the flown distance, and flown is also
			// passed the stop distance for this lane.
			return from().func_178787_e(heading(silent).func_186678_a(KinBellMath.flown(flight, silent, stop)));
		}

		@Override
		public void func_70071_h_() {
			// The base tick runs first, then motion is zeroed every tick so only the explicit
			// placement below moves the entity.
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			LivingEntity caster = getOwnerEntity();
			if (field_70170_p.field_72995_K) {
				// Taking the max lets the synced server age pull a lagging client forward but
				// never rewinds it: local 10 and server 13 gives 13.
				this.field_70173_aa = Math.max(this.field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
				// Follow the bell needle's flight, or the hand before launch.
				Vector3d at = needleTip(false, this.field_70173_aa);
				// The hand fallback applies only before launch; after launch, a needle that has
				// vanished leaves the entity where it last stood.
				if (at == null && !isLaunched() && caster != null) {
					at = handPoint(caster, this.field_70173_aa, 1f);
				}
				if (at != null) {
					this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
				}
				// The renderer tick runs only on the physical client, and the client side returns
				// here, so it never runs hit detection.
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KinBellRenderers.tickSenbon(this));
				return;
			}
			// Published before any removal check so clients keep seeing the latest age.
			field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			// An owner that is gone, dead, removed or in another world, or an age past 71 ticks,
			// removes the pair whatever state its lanes are in.
			if (caster == null || !caster.func_70089_S() || caster.field_70128_L || caster.field_70170_p != field_70170_p
					|| this.field_70173_aa > 71) {
				this.func_70106_y();
				return;
			}
			if (!isLaunched()) {
				tickHold(caster);
				return;
			}
			// Both lanes fly; the pair ends once both have stopped and lingered.
			tickNeedle(caster, false);
			tickNeedle(caster, true);
			double bellStop = stopDistance(false);
			double silentStop = stopDistance(true);
			// Removal waits until both lanes have stopped and the age passes the later arrival
			// plus the 30-tick wall linger plus one tick. With arrivals at 20 and 24, the pair
			// goes on the first tick above 55.
			if (bellStop >= 0 && silentStop >= 0 && this.field_70173_aa > Math.max(
					KinBellMath.arrivalAge(false, bellStop),
					KinBellMath.arrivalAge(true, silentStop)) + 30f + 1f) {
				this.func_70106_y();
			}
		}

		private void tickHold(LivingEntity caster) {
			// Runs every tick before launch and keeps the entity on the hand. It jingles once at
			// age 2, and from age 9 on it resolves the target and writes the launch data, so
			// launch happens on the first tick from 9 on with a living target in this world.
			Vector3d hand = handPoint(caster, this.field_70173_aa, 1f);
			this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
			if (this.field_70173_aa == 2) {
				KinBellEntities.sound(caster, KinBellEntities.JINGLE_SOUND, hand, 1.3f, 1f);
			}
			if (this.field_70173_aa < 9) {
				return;
			}
			// A target that died, despawned or left the world ends the throw.
			LivingEntity target = targetEntity();
			if (target == null || target.field_70170_p != field_70170_p) {
				this.func_70106_y();
				return;
			}
			// Aims at 62% of the target's height above its feet, about 1.12 blocks up for a target
			// 1.8 tall.
			Vector3d chest = target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.62, 0.0);
			// Random side for the bell needle's aim.
			int side = this.field_70146_Z.nextBoolean() ? 1 : -1;
			Vector3d bell = KinBellMath.bellAim(hand, chest, side);
			// Only the silent aim is given the target's current motion; the bell aim uses the
			// chosen side instead.
			Vector3d silent = KinBellMath.silentAim(hand, chest, target.func_213322_ci());
			// FROM is fixed from here on, and all later flight maths measure distance from it.
			field_70180_af.func_187227_b(FROM_X, (float) hand.field_72450_a);
			field_70180_af.func_187227_b(FROM_Y, (float) hand.field_72448_b);
			field_70180_af.func_187227_b(FROM_Z, (float) hand.field_72449_c);
			field_70180_af.func_187227_b(BELL_X, (float) bell.field_72450_a);
			field_70180_af.func_187227_b(BELL_Y, (float) bell.field_72448_b);
			field_70180_af.func_187227_b(BELL_Z, (float) bell.field_72449_c);
			field_70180_af.func_187227_b(SILENT_X, (float) silent.field_72450_a);
			field_70180_af.func_187227_b(SILENT_Y, (float) silent.field_72448_b);
			field_70180_af.func_187227_b(SILENT_Z, (float) silent.field_72449_c);
			// Setting AIMED switches the next server tick from tickHold to the two lane sweeps.
			field_70180_af.func_187227_b(AIMED, true);
			// Only the mod NPC type swings its main hand for the throw.
			if (caster instanceof ShinobiNpcEntity.CustomEntity) {
				caster.func_184609_a(Hand.MAIN_HAND);
			}
			RockLeeTaijutsu.sound(caster, SoundEvents.field_187797_fA, hand, 0.45f, 1.7f);
		}

		/** One lane: sweeps the segment the needle flies this tick and stops it
		 * at the nearest legal living body (which it strikes), otherwise at the
		 * first block (where it sticks), otherwise at its maximum range. */
		private void tickNeedle(LivingEntity caster, boolean silent) {
			// A lane that has stopped is never swept again, so each needle hits at most once.
			if (stopDistance(silent) >= 0) {
				return;
			}
			float flight = KinBellMath.flightAge(this.field_70173_aa, silent);
			if (flight <= 0f) {
				return;
			}
			Vector3d from = from();
			Vector3d heading = heading(silent);
			// Both distances use stop -1, the unstopped flight, so this tick's segment runs from
			// last tick's point to this tick's point; distances 6 and 9 sweep the three blocks
			// between them.
			double prevDist = KinBellMath.flown(flight - 1f, silent, -1);
			double curDist = KinBellMath.flown(flight, silent, -1);
			Vector3d prev = from.func_178787_e(heading.func_186678_a(prevDist));
			Vector3d cur = from.func_178787_e(heading.func_186678_a(curDist));
			// First block collider along this tick's segment.
			BlockRayTraceResult wall = field_70170_p.func_217299_a(
					new RayTraceContext(prev, cur,
							RayTraceContext.BlockMode.COLLIDER,
							RayTraceContext.FluidMode.NONE, this));
			// Wall distance is measured from FROM, not from prev, so it compares directly with
			// body and stop distances; -1 means no block lies in the segment.
			double wallDist = wall != null && wall.func_216346_c() == RayTraceResult.Type.BLOCK
					? from.func_72438_d(wall.func_216347_e())
					: -1;
			// Nearest living body whose padded box the segment enters, in front of any wall.
			LivingEntity body = null;
			double bodyDist = Double.MAX_VALUE;
			// The search box is the segment's bounds grown by 1.2 on every side, and the filter
			// drops the caster and dead entities up front.
			List<LivingEntity> occupants = new ArrayList<>(field_70170_p.func_175647_a(LivingEntity.class,
					new AxisAlignedBB(prev, cur).func_186662_g(1.2),
					candidate -> candidate != null && candidate.func_70089_S() && candidate != caster));
			for (LivingEntity candidate : occupants) {
				// Each candidate's box is padded by 0.18. If the segment starts inside it, the
				// entry is the start point; otherwise it is where the segment first crosses the
				// box, or no entry at all.
				Vector3d entry = candidate.func_174813_aQ().func_186662_g(0.18).func_72318_a(prev)
						? prev
						: candidate.func_174813_aQ().func_186662_g(0.18).func_216365_b(prev, cur).orElse(null);
				if (entry == null) {
					continue;
				}
				double entryDist = from.func_72438_d(entry);
				// Candidates no nearer than the best so far, or beyond the wall, are skipped
				// before the legality test, so a wall shields any body behind it.
				if (entryDist >= bodyDist || wallDist >= 0 && entryDist > wallDist) {
					continue;
				}
				// Only candidates that AmeSenbonShower.legalHit accepts become the hit, so a
				// nearer body it refuses does not block an accepted one behind it.
				if (AmeSenbonShower.legalHit(caster, candidate)) {
					body = candidate;
					bodyDist = entryDist;
				}
			}
			// A body hit takes priority over a wall, and a wall over running out of range at 26
			// blocks; a lane that matches none of these keeps flying next tick.
			if (body != null) {
				// The needle stops in the body it hits.
				stop(silent, bodyDist, false);
				strike(caster, body, silent, from.func_178787_e(heading.func_186678_a(bodyDist)));
			} else if (wallDist >= 0) {
				// Stuck in the wall, pulled back slightly from its surface.
				stop(silent, Math.max(0, wallDist - 0.04), true);
				RockLeeTaijutsu.sound(caster, SoundEvents.field_187731_t, wall.func_216347_e(), 0.4f, 1.9f);
			} else if (curDist >= 26.0) {
				// The stop is set to exactly 26 even if this tick flew past it, so a stored stop
				// never exceeds the range.
				stop(silent, 26.0, false);
			}
		}

		/** Records the distance where a lane stopped and whether it stuck in a wall. */
		private void stop(boolean silent, double distance, boolean stuck) {
			// Distances are stored as floats. The STUCK bit is OR-ed in, so setting one lane's bit
			// keeps the other lane's bit.
			field_70180_af.func_187227_b(silent ? SILENT_STOP : BELL_STOP, (float) distance);
			if (stuck) {
				field_70180_af.func_187227_b(STUCK, field_70180_af.func_187225_a(STUCK) | (silent ? 2 : 1));
			}
		}

		/** Deals one needle's damage, ignoring the body's invulnerability frames;
		 * they are restored when the hit is refused. */
		private void strike(LivingEntity caster, LivingEntity body, boolean silent,
				Vector3d at) {
			// The source names this entity as the direct cause and the caster as the one credited.
			DamageSource bind = DamageSource.func_76356_a(this, caster);
			// Invulnerability ticks are cleared so both lanes can land on the same body in quick
			// succession; the saved value is put back only if the hit is refused.
			int iFrames = body.field_70172_ad;
			body.field_70172_ad = 0;
			// The silent needle deals 3 and the bell needle 2; the call's result decides which
			// sound plays below.
			boolean landed = ShinobiDamageFeedbackAttribution.attack(caster, body,
					bind, silent ? 3f : 2f);
			if (!landed) {
				body.field_70172_ad = iFrames;
				RockLeeTaijutsu.sound(caster, SoundEvents.field_187767_eL, at, 0.5f, 1.6f);
				return;
			}
			RockLeeTaijutsu.sound(caster, SoundEvents.field_187731_t, at, 0.55f, 1.75f);
		}

		// ---- Entity plumbing ----------------------------------------------------

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Only the mod NPC type counts as the caster for encounter privacy; any other owner
			// gives null.
			LivingEntity caster = getOwnerEntity();
			return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
		}

		/**
		 * This override and the two after it return false, so the entity cannot be damaged,
		 * collided with or pushed.
		 */
		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			// Anything loaded from disk removes itself at once, so no senbon survives a reload.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
		}

		/**
		 * Returning false keeps the entity out of the chunk's saved data.
		 */
		@Override
		public boolean func_184198_c(CompoundNBT nbt) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawn packet is what makes writeSpawnData and readSpawnData run.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The order must match readSpawnData: owner id, then server age, both as var ints.
			buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Requires a payload before reading and no leftover bytes after it, which ties this
			// read to the exact write format above.
			StrictPacketValidator.requirePayload(buffer, "Bell senbon spawn data");
			field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			// A negative age from the wire is floored at 0.
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Bell senbon spawn data");
		}
	}

	// ---- Bell chime: tell, illusion decoy and string bell ---------------------

	public static final class BellChimeEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/**
		 * These are the values of the synced KIND; readSpawnData clamps any received kind into
		 * 0..2.
		 */
		public static final int KIND_TELL = 0;
		public static final int KIND_ILLUSION = 1;
		public static final int KIND_STRING_BELL = 2;

		/**
		 * VICTIM_ID stays -1 unless the chime is an illusion.
		 */
		private static final DataParameter<Integer>
				OWNER_ID = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b),
				KIND = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b),
				VICTIM_ID = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b);
		/**
		 * BASE_YAW and RADIUS are set only for illusions, and ANCHOR only for string bells; RADIUS
		 * defaults to 4.5.
		 */
		private static final DataParameter<Float>
				BASE_YAW = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187193_c),
				RADIUS = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187193_c),
				ANCHOR_X = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187193_c),
				ANCHOR_Y = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187193_c),
				ANCHOR_Z = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187193_c);
		/**
		 * RING_AT starts at -100 and FADE_AT at -1; a negative value means no ring or no fade yet.
		 */
		private static final DataParameter<Integer>
				RING_AT = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b),
				FADE_AT = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b),
				SERVER_AGE = EntityDataManager.func_187226_a(BellChimeEntity.class, DataSerializers.field_187192_b);
		/** The genjutsu session an illusion lives for. */
		private int sessionId = -1;

		public BellChimeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(BELL_CHIME, world);
		}

		/**
		 * Uses the same placement flags as the senbon, because follow moves the chime directly
		 * every tick.
		 */
		public BellChimeEntity(EntityType<? extends BellChimeEntity> type, World world) {
			super((EntityType) type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(KIND, KIND_TELL);
			field_70180_af.func_187214_a(VICTIM_ID, -1);
			field_70180_af.func_187214_a(BASE_YAW, 0f);
			field_70180_af.func_187214_a(RADIUS, 4.5f);
			field_70180_af.func_187214_a(ANCHOR_X, 0f);
			field_70180_af.func_187214_a(ANCHOR_Y, 0f);
			field_70180_af.func_187214_a(ANCHOR_Z, 0f);
			field_70180_af.func_187214_a(RING_AT, -100);
			field_70180_af.func_187214_a(FADE_AT, -1);
			field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		/** The caster's bell tell, held in the bell hand. */
		@Nullable
		static BellChimeEntity spawnTell(ShinobiNpcEntity.CustomEntity caster) {
			// Placed at the bell hand for age 0; a refused spawn returns null.
			BellChimeEntity tell = new BellChimeEntity(BELL_CHIME, caster.field_70170_p);
			tell.field_70180_af.func_187227_b(OWNER_ID, caster.func_145782_y());
			tell.field_70180_af.func_187227_b(KIND, KIND_TELL);
			Vector3d hand = bodyPoint(caster, KinBellMath.bellHandOffset(0), 1f);
			tell.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
			return caster.field_70170_p.func_217376_c(tell) ? tell : null;
		}

		/** An illusion chime that follows the victim for the genjutsu session. */
		@Nullable
		static BellChimeEntity spawnIllusion(LivingEntity caster, LivingEntity victim, int sessionId) {
			BellChimeEntity decoy = new BellChimeEntity(BELL_CHIME, caster.field_70170_p);
			decoy.field_70180_af.func_187227_b(OWNER_ID, caster.func_145782_y());
			decoy.field_70180_af.func_187227_b(KIND, KIND_ILLUSION);
			decoy.field_70180_af.func_187227_b(VICTIM_ID, victim.func_145782_y());
			// Yaw from the victim toward the caster and their horizontal distance,
			// both fixed at cast time.
			float yaw = KinBellMath.yawToward(
					victim.func_226277_ct_(), victim.func_226281_cx_(), caster.func_226277_ct_(), caster.func_226281_cx_());
			// Horizontal distance only: a caster 3 blocks east and 4 south of the victim gives 5,
			// which decoyRadius turns into the stored radius.
			double distance = Math.sqrt(Math.pow(caster.func_226277_ct_() - victim.func_226277_ct_(), 2)
					+ Math.pow(caster.func_226281_cx_() - victim.func_226281_cx_(), 2));
			decoy.field_70180_af.func_187227_b(BASE_YAW, yaw);
			decoy.field_70180_af.func_187227_b(RADIUS, (float) KinBellMath.decoyRadius(distance));
			// The session id lives only in this field and is neither synced nor saved, so only the
			// server checks the session.
			decoy.sessionId = sessionId;
			decoy.func_70107_b(victim.func_226277_ct_(), victim.func_226278_cu_(), victim.func_226281_cx_());
			return caster.field_70170_p.func_217376_c(decoy) ? decoy : null;
		}

		/** A string bell anchored at {@code spot}. */
		@Nullable
		static BellChimeEntity spawnStringBell(LivingEntity caster, Vector3d spot) {
			BellChimeEntity bell = new BellChimeEntity(BELL_CHIME, caster.field_70170_p);
			bell.field_70180_af.func_187227_b(OWNER_ID, caster.func_145782_y());
			bell.field_70180_af.func_187227_b(KIND, KIND_STRING_BELL);
			// The anchor is stored as floats, and follow returns the bell to it every tick.
			bell.field_70180_af.func_187227_b(ANCHOR_X, (float) spot.field_72450_a);
			bell.field_70180_af.func_187227_b(ANCHOR_Y, (float) spot.field_72448_b);
			bell.field_70180_af.func_187227_b(ANCHOR_Z, (float) spot.field_72449_c);
			bell.func_70107_b(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
			return caster.field_70170_p.func_217376_c(bell) ? bell : null;
		}

		public int getKind() {
			return field_70180_af.func_187225_a(KIND);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		public int getVictimId() {
			return field_70180_af.func_187225_a(VICTIM_ID);
		}

		@Nullable
		public LivingEntity getVictim() {
			// Looked up by network id on each call; it is null when the id resolves to nothing
			// living.
			Entity entity = field_70170_p.func_73045_a(getVictimId());
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		public float getBaseYaw() {
			return field_70180_af.func_187225_a(BASE_YAW);
		}

		public double getRadius() {
			return field_70180_af.func_187225_a(RADIUS);
		}

		public Vector3d anchor() {
			return new Vector3d(field_70180_af.func_187225_a(ANCHOR_X), field_70180_af.func_187225_a(ANCHOR_Y),
					field_70180_af.func_187225_a(ANCHOR_Z));
		}

		/** Ticks since the ring beat, or -1 before any ring. */
		public float sinceRing(float age) {
			// A ring at 20 read at age 23.5 gives 3.5; any negative RING_AT, including the -100
			// default, gives -1.
			int ringAt = field_70180_af.func_187225_a(RING_AT);
			return ringAt < 0 ? -1f : age - ringAt;
		}

		public int fadeAt() {
			return field_70180_af.func_187225_a(FADE_AT);
		}

		public float age(float partialTicks) {
			// Clamps the partial tick to 0..1 the same way castAge does.
			return field_70173_aa + MathHelper.func_76131_a(partialTicks, 0f, 1f);
		}

		/** Ringing pose for the caster while an unfaded tell is within its first 42 ticks. */
		@Override
		@Nullable
		public float[] storyPoseRig(float ageTicks) {
			if (getKind() != KIND_TELL || fadeAt() >= 0 || ageTicks > 42f) {
				return null;
			}
			return KinBellMath.ringRig(ageTicks);
		}

		/** Marks the ring beat read through {@link #sinceRing} and plays the jingle. */
		void ring(LivingEntity caster) {
			// Stores the server tick so clients can compute sinceRing; the jingle plays 0.2 above
			// the anchor at a pitch between 1.08 and 1.22.
			field_70180_af.func_187227_b(RING_AT, this.field_70173_aa);
			KinBellEntities.sound(caster, KinBellEntities.JINGLE_SOUND,
					anchor().func_72441_c(0, 0.2, 0), 1.2f, 1.08f + this.field_70146_Z.nextFloat() * 0.14f);
		}

		/** Starts the fade; only the first call's tick is kept. */
		void fade() {
			// Later calls leave FADE_AT alone, so the 8-tick countdown cannot be restarted.
			if (fadeAt() < 0) {
				field_70180_af.func_187227_b(FADE_AT, this.field_70173_aa);
			}
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			LivingEntity caster = getOwnerEntity();
			int kind = getKind();
			if (field_70170_p.field_72995_K) {
				// Same catch-up rule as the senbon: the age only moves forward, up to the
				// server's.
				this.field_70173_aa = Math.max(this.field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
				follow(caster, kind);
				// Only a tell with a resolvable caster gets the client renderer tick.
				if (kind == KIND_TELL && caster != null) {
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> KinBellRenderers.tickChime(this));
				}
				return;
			}
			field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			// Unlike the senbon there is no shared age cap here; each kind's lifetime is checked
			// below.
			if (caster == null || !caster.func_70089_S() || caster.field_70128_L || caster.field_70170_p != field_70170_p) {
				this.func_70106_y();
				return;
			}
			follow(caster, kind);
			// A fade ends the chime 8 ticks later; otherwise each kind has its own lifetime.
			int fadeAt = fadeAt();
			// A fade at 10 removes the chime on tick 19, the first age above 18.
			if (fadeAt >= 0 && this.field_70173_aa > fadeAt + 8) {
				this.func_70106_y();
			} else if (kind == KIND_TELL && this.field_70173_aa > 60) {
				this.func_70106_y();
			} else if (kind == KIND_ILLUSION) {
				// An illusion with sessionId -1, as on any instance not made by spawnIllusion,
				// ends at once on the server, as does one whose session has ended or that has
				// passed 120 ticks.
				if (sessionId < 0 || !GenjutsuSessions.isSessionActive(sessionId)
						|| this.field_70173_aa > 120) {
					this.func_70106_y();
				}
			} else if (kind == KIND_STRING_BELL
					&& (this.field_70173_aa > 300
					|| caster.func_213303_ch().func_72438_d(anchor()) > 28.0)) {
				// The string bell expires with age or when its caster strays too far.
				this.func_70106_y();
			}
		}

		/**
		 * Shared by client and server so both place the chime the same way: a tell at the bell
		 * hand offset for its current age, an illusion at the victim's feet, a string bell at its
		 * anchor. When no position is found, the chime stays where it is.
		 */
		private void follow(@Nullable LivingEntity caster, int kind) {
			Vector3d at = null;
			if (kind == KIND_TELL && caster != null) {
				at = bodyPoint(caster, KinBellMath.bellHandOffset(this.field_70173_aa), 1f);
			} else if (kind == KIND_ILLUSION) {
				LivingEntity victim = getVictim();
				if (victim != null) {
					at = victim.func_213303_ch();
				}
			} else if (kind == KIND_STRING_BELL) {
				at = anchor();
			}
			if (at != null) {
				this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
			}
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// As with the senbon, only the mod NPC type counts as the caster for privacy.
			LivingEntity caster = getOwnerEntity();
			return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			// Anything loaded from disk removes itself at once, so no chime survives a reload.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT nbt) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The order must match readSpawnData: owner, kind, victim id, age.
			buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(getKind());
			buffer.func_150787_b(getVictimId());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Bell chime spawn data");
			field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			// Kind is clamped into 0..2, so an out-of-range value becomes the nearest kind; 7
			// reads as a string bell.
			field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(buffer.func_150792_a(), KIND_TELL, KIND_STRING_BELL));
			field_70180_af.func_187227_b(VICTIM_ID, buffer.func_150792_a());
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Bell chime spawn data");
		}
	}

	// ---- Shared helpers ---------------------------------------------------------

	/** A body-space offset (right, up, forward; scaled by the owner's height
	 * over 1.8) turned into world space by the owner's body yaw. On the client
	 * the yaw and position are interpolated by the partial tick. */
	public static Vector3d bodyPoint(LivingEntity caster, double[] offset, float pt) {
		// Offsets are sized for a body 1.8 tall, so a caster 0.9 tall halves every component.
		double scale = caster.func_213302_cg() / 1.8;
		// The client blends body yaw between the last and current tick; the server uses the
		// current body yaw.
		float yaw = caster.field_70170_p.field_72995_K
				? MathHelper.func_219799_g(pt, caster.field_70760_ar, caster.field_70761_aq)
				: caster.field_70761_aq;
		double rad = Math.toRadians(yaw);
		// At yaw 0 forward is +Z and right is -X; at yaw 90 forward is -X and right is -Z.
		Vector3d forward = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
		Vector3d right = new Vector3d(-Math.cos(rad), 0, -Math.sin(rad));
		// Interpolated feet on the client, the exact position on the server.
		Vector3d feet = caster.field_70170_p.field_72995_K
				? new Vector3d(
						MathHelper.func_219803_d(pt, caster.field_70169_q, caster.func_226277_ct_()),
						MathHelper.func_219803_d(pt, caster.field_70167_r, caster.func_226278_cu_()),
						MathHelper.func_219803_d(pt, caster.field_70166_s, caster.func_226281_cx_()))
				: caster.func_213303_ch();
		// The offset is applied as right, then up, then forward, each multiplied by the height
		// scale.
		return feet
				.func_178787_e(right.func_186678_a(offset[0] * scale))
				.func_72441_c(0, offset[1] * scale, 0)
				.func_178787_e(forward.func_186678_a(offset[2] * scale));
	}

	public static Vector3d stringHand(LivingEntity caster, float partialTicks) {
		// For a caster 1.8 tall at yaw 0 this gives feet plus (0.38, 0.78, 0.12): the -0.38 right
		// component puts the point 0.38 to the caster's left.
		return bodyPoint(caster, new double[]{-0.38, 0.78, 0.12}, partialTicks);
	}

	/** Plays a registered mod sound through RockLeeTaijutsu.sound; an
	 * unregistered id plays nothing. */
	static void sound(LivingEntity caster, ResourceLocation id, Vector3d at, float volume, float pitch) {
		// The id is looked up in the sound registry on every call, not cached.
		SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(id);
		if (sound != null) {
			RockLeeTaijutsu.sound(caster, sound, at, volume, pitch);
		}
	}

}
