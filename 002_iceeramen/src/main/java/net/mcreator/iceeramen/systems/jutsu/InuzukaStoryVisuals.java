/*
 * Spawns and drives the server-owned visual entities for the Inuzuka fang drill and feral aura,
 * and sends clone-poof smoke, sounds and bursts to whoever can see an anchor entity. The server
 * spawns a visual with spawn, which sets its owner, kind and heading; later calls to startRise,
 * startDive, startGround and beginFade move it between synced states. Each tick the visual snaps
 * to its owner's mid-height. On the client it records a trail of drill samples and a smoothed axis
 * for the renderer. On the server it fades and removes itself when the owner is gone, the aura's
 * technique ends or a tick cap is hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.AkamaruPupRenderer;
import net.mcreator.iceeramen.entity.renderer.InuzukaStoryVisualRenderer;
import net.mcreator.iceeramen.systems.dungeons.run.isolation.DungeonIsolation;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public final class InuzukaStoryVisuals extends IceeramenModElements.ModElement {
	/**
	 * Only these two kinds exist; configure and readSpawnData turn any value other than
	 * KIND_FERAL_AURA into KIND_FANG_DRILL.
	 */
	public static final int KIND_FANG_DRILL = 0;
	public static final int KIND_FERAL_AURA = 1;

	/**
	 * Synced visual states; readSpawnData clamps received states to the range FORMING..DIVE, so
	 * these numbers must stay contiguous.
	 */
	public static final int STATE_FORMING = 0;
	public static final int STATE_DASH = 1;
	public static final int STATE_FADE = 2;
	public static final int STATE_RISE = 3;
	public static final int STATE_DIVE = 4;

	/**
	 * Fade length for a drill that never launched; a launched drill uses DRILL_LINGER_TICKS
	 * instead, so its trail has time to age out.
	 */
	public static final int DRILL_FADE_TICKS = 12;
	public static final int TRAIL_HOLD_TICKS = 6;
	public static final int TRAIL_TICKS = 26;
	public static final int DRILL_LINGER_TICKS = 26;
	public static final int AURA_FADE_IN_TICKS = 8;
	public static final int AURA_FADE_TICKS = 10;
	/**
	 * Hard lifetime caps compared against the entity's tick count: a drill always goes at 140
	 * ticks, while an aura goes at its own lifetime plus 60.
	 */
	public static final int DRILL_MAX_TICKS = 20 * 7;
	public static final int AURA_MAX_EXTRA_TICKS = 20 * 3;
	public static final float CLONE_POOF_VOLUME = 0.32F;
	public static final float CLONE_POOF_PITCH = 1.85F;

	/**
	 * The visual is a tiny 0.1 by 0.1 entity that gets no velocity updates, because each tick it
	 * positions itself on its owner; the client factory builds it from the spawn packet.
	 */
	public static final EntityType<InuzukaVisualEntity> INUZUKA_VISUAL = (EntityType<InuzukaVisualEntity>) EntityType.Builder
			.<InuzukaVisualEntity>func_220322_a(InuzukaVisualEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(InuzukaVisualEntity::new).func_220321_a(0.1F, 0.1F)
			.func_206830_a("inuzuka_visual").setRegistryName("inuzuka_visual");

	/**
	 * The renderer model handlers are registered only on the physical client, so a dedicated
	 * server never loads those renderer classes.
	 */
	public InuzukaStoryVisuals(IceeramenModElements instance) {
		super(instance, 2620);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			FMLJavaModLoadingContext.get().getModEventBus().register(new InuzukaStoryVisualRenderer.ModelRegisterHandler());
		});
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
			FMLJavaModLoadingContext.get().getModEventBus().register(new AkamaruPupRenderer.ModelRegisterHandler());
		});
	}

	@Override
	public void initElements() {
		// Both entity types must be added here to be registered.
		elements.entities.add(() -> INUZUKA_VISUAL);
		elements.entities.add(() -> AkamaruPupEntity.TYPE);
	}

	@Nullable
	static InuzukaVisualEntity spawn(LivingEntity owner, int kind, int spinUpTicks, int lifetime, double headingX, double headingZ) {
		if (owner == null || !(owner.field_70170_p instanceof ServerWorld))
			return null;
		InuzukaVisualEntity visual = new InuzukaVisualEntity(INUZUKA_VISUAL, owner.field_70170_p);
		visual.configure(owner, kind, spinUpTicks, lifetime, headingX, headingZ);
		return owner.field_70170_p.func_217376_c(visual) ? visual : null;
	}

	/**
	 * The clone poof at the body's feet: a smoke burst and a puff sound for
	 * every viewer.
	 */
	public static void cloneSmoke(LivingEntity body, boolean full) {
		if (body == null || !(body.field_70170_p instanceof ServerWorld))
			return;
		cloneSmokeAt(body, body.func_213303_ch(), full);
	}

	/**
	 * The poof at a given position, shown to the anchor's viewers.
	 */
	public static void cloneSmokeAt(LivingEntity anchor, Vector3d feet, boolean full) {
		if (anchor == null || feet == null || !(anchor.field_70170_p instanceof ServerWorld))
			return;
		// The seed mixes entity id, age and a floored position hash, so every viewer gets the same
		// smoke pattern; for example, id 5, age 40 and feet at x 1, z 2 give 155 + 40 + floor(7 +
		// 26) = 228.
		int seed = anchor.func_145782_y() * 31 + anchor.field_70173_aa
				+ MathHelper.func_76128_c(feet.field_72450_a * 7 + feet.field_72449_c * 13);
		// The smoke is raised 0.35 above the feet, and the sound below is placed 0.7 above them.
		Vector3d smoke = feet.func_72441_c(0.0, 0.35, 0.0);
		for (ServerPlayerEntity viewer : viewers(anchor)) {
			JutsuVisualBurstNetwork.sendTo(viewer, 14, smoke, new Vector3d(0, 1, 0), 1.0F, 0, seed);
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187534_aX, SoundCategory.PLAYERS,
					feet.field_72450_a, feet.field_72448_b + 0.7, feet.field_72449_c, CLONE_POOF_VOLUME, CLONE_POOF_PITCH));
		}
	}

	/**
	 * NPC anchors reuse their encounter's boss-bar viewer list. Any other anchor goes to players
	 * within a squared distance of 4096 who pass the dungeon isolation check, and an anchor in a
	 * client world reaches nobody.
	 */
	static List<ServerPlayerEntity> viewers(LivingEntity anchor) {
		if (anchor instanceof ShinobiNpcEntity.CustomEntity)
			return NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) anchor);
		if (!(anchor.field_70170_p instanceof ServerWorld))
			return Collections.emptyList();
		// Nearby players, filtered by dungeon-instance isolation.
		return ((ServerWorld) anchor.field_70170_p)
				.func_217490_a(player -> player.func_70068_e(anchor) <= 4096.0 && DungeonIsolation.canTrack(player, anchor));
	}

	/** Looks up a mod sound by registry name. */
	static SoundEvent inuzukaSound(String name) {
		// playFor ignores a null sound, so an unregistered name gives silence rather than an
		// error.
		return IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
	}

	/**
	 * Sends the sound packet directly to each viewer, so players outside viewers(anchor) never
	 * hear it.
	 */
	static void playFor(LivingEntity anchor, SoundEvent sound, Vector3d at, float volume, float pitch) {
		if (sound == null || anchor == null || at == null)
			return;
		for (ServerPlayerEntity viewer : viewers(anchor))
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.PLAYERS, at.field_72450_a,
					at.field_72448_b, at.field_72449_c, volume, pitch));
	}

	/**
	 * Sends the burst once per viewer; a null direction is passed through unchecked.
	 */
	static void burstFor(LivingEntity anchor, int effectId, Vector3d at, Vector3d direction, float scale, int variant, int seed) {
		if (anchor == null || at == null)
			return;
		for (ServerPlayerEntity viewer : viewers(anchor))
			JutsuVisualBurstNetwork.sendTo(viewer, effectId, at, direction, scale, variant, seed);
	}

	/**
	 * FORMING and FADE are not launched states, so recordFlight neither samples them nor adds arc
	 * length during them.
	 */
	public static boolean isLaunchedState(int state) {
		return state == STATE_RISE || state == STATE_DIVE || state == STATE_DASH;
	}

	/**
	 * A server-spawned, client-rendered marker that follows its owner and carries all its display
	 * state in synced data parameters.
	 */
	public static final class InuzukaVisualEntity extends Entity
			implements IEntityAdditionalSpawnData, JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * STATE_AGE stores the entity tick count at the moment the state last changed, not an
		 * elapsed count; fade timing subtracts it from the current tick count.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> KIND = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE_AGE = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> SPIN_UP = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LIFETIME = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> HEADING_X = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HEADING_Y = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HEADING_Z = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(InuzukaVisualEntity.class, DataSerializers.field_187192_b);

		/**
		 * Client-only registry for renderers; weak keys let collected entities drop out, and every
		 * access locks the set because renderers may read it from another thread.
		 */
		private static final Set<InuzukaVisualEntity> CLIENT_LIVE = Collections.newSetFromMap(new WeakHashMap<>());

		/** The drill's default attitude — the drill is conical about world-up. */
		private static final Vector3d UP = new Vector3d(0, 1, 0);

		/**
		 * How far one tick moves the drill's axis toward the wanted direction;
		 * the axis lerps instead of snapping.
		 */
		private static final double AXIS_FOLLOW = 0.55;

		/** Below this per-tick speed the axis follows the heading instead of the velocity. */
		private static final double AXIS_MIN_SPEED = 0.2;

		/**
		 * Trail sample: {x, y, z, axisX, axisY, axisZ, arcLength, tick, grounded, feetY}.
		 * <p>
		 * One sample per client tick while the drill is launched; samples older
		 * than {@code TRAIL_TICKS} or beyond {@code TRAIL_POINTS} are dropped.
		 */
		private final java.util.ArrayDeque<double[]> trail = new java.util.ArrayDeque<>();
		/**
		 * At one sample per tick, the 26-tick age limit normally removes samples before this
		 * 96-point limit is reached.
		 */
		public static final int TRAIL_POINTS = 96;
		/**
		 * Indices into a trail sample; the y and z values follow each x index, and TRAIL_GROUND
		 * holds 1 or 0.
		 */
		public static final int TRAIL_X = 0, TRAIL_AXIS_X = 3, TRAIL_ARC = 6, TRAIL_TICK = 7, TRAIL_GROUND = 8, TRAIL_FEET_Y = 9;

		/**
		 * Set only by configure, so it stays null on the client, where ownership falls back to the
		 * synced entity id.
		 */
		private UUID ownerUuid;
		/**
		 * Set by {@code startRise}, never cleared. A launched drill lingers
		 * for the trail's duration when it fades.
		 */
		private boolean launched;
		/** Client-side drill axis, smoothed toward the wanted direction. */
		@Nullable
		private Vector3d axis;
		@Nullable
		private Vector3d previousAxis;
		/** Owner centre on the last recorded tick; used for velocity and arc length. */
		@Nullable
		private Vector3d lastCentre;
		/**
		 * -1 matches no state, so the first launched sample never adds arc length.
		 */
		private int lastState = -1;
		/**
		 * Running distance travelled across consecutive launched ticks; it is stored in each
		 * sample, so renderers can measure along the trail.
		 */
		private double arcLength;

		/** {x, y, z, tick} of the latest dive-to-dash landing. */
		@Nullable
		private double[] impact;

		/**
		 * The packet is ignored here because readSpawnData fills in the synced fields afterwards.
		 */
		public InuzukaVisualEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(INUZUKA_VISUAL, world);
		}

		public InuzukaVisualEntity(EntityType<? extends InuzukaVisualEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			func_189654_d(true);
			field_70158_ak = true;
		}

		/**
		 * Spin-up and lifetime are floored at 1. The heading is made horizontal, and a zero
		 * heading leaves the default (0,0,1) because setHeading rejects it.
		 */
		void configure(LivingEntity owner, int kind, int spinUpTicks, int lifetime, double headingX, double headingZ) {
			ownerUuid = owner.func_110124_au();
			field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			field_70180_af.func_187227_b(KIND, kind == KIND_FERAL_AURA ? KIND_FERAL_AURA : KIND_FANG_DRILL);
			field_70180_af.func_187227_b(SPIN_UP, Math.max(1, spinUpTicks));
			field_70180_af.func_187227_b(LIFETIME, Math.max(1, lifetime));
			field_70180_af.func_187227_b(SEED, owner.func_70681_au().nextInt());
			setHeading(headingX, 0.0, headingZ);
			followOwner(owner);
		}

		@Override
		protected void func_70088_a() {
			// Defaults used until configure or readSpawnData overwrite them.
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(KIND, KIND_FANG_DRILL);
			field_70180_af.func_187214_a(STATE, STATE_FORMING);
			field_70180_af.func_187214_a(STATE_AGE, 0);
			field_70180_af.func_187214_a(SPIN_UP, 10);
			field_70180_af.func_187214_a(LIFETIME, 300);
			field_70180_af.func_187214_a(HEADING_X, 0.0F);
			field_70180_af.func_187214_a(HEADING_Y, 0.0F);
			field_70180_af.func_187214_a(HEADING_Z, 1.0F);
			field_70180_af.func_187214_a(SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed every tick; the position comes only from followOwner.
			func_213317_d(Vector3d.field_186680_a);
			LivingEntity owner = resolveOwner();
			if (owner != null)
				followOwner(owner);

			// The client only records the trail; every fade and removal decision happens on the
			// server and reaches clients through STATE sync and entity removal.
			if (field_70170_p.field_72995_K) {
				recordFlight(owner);
				return;
			}
			// Visuals end with their owner.
			boolean ownerGone = owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != field_70170_p;
			// A fading visual is not restarted, which keeps the first fade tick as its fade start.
			if (ownerGone && getState() != STATE_FADE)
				beginFade();
			// The aura lasts only while Four Legs is active.
			if (getKind() == KIND_FERAL_AURA && getState() != STATE_FADE && (owner == null || !FourLegsTechnique.isActive(owner)))
				beginFade();
			// Example: a launched drill that starts fading at tick 100 is removed at tick 126, an
			// unlaunched one at tick 112, and an aura at tick 110.
			int fadeTicks = getKind() == KIND_FERAL_AURA ? AURA_FADE_TICKS : (launched ? DRILL_LINGER_TICKS : DRILL_FADE_TICKS);
			// For example, an aura with lifetime 300 is removed at tick 360 even if Four Legs is
			// still active.
			int cap = getKind() == KIND_FERAL_AURA ? getLifetime() + AURA_MAX_EXTRA_TICKS : DRILL_MAX_TICKS;
			if ((getState() == STATE_FADE && field_70173_aa >= getStateAge() + fadeTicks) || field_70173_aa >= cap)
				func_70106_y();
		}

		private void followOwner(LivingEntity owner) {
			// Centred on the owner's mid-height; recordFlight uses the same point for trail
			// samples.
			func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.5, owner.func_226281_cx_());
		}

		/**
		 * Only drills record flight, and only on the client, since func_70071_h_ returns right
		 * after calling this there.
		 */
		private void recordFlight(@Nullable LivingEntity owner) {
			if (getKind() != KIND_FANG_DRILL)
				return;
			int state = getState();

			// The axis first: it must exist before this tick's sample is taken.
			if (axis == null)
				// Forming is still vertical; otherwise start along the heading.
				axis = state == STATE_FORMING ? UP : headingOr(UP);
			// The old axis is kept before updating so that axis(partialTicks) can interpolate
			// between the two ticks.
			previousAxis = axis;
			// Without an owner, or while fading, the axis freezes and no samples are added, but
			// the trim below still runs, so a lingering trail shrinks to nothing.
			if (owner != null && state != STATE_FADE) {
				Vector3d centre = new Vector3d(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.5,
						owner.func_226281_cx_());
				Vector3d wanted;
				if (state == STATE_FORMING)
					wanted = UP;
				else if (state == STATE_DIVE)
					wanted = headingOr(axis);
				else {
					// Rise and dash: follow the direction of travel; when barely
					// moving, fall back to the heading.
					Vector3d velocity = lastCentre == null ? Vector3d.field_186680_a : centre.func_178788_d(lastCentre);
					// Comparing squared length with 0.04 means the velocity decides the axis only
					// above 0.2 blocks per tick.
					wanted = velocity.func_189985_c() > AXIS_MIN_SPEED * AXIS_MIN_SPEED ? velocity.func_72432_b() : headingOr(axis);
				}
				// Example: with axis UP and wanted (1,0,0), the blend is (0.55, 0.45, 0), which
				// normalises to about (0.774, 0.633, 0).
				Vector3d blended = axis.func_186678_a(1.0 - AXIS_FOLLOW).func_178787_e(wanted.func_186678_a(AXIS_FOLLOW));
				// Nearly opposite vectors can cancel to almost zero; the axis then snaps to the
				// wanted direction instead of normalising noise.
				axis = blended.func_189985_c() < 1.0e-4 ? wanted : blended.func_72432_b();

				if (isLaunchedState(state)) {
					// Arc length grows only between two launched ticks, so the jump from a forming
					// position into the first rise sample is not counted.
					if (lastCentre != null && isLaunchedState(lastState))
						arcLength += centre.func_72438_d(lastCentre);
					// Dash samples always count as grounded; other states only
					// when the owner is on the ground.
					boolean grounded = state == STATE_DASH || owner.func_233570_aj_();
					// The owner's feet Y is stored beside the centre, so renderers can place
					// ground effects.
					trail.addLast(new double[] {centre.field_72450_a, centre.field_72448_b, centre.field_72449_c, axis.field_72450_a,
							axis.field_72448_b, axis.field_72449_c, arcLength, field_70173_aa, grounded ? 1 : 0, owner.func_226278_cu_()});
					// Marks the tick the dive turned into a ground dash.
					if (state == STATE_DASH && lastState == STATE_DIVE)
						impact = new double[] {owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(), field_70173_aa};
				}
				// Updated only while an owner is present and not fading, so the next velocity is
				// measured from the last seen centre.
				lastCentre = centre;
			}
			lastState = state;

			// Drop samples that are too old or beyond the point limit.
			while (!trail.isEmpty() && (field_70173_aa - trail.peekFirst()[TRAIL_TICK] > TRAIL_TICKS || trail.size() > TRAIL_POINTS))
				trail.removeFirst();
		}

		/**
		 * A heading too short to normalise yields the fallback, which callers pass as UP or the
		 * current axis.
		 */
		private Vector3d headingOr(Vector3d fallback) {
			Vector3d heading = getHeading();
			return heading.func_189985_c() < 1.0e-4 ? fallback : heading.func_72432_b();
		}

		/**
		 * The drill's axis, interpolated between recorded ticks.
		 */
		public Vector3d axis(float partialTicks) {
			// Linear blend of the previous and current axis, renormalised; if the blend collapses
			// to almost zero, the current axis is used.
			if (axis == null)
				return UP;
			Vector3d from = previousAxis == null ? axis : previousAxis;
			Vector3d mixed = from.func_178787_e(axis.func_178788_d(from).func_186678_a(partialTicks));
			return mixed.func_189985_c() < 1.0e-4 ? axis : mixed.func_72432_b();
		}

		/**
		 * A copy of the trail samples, oldest first.
		 */
		public List<double[]> trail() {
			// The list is new but holds the same sample arrays as the trail.
			return new ArrayList<>(trail);
		}

		/**
		 * A copy of the latest impact {x, y, z, tick}, or null.
		 */
		@Nullable
		public double[] impact() {
			// Cloned so callers cannot change the stored impact.
			return impact == null ? null : impact.clone();
		}

		/**
		 * Starts the rise along the given heading and marks the drill launched.
		 */
		void startRise(double headingX, double headingY, double headingZ) {
			// Never reset, so a drill that has risen once always lingers for DRILL_LINGER_TICKS
			// when it fades.
			launched = true;
			setHeading(headingX, headingY, headingZ);
			setState(STATE_RISE);
		}

		/** Starts the dive along the given heading. */
		void startDive(double headingX, double headingY, double headingZ) {
			setHeading(headingX, headingY, headingZ);
			setState(STATE_DIVE);
		}

		/**
		 * Starts a horizontal ground dash along the given heading.
		 */
		void startGround(double headingX, double headingZ) {
			setHeading(headingX, 0.0, headingZ);
			setState(STATE_DASH);
		}

		/**
		 * Stamps the current tick count into STATE_AGE together with the state; both are synced to
		 * clients.
		 */
		private void setState(int state) {
			field_70180_af.func_187227_b(STATE, state);
			field_70180_af.func_187227_b(STATE_AGE, field_70173_aa);
		}

		/**
		 * Normalises the input: for example, (3, 0, 4) becomes (0.6, 0, 0.8). Near-zero input
		 * leaves the heading unchanged.
		 */
		void setHeading(double headingX, double headingY, double headingZ) {
			double length = Math.sqrt(headingX * headingX + headingY * headingY + headingZ * headingZ);
			if (length < 1.0e-4)
				return;
			float x = (float) (headingX / length);
			float y = (float) (headingY / length);
			float z = (float) (headingZ / length);
			// If every component is within 0.01 of the synced value, nothing is written, so tiny
			// heading changes do not trigger a sync.
			if (Math.abs(x - field_70180_af.func_187225_a(HEADING_X)) <= 0.01F && Math.abs(y - field_70180_af.func_187225_a(HEADING_Y)) <= 0.01F
					&& Math.abs(z - field_70180_af.func_187225_a(HEADING_Z)) <= 0.01F)
				return;
			field_70180_af.func_187227_b(HEADING_X, x);
			field_70180_af.func_187227_b(HEADING_Y, y);
			field_70180_af.func_187227_b(HEADING_Z, z);
		}

		/**
		 * Calling this again does not move the fade start, so the removal time set in
		 * func_70071_h_ stays fixed.
		 */
		public void beginFade() {
			if (getState() == STATE_FADE)
				return;
			setState(STATE_FADE);
		}

		public int getKind() {
			return field_70180_af.func_187225_a(KIND);
		}

		public int getState() {
			return field_70180_af.func_187225_a(STATE);
		}

		public int getStateAge() {
			return field_70180_af.func_187225_a(STATE_AGE);
		}

		public int getSpinUpTicks() {
			return field_70180_af.func_187225_a(SPIN_UP);
		}

		public int getLifetime() {
			return field_70180_af.func_187225_a(LIFETIME);
		}

		public int getVisualSeed() {
			return field_70180_af.func_187225_a(SEED);
		}

		public Vector3d getHeading() {
			return new Vector3d(field_70180_af.func_187225_a(HEADING_X), field_70180_af.func_187225_a(HEADING_Y),
					field_70180_af.func_187225_a(HEADING_Z));
		}

		/**
		 * The UUID check wins when known; otherwise the entity id is compared, which is all the
		 * client has.
		 */
		public boolean isOwnedBy(LivingEntity owner) {
			if (owner == null)
				return false;
			if (ownerUuid != null)
				return ownerUuid.equals(owner.func_110124_au());
			return field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y();
		}

		@Nullable
		public LivingEntity resolveOwner() {
			// The fast path looks up the synced id and, on the server, accepts it only if the UUID
			// matches.
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && (ownerUuid == null || ownerUuid.equals(byId.func_110124_au())))
				return (LivingEntity) byId;
			// If the id is stale, the server finds the owner by UUID and writes its current id
			// back to OWNER_ID, so clients follow the right entity.
			if (field_70170_p instanceof ServerWorld && ownerUuid != null) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/** Snapshot of the visuals alive on the client. */
		public static List<InuzukaVisualEntity> clientLive() {
			// Returns a copy taken under the lock, so callers can iterate without holding it.
			synchronized (CLIENT_LIVE) {
				return new ArrayList<>(CLIENT_LIVE);
			}
		}

		@Override
		public void onAddedToWorld() {
			super.onAddedToWorld();
			// Only client instances join the set; removal runs on both sides and does nothing
			// where the entity was never added.
			if (field_70170_p.field_72995_K) {
				synchronized (CLIENT_LIVE) {
					CLIENT_LIVE.add(this);
				}
			}
		}

		@Override
		public void onRemovedFromWorld() {
			super.onRemovedFromWorld();
			synchronized (CLIENT_LIVE) {
				CLIENT_LIVE.remove(this);
			}
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			// Only NPC owners supply a privacy caster; visuals owned by players return null.
			LivingEntity owner = resolveOwner();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 96.0 * 96.0;
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(getKind());
			buffer.func_150787_b(getState());
			buffer.func_150787_b(getStateAge());
			buffer.func_150787_b(getSpinUpTicks());
			buffer.func_150787_b(getLifetime());
			buffer.writeFloat(field_70180_af.func_187225_a(HEADING_X));
			buffer.writeFloat(field_70180_af.func_187225_a(HEADING_Y));
			buffer.writeFloat(field_70180_af.func_187225_a(HEADING_Z));
			buffer.writeInt(getVisualSeed());
			buffer.func_150787_b(field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Every received value is bounded. The state is clamped to 0..4, spin-up to 1..200,
			// lifetime to 1..12000 and the age to at least 0. Heading components are clamped to
			// -1..1 and kept only if all three are finite; otherwise the defaults stay.
			StrictPacketValidator.requirePayload(buffer, "Inuzuka visual spawn data");
			field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			int kind = buffer.func_150792_a();
			field_70180_af.func_187227_b(KIND, kind == KIND_FERAL_AURA ? KIND_FERAL_AURA : KIND_FANG_DRILL);
			field_70180_af.func_187227_b(STATE, MathHelper.func_76125_a(buffer.func_150792_a(), STATE_FORMING, STATE_DIVE));
			field_70180_af.func_187227_b(STATE_AGE, Math.max(0, buffer.func_150792_a()));
			field_70180_af.func_187227_b(SPIN_UP, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 200));
			field_70180_af.func_187227_b(LIFETIME, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 12000));
			float headingX = buffer.readFloat();
			float headingY = buffer.readFloat();
			float headingZ = buffer.readFloat();
			if (Float.isFinite(headingX) && Float.isFinite(headingY) && Float.isFinite(headingZ)) {
				field_70180_af.func_187227_b(HEADING_X, MathHelper.func_76131_a(headingX, -1.0F, 1.0F));
				field_70180_af.func_187227_b(HEADING_Y, MathHelper.func_76131_a(headingY, -1.0F, 1.0F));
				field_70180_af.func_187227_b(HEADING_Z, MathHelper.func_76131_a(headingZ, -1.0F, 1.0F));
			}
			field_70180_af.func_187227_b(SEED, buffer.readInt());
			// Copying the server's tick count lines the client's clock up with the synced
			// STATE_AGE, so the trail ages against the same tick numbers.
			field_70173_aa = Math.max(0, buffer.func_150792_a());
			// Trailing bytes make the validator reject the payload, so writeSpawnData and this
			// method must change together.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Inuzuka visual spawn data");
		}
	}
}
