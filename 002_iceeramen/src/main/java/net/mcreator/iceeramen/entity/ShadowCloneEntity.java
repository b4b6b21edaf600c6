/*
 * Runs a summoned clone NPC on the server for as long as it stays tied to a live owner player.
 * Synced entity data holds the owner UUID, the clone's index, the group size and a three-hit
 * counter. configure seeds that data and registers the clone with ShadowCloneGroupCoordinator.
 * Each server tick checks the owner, mirrors the owner's gear, drops targets that are no longer
 * allowed and rescans for new ones. Damage spends one hit per accepted event instead of draining
 * normal health, and the clone vanishes at zero. The formation goal asks the coordinator for a
 * role and a slot, then either moves to the slot or strikes.
 */
package net.mcreator.iceeramen.entity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.exams.LoreChuninExamCombatPolicy;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBurstNetwork;
import net.mcreator.iceeramen.systems.jutsu.ShadowCloneGroupCoordinator;
import net.mcreator.iceeramen.systems.jutsu.ShadowCloneJutsuService;
import net.mcreator.iceeramen.systems.jutsu.TsuchigumoExplosionProtectionSystem;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.mcreator.iceeramen.systems.movement.ChakraClimbSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionEngine;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.Goal;
import net.minecraft.entity.ai.goal.LookAtGoal;
import net.minecraft.entity.ai.goal.LookRandomlyGoal;
import net.minecraft.entity.ai.goal.RandomWalkingGoal;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.fml.network.FMLPlayMessages;

/**
 * Server-authoritative Shadow Clone summon. The clone reuses ShinobiNpcEntity
 * for ownership routing but overrides the NPC AI goal set with its own
 * formation-based combat goal.
 */
public class ShadowCloneEntity extends ShinobiNpcEntity.CustomEntity {

