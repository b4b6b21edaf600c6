package net.mcreator.iceeramen.systems.story.setpieces;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.jutsu.JutsuCollisionTransparent;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.gen.Heightmap;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The story tailed beast: a non-persistent scenery entity that takes no damage, has no
 * collision and no gravity.
 *
 * The server only moves it (horizontal goal walking each tick, speed-capped turn) and
 * selects clips (named one-shot animations, then idle/walk by locomotion). The client
 * renders it from the {@link FullTailedBeastRig} and fades it in and out. It is visible
 * only to its owner and viewers, and is removed once the owner has been absent for
 * {@link #OWNER_GRACE_TICKS}.
 */
public final class StoryBeastEntity extends Entity implements IEntityAdditionalSpawnData,
		JutsuCollisionTransparent, NpcEncounterPrivacy.PrivateToViewers {

	/** Clip names, indexed by the synced clip value. */
	public static final List<String> CLIPS = Collections.unmodifiableList(Arrays.asList(
			"idle", "walk", "tail_whip", "ground_slam", "long_roar", "quick_roar",
			"punch_swipe", "double_punch"));

	/** If the owner is absent this many server ticks, the beast is removed. */
	public static final int OWNER_GRACE_TICKS = 20 * 10;
	/** Client-side dematerialize length after the stop age. */
	public static final int FADE_TICKS = 30;

	/**
	 * Four synced values. Their registration order must be the same on client and server.
	 */
	private static final DataParameter<Integer> CLIP = EntityDataManager
			.func_187226_a(StoryBeastEntity.class, DataSerializers.field_187192_b);
	/** Bumped whenever a new clip starts; clients restart the clip clock on a bump, so the
	same clip twice in a row still plays. */
	private static final DataParameter<Integer> CLIP_SERIAL = EntityDataManager
			.func_187226_a(StoryBeastEntity.class, DataSerializers.field_187192_b);
	/** Age at which the stop began, before the fade runs (-1: still materialized). */
	private static final DataParameter<Integer> STOP_AGE = EntityDataManager
			.func_187226_a(StoryBeastEntity.class, DataSerializers.field_187192_b);
	/** Displayed body yaw, synced at full float precision. */
	private static final DataParameter<Float> BODY_YAW = EntityDataManager
			.func_187226_a(StoryBeastEntity.class, DataSerializers.field_187193_c);

	/**
	 * Eight until configure or spawn data sets it.
	 */
	private int tails = 8;
	@Nullable
	private UUID owner;
	/**
	 * Empty until configure. After that it always contains the owner.
	 */
	private Set<UUID> viewers = Collections.emptySet();
	private int ownerAbsentTicks;

	// Scripted locomotion (server-driven; the client sees position and yaw syncs).
	@Nullable
	private Vector3d goal;
	private double speed;
	private float targetYaw;

	// One-shot tracking.
	private int clipUntil = -1; // entity age the current one-shot ends at (server)

	// Client-only presentation clocks.
	private long clipStartClient;
	private int seenSerial = -1;
	private float prevBodyYaw;
	private float bodyYaw;

	public StoryBeastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(StoryBeastEntities.BEAST, world);
	}

	public StoryBeastEntity(EntityType<? extends StoryBeastEntity> type, World world) {
		super(type, world);
		func_189654_d(true); // no gravity
		this.field_70145_X = true; // no clip: the beast walks through terrain
		this.field_70158_ak = true; // always rendered, even outside the frustum
	}

	/** Server: bind the beast to its owner and show it to the given viewers. */
	public void configure(int tailCount, UUID owner, Collection<UUID> viewers, Vector3d feet, float yaw) {
		// Clamped to 1-9, the same range readSpawnData enforces, so the client never rejects a
		// spawn.
		this.tails = MathHelper.func_76125_a(tailCount, 1, 9);
		this.owner = owner;
		Set<UUID> visible = new LinkedHashSet<>();
		visible.add(owner); // the summoner never disappears from their own client
		if (viewers != null) for (UUID id : viewers) if (id != null) visible.add(id);
		this.viewers = Collections.unmodifiableSet(visible);
		func_70107_b(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c);
		this.targetYaw = yaw;
		this.bodyYaw = yaw;
		this.prevBodyYaw = yaw;
		// The synced yaw is set at once so clients do not ease in from 0.
		this.field_70180_af.func_187227_b(BODY_YAW, yaw);
	}

	@Override
	protected void func_70088_a() {
		this.field_70180_af.func_187214_a(CLIP, 0); // start idle
		this.field_70180_af.func_187214_a(CLIP_SERIAL, 0);
		this.field_70180_af.func_187214_a(STOP_AGE, -1);
		this.field_70180_af.func_187214_a(BODY_YAW, 0.0F);
	}

	// ==================== Server movement API ====================

	/** Walk horizontally to {@code goal} at {@code blocksPerTick} (null: stand). */
	public void walkTo(@Nullable Vector3d goal, double blocksPerTick) {
		this.goal = goal;
		// Negative speeds become 0, which means standing.
		this.speed = Math.max(0.0, blocksPerTick);
	}

	/** Turn toward a point, or away from it when {@code showBack} is set. */
	public void face(Vector3d point, boolean showBack) {
		double dx = point.field_72450_a - func_226277_ct_();
		double dz = point.field_72449_c - func_226281_cx_();
		// Skips points within 0.01 blocks, where atan2 would snap the yaw to an arbitrary heading.
		if (dx * dx + dz * dz < 1.0e-4) return;
		// Minecraft yaw convention: a point at +x gives -90, a point at +z gives 0.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		this.targetYaw = showBack ? MathHelper.func_76142_g(yaw + 180.0f) : yaw;
	}

	/** Start a one-shot clip. Returns its ticks so callers can time combos. */
	public int play(String clip) {
		int index = CLIPS.indexOf(clip);
		// An unknown clip changes nothing and returns 0.
		if (index < 0) return 0;
		this.field_70180_af.func_187227_b(CLIP, index);
		this.field_70180_af.func_187227_b(CLIP_SERIAL,
				this.field_70180_af.func_187225_a(CLIP_SERIAL) + 1);
		// Seconds are rounded up to ticks, e.g. 1.23 s gives 25. The busy window is at least 1
		// tick even when the returned ticks are 0.
		int ticks = (int) Math.ceil(rig().duration(clip) * 20.0);
		this.clipUntil = this.field_70173_aa + Math.max(1, ticks);
		return ticks;
	}

	/** True while a one-shot is playing. */
	public boolean busy() {
		return this.clipUntil > this.field_70173_aa;
	}

	/** Displayed yaw in degrees. */
	public float facing() {
		return this.bodyYaw;
	}

	/** True once the dematerialize has begun. */
	public boolean isStopping() {
		return this.field_70180_af.func_187225_a(STOP_AGE).intValue() >= 0;
	}

	/** Begin the client-side dematerialize after {@code extraTicks}; removal happens when the
	fade's full length has elapsed server-side. */
	public void beginStop(int extraTicks) {
		// Repeated calls never restart the fade.
		if (isStopping()) return;
		this.field_70180_af.func_187227_b(STOP_AGE, this.field_70173_aa + Math.max(0, extraTicks));
	}

	@Nullable
	public UUID getOwnerId() {
		return this.owner;
	}

	// ==================== PrivateToViewers ====================

	@Nullable
	@Override
	public Set<UUID> privateViewers() {
		return this.viewers;
	}

	// ==================== Rig ====================

	public FullTailedBeastRig rig() {
		return FullTailedBeastRig.of(this.tails);
	}

	// ==================== Tick ====================

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Motion is zeroed every tick; the beast moves only through explicit position sets.
		func_213317_d(Vector3d.field_186680_a);
		// Saved before both branches so bodyYaw(partialTicks) interpolates on either side.
		this.prevBodyYaw = this.bodyYaw;
		if (this.field_70170_p.field_72995_K) {
			// Client: restart the clip clock on a serial bump and ease the displayed yaw
			// halfway toward the synced one each tick.
			int serial = this.field_70180_af.func_187225_a(CLIP_SERIAL);
			if (serial != this.seenSerial) {
				this.seenSerial = serial;
				this.clipStartClient = this.field_70170_p.func_82737_E();
			}
			float target = this.field_70180_af.func_187225_a(BODY_YAW);
			// Halves the gap each tick: 40 degrees off goes to 20, then 10, then 5.
			this.bodyYaw += MathHelper.func_76142_g(target - this.bodyYaw) * 0.5f;
			return;
		}

		// Fade-stop bookkeeping first: remove once the fade has run its full length.
		int stopAge = this.field_70180_af.func_187225_a(STOP_AGE);
		// For example, beginStop(10) at age 100 gives stopAge 110 and removal at age 140, when the
		// client alpha reaches 0.
		if (stopAge >= 0 && this.field_70173_aa >= stopAge + FADE_TICKS) {
			func_70106_y();
			return;
		}

		// Leash: remove after the owner has been absent from this world too long.
		ServerPlayerEntity ownerPlayer = this.owner != null && this.field_70170_p.func_73046_m() != null
				? this.field_70170_p.func_73046_m().func_184103_al().func_177451_a(this.owner) : null;
		// An owner who is offline or in another dimension counts as absent. The beast is removed
		// on the 201st consecutive absent tick.
		if (ownerPlayer == null || ownerPlayer.field_70170_p != this.field_70170_p) {
			if (++this.ownerAbsentTicks > OWNER_GRACE_TICKS) {
				func_70106_y();
			}
		} else {
			// Any tick with the owner present resets the count.
			this.ownerAbsentTicks = 0;
		}

		// Walking: horizontal goal step only. The beast ignores terrain collision, so the
		// height follows the ground, at most 0.6 blocks up or down per tick.
		boolean walking = false;
		// One-shot clips freeze walking.
		if (!busy() && this.goal != null && this.speed > 0.0) {
			Vector3d here = func_213303_ch();
			double dx = this.goal.field_72450_a - here.field_72450_a;
			double dz = this.goal.field_72449_c - here.field_72449_c;
			double distance = Math.sqrt(dx * dx + dz * dz);
			// Within 0.5 blocks counts as arrived. The goal is kept, so a later move away resumes
			// walking.
			if (distance > 0.5) {
				// The step never overshoots the goal.
				double step = Math.min(this.speed, distance);
				double nx = here.field_72450_a + dx / distance * step;
				double nz = here.field_72449_c + dz / distance * step;
				int groundY = this.field_70170_p.func_201676_a(
						Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
						MathHelper.func_76128_c(nx), MathHelper.func_76128_c(nz));
				// Height moves at most 0.6 per tick, so a ledge 3 blocks up takes 5 ticks to
				// match.
				func_70107_b(nx, here.field_72448_b
						+ MathHelper.func_151237_a(groundY - here.field_72448_b, -0.6, 0.6), nz);
				// While walking, the direction of travel overrides any face() target.
				this.targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
				walking = true;
			}
		}

		// Turn toward the target at a capped rate + publish body yaw to sync.
		this.bodyYaw += MathHelper.func_76131_a(MathHelper.func_76142_g(this.targetYaw - this.bodyYaw),
				-6.0f, 6.0f);
		this.field_70177_z = this.bodyYaw;
		this.field_70180_af.func_187227_b(BODY_YAW, this.bodyYaw);

		// Locomotion clip once no one-shot is in flight.
		if (!busy()) {
			// Written only on change. The serial bump makes clients restart the clip clock.
			int want = CLIPS.indexOf(walking ? "walk" : "idle");
			if (this.field_70180_af.func_187225_a(CLIP).intValue() != want) {
				this.field_70180_af.func_187227_b(CLIP, want);
				this.field_70180_af.func_187227_b(CLIP_SERIAL,
						this.field_70180_af.func_187225_a(CLIP_SERIAL) + 1);
			}
		}
	}

	// ==================== Client presentation API ====================

	/** Name of the active clip (idle if the synced index is out of range). */
	public String clip() {
		int index = this.field_70180_af.func_187225_a(CLIP);
		return index >= 0 && index < CLIPS.size() ? CLIPS.get(index) : "idle";
	}

	/** Seconds into the active clip, by world time: one-shots hold at their end, idle and
	walk loop. */
	public double clipSeconds(float partialTicks) {
		String clip = clip();
		// Clamped at 0 in case world time lags the recorded start.
		double seconds = Math.max(0.0, (this.field_70170_p.func_82737_E() - this.clipStartClient + partialTicks) / 20.0);
		// The 0.05 floor keeps the modulo from running on a zero length.
		double length = Math.max(0.05, rig().duration(clip));
		return "idle".equals(clip) || "walk".equals(clip) ? seconds % length : Math.min(seconds, length);
	}

	/** Eased body yaw for rendering. */
	public float bodyYaw(float partialTicks) {
		return this.prevBodyYaw + MathHelper.func_76142_g(this.bodyYaw - this.prevBodyYaw)
				* MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
	}

	/** Materialize/dematerialize alpha: fades in over the first 20 ticks and out over
	{@link #FADE_TICKS} after the stop age. */
	public float alpha(float partialTicks) {
		float age = this.field_70173_aa + partialTicks;
		// Age 10 gives 0.5 fade-in.
		float in = MathHelper.func_76131_a(age / 20.0f, 0.0f, 1.0f);
		int stopAge = this.field_70180_af.func_187225_a(STOP_AGE);
		float out = stopAge < 0 ? 1.0f
				: MathHelper.func_76131_a(1.0f - (age - stopAge) / FADE_TICKS, 0.0f, 1.0f);
		return in * out;
	}

	// ==================== Map-behaviour refusals ====================

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		return false; // scenery: never takes damage
	}

	@Override
	public boolean func_70067_L() {
		return false; // not collidable
	}

	@Override
	public boolean func_70104_M() {
		return false; // not pushable
	}

	@Override
	public boolean func_70112_a(double distance) {
		// The distance is compared squared: 220 × 220 = 48400.
		return distance < 48400.0; // 220 blocks
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		// Render box wide enough for the full-size beast; the default entity box would cull it.
		return new AxisAlignedBB(func_226277_ct_() - 48.0, func_226278_cu_() - 4.0, func_226281_cx_() - 48.0,
				func_226277_ct_() + 48.0, func_226278_cu_() + 40.0, func_226281_cx_() + 48.0);
	}

	@Override
	protected void func_70037_a(CompoundNBT compound) {
		func_70106_y(); // no disk authority (defensive: never persisted anyway)
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
	}

	@Override
	public boolean func_184198_c(CompoundNBT compound) {
		return false;
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Override
	public void writeSpawnData(PacketBuffer buffer) {
		// Write order must match readSpawnData: varint tails, float yaw, varint age.
		buffer.func_150787_b(this.tails);
		buffer.writeFloat(this.bodyYaw);
		// Send the age so a late-joining client continues the fade-in where the server is.
		buffer.func_150787_b(this.field_70173_aa);
	}

	@Override
	public void readSpawnData(PacketBuffer buffer) {
		StrictPacketValidator.requirePayload(buffer, "Story beast spawn data");
		int tails = buffer.func_150792_a();
		// The same 1-9 range that configure clamps to.
		if (tails < 1 || tails > 9) {
			throw new IllegalArgumentException("Story beast tails out of range: " + tails);
		}
		this.tails = tails;
		float bodyYaw = buffer.readFloat();
		if (!Float.isFinite(bodyYaw)) throw new IllegalArgumentException("Story beast yaw is not finite");
		this.bodyYaw = bodyYaw;
		this.prevBodyYaw = bodyYaw;
		// A negative age is raised to 0, so the fade-in starts from the beginning.
		this.field_70173_aa = Math.max(0, buffer.func_150792_a());
		StrictPacketValidator.requireNoTrailingBytes(buffer, "Story beast spawn data");
	}
}
