package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * RaikageLariatVfx — the server handle for the Lariat visual rider.
 *
 * <p>{@link #startCharge} spawns one rider entity that follows the caster, and the
 * jutsu drives its phases explicitly through {@link #run}, {@link #flare} and
 * {@link #end}. {@link #spawnHit} and {@link #spawnWall} spawn fixed one-shot bursts.
 *
 * <p>Every phase value lives in {@link RaikageLariatVfxMath}.
 */
public final class RaikageLariatVfx {
	public static final EntityType<LariatVfxEntity> LARIAT_VFX = (EntityType<LariatVfxEntity>) EntityType.Builder.<LariatVfxEntity>func_220322_a(LariatVfxEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(LariatVfxEntity::new).func_220321_a(0.2f, 0.2f).func_206830_a("npc_lariat_vfx")
			.setRegistryName("npc_lariat_vfx");

	private RaikageLariatVfx() {}

	/**
	 * Spawns the charge rider at the caster and returns it.
	 * Returns null when the caster is missing, not on a server world, or the spawn is rejected.
	 */
	@Nullable
	public static LariatVfxEntity startCharge(LivingEntity user) {
		if (user == null || !(user.field_70170_p instanceof ServerWorld)) {
			return null;
		}
		LariatVfxEntity rider = new LariatVfxEntity(LARIAT_VFX, user.field_70170_p);
		rider.mode = RaikageLariatVfxMath.MODE_CHARGE;
		rider.privacyAnchor = user;
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.OWNER_ID, user.func_145782_y());
		double yaw = Math.toRadians(user.field_70761_aq);
		// Same atan2(z, x) convention as run(), with the facing taken as (-sin yaw, cos yaw). For
		// example, yaw 0 gives a heading of π/2, along +Z.
		rider.setStart(user.func_213303_ch(), Math.atan2(Math.cos(yaw), -Math.sin(yaw)));
		rider.func_70107_b(user.func_226277_ct_(), user.func_226278_cu_(), user.func_226281_cx_());

		// A rejected spawn yields null.
		return user.field_70170_p.func_217376_c(rider) ? rider : null;
	}

	/** (Re)starts the charge run from the given feet position and heading. */
	public static void run(@Nullable LariatVfxEntity rider, Vector3d launchFeet, double facingX, double facingZ) {
		// A null, dead or client-side rider is ignored. The phase ticks are only written here on
		// the server, and watchers receive them through the synced data.
		if (rider == null || !rider.func_70089_S() || rider.field_70170_p.field_72995_K) {
			return;
		}
		rider.setStart(launchFeet, Math.atan2(facingZ, facingX));
		// Calling run again overwrites RUN_TICK, so the run age restarts from this tick.
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.RUN_TICK, rider.field_70173_aa);
	}

	/** Marks the current tick as the rider's flare tick. */
	public static void flare(@Nullable LariatVfxEntity rider) {
		if (rider == null || !rider.func_70089_S() || rider.field_70170_p.field_72995_K) {
			return;
		}
		// Unlike end(), a repeated flare moves HIT_TICK to the latest call.
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.HIT_TICK, rider.field_70173_aa);
	}

	/** Releases the charge into its end animation. */
	public static void end(@Nullable LariatVfxEntity rider, boolean skid) {
		if (rider == null || !rider.func_70089_S() || rider.field_70170_p.field_72995_K) {
			return;
		}
		// endTick is one-shot: a repeated end call must not move it.
		if (rider.endTick() >= 0) {
			return;
		}
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.SKID, skid);
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.END_TICK, rider.field_70173_aa);
	}

	/** Spawns a standalone impact burst at the contact point (variant 1). */
	@Nullable
	public static LariatVfxEntity spawnHit(LivingEntity caster, Vector3d contact, double groundY, double forwardX, double forwardZ, @Nullable LivingEntity victim) {
		// A missing victim is sent as the -1 sentinel.
		return spawnFixed(caster, RaikageLariatVfxMath.MODE_HIT, contact, groundY, forwardX, forwardZ, victim == null ? -1 : victim.func_145782_y());
	}

	/** Spawns a standalone wall-slam burst at the wall point (variant 2). */
	@Nullable
	public static LariatVfxEntity spawnWall(LivingEntity caster, Vector3d wallPoint, double groundY, double inwardX, double inwardZ) {
		// Wall bursts never carry a victim.
		return spawnFixed(caster, RaikageLariatVfxMath.MODE_WALL, wallPoint, groundY, inwardX, inwardZ, -1);
	}

	@Nullable
	private static LariatVfxEntity spawnFixed(LivingEntity caster, int mode, Vector3d point, double groundY, double forwardX, double forwardZ, int victimId) {
		if (caster == null || !(caster.field_70170_p instanceof ServerWorld) || point == null) {
			return null;
		}
		LariatVfxEntity rider = new LariatVfxEntity(LARIAT_VFX, caster.field_70170_p);
		rider.mode = mode;
		rider.privacyAnchor = caster;
		rider.func_184212_Q().func_187227_b(LariatVfxEntity.OWNER_ID, caster.func_145782_y());
		// Fixed riders bake their heading at spawn and send it in the spawn data, not through
		// HEADING. A forward of (0, 1) gives π/2.
		rider.heading = (float) Math.atan2(forwardZ, forwardX);
		// Height of the point above the ground, clamped to 0..4 blocks.
		rider.groundDrop = (float) MathHelper.func_151237_a(point.field_72448_b - groundY, 0.0, 4.0);
		rider.victimId = victimId;
		// A fixed rider stays at this point; only charge riders follow the caster.
		rider.func_70107_b(point.field_72450_a, point.field_72448_b, point.field_72449_c);
		return caster.field_70170_p.func_217376_c(rider) ? rider : null;
	}

	/** Visual-only entity: follows the caster in charge mode, or plays a fixed burst at a point. */
	public static final class LariatVfxEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Every tick parameter defaults to -1, meaning "not yet", and the checks such as endTick()
		 * >= 0 rely on that sentinel.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187192_b);
		/** Tick the charge run started (-1 until run). */
		static final DataParameter<Integer> RUN_TICK = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187192_b);
		/** One-shot end start (-1 until the charge ends). */
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187192_b);
		/** Tick of the flare (-1 until flared). */
		static final DataParameter<Integer> HIT_TICK = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187192_b);
		/** Whether the end animation plays the skid. */
		static final DataParameter<Boolean> SKID = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187198_h);
		/** Server ticksExisted mirror for tracked watchers (~4 Hz), so a late joiner keeps the phase. */
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187192_b);
		/**
		 * The start point is synced as floats, so the double coordinates lose precision far from
		 * the origin.
		 */
		static final DataParameter<Float> START_X = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> START_Y = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> START_Z = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187193_c);
		static final DataParameter<Float> HEADING = EntityDataManager.func_187226_a(LariatVfxEntity.class, DataSerializers.field_187193_c);

		/** MODE_CHARGE / MODE_HIT / MODE_WALL; fixed after spawn. */
		int mode = RaikageLariatVfxMath.MODE_CHARGE;
		/** Spawn-baked heading (charge riders use the synced HEADING instead). */
		float heading;
		/** Height of the impact point above the ground, clamped to 0..4 blocks. */
		float groundDrop;
		/** Contact victim, -1 = none. */
		int victimId = -1;
		/** Caster that spawned this rider (server side). */
		@Nullable
		Entity privacyAnchor;
		/** Ticks the client has held age 0 while waiting for the caster to arrive. */
		int arrivalWait;

		public LariatVfxEntity(EntityType<? extends LariatVfxEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/**
		 * The packet is not read here. Mode, age and the burst fields arrive afterwards through
		 * readSpawnData.
		 */
		public LariatVfxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(LARIAT_VFX, world);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(RUN_TICK, -1);
			this.field_70180_af.func_187214_a(END_TICK, -1);
			this.field_70180_af.func_187214_a(HIT_TICK, -1);
			this.field_70180_af.func_187214_a(SKID, false);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(START_X, 0f);
			this.field_70180_af.func_187214_a(START_Y, 0f);
			this.field_70180_af.func_187214_a(START_Z, 0f);
			this.field_70180_af.func_187214_a(HEADING, 0f);
		}

		/** Sets the synced start point and heading of the charge run. */
		void setStart(Vector3d point, double heading) {
			this.field_70180_af.func_187227_b(START_X, (float) point.field_72450_a);
			this.field_70180_af.func_187227_b(START_Y, (float) point.field_72448_b);
			this.field_70180_af.func_187227_b(START_Z, (float) point.field_72449_c);
			this.field_70180_af.func_187227_b(HEADING, (float) heading);
		}

		public int mode() {
			return this.mode;
		}

		public int ownerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		@Nullable
		public LivingEntity owner() {
			Entity found = this.field_70170_p.func_73045_a(this.ownerId());
			return found instanceof LivingEntity ? (LivingEntity) found : null;
		}

		public int runTick() {
			return this.field_70180_af.func_187225_a(RUN_TICK);
		}

		public int endTick() {
			return this.field_70180_af.func_187225_a(END_TICK);
		}

		public int hitTick() {
			return this.field_70180_af.func_187225_a(HIT_TICK);
		}

		public boolean skid() {
			return this.field_70180_af.func_187225_a(SKID);
		}

		public Vector3d start() {
			return new Vector3d(this.field_70180_af.func_187225_a(START_X), this.field_70180_af.func_187225_a(START_Y), this.field_70180_af.func_187225_a(START_Z));
		}

		/** Charge riders read the synced heading; fixed riders the spawn-baked heading. */
		public float heading() {
			return this.mode == RaikageLariatVfxMath.MODE_CHARGE ? this.field_70180_af.func_187225_a(HEADING) : this.heading;
		}

		/** Blocks of height above the ground at the impact point. */
		public float groundDrop() {
			return this.groundDrop;
		}

		/** Contact victim, -1 when none. */
		public int victimId() {
			return this.victimId;
		}

		/** Per-rider variation seed for the renderer's accents. */
		public int seed() {
			// For example, id 3 gives 3 * 7919 + 17 = 23774. Large ids wrap in int arithmetic,
			// which still yields a stable seed.
			return this.func_145782_y() * 7919 + 17;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			if (this.mode != RaikageLariatVfxMath.MODE_CHARGE) {
				// Fixed riders: the client holds age 0 while the caster is still
				// arriving; the server removes them once their visuals end.
				if (this.field_70170_p.field_72995_K) {
					// The wait is capped at ARRIVAL_WAIT_TICKS (3). A caster that never comes
					// close therefore delays the burst by at most 3 ticks before the age advances
					// anyway.
					if (this.field_70173_aa == 0 && this.arrivalWait < RaikageLariatVfxMath.ARRIVAL_WAIT_TICKS) {
						LivingEntity caster = this.owner();
						// Only the horizontal distance counts; height difference is ignored.
						if (caster != null && RaikageLariatVfxMath.stillArriving(this.mode, caster.func_226277_ct_() - this.func_226277_ct_(), caster.func_226281_cx_() - this.func_226281_cx_())) {
							this.arrivalWait++;
							this.field_70173_aa = -1; // hold age 0 for another tick
						}
					}
					return;
				}
				// A hit burst is removed at age 45 (past 44), and a wall burst at age 51 (past
				// 50).
				if (this.field_70173_aa > RaikageLariatVfxMath.visualsEnd(this.mode)) {
					this.func_70106_y();
				}
				return;
			}
			LivingEntity caster = this.owner();
			if (caster != null) {
				// With no caster found, the rider stays where it last was.
				this.func_70107_b(caster.func_226277_ct_(), caster.func_226278_cu_(), caster.func_226281_cx_());
			}
			if (this.field_70170_p.field_72995_K) {
				// Late join: age continues from the mirrored server clock instead
				// of replaying the animation from frame zero.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				return;
			}
			// The mirror is written at ages 0, 5, 10 and so on, so a joining client can start up
			// to 4 ticks behind the server age.
			if (this.field_70173_aa % 5 == 0) {
				this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			}
			int end = this.endTick();
			// End the charge once the caster is gone, dead or in another world.
			if (end < 0 && (caster == null || !caster.func_70089_S() || caster.field_70128_L || caster.field_70170_p != this.field_70170_p)) {
				// This forced end records the current age once, because later ticks see end >= 0.
				end = this.field_70173_aa;
				this.field_70180_af.func_187227_b(END_TICK, end);
			}
			// 140 matches CHARGE_MAX_TICKS. For example, with end at age 50 the rider is removed
			// at age 81, the first age past end + 30.
			if (this.field_70173_aa > 140 || (end >= 0 && this.field_70173_aa > end + RaikageLariatVfxMath.CHARGE_LINGER_TICKS)) {
				this.func_70106_y();
			}
		}

		/** Privacy follows the spawning caster, else an NPC owner. */
		@Override
		@Nullable
		public Entity privacyCaster() {
			// privacyAnchor is set only when spawning on the server and is not part of the spawn
			// data. Client copies therefore fall back to the owner and report it only when that
			// owner is an NPC.
			if (this.privacyAnchor != null) {
				return this.privacyAnchor;
			}
			LivingEntity caster = this.owner();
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
		public boolean func_70112_a(double distance) {
			// This view distance (96 blocks, compared squared) matches the tracking range of 96.
			return distance < 96 * 96;
		}

		@Override
		protected void func_70037_a(CompoundNBT tag) {
			// Any rider restored from saved data is discarded at once, so bursts never outlive a
			// reload.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT tag) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT tag) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The write order must match readSpawnData field for field. The age is floored at 0
			// because the reader rejects negative ages.
			buffer.func_150787_b(this.mode);
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
			buffer.writeFloat(this.heading);
			buffer.writeFloat(this.groundDrop);
			buffer.func_150787_b(this.victimId);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The payload must be present and fully consumed; missing or extra bytes reject the
			// spawn.
			StrictPacketValidator.requirePayload(buffer, "Lariat visual spawn data");
			int mode = buffer.func_150792_a();
			int age = buffer.func_150792_a();
			float heading = buffer.readFloat();
			float groundDrop = buffer.readFloat();
			int victimId = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lariat visual spawn data");
			// An unknown mode, a negative age or a non-finite float aborts the spawn with an
			// exception. The victim id is taken as sent.
			if (!RaikageLariatVfxMath.validMode(mode) || age < 0 || !Float.isFinite(heading) || !Float.isFinite(groundDrop)) {
				throw new IllegalArgumentException("Invalid Lariat visual spawn data");
			}
			this.mode = mode;
			this.heading = heading;
			// Clamped again on the client so that it stays in the same 0..4 range the server used.
			this.groundDrop = MathHelper.func_76131_a(groundDrop, 0f, 4f);
			this.victimId = victimId;
			// Charge riders keep the sent age (age 0 is valid); fixed riders
			// spawned fresh start at -1 so their first tick is age 0.
			this.field_70173_aa = mode == RaikageLariatVfxMath.MODE_CHARGE || age > 0
					? Math.min(age, RaikageLariatVfxMath.visualsEnd(mode))
					: -1;
		}
	}
}
