package net.mcreator.iceeramen.systems.jutsu;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * A controller entity plus dome part entities around the owner. It acts as a durable barrier:
	 * hits on any part route to the controller's shared health.
	 */
	public static class DemonicIceMirrorsEntity extends Entity implements IEntityAdditionalSpawnData, DurableJutsuBarrier {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.<Integer>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> HEALTH = EntityDataManager.<Float>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.<Float>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.<Float>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.<Float>func_187226_a(DemonicIceMirrorsEntity.class, DataSerializers.field_187193_c);
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private boolean ownerWasInvisible;
		private boolean ownerWasNoGravity;
		private boolean stopRequested;
		private int activeTicks;
		private int maxLifetimeTicks = 200;
		private int volleyCursor;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;
		/**
		 * Maps each caster UUID to the game time before which its skilled mist hits are ignored.
		 */
		private final Map<UUID, Long> mistNextDamage = new HashMap<>();
		/**
		 * The parts hold ids parent + 1 through parent + PART_COUNT.
		 */
		private final DemonicIceMirrorPartEntity[] mirrorParts;

		public DemonicIceMirrorsEntity(EntityType<? extends DemonicIceMirrorsEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
			this.mirrorParts = new DemonicIceMirrorPartEntity[DemonicIceMirrorShellGeometry.PART_COUNT];
			for (int i = 0; i < this.mirrorParts.length; i++) {
				this.mirrorParts[i] = new DemonicIceMirrorPartEntity(this, "dome_" + i);
			}
			// Reserve a contiguous id block: the controller first, then one id per shell part.
			this.func_145769_d(DemonicIceMirrorsEntity.field_213331_b.getAndAdd(this.mirrorParts.length + 1) + 1);
		}

		/**
		 * Every id change must move the parts too: part i takes id parent + i + 1, so a controller
		 * with id 500 and three parts owns 500 to 503. Reassigning only the controller id would
		 * leave parts on stale ids that can collide with other entities.
		 */
		@Override
		public void func_145769_d(int entityId) {
			super.func_145769_d(entityId);
			this.synchronizePartEntityIds(entityId);
		}

		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Demonic Ice Mirrors configuration");
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Demonic Ice Mirrors configuration");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(requirementId,
					"Demonic Ice Mirrors configuration");
			// Players hold the mirrors for 200 ticks, other owners for 180.
			this.maxLifetimeTicks = requiredOwner instanceof ServerPlayerEntity ? 200 : 180;
			// The capture must precede protectOwner so the owner's pre-cast state is what gets
			// recorded.
			this.ownerWasInvisible = captureUnmanagedOwnerInvisibility(requiredOwner);
			this.ownerWasNoGravity = requiredOwner.func_189652_ae();
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(HEALTH, 80F);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					requiredOwner.func_145782_y() * 149 + requiredOwner.field_70173_aa * 17 + this.field_70146_Z.nextInt(8192));
			Vector3d ownerPosition = requiredOwner.func_213303_ch();
			this.setMirrorCenter(ownerPosition);
			this.protectOwner(requiredOwner);
			DemonicIceMirrorRegistry.register(this);
			if (requiredOwner.field_70170_p instanceof ServerWorld) {
				requiredOwner.field_70170_p.func_184148_a(null, ownerPosition.field_72450_a, ownerPosition.field_72448_b + 1D,
						ownerPosition.field_72449_c, SoundEvents.field_187567_bP, SoundCategory.PLAYERS, 0.72F, 0.72F);
			}
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(HEALTH, 80F);
			this.field_70180_af.func_187214_a(CENTER_X, 0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0F);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				// The controller is moved to the center before the base tick runs.
				this.synchronizeControllerPositionToCenter();
				super.func_70071_h_();
				// Re-applied every tick after the base tick, with fall distance reset each time.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0F;
				this.positionShellParts();
				// The client stops after placing the parts; lifetime, upkeep, damage and volleys
				// run only on the server.
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				// Registering every tick also covers mirrors loaded from a save, which never pass
				// through configure.
				DemonicIceMirrorRegistry.register(this);
				LivingEntity owner = this.getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					// The second argument is true only when a missing or dead owner is a player.
					this.finish(owner, owner instanceof ServerPlayerEntity);
					return;
				}
				// These end conditions run before protectOwner and upkeep, so a mirror that is
				// ending never charges chakra.
				if (this.stopRequested || this.activeTicks >= this.maxLifetimeTicks || this.getMirrorHealth() <= 0F) {
					this.finish(owner, true);
					return;
				}
				this.protectOwner(owner);
				// Chakra upkeep is charged once per second for players.
				if (this.activeTicks > 0 && this.activeTicks % 20 == 0 && owner instanceof ServerPlayerEntity
						&& !JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity) owner,
								60D, "demonic ice mirrors upkeep")) {
					// Failing to pay ends the jutsu at once. A full 200-tick player cast pays at
					// ticks 20 through 180: nine payments, 540 chakra.
					this.finish(owner, true);
					return;
				}
				this.updateContainedEntities(owner);
				// A resolved duel returns before the volley and before activeTicks advances.
				if (this.resolveMirrorDuel(owner)) {
					return;
				}
				// Volleys start at tick 0; a 200-tick cast fires on ticks 0, 3, ... 198, which is
				// 67 volleys.
				if (this.activeTicks % 3 == 0) {
					this.fireSpikeVolley(owner);
				}
				// Incremented last, so any early return leaves the tick count unchanged.
				this.activeTicks++;
			}
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Non-finite, zero and negative amounts are refused before any owner or rule lookup.
			if (!this.isDurableBarrierDamageActive() || source == null || !Float.isFinite(amount) || amount <= 0F) {
				return false;
			}
			LivingEntity owner = this.getOwnerLiving();
			if (owner == null || !owner.func_70089_S()) {
				return false;
			}
			Entity attacker = source.func_76346_g();
			// The owner can never damage their own mirror.
			if (attacker != null && attacker == owner) {
				return false;
			}
			// Player owners follow the wall-damage legality rules; other owners follow the
			// clan-mission damage check.
			if (owner instanceof ServerPlayerEntity
					? !YamatoWoodLockingWallCastHelper.isWallDamageLegal(source, (ServerPlayerEntity) owner)
					: !ClanMissionSystem.canDamage(source.func_76346_g(), source.func_76364_f(), owner)) {
				return false;
			}
			float normalizedAmount = DurableJutsuBarrierDamageRules.normalizeOffensiveDamage(source, amount);
			// Fire, lava and boil hit 25% harder: 8 normalized damage becomes 10.
			float mirrorDamage = ElementalJutsuDamage.isFireLavaOrBoil(source) ? normalizedAmount * 1.25F
					: normalizedAmount;
			if (!Float.isFinite(mirrorDamage) || mirrorDamage <= 0F) {
				return false;
			}
			boolean skilledMist = "iceeramen_skilled_mist".equals(source.func_76355_l());
			long now = this.field_70170_p.func_82737_E();
			UUID mistCaster = attacker == null ? null : attacker.func_110124_au();
			// Skilled mist damage from the same caster is throttled per caster.
			if (skilledMist && mistCaster != null && this.mistNextDamage.getOrDefault(mistCaster, 0L) > now) {
				// A throttled hit still returns true, so it counts as absorbed although no health
				// is lost.
				return true;
			}
			if (!DurableJutsuBarrierDamageContext.claim(this) || !this.claimDamage(source, mirrorDamage)) {
				// A failed claim is also treated as absorbed without damage.
				return true;
			}
			if (skilledMist && mistCaster != null) {
				// Uses until <= now, the exact opposite of the throttle test above.
				this.mistNextDamage.values().removeIf(until -> until <= now);
				// A hit accepted at game time 100 blocks that caster until 102. Expired entries
				// are pruned only here, which keeps the map limited to recent casters.
				this.mistNextDamage.put(mistCaster, now + 2L);
			}
			float nextHealth = DurableJutsuBarrierDamageRules.remainingHealth(this.getMirrorHealth(), mirrorDamage);
			this.setMirrorHealth(nextHealth);
			if (this.field_70170_p instanceof ServerWorld) {
				this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_() + 1D, this.func_226281_cx_(),
						SoundEvents.field_187565_bO, SoundCategory.PLAYERS, 0.65F,
						0.72F + this.field_70146_Z.nextFloat() * 0.22F);
			}
			// Depletion ends the jutsu within the same hit rather than on the next tick.
			if (nextHealth <= 0F) {
				this.finish(owner, true);
			}
			return true;
		}

		@Override
		public boolean isDurableBarrierDamageActive() {
			// Only a live, unstopped server-side mirror with health left can take damage or block
			// beams.
			return !this.field_70170_p.field_72995_K && this.func_70089_S() && !this.field_70128_L && !this.stopRequested
					&& this.getMirrorHealth() > 0F;
		}

		@Override
		public AxisAlignedBB getDurableBarrierSearchBounds() {
			return this.getMirrorBounds();
		}

		@Override
		public boolean intersectsDamageBeam(Vector3d start, Vector3d end, double startRadius, double endRadius) {
			return this.isDurableBarrierDamageActive() && DemonicIceMirrorShellGeometry.intersectsDamageBeam(
					this.getMirrorCenterVec(), start, end, startRadius, endRadius);
		}

		@Override
		public boolean attackDurableBarrier(DamageSource source, float authoredDamage) {
			return this.func_70097_a(source, authoredDamage);
		}

		public void requestStop() {
			// Set before finishing so the barrier reports inactive at once. On the client, where
			// finish is skipped, this flag alone turns it off.
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K && this.func_70089_S()) {
				this.finish(this.getOwnerLiving(), true);
			}
		}

		public Vector3d getMirrorCenterVec() {
			// An identity check against the initial zero constant means no local center has been
			// set yet. The synced CENTER_X/Y/Z values are used instead.
			if (this.center != null && this.center != Vector3d.field_186680_a) {
				return this.center;
			}
			return new Vector3d(this.field_70180_af.func_187225_a(CENTER_X), this.field_70180_af.func_187225_a(CENTER_Y),
					this.field_70180_af.func_187225_a(CENTER_Z));
		}

		public Vector3d getRenderMirrorCenterVec(float partialTicks) {
			Vector3d current = this.getMirrorCenterVec();
			// Without a previous center there is nothing to interpolate, so the current center is
			// used.
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0F) {
				return current;
			}
			return this.previousCenter.func_178787_e(current.func_178788_d(this.previousCenter)
					.func_186678_a(MathHelper.func_76131_a(partialTicks, 0F, 1F)));
		}

		public float getMirrorHealth() {
			return this.field_70180_af.func_187225_a(HEALTH);
		}

		public float getActivationProgress(float partialTicks) {
			// Rises from 0 to 1 over 18 ticks; tick 9 at partial 0.5 gives about 0.53.
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / 18.0F, 0F, 1F);
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.ICE;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return this.ownerUuid;
		}

		@Override
		public void dispelJutsu(Entity source) {
			LivingEntity owner = this.getOwnerLiving();
			this.finish(owner, true);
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
		public boolean isMultipartEntity() {
			return true;
		}

		@Override
		public PartEntity<?>[] getParts() {
			return this.mirrorParts;
		}

		private void synchronizePartEntityIds(int parentEntityId) {
			// Returns early if called before the parts array has been assigned.
			if (this.mirrorParts == null) {
				return;
			}
			for (int index = 0; index < this.mirrorParts.length; index++) {
				// This offset matches the block reserved in the constructor, which is
				// mirrorParts.length + 1 ids wide.
				this.mirrorParts[index].func_145769_d(parentEntityId + index + 1);
			}
		}

		public boolean attackEntityPartFrom(DemonicIceMirrorPartEntity part, DamageSource source, float amount) {
			return part != null && part.getParent() == this && this.func_70097_a(source, amount);
		}

		@Override
		public IPacket<?> func_213297_N() {
			// The controller is moved to the center before the spawn packet captures its position.
			this.synchronizeControllerPositionToCenter();
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Demonic Ice Mirrors spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Demonic Ice Mirrors spawn data owner id"));
			// Field order must mirror readSpawnData exactly. This flag is consumed with the UUID
			// in readRequiredOwnerUuid; the trailing-bytes check would reject any misalignment.
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors spawn data"));
			buffer.func_211400_a(IceJutsuCastHelper.requireRequirementId(this.requirementId,
					"Demonic Ice Mirrors spawn data"), 128);
			buffer.writeBoolean(this.ownerWasInvisible);
			buffer.func_150787_b(requireMirrorActiveTicks(this.activeTicks, this.maxLifetimeTicks,
					"Demonic Ice Mirrors spawn data active ticks"));
			buffer.func_150787_b(this.getVisualSeed());
			buffer.writeFloat(requireMirrorHealth(this.getMirrorHealth(), "Demonic Ice Mirrors spawn data health"));
			Vector3d mirrorCenter = requireFiniteVector(this.getMirrorCenterVec(),
					"Demonic Ice Mirrors spawn data center");
			buffer.writeDouble(mirrorCenter.field_72450_a);
			buffer.writeDouble(mirrorCenter.field_72448_b);
			buffer.writeDouble(mirrorCenter.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int readOwnerId = requireEntityId(buffer.func_150792_a(), "Demonic Ice Mirrors spawn data owner id");
			UUID readOwnerUuid = readRequiredOwnerUuid(buffer, "Demonic Ice Mirrors spawn data");
			int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Demonic Ice Mirrors spawn data");
			String readRequirementId = IceJutsuCastHelper.requireRequirementId(buffer.func_150789_c(128),
					"Demonic Ice Mirrors spawn data");
			boolean readOwnerWasInvisible = buffer.readBoolean();
			// maxLifetimeTicks is not sent, so the reader bounds active ticks by 200, the largest
			// lifetime the writer can hold.
			int readActiveTicks = requireMirrorActiveTicks(buffer.func_150792_a(), 200,
					"Demonic Ice Mirrors spawn data active ticks");
			int readVisualSeed = buffer.func_150792_a();
			float readHealth = requireMirrorHealth(buffer.readFloat(), "Demonic Ice Mirrors spawn data health");
			Vector3d readCenter = requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble()), "Demonic Ice Mirrors spawn data center");
			// Every field is read and validated before any is assigned, so a malformed packet
			// throws without leaving the entity half-updated.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Demonic Ice Mirrors spawn data");
			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.slot = readSlot;
			this.requirementId = readRequirementId;
			this.ownerWasInvisible = readOwnerWasInvisible;
			this.activeTicks = readActiveTicks;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
			this.field_70180_af.func_187227_b(HEALTH, readHealth);
			this.setMirrorCenter(readCenter);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(
					readRequiredSavedInt(compound, "OwnerId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data owner id");
			// Only OwnerId is required; the writer omits Owner when the UUID is null.
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data");
			this.requirementId = IceJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data");
			this.ownerWasInvisible = readRequiredSavedBoolean(compound, "OwnerWasInvisible",
					"Demonic Ice Mirrors saved data");
			this.ownerWasNoGravity = readRequiredSavedBoolean(compound, "OwnerWasNoGravity",
					"Demonic Ice Mirrors saved data");
			this.stopRequested = readRequiredSavedBoolean(compound, "StopRequested",
					"Demonic Ice Mirrors saved data");
			int savedMaxLifetime = requireLegacyMirrorLifetimeTicks(
					readRequiredSavedInt(compound, "MaxLifetimeTicks", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data max lifetime ticks");
			int savedActiveTicks = requireLegacyMirrorActiveTicks(
					readRequiredSavedInt(compound, "ActiveTicks", "Demonic Ice Mirrors saved data"),
					savedMaxLifetime, "Demonic Ice Mirrors saved data active ticks");
			// Older saves may carry longer lifetimes; clamp them to the current limit.
			this.maxLifetimeTicks = Math.min(savedMaxLifetime, 200);
			// Clamped after the lifetime so the strict writer validators accept the values on the
			// next save.
			this.activeTicks = Math.min(savedActiveTicks, this.maxLifetimeTicks);
			this.volleyCursor = requireMirrorVolleyCursor(
					readRequiredSavedInt(compound, "VolleyCursor", "Demonic Ice Mirrors saved data"),
					"Demonic Ice Mirrors saved data volley cursor");
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED,
					readRequiredSavedInt(compound, "VisualSeed", "Demonic Ice Mirrors saved data"));
			this.field_70180_af.func_187227_b(HEALTH,
					requireMirrorHealth(readRequiredSavedFloat(compound, "Health", "Demonic Ice Mirrors saved data"),
							"Demonic Ice Mirrors saved data health"));
			this.setMirrorCenter(
					readRequiredSavedVector(compound, "Center", "Demonic Ice Mirrors saved data"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", requireEntityId(this.ownerId, "Demonic Ice Mirrors saved data owner id"));
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot, "Demonic Ice Mirrors saved data"));
			compound.func_74778_a("RequirementId",
					IceJutsuCastHelper.requireRequirementId(this.requirementId, "Demonic Ice Mirrors saved data"));
			compound.func_74757_a("OwnerWasInvisible", this.ownerWasInvisible);
			compound.func_74757_a("OwnerWasNoGravity", this.ownerWasNoGravity);
			compound.func_74757_a("StopRequested", this.stopRequested);
			// The strict validators here accept what the clamped load produces.
			compound.func_74768_a("ActiveTicks", requireMirrorActiveTicks(this.activeTicks, this.maxLifetimeTicks,
					"Demonic Ice Mirrors saved data active ticks"));
			compound.func_74768_a("MaxLifetimeTicks", requireMirrorLifetimeTicks(this.maxLifetimeTicks,
					"Demonic Ice Mirrors saved data max lifetime ticks"));
			compound.func_74768_a("VolleyCursor", requireMirrorVolleyCursor(this.volleyCursor,
					"Demonic Ice Mirrors saved data volley cursor"));
			compound.func_74768_a("VisualSeed", this.getVisualSeed());
			compound.func_74776_a("Health",
					requireMirrorHealth(this.getMirrorHealth(), "Demonic Ice Mirrors saved data health"));
			Vector3d mirrorCenter = requireFiniteVector(this.getMirrorCenterVec(),
					"Demonic Ice Mirrors saved data center");
			compound.func_74780_a("CenterX", mirrorCenter.field_72450_a);
			compound.func_74780_a("CenterY", mirrorCenter.field_72448_b);
			compound.func_74780_a("CenterZ", mirrorCenter.field_72449_c);
		}
	}
}
