/*
 * Declares two visual-only genjutsu entities, a tree that binds a victim and a temple hall around
 * a centre, and registers their types with the mod. The server sets each entity up with configure
 * and runs the lifetime logic in its tick. The owner id and the wither or fade tick sit in synced
 * entity data. The rest reaches clients once, through the spawn-data write and read methods.
 * Clients only read ages, envelopes and anchors for rendering, and both entities remove themselves
 * when loaded from a save.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.GenjutsuRenderers;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Cosmetic genjutsu entities: the Tree Binding and the Temple of Nirvana. They carry
 * only spawn and lifetime state plus the data the renderers need, take no damage, and
 * are never kept across a save - loading one from disk removes it.
 */
@IceeramenModElements.ModElement.Tag
public final class GenjutsuJutsuEntities extends IceeramenModElements.ModElement {
	public GenjutsuJutsuEntities(IceeramenModElements instance) {
		// The second argument is passed through to the mod element base unchanged. DistExecutor
		// runs the renderer model-handler registration only on the client distribution, so a
		// dedicated server never loads the renderer classes.
		super(instance, 2614);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new GenjutsuRenderers.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The types are handed over as suppliers pointing at the static fields below, which are
		// already built by the time this runs.
		elements.entities.add(() -> TREE_BINDING);
		elements.entities.add(() -> TEMPLE_OF_NIRVANA);
	}

