package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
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
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Base for kekkei jutsu entities. The owner is kept both as an entity id and as a UUID, and
	 * the aim direction is kept locally as doubles and synced as three float data parameters.
	 */
	public static abstract class BaseKekkeiEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(BaseKekkeiEntity.class, DataSerializers.field_187193_c);
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		protected Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);

		protected BaseKekkeiEntity(EntityType<? extends BaseKekkeiEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		protected void configureBase(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Kekkei jutsu entity configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.setJutsuDirection(requireDirection(direction, "Kekkei jutsu entity configuration direction"));
			this.slot = requireKekkeiSlot(slot, "Kekkei jutsu entity configuration");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId, "Kekkei jutsu entity configuration");
			// A null origin places the entity at the world origin instead of failing.
			Vector3d safeOrigin = origin == null ? Vector3d.field_186680_a : origin;
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
			// This runs last, after the owner and position are set.
			ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				// A cancelled tick returns before super.tick, so the entity does not age that
				// tick.
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// The no-clip and no-gravity flags are re-applied and fall distance reset after
				// every base tick.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The field order must match readBaseSpawnData exactly: varint owner id, a flag that
			// is always true, owner UUID, varint slot, requirement id of at most 128 chars, then
			// x, y, z of the direction.
			UUID owner = requireOwnerUuid(this.ownerUuid, "Kekkei jutsu entity spawn data");
			buffer.func_150787_b(this.ownerId);
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(this.slot);
			buffer.func_211400_a(KekkeiJutsuCastHelper.requireRequirementId(this.requirementId, "Kekkei jutsu entity spawn data"), 128);
			Vector3d syncedDirection = this.getJutsuDirection();
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData data = this.readBaseSpawnData(buffer, "Kekkei jutsu entity spawn data");
			// The trailing-byte check runs before anything is applied, so a malformed packet
			// leaves the entity untouched. Subclasses that append fields must read them before
			// this check.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Kekkei jutsu entity spawn data");
			this.applyBaseSpawnData(data);
		}

		/**
		 * Reads only the base fields and does not check for trailing bytes, so subclasses can read
		 * their own fields afterwards. readRequiredOwnerUuid has to consume both the flag and the
		 * UUID for the slot read to line up.
		 */
		protected final BaseSpawnData readBaseSpawnData(PacketBuffer buffer, String source) {
			StrictPacketValidator.requirePayload(buffer, source + " buffer");
			int readOwnerId = requireEntityId(buffer.func_150792_a(), source + " owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, source);
			int readSlot = requireKekkeiSlot(buffer.func_150792_a(), source);
			String readRequirementId = KekkeiJutsuCastHelper.requireRequirementId(buffer.func_150789_c(128), source);
			// Java evaluates arguments left to right, so the three readDouble calls keep the x, y,
			// z order used when writing.
			Vector3d readDirection = requireDirection(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source + " direction");
			return new BaseSpawnData(readOwnerId, readOwnerUuid, readSlot, readRequirementId, readDirection);
		}

		protected final void applyBaseSpawnData(BaseSpawnData data) {
			if (data == null)
				throw new IllegalArgumentException("Kekkei base spawn data cannot be null.");
			this.ownerId = data.ownerId;
			this.ownerUuid = data.ownerUuid;
			this.slot = data.slot;
			this.requirementId = data.requirementId;
			this.setJutsuDirection(data.direction);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data owner id");
			// Unlike spawn data, saved data tolerates a missing owner UUID, which matches the
			// conditional write below.
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireKekkeiSlot(readRequiredSavedInt(compound, "Slot", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data");
			this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(readRequiredSavedString(compound, "RequirementId", "Kekkei jutsu entity saved data"), "Kekkei jutsu entity saved data");
			// The direction is written as DirX, DirY and DirZ below and read back here with the
			// "Dir" prefix. Renaming the keys on one side breaks loading.
			this.setJutsuDirection(readRequiredSavedDirection(compound, "Dir", "Kekkei jutsu entity saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", KekkeiJutsuCastHelper.requireRequirementId(this.requirementId, "Kekkei jutsu entity saved data"));
			Vector3d syncedDirection = this.getJutsuDirection();
			compound.func_74780_a("DirX", syncedDirection.field_72450_a);
			compound.func_74780_a("DirY", syncedDirection.field_72448_b);
			compound.func_74780_a("DirZ", syncedDirection.field_72449_c);
		}

		public int getSlot() {
			return this.slot;
		}

		public String getRequirementId() {
			return this.requirementId;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		public int getJutsuOwnerEntityId() {
			return this.ownerId;
		}

		public Vector3d getJutsuDirection() {
			// The synced floats are read so clients see the server's aim. If they normalize to
			// nothing, the local direction is used instead.
			Vector3d synced = new Vector3d(((Float) this.field_70180_af.func_187225_a(DIR_X)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(DIR_Y)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(DIR_Z)).floatValue());
			return safeNormalize(synced, this.direction);
		}

		/**
		 * The direction is normalized with +Z as the fallback before syncing. The float copies
		 * lose precision, so getJutsuDirection normalizes again.
		 */
		protected void setJutsuDirection(Vector3d direction) {
			this.direction = safeNormalize(direction, new Vector3d(0.0D, 0.0D, 1.0D));
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, (float) this.direction.field_72448_b);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		public LivingEntity getRenderOwner() {
			return this.getOwnerLiving();
		}

		protected LivingEntity getOwnerLiving() {
			// The live owner's current entity id is cached, so later lookups use it instead of a
			// stale id.
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
			}
			return owner;
		}

		/**
		 * The aim origin is at 0.78 of eye height plus 0.72 blocks along the look. For example, an
		 * eye height of 1.62 gives about 1.26 up.
		 */
		protected Vector3d getOwnerAimOrigin(LivingEntity owner) {
			return owner == null ? this.func_213303_ch()
					: owner.func_213303_ch().func_72441_c(0.0D, owner.func_70047_e() * 0.78D, 0.0D)
							.func_178787_e(safeNormalize(owner.func_70040_Z(), this.direction).func_186678_a(0.72D));
		}

		protected Vector3d getOwnerAimDirection(LivingEntity owner) {
			return safeNormalize(owner == null ? this.direction : owner.func_70040_Z(), this.direction);
		}

		/**
		 * All fields are validated again on construction, so an instance always holds a usable
		 * owner, slot, requirement id and direction.
		 */
		protected static final class BaseSpawnData {
			private final int ownerId;
			private final UUID ownerUuid;
			private final int slot;
			private final String requirementId;
			private final Vector3d direction;

			private BaseSpawnData(int ownerId, UUID ownerUuid, int slot, String requirementId, Vector3d direction) {
				this.ownerId = requireEntityId(ownerId, "Kekkei base spawn data owner id");
				this.ownerUuid = requireOwnerUuid(ownerUuid, "Kekkei base spawn data");
				this.slot = requireKekkeiSlot(slot, "Kekkei base spawn data");
				this.requirementId = KekkeiJutsuCastHelper.requireRequirementId(requirementId,
						"Kekkei base spawn data");
				this.direction = requireDirection(direction, "Kekkei base spawn data direction");
			}
		}
	}

	/**
	 * A steam plume that stays centred on its owner. When it destroys water and ice, it dispels
	 * marked jutsu within its growing radius.
	 */
	public static class SteamPlumeEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DESTROYS_WATER_ICE =
				EntityDataManager.func_187226_a(SteamPlumeEntity.class, DataSerializers.field_187198_h);

		public SteamPlumeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(STEAM_PLUME, world);
		}

		public SteamPlumeEntity(EntityType<? extends SteamPlumeEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, boolean destroysWaterIce) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Steam Plume configuration");
			// The origin is at 48% of the owner's height. For example, a height of 1.8 gives 0.864
			// up, the same point tick() follows.
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.48D, 0.0D);
			this.configureBase(requiredOwner, origin, requiredOwner.func_70040_Z(), 0, "boil_steam_explosion");
			this.setDestroysWaterIce(destroysWaterIce);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.STEAM;
		}

		public void cancelByAreaSuppression() {
			if (!this.field_70128_L)
				this.func_70106_y();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DESTROYS_WATER_ICE, false);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// Clients only draw particles. Movement, dispelling and removal happen on the
				// server.
				if (this.field_70170_p.field_72995_K) {
					this.emitClientSteamParticles();
					return;
				}
				LivingEntity owner = this.getOwnerLiving();
				// owner is dereferenced below, so this check must also remove the plume when no
				// owner is found.
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				Vector3d ownerCenter = owner.func_213303_ch()
						.func_72441_c(0.0D, owner.func_213302_cg() * 0.48D, 0.0D);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, ownerCenter)) {
					return;
				}
				this.func_70107_b(ownerCenter.field_72450_a, ownerCenter.field_72448_b,
						ownerCenter.field_72449_c);
				this.setJutsuDirection(this.getOwnerAimDirection(owner));

				// The plume grows over its first 13 ticks.
				double radius = 1.2D + Math.min(this.field_70173_aa, 13) / 13.0D * 4.2D;
				if (this.destroysWaterIceJutsu()) {
					dispelMarkedJutsu(this.field_70170_p, this, ElementalJutsuEntity.Element.STEAM,
							this.func_174813_aQ().func_186662_g(radius));
				}
				// A dispelling plume lives 13 ticks and dies as its growth finishes. A plain plume
				// lives 20.
				if (this.field_70173_aa >= this.getPlumeLifeTicks()) {
					this.func_70106_y();
				}
			}
		}

		public boolean destroysWaterIceJutsu() {
			return this.field_70180_af.func_187225_a(DESTROYS_WATER_ICE);
		}

		public float getVisualRadius(float partialTicks) {
			float age = Math.min(this.field_70173_aa + partialTicks, 13.0F);
			return 1.2F + age / 13.0F * 4.2F;
		}

		private int getPlumeLifeTicks() {
			return this.destroysWaterIceJutsu() ? 13 : 20;
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			super.writeSpawnData(buffer);
			buffer.writeBoolean(this.destroysWaterIceJutsu());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			BaseSpawnData baseData = this.readBaseSpawnData(buffer, "Steam Plume spawn data");
			// The extra flag is read before the trailing-byte check. Otherwise the base layout
			// would reject it as trailing data.
			boolean readDestroysWaterIce = buffer.readBoolean();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Steam Plume spawn data");
			this.applyBaseSpawnData(baseData);
			this.setDestroysWaterIce(readDestroysWaterIce);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.setDestroysWaterIce(readRequiredSavedBoolean(compound, "DestroysWaterIce",
					"Steam Plume saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("DestroysWaterIce", this.destroysWaterIceJutsu());
		}

		private void setDestroysWaterIce(boolean destroysWaterIce) {
			this.field_70180_af.func_187227_b(DESTROYS_WATER_ICE, destroysWaterIce);
		}

		private void emitClientSteamParticles() {
			if (!this.destroysWaterIceJutsu()) {
				return;
			}
			Vector3d direction = safeNormalize(this.getJutsuDirection(), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0D, 1.0D, 0.0D));
			// The fraction of growth is clamped to 0..1 over the same 13 ticks as the radius.
			float life = MathHelper.func_76131_a(this.field_70173_aa / 13.0F, 0.0F, 1.0F);
			// The burst is denser for the first 7 ticks: 22 particles, then 14.
			int count = this.field_70173_aa < 7 ? 22 : 14;
			for (int i = 0; i < count; i++) {
				double angle = this.field_70146_Z.nextDouble() * Math.PI * 2.0D;
				double side = 0.32D + this.field_70146_Z.nextDouble() * (1.35D + life * 2.4D);
				double forward = 0.25D + this.field_70146_Z.nextDouble() * (1.25D + life * 4.4D);
				// The vertical jitter is biased upward, ranging from -0.42 to 0.58 times the
				// spread.
				double vertical = (this.field_70146_Z.nextDouble() - 0.42D) * (0.80D + life * 1.1D);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * side)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * side * 0.48D + vertical));
				Vector3d position = this.func_213303_ch()
						.func_178787_e(direction.func_186678_a(forward * 0.45D))
						.func_178787_e(radial.func_186678_a(0.45D));
				Vector3d velocity = direction.func_186678_a(0.44D + this.field_70146_Z.nextDouble() * 0.52D)
						.func_178787_e(radial.func_186678_a(0.05D + this.field_70146_Z.nextDouble() * 0.056D))
						.func_178787_e(up.func_186678_a(0.016D + this.field_70146_Z.nextDouble() * 0.036D));
				// Alpha is in 50..87 and goes into the top byte of the ARGB colour. Age is 18..30
				// ticks.
				int alpha = 50 + this.field_70146_Z.nextInt(38);
				float scale = 0.92F + this.field_70146_Z.nextFloat() * 1.25F + life * 0.45F;
				int age = 18 + this.field_70146_Z.nextInt(13);
				this.field_70170_p.func_195594_a(BoilVacuumSmokeParticle.smoke((alpha << 24) | 0x00F7F5F4,
						scale, age, 240, 0.001F + this.field_70146_Z.nextFloat() * 0.004F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c,
						velocity.field_72450_a, velocity.field_72448_b, velocity.field_72449_c);
			}
		}
	}

	public static class MistChannelEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DISSIPATING =
				EntityDataManager.func_187226_a(MistChannelEntity.class, DataSerializers.field_187198_h);
		private boolean stopRequested;
		private int heldTicks;
		private int npcChannelTicks;
		private int upgradeTier;
		private final List<MistVolumeSample> mistVolumes = new ArrayList<>();

		public MistChannelEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MIST_CHANNEL, world);
		}

		public MistChannelEntity(EntityType<? extends MistChannelEntity> type, World world) {
			super(type, world);
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(DISSIPATING, false);
		}

		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Skilled Mist channel configuration");
			Vector3d direction = requiredOwner.func_70040_Z();
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			this.configureBase(requiredOwner, origin, direction, slot, requirementId);
			// Player channels keep 0 NPC channel ticks. Only configureNpc sets a duration.
			this.npcChannelTicks = 0;
			// The upgrade tier is taken once at configuration, so later owner changes do not
			// affect this channel.
			this.upgradeTier = snapshotUpgradeTier(requiredOwner, requirementId);
			this.setDissipating(false);
		}

		public void configureNpc(LivingEntity owner, LivingEntity target, int channelTicks) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Skilled Mist NPC channel configuration");
			// Aim at the target's mid-body when there is one, otherwise along the owner's look.
			Vector3d targetPoint = target == null ? null
					: target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			Vector3d bodyOrigin = requiredOwner.func_213303_ch()
					.func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D);
			// The direction runs from 62% of the owner's height to the target's mid-body. It is
			// left unnormalized here because configureBase normalizes it.
			Vector3d direction = targetPoint == null ? requiredOwner.func_70040_Z()
					: targetPoint.func_178788_d(bodyOrigin);
			Vector3d origin = this.getSkilledMistOrigin(requiredOwner, direction);
			// NPC channels always use slot 0 and the fixed "boil_skilled_mist" requirement id.
			this.configureBase(requiredOwner, origin, direction, 0, "boil_skilled_mist");
			this.npcChannelTicks = requireSkilledMistNpcChannelTicks(channelTicks, "Skilled Mist NPC channel configuration");
			this.upgradeTier = snapshotUpgradeTier(requiredOwner, "boil_skilled_mist");
			this.setDissipating(false);
		}
	}

}
