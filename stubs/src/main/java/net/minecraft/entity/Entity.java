// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.Entity (with Forge's additions), only the members the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.scoreboard.Team;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ActionResultType;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.entity.PartEntity;

public abstract class Entity implements net.minecraft.command.ICommandSource {
	private static final AtomicInteger NEXT_ID = new AtomicInteger();

	public World field_70170_p;
	public EntityDataManager field_70180_af;
	public Random field_70146_Z = new Random();
	public int field_70173_aa;
	public boolean field_70128_L;
	public boolean field_70145_X;
	public boolean field_70158_ak;
	public boolean field_70133_I;
	public boolean field_70160_al;
	public boolean field_70122_E;
	public boolean field_70123_F;
	public boolean field_70124_G;
	public boolean field_70175_ag;
	public float field_70177_z, field_70125_A, field_70126_B, field_70127_C;
	public float field_70143_R;
	public float field_70138_W = 0.6F;
	public float field_70140_Q, field_70141_P, field_82151_R;
	public double field_70169_q, field_70167_r, field_70166_s;
	public double field_70142_S, field_70137_T, field_70136_U;
	public int field_70176_ah, field_70162_ai, field_70164_aj;
	public int field_70172_ad;

	private final EntityType<?> type;
	private int entityId = NEXT_ID.incrementAndGet();
	private UUID uuid = UUID.randomUUID();
	private double x, y, z;
	private Vector3d motion = Vector3d.field_186680_a;
	private AxisAlignedBB box = new AxisAlignedBB(0, 0, 0, 0, 0, 0);
	private EntitySize size;
	/**
	 * These are plain fields in this stub, while Minecraft keeps most of them in the synced data
	 * manager so that clients see changes.
	 */
	private boolean noGravity, invisible, invulnerable, sprinting, sneaking, glowing, customNameVisible, silent;
	private int fireTicks;
	private ITextComponent customName;
	private CompoundNBT persistentData;
	private List<ICapabilityProvider> capabilities;
	private Entity ridingEntity;
	private final List<Entity> passengers = new ArrayList<>();
	private final Set<String> tags = new HashSet<>();
	private Pose pose = Pose.STANDING;
	private boolean addedToWorld;

	public Entity(EntityType<?> type, World world) {
		this.type = type;
		this.field_70170_p = world;
		// A null type falls back to a 0.6 by 1.8 size in this stub; Minecraft always takes the
		// size from the type.
		this.size = type == null ? EntitySize.func_220311_c(0.6F, 1.8F) : type.func_220334_j();
		this.field_70180_af = new EntityDataManager(this);
		// Unlike Minecraft, no base entries (flags, air, custom name, silent, no gravity, pose)
		// are registered in the data manager first; only the subclass registers its own.
		this.func_70088_a();
		this.func_70107_b(0, 0, 0);
	}

	protected abstract void func_70088_a();
	protected abstract void func_70037_a(CompoundNBT compound);
	protected abstract void func_213281_b(CompoundNBT compound);
	public abstract IPacket<?> func_213297_N();

	public void func_70071_h_() { func_70030_z(); }
	/**
	 * Only the previous position and rotation and the tick count are updated; unlike Minecraft,
	 * fire never burns down and no water, lava or void checks run.
	 */
	public void func_70030_z() {
		field_70169_q = x; field_70167_r = y; field_70166_s = z;
		field_70126_B = field_70177_z; field_70127_C = field_70125_A;
		field_70173_aa++;
	}

	public EntityDataManager func_184212_Q() { return field_70180_af; }
	/**
	 * Empty in this stub, whereas Minecraft recalculates the size when the pose entry changes.
	 */
	public void func_184206_a(DataParameter<?> key) {}
	public EntityType<?> func_200600_R() { return type; }
	public int func_145782_y() { return entityId; }
	public void func_145769_d(int id) { this.entityId = id; }
	public UUID func_110124_au() { return uuid; }
	public void func_184221_a(UUID id) { this.uuid = id; }
	public String func_189512_bd() { return uuid.toString(); }
	public World func_130014_f_() { return field_70170_p; }
	public MinecraftServer func_184102_h() { return field_70170_p == null ? null : field_70170_p.func_73046_m(); }

