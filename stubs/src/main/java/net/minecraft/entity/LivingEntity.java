// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.LivingEntity, only the members the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.AttributeModifierMap;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.attributes.ModifiableAttributeInstance;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.potion.Effect;
import net.minecraft.potion.EffectInstance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

public abstract class LivingEntity extends Entity {
	private static final Map<EntityType<? extends LivingEntity>, AttributeModifierMap> DEFAULT_ATTRIBUTES = new HashMap<>();

	public int field_70737_aN, field_70738_aO;
	public int field_70725_aQ;
	public int field_70771_an = 20;
	public int field_110158_av;
	public boolean field_82175_bq;
	protected int field_184617_aD;
	public Hand field_184622_au;
	public float field_70732_aI, field_70733_aJ;
	public float field_70721_aZ, field_184618_aE, field_184619_aG;
	public float field_70761_aq, field_70760_ar, field_70759_as, field_70758_at;
	public float field_70702_br, field_70701_bs, field_191988_bg;
	public float field_70739_aP;

	private final Map<Attribute, ModifiableAttributeInstance> attributes = new LinkedHashMap<>();
	private final Map<Effect, EffectInstance> effects = new LinkedHashMap<>();
	private final Map<EquipmentSlotType, ItemStack> equipment = new EnumMap<>(EquipmentSlotType.class);
	private float health;
	private float absorption;
	private int arrowCount;
	private int air = 300;
	private LivingEntity revengeTarget, lastAttacked;
	private int revengeTimer, lastAttackedTime;
	private DamageSource lastDamageSource;
	private Hand activeHand = Hand.MAIN_HAND;
	private ItemStack activeItem;
	private int itemInUseCount;
	private boolean elytraFlying, sleeping, swimming;
	/** Set by the client's movement input; nothing sets it here. */
	protected boolean isJumping;

	protected LivingEntity(EntityType<? extends LivingEntity> type, World world) {
		super(type, world);
		AttributeModifierMap defaults = type == null ? null : DEFAULT_ATTRIBUTES.get(type);
		if (defaults != null) for (Map.Entry<Attribute, Double> e : defaults.defaults().entrySet()) func_110148_a(e.getKey()).func_111128_a(e.getValue());
		this.health = func_110138_aP();
	}

	/** The types' default attributes, read when a living entity is made; post EntityAttributeCreationEvent with this map to fill it. */
	public static Map<EntityType<? extends LivingEntity>, AttributeModifierMap> defaultAttributeMap() { return DEFAULT_ATTRIBUTES; }

	public static AttributeModifierMap.MutableAttribute func_233639_cI_() {
		return AttributeModifierMap.func_233803_a_().func_233814_a_(Attributes.field_233818_a_).func_233814_a_(Attributes.field_233820_c_)
			.func_233814_a_(Attributes.field_233821_d_).func_233814_a_(Attributes.field_233826_i_).func_233814_a_(Attributes.field_233827_j_);
	}

	/**
	 * Registers no data parameters; the game registers the living ones here, health among them,
	 * which this stub holds in a plain field.
	 */
	@Override protected void func_70088_a() {}
	/** Health is the one living field saved and read back, as the host writes it ("Health"). */
	@Override protected void func_70037_a(CompoundNBT compound) { if (compound.func_150297_b("Health", 99)) health = compound.func_74760_g("Health"); }
	/**
	 * Writes only Health; the game also writes absorption, hurt and death times, attributes and
	 * active effects.
	 */
	@Override protected void func_213281_b(CompoundNBT compound) { compound.func_74776_a("Health", health); }
	@Override public net.minecraft.network.IPacket<?> func_213297_N() { return null; }

