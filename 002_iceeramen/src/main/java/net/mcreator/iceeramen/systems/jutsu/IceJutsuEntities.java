package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.IceDragonRenderer;
import net.mcreator.iceeramen.entity.renderer.IceJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.IceNeedlesRenderer;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Registers the ice jutsu entity types, hooks up their client renderers and casts the upgraded
 * Ice Spear field.
 */
@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Surface point for an Ice Spear patch, plus whether it hangs from a ceiling instead of
	 * resting on the floor.
	 */
	static final class SurfaceTarget {
		private final Vector3d center;
		private final boolean ceiling;

		private SurfaceTarget(Vector3d center, boolean ceiling) {
			// A null centre falls back to a constant vector, so center is never null after
			// construction.
			this.center = center == null ? Vector3d.field_186680_a : center;
			this.ceiling = ceiling;
		}
	}

	private static final int NPC_COMBAT_SLOT = 0;
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

	public static final double ICE_SPEAR_START_COST = 75D;
	public static final double ICE_SPEAR_PULSE_COST = 1.5D;
	/**
	 * Channelling caps at 160 ticks; one pulse every 6 ticks gives at most 26 full pulses.
	 */
	public static final int ICE_SPEAR_MAX_CHANNEL_TICKS = 160;
	private static final int ITACHI_ANBU_ICE_SPEAR_CHANNEL_TICKS = 36;
	public static final int ICE_SPEAR_PULSE_INTERVAL_TICKS = 6;
	public static final int ICE_SPEAR_BASE_COOLDOWN_TICKS = 160;
	public static final int ICE_SPEAR_HELD_COOLDOWN_TICKS = 2;
	/**
	 * Cooldowns range from the 160-tick base up to this 480-tick ceiling.
	 */
	public static final int ICE_SPEAR_MAX_COOLDOWN_TICKS = 480;
	public static final double ICE_SPEAR_RANGE = 25D;
	public static final double ICE_SPEAR_RADIUS = 3D;
	public static final double ICE_SPEAR_VERTICAL_RANGE = 3.25D;
	public static final float ICE_SPEAR_DAMAGE = 5F;
	public static final float FALLING_ICE_SPEAR_DAMAGE = 8F;
	public static final int ICE_SPEAR_SLOW_TICKS = 35;
	public static final int ICE_SPEAR_PATCH_LIFETIME_TICKS = 140;
	public static final int ICE_SPEAR_PATCH_SINK_TICKS = 30;
	public static final int ICE_SPEAR_PATCH_HIT_COOLDOWN_TICKS = 12;
	public static final int UPGRADED_ICE_SPEAR_FIELD_LIFETIME_TICKS = 40;
	public static final int ICE_SPEAR_CEILING_TELEGRAPH_TICKS = 14;
	public static final int ICE_SPEAR_FALLING_MAX_TICKS = 80;
	public static final int ICE_SPEAR_SHATTER_PARTICLE_COUNT = 32;
	public static final int ICE_SPEAR_SHATTER_LIFETIME_TICKS = 34;
	public static final double ICE_SPEAR_FALL_GRAVITY = 0.065D;
	public static final double ICE_SPEAR_PATCH_REFRESH_DISTANCE = 1.25D;
	// Per-tick blend of 0.48 toward the pulse target, compounded over one pulse interval.
	private static final double ICE_SPEAR_PULSE_TARGET_BLEND = 1D - Math.pow(0.52D, ICE_SPEAR_PULSE_INTERVAL_TICKS);
	public static final double DEMONIC_ICE_MIRRORS_CHAKRA_PER_SECOND = 60D;
	public static final int DEMONIC_ICE_MIRRORS_CHAKRA_INTERVAL_TICKS = 20;
	public static final int DEMONIC_ICE_MIRRORS_LIFETIME_TICKS = 200;
	public static final int DEMONIC_ICE_MIRRORS_COOLDOWN_TICKS = 800;
	private static final int DEMONIC_ICE_MIRRORS_LEGACY_LIFETIME_TICKS = 600;
	private static final double DEMONIC_ICE_MIRRORS_SHELL_THICKNESS = 0.13D;
	private static final float DEMONIC_ICE_MIRRORS_CONTROLLER_SIZE = 0.25F;
	public static final float DEMONIC_ICE_MIRRORS_MAX_HEALTH = 80F;
	public static final float DEMONIC_ICE_MIRRORS_HEAT_DAMAGE_MULTIPLIER = 1.25F;
	public static final double DEMONIC_ICE_MIRRORS_RADIUS = 5.65D;
	/**
	 * The collision box's half extent equals the dome radius, making the box 2 * 5.65 = 11.3
	 * blocks wide.
	 */
	public static final double DEMONIC_ICE_MIRRORS_COLLISION_HALF_EXTENT = DEMONIC_ICE_MIRRORS_RADIUS;
	public static final double DEMONIC_ICE_MIRRORS_HEIGHT = 6.7D;
	public static final int DEMONIC_ICE_MIRRORS_OVERLAP_BREAK_TICKS = 60;
	public static final int DEMONIC_ICE_MIRRORS_FIRE_INTERVAL_TICKS = 3;
	public static final int DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS = 20;
	/**
	 * This is twice the refresh interval, 20 * 2 = 40 ticks, so the client-side lock outlasts one
	 * full refresh gap.
	 */
	public static final int DEMONIC_ICE_MIRRORS_CLIENT_LOCK_TICKS = DEMONIC_ICE_MIRRORS_LOCK_REFRESH_TICKS * 2;
	public static final int DEMONIC_ICE_MIRROR_SPIKE_LIFETIME_TICKS = 20;
	public static final int DEMONIC_ICE_MIRROR_SPIKE_MISS_TICKS = 8;
	public static final double DEMONIC_ICE_MIRROR_SPIKE_SPEED = 1.15D;
	public static final float DEMONIC_ICE_MIRROR_SPIKE_DAMAGE = 1F;
	public static final int DEMONIC_ICE_MIRROR_SPIKES_PER_VOLLEY = 4;
	private static final String ICE_SPEAR_LAST_HIT_KEY = "iceeramen_ice_spear_last_hit";
	/**
	 * These are NBT tag type ids for presence checks. 99 matches any numeric tag type.
	 */
	private static final int TAG_BYTE = 1;
	private static final int TAG_STRING = 8;
	private static final int TAG_ANY_NUMERIC = 99;

	public static final EntityType<IceSpikeChannelEntity> ICE_SPIKE_CHANNEL = (EntityType<IceSpikeChannelEntity>) (Object) EntityType.Builder
		.<IceSpikeChannelEntity>func_220322_a(IceSpikeChannelEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(3).setCustomClientFactory(IceSpikeChannelEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_channel")
		.setRegistryName("ice_spike_channel");
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_PATCH = (EntityType<IceSpikePatchEntity>) (Object) EntityType.Builder
		.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_patch")
		.setRegistryName("ice_spike_patch");
	/**
	 * This type shares the entity class and client factory with ICE_SPIKE_PATCH. Unlike it, it
	 * receives velocity updates and syncs every 2 ticks because it falls.
	 */
	public static final EntityType<IceSpikePatchEntity> ICE_SPIKE_FALLING_PATCH = (EntityType<IceSpikePatchEntity>) (Object) EntityType.Builder
		.<IceSpikePatchEntity>func_220322_a(IceSpikePatchEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96)
		.setUpdateInterval(2).setCustomClientFactory(IceJutsuEntities::createIceSpikePatchClient).func_220321_a(0.25f, 0.25f)
		.func_206830_a("ice_spike_falling_patch").setRegistryName("ice_spike_falling_patch");
	public static final EntityType<IceSpikeShatterEntity> ICE_SPIKE_SHATTER = (EntityType<IceSpikeShatterEntity>) (Object) EntityType.Builder
		.<IceSpikeShatterEntity>func_220322_a(IceSpikeShatterEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(IceSpikeShatterEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("ice_spike_shatter")
		.setRegistryName("ice_spike_shatter");
	public static final EntityType<DemonicIceMirrorsEntity> DEMONIC_ICE_MIRRORS = (EntityType<DemonicIceMirrorsEntity>) (Object) EntityType.Builder
		.<DemonicIceMirrorsEntity>func_220322_a(DemonicIceMirrorsEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false).setTrackingRange(96)
		.setUpdateInterval(10).setCustomClientFactory(DemonicIceMirrorsEntity::new).func_220321_a(0.25f, 0.25f).func_206830_a("demonic_ice_mirrors")
		.setRegistryName("demonic_ice_mirrors");
	/**
	 * The mirror spike moves, so it gets velocity updates, a 2-tick update interval and a larger
	 * 0.45 hitbox.
	 */
	public static final EntityType<DemonicIceMirrorSpikeEntity> DEMONIC_ICE_MIRROR_SPIKE = (EntityType<DemonicIceMirrorSpikeEntity>) (Object) EntityType.Builder
		.<DemonicIceMirrorSpikeEntity>func_220322_a(DemonicIceMirrorSpikeEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(96)
		.setUpdateInterval(2).setCustomClientFactory(DemonicIceMirrorSpikeEntity::new).func_220321_a(0.45f, 0.45f).func_206830_a("demonic_ice_mirror_spike")
		.setRegistryName("demonic_ice_mirror_spike");

	public IceJutsuEntities(IceeramenModElements instance) {
		super(instance, 2008);
		// Renderer classes are reached only through this client-only call, so a dedicated server
		// never loads them.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> IceJutsuEntities::registerClientRenderers);
	}

	/**
	 * Tier-scaled Ice Spear values, delegated to {@link KekkeiJutsuCombatProfiles}.
	 */
	public static double upgradedIceSpearFieldWidth(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearFieldWidth(boundedTier);
	}

	public static float upgradedIceSpearDamage(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearDamage(boundedTier);
	}

	public static int upgradedIceSpearStatusDurationTicks(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearStatusDurationTicks(boundedTier);
	}

	public static double upgradedIceSpearMovementReduction(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearMovementReduction(boundedTier);
	}

	public static int upgradedIceSpearMiningFatigueAmplifier(int boundedTier) {
		return KekkeiJutsuCombatProfiles.iceSpearMiningFatigueAmplifier(boundedTier);
	}

	@Override
	public void initElements() {
		// The needle and dragon projectile types are registered here as well, alongside this
		// class's own types.
		elements.entities.add(() -> ICE_SPIKE_CHANNEL);
		elements.entities.add(() -> ICE_SPIKE_PATCH);
		elements.entities.add(() -> ICE_SPIKE_FALLING_PATCH);
		elements.entities.add(() -> ICE_SPIKE_SHATTER);
		elements.entities.add(() -> DEMONIC_ICE_MIRRORS);
		elements.entities.add(() -> DEMONIC_ICE_MIRROR_SPIKE);
		elements.entities.add(() -> IceNeedlesProjectiles.ICE_NEEDLES);
		elements.entities.add(() -> IceDragonProjectiles.ICE_DRAGON);
	}

	private static void registerClientRenderers() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceJutsuEntityRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceNeedlesRenderer.ModelRegisterHandler());
		FMLJavaModLoadingContext.get().getModEventBus().register(new IceDragonRenderer.ModelRegisterHandler());
	}

	/**
	 * Spawns an upgraded Ice Spear field centred on the owner. Only valid on the logical server with a
	 * non-zero tier.
	 */
	public static void castUpgradedIceSpearField(LivingEntity owner, int tier) {
		// Owner and tier are validated before the side check, so their failures surface ahead of
		// the server-only rule.
		LivingEntity requiredOwner = requireEntityOwner(owner, "Upgraded Ice Spear field cast");
		int boundedTier = requireKekkeiTier(tier, "Upgraded Ice Spear field cast");
		// The field spawns only for a non-zero tier in a non-null, non-remote world. Every other
		// case falls through to the throw below rather than silently doing nothing.
		if (boundedTier != 0 && requiredOwner.field_70170_p != null && !requiredOwner.field_70170_p.field_72995_K) {
			Vector3d center = requiredOwner.func_213303_ch();
			IceSpikePatchEntity patch = new IceSpikePatchEntity(ICE_SPIKE_PATCH, requiredOwner.field_70170_p);
			// The upgraded field always targets the floor (ceiling false), centred on the owner's
			// current position.
			patch.configureUpgraded(requiredOwner, new SurfaceTarget(center, false),
					requiredOwner.func_70681_au().nextInt(8192) + requiredOwner.func_145782_y() * 71, boundedTier);
			requiredOwner.field_70170_p.func_217376_c(patch);
			return;
		}
		throw new IllegalArgumentException("Upgraded Ice Spear field cast requires a logical-server Tier I-III owner.");
	}

}
