package net.mcreator.iceeramen.systems.jutsu;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.DokiVfxRenderer;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Shared visual effects for Doki and the Tayuya-style casters:
 *
 * <ul>
 *   <li>{@link #notes} — music notes around the caster, optionally tied to a target.</li>
 *   <li>{@link #smoke} — a puff at a fixed world position.</li>
 *   <li>{@link #mist} — the phantom summon's shimmer.</li>
 *   <li>{@link #pose} — a story-kit pose driven on the caster.</li>
 * </ul>
 *
 * <p>Spawned server-side only. Every kind except smoke follows its owner each tick; its
 * {@link JutsuCollisionTransparent} flag lets jutsu passes go through it.
 */
public final class DokiVfx {

	private DokiVfx() {
	}

	/**
	 * Kind ids travel in the spawn data, and readSpawnData rejects any kind outside 0 to
	 * KIND_COUNT - 1. A new kind must sit below KIND_COUNT, and KIND_COUNT must be raised with it.
	 */
	public static final int NOTES = 0;
	public static final int SMOKE = 1;
	public static final int MIST = 2;
	/** A story pose driven on the owner. */
	public static final int POSE = 3;
	public static final int KIND_COUNT = 4;

	/** Note colour variants. */
	public static final int COLOUR_CLUB = 0;
	public static final int COLOUR_CLAW = 1;
	public static final int COLOUR_NEEDLE = 2;
	public static final int COLOUR_ALL = 3;
	public static final int COLOUR_COUNT = 4;

	/** Hard cap on any effect's lifetime (ticks). */
	public static final int MAX_LIFETIME_TICKS = 260;
	/** Extra ticks notes linger past their duration. */
	public static final int NOTES_TAIL_TICKS = 12;
	public static final int SMOKE_TICKS = 6;

	/**
	 * The tracking range of 96 matches the squared-distance check in func_70112_a. Velocity
	 * updates are off because the position is reset from the owner every tick. The client factory
	 * lets the Forge spawn message build the entity before readSpawnData fills it.
	 */
	public static final EntityType<VfxEntity> VFX = (EntityType<VfxEntity>) (EntityType<?>) EntityType.Builder
			.<VfxEntity>func_220322_a(VfxEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(VfxEntity::new).func_220321_a(0.2f, 0.2f).func_206830_a("npc_doki_vfx")
			.setRegistryName("npc_doki_vfx");

	/**
	 * Notes around the caster for {@code ticks}, capped at {@link #MAX_LIFETIME_TICKS}.
	 *
	 * @param colour    {@link #COLOUR_CLUB}/{@link #COLOUR_CLAW}/{@link #COLOUR_NEEDLE}/{@link #COLOUR_ALL}
	 */
	@Nullable
	public static VfxEntity notes(LivingEntity owner, @Nullable Entity marks, int colour, int ticks) {
		// An out-of-range colour is clamped, not rejected: 7 becomes COLOUR_ALL and -1 becomes
		// COLOUR_CLUB.
		return spawn(owner, NOTES, marks, MathHelper.func_76125_a(colour, 0, COLOUR_ALL), ticks, 1f, owner.func_213303_ch());
	}

	/** A short puff at {@code at}; world-anchored, since smoke does not follow its owner. */
	@Nullable
	public static VfxEntity smoke(LivingEntity privacy, Vector3d at, float scale) {
		// The scale is clamped to 0.5 to 4, the same range readSpawnData applies on the client.
		return spawn(privacy, SMOKE, null, 0, SMOKE_TICKS, MathHelper.func_76131_a(scale, 0.5f, 4f), at);
	}

	/** The phantom summon's shimmer, following its owner for {@code ticks}. */
	@Nullable
	public static VfxEntity mist(LivingEntity doki, int ticks) {
		return spawn(doki, MIST, null, 0, ticks, 1f, doki.func_213303_ch());
	}

	/**
	 * One story-kit pose on the caster. It lasts the pose's length plus two ticks, or the
	 * lifetime cap when {@link DokiPoseMath#length} reports no length.
	 */
	@Nullable
	public static VfxEntity pose(LivingEntity doki, int variant) {
		int clampedVariant = MathHelper.func_76125_a(variant, 0, DokiPoseMath.POSE_COUNT - 1);
		// A negative length means the pose has no fixed length.
		int visual = DokiPoseMath.length(clampedVariant);
		// A 30-tick pose gives 32 ticks, and spawn still caps the result at MAX_LIFETIME_TICKS.
		int baseTicks = visual < 0 ? MAX_LIFETIME_TICKS : visual + 2;
		return spawn(doki, POSE, null, clampedVariant, baseTicks, 1f,
				doki.func_213303_ch());
	}

	/**
	 * Returns null on the client, for a null owner or world, or when the world refuses the entity.
	 */
	@Nullable
	private static VfxEntity spawn(LivingEntity owner, int kind, @Nullable Entity target, int variant, int ticks,
			float scale, Vector3d at) {
		if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K)
			return null;
		VfxEntity vfx = new VfxEntity(VFX, owner.field_70170_p);
		vfx.kind = kind;
		vfx.owner = owner;
		// The id is kept beside the reference because the client only receives the id.
		vfx.ownerId = owner.func_145782_y();
		// -1 means no target; targetEntity treats any negative id as none.
		vfx.targetId = target == null ? -1 : target.func_145782_y();
		vfx.variant = variant;
		// 0 becomes 1 and 500 becomes 260.
		vfx.duration = MathHelper.func_76125_a(ticks, 1, MAX_LIFETIME_TICKS);
		vfx.scale = scale;
		// Owner-derived, not a constant, so effects started on the same tick don't animate in lockstep.
		vfx.seed = owner.func_70681_au().nextInt();
		// The position is set before the entity is added, so the first spawn packet carries it.
		vfx.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		return owner.field_70170_p.func_217376_c(vfx) ? vfx : null;
	}

	/** The synced effect entity; drawing is done by the client renderer. */
	public static final class VfxEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/** Server-authored age, used to bound the client's local age. */
		static final DataParameter<Integer> SERVER_AGE =
				EntityDataManager.func_187226_a(VfxEntity.class, DataSerializers.field_187192_b);
		/** The tick {@link #end} was called, or -1 while the effect has not been ended. */
		static final DataParameter<Integer> END_TICK =
				EntityDataManager.func_187226_a(VfxEntity.class, DataSerializers.field_187192_b);
		/** How far the client's age may run ahead of the synced server age. */
		static final int MAX_LEAD_TICKS = 2;

		/**
		 * These defaults hold only until the spawn data or the spawn call overwrites them.
		 */
		int kind, ownerId = -1, targetId = -1, variant, duration = 20, seed;
		float scale = 1f;
		@Nullable
		LivingEntity owner;

		public VfxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DokiVfx.VFX, world);
		}

		public VfxEntity(EntityType<? extends VfxEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		public int kind() { return kind; }
		public int variant() { return variant; }
		public int duration() { return duration; }
		public float scale() { return scale; }
		public int seed() { return seed; }
		public int ownerId() { return ownerId; }
		/** The synced end tick, or -1 while the effect has not been ended. */
		public int endTick() { return this.field_70180_af.func_187225_a(END_TICK); }

		/** The owner, or else the entity with the owner's id in this world; null if neither is known. */
		@Nullable
		public net.minecraft.entity.Entity ownerEntity() {
			if (owner != null)
				return owner;
			// The reference is only set server-side by spawn, so the client resolves the owner
			// through the synced id.
			return ownerId < 0 ? null : field_70170_p.func_73045_a(ownerId);
		}

		/** The target, if it is still in this world. */
		@Nullable
		public net.minecraft.entity.Entity targetEntity() {
			return targetId < 0 ? null : field_70170_p.func_73045_a(targetId);
		}

		/** Stamps the end tick once (server only); the effect then goes away after its tail. */
		public void end() {
			// Only the first call stamps the tick, so the tail always counts from the first end.
			if (!field_70170_p.field_72995_K && endTick() < 0)
				this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
		}

		@Nullable
		@Override
		public float[] storyPoseRig(float ageTicks) {
			if (kind != POSE)
				return null;
			// While the effect has not been ended, -1f is passed as the end age.
			int ending = endTick();
			return DokiPoseMath.rig(variant, ageTicks,
					ending < 0 ? -1f : ending);
		}

		@Override
		protected void func_70088_a() {
			// A new effect starts at age 0 with no end stamped.
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(END_TICK, -1);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed every tick; the position comes only from the owner or the spawn
			// point.
			this.func_213317_d(Vector3d.field_186680_a);
			Entity at = ownerEntity();
			// Everything but smoke stays on its owner while the owner is alive in this world.
			boolean followsOwner = kind != SMOKE && at != null && at.func_70089_S() && at.field_70170_p == field_70170_p;
			if (followsOwner) {
				this.func_70107_b(at.func_226277_ct_(), at.func_226278_cu_(), at.func_226281_cx_());
			}
			if (this.field_70170_p.field_72995_K) {
				// Keep the local age within a small lead of the synced server age.
				int serverAge = this.field_70180_af.func_187225_a(SERVER_AGE);
				// With a server age of 40, a local age of 45 becomes 42 and a local age of 30
				// becomes 40.
				this.field_70173_aa = MathHelper.func_76125_a(this.field_70173_aa, serverAge, serverAge + MAX_LEAD_TICKS);
				// The renderer is only referenced inside a client-only supplier, so a server never
				// loads it.
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> DokiVfxRenderer.tickClient(this));
				return;
			}
			// Publish the age before any removal, so the last packet carries it.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			int end = endTick();
			// On the server a null reference counts as gone.
			boolean ownerGone = owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != field_70170_p;
			// Notes linger past their duration; once ended, an effect lasts only its tail.
			int tail = kind == NOTES ? NOTES_TAIL_TICKS : 7;
			// Take notes with a duration of 40: they run to age 52. If ended at age 20, notes run
			// to 32 and other kinds to 27.
			boolean jutsuSpent = field_70173_aa > duration + (kind == NOTES ? NOTES_TAIL_TICKS : 0)
					|| end >= 0 && field_70173_aa > end + tail;
			// Smoke ignores the loss of its owner and ends only by age.
			if (jutsuSpent || field_70173_aa > MAX_LIFETIME_TICKS || (kind != SMOKE && ownerGone)) {
				this.func_70106_y();
			}
		}

		/** The owning shinobi NPC, whose privacy this effect follows; null for any other owner. */
		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity caster = owner;
			return caster instanceof ShinobiNpcEntity.CustomEntity ? caster : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false; // a wisp, not a target
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		/** Drawn out to 96 blocks. */
		@Override
		public boolean func_70112_a(double distance) {
			// Compared squared: 96 * 96 = 9216.
			return distance < 96.0 * 96.0;
		}

		/** Effects are not persisted: a loaded one removes itself. */
		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT nbt) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			// Declines to be written to save data, so no effect is stored with the chunk.
			return false;
		}

		@Override
		@SuppressWarnings("unchecked")
		public IPacket<?> func_213297_N() {
			// The Forge spawn packet is what carries writeSpawnData and readSpawnData.
			return (IPacket<?>) NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The field order must match readSpawnData exactly, since it reads with no tags.
			buffer.func_150787_b(kind);
			buffer.func_150787_b(ownerId);
			buffer.func_150787_b(targetId);
			buffer.func_150787_b(variant);
			buffer.func_150787_b(duration);
			buffer.writeFloat(scale);
			buffer.writeInt(seed);
			// The server age, so a newly tracked client starts in phase.
			buffer.func_150787_b(Math.max(0, this.field_70173_aa));
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Doki visual spawn data");
			int validatedKind = buffer.func_150792_a();
			int validatedOwner = buffer.func_150792_a();
			int validatedTarget = buffer.func_150792_a();
			int validatedVariant = buffer.func_150792_a();
			int validatedDuration = buffer.func_150792_a();
			float validatedScale = buffer.readFloat();
			int validatedSeed = buffer.readInt();
			int validatedAge = buffer.func_150792_a();
			// The whole payload must be consumed; any extra bytes fail the read.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Doki visual spawn data");
			// Owner and target ids and the seed may take any value. Variants are accepted only
			// from 0 to 16.
			if (validatedKind < 0 || validatedKind >= KIND_COUNT || validatedVariant < 0 || validatedVariant > 16
					|| validatedDuration < 1 || !Float.isFinite(validatedScale) || validatedAge < 0)
				throw new IllegalArgumentException("Invalid Doki visual spawn data");
			this.kind = validatedKind;
			this.ownerId = validatedOwner;
			this.targetId = validatedTarget;
			this.variant = validatedVariant;
			// The duration is capped the same way the server caps it.
			this.duration = Math.min(validatedDuration, MAX_LIFETIME_TICKS);
			this.scale = MathHelper.func_76131_a(validatedScale, 0.5f, 4f);
			this.seed = validatedSeed;
			// An age past the duration is pulled back: age 300 with duration 260 becomes 260.
			this.field_70173_aa = Math.min(validatedAge, this.duration);
			// Seeding the synced age keeps the first client tick's clamp from pulling the age back
			// to 0.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
		}
	}
}
