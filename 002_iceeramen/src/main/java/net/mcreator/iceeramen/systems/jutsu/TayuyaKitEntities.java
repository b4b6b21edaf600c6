/*
 * Defines two owner-bound entity types for Tayuya's kit, a flute and a sound effect, and registers
 * both, plus a renderer handler on the client. Both extend Carrier, whose per-tick update moves
 * the entity onto its owner, publishes the server age through a synced data parameter, and
 * discards the entity once it passes its lifetime cap or its subclass reports finished. The server
 * binds each carrier with configure and may later end, extend or fade it. writeSpawnData and
 * readSpawnData carry the starting state to clients, which clamp what they read and only advance
 * age and call TayuyaKitRenderers.tickClient.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.TayuyaKitRenderers;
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
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Tayuya's kit carriers: the flute she holds while playing and the sound entity that
 * renders her sound effects.
 *
 * <p>Both entities are server-authoritative carriers bound to an owner: their state is
 * the owner binding, a render selector and timing, they are never saved, and unbound or
 * expired entities discard themselves. The client draws the animation; see
 * {@link TayuyaKitRenderers}.
 */
@IceeramenModElements.ModElement.Tag
public final class TayuyaKitEntities extends IceeramenModElements.ModElement {
	public static final EntityType<FluteEntity> FLUTE = (EntityType<FluteEntity>) (EntityType<?>) EntityType.Builder
			.func_220322_a(FluteEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(FluteEntity::new).func_220321_a(0.2F, 0.2F)
			.func_206830_a("npc_tayuya_flute").setRegistryName("npc_tayuya_flute");
	public static final EntityType<SoundEntity> SOUND = (EntityType<SoundEntity>) (EntityType<?>) EntityType.Builder
			.func_220322_a(SoundEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(SoundEntity::new).func_220321_a(0.2F, 0.2F)
			.func_206830_a("npc_tayuya_sound").setRegistryName("npc_tayuya_sound");

	public TayuyaKitEntities(IceeramenModElements instance) {
		super(instance, 2647);
		// The renderer handler is registered on the mod event bus only when running on the client
		// distribution, so a dedicated server never touches the client renderer class.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new TayuyaKitRenderers.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The types are handed over as suppliers so the element registry fetches the static
		// instances when it registers entities.
		elements.entities.add((Supplier<EntityType<?>>) () -> FLUTE);
		elements.entities.add((Supplier<EntityType<?>>) () -> SOUND);
	}

	/** Common owner-bound carrier rules shared by the flute and the sound entity. */
	abstract static class Carrier extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		Carrier(EntityType<?> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		abstract DataParameter<Integer> ownerKey();
		abstract DataParameter<Integer> serverAgeKey();
		abstract int maxLifetime();

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(ownerKey());
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// Resolves the synced owner id in the carrier's own world; an id that resolves to a
			// non-living entity yields null, the same as no owner.
			Entity owner = this.field_70170_p.func_73045_a(this.getOwnerId());
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = this.getOwnerEntity();
			// Only a ShinobiNpcEntity.CustomEntity owner counts as a privacy caster; any other
			// living owner gives null.
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		/** True when the carrier's content finished and it must discard itself. */
		abstract boolean finished(@Nullable LivingEntity owner);

		/** Whether the carrier tracks the owner's position every tick. */
		boolean followsOwner() {
			return true;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			LivingEntity owner = this.getOwnerEntity();
			// Owner-bound carriers are placed on the owner's position every tick.
			if (owner != null && this.followsOwner()) {
				this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
			}
			if (this.field_70170_p.field_72995_K) {
				// Keep the client age at least at the synced server age so the animation
				// does not fall behind the server.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(serverAgeKey()));
				// After this call the client branch returns, so the save of server age and the
				// discard checks below run on the server only.
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> TayuyaKitRenderers.tickClient(this));
				return;
			}
			// Publishing the age every tick is what the client branch above reads to keep its age
			// from lagging; it must happen before the lifetime check so the last value sent
			// matches the discard tick.
			this.field_70180_af.func_187227_b(serverAgeKey(), this.field_70173_aa);
			// The hard cap is checked first, so a carrier whose finished never returns true is
			// still discarded after maxLifetime ticks.
			if (this.field_70173_aa > this.maxLifetime() || this.finished(owner))
				this.func_70106_y();
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Every damage source is refused, so carriers cannot be killed by hits.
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
		protected void func_70037_a(CompoundNBT compound) {
			// Any compound read back discards the carrier at once, and the write below stores
			// nothing, so a carrier never survives a reload.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}
	}

	/** The kit flute: follows the ninja and drives one of three play poses. */
	public static final class FluteEntity extends Carrier implements StoryNpcPoseDriver {
		/**
		 * 20 times 120 gives a hard cap of 2400 ticks, also the upper bound when a client reads
		 * the age from spawn data.
		 */
		public static final int MAX_LIFETIME_TICKS = 20 * 120;

		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187192_b);
		// Play motion, 0 to 2.
		static final DataParameter<Integer> STYLE = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187192_b);
		// -1 = still playing; >= 0 = the server age the flute began ending.
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187192_b);
		// The age at which the flute ends on its own.
		static final DataParameter<Integer> UNTIL = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187192_b);
		// Whether the flute is shown cracked.
		static final DataParameter<Boolean> CRACKED = EntityDataManager.func_187226_a(FluteEntity.class,
				DataSerializers.field_187198_h);

