/*
 * Runs a GedoDragonChainState simulation on the server, anchored at a GedoMazoEntity's position
 * and jaw, and mirrors each simulation frame to clients through a single synced NBT tag. On the
 * server, initialize must be called before ticking. Each tick then checks the owner, the statue
 * and eligibility, advances the simulation by age, and syncs on even ages or when the revision
 * changes. As the simulation's Environment, the entity supplies origin, jaw, yaw and targets
 * within 36 blocks, and applies hits, chakra drain and full stuns, which it clears later. On
 * clients, each new tag becomes a frame, and the head positions and headings are blended from the
 * values last shown.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class GedoDragonChainsEntity extends Entity implements GedoDragonChainState.Environment {
	/**
	 * Single compound tag holding the owner and gedo network ids and UUIDs, the start tick and the
	 * centre coordinates, plus the encoded "frame" after each sync; clients read everything from
	 * it.
	 */
	private static final DataParameter<CompoundNBT> STATE = EntityDataManager.func_187226_a(GedoDragonChainsEntity.class,
			DataSerializers.field_192734_n);

	private LivingEntity owner;
	private GedoMazoEntity gedo;
	private GedoDragonChainState simulation;
	/**
	 * Targets this entity fully stunned under its control key; candidates prunes the expired ones
	 * and endEffects clears the rest.
	 */
	private final Set<LivingEntity> stunned = new HashSet<>();
	private long start;
	/**
	 * Starts at Long.MIN_VALUE so the first server tick always passes the once-per-game-tick
	 * guard.
	 */
	private long lastTick = Long.MIN_VALUE;
	private boolean cleaned;
	private GedoDragonChainState.Frame frame;
	/**
	 * Client-side head positions and headings shown when the latest frame arrived; these are the
	 * start points of the interpolation.
	 */
	private Vector3d[] previous;
	private Vector3d[] previousHeading;
	/**
	 * World game time when the latest frame arrived, used to measure elapsed blend time.
	 */
	private long received;

	public GedoDragonChainsEntity(EntityType<? extends GedoDragonChainsEntity> type, World world) {
		super((EntityType) type, world);
		this.func_189654_d(true);
		this.field_70145_X = true;
	}

	public GedoDragonChainsEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(OuterPathEntities.DRAGON_CHAINS, world);
	}

	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(STATE, new CompoundNBT());
	}

	/**
	 * Must run on the server before the first tick; otherwise simulation stays null and the tick
	 * removes the entity. The final sync adds the first frame to the tag written here.
	 */
	void initialize(LivingEntity owner, GedoMazoEntity gedo) {
		this.owner = owner;
		this.gedo = gedo;
		this.start = this.field_70170_p.func_82737_E();
		this.func_70107_b(gedo.func_226277_ct_(), gedo.func_226278_cu_(), gedo.func_226281_cx_());
		this.simulation = new GedoDragonChainState(jaw());
		CompoundNBT tag = new CompoundNBT();
		tag.func_74768_a("owner", owner.func_145782_y());
		tag.func_186854_a("ownerUuid", owner.func_110124_au());
		tag.func_74768_a("gedo", gedo.func_145782_y());
		tag.func_186854_a("gedoUuid", gedo.func_110124_au());
		tag.func_74772_a("start", this.start);
		tag.func_74780_a("x", this.func_226277_ct_());
		tag.func_74780_a("y", this.func_226278_cu_());
		tag.func_74780_a("z", this.func_226281_cx_());
		this.field_70180_af.func_187227_b(STATE, tag);
		this.sync();
	}

	/**
	 * Null while the tag lacks ownerUuid, as with the empty default tag.
	 */
	UUID ownerId() {
		return this.field_70180_af.func_187225_a(STATE).func_186855_b("ownerUuid")
				? this.field_70180_af.func_187225_a(STATE).func_186857_a("ownerUuid") : null;
	}

	/**
	 * The server returns its stored reference; the client resolves the network id and accepts it
	 * only when the UUID also matches, so a reused id cannot bind to another entity.
	 */
	public GedoMazoEntity gedo() {
		if (!this.field_70170_p.field_72995_K)
			return this.gedo;
		CompoundNBT tag = this.field_70180_af.func_187225_a(STATE);
		Entity entity = this.field_70170_p.func_73045_a(tag.func_74762_e("gedo"));
		return entity instanceof GedoMazoEntity && tag.func_186855_b("gedoUuid")
				&& entity.func_110124_au().equals(tag.func_186857_a("gedoUuid")) ? (GedoMazoEntity) entity : null;
	}

	/**
	 * Unique per chains entity, so its stuns can be checked and cleared without affecting stuns
	 * from other sources.
	 */
	private String controlKey() {
		return "gedo_dragon_chains_" + this.func_110124_au();
	}

	@Override
	public Vector3d origin() {
		return this.func_213303_ch();
	}

	@Override
	public Vector3d jaw() {
		return this.gedo.boneOrigin("jaw", 0.0F);
	}

	@Override
	public float yaw() {
		return this.gedo.field_70177_z;
	}

	@Override
	public List<LivingEntity> candidates() {
		// Drops targets whose stun from this key has ended, so endEffects only clears stuns that
		// are still active.
		this.stunned.removeIf(
				target -> !CombatControlStatusSystem.isFullyStunnedFrom(this.owner, target, this.controlKey()));
		return MultipartCombatTargets.livingEntities(this.field_70170_p,
				new AxisAlignedBB(this.origin(), this.origin()).func_186662_g(36.0), this::eligible);
	}

	@Override
	public boolean eligible(LivingEntity target) {
		// Excludes the statue itself, non-enemies and invisible entities.
		return target != this.gedo && OuterPathJutsu.enemy(this.owner, target) && !target.func_82150_aj();
	}

	@Override
	public boolean strike(LivingEntity target) {
		// Attributes effects to these chains and the statue; try-with-resources closes the scope
		// on every return path.
		try (JutsuEffectContext.Scope scope = JutsuEffectContext.enterDirect("rinnegan_demon_statue_chains",
				this.func_110124_au(), this.gedo)) {
			// 1296 is 36 squared, matching the 36-block search box in candidates.
			if (!this.eligible(target)
					|| MultipartCombatTargets.targetDistanceSquared(target, this.origin()) > 1296.0) {
				return false;
			}
			// Returns false only when the hit was not applied; once it lands, the result is true
			// even if drain and stun are skipped below.
			if (!OuterPathJutsu.hit(this.owner, this.gedo, target, "rinnegan_demon_statue_chains", 40.0F)) {
				return false;
			}
			// The hit may have killed the target or removed the chains, so follow-up effects are
			// skipped.
			if (this.cleaned || this.field_70128_L || target.field_70128_L || !target.func_70089_S()) {
				return true;
			}
			if (!GedoDragonChainsEntity.hasChakraPool(target)) {
				return true;
			}
			OuterPathJutsu.drain(this.owner, target, "rinnegan_demon_statue_chains", 0.25, false);
			// A 20-tick full stun anchored at the target's current position; only targets where
			// this succeeds are tracked.
			if (CombatControlStatusSystem.tryFullStunFrom(this.owner, target, 20, target.func_213303_ch(),
					this.controlKey())) {
				this.stunned.add(target);
			}
			return true;
		}
	}

	static boolean hasChakraPool(LivingEntity target) {
		return target instanceof PlayerEntity || target instanceof ShinobiNpcEntity.CustomEntity;
	}

	@Override
	public void endEffects() {
		try (JutsuEffectContext.Scope scope = JutsuEffectContext.enter(null)) {
			for (LivingEntity target : this.stunned) {
				CombatControlStatusSystem.clearFullStunFrom(this.owner.func_110124_au(), target, this.controlKey());
			}
		}
		this.stunned.clear();
	}

	/**
	 * Client-side tick hook, a no-op until setClientTick replaces it.
	 */
	private static Consumer<GedoDragonChainsEntity> clientTick = entity -> {
	};

	public static void setClientTick(Consumer<GedoDragonChainsEntity> tick) {
		clientTick = tick;
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		if (this.field_70170_p.field_72995_K) {
			clientTick.accept(this);
			return;
		}
		// Any failed condition removes the entity, which runs the cleanup in func_70106_y.
		if (this.simulation == null || this.owner == null || this.gedo == null || this.gedo.field_70128_L
				|| !OuterPathJutsu.managed(this.gedo) || !OuterPathJutsu.dragonManaged(this)
				|| this.owner.field_70170_p != this.field_70170_p
				|| !OuterPathJutsu.eligible(this.owner, "rinnegan_demon_statue_chains")
				|| !OuterPathJutsu.eligible(this.owner, "rinnegan_gedo_mazo_summon")) {
			this.func_70106_y();
			return;
		}
		long now = this.field_70170_p.func_82737_E();
		// Advances the simulation at most once per game tick, even if tick is called twice in the
		// same tick.
		if (now <= this.lastTick)
			return;
		this.lastTick = now;
		int revision = this.simulation.revision();
		// Example: start 1000, now 1007 gives age 7, which is odd, so the sync below happens only
		// if the revision changed during this tick.
		int age = (int) (now - this.start);
		this.simulation.tick(age, this);
		// A simulation callback may have removed this entity.
		if (this.field_70128_L)
			return;
		if (this.simulation.removed()) {
			this.func_70106_y();
			return;
		}
		if (age % 2 == 0 || revision != this.simulation.revision())
			this.sync();
	}

	private void sync() {
		// Works on a copy and stores it back, so the owner, gedo and centre keys are kept while
		// the frame, encoded relative to origin, is replaced.
		CompoundNBT tag = this.field_70180_af.func_187225_a(STATE).func_74737_b();
		tag.func_218657_a("frame", this.simulation.snapshot().write(this.origin()));
		this.field_70180_af.func_187227_b(STATE, tag);
	}

	@Override
	public void func_184206_a(DataParameter<?> key) {
		super.func_184206_a(key);
		if (!this.field_70170_p.field_72995_K || !STATE.equals(key))
			return;
		CompoundNBT tag = this.field_70180_af.func_187225_a(STATE);
		Vector3d center = new Vector3d(tag.func_74769_h("x"), tag.func_74769_h("y"), tag.func_74769_h("z"));
		GedoDragonChainState.Frame next = GedoDragonChainState.Frame.read(tag.func_74775_l("frame"), center);
		// Ignores unreadable frames and frames older than the one already shown.
		if (next == null || this.frame != null && next.age < this.frame.age)
			return;
		Vector3d[] before = new Vector3d[9];
		Vector3d[] heading = new Vector3d[9];
		for (int i = 0; i < before.length; i++) {
			// The first frame starts with no blend; later frames start from the currently
			// displayed value, which avoids visible jumps.
			before[i] = this.frame == null ? next.heads[i].position : this.headPosition(i, 0.0F);
			heading[i] = this.frame == null ? next.heads[i].motion : this.headHeading(i, 0.0F);
		}
		this.previous = before;
		this.previousHeading = heading;
		this.frame = next;
		this.received = this.field_70170_p.func_82737_E();
	}

	public GedoDragonChainState.Frame frame() {
		return this.field_70170_p.field_72995_K ? this.frame
				: this.simulation == null ? null : this.simulation.snapshot();
	}

	/**
	 * Falls back to the entity position until a frame has arrived.
	 */
	public Vector3d headPosition(int i, float partial) {
		if (this.frame == null)
			return this.func_213303_ch();
		return GedoDragonChainsEntity.interpolate(this.previous[i], this.frame.heads[i].position,
				this.field_70170_p.func_82737_E() - this.received + partial);
	}

	public Vector3d headHeading(int i, float partial) {
		if (this.frame == null)
			return new Vector3d(0.0, 0.0, 1.0);
		Vector3d v = GedoDragonChainsEntity.interpolate(this.previousHeading[i], this.frame.heads[i].motion,
				this.field_70170_p.func_82737_E() - this.received + partial);
		GedoMazoEntity mazo = this.gedo();
		// Normalises the blended heading; if it is nearly zero, it uses the jaw-to-head direction,
		// or +Z when the statue cannot be resolved.
		return v.func_189985_c() > 1.0E-6 ? v.func_72432_b()
				: mazo == null ? new Vector3d(0.0, 0.0, 1.0)
						: this.headPosition(i, partial).func_178788_d(mazo.boneOrigin("jaw", partial)).func_72432_b();
	}

	// Blends from the previous value to the latest one over two ticks.
	public static Vector3d interpolate(Vector3d before, Vector3d after, float elapsed) {
		// Example: elapsed 1 gives factor 0.5, halfway; elapsed 3 clamps to 1, the latest value.
		return before.func_178787_e(
				after.func_178788_d(before).func_186678_a(MathHelper.func_76131_a(elapsed / 2.0f, 0.0f, 1.0f)));
	}

	@Override
	public void func_70106_y() {
		// The cleaned flag makes the server-side cleanup run once, even if removal is requested
		// repeatedly.
		if (!this.field_70170_p.field_72995_K && !this.cleaned) {
			this.cleaned = true;
			if (this.simulation != null)
				this.simulation.cancel(this);
			OuterPathJutsu.forgetDragon(this);
			if (this.gedo != null)
				this.gedo.dragonChains(false);
		}
		super.func_70106_y();
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		// Render box extends 64 blocks around the entity so long chains are not culled.
		return this.func_174813_aQ().func_186662_g(64.0);
	}

	/**
	 * Nothing is persisted, so a reloaded instance has no simulation and removes itself on its
	 * first server tick.
	 */
	protected void func_70037_a(CompoundNBT tag) {
	}

	protected void func_213281_b(CompoundNBT tag) {
	}

	public IPacket<?> func_213297_N() {
		// Uses the Forge spawn packet, which clients handle with the packet constructor.
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	public boolean func_70112_a(double distanceSq) {
		// 16384 is 128 squared, so the entity renders within 128 blocks.
		return distanceSq < 16384.0;
	}
}
