/*
 * A stationary entity stands for one objective of one mission instance and carries an interaction
 * action, a visual and a hold duration. create and spawn check the anchor and call configure,
 * which validates identity and presentation and writes action, visual and hold ticks into synced
 * entity data as enum ordinals; the getters read them back with fallbacks for unknown ordinals.
 * Saving stores identity and presentation by enum name, and loading reruns the same checks,
 * flagging the prop invalid on any failure. On the server, ticking drops invalid props and every
 * 100 ticks asks VillageMissionInteractionService whether the prop is still valid. Per-visual
 * boxes give the presentation, interaction and render volumes.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Non-physical prop bound to one objective of one mission instance, used for
 * take and hold-inspect interactions.
 */
public final class VillageMissionObjectivePropEntity extends Entity {
	/**
	 * Hold-inspect props must be configured with exactly this many hold ticks; take props must use
	 * 0.
	 */
	public static final int INSPECTION_HOLD_TICKS = 40;
	/**
	 * Limit applies to the trimmed objective id.
	 */
	public static final int MAX_OBJECTIVE_ID_LENGTH = 128;
	// Presentation envelopes per visual.
	static final double SURVEY_MARKER_PRESENTATION_RADIUS = 1.3D;
	static final double SURVEY_MARKER_PRESENTATION_HEIGHT = 2.5D;
	static final double RELAY_DEVICE_PRESENTATION_RADIUS = 0.53D;
	static final double RELAY_DEVICE_PRESENTATION_HEIGHT = 4.46875D;
	static final double BLAST_CHARGES_PRESENTATION_RADIUS = 0.35D;
	static final double BLAST_CHARGES_PRESENTATION_HEIGHT = 0.003125D;
	private static final double DEFAULT_PRESENTATION_RADIUS = 0.8D;
	private static final double DEFAULT_PRESENTATION_HEIGHT = 1.25D;
	/**
	 * Added on every side of the presentation box to form the interaction box.
	 */
	private static final double INTERACTION_BOUNDS_PADDING = 0.2D;
	private static final double RENDER_BOUNDS_PADDING = 0.25D;
	/**
	 * Action and visual are saved by enum name rather than ordinal, so saved props keep their
	 * meaning if the enum constants are reordered.
	 */
	private static final String NBT_MISSION_INSTANCE = "MissionInstance";
	private static final String NBT_OBJECTIVE_ID = "ObjectiveId";
	private static final String NBT_INTERACTION_ACTION = "InteractionAction";
	private static final String NBT_INTERACTION_VISUAL = "InteractionVisual";
	private static final String NBT_HOLD_TICKS = "HoldTicks";
	/**
	 * Synced integer slots holding enum ordinals and the hold count; func_70088_a registers their
	 * defaults.
	 */
	private static final DataParameter<Integer> INTERACTION_ACTION = EntityDataManager
			.func_187226_a(VillageMissionObjectivePropEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> INTERACTION_VISUAL = EntityDataManager
			.func_187226_a(VillageMissionObjectivePropEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> HOLD_TICKS = EntityDataManager
			.func_187226_a(VillageMissionObjectivePropEntity.class, DataSerializers.field_187192_b);
	/**
	 * Stays null until configure succeeds; saving writes nothing while it is null or objectiveId
	 * is empty.
	 */
	private UUID missionInstanceId;
	private String objectiveId = "";
	/**
	 * Set at the start of loading and cleared only by configure; while true, the server tick drops
	 * the prop and hasValidMissionIdentity is false.
	 */
	private boolean invalidPersistentState;

	/**
	 * The packet contents are not read, so on this copy the mission id and objective id stay
	 * unset; action, visual and hold ticks come only from synced entity data.
	 */
	public VillageMissionObjectivePropEntity(FMLPlayMessages.SpawnEntity packet, World world) {
		this(VillageMissionObjectivePropElement.TYPE, world);
	}

	public VillageMissionObjectivePropEntity(EntityType<? extends VillageMissionObjectivePropEntity> type,
			World world) {
		super((EntityType<?>) type, world);
		this.field_70145_X = true;
		this.field_70158_ak = false;
		this.func_189654_d(true);
		this.func_184224_h(true);
		this.func_174810_b(true);
	}

	/**
	 * Any validation failure in create throws before the prop is added to the world.
	 */
	public static VillageMissionObjectivePropEntity spawn(ServerWorld world, UUID missionInstanceId,
			String objectiveId, VillageMissionTypes.InteractionAction action,
			VillageMissionTypes.InteractionVisual visual,
			int holdTicks, Vector3d anchor, float yaw) {
		VillageMissionObjectivePropEntity prop = create(world, missionInstanceId, objectiveId, action, visual,
				holdTicks, anchor, yaw);
		world.func_217376_c(prop);
		return prop;
	}

	/** Builds and configures a prop at the anchor without adding it to the world. */
	public static VillageMissionObjectivePropEntity create(ServerWorld world, UUID missionInstanceId,
			String objectiveId, VillageMissionTypes.InteractionAction action,
			VillageMissionTypes.InteractionVisual visual,
			int holdTicks, Vector3d anchor, float yaw) {
		if (world == null)
			throw new IllegalArgumentException("Village mission objective prop requires a server world.");
		// Rejects NaN and infinite coordinates as well as a null anchor.
		if (anchor == null || !Double.isFinite(anchor.field_72450_a) || !Double.isFinite(anchor.field_72448_b)
				|| !Double.isFinite(anchor.field_72449_c))
			throw new IllegalArgumentException("Village mission objective prop requires a finite anchor.");
		VillageMissionObjectivePropEntity prop = new VillageMissionObjectivePropEntity(
				VillageMissionObjectivePropElement.TYPE, world);
		prop.configure(missionInstanceId, objectiveId, action, visual, holdTicks);
		prop.func_70080_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c, yaw, 0.0F);
		prop.field_70126_B = yaw;
		prop.field_70127_C = 0.0F;
		return prop;
	}

	/**
	 * Sets the mission identity and presentation of this prop.
	 */
	public void configure(UUID missionInstanceId, String objectiveId,
			VillageMissionTypes.InteractionAction action, VillageMissionTypes.InteractionVisual visual,
			int holdTicks) {
		// Identity is assigned before presentation is checked, so a throw from
		// validatePresentation leaves the new identity fields set but the synced values unchanged.
		this.missionInstanceId = requireMissionInstanceId(missionInstanceId);
		this.objectiveId = requireObjectiveId(objectiveId);
		validatePresentation(action, visual, holdTicks);
		this.field_70180_af.func_187227_b(INTERACTION_ACTION, action.ordinal());
		this.field_70180_af.func_187227_b(INTERACTION_VISUAL, visual.ordinal());
		this.field_70180_af.func_187227_b(HOLD_TICKS, holdTicks);
		// Clearing the flag is what makes a successfully loaded prop valid again.
		this.invalidPersistentState = false;
	}

	@Override
	protected void func_70088_a() {
		// Defaults of TAKE, OPEN_SCROLL and 0 hold until configure overwrites them.
		this.field_70180_af.func_187214_a(INTERACTION_ACTION, VillageMissionTypes.InteractionAction.TAKE.ordinal());
		this.field_70180_af.func_187214_a(INTERACTION_VISUAL, VillageMissionTypes.InteractionVisual.OPEN_SCROLL.ordinal());
		this.field_70180_af.func_187214_a(HOLD_TICKS, 0);
	}

	@Override
	public void func_70071_h_() {
		super.func_70071_h_();
		// Props stay fixed in place: no physics, gravity or motion.
		this.field_70145_X = true;
		this.func_189654_d(true);
		this.func_213317_d(Vector3d.field_186680_a);
		this.field_70143_R = 0.0F;
		// Server side: drop invalid props, and recheck validity every 100 ticks.
		if (!this.field_70170_p.field_72995_K && (this.invalidPersistentState
				|| this.field_70173_aa % 100 == 0
						&& !VillageMissionInteractionService.isPropStillValid(this)))
			func_70106_y();
	}

	// A missing or malformed saved identity marks the prop for removal on its first tick.
	@Override
	protected void func_70037_a(CompoundNBT compound) {
		// Starting from true means a missing key, a wrong tag type or a caught exception all leave
		// the prop flagged.
		invalidPersistentState = true;
		if (compound.func_186855_b(NBT_MISSION_INSTANCE) && compound.func_150297_b(NBT_OBJECTIVE_ID, 8)
				&& compound.func_150297_b(NBT_INTERACTION_ACTION, 8) && compound.func_150297_b(NBT_INTERACTION_VISUAL, 8)
				&& compound.func_150297_b(NBT_HOLD_TICKS, 99)) {
			try {
				UUID savedMissionInstance = requireMissionInstanceId(
						compound.func_186857_a(NBT_MISSION_INSTANCE));
				String savedObjectiveId = requireObjectiveId(compound.func_74779_i(NBT_OBJECTIVE_ID));
				// valueOf throws IllegalArgumentException for an unknown name, and the catch below
				// handles it like any other failed check.
				VillageMissionTypes.InteractionAction savedAction = VillageMissionTypes.InteractionAction
						.valueOf(compound.func_74779_i(NBT_INTERACTION_ACTION));
				VillageMissionTypes.InteractionVisual savedVisual = VillageMissionTypes.InteractionVisual
						.valueOf(compound.func_74779_i(NBT_INTERACTION_VISUAL));
				int savedHoldTicks = compound.func_74762_e(NBT_HOLD_TICKS);
				// Validating before configure makes a bad presentation fail before any identity
				// field is touched.
				validatePresentation(savedAction, savedVisual, savedHoldTicks);
				configure(savedMissionInstance, savedObjectiveId, savedAction, savedVisual, savedHoldTicks);
			} catch (IllegalArgumentException ignored) {
				// A corrupt marker is not a valid objective and must not resume progress.
				invalidPersistentState = true;
			}
		}
	}

	@Override
	protected void func_213281_b(CompoundNBT compound) {
		// Refuse to persist a prop which has not completed valid server configuration.
		if (missionInstanceId == null || objectiveId.isEmpty())
			return;
		compound.func_186854_a(NBT_MISSION_INSTANCE, missionInstanceId);
		compound.func_74778_a(NBT_OBJECTIVE_ID, objectiveId);
		// Names are read through the ordinal getters, so an out-of-range ordinal would save as
		// CONTACT or NONE and fail validation on the next load.
		compound.func_74778_a(NBT_INTERACTION_ACTION, getInteractionAction().name());
		compound.func_74778_a(NBT_INTERACTION_VISUAL, getInteractionVisual().name());
		compound.func_74768_a(NBT_HOLD_TICKS, getHoldTicks());
	}

	@Override
	public IPacket<?> func_213297_N() {
		return NetworkHooks.getEntitySpawningPacket(this);
	}

	@Nullable
	public UUID getMissionInstanceId() {
		return missionInstanceId;
	}

	public String getMissionObjectiveId() {
		return objectiveId;
	}

	/** Alias of {@link #getMissionObjectiveId()}. */
	public String getObjectiveId() {
		return getMissionObjectiveId();
	}

	/**
	 * Exact per-instance identity: the same authored objective in two separately
	 * spawned missions
	 * never matches.
	 */
	public boolean matchesObjective(UUID missionInstanceId, String objectiveId) {
		return missionInstanceId != null && missionInstanceId.equals(this.missionInstanceId)
				&& objectiveId != null && objectiveId.equals(this.objectiveId);
	}

	public VillageMissionTypes.InteractionAction getInteractionAction() {
		// An out-of-range ordinal falls back to CONTACT or NONE, values configure never accepts.
		return enumByOrdinal(VillageMissionTypes.InteractionAction.values(),
				this.field_70180_af.func_187225_a(INTERACTION_ACTION), VillageMissionTypes.InteractionAction.CONTACT);
	}

	public VillageMissionTypes.InteractionVisual getInteractionVisual() {
		return enumByOrdinal(VillageMissionTypes.InteractionVisual.values(),
				this.field_70180_af.func_187225_a(INTERACTION_VISUAL), VillageMissionTypes.InteractionVisual.NONE);
	}

	public int getHoldTicks() {
		// A negative synced value reads as 0.
		return Math.max(0, this.field_70180_af.func_187225_a(HOLD_TICKS));
	}

	/** Whether this prop requires interaction over {@link #INSPECTION_HOLD_TICKS}. */
	public boolean isHoldInspection() {
		return getInteractionAction() == VillageMissionTypes.InteractionAction.HOLD_INSPECT;
	}

	/** Whether this prop uses the take interaction. */
	public boolean isTakeInteraction() {
		return getInteractionAction() == VillageMissionTypes.InteractionAction.TAKE;
	}

	/**
	 * True only after configure has succeeded and no failed load has flagged the prop.
	 */
	public boolean hasValidMissionIdentity() {
		return !invalidPersistentState && missionInstanceId != null && !objectiveId.isEmpty();
	}

	/** Presentation volume for the configured visual at the current position. */
	public AxisAlignedBB getPresentationBoundingBox() {
		return presentationBoundingBox(getInteractionVisual(), func_213303_ch());
	}

	/** Deterministic presentation AABB of a visual at the given anchor. */
	public static AxisAlignedBB presentationBoundingBox(VillageMissionTypes.InteractionVisual visual, Vector3d anchor) {
		// Depends only on its arguments, so a box can be computed for a visual and anchor before
		// any prop exists. Visuals without their own case, such as OPEN_SCROLL, use radius 0.8 and
		// height 1.25.
		if (visual == null || anchor == null)
			throw new IllegalArgumentException("Objective prop bounds require a visual and anchor.");
		switch (visual) {
			case SURVEY_MARKER:
				return presentationBounds(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
						SURVEY_MARKER_PRESENTATION_RADIUS, SURVEY_MARKER_PRESENTATION_HEIGHT);
			case RELAY_DEVICE:
				return presentationBounds(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
						RELAY_DEVICE_PRESENTATION_RADIUS, RELAY_DEVICE_PRESENTATION_HEIGHT);
			case BLAST_CHARGES:
				return presentationBounds(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
						BLAST_CHARGES_PRESENTATION_RADIUS, BLAST_CHARGES_PRESENTATION_HEIGHT);
			default:
				return presentationBounds(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c,
						DEFAULT_PRESENTATION_RADIUS, DEFAULT_PRESENTATION_HEIGHT);
		}
	}

	/**
	 * Interaction volume: presentation bounds expanded by
	 * {@link #INTERACTION_BOUNDS_PADDING}.
	 */
	public AxisAlignedBB getInteractionBoundingBox() {
		return interactionBoundingBox(getInteractionVisual(), func_213303_ch());
	}

	public static AxisAlignedBB interactionBoundingBox(VillageMissionTypes.InteractionVisual visual, Vector3d anchor) {
		// For a survey marker at y 64 this widens the radius to 1.5 and spans y 63.8 to 66.7.
		return presentationBoundingBox(visual, anchor).func_186662_g(INTERACTION_BOUNDS_PADDING);
	}

	// Render culling bounds, padded beyond the presentation bounds so a visible
	// marker is not culled.
	@Override
	public AxisAlignedBB func_184177_bl() {
		// The three sized visuals pad their presentation box by 0.25; other visuals expand the
		// entity's current box by 1.5 horizontally and 1.0 vertically.
		switch (getInteractionVisual()) {
			case SURVEY_MARKER:
			case RELAY_DEVICE:
			case BLAST_CHARGES:
				return getPresentationBoundingBox().func_186662_g(RENDER_BOUNDS_PADDING);
			default:
				return func_174813_aQ().func_72314_b(1.5D, 1.0D, 1.5D);
		}
	}

	@Override
	public boolean func_70112_a(double distance) {
		// The argument is compared with 96 squared, so it is a squared distance and the cutoff is
		// 96 blocks.
		return distance < 96.0D * 96.0D;
	}

	@Override
	public boolean func_70067_L() {
		return true;
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public void func_70108_f(Entity entityIn) {
		// Do not nudge an objective by ambient collision.
	}

	@Override
	public boolean func_96092_aw() {
		return false;
	}

	@Override
	public boolean func_180427_aV() {
		return true;
	}

	@Override
	public boolean func_70097_a(DamageSource source, float amount) {
		// Props ignore all damage.
		return false;
	}

	@Override
	public void func_70100_b_(PlayerEntity player) {
		// Touching a prop does nothing; interaction is explicit.
	}

	private static UUID requireMissionInstanceId(UUID missionInstanceId) {
		if (missionInstanceId == null)
			throw new IllegalArgumentException("Village mission objective prop requires a mission instance id.");
		return missionInstanceId;
	}

	private static String requireObjectiveId(String objectiveId) {
		// Whitespace is trimmed before the length check: " a " is stored as "a", a 128-character
		// id passes and 129 characters throw.
		String normalized = objectiveId == null ? "" : objectiveId.trim();
		if (normalized.isEmpty() || normalized.length() > MAX_OBJECTIVE_ID_LENGTH)
			throw new IllegalArgumentException("Invalid village mission objective prop objective id.");
		return normalized;
	}

	private static void validatePresentation(VillageMissionTypes.InteractionAction action,
			VillageMissionTypes.InteractionVisual visual, int holdTicks) {
		// CONTACT and NONE are never allowed, HOLD_INSPECT needs exactly 40 ticks, and TAKE needs
		// 0. Other actions get no hold check.
		if (action == null || visual == null)
			throw new IllegalArgumentException(
					"Village mission objective prop requires an action and visual.");
		if (action == VillageMissionTypes.InteractionAction.CONTACT
				|| visual == VillageMissionTypes.InteractionVisual.NONE)
			throw new IllegalArgumentException("Contact objectives do not use village mission objective props.");
		if (action == VillageMissionTypes.InteractionAction.HOLD_INSPECT
				&& holdTicks != INSPECTION_HOLD_TICKS)
			throw new IllegalArgumentException("Inspection props require exactly 40 hold ticks.");
		if (action == VillageMissionTypes.InteractionAction.TAKE && holdTicks != 0)
			throw new IllegalArgumentException("Take props cannot define a hold duration.");
	}

	private static AxisAlignedBB presentationBounds(double x, double y, double z, double radius, double height) {
		// The box grows upward from the anchor's y rather than being centred on it.
		return new AxisAlignedBB(x - radius, y, z - radius, x + radius, y + height, z + radius);
	}

	private static <T> T enumByOrdinal(T[] values, int ordinal, T fallback) {
		// A negative or too-large ordinal yields the fallback instead of throwing.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
	}
}