	@Override public void func_70071_h_() {
		// As the host (ForgeHooks.onLivingUpdate): the update event first; a cancelled one skips the tick.
		if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.living.LivingEvent.LivingUpdateEvent(this))) return;
		super.func_70071_h_();
		tickEffects();
		field_184617_aD++;
		if (field_70172_ad > 0) field_70172_ad--;
		if (field_70737_aN > 0) field_70737_aN--;
		if (health <= 0.0F) func_70609_aI();
		func_70636_d();
	}
	public void func_70636_d() {}
	public void func_213352_e(Vector3d travel) {}

	// health
	public float func_110143_aJ() { return health; }
	public void func_70606_j(float health) { this.health = Math.max(0.0F, Math.min(health, func_110138_aP())); }
	public float func_110138_aP() { return (float) func_233637_b_(Attributes.field_233818_a_); }
	public void func_70691_i(float amount) { if (health > 0.0F) func_70606_j(health + amount); }
	public float func_110139_bj() { return absorption; }
	public void func_110149_m(float amount) { this.absorption = Math.max(0.0F, amount); }
	@Override public boolean func_70089_S() { return !field_70128_L && health > 0.0F; }
	/** A living entity can be hit (collided with) while it is alive. */
	@Override public boolean func_70067_L() { return func_70089_S(); }
	/**
	 * Posts no attack event and applies every hit in full; the game ignores or trims a hit that
	 * lands while field_70172_ad is above half of field_70771_an.
	 */
	@Override public boolean func_70097_a(DamageSource source, float amount) {
		if (func_180431_b(source) || health <= 0.0F) return false;
		lastDamageSource = source;
		field_110153_bc = amount;
		field_70172_ad = 20;
		field_70737_aN = field_70738_aO = 10;
		func_70665_d(source, amount);
		if (health <= 0.0F) { field_70729_aU = true; func_70645_a(source); }
		return true;
	}
	/**
	 * Absorption alone reduces the damage here; the game first applies armor and potion reduction
	 * and posts its hurt and damage events.
	 */
	protected void func_70665_d(DamageSource source, float amount) {
		float absorbed = Math.min(absorption, amount);
		absorption -= absorbed;
		func_70606_j(health - (amount - absorbed));
	}
	public void func_70645_a(DamageSource cause) {}
	public DamageSource func_189748_bU() { return lastDamageSource; }
	/**
	 * Ignores knockback resistance and keeps vertical motion; the game scales strength by one
	 * minus that resistance and, on the ground, lifts motion to at most 0.4.
	 */
	public void func_233627_a_(float strength, double x, double z) {
		Vector3d m = func_213322_ci();
		double len = Math.sqrt(x * x + z * z);
		if (len > 1.0E-7D) func_213293_j(m.field_72450_a / 2.0D - x / len * strength, m.field_72448_b, m.field_72449_c / 2.0D - z / len * strength);
	}
	public boolean func_70631_g_() { return false; }
	public boolean func_70662_br() { return false; }
	public CreatureAttribute func_70668_bt() { return CreatureAttribute.field_223222_a_; }
	public boolean func_70687_e(EffectInstance effect) { return true; }
	public Random func_70681_au() { return field_70146_Z; }
	/**
	 * Any entity in the same world counts as seen; the game casts a ray between the two eye
	 * positions.
	 */
	public boolean func_70685_l(Entity other) { return other != null && other.field_70170_p == field_70170_p; }
	public boolean func_70617_f_() { return false; }
	public boolean func_70608_bn() { return sleeping; }
	public boolean func_203007_ba() { return swimming; }
	public void func_204711_a(boolean swimming) { this.swimming = swimming; }
	public boolean func_184613_cA() { return elytraFlying; }
	public float func_70678_g(float partialTicks) { return field_70733_aJ; }
	public int func_70086_ai() { return air; }
	public void func_70050_g(int air) { this.air = air; }
	public int func_205010_bg() { return 300; }
	public int func_85035_bI() { return arrowCount; }
	public void func_85034_r(int count) { this.arrowCount = count; }
	protected SoundEvent func_184601_bQ(DamageSource source) { return null; }
	protected SoundEvent func_184615_bR() { return null; }
	protected float func_70599_aP() { return 1.0F; }
	public boolean func_70648_aU() { return false; }
	protected void func_82167_n(Entity entity) {}
	protected void func_85033_bc() {}
	protected void func_213333_a(DamageSource source, int looting, boolean recentlyHit) {}

	// attackers
	public LivingEntity func_70643_av() { return revengeTarget; }
	public void func_70604_c(LivingEntity target) { this.revengeTarget = target; this.revengeTimer = field_70173_aa; }
	public int func_142015_aE() { return revengeTimer; }
	public LivingEntity func_110144_aD() { return lastAttacked; }
	public int func_142013_aG() { return lastAttackedTime; }
	public void func_130011_c(Entity target) { this.lastAttacked = target instanceof LivingEntity ? (LivingEntity) target : null; this.lastAttackedTime = field_70173_aa; }
	public boolean func_70652_k(Entity target) { func_130011_c(target); return false; }

	// attributes
	public ModifiableAttributeInstance func_110148_a(Attribute attribute) { return attributes.computeIfAbsent(attribute, ModifiableAttributeInstance::new); }
	public double func_233637_b_(Attribute attribute) { return func_110148_a(attribute).func_111126_e(); }
	/** As the game's entity property and health packets bring them to the client's copy of this entity: each attribute's base and modifiers, then the health. */
	public void syncTo(LivingEntity copy) {
		for (ModifiableAttributeInstance from : attributes.values()) {
			ModifiableAttributeInstance to = copy.func_110148_a(from.func_111123_a());
			to.func_111128_a(from.func_111125_b());
			for (net.minecraft.entity.ai.attributes.AttributeModifier m : to.func_225505_c_()) to.func_188479_b(m.func_111167_a());
			for (net.minecraft.entity.ai.attributes.AttributeModifier m : from.func_225505_c_()) to.func_233767_b_(m);
		}
		copy.func_70606_j(health);
	}

	// effects
	public Collection<EffectInstance> func_70651_bq() { return effects.values(); }
	public boolean func_70644_a(Effect effect) { return effects.containsKey(effect); }
	public EffectInstance func_70660_b(Effect effect) { return effects.get(effect); }
	/** An effect added (or one stronger or longer in place of its own) puts its modifiers on at its level. */
	public boolean addPotionEffect(EffectInstance effect) {
		if (!func_70687_e(effect)) return false;
		EffectInstance old = effects.get(effect.func_188419_a());
		if (old == null || effect.func_76458_c() > old.func_76458_c() || effect.func_76459_b() > old.func_76459_b()) {
			effects.put(effect.func_188419_a(), effect);
			effect.func_188419_a().applyModifiers(this, effect.func_76458_c());
		}
		return true;
	}
	public boolean removePotionEffect(Effect effect) {
		if (effects.remove(effect) == null) return false;
		effect.removeModifiers(this);
		return true;
	}
	public boolean func_195061_cb() { boolean any = !effects.isEmpty(); for (Effect effect : new ArrayList<>(effects.keySet())) removePotionEffect(effect); return any; }
	/** As the game's tick of the active effects: each counts down, and one that has run out is removed with its modifiers. */
	private void tickEffects() {
		for (EffectInstance effect : new ArrayList<>(effects.values())) if (!effect.tick()) removePotionEffect(effect.func_188419_a());
	}

	// equipment and hands
	public ItemStack func_184582_a(EquipmentSlotType slot) { ItemStack s = equipment.get(slot); return s == null ? ItemStack.field_190927_a : s; }
	public void func_184201_a(EquipmentSlotType slot, ItemStack stack) { equipment.put(slot, stack); }
	public Iterable<ItemStack> func_184193_aE() {
		List<ItemStack> armor = new ArrayList<>();
		for (EquipmentSlotType s : EquipmentSlotType.values()) if (s.func_188453_a() == EquipmentSlotType.Group.ARMOR) armor.add(func_184582_a(s));
		return armor;
	}
	public Iterable<ItemStack> func_184214_aD() { List<ItemStack> held = new ArrayList<>(); held.add(func_184614_ca()); held.add(func_184592_cb()); return held; }
	public ItemStack func_184614_ca() { return func_184582_a(EquipmentSlotType.MAINHAND); }
	public ItemStack func_184592_cb() { return func_184582_a(EquipmentSlotType.OFFHAND); }
	public ItemStack func_184586_b(Hand hand) { return hand == Hand.OFF_HAND ? func_184592_cb() : func_184614_ca(); }
	public void func_184611_a(Hand hand, ItemStack stack) { func_184201_a(hand == Hand.OFF_HAND ? EquipmentSlotType.OFFHAND : EquipmentSlotType.MAINHAND, stack); }
	public HandSide func_184591_cq() { return HandSide.RIGHT; }
	public void func_184609_a(Hand hand) { func_226292_a_(hand, false); }
	/**
	 * Restarts the swing on every call and zeroes field_184617_aD; the game restarts only when no
	 * swing is running or the current one is half done.
	 */
	public void func_226292_a_(Hand hand, boolean updateSelf) { this.field_82175_bq = true; this.field_110158_av = -1; this.field_184622_au = hand; this.field_184617_aD = 0; }
	/**
	 * Sets a fixed use count of 20 even for an empty hand; the game takes the stack's own use
	 * duration and starts nothing for an empty stack.
	 */
	public void func_184598_c(Hand hand) { this.activeHand = hand; this.activeItem = func_184586_b(hand); this.itemInUseCount = 20; }
	public boolean func_184587_cr() { return activeItem != null && !activeItem.func_190926_b(); }
	public ItemStack func_184607_cu() { return activeItem == null ? ItemStack.field_190927_a : activeItem; }
	public Hand func_184600_cs() { return activeHand; }
	public int func_184605_cv() { return itemInUseCount; }
	public void func_184597_cx() { this.activeItem = null; this.itemInUseCount = 0; }
	public void func_184602_cy() { func_184597_cx(); }
	public boolean func_184585_cz() { return func_184587_cr(); }

	// more members the mod calls
	protected float field_110153_bc;
	protected boolean field_70729_aU;
	public float field_70747_aH = 0.02F;
	protected int field_70708_bq;
	protected int field_70716_bi;
	protected int field_208002_br;
	private final net.minecraft.util.CombatTracker combatTracker = new net.minecraft.util.CombatTracker(this);
	private int ticksElytraFlying;
	protected int func_70693_a(net.minecraft.entity.player.PlayerEntity player) { return 0; }
	protected boolean func_146066_aG() { return true; }
	/**
	 * Removes the entity once the counter reaches 20 on either side; the game removes it only on
	 * the server.
	 */
	protected void func_70609_aI() { field_70725_aQ++; if (field_70725_aQ >= 20) func_70106_y(); }
	public void func_213334_d(Hand hand) {}
	public int func_184612_cw() { return func_184587_cr() ? 20 - itemInUseCount : 0; }
	protected void func_213354_a(DamageSource source, boolean recentlyHit) {}
	protected void func_82168_bl() {}
	protected void func_70626_be() {}
	protected float func_70672_c(DamageSource source, float damage) { return damage; }
	protected float func_70655_b(DamageSource source, float damage) { return damage; }
	public net.minecraft.util.CombatTracker func_110142_aN() { return combatTracker; }
	public boolean func_213314_bj() { return swimming; }
	public float func_205015_b(float partialTicks) { return swimming ? 1.0F : 0.0F; }
	public int func_184599_cB() { return ticksElytraFlying; }
	public boolean func_70613_aW() { return field_70170_p != null; }
	public void func_233629_a_(LivingEntity entity, boolean flying) {}
	protected float func_70647_i() { return 1.0F; }
	public void func_70034_d(float yaw) { this.field_70759_as = yaw; }
}
