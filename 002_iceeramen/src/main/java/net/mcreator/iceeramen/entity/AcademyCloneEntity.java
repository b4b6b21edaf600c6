/*
 * Defines a short-lived creature tied to one server player, running in one of two modes held in
 * synced data. A decoy walks to a fixed offset from its owner and copies the owner's rotation,
 * pose, sprint, swings, jumps and equipment; a genjutsu double stands still, faces one victim and
 * swings once. After construction a caller must use configureDecoy or configureGenjutsuDouble,
 * which both go through configureCommon to store the owner's UUID as text and copy the owner's
 * name and gear. Each non-remote tick checks the owner and the lifetime and calls pop when a check
 * fails, and most damage also calls pop, which hands off to AcademyCloneCastHelper and removes the
 * entity once.
 */
package net.mcreator.iceeramen.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.AcademyCloneCastHelper;
import net.mcreator.iceeramen.systems.jutsu.AcademyJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.InuzukaStoryVisuals;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;

public class AcademyCloneEntity extends CreatureEntity {
	public static final byte MODE_DECOY = 0;
	public static final byte MODE_GENJUTSU_DOUBLE = 1;

	/**
	 * Holds the owner's UUID as a string; the default empty string means no owner, which
	 * getOwnerId turns into null.
	 */
	private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(AcademyCloneEntity.class,
			DataSerializers.field_187194_d);
	private static final DataParameter<Byte> MODE = EntityDataManager.func_187226_a(AcademyCloneEntity.class,
			DataSerializers.field_187191_a);

	/**
	 * Added to the owner's position on every decoy tick to get the spot to walk to; doubles never
	 * set it, so it keeps field_186680_a.
	 */
	private Vector3d slotOffset = Vector3d.field_186680_a;
	/**
	 * Compared with field_70173_aa in func_70636_d; both configure methods clamp it to at least 1,
	 * so a lifetime of 0 or below still ends the clone at the first check.
	 */
	private int lifetimeTicks = 120;
	/**
	 * Owner swing flag from the previous tick, so the clone swings only when the flag turns from
	 * false to true, not on every tick it stays set.
	 */
	private boolean lastOwnerSwing;
	/**
	 * Set only by pop; once true, func_70636_d and func_70097_a return early and pop does nothing,
	 * so the hand-off and removal run once.
	 */
	private boolean finished;
	@Nullable
	private UUID strikeTarget;

