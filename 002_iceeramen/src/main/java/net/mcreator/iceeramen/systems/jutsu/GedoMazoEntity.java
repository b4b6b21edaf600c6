/*
 * Runs a large stationary summoned creature whose state lives in one synced NBT compound: owner
 * UUID and network id, the current action with its start tick, a roar start, a dragon-chains flag
 * and a sequence counter. Summoning steps from seal to emerge to idle through advanceSummoning.
 * The action and its age choose an animation sample from GedoPose.MODEL, and that sample's cube
 * boxes are grouped into ten child part hitboxes. On the server the body is held at origin and
 * removes itself once OuterPathJutsu stops managing it. Damage that reaches any part is forwarded
 * to the body, checked against a per-tick ledger and halved.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class GedoMazoEntity extends CreatureEntity {
	/**
	 * Hook called on the client at the end of each update; it is a no-op until setClientTick
	 * replaces it, and one hook serves every instance.
	 */
	private static Consumer<GedoMazoEntity> clientTick = body -> {};

	public static void setClientTick(Consumer<GedoMazoEntity> callback) {
		clientTick = callback;
	}

	/**
	 * Holds all replicated state; each writer below stores a whole compound back through the data
	 * manager instead of editing the stored one in place.
	 */
	private static final DataParameter<CompoundNBT> STATE =
		EntityDataManager.func_187226_a(GedoMazoEntity.class, DataSerializers.field_192734_n);
	private GedoPart[] parts;
	/**
	 * Position the server holds the body at; it is null before initialize and while riseOnWater
	 * moves the body.
	 */
	private Vector3d origin;
	/**
	 * Long.MIN_VALUE makes the first pose call miss the cache, since no world time equals it.
	 */
	private long poseTick = Long.MIN_VALUE, poseStart;
	private float posePartial;
	private String poseAction;
	private AnimalPose.Sample pose;
	/**
	 * Local-space cube boxes for the cached pose; they are nulled whenever the pose is resampled
	 * and rebuilt lazily by localBoxes.
	 */
	private Map<String, AxisAlignedBB> boxes;
	private final GedoDamageLedger damageLedger = new GedoDamageLedger();

	public GedoMazoEntity(EntityType<? extends GedoMazoEntity> type, World world) {
		super((EntityType<? extends CreatureEntity>) type, world);
		func_94061_f(true);
		func_189654_d(true);
		this.func_110163_bv();
		this.parts = new GedoPart[GedoPose.PART_COUNT];
		for (int i = 0; i < parts.length; i++)
			parts[i] = new GedoPart(this);
		// reserve consecutive entity ids for the body and its parts
		func_145769_d(field_213331_b.getAndAdd(parts.length + 1) + 1);
		world.increaseMaxEntityRadius(32);
	}
	public GedoMazoEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(OuterPathEntities.GEDO, world);
	}
	protected void func_70088_a() {
		super.func_70088_a();
		field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	/**
	 * Records the owner, starts in seal at the current tick, sets full health and places the part
	 * boxes; birth and start hold the same tick here.
	 */
	void initialize(LivingEntity owner, Vector3d position) {
		this.origin = position;
		func_70012_b(position.field_72450_a, position.field_72448_b, position.field_72449_c,
			owner.field_70177_z, 0);
		CompoundNBT n = new CompoundNBT();
		n.func_186854_a("owner", owner.func_110124_au());
		n.func_74768_a("ownerId", owner.func_145782_y());
		n.func_74772_a("birth", field_70170_p.func_82737_E());
		n.func_74772_a("start", field_70170_p.func_82737_E());
		n.func_74778_a("action", "seal");
		field_70180_af.func_187227_b(STATE, n);
		func_110148_a(Attributes.field_233818_a_).func_111128_a(GedoPose.MAX_HEALTH);
		func_70606_j((float) GedoPose.MAX_HEALTH);
		updateParts();
	}

	public UUID getOwnerUUID() {
		return field_70180_af.func_187225_a(STATE).func_186855_b("owner")
			? field_70180_af.func_187225_a(STATE).func_186857_a("owner") : null;
	}
	public double func_233637_b_(Attribute attribute) {
		return attribute == Attributes.field_233818_a_ ? GedoPose.MAX_HEALTH
			: super.func_233637_b_(attribute);
	}
	/**
	 * Prefers the owning player; otherwise it looks the owner up by stored network id and accepts
	 * it only if its UUID still matches, so an id now held by another entity is rejected.
	 */
	public LivingEntity getCombatOwner() {
		PlayerEntity player = getOwner();
		if (player != null)
			return player;
		Entity owner = field_70170_p.func_73045_a(
			field_70180_af.func_187225_a(STATE).func_74762_e("ownerId"));
		return owner instanceof LivingEntity
			&& owner.func_110124_au().equals(getOwnerUUID())
			? (LivingEntity) owner : null;
	}
	public PlayerEntity getOwner() {
		UUID id = getOwnerUUID();
		return id == null ? null : field_70170_p.func_217371_b(id);
	}
	public String action() {
		String a = field_70180_af.func_187225_a(STATE).func_74779_i("action");
		// An empty action, as in the default compound before initialize, reads as seal.
		return a.isEmpty() ? "seal" : a;
	}
	public long actionStart() {
		return field_70180_af.func_187225_a(STATE).func_74763_f("start");
	}
	public int actionAge() {
		// Clamped at zero so a start tick later than the current time gives age 0 rather than a
		// negative value.
		return (int) Math.max(0, field_70170_p.func_82737_E() - actionStart());
	}
	/**
	 * False during seal or after removal; ready also excludes the emerge animation.
	 */
	public boolean revealed() {
		return !action().equals("seal") && !field_70128_L;
	}
	public boolean ready() {
		return revealed() && !action().equals("emerge");
	}
	public boolean dragonChains() {
		return field_70180_af.func_187225_a(STATE).func_74767_n("dragonChains");
	}
	void dragonChains(boolean active) {
		if (dragonChains() == active)
			return;
		CompoundNBT n = field_70180_af.func_187225_a(STATE).func_74737_b();
		n.func_74757_a("dragonChains", active);
		field_70180_af.func_187227_b(STATE, n);
	}
	/**
	 * Makes at most one transition per call: it returns 1 for seal to emerge after SEAL_TICKS
	 * (20), 2 for emerge to idle after EMERGE_TICKS (190), and otherwise 0.
	 */
	int advanceSummoning() {
		if (action().equals("seal")
			&& actionAge() >= GedoPose.SEAL_TICKS) {
			action("emerge");
			return 1;
		}
		if (action().equals("emerge")
			&& actionAge() >= GedoPose.EMERGE_TICKS) {
			action("idle");
			return 2;
		}
		return 0;
	}
	/**
	 * Seal or emerge keep their name, with start moved back by the age clamped to 0..1000, so
	 * emerge at age 50 gives start = now − 50; any other action becomes idle starting now.
	 */
	void restoreSummoning(String action, int age) {
		boolean summoning = "seal".equals(action) || "emerge".equals(action);
		CompoundNBT n = field_70180_af.func_187225_a(STATE).func_74737_b();
		n.func_74778_a("action", summoning ? action : "idle");
		n.func_74772_a("start", field_70170_p.func_82737_E() - (summoning
			? Math.max(0, Math.min(1000, age)) : 0));
		field_70180_af.func_187227_b(STATE, n);
		updateParts();
	}
	/**
	 * Every call restarts the action clock and raises sequence, even for a repeated name;
	 * roarStart is written only for roar and remains after the roar ends.
	 */
	public void action(String name) {
		CompoundNBT n = field_70180_af.func_187225_a(STATE).func_74737_b();
		n.func_74778_a("action", name);
		n.func_74772_a("start", field_70170_p.func_82737_E());
		if (name.equals("roar"))
			n.func_74772_a("roarStart", field_70170_p.func_82737_E());
		n.func_74768_a("sequence", n.func_74762_e("sequence") + 1);
		field_70180_af.func_187227_b(STATE, n);
	}
	/**
	 * Returns -1 if no roar has started; otherwise ticks since roarStart plus the partial tick.
	 */
	public float roarVisualAge(float partial) {
		CompoundNBT n = field_70180_af.func_187225_a(STATE);
		return n.func_74764_b("roarStart")
			? field_70170_p.func_82737_E() - n.func_74763_f("roarStart") + partial : -1;
	}
	public float visualYaw(float partial) {
		// Interpolates the yaw with the wrapped difference, so from 350 to 10 the step is +20, and
		// partial 0.5 gives 360.
		return field_70126_B + MathHelper.func_76142_g(field_70177_z - field_70126_B) * partial;
	}
	public AnimalPose.Sample pose(float partial) {
		long now = field_70170_p.func_82737_E();
		String action = action();
		// Resamples only when the tick, action start, partial or action changes; seal plays the
		// idle clip, and time is converted to seconds at 20 ticks each.
		if (pose == null || poseTick != now || poseStart != actionStart()
			|| posePartial != partial || !action.equals(poseAction)) {
			poseTick = now;
			poseStart = actionStart();
			posePartial = partial;
			poseAction = action;
			pose = GedoPose.MODEL.sample(
				action.equals("seal") ? "idle" : action,
				Math.max(0, now - poseStart + partial) / 20.0d);
			boxes = null;
		}
		return pose;
	}
	public Map<String, AxisAlignedBB> localBoxes() {
		// Boxes always come from the partial-0 pose, so calling pose with another partial in
		// between forces a resample and a fresh box map.
		AnimalPose.Sample current = pose(0);
		if (boxes == null)
			boxes = current.cubeBounds();
		return boxes;
	}
	public AxisAlignedBB handBox(String name) {
		return transform(localBoxes().get(name));
	}
	public AxisAlignedBB sweepBox() {
		return transform(
			GedoPose.sweepBox(localBoxes().get(GedoPose.RIGHT)));
	}
	public Vector3d boneOrigin(String name, float partial) {
		return GedoPose.worldAnchor(
			pose(partial), name, func_213303_ch(), visualYaw(partial));
	}
	public Vector3d hand(String name) {
		return handBox(name).func_189972_c();
	}
	/**
	 * Moves a local model box to world space at the entity position and current yaw, with scale 1.
	 */
	public AxisAlignedBB transform(AxisAlignedBB box) {
		return AnimalModelGeometry.toWorld(box,
			func_213303_ch(), 1.0F, field_70177_z, 0, 0);
	}

	private void updateParts() {
		// Returns early if it is reached before the constructor has created parts.
		if (parts == null)
			return;
		AxisAlignedBB[] bounds = GedoPose.parts(localBoxes());
		for (int i = 0; i < parts.length; i++)
			parts[i].bounds(transform(bounds[i] == null
				? new AxisAlignedBB(0, 0, 0, 0, 0, 0) : bounds[i]).func_186662_g(0.1));
	}

	/**
	 * Clears origin so the position setter accepts the move, then re-pins origin to wherever the
	 * move ended, even if the move throws.
	 */
	void riseOnWater(Vector3d step) {
		origin = null;
		try {
			func_213315_a(MoverType.SELF, step);
		} finally {
			origin = func_213303_ch();
		}
	}

	public void func_70071_h_() {
		super.func_70071_h_();
		// Motion and fall distance are zeroed on every update so nothing builds up on the
		// stationary body.
		func_213317_d(Vector3d.field_186680_a);
		field_70143_R = 0;
		field_70725_aQ = 0;
		if (!field_70170_p.field_72995_K) {
			// An unmanaged body removes itself and skips the rest of the update.
			if (!OuterPathJutsu.managed(this)) {
				func_70106_y();
				return;
			}
			// A squared distance above 1.0e-8 means the body has moved, so the superclass setter
			// puts it back at origin.
			if (origin != null && func_195048_a(origin) > 1.0e-8d)
				super.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
			SummonWaterSupport.tickStationary(this);
		}
		// Runs on both sides so part boxes follow the animation on clients too.
		updateParts();
		if (field_70170_p.field_72995_K)
			clientTick.accept(this);
	}
	public boolean func_70097_a(DamageSource source, float amount) {
		// Damage counts only on the server, once the body is revealed, for a positive finite
		// amount that OuterPathJutsu allows; all other hits return false.
		if (!field_70170_p.field_72995_K && revealed()
			&& !(amount <= 0) && Float.isFinite(amount)
			&& OuterPathJutsu.canDamage(this, source)) {
			JutsuEffectContext.Context effect = JutsuEffectContext.current();
			if (effect == null)
				effect = ElementalJutsuDamage.effectContext(source);
			// The key is the jutsu effect id when one is found; otherwise it is the damage type
			// plus the causing and direct entities. A failed claim for this tick drops the hit.
			Object key = effect != null
				? effect.getEffectId()
				: Arrays.asList(source.func_76355_l(),
					source.func_76346_g(), source.func_76364_f());
			if (!damageLedger.claim(field_70170_p.func_82737_E(), key))
				return false;
			// Accepted damage is halved, so 40 lands as 20; a hit that the superclass rejects
			// gives its key back to the ledger.
			boolean accepted = super.func_70097_a(source,
				amount * 0.5F);
			if (!accepted)
				damageLedger.rejected(key);
			return accepted;
		}
		return false;
	}
	/**
	 * On death, teardown goes to OuterPathJutsu instead of the usual death handling.
	 */
	public void func_70645_a(DamageSource source) {
		OuterPathJutsu.destroy(this);
	}
	public void func_70106_y() {
		// Tells OuterPathJutsu on the server before the removal itself.
		if (!field_70170_p.field_72995_K)
			OuterPathJutsu.removed(this);
		super.func_70106_y();
	}
	/**
	 * The body can be targeted only once it is revealed; parts ask the body, so they follow the
	 * same rule.
	 */
	public boolean func_70067_L() {
		return revealed();
	}
	public boolean func_70104_M() {
		return false;
	}
	/**
	 * Entity pushes, added velocity and knockback are all ignored.
	 */
	public void func_70108_f(Entity e) {}
	public void func_70024_g(double x, double y, double z) {}
	public void func_233627_a_(float strength, double x, double z) {}

	public void func_213352_e(Vector3d direction) {
		func_213317_d(Vector3d.field_186680_a);
	}
	/**
	 * On the server, when origin is set, the requested coordinates are discarded and the body
	 * stays at origin; clients take the positions they receive.
	 */
	public void func_70107_b(double x, double y, double z) {
		if (field_70170_p.field_72995_K || origin == null)
			super.func_70107_b(x, y, z);
		else
			super.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
	}
	public boolean func_213397_c(double distance) {
		return false;
	}

	public boolean isMultipartEntity() {
		return true;
	}
	public PartEntity<?>[] getParts() {
		return parts;
	}
	/**
	 * Keeps part ids consecutive after the body id, matching the constructor's reservation; the
	 * null check covers calls made before parts exist.
	 */
	public void func_145769_d(int id) {
		super.func_145769_d(id);
		if (parts != null)
			for (int i = 0; i < parts.length; i++)
				parts[i].func_145769_d(id + i + 1);
	}
	public AxisAlignedBB func_184177_bl() {
		// Bounds are the model extent in world space grown by 8. From roar age 20 up to 96 they
		// also cover a cube of ROAR_WAVE_RADIUS around the jaw.
		AxisAlignedBB bounds = transform(GedoPose.BOUNDS).func_186662_g(8);
		float age = roarVisualAge(0);
		if (age >= 20 && age < 96) {
			Vector3d center = boneOrigin(GedoPose.JAW, 0);
			bounds = bounds.func_111270_a(new AxisAlignedBB(center, center)
				.func_186662_g(GedoPose.ROAR_WAVE_RADIUS));
		}
		return bounds;
	}
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/**
	 * A hitbox-only child with no synced or saved data; its pickability and damage defer to the
	 * body.
	 */
	public static final class GedoPart extends PartEntity<GedoMazoEntity> {
		GedoPart(GedoMazoEntity parent) {
			super(parent);
		}
		void bounds(AxisAlignedBB box) {
			// Moves to the box's bottom centre, sets both previous-position triples to the old
			// position so motion interpolates from where the part was, and then sets the exact
			// box.
			Vector3d old = this.func_213303_ch();
			Vector3d center = box.func_189972_c();
			this.func_70107_b(center.field_72450_a, box.field_72338_b, center.field_72449_c);
			this.field_70169_q = field_70142_S = old.field_72450_a;
			this.field_70167_r = field_70137_T = old.field_72448_b;
			this.field_70166_s = field_70136_U = old.field_72449_c;
			this.func_174826_a(box);
		}
		public UUID getOwnerUUID() {
			return getParent().getOwnerUUID();
		}
		public PlayerEntity getOwner() {
			return getParent().getOwner();
		}
		protected void func_70088_a() {}
		protected void func_70037_a(CompoundNBT n) {}
		protected void func_213281_b(CompoundNBT n) {}
		public boolean func_70067_L() {
			return getParent().func_70067_L();
		}
		public boolean func_70104_M() {
			return false;
		}
		public void func_70108_f(Entity e) {}
		public boolean func_70097_a(DamageSource s, float amount) {
			return getParent().func_70097_a(s, amount);
		}
		/**
		 * A part counts as the same entity as itself or its body.
		 */
		public boolean func_70028_i(Entity e) {
			return e == this || e == getParent();
		}
	}
}