	/**
	 * Both types use a 0.1 by 0.1 box, a tracking range of 96 and no velocity updates, since the
	 * entities never move. The tree resends tracking data every 10 ticks and the temple every 20.
	 * The client factory rebuilds each entity from the Forge spawn message.
	 */
	public static final EntityType<TreeBindingEntity> TREE_BINDING = (EntityType<TreeBindingEntity>) EntityType.Builder
			.<TreeBindingEntity>func_220322_a(TreeBindingEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(TreeBindingEntity::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("genjutsu_tree_binding").setRegistryName("genjutsu_tree_binding");
	public static final EntityType<TempleOfNirvanaEntity> TEMPLE_OF_NIRVANA = (EntityType<TempleOfNirvanaEntity>) EntityType.Builder
			.<TempleOfNirvanaEntity>func_220322_a(TempleOfNirvanaEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(20).setCustomClientFactory(TempleOfNirvanaEntity::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("genjutsu_temple_of_nirvana").setRegistryName("genjutsu_temple_of_nirvana");

	@Nullable
	static LivingEntity resolve(World world, @Nullable UUID uuid, int entityId) {
		// Looks up the entity by numeric id first and accepts it only if no UUID is known or the
		// UUIDs match. This guards against a reused id now pointing at a different entity.
		Entity byId = world.func_73045_a(entityId);
		if (byId instanceof LivingEntity && (uuid == null || uuid.equals(byId.func_110124_au())))
			return (LivingEntity) byId;
		// The UUID fallback only works on a server world. On clients ownerUuid stays null because
		// spawn data never carries it, so there the lookup is by id alone.
		if (uuid != null && world instanceof ServerWorld) {
			Entity byUuid = ((ServerWorld) world).func_217461_a(uuid);
			if (byUuid instanceof LivingEntity)
				return (LivingEntity) byUuid;
		}
		return null;
	}

	public static final class TreeBindingEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		public static final int GROW_TICKS = 12;
		public static final int WITHER_TICKS = 16;
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(TreeBindingEntity.class,
				DataSerializers.field_187192_b);
		/** Tick where the tree starts withering (-1 while it still holds). */
		private static final DataParameter<Integer> WITHER_START = EntityDataManager.func_187226_a(TreeBindingEntity.class,
				DataSerializers.field_187192_b);
		private UUID ownerUuid;
		/**
		 * Stays -1 on clients; only the server tick checks it against GenjutsuSessions.
		 */
		private int sessionId = -1;
		private int targetId = -1;
		/**
		 * Default anchor and height hold until configure runs on the server or readSpawnData runs
		 * on a client.
		 */
		private Vector3d victimAnchor = Vector3d.field_186680_a;
		private float victimHeight = 1.8f;
		/** Seeds the trunk shape on every client, so it is the same per cast. */
		private int seed;
		private int holdTicks = 70;

		public TreeBindingEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(TREE_BINDING, world);
		}

		public TreeBindingEntity(EntityType<? extends TreeBindingEntity> type, World world) {
			super(type, world);
			// No clipping and no gravity keep the tree fixed where configure put it. Skipping the
			// frustum check keeps the tall trunk drawn even when the tiny 0.1 box is off screen.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/** Server: anchor the tree on the victim. */
		public void configure(LivingEntity owner, LivingEntity victim, int sessionId, Vector3d trunkBase, int holdTicks,
				int seed) {
			this.ownerUuid = owner.func_110124_au();
			// The owner's numeric id is also written into synced data, so clients can find the
			// owner without the UUID.
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.sessionId = sessionId;
			this.targetId = victim.func_145782_y();
			this.victimAnchor = victim.func_213303_ch();
			// Height is clamped to 0.6..3.2, so a 1.8 victim keeps 1.8 and a 5.0 one is treated as
			// 3.2. holdTicks is at least 1.
			this.victimHeight = MathHelper.func_76131_a(victim.func_213302_cg(), 0.6f, 3.2f);
			this.holdTicks = Math.max(1, holdTicks);
			this.seed = seed;
			this.func_70107_b(trunkBase.field_72450_a, trunkBase.field_72448_b, trunkBase.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			// Both values start at -1, meaning no owner and not withering.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(WITHER_START, -1);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed on every tick so nothing can push the entity.
			this.func_213317_d(Vector3d.field_186680_a);
			if (field_70170_p.field_72995_K)
				return; // the renderer grows/withers purely off the synced tick
			// Server side only, the tree goes through two phases: holding while WITHER_START is
			// -1, then withering once it is set.
			int witherStart = this.field_70180_af.func_187225_a(WITHER_START);
			if (witherStart < 0) {
				LivingEntity owner = resolve(field_70170_p, ownerUuid, this.field_70180_af.func_187225_a(OWNER_ID));
				// Safety net: a tree whose owner or session is gone, or that outlived its
				// hold, withers instead of hanging on the victim forever.
				if (owner == null || !owner.func_70089_S() || !GenjutsuSessions.isSessionActive(sessionId)
						|| this.field_70173_aa > holdTicks + GROW_TICKS + 40)
					this.field_70180_af.func_187227_b(WITHER_START, this.field_70173_aa);
			} else if (this.field_70173_aa >= witherStart + WITHER_TICKS) {
				this.func_70106_y();
			}
		}

		public Vector3d getVictimAnchor() {
			return victimAnchor;
		}

		public float getVictimHeight() {
			return victimHeight;
		}

		/** Entity id of the trapped victim. */
		public int getTargetEntityId() {
			return targetId;
		}

		public int getSeed() {
			return seed;
		}

		/** 0 -> 1 growth factor; ease-out so the tree shoots up fast then settles. */
		public float getGrowth(float partialTicks) {
			// Ease-out cubic over GROW_TICKS. At age 6, t = 0.5 and growth = 1 - 0.5^3 = 0.875.
			// From tick 12 on it stays at 1.
			float t = MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) GROW_TICKS, 0f, 1f);
			return 1.0f - (1.0f - t) * (1.0f - t) * (1.0f - t);
		}

		/** 1 while held, 0 once withering completes. */
		public float getFade(float partialTicks) {
			int witherStart = this.field_70180_af.func_187225_a(WITHER_START);
			if (witherStart < 0)
				return 1.0f;
			// With witherStart 100 and age 108, fade = 1 - 8/16 = 0.5. It reaches 0 at tick 116,
			// the same tick the server removes the entity.
			return 1.0f - MathHelper.func_76131_a((this.field_70173_aa + partialTicks - witherStart) / (float) WITHER_TICKS, 0f, 1f);
		}

		public boolean isWithering() {
			return this.field_70180_af.func_187225_a(WITHER_START) >= 0;
		}

		public float getAge(float partialTicks) {
			return this.field_70173_aa + partialTicks;
		}

		@Nullable
		@Override
		public Entity privacyCaster() {
			// Returns the owner only when it is a ShinobiNpcEntity.CustomEntity; any other owner,
			// or none, gives null.
			LivingEntity owner = resolve(field_70170_p, ownerUuid, this.field_70180_af.func_187225_a(OWNER_ID));
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Rejects all damage, and the next two overrides turn off collision and pushing.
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
		public boolean func_184198_c(CompoundNBT nbt) {
			// Returning false keeps the entity out of chunk saves, and the load override below
			// removes any copy that is read back anyway.
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			// Render distance is a plain 96-block radius compared against the squared distance.
			return distance < 96.0 * 96.0;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			// The Forge spawning packet is what calls writeSpawnData and readSpawnData.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The field order here must match readSpawnData exactly, since the reader also rejects
			// trailing bytes.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(targetId);
			buffer.writeDouble(victimAnchor.field_72450_a);
			buffer.writeDouble(victimAnchor.field_72448_b);
			buffer.writeDouble(victimAnchor.field_72449_c);
			buffer.writeFloat(victimHeight);
			buffer.writeInt(seed);
			buffer.func_150787_b(holdTicks);
			buffer.func_150787_b(this.field_70173_aa);
			// The wither tick is sent shifted up by one, so the -1 'still holding' value goes out
			// as 0. readSpawnData subtracts the one again.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(WITHER_START) + 1);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Throws when the buffer carries no payload.
			StrictPacketValidator.requirePayload(buffer, "Tree Binding spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.targetId = buffer.func_150792_a();
			Vector3d anchor = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			// Rejects anchors that are not finite or that lie more than 16 blocks away, because
			// 256 is the squared limit.
			if (!Double.isFinite(anchor.field_72450_a) || !Double.isFinite(anchor.field_72448_b) || !Double.isFinite(anchor.field_72449_c)
					|| anchor.func_72436_e(this.func_213303_ch()) > 256.0)
				throw new IllegalStateException("Tree Binding spawn data carries an invalid victim anchor.");
			this.victimAnchor = anchor;
			this.victimHeight = MathHelper.func_76131_a(buffer.readFloat(), 0.6f, 3.2f);
			this.seed = buffer.readInt();
			this.holdTicks = Math.max(1, buffer.func_150792_a());
			// Copying the server's tick count lets a client that starts tracking late pick up the
			// growth or wither at the right point.
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(WITHER_START, buffer.func_150792_a() - 1);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Tree Binding spawn data");
		}
	}

	public static final class TempleOfNirvanaEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * The pulse fires once at tick 30. The hall lasts 220 ticks unless configured otherwise,
		 * fades in over 20 and fades out over 40.
		 */
		public static final int PULSE_TICKS = 30;
		public static final int DEFAULT_LIFETIME_TICKS = 220;
		public static final int FADE_IN_TICKS = 20;
		public static final int FADE_OUT_TICKS = 40;
		public static final float DEFAULT_RADIUS = 16.0f;
		public static final float MAX_RADIUS = 24.0f;
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(TempleOfNirvanaEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(TempleOfNirvanaEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Integer> LIFETIME = EntityDataManager.func_187226_a(TempleOfNirvanaEntity.class,
				DataSerializers.field_187192_b);
		/** Tick where the fade began (-1 while the owner is still present). */
		private static final DataParameter<Integer> FADE_START = EntityDataManager.func_187226_a(TempleOfNirvanaEntity.class,
				DataSerializers.field_187192_b);
		private UUID ownerUuid;
		/** Seeds the hall geometry on every client. */
		private int seed;
		/**
		 * Server-only flag that limits templePulse to a single call per entity.
		 */
		private boolean pulsed;

		public TempleOfNirvanaEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(TEMPLE_OF_NIRVANA, world);
		}

		public TempleOfNirvanaEntity(EntityType<? extends TempleOfNirvanaEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		/** Server: raise the hall around the given center. */
		public void configure(LivingEntity owner, Vector3d center, float radius, int lifetime, int seed) {
			this.ownerUuid = owner.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			// Radius is clamped to 4..24 and lifetime is at least 70 ticks.
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(radius, 4.0f, MAX_RADIUS));
			this.field_70180_af.func_187227_b(LIFETIME, Math.max(70, lifetime));
			this.seed = seed;
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(RADIUS, DEFAULT_RADIUS);
			this.field_70180_af.func_187214_a(LIFETIME, DEFAULT_LIFETIME_TICKS);
			this.field_70180_af.func_187214_a(FADE_START, -1);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.func_213317_d(Vector3d.field_186680_a);
			if (field_70170_p.field_72995_K)
				return; // the renderer works off the synced tick and radius
			LivingEntity owner = resolveOwner();
			// The pulse flag is set even when the owner is dead at tick 30, so a missed pulse is
			// not retried.
			if (!pulsed && this.field_70173_aa >= PULSE_TICKS) {
				pulsed = true;
				if (owner != null && owner.func_70089_S())
					NpcGenjutsuMoves.templePulse(this, owner);
			}
			// An owner that is gone starts the fade rather than popping the hall.
			if ((owner == null || !owner.func_70089_S() || owner.field_70128_L) && !isFading())
				this.field_70180_af.func_187227_b(FADE_START, this.field_70173_aa);
			int fadeStart = this.field_70180_af.func_187225_a(FADE_START);
			// The hall ends 40 ticks after a fade starts, or otherwise at LIFETIME. With LIFETIME
			// 220 and a fade starting at tick 100, removal comes at tick 140.
			int end = fadeStart >= 0 ? fadeStart + FADE_OUT_TICKS : this.field_70180_af.func_187225_a(LIFETIME);
			if (this.field_70173_aa >= end)
				this.func_70106_y();
		}

		@Nullable
		public LivingEntity resolveOwner() {
			return resolve(field_70170_p, ownerUuid, this.field_70180_af.func_187225_a(OWNER_ID));
		}

		public boolean isOwnedBy(@Nullable LivingEntity owner) {
			// Compares UUIDs when one is known, and numeric ids otherwise, which is the case on
			// clients.
			return owner != null && (ownerUuid != null ? ownerUuid.equals(owner.func_110124_au())
					: this.field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y());
		}

		public boolean isFading() {
			return this.field_70180_af.func_187225_a(FADE_START) >= 0;
		}

		public float getRadius() {
			return this.field_70180_af.func_187225_a(RADIUS);
		}

		public int getSeed() {
			return seed;
		}

		/** 0 -> 1 envelope: eases in, holds, eases out (from the fade start once fading). */
		public float getDensity(float partialTicks) {
			// Fade-in times fade-out. At age 10 with LIFETIME 220 this gives 0.5 × 1 = 0.5. At age
			// 200 it gives 1 × (20/40) = 0.5. At age 220 it gives 0.
			float age = this.field_70173_aa + partialTicks;
			float in = MathHelper.func_76131_a(age / (float) FADE_IN_TICKS, 0f, 1f);
			int fadeStart = this.field_70180_af.func_187225_a(FADE_START);
			float end = fadeStart >= 0 ? fadeStart + FADE_OUT_TICKS : this.field_70180_af.func_187225_a(LIFETIME);
			return in * MathHelper.func_76131_a((end - age) / (float) FADE_OUT_TICKS, 0f, 1f);
		}

		public float getAge(float partialTicks) {
			return this.field_70173_aa + partialTicks;
		}

		@Nullable
		@Override
		public Entity privacyCaster() {
			LivingEntity owner = resolveOwner();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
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
		public boolean func_184198_c(CompoundNBT nbt) {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The hall is drawn from farther away as it grows. With radius 16 the limit is 112
			// blocks, compared as 12544 squared.
			double range = 96.0 + getRadius();
			return distance < range * range;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.writeFloat(getRadius());
			buffer.func_150787_b(this.field_70180_af.func_187225_a(LIFETIME));
			buffer.writeInt(seed);
			buffer.func_150787_b(this.field_70173_aa);
			// Same one-step shift as the tree uses, so a -1 fade start is sent as 0.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(FADE_START) + 1);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Temple of Nirvana spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			// Radius gets the same 4..24 clamp as configure, but lifetime here only has to be at
			// least 1.
			this.field_70180_af.func_187227_b(RADIUS, MathHelper.func_76131_a(buffer.readFloat(), 4.0f, MAX_RADIUS));
			this.field_70180_af.func_187227_b(LIFETIME, Math.max(1, buffer.func_150792_a()));
			this.seed = buffer.readInt();
			// Tick count is negative-guarded and restored, so the density envelope matches the
			// server's age.
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(FADE_START, buffer.func_150792_a() - 1);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Temple of Nirvana spawn data");
		}
	}
}