		public FluteEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(TayuyaKitEntities.FLUTE, world);
		}

		public FluteEntity(EntityType<? extends FluteEntity> type, World world) {
			super(type, world);
		}

		@Override
		protected void func_70088_a() {
			// Defaults mean unbound (-1), first pose, still playing (-1) and auto-end at age 20
			// until configure or extend sets UNTIL.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(STYLE, 0);
			this.field_70180_af.func_187214_a(END_TICK, -1);
			this.field_70180_af.func_187214_a(UNTIL, 20);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(CRACKED, false);
		}

		@Override
		DataParameter<Integer> ownerKey() {
			return OWNER_ID;
		}

		@Override
		DataParameter<Integer> serverAgeKey() {
			return SERVER_AGE;
		}

		@Override
		int maxLifetime() {
			return MAX_LIFETIME_TICKS;
		}

		void configure(LivingEntity owner, int style, int ticks, boolean cracked) {
			// Binds the owner by entity id, clamps the style into 0 to 2 (5 becomes 2), forces at
			// least one tick (0 becomes 1) and places the flute on the owner at once.
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(STYLE, MathHelper.func_76125_a(style, 0, 2));
			this.field_70180_af.func_187227_b(UNTIL, Math.max(1, ticks));
			this.field_70180_af.func_187227_b(CRACKED, cracked);
			this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		}

		/** Pushes the auto-end later; an ending flute is left alone. */
		void extend(int ticks) {
			if (this.isEnding())
				return;
			// Takes the later of the current deadline and age plus ticks, so extend never
			// shortens: at age 50 with UNTIL 60, extend(30) gives 80, while extend(5) keeps 60.
			this.field_70180_af.func_187227_b(UNTIL,
					Math.max(this.field_70180_af.func_187225_a(UNTIL), this.field_70173_aa + Math.max(1, ticks)));
		}

		void setCracked(boolean cracked) {
			this.field_70180_af.func_187227_b(CRACKED, cracked);
		}

		/** Starts the flute's ending once, on the server. */
		public void end() {
			// Runs only on the server and only while END_TICK is still -1, so repeated calls keep
			// the first end age.
			if (!this.field_70170_p.field_72995_K && this.getEndTick() < 0)
				this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
		}

		public int getStyle() {
			return this.field_70180_af.func_187225_a(STYLE);
		}

		public int getEndTick() {
			return this.field_70180_af.func_187225_a(END_TICK);
		}

		public boolean isEnding() {
			return this.getEndTick() >= 0;
		}

		public boolean isCracked() {
			return this.field_70180_af.func_187225_a(CRACKED);
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			int end = this.getEndTick();
			// Passes -1 while playing and the end age as a float once ending, so the rig math can
			// time the closing motion from that age.
			return TayuyaKitMath.playRig(this.getStyle(), age, end < 0 ? -1.0F : end);
		}

		@Override
		boolean finished(@Nullable LivingEntity owner) {
			// An owner that is missing, fails func_70089_S, has field_70128_L set or sits in
			// another world ends the flute right away, with no closing motion.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p)
				return true;
			// Reaching the UNTIL deadline starts the ending, which then runs like an explicit end
			// call.
			if (!this.isEnding() && this.field_70173_aa >= this.field_70180_af.func_187225_a(UNTIL))
				this.end();
			// The flute lingers seven ticks after the end age for the closing motion: ending at
			// age 100, it is discarded on the first tick past 107, at age 108.
			return this.isEnding() && this.field_70173_aa > this.getEndTick() + 6 + 1;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// END_TICK and UNTIL are not written here; only owner, style, age and the cracked flag
			// travel in spawn data, in this order, which readSpawnData must mirror.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(STYLE));
			buffer.func_150787_b(this.field_70173_aa);
			buffer.writeBoolean(this.isCracked());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The reads sit between the two StrictPacketValidator checks and must consume exactly
			// the four values written above, in the same order.
			StrictPacketValidator.requirePayload(buffer, "Tayuya flute spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(STYLE, MathHelper.func_76125_a(buffer.func_150792_a(), 0, 2));
			// The server age from the packet is clamped to 0 to 2400 before it seeds the client
			// age.
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
			this.field_70180_af.func_187227_b(CRACKED, buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Tayuya flute spawn data");
		}
	}

	/**
	 * Sound-effect carrier: the kind selects what the client renders. It ends after its
	 * lifetime, or after its fade-out once {@link #fade()} was called.
	 */
	public static final class SoundEntity extends Carrier {
		/**
		 * Kinds are indexes from 0 to KIND_COUNT - 1; both configure and readSpawnData clamp any
		 * other value onto that range.
		 */
		public static final int KIND_PHRASE = 0;
		public static final int KIND_BLOWN = 1;
		public static final int KIND_CURSE_ONE = 2;
		public static final int KIND_CURSE_TWO = 3;
		public static final int KIND_SHOCKWAVE = 4;
		public static final int KIND_HIDDEN_SONG = 5;
		public static final int KIND_COUNT = 6;

		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> DIRECTION_YAW = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Integer> LIFETIME = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187192_b);
		// -1 = not fading; otherwise the server age the sound began fading out.
		static final DataParameter<Integer> FADE_TICK = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(SoundEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Seed and anchored are plain fields, not synced parameters, so the client only learns
		 * them from spawn data.
		 */
		private int seed;
		// Anchored carriers stay where they were placed instead of following the owner.
		private boolean anchored;

		public SoundEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(TayuyaKitEntities.SOUND, world);
		}

		public SoundEntity(EntityType<? extends SoundEntity> type, World world) {
			super(type, world);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(KIND, 0);
			this.field_70180_af.func_187214_a(RADIUS, 1.0F);
			this.field_70180_af.func_187214_a(DIRECTION_YAW, 0.0F);
			this.field_70180_af.func_187214_a(LIFETIME, 20);
			this.field_70180_af.func_187214_a(FADE_TICK, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		@Override
		DataParameter<Integer> ownerKey() {
			return OWNER_ID;
		}

		@Override
		DataParameter<Integer> serverAgeKey() {
			return SERVER_AGE;
		}

		@Override
		int maxLifetime() {
			// The 400-tick cap also bounds the lifetime in configure and the lifetime and age read
			// from spawn data.
			return 400;
		}

		@Override
		boolean followsOwner() {
			return !this.anchored;
		}

		void configure(LivingEntity owner, int kind, float radius, float directionYaw, int lifetime, boolean anchored) {
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			// The kind is clamped (9 becomes 5), the radius kept at 0.5 or more, and the lifetime
			// held within 1 to 400 (1000 becomes 400).
			this.field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(kind, 0, KIND_COUNT - 1));
			this.field_70180_af.func_187227_b(RADIUS, Math.max(0.5F, radius));
			this.field_70180_af.func_187227_b(DIRECTION_YAW, directionYaw);
			this.field_70180_af.func_187227_b(LIFETIME, Math.max(1, Math.min(this.maxLifetime(), lifetime)));
			this.anchored = anchored;
			// Seed example: owner id 10, kind 2 and a world value of 100 give 310 + 1954 + 100 =
			// 2364; the raw kind is used, not the clamped one.
			this.seed = owner.func_145782_y() * 31 + kind * 977 + (int) owner.field_70170_p.func_82737_E();
			this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		}

		/** Starts the fade-out once, on the server. */
		public void fade() {
			// Server-only and one-shot like the flute's end: the first call records the age, later
			// calls change nothing.
			if (!this.field_70170_p.field_72995_K && this.getFadeTick() < 0)
				this.field_70180_af.func_187227_b(FADE_TICK, this.field_70173_aa);
		}

		public int getKind() {
			return this.field_70180_af.func_187225_a(KIND);
		}

		public float getRadius() {
			return this.field_70180_af.func_187225_a(RADIUS);
		}

		public float getDirectionYaw() {
			return this.field_70180_af.func_187225_a(DIRECTION_YAW);
		}

		public int getLifetime() {
			return this.field_70180_af.func_187225_a(LIFETIME);
		}

		public int getFadeTick() {
			return this.field_70180_af.func_187225_a(FADE_TICK);
		}

		public int getSeed() {
			return this.seed;
		}

		public boolean isAnchored() {
			return this.anchored;
		}

		/** The sound's opacity on the client: fades in over 3 ticks and out over 8. */
		public float alpha(float age) {
			// With lifetime 20 and no fade, age 1.5 gives in 0.5 and age 16 gives out 1 - (16 -
			// 12) / 8 = 0.5; after fade at age 30, age 34 gives out 0.5. The lower of the two
			// ramps wins.
			float in = MathHelper.func_76131_a(age / 3.0F, 0.0F, 1.0F);
			int fade = this.getFadeTick();
			float out = fade >= 0
					? 1.0F - MathHelper.func_76131_a((age - fade) / 8.0F, 0.0F, 1.0F)
					: 1.0F - MathHelper.func_76131_a((age - (this.getLifetime() - 8)) / 8.0F, 0.0F, 1.0F);
			return Math.min(in, out);
		}

		@Override
		boolean finished(@Nullable LivingEntity owner) {
			int fade = this.getFadeTick();
			// A started fade overrides everything else: fading at age 30, the sound is discarded
			// at age 40, just past the 8-tick fade.
			if (fade >= 0)
				return this.field_70173_aa > fade + 9;
			// An anchored carrier outlives its owner and ends on its own lifetime.
			if (!this.anchored && (owner == null || !owner.func_70089_S() || owner.field_70128_L))
				return true;
			// Without a fade the sound ends past its own lifetime, which configure keeps at 400
			// ticks or less, below the Carrier cap.
			return this.field_70173_aa > this.getLifetime();
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.getKind());
			buffer.writeFloat(this.getRadius());
			buffer.writeFloat(this.getDirectionYaw());
			buffer.func_150787_b(this.getLifetime());
			buffer.func_150787_b(this.field_70173_aa);
			// The seed goes out as a fixed int and the anchored flag last; readSpawnData reads
			// them in that order.
			buffer.writeInt(this.seed);
			buffer.writeBoolean(this.anchored);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Tayuya sound spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(KIND, MathHelper.func_76125_a(buffer.func_150792_a(), 0, KIND_COUNT - 1));
			// The client clamps the radius to 0.5 through 64, a tighter range than configure,
			// which has only a lower bound.
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(buffer.readFloat(), 0.5F, 64.0F));
			this.field_70180_af.func_187227_b(DIRECTION_YAW, buffer.readFloat());
			this.field_70180_af.func_187227_b(LIFETIME, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 400));
			// The age and lifetime read from the packet are both held within the 400-tick cap
			// before use.
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 400);
			this.seed = buffer.readInt();
			this.anchored = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Tayuya sound spawn data");
		}
	}
}