	public AcademyCloneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(AcademyJutsuEntities.ACADEMY_CLONE, world);
	}

	public AcademyCloneEntity(EntityType<? extends AcademyCloneEntity> type, World world) {
		super(type, world);
		this.field_70728_aV = 0;
		this.field_70138_W = 1.0f;
		// Every equipment slot gets 0.0f here, and copyOwnerEquipment sets it to 0.0f again after
		// each copy.
		for (EquipmentSlotType slot : EquipmentSlotType.values())
			this.func_184642_a(slot, 0.0f);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		this.field_70180_af.func_187214_a(OWNER, "");
		this.field_70180_af.func_187214_a(MODE, MODE_DECOY);
	}

	@Override
	protected void func_184651_r() {
	}

	public void configureDecoy(ServerPlayerEntity owner, Vector3d offset, int lifetime) {
		this.configureCommon(owner, MODE_DECOY);
		this.slotOffset = offset;
		this.lifetimeTicks = Math.max(1, lifetime);
	}

	public void configureGenjutsuDouble(ServerPlayerEntity owner, LivingEntity victim, Vector3d spot, int lifetime) {
		this.configureCommon(owner, MODE_GENJUTSU_DOUBLE);
		this.strikeTarget = victim.func_110124_au();
		this.lifetimeTicks = Math.max(1, lifetime);
		// The owner's field_70177_z is only a starting value, since faceTowards then overwrites
		// all yaw fields to look at the victim.
		this.func_70012_b(spot.field_72450_a, spot.field_72448_b, spot.field_72449_c, owner.field_70177_z, 0.0f);
		this.faceTowards(victim.func_213303_ch());
	}

	private void configureCommon(ServerPlayerEntity owner, byte mode) {
		if (owner == null)
			throw new IllegalArgumentException("An Academy clone needs a server player owner.");
		// Written before MODE and the rest, and read back by getOwnerId on every tick and on every
		// damage check.
		this.field_70180_af.func_187227_b(OWNER, owner.func_110124_au().toString());
		this.field_70180_af.func_187227_b(MODE, mode);
		this.func_200203_b(new StringTextComponent(owner.func_145748_c_().getString()));
		this.func_174805_g(false);
		this.func_110148_a(Attributes.field_233818_a_).func_111128_a(1.0);
		this.func_110148_a(Attributes.field_233821_d_).func_111128_a(0.34);
		this.func_110148_a(Attributes.field_233819_b_).func_111128_a(16.0);
		this.func_70606_j(1.0f);
		this.copyOwnerEquipment(owner);
	}

	public byte getMode() {
		return this.field_70180_af.func_187225_a(MODE);
	}

	public boolean isGenjutsuDouble() {
		return this.getMode() == MODE_GENJUTSU_DOUBLE;
	}

	@Nullable
	public UUID getOwnerId() {
		// Null, empty or unparsable text all give null, which func_70636_d treats as a missing
		// owner and answers with pop.
		String raw = this.field_70180_af.func_187225_a(OWNER);
		if (raw == null || raw.isEmpty())
			return null;
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	@Nullable
	public PlayerEntity getOwnerPlayer() {
		UUID id = this.getOwnerId();
		return id == null || this.field_70170_p == null ? null : this.field_70170_p.func_217371_b(id);
	}

	/**
	 * Maps a clone to its owner player when that player is found; any other entity, null, or a
	 * clone whose owner is gone is returned unchanged.
	 */
	public static Entity ownerOrSelf(@Nullable Entity entity) {
		if (entity instanceof AcademyCloneEntity) {
			PlayerEntity owner = ((AcademyCloneEntity) entity).getOwnerPlayer();
			return owner != null ? owner : entity;
		}
		return entity;
	}

	@Override
	public void func_70636_d() {
		super.func_70636_d();
		if (this.field_70170_p.field_72995_K || this.finished)
			return;
		PlayerEntity found = this.getOwnerPlayer();
		ServerPlayerEntity owner = found instanceof ServerPlayerEntity ? (ServerPlayerEntity) found : null;
		// Any one failure ends the clone: no server player found, owner fails func_70089_S, owner
		// in another world, func_175149_v true, func_70068_e above 400.0, or the lifetime used up.
		if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p
				|| owner.func_175149_v() || this.func_70068_e(owner) > 400.0D
				|| this.field_70173_aa >= this.lifetimeTicks) {
			this.pop();
			return;
		}
		if (this.isGenjutsuDouble())
			this.tickDouble();
		else
			this.mirror(owner);
	}

	private void mirror(ServerPlayerEntity owner) {
		Vector3d slot = owner.func_213303_ch().func_178787_e(this.slotOffset);
		double dx = slot.field_72450_a - this.func_226277_ct_();
		double dz = slot.field_72449_c - this.func_226281_cx_();
		double distance = Math.sqrt(dx * dx + dz * dz);
		// 0.45 is the dead zone: inside it the current path is cleared instead of reissued, so the
		// clone stops rather than circling the spot.
		if (distance > 0.45D) {
			// Speed grows with horizontal distance and is capped by owner sprint state; at
			// distance 3 it is 0.90 + 0.54 = 1.44, and at 5 it is 1.80, capped to 1.75 when
			// sprinting or 1.45 otherwise.
			double speed = MathHelper.func_151237_a(0.90D + distance * 0.18D, 0.90D,
					owner.func_70051_ag() ? 1.75D : 1.45D);
			// A new path is issued only every fourth tick or when func_75500_f reports true,
			// instead of on every tick.
			if (this.field_70173_aa % 4 == 0 || this.func_70661_as().func_75500_f()) {
				this.func_70661_as().func_75492_a(slot.field_72450_a, slot.field_72448_b, slot.field_72449_c,
						speed);
			}
		} else if (!this.func_70661_as().func_75500_f()) {
			this.func_70661_as().func_75499_g();
		}
		this.field_70759_as = owner.field_70759_as;
		this.field_70125_A = owner.field_70125_A;
		// Body and main yaw follow the owner only inside the dead zone; while the clone is farther
		// away its path movement decides where it faces.
		if (distance <= 0.45D) {
			this.field_70177_z = owner.field_70177_z;
			this.field_70761_aq = owner.field_70761_aq;
		}
		this.func_213301_b(owner.func_213453_ef() ? Pose.CROUCHING : Pose.STANDING);
		this.func_226284_e_(owner.func_213453_ef());
		this.func_70031_b(owner.func_70051_ag());
		boolean swinging = owner.field_82175_bq;
		if (swinging && !this.lastOwnerSwing)
			this.func_184609_a(owner.field_184622_au == null ? Hand.MAIN_HAND : owner.field_184622_au);
		this.lastOwnerSwing = swinging;
		// Jumps only when the owner is off the ground with upward motion above 0.20 and the clone
		// itself is on the ground, so one owner jump triggers one clone jump.
		if (!owner.func_233570_aj_() && owner.func_213322_ci().field_72448_b > 0.20D && this.func_233570_aj_())
			this.func_70683_ar().func_75660_a();
		// Equipment is rechecked every tenth tick rather than every tick.
		if (this.field_70173_aa % 10 == 0)
			this.copyOwnerEquipment(owner);
	}

	private void tickDouble() {
		LivingEntity victim = this.strikeVictim();
		this.func_70661_as().func_75499_g();
		// Horizontal motion is cleared and only downward vertical motion is kept, so the double
		// can fall but not drift or rise.
		this.func_213293_j(0.0D, Math.min(0.0D, this.func_213322_ci().field_72448_b), 0.0D);
		if (victim != null)
			this.faceTowards(victim.func_213303_ch());
		// The single swing happens at age 2, once the double exists on the client side.
		if (this.field_70173_aa == 2)
			this.func_184609_a(Hand.MAIN_HAND);
	}

	@Nullable
	private LivingEntity strikeVictim() {
		if (this.strikeTarget == null || !(this.field_70170_p instanceof ServerWorld))
			return null;
		// Looks the victim up by UUID each tick; a victim that is gone, not living or fails
		// func_70089_S gives null and the double just stops turning.
		Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.strikeTarget);
		return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
	}

	private void faceTowards(Vector3d point) {
		double dx = point.field_72450_a - this.func_226277_ct_();
		double dz = point.field_72449_c - this.func_226281_cx_();
		// atan2 in radians times degrees-per-radian, minus 90; a point straight along +z gives 90
		// - 90 = 0, and one along +x gives 0 - 90 = -90.
		float yaw = (float) (MathHelper.func_181159_b(dz, dx) * 57.2957795130823208D) - 90.0f;
		this.field_70177_z = yaw;
		this.field_70759_as = yaw;
		this.field_70761_aq = yaw;
		this.field_70126_B = yaw;
		this.field_70758_at = yaw;
		this.field_70760_ar = yaw;
	}

	public void pop() {
		if (this.finished)
			return;
		this.finished = true;
		// Effects and helper hand-offs run only on a ServerWorld, but the entity is removed on
		// either side.
		if (this.field_70170_p instanceof ServerWorld) {
			if (this.isGenjutsuDouble()) {
				AcademyCloneCastHelper.dissolveDouble(this);
			} else {
				InuzukaStoryVisuals.cloneSmokeAt(this, this.func_213303_ch(), false);
				AcademyCloneCastHelper.onClonePopped(this);
			}
		}
		this.func_70106_y();
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Doubles and finished clones ignore all damage, and sources passing func_180431_b are
		// refused before any other check.
		if (this.field_70170_p.field_72995_K || this.finished || this.isGenjutsuDouble()
				|| this.func_180431_b(source))
			return false;
		// This source ends the clone directly, whatever entity caused it.
		if (source == DamageSource.field_76380_i) {
			this.pop();
			return true;
		}
		Entity responsible = source.func_76346_g() != null ? source.func_76346_g() : source.func_76364_f();
		UUID owner = this.getOwnerId();
		// Damage from no entity, or from anyone but the owner, pops the clone; when the owner hits
		// their own clone the hit is refused and the clone stays.
		if (responsible == null || owner == null || !owner.equals(responsible.func_110124_au())) {
			this.pop();
			return true;
		}
		return false;
	}

	@Override
	public boolean func_70652_k(Entity target) {
		return false;
	}

	@Override
	public boolean func_70067_L() {
		// Doubles always return false here; decoys defer to the superclass.
		return !this.isGenjutsuDouble() && super.func_70067_L();
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	protected void func_82167_n(Entity entity) {
	}

	@Override
	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected boolean func_146066_aG() {
		return false;
	}

	@Override
	public boolean func_184198_c(CompoundNBT compound) {
		return false;
	}

	@Override
	public boolean func_70039_c(CompoundNBT compound) {
		return false;
	}

	// Clones are never kept across a reload.
	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		this.func_70106_y();
	}

	@Override
	public boolean func_184222_aU() {
		return true;
	}

	private void copyOwnerEquipment(ServerPlayerEntity owner) {
		for (EquipmentSlotType slot : EquipmentSlotType.values()) {
			ItemStack stack = owner.func_184582_a(slot);
			ItemStack current = this.func_184582_a(slot);
			// A slot is replaced only when func_77989_b says the stacks differ; an empty owner
			// stack is stored as field_190927_a, anything else through func_77946_l.
			if (!ItemStack.func_77989_b(stack, current))
				this.func_184201_a(slot, stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l());
			this.func_184642_a(slot, 0.0f);
		}
	}
}
