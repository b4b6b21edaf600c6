/*
 * Defines and registers a short-lived, purely visual air-blast entity that a server-side owner
 * configures with an origin, direction, length and seed, and that removes itself after a fixed
 * number of ticks. Direction, length and seed live in synced entity data, while the owner id is a
 * plain field carried through save data and the spawn packet. Every read and write path passes
 * through the same validators, so bad metadata throws instead of producing a degenerate blast. On
 * the client each tick emits smoke and rope particles whose placement follows eased progress
 * curves derived from the entity's age.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.HyugaJutsuEntityRenderer;
import net.mcreator.iceeramen.particle.WindAirRopeParticle;
import net.mcreator.iceeramen.particle.WindAirSmokeParticle;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class HyugaJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Total lifetime in ticks; the entity removes itself once its age reaches this value.
	 */
	public static final int AIR_PALM_VISUAL_TICKS = 24;
	/**
	 * Ticks the head takes to travel from origin to the far end; most progress curves below scale
	 * age by this value.
	 */
	public static final int AIR_PALM_REVEAL_TICKS = 12;

	/**
	 * Built with a 96-block tracking range, updates every 3 ticks, no velocity syncing and a 1x1
	 * box; the custom client factory routes client spawns through the spawn-packet constructor.
	 */
	public static final EntityType<AirPalmBlastEntity> AIR_PALM_BLAST = (EntityType<AirPalmBlastEntity>) EntityType.Builder
			.<AirPalmBlastEntity>func_220322_a(AirPalmBlastEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(AirPalmBlastEntity::new).func_220321_a(1f, 1f)
			.func_206830_a("hyuga_air_palm_blast").setRegistryName("hyuga_air_palm_blast");

	public HyugaJutsuEntities(IceeramenModElements instance) {
		super(instance, 2008);
		// The renderer hook is only registered on the client distribution, so server code never
		// touches the renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new HyugaJutsuEntityRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> AIR_PALM_BLAST);
	}

	/**
	 * Visual blast entity: configure sets its state on the server, and the spawn packet and save
	 * data copy that state, each validated on read.
	 */
	public static class AirPalmBlastEntity extends Entity implements IEntityAdditionalSpawnData {

		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(AirPalmBlastEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(AirPalmBlastEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(AirPalmBlastEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> BLAST_LENGTH = EntityDataManager.func_187226_a(AirPalmBlastEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(AirPalmBlastEntity.class, DataSerializers.field_187192_b);
		// NBT type id that matches any numeric tag
		private static final int TAG_ANY_NUMERIC = 99;
		private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-6D;
		private static final float MIN_BLAST_LENGTH = 0.25F;
		/**
		 * -1 marks an unconfigured blast; save and spawn writes reject it, so configure must run
		 * before either.
		 */
		private int ownerId = -1;

		/**
		 * Ignores the packet itself; the extra fields arrive later through readSpawnData.
		 */
		public AirPalmBlastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(HyugaJutsuEntities.AIR_PALM_BLAST, world);
		}

		public AirPalmBlastEntity(EntityType<? extends AirPalmBlastEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Checks run in order: owner non-null, on a server-side world and alive, same world as the
		 * blast, then a finite origin; direction is normalized and length must lie in 0.25..12,
		 * otherwise an exception is thrown.
		 */
		public void configure(LivingEntity owner, Vector3d origin, Vector3d direction, double length, int seed) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Air Palm blast configuration");
			if (requiredOwner.field_70170_p != this.field_70170_p) {
				throw new IllegalStateException("Air Palm blast configuration requires owner and blast worlds to match.");
			}
			Vector3d requiredOrigin = requireFiniteVector(origin, "configuration origin");
			this.ownerId = requireOwnerId(requiredOwner.func_145782_y(), "configuration");
			this.func_70107_b(requiredOrigin.field_72450_a, requiredOrigin.field_72448_b, requiredOrigin.field_72449_c);
			this.setDirection(requireDirection(direction, "configuration direction"));
			this.setBlastLength(requireBlastLength(length, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
		}

		/**
		 * Defaults (direction +Z, length 1, seed 0) already pass the validators, so the getters
		 * work before configure.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(BLAST_LENGTH, 1.0F);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// These flags are set again each tick so they hold even if something else changes them
			// between ticks.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;

			if (this.field_70170_p.field_72995_K) {
				spawnClientAccents();
			}

			// With a limit of 24 the entity lives for ticks 0 through 23.
			if (this.field_70173_aa >= HyugaJutsuEntities.AIR_PALM_VISUAL_TICKS)
				this.func_70106_y();
		}

		/**
		 * Rebuilds the vector from the three synced floats and normalizes it again, throwing if
		 * the synced values are non-finite or near zero.
		 */
		public Vector3d getDirection() {
			return requireDirection(
					new Vector3d(this.field_70180_af.func_187225_a(DIR_X).floatValue(), this.field_70180_af.func_187225_a(DIR_Y).floatValue(),
							this.field_70180_af.func_187225_a(DIR_Z).floatValue()),
					"runtime direction");
		}

		public float getBlastLength() {
			return requireBlastLength(this.field_70180_af.func_187225_a(BLAST_LENGTH).floatValue(), "runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
		}

		public float getRevealProgress(float partialTicks) {
			return this.getHeadProgress(partialTicks);
		}

		/**
		 * Smoothstep of age/12 clamped to 0..1; for example age 6 gives travel 0.5 and head 0.5,
		 * and from age 12 on it stays at 1.
		 */
		public float getHeadProgress(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float travel = MathHelper.func_76131_a(age / AIR_PALM_REVEAL_TICKS, 0.0F, 1.0F);
			return travel * travel * (3.0F - 2.0F * travel);
		}

		/**
		 * Head minus a wake that grows from 0.16 to 0.32; at age 6 the wake is 0.24, so the tail
		 * sits at 0.5 - 0.24 = 0.26.
		 */
		public float getTailProgress(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float head = this.getHeadProgress(partialTicks);
			float wakeLength = 0.16F + 0.16F * MathHelper.func_76131_a(age / AIR_PALM_REVEAL_TICKS, 0.0F, 1.0F);
			return MathHelper.func_76131_a(head - wakeLength, 0.0F, 1.0F);
		}

		/**
		 * Holds at 1 through the reveal, then fades linearly over 10 ticks; age 17 gives 1 - 5/10
		 * = 0.5, and age 22 onward gives 0.
		 */
		public float getWakeProgress(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			if (age <= AIR_PALM_REVEAL_TICKS)
				return 1.0F;
			return MathHelper.func_76131_a(1.0F - (age - AIR_PALM_REVEAL_TICKS) / 10.0F, 0.0F, 1.0F);
		}

		/**
		 * Ramps from 0 at age 11 to 1 at age 16; age 13.5 gives 2.5/5 = 0.5.
		 */
		public float getImpactProgress(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			return MathHelper.func_76131_a((age - 11.0F) / 5.0F, 0.0F, 1.0F);
		}

		/**
		 * Rises from 0.45 to 1 during the reveal (age 6 gives 0.45 + 0.55*0.5 = 0.725), holds at 1
		 * through age 15, then falls over 9 ticks (age 19.5 gives 0.5).
		 */
		public float getPeakProgress(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			if (age < AIR_PALM_REVEAL_TICKS)
				return 0.45F + 0.55F * MathHelper.func_76131_a(age / AIR_PALM_REVEAL_TICKS, 0.0F, 1.0F);
			if (age <= 15.0F)
				return 1.0F;
			return MathHelper.func_76131_a(1.0F - (age - 15.0F) / 9.0F, 0.0F, 1.0F);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			// Each key must be present as a numeric tag and finite; direction and length pass the
			// same checks as configure, and a negative owner id throws.
			this.setDirection(readSavedDirection(compound));
			this.setBlastLength(readRequiredFloat(compound, "BlastLength"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(compound, "VisualSeed"));
			this.ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"), "saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			// Direction is written as floats already normalized by getDirection, matching the keys
			// readSavedDirection expects.
			Vector3d direction = this.getDirection();
			compound.func_74776_a("DirX", (float) direction.field_72450_a);
			compound.func_74776_a("DirY", (float) direction.field_72448_b);
			compound.func_74776_a("DirZ", (float) direction.field_72449_c);
			compound.func_74776_a("BlastLength", this.getBlastLength());
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74768_a("OwnerId", requireOwnerId(this.ownerId, "save write"));
		}

		/**
		 * Field order here must match readSpawnData exactly: three direction floats, length float,
		 * then seed and owner id.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			Vector3d direction = this.getDirection();
			buffer.writeFloat((float) direction.field_72450_a);
			buffer.writeFloat((float) direction.field_72448_b);
			buffer.writeFloat((float) direction.field_72449_c);
			buffer.writeFloat(this.getBlastLength());
			buffer.func_150787_b(this.getVisualSeed());
			buffer.func_150787_b(requireOwnerId(this.ownerId, "spawn write"));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Every field is read and validated into locals, and trailing bytes are rejected,
			// before any state changes, so a malformed packet leaves the entity untouched.
			Vector3d direction = requireDirection(
					new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()), "spawn packet direction");
			float blastLength = requireBlastLength(buffer.readFloat(), "spawn packet");
			int visualSeed = buffer.func_150792_a();
			int readOwnerId = requireOwnerId(buffer.func_150792_a(), "spawn packet");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Air Palm blast spawn data");
			this.setDirection(direction);
			this.setBlastLength(blastLength);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.ownerId = readOwnerId;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawning packet is what carries the writeSpawnData payload to clients.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Stores the normalized vector, so synced direction is always unit length when set through
		 * here.
		 */
		private void setDirection(Vector3d direction) {
			Vector3d safe = requireDirection(direction, "direction update");
			this.field_70180_af.func_187227_b(DIR_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) safe.field_72449_c);
		}

		private void setBlastLength(float length) {
			this.field_70180_af.func_187227_b(BLAST_LENGTH, requireBlastLength(length, "length update"));
		}

		/**
		 * Particles stop after age 20; progress values use partial tick 0 because this runs once
		 * per tick.
		 */
		private void spawnClientAccents() {
			if (this.field_70173_aa > 20 || this.field_70170_p == null)
				return;

			Vector3d direction = this.getDirection();
			// right is horizontal and perpendicular to direction, and up is their cross product,
			// giving a frame around the blast axis; up falls back to world up if the cross product
			// vanishes.
			Vector3d up = safeNormalize(right(direction).func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			Random random = this.field_70146_Z;
			float head = this.getHeadProgress(0.0F);
			float tail = this.getTailProgress(0.0F);
			float impact = this.getImpactProgress(0.0F);
			float peak = this.getPeakProgress(0.0F);
			// Only its low 24 bits are used; each particle puts its own alpha in the top byte.
			final int colorBase = 0x36BDEEFF;

			// A burst of 18 puffs only on ages 0 to 2, within 0.18 blocks of the origin.
			int rooted = this.field_70173_aa <= 2 ? 18 : 0;
			for (int i = 0; i < rooted; i++) {
				double angle = random.nextDouble() * Math.PI * 2.0D;
				double radius = 0.04D + random.nextDouble() * 0.22D;
				// The up component is scaled down, so the ring is an ellipse flattened vertically.
				Vector3d radial = right(direction).func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.74D));
				Vector3d position = this.func_213303_ch().func_178787_e(direction.func_186678_a(random.nextDouble() * 0.18D)).func_178787_e(radial);
				Vector3d tangent = direction.func_186678_a(0.25D + random.nextDouble() * 0.26D).func_178787_e(radial.func_186678_a(0.11D));
				int alpha = 34 + random.nextInt(48);
				float scale = 0.06F + random.nextFloat() * 0.09F;
				int life = 5 + random.nextInt(4);
				this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | (colorBase & 0xFFFFFF), scale, life, 230, 0.0F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c, tangent.field_72450_a, tangent.field_72448_b, tangent.field_72449_c);
			}

			// 32 ring puffs per tick while the head is still moving, 12 afterward.
			int newFluidRings = this.field_70173_aa < AIR_PALM_REVEAL_TICKS ? 32 : 12;
			for (int i = 0; i < newFluidRings; i++) {
				// Samples t in the band between tail and head; at head 0.5 and tail 0.26 the
				// window is 0.24 and t falls between 0.248 and 0.5, with clamping keeping t at or
				// above 0.02 near the start.
				double window = Math.max(0.035D, head - tail);
				double t = MathHelper.func_151237_a(head - random.nextDouble() * window * 1.05D, 0.02D, Math.max(0.025D, head));
				double radius = blastRadius(t) * (0.45D + random.nextDouble() * 0.55D);
				double angle = random.nextDouble() * Math.PI * 2.0D;
				Vector3d radial = right(direction).func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.7D));
				Vector3d position = this.func_213303_ch().func_178787_e(direction.func_186678_a(this.getBlastLength() * t)).func_178787_e(radial);
				Vector3d tangent = direction.func_186678_a(0.45D + t * 0.24D).func_178787_e(radial.func_186678_a(0.025D));
				// Alpha scales with peak progress and is clamped to 14..78.
				int alpha = Math.max(14, Math.min(78, (int) ((38.0D + random.nextDouble() * 38.0D) * peak)));
				float scale = 0.06F + random.nextFloat() * 0.155F;
				int life = 6 + random.nextInt(6);
				this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | (colorBase & 0xFFFFFF), scale, life, 220, 0.0F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c, tangent.field_72450_a, tangent.field_72448_b, tangent.field_72449_c);
			}

			// Rope strands: 22 per tick during the reveal, 8 after.
			int ropes = this.field_70173_aa < AIR_PALM_REVEAL_TICKS ? 22 : 8;
			for (int i = 0; i < ropes; i++) {
				double window = Math.max(0.04D, head - tail);
				double t = MathHelper.func_151237_a(head - random.nextDouble() * window, 0.025D, Math.max(0.03D, head));
				double radius = blastRadius(t) * (0.58D + random.nextDouble() * 0.36D);
				// Strands are spaced evenly around the axis, the whole set turns 0.48 radians per
				// tick, and a small random jitter is added.
				double angle = i * Math.PI * 2.0D / Math.max(1, ropes) + this.field_70173_aa * 0.48D + random.nextDouble() * 0.42D;
				Vector3d radial = right(direction).func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.7D));
				// Tangent to the circle at the strand's angle, giving the velocity a swirl around
				// the axis.
				Vector3d swirl = right(direction).func_186678_a(-Math.sin(angle) * 0.12D).func_178787_e(up.func_186678_a(Math.cos(angle) * 0.08D));
				Vector3d position = this.func_213303_ch().func_178787_e(direction.func_186678_a(this.getBlastLength() * t)).func_178787_e(radial);
				Vector3d velocity = direction.func_186678_a(0.52D + t * 0.22D).func_178787_e(swirl).func_178787_e(radial.func_186678_a(0.018D));
				int alpha = Math.max(22, Math.min(92, (int) ((48.0D + random.nextDouble() * 44.0D) * peak)));
				float width = 0.045F + random.nextFloat() * 0.08F;
				float ropeLength = 0.55F + random.nextFloat() * 1.15F;
				int life = 6 + random.nextInt(5);
				this.field_70170_p.func_195594_a(WindAirRopeParticle.rope((alpha << 24) | 0xDDFBFF, width, ropeLength, life, 240, 0.0F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}

			// With partial tick 0, impact is above zero only from age 12, so the end burst runs on
			// ages 12 to 16.
			if (impact > 0.0F && this.field_70173_aa <= 16) {
				Vector3d end = this.func_213303_ch().func_178787_e(direction.func_186678_a(this.getBlastLength()));
				for (int i = 0; i < 24; i++) {
					double angle = random.nextDouble() * Math.PI * 2.0D;
					double radius = blastRadius(1.0D) * (0.20D + random.nextDouble() * 0.58D);
					Vector3d radial = right(direction).func_186678_a(Math.cos(angle) * radius).func_178787_e(up.func_186678_a(Math.sin(angle) * radius * 0.72D));
					// Puffs sit at 12 to 30 percent of the end radius, so they cluster near the
					// far point.
					Vector3d position = end.func_178787_e(radial.func_186678_a(0.12D + random.nextDouble() * 0.18D));
					Vector3d velocity = direction.func_186678_a(0.12D + random.nextDouble() * 0.18D).func_178787_e(radial.func_186678_a(0.08D + random.nextDouble() * 0.05D));
					int alpha = 46 + random.nextInt(50);
					float scale = 0.06F + random.nextFloat() * 0.115F;
					int life = 5 + random.nextInt(5);
					this.field_70170_p.func_195594_a(WindAirSmokeParticle.smoke((alpha << 24) | (colorBase & 0xFFFFFF), scale, life, 230, 0.0F),
							position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
				}
			}
		}

		/**
		 * Cross-section radius along the blast at fraction t: 0.28 at t 0, 0.92 at t 0.5, and
		 * about 1.435 at t 1 after the taper that starts beyond t 0.76.
		 */
		private static double blastRadius(double t) {
			double eased = t * t * (3.0D - 2.0D * t);
			return 0.28D + eased * 1.28D - Math.max(0.0D, t - 0.76D) * 0.52D;
		}

		/**
		 * Rotates forward's horizontal part by 90 degrees; for forward (0,0,1) this gives
		 * (-1,0,0), and a vertical forward falls back to +X.
		 */
		private static Vector3d right(Vector3d forward) {
			Vector3d right = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
			if (right.func_189985_c() < MIN_DIRECTION_LENGTH_SQ)
				right = new Vector3d(1.0D, 0.0D, 0.0D);
			return safeNormalize(right, new Vector3d(1.0D, 0.0D, 0.0D));
		}

		private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
			// Null or near-zero vectors get the normalized fallback instead of dividing by a tiny
			// length.
			return vector != null && vector.func_189985_c() > MIN_DIRECTION_LENGTH_SQ ? vector.func_72432_b() : fallback.func_72432_b();
		}

		/**
		 * The source text only feeds exception messages; all three checks throw rather than return
		 * null.
		 */
		private static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
			if (owner == null)
				throw new IllegalArgumentException(source + " requires a jutsu owner.");
			if (owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
				throw new IllegalStateException(source + " requires a server-side jutsu owner.");
			if (!owner.func_70089_S())
				throw new IllegalStateException(source + " requires a live jutsu owner.");
			return owner;
		}

		private static Vector3d readSavedDirection(CompoundNBT compound) {
			return requireDirection(new Vector3d(readRequiredFloat(compound, "DirX"), readRequiredFloat(compound, "DirY"),
					readRequiredFloat(compound, "DirZ")), "saved data direction");
		}

		/**
		 * Finite, squared length at least 1e-6, then normalized; used by every path that sets or
		 * reads direction.
		 */
		private static Vector3d requireDirection(Vector3d direction, String source) {
			Vector3d requiredDirection = requireFiniteVector(direction, source);
			if (requiredDirection.func_189985_c() < MIN_DIRECTION_LENGTH_SQ)
				throw new IllegalStateException("Air Palm blast " + source + " is missing a valid direction.");
			return requiredDirection.func_72432_b();
		}

		private static Vector3d requireFiniteVector(Vector3d vector, String source) {
			if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c))
				throw new IllegalStateException("Air Palm blast " + source + " is missing finite vector metadata.");
			return vector;
		}

		/**
		 * Accepts 0.25 to 12 inclusive; NaN and infinities fail the finiteness check first.
		 */
		private static float requireBlastLength(double length, String source) {
			if (!Double.isFinite(length) || length < MIN_BLAST_LENGTH || length > 12.0D)
				throw new IllegalStateException("Invalid Air Palm blast length from " + source + ": " + length);
			return (float) length;
		}

		private static int requireOwnerId(int ownerId, String source) {
			if (ownerId < 0)
				throw new IllegalStateException("Invalid Air Palm blast owner id from " + source + ": " + ownerId);
			return ownerId;
		}

		/**
		 * The numeric-tag check means a missing key or a non-numeric value throws instead of
		 * reading as zero.
		 */
		private static int readRequiredInt(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException("Air Palm blast saved data is missing numeric " + key + ".");
			return compound.func_74762_e(key);
		}

		private static float readRequiredFloat(CompoundNBT compound, String key) {
			if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
				throw new IllegalStateException("Air Palm blast saved data is missing numeric " + key + ".");
			float value = compound.func_74760_g(key);
			// A numeric tag can still hold NaN or infinity, so float values are checked after
			// reading.
			if (!Float.isFinite(value))
				throw new IllegalStateException("Invalid Air Palm blast saved coordinate " + key + ": " + value);
			return value;
		}
	}
}