	/**
	 * NBT type ids used by the required-field readers; 99 matches any numeric tag type, so a
	 * number saved as int, long or double all pass the presence check.
	 */
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Each accepted damage event costs exactly one hit, whatever its amount; configure also uses
	 * this as the health base, so health mirrors the hits left.
	 */
	private static final int MAX_HITS = 3;
	/**
	 * Owner UUID kept as a string; the empty default means unset, which getOwnerUUID tolerates
	 * only on the client.
	 */
	private static final DataParameter<String> SHADOW_OWNER = EntityDataManager.func_187226_a(ShadowCloneEntity.class,
			DataSerializers.field_187194_d);
	private static final DataParameter<Integer> CLONE_INDEX = EntityDataManager.func_187226_a(ShadowCloneEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> CLONE_COUNT = EntityDataManager.func_187226_a(ShadowCloneEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> HITS_REMAINING = EntityDataManager.func_187226_a(ShadowCloneEntity.class,
			DataSerializers.field_187192_b);

	/**
	 * Tick countdowns that are not saved; they start at 0, so the first server tick both rescans
	 * targets and copies equipment, because decrementing 0 gives -1.
	 */
	private int targetScanCooldown;
	private int meleeCooldown;
	private int equipmentSyncCooldown;

	// Forge CustomEntity supplies this entity type's exact SpawnEntity constructor.
	public ShadowCloneEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		// The packet contents are ignored; the type and world go to the main constructor.
		this(UzumakiJutsuEntities.SHADOW_CLONE, world);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public ShadowCloneEntity(EntityType<? extends ShadowCloneEntity> type, World world) {
		// The raw double cast lets the clone's own type pass through a parent constructor typed
		// for the base NPC; the template is applied later through configure rather than here.
		super((EntityType<ShinobiNpcEntity.CustomEntity>) (EntityType) type, world,
				TemplateInitialization.EXPLICIT_CONFIGURATION);
		this.field_70728_aV = 0;
		this.func_94061_f(false);
		disableEquipmentDrops();
	}

	@Override
	protected void func_70088_a() {
		// These defaults pass the require checks, so index, count and hit getters work before
		// configure runs; the empty owner does not.
		super.func_70088_a();
		this.field_70180_af.func_187214_a(SHADOW_OWNER, "");
		this.field_70180_af.func_187214_a(CLONE_INDEX, 0);
		this.field_70180_af.func_187214_a(CLONE_COUNT, 1);
		this.field_70180_af.func_187214_a(HITS_REMAINING, MAX_HITS);
	}

	@Override
	protected void func_184651_r() {
		// The formation goal at priority 1 claims the MOVE and LOOK flags, so random walking and
		// looking only run while it has no valid target; swimming at 0 stays active.
		this.field_70714_bg.func_75776_a(0, new SwimGoal(this));
		this.field_70714_bg.func_75776_a(1, new ShadowCloneFormationGoal(this));
		this.field_70714_bg.func_75776_a(3, new RandomWalkingGoal(this, 0.82));
		this.field_70714_bg.func_75776_a(4, new LookAtGoal(this, PlayerEntity.class, 14.0F));
		this.field_70714_bg.func_75776_a(5, new LookRandomlyGoal(this));
	}

	/**
	 * Must run on the server after construction. It throws on a null owner, an index below 0, or a
	 * count outside 1..10. super.configure runs first so the shadow-specific data and attributes
	 * written afterwards override anything the template set. The clone's level is the owner's
	 * progression level.
	 */
	public void configure(ServerPlayerEntity owner, int cloneIndex, int cloneCount) {
		if (owner == null) {
			throw new IllegalArgumentException("Shadow Clone configuration requires a server player owner.");
		}
		super.configure(ShinobiNpcTemplateRegistry.require("shadow_clone", "Shadow clone spawn"),
				ProgressionSystem.getLevel(owner), owner, "shadow_clone");
		this.field_70180_af.func_187227_b(SHADOW_OWNER, owner.func_110124_au().toString());
		this.field_70180_af.func_187227_b(CLONE_INDEX, requireCloneIndex(cloneIndex, "Shadow Clone configuration"));
		this.field_70180_af.func_187227_b(CLONE_COUNT, requireCloneCount(cloneCount, "Shadow Clone configuration"));
		this.field_70180_af.func_187227_b(HITS_REMAINING, MAX_HITS);
		// The name is the owner's display name followed by " Shadow Clone".
		func_200203_b(new StringTextComponent(owner.func_145748_c_().getString() + " Shadow Clone"));
		copyOwnerEquipment(owner);
		func_174805_g(false);
		// Stats are written after the template load so template values do not carry over; setting
		// health to MAX_HITS on the lines below makes health and the hit counter start equal.
		func_110148_a(Attributes.field_233818_a_).func_111128_a(MAX_HITS);
		func_110148_a(Attributes.field_233823_f_).func_111128_a(1.0D);
		func_110148_a(Attributes.field_233821_d_).func_111128_a(0.32D);
		func_110148_a(Attributes.field_233826_i_).func_111128_a(0.0D);
		func_110148_a(Attributes.field_233819_b_).func_111128_a(32.0D);
		func_70606_j(MAX_HITS);
		// Marks the clone persistent so it is not despawned; its lifetime ends only through vanish
		// or removal.
		func_110163_bv();
		// Registered last so the coordinator sees the final index and count.
		ShadowCloneGroupCoordinator.register(this);
	}

	@Override
	public void func_70636_d() {
		super.func_70636_d();
		// Everything below runs only on the server; the client only runs the inherited behaviour.
		if (this.field_70170_p.field_72995_K)
			return;
		if (getCastCooldown() > 0)
			setCastCooldown(getCastCooldown() - 1);
		// getHitsRemaining throws if the synced value ever leaves 0..MAX_HITS.
		int hitsRemaining = getHitsRemaining();
		if (hitsRemaining <= 0) {
			vanish();
			return;
		}
		// Clamps health down to the hits left and never raises it; for example, 2 hits with health
		// 3 sets health to 2.
		if (this.func_110143_aJ() > hitsRemaining)
			func_70606_j(hitsRemaining);
		if (this.meleeCooldown > 0)
			this.meleeCooldown--;
		ServerPlayerEntity owner = getOwnerPlayer();
		// Vanishes if the owner is offline, dead, in another world, or more than 96 blocks away;
		// the squared distance is compared against 96 * 96 = 9216.
		if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p
				|| owner.func_70068_e(this) > 96.0D * 96.0D) {
			vanish();
			return;
		}
		// Copies the owner's gear again every 10 ticks so changes to the owner's equipment show up
		// on the clone.
		if (--this.equipmentSyncCooldown <= 0) {
			this.equipmentSyncCooldown = 10;
			copyOwnerEquipment(owner);
		}
		LivingEntity target = this.func_70638_az();
		// Drops a current target that the owner rules now forbid, so the scan below can replace it
		// on this same tick.
		if (target != null && !canTargetForOwner(target)) {
			this.func_70624_b(null);
			target = null;
		}
		// Rescans every 10 to 17 ticks, so clones spawned together do not all scan on the same
		// tick; a valid existing target is kept and only an empty slot is filled.
		if (--this.targetScanCooldown <= 0) {
			this.targetScanCooldown = 10 + this.field_70146_Z.nextInt(8);
			if (target == null)
				this.func_70624_b(acquireTarget());
		}
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Owner hits and village-PvP-protected hits are refused before the Forge attack event
		// fires. On the client, or once the clone is dead, the method reports success without any
		// change. Outside the void source, hits landing while the hurt countdown is above half its
		// maximum are ignored. Example: 3 hits, one hit lands, 2 hits are left, health becomes 2
		// and a poof plays; the third accepted hit reaches 0 and the clone vanishes. A void hit
		// vanishes at once.
		if (isDamageFromOwner(source)
				|| ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, this))
			return false;
		if (!ForgeHooks.onLivingAttack(this, source, amount))
			return false;
		if (this.field_70170_p.field_72995_K || this.field_70128_L)
			return true;
		if (source != DamageSource.field_76380_i && this.field_70172_ad > this.field_70771_an / 2)
			return false;
		this.field_70172_ad = this.field_70771_an;
		int hitsRemaining = getHitsRemaining() - 1;
		// Floored at 0 so the range check in getHitsRemaining never sees a negative value.
		this.field_70180_af.func_187227_b(HITS_REMAINING, Math.max(0, hitsRemaining));
		if (hitsRemaining > 0 && source != DamageSource.field_76380_i) {
			func_70606_j(hitsRemaining);
			spawnHitPoof();
		} else {
			vanish();
		}
		return true;
	}

