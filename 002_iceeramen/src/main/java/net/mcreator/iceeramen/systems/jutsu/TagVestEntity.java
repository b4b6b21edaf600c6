/*
 * Keeps an explosive vest entity on its wearer. It follows the wearer every tick, and on the
 * server it pins them to an anchor and forces their facing. It plays ignition at age 6 and
 * detonates at blastTick, then kills the wearer if they are still alive. Owner id and body yaw are
 * synced as entity data, and the spawn data also carries the visual seed and current age. Clients
 * use these for particles and for the unfold, burn and lit timings per paper slot. The vest is
 * never saved: loading it removes it.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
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

/** Explosive tag vest that pins its wearer in place and detonates after a fixed delay. */
public final class TagVestEntity extends Entity implements IEntityAdditionalSpawnData,
		JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
	/**
	 * Owner's entity id, default -1; the client finds the wearer by this id.
	 */
	private static final DataParameter<Integer> OWNER_ID =
			EntityDataManager.func_187226_a(TagVestEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Float> BODY_YAW =
			EntityDataManager.func_187226_a(TagVestEntity.class, DataSerializers.field_187193_c);
	/**
	 * Set only by configure, never sent to clients, so on a client it stays null.
	 */
	private UUID ownerUuid;
	/**
	 * Fallback for privacyCaster when the owner can no longer be resolved.
	 */
	@Nullable private Entity cachedOwner;
	/**
	 * Horizontal point the wearer is held at; taken from the owner in configure, or lazily in
	 * pinWearer.
	 */
	@Nullable private Vector3d anchor;
	private int visualSeed;

	/**
	 * Client-side construction from the spawn packet; the real values arrive in readSpawnData.
	 */
	public TagVestEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(ExplosiveTagEntities.TAG_VEST, world);
	}

	public TagVestEntity(EntityType<? extends TagVestEntity> type, World world) {
		super(type, world);
		field_70145_X = true;
		func_189654_d(true);
		field_70158_ak = true;
	}

	/**
	 * Must run before the entity is spawned so that spawn data carries the owner id, yaw and seed.
	 */
	void configure(LivingEntity owner, float bodyYaw, int seed) {
		this.ownerUuid = owner.func_110124_au();
		this.cachedOwner = owner;
		this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
		this.field_70180_af.func_187227_b(BODY_YAW, bodyYaw);
		this.visualSeed = seed;
		this.anchor = owner.func_213303_ch();
		this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
	}

	@Override
	protected void func_70088_a() {
		// Defaults for the synced owner id and yaw until configure or spawn data sets them.
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		this.field_70180_af.func_187214_a(BODY_YAW, 0.0F);
	}

	public static int blastTick() {
		return 46;
	}

	/**
	 * Papers light two ticks apart from tick 6: slot 0 at 6, slot 5 at 16.
	 */
	public static int lightTick(int slot) {
		return 6 + slot * 2;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		func_213317_d(Vector3d.field_186680_a);
		LivingEntity owner = resolveOwner();
		if (owner != null) {
			func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_());
		}
		if (field_70170_p.field_72995_K) {
			ExplosiveTagEntities.emitVestParticles(this, owner);
			return;
		}
		if (owner == null || owner.field_70128_L || !owner.func_70089_S()) {
			func_70106_y();
			return;
		}
		pinWearer(owner);
		int age = this.field_70173_aa;
		if (age == 6) {
			ExplosiveTagEntities.playIgnition(this, owner);
		}
		// The blast is centred at 55% of the wearer's height. The vest is removed first, and the
		// wearer is then made invisible and struck with out-of-world damage of Float.MAX_VALUE if
		// still alive.
		if (age >= blastTick()) {
			Vector3d center = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.55D, 0.0D);
			ExplosiveTagEntities.detonate((ServerWorld) field_70170_p, this, owner, center,
					ExplosiveTagBalance.VEST, visualSeed);
			func_70106_y();
			if (owner.func_70089_S() && !owner.field_70128_L) {
				owner.func_82142_c(true);
				owner.func_70097_a(DamageSource.field_76380_i, Float.MAX_VALUE);
			}
		}
	}

	/**
	 * Runs each server tick. The wearer is moved back only if they drift more than 0.05 blocks
	 * (0.0025 squared) from the anchor, and their own y is kept. Vertical speed is capped at 0 so
	 * they can fall but not rise, and all three facing angles are set to the stored yaw. NPC
	 * wearers also have their navigation cleared and their cast cooldown held at 10 or more.
	 */
	private void pinWearer(LivingEntity owner) {
		float yaw = getBodyYaw();
		if (anchor == null) {
			anchor = owner.func_213303_ch();
		}
		double dx = owner.func_226277_ct_() - anchor.field_72450_a;
		double dz = owner.func_226281_cx_() - anchor.field_72449_c;
		if (dx * dx + dz * dz > 0.0025D) {
			owner.func_70107_b(anchor.field_72450_a, owner.func_226278_cu_(), anchor.field_72449_c);
		}
		owner.func_213293_j(0.0D, Math.min(0.0D, owner.func_213322_ci().field_72448_b), 0.0D);
		owner.field_70177_z = yaw;
		owner.field_70759_as = yaw;
		owner.field_70761_aq = yaw;
		if (owner instanceof ShinobiNpcEntity.CustomEntity) {
			ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
			npc.func_70661_as().func_75499_g();
			npc.setCastCooldown(Math.max(npc.getCastCooldown(), 10));
		}
	}

	public float getBodyYaw() {
		return this.field_70180_af.func_187225_a(BODY_YAW);
	}

	public int getVisualSeed() {
		return visualSeed;
	}

	/**
	 * Each slot starts 0.8 ticks after the previous one and takes 4 ticks to open: slot 2 at age
	 * 3.6 gives (3.6 - 1.6) / 4 = 0.5.
	 */
	public float unfold(int slot, float partialTicks) {
		float age = this.field_70173_aa + partialTicks;
		return MathHelper.func_76131_a((age - slot * 0.8F) / 4.0F, 0.0F, 1.0F);
	}

	/**
	 * Burn runs from the slot's light tick to blastTick: slot 0 spans 40 ticks, so age 26 gives
	 * 0.5. Math.max(1, ...) keeps the divisor at 1 or more.
	 */
	public float burn(int slot, float partialTicks) {
		float age = this.field_70173_aa + partialTicks;
		int lightTick = lightTick(slot);
		return age <= lightTick ? 0.0F : MathHelper.func_76131_a((age - lightTick)
				/ Math.max(1, blastTick() - lightTick), 0.0F, 1.0F);
	}

	public boolean isLit(int slot, float partialTicks) {
		return this.field_70173_aa + partialTicks > lightTick(slot);
	}

	@Nullable
	public LivingEntity resolveOwner() {
		Entity entity = field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
		if (entity instanceof LivingEntity && (ownerUuid == null || ownerUuid.equals(entity.func_110124_au()))) {
			return (LivingEntity) entity;
		}
		if (field_70170_p instanceof ServerWorld && ownerUuid != null) {
			entity = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
			if (entity instanceof LivingEntity) {
				this.field_70180_af.func_187227_b(OWNER_ID, entity.func_145782_y());
				return (LivingEntity) entity;
			}
		}
		return null;
	}

	/**
	 * Matches by UUID when known and otherwise by the synced entity id.
	 */
	public boolean isWornBy(@Nullable LivingEntity entity) {
		return entity != null && (ownerUuid != null ? ownerUuid.equals(entity.func_110124_au())
				: this.field_70180_af.func_187225_a(OWNER_ID) == entity.func_145782_y());
	}

	/**
	 * Searches only a box grown by 4 blocks around the entity, so a vest must be nearby to count.
	 */
	public static boolean hasActiveVest(@Nullable LivingEntity entity) {
		if (entity == null || entity.field_70170_p == null) return false;
		List<TagVestEntity> vests = entity.field_70170_p.func_175647_a(TagVestEntity.class,
				entity.func_174813_aQ().func_186662_g(4.0D), e -> e.func_70089_S() && e.isWornBy(entity));
		return !vests.isEmpty();
	}

	@Nullable
	@Override
	public Entity privacyCaster() {
		LivingEntity live = resolveOwner();
		Entity owner = live != null ? live : cachedOwner;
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
	public boolean func_70112_a(double distance) {
		return distance < 96.0D * 96.0D;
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
		buffer.writeFloat(getBodyYaw());
		buffer.writeInt(visualSeed);
		buffer.func_150787_b(this.field_70173_aa);
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		// A non-finite yaw becomes 0, a negative age becomes 0, and any trailing bytes are
		// rejected.
		StrictPacketValidator.requirePayload(buffer, "Tag vest spawn data");
		this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
		float yaw = buffer.readFloat();
		this.field_70180_af.func_187227_b(BODY_YAW, Float.isFinite(yaw) ? yaw : 0.0F);
		this.visualSeed = buffer.readInt();
		this.field_70173_aa = Math.max(0, buffer.func_150792_a());
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Tag vest spawn data");
	}
}
