/*
 * A collision shell that stands in for a boss NPC's large Susanoo body. It copies the boss's
 * position and rotation every tick, takes its box size from a rig profile chosen by the synced
 * logical stage and Susanoo type, and passes any damage it receives on to the boss. Four synced
 * parameters (owner id, owner UUID, stage, type) plus the cached boss reference are the shared
 * state. The server must call bind before the shell is of any use, and spawn data carries the same
 * four values to clients. Whenever the owner cannot be resolved, the shell removes itself.
 */
package net.mcreator.iceeramen.entity;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.bosses.EmsUchihaBossHitboxEntities;
import net.mcreator.iceeramen.systems.bosses.EmsUchihaNpcHitboxPolicy;
import net.mcreator.iceeramen.systems.missions.NpcSusanooPhasePolicy;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfiles;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.Pose;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class EmsUchihaSusanooHitboxEntity extends MobEntity
		implements IEntityAdditionalSpawnData, NpcEncounterPrivacy.FollowsCasterPrivacy {

	/**
	 * Written as the first byte of the spawn payload; readSpawnData removes the entity when it
	 * differs, so change the payload layout and this value together.
	 */
	private static final int SPAWN_DATA_VERSION = 1;
	/**
	 * Applies only on clients: with the strict greater-than check, removal happens on the 41st
	 * consecutive tick without an owner.
	 */
	private static final int OWNER_RESOLUTION_GRACE_TICKS = 40;
	/**
	 * Used whenever no profile exists for the current stage and type, so an unbound or unsupported
	 * shell keeps a tiny box.
	 */
	private static final EntitySize INACTIVE_SIZE = EntitySize.func_220314_b(0.25f, 0.25f);

	/**
	 * Entity id of the owning boss, -1 until bound; it gives a fast lookup, while OWNER_UUID
	 * confirms that the entity found is really the owner.
	 */
	private static final DataParameter<Integer> OWNER_ID =
			EntityDataManager.func_187226_a(EmsUchihaSusanooHitboxEntity.class,
					DataSerializers.field_187192_b);
	private static final DataParameter<Optional<UUID>> OWNER_UUID =
			EntityDataManager.func_187226_a(EmsUchihaSusanooHitboxEntity.class,
					DataSerializers.field_187203_m);
	/**
	 * Together with SUSANOO_TYPE this keys the profile lookup, and a change to either resizes the
	 * box through the data-parameter callback.
	 */
	private static final DataParameter<Integer> LOGICAL_STAGE =
			EntityDataManager.func_187226_a(EmsUchihaSusanooHitboxEntity.class,
					DataSerializers.field_187192_b);
	/**
	 * Stored as an enum ordinal; getSusanooType maps out-of-range values to SASUKE.
	 */
	private static final DataParameter<Integer> SUSANOO_TYPE =
			EntityDataManager.func_187226_a(EmsUchihaSusanooHitboxEntity.class,
					DataSerializers.field_187192_b);

	/**
	 * Never trusted blindly: getBoss revalidates it on every call, and it is cleared when either
	 * owner parameter changes.
	 */
	@Nullable
	private ShinobiNpcEntity.CustomEntity cachedBoss;
	/**
	 * Counts consecutive ticks with no resolvable owner and is reset to 0 as soon as one is found.
	 */
	private int unresolvedOwnerTicks;
	/**
	 * Forces the first bind to resize even when the stage and type equal the registered defaults.
	 */
	private boolean profileSizeInitialized;

	/**
	 * Client-side construction; the packet is not read here, and the owner and profile fields
	 * arrive afterwards through readSpawnData.
	 */
	public EmsUchihaSusanooHitboxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(EmsUchihaBossHitboxEntities.SUSANOO_HITBOX, world);
	}

	public EmsUchihaSusanooHitboxEntity(
			EntityType<? extends EmsUchihaSusanooHitboxEntity> type, World world) {
		super(type, world);
		this.field_70145_X = true;
		this.field_70156_m = false;
		this.func_189654_d(true);
		this.func_94061_f(true);
		this.func_98053_h(false);
		this.func_82142_c(true);
		this.func_174810_b(true);
		this.field_70728_aV = 0;
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		// Defaults mean no owner, so getBoss returns null until bind or readSpawnData fills these
		// in.
		this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
		this.field_70180_af.func_187214_a(OWNER_UUID, Optional.empty());
		this.field_70180_af.func_187214_a(LOGICAL_STAGE, Integer.valueOf(4));
		this.field_70180_af.func_187214_a(SUSANOO_TYPE,
				Integer.valueOf(SusanooType.SASUKE.ordinal()));
	}

	@Override
	protected void func_184651_r() {}

	/**
	 * Precondition: a non-null boss in the same world whose phase state resolves, otherwise
	 * IllegalArgumentException; the phase must also have a profile, otherwise
	 * IllegalStateException. Either way nothing has been written yet when it throws.
	 */
	public void bind(ShinobiNpcEntity.CustomEntity boss) {
		final NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(boss);
		if (boss == null || boss.field_70170_p != this.field_70170_p || state == null) {
			throw new IllegalArgumentException(
					"NPC Susanoo hitbox requires a live phase-authored owner.");
		}
		final SusanooPilotedRigProfile profile = EmsUchihaNpcHitboxPolicy
				.profileForStage(state.getStage(), state.getType());
		if (profile == null) {
			throw new IllegalStateException(
					"NPC Susanoo hitbox cannot bind before Complete Susanoo.");
		}
		final int stage = state.getStage();
		final SusanooType type = state.getType();
		// Example: rebinding to a boss still at the same stage and type skips the resize, while
		// the very first bind always resizes.
		final boolean profileChanged = !this.profileSizeInitialized
				|| this.getLogicalStage() != stage || this.getSusanooType() != type;
		this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(boss.func_145782_y()));
		this.field_70180_af.func_187227_b(OWNER_UUID, Optional.of(boss.func_110124_au()));
		this.field_70180_af.func_187227_b(LOGICAL_STAGE, Integer.valueOf(stage));
		this.field_70180_af.func_187227_b(SUSANOO_TYPE, Integer.valueOf(type.ordinal()));
		this.cachedBoss = boss;
		if (profileChanged) {
			this.refreshProfileSize();
			this.profileSizeInitialized = true;
		}
		// Snapping at once keeps the shell from sitting at a stale spot until its next tick.
		this.snapToBoss(boss);
	}

	public boolean isBoundTo(ShinobiNpcEntity.CustomEntity boss) {
		// Requires the very instance getBoss resolves to, plus matching synced id and UUID;
		// getBoss may itself re-resolve and update the cache.
		return boss != null && boss == this.getBoss()
				&& boss.func_145782_y() == this.field_70180_af.func_187225_a(OWNER_ID)
						.intValue()
				&& this.field_70180_af.func_187225_a(OWNER_UUID).map(boss
						.func_110124_au()::equals).orElse(Boolean.FALSE).booleanValue();
	}

	@Override
	@Nullable
	public Entity privacyCaster() {
		// The caster is reported only on the server side; clients always get null.
		return this.field_70170_p == null || this.field_70170_p.field_72995_K ? null
				: this.getBoss();
	}

	@Nullable
	public ShinobiNpcEntity.CustomEntity getBoss() {
		final Optional<UUID> ownerUuid =
				this.field_70180_af.func_187225_a(OWNER_UUID);
		if (this.isValidBoss(this.cachedBoss, ownerUuid)) {
			return this.cachedBoss;
		}
		final Entity loadedOwner =
				this.field_70170_p.func_73045_a(
						this.field_70180_af.func_187225_a(OWNER_ID).intValue());
		if (loadedOwner instanceof ShinobiNpcEntity.CustomEntity
				&& this.isValidBoss((ShinobiNpcEntity.CustomEntity) loadedOwner, ownerUuid)) {
			this.cachedBoss = (ShinobiNpcEntity.CustomEntity) loadedOwner;
			return this.cachedBoss;
		}
		// Server side falls back to a UUID lookup when the synced entity id is stale
		if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld
				&& ownerUuid.isPresent()) {
			final Entity positionedOwner =
					((ServerWorld) this.field_70170_p).func_217461_a(ownerUuid.get());
			if (positionedOwner instanceof ShinobiNpcEntity.CustomEntity
					&& this.isValidBoss((ShinobiNpcEntity.CustomEntity) positionedOwner,
							ownerUuid)) {
				this.cachedBoss = (ShinobiNpcEntity.CustomEntity) positionedOwner;
				return this.cachedBoss;
			}
		}
		this.cachedBoss = null;
		return null;
	}

	/**
	 * Besides identity and liveness checks, the boss's current phase must still map to a profile,
	 * so a boss leaving such a phase makes getBoss return null and the tick removes the shell.
	 */
	private boolean isValidBoss(@Nullable ShinobiNpcEntity.CustomEntity boss,
			Optional<UUID> ownerUuid) {
		if (boss == null || boss.field_70170_p != this.field_70170_p || !boss.func_70089_S()
				|| boss.field_70128_L || !ownerUuid.isPresent()
				|| !ownerUuid.get().equals(boss.func_110124_au())) {
			return false;
		}
		final NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(boss);
		return state != null
				&& EmsUchihaNpcHitboxPolicy
						.profileForStage(state.getStage(), state.getType()) != null;
	}

	public int getLogicalStage() {
		return this.field_70180_af.func_187225_a(LOGICAL_STAGE).intValue();
	}

	public SusanooType getSusanooType() {
		final int raw = this.field_70180_af.func_187225_a(SUSANOO_TYPE).intValue();
		final SusanooType[] values = SusanooType.values();
		// Example: a raw value of -1, or one equal to the number of values, returns SASUKE.
		return raw >= 0 && raw < values.length ? values[raw] : SusanooType.SASUKE;
	}

	@Nullable
	public SusanooPilotedRigProfile getHitboxProfile() {
		return EmsUchihaNpcHitboxPolicy.profileForStage(this.getLogicalStage(),
				this.getSusanooType());
	}

	/**
	 * Gates collision and damage forwarding, so an unbound or profile-less shell neither blocks
	 * movement nor absorbs hits.
	 */
	public boolean isActiveShell() {
		return !this.field_70128_L && this.func_70089_S() && this.getHitboxProfile() != null
				&& this.getBoss() != null;
	}

	@Override
	public EntitySize func_213305_a(Pose pose) {
		return sizeForProfile(this.getLogicalStage(), this.getSusanooType(), pose);
	}

	/**
	 * Width always comes from the profile; only the height switches to the crouching value for the
	 * CROUCHING pose.
	 */
	static EntitySize sizeForProfile(int logicalStage, SusanooType type, Pose pose) {
		final SusanooPilotedRigProfile profile =
				EmsUchihaNpcHitboxPolicy.profileForStage(logicalStage, type);
		if (profile == null) {
			return INACTIVE_SIZE;
		}
		return EntitySize.func_220314_b((float) profile.getCollisionWidth(), (float) (pose == Pose.CROUCHING ? profile.getCrouchingCollisionHeight() : profile.getCollisionHeight()));
	}

	@Override
	public void func_184206_a(DataParameter<?> accessor) {
		super.func_184206_a(accessor);
		// Runs on both sides when synced values change, so clients resize as soon as the stage or
		// type arrives; owner changes only drop the cache, and the next getBoss looks the owner up
		// afresh.
		if (LOGICAL_STAGE.equals(accessor) || SUSANOO_TYPE.equals(accessor)) {
			this.refreshProfileSize();
			this.profileSizeInitialized = true;
		} else if (OWNER_ID.equals(accessor) || OWNER_UUID.equals(accessor)) {
			this.cachedBoss = null;
		}
	}

	private void refreshProfileSize() {
		// The box is recomputed first; the world's maximum entity radius is then raised to the
		// profile's query radius so entity searches can still reach across this large box.
		this.func_213323_x_();
		final SusanooPilotedRigProfile profile = this.getHitboxProfile();
		if (this.field_70170_p != null && profile != null) {
			this.field_70170_p.increaseMaxEntityRadius(
					profile.getRequiredEntityQueryRadius());
		}
	}

	@Override
	public void func_70071_h_() {
		// These settings are re-applied on every tick before super runs, so nothing changed
		// elsewhere persists past one tick.
		this.field_70145_X = true;
		this.field_70156_m = false;
		this.func_189654_d(true);
		super.func_70071_h_();
		// Motion and fall distance are zeroed after super, so nothing accumulates between snaps.
		this.func_213293_j(0.0, 0.0, 0.0);
		this.field_70143_R = 0.0f;
		final ShinobiNpcEntity.CustomEntity boss = this.getBoss();
		if (boss == null) {
			++this.unresolvedOwnerTicks;
			// Clients get a short grace period for the owner to arrive; the server removes at once
			if (!this.field_70170_p.field_72995_K
					|| this.unresolvedOwnerTicks > OWNER_RESOLUTION_GRACE_TICKS) {
				this.func_70106_y();
			}
			return;
		}
		this.unresolvedOwnerTicks = 0;
		final NpcSusanooPhasePolicy.State state = NpcSusanooPhasePolicy.resolve(boss);
		// Only the server rebinds when the boss's phase changes stage or type; clients pick up the
		// change through the synced parameters.
		if (!this.field_70170_p.field_72995_K && state != null && (this.getLogicalStage() != state.getStage()
				|| this.getSusanooType() != state.getType())) {
			this.bind(boss);
		}
		this.snapToBoss(boss);
		// Health is pinned to its maximum, since any real damage is meant to land on the boss.
		if (this.func_110143_aJ() != this.func_110138_aP()) {
			this.func_70606_j(this.func_110138_aP());
		}
		if (this.func_70027_ad()) {
			this.func_70066_B();
		}
	}

	private void snapToBoss(ShinobiNpcEntity.CustomEntity boss) {
		// Pose, position, and both current and previous rotation values are copied, so
		// interpolation between ticks follows the boss exactly.
		this.func_213301_b(boss.func_213283_Z());
		this.func_70107_b(boss.func_226277_ct_(), boss.func_226278_cu_(), boss.func_226281_cx_());
		this.field_70177_z = boss.field_70177_z;
		this.field_70126_B = boss.field_70126_B;
		this.field_70761_aq = boss.field_70761_aq;
		this.field_70759_as = boss.field_70759_as;
		this.field_70125_A = boss.field_70125_A;
		this.field_70127_C = boss.field_70127_C;
	}

	// Damage taken by the shell is forwarded to the owning boss
	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Rejects client calls, null sources, the field_76368_d source (which func_180431_b also
		// treats as invulnerable), non-finite or non-positive amounts, and inactive shells. Hits
		// whose direct or root attacker is the boss or the shell itself are dropped too, so the
		// boss cannot damage itself through its own shell.
		if (this.field_70170_p.field_72995_K || source == null
				|| source == DamageSource.field_76368_d || !Float.isFinite(amount)
				|| amount <= 0.0f || !this.isActiveShell()) {
			return false;
		}
		final ShinobiNpcEntity.CustomEntity boss = this.getBoss();
		final Entity immediateAttacker = source.func_76364_f();
		final Entity fundamentalAttacker = source.func_76346_g();
		return boss != null && immediateAttacker != boss && fundamentalAttacker != boss
				&& immediateAttacker != this && fundamentalAttacker != this
				&& boss.attackEmsSusanooHitboxFrom(this, source, amount);
	}

	@Override
	public boolean func_180431_b(DamageSource source) {
		return source == DamageSource.field_76368_d || super.func_180431_b(source);
	}

	@Override
	public boolean func_70067_L() {
		// The shell is collidable only while active, which matches the damage gate.
		return this.isActiveShell();
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entity) {}

	@Override
	protected void func_85033_bc() {}

	@Override
	public void func_233627_a_(float distance, double dx, double dz) {}

	@Override
	public boolean func_70687_e(EffectInstance effect) {
		return false;
	}

	@Override
	public void func_70015_d(int seconds) {
		// Whatever duration is requested, 0 is passed to super.func_241209_g_ instead; the
		// override below does the same.
		super.func_241209_g_(0);
	}

	@Override
	public void func_241209_g_(int ticks) {
		super.func_241209_g_(0);
	}

	@Override
	public boolean func_90999_ad() {
		return false;
	}

	@Override
	public boolean func_213397_c(double distance) {
		return false;
	}

	@Override
	protected void func_184231_a(double fallDistance, boolean onGroundIn, BlockState state,
			BlockPos pos) {}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// Layout: version byte, owner id, a presence flag followed by the UUID when present,
		// stage, and type ordinal. readSpawnData reads exactly this order.
		buffer.writeByte(SPAWN_DATA_VERSION);
		buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID).intValue());
		final Optional<UUID> ownerUuid =
				this.field_70180_af.func_187225_a(OWNER_UUID);
		buffer.writeBoolean(ownerUuid.isPresent());
		if (ownerUuid.isPresent()) {
			buffer.func_179252_a(ownerUuid.get());
		}
		buffer.func_150787_b(this.getLogicalStage());
		buffer.func_150787_b(this.getSusanooType().ordinal());
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		try {
			// Any mismatch removes the entity instead of applying partial state: a wrong version,
			// extra trailing bytes, a negative owner id, a missing UUID, or an unsupported type
			// and stage pair. A RuntimeException from a short or malformed buffer is caught and
			// removes it as well.
			final int version = buffer.readUnsignedByte();
			if (version != SPAWN_DATA_VERSION) {
				this.func_70106_y();
				return;
			}
			final int ownerId = buffer.func_150792_a();
			final Optional<UUID> ownerUuid =
					buffer.readBoolean() ? Optional.of(buffer.func_179253_g())
							: Optional.empty();
			final int logicalStage = buffer.func_150792_a();
			final int rawType = buffer.func_150792_a();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "EMS Susanoo hitbox spawn data");
			// An out-of-range ordinal becomes null here and is then passed to isSupported as null.
			final SusanooType type = rawType >= 0 && rawType < SusanooType.values().length
					? SusanooType.values()[rawType] : null;
			if (ownerId < 0 || !ownerUuid.isPresent()
					|| !SusanooPilotedRigProfiles.isSupported(type, logicalStage)) {
				this.func_70106_y();
				return;
			}
			// The values are written only after every check has passed, followed by a resize
			// because the stage and type may differ from the defaults.
			this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
			this.field_70180_af.func_187227_b(OWNER_UUID, ownerUuid);
			this.field_70180_af.func_187227_b(LOGICAL_STAGE, Integer.valueOf(logicalStage));
			this.field_70180_af.func_187227_b(SUSANOO_TYPE, Integer.valueOf(rawType));
			this.cachedBoss = null;
			this.refreshProfileSize();
			this.profileSizeInitialized = true;
		} catch (RuntimeException malformed) {
			this.func_70106_y();
		}
	}

	@Override
	public void func_213281_b(CompoundNBT nbt) {}

	@Override
	public void func_70037_a(CompoundNBT nbt) {}

	public IPacket<?> func_213297_N() {
		// A spawning packet built through NetworkHooks is what makes writeSpawnData and
		// readSpawnData run for this entity.
		return NetworkHooks.getEntitySpawningPacket(this);
	}
}
