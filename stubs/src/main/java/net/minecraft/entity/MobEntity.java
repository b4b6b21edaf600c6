// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.MobEntity, only the members the mod calls.
package net.minecraft.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.entity.ai.EntitySenses;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.controller.JumpController;
import net.minecraft.entity.ai.controller.LookController;
import net.minecraft.entity.ai.controller.MovementController;
import net.minecraft.entity.ai.goal.GoalSelector;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.pathfinding.GroundPathNavigator;
import net.minecraft.pathfinding.PathNavigator;
import net.minecraft.pathfinding.PathNodeType;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.IServerWorld;
import net.minecraft.world.World;

public abstract class MobEntity extends LivingEntity {
	public final GoalSelector field_70714_bg;
	public final GoalSelector field_70715_bh;
	protected MovementController field_70765_h;
	protected LookController field_70749_g;
	protected JumpController field_70767_i;
	protected PathNavigator field_70699_by;
	protected int field_70728_aV;
	private final EntitySenses senses;
	private final Map<PathNodeType, Float> pathPriority = new EnumMap<>(PathNodeType.class);
	private final Map<EquipmentSlotType, Float> dropChances = new EnumMap<>(EquipmentSlotType.class);
	public LivingEntity field_70696_bz;
	private boolean persistent, noAI, leftHanded, canPickUpLoot, aggressive;
	private float aiMoveSpeed;

	protected MobEntity(EntityType<? extends MobEntity> type, World world) {
		super(type, world);
		this.field_70714_bg = new GoalSelector(null);
		this.field_70715_bh = new GoalSelector(null);
		this.field_70765_h = new MovementController(this);
		this.field_70749_g = new LookController(this);
		this.field_70767_i = new JumpController(this);
		this.field_70699_by = func_175447_b(world);
		this.senses = new EntitySenses(this);
		// Runs for a null world as well; the game registers goals only when the world is present
		// and not remote.
		if (world == null || !world.field_72995_K) func_184651_r();
	}

	public static AttributeModifierMap.MutableAttribute func_233666_p_() {
		return LivingEntity.func_233639_cI_().func_233815_a_(Attributes.field_233819_b_, 16.0D).func_233814_a_(Attributes.field_233824_g_);
	}

	protected void func_184651_r() {}
	protected PathNavigator func_175447_b(World world) { return new GroundPathNavigator(this, world); }
	public PathNavigator func_70661_as() { return field_70699_by; }
	public MovementController func_70605_aq() { return field_70765_h; }
	public LookController func_70671_ap() { return field_70749_g; }
	public JumpController func_70683_ar() { return field_70767_i; }
	public EntitySenses func_70635_at() { return senses; }
	public LivingEntity func_70638_az() { return field_70696_bz; }
	public void func_70624_b(LivingEntity target) { this.field_70696_bz = target; }
	/**
	 * An unset type gives 0; the game falls back to the node type's own priority.
	 */
	public float func_184643_a(PathNodeType type) { Float f = pathPriority.get(type); return f == null ? 0.0F : f; }
	public void func_184644_a(PathNodeType type, float priority) { pathPriority.put(type, priority); }
	public float func_70689_ay() { return aiMoveSpeed; }
	public void func_70659_e(float speed) { this.aiMoveSpeed = speed; }
	public void func_110163_bv() { this.persistent = true; }
	public boolean func_104002_bU() { return persistent; }
	public boolean func_213397_c(double distanceToClosestPlayer) { return true; }
	public void func_94061_f(boolean noAI) { this.noAI = noAI; }
	public boolean func_175446_cd() { return noAI; }
	public void func_98053_h(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
	public boolean func_98052_bS() { return canPickUpLoot; }
	public void func_184642_a(EquipmentSlotType slot, float chance) { dropChances.put(slot, chance); }
	/**
	 * Always false; the game allows it for a mob that is not leashed and is not an IMob.
	 */
	public boolean func_184652_a(PlayerEntity player) { return false; }
	public boolean func_213392_I() { return false; }
	protected SoundEvent func_184639_G() { return null; }
	public ILivingEntityData func_213386_a(IServerWorld world, DifficultyInstance difficulty, SpawnReason reason, ILivingEntityData spawnData, CompoundNBT dataTag) { return spawnData; }

	// more members the mod calls
	private Entity leashHolder;
	protected ActionResultType func_230254_b_(PlayerEntity player, net.minecraft.util.Hand hand) { return ActionResultType.PASS; }
	/** As the host (processInitialInteract, no leash or name tag here): a living mob answers with its mobInteract. */
	@Override public ActionResultType func_184230_a(PlayerEntity player, net.minecraft.util.Hand hand) {
		ActionResultType result = func_70089_S() ? func_230254_b_(player, hand) : ActionResultType.PASS;
		return result == ActionResultType.SUCCESS || result == ActionResultType.CONSUME ? result : super.func_184230_a(player, hand);
	}
	/**
	 * Snaps straight to face the entity, ignoring both max increases; the game turns by at most
	 * those amounts per call.
	 */
	public void func_70625_a(Entity entity, float maxYawIncrease, float maxPitchIncrease) {
		double dx = entity.func_226277_ct_() - func_226277_ct_(), dz = entity.func_226281_cx_() - func_226281_cx_();
		double dy = entity.func_226280_cw_() - func_226280_cw_();
		double h = Math.sqrt(dx * dx + dz * dz);
		this.field_70177_z = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		this.field_70125_A = (float) (-(Math.atan2(dy, h) * (180.0D / Math.PI)));
	}
	public int func_70646_bf() { return 40; }
	protected void func_70619_bc() {}
	protected boolean func_225511_J_() { return false; }
	protected float func_205712_c(EquipmentSlotType slot) { Float f = dropChances.get(slot); return f == null ? 0.085F : f; }
	public void func_191989_p(float amount) { this.field_191988_bg = amount; }
	public boolean func_110167_bD() { return leashHolder != null; }
	/**
	 * Only forgets the holder; the game also drops a lead when asked and sends the detach packet.
	 */
	public void func_110160_i(boolean sendPacket, boolean dropLead) { this.leashHolder = null; }
}
