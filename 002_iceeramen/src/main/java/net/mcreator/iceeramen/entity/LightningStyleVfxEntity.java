/*
 * Defines short-lived, non-colliding lightning effect entities whose whole look is carried by a
 * type code, a duration in ticks, a seed, an origin, an end point and a radius. Server code calls
 * spawn or spawnFor. These build the entity, run configure to check and store the values in synced
 * data parameters, and add it to the world. The same values go to clients through writeSpawnData
 * and readSpawnData, and to disk through the save and load methods. Each of these paths goes back
 * through configure, so every one is checked the same way. The server removes each effect once its
 * duration runs out, and the Kirin impact gets its own entity type with a wider tracking range and
 * render box.
 */
package net.mcreator.iceeramen.entity;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.LightningStyleVfxRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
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
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class LightningStyleVfxEntity extends IceeramenModElements.ModElement {
	/**
	 * The renderer's model handler is registered on the mod event bus only when running on the
	 * client distribution.
	 */
	public LightningStyleVfxEntity(IceeramenModElements instance) {
		super(instance, 742);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> LightningStyleVfxEntity::registerClientRenderers);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new LightningStyleVfxRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Both entity types go into the shared registration list; the suppliers read the static
		// fields when called, not when added.
		elements.entities.add(() -> entity);
		elements.entities.add(() -> kirinImpactEntity);
	}

	/**
	 * Generic effect type, tracked within 96 blocks and synced every 10 ticks, with velocity
	 * updates off since position is set only in configure. Its client factory is the packet
	 * constructor, which always builds this type.
	 */
	public static EntityType entity = (EntityType) EntityType.Builder.<CustomEntity>func_220322_a(CustomEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10).setCustomClientFactory(CustomEntity::new)
			.func_220321_a(1f, 1f).func_206830_a("lightning_style_vfx").setRegistryName("lightning_style_vfx");
	/**
	 * Kirin impact type, tracked at 192 blocks. It needs its own client factory lambda because the
	 * packet constructor would build the generic type instead.
	 */
	public static EntityType kirinImpactEntity = (EntityType) EntityType.Builder.<CustomEntity>func_220322_a(CustomEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(192).setUpdateInterval(10)
			.setCustomClientFactory((packet, world) -> new CustomEntity(LightningStyleVfxEntity.kirinImpactEntity, world))
			.func_220321_a(1f, 1f).func_206830_a("lightning_style_kirin_impact_vfx")
			.setRegistryName("lightning_style_kirin_impact_vfx");
	/**
	 * NBT type id that lets the key check in the readRequired helpers accept any numeric tag.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * Type codes run contiguously from 0 to 12, and requireVfxType accepts exactly that span, so a
	 * new code above 12 also needs the bound there raised.
	 */
	public static final int TYPE_STATIC_FORCE = 0;
	public static final int TYPE_KIRIN_SKY = 1;
	public static final int TYPE_KIRIN_CHANNEL = 2;
	public static final int TYPE_KIRIN_IMPACT = 3;
	public static final int TYPE_LIGHTNING_BALL_MUZZLE = 4;
	public static final int TYPE_LIGHTNING_BALL_IMPACT = 5;
	public static final int TYPE_LIGHTNING_BALL_PULSE = 6;
	public static final int TYPE_LIGHTNING_BALL_CHAIN = 7;
	public static final int TYPE_LIGHTNING_BALL_TARGET_SHOCK = 8;
	public static final int TYPE_LIGHTNING_BALL_FIELD_CAST = 9;
	public static final int TYPE_CHIDORI_IMPACT = 10;
	public static final int TYPE_KIBA_MELEE_CHAIN = 11;
	public static final int TYPE_PURPLE_LIGHTNING_CUTTER_IMPACT = 12;
	/**
	 * Kirin impact render box: the horizontal margin is the radius plus 12 but never under 30, and
	 * the box reaches 3 blocks below and 52 above the effect's points.
	 */
	private static final double KIRIN_IMPACT_RENDER_HORIZONTAL_MIN = 30D;
	private static final double KIRIN_IMPACT_RENDER_HORIZONTAL_PADDING = 12D;
	private static final double KIRIN_IMPACT_RENDER_BELOW = 3D;
	private static final double KIRIN_IMPACT_RENDER_ABOVE = 52D;

	/**
	 * Only the Kirin impact code picks the separate entity type. If any argument is invalid,
	 * configure throws before the entity is added to the world, so nothing is spawned.
	 */
	public static CustomEntity spawn(World world, int type, Vector3d origin, Vector3d end, float radius, int duration, int seed) {
		requireServerWorld(world, "Lightning Style VFX spawn");
		CustomEntity vfx = new CustomEntity(type == TYPE_KIRIN_IMPACT ? kirinImpactEntity : entity, world);
		vfx.configure(type, origin, end, radius, duration, seed);
		world.func_217376_c(vfx);
		return vfx;
	}

	/**
	 * Rejects a null world and any world whose client flag is set, so effects are created only on
	 * the server and reach clients through the spawn packet.
	 */
	private static void requireServerWorld(World world, String source) {
		if (world == null)
			throw new IllegalArgumentException(source + " requires a world.");
		if (world.field_72995_K)
			throw new IllegalStateException(source + " requires server-side execution.");
	}

	private static Vector3d requireVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalArgumentException(source + " requires a finite position vector.");
		return vector;
	}

	private static int requireVfxType(int type, String source) {
		if (type < TYPE_STATIC_FORCE || type > TYPE_PURPLE_LIGHTNING_CUTTER_IMPACT)
			throw new IllegalStateException("Invalid Lightning Style VFX type from " + source + ": " + type);
		return type;
	}

	/**
	 * At least one tick is required because getProgress divides by the duration, and zero would
	 * make that division meaningless.
	 */
	private static int requireDurationTicks(int duration, String source) {
		if (duration < 1)
			throw new IllegalStateException("Invalid Lightning Style VFX duration from " + source + ": " + duration);
		return duration;
	}

	/**
	 * Radius must be finite and strictly positive; NaN and infinities fail the isFinite check.
	 */
	private static float requireRadius(float radius, String source) {
		if (!Float.isFinite(radius) || radius <= 0F)
			throw new IllegalStateException("Invalid Lightning Style VFX radius from " + source + ": " + radius);
		return radius;
	}

	/**
	 * Coordinates are synced as floats, so doubles outside float range are rejected rather than
	 * turning into infinity. Values inside the range are narrowed, e.g. 1.1 is stored as the
	 * nearest float.
	 */
	private static float requireFloatCoordinate(double coordinate, String source) {
		if (!Double.isFinite(coordinate) || coordinate < -Float.MAX_VALUE || coordinate > Float.MAX_VALUE)
			throw new IllegalStateException("Invalid Lightning Style VFX coordinate from " + source + ": " + coordinate);
		return (float) coordinate;
	}

	/**
	 * Each reader first checks that the key holds a numeric tag, so a missing or wrongly typed key
	 * throws instead of quietly reading as zero.
	 */
	private static int readRequiredInt(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Lightning Style VFX save data is missing numeric " + key);
		return compound.func_74762_e(key);
	}

	private static float readRequiredFloat(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Lightning Style VFX save data is missing numeric " + key);
		return compound.func_74760_g(key);
	}

	private static double readRequiredDouble(CompoundNBT compound, String key) {
		if (!compound.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Lightning Style VFX save data is missing numeric " + key);
		return compound.func_74769_h(key);
	}

	/**
	 * Same as spawn, but the caster is recorded before the entity joins the world. It is kept only
	 * in this field and is never written to save or spawn data.
	 */
	public static CustomEntity spawnFor(Entity caster, World world, int type, Vector3d origin, Vector3d end, float radius, int duration, int seed) {
		requireServerWorld(world, "Lightning Style VFX caster spawn");
		CustomEntity vfx = new CustomEntity(type == TYPE_KIRIN_IMPACT ? kirinImpactEntity : entity, world);
		vfx.configure(type, origin, end, radius, duration, seed);
		vfx.privacyCaster = caster;
		world.func_217376_c(vfx);
		return vfx;
	}

	/**
	 * Effect entity: all visual state lives in the data parameters below, and each getter for
	 * type, duration, origin, end and radius rechecks the value it reads.
	 */
	public static class CustomEntity extends Entity implements IEntityAdditionalSpawnData, NpcEncounterPrivacy.FollowsCasterPrivacy {
		@Nullable
		private Entity privacyCaster;
		/**
		 * Type, duration and seed are synced as ints, and the six coordinates and the radius as
		 * floats. Each one must be registered with a default in func_70088_a before configure can
		 * set it.
		 */
		private static final DataParameter<Integer> VFX_TYPE = EntityDataManager.<Integer>func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DURATION = EntityDataManager.<Integer>func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.<Integer>func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RADIUS = EntityDataManager.<Float>func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);

		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(entity, world);
		}

		/**
		 * Sets field_70145_X and turns off gravity at construction; the tick method sets both
		 * again on every tick.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			this.func_189654_d(true);
		}

		/**
		 * Vectors and all six coordinates are checked before any parameter is written. Type,
		 * duration and radius are checked as each is written, so a bad duration or radius can
		 * leave earlier values already stored. The entity's position comes from the double origin,
		 * while the synced origin is its float copy.
		 */
		public void configure(int type, Vector3d origin, Vector3d end, float radius, int duration, int seed) {
			Vector3d safeOrigin = requireVector(origin, "Lightning Style VFX origin");
			Vector3d safeEnd = requireVector(end, "Lightning Style VFX end");
			float originX = requireFloatCoordinate(safeOrigin.field_72450_a, "Lightning Style VFX origin x");
			float originY = requireFloatCoordinate(safeOrigin.field_72448_b, "Lightning Style VFX origin y");
			float originZ = requireFloatCoordinate(safeOrigin.field_72449_c, "Lightning Style VFX origin z");
			float endX = requireFloatCoordinate(safeEnd.field_72450_a, "Lightning Style VFX end x");
			float endY = requireFloatCoordinate(safeEnd.field_72448_b, "Lightning Style VFX end y");
			float endZ = requireFloatCoordinate(safeEnd.field_72449_c, "Lightning Style VFX end z");
			this.field_70180_af.func_187227_b(VFX_TYPE, requireVfxType(type, "configuration"));
			this.field_70180_af.func_187227_b(DURATION, requireDurationTicks(duration, "configuration"));
			this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
			this.field_70180_af.func_187227_b(ORIGIN_X, originX);
			this.field_70180_af.func_187227_b(ORIGIN_Y, originY);
			this.field_70180_af.func_187227_b(ORIGIN_Z, originZ);
			this.field_70180_af.func_187227_b(END_X, endX);
			this.field_70180_af.func_187227_b(END_Y, endY);
			this.field_70180_af.func_187227_b(END_Z, endZ);
			this.field_70180_af.func_187227_b(RADIUS, requireRadius(radius, "configuration"));
			this.func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(VFX_TYPE, TYPE_STATIC_FORCE);
			this.field_70180_af.func_187214_a(DURATION, 20);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(ORIGIN_X, 0F);
			this.field_70180_af.func_187214_a(ORIGIN_Y, 0F);
			this.field_70180_af.func_187214_a(ORIGIN_Z, 0F);
			this.field_70180_af.func_187214_a(END_X, 0F);
			this.field_70180_af.func_187214_a(END_Y, 0F);
			this.field_70180_af.func_187214_a(END_Z, 0F);
			this.field_70180_af.func_187214_a(RADIUS, 1F);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0F;
			boolean kirinImpactExpired = getVfxType() == TYPE_KIRIN_IMPACT
					&& this.field_70173_aa >= getDurationTicks();
			boolean genericEffectExpired = getVfxType() != TYPE_KIRIN_IMPACT
					&& this.field_70173_aa > getDurationTicks() + 2;
			if (!this.field_70170_p.field_72995_K && (kirinImpactExpired || genericEffectExpired)) {
				this.func_70106_y();
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.func_150787_b(getVfxType());
			buffer.func_150787_b(getDurationTicks());
			buffer.writeInt(getVisualSeed());
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			buffer.writeDouble(origin.field_72450_a);
			buffer.writeDouble(origin.field_72448_b);
			buffer.writeDouble(origin.field_72449_c);
			buffer.writeDouble(end.field_72450_a);
			buffer.writeDouble(end.field_72448_b);
			buffer.writeDouble(end.field_72449_c);
			buffer.writeFloat(getRadius());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int type = buffer.func_150792_a();
			int duration = buffer.func_150792_a();
			int seed = buffer.readInt();
			Vector3d origin = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d end = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			float radius = buffer.readFloat();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning Style VFX spawn data");
			configure(type, origin, end, radius, duration, seed);
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			Vector3d origin = new Vector3d(readRequiredDouble(compound, "OriginX"), readRequiredDouble(compound, "OriginY"),
					readRequiredDouble(compound, "OriginZ"));
			Vector3d end = new Vector3d(readRequiredDouble(compound, "EndX"), readRequiredDouble(compound, "EndY"),
					readRequiredDouble(compound, "EndZ"));
			configure(readRequiredInt(compound, "VfxType"), origin, end, readRequiredFloat(compound, "Radius"),
					readRequiredInt(compound, "Duration"), readRequiredInt(compound, "VisualSeed"));
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			compound.func_74768_a("VfxType", getVfxType());
			compound.func_74768_a("Duration", getDurationTicks());
			compound.func_74768_a("VisualSeed", getVisualSeed());
			compound.func_74780_a("OriginX", origin.field_72450_a);
			compound.func_74780_a("OriginY", origin.field_72448_b);
			compound.func_74780_a("OriginZ", origin.field_72449_c);
			compound.func_74780_a("EndX", end.field_72450_a);
			compound.func_74780_a("EndY", end.field_72448_b);
			compound.func_74780_a("EndZ", end.field_72449_c);
			compound.func_74776_a("Radius", getRadius());
		}

		/**
		 * Rechecking on every read means corrupt synced state throws where it is used instead of
		 * reaching the renderer.
		 */
		public int getVfxType() {
			return requireVfxType(this.field_70180_af.func_187225_a(VFX_TYPE), "runtime state");
		}

		public int getDurationTicks() {
			return requireDurationTicks(this.field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public Vector3d getOriginVec() {
			return requireVector(new Vector3d(this.field_70180_af.func_187225_a(ORIGIN_X),
					this.field_70180_af.func_187225_a(ORIGIN_Y), this.field_70180_af.func_187225_a(ORIGIN_Z)),
					"Lightning Style VFX runtime origin");
		}

		public Vector3d getEndVec() {
			return requireVector(new Vector3d(this.field_70180_af.func_187225_a(END_X), this.field_70180_af.func_187225_a(END_Y),
					this.field_70180_af.func_187225_a(END_Z)), "Lightning Style VFX runtime end");
		}

		public float getRadius() {
			return requireRadius(this.field_70180_af.func_187225_a(RADIUS), "runtime state");
		}

		/**
		 * Age plus the partial tick, divided by the duration and clamped to 0..1. For duration 20,
		 * age 10 and partialTicks 0.5, this gives 10.5 / 20 = 0.525.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / (float) getDurationTicks(), 0F, 1F);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			if (getVfxType() == TYPE_KIRIN_IMPACT) {
				double horizontal = Math.max(KIRIN_IMPACT_RENDER_HORIZONTAL_MIN,
						getRadius() + KIRIN_IMPACT_RENDER_HORIZONTAL_PADDING);
				return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a) - horizontal,
						Math.min(origin.field_72448_b, end.field_72448_b) - KIRIN_IMPACT_RENDER_BELOW,
						Math.min(origin.field_72449_c, end.field_72449_c) - horizontal,
						Math.max(origin.field_72450_a, end.field_72450_a) + horizontal,
						Math.max(origin.field_72448_b, end.field_72448_b) + KIRIN_IMPACT_RENDER_ABOVE,
						Math.max(origin.field_72449_c, end.field_72449_c) + horizontal);
			}
			// Other types grow the box on every side by the radius plus 2, but never by less than
			// 8: radius 3 gives 8, radius 10 gives 12.
			double grow = Math.max(8D, getRadius() + 2F);
			return new AxisAlignedBB(Math.min(origin.field_72450_a, end.field_72450_a), Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c), Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b), Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(grow);
		}

		@Override
		public boolean func_70112_a(double distance) {
			double range = getVfxType() == TYPE_KIRIN_IMPACT ? 192D : 96D;
			return distance < range * range;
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
		public boolean func_70097_a(DamageSource source, float amount) {
			return false;
		}

		@Nullable
		@Override
		public Entity privacyCaster() {
			return privacyCaster;
		}

		/**
		 * Cubic ease curve 3p² − 2p³. Inputs 0 and 1 map to themselves, 0.5 gives 0.5 and 0.25
		 * gives 0.15625.
		 */
		private static float smoothstep(float progress) {
			return progress * progress * (3F - 2F * progress);
		}
	}
}
