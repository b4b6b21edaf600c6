package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.CreatureEntity;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.ai.attributes.Attributes;
import net.minecraft.entity.ai.goal.SwimGoal;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The animated Doki.
 *
 * <p>One class runs all three kinds: {@link #configure} arms a freshly spawned Doki and
 * {@link DokiMaster} decides, tick by tick, who it may hit and how its strikes land.
 *
 * <h2>Division of labour</h2>
 *
 * <ul>
 *   <li>{@link DokiMaster}: legality, candidates, the focus target, strikes.</li>
 *   <li>This class is the body: navigation, the action timeline, holding Needle's
 *       victim, the forced one-shots, and the client side that blends them over the
 *       looping locomotion.</li>
 *   <li>{@link DokiEntityRules}: the pure rules, such as which locomotion clip fits a
 *       speed, attack reach and rate, target choice and incoming damage.</li>
 * </ul>
 *
 * <h2>State replication</h2>
 *
 * <p>Kind, mode, focus, owner, the active one-shot with its start tick, length and rate,
 * and the Revolt start tick are synced entity data; clients recompute the animation
 * frame from the start tick and the world clock.
 */
public class DokiEntity extends CreatureEntity implements InuzukaPartner, NpcEncounterPrivacy.FollowsCasterPrivacy {
	/**
	 * Kind and mode travel as enum ordinals in a byte, so reordering those enums changes what
	 * stored values mean.
	 */
	private static final DataParameter<Byte> KIND = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187191_a);
	private static final DataParameter<Byte> MODE = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187191_a);
	private static final DataParameter<Boolean> FOCUSED = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187198_h);
	private static final DataParameter<String> OWNER = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187194_d);
	/** The one-shot currently overriding locomotion; empty when idle/walk/run are running. */
	private static final DataParameter<String> CLIP = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187194_d);
	/** World time the clip started, compared with the clock every frame instead of counting. */
	private static final DataParameter<Integer> CLIP_START = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> CLIP_TICKS = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Float> CLIP_RATE = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187193_c);
	/**
	 * World time a Revolt began, or -1. Synced so every watcher computes the frame
	 * from the start tick, like a clip.
	 */
	private static final DataParameter<Integer> REVOLT = EntityDataManager.func_187226_a(DokiEntity.class,
			DataSerializers.field_187192_b);

	/** Hits the Doki have landed, newest last, at most 64. */
	public static final Deque<Hit> HIT_LOG = new ArrayDeque<>();

	/**
	 * Never synced and never saved, so it is null on clients and on any reloaded body. The server
	 * tick makes a masterless Doki vanish.
	 */
	@Nullable
	private DokiMaster master;

	/** A hit that landed. */
	public static final class Hit {
		public final TayuyaClanMath.DokiKind kind;
		/** Which move struck: "basic", "club_slam", "needle_grab", or a claw lunge. */
		public final String move;
		/** Display name of the body struck. */
		public final String target;
		/** The damage swung. */
		public final float base;
		/** What the victim actually lost. */
		public final float dealt;
		public final long gameTime;

		Hit(TayuyaClanMath.DokiKind kind, String move, String target, float base, float dealt, long gameTime) {
			this.kind = kind;
			this.move = move;
			this.target = target;
			this.base = base;
			this.dealt = dealt;
			this.gameTime = gameTime;
		}

		@Override
		public String toString() {
			return kind + " " + move + " -> " + target + " base " + base + " dealt "
					+ String.format(Locale.ROOT, "%.1f", dealt) + " @" + gameTime;
		}
	}

	public static List<Hit> recentHits() {
		// Readers get a snapshot copy taken under the lock, so later hits never change a returned
		// list.
		synchronized (HIT_LOG) {
			return Collections.unmodifiableList(new ArrayList<>(HIT_LOG));
		}
	}

	/** What the body is currently doing. */
	private enum Action {
		NONE, RISE, DANCE, ATTACK, APPROACH, SPECIAL, HOLD, DISMISS
	}

	private Action action = Action.NONE;
	private int actionTick;
	private int actionLength;
	private int nextAttackTick;

	@Nullable
	private LivingEntity target;
	private int retargetTick;

	@Nullable
	private LivingEntity specialTarget;
	/**
	 * -1 means no special is queued.
	 */
	private int pendingSpecialTick = -1;
	private float headingYaw;
	private double lungeDistance;
	private double attackRate = 1.0;

	/** The victim Needle is holding, with the tick her grip lets go. */
	@Nullable
	private LivingEntity held;
	private int holdEndTick;

	/**
	 * Set once the master has been told of this Doki's fall.
	 */
	private boolean fellReported;

	private double clientSpeed;
	private double locoPhase;
	private double locoRate = 1.0;
	private String clientKey = "idle";
	private String blendFromClip = "idle";
	private double blendFromSeconds;
	private double blendStart = -100;
	/** Start tick and rate of the one-shot the client last saw, kept for blending out of it. */
	private int clientClipStart;
	private float clientClipRate = 1f;
	private double revoltBlend;
	private double revoltBlendPrev;

	public DokiEntity(EntityType<? extends DokiEntity> type, World world) {
		super(type, world);
		// Drops no experience.
		field_70728_aV = 0;
		// Steps up a little over one block.
		field_70138_W = 1.1f;
		// A drop chance of zero in every slot means nothing it wears ever drops.
		for (EquipmentSlotType slot : EquipmentSlotType.values())
			func_184642_a(slot, 0f);
	}

	@Override
	protected void func_70088_a() {
		super.func_70088_a();
		field_70180_af.func_187214_a(KIND, (byte) 0);
		field_70180_af.func_187214_a(MODE, (byte) DokiEntityRules.Mode.GUARD.ordinal());
		field_70180_af.func_187214_a(FOCUSED, false);
		field_70180_af.func_187214_a(OWNER, "");
		field_70180_af.func_187214_a(CLIP, "");
		field_70180_af.func_187214_a(CLIP_START, 0);
		field_70180_af.func_187214_a(CLIP_TICKS, 0);
		field_70180_af.func_187214_a(CLIP_RATE, 1f);
		field_70180_af.func_187214_a(REVOLT, -1);
	}

	@Override
	protected void func_184651_r() {
		// Deliberately nothing else. No melee task: the Doki attacks because it decides
		// to in its own tick, not through vanilla goals.
		field_70714_bg.func_75776_a(0, new SwimGoal(this));
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	/** Arms a Doki that was just spawned. */
	public void configure(DokiMaster master, TayuyaClanMath.DokiKind kind) {
		this.master = master;
		field_70180_af.func_187227_b(KIND, (byte) kind.ordinal());
		UUID owner = master.playerId();
		field_70180_af.func_187227_b(OWNER, owner == null ? "" : owner.toString());

		// Every summoned Doki starts at 150 maximum health, fully healed.
		func_110148_a(Attributes.field_233818_a_).func_111128_a(150.0);
		func_70606_j(150.0F);
		func_200203_b(new StringTextComponent(displayName(kind)));
		// The name is set but hidden above the body.
		func_174805_g(false);

		start(Action.RISE, "summon_rise", DokiRig.ticks(kind, "summon_rise"), 1f);
	}

	public static String displayName(TayuyaClanMath.DokiKind kind) {
		switch (kind) {
		case CLUB:
			return "Club Doki";
		case CLAW:
			return "Claw Doki";
		case NEEDLE:
		default:
			return "Needle Doki";
		}
	}

	public TayuyaClanMath.DokiKind kind() {
		int i = field_70180_af.func_187225_a(KIND);
		TayuyaClanMath.DokiKind[] all = TayuyaClanMath.DokiKind.values();
		// An out-of-range stored kind falls back to CLUB.
		return i >= 0 && i < all.length ? all[i] : TayuyaClanMath.DokiKind.CLUB;
	}

	public DokiEntityRules.Mode mode() {
		return DokiEntityRules.Mode.of(field_70180_af.func_187225_a(MODE));
	}

	public void setMode(DokiEntityRules.Mode mode) {
		field_70180_af.func_187227_b(MODE, (byte) mode.ordinal());
		// Zeroing forces a fresh target choice on the next think under the new mode.
		retargetTick = 0;
	}

	public boolean isFocused() {
		return field_70180_af.func_187225_a(FOCUSED);
	}

	public void setFocused(boolean focused) {
		field_70180_af.func_187227_b(FOCUSED, focused);
	}

	/** The one-shot being forced on top of locomotion; empty when none. */
	public String oneShotClip() {
		return field_70180_af.func_187225_a(CLIP);
	}

	/** {@link net.minecraft.world.World#func_82737_E()} when {@link #oneShotClip} began. */
	public int clipStartTick() {
		return field_70180_af.func_187225_a(CLIP_START);
	}

	@Nullable
	public DokiMaster master() {
		return master;
	}

	@Nullable
	public LivingEntity currentTarget() {
		return target;
	}

	public boolean isBusy() {
		return action != Action.NONE;
	}

	public boolean isDismissing() {
		return action == Action.DISMISS;
	}

	/** The body Needle is holding; {@code null} when her hands are empty. */
	@Nullable
	public LivingEntity heldVictim() {
		return held;
	}

	// --- InuzukaPartner ----------------------------------------------------------------

	@Override
	@Nullable
	public UUID getOwnerId() {
		String raw = field_70180_af.func_187225_a(OWNER);
		if (raw == null || raw.isEmpty())
			return null;
		// An owner string that is not a UUID counts as no owner.
		try {
			return UUID.fromString(raw);
		} catch (IllegalArgumentException notAUuid) {
			return null;
		}
	}

	@Override
	@Nullable
	public PlayerEntity getOwnerPlayer() {
		UUID owner = getOwnerId();
		return owner != null && field_70170_p != null ? field_70170_p.func_217371_b(owner) : null;
	}

	@Override
	public double partnerReach() {
		return DokiEntityRules.attackReach(kind());
	}

	@Override
	public int partnerStrikeTicks() {
		return kind().intervalTicks(isFocused());
	}

	@Override
	public boolean partnerStrike(LivingEntity target) {
		return hit(target, kind().hitDamage, "tayuya_clan_summon_doki", "basic");
	}

	// --- Driving the body ---------------------------------------------------------------

	/** Begins an action and plays its clip. */
	private void start(Action next, String clip, int ticks, float speed) {
		action = next;
		actionTick = 0;
		actionLength = ticks;
		playClip(clip, ticks, speed);
	}

	private void playClip(String clip, int ticks, float speed) {
		field_70180_af.func_187227_b(CLIP, clip);
		// World time is truncated to int here and in every reader, so differences between ticks
		// stay consistent.
		field_70180_af.func_187227_b(CLIP_START, (int) field_70170_p.func_82737_E());
		field_70180_af.func_187227_b(CLIP_TICKS, ticks);
		field_70180_af.func_187227_b(CLIP_RATE, speed);
	}

	private void endAction() {
		action = Action.NONE;
		actionTick = 0;
		field_70180_af.func_187227_b(CLIP, "");
	}

	/** Dances for {@code ticks}, then returns to its usual behaviour. */
	public void dance(int ticks) {
		// A dance interrupts idling, attacks and approaches, but never a summon, dismissal,
		// special or hold.
		if (action == Action.DISMISS || action == Action.RISE || action == Action.HOLD
				|| action == Action.SPECIAL)
			return;
		func_70661_as().func_75499_g();
		start(Action.DANCE, "dance", Math.max(1, ticks), 1f);
	}

	/** Queues this Doki's special on {@code target}, to begin after {@code delayTicks}. */
	public void queueSpecial(LivingEntity target, int delayTicks) {
		specialTarget = target;
		// Measured in this Doki's own ticks; a negative delay counts as none.
		pendingSpecialTick = field_70173_aa + Math.max(0, delayTicks);
	}

	/**
	 * Plays the kind's dismissal pose, then vanishes.
	 *
	 * <p>Lets go of any held victim first.
	 */
	public void dismiss() {
		// Calling this again, or on a dead body, does nothing.
		if (action == Action.DISMISS || field_70128_L)
			return;
		release();
		func_70661_as().func_75499_g();
		// The two extra ticks let the final dismiss frame show before removal.
		start(Action.DISMISS, "dismiss", DokiRig.ticks(kind(), "dismiss") + 2, 1f);
	}

	/**
	 * Forces one clip over locomotion for {@code ticks} at playback rate {@code rate};
	 * ignored while dismissing or dead.
	 */
	public void playOneShot(String clip, int ticks, float rate) {
		if (action == Action.DISMISS || field_70128_L)
			return;
		playClip(clip, Math.max(1, ticks), rate);
	}

	public void stopOneShot() {
		if (action == Action.DISMISS)
			return;
		// Blank the clip mid-flight: activeOneShot treats no clip as locomotion.
		field_70180_af.func_187227_b(CLIP, "");
	}

	/** Whether the forced one-shot is still on screen. Always false once stopped or finished. */
	public boolean oneShotRunning() {
		String clip = field_70180_af.func_187225_a(CLIP);
		if (clip == null || clip.isEmpty())
			return false;
		int elapsed = (int) field_70170_p.func_82737_E() - field_70180_af.func_187225_a(CLIP_START);
		// The check is inclusive, so a clip of 10 ticks started at tick 100 still counts as
		// running at tick 110.
		return elapsed <= field_70180_af.func_187225_a(CLIP_TICKS);
	}

	/**
	 * Toggles the lingering Revolt wind-up. Opening records the current world tick on the
	 * synced entity data so every watcher computes the pose from it, in the same way
	 * a clip's start tick carries playback. Closing sets it back to -1 and the head swings
	 * back.
	 */
	public void setRevolt(boolean revolting) {
		int want = revolting ? Math.max(0, (int) field_70170_p.func_82737_E()) : -1;
		// Opening while already open does nothing, so the start tick is not reset and the pose
		// does not restart. -1 means closed, which is why an opened tick is clamped to 0 or more.
		if (revolting == (field_70180_af.func_187225_a(REVOLT) >= 0))
			return;
		field_70180_af.func_187227_b(REVOLT, want);
	}

	/** Whether the body is winding up right now. */
	public boolean isRevolting() {
		return field_70180_af.func_187225_a(REVOLT) >= 0;
	}

	/** Sets the maximum health (at least 1) and heals the body to it. */
	public void setMaxHealthTo(float max) {
		func_110148_a(Attributes.field_233818_a_).func_111128_a(Math.max(1D, max));
		func_70606_j(func_110138_aP());
	}

	// --- AI ------------------------------------------------------------------------------

	@Override
	@Nullable
	public Entity privacyCaster() {
		return master == null ? null : master.privacyCaster();
	}

	@Override
	public void func_70636_d() {
		super.func_70636_d();
		if (field_70170_p.field_72995_K) {
			clientTick();
			return;
		}
		LivingEntity owner = master == null ? null : master.body();
		// A missing master, a dead owner, or an owner in another world removes the Doki in smoke.
		if (master == null || owner == null || !owner.func_70089_S() || owner.field_70170_p != field_70170_p) {
			vanish();
			return;
		}
		// Beyond the master's leash: pull it back beside the owner.
		if (action != Action.DISMISS && func_70068_e(owner) > master.leashRange() * master.leashRange())
			pullBack(owner);

		keepApart();
		actionTick++;
		switch (action) {
		case DISMISS:
			func_70661_as().func_75499_g();
			// Smoke puffs once, at 0.45 s into the dismiss clip; removal comes when the clip ends.
			if (actionTick == DokiEntityRules.tickOf(0.45))
				smoke();
			if (actionTick >= actionLength)
				func_70106_y();
			return;
		case RISE:
			if (actionTick >= actionLength)
				endAction();
			break;
		case DANCE:
			func_70661_as().func_75499_g();
			if (actionTick >= actionLength)
				endAction();
			break;
		case ATTACK:
			tickAttack();
			break;
		case APPROACH:
			tickApproach();
			break;
		case SPECIAL:
			tickSpecial();
			break;
		case HOLD:
			tickHold();
			break;
		case NONE:
		default:
			break;
		}

		// A queued special starts only between actions or from a dance.
		if ((action == Action.NONE || action == Action.DANCE) && pendingSpecialTick >= 0) {
			if (field_70173_aa >= pendingSpecialTick) {
				pendingSpecialTick = -1;
				beginSpecial();
			}
		}
		// When the master is conducting this Doki, its own targeting and movement are skipped.
		if (action == Action.NONE && !master.conducts(this))
			think(owner);
	}

	/** Pushes apart Doki of the same master that stand too close together. */
	private void keepApart() {
		// The push is skipped during specials and holds so lunges and carried victims stay on
		// their line.
		if (action == Action.SPECIAL || action == Action.HOLD)
			return;
		List<DokiEntity> neighbours = field_70170_p.func_175647_a(DokiEntity.class,
				func_174813_aQ().func_72314_b(1.2, 0.5, 1.2), e -> e != this && e.func_70089_S()
						&& e.master == master);
		for (DokiEntity other : neighbours) {
			double dx = func_226277_ct_() - other.func_226277_ct_();
			double dz = func_226281_cx_() - other.func_226281_cx_();
			double d = Math.sqrt(dx * dx + dz * dz);
			if (d >= 2.4)
				continue;
			if (d < 0.001) {
				// When two Doki stand on the same spot, the push goes along x, with the direction
				// chosen by entity id parity.
				dx = func_145782_y() % 2 == 0 ? 1 : -1;
				dz = 0;
				d = 1;
			}
			// The push grows as they close, capped at 0.12 per neighbour per tick. For example,
			// 2.0 apart pushes 0.1 and 1.0 apart pushes 0.12. Each Doki moves only itself.
			double push = Math.min(0.12, (2.4 - d) * 0.25);
			func_213315_a(MoverType.SELF, new Vector3d(dx / d * push, 0, dz / d * push));
		}
	}

	private void vanish() {
		release();
		if (!field_70128_L) {
			smoke();
			func_70106_y();
		}
	}

	private void smoke() {
		if (field_70170_p instanceof ServerWorld)
			DokiVfx.smoke(this, func_213303_ch(), 2.4f);
	}

	/** Teleports the Doki, in smoke, back to its summon spot beside the owner. */
	private void pullBack(LivingEntity owner) {
		release();
		double[] spot = DokiRig.toWorld(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
				owner.field_70177_z, DokiEntityRules.summonSpot(kind()));
		Vector3d ground = NpcSubstitutionReaction.groundAt((ServerWorld) field_70170_p, spot[0], owner.func_226278_cu_(),
				spot[2]);
		Vector3d to = ground != null ? ground : owner.func_213303_ch();
		smoke();
		func_70661_as().func_75499_g();
		func_70634_a(to.field_72450_a, to.field_72448_b, to.field_72449_c);
		smoke();
	}

	/** Picks a target on its own and moves toward it or attacks it. */
	private void think(LivingEntity owner) {
		if (target != null && (!target.func_70089_S() || !master.legal(this, target)))
			target = null;
		// Targets are re-chosen every 10 ticks, or at once when the current one is lost or no
		// longer legal.
		if (field_70173_aa >= retargetTick || target == null) {
			retargetTick = field_70173_aa + 10;
			target = chooseTarget(owner);
		}

		DokiEntityRules.Mode mode = mode();
		if (target == null) {
			keepStation(owner, mode);
			return;
		}
		double flat = flat(this, target);
		double reach = DokiEntityRules.attackReach(kind());

		// Under Guard, straying too far from the owner sends it back between owner and threat.
		if (mode == DokiEntityRules.Mode.GUARD && func_70032_d(owner) > 4.0 + reach) {
			Vector3d between = guardSpot(owner, target);
			func_70661_as().func_75492_a(between.field_72450_a, between.field_72448_b, between.field_72449_c, 1.25);
			return;
		}
		// Half the target's width is added, so wide bodies are engaged from the same edge distance
		// as narrow ones.
		if (flat <= reach + target.func_213311_cf() * 0.5) {
			func_70661_as().func_75499_g();
			face(target.func_213303_ch(), 30f);
			if (field_70173_aa >= nextAttackTick)
				beginAttack();
		} else if (mode == DokiEntityRules.Mode.GUARD) {
			Vector3d between = guardSpot(owner, target);
			func_70661_as().func_75492_a(between.field_72450_a, between.field_72448_b, between.field_72449_c, 1.25);
		} else {
			// Hunt closes in faster, at 1.45 against 1.3.
			func_70661_as().func_75497_a(target, mode == DokiEntityRules.Mode.HUNT ? 1.45 : 1.3);
		}
	}

	/** A point between the owner and the threat, 1.5 to 4 blocks out from the owner. */
	private Vector3d guardSpot(LivingEntity owner, LivingEntity threat) {
		Vector3d o = owner.func_213303_ch();
		Vector3d d = threat.func_213303_ch().func_178788_d(o);
		double len = Math.sqrt(d.field_72450_a * d.field_72450_a + d.field_72449_c * d.field_72449_c);
		// A threat standing on the owner yields the owner's own position.
		if (len < 0.001)
			return o;
		// The distance out from the owner is the threat's distance minus reach, clamped to 1.5–4.
		// For example, a threat 10 blocks away with reach 3 gives 7, clamped to 4.
		double out = Math.min(4.0, Math.max(1.5, len - DokiEntityRules.attackReach(kind())));
		return o.func_72441_c(d.field_72450_a / len * out, 0, d.field_72449_c / len * out);
	}

	/** Walks back to its station beside the owner once it has drifted away. */
	private void keepStation(LivingEntity owner, DokiEntityRules.Mode mode) {
		double distance = func_70032_d(owner);
		// Hysteresis: it starts walking back beyond 4 blocks (Guard) or 6, and only stops below
		// 3.5. Beyond 10 blocks it hurries at 1.4.
		double start = mode == DokiEntityRules.Mode.GUARD ? 4.0 : 6.0;
		if (distance > start) {
			double[] spot = DokiRig.toWorld(owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(),
					owner.field_70177_z, stationSpot(kind(), mode));
			func_70661_as().func_75492_a(spot[0], owner.func_226278_cu_(), spot[2],
					distance > 10 ? 1.4 : 1.0);
		} else if (distance < 3.5 && !func_70661_as().func_75500_f()) {
			func_70661_as().func_75499_g();
		}
	}

	/**
	 * Where a Doki answering {@code mode} stands beside its owner: the summon spot,
	 * pulled in under Guard.
	 */
	static double[] stationSpot(TayuyaClanMath.DokiKind kind, DokiEntityRules.Mode mode) {
		double[] spot = DokiEntityRules.summonSpot(kind);
		// Guard pulls the station in to 70% of the summon offset.
		double k = mode == DokiEntityRules.Mode.GUARD ? 0.7 : 1.0;
		return new double[] { spot[0] * k, spot[1] * k };
	}

	@Nullable
	private LivingEntity chooseTarget(LivingEntity owner) {
		List<LivingEntity> pool = master.candidates(this);
		if (pool.isEmpty())
			return null;
		LivingEntity focus = master.focusTarget();
		DokiEntityRules.Candidate[] candidates = new DokiEntityRules.Candidate[pool.size()];
		for (int i = 0; i < pool.size(); i++) {
			LivingEntity c = pool.get(i);
			// With no focus every candidate gets 1e6; the focus itself gets 0.
			double toFocus = focus == null ? 1e6 : (c == focus ? 0 : c.func_70032_d(focus));
			Vector3d away = c.func_213303_ch().func_178788_d(owner.func_213303_ch());
			double len = Math.max(0.001, Math.sqrt(away.field_72450_a * away.field_72450_a
					+ away.field_72449_c * away.field_72449_c));
			// Movement over the last tick projected onto the direction away from the owner. It is
			// positive when the candidate is moving away.
			Vector3d motion = c.func_213303_ch().func_178786_a(c.field_70169_q, c.field_70167_r, c.field_70166_s);
			double fleeing = (motion.field_72450_a * away.field_72450_a + motion.field_72449_c * away.field_72449_c)
					/ len;
			// Counts as attacking when its mob target or last attacker is the owner or a Doki of
			// this master, or when it last hurt the owner.
			boolean attacking = (c instanceof MobEntity && isOwnerSide(((MobEntity) c).func_70638_az(), owner))
					|| (c.func_70643_av() != null && isOwnerSide(c.func_70643_av(), owner))
					|| owner.func_70643_av() == c;
			candidates[i] = new DokiEntityRules.Candidate(c.func_70032_d(owner), c.func_70032_d(this), toFocus,
					fleeing, master.isRangedAttacker(c), attacking);
		}
		int best = DokiEntityRules.choose(mode(), candidates);
		return best < 0 ? null : pool.get(best);
	}

	private boolean isOwnerSide(@Nullable LivingEntity entity, LivingEntity owner) {
		if (entity == null)
			return false;
		if (entity == owner)
			return true;
		return entity instanceof DokiEntity && ((DokiEntity) entity).master == master;
	}

	private void beginAttack() {
		TayuyaClanMath.DokiKind kind = kind();
		boolean focused = isFocused();
		double clipSeconds = DokiRig.seconds(kind, "attack");
		double rate = DokiEntityRules.attackRate(kind, focused, clipSeconds);
		// Clip length in ticks shrinks with the rate. For example, a 1.2 s clip at rate 1.5 gives
		// 16 ticks.
		int ticks = Math.max(1, (int) Math.round(clipSeconds * 20 / rate));
		// The next swing is gated by the kind's interval, measured from the start of this swing
		// and not from its end.
		nextAttackTick = field_70173_aa + kind.intervalTicks(focused);
		headingYaw = yawTo(this, target.func_213303_ch());
		start(Action.ATTACK, "attack", ticks, (float) rate);
		// Kept so tickAttack can place the strike beat on the same rate the clip plays at.
		this.attackRate = rate;
	}

	private void tickAttack() {
		func_70661_as().func_75499_g();
		if (target != null) {
			headingYaw = yawTo(this, target.func_213303_ch());
			face(target.func_213303_ch(), 25f);
		}
		// The hit lands on the clip's strike beat, judged from where the strike point is.
		double rate = attackRate;
		// The strike beat is 0.48 s of clip time scaled by the attack rate. The equality check
		// makes it fire exactly once per swing.
		if (actionTick == DokiEntityRules.tickOf(0.48, rate) && target != null) {
			double[] local = DokiRig.anchor(kind(), "attack", 0.48, "strike_point");
			// With no strike-point anchor the distance stays infinite, and basicHitLands must
			// judge by flat distance and angle alone.
			double strikeDistance = Double.MAX_VALUE;
			if (local != null) {
				double[] w = DokiRig.toWorld(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
						field_70177_z, local);
				strikeDistance = distanceToBox(target.func_174813_aQ(), w);
			}
			double flat = flat(this, target);
			double angle = MathHelper.func_76142_g(yawTo(this, target.func_213303_ch()) - field_70177_z);
			if (DokiEntityRules.basicHitLands(strikeDistance, flat, angle, DokiEntityRules.attackReach(kind()),
						target.func_213311_cf())
					&& Math.abs(target.func_226278_cu_() - func_226278_cu_()) < 3.5) {
				hit(target, kind().hitDamage, "tayuya_clan_summon_doki", "basic");
				DokiConductor.play(this, kind() == TayuyaClanMath.DokiKind.CLAW
						? "fang_over_fang_dive" : "fang_over_fang_hit", 0.7f, 0.8f);
			}
		}
		if (actionTick >= actionLength)
			endAction();
	}

	/**
	 * Strikes one target through the master and reports whether the blow landed. Only a
	 * landed blow is logged, and what is logged is what the victim lost rather than what
	 * was swung.
	 */
	private boolean hit(LivingEntity target, float damage, String requirementId, String move) {
		if (master == null || !master.legal(this, target))
			return false;
		float before = target.func_110143_aJ();
		boolean landed = master.strike(this, target, damage, requirementId);
		if (landed) {
			synchronized (HIT_LOG) {
				// Dealt is health before minus health after, floored at 0, so absorbed or
				// healed-back damage never shows as negative.
				HIT_LOG.addLast(new Hit(kind(), move, target.func_200200_C_().getString(), damage,
						Math.max(0f, before - target.func_110143_aJ()), field_70170_p.func_82737_E()));
				// The log is shared by every Doki in every world and trimmed to the newest 64.
				while (HIT_LOG.size() > 64)
					HIT_LOG.removeFirst();
			}
		}
		return landed;
	}

	// --- Specials --------------------------------------------------------------------------

	private void beginSpecial() {
		LivingEntity victim = specialTarget;
		if (victim == null || !victim.func_70089_S() || master == null || !master.legal(this, victim)) {
			// The target is gone or no longer legal: drop the special.
			specialTarget = null;
			return;
		}
		target = victim;
		// Starts the approach with no clip, so locomotion animates the chase. tickApproach never
		// checks the length.
		start(Action.APPROACH, "", 1, 1f);
		field_70180_af.func_187227_b(CLIP, "");
	}

	private void tickApproach() {
		LivingEntity victim = specialTarget;
		if (victim == null || !victim.func_70089_S()) {
			specialTarget = null;
			endAction();
			return;
		}
		double flat = flat(this, victim);
		TayuyaClanMath.DokiKind kind = kind();
		// How close each kind gets before it commits to its special.
		double need;
		switch (kind) {
		case CLUB:
			need = 3.4;
			break;
		case CLAW:
			need = 8.2;
			break;
		case NEEDLE:
		default:
			need = 1.9 + victim.func_213311_cf() * 0.5;
			break;
		}
		// Commits once close enough, or after three seconds of chasing.
		if (flat <= need || actionTick >= 60) {
			func_70661_as().func_75499_g();
			headingYaw = yawTo(this, victim.func_213303_ch());
			snapYaw(headingYaw);
			// Only Claw lunges, and its distance comes from how far away the victim was at commit
			// time.
			lungeDistance = kind == TayuyaClanMath.DokiKind.CLAW
					? DokiEntityRules.lungeDistance(flat) : 0;
			start(Action.SPECIAL, "special", DokiRig.ticks(kind, "special"), 1f);
			DokiConductor.play(this, kind == TayuyaClanMath.DokiKind.CLAW
					? "fang_over_fang_launch" : "fang_over_fang_dive", 0.8f, 0.7f);
		} else {
			func_70661_as().func_75497_a(victim, 1.5);
		}
	}

	private void tickSpecial() {
		func_70661_as().func_75499_g();
		// Hold the body on the heading it committed to.
		snapYaw(headingYaw);
		TayuyaClanMath.DokiKind kind = kind();
		int t = actionTick;
		if (kind == TayuyaClanMath.DokiKind.CLUB && t == DokiEntityRules
				.tickOf(0.9)) {
			clubImpact();
		} else if (kind == TayuyaClanMath.DokiKind.CLAW) {
			double step = DokiEntityRules.lungeStep(t, lungeDistance);
			if (step > 0) {
				Vector3d f = facing(headingYaw);
				func_213315_a(MoverType.SELF, new Vector3d(f.field_72450_a * step, 0, f.field_72449_c * step));
			}
			if (t == DokiEntityRules.tickOf(0.92))
				clawSwipe(true);
			if (t == DokiEntityRules.tickOf(1.15))
				clawSwipe(false);
		} else if (kind == TayuyaClanMath.DokiKind.NEEDLE && t == DokiEntityRules.tickOf(0.6)) {
			needleClamp();
		}
		// From the clamp tick onward, the victim follows the grip bone through the rest of the
		// special clip.
		if (held != null)
			carryHeld("special", t / 20.0);
		if (t >= actionLength) {
			if (held != null) {
				// The hold lasts whatever remains of the grip that started at the clamp. For
				// example, a clamp at tick 200 ends the grip at 230; if the special finishes at
				// 215, the hold runs 15 ticks, and never less than 1.
				start(Action.HOLD, "special_hold", Math.max(1, holdEndTick - field_70173_aa), 1f);
			} else {
				specialTarget = null;
				endAction();
			}
		}
	}

	/** Club's slam: ground bursts where the club lands and along its facing, and a line of hits. */
	private void clubImpact() {
		ServerWorld world = (ServerWorld) field_70170_p;
		Vector3d facing = facing(headingYaw);
		Vector3d feet = func_213303_ch();
		double[] local = DokiRig.anchor(TayuyaClanMath.DokiKind.CLUB, "special",
				0.9, "strike_point");
		Vector3d head = local == null
				? feet.func_178787_e(facing.func_186678_a(3.4))
				: vec(DokiRig.toWorld(feet.field_72450_a, feet.field_72448_b, feet.field_72449_c, headingYaw, local));
		Vector3d ground = NpcSubstitutionReaction.groundAt(world, head.field_72450_a, feet.field_72448_b,
				head.field_72449_c);
		if (ground == null)
			ground = head;
		GroundBursts.Request.at(world, ground).profile(0).strength(1.35f)
				.bias(facing).privacy(this).shake(16.0, 0.55f, 8).spawn();
		// Cracks run forward from the feet.
		for (int i = 1; i <= 3; i++) {
			Vector3d crack = feet.func_178787_e(facing.func_186678_a(1.4
					+ 3.0 * i / 3.0));
			Vector3d at = NpcSubstitutionReaction.groundAt(world, crack.field_72450_a, feet.field_72448_b,
					crack.field_72449_c);
			if (at != null)
				GroundBursts.Request.at(world, at).profile(5).strength(1f)
						.bias(facing).privacy(this).spawn();
		}
		DokiConductor.play(this, "fang_over_fang_impact", 1.4f, 0.7f);

		double far = 5.4;
		// The box is only a coarse filter, 5.4 blocks out and 2 blocks up and down. The line test
		// and the 2.5-block height check decide the hit.
		net.minecraft.util.math.AxisAlignedBB box = func_174813_aQ().func_72314_b(far, 2, far);
		for (LivingEntity victim : world.func_175647_a(LivingEntity.class, box,
				c -> c != this && c.func_70089_S())) {
			double tx = victim.func_226277_ct_() - func_226277_ct_();
			double tz = victim.func_226281_cx_() - func_226281_cx_();
			if (!DokiRules.clubLineHits(facing.field_72450_a, facing.field_72449_c, tx, tz,
					victim.func_213311_cf()))
				continue;
			if (Math.abs(victim.func_226278_cu_() - func_226278_cu_()) > 2.5)
				continue;
			if (hit(victim, 50.0F, "tayuya_clan_melody_club", "club_slam")) {
				CombatControlStatusSystem.tryFullStunFrom(this, victim,
						20, victim.func_213303_ch(), "tayuya_clan_melody_club");
				// Knocked forward along the slam and pressed down.
				victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2, 0, 0.2)
						.func_72441_c(facing.field_72450_a * 0.45, -0.3, facing.field_72449_c * 0.45));
				// Flags the new motion so it is sent to the victim's clients.
				victim.field_70133_I = true;
			}
		}
	}

	/** One of Claw's two swipes: the first from the right strike point, the second from the left. */
	private void clawSwipe(boolean first) {
		ServerWorld world = (ServerWorld) field_70170_p;
		double seconds = first ? 0.92
				: 1.15;
		double[] local = DokiRig.anchor(TayuyaClanMath.DokiKind.CLAW, "special", seconds,
				first ? "strike_point" : "strike_point_left");
		Vector3d f = facing(headingYaw);
		Vector3d point = local == null
				? func_213303_ch().func_178787_e(f.func_186678_a(3.5))
						.func_72441_c(0, 1.4, 0)
				: vec(DokiRig.toWorld(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), headingYaw, local));
		Vector3d chest = func_213303_ch().func_178787_e(f.func_186678_a(1.6))
				.func_72441_c(0, 2.4, 0);
		// The slash effect across the chest, mirrored for the second swipe.
		StoryKitSlash.spawn(this, 2, chest, headingYaw, -8F,
				first ? 28.0F : -28.0F,
				3.4F, first ? 150.0F
						: -150.0F);
		DokiConductor.play(this, "fang_over_fang_dive", 0.8f, 1.4f);
		double r = 2.2;
		for (LivingEntity victim : world.func_175647_a(LivingEntity.class,
				new net.minecraft.util.math.AxisAlignedBB(point, point).func_186662_g(r + 1),
				c -> c != this && c.func_70089_S())) {
			boolean near = distanceToBox(victim.func_174813_aQ(), new double[] { point.field_72450_a, point.field_72448_b,
					point.field_72449_c }) <= r;
			// Outside the 2.2-block swipe radius, only the special's target can still be hit, and
			// only within Claw reach plus one block flat.
			if (!near && victim != specialTarget)
				continue;
			if (!near && flat(this, victim) > DokiEntityRules.attackReach(TayuyaClanMath.DokiKind.CLAW) + 1)
				continue;
			// Each swipe hits separately, so one victim can take both the right and the left
			// swipe.
			hit(victim, 19.0F, "tayuya_clan_melody_claw",
					first ? "claw_lunge_1" : "claw_lunge_2");
		}
	}

	private void needleClamp() {
		LivingEntity victim = specialTarget;
		if (victim == null || !victim.func_70089_S())
			return;
		double[] local = DokiRig.anchor(TayuyaClanMath.DokiKind.NEEDLE, "special", 0.6, "hand_right_grip");
		Vector3d grip = local == null
				? func_213303_ch().func_178787_e(facing(headingYaw).func_186678_a(1.65))
						.func_72441_c(0, 1.2, 0)
				: vec(DokiRig.toWorld(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), headingYaw, local));
		double distance = distanceToBox(victim.func_174813_aQ(), new double[] { grip.field_72450_a, grip.field_72448_b,
				grip.field_72449_c });
		// Beyond 2.6 blocks from the grip the clamp whiffs: only a sound plays, with no damage and
		// no hold.
		if (distance > 2.6) {
			DokiConductor.play(this, "fang_over_fang_dive", 0.5f, 0.8f);
			return;
		}
		// Yamato's wood clones may intercept the clamp before it grips.
		YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
				.tryInterceptDamagingJutsuHardControl(this, victim, "tayuya_clan_melody_needle");
		// An intercepted clamp deals no damage and grips nothing.
		if (interception.consumesControlAttempt())
			return;
		// The grip is taken only when the blow actually lands, including the legality check inside
		// hit.
		if (!hit(victim, 20.0F, "tayuya_clan_melody_needle", "needle_grab"))
			return;
		// Stun the victim at the hold's grip point, then take hold.
		double[] lifted = DokiRig.anchor(TayuyaClanMath.DokiKind.NEEDLE, "special_hold", 0, "hand_right_grip");
		// The stun anchor is the hold pose's grip point lowered by 55% of the victim's height,
		// matching the chest offset carryHeld uses. Without that anchor it falls back to where the
		// victim stands.
		Vector3d anchor = lifted == null
				? victim.func_213303_ch()
				: vec(DokiRig.toWorld(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(),
						headingYaw, lifted)).func_178786_a(0,
								victim.func_213302_cg() * 0.55, 0);
		// The stun lasts 32 ticks, which outlasts the 30-tick grip. release() clears it early when
		// the grip ends sooner.
		CombatControlStatusSystem.tryFullStunFrom(this, victim,
				32, anchor, "tayuya_clan_melody_needle");
		held = victim;
		holdEndTick = field_70173_aa + 30;
		DokiConductor.play(this, "magnet_coffin_snap", 1.0f, 0.8f);
	}

	private void tickHold() {
		func_70661_as().func_75499_g();
		snapYaw(headingYaw);
		if (held == null || !held.func_70089_S() || field_70173_aa >= holdEndTick) {
			release();
			specialTarget = null;
			endAction();
			return;
		}
		// The hold clip loops, so clip time wraps at its length.
		carryHeld("special_hold", actionTick / 20.0 % DokiRig.seconds(kind(), "special_hold"));
	}

	/**
	 * Pins the held victim where the grip bone stands: motion and fall distance are
	 * cleared, players are moved through their connection and everything else is
	 * teleported.
	 */
	private void carryHeld(String clip, double seconds) {
		LivingEntity victim = held;
		if (victim == null)
			return;
		double[] local = DokiRig.anchor(kind(), clip, seconds, "hand_right_grip");
		if (local == null)
			return;
		double[] w = DokiRig.toWorld(func_226277_ct_(), func_226278_cu_(), func_226281_cx_(), headingYaw, local);
		double chest = victim.func_213302_cg() * 0.55;
		// Motion and fall distance are cleared every tick, so hanging in the air never builds up
		// fall damage for the moment she lets go.
		victim.func_213317_d(Vector3d.field_186680_a);
		victim.field_70143_R = 0;
		// Players are moved through their connection so their own client follows. A plain position
		// set would be overridden by the client's movement.
		if (victim instanceof ServerPlayerEntity) {
			((ServerPlayerEntity) victim).field_71135_a.func_147364_a(w[0], w[1] - chest, w[2],
					victim.field_70177_z, victim.field_70125_A);
		} else {
			victim.func_70634_a(w[0], w[1] - chest, w[2]);
		}
	}

	/** Lets go of whatever Needle was holding. */
	public void release() {
		LivingEntity victim = held;
		// The field is cleared before the stun is lifted, so calling release again or re-entering
		// it does nothing.
		held = null;
		if (victim != null) {
			// Lift only the stun this Doki applied.
			CombatControlStatusSystem.clearFullStunFrom(func_110124_au(), victim,
					"tayuya_clan_melody_needle");
			victim.field_70143_R = 0; // she let go, she did not drop him
		}
		// Ending a hold returns the body to NONE. Other actions keep running after a release.
		if (action == Action.HOLD)
			endAction();
	}

	// --- Being hit -----------------------------------------------------------------------

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		if (field_70170_p.field_72995_K)
			return false;
		if (action == Action.DISMISS)
			return false;
		UUID owner = getOwnerId();
		if (owner != null && InuzukaPartnerCombat.isFromOwner(this, owner, source))
			return false;
		if (ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(source, this))
			return false;
		Entity attacker = source == null ? null : source.func_76346_g();
		if (attacker instanceof DokiEntity && ((DokiEntity) attacker).master == master)
			return false;
		// The master may shield this Doki from the attacker.
		if (master != null && master.shields(this, attacker))
			return false;
		// With no attacker the distance is 0, so incomingDamage treats the hit as point-blank.
		double distance = attacker == null ? 0 : attacker.func_70032_d(this);
		// A hit counts as ranged when it is flagged as a projectile, or when the direct source is
		// not the attacker itself, as with thrown objects.
		boolean projectile = source != null
				&& (source.func_76352_a() || (source.func_76364_f() != null && source.func_76364_f() != attacker));
		float scaled = DokiEntityRules.incomingDamage(amount, projectile, distance);
		// The vanilla damage path gets the already scaled amount. The ordering above means owner
		// hits, party protection, same-master Doki and shielded attackers never reach it.
		boolean landed = super.func_70097_a(source, scaled);
		if (landed) {
			// A landed hit breaks Needle's hold.
			if (held != null)
				release();
			// The hurt flinch plays only when idle and no one-shot is running, so it never cuts
			// into an attack, special or forced clip.
			if (action == Action.NONE && func_70089_S() && !oneShotRunning())
				playClip("hurt", DokiRig.ticks(kind(), "hurt"), 1f);
		}
		return landed;
	}

	@Override
	public void func_70645_a(DamageSource cause) {
		// The victim is let go before anything else, so the stun never outlives the holder.
		release();
		if (!field_70170_p.field_72995_K) {
			action = Action.NONE;
			// The clip runs 20 ticks past the death clip, which covers the 20-tick death timer.
			// The body is gone before the clip could fall back to locomotion.
			playClip("death", DokiRig.ticks(kind(), "death") + 20, 1f);
			// Fires at most once per body, even if death is processed twice.
			if (!fellReported && master != null) {
				fellReported = true;
				master.onDokiFell(this);
			}
		}
		super.func_70645_a(cause);
	}

	@Override
	protected void func_70609_aI() {
		// This replaces the vanilla death tick entirely: smoke at tick 16 and removal at tick 20,
		// both only on the server.
		++field_70725_aQ;
		if (!field_70170_p.field_72995_K && field_70725_aQ == 16)
			smoke();
		if (field_70725_aQ >= 20 && !field_70170_p.field_72995_K)
			func_70106_y();
	}

	@Override
	protected SoundEvent func_184601_bQ(DamageSource source) {
		return SoundEvents.field_219647_fg;
	}

	@Override
	protected SoundEvent func_184615_bR() {
		return SoundEvents.field_219646_ff;
	}

	@Override
	protected float func_70599_aP() {
		return 0.7f;
	}

	@Override
	protected float func_70647_i() {
		// Pitch varies between 0.85 and 0.95.
		return 0.85f + field_70146_Z.nextFloat() * 0.1f;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	protected void func_82167_n(Entity entity) {
	}

	/**
	 * Never despawns for distance from players.
	 */
	@Override
	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	@Override
	protected boolean func_146066_aG() {
		return false;
	}

	/**
	 * Falls never hurt a Doki.
	 */
	@Override
	public boolean func_225503_b_(float distance, float damageMultiplier) {
		return false;
	}

	/**
	 * Returning false keeps the Doki out of saved data; the read hook below removes any Doki that
	 * still gets loaded.
	 */
	@Override
	public boolean func_184198_c(CompoundNBT compound) {
		return false;
	}

	@Override
	public boolean func_70039_c(CompoundNBT compound) {
		return false;
	}

	@Override
	public void func_70037_a(CompoundNBT compound) {
		super.func_70037_a(compound);
		// Any Doki read back from save data removes itself at once. Together with the save hooks
		// below returning false, a Doki never outlives the session that summoned it.
		func_70106_y();
	}

	// --- Orientation ---------------------------------------------------------------------

	private void face(Vector3d at, float maxStep) {
		float want = yawTo(this, at);
		// Turns at most maxStep degrees a tick, always the short way round.
		float next = field_70177_z + MathHelper.func_76131_a(MathHelper.func_76142_g(want - field_70177_z),
				-maxStep, maxStep);
		snapYaw(next);
	}

	/** Body, head and render yaw together. */
	private void snapYaw(float yaw) {
		field_70177_z = yaw;
		field_70759_as = yaw;
		field_70761_aq = yaw;
	}

	static float yawTo(Entity from, Vector3d at) {
		// atan2 gives the angle from +x; subtracting 90 converts it to entity yaw, where 0 faces
		// +z.
		return (float) (MathHelper.func_181159_b(at.field_72449_c - from.func_226281_cx_(),
				at.field_72450_a - from.func_226277_ct_()) * (180 / Math.PI)) - 90f;
	}

	static Vector3d facing(float yaw) {
		double rad = Math.toRadians(yaw);
		// For example, yaw 0 faces (0, 0, 1) and yaw 90 faces (-1, 0, 0).
		return new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
	}

	public static double flat(Entity a, Entity b) {
		double dx = a.func_226277_ct_() - b.func_226277_ct_();
		double dz = a.func_226281_cx_() - b.func_226281_cx_();
		return Math.sqrt(dx * dx + dz * dz);
	}

	private static Vector3d vec(double[] p) {
		return new Vector3d(p[0], p[1], p[2]);
	}

	static double distanceToBox(net.minecraft.util.math.AxisAlignedBB box, double[] p) {
		// Each axis counts only how far the point lies outside the box, so a point inside gives 0.
		double dx = Math.max(0, Math.max(box.field_72340_a - p[0], p[0] - box.field_72336_d));
		double dy = Math.max(0, Math.max(box.field_72338_b - p[1], p[1] - box.field_72337_e));
		double dz = Math.max(0, Math.max(box.field_72339_c - p[2], p[2] - box.field_72334_f));
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	// --- Client: the part that makes it look alive ----------------------------------------

	private void clientTick() {
		double dx = func_226277_ct_() - field_70169_q;
		double dz = func_226281_cx_() - field_70166_s;
		// Horizontal speed in blocks per second, smoothed 60/40 against the previous value.
		double speed = Math.sqrt(dx * dx + dz * dz) * 20;
		clientSpeed = clientSpeed * 0.6
				+ speed * 0.4;
		String key = activeOneShot(0f);
		if (key == null)
			key = DokiEntityRules.locomotion(clientSpeed);
		boolean loco = key.equals("idle") || key.equals("walk")
				|| key.equals("run");
		if (loco)
			locoRate = DokiEntityRules.locomotionRate(kind(), key, clientSpeed);
		if (!key.equals(clientKey)) {
			// Capture where the old clip stood before overwriting, so the switch blends from it.
			boolean fromLoco = clientKey.equals("idle") || clientKey.equals("walk")
					|| clientKey.equals("run");
			blendFromSeconds = fromLoco ? clipSecondsFor(clientKey, 0f)
					: oneShotSecondsAt(clientKey, clientClipStart, clientClipRate);
			blendFromClip = clientKey;
			blendStart = field_70173_aa;
			clientKey = key;
			// Entering a locomotion clip restarts its phase at zero.
			if (loco)
				locoPhase = 0;
		}
		clientClipStart = field_70180_af.func_187225_a(CLIP_START);
		clientClipRate = field_70180_af.func_187225_a(CLIP_RATE);
		locoPhase += locoRate / 20.0;
		revoltBlendPrev = revoltBlend;
		double revoltTarget = field_70180_af.func_187225_a(REVOLT) >= 0 ? 1 : 0;
		// The Revolt blend rises by up to 0.12 a tick, about 9 ticks to full, and falls by up to
		// 0.08, about 13 ticks to nothing.
		revoltBlend += MathHelper.func_151237_a(revoltTarget - revoltBlend, -0.08,
				0.12);
	}

	/** Clip-local seconds for a one-shot that began at {@code start} and plays at {@code rate}. */
	private double oneShotSecondsAt(String clip, int start, float rate) {
		double length = DokiRig.seconds(kind(), clip);
		double t = Math.max(0, (int) field_70170_p.func_82737_E() - start) / 20.0 * rate;
		if (clip.equals("dance") || clip.equals("special_hold"))
			return t % length;
		return Math.min(t, length);
	}

	/** The one-shot in progress, or null once it has run its course. */
	@Nullable
	private String activeOneShot(float partial) {
		String clip = field_70180_af.func_187225_a(CLIP);
		if (clip == null || clip.isEmpty())
			return null;
		// A body that has fallen plays the death clip and nothing else.
		if (func_110143_aJ() <= 0 && !"death".equals(clip))
			return "death";
		// Age is world time minus the synced start tick, so a client that joins mid-clip lands on
		// the same frame as everyone else. The int cast matches how the start tick was stored.
		double age = (int) field_70170_p.func_82737_E() - field_70180_af.func_187225_a(CLIP_START) + partial;
		// This allows one tick of grace past the clip length, one more than oneShotRunning allows,
		// so the last frame is still drawn.
		if (age > field_70180_af.func_187225_a(CLIP_TICKS) + 1)
			return null;
		return clip;
	}

	/**
	 * Clip-local seconds for {@code clip} at this instant: the locomotion phase for
	 * idle/walk/run, and for everything else the time since the synced start tick,
	 * scaled by the synced rate.
	 */
	private double clipSecondsFor(String clip, float partial) {
		TayuyaClanMath.DokiKind kind = kind();
		double length = DokiRig.seconds(kind, clip);
		if (clip.equals("idle") || clip.equals("walk")
				|| clip.equals("run"))
			return (locoPhase + locoRate * partial / 20.0) % length;
		double age = (int) field_70170_p.func_82737_E() - field_70180_af.func_187225_a(CLIP_START) + partial;
		double t = Math.max(0, age) / 20.0 * field_70180_af.func_187225_a(CLIP_RATE);
		// Looping clips wrap; the rest hold their last frame.
		if (clip.equals("dance") || clip.equals("special_hold"))
			return t % length;
		return Math.min(t, length);
	}

	/** The current pose, blended out of the clip it replaced. Null leaves the rig standing. */
	@Nullable
	public AnimalPose.Sample pose(float partial) {
		TayuyaClanMath.DokiKind kind = kind();
		AnimalPose p = DokiRig.pose(kind);
		if (p == null)
			return null;
		String clip = clientKey;
		// A clip the rig lacks falls back to idle.
		if (!p.clips().contains(clip))
			clip = "idle";
		Map<String, AnimalPose.Channels> now = DokiRig.channels(kind, clip,
				clipSecondsFor(clip, partial));
		if (now == null)
			return null;
		// The cross-fade lasts 4 ticks. The starting blendStart of -100 keeps a fresh body from
		// blending in from nothing.
		double alpha = (field_70173_aa + partial - blendStart) / 4.0;
		if (alpha < 1 && p.clips().contains(blendFromClip)) {
			Map<String, AnimalPose.Channels> from = DokiRig.channels(kind, blendFromClip,
					blendFromSeconds);
			if (from != null)
				now = DokiRig.blend(from, now, alpha);
		}
		// Revolt is layered on top as extra pitch.
		double revolt = revoltBlendPrev + (revoltBlend - revoltBlendPrev) * partial;
		if (revolt > 0.001)
			now = revoltPose(now, revolt);
		// A pose covering exactly the rig's bones is used as is; otherwise the rig fills in the rest.
		if (now.size() == p.bones().size() && p.bones().containsAll(now.keySet()))
			return new AnimalPose.Sample(p, now);
		return p.sample(now);
	}

	/**
	 * Adds the Revolt wind-up to a pose: extra pitch on the torso, head and mouth,
	 * scaled by {@code amount}. The input map is left untouched.
	 */
	static Map<String, AnimalPose.Channels> revoltPose(Map<String, AnimalPose.Channels> channels,
			double amount) {
		Map<String, AnimalPose.Channels> out = new LinkedHashMap<>(channels);
		add(out, "torso", -14 * amount);
		add(out, "head", -38 * amount);
		add(out, "mouth", 34 * amount);
		return out;
	}

	private static void add(Map<String, AnimalPose.Channels> channels, String bone, double pitch) {
		AnimalPose.Channels base = channels.get(bone);
		// Channels are copied before the pitch is added, so the caller's map and channels are
		// never changed.
		AnimalPose.Channels c = base == null ? new AnimalPose.Channels() : base.copy();
		c.rotation[0] += pitch;
		channels.put(bone, c);
	}
}
