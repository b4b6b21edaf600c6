package net.mcreator.iceeramen.systems.jutsu;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * Temporary fighting body for Akamaru: an {@link InuzukaPartner} that strikes for its owner and is
 * removed once the owner's pup no longer fights through it or its hard cap runs out.
 */
public final class AkamaruNinkenEntity extends CreatureEntity implements InuzukaPartner {
	/**
	 * Owner UUID synced as a string; the empty default means no owner.
	 */
	private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(AkamaruNinkenEntity.class,
			DataSerializers.field_187194_d);

	/**
	 * Counts down once per server tick; each strike resets it to LUNGE_TICKS.
	 */
	private int lungeTicks;
	/** Safety limit in ticks; configure() sets it from the summon duration. */
	private int hardCap = 20 * 23;
	/** Set once the fall has been reported to the pup. */
	private boolean fell;

	public AkamaruNinkenEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		// Ignores the packet and always builds the AKAMARU_NINKEN type.
		this(InuzukaClanEntities.AKAMARU_NINKEN, world);
	}

	public AkamaruNinkenEntity(EntityType<? extends AkamaruNinkenEntity> type, World world) {
		super(type, world);
		this.field_70728_aV = 0; // no experience
		this.field_70138_W = 1.0F;
		// No equipment ever drops.
		for (EquipmentSlotType armorSlot : EquipmentSlotType.values())
			this.func_184642_a(armorSlot, 0F);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		this.field_70180_af.func_187214_a(OWNER, "");
	}

	@Override
	protected void func_184651_r() {
		this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
		// Swimming outranks fighting.
		this.field_70714_bg.func_75776_a(1,
				new InuzukaPartnerCombat.FightGoal<>(this, 1.25D));
	}

	/**
	 * Must run server side right after spawning, or the next tick finds no owner and removes the
	 * body. hardCap = durationTicks + 60, never below 20, e.g. 400 gives 460.
	 */
	void configure(ServerPlayerEntity owner, int durationTicks) {
		this.field_70180_af.func_187227_b(OWNER, owner.func_110124_au().toString());
		this.func_200203_b(new StringTextComponent("Akamaru"));
		this.func_174805_g(false);
		this.func_110148_a(Attributes.field_233818_a_).func_111128_a(60D);
		this.func_110148_a(Attributes.field_233821_d_).func_111128_a(0.36D);
		this.func_70606_j(60F);
		this.hardCap = Math.max(20, durationTicks + 60);
	}

	@Nullable
	@Override
	public UUID getOwnerId() {
		String raw = this.field_70180_af.func_187225_a(OWNER);
		// Unset, empty and malformed strings all read as no owner.
		if (raw == null || raw.isEmpty())
			return null;
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	@Nullable
	@Override
	public PlayerEntity getOwnerPlayer() {
		UUID id = getOwnerId();
		// Only resolves while the owner is in this same world.
		return id == null || this.field_70170_p == null ? null : this.field_70170_p.func_217371_b(id);
	}

	/** True for a few ticks after a lunge. */
	public boolean isLunging() {
		return lungeTicks > 0;
	}

	@Override
	public void func_70636_d() {
		super.func_70636_d();
		// Lunge timer and expiry run only on the server.
		if (this.field_70170_p.field_72995_K)
			return;
		if (lungeTicks > 0)
			lungeTicks--;
		// The pup decides expiry: once it no longer fights through this body, the body goes.
		PlayerEntity owner = getOwnerPlayer();
		AkamaruPupEntity pup = owner instanceof ServerPlayerEntity
				? AkamaruPupEntity.partnerOf((ServerPlayerEntity) owner) : null;
		// Removed when the owner is absent, has no pup, the pup no longer fights through this
		// body, or the tick count passes hardCap.
		if (pup == null || !pup.isFightingBody(this) || this.field_70173_aa > hardCap)
			this.func_70106_y();
	}

	// ===== InuzukaPartner =====

	@Override
	public double partnerReach() {
		return 1.35D;
	}

	@Override
	public int partnerStrikeTicks() {
		return 20; // one strike a second
	}

	@Override
	public boolean partnerStrike(LivingEntity target) {
		PlayerEntity owner = getOwnerPlayer();
		if (!(owner instanceof ServerPlayerEntity))
			return false;
		Vector3d to = target.func_213303_ch().func_178788_d(this.func_213303_ch());
		double flat = Math.sqrt(to.field_72450_a * to.field_72450_a + to.field_72449_c * to.field_72449_c);
		// The horizontal distance must exceed 0.001 so the division stays finite. The lunge pushes
		// 0.32 horizontally toward the target and 0.28 up.
		if (flat > 1.0E-3 && this.func_233570_aj_()) { // lunges only from the ground
			this.func_213293_j(to.field_72450_a / flat * 0.32, 0.28, to.field_72449_c / flat * 0.32);
			this.field_70133_I = true;
		}
		// Set on every strike attempt, including airborne ones that did not lunge.
		this.lungeTicks = AkamaruNinkenEntity.LUNGE_TICKS;
		// Base damage 6; the sound plays only when the strike lands.
		boolean bit = InuzukaPartnerCombat.strike(this, (ServerPlayerEntity) owner, target, 6F,
				"inuzuka_clan_akamaru_soldier_pill");
		if (bit)
			this.field_70170_p.func_184148_a(null, this.func_226277_ct_(), this.func_226278_cu_() + 0.3D,
					this.func_226281_cx_(), SoundEvents.field_219632_dv, SoundCategory.NEUTRAL, 0.8F,
					1.25F + this.field_70146_Z.nextFloat() * 0.15F);
		return bit;
	}

	// ===== Combat posture + safety =====

	@Override // never despawns on its own
	public boolean func_213397_c(double range) {
		return false;
	}

	@Override // no loot
	protected boolean func_146066_aG() {
		return false;
	}

	@Override
	public boolean func_184222_aU() {
		return true;
	}

	@Override // never written to the chunk
	public boolean func_184198_c(CompoundNBT tag) {
		return false;
	}

	@Override
	public boolean func_70039_c(CompoundNBT tag) {
		return false;
	}

	@Override // pushes no other entities
	protected void func_82167_n(Entity entity) {
	}

	@Override // a body loaded from disk is removed at once
	public void func_70037_a(CompoundNBT tag) {
		super.func_70037_a(tag);
		this.func_70106_y();
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// The owner check runs first, so the owner's own hits never reach the PvP protection check
		// or its notice.
		if (!this.field_70170_p.field_72995_K && !InuzukaPartnerCombat.isFromOwner(this, getOwnerId(), source)
				&& !ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, this))
			return super.func_70097_a(source, amount);
		// Client side, the owner's own hits and protected PvP hits deal no damage.
		return false;
	}

	@Override
	public void func_70645_a(DamageSource source) {
		// The flag keeps a repeated death call from reporting the fall twice.
		if (!this.field_70170_p.field_72995_K && !this.fell) {
			this.fell = true;
			// Report the fall to the pup only once.
			AkamaruPupEntity.onPartnerBodyFell(getOwnerId(), this.func_213303_ch());
		}
		super.func_70645_a(source);
		// Removal comes after super so normal death handling still runs first.
		if (!this.field_70170_p.field_72995_K)
			this.func_70106_y(); // no corpse left behind
	}

	@Override
	protected SoundEvent func_184601_bQ(DamageSource source) {
		return SoundEvents.field_187863_gH;
	}

	@Override
	protected SoundEvent func_184615_bR() {
		return SoundEvents.field_187871_gL;
	}

	@Override
	protected float func_70647_i() { // pup-pitched
		return 1.45F + this.field_70146_Z.nextFloat() * 0.1F;
	}

	@Override
	public boolean func_70104_M() {
		return false; // cannot be pushed
	}

	/**
	 * Read by isLunging through lungeTicks: about 7 ticks after each strike.
	 */
	public static final int LUNGE_TICKS = 7;
}
