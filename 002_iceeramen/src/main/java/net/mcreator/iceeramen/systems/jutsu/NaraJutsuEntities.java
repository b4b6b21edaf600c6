/*
 * Runs two shadow jutsu entities, Shadow Possession and Shadow Strangle. Each grows a flat curved
 * path from the caster, steers it toward the caster's look, and either catches the earliest valid
 * target along it or ends in a miss. The server advances each entity's state machine in synced
 * entity data. It pushes the path points added in each update to tracking clients with
 * ShadowPathAppendS2CPacket, and clients merge them through applyPathAppend. Paths are offsets
 * from the entity position, held in parallel X, Z and cumulative-distance arrays capped at 64
 * points and 25 blocks, and every spawn-data, save and packet read revalidates them.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.NaraJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkHooks;
import net.minecraftforge.fml.network.PacketDistributor;

@IceeramenModElements.ModElement.Tag
public class NaraJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Upper bound on path length for both entity types. Path growth, setPathLength,
	 * trimPathToDistance and requirePathLength all clamp or check against it, and Strangle's
	 * travel also scales its growth by this value.
	 */
	public static final double SHADOW_POSSESSION_MAX_RANGE = 25.0D;
	/**
	 * Possession growth window. tickTravel feeds age / 30 through easeOut, so the path reaches
	 * about 21 of its 25 blocks at age 15 and the full range at age 30, where a shadow that caught
	 * nothing turns into a miss.
	 */
	public static final int SHADOW_POSSESSION_TRAVEL_TICKS = 30;
	/**
	 * Length of the root and silence applied to a caught target and of its possessed mark. In
	 * STATE_HIT the entity lives this long plus SHADOW_POSSESSION_FADE_TICKS past the outcome age.
	 */
	public static final int SHADOW_POSSESSION_TARGET_TRAP_TICKS = 70;
	/**
	 * After a miss the entity stays in STATE_MISS for 40 ages past the outcome before removing
	 * itself. getMissTrapAlpha reaches zero at exactly that point: it fades from 30 to 30 plus the
	 * 10 fade ages.
	 */
	public static final int SHADOW_POSSESSION_MISS_SELF_STUN_TICKS = 40;
	/**
	 * Base half-width of the Possession path strip for normal targets. findFirstTarget adds
	 * max(0.55 × func_213311_cf, 0.34), so a target whose func_213311_cf is 0.6 is caught within
	 * 0.58 + 0.34 = 0.92 of the path. The same value pads multipart footprints.
	 */
	public static final double SHADOW_POSSESSION_STRIP_RADIUS = 0.58D;
	private static final int SHADOW_POSSESSION_MISS_VISUAL_TICKS = 12;
	private static final int SHADOW_POSSESSION_FADE_TICKS = 10;
	/**
	 * Strangle sits in STATE_CHARGE for this many ages after configure, with the caster rooted,
	 * before its path starts to grow.
	 */
	public static final int SHADOW_STRANGLE_CHARGE_TICKS = 20;
	/**
	 * Strangle growth window. Progress counts from the TRAVEL phase start, so the 25-block range
	 * is spread over 60 ages instead of Possession's 30. A path that catches nothing misses at
	 * phase start + 60.
	 */
	public static final int SHADOW_STRANGLE_TRAVEL_TICKS = 60;
	/**
	 * Hold time after a Strangle hit. It sets the target root length, the caster's self-root when
	 * the hit is not a combo, and the start of the final path fade; the entity removes itself 10
	 * ages later.
	 */
	public static final int SHADOW_STRANGLE_HOLD_TICKS = 60;
	public static final int SHADOW_STRANGLE_MISS_SELF_STUN_TICKS = 40;
	/**
	 * Pulses land at elapsed 0, 10, 20, 30, 40 and 50 of the hold. finishHit deals the first one
	 * and tickHold the rest, so all six fall inside the 60-age hold.
	 */
	public static final int SHADOW_STRANGLE_DAMAGE_INTERVAL_TICKS = 10;
	public static final int SHADOW_STRANGLE_DAMAGE_PULSE_COUNT = 6;
	public static final float SHADOW_STRANGLE_TOTAL_DOT_DAMAGE = 25.0F;
	/**
	 * Equals 25.0 / 6 as a float, so six pulses add up to SHADOW_STRANGLE_TOTAL_DOT_DAMAGE.
	 * damagePulse uses only this per-pulse value.
	 */
	public static final float SHADOW_STRANGLE_DAMAGE_PER_PULSE = 4.1666665F;
	/**
	 * Applied to every pulse when the target already carried the shadow-possessed mark at the
	 * moment of the hit: 4.1666665 × 1.35 ≈ 5.625 per pulse, about 33.75 over six pulses.
	 */
	public static final float SHADOW_STRANGLE_COMBO_DAMAGE_MULTIPLIER = 1.35F;
	/**
	 * Wider strip than Possession's (0.72 against 0.58). With the 0.34 minimum width term, a slim
	 * target is caught within 1.06 of the path.
	 */
	public static final double SHADOW_STRANGLE_STRIP_RADIUS = 0.72D;

	/**
	 * Capacity of each path array. At 0.45 spacing the 25-block cap is reached after about 56
	 * segments. Each update can also end with a shorter final segment, though, so the point cap
	 * can stop growth first.
	 */
	private static final int SHADOW_PATH_MAX_POINTS = 64;
	/**
	 * Target distance between path points; readers allow up to 0.51 per segment. A hit trims the
	 * path to the contact distance plus one spacing, so the shadow ends just past the target.
	 */
	private static final double SHADOW_PATH_SAMPLE_SPACING = 0.45D;
	/**
	 * Applied before each appended segment in growCurvedPath, so it limits turning per segment. A
	 * 90 degree turn toward the look takes four segments: 24 + 24 + 24 + 18.
	 */
	private static final float SHADOW_STEER_MAX_DEGREES_PER_TICK = 24.0F;
	/**
	 * Maximum requirement id length, used both when writing and when reading spawn data.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	private static final int SHADOW_STRANGLE_MISS_VISUAL_TICKS = 12;
	private static final int SHADOW_STRANGLE_FADE_TICKS = 10;
	/**
	 * requireNormalCombatSlot accepts slot 0 in addition to ShinobiBuildSystem's normal slots.
	 */
	private static final int NPC_COMBAT_SLOT = 0;
	/**
	 * Tag type ids passed to the CompoundNBT type checks in the readRequiredSaved* helpers.
	 * TAG_ANY_NUMERIC is the type used for the int, float and double reads.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Both types share the same builder settings: no velocity updates, tracking range 96 and
	 * update interval 10. The client factory is the SpawnEntity constructor, which ignores the
	 * packet; client state arrives through readSpawnData.
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<ShadowPossessionEntity> SHADOW_POSSESSION = (EntityType<ShadowPossessionEntity>) EntityType.Builder
			.<ShadowPossessionEntity>func_220322_a(ShadowPossessionEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(ShadowPossessionEntity::new).func_220321_a(1.0F, 0.2F)
			.func_206830_a("nara_shadow_possession").setRegistryName("nara_shadow_possession");
	@SuppressWarnings("unchecked")
	public static final EntityType<ShadowStrangleEntity> SHADOW_STRANGLE = (EntityType<ShadowStrangleEntity>) EntityType.Builder
			.<ShadowStrangleEntity>func_220322_a(ShadowStrangleEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(ShadowStrangleEntity::new).func_220321_a(1.0F, 0.2F)
			.func_206830_a("nara_shadow_strangle").setRegistryName("nara_shadow_strangle");

	/**
	 * Registers ShadowPathAppendS2CPacket as message 91, server to client only. On the client
	 * distribution only, it also adds the renderer model handler to the mod event bus.
	 */
	public NaraJutsuEntities(IceeramenModElements instance) {
		super(instance, 2003);
		elements.addNetworkMessage(91, ShadowPathAppendS2CPacket.class, ShadowPathAppendS2CPacket::encode, ShadowPathAppendS2CPacket::decode,
				ShadowPathAppendS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new NaraJutsuEntityRenderer.ModelRegisterHandler());
	}

	/**
	 * Supplies both entity types to the mod's entity list; each supplier returns the static
	 * instance built above.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> SHADOW_POSSESSION);
		elements.entities.add(() -> SHADOW_STRANGLE);
	}

	/**
	 * Possession shadow. TRAVEL grows the path for up to 30 ages while rooting the caster. The
	 * first valid target on the newly grown part moves it to HIT, which roots that target for 70
	 * ages; otherwise it ends in MISS. The server makes every transition, and clients only receive
	 * synced data, spawn data and path appends.
	 */
	public static class ShadowPossessionEntity extends Entity implements IEntityAdditionalSpawnData, ShadowPathReceiver {
		public static final int STATE_TRAVEL = 0;
		public static final int STATE_HIT = 1;
		public static final int STATE_MISS = 2;

		/**
		 * Synced horizontal head direction. setShadowDirection, the only writer after
		 * registration, always writes DIR_Y as 0.
		 */
		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		/**
		 * Synced path length, kept equal to the cumulative distance of the last stored point.
		 * Renderers read it through getPathLength, and copyPathPoints uses it for its fallback.
		 */
		private static final DataParameter<Float> PATH_LENGTH = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		/**
		 * Fallback trap centre, used by getTrapCenter once the target is gone or is not living.
		 * configure sets it to the raised origin and a hit sets it to the hit position.
		 */
		private static final DataParameter<Float> HIT_X = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187193_c);
		/**
		 * Entity id of the caught target, -1 until a hit. getTargetEntity treats any value of 0 or
		 * below as no target.
		 */
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(ShadowPossessionEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(ShadowPossessionEntity.class, DataSerializers.field_187192_b);
		/**
		 * Age at which HIT or MISS was decided. The -1000 default is the lowest value
		 * requireTickMarker accepts.
		 */
		private static final DataParameter<Integer> OUTCOME_TICK = EntityDataManager.func_187226_a(ShadowPossessionEntity.class,
				DataSerializers.field_187192_b);

		private UUID ownerUuid;
		/**
		 * Cached owner entity id, refreshed whenever getOwnerLiving resolves the owner.
		 * resolveOwnerLiving only accepts an entity found by this id when its UUID equals
		 * ownerUuid.
		 */
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		/**
		 * Set once clearActive has notified NaraJutsuCastHelper. It is saved, so a reloaded entity
		 * does not release the active record a second time.
		 */
		private boolean activeCleared;
		/**
		 * Last normalized horizontal direction. It serves as the fallback when the synced DIR
		 * values are too short to normalize.
		 */
		private Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);
		/**
		 * Owner position at configure, without the small lift the entity gets. It is the anchor
		 * for the caster's self-root while the path travels.
		 */
		private Vector3d castAnchor = Vector3d.field_186680_a;
		/**
		 * Path points as X/Z offsets from the entity position, with pathDistance[i] the cumulative
		 * length up to point i. Point 0 is the origin, and pathPointCount is the number of filled
		 * entries.
		 */
		private final double[] pathX = new double[SHADOW_PATH_MAX_POINTS];
		private final double[] pathZ = new double[SHADOW_PATH_MAX_POINTS];
		private final double[] pathDistance = new double[SHADOW_PATH_MAX_POINTS];
		private int pathPointCount;
		/**
		 * Render snapshot. getPathPoints rebuilds it only while pathPointSnapshotDirty is set, and
		 * every setPathLength call sets that flag.
		 */
		private Vector3d[] pathPointSnapshot = new Vector3d[] { Vector3d.field_186680_a };
		private boolean pathPointSnapshotDirty = true;

		/**
		 * Constructor used by the custom client factory; the spawn packet is not read here.
		 */
		public ShadowPossessionEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SHADOW_POSSESSION, world);
		}

		/**
		 * Sets the same three flags that func_70071_h_ re-applies on every call.
		 */
		public ShadowPossessionEntity(EntityType<? extends ShadowPossessionEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Binds the shadow to its caster and must run before the entity is spawned, since
		 * writeSpawnData throws without the owner UUID set here. It takes the caster's flattened
		 * look and resets the path to the single origin point. It places the entity 0.035 above
		 * the caster and records owner, slot and requirement id.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Shadow Possession configuration");
			Vector3d flatLook = flattenLook(requiredOwner);
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, 0.035D, 0.0D);
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Shadow Possession configuration");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(requirementId, "Shadow Possession configuration");
			this.castAnchor = requiredOwner.func_213303_ch();
			setShadowDirection(flatLook);
			resetPath(flatLook);
			setHitPosition(origin);
			// Positioned last. The path offsets and hit tests are measured from this raised
			// origin.
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		/**
		 * Compares by UUID only, so it still matches after the owner's entity id changes. Returns
		 * false when either UUID is missing.
		 */
		public boolean isOwnedBy(Entity owner) {
			return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Forced end, run only when field_72995_K is clear and field_70128_L is not set. It clears
		 * the nara_shadow root and silence this owner applied to caster and target. The possessed
		 * mark is dropped only when clearing the target actually removed something. Then the
		 * active record is released and the entity removed.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			LivingEntity owner = getOwnerLiving();
			Entity target = getTargetEntity();
			CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			boolean clearedTargetControl = CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "nara_shadow");
			if (clearedTargetControl) {
				NaraJutsuCastHelper.clearShadowPossessed(target);
			}
			clearActive(owner);
			func_70106_y();
		}

		/**
		 * Registered defaults: direction +Z, path length 1, target -1, TRAVEL and outcome age
		 * -1000.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(PATH_LENGTH, 1.0F);
			this.field_70180_af.func_187214_a(HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Z, 0.0F);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_TRAVEL);
			this.field_70180_af.func_187214_a(OUTCOME_TICK, -1000);
		}

		/**
		 * Runs inside a JutsuEffectContext scope that try-with-resources closes even on the early
		 * returns. A missing or dead owner ends the shadow in any state. TRAVEL grows and tests
		 * the path, HIT waits 80 ages from the outcome (70 trap plus 10 fade), and MISS waits 40.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				// A cancelled native area ends this call before super.func_70071_h_ runs.
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				// When field_72995_K is set, only the shared update and flag resets run; every
				// decision below happens on the other side.
				if (this.field_70170_p.field_72995_K)
					return;
				LivingEntity owner = getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					finishAndRemove(owner);
					return;
				}
				int state = getState();
				if (state == STATE_TRAVEL) {
					tickTravel(owner);
				} else if (state == STATE_HIT) {
					// HIT ends when the 70-age trap and the 10 fade ages have passed, the same age
					// at which getVisualAlpha's fade reaches zero.
					if (this.field_70173_aa >= getOutcomeTick() + SHADOW_POSSESSION_TARGET_TRAP_TICKS + SHADOW_POSSESSION_FADE_TICKS) {
						finishAndRemove(owner);
					}
				} else if (this.field_70173_aa >= getOutcomeTick() + SHADOW_POSSESSION_MISS_SELF_STUN_TICKS) {
					finishAndRemove(owner);
				}
			}
		}

		/**
		 * Normalizes the synced direction and falls back to the local direction field if the
		 * synced vector is too short.
		 */
		public Vector3d getShadowDirection() {
			Vector3d synced = new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z));
			return safeNormalize(synced, this.direction);
		}

		public float getPathLength() {
			return this.field_70180_af.func_187225_a(PATH_LENGTH);
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getOutcomeTick() {
			return this.field_70180_af.func_187225_a(OUTCOME_TICK);
		}

		/**
		 * Possession has no growth animation between updates, so partialTicks is ignored and the
		 * synced length is returned.
		 */
		public float getCurrentLength(float partialTicks) {
			return getPathLength();
		}

		/**
		 * Returns the cached array while nothing has changed. Every caller shares the same
		 * instance, so altering it would alter what other callers see.
		 */
		public Vector3d[] getPathPoints() {
			if (this.pathPointSnapshotDirty) {
				this.pathPointSnapshot = copyPathPoints(this.pathX, this.pathZ, this.pathPointCount, getShadowDirection(), getPathLength());
				this.pathPointSnapshotDirty = false;
			}
			return this.pathPointSnapshot;
		}

		/**
		 * Path alpha grows over the first 5 ages through smoothstep. In HIT it is multiplied by a
		 * fade running from outcome+70 to outcome+80. Example: outcome 12 at age 87 gives (87 −
		 * 82) / 10 = 0.5, smoothstep 0.5, so alpha 0.5. MISS takes the larger of the path alpha
		 * and the miss-ring alpha.
		 */
		public float getVisualAlpha(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			float grow = smoothstep(MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F));
			int state = getState();
			if (state == STATE_HIT) {
				float fadeStart = getOutcomeTick() + SHADOW_POSSESSION_TARGET_TRAP_TICKS;
				float fade = 1.0F - smoothstep(MathHelper.func_76131_a((age - fadeStart) / SHADOW_POSSESSION_FADE_TICKS, 0.0F, 1.0F));
				return grow * fade;
			}
			if (state == STATE_MISS) {
				return Math.max(getMissPathAlpha(partialTicks), getMissTrapAlpha(partialTicks));
			}
			return grow;
		}

		/**
		 * In MISS the path fades out over 12 ages from the outcome. In other states this defers to
		 * getVisualAlpha, which calls back here only in MISS, so the two methods never loop.
		 */
		public float getMissPathAlpha(float partialTicks) {
			if (getState() != STATE_MISS)
				return getVisualAlpha(partialTicks);
			float age = this.field_70173_aa + partialTicks - getOutcomeTick();
			return 1.0F - smoothstep(MathHelper.func_76131_a(age / SHADOW_POSSESSION_MISS_VISUAL_TICKS, 0.0F, 1.0F));
		}

		/**
		 * The miss ring grows over 4 ages, then fades between 30 and 40 ages after the outcome,
		 * ending when the server removes the entity at outcome+40.
		 */
		public float getMissTrapAlpha(float partialTicks) {
			if (getState() != STATE_MISS)
				return 0.0F;
			float age = this.field_70173_aa + partialTicks - getOutcomeTick();
			float grow = smoothstep(MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F));
			float fade = 1.0F
					- smoothstep(MathHelper.func_76131_a((age - 30.0F) / SHADOW_POSSESSION_FADE_TICKS, 0.0F, 1.0F));
			return grow * fade;
		}

		/**
		 * The hit ring grows over 4 ages and fades from 60 to 70 ages after the hit, so it is gone
		 * 10 ages before the path alpha in getVisualAlpha reaches zero.
		 */
		public float getTrapAlpha(float partialTicks) {
			if (getState() != STATE_HIT)
				return 0.0F;
			float age = this.field_70173_aa + partialTicks;
			float sinceHit = age - getOutcomeTick();
			float grow = smoothstep(MathHelper.func_76131_a(sinceHit / 4.0F, 0.0F, 1.0F));
			float fade = 1.0F
					- smoothstep(MathHelper.func_76131_a((sinceHit - 60.0F) / SHADOW_POSSESSION_FADE_TICKS, 0.0F, 1.0F));
			return grow * fade;
		}

		/**
		 * Follows a live living target so the ring tracks it. Otherwise it falls back to the
		 * synced HIT position.
		 */
		public Vector3d getTrapCenter(float partialTicks) {
			Entity target = getTargetEntity();
			if (target instanceof LivingEntity && target.func_70089_S()) {
				return target.func_213303_ch();
			}
			return new Vector3d(this.field_70180_af.func_187225_a(HIT_X), this.field_70180_af.func_187225_a(HIT_Y),
					this.field_70180_af.func_187225_a(HIT_Z));
		}

		/**
		 * One TRAVEL step. It re-roots the caster at castAnchor for 2 ages on every call and grows
		 * the path to 25 × easeOut(age / 30). It tests only the segments added this call, then
		 * sends those points to clients. Example: at age 1, easeOut(1/30) ≈ 0.086 gives a target
		 * length of about 2.15, added as four 0.45 segments and one 0.35 segment.
		 */
		private void tickTravel(LivingEntity owner) {
			CombatControlStatusSystem.rootAndSilenceFrom(owner, owner, 2, this.castAnchor);
			float progress = MathHelper.func_76131_a(this.field_70173_aa / (float) SHADOW_POSSESSION_TRAVEL_TICKS, 0.0F, 1.0F);
			// Taken before growth, so hit tests and the client packet cover only the points added
			// during this call.
			int firstNewPointIndex = this.pathPointCount;
			// growCurvedPath returns false only when the entity was removed while growing, so the
			// caster's root is cleared before finishing.
			if (!growCurvedPath(owner, SHADOW_POSSESSION_MAX_RANGE * easeOut(progress))) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
				finishAndRemove(owner);
				return;
			}
			TargetHit hit = findFirstTarget(owner, firstNewPointIndex);
			if (hit != null) {
				finishHit(owner, hit);
				// finishHit has already trimmed the path, so the packet carries the trimmed
				// points. If trimming left nothing new, sendPathAppend sends nothing and returns
				// true.
				if (!sendPathAppend(this, firstNewPointIndex, this.pathX, this.pathZ, this.pathPointCount)) {
					finishAndRemove(owner);
				}
				return;
			}
			// A false return means the new points failed validation. The caster's root, re-applied
			// on every TRAVEL call, is cleared before removal.
			if (!sendPathAppend(this, firstNewPointIndex, this.pathX, this.pathZ, this.pathPointCount)) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
				finishAndRemove(owner);
				return;
			}
			// Checked after the send, so the last grown points reach clients before MISS is set.
			if (this.field_70173_aa >= SHADOW_POSSESSION_TRAVEL_TICKS) {
				finishMiss(owner);
			}
		}

		/**
		 * Picks the target whose contact lies earliest along the path, not the one nearest in
		 * space. The search box spans the new points plus the previous head, from 2 below to 3.2
		 * above the entity, widened by 1.98 on X and Z. A candidate must pass isValidTarget, must
		 * not be suppressed by DeepForestAreaControlSystem, and needs a bounds box in the band
		 * from 1.0 below to 3.4 above.
		 */
		private TargetHit findFirstTarget(LivingEntity owner, int firstNewPointIndex) {
			if (firstNewPointIndex >= this.pathPointCount)
				return null;
			AxisAlignedBB box = pathBounds(firstNewPointIndex, 3.2D).func_72314_b(1.98D, 0.0D, 1.98D);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, box,
					candidate -> isValidTarget(owner, candidate));
			TargetHit best = null;
			for (LivingEntity target : targets) {
				if (this.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner))
					continue;
				if (!MultipartCombatTargets.anyBounds(target,
						surface -> surface.field_72337_e >= this.func_226278_cu_() - 1.0 && surface.field_72338_b <= this.func_226278_cu_() + 3.4))
					continue;
				double allowed = SHADOW_POSSESSION_STRIP_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.34D);
				NearestPoint nearest = nearestPointOnPath(target, allowed, firstNewPointIndex);
				// The strict comparison keeps the earlier candidate on ties.
				if (nearest != null && (best == null || nearest.distanceAlong < best.distanceAlong)) {
					// For targets that MultipartCombatTargets.isMovementRoot accepts, the path
					// contact point is recorded as the hit position; for other targets, their own
					// position is recorded.
					best = new TargetHit(target, nearest.distanceAlong,
							MultipartCombatTargets.isMovementRoot(target) ? nearest.point : target.func_213303_ch());
				}
			}
			return best;
		}

		/**
		 * Revalidates the target and the area suppression, then needs tryRootAndSilenceFrom to
		 * succeed; any failure turns the hit into a miss. On success the path is cut one spacing
		 * past the contact and the synced target, state and outcome age are set. The caster's
		 * travel root is lifted, the target is marked possessed for 70 ages, and the active record
		 * is released.
		 */
		private void finishHit(LivingEntity owner, TargetHit hit) {
			if (!isValidTarget(owner, hit.target)) {
				finishMiss(owner);
				return;
			}
			if (this.field_70170_p instanceof ServerWorld
					&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, hit.target, owner)) {
				finishMiss(owner);
				return;
			}
			if (!CombatControlStatusSystem.tryRootAndSilenceFrom(owner, hit.target, SHADOW_POSSESSION_TARGET_TRAP_TICKS,
					hit.target.func_213303_ch())) {
				finishMiss(owner);
				return;
			}
			trimPathToDistance(hit.distanceAlong + SHADOW_PATH_SAMPLE_SPACING);
			setHitPosition(hit.hitPosition);
			this.field_70180_af.func_187227_b(TARGET_ID, hit.target.func_145782_y());
			this.field_70180_af.func_187227_b(STATE, STATE_HIT);
			// The HIT timers and alphas all count from this age.
			this.field_70180_af.func_187227_b(OUTCOME_TICK, this.field_70173_aa);
			CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			NaraJutsuCastHelper.markShadowPossessed(hit.target, SHADOW_POSSESSION_TARGET_TRAP_TICKS);
			// The arena mission is notified only when isRootAndSilenceRefreshFrom reports true for
			// this owner and target.
			if (CombatControlStatusSystem.isRootAndSilenceRefreshFrom(owner, hit.target, "nara_shadow")) {
				ArenaPvpMissionSystem.onControlApplied(owner, hit.target, "nara_shadow_possession", "nara_shadow",
						SHADOW_POSSESSION_TARGET_TRAP_TICKS);
			}
			clearActive(owner);
		}

		/**
		 * Records the outcome age that the MISS timer and alphas count from, lifts the caster's
		 * travel root and releases the active record. The entity itself stays until outcome+40.
		 */
		private void finishMiss(LivingEntity owner) {
			this.field_70180_af.func_187227_b(STATE, STATE_MISS);
			this.field_70180_af.func_187227_b(OUTCOME_TICK, this.field_70173_aa);
			CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			clearActive(owner);
		}

		/**
		 * Drops any vertical part and normalizes. A zero-length input keeps the previous
		 * direction, because that direction is the fallback.
		 */
		private void setShadowDirection(Vector3d direction) {
			this.direction = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), this.direction);
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, 0.0F);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		/**
		 * Clamps to 0..25 before syncing and marks the render snapshot stale. Every path change
		 * ends up calling this.
		 */
		private void setPathLength(float length) {
			this.field_70180_af.func_187227_b(PATH_LENGTH, MathHelper.func_76131_a(length, 0.0F, (float) SHADOW_POSSESSION_MAX_RANGE));
			this.pathPointSnapshotDirty = true;
		}

		/**
		 * A null position falls back to the entity's current position.
		 */
		private void setHitPosition(Vector3d position) {
			Vector3d safe = position == null ? func_213303_ch() : position;
			this.field_70180_af.func_187227_b(HIT_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(HIT_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(HIT_Z, (float) safe.field_72449_c);
		}

		/**
		 * Leaves one point at the origin with zero length. Older entries past index 0 are ignored
		 * because pathPointCount is 1.
		 */
		private void resetPath(Vector3d initialDirection) {
			this.pathX[0] = 0.0D;
			this.pathZ[0] = 0.0D;
			this.pathDistance[0] = 0.0D;
			this.pathPointCount = 1;
			setShadowDirection(initialDirection);
			setPathLength(0.0F);
			syncPathState();
		}

		/**
		 * Adds segments until the path reaches desiredLength (clamped to 0..25), the arrays hold
		 * 64 points, or 64 iterations pass. Each segment is at most 0.45 long and is steered from
		 * the head direction toward the owner's current flattened look by at most 24 degrees. A
		 * shortened or rejected segment stops growth for this call. The method returns false only
		 * when the entity was removed, and true otherwise, even if nothing was added.
		 */
		private boolean growCurvedPath(LivingEntity owner, double desiredLength) {
			double targetLength = MathHelper.func_151237_a(desiredLength, 0.0D, SHADOW_POSSESSION_MAX_RANGE);
			int guard = 0;
			while (this.pathPointCount < SHADOW_PATH_MAX_POINTS && currentPathLength() + 0.001D < targetLength && guard++ < 64) {
				Vector3d steeredDirection = steerFlatDirection(getShadowDirection(), flattenLook(owner), SHADOW_STEER_MAX_DEGREES_PER_TICK);
				double step = Math.min(SHADOW_PATH_SAMPLE_SPACING, targetLength - currentPathLength());
				// Segments of 0.001 or less are never attempted; rebuildPathDistances and
				// appendPathPoints reject them on the receiving side.
				if (step <= 0.001D || !appendPathSegment(steeredDirection, step)) {
					if (this.field_70128_L)
						return false;
					break;
				}
			}
			syncPathState();
			return true;
		}

		/**
		 * Appends one flat segment from the head, ray-traced against blocks. If
		 * NaraShadowPathGeometry rejects the resolved length, nothing is stored but the head turns
		 * to the requested direction. Otherwise the point is stored and the head follows the
		 * actual segment. Returns true only when the stored segment is within 0.02 of the request.
		 * Example: a 0.45 request cut to 0.30 by a block is stored, but the method returns false.
		 */
		private boolean appendPathSegment(Vector3d direction, double segmentLength) {
			if (this.pathPointCount >= SHADOW_PATH_MAX_POINTS || segmentLength <= 0.001D)
				return false;
			Vector3d safeDirection = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), getShadowDirection());
			int last = Math.max(0, this.pathPointCount - 1);
			Vector3d startLocal = new Vector3d(this.pathX[last], 0.0D, this.pathZ[last]);
			Vector3d intendedLocal = startLocal.func_178787_e(safeDirection.func_186678_a(segmentLength));
			Vector3d resolvedLocal = resolveObstructedPathPoint(startLocal, intendedLocal);
			if (resolvedLocal == null)
				return false;
			double actualLength = new Vector3d(resolvedLocal.field_72450_a - startLocal.field_72450_a, 0.0D,
					resolvedLocal.field_72449_c - startLocal.field_72449_c).func_72433_c();
			if (!NaraShadowPathGeometry.isGeneratedSegmentWithinBounds(actualLength, segmentLength, SHADOW_PATH_SAMPLE_SPACING)) {
				setShadowDirection(safeDirection);
				return false;
			}
			this.pathX[this.pathPointCount] = resolvedLocal.field_72450_a;
			this.pathZ[this.pathPointCount] = resolvedLocal.field_72449_c;
			this.pathDistance[this.pathPointCount] = this.pathDistance[last] + actualLength;
			this.pathPointCount++;
			setShadowDirection(new Vector3d(resolvedLocal.field_72450_a - startLocal.field_72450_a, 0.0D,
					resolvedLocal.field_72449_c - startLocal.field_72449_c));
			setPathLength((float) currentPathLength());
			return actualLength + 0.02D >= segmentLength;
		}

		/**
		 * Traces 0.18 above the entity position from the head to the intended end, using block
		 * colliders and ignoring fluids. Without a block hit the intended point is kept. A block
		 * hit is converted back to local X/Z and bounded by NaraShadowPathGeometry. null is
		 * returned when removeIfDestinationInvalid reports true for the world-space end.
		 */
		private Vector3d resolveObstructedPathPoint(Vector3d startLocal, Vector3d intendedLocal) {
			if (this.field_70170_p == null)
				return intendedLocal;
			Vector3d origin = func_213303_ch();
			Vector3d start = origin.func_72441_c(startLocal.field_72450_a, 0.18D, startLocal.field_72449_c);
			Vector3d end = origin.func_72441_c(intendedLocal.field_72450_a, 0.18D, intendedLocal.field_72449_c);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end))
				return null;
			BlockRayTraceResult ray = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray == null || ray.func_216346_c() != RayTraceResult.Type.BLOCK)
				return intendedLocal;
			Vector3d hit = ray.func_216347_e().func_178788_d(origin);
			return NaraShadowPathGeometry.boundRayHitToRequestedSegment(startLocal, intendedLocal,
					new Vector3d(hit.field_72450_a, 0.0D, hit.field_72449_c));
		}

		/**
		 * World-space box around the points from firstNewPointIndex − 1 to the end, with the index
		 * clamped to the filled range. It reaches from 2 below to height above the entity and has
		 * no horizontal padding of its own.
		 */
		private AxisAlignedBB pathBounds(int firstNewPointIndex, double height) {
			Vector3d origin = func_213303_ch();
			int firstPoint = Math.max(0, Math.min(this.pathPointCount - 1, firstNewPointIndex - 1));
			double minX = origin.field_72450_a + this.pathX[firstPoint];
			double maxX = minX;
			double minZ = origin.field_72449_c + this.pathZ[firstPoint];
			double maxZ = minZ;
			for (int i = firstPoint + 1; i < this.pathPointCount; i++) {
				minX = Math.min(minX, origin.field_72450_a + this.pathX[i]);
				maxX = Math.max(maxX, origin.field_72450_a + this.pathX[i]);
				minZ = Math.min(minZ, origin.field_72449_c + this.pathZ[i]);
				maxZ = Math.max(maxZ, origin.field_72449_c + this.pathZ[i]);
			}
			return new AxisAlignedBB(minX, origin.field_72448_b - 2.0D, minZ, maxX, origin.field_72448_b + height, maxZ);
		}

		/**
		 * Normal targets: projects the target's feet, placed at the shadow's height, onto each new
		 * segment. It keeps the match within allowedDistance that lies earliest along the path,
		 * measured as the cumulative distance at the segment start plus the distance along it.
		 * Multipart targets go to nearestMultipartShadowPoint, which uses the strip radius and a
		 * 3.4 height instead of allowedDistance.
		 */
		private NearestPoint nearestPointOnPath(LivingEntity target, double allowedDistance, int firstNewPointIndex) {
			if (target == null || this.pathPointCount < 2)
				return null;
			Vector3d origin = func_213303_ch();
			if (MultipartCombatTargets.isMovementRoot(target)) {
				return nearestMultipartShadowPoint(target, origin, this.pathX, this.pathZ, this.pathDistance, this.pathPointCount,
						firstNewPointIndex, SHADOW_POSSESSION_STRIP_RADIUS, 3.4D);
			}
			Vector3d feet = new Vector3d(target.func_226277_ct_(), origin.field_72448_b, target.func_226281_cx_());
			NearestPoint best = null;
			// Starting at max(1, …) includes the segment joining the old head to the first new
			// point and skips index 0, which starts no segment.
			for (int i = Math.max(1, firstNewPointIndex); i < this.pathPointCount; i++) {
				Vector3d start = origin.func_72441_c(this.pathX[i - 1], 0.0D, this.pathZ[i - 1]);
				Vector3d end = origin.func_72441_c(this.pathX[i], 0.0D, this.pathZ[i]);
				NearestPoint nearest = nearestPointOnSegment(feet, start, end);
				double distanceAlong = this.pathDistance[i - 1] + nearest.distanceAlong;
				NearestPoint candidate = new NearestPoint(nearest.point, nearest.distance, distanceAlong);
				if (candidate.distance <= allowedDistance && (best == null || candidate.distanceAlong < best.distanceAlong)) {
					best = candidate;
				}
			}
			return best;
		}

		/**
		 * Clamps the distance, lets NaraShadowPathGeometry shorten the arrays, then re-derives the
		 * head direction and length from what remains.
		 */
		private void trimPathToDistance(double distance) {
			double targetDistance = MathHelper.func_151237_a(distance, 0.0D, SHADOW_POSSESSION_MAX_RANGE);
			this.pathPointCount = NaraShadowPathGeometry.trimPathToDistance(targetDistance, this.pathX, this.pathZ, this.pathDistance,
					this.pathPointCount, SHADOW_PATH_SAMPLE_SPACING);
			refreshPathHeadState();
			syncPathState();
		}

		/**
		 * Cumulative distance of the last point, which PATH_LENGTH is kept in step with.
		 */
		private double currentPathLength() {
			return this.pathPointCount <= 0 ? 0.0D : this.pathDistance[this.pathPointCount - 1];
		}

		/**
		 * With a single point there is no segment, so the direction is left as it is and only the
		 * length is synced.
		 */
		private void refreshPathHeadState() {
			if (this.pathPointCount > 1) {
				int last = this.pathPointCount - 1;
				setShadowDirection(new Vector3d(this.pathX[last] - this.pathX[last - 1], 0.0D, this.pathZ[last] - this.pathZ[last - 1]));
			}
			setPathLength((float) currentPathLength());
		}

		private void syncPathState() {
			setPathLength((float) currentPathLength());
		}

		/**
		 * Receiver for path packets, acting only when field_72995_K is set. appendPathPoints
		 * merges the points and keeps the current count when a packet leaves a gap or disagrees
		 * with points already held.
		 */
		@Override
		public void applyPathAppend(int firstPointIndex, float[] relativeX, float[] relativeZ) {
			if (!this.field_70170_p.field_72995_K)
				return;
			this.pathPointCount = appendPathPoints(firstPointIndex, relativeX, relativeZ, this.pathX, this.pathZ, this.pathDistance,
					this.pathPointCount, "Shadow Possession path append");
			refreshPathHeadState();
		}

		/**
		 * Looks up the target by its synced id. Ids of 0 or below, or a missing world, give null.
		 */
		private Entity getTargetEntity() {
			int targetId = this.field_70180_af.func_187225_a(TARGET_ID);
			return targetId <= 0 || this.field_70170_p == null ? null : this.field_70170_p.func_73045_a(targetId);
		}

		/**
		 * Refreshes the cached id, so later lookups by id find the owner's current entity.
		 */
		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
			}
			return owner;
		}

		/**
		 * Releases the caster's active Shadow Possession record at most once for this entity,
		 * whichever path ends it.
		 */
		private void clearActive(LivingEntity owner) {
			if (this.activeCleared)
				return;
			NaraJutsuCastHelper.clearShadowPossession(owner, this);
			this.activeCleared = true;
		}

		private void finishAndRemove(LivingEntity owner) {
			clearActive(owner);
			func_70106_y();
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Spawn payload order, which readSpawnData must mirror field for field: owner id, a
		 * presence flag always written as true, owner UUID, slot, requirement id (max 128),
		 * direction, path length, path points, trap centre, target id, state and outcome age. Each
		 * value is validated before writing, so an unconfigured entity throws here.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Shadow Possession spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Shadow Possession spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Shadow Possession spawn data"));
			buffer.func_211400_a(NaraJutsuCastHelper.requireRequirementId(this.requirementId, "Shadow Possession spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = requireDirectionVector(getShadowDirection(), "Shadow Possession spawn data direction");
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
			buffer.writeFloat(requirePathLength(getPathLength(), "Shadow Possession spawn data path length"));
			writePathPoints(buffer, this.pathX, this.pathZ, this.pathPointCount, "Shadow Possession spawn data path");
			// The current trap centre is sent, so a live living target's position replaces the
			// stored HIT values on the receiving side.
			Vector3d hit = requireFiniteVector(getTrapCenter(0.0F), "Shadow Possession spawn data hit position");
			buffer.writeDouble(hit.field_72450_a);
			buffer.writeDouble(hit.field_72448_b);
			buffer.writeDouble(hit.field_72449_c);
			buffer.func_150787_b(requireOptionalEntityId(this.field_70180_af.func_187225_a(TARGET_ID), "Shadow Possession spawn data target id"));
			buffer.func_150787_b(requireShadowPossessionState(getState(), "Shadow Possession spawn data"));
			buffer.func_150787_b(requireTickMarker(getOutcomeTick(), "Shadow Possession spawn data outcome tick"));
		}

		/**
		 * Reads fields in writeSpawnData order and validates each one. The path's cumulative
		 * distances are rebuilt from the received floats, and the sent length must agree with them
		 * within 0.05. StrictPacketValidator rejects any bytes left over.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Shadow Possession spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Shadow Possession spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Shadow Possession spawn data");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Shadow Possession spawn data");
			setShadowDirection(requireDirectionVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Shadow Possession spawn data direction"));
			float readPathLength = requirePathLength(buffer.readFloat(), "Shadow Possession spawn data path length");
			this.pathPointCount = readPathPoints(buffer, this.pathX, this.pathZ, this.pathDistance, "Shadow Possession spawn data path");
			// Must come after the points are read. It derives the head direction from the last
			// segment, overriding the direction read above whenever there are at least two points.
			refreshPathHeadState();
			requirePathLengthMatches(readPathLength, currentPathLength(), "Shadow Possession spawn data path length");
			setHitPosition(requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Shadow Possession spawn data hit position"));
			this.field_70180_af.func_187227_b(TARGET_ID,
					requireOptionalEntityId(buffer.func_150792_a(), "Shadow Possession spawn data target id"));
			this.field_70180_af.func_187227_b(STATE,
					requireShadowPossessionState(buffer.func_150792_a(), "Shadow Possession spawn data"));
			this.field_70180_af.func_187227_b(OUTCOME_TICK,
					requireTickMarker(buffer.func_150792_a(), "Shadow Possession spawn data outcome tick"));
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Shadow Possession spawn data");
		}

		/**
		 * Reads the keys written by func_213281_b; a missing or non-finite required value throws
		 * IllegalStateException. The owner UUID is optional here. Without it the owner never
		 * resolves, so the next server call to func_70071_h_ removes the entity.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Shadow Possession saved data"),
					"Shadow Possession saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Shadow Possession saved data"),
					"Shadow Possession saved data");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Shadow Possession saved data"), "Shadow Possession saved data");
			this.activeCleared = readRequiredSavedBoolean(compound, "ActiveCleared", "Shadow Possession saved data");
			this.castAnchor = readRequiredSavedVector(compound, "Anchor", "Shadow Possession saved data");
			setShadowDirection(requireDirectionVector(
					readRequiredSavedVector(compound, "Dir", "Shadow Possession saved data"),
					"Shadow Possession saved data direction"));
			float savedPathLength = requirePathLength(
					readRequiredSavedFloat(compound, "PathLength", "Shadow Possession saved data"),
					"Shadow Possession saved data path length");
			this.pathPointCount = readSavedPathPoints(compound, this.pathX, this.pathZ, this.pathDistance, "Shadow Possession saved data path");
			refreshPathHeadState();
			requirePathLengthMatches(savedPathLength, currentPathLength(), "Shadow Possession saved data path length");
			setHitPosition(readRequiredSavedVector(compound, "Hit", "Shadow Possession saved data"));
			this.field_70180_af.func_187227_b(TARGET_ID,
					requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Shadow Possession saved data"),
							"Shadow Possession saved data target id"));
			this.field_70180_af.func_187227_b(STATE,
					requireShadowPossessionState(readRequiredSavedInt(compound, "State", "Shadow Possession saved data"),
							"Shadow Possession saved data"));
			this.field_70180_af.func_187227_b(OUTCOME_TICK,
					requireTickMarker(readRequiredSavedInt(compound, "OutcomeTick", "Shadow Possession saved data"),
							"Shadow Possession saved data outcome tick"));
		}

		/**
		 * Vectors are stored as separate X/Y/Z doubles under the Anchor, Dir and Hit prefixes that
		 * readRequiredSavedVector expects. The path is stored as PathPointCount plus per-index
		 * PathPointX/Z entries. Writing the path runs the same checks as reading, so an
		 * out-of-range path throws on save.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", NaraJutsuCastHelper.requireRequirementId(this.requirementId, "Shadow Possession saved data"));
			compound.func_74757_a("ActiveCleared", this.activeCleared);
			compound.func_74780_a("AnchorX", this.castAnchor.field_72450_a);
			compound.func_74780_a("AnchorY", this.castAnchor.field_72448_b);
			compound.func_74780_a("AnchorZ", this.castAnchor.field_72449_c);
			Vector3d syncedDirection = getShadowDirection();
			compound.func_74780_a("DirX", syncedDirection.field_72450_a);
			compound.func_74780_a("DirY", syncedDirection.field_72448_b);
			compound.func_74780_a("DirZ", syncedDirection.field_72449_c);
			compound.func_74776_a("PathLength", getPathLength());
			writeSavedPathPoints(compound, this.pathX, this.pathZ, this.pathPointCount, "Shadow Possession saved data path");
			compound.func_74780_a("HitX", this.field_70180_af.func_187225_a(HIT_X));
			compound.func_74780_a("HitY", this.field_70180_af.func_187225_a(HIT_Y));
			compound.func_74780_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z));
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("State", getState());
			compound.func_74768_a("OutcomeTick", getOutcomeTick());
		}

		/**
		 * Square area with a radius of at least 32, or path length + 8 if that is larger, reaching
		 * 8 above and below. A full 25-block path gives a radius of 33.
		 */
		public AxisAlignedBB getAreaControlBounds() {
			double radius = Math.max(32.0D, getPathLength() + 8.0D);
			return new AxisAlignedBB(func_226277_ct_() - radius, func_226278_cu_() - 8.0D, func_226281_cx_() - radius,
					func_226277_ct_() + radius, func_226278_cu_() + 8.0D, func_226281_cx_() + radius);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return getAreaControlBounds();
		}

		/**
		 * Accepts any distance below 25,600.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			return distance < 256.0D * 100.0D;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}
	}

	/**
	 * Strangle shadow. CHARGE roots the caster for 20 ages, then TRAVEL grows the path over 60
	 * ages with the same 25-block cap and growth rules as Possession. HIT holds the target through
	 * six damage pulses, and MISS ends the cast. A hit also counts when mayRetainRaidDamage allows
	 * it. A target already marked possessed makes the hit a combo: more damage and no caster hold.
	 */
	public static class ShadowStrangleEntity extends Entity implements IEntityAdditionalSpawnData, ShadowPathReceiver {
		public static final int STATE_CHARGE = 0;
		public static final int STATE_TRAVEL = 1;
		public static final int STATE_HIT = 2;
		public static final int STATE_MISS = 3;

		private static final DataParameter<Float> DIR_X = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Y = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> DIR_Z = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> PATH_LENGTH = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_X = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Y = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> HIT_Z = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(ShadowStrangleEntity.class, DataSerializers.field_187192_b);
		/**
		 * Age at which the current phase began, reset on entering TRAVEL, HIT and MISS. Every
		 * Strangle timer counts from it rather than from the entity's age.
		 */
		private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.func_187226_a(ShadowStrangleEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * True when the caught target was already shadow-possessed. damagePulse, tickHold and the
		 * rendering getters read it.
		 */
		private static final DataParameter<Boolean> COMBO = EntityDataManager.func_187226_a(ShadowStrangleEntity.class,
				DataSerializers.field_187198_h);

		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private boolean activeCleared;
		/**
		 * Pulses already dealt in the current hold, 0..6. The count is saved, so a reloaded entity
		 * resumes from it.
		 */
		private int damagePulses;
		private Vector3d direction = new Vector3d(0.0D, 0.0D, 1.0D);
		private Vector3d castAnchor = Vector3d.field_186680_a;
		private final double[] pathX = new double[SHADOW_PATH_MAX_POINTS];
		private final double[] pathZ = new double[SHADOW_PATH_MAX_POINTS];
		private final double[] pathDistance = new double[SHADOW_PATH_MAX_POINTS];
		private int pathPointCount;
		private Vector3d[] pathPointSnapshot = new Vector3d[] { Vector3d.field_186680_a };
		private boolean pathPointSnapshotDirty = true;

		public ShadowStrangleEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SHADOW_STRANGLE, world);
		}

		public ShadowStrangleEntity(EntityType<? extends ShadowStrangleEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Same setup as Possession's configure, with a 0.04 lift. It also enters CHARGE with the
		 * phase start set to the current age.
		 */
		public void configure(LivingEntity owner, int slot, String requirementId) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Shadow Strangle configuration");
			Vector3d flatLook = flattenLook(requiredOwner);
			Vector3d origin = requiredOwner.func_213303_ch().func_72441_c(0.0D, 0.04D, 0.0D);
			this.ownerId = requiredOwner.func_145782_y();
			this.ownerUuid = requiredOwner.func_110124_au();
			this.slot = requireNormalCombatSlot(slot, "Shadow Strangle configuration");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(requirementId, "Shadow Strangle configuration");
			this.castAnchor = requiredOwner.func_213303_ch();
			setShadowDirection(flatLook);
			resetPath(flatLook);
			setHitPosition(origin);
			this.field_70180_af.func_187227_b(STATE, STATE_CHARGE);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		public boolean isOwnedBy(Entity owner) {
			return owner != null && this.ownerUuid != null && this.ownerUuid.equals(owner.func_110124_au());
		}

		/**
		 * Unlike Possession's cancel, it never touches the possessed mark. It clears nara_shadow
		 * control from caster and target unconditionally before releasing the record and removing
		 * the entity.
		 */
		public void cancelImmediately() {
			if (this.field_70170_p == null || this.field_70170_p.field_72995_K || this.field_70128_L)
				return;
			LivingEntity owner = getOwnerLiving();
			Entity target = getTargetEntity();
			CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			CombatControlStatusSystem.clearRootAndSilenceFrom(target, this.ownerUuid, "nara_shadow");
			clearActive(owner);
			func_70106_y();
		}

		/**
		 * Registered defaults: direction +Z, path length 1, target -1, CHARGE, phase start 0 and
		 * no combo.
		 */
		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(DIR_X, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Y, 0.0F);
			this.field_70180_af.func_187214_a(DIR_Z, 1.0F);
			this.field_70180_af.func_187214_a(PATH_LENGTH, 1.0F);
			this.field_70180_af.func_187214_a(HIT_X, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Y, 0.0F);
			this.field_70180_af.func_187214_a(HIT_Z, 0.0F);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STATE, STATE_CHARGE);
			this.field_70180_af.func_187214_a(PHASE_START_TICK, 0);
			this.field_70180_af.func_187214_a(COMBO, false);
		}

		/**
		 * Same update frame as Possession, with four states. CHARGE and TRAVEL have their own
		 * steps, HIT goes to tickHold (which also decides removal), and MISS is removed 40 ages
		 * after its phase start.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				if (this.field_70170_p.field_72995_K)
					return;
				LivingEntity owner = getOwnerLiving();
				if (owner == null || !owner.func_70089_S()) {
					finishAndRemove(owner);
					return;
				}
				int state = getState();
				if (state == STATE_CHARGE) {
					tickCharge(owner);
				} else if (state == STATE_TRAVEL) {
					tickTravel(owner);
				} else if (state == STATE_HIT) {
					tickHold(owner);
				} else if (this.field_70173_aa >= getPhaseStartTick() + SHADOW_STRANGLE_MISS_SELF_STUN_TICKS) {
					finishAndRemove(owner);
				}
			}
		}

		public Vector3d getShadowDirection() {
			Vector3d synced = new Vector3d(this.field_70180_af.func_187225_a(DIR_X), this.field_70180_af.func_187225_a(DIR_Y),
					this.field_70180_af.func_187225_a(DIR_Z));
			return safeNormalize(synced, this.direction);
		}

		public float getPathLength() {
			return this.field_70180_af.func_187225_a(PATH_LENGTH);
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getPhaseStartTick() {
			return this.field_70180_af.func_187225_a(PHASE_START_TICK);
		}

		public boolean isCombo() {
			return this.field_70180_af.func_187225_a(COMBO);
		}

		/**
		 * Charge ramp: smoothstep over 20 ages from the phase start, and 1 once past CHARGE.
		 */
		public float getChargeProgress(float partialTicks) {
			if (getState() != STATE_CHARGE)
				return 1.0F;
			float age = this.field_70173_aa + partialTicks - getPhaseStartTick();
			return smoothstep(MathHelper.func_76131_a(age / SHADOW_STRANGLE_CHARGE_TICKS, 0.0F, 1.0F));
		}

		/**
		 * No path length is shown during CHARGE; afterwards the synced length is returned and
		 * partialTicks is ignored.
		 */
		public float getCurrentLength(float partialTicks) {
			int state = getState();
			if (state == STATE_CHARGE)
				return 0.0F;
			return getPathLength();
		}

		public Vector3d[] getPathPoints() {
			if (this.pathPointSnapshotDirty) {
				this.pathPointSnapshot = copyPathPoints(this.pathX, this.pathZ, this.pathPointCount, getShadowDirection(), getPathLength());
				this.pathPointSnapshotDirty = false;
			}
			return this.pathPointSnapshot;
		}

		/**
		 * CHARGE fades in over 5 ages from the phase start. HIT has no grow term and fades from 60
		 * to 70 ages after the hit, matching removal at phase start + 70. TRAVEL uses the raw age,
		 * which is at least 20 by then, so the value is 1. MISS takes the larger of the path and
		 * miss-ring alphas.
		 */
		public float getVisualAlpha(float partialTicks) {
			float age = this.field_70173_aa + partialTicks;
			int state = getState();
			if (state == STATE_CHARGE) {
				return smoothstep(MathHelper.func_76131_a((age - getPhaseStartTick()) / 5.0F, 0.0F, 1.0F));
			}
			if (state == STATE_HIT) {
				float sinceHit = age - getPhaseStartTick();
				float fade = 1.0F
						- smoothstep(MathHelper.func_76131_a(
								(sinceHit - SHADOW_STRANGLE_HOLD_TICKS) / SHADOW_STRANGLE_FADE_TICKS, 0.0F, 1.0F));
				return fade;
			}
			if (state == STATE_MISS) {
				return Math.max(getMissPathAlpha(partialTicks), getMissTrapAlpha(partialTicks));
			}
			return smoothstep(MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F));
		}

		/**
		 * In MISS the path fades over 12 ages from the phase start; other states defer to
		 * getVisualAlpha, which only calls back here in MISS.
		 */
		public float getMissPathAlpha(float partialTicks) {
			if (getState() != STATE_MISS)
				return getVisualAlpha(partialTicks);
			float age = this.field_70173_aa + partialTicks - getPhaseStartTick();
			return 1.0F - smoothstep(MathHelper.func_76131_a(age / SHADOW_STRANGLE_MISS_VISUAL_TICKS, 0.0F, 1.0F));
		}

		/**
		 * The miss ring grows over 4 ages and fades between 30 and 40 ages after MISS begins, the
		 * age at which the server removes it.
		 */
		public float getMissTrapAlpha(float partialTicks) {
			if (getState() != STATE_MISS)
				return 0.0F;
			float age = this.field_70173_aa + partialTicks - getPhaseStartTick();
			float grow = smoothstep(MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F));
			float fade = 1.0F
					- smoothstep(MathHelper.func_76131_a((age - 30.0F) / SHADOW_STRANGLE_FADE_TICKS, 0.0F, 1.0F));
			return grow * fade;
		}

		/**
		 * The hold ring grows over 5 ages and fades from 50 to 60 ages after the hit, (age − 60 +
		 * 10) / 10. It is gone when the hold ends, 10 ages before the path fade finishes.
		 */
		public float getHoldAlpha(float partialTicks) {
			if (getState() != STATE_HIT)
				return 0.0F;
			float age = this.field_70173_aa + partialTicks - getPhaseStartTick();
			float grow = smoothstep(MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F));
			float fade = 1.0F
					- smoothstep(MathHelper.func_76131_a((age - SHADOW_STRANGLE_HOLD_TICKS + SHADOW_STRANGLE_FADE_TICKS)
							/ SHADOW_STRANGLE_FADE_TICKS, 0.0F, 1.0F));
			return grow * fade;
		}

		public Vector3d getTrapCenter(float partialTicks) {
			Entity target = getTargetEntity();
			if (target instanceof LivingEntity && target.func_70089_S()) {
				return target.func_213303_ch();
			}
			return new Vector3d(this.field_70180_af.func_187225_a(HIT_X), this.field_70180_af.func_187225_a(HIT_Y),
					this.field_70180_af.func_187225_a(HIT_Z));
		}

		/**
		 * Falls back to 1.8 when there is no live living target.
		 */
		public float getTrapHeight() {
			Entity target = getTargetEntity();
			return target instanceof LivingEntity && target.func_70089_S() ? ((LivingEntity) target).func_213302_cg() : 1.8F;
		}

		/**
		 * At least 0.48, or 0.6 when the target is missing or dead. Unlike getTrapHeight it
		 * accepts any entity, not only living ones.
		 */
		public float getTrapWidth() {
			Entity target = getTargetEntity();
			return target == null || !target.func_70089_S() ? 0.6F : Math.max(0.48F, target.func_213311_cf());
		}

		/**
		 * Blends the target's field_70126_B and field_70177_z by partialTicks, or returns 0
		 * without a live target.
		 */
		public float getTrapYaw(float partialTicks) {
			Entity target = getTargetEntity();
			return target == null || !target.func_70089_S() ? 0.0F
					: MathHelper.func_219799_g(partialTicks, target.field_70126_B, target.field_70177_z);
		}

		/**
		 * Re-roots the caster at castAnchor for 2 ages on each call. At phase start + 20 it
		 * switches to TRAVEL and restarts the phase clock, which tickTravel's progress counts
		 * from.
		 */
		private void tickCharge(LivingEntity owner) {
			CombatControlStatusSystem.rootAndSilenceFrom(owner, owner, 2, this.castAnchor);
			if (this.field_70173_aa >= getPhaseStartTick() + SHADOW_STRANGLE_CHARGE_TICKS) {
				this.field_70180_af.func_187227_b(STATE, STATE_TRAVEL);
				this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
			}
		}

		/**
		 * Same flow as Possession's travel, but progress is (age − phase start) / 60. Thirty ages
		 * into TRAVEL, easeOut(0.5) ≈ 0.84 gives about 21 blocks; a miss is declared at phase
		 * start + 60.
		 */
		private void tickTravel(LivingEntity owner) {
			CombatControlStatusSystem.rootAndSilenceFrom(owner, owner, 2, this.castAnchor);
			float progress = MathHelper.func_76131_a((this.field_70173_aa - getPhaseStartTick()) / (float) SHADOW_STRANGLE_TRAVEL_TICKS, 0.0F, 1.0F);
			int firstNewPointIndex = this.pathPointCount;
			if (!growCurvedPath(owner, SHADOW_POSSESSION_MAX_RANGE * easeOut(progress))) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
				finishAndRemove(owner);
				return;
			}
			TargetHit hit = findFirstTarget(owner, firstNewPointIndex);
			if (hit != null) {
				finishHit(owner, hit);
				if (!sendPathAppend(this, firstNewPointIndex, this.pathX, this.pathZ, this.pathPointCount)) {
					finishAndRemove(owner);
				}
				return;
			}
			if (!sendPathAppend(this, firstNewPointIndex, this.pathX, this.pathZ, this.pathPointCount)) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
				finishAndRemove(owner);
				return;
			}
			if (this.field_70173_aa >= getPhaseStartTick() + SHADOW_STRANGLE_TRAVEL_TICKS) {
				finishMiss(owner);
			}
		}

		/**
		 * A vanished or dead target ends the entity at once. Without a combo the caster is
		 * re-rooted during the first 60 ages. The loop catches up on pulses by elapsed time: pulse
		 * n fires once elapsed reaches 10 × n. With pulse 0 already dealt by finishHit, elapsed 25
		 * has fired pulses 1 and 2. The entity is removed at phase start + 70.
		 */
		private void tickHold(LivingEntity owner) {
			Entity entity = getTargetEntity();
			if (!(entity instanceof LivingEntity) || !entity.func_70089_S()) {
				finishAndRemove(owner);
				return;
			}
			LivingEntity target = (LivingEntity) entity;
			// Clamped at 0, so a phase start ahead of the age cannot make elapsed negative.
			int elapsed = Math.max(0, this.field_70173_aa - getPhaseStartTick());
			// Combos skip this, because finishHit already cleared the caster's root for them.
			if (!isCombo() && elapsed < SHADOW_STRANGLE_HOLD_TICKS) {
				CombatControlStatusSystem.rootAndSilenceFrom(owner, owner, 2, this.castAnchor);
			}
			while (this.damagePulses < SHADOW_STRANGLE_DAMAGE_PULSE_COUNT
					&& elapsed >= this.damagePulses * SHADOW_STRANGLE_DAMAGE_INTERVAL_TICKS) {
				damagePulse(owner, target);
				this.damagePulses++;
			}
			// Removal at phase start + 70 coincides with the end of getVisualAlpha's HIT fade.
			if (this.field_70173_aa >= getPhaseStartTick() + SHADOW_STRANGLE_HOLD_TICKS + SHADOW_STRANGLE_FADE_TICKS) {
				finishAndRemove(owner);
			}
		}

		/**
		 * Same search as Possession's findFirstTarget, with a taller box (3.4), a wider horizontal
		 * margin (2.12), a 3.6 vertical band and the 0.72 strip radius.
		 */
		private TargetHit findFirstTarget(LivingEntity owner, int firstNewPointIndex) {
			if (firstNewPointIndex >= this.pathPointCount)
				return null;
			AxisAlignedBB box = pathBounds(firstNewPointIndex, 3.4D).func_72314_b(2.12D, 0.0D, 2.12D);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, box,
					candidate -> isValidTarget(owner, candidate));
			TargetHit best = null;
			for (LivingEntity target : targets) {
				if (this.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner))
					continue;
				if (!MultipartCombatTargets.anyBounds(target,
						surface -> surface.field_72337_e >= this.func_226278_cu_() - 1.0 && surface.field_72338_b <= this.func_226278_cu_() + 3.6))
					continue;
				double allowed = SHADOW_STRANGLE_STRIP_RADIUS + Math.max(target.func_213311_cf() * 0.55D, 0.34D);
				NearestPoint nearest = nearestPointOnPath(target, allowed, firstNewPointIndex);
				if (nearest != null && (best == null || nearest.distanceAlong < best.distanceAlong)) {
					best = new TargetHit(target, nearest.distanceAlong,
							MultipartCombatTargets.isMovementRoot(target) ? nearest.point : target.func_213303_ch());
				}
			}
			return best;
		}

		/**
		 * Reads the possessed mark before the root attempt. The hit is accepted if the root
		 * succeeds or mayRetainRaidDamage allows it; otherwise it becomes a miss. After the same
		 * trim and sync as Possession, it resets the pulse count and deals the first pulse at
		 * once. The count is then set to 1, so tickHold continues with the pulse at elapsed 10.
		 */
		private void finishHit(LivingEntity owner, TargetHit hit) {
			if (!isValidTarget(owner, hit.target)) {
				finishMiss(owner);
				return;
			}
			if (this.field_70170_p instanceof ServerWorld
					&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, hit.target, owner)) {
				finishMiss(owner);
				return;
			}
			boolean combo = NaraJutsuCastHelper.isShadowPossessed(hit.target);
			if (!CombatControlStatusSystem.tryRootAndSilenceFrom(owner, hit.target, SHADOW_STRANGLE_HOLD_TICKS,
					hit.target.func_213303_ch()) && !CombatControlStatusSystem.mayRetainRaidDamage(owner, hit.target)) {
				finishMiss(owner);
				return;
			}
			trimPathToDistance(hit.distanceAlong + SHADOW_PATH_SAMPLE_SPACING);
			setHitPosition(hit.hitPosition);
			this.field_70180_af.func_187227_b(TARGET_ID, hit.target.func_145782_y());
			this.field_70180_af.func_187227_b(COMBO, combo);
			this.field_70180_af.func_187227_b(STATE, STATE_HIT);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
			this.damagePulses = 0;
			if (combo) {
				CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			} else {
				// The caster stays rooted for the hold unless the target was already possessed.
				CombatControlStatusSystem.rootAndSilenceFrom(owner, owner, SHADOW_STRANGLE_HOLD_TICKS,
						this.castAnchor);
			}
			clearActive(owner);
			damagePulse(owner, hit.target);
			this.damagePulses = 1;
		}

		/**
		 * Restarts the phase clock for the 40-age MISS wait and the miss alphas, lifts the
		 * caster's root and releases the record.
		 */
		private void finishMiss(LivingEntity owner) {
			this.field_70180_af.func_187227_b(STATE, STATE_MISS);
			this.field_70180_af.func_187227_b(PHASE_START_TICK, this.field_70173_aa);
			CombatControlStatusSystem.clearRootAndSilenceFrom(owner, this.ownerUuid, "nara_shadow");
			clearActive(owner);
		}

		/**
		 * Deals 4.1666665, or 5.625 with a combo, through ElementalJutsuDamage.shadowStrangle.
		 * field_70172_ad is zeroed before the call and restored only when func_70097_a returns
		 * false, so a rejected pulse leaves the target's previous value in place.
		 */
		private void damagePulse(LivingEntity owner, LivingEntity target) {
			if (target == null || !target.func_70089_S())
				return;
			float damage = SHADOW_STRANGLE_DAMAGE_PER_PULSE * (isCombo() ? SHADOW_STRANGLE_COMBO_DAMAGE_MULTIPLIER : 1.0F);
			DamageSource source = ElementalJutsuDamage.shadowStrangle(owner);
			int previousHurtResistantTime = target.field_70172_ad;
			target.field_70172_ad = 0;
			if (!target.func_70097_a(source, damage)) {
				target.field_70172_ad = previousHurtResistantTime;
			}
		}

		private void setShadowDirection(Vector3d direction) {
			this.direction = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), this.direction);
			this.field_70180_af.func_187227_b(DIR_X, (float) this.direction.field_72450_a);
			this.field_70180_af.func_187227_b(DIR_Y, 0.0F);
			this.field_70180_af.func_187227_b(DIR_Z, (float) this.direction.field_72449_c);
		}

		/**
		 * Uses Possession's 25-block cap (SHADOW_POSSESSION_MAX_RANGE) as well.
		 */
		private void setPathLength(float length) {
			this.field_70180_af.func_187227_b(PATH_LENGTH, MathHelper.func_76131_a(length, 0.0F, (float) SHADOW_POSSESSION_MAX_RANGE));
			this.pathPointSnapshotDirty = true;
		}

		private void setHitPosition(Vector3d position) {
			Vector3d safe = position == null ? func_213303_ch() : position;
			this.field_70180_af.func_187227_b(HIT_X, (float) safe.field_72450_a);
			this.field_70180_af.func_187227_b(HIT_Y, (float) safe.field_72448_b);
			this.field_70180_af.func_187227_b(HIT_Z, (float) safe.field_72449_c);
		}

		private void resetPath(Vector3d initialDirection) {
			this.pathX[0] = 0.0D;
			this.pathZ[0] = 0.0D;
			this.pathDistance[0] = 0.0D;
			this.pathPointCount = 1;
			setShadowDirection(initialDirection);
			setPathLength(0.0F);
			syncPathState();
		}

		/**
		 * Same growth rules as Possession. tickTravel also passes 25 × easeOut(progress), only
		 * with the slower 60-age progress.
		 */
		private boolean growCurvedPath(LivingEntity owner, double desiredLength) {
			double targetLength = MathHelper.func_151237_a(desiredLength, 0.0D, SHADOW_POSSESSION_MAX_RANGE);
			int guard = 0;
			while (this.pathPointCount < SHADOW_PATH_MAX_POINTS && currentPathLength() + 0.001D < targetLength && guard++ < 64) {
				Vector3d steeredDirection = steerFlatDirection(getShadowDirection(), flattenLook(owner), SHADOW_STEER_MAX_DEGREES_PER_TICK);
				double step = Math.min(SHADOW_PATH_SAMPLE_SPACING, targetLength - currentPathLength());
				if (step <= 0.001D || !appendPathSegment(steeredDirection, step)) {
					if (this.field_70128_L)
						return false;
					break;
				}
			}
			syncPathState();
			return true;
		}

		/**
		 * Same segment rule as Possession: a segment shortened by a block is stored but returns
		 * false, which ends growth for this call.
		 */
		private boolean appendPathSegment(Vector3d direction, double segmentLength) {
			if (this.pathPointCount >= SHADOW_PATH_MAX_POINTS || segmentLength <= 0.001D)
				return false;
			Vector3d safeDirection = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c), getShadowDirection());
			int last = Math.max(0, this.pathPointCount - 1);
			Vector3d startLocal = new Vector3d(this.pathX[last], 0.0D, this.pathZ[last]);
			Vector3d intendedLocal = startLocal.func_178787_e(safeDirection.func_186678_a(segmentLength));
			Vector3d resolvedLocal = resolveObstructedPathPoint(startLocal, intendedLocal);
			if (resolvedLocal == null)
				return false;
			double actualLength = new Vector3d(resolvedLocal.field_72450_a - startLocal.field_72450_a, 0.0D,
					resolvedLocal.field_72449_c - startLocal.field_72449_c).func_72433_c();
			if (!NaraShadowPathGeometry.isGeneratedSegmentWithinBounds(actualLength, segmentLength, SHADOW_PATH_SAMPLE_SPACING)) {
				setShadowDirection(safeDirection);
				return false;
			}
			this.pathX[this.pathPointCount] = resolvedLocal.field_72450_a;
			this.pathZ[this.pathPointCount] = resolvedLocal.field_72449_c;
			this.pathDistance[this.pathPointCount] = this.pathDistance[last] + actualLength;
			this.pathPointCount++;
			setShadowDirection(new Vector3d(resolvedLocal.field_72450_a - startLocal.field_72450_a, 0.0D,
					resolvedLocal.field_72449_c - startLocal.field_72449_c));
			setPathLength((float) currentPathLength());
			return actualLength + 0.02D >= segmentLength;
		}

		private Vector3d resolveObstructedPathPoint(Vector3d startLocal, Vector3d intendedLocal) {
			if (this.field_70170_p == null)
				return intendedLocal;
			Vector3d origin = func_213303_ch();
			Vector3d start = origin.func_72441_c(startLocal.field_72450_a, 0.18D, startLocal.field_72449_c);
			Vector3d end = origin.func_72441_c(intendedLocal.field_72450_a, 0.18D, intendedLocal.field_72449_c);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, end))
				return null;
			BlockRayTraceResult ray = this.field_70170_p.func_217299_a(
					new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (ray == null || ray.func_216346_c() != RayTraceResult.Type.BLOCK)
				return intendedLocal;
			Vector3d hit = ray.func_216347_e().func_178788_d(origin);
			return NaraShadowPathGeometry.boundRayHitToRequestedSegment(startLocal, intendedLocal,
					new Vector3d(hit.field_72450_a, 0.0D, hit.field_72449_c));
		}

		private AxisAlignedBB pathBounds(int firstNewPointIndex, double height) {
			Vector3d origin = func_213303_ch();
			int firstPoint = Math.max(0, Math.min(this.pathPointCount - 1, firstNewPointIndex - 1));
			double minX = origin.field_72450_a + this.pathX[firstPoint];
			double maxX = minX;
			double minZ = origin.field_72449_c + this.pathZ[firstPoint];
			double maxZ = minZ;
			for (int i = firstPoint + 1; i < this.pathPointCount; i++) {
				minX = Math.min(minX, origin.field_72450_a + this.pathX[i]);
				maxX = Math.max(maxX, origin.field_72450_a + this.pathX[i]);
				minZ = Math.min(minZ, origin.field_72449_c + this.pathZ[i]);
				maxZ = Math.max(maxZ, origin.field_72449_c + this.pathZ[i]);
			}
			return new AxisAlignedBB(minX, origin.field_72448_b - 2.0D, minZ, maxX, origin.field_72448_b + height, maxZ);
		}

		/**
		 * Multipart targets use the 0.72 strip radius and a 3.6 height band.
		 */
		private NearestPoint nearestPointOnPath(LivingEntity target, double allowedDistance, int firstNewPointIndex) {
			if (target == null || this.pathPointCount < 2)
				return null;
			Vector3d origin = func_213303_ch();
			if (MultipartCombatTargets.isMovementRoot(target)) {
				return nearestMultipartShadowPoint(target, origin, this.pathX, this.pathZ, this.pathDistance, this.pathPointCount,
						firstNewPointIndex, SHADOW_STRANGLE_STRIP_RADIUS, 3.6D);
			}
			Vector3d feet = new Vector3d(target.func_226277_ct_(), origin.field_72448_b, target.func_226281_cx_());
			NearestPoint best = null;
			for (int i = Math.max(1, firstNewPointIndex); i < this.pathPointCount; i++) {
				Vector3d start = origin.func_72441_c(this.pathX[i - 1], 0.0D, this.pathZ[i - 1]);
				Vector3d end = origin.func_72441_c(this.pathX[i], 0.0D, this.pathZ[i]);
				NearestPoint nearest = nearestPointOnSegment(feet, start, end);
				double distanceAlong = this.pathDistance[i - 1] + nearest.distanceAlong;
				NearestPoint candidate = new NearestPoint(nearest.point, nearest.distance, distanceAlong);
				if (candidate.distance <= allowedDistance && (best == null || candidate.distanceAlong < best.distanceAlong)) {
					best = candidate;
				}
			}
			return best;
		}

		private void trimPathToDistance(double distance) {
			double targetDistance = MathHelper.func_151237_a(distance, 0.0D, SHADOW_POSSESSION_MAX_RANGE);
			this.pathPointCount = NaraShadowPathGeometry.trimPathToDistance(targetDistance, this.pathX, this.pathZ, this.pathDistance,
					this.pathPointCount, SHADOW_PATH_SAMPLE_SPACING);
			refreshPathHeadState();
			syncPathState();
		}

		private double currentPathLength() {
			return this.pathPointCount <= 0 ? 0.0D : this.pathDistance[this.pathPointCount - 1];
		}

		private void refreshPathHeadState() {
			if (this.pathPointCount > 1) {
				int last = this.pathPointCount - 1;
				setShadowDirection(new Vector3d(this.pathX[last] - this.pathX[last - 1], 0.0D, this.pathZ[last] - this.pathZ[last - 1]));
			}
			setPathLength((float) currentPathLength());
		}

		private void syncPathState() {
			setPathLength((float) currentPathLength());
		}

		/**
		 * Same merge as Possession's receiver; only the source name in error messages differs.
		 */
		@Override
		public void applyPathAppend(int firstPointIndex, float[] relativeX, float[] relativeZ) {
			if (!this.field_70170_p.field_72995_K)
				return;
			this.pathPointCount = appendPathPoints(firstPointIndex, relativeX, relativeZ, this.pathX, this.pathZ, this.pathDistance,
					this.pathPointCount, "Shadow Strangle path append");
			refreshPathHeadState();
		}

		private Entity getTargetEntity() {
			int targetId = this.field_70180_af.func_187225_a(TARGET_ID);
			return targetId <= 0 || this.field_70170_p == null ? null : this.field_70170_p.func_73045_a(targetId);
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
			if (owner != null) {
				this.ownerId = owner.func_145782_y();
			}
			return owner;
		}

		/**
		 * Releases the caster's Shadow Strangle record through clearShadowStrangle, at most once
		 * for this entity.
		 */
		private void clearActive(LivingEntity owner) {
			if (this.activeCleared)
				return;
			NaraJutsuCastHelper.clearShadowStrangle(owner, this);
			this.activeCleared = true;
		}

		private void finishAndRemove(LivingEntity owner) {
			clearActive(owner);
			func_70106_y();
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Same layout as Possession's spawn data until the end, where a non-negative phase start
		 * and the combo flag replace the outcome age.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			UUID owner = requireOwnerUuid(this.ownerUuid, "Shadow Strangle spawn data");
			buffer.func_150787_b(requireEntityId(this.ownerId, "Shadow Strangle spawn data owner id"));
			buffer.writeBoolean(true);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Shadow Strangle spawn data"));
			buffer.func_211400_a(NaraJutsuCastHelper.requireRequirementId(this.requirementId, "Shadow Strangle spawn data"),
					REQUIREMENT_ID_PACKET_MAX_LENGTH);
			Vector3d syncedDirection = requireDirectionVector(getShadowDirection(), "Shadow Strangle spawn data direction");
			buffer.writeDouble(syncedDirection.field_72450_a);
			buffer.writeDouble(syncedDirection.field_72448_b);
			buffer.writeDouble(syncedDirection.field_72449_c);
			buffer.writeFloat(requirePathLength(getPathLength(), "Shadow Strangle spawn data path length"));
			writePathPoints(buffer, this.pathX, this.pathZ, this.pathPointCount, "Shadow Strangle spawn data path");
			Vector3d hit = requireFiniteVector(getTrapCenter(0.0F), "Shadow Strangle spawn data hit position");
			buffer.writeDouble(hit.field_72450_a);
			buffer.writeDouble(hit.field_72448_b);
			buffer.writeDouble(hit.field_72449_c);
			buffer.func_150787_b(requireOptionalEntityId(this.field_70180_af.func_187225_a(TARGET_ID), "Shadow Strangle spawn data target id"));
			buffer.func_150787_b(requireShadowStrangleState(getState(), "Shadow Strangle spawn data"));
			buffer.func_150787_b(requireNonNegativeInt(getPhaseStartTick(), "Shadow Strangle spawn data phase start tick"));
			buffer.writeBoolean(isCombo());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.ownerId = requireEntityId(buffer.func_150792_a(), "Shadow Strangle spawn data owner id");
			this.ownerUuid = readRequiredOwnerUuid(buffer, "Shadow Strangle spawn data");
			this.slot = requireNormalCombatSlot(buffer.func_150792_a(), "Shadow Strangle spawn data");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
					"Shadow Strangle spawn data");
			setShadowDirection(requireDirectionVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Shadow Strangle spawn data direction"));
			float readPathLength = requirePathLength(buffer.readFloat(), "Shadow Strangle spawn data path length");
			this.pathPointCount = readPathPoints(buffer, this.pathX, this.pathZ, this.pathDistance, "Shadow Strangle spawn data path");
			refreshPathHeadState();
			requirePathLengthMatches(readPathLength, currentPathLength(), "Shadow Strangle spawn data path length");
			setHitPosition(requireFiniteVector(new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
					"Shadow Strangle spawn data hit position"));
			this.field_70180_af.func_187227_b(TARGET_ID,
					requireOptionalEntityId(buffer.func_150792_a(), "Shadow Strangle spawn data target id"));
			this.field_70180_af.func_187227_b(STATE,
					requireShadowStrangleState(buffer.func_150792_a(), "Shadow Strangle spawn data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK,
					requireNonNegativeInt(buffer.func_150792_a(), "Shadow Strangle spawn data phase start tick"));
			this.field_70180_af.func_187227_b(COMBO, buffer.readBoolean());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Shadow Strangle spawn data");
		}

		/**
		 * Also restores DamagePulses (0..6), PhaseStartTick (non-negative) and Combo. The other
		 * keys and checks match Possession's saved data.
		 */
		@Override
		protected void func_70037_a(CompoundNBT compound) {
			this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId", "Shadow Strangle saved data"),
					"Shadow Strangle saved data owner id");
			this.ownerUuid = readOptionalSavedOwnerUuid(compound);
			this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot", "Shadow Strangle saved data"),
					"Shadow Strangle saved data");
			this.requirementId = NaraJutsuCastHelper.requireRequirementId(
					readRequiredSavedString(compound, "RequirementId", "Shadow Strangle saved data"), "Shadow Strangle saved data");
			this.activeCleared = readRequiredSavedBoolean(compound, "ActiveCleared", "Shadow Strangle saved data");
			this.damagePulses = requireDamagePulses(
					readRequiredSavedInt(compound, "DamagePulses", "Shadow Strangle saved data"),
					"Shadow Strangle saved data damage pulses");
			this.castAnchor = readRequiredSavedVector(compound, "Anchor", "Shadow Strangle saved data");
			setShadowDirection(requireDirectionVector(
					readRequiredSavedVector(compound, "Dir", "Shadow Strangle saved data"),
					"Shadow Strangle saved data direction"));
			float savedPathLength = requirePathLength(
					readRequiredSavedFloat(compound, "PathLength", "Shadow Strangle saved data"),
					"Shadow Strangle saved data path length");
			this.pathPointCount = readSavedPathPoints(compound, this.pathX, this.pathZ, this.pathDistance, "Shadow Strangle saved data path");
			refreshPathHeadState();
			requirePathLengthMatches(savedPathLength, currentPathLength(), "Shadow Strangle saved data path length");
			setHitPosition(readRequiredSavedVector(compound, "Hit", "Shadow Strangle saved data"));
			this.field_70180_af.func_187227_b(TARGET_ID, requireOptionalEntityId(readRequiredSavedInt(compound, "TargetId", "Shadow Strangle saved data"),
					"Shadow Strangle saved data target id"));
			this.field_70180_af.func_187227_b(STATE, requireShadowStrangleState(readRequiredSavedInt(compound, "State", "Shadow Strangle saved data"),
					"Shadow Strangle saved data"));
			this.field_70180_af.func_187227_b(PHASE_START_TICK,
					requireNonNegativeInt(readRequiredSavedInt(compound, "PhaseStartTick", "Shadow Strangle saved data"),
							"Shadow Strangle saved data phase start tick"));
			this.field_70180_af.func_187227_b(COMBO, readRequiredSavedBoolean(compound, "Combo", "Shadow Strangle saved data"));
		}

		/**
		 * Adds DamagePulses, PhaseStartTick and Combo to the key set Possession saves.
		 */
		@Override
		protected void func_213281_b(CompoundNBT compound) {
			compound.func_74768_a("OwnerId", this.ownerId);
			if (this.ownerUuid != null) {
				compound.func_186854_a("Owner", this.ownerUuid);
			}
			compound.func_74768_a("Slot", this.slot);
			compound.func_74778_a("RequirementId", NaraJutsuCastHelper.requireRequirementId(this.requirementId, "Shadow Strangle saved data"));
			compound.func_74757_a("ActiveCleared", this.activeCleared);
			compound.func_74768_a("DamagePulses", this.damagePulses);
			compound.func_74780_a("AnchorX", this.castAnchor.field_72450_a);
			compound.func_74780_a("AnchorY", this.castAnchor.field_72448_b);
			compound.func_74780_a("AnchorZ", this.castAnchor.field_72449_c);
			Vector3d syncedDirection = getShadowDirection();
			compound.func_74780_a("DirX", syncedDirection.field_72450_a);
			compound.func_74780_a("DirY", syncedDirection.field_72448_b);
			compound.func_74780_a("DirZ", syncedDirection.field_72449_c);
			compound.func_74776_a("PathLength", getPathLength());
			writeSavedPathPoints(compound, this.pathX, this.pathZ, this.pathPointCount, "Shadow Strangle saved data path");
			compound.func_74780_a("HitX", this.field_70180_af.func_187225_a(HIT_X));
			compound.func_74780_a("HitY", this.field_70180_af.func_187225_a(HIT_Y));
			compound.func_74780_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z));
			compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
			compound.func_74768_a("State", getState());
			compound.func_74768_a("PhaseStartTick", getPhaseStartTick());
			compound.func_74757_a("Combo", isCombo());
		}

		public AxisAlignedBB getAreaControlBounds() {
			double radius = Math.max(32.0D, getPathLength() + 8.0D);
			return new AxisAlignedBB(func_226277_ct_() - radius, func_226278_cu_() - 8.0D, func_226281_cx_() - radius,
					func_226277_ct_() + radius, func_226278_cu_() + 8.0D, func_226281_cx_() + radius);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return getAreaControlBounds();
		}

		@Override
		public boolean func_70112_a(double distance) {
			return distance < 256.0D * 100.0D;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}
	}

	/**
	 * Common target for path appends. Both entity implementations return immediately unless their
	 * world's field_72995_K is set.
	 */
	public interface ShadowPathReceiver {
		void applyPathAppend(int firstPointIndex, float[] relativeX, float[] relativeZ);
	}

	/**
	 * Carries the points added to one shadow path during one update: the entity's id and UUID, the
	 * index of the first new point, and the new points' X/Z offsets.
	 */
	public static final class ShadowPathAppendS2CPacket {
		private final int entityId;
		private final UUID entityUuid;
		private final int firstPointIndex;
		private final float[] relativeX;
		private final float[] relativeZ;

		/**
		 * Validates everything on construction and clones the arrays, so later writes to the
		 * caller's arrays do not change a packet already built.
		 */
		public ShadowPathAppendS2CPacket(int entityId, UUID entityUuid, int firstPointIndex, float[] relativeX, float[] relativeZ) {
			this.entityId = requireEntityId(entityId, "Nara shadow path append packet entity id");
			if (entityUuid == null)
				throw new IllegalStateException("Nara shadow path append packet is missing its entity UUID.");
			this.entityUuid = entityUuid;
			requirePathAppend(firstPointIndex, relativeX, relativeZ, "Nara shadow path append packet");
			this.firstPointIndex = firstPointIndex;
			this.relativeX = relativeX.clone();
			this.relativeZ = relativeZ.clone();
		}

		/**
		 * Revalidates before writing, then writes id, UUID, first index and count, followed by
		 * interleaved X/Z float pairs.
		 */
		public static void encode(ShadowPathAppendS2CPacket message, PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(message, "Nara shadow path append packet");
			requirePathAppend(message.firstPointIndex, message.relativeX, message.relativeZ, "Nara shadow path append packet");
			buffer.func_150787_b(message.entityId);
			buffer.func_179252_a(message.entityUuid);
			buffer.func_150787_b(message.firstPointIndex);
			buffer.func_150787_b(message.relativeX.length);
			for (int i = 0; i < message.relativeX.length; i++) {
				buffer.writeFloat(message.relativeX[i]);
				buffer.writeFloat(message.relativeZ[i]);
			}
		}

		/**
		 * requirePathAppendCount bounds the count before any array is allocated, so a packet can
		 * never ask for more than 63 points. The constructor then rechecks coordinates and segment
		 * lengths, and trailing bytes are rejected.
		 */
		public static ShadowPathAppendS2CPacket decode(PacketBuffer buffer) {
			int entityId = requireEntityId(buffer.func_150792_a(), "Nara shadow path append packet entity id");
			UUID entityUuid = buffer.func_179253_g();
			int firstPointIndex = buffer.func_150792_a();
			int count = requirePathAppendCount(firstPointIndex, buffer.func_150792_a(), "Nara shadow path append packet");
			float[] relativeX = new float[count];
			float[] relativeZ = new float[count];
			for (int i = 0; i < count; i++) {
				relativeX[i] = buffer.readFloat();
				relativeZ[i] = buffer.readFloat();
			}
			ShadowPathAppendS2CPacket packet = new ShadowPathAppendS2CPacket(entityId, entityUuid, firstPointIndex, relativeX,
					relativeZ);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Nara shadow path append packet");
			return packet;
		}

		/**
		 * The apply step is queued with enqueueWork and runs only on the client distribution; the
		 * packet is marked handled right away.
		 */
		public static void handle(ShadowPathAppendS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
			StrictPacketValidator.requirePayload(message, "Nara shadow path append packet");
			NetworkEvent.Context context = contextSupplier.get();
			context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
					() -> () -> NaraShadowPathClient.apply(message.entityId, message.entityUuid, message.firstPointIndex, message.relativeX,
							message.relativeZ)));
			context.setPacketHandled(true);
		}
	}

	/**
	 * Sends points firstPointIndex up to currentCount − 1. Returns true without sending on a world
	 * with field_72995_K set, on a world that is not a ServerWorld, or when nothing is new.
	 * Returns false for out-of-range indices or points that fail isGeneratedPathAppendValid, and
	 * both callers then remove the entity. Example: first 6 and count 11 sends points 6 to 10.
	 */
	private static boolean sendPathAppend(Entity entity, int firstPointIndex, double[] pathX, double[] pathZ, int currentCount) {
		if (entity == null || entity.field_70170_p.field_72995_K)
			return true;
		if (!(entity.field_70170_p instanceof ServerWorld) || currentCount <= firstPointIndex)
			return true;
		if (firstPointIndex < 1 || firstPointIndex >= SHADOW_PATH_MAX_POINTS || currentCount <= firstPointIndex
				|| currentCount > SHADOW_PATH_MAX_POINTS || pathX == null || pathZ == null || currentCount > pathX.length
				|| currentCount > pathZ.length) {
			return false;
		}
		int count = currentCount - firstPointIndex;
		float[] relativeX = new float[count];
		float[] relativeZ = new float[count];
		for (int i = 0; i < count; i++) {
			// Offsets are narrowed to float, the same precision spawn data and saves use.
			relativeX[i] = (float) pathX[firstPointIndex + i];
			relativeZ[i] = (float) pathZ[firstPointIndex + i];
		}
		if (!isGeneratedPathAppendValid(firstPointIndex, relativeX, relativeZ)) {
			return false;
		}
		ShadowPathAppendS2CPacket packet = new ShadowPathAppendS2CPacket(entity.func_145782_y(), entity.func_110124_au(), firstPointIndex, relativeX,
				relativeZ);
		IceeramenMod.PACKET_HANDLER.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
		return true;
	}

	/**
	 * Allows offsets up to 25.5 from the origin (the range plus 0.5), at most 64 points, and the
	 * 0.45 spacing, all checked by NaraShadowPathGeometry.
	 */
	static boolean isGeneratedPathAppendValid(int firstPointIndex, float[] relativeX, float[] relativeZ) {
		return NaraShadowPathGeometry.isSerializedAppendWithinBounds(firstPointIndex, relativeX, relativeZ,
				SHADOW_PATH_MAX_POINTS, SHADOW_POSSESSION_MAX_RANGE + 0.5D, SHADOW_PATH_SAMPLE_SPACING);
	}

	/**
	 * Result of a path test: the target, how far along the path it was touched, and the position
	 * recorded as the hit.
	 */
	private static final class TargetHit {
		private final LivingEntity target;
		private final double distanceAlong;
		private final Vector3d hitPosition;

		private TargetHit(LivingEntity target, double distanceAlong, Vector3d hitPosition) {
			this.target = target;
			this.distanceAlong = distanceAlong;
			this.hitPosition = hitPosition;
		}
	}

	/**
	 * Multipart test. Each bounds box of the target inside the vertical band becomes a footprint
	 * padded by radius on X and Z, reaching 1 above and below the shadow. Each new segment is
	 * tested against each footprint, using the segment start when it is already inside, otherwise
	 * the point func_216365_b returns. The earliest contact along the path wins and is recorded
	 * with distance 0.
	 */
	private static NearestPoint nearestMultipartShadowPoint(LivingEntity target, Vector3d origin, double[] x, double[] z,
			double[] pathDistance, int count, int first, double radius, double height) {
		NearestPoint best = null;
		for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
			if (surface.field_72337_e < origin.field_72448_b - 1.0 || surface.field_72338_b > origin.field_72448_b + height)
				continue;
			AxisAlignedBB footprint = new AxisAlignedBB(surface.field_72340_a - radius, origin.field_72448_b - 1.0,
					surface.field_72339_c - radius, surface.field_72336_d + radius, origin.field_72448_b + 1.0,
					surface.field_72334_f + radius);
			// As in nearestPointOnPath, only segments from first onward are tested, including the
			// joint to the previous head.
			for (int i = Math.max(1, first); i < count; i++) {
				Vector3d start = origin.func_72441_c(x[i - 1], 0.0, z[i - 1]);
				Vector3d end = origin.func_72441_c(x[i], 0.0, z[i]);
				Vector3d hit = footprint.func_72318_a(start) ? start : footprint.func_216365_b(start, end).orElse(null);
				if (hit != null) {
					double along = pathDistance[i - 1] + start.func_72438_d(hit);
					if (best == null || along < best.distanceAlong)
						best = new NearestPoint(hit, 0.0, along);
				}
			}
		}
		return best;
	}

	/**
	 * Projection result: the point, its distance from the queried position, and its distance along
	 * the path. nearestPointOnSegment fills in the distance within the segment, and
	 * nearestPointOnPath makes it cumulative.
	 */
	private static final class NearestPoint {
		private final Vector3d point;
		private final double distance;
		private final double distanceAlong;

		private NearestPoint(Vector3d point, double distance, double distanceAlong) {
			this.point = point;
			this.distance = distance;
			this.distanceAlong = distanceAlong;
		}
	}

	/**
	 * Checks run in order and the first rejection wins. They reject null, dead or owner targets,
	 * then consult JutsuCollisionRules, a player's func_175149_v, the owner's func_184191_r,
	 * ShinobiPartyRelations and the NPC friendly-fire rule. ClanMissionSystem has the final say. A
	 * null owner skips the two owner-bound checks but still runs the others.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner)
			return false;
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target))
			return false;
		if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v())
			return false;
		if (owner != null && owner.func_184191_r(target))
			return false;
		if (owner != null && ShinobiPartyRelations.shouldBlockVillagePvpProtectionAndNotify(owner, target))
			return false;
		if (ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target))
			return false;
		return ClanMissionSystem.canAffect(owner, target);
	}

	/**
	 * Normalizes the vector. If it is null or its squared length is under 1e-6, it returns the
	 * normalized fallback instead, or +Z when the fallback is unusable too.
	 */
	static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-6D)
			return fallback == null || fallback.func_189985_c() < 1.0E-6D ? new Vector3d(0.0D, 0.0D, 1.0D)
					: fallback.func_72432_b();
		return vector.func_72432_b();
	}

	static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
		if (owner == null)
			throw new IllegalArgumentException(source + " requires a jutsu owner.");
		return owner;
	}

	static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null)
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return ownerUuid;
	}

	/**
	 * Consumes the presence flag that writeSpawnData always writes as true, then the UUID; a false
	 * flag throws.
	 */
	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String source) {
		if (!buffer.readBoolean())
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return buffer.func_179253_g();
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT compound, String source) {
		if (!compound.func_186855_b("Owner"))
			throw new IllegalStateException(source + " is missing jutsu owner metadata.");
		return compound.func_186857_a("Owner");
	}

	static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
		return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
	}

	/**
	 * Each required reader checks the tag type before reading, so an absent key throws instead of
	 * yielding a default value.
	 */
	static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + '.');
		return compound.func_74762_e(key);
	}

	/**
	 * Non-finite floats are rejected as well, as are non-finite doubles in the reader below.
	 */
	static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + '.');
		float value = compound.func_74760_g(key);
		if (!Float.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + '.');
		return value;
	}

	static double readRequiredSavedDouble(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing numeric field " + key + '.');
		double value = compound.func_74769_h(key);
		if (!Double.isFinite(value))
			throw new IllegalStateException(source + " has non-finite numeric field " + key + '.');
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_BYTE))
			throw new IllegalStateException(source + " is missing boolean field " + key + '.');
		return compound.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
		if (!compound.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException(source + " is missing string field " + key + '.');
		return compound.func_74779_i(key);
	}

	/**
	 * Reads prefix + X/Y/Z as doubles; for example, prefix Anchor reads AnchorX, AnchorY and
	 * AnchorZ.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT compound, String prefix, String source) {
		return requireFiniteVector(new Vector3d(
				readRequiredSavedDouble(compound, prefix + "X", source),
				readRequiredSavedDouble(compound, prefix + "Y", source),
				readRequiredSavedDouble(compound, prefix + "Z", source)),
				source + " vector " + prefix);
	}

	/**
	 * Ids must be zero or more here; requireOptionalEntityId below also allows the -1 that means
	 * no target.
	 */
	static int requireEntityId(int entityId, String source) {
		if (entityId < 0)
			throw new IllegalStateException(source + " has invalid entity id " + entityId + '.');
		return entityId;
	}

	static int requireOptionalEntityId(int entityId, String source) {
		if (entityId < -1)
			throw new IllegalStateException(source + " has invalid entity id " + entityId + '.');
		return entityId;
	}

	/**
	 * Slot 0 (NPC_COMBAT_SLOT) is always allowed; any other slot must satisfy
	 * ShinobiBuildSystem.isNormalSlot.
	 */
	static int requireNormalCombatSlot(int slot, String source) {
		if (slot != NPC_COMBAT_SLOT && !ShinobiBuildSystem.isNormalSlot(slot))
			throw new IllegalStateException(source + " has invalid jutsu slot " + slot + '.');
		return slot;
	}

	/**
	 * Accepts 0..2, TRAVEL through MISS.
	 */
	static int requireShadowPossessionState(int state, String source) {
		if (state < ShadowPossessionEntity.STATE_TRAVEL || state > ShadowPossessionEntity.STATE_MISS)
			throw new IllegalStateException(source + " has invalid Shadow Possession state " + state + '.');
		return state;
	}

	/**
	 * Accepts 0..3, CHARGE through MISS.
	 */
	static int requireShadowStrangleState(int state, String source) {
		if (state < ShadowStrangleEntity.STATE_CHARGE || state > ShadowStrangleEntity.STATE_MISS)
			throw new IllegalStateException(source + " has invalid Shadow Strangle state " + state + '.');
		return state;
	}

	static int requireNonNegativeInt(int value, String source) {
		if (value < 0)
			throw new IllegalStateException(source + " has invalid negative value " + value + '.');
		return value;
	}

	/**
	 * -1000 is the OUTCOME_TICK default, so an entity saved before any outcome still loads.
	 */
	static int requireTickMarker(int tick, String source) {
		if (tick < -1000)
			throw new IllegalStateException(source + " has invalid tick marker " + tick + '.');
		return tick;
	}

	/**
	 * The upper bound 6 equals SHADOW_STRANGLE_DAMAGE_PULSE_COUNT.
	 */
	static int requireDamagePulses(int pulses, String source) {
		if (pulses < 0 || pulses > SHADOW_STRANGLE_DAMAGE_PULSE_COUNT)
			throw new IllegalStateException(source + " has invalid damage pulse count " + pulses + '.');
		return pulses;
	}

	/**
	 * Accepts finite lengths from 0 to 25.
	 */
	static float requirePathLength(float length, String source) {
		if (!Float.isFinite(length) || length < 0.0F || length > SHADOW_POSSESSION_MAX_RANGE)
			throw new IllegalStateException(source + " has invalid path length " + length + '.');
		return length;
	}

	static Vector3d requireFiniteVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalStateException(source + " has non-finite vector data.");
		return vector;
	}

	/**
	 * Discards the vertical part, requires a horizontal part that is not negligible, and returns
	 * it normalized; for example, (3, 5, 4) becomes (0.6, 0, 0.8).
	 */
	static Vector3d requireDirectionVector(Vector3d vector, String source) {
		Vector3d finite = requireFiniteVector(vector, source);
		Vector3d flat = new Vector3d(finite.field_72450_a, 0.0D, finite.field_72449_c);
		if (flat.func_189985_c() < 1.0E-6D)
			throw new IllegalStateException(source + " is missing a horizontal direction vector.");
		return flat.func_72432_b();
	}

	/**
	 * A null UUID always gives null. On a ServerWorld the UUID lookup through JutsuOwnerLifecycle
	 * is tried first. Otherwise, or if that finds nothing, the cached id is looked up, and the
	 * result is accepted only when that entity's UUID matches. A reused id therefore never
	 * resolves to a different entity.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (byUuid != null) {
				return byUuid;
			}
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		return ownerUuid.equals(byId == null ? null : byId.func_110124_au()) ? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId) : null;
	}

	/**
	 * Look vector without its vertical part. When that part vanishes, as when looking almost
	 * straight up or down, the direction is rebuilt from the yaw as (−sin, 0, cos).
	 */
	private static Vector3d flattenLook(LivingEntity owner) {
		Vector3d look = owner.func_70040_Z();
		Vector3d flat = new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
		if (flat.func_189985_c() >= 1.0E-6D)
			return flat.func_72432_b();
		double yaw = Math.toRadians(owner.field_70177_z);
		return new Vector3d(-Math.sin(yaw), 0.0D, Math.cos(yaw)).func_72432_b();
	}

	/**
	 * Turns current toward desired by at most maxDegrees, using angles from atan2(z, x). Example:
	 * current 0° and desired 90° returns the 24° direction. With current 170° and desired −170°,
	 * the −340° difference wraps to +20°, which is within the limit, so desired is returned.
	 */
	private static Vector3d steerFlatDirection(Vector3d current, Vector3d desired, float maxDegrees) {
		Vector3d safeCurrent = safeNormalize(new Vector3d(current.field_72450_a, 0.0D, current.field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D));
		Vector3d safeDesired = safeNormalize(new Vector3d(desired.field_72450_a, 0.0D, desired.field_72449_c), safeCurrent);
		double currentAngle = Math.atan2(safeCurrent.field_72449_c, safeCurrent.field_72450_a);
		double desiredAngle = Math.atan2(safeDesired.field_72449_c, safeDesired.field_72450_a);
		double delta = wrapRadians(desiredAngle - currentAngle);
		double maxRadians = Math.toRadians(Math.max(0.0F, maxDegrees));
		if (Math.abs(delta) <= maxRadians)
			return safeDesired;
		double steeredAngle = currentAngle + MathHelper.func_151237_a(delta, -maxRadians, maxRadians);
		return new Vector3d(Math.cos(steeredAngle), 0.0D, Math.sin(steeredAngle)).func_72432_b();
	}

	/**
	 * Brings an angle into (−π, π]; the loops handle any multiple of 2π.
	 */
	private static double wrapRadians(double angle) {
		double wrapped = angle;
		while (wrapped <= -Math.PI) {
			wrapped += Math.PI * 2.0D;
		}
		while (wrapped > Math.PI) {
			wrapped -= Math.PI * 2.0D;
		}
		return wrapped;
	}

	/**
	 * Builds render points relative to the entity, with Y set to 0. With no points, or a single
	 * point and a length over 0.08, it falls back to a straight segment of fallbackLength along
	 * fallbackDirection. Otherwise it copies the stored points.
	 */
	private static Vector3d[] copyPathPoints(double[] pathX, double[] pathZ, int count, Vector3d fallbackDirection, float fallbackLength) {
		if (count <= 0) {
			Vector3d direction = safeNormalize(fallbackDirection, new Vector3d(0.0D, 0.0D, 1.0D));
			if (fallbackLength > 0.08F)
				return new Vector3d[] { Vector3d.field_186680_a, direction.func_186678_a(fallbackLength) };
			return new Vector3d[] { Vector3d.field_186680_a };
		}
		int safeCount = Math.min(count, Math.min(pathX == null ? 0 : pathX.length, pathZ == null ? 0 : pathZ.length));
		if (safeCount == 1 && fallbackLength > 0.08F) {
			Vector3d direction = safeNormalize(fallbackDirection, new Vector3d(0.0D, 0.0D, 1.0D));
			return new Vector3d[] { new Vector3d(pathX[0], 0.0D, pathZ[0]),
					new Vector3d(pathX[0] + direction.field_72450_a * fallbackLength, 0.0D, pathZ[0] + direction.field_72449_c * fallbackLength) };
		}
		Vector3d[] points = new Vector3d[safeCount];
		for (int i = 0; i < safeCount; i++) {
			points[i] = new Vector3d(pathX[i], 0.0D, pathZ[i]);
		}
		return points;
	}

	/**
	 * Validates through validatePathArrays, then writes the count and float X/Z pairs. Readers
	 * rebuild distances from these floats and compare them with the written length within 0.05.
	 */
	private static void writePathPoints(PacketBuffer buffer, double[] pathX, double[] pathZ, int count, String source) {
		int safeCount = validatePathArrays(pathX, pathZ, count, source);
		buffer.func_150787_b(safeCount);
		for (int i = 0; i < safeCount; i++) {
			buffer.writeFloat((float) pathX[i]);
			buffer.writeFloat((float) pathZ[i]);
		}
	}

	/**
	 * Fills the caller's arrays from the buffer, checking each coordinate; rebuildPathDistances
	 * then checks the segments and returns the count.
	 */
	private static int readPathPoints(PacketBuffer buffer, double[] pathX, double[] pathZ, double[] pathDistance, String source) {
		int count = requirePathPointCount(buffer.func_150792_a(), source);
		for (int i = 0; i < count; i++) {
			pathX[i] = requirePathCoordinate(buffer.readFloat(), source, i, "x");
			pathZ[i] = requirePathCoordinate(buffer.readFloat(), source, i, "z");
		}
		return rebuildPathDistances(pathX, pathZ, pathDistance, count, source);
	}

	/**
	 * Writes one float tag per coordinate, keyed by index: PathPointX0, PathPointZ0, PathPointX1
	 * and so on.
	 */
	private static void writeSavedPathPoints(CompoundNBT compound, double[] pathX, double[] pathZ, int count, String source) {
		int safeCount = validatePathArrays(pathX, pathZ, count, source);
		compound.func_74768_a("PathPointCount", safeCount);
		for (int i = 0; i < safeCount; i++) {
			compound.func_74776_a("PathPointX" + i, (float) pathX[i]);
			compound.func_74776_a("PathPointZ" + i, (float) pathZ[i]);
		}
	}

	private static int readSavedPathPoints(CompoundNBT compound, double[] pathX, double[] pathZ, double[] pathDistance, String source) {
		int count = requirePathPointCount(readRequiredSavedInt(compound, "PathPointCount", source), source);
		for (int i = 0; i < count; i++) {
			pathX[i] = requirePathCoordinate(readRequiredSavedFloat(compound, "PathPointX" + i, source), source, i, "x");
			pathZ[i] = requirePathCoordinate(readRequiredSavedFloat(compound, "PathPointZ" + i, source), source, i, "z");
		}
		return rebuildPathDistances(pathX, pathZ, pathDistance, count, source);
	}

	/**
	 * Runs the full reader checks on a scratch distance array, so writers fail in the same cases
	 * readers would without touching the live pathDistance.
	 */
	private static int validatePathArrays(double[] pathX, double[] pathZ, int count, String source) {
		int safeCount = requirePathPointCount(count, source);
		if (pathX == null || pathZ == null || pathX.length < safeCount || pathZ.length < safeCount)
			throw new IllegalStateException(source + " is missing relative path coordinates.");
		double[] validationDistance = new double[safeCount];
		return rebuildPathDistances(pathX, pathZ, validationDistance, safeCount, source);
	}

	/**
	 * Recomputes cumulative distances and enforces the invariants every path shares: 1..64 points,
	 * a first point within 0.01 of the origin, and coordinates within 25.5. Each segment must be
	 * longer than 0.001 and at most 0.51, and the total at most 25.06. Example: (0,0), (0.45,0),
	 * (0.45,0.45) gives distances 0, 0.45 and 0.9.
	 */
	private static int rebuildPathDistances(double[] pathX, double[] pathZ, double[] pathDistance, int count, String source) {
		int safeCount = requirePathPointCount(count, source);
		if (pathX == null || pathZ == null || pathDistance == null || pathX.length < safeCount || pathZ.length < safeCount
				|| pathDistance.length < safeCount) {
			throw new IllegalStateException(source + " is missing bounded path storage.");
		}
		pathDistance[0] = 0.0D;
		double firstX = requirePathCoordinate(pathX[0], source, 0, "x");
		double firstZ = requirePathCoordinate(pathZ[0], source, 0, "z");
		if (Math.abs(firstX) > 0.01D || Math.abs(firstZ) > 0.01D)
			throw new IllegalStateException(source + " must start at the casting origin.");
		for (int i = 1; i < safeCount; i++) {
			double x = requirePathCoordinate(pathX[i], source, i, "x");
			double z = requirePathCoordinate(pathZ[i], source, i, "z");
			double dx = x - pathX[i - 1];
			double dz = z - pathZ[i - 1];
			double segmentLength = Math.sqrt(dx * dx + dz * dz);
			if (!Double.isFinite(segmentLength) || segmentLength <= 0.001D || segmentLength > 0.51D)
				throw new IllegalStateException(source + " has invalid segment length at point " + i + ": " + segmentLength + '.');
			pathDistance[i] = pathDistance[i - 1] + segmentLength;
			if (pathDistance[i] > 25.06D)
				throw new IllegalStateException(source + " exceeds the maximum shadow range.");
		}
		return safeCount;
	}

	/**
	 * Merges a packet into the held path. A packet starting past the current end would leave a gap
	 * and is ignored. Points it shares with the held path must match within 0.001, or the whole
	 * packet is ignored. New points get the same segment and range checks as rebuildPathDistances,
	 * including the joint to the previous point. Example: with 6 points held, a 5-point packet at
	 * index 4 compares indices 4 and 5, appends 6 to 8, and returns 9.
	 */
	private static int appendPathPoints(int firstPointIndex, float[] relativeX, float[] relativeZ, double[] pathX, double[] pathZ,
			double[] pathDistance, int currentCount, String source) {
		int appendCount = requirePathAppend(firstPointIndex, relativeX, relativeZ, source);
		int safeCurrentCount = requirePathPointCount(currentCount, source + " current path");
		if (firstPointIndex > safeCurrentCount)
			return safeCurrentCount;
		int overlapEnd = Math.min(safeCurrentCount, firstPointIndex + appendCount);
		for (int pointIndex = firstPointIndex; pointIndex < overlapEnd; pointIndex++) {
			int packetIndex = pointIndex - firstPointIndex;
			if (Math.abs(pathX[pointIndex] - relativeX[packetIndex]) > 0.001D
					|| Math.abs(pathZ[pointIndex] - relativeZ[packetIndex]) > 0.001D)
				return safeCurrentCount;
		}
		// Starts at the current end, so points already held are never rewritten.
		for (int nextPointIndex = Math.max(firstPointIndex, safeCurrentCount); nextPointIndex < firstPointIndex + appendCount; nextPointIndex++) {
			int packetIndex = nextPointIndex - firstPointIndex;
			pathX[nextPointIndex] = relativeX[packetIndex];
			pathZ[nextPointIndex] = relativeZ[packetIndex];
			double dx = pathX[nextPointIndex] - pathX[nextPointIndex - 1];
			double dz = pathZ[nextPointIndex] - pathZ[nextPointIndex - 1];
			double segmentLength = Math.sqrt(dx * dx + dz * dz);
			if (!Double.isFinite(segmentLength) || segmentLength <= 0.001D || segmentLength > 0.51D)
				throw new IllegalStateException(
						source + " has invalid appended segment length at point " + nextPointIndex + ": " + segmentLength + '.');
			pathDistance[nextPointIndex] = pathDistance[nextPointIndex - 1] + segmentLength;
			if (pathDistance[nextPointIndex] > 25.06D)
				throw new IllegalStateException(source + " exceeds the maximum shadow range.");
		}
		return Math.max(safeCurrentCount, firstPointIndex + appendCount);
	}

	/**
	 * Between 1 and 64 points; every path holds at least its origin.
	 */
	private static int requirePathPointCount(int count, String source) {
		if (count < 1 || count > SHADOW_PATH_MAX_POINTS)
			throw new IllegalStateException(source + " has invalid path point count " + count + '.');
		return count;
	}

	/**
	 * Checks the packet on its own: equal-length arrays, index and count limits, coordinates
	 * within 25.5, and each consecutive pair 0.001 to 0.51 apart. The joint from the held path
	 * into the first packet point is checked later, in appendPathPoints.
	 */
	private static int requirePathAppend(int firstPointIndex, float[] relativeX, float[] relativeZ, String source) {
		if (relativeX == null || relativeZ == null || relativeX.length != relativeZ.length)
			throw new IllegalStateException(source + " has invalid bounded append metadata.");
		requirePathAppendCount(firstPointIndex, relativeX.length, source);
		for (int i = 0; i < relativeX.length; i++) {
			requirePathCoordinate(relativeX[i], source, firstPointIndex + i, "x");
			requirePathCoordinate(relativeZ[i], source, firstPointIndex + i, "z");
			if (i > 0) {
				double dx = (double) relativeX[i] - relativeX[i - 1];
				double dz = (double) relativeZ[i] - relativeZ[i - 1];
				double segmentLength = Math.sqrt(dx * dx + dz * dz);
				if (!Double.isFinite(segmentLength) || segmentLength <= 0.001D
						|| segmentLength > 0.51D) {
					throw new IllegalStateException(
							source + " has invalid internal append segment length at point " + (firstPointIndex + i) + '.');
				}
			}
		}
		return relativeX.length;
	}

	/**
	 * First index 1..63, and the count must fit below 64; for example, first index 60 allows at
	 * most 4 points.
	 */
	private static int requirePathAppendCount(int firstPointIndex, int count, String source) {
		if (firstPointIndex < 1 || firstPointIndex >= SHADOW_PATH_MAX_POINTS || count < 1 || count > SHADOW_PATH_MAX_POINTS - firstPointIndex)
			throw new IllegalStateException(source + " has invalid bounded append metadata.");
		return count;
	}

	/**
	 * Rejects NaN, infinities and anything more than 25.5 from the origin on either axis.
	 */
	private static double requirePathCoordinate(double coordinate, String source, int pointIndex, String axis) {
		if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 25.5D)
			throw new IllegalStateException(source + " has invalid relative " + axis + " coordinate at point " + pointIndex + ": " + coordinate
					+ '.');
		return coordinate;
	}

	/**
	 * Allows a difference of up to 0.05 between a stored length and the length rebuilt from the
	 * points.
	 */
	private static void requirePathLengthMatches(float serializedLength, double computedLength, String source) {
		if (Math.abs(serializedLength - computedLength) > 0.05D)
			throw new IllegalStateException(source + " does not match the binary path points.");
	}

	/**
	 * Clamped projection of point onto the segment; a near-zero segment returns start with 0
	 * along. Example: start (0,0,0), end (0.45,0,0) and point (0.2,0,0.5) give t ≈ 0.444, nearest
	 * (0.2,0,0), distance 0.5 and 0.2 along.
	 */
	private static NearestPoint nearestPointOnSegment(Vector3d point, Vector3d start, Vector3d end) {
		Vector3d segment = end.func_178788_d(start);
		double lengthSq = segment.func_189985_c();
		if (lengthSq < 1.0E-6D)
			return new NearestPoint(start, point.func_72438_d(start), 0.0D);
		double t = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(segment) / lengthSq, 0.0D, 1.0D);
		Vector3d nearest = start.func_178787_e(segment.func_186678_a(t));
		return new NearestPoint(nearest, point.func_72438_d(nearest), Math.sqrt(lengthSq) * t);
	}

	/**
	 * Fast-start curve 1 − (1 − p)^2.65 on the clamped input: p = 0.5 gives about 0.84 and p =
	 * 1/30 about 0.086.
	 */
	private static float easeOut(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return 1.0F - (float) Math.pow(1.0F - value, 2.65D);
	}

	/**
	 * Cubic 3v² − 2v³ on the clamped input, flat at both ends; for example, 0.25 gives 0.15625.
	 */
	private static float smoothstep(float progress) {
		float value = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}
}