	/**
	 * Looks for the responsible player in order: the true source entity, then the direct source
	 * entity, then the attribution system's current responsible source. It returns false on the
	 * client or while no owner is known.
	 */
	private boolean isDamageFromOwner(@Nullable DamageSource source) {
		if (source == null || !(this.field_70170_p instanceof ServerWorld))
			return false;
		UUID ownerId = getOwnerUUID();
		if (ownerId == null)
			return false;
		ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
		UUID responsibleId = resolveResponsiblePlayerId(source.func_76346_g(), serverWorld);
		if (responsibleId == null)
			responsibleId = resolveResponsiblePlayerId(source.func_76364_f(), serverWorld);
		if (responsibleId == null)
			responsibleId = resolveResponsiblePlayerId(ShinobiDamageFeedbackAttribution.getCurrentResponsibleSource(),
					serverWorld);
		return ownerId.equals(responsibleId);
	}

	@Nullable
	private static UUID resolveResponsiblePlayerId(@Nullable Entity sourceEntity, ServerWorld world) {
		return sourceEntity == null ? null
				: ShinobiPartyRelations.resolveResponsiblePlayerId(sourceEntity, world);
	}

	@Override
	public boolean func_70652_k(Entity entityIn) {
		// Only targets the owner rules allow are hit, always for 1 damage; the 20-tick melee
		// cooldown starts only on a landed hit, so a refused swing can retry on the next tick.
		if (!(entityIn instanceof LivingEntity) || !canTargetForOwner((LivingEntity) entityIn))
			return false;
		boolean hit = entityIn.func_70097_a(DamageSource.func_76358_a(this), 1.0F);
		if (hit)
			this.meleeCooldown = 20;
		return hit;
	}

