/*
 * Keeps one short-lived, invisible controller entity attached to a living target for the length of
 * a Chidori Spear contact effect. spawnOrRefresh either reuses a live contact already on the
 * target or spawns a new one. The target's persistent data stores the contact's entity id so later
 * calls can find it without scanning. The server ticks the contact down, keeps it at the target's
 * mid-height and removes it when time runs out or either party is gone. The client receives ids
 * and timing through synced data and spawn data, and uses them to compute age and fade for
 * rendering.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

public abstract class ChidoriSpearContactControllerEntity extends Entity implements IEntityAdditionalSpawnData {
	/**
	 * Key in the target's persistent data that holds the entity id of its current contact; every
	 * writer and remover in this class uses this one key.
	 */
	private static final String TARGET_CONTACT_KEY = "iceeramen_chidori_spear_contact";
	/**
	 * NBT type id that matches any numeric tag, so the presence checks accept the stored int.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Upper bound that requireDuration enforces on every duration: from a caller, a save or a
	 * spawn packet.
	 */
	private static final int MAX_DURATION_TICKS = 40;
	/**
	 * Synced values for the client. DURATION_TICKS and PHASE_START_TICK are written only when the
	 * contact is configured, refreshed, loaded or spawned, not on every tick.
	 */
	private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(
			ChidoriSpearContactControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> TARGET_ID = EntityDataManager.<Integer>func_187226_a(
			ChidoriSpearContactControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(
			ChidoriSpearContactControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> DURATION_TICKS = EntityDataManager.<Integer>func_187226_a(
			ChidoriSpearContactControllerEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.<Integer>func_187226_a(
			ChidoriSpearContactControllerEntity.class, DataSerializers.field_187192_b);

	/**
	 * The UUIDs are the identity that isAttachedTo and isOwnedBy check. The int ids are lookup
	 * hints that resolveLiving corrects when they go stale.
	 */
	private UUID ownerUuid;
	private UUID targetUuid;
	private int ownerId = -1;
	private int targetId = -1;
	/**
	 * Server-side countdown. It is decremented once per server tick and is never synced directly.
	 */
	private int remainingTicks;
	/**
	 * Client basis for extrapolating remaining time: the duration last synced, and the tick it
	 * arrived on.
	 */
	private int clientRemainingBasis = 1;
	private int clientBasisTick;

	protected ChidoriSpearContactControllerEntity(EntityType<? extends ChidoriSpearContactControllerEntity> type, World world) {
		super(type, world);
		this.field_70158_ak = true;
		// Gravity is turned off here and again on every tick.
		this.func_189654_d(true);
	}

	public static LightningJutsuEntities.ChidoriSpearContactEntity spawnOrRefresh(ServerWorld world,
			LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed) {
		// Same as the full overload, with no parent effect.
		return spawnOrRefresh(world, owner, target, durationTicks, visualSeed, null);
	}

	/**
	 * Returns the contact now bound to the target, or null when the arguments fail the checks,
	 * metadata inheritance fails or the world rejects the spawn. Lookup order: the id stored on
	 * the target, then a scan of loaded entities, then a new entity.
	 */
	public static LightningJutsuEntities.ChidoriSpearContactEntity spawnOrRefresh(ServerWorld world,
			LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed,
			@Nullable Entity parentEffect) {
		// Owner and target must both be alive and in this exact world. A cross-world pair returns
		// null instead of throwing.
		if (world == null || owner == null || target == null || owner.field_70170_p != world
				|| target.field_70170_p != world || !owner.func_70089_S() || !target.func_70089_S())
			return null;
		// An out-of-range duration throws here, before any entity is touched.
		int duration = requireDuration(durationTicks);
		CompoundNBT targetData = target.getPersistentData();
		// Fast path: the target remembers the id of its current contact entity
		if (targetData.func_150297_b(TARGET_CONTACT_KEY, TAG_ANY_NUMERIC)) {
			Entity byId = world.func_73045_a(targetData.func_74762_e(TARGET_CONTACT_KEY));
			if (byId instanceof LightningJutsuEntities.ChidoriSpearContactEntity && byId.func_70089_S()) {
				LightningJutsuEntities.ChidoriSpearContactEntity existing = (LightningJutsuEntities.ChidoriSpearContactEntity) byId;
				// A contact is reused only if it is attached to this target by UUID and
				// ClanMissionSystem allows coalescing it with the given parent effect.
				if (existing.isAttachedTo(target) && ClanMissionSystem.canCoalesceItachiNightJutsuEffect(existing, parentEffect)) {
					existing.refresh(owner, target, duration, visualSeed);
					return existing;
				}
			}
			// The stored id pointed to nothing reusable, so it is dropped before the scan. A match
			// in the scan writes a fresh id back.
			targetData.func_82580_o(TARGET_CONTACT_KEY);
		}
		// Slow path: scan loaded entities for a contact already attached to the target
		for (Entity entity : world.getEntities()
				.filter(candidate -> candidate instanceof LightningJutsuEntities.ChidoriSpearContactEntity)
				.toArray(Entity[]::new)) {
			LightningJutsuEntities.ChidoriSpearContactEntity existing = (LightningJutsuEntities.ChidoriSpearContactEntity) entity;
			if (!existing.func_70089_S() || !existing.isAttachedTo(target)
					|| !ClanMissionSystem.canCoalesceItachiNightJutsuEffect(existing, parentEffect))
				continue;
			existing.refresh(owner, target, duration, visualSeed);
			targetData.func_74768_a(TARGET_CONTACT_KEY, existing.func_145782_y());
			return existing;
		}
		LightningJutsuEntities.ChidoriSpearContactEntity contact = new LightningJutsuEntities.ChidoriSpearContactEntity(
				LightningJutsuEntities.CHIDORI_SPEAR_CONTACT, world);
		contact.configure(owner, target, duration, visualSeed);
		// When the parent is an Itachi night effect, the new contact must inherit its metadata. If
		// inheritance fails, nothing is spawned.
		if (ClanMissionSystem.isItachiNightEffect(parentEffect) && !ClanMissionSystem
				.inheritItachiNightJutsuMetadata(contact, parentEffect))
			return null;
		if (!world.func_217376_c(contact))
			return null;
		// The id is recorded only after the world accepts the entity, so a rejected spawn leaves
		// no pointer behind.
		targetData.func_74768_a(TARGET_CONTACT_KEY, contact.func_145782_y());
		return contact;
	}

	/**
	 * Sets up a fresh contact. The countdown starts at exactly the given duration, and the phase
	 * starts at the entity's current tick count.
	 */
	protected final void configure(LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed) {
		this.ownerUuid = owner.func_110124_au();
		this.targetUuid = target.func_110124_au();
		this.ownerId = owner.func_145782_y();
		this.targetId = target.func_145782_y();
		this.remainingTicks = requireDuration(durationTicks);
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
		this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
		this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		this.setPositionToTarget(target);
	}

	/**
	 * Re-targets an existing contact and restarts its visual phase, but never shortens its life.
	 * For example, 12 ticks left plus a refresh of 30 gives 30, while 35 left plus a refresh of 20
	 * stays at 35.
	 */
	protected final void refresh(LivingEntity owner, LivingEntity target, int durationTicks, int visualSeed) {
		this.ownerUuid = owner.func_110124_au();
		this.targetUuid = target.func_110124_au();
		this.ownerId = owner.func_145782_y();
		this.targetId = target.func_145782_y();
		this.remainingTicks = Math.max(this.remainingTicks, requireDuration(durationTicks));
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
		this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
		this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		this.setPositionToTarget(target);
		// Points the target back at this contact, because the target's stored id may have been
		// removed or may belong to another contact.
		target.getPersistentData().func_74768_a(TARGET_CONTACT_KEY, this.func_145782_y());
	}

	@Override
	protected final void func_70088_a() {
		// Defaults used until configure or the spawn data arrives. A duration of 1 keeps the
		// client basis within requireDuration's range.
		this.field_70180_af.func_187214_a(OWNER_ID, -1);
		this.field_70180_af.func_187214_a(TARGET_ID, -1);
		this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		this.field_70180_af.func_187214_a(DURATION_TICKS, 1);
		this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
	}

	@Override
	public final void func_70071_h_() {
		super.func_70071_h_();
		this.func_189654_d(true);
		// Only the server runs lifetime logic. Clients just render from the synced values.
		if (this.field_70170_p.field_72995_K)
			return;
		LivingEntity owner = this.getOwner();
		LivingEntity target = this.getTarget();
		// Any missing, dead, removed or cross-world party ends the contact at once, and its
		// pointer is cleared from the target if the target can still be resolved.
		if (owner == null || target == null || !owner.func_70089_S() || !target.func_70089_S()
				|| owner.field_70128_L || target.field_70128_L || owner.field_70170_p != this.field_70170_p
				|| target.field_70170_p != this.field_70170_p) {
			this.removeWithCleanup(target);
			return;
		}
		// The pointer is rewritten every tick, so the fast path in spawnOrRefresh stays valid even
		// if another writer changed it.
		target.getPersistentData().func_74768_a(TARGET_CONTACT_KEY, this.func_145782_y());
		this.setPositionToTarget(target);
		// Pre-decrement: a duration of N removes the contact on its Nth server tick.
		if (--this.remainingTicks <= 0)
			this.removeWithCleanup(target);
	}

	public final int getOwnerEntityId() {
		return this.field_70180_af.func_187225_a(OWNER_ID);
	}

	/**
	 * Same value as getOwnerEntityId.
	 */
	public final int getOwnerId() {
		return this.getOwnerEntityId();
	}

	public final int getTargetId() {
		return this.field_70180_af.func_187225_a(TARGET_ID);
	}

	public final int getVisualSeed() {
		return this.field_70180_af.func_187225_a(VISUAL_SEED);
	}

	public final int getTotalDurationTicks() {
		return this.field_70180_af.func_187225_a(DURATION_TICKS);
	}

	/**
	 * Ticks since the last phase restart, with interpolation, clamped at 0 so a start tick ahead
	 * of the local tick count does not go negative.
	 */
	public final float getPhaseAge(float partialTicks) {
		return Math.max(0.0F,
				(float) this.field_70173_aa + partialTicks - this.field_70180_af.func_187225_a(PHASE_START_TICK));
	}

	public final float getRemainingTicks(float partialTicks) {
		// The client does not receive per-tick countdowns, so it extrapolates from the last synced duration
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K) {
			// For example, a basis of 30 received at tick 100, read at tick 110 with partialTicks
			// 0.5, gives an age of 10.5 and 19.5 ticks remaining.
			float age = Math.max(0.0F, (float) this.field_70173_aa + partialTicks
					- (float) this.clientBasisTick);
			return Math.max(0.0F, (float) this.clientRemainingBasis - age);
		}
		return Math.max(0.0F, (float) this.remainingTicks - partialTicks);
	}

	public final float getFadeAlpha(float partialTicks) {
		// Fully opaque until the last 4 ticks, then linear. For example, 2 ticks left gives an
		// alpha of 0.5.
		return MathHelper.func_76131_a(this.getRemainingTicks(partialTicks) / 4.0F, 0.0F, 1.0F);
	}

	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		if (this.field_70170_p != null && this.field_70170_p.field_72995_K
				&& (key == DURATION_TICKS || key == PHASE_START_TICK)) {
			// The client re-bases its countdown whenever the duration or phase start is resynced.
			// Because requireDuration is applied, a synced value outside 1..40 throws here.
			this.clientRemainingBasis = requireDuration(this.field_70180_af.func_187225_a(DURATION_TICKS));
			this.clientBasisTick = this.field_70173_aa;
		}
	}

	public final boolean isAttachedTo(LivingEntity target) {
		return target != null && this.targetUuid != null && this.targetUuid.equals(target.func_110124_au());
	}

	public final LivingEntity getOwner() {
		return this.resolveLiving(this.getOwnerEntityId(), this.ownerUuid, false);
	}

	public final LivingEntity getTarget() {
		return this.resolveLiving(this.getTargetId(), this.targetUuid, true);
	}

	public final boolean isOwnedBy(LivingEntity owner) {
		return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
	}

	public final void forceRemoveWithCleanup() {
		this.removeWithCleanup(this.getTarget());
	}

	/**
	 * Tries the synced int id first, and accepts it only if that entity's UUID matches and
	 * JutsuOwnerLifecycle returns a live entity for it. The cached int id is then updated, but the
	 * synced parameter is not.
	 */
	private LivingEntity resolveLiving(int entityId, @Nullable UUID expectedUuid, boolean target) {
		if (this.field_70170_p == null || expectedUuid == null)
			return null;
		Entity byId = entityId < 0 ? null : this.field_70170_p.func_73045_a(entityId);
		if (byId instanceof LivingEntity && expectedUuid.equals(byId.func_110124_au())) {
			LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId);
			if (live != null) {
				if (target)
					this.targetId = live.func_145782_y();
				else
					this.ownerId = live.func_145782_y();
				return live;
			}
		}
		// Fall back to a UUID lookup on the server and resync the entity id if it changed
		if (this.field_70170_p instanceof ServerWorld) {
			Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(expectedUuid);
			if (byUuid instanceof LivingEntity && byUuid.func_70089_S() && byUuid.field_70170_p == this.field_70170_p) {
				LivingEntity live = (LivingEntity) byUuid;
				if (target) {
					this.targetId = live.func_145782_y();
					this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
				} else {
					this.ownerId = live.func_145782_y();
					this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
				}
				return live;
			}
		}
		return null;
	}

	private void setPositionToTarget(LivingEntity target) {
		// The contact sits at the horizontal centre of the target, at half its height.
		this.func_70107_b(target.func_226277_ct_(), target.func_226278_cu_()
				+ target.func_213302_cg() * 0.5D, target.func_226281_cx_());
	}

	private void removeWithCleanup(@Nullable LivingEntity target) {
		if (target != null) {
			CompoundNBT data = target.getPersistentData();
			// The pointer is cleared only when it still names this contact, so removing an old
			// contact cannot erase the pointer to a newer one.
			if (data.func_150297_b(TARGET_CONTACT_KEY, TAG_ANY_NUMERIC)
					&& data.func_74762_e(TARGET_CONTACT_KEY) == this.func_145782_y())
				data.func_82580_o(TARGET_CONTACT_KEY);
		}
		this.func_70106_y();
	}

	@Override
	protected final void func_70037_a(CompoundNBT tag) {
		this.ownerId = requireEntityId(readRequiredInt(tag, "OwnerId"), "owner");
		this.targetId = requireEntityId(readRequiredInt(tag, "TargetId"), "target");
		this.ownerUuid = tag.func_186855_b("Owner") ? tag.func_186857_a("Owner") : null;
		this.targetUuid = tag.func_186855_b("Target") ? tag.func_186857_a("Target") : null;
		if (this.ownerUuid == null || this.targetUuid == null)
			throw new IllegalStateException("Chidori Spear contact save is missing UUID metadata.");
		this.remainingTicks = requireDuration(readRequiredInt(tag, "RemainingTicks"));
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
		this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredInt(tag, "VisualSeed"));
		this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
		// The phase restarts from 0 after loading, because tick counts from before the save are
		// not kept.
		this.field_70180_af.func_187227_b(PHASE_START_TICK, 0);
	}

	@Override
	protected final void func_213281_b(CompoundNBT tag) {
		tag.func_74768_a("OwnerId", this.ownerId);
		tag.func_74768_a("TargetId", this.targetId);
		if (this.ownerUuid != null)
			tag.func_186854_a("Owner", this.ownerUuid);
		if (this.targetUuid != null)
			tag.func_186854_a("Target", this.targetUuid);
		// At least 1 is saved, so the value passes requireDuration when read back, even if the
		// countdown already reached 0.
		tag.func_74768_a("RemainingTicks", Math.max(1, this.remainingTicks));
		tag.func_74768_a("VisualSeed", this.getVisualSeed());
	}

	@Override
	public final void writeSpawnData(PacketBuffer buffer) {
		buffer.func_150787_b(this.ownerId);
		buffer.func_150787_b(this.targetId);
		buffer.writeBoolean(this.ownerUuid != null && this.targetUuid != null);
		if (this.ownerUuid != null && this.targetUuid != null) {
			buffer.func_179252_a(this.ownerUuid);
			buffer.func_179252_a(this.targetUuid);
		}
		buffer.func_150787_b(this.getVisualSeed());
		buffer.func_150787_b(Math.max(1, this.remainingTicks));
	}

	@Override
	public final void readSpawnData(PacketBuffer buffer) {
		this.ownerId = requireEntityId(buffer.func_150792_a(), "spawn owner");
		this.targetId = requireEntityId(buffer.func_150792_a(), "spawn target");
		// Unlike the writer, which may omit the UUIDs, the reader requires them and throws if the
		// flag is false.
		if (!buffer.readBoolean())
			throw new IllegalStateException("Chidori Spear contact spawn data is missing UUID metadata.");
		this.ownerUuid = buffer.func_179253_g();
		this.targetUuid = buffer.func_179253_g();
		this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
		this.field_70180_af.func_187227_b(TARGET_ID, this.targetId);
		this.field_70180_af.func_187227_b(VISUAL_SEED, buffer.func_150792_a());
		this.remainingTicks = requireDuration(buffer.func_150792_a());
		this.field_70180_af.func_187227_b(DURATION_TICKS, this.remainingTicks);
		this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
		// Sets up the client countdown basis directly, because a value set here may not trigger
		// the data-change hook on the client.
		this.clientRemainingBasis = this.remainingTicks;
		this.clientBasisTick = this.field_70173_aa;
		// Extra bytes after the last field are treated as a malformed packet.
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori Spear contact spawn data");
	}

	@Override
	public final boolean func_70067_L() {
		return false;
	}

	@Override
	public final boolean func_70104_M() {
		return false;
	}

	@Override
	public final IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public final AxisAlignedBB func_184177_bl() {
		LivingEntity target = this.getTarget();
		return target == null ? this.func_174813_aQ().func_186662_g(2.5D) : target.func_174813_aQ().func_186662_g(1.5D);
	}

	@Override
	public final boolean func_70112_a(double distance) {
		// The distance passed in is squared, so this renders within 96 blocks.
		return distance < 96.0D * 96.0D;
	}

	/**
	 * Accepts 1 to MAX_DURATION_TICKS inclusive. For example, 40 passes, while 0 and 41 throw.
	 */
	private static int requireDuration(int value) {
		if (value <= 0 || value > MAX_DURATION_TICKS)
			throw new IllegalArgumentException("Chidori Spear contact duration is out of bounds: " + value);
		return value;
	}

	private static int requireEntityId(int value, String source) {
		if (value < 0)
			throw new IllegalStateException("Chidori Spear contact " + source + " id cannot be negative.");
		return value;
	}

	/**
	 * Presence is checked with the numeric wildcard type, so a missing key throws rather than
	 * silently reading 0.
	 */
	private static int readRequiredInt(CompoundNBT tag, String key) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Chidori Spear contact save is missing " + key + ".");
		return tag.func_74762_e(key);
	}
}
