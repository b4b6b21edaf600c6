/*
 * Defines a short-lived, non-colliding effect entity for a great fireball impact. It is registered
 * as a mod element whose EntityType is built statically, and its renderer handler is hooked up on
 * the client only. Server code calls spawn or create, which require a server world and pass the
 * parameters to configure. The same configure path runs when the client reads spawn data and when
 * saved data loads, so every entry point enforces the same checks, and every writer reads back
 * through validating getters. Each server tick removes the entity once its duration plus two ticks
 * has passed, or when the clan mission system reports it as a hunt jutsu that is no longer
 * current.
 */
package net.mcreator.iceeramen.entity;

import java.util.function.Supplier;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.FireStyleVfxRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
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
public class FireStyleVfxEntity extends IceeramenModElements.ModElement {
	/**
	 * Passes the element id to the base class; the renderer registration lambda is run only on the
	 * client dist.
	 */
	public FireStyleVfxEntity(IceeramenModElements instance) {
		super(instance, 741);
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new FireStyleVfxRenderer.ModelRegisterHandler());
	}

	@Override
	public void initElements() {
		// Registers through a supplier, so the static entity type is read when the element list is
		// consumed rather than at this call.
		elements.entities.add(() -> entity);
	}

	/**
	 * Builds and validates through create, then adds the entity to the world; any validation
	 * failure throws before anything is added.
	 */
	public static CustomEntity spawn(World world, int vfxType, Vector3d origin, Vector3d end, float radius, int durationTicks, int visualSeed) {
		CustomEntity vfx = create(world, vfxType, origin, end, radius, durationTicks, visualSeed);
		world.func_217376_c(vfx);
		return vfx;
	}

	public static CustomEntity create(World world, int vfxType, Vector3d origin, Vector3d end, float radius,
			int durationTicks, int visualSeed) {
		// Checked first so a null or client-side world fails before an entity object is built.
		requireServerWorld(world, "Fire Style VFX creation");
		CustomEntity vfx = new CustomEntity(entity, world);
		vfx.configure(vfxType, origin, end, radius, durationTicks, visualSeed);
		return vfx;
	}

	private static void requireServerWorld(World world, String source) {
		if (world == null)
			throw new IllegalArgumentException(source + " requires a world.");
		// Client-side creation throws IllegalStateException, distinct from the
		// IllegalArgumentException for a null world.
		if (world.field_72995_K)
			throw new IllegalStateException(source + " requires server-side execution.");
	}

	/**
	 * Rejects null and any NaN or infinite component; used both on caller input and on vectors
	 * rebuilt from synced floats.
	 */
	private static Vector3d requireVector(Vector3d vector, String source) {
		if (vector == null || !Double.isFinite(vector.field_72450_a) || !Double.isFinite(vector.field_72448_b)
				|| !Double.isFinite(vector.field_72449_c))
			throw new IllegalArgumentException(source + " requires a finite position vector.");
		return vector;
	}

	private static int requireVfxType(int vfxType, String source) {
		// Only the single defined type is accepted, so any other value, whether from a caller, a
		// packet or save data, throws.
		if (vfxType != TYPE_GREAT_FIREBALL_IMPACT)
			throw new IllegalStateException("Invalid Fire Style VFX type from " + source + ": " + vfxType);
		return vfxType;
	}

	private static int requireDurationTicks(int durationTicks, String source) {
		// Zero or negative durations throw, which also keeps getProgress from dividing by zero.
		if (durationTicks < 1)
			throw new IllegalStateException("Invalid Fire Style VFX duration from " + source + ": " + durationTicks);
		return durationTicks;
	}

	private static float requireRadius(float radius, String source) {
		// NaN fails isFinite, so NaN, 0 and -1 all throw while 0.5 passes.
		if (!Float.isFinite(radius) || radius <= 0.0F)
			throw new IllegalStateException("Invalid Fire Style VFX radius from " + source + ": " + radius);
		return radius;
	}

	public static final int TYPE_GREAT_FIREBALL_IMPACT = 0;

	/**
	 * Coordinates are synced as floats, so a finite double outside the float range, such as 1e40,
	 * is rejected instead of turning into infinity when cast.
	 */
	private static float requireFloatCoordinate(double value, String source) {
		if (!Double.isFinite(value) || value < -Float.MAX_VALUE || value > Float.MAX_VALUE)
			throw new IllegalStateException("Invalid Fire Style VFX coordinate from " + source + ": " + value);
		return (float) value;
	}

	private static final int TAG_ANY_NUMERIC = 99;

	/**
	 * The key check accepts any numeric tag type; a missing or non-numeric key throws instead of
	 * reading as zero.
	 */
	private static int readRequiredInt(CompoundNBT tag, String key) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Fire Style VFX save data is missing numeric " + key);
		return tag.func_74762_e(key);
	}

	private static float readRequiredFloat(CompoundNBT tag, String key) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Fire Style VFX save data is missing numeric " + key);
		return tag.func_74760_g(key);
	}

	private static double readRequiredDouble(CompoundNBT tag, String key) {
		if (!tag.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException("Fire Style VFX save data is missing numeric " + key);
		return tag.func_74769_h(key);
	}

	/**
	 * Built once at class load; the spawn-packet constructor serves as the client factory, with
	 * velocity updates off and a 1 by 1 size.
	 */
	public static EntityType entity = (EntityType) EntityType.Builder
			.<FireStyleVfxEntity.CustomEntity>func_220322_a(FireStyleVfxEntity.CustomEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
			.setCustomClientFactory(FireStyleVfxEntity.CustomEntity::new).func_220321_a(1f, 1f).func_206830_a("fire_style_vfx")
			.setRegistryName("fire_style_vfx");

	/**
	 * Ten synced parameters hold all visual state; origin and end are stored as floats, so values
	 * read back are float-rounded copies of the doubles given to configure.
	 */
	public static class CustomEntity extends Entity implements IEntityAdditionalSpawnData {
		private static final DataParameter<Integer> VFX_TYPE = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> DURATION = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> ORIGIN_X = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Y = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> ORIGIN_Z = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_X = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Y = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> END_Z = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> RADIUS = EntityDataManager.func_187226_a(CustomEntity.class,
				DataSerializers.field_187193_c);

		/**
		 * The packet argument is ignored; the fields are filled afterwards by readSpawnData.
		 */
		public CustomEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(FireStyleVfxEntity.entity, world);
		}

		/**
		 * These flags are set again in the tick, so they hold even if something else changes them.
		 */
		public CustomEntity(EntityType<? extends CustomEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * All six coordinates are checked before any data is written, so a bad coordinate leaves
		 * prior state untouched; type, duration and radius are checked as each is written, so a
		 * bad radius throws after the other fields are already updated.
		 */
		public void configure(int vfxType, Vector3d origin, Vector3d end, float radius, int durationTicks, int visualSeed) {
			Vector3d safeOrigin = requireVector(origin, "Fire Style VFX origin");
			Vector3d safeEnd = requireVector(end, "Fire Style VFX end");
			float originX = requireFloatCoordinate(safeOrigin.field_72450_a, "Fire Style VFX origin x");
			float originY = requireFloatCoordinate(safeOrigin.field_72448_b, "Fire Style VFX origin y");
			float originZ = requireFloatCoordinate(safeOrigin.field_72449_c, "Fire Style VFX origin z");
			float endX = requireFloatCoordinate(safeEnd.field_72450_a, "Fire Style VFX end x");
			float endY = requireFloatCoordinate(safeEnd.field_72448_b, "Fire Style VFX end y");
			float endZ = requireFloatCoordinate(safeEnd.field_72449_c, "Fire Style VFX end z");
			field_70180_af.func_187227_b(VFX_TYPE, requireVfxType(vfxType, "configuration"));
			field_70180_af.func_187227_b(DURATION, requireDurationTicks(durationTicks, "configuration"));
			field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			field_70180_af.func_187227_b(ORIGIN_X, originX);
			field_70180_af.func_187227_b(ORIGIN_Y, originY);
			field_70180_af.func_187227_b(ORIGIN_Z, originZ);
			field_70180_af.func_187227_b(END_X, endX);
			field_70180_af.func_187227_b(END_Y, endY);
			field_70180_af.func_187227_b(END_Z, endZ);
			field_70180_af.func_187227_b(RADIUS, requireRadius(radius, "configuration"));
			// The entity position uses the unrounded doubles, while the synced origin keeps the
			// float-rounded copy.
			func_70107_b(safeOrigin.field_72450_a, safeOrigin.field_72448_b, safeOrigin.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			// Defaults pass every getter check (type 0, 20 ticks, radius 1), so reads before
			// configure do not throw.
			field_70180_af.func_187214_a(VFX_TYPE, TYPE_GREAT_FIREBALL_IMPACT);
			field_70180_af.func_187214_a(DURATION, 20);
			field_70180_af.func_187214_a(VISUAL_SEED, 0);
			field_70180_af.func_187214_a(ORIGIN_X, 0F);
			field_70180_af.func_187214_a(ORIGIN_Y, 0F);
			field_70180_af.func_187214_a(ORIGIN_Z, 0F);
			field_70180_af.func_187214_a(END_X, 0F);
			field_70180_af.func_187214_a(END_Y, 0F);
			field_70180_af.func_187214_a(END_Z, 0F);
			field_70180_af.func_187214_a(RADIUS, 1F);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			field_70145_X = true;
			func_189654_d(true);
			// Fall distance is cleared every tick alongside the no-clip and no-gravity flags.
			field_70143_R = 0;
			// Lifetime and mission checks run only on the server side.
			if (!field_70170_p.field_72995_K) {
				boolean huntJutsu = ClanMissionSystem.isHuntJutsuEntity(this);
				// Grouped as (hunt entity that is no longer current) or expired; with a duration
				// of 20 the entity is removed on the first tick whose age exceeds 22, two ticks
				// after progress reaches 1.
				if (huntJutsu && !ClanMissionSystem.isCurrentHuntJutsuEntity(this)
						|| field_70173_aa > getDurationTicks() + 2) {
					if (huntJutsu) {
						// Unregistered before removal so the mission system stops tracking this
						// entity.
						ClanMissionSystem.unregisterHuntJutsuEntity(this);
					}
					func_70106_y();
				}
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses the Forge spawning packet so writeSpawnData and readSpawnData carry the
			// configuration to the client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The order must match readSpawnData exactly: two varints, an int, six doubles, then a
			// float; the getters revalidate, so invalid state throws instead of being sent.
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
			int vfxType = buffer.func_150792_a();
			int duration = buffer.func_150792_a();
			int seed = buffer.readInt();
			Vector3d origin = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			Vector3d end = new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
			float radius = buffer.readFloat();
			// Checked after every field is read, so bytes beyond the expected layout are rejected
			// before configure runs.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Fire Style VFX spawn data");
			// Reuses the server-side validation on the client, so a malformed packet throws
			// instead of creating a bad effect.
			configure(vfxType, origin, end, radius, duration, seed);
		}

		@Override
		protected void func_70037_a(CompoundNBT tag) {
			// Every key is required; a save missing any one of them fails to load rather than
			// falling back to defaults.
			Vector3d origin = new Vector3d(readRequiredDouble(tag, "OriginX"),
					readRequiredDouble(tag, "OriginY"), readRequiredDouble(tag, "OriginZ"));
			Vector3d end = new Vector3d(readRequiredDouble(tag, "EndX"),
					readRequiredDouble(tag, "EndY"), readRequiredDouble(tag, "EndZ"));
			configure(
					readRequiredInt(tag, "VfxType"),
					origin,
					end,
					readRequiredFloat(tag, "Radius"),
					readRequiredInt(tag, "Duration"),
					readRequiredInt(tag, "VisualSeed"));
		}

		@Override
		protected void func_213281_b(CompoundNBT tag) {
			// Keys must match those read above; the doubles stored here hold the float-rounded
			// synced values.
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			tag.func_74768_a("VfxType", getVfxType());
			tag.func_74768_a("Duration", getDurationTicks());
			tag.func_74768_a("VisualSeed", getVisualSeed());
			tag.func_74780_a("OriginX", origin.field_72450_a);
			tag.func_74780_a("OriginY", origin.field_72448_b);
			tag.func_74780_a("OriginZ", origin.field_72449_c);
			tag.func_74780_a("EndX", end.field_72450_a);
			tag.func_74780_a("EndY", end.field_72448_b);
			tag.func_74780_a("EndZ", end.field_72449_c);
			tag.func_74776_a("Radius", getRadius());
		}

		public int getVfxType() {
			return requireVfxType(field_70180_af.func_187225_a(VFX_TYPE), "runtime state");
		}

		public int getDurationTicks() {
			return requireDurationTicks(field_70180_af.func_187225_a(DURATION), "runtime state");
		}

		/**
		 * The seed is not validated; any int is allowed.
		 */
		public int getVisualSeed() {
			return field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Rebuilt from three synced floats on each call.
		 */
		public Vector3d getOriginVec() {
			return requireVector(new Vector3d(
					field_70180_af.func_187225_a(ORIGIN_X), field_70180_af.func_187225_a(ORIGIN_Y),
					field_70180_af.func_187225_a(ORIGIN_Z)), "Fire Style VFX runtime origin");
		}

		public Vector3d getEndVec() {
			return requireVector(new Vector3d(
					field_70180_af.func_187225_a(END_X), field_70180_af.func_187225_a(END_Y),
					field_70180_af.func_187225_a(END_Z)), "Fire Style VFX runtime end");
		}

		public float getRadius() {
			return requireRadius(field_70180_af.func_187225_a(RADIUS), "runtime state");
		}

		/**
		 * Fraction of the lifetime elapsed, clamped to 0..1; age 10, partial 0.5 and duration 20
		 * give 10.5 / 20 = 0.525, and any age at or past 20 yields 1.
		 */
		public float getProgress(float partialTicks) {
			return MathHelper.func_76131_a((field_70173_aa + partialTicks) / getDurationTicks(), 0F, 1F);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			Vector3d origin = getOriginVec();
			Vector3d end = getEndVec();
			double grow = GreatFireballImpactRenderBounds.growth(getRadius());
			return new AxisAlignedBB(
					Math.min(origin.field_72450_a, end.field_72450_a),
					Math.min(origin.field_72448_b, end.field_72448_b),
					Math.min(origin.field_72449_c, end.field_72449_c),
					Math.max(origin.field_72450_a, end.field_72450_a),
					Math.max(origin.field_72448_b, end.field_72448_b),
					Math.max(origin.field_72449_c, end.field_72449_c)).func_186662_g(grow);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is compared with 160 squared (25600), so it is treated as a squared
			// distance, giving a 160 block render range.
			double range = 160D;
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
	}
}