	@Override
	public void func_213281_b(CompoundNBT compound) {
		super.func_213281_b(compound);
		// Refuses to write a save without a well-formed owner; parseOwnerUuid throws on a
		// malformed string, so bad state fails at save time. The keys written here must match the
		// ones readData requires.
		String ownerStr = this.field_70180_af.func_187225_a(SHADOW_OWNER);
		if (ownerStr == null || ownerStr.isEmpty())
			throw new IllegalStateException("Shadow clone save is missing required shadowOwner metadata.");
		parseOwnerUuid(ownerStr);
		compound.func_74778_a("shadowOwner", ownerStr);
		compound.func_74768_a("cloneIndex", getCloneIndex());
		compound.func_74768_a("cloneCount", getCloneCount());
		compound.func_74768_a("hitsRemaining", getHitsRemaining());
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		// Every shadow field is required and range-checked, and any gap throws. Loaded clones skip
		// configure, so they are registered with the coordinator here.
		super.func_70037_a(compound);
		String owner = readRequiredString(compound, "shadowOwner", "Shadow clone save");
		if (owner == null || owner.isEmpty())
			throw new IllegalStateException("Shadow clone save is missing shadowOwner UUID.");
		parseOwnerUuid(owner);
		this.field_70180_af.func_187227_b(SHADOW_OWNER, owner);
		this.field_70180_af.func_187227_b(CLONE_INDEX, requireCloneIndex(readRequiredSavedInt(compound, "cloneIndex", "Shadow clone save"), "Shadow clone save"));
		this.field_70180_af.func_187227_b(CLONE_COUNT, requireCloneCount(readRequiredSavedInt(compound, "cloneCount", "Shadow clone save"), "Shadow clone save"));
		this.field_70180_af.func_187227_b(HITS_REMAINING, requireHitsRemaining(readRequiredSavedInt(compound, "hitsRemaining", "Shadow clone save"), "Shadow clone save"));
		ShadowCloneGroupCoordinator.register(this);
	}

	/**
	 * Do not fall back to NPC base-owner metadata. A missing shadowOwner is an
	 * error on the server; only the client may see no owner yet.
	 */
	@Override
	@Nullable
	public UUID getOwnerUUID() {
		// A shadowOwner value always wins. A base NPC owner set without shadowOwner is treated as
		// corrupt state and throws. Only the client may return null, because the synced value may
		// not have arrived yet.
		String owner = this.field_70180_af.func_187225_a(SHADOW_OWNER);
		if (owner != null && !owner.isEmpty())
			return parseOwnerUuid(owner);
		UUID baseOwner = super.getOwnerUUID();
		if (baseOwner != null)
			throw new IllegalStateException("Shadow clone is missing shadowOwner while base NPC owner metadata is set.");
		if (this.field_70170_p.field_72995_K)
			return null;
		throw new IllegalStateException("Shadow clone is missing required shadowOwner metadata.");
	}

	/**
	 * Rewraps the parse failure as IllegalStateException so it matches the other corrupt-state
	 * errors and includes the bad value.
	 */
	private static UUID parseOwnerUuid(String owner) {
		try {
			return UUID.fromString(owner);
		} catch (IllegalArgumentException error) {
			throw new IllegalStateException("Shadow clone has invalid owner UUID " + owner + ".", error);
		}
	}

