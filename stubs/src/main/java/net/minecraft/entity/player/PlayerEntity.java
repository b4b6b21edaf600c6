// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.player.PlayerEntity, only the members the mod calls.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.Pose;
import net.minecraft.entity.item.ItemEntity;
import net.minecraft.inventory.EnderChestInventory;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.stats.Stat;
import net.minecraft.util.CooldownTracker;
import net.minecraft.util.FoodStats;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public abstract class PlayerEntity extends LivingEntity {
	public final PlayerInventory field_71071_by = new PlayerInventory(this);
	public final PlayerAbilities field_71075_bZ = new PlayerAbilities();
	public final PlayerContainer field_71069_bz;
	public Container field_71070_bA;
	protected EnderChestInventory field_71078_a = new EnderChestInventory();
	private final GameProfile gameProfile;
	private final CooldownTracker cooldowns = new CooldownTracker();
	protected FoodStats field_71100_bB = new FoodStats();
	private float exhaustion;
	protected static final net.minecraft.network.datasync.DataParameter<Byte> field_184827_bp = net.minecraft.network.datasync.EntityDataManager.func_187226_a(PlayerEntity.class, net.minecraft.network.datasync.DataSerializers.field_187191_a);

	public PlayerEntity(World world, BlockPos pos, float yaw, GameProfile profile) {
		super(null, world);
		// The host's player attributes (PlayerEntity.func_234570_el_): walking speed 0.1 and a fist's 1.0 damage, not the generic defaults.
		func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233821_d_).func_111128_a(0.1D);
		func_110148_a(net.minecraft.entity.ai.attributes.Attributes.field_233823_f_).func_111128_a(1.0D);
		this.gameProfile = profile;
		if (profile != null && profile.getId() != null) func_184221_a(profile.getId());
		this.field_71069_bz = new PlayerContainer(field_71071_by, world == null || world.field_72995_K, this);
		this.field_71070_bA = field_71069_bz;
		if (pos != null) func_70012_b(pos.func_177958_n() + 0.5D, pos.func_177956_o(), pos.func_177952_p() + 0.5D, yaw, 0.0F);
	}

	@Override public EntityType<?> func_200600_R() { return EntityType.field_200729_aH; }
	/** As the host (BasicEventHooks.onPlayerPreTick/onPlayerPostTick): Forge's player tick events around the tick, which ticks the item cooldowns. */
	@Override public void func_70071_h_() {
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
		super.func_70071_h_();
		cooldowns.func_185144_a();
		net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
	}
	@Override public IPacket<?> func_213297_N() { return null; }
	public GameProfile func_146103_bH() { return gameProfile; }
	@Override public net.minecraft.util.text.ITextComponent func_200200_C_() { return new net.minecraft.util.text.StringTextComponent(gameProfile.getName()); }
	public abstract boolean func_175149_v();
	public abstract boolean func_184812_l_();
	/**
	 * Starts with every model part shown, where the host starts at 0 until the client's settings
	 * arrive. For example, a part mask of 1 gives (0x7F & 1) == 1, so func_175148_a reports that
	 * part as shown.
	 */
	@Override protected void func_70088_a() { super.func_70088_a(); field_70180_af.func_187214_a(field_184827_bp, (byte) 0x7F); }
	public boolean func_175148_a(PlayerModelPart part) { return (field_70180_af.func_187225_a(field_184827_bp) & part.func_179327_a()) == part.func_179327_a(); }
	public CooldownTracker func_184811_cZ() { return cooldowns; }
	public FoodStats func_71024_bL() { return field_71100_bB; }
	public EnderChestInventory func_71005_bN() { return field_71078_a; }
	/**
	 * This only adds to a private total. The host passes the exhaustion to the food stats unless
	 * damage is disabled, so here hunger never changes.
	 */
	public void func_71020_j(float exhaustion) { this.exhaustion += exhaustion; }
	public void func_71016_p() {}
	public void func_146105_b(ITextComponent message, boolean actionBar) {}
	public void func_71029_a(Stat<?> stat) {}
	public void func_195067_a(ResourceLocation stat, int amount) {}
	/**
	 * Only records the target as last attacked. The host also works out and deals the damage,
	 * knockback and sweep.
	 */
	public void func_71059_n(Entity target) { func_130011_c(target); }
	public void func_190777_m(boolean sprinting) {}
	public boolean func_70097_a(net.minecraft.util.DamageSource source, float amount) { return !field_71075_bZ.field_75102_a && super.func_70097_a(source, amount); }
	public ItemEntity func_71019_a(ItemStack stack, boolean traceItem) { return func_146097_a(stack, false, traceItem); }
	public ItemEntity func_146097_a(ItemStack stack, boolean dropAround, boolean traceItem) {
		if (stack.func_190926_b()) return null;
		ItemEntity item = new ItemEntity(field_70170_p, func_226277_ct_(), func_226280_cw_() - 0.3D, func_226281_cx_(), stack);
		// traceItem is ignored, so the drop gets no thrower id and no throw motion, where the host
		// sets both.
		item.func_174867_a(40);
		return item;
	}
	@Override public ItemStack func_184582_a(EquipmentSlotType slot) {
		if (slot == EquipmentSlotType.MAINHAND) return field_71071_by.func_70448_g();
		if (slot == EquipmentSlotType.OFFHAND) return field_71071_by.field_184439_c.get(0);
		return field_71071_by.field_70460_b.get(slot.func_188454_b());
	}
	@Override public void func_184201_a(EquipmentSlotType slot, ItemStack stack) {
		if (slot == EquipmentSlotType.MAINHAND) field_71071_by.field_70462_a.set(field_71071_by.field_70461_c, stack);
		else if (slot == EquipmentSlotType.OFFHAND) field_71071_by.field_184439_c.set(0, stack);
		else field_71071_by.field_70460_b.set(slot.func_188454_b(), stack);
	}

	// more members the mod calls
	public float field_71109_bG, field_71107_bF;
	public net.minecraft.entity.projectile.FishingBobberEntity field_71104_cf;
	private int lastAttackTicks;
	public boolean func_96122_a(PlayerEntity other) { return true; }
	/**
	 * Always full strength here. The host ramps from 0 back to 1 over the attack-speed interval
	 * after each swing.
	 */
	public float func_184825_o(float adjustTicks) { return 1.0F; }
	public boolean func_204805_cN() { return false; }
	public void func_184814_a(ItemStack stack, net.minecraft.util.Hand hand) {}
	public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
	private Pose forcedPose;
	private ITextComponent displayNameCache;
	public void setForcedPose(Pose pose) { this.forcedPose = pose; }
	public Pose getForcedPose() { return forcedPose; }
	public void refreshDisplayName() { this.displayNameCache = null; }
	@Override public String func_195047_I_() { return gameProfile == null ? super.func_195047_I_() : gameProfile.getName(); }
}