	// position and motion
	public double func_226277_ct_() { return x; }
	public double func_226278_cu_() { return y; }
	public double func_226281_cx_() { return z; }
	public double func_226280_cw_() { return y + func_70047_e(); }
	public double func_226283_e_(double scale) { return y + func_213302_cg() * scale; }
	public Vector3d func_213303_ch() { return new Vector3d(x, y, z); }
	public BlockPos func_233580_cy_() { return new BlockPos(Math.floor(x), Math.floor(y), Math.floor(z)); }
	public void func_70107_b(double x, double y, double z) {
		this.x = x; this.y = y; this.z = z;
		float w = size.field_220315_a / 2.0F;
		this.box = new AxisAlignedBB(x - w, y, z - w, x + w, y + size.field_220316_b, z + w);
	}
	public void func_226288_n_(double x, double y, double z) { func_70107_b(x, y, z); }
	public void func_70634_a(double x, double y, double z) { func_70107_b(x, y, z); }
	public void func_70080_a(double x, double y, double z, float yaw, float pitch) { func_70107_b(x, y, z); func_70101_b(yaw, pitch); }
	public void func_70012_b(double x, double y, double z, float yaw, float pitch) {
		func_70107_b(x, y, z); func_70101_b(yaw, pitch);
		field_70169_q = field_70142_S = x; field_70167_r = field_70137_T = y; field_70166_s = field_70136_U = z;
	}
	public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps, boolean teleport) { func_70107_b(x, y, z); func_70101_b(yaw, pitch); }
	protected void func_70101_b(float yaw, float pitch) { this.field_70177_z = yaw % 360.0F; this.field_70125_A = pitch % 360.0F; }
	public Vector3d func_213322_ci() { return motion; }
	public void func_213317_d(Vector3d motion) { this.motion = motion; }
	public void func_213293_j(double x, double y, double z) { this.motion = new Vector3d(x, y, z); }
	public void func_70024_g(double x, double y, double z) { this.motion = motion.func_72441_c(x, y, z); this.field_70160_al = true; }
	/**
	 * Shifts the position by the full delta with no collision against blocks or entities, unlike
	 * Minecraft's move.
	 */
	public void func_213315_a(MoverType type, Vector3d delta) { func_70107_b(x + delta.field_72450_a, y + delta.field_72448_b, z + delta.field_72449_c); }
	public AxisAlignedBB func_174813_aQ() { return box; }
	public void func_174826_a(AxisAlignedBB box) { this.box = box; }
	public AxisAlignedBB func_184177_bl() { return box; }
	public float func_213311_cf() { return size.field_220315_a; }
	public float func_213302_cg() { return size.field_220316_b; }
	public EntitySize func_213305_a(Pose pose) { return type == null ? size : type.func_220334_j(); }
	public void func_213323_x_() { this.size = func_213305_a(pose); func_70107_b(x, y, z); }
	public Pose func_213283_Z() { return pose; }
	public void func_213301_b(Pose pose) { this.pose = pose; }
	public float func_70047_e() { return size.field_220316_b * 0.85F; }
	public float func_70111_Y() { return 0.0F; }
	public Vector3d func_70040_Z() { return func_70676_i(1.0F); }
	public Vector3d func_70676_i(float partialTicks) { return Vector3d.func_189986_a(field_70125_A, field_70177_z); }
	public Vector3d func_174824_e(float partialTicks) { return new Vector3d(x, func_226280_cw_(), z); }
	public float func_195050_f(float partialTicks) { return field_70177_z; }
	public double func_70068_e(Entity other) { return func_70092_e(other.x, other.y, other.z); }
	public float func_70032_d(Entity other) { return (float) Math.sqrt(func_70068_e(other)); }
	public double func_70092_e(double x, double y, double z) { double a = this.x - x, b = this.y - y, c = this.z - z; return a * a + b * b + c * c; }
	public double func_195048_a(Vector3d v) { return func_70092_e(v.field_72450_a, v.field_72448_b, v.field_72449_c); }
	public boolean func_70112_a(double distanceSq) { return true; }
	public static double func_184183_bd() { return 1.0D; }
	public boolean func_233570_aj_() { return field_70122_E; }
	public void func_230245_c_(boolean onGround) { this.field_70122_E = onGround; }

	// state
	public boolean func_70089_S() { return !field_70128_L; }
	public void func_70106_y() { this.field_70128_L = true; }
	public void remove(boolean keepData) { func_70106_y(); }
	public void revive() { this.field_70128_L = false; }
	public void func_174812_G() { func_70106_y(); }
	public boolean func_189652_ae() { return noGravity; }
	public void func_189654_d(boolean noGravity) { this.noGravity = noGravity; }
	public boolean func_82150_aj() { return invisible; }
	public void func_82142_c(boolean invisible) { this.invisible = invisible; }
	public boolean func_190530_aW() { return invulnerable; }
	public void func_184224_h(boolean invulnerable) { this.invulnerable = invulnerable; }
	/**
	 * Any source is blocked when the flag is set, including void damage and creative players,
	 * which Minecraft lets through.
	 */
	public boolean func_180431_b(DamageSource source) { return invulnerable; }
	public boolean func_70051_ag() { return sprinting; }
	public void func_70031_b(boolean sprinting) { this.sprinting = sprinting; }
	public boolean func_225608_bj_() { return sneaking; }
	public boolean func_213453_ef() { return sneaking; }
	public void func_226284_e_(boolean sneaking) { this.sneaking = sneaking; }
	public boolean func_225510_bt_() { return glowing; }
	public void func_184195_f(boolean glowing) { this.glowing = glowing; }
	public void func_174810_b(boolean silent) { this.silent = silent; }
	public boolean func_175149_v() { return false; }
	/**
	 * Water and lava are never detected in this stub (always false), while Minecraft tests the
	 * entity's surroundings.
	 */
	public boolean func_70090_H() { return false; }
	public boolean func_180799_ab() { return false; }
	public boolean func_70027_ad() { return fireTicks > 0; }
	public void func_70015_d(int seconds) { if (fireTicks < seconds * 20) fireTicks = seconds * 20; }
	public void func_241209_g_(int ticks) { this.fireTicks = ticks; }
	public int func_223314_ad() { return fireTicks; }
	public void func_70066_B() { this.fireTicks = 0; }
	/**
	 * Returns true for any source that is not blocked, whereas Minecraft's base entity returns
	 * false in both cases.
	 */
	public boolean func_70097_a(DamageSource source, float amount) { return !func_180431_b(source); }
	public boolean func_225503_b_(float distance, float damageMultiplier) { return false; }
	public boolean func_70104_M() { return false; }
	public boolean func_70067_L() { return false; }
	public boolean func_241845_aY() { return false; }
	public void func_70108_f(Entity other) {}
	public void func_70100_b_(PlayerEntity player) {}
	public ActionResultType func_184230_a(PlayerEntity player, Hand hand) { return ActionResultType.PASS; }
	public boolean func_70028_i(Entity other) { return this == other; }
	public boolean func_184222_aU() { return true; }
	public void func_70103_a(byte id) {}

	// NBT
	public boolean func_184198_c(CompoundNBT compound) { if (field_70128_L) return false; func_189511_e(compound); return true; }
	/**
	 * func_184198_c writes no "id" entry here, unlike Minecraft, so a compound saved this way
	 * carries no entity type.
	 */
	public boolean func_70039_c(CompoundNBT compound) { return ridingEntity == null && func_184198_c(compound); }
	/**
	 * Writes only Pos, UUID and ForgeData before the subclass's fields; Minecraft also saves
	 * motion, rotation, fall distance, fire, air, custom name, tags and more.
	 */
	public CompoundNBT func_189511_e(CompoundNBT compound) {
		net.minecraft.nbt.ListNBT pos = new net.minecraft.nbt.ListNBT();
		for (double v : new double[] {x, y, z}) pos.add(net.minecraft.nbt.NumberNBT.DoubleNBT.func_229684_a_(v));
		compound.func_218657_a("Pos", pos);
		compound.func_186854_a("UUID", uuid);
		if (persistentData != null) compound.func_218657_a("ForgeData", persistentData.func_74737_b());
		func_213281_b(compound);
		return compound;
	}
	/** Reads back what func_189511_e wrote: the position, the UUID, Forge's persistent data, then the entity's own fields. */
	public void func_70020_e(CompoundNBT compound) {
		net.minecraft.nbt.ListNBT pos = compound.func_150295_c("Pos", 6);
		if (pos.size() == 3) func_226286_f_(pos.func_150309_d(0), pos.func_150309_d(1), pos.func_150309_d(2));
		if (compound.func_186855_b("UUID")) uuid = compound.func_186857_a("UUID");
		if (compound.func_150297_b("ForgeData", 10)) persistentData = compound.func_74775_l("ForgeData").func_74737_b();
		func_70037_a(compound);
	}
	public CompoundNBT getPersistentData() { if (persistentData == null) persistentData = new CompoundNBT(); return persistentData; }
	/** Forge's capabilities: those of the providers that AttachCapabilitiesEvent gathers (in the stand-in, when first asked for). */
	public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
		if (capabilities == null) {
			AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
			MinecraftForge.EVENT_BUS.post(event);
			capabilities = new ArrayList<>(event.getCapabilities().values());
		}
		for (ICapabilityProvider provider : capabilities) {
			LazyOptional<T> found = provider.getCapability(cap, side);
			if (found.isPresent()) return found;
		}
		return LazyOptional.empty();
	}
	public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }
	public boolean isMultipartEntity() { return false; }
	public PartEntity<?>[] getParts() { return null; }
	public boolean isAddedToWorld() { return addedToWorld; }
	public void onAddedToWorld() { addedToWorld = true; }
	public void onRemovedFromWorld() { addedToWorld = false; }

	// names and teams
	public ITextComponent func_200200_C_() { return customName != null ? customName : new net.minecraft.util.text.TranslationTextComponent(type == null ? "entity.unknown" : type.func_210760_d()); }
	public ITextComponent func_145748_c_() { return func_200200_C_(); }
	/** A command source at this entity; a server player's one has the player's permission level and gets its messages. */
	public net.minecraft.command.CommandSource func_195051_bN() {
		net.minecraft.server.MinecraftServer server = field_70170_p == null ? null : field_70170_p.func_73046_m();
		boolean player = this instanceof net.minecraft.entity.player.ServerPlayerEntity;
		net.minecraft.entity.player.ServerPlayerEntity p = player ? (net.minecraft.entity.player.ServerPlayerEntity) this : null;
		net.minecraft.command.ICommandSource receiver = new net.minecraft.command.ICommandSource() {
			@Override public void func_145747_a(ITextComponent message, UUID sender) { if (p != null) p.func_145747_a(message, sender); }
			@Override public boolean func_195039_a() { return player; }
			@Override public boolean func_195040_b() { return player; }
			@Override public boolean func_195041_r_() { return player; }
		};
		int level = p != null && server != null ? server.func_211833_a(p.func_146103_bH()) : 0;
		// A non-player's source name is its UUID string in this stub, while Minecraft uses the
		// entity's name.
		String name = p != null ? p.func_146103_bH().getName() : String.valueOf(func_110124_au());
		ITextComponent shown = func_145748_c_() != null ? func_145748_c_() : new net.minecraft.util.text.StringTextComponent(name);
		return new net.minecraft.command.CommandSource(receiver, func_213303_ch(), new net.minecraft.util.math.vector.Vector2f(field_70125_A, field_70177_z),
				field_70170_p instanceof net.minecraft.world.server.ServerWorld ? (net.minecraft.world.server.ServerWorld) field_70170_p : null, level, name, shown, server, this);
	}
	public ITextComponent func_200201_e() { return customName; }
	public void func_200203_b(ITextComponent name) { this.customName = name; }
	public boolean func_145818_k_() { return customName != null; }
	public boolean func_174833_aM() { return customNameVisible; }
	public void func_174805_g(boolean visible) { this.customNameVisible = visible; }
	/**
	 * No scoreboard lookup happens here: there is never a team and no two entities share one,
	 * unlike Minecraft.
	 */
	public Team func_96124_cp() { return null; }
	public boolean func_184191_r(Entity other) { return false; }
	public Set<String> func_184216_O() { return tags; }
	public boolean func_184211_a(String tag) { return tags.add(tag); }

	// riding
	public Entity func_184187_bx() { return ridingEntity; }
	public List<Entity> func_184188_bt() { return passengers; }
	public boolean func_184218_aH() { return ridingEntity != null; }
	public boolean func_184207_aI() { return !passengers.isEmpty(); }
	public boolean func_184196_w(Entity passenger) { return passengers.contains(passenger); }
	public boolean func_184215_y(Entity other) { return ridingEntity != null && ridingEntity == other.ridingEntity; }
	public Entity func_184179_bs() { return null; }
	public boolean func_184186_bw() { return false; }
	public boolean func_184220_m(Entity mount) { return func_184205_a(mount, false); }
	public boolean func_184205_a(Entity mount, boolean force) {
		// Only a null mount or the entity itself is refused; force is ignored and none of
		// Minecraft's riding checks (cooldown, whether the mount can be ridden) are made.
		if (mount == this || mount == null) return false;
		if (ridingEntity != null) func_184210_p();
		ridingEntity = mount;
		mount.func_184200_o(this);
		return true;
	}
	protected void func_184200_o(Entity passenger) { passengers.add(passenger); }
	protected void func_184225_p(Entity passenger) { passengers.remove(passenger); }
	protected boolean func_184228_n(Entity passenger) { return passengers.isEmpty(); }
	public void func_184210_p() { if (ridingEntity != null) { Entity m = ridingEntity; ridingEntity = null; m.func_184225_p(this); } }
	public void func_184226_ay() { for (Entity p : new ArrayList<>(passengers)) p.func_184210_p(); }
	public void func_184232_k(Entity passenger) { if (func_184196_w(passenger)) passenger.func_70107_b(x, y + func_70042_X() + passenger.func_70033_W(), z); }
	public double func_70042_X() { return func_213302_cg() * 0.75D; }
	public double func_70033_W() { return 0.0D; }
	public Entity func_184208_bv() { Entity e = this; while (e.ridingEntity != null) e = e.ridingEntity; return e; }
	public Collection<Entity> func_184182_bu() {
		List<Entity> all = new ArrayList<>();
		for (Entity p : passengers) { all.add(p); all.addAll(p.func_184182_bu()); }
		return all;
	}

	// more members the mod calls
	protected static final AtomicInteger field_213331_b = NEXT_ID;
	public boolean field_70156_m;
	public String func_195047_I_() { return func_189512_bd(); }
	/** hasPermissionLevel: a server player has its server's level for its profile (4 for operators), other entities 0. */
	public boolean func_211513_k(int level) {
		net.minecraft.server.MinecraftServer server = field_70170_p == null ? null : field_70170_p.func_73046_m();
		return (this instanceof net.minecraft.entity.player.ServerPlayerEntity && server != null
				? server.func_211833_a(((net.minecraft.entity.player.ServerPlayerEntity) this).func_146103_bH()) : 0) >= level;
	}
	public boolean func_180427_aV() { return false; }
	public boolean func_90999_ad() { return func_70027_ad(); }
	public net.minecraft.util.math.vector.Vector3d func_230268_c_(LivingEntity passenger) { return new Vector3d(x, box.field_72337_e, z); }
	protected boolean func_184219_q(Entity passenger) { return passengers.isEmpty(); }
	public boolean func_208600_a(net.minecraft.tags.ITag<net.minecraft.fluid.Fluid> tag) { return false; }
	public Direction func_174811_aO() { int i = (int) Math.floor(field_70177_z / 90.0D + 0.5D) & 3; return new Direction[] {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST}[i]; }
	public boolean func_241849_j(Entity other) { return other.func_241845_aY() && !func_184223_x(other); }
	public boolean func_184223_x(Entity other) { return func_184196_w(other) || other.func_184196_w(this); }
	/**
	 * Returns this same entity with only its world swapped; Minecraft creates a new entity in the
	 * destination and removes this one.
	 */
	public Entity func_241206_a_(net.minecraft.world.server.ServerWorld destination) { this.field_70170_p = destination; return this; }
	protected void func_184231_a(double y, boolean onGround, net.minecraft.block.BlockState state, BlockPos pos) { if (onGround) field_70143_R = 0.0F; else if (y < 0.0D) field_70143_R -= (float) y; }
	public void func_184178_b(net.minecraft.entity.player.ServerPlayerEntity player) {}
	public void func_184203_c(net.minecraft.entity.player.ServerPlayerEntity player) {}
	public void func_181015_d(BlockPos pos) {}
	public void func_82149_j(Entity other) { func_70012_b(other.x, other.y, other.z, other.field_70177_z, other.field_70125_A); }
	/** Sets the position and the previous tick's position to it (the world does this before each entity tick). */
	public void func_226286_f_(double x, double y, double z) { func_70107_b(x, y, z); field_70169_q = field_70142_S = x; field_70167_r = field_70137_T = y; field_70166_s = field_70136_U = z; }
	public void func_174829_m() {}
	public boolean func_145770_h(double x, double y, double z) { return func_70112_a(func_70092_e(x, y, z)); }
	protected float func_213348_b(Pose pose, EntitySize size) { return size.field_220316_b * 0.85F; }
	@Override public void func_145747_a(ITextComponent message, UUID sender) {}
	@Override public boolean func_195039_a() { return false; }
	@Override public boolean func_195040_b() { return false; }
	@Override public boolean func_195041_r_() { return false; }
	/**
	 * The anchor is ignored and the angles are always measured from the eyes, without the degree
	 * wrapping Minecraft applies.
	 */
	public void func_200602_a(net.minecraft.command.arguments.EntityAnchorArgument.Type anchor, Vector3d target) {
		double dx = target.field_72450_a - x, dy = target.field_72448_b - func_226280_cw_(), dz = target.field_72449_c - z;
		double h = Math.sqrt(dx * dx + dz * dz);
		this.field_70125_A = (float) (-(Math.atan2(dy, h) * (180.0D / Math.PI)));
		this.field_70177_z = (float) (Math.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
		this.field_70127_C = field_70125_A;
		this.field_70126_B = field_70177_z;
	}
	public boolean canBeRiddenInWater(Entity rider) { return false; }
	public Entity changeDimension(net.minecraft.world.server.ServerWorld destination, net.minecraftforge.common.util.ITeleporter teleporter) { return func_241206_a_(destination); }
	public boolean func_96092_aw() { return true; }
	public boolean shouldRiderSit() { return true; }
}