	private static String readRequiredString(CompoundNBT compound, String key, String source) {
		if (compound == null || !compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field " + key + ".");
		return compound.func_74779_i(key);
	}

	private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (compound == null || !compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + ".");
		double value = compound.func_74769_h(key);
		// The value is read as a double and rejected if it is NaN, infinite, fractional or outside
		// the int range; for example, 2.0 gives 2, while 2.5 throws.
		if (!Double.isFinite(value) || value != Math.rint(value) || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			throw new IllegalStateException(source + " has invalid integer field " + key + ": " + value + ".");
		return (int) value;
	}

	private static int requireCloneIndex(int cloneIndex, String source) {
		if (cloneIndex < 0)
			throw new IllegalStateException(source + " has invalid cloneIndex " + cloneIndex + ".");
		return cloneIndex;
	}

	private static int requireCloneCount(int cloneCount, String source) {
		// Group size is limited to 1..10.
		if (cloneCount < 1 || cloneCount > 10)
			throw new IllegalStateException(source + " has invalid cloneCount " + cloneCount + ".");
		return cloneCount;
	}

	private static int requireHitsRemaining(int hitsRemaining, String source) {
		if (hitsRemaining < 0 || hitsRemaining > MAX_HITS)
			throw new IllegalStateException(source + " has invalid hitsRemaining " + hitsRemaining + ".");
		return hitsRemaining;
	}

	@Nullable
	public ServerPlayerEntity getOwnerPlayer() {
		if (!(this.field_70170_p instanceof ServerWorld))
			return null;
		UUID owner = getOwnerUUID();
		return owner == null ? null : ((ServerWorld) this.field_70170_p).func_73046_m().func_184103_al()
				.func_177451_a(owner);
	}

	public int getCloneIndex() {
		return requireCloneIndex(this.field_70180_af.func_187225_a(CLONE_INDEX), "Shadow clone runtime state");
	}

	public int getCloneCount() {
		return requireCloneCount(this.field_70180_af.func_187225_a(CLONE_COUNT), "Shadow clone runtime state");
	}

	public int getHitsRemaining() {
		return requireHitsRemaining(this.field_70180_af.func_187225_a(HITS_REMAINING),
				"Shadow clone runtime state");
	}

	public boolean isMature() {
		// True once the clone has existed 200 ticks, about 10 seconds at 20 ticks per second.
		return this.field_70173_aa >= 200;
	}

	public boolean shouldBlockInteractionWith(Entity other) {
		// True means block. The exam policy decides first: a negative result means no decision, 0
		// means block, and any other non-negative result allows.
		int exam = LoreChuninExamCombatPolicy.decision(this, other);
		if (exam >= 0)
			return exam == 0;
		if (other == null)
			return false;
		// With no online owner, every non-null entity is blocked.
		ServerPlayerEntity owner = getOwnerPlayer();
		if (owner == null)
			return true;
		if (other == owner)
			return true;
		// Another clone is blocked only if it shares this owner; clones of other owners return
		// here and skip the team and party checks below.
		if (other instanceof ShadowCloneEntity) {
			UUID otherOwner = ((ShadowCloneEntity) other).getOwnerUUID();
			return otherOwner != null && otherOwner.equals(owner.func_110124_au());
		}
		if (!(other instanceof LivingEntity))
			return false;
		LivingEntity living = (LivingEntity) other;
		// Blocked if the entity is a teammate of either the owner or this clone, or is a spectator
		// or creative-mode player.
		if (owner.func_184191_r(living) || func_184191_r(living))
			return true;
		if (living instanceof PlayerEntity
				&& (((PlayerEntity) living).func_175149_v() || ((PlayerEntity) living).func_184812_l_()))
			return true;
		if (isProtectedFromOwner(living, owner))
			return true;
		return ShinobiPartyRelations.shouldBlockHostilePlayerInteraction(this, living);
	}

	public boolean canTargetForOwner(LivingEntity target) {
		// A target must be alive, must not be this clone, must not be marked untargetable by the
		// Tsuchigumo protection, and must pass the block rules; the owner must be online with the
		// mission engine allowing it; only players and mobs qualify.
		if (target == null || target == this || !target.func_70089_S()
				|| TsuchigumoExplosionProtectionSystem.isUntargetable(target)
				|| shouldBlockInteractionWith(target))
			return false;
		ServerPlayerEntity owner = getOwnerPlayer();
		if (owner == null || !VillageMissionEngine.canTarget(owner, target))
			return false;
		return target instanceof PlayerEntity || target instanceof MobEntity;
	}

	private boolean isProtectedFromOwner(LivingEntity living, ServerPlayerEntity owner) {
		// Protects entities whose responsible player is the owner, except hostile encounter NPCs,
		// which stay fair targets even when attribution leads to the owner.
		if (!(this.field_70170_p instanceof ServerWorld))
			return false;
		if (isHostileEncounterNpc(living))
			return false;
		return ShinobiPartyRelations.resolveResponsiblePlayer(living, (ServerWorld) this.field_70170_p) == owner;
	}

	private boolean isHostileEncounterNpc(LivingEntity living) {
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || living instanceof ShadowCloneEntity)
			return false;
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) living;
		// An encounter NPC is any non-clone shinobi NPC with a non-empty encounter type other than
		// "shadow_clone".
		return npc.getEncounterType() != null && !npc.getEncounterType().isEmpty()
				&& !"shadow_clone".equals(npc.getEncounterType());
	}

	@Nullable
	public LivingEntity acquireTarget() {
		List<LivingEntity> candidates = acquireTargets();
		// Takes the first allowed candidate, so target priority follows the order of the
		// coordinator's candidate list.
		return candidates.isEmpty() ? null : candidates.get(0);
	}

	public List<LivingEntity> acquireTargets() {
		List<LivingEntity> candidates = new ArrayList<>();
		ServerPlayerEntity owner = getOwnerPlayer();
		// A candidate counts if its box touches the area within 32 blocks horizontally and 10
		// vertically of the clone, or within 34 and 12 of the owner.
		AxisAlignedBB cloneBox = func_174813_aQ().func_72314_b(32.0D, 10.0D, 32.0D);
		AxisAlignedBB ownerBox = owner == null ? null : owner.func_174813_aQ().func_72314_b(34.0D, 12.0D, 34.0D);
		for (LivingEntity candidate : ShadowCloneGroupCoordinator.getTargetCandidates(this)) {
			if (!cloneBox.func_72326_a(candidate.func_174813_aQ()) && (ownerBox == null || !ownerBox.func_72326_a(candidate.func_174813_aQ())))
				continue;
			if (canTargetForOwner(candidate))
				candidates.add(candidate);
		}
		return candidates;
	}

	public void dismiss() {
		// Public entry point with the same service notice, burst and sound as a natural vanish.
		vanish();
	}

	@Override
	public void func_70106_y() {
		// Unregistered on the server before removal so the coordinator stops handing this clone
		// out.
		if (!this.field_70170_p.field_72995_K)
			ShadowCloneGroupCoordinator.unregister(this);
		super.func_70106_y();
	}

	private void copyOwnerEquipment(ServerPlayerEntity owner) {
		for (EquipmentSlotType slot : EquipmentSlotType.values()) {
			ItemStack stack = owner.func_184582_a(slot);
			// Empty slots are cleared and filled slots get copies of the owner's stacks; a zero
			// drop chance per slot means nothing drops when the clone dies.
			func_184201_a(slot, stack.func_190926_b() ? ItemStack.field_190927_a : stack.func_77946_l());
			func_184642_a(slot, 0.0F);
		}
	}

	private void disableEquipmentDrops() {
		for (EquipmentSlotType slot : EquipmentSlotType.values())
			func_184642_a(slot, 0.0F);
	}

	private void spawnHitPoof() {
		if (this.field_70170_p.field_72995_K || !(this.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) this.field_70170_p;
		// The same burst call as vanish, with 0.5 in place of 1.0, played on each hit that does
		// not end the clone.
		JutsuVisualBurstNetwork.send(world, 33,
				new Vector3d(func_226277_ct_(), func_226278_cu_() + 0.9D, func_226281_cx_()),
				new Vector3d(0.0D, 1.0D, 0.0D), 0.5F, 16, func_145782_y() * 31 + this.field_70173_aa, 64.0D);
		this.field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 0.7D, func_226281_cx_(), SoundEvents.field_187543_bD, SoundCategory.PLAYERS,
				0.26F, 1.55F);
	}

	private void vanish() {
		// The service is told first, while the clone is still intact; effects play only on the
		// server, and removal runs on either side.
		if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
			ShadowCloneJutsuService.onCloneVanishing(this);
			ServerWorld world = (ServerWorld) this.field_70170_p;
			JutsuVisualBurstNetwork.send(world, 33,
					new Vector3d(func_226277_ct_(), func_226278_cu_() + 0.9D, func_226281_cx_()),
					new Vector3d(0.0D, 1.0D, 0.0D), 1.0F, 16, func_145782_y() * 31 + this.field_70173_aa, 64.0D);
			this.field_70170_p.func_184148_a(null, func_226277_ct_(), func_226278_cu_() + 0.7D, func_226281_cx_(),
					SoundEvents.field_187534_aX, SoundCategory.PLAYERS, 0.32F, 1.85F);
		}
		func_70106_y();
	}

	private static final class ShadowCloneFormationGoal extends Goal {
		private final ShadowCloneEntity clone;

		private ShadowCloneFormationGoal(ShadowCloneEntity clone) {
			this.clone = clone;
			// Holding MOVE and LOOK makes lower-priority goals that use those flags wait while
			// this goal runs.
			func_220684_a(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		@Override
		public boolean func_75250_a() {
			// Starting can assign a new target to the clone as a side effect.
			LivingEntity target = getOrAcquireTarget();
			return target != null && clone.canTargetForOwner(target);
		}

		@Override
		public boolean func_75253_b() {
			LivingEntity target = clone.func_70638_az();
			return target != null && clone.canTargetForOwner(target);
		}

		@Override
		public void func_75246_d() {
			// Order matters: face the target, let a wall climb take over, then get the
			// coordinator's role and slot. Non-guards strike once within about 2.09 blocks (4.35
			// squared) if their role presses directly or they sit within about 1.57 blocks (2.45
			// squared) of their slot; otherwise they path to the slot at speed 1.18.
			LivingEntity target = getOrAcquireTarget();
			if (target == null) {
				clone.func_70661_as().func_75499_g();
				return;
			}
			clone.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
			if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(clone, target, 1.18D))
				return;
			ShadowCloneGroupCoordinator.Formation formation = ShadowCloneGroupCoordinator.getFormation(clone, target);
			Vector3d destination = ShadowCloneGroupCoordinator.getDestination(clone, target, formation);
			if (formation.role == ShadowCloneGroupCoordinator.Role.OWNER_GUARD) {
				tickOwnerGuard(target, destination);
				return;
			}
			double destinationDistanceSq = clone.func_70092_e(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
			double targetDistanceSq = clone.func_70068_e(target);
			boolean readyToStrike = targetDistanceSq <= 4.35D && (ShadowCloneGroupCoordinator.shouldPressureDirectly(formation) || destinationDistanceSq <= 2.45D);
			if (readyToStrike) {
				clone.func_70661_as().func_75499_g();
				if (clone.meleeCooldown <= 0)
					clone.func_70652_k(target);
			} else {
				clone.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b,
						destination.field_72449_c, 1.18D);
			}
		}

		/**
		 * A guard attacks in reach while the target is within 5 blocks of it or 7 blocks of the
		 * owner (25 and 49 squared). It chases a target that threatens the owner, and otherwise
		 * holds its slot to within about 1.36 blocks (1.85 squared).
		 */
		private void tickOwnerGuard(LivingEntity target, Vector3d destination) {
			ServerPlayerEntity owner = clone.getOwnerPlayer();
			double targetDistanceSq = clone.func_70068_e(target);
			double ownerTargetDistanceSq = owner == null ? Double.MAX_VALUE : owner.func_70068_e(target);
			boolean targetThreatensOwner = ownerTargetDistanceSq <= 49.0D;
			boolean targetThreatensClone = targetDistanceSq <= 25.0D;
			if (targetDistanceSq <= 4.35D && (targetThreatensClone || targetThreatensOwner)) {
				clone.func_70661_as().func_75499_g();
				if (clone.meleeCooldown <= 0)
					clone.func_70652_k(target);
				return;
			}
			if (targetThreatensOwner) {
				if (ChakraClimbSystem.prioritizeNpcClimbTowardTarget(clone, target, 1.16D))
					return;
				clone.func_70661_as().func_75497_a(target, 1.16D);
				return;
			}
			double destinationDistanceSq = clone.func_70092_e(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c);
			if (destinationDistanceSq > 1.85D)
				clone.func_70661_as().func_75492_a(destination.field_72450_a, destination.field_72448_b, destination.field_72449_c, 1.08D);
			else
				clone.func_70661_as().func_75499_g();
		}

		@Nullable
		private LivingEntity getOrAcquireTarget() {
			// Revalidates the current target; if it is missing or now forbidden, the new scan
			// result is stored even when null, which clears the target.
			LivingEntity target = clone.func_70638_az();
			if (target == null || !clone.canTargetForOwner(target)) {
				target = clone.acquireTarget();
				clone.func_70624_b(target);
			}
			return target;
		}
	}
}
