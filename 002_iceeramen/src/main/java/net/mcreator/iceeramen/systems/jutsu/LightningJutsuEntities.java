/*
 * Registers the entity types behind the lightning techniques, hooks their client model handlers on
 * the client, and implements the held Chidori as a state machine run by the server. ChidoriEntity
 * moves through forming, armed, dashing, impact and dissolve states. While held it rides the
 * owner's hand; once launched it moves the owner along a dash or a short tracked lunge, searches
 * the path for the nearest unblocked target and applies damage once. State, timing, hit point,
 * direction and a visual seed live in synced data parameters that render code reads through the
 * getters. Saved data and spawn data are read strictly and throw on missing or invalid values.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.renderer.ChidoriCurrentJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearJutsuEntityRenderer;
import net.mcreator.iceeramen.entity.renderer.ChidoriSpearRenderer;
import net.mcreator.iceeramen.entity.renderer.KirinDragonRenderer;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.border.WorldBorder;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element that owns the six entity types built here and also lists two types declared in other
 * classes. Its constructor hooks up client model handlers only on the client distribution.
 */
@IceeramenModElements.ModElement.Tag
public class LightningJutsuEntities extends IceeramenModElements.ModElement {
    /**
     * Updates a held Chidori spends forming before it arms. The formation progress used for
     * rendering is heldAge divided by this value.
     */
    public static final int CHIDORI_FORM_TICKS = 12;
    /**
     * Held updates, forming plus armed, after which a Chidori that never dashed ends with no
     * impact. heldAge counts from configure, so forming time is included.
     */
    public static final int CHIDORI_HELD_LIFETIME_TICKS = 200;
    /**
     * Length of an untracked dash. Each step covers CHIDORI_DASH_RANGE / CHIDORI_DASH_TICKS = 16 /
     * 12 ≈ 1.33 blocks, so a full unblocked dash travels 16 blocks.
     */
    public static final int CHIDORI_DASH_TICKS = 12;
    /**
     * Maximum steps of a lunge that homes in on a tracked player target. Contact is only accepted
     * on the last of these steps.
     */
    public static final int CHIDORI_TRACKED_LUNGE_TICKS = 6;
    /**
     * Dash reach in blocks. It is also the base of the launch range and the target-keeping range,
     * which both add half the target width with a floor of 0.4.
     */
    public static final double CHIDORI_DASH_RANGE = 16.0D;
    /**
     * Hitbox scale passed to the aimed target search when a player casts.
     */
    public static final double CHIDORI_TARGET_HITBOX_SCALE = 4.0D;
    /**
     * Growth applied to the swept owner box, and to the half-width and half-height used when
     * tracing contacts, so near passes still connect.
     */
    public static final double CHIDORI_SWEEP_EXPANSION = 0.35D;
    /**
     * Lifetime handed to the impact visual effect.
     */
    public static final int CHIDORI_IMPACT_TICKS = 14;
    public static final int CURRENT_FORM_TICKS = 12;
    public static final int CURRENT_HELD_LIFETIME_TICKS = 200;
    public static final int CURRENT_DISSOLVE_TICKS = 4;
    public static final int SPEAR_FORM_TICKS = 12;
    public static final int SPEAR_HELD_LIFETIME_TICKS = 200;
    public static final int SPEAR_EMITTING_TICKS = 100;
    public static final int SPEAR_EXTENSION_TICKS = 4;
    public static final int SPEAR_DISSOLVE_TICKS = 4;
    public static final double SPEAR_MAX_RANGE = 32.0D;
    public static final double SPEAR_COLLISION_RADIUS = 0.7D;

    /**
     * Each type below uses its packet constructor as the custom client factory, turns velocity
     * updates off, and has a 96-block tracking range and an update interval of 3. The registry
     * name string is repeated in both naming calls.
     */
    public static final EntityType<ChidoriEntity> CHIDORI = (EntityType<ChidoriEntity>) EntityType.Builder
            .<ChidoriEntity>func_220322_a(ChidoriEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(ChidoriEntity::new).func_220321_a(0.8F, 0.8F).func_200705_b()
            .func_206830_a("chidori_held").setRegistryName("chidori_held");

    public static final EntityType<ChidoriCurrentEntity> CHIDORI_CURRENT = (EntityType<ChidoriCurrentEntity>) EntityType.Builder
            .<ChidoriCurrentEntity>func_220322_a(ChidoriCurrentEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(ChidoriCurrentEntity::new).func_220321_a(0.8F, 0.8F).func_200705_b()
            .func_206830_a("chidori_current").setRegistryName("chidori_current");

    public static final EntityType<ChidoriCurrentShockEntity> CHIDORI_CURRENT_SHOCK = (EntityType<ChidoriCurrentShockEntity>) EntityType.Builder
            .<ChidoriCurrentShockEntity>func_220322_a(ChidoriCurrentShockEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(ChidoriCurrentShockEntity::new).func_220321_a(0.25F, 0.25F).func_200705_b()
            .func_206830_a("chidori_current_shock").setRegistryName("chidori_current_shock");

    public static final EntityType<ChidoriSpearEntity> CHIDORI_SPEAR_CONTROLLER = (EntityType<ChidoriSpearEntity>) EntityType.Builder
            .<ChidoriSpearEntity>func_220322_a(ChidoriSpearEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(ChidoriSpearEntity::new).func_220321_a(0.35F, 0.35F).func_200705_b()
            .func_206830_a("chidori_spear_controller").setRegistryName("chidori_spear_controller");

    // Alias of CHIDORI_SPEAR_CONTROLLER.
    public static final EntityType<ChidoriSpearEntity> CHIDORI_SPEAR = CHIDORI_SPEAR_CONTROLLER;

    public static final EntityType<ChidoriSpearContactEntity> CHIDORI_SPEAR_CONTACT = (EntityType<ChidoriSpearContactEntity>) EntityType.Builder
            .<ChidoriSpearContactEntity>func_220322_a(ChidoriSpearContactEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(ChidoriSpearContactEntity::new).func_220321_a(0.25F, 0.25F).func_200705_b()
            .func_206830_a("chidori_spear_contact").setRegistryName("chidori_spear_contact");

    public static final EntityType<PurpleLightningChainControllerEntity> PURPLE_LIGHTNING_CHAIN = (EntityType<PurpleLightningChainControllerEntity>) EntityType.Builder
            .<PurpleLightningChainControllerEntity>func_220322_a(PurpleLightningChainControllerEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
            .setCustomClientFactory(PurpleLightningChainControllerEntity::new).func_220321_a(0.25F, 0.25F).func_200705_b()
            .func_206830_a("purple_lightning_chain").setRegistryName("purple_lightning_chain");

    /**
     * DistExecutor runs the renderer hookup only when on the client distribution.
     */
    public LightningJutsuEntities(IceeramenModElements instance) {
        super(instance, 2503);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> LightningJutsuEntities::registerClientRenderers);
    }

    /**
     * Registers five renderer ModelRegisterHandler instances on the mod event bus.
     */
    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriSpearRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new KirinDragonRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus().register(new ChidoriJutsuEntityRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus()
                .register(new ChidoriCurrentJutsuEntityRenderer.ModelRegisterHandler());
        FMLJavaModLoadingContext.get().getModEventBus()
                .register(new ChidoriSpearJutsuEntityRenderer.ModelRegisterHandler());
    }

    /**
     * Adds suppliers rather than the types themselves, so each static field is read only when the
     * supplier is called. The first two come from other classes.
     */
    @Override
    public void initElements() {
        elements.entities.add(() -> ChidoriSpearProjectiles.CHIDORI_SPEAR);
        elements.entities.add(() -> KirinProjectiles.KIRIN_DRAGON);
        elements.entities.add(() -> CHIDORI);
        elements.entities.add(() -> CHIDORI_CURRENT);
        elements.entities.add(() -> CHIDORI_CURRENT_SHOCK);
        elements.entities.add(() -> CHIDORI_SPEAR_CONTROLLER);
        elements.entities.add(() -> CHIDORI_SPEAR_CONTACT);
        elements.entities.add(() -> PURPLE_LIGHTNING_CHAIN);
    }

    /**
     * Thin subclass that fixes the entity type. The packet constructor ignores the packet and
     * always builds CHIDORI_SPEAR_CONTROLLER, which matches the custom client factory.
     */
    public static class ChidoriSpearEntity extends ChidoriSpearControllerEntity {
        public ChidoriSpearEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CHIDORI_SPEAR_CONTROLLER, world);
        }

        public ChidoriSpearEntity(EntityType<? extends ChidoriSpearEntity> type, World world) {
            super(type, world);
        }
    }

    /**
     * Same pattern as above: the packet constructor always builds CHIDORI_SPEAR_CONTACT.
     */
    public static class ChidoriSpearContactEntity extends ChidoriSpearContactControllerEntity {
        public ChidoriSpearContactEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CHIDORI_SPEAR_CONTACT, world);
        }

        public ChidoriSpearContactEntity(EntityType<? extends ChidoriSpearContactEntity> type, World world) {
            super(type, world);
        }
    }

    /**
     * Same pattern: the packet constructor always builds CHIDORI_CURRENT.
     */
    public static class ChidoriCurrentEntity extends ChidoriCurrentControllerEntity {
        public ChidoriCurrentEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CHIDORI_CURRENT, world);
        }

        public ChidoriCurrentEntity(EntityType<? extends ChidoriCurrentEntity> type, World world) {
            super(type, world);
        }
    }

    /**
     * Same pattern: the packet constructor always builds CHIDORI_CURRENT_SHOCK.
     */
    public static class ChidoriCurrentShockEntity extends ChidoriCurrentShockControllerEntity {
        public ChidoriCurrentShockEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CHIDORI_CURRENT_SHOCK, world);
        }

        public ChidoriCurrentShockEntity(EntityType<? extends ChidoriCurrentShockEntity> type, World world) {
            super(type, world);
        }
    }

    /**
     * Held lightning technique bound to one owner, identified by UUID, with a cached entity id
     * beside it. Only the server advances its states; the client only counts forming updates for
     * the formation animation. A cast ends through finishWithoutImpact or impactTarget, and both
     * are guarded by finished, so damage and cooldown completion happen at most once.
     */
    public static class ChidoriEntity extends Entity implements IEntityAdditionalSpawnData {
        /**
         * State ids are synced through STATE. requireState rejects anything outside 0 to 4, and
         * isHeldState counts forming, armed and dashing as held.
         */
        public static final int STATE_FORMING = 0;
        public static final int STATE_ARMED = 1;
        public static final int STATE_DASHING = 2;
        public static final int STATE_IMPACT = 3;
        public static final int STATE_DISSOLVE = 4;

        /**
         * NBT type ids for the typed contains check: 99 accepts any numeric tag, and 8 accepts a
         * string tag.
         */
        private static final int TAG_ANY_NUMERIC = 99;
        private static final int TAG_STRING = 8;

        /**
         * Updates the impact state lasts before it switches to dissolve.
         */
        private static final int IMPACT_FLASH_TICKS = 4;
        /**
         * Dissolve length after a miss. After an impact the dissolve lasts twice as long, 10
         * updates, as chosen in the update logic.
         */
        private static final int MISS_DISSOLVE_TICKS = 5;
        /**
         * Length bound used both when writing and when reading the requirement id in spawn data,
         * so the two sides agree.
         */
        private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 96;

        /**
         * Synced values that the client reads for rendering. The direction defaults to +Z, so it
         * is never a zero vector before configuration.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187192_b);
        private static final DataParameter<Integer> PHASE_START_TICK = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187192_b);
        private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187192_b);
        private static final DataParameter<Float> HIT_X = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Float> HIT_Y = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Float> HIT_Z = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Float> DIRECTION_X = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Float> DIRECTION_Y = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Float> DIRECTION_Z = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187193_c);
        private static final DataParameter<Boolean> PURPLE = EntityDataManager.func_187226_a(ChidoriEntity.class,
                DataSerializers.field_187198_h);

        /**
         * Authoritative owner identity. ownerId is only a cached entity id, which getOwner
         * refreshes when it finds the owner again.
         */
        private UUID ownerUuid;
        private UUID npcTargetUuid;
        /**
         * Set only for aimed ids on player casts. While it is non-null, the held and dash logic
         * follow this target instead of the owner's look.
         */
        private UUID playerTargetUuid;
        private int ownerId = -1;
        /**
         * Combat slot for player casts. NPC casts use 0, which requireSlot also accepts.
         */
        private int slot;
        private String requirementId = "sasuke_uchiha_chidori";
        private float damage;
        /**
         * Non-null only during the combo overload of beginTeleportedImpact, which clears it in a
         * finally block.
         */
        private NamikazeComboDamage namikazeComboDamage;

        /**
         * On the server this counts held updates. On the client it counts only forming updates and
         * feeds getFormationProgress.
         */
        private int heldAge;
        private int dashAge;
        /**
         * Owner tick at which an aimed dash retry was queued, or -1 for none. The dash fires on a
         * later update whose owner tick differs from it.
         */
        private int pendingPlayerDashOwnerTick = -1;
        private int npcCooldownTicks;
        private int npcRecoveryTicks;
        private boolean npcAutoLaunch;
        /**
         * Guards finishPlayerCooldown so the player channel is finished only once.
         */
        private boolean cooldownFinished;
        /**
         * Set when the cast ends, with or without an impact. Impact, finishing and consumption all
         * return early once it is true.
         */
        private boolean finished;

        /**
         * Client factory entry. The packet is ignored here, and the remaining state arrives
         * through readSpawnData.
         */
        public ChidoriEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CHIDORI, world);
        }

        public ChidoriEntity(EntityType<? extends ChidoriEntity> type, World world) {
            super(type, world);
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Every check runs before any state changes, so a rejected call leaves the entity
         * untouched. The two known ids must arrive with their fixed damage, 80 and 96. Only the
         * chidori id is then scaled by ChidoriJutsuCastHelper.kakashiDamageMultiplier, so a
         * multiplier m yields 80 × m.
         */
        public void configurePlayer(ServerPlayerEntity owner, int slot, String requirementId, float damage) {
            if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || !owner.func_70089_S()) {
                throw new IllegalArgumentException("Player Chidori configuration requires a live server player.");
            }
            if (!ShinobiBuildSystem.isNormalSlot(slot)) {
                throw new IllegalArgumentException("Player Chidori requires a normal combat slot: " + slot);
            }
            if ("sasuke_uchiha_chidori".equals(requirementId) && damage != 80.0F) {
                throw new IllegalArgumentException("Player Chidori must use exactly 80 damage.");
            }
            if ("kage_purple_lightning_cutter".equals(requirementId) && damage != 96.0F) {
                throw new IllegalArgumentException("Purple Lightning Cutter must retain its authored damage.");
            }
            if ("sasuke_uchiha_chidori".equals(requirementId)) {
                damage *= ChidoriJutsuCastHelper.kakashiDamageMultiplier(owner);
            }
            configure(owner, slot, requirementId, damage);

            // For aimed ids a target is picked right away. If none is found, the cast still goes
            // ahead and follows the owner's look.
            if (usesAimedPlayerTargeting()) {
                LivingEntity target = acquirePlayerTarget(owner);
                if (target != null) {
                    playerTargetUuid = target.func_110124_au();
                    setDashDirection(directionToTarget(owner, target));
                }
            }
        }

        /**
         * NPC casts need a live caster and a live target in one server world, a cooldown above
         * zero and a recovery that is not negative. They use slot 0 and launch themselves from the
         * update logic once armed and in range.
         */
        public void configureNpc(LivingEntity owner, LivingEntity target, String requirementId, float damage,
                int cooldownTicks, int recoveryTicks) {
            if (owner == null || target == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                    || owner.field_70170_p != target.field_70170_p || !owner.func_70089_S() || !target.func_70089_S()) {
                throw new IllegalArgumentException(
                        "NPC Chidori configuration requires a live caster and target in one server world.");
            }
            if (cooldownTicks <= 0 || recoveryTicks < 0) {
                throw new IllegalArgumentException("NPC Chidori timing is invalid.");
            }
            configure(owner, 0, requirementId, damage);
            this.npcAutoLaunch = true;
            this.npcTargetUuid = target.func_110124_au();
            this.npcCooldownTicks = cooldownTicks;
            this.npcRecoveryTicks = recoveryTicks;
        }

        /**
         * Shared setup that resets every counter and flag, so a reconfigured entity starts again
         * from forming at the hand. Damage must be finite and above zero.
         */
        private void configure(LivingEntity owner, int slot, String requirementId, float damage) {
            if (!Float.isFinite(damage) || damage <= 0.0F) {
                throw new IllegalArgumentException("Chidori damage must be positive and finite.");
            }
            this.ownerId = owner.func_145782_y();
            this.ownerUuid = owner.func_110124_au();
            this.slot = slot;
            this.requirementId = requireRequirementId(requirementId);
            this.field_70180_af.func_187227_b(PURPLE, "kage_purple_lightning_cutter".equals(this.requirementId));
            this.damage = damage;
            this.heldAge = 0;
            this.dashAge = 0;
            this.pendingPlayerDashOwnerTick = -1;
            this.cooldownFinished = false;
            this.finished = false;
            this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(this.ownerId));
            // Mixes the entity id, the tick count and a random int into the seed. Int overflow
            // simply wraps around, which only changes the pattern.
            this.field_70180_af.func_187227_b(VISUAL_SEED,
                    Integer.valueOf(owner.func_145782_y() * 73471 + owner.field_70173_aa * 97
                            + owner.func_70681_au().nextInt()));
            // The initial direction goes through the same clamp that every dash direction uses.
            setDashDirection(clampDashDirection(owner.func_70040_Z(), owner));
            setHitPosition(getHandCenter(owner, 1.0F));
            setState(STATE_FORMING);
            setPositionToHand(owner);
        }

        /**
         * Registers defaults for every synced value. OWNER_ID starts at -1, which getOwner skips
         * in its id lookup.
         */
        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, Integer.valueOf(-1));
            this.field_70180_af.func_187214_a(STATE, Integer.valueOf(STATE_FORMING));
            this.field_70180_af.func_187214_a(PHASE_START_TICK, Integer.valueOf(0));
            this.field_70180_af.func_187214_a(VISUAL_SEED, Integer.valueOf(0));
            this.field_70180_af.func_187214_a(HIT_X, Float.valueOf(0.0F));
            this.field_70180_af.func_187214_a(HIT_Y, Float.valueOf(0.0F));
            this.field_70180_af.func_187214_a(HIT_Z, Float.valueOf(0.0F));
            this.field_70180_af.func_187214_a(DIRECTION_X, Float.valueOf(0.0F));
            this.field_70180_af.func_187214_a(DIRECTION_Y, Float.valueOf(0.0F));
            this.field_70180_af.func_187214_a(DIRECTION_Z, Float.valueOf(1.0F));
            this.field_70180_af.func_187214_a(PURPLE, Boolean.valueOf(false));
        }

        /**
         * The order of the branches matters. The client branch returns first; impact and dissolve
         * do not need the owner; only the live states check the owner, then control effects, then
         * the held or dash logic.
         */
        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.func_189654_d(true);

            // Clients never change state. Counting forming updates here keeps the formation
            // animation moving between syncs.
            if (this.field_70170_p.field_72995_K) {
                if (getState() == STATE_FORMING) heldAge++;
                return;
            }

            int state = getState();
            // Impact holds for IMPACT_FLASH_TICKS updates after its phase began, then switches to
            // dissolve.
            if (state == STATE_IMPACT) {
                if (getPhaseAge(0.0F) >= IMPACT_FLASH_TICKS) setState(STATE_DISSOLVE);
                return;
            }
            if (state == STATE_DISSOLVE) {
                // A hit leaves the entity on the hit point, so the squared gap is under 0.01 and
                // the dissolve lasts 10 updates. A miss stores the hit point 32 blocks above the
                // hand, far past that threshold, so the dissolve lasts 5.
                int lifetime = getImpactPosition().func_72436_e(this.func_213303_ch()) < 0.01D
                        ? MISS_DISSOLVE_TICKS * 2
                        : MISS_DISSOLVE_TICKS;
                if (getPhaseAge(0.0F) >= lifetime) func_70106_y();
                return;
            }

            // A missing, dead or cross-world owner removes the entity at once, with no dissolve
            // and no cooldown completion.
            LivingEntity owner = getOwner();
            if (owner == null || !owner.func_70089_S() || owner.field_70128_L
                    || owner.field_70170_p != this.field_70170_p) {
                func_70106_y();
                return;
            }
            // Being rooted or silenced cancels the technique in any live state, including in the
            // middle of a dash.
            if (CombatControlStatusSystem.isMovementRooted(owner)
                    || CombatControlStatusSystem.isJutsuSilenced(owner)) {
                finishWithoutImpact(owner);
                return;
            }

            if (state == STATE_FORMING || state == STATE_ARMED) {
                // heldAge rises before the lifetime check, so the 200th held update ends the cast.
                heldAge++;
                setPositionToHand(owner);
                // If a tracked target was recorded but can no longer be kept, maintainPlayerTarget
                // has already ended the cast or handed it to a rift contact, so nothing else runs
                // this update.
                LivingEntity playerTarget = playerTargetUuid == null ? null : maintainPlayerTarget(owner);
                if (playerTargetUuid != null && playerTarget == null) return;
                // The stored direction follows the tracked target, or the clamped look direction
                // when there is no target.
                setDashDirection(playerTarget == null ? clampDashDirection(owner.func_70040_Z(), owner)
                        : directionToTarget(owner, playerTarget));
                if (heldAge >= CHIDORI_HELD_LIFETIME_TICKS) {
                    finishWithoutImpact(owner);
                    return;
                }
                // Arming also updates the local state, so a launch can start in the same update.
                if (state == STATE_FORMING && heldAge >= CHIDORI_FORM_TICKS) {
                    setState(STATE_ARMED);
                    state = STATE_ARMED;
                }
                // A player with a tracked target launches as soon as the Chidori arms.
                if (state == STATE_ARMED && playerTarget != null && !npcAutoLaunch) {
                    beginDash(owner, directionToTarget(owner, playerTarget));
                    return;
                }
                // A queued retry fires only once the owner's tick counter has moved past the tick
                // it was queued on.
                if (state == STATE_ARMED && owner instanceof ServerPlayerEntity && !npcAutoLaunch
                        && pendingPlayerDashOwnerTick >= 0
                        && owner.field_70173_aa != pendingPlayerDashOwnerTick) {
                    pendingPlayerDashOwnerTick = -1;
                    beginPlayerDash((ServerPlayerEntity) owner);
                    return;
                }
                // Once armed, NPCs path toward the target and launch when in range. While forming
                // they only keep facing and approaching the target.
                if (state == STATE_ARMED && npcAutoLaunch) tickNpcLaunch(owner);
                else if (state == STATE_FORMING && npcAutoLaunch) maintainNpcTarget(owner, false);
                return;
            }
            // While dashing, each update advances one movement step.
            if (state == STATE_DASHING) tickDash(owner);
        }

        /**
         * Strikes a target right after a teleport, with no dash. Every precondition is checked up
         * front, and false means nothing changed. The conditions are: the armed state, a matching
         * owner, the chidori id only, no root or silence, a valid target, and
         * NamikazePrimedHandFollowUp accepting the contact.
         */
        public boolean beginTeleportedImpact(ServerPlayerEntity owner, LivingEntity target) {
            if (owner == null || target == null || this.field_70170_p == null || this.field_70170_p.field_72995_K
                    || !(this.field_70170_p instanceof ServerWorld) || owner.field_70170_p != this.field_70170_p
                    || target.field_70170_p != this.field_70170_p || owner.field_71135_a == null
                    || !owner.func_70089_S() || owner.field_70128_L || owner.func_175149_v() || finished
                    || getState() != STATE_ARMED || !isOwnedBy(owner)
                    || !"sasuke_uchiha_chidori".equals(requirementId)
                    || CombatControlStatusSystem.isMovementRooted(owner)
                    || CombatControlStatusSystem.isJutsuSilenced(owner)
                    || !isValidTarget(owner, target)
                    || !NamikazePrimedHandFollowUp.isValidPostTeleportContact(owner, target)) return false;
            pendingPlayerDashOwnerTick = -1;
            playerTargetUuid = null;
            setDashDirection(directionToTarget(owner, target));
            owner.func_184609_a(Hand.MAIN_HAND);
            // The contact point is 55% of the way up the target. impactTarget clamps it into the
            // nearest target bounds, and passing true lets the hit ignore hurt resistance.
            Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D);
            impactTarget(owner, target, targetCenter, true);
            return true;
        }

        /**
         * Only one combo can be attached at a time. The result is true only when the impact went
         * through and the combo still reports a pending burst afterwards. The combo is detached in
         * every case.
         */
        boolean beginTeleportedImpact(ServerPlayerEntity owner, LivingEntity target,
                NamikazeComboDamage combo) {
            if (combo == null || namikazeComboDamage != null) return false;
            namikazeComboDamage = combo;
            try {
                return beginTeleportedImpact(owner, target) && combo.hasPendingBurst();
            } finally {
                namikazeComboDamage = null;
            }
        }

        /**
         * Manual launch. Aimed ids first try to lock a target and then lunge toward it; otherwise,
         * or when no target is found, the dash follows the owner's look.
         */
        public boolean beginPlayerDash(ServerPlayerEntity owner) {
            if (owner == null || this.field_70170_p.field_72995_K || getState() != STATE_ARMED || !isOwnedBy(owner)) {
                return false;
            }
            if (usesAimedPlayerTargeting()) {
                LivingEntity target = acquirePlayerTarget(owner);
                if (target != null) {
                    playerTargetUuid = target.func_110124_au();
                    return beginDash(owner, directionToTarget(owner, target));
                }
            }
            return beginDash(owner, owner.func_70040_Z());
        }

        /**
         * For ids without aiming this launches at once. For aimed ids it only records the owner's
         * current tick, and the update logic launches on a later owner tick.
         */
        public boolean queuePlayerDashRetry(ServerPlayerEntity owner) {
            if (owner == null || owner.field_70170_p != this.field_70170_p || this.field_70170_p.field_72995_K
                    || owner.field_70128_L || !owner.func_70089_S() || getState() != STATE_ARMED
                    || !isOwnedBy(owner)) return false;
            if (!usesAimedPlayerTargeting()) return beginPlayerDash(owner);
            this.pendingPlayerDashOwnerTick = owner.field_70173_aa;
            return true;
        }

        /**
         * Common launch path. It refuses unless the state is armed and the owner is alive and not
         * anchored by DeepForestEmergenceCastHelper. It then clamps the requested direction,
         * restarts dashAge at 0 and switches to the dashing state.
         */
        private boolean beginDash(LivingEntity owner, Vector3d requestedDirection) {
            if (getState() != STATE_ARMED || owner == null || !owner.func_70089_S()
                    || DeepForestEmergenceCastHelper.isCastingAnchored(owner)) return false;
            pendingPlayerDashOwnerTick = -1;
            setDashDirection(clampDashDirection(requestedDirection, owner));
            dashAge = 0;
            if (owner instanceof MobEntity) ((MobEntity) owner).func_70661_as().func_75499_g();
            owner.func_184609_a(Hand.MAIN_HAND);
            setState(STATE_DASHING);
            return true;
        }

        /**
         * The launch range is 16 plus half the target width, with a floor of 0.4. A target 0.6
         * wide gives 16 + 0.4 = 16.4 blocks, compared squared as 268.96. The dash aims at 55% of
         * the target's height.
         */
        private void tickNpcLaunch(LivingEntity owner) {
            LivingEntity target = maintainNpcTarget(owner, true);
            if (target == null || finished) return;
            double launchRange = CHIDORI_DASH_RANGE + Math.max(0.4D, target.func_213311_cf() * 0.5D);
            if (owner.func_70068_e(target) <= launchRange * launchRange) {
                beginDash(owner, target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.55D, 0.0D)
                        .func_178788_d(owner.func_174824_e(1.0F)));
            }
        }

        /**
         * Ends the cast when the target is invalid or more than 24 blocks away, compared squared
         * against 576. For mobs it also turns them toward the target. It keeps them pathing while
         * forming, or while armed but out of launch range, passing a speed argument of 1.28 when
         * armed and 1.16 when forming.
         */
        private LivingEntity maintainNpcTarget(LivingEntity owner, boolean armed) {
            LivingEntity target = getNpcTarget();
            if (!isValidTarget(owner, target) || owner.func_70068_e(target) > 24.0D * 24.0D) {
                finishWithoutImpact(owner);
                return null;
            }
            if (owner instanceof MobEntity) {
                MobEntity mob = (MobEntity) owner;
                mob.func_70625_a(target, 45.0F, 45.0F);
                mob.func_70671_ap().func_75651_a(target, 45.0F, 45.0F);
                double launchRange = CHIDORI_DASH_RANGE + Math.max(0.4D, target.func_213311_cf() * 0.5D);
                if (!armed || owner.func_70068_e(target) > launchRange * launchRange) {
                    mob.func_70661_as().func_75497_a(target, armed ? 1.28D : 1.16D);
                }
            }
            return target;
        }

        /**
         * One dash step per update. Tracked player lunges take their own path. Otherwise the owner
         * moves along the locked direction by 16 / 12 ≈ 1.33 blocks, cut short by blocks, and the
         * swept box is searched for a target.
         */
        private void tickDash(LivingEntity owner) {
            if (playerTargetUuid != null && !npcAutoLaunch) {
                tickTrackedPlayerDash(owner);
                return;
            }
            if (dashAge >= CHIDORI_DASH_TICKS) {
                finishWithoutImpact(owner);
                return;
            }
            Vector3d direction = getDashDirection();
            Vector3d startPosition = owner.func_213303_ch();
            Vector3d desiredDelta = direction.func_186678_a(
                    CHIDORI_DASH_RANGE / CHIDORI_DASH_TICKS);
            Vector3d desiredPosition = startPosition.func_178787_e(desiredDelta);
            // The destination is tested at half the owner's height. Leaving the world border, or
            // reaching an area that is not loaded, ends the dash instead of moving the owner.
            BlockPos destinationBlock = new BlockPos(desiredPosition.field_72450_a,
                    desiredPosition.field_72448_b + owner.func_213302_cg() * 0.5D,
                    desiredPosition.field_72449_c);
            AxisAlignedBB desiredBounds = owner.func_174813_aQ().func_191194_a(desiredDelta);
            if (!field_70170_p.func_175723_af().func_177746_a(destinationBlock)
                    || !isFullyInsideWorldBorder(field_70170_p, desiredBounds)
                    || !field_70170_p.func_175667_e(destinationBlock)
                    || !field_70170_p.isAreaLoaded(destinationBlock, 1)) {
                finishWithoutImpact(owner);
                return;
            }
            Vector3d startCenter = startPosition.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
            Vector3d desiredCenter = desiredPosition.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
            // Blocks are traced from body center to body center, and fluids are ignored.
            BlockRayTraceResult blockHit = field_70170_p.func_217299_a(
                    new RayTraceContext(startCenter, desiredCenter,
                            RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
            boolean blocked = blockHit.func_216346_c() != RayTraceResult.Type.MISS;
            Vector3d allowedDelta = desiredDelta;
            if (blocked) {
                // The move stops 0.15 short of the block hit. A hit 1.0 away allows 0.85, and a
                // hit less than 0.15 away allows 0.
                double hitDistance = Math.max(0.0D,
                        startCenter.func_72438_d(blockHit.func_216347_e()) - 0.15D);
                allowedDelta = direction.func_186678_a(
                        Math.min(desiredDelta.func_72433_c(), hitDistance));
            }
            AxisAlignedBB before = owner.func_174813_aQ();
            // The owner moves through normal collision by the allowed delta. Its motion is then
            // zeroed and its velocity-changed flag set, so no leftover motion carries past the
            // step.
            owner.func_213315_a(MoverType.PLAYER, allowedDelta);
            owner.func_213317_d(Vector3d.field_186680_a);
            owner.field_70133_I = true;
            Vector3d endPosition = owner.func_213303_ch();
            // Server players also have the resulting position sent through their connection, with
            // their rotation unchanged.
            if (owner instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) owner;
                player.field_71135_a.func_147364_a(endPosition.field_72450_a, endPosition.field_72448_b,
                        endPosition.field_72449_c, player.field_70177_z, player.field_70125_A);
            }
            setPositionToHand(owner);
            // The real displacement, not the requested one, drives the direction check and the
            // target sweep, so a collision changes what can be hit.
            Vector3d actualDelta = endPosition.func_178788_d(startPosition);
            if (!ChidoriDashCollision.followsLockedDirection(direction, actualDelta)) {
                finishWithoutImpact(owner);
                return;
            }
            AxisAlignedBB after = owner.func_174813_aQ();
            Vector3d actualCenter = startCenter.func_178787_e(actualDelta);
            // The sweep covers the owner's box before and after the move, grown by 0.35.
            TargetHit targetHit = findFirstTarget(owner, before.func_111270_a(after)
                    .func_186662_g(CHIDORI_SWEEP_EXPANSION), startCenter, actualCenter);
            if (targetHit != null) {
                impactTarget(owner, targetHit.target, targetHit.position, false);
                return;
            }
            // When no body was hit, a rift user on the path segment can take the contact instead,
            // and a handled contact ends the dash there.
            PlayerEntity riftUser = this.field_70170_p instanceof ServerWorld
                    ? KamuiRift.findRiftUserOnSegment((ServerWorld) this.field_70170_p, owner,
                    startCenter, actualCenter,
                    owner.func_213311_cf() * 0.5D + CHIDORI_SWEEP_EXPANSION) : null;
            if (riftUser != null && tryKamuiRiftContact(owner, riftUser)) return;
            // dashAge rises only after a step with no contact. A block hit, a short stop reported
            // by ChidoriDashCollision, or the 12th step ends the dash without impact.
            dashAge++;
            if (blocked || ChidoriDashCollision.stoppedShort(direction, actualDelta,
                    allowedDelta.func_72433_c()) || dashAge >= CHIDORI_DASH_TICKS) {
                finishWithoutImpact(owner);
            }
        }

        /**
         * Homing lunge toward the tracked target, at most 6 steps. Each step asks
         * TrackedTargetLungeSupport for a delta that closes the distance over the remaining steps,
         * so the path bends as the target moves.
         */
        private void tickTrackedPlayerDash(LivingEntity owner) {
            if (dashAge >= CHIDORI_TRACKED_LUNGE_TICKS) {
                finishWithoutImpact(owner);
                return;
            }
            LivingEntity target = maintainPlayerTarget(owner);
            if (target == null || finished) return;
            // With 6 steps and dashAge 0 this is 6. On the last step it is 1, the only step where
            // contact is accepted.
            int remainingTicks = CHIDORI_TRACKED_LUNGE_TICKS - dashAge;
            Vector3d desiredDelta = TrackedTargetLungeSupport.stepTowardContact(owner.func_174813_aQ(),
                    target.func_174813_aQ(), remainingTicks, 0.0D);
            Vector3d startPosition = owner.func_213303_ch();
            Vector3d desiredPosition = startPosition.func_178787_e(desiredDelta);
            BlockPos destinationBlock = new BlockPos(desiredPosition.field_72450_a,
                    desiredPosition.field_72448_b + owner.func_213302_cg() * 0.5D,
                    desiredPosition.field_72449_c);
            AxisAlignedBB desiredBounds = owner.func_174813_aQ().func_191194_a(desiredDelta);
            if (!field_70170_p.func_175723_af().func_177746_a(destinationBlock)
                    || !isFullyInsideWorldBorder(field_70170_p, desiredBounds)
                    || !field_70170_p.func_175667_e(destinationBlock)
                    || !field_70170_p.isAreaLoaded(destinationBlock, 1)) {
                finishWithoutImpact(owner);
                return;
            }

            Vector3d startCenter = startPosition.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
            Vector3d desiredCenter = startCenter.func_178787_e(desiredDelta);
            // A near-zero delta falls back to the direction toward the target. The stored
            // direction is updated on every step.
            Vector3d direction = ChidoriTechniqueSupport.safeNormalize(desiredDelta,
                    directionToTarget(owner, target));
            setDashDirection(direction);
            boolean blocked = false;
            Vector3d allowedDelta = desiredDelta;
            // The block trace is skipped when the step is effectively zero, with a squared length
            // of at most 1e-8, and blocked then stays false.
            if (desiredDelta.func_189985_c() > 1.0E-8D) {
                BlockRayTraceResult blockHit = field_70170_p.func_217299_a(
                        new RayTraceContext(startCenter, desiredCenter,
                                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
                blocked = blockHit.func_216346_c() != RayTraceResult.Type.MISS;
                if (blocked) {
                    double hitDistance = Math.max(0.0D,
                            startCenter.func_72438_d(blockHit.func_216347_e()) - 0.15D);
                    allowedDelta = direction.func_186678_a(
                            Math.min(desiredDelta.func_72433_c(), hitDistance));
                }
            }

            owner.func_213315_a(MoverType.PLAYER, allowedDelta);
            owner.func_213317_d(Vector3d.field_186680_a);
            owner.field_70133_I = true;
            Vector3d endPosition = owner.func_213303_ch();
            if (owner instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) owner;
                player.field_71135_a.func_147364_a(endPosition.field_72450_a, endPosition.field_72448_b,
                        endPosition.field_72449_c, player.field_70177_z, player.field_70125_A);
            }
            setPositionToHand(owner);
            Vector3d actualDelta = endPosition.func_178788_d(startPosition);
            if (!ChidoriDashCollision.followsLockedDirection(direction, actualDelta)) {
                finishWithoutImpact(owner);
                return;
            }
            Vector3d actualCenter = startCenter.func_178787_e(actualDelta);
            Optional<ChidoriDashCollision.Contact> traced = ChidoriDashCollision.traceTarget(
                    startCenter, actualCenter, target.func_174813_aQ(),
                    owner.func_213311_cf() * 0.5D + CHIDORI_SWEEP_EXPANSION,
                    owner.func_213302_cg() * 0.5D + CHIDORI_SWEEP_EXPANSION);
            // Contact counts only on the final step, and only if no block lies between the start
            // center and the contact point.
            if (remainingTicks == 1 && traced.isPresent()) {
                ChidoriDashCollision.Contact contact = traced.get();
                BlockRayTraceResult occlusion = field_70170_p.func_217299_a(
                        new RayTraceContext(startCenter, contact.bodyContact,
                                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
                if (occlusion.func_216346_c() == RayTraceResult.Type.MISS) {
                    impactTarget(owner, target, contact.bodyContact, false);
                    return;
                }
            }
            dashAge++;
            if (blocked || ChidoriDashCollision.stoppedShort(direction, actualDelta,
                    allowedDelta.func_72433_c()) || dashAge >= CHIDORI_TRACKED_LUNGE_TICKS) {
                finishWithoutImpact(owner);
            }
        }

        /**
         * Picks the nearest unblocked contact across every valid candidate in the sweep and every
         * bound of each candidate, so a multipart target is hit at its closest part. Returns null
         * when nothing qualifies.
         */
        private TargetHit findFirstTarget(LivingEntity owner, AxisAlignedBB sweep, Vector3d start,
                Vector3d end) {
            List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(field_70170_p, sweep,
                    candidate -> isValidTarget(owner, candidate));
            TargetHit best = null;
            double bestDistance = Double.MAX_VALUE;
            double horizontalGrow = owner.func_213311_cf() * 0.5D + CHIDORI_SWEEP_EXPANSION;
            double verticalGrow = owner.func_213302_cg() * 0.5D + CHIDORI_SWEEP_EXPANSION;
            for (LivingEntity target : candidates) {
                for (AxisAlignedBB surface : MultipartCombatTargets.bounds(target)) {
                    Optional<ChidoriDashCollision.Contact> traced = ChidoriDashCollision.traceTarget(
                            start, end, surface, horizontalGrow, verticalGrow);
                    if (!traced.isPresent()) continue;
                    ChidoriDashCollision.Contact contact = traced.get();
                    BlockRayTraceResult occlusion = field_70170_p.func_217299_a(
                            new RayTraceContext(start, contact.bodyContact,
                                    RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, owner));
                    // A block between the path start and the contact point rules out that surface.
                    if (occlusion.func_216346_c() != RayTraceResult.Type.MISS) continue;
                    double distance = contact.distanceSquared;
                    if (distance < bestDistance) {
                        best = new TargetHit(target, contact.bodyContact);
                        bestDistance = distance;
                    }
                }
            }
            return best;
        }

        /**
         * Applies the single hit. The approach point is clamped into the target bounds nearest to
         * it to get the visual hit point. For example, an approach at x = 5.0 against bounds from
         * 3.0 to 4.0 gives x = 4.0.
         */
        private void impactTarget(LivingEntity owner, LivingEntity target, Vector3d contact,
                boolean bypassHurtResistance) {
            if (finished) return;
            Vector3d targetCenter = MultipartCombatTargets.aimPoint(target,
                    owner.func_213303_ch(), 0.55D);
            Vector3d approach = contact == null ? targetCenter : contact;
            AxisAlignedBB targetBounds = MultipartCombatTargets.nearestBounds(target, approach);
            Vector3d hit = new Vector3d(
                    MathHelper.func_151237_a(approach.field_72450_a, targetBounds.field_72340_a,
                            targetBounds.field_72336_d),
                    MathHelper.func_151237_a(approach.field_72448_b, targetBounds.field_72338_b,
                            targetBounds.field_72337_e),
                    MathHelper.func_151237_a(approach.field_72449_c, targetBounds.field_72339_c,
                            targetBounds.field_72334_f));
            // The target's motion and velocity flag are saved and put back after the damage, so
            // the hit leaves the target's movement as it was.
            Vector3d previousMotion = target.func_213322_ci();
            boolean previousVelocityChanged = target.field_70133_I;
            DamageSource damageSource = isPurpleLightning()
                    ? ElementalJutsuDamage.purpleLightningCutter(owner)
                    : ElementalJutsuDamage.chidori(owner);
            // A non-purple hit that would root and silence first gives the wood clone passive a
            // chance to intercept. If the interception consumes the attempt, the cast ends with no
            // damage.
            if (!isPurpleLightning()
                    && CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(owner, target,
                    40, "iceeramen:chidori")) {
                YamatoWoodClonePassiveSystem.HardControlInterception interception =
                        YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(
                                owner, target, "iceeramen:chidori");
                if (interception.consumesControlAttempt()) {
                    finishWithoutImpact(owner);
                    return;
                }
            }
            // When hurt resistance is bypassed, it is zeroed for this hit and restored only if the
            // damage was refused.
            int previousHurtResistantTime = target.field_70172_ad;
            if (bypassHurtResistance) target.field_70172_ad = 0;
            boolean damaged;
            // A combo attached by the overload routes normal chidori damage through the combo,
            // which calls the real attack for each amount. Purple lightning always ignores the
            // combo.
            if (namikazeComboDamage != null && !isPurpleLightning()) {
                damaged = namikazeComboDamage.applyContact(owner.func_110124_au(), target.func_110124_au(),
                        damage, amount -> NamikazePrimedHandFollowUp.observeDamage(target, () ->
                                target.func_70097_a(damageSource, amount)));
            } else {
                damaged = isPurpleLightning()
                        ? ShinobiDamageFeedbackAttribution.attack(owner, target, damageSource, damage)
                        : target.func_70097_a(damageSource, damage);
            }
            if (bypassHurtResistance && !damaged) target.field_70172_ad = previousHurtResistantTime;
            target.func_213317_d(previousMotion);
            target.field_70133_I = previousVelocityChanged;
            // Root and silence lasting 40 are applied only after accepted non-purple damage, and
            // only on a target that is still alive.
            if (damaged && !isPurpleLightning() && target.func_70089_S() && !target.field_70128_L) {
                CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, target, 40,
                        target.func_213303_ch(), "iceeramen:chidori", damageSource);
            }

            // The cooldown is finished and finished is set before the state changes, so any later
            // finish calls do nothing.
            finishPlayerCooldown(owner);
            finished = true;
            setHitPosition(hit);
            this.func_70107_b(hit.field_72450_a, hit.field_72448_b, hit.field_72449_c);
            setState(STATE_IMPACT);

            // Effects are sent from the server, and their style values switch with purple. A
            // purple hit that landed also starts a lightning chain from the struck target.
            if (this.field_70170_p instanceof ServerWorld) {
                ServerWorld serverWorld = (ServerWorld) field_70170_p;
                Vector3d direction = getDashDirection();
                boolean purple = isPurpleLightning();
                int impactType = purple ? 12 : 10;
                LightningStyleVfxEntity.spawn(serverWorld, impactType, hit,
                        hit.func_178787_e(direction.func_186678_a(1.4D)),
                        Math.max(1.2F, target.func_213311_cf() * 1.35F), CHIDORI_IMPACT_TICKS,
                        getVisualSeed());
                JutsuVisualBurstNetwork.send(serverWorld, 35, hit, direction, 1.0F,
                        purple ? 1 : 0, getVisualSeed(), 96.0D);
                // Purple plays the impact sound even on a refused hit, while the normal spark
                // sound plays only when damage landed.
                if (purple) JutsuSoundHelper.playChidoriImpact(serverWorld, hit);
                else if (damaged) JutsuSoundHelper.playChidoriSpark(serverWorld, hit);
                if (purple && damaged) {
                    PurpleLightningChainControllerEntity.spawnAfterAcceptedPrimary(serverWorld, owner,
                            target, getVisualSeed() ^ 0x6e624eb7);
                }
            }
        }

        /** Ends the Chidori without an impact if the given player owns it. */
        public boolean consumeWithoutImpact(ServerPlayerEntity owner) {
            if (owner == null || finished || !isOwnedBy(owner)) return false;
            finishWithoutImpact(owner);
            return true;
        }

        /**
         * Finishes the owner's channel and removes this entity at once, without an impact or dissolve phase.
         */
        public boolean consumeAfterOwnerTransfer(ServerPlayerEntity owner) {
            // Setting finished before removal makes any later finish or consume call do nothing.
            if (owner == null || finished || !isOwnedBy(owner)) return false;
            finishPlayerCooldown(owner);
            finished = true;
            func_70106_y();
            return true;
        }

        /**
         * Handles meeting a rift user. A NONE outcome leaves the cast running and returns false.
         * Any other outcome plays the swallow cue, a STRIKE outcome also hands the damage to
         * KamuiRift.strike, and the cast then ends without impact.
         */
        private boolean tryKamuiRiftContact(LivingEntity owner, PlayerEntity riftUser) {
            if (finished) return false;
            KamuiRift.ContactOutcome outcome = KamuiRift.contactOutcome(owner, riftUser);
            if (outcome == KamuiRift.ContactOutcome.NONE) return false;
            KamuiRift.swallowCue(owner, riftUser);
            if (outcome == KamuiRift.ContactOutcome.STRIKE) {
                boolean purple = isPurpleLightning();
                DamageSource source = purple
                        ? ElementalJutsuDamage.purpleLightningCutter(owner)
                        : ElementalJutsuDamage.chidori(owner);
                KamuiRift.strike(owner, requirementId, source, damage, 35,
                        purple ? 1 : 0,
                        purple ? null : target -> CombatControlStatusSystem
                                .tryRootAndSilenceFromAfterAcceptedHardControl(
                                        owner, target, 40, target.func_213303_ch(),
                                        "iceeramen:chidori", source));
            }
            finishWithoutImpact(owner);
            return true;
        }

        /**
         * Ends a cast that hit nothing: the entity returns to the hand and dissolves. Putting the
         * hit point 32 blocks above the hand makes the dissolve branch measure a large gap and
         * choose the short miss lifetime.
         */
        private void finishWithoutImpact(LivingEntity owner) {
            if (finished) return;
            pendingPlayerDashOwnerTick = -1;
            finishPlayerCooldown(owner);
            finished = true;
            Vector3d hand = owner == null ? this.func_213303_ch() : getHandCenter(owner, 1.0F);
            setHitPosition(hand.func_72441_c(0.0D, 32.0D, 0.0D));
            this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
            setState(STATE_DISSOLVE);
        }

        /**
         * The first call for a server player owner finishes the player channel. Later calls, and
         * any call for a non-player owner, only clear the active record. A null owner does
         * nothing.
         */
        private void finishPlayerCooldown(LivingEntity owner) {
            if (!cooldownFinished && owner instanceof ServerPlayerEntity) {
                cooldownFinished = true;
                ChidoriJutsuCastHelper.finishPlayerChannel((ServerPlayerEntity) owner, this);
            } else if (owner != null) {
                ChidoriJutsuCastHelper.clearActive(owner, this);
            }
        }

        public int getOwnerEntityId() {
            return this.field_70180_af.func_187225_a(OWNER_ID).intValue();
        }

        public int getSlot() {
            return slot;
        }

        public String getRequirementId() {
            return requirementId;
        }

        public boolean isPurpleLightning() {
            return this.field_70180_af.func_187225_a(PURPLE).booleanValue();
        }

        public boolean usesAimedPlayerTargeting() {
            return "sasuke_uchiha_chidori".equals(requirementId)
                    || "kage_purple_lightning_cutter".equals(requirementId);
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE).intValue();
        }

        public int getPhaseStartTick() {
            return this.field_70180_af.func_187225_a(PHASE_START_TICK).intValue();
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED).intValue();
        }

        /**
         * Updates since the current state began, plus the render fraction, and never negative. For
         * example, a state set at tick 40 and read at tick 43 with 0.5 gives 3.5.
         */
        public float getPhaseAge(float partialTicks) {
            return Math.max(0.0F, this.field_70173_aa + partialTicks - getPhaseStartTick());
        }

        /**
         * While forming, progress is (heldAge + partialTicks) / 12, clamped to the range 0 to 1.
         * For example, heldAge 6 with 0.5 gives about 0.54. Any other state reports 1.
         */
        public float getFormationProgress(float partialTicks) {
            return getState() == STATE_FORMING
                    ? MathHelper.func_76131_a((heldAge + partialTicks) / CHIDORI_FORM_TICKS, 0.0F, 1.0F)
                    : 1.0F;
        }

        public boolean isHeldState() {
            int state = getState();
            return state == STATE_FORMING || state == STATE_ARMED || state == STATE_DASHING;
        }

        public boolean isFormed() {
            return getState() == STATE_ARMED;
        }

        /**
         * Also true once the synced state is impact or dissolve, or once the entity is removed.
         */
        public boolean isFinished() {
            return finished || getState() == STATE_IMPACT || getState() == STATE_DISSOLVE
                    || this.field_70128_L;
        }

        /**
         * Ownership is decided by UUID alone, so it still holds if the owner's entity id changes.
         */
        public boolean isOwnedBy(LivingEntity owner) {
            return owner != null && ownerUuid != null && ownerUuid.equals(owner.func_110124_au());
        }

        /**
         * First tries the cached entity id, accepting it only when the UUID matches and
         * JutsuOwnerLifecycle reports the owner live. On the server it then searches by UUID and,
         * when found, updates both the cached id and the synced OWNER_ID. On a client, a failed id
         * lookup returns null.
         */
        public LivingEntity getOwner() {
            if (ownerUuid == null) return null;
            Entity byId = this.field_70170_p != null && getOwnerEntityId() >= 0
                    ? this.field_70170_p.func_73045_a(getOwnerEntityId())
                    : null;
            if (byId instanceof LivingEntity && ownerUuid.equals(byId.func_110124_au())) {
                LivingEntity live = JutsuOwnerLifecycle.getLiveLivingOwner(this.field_70170_p, byId);
                if (live != null) {
                    ownerId = live.func_145782_y();
                    return live;
                }
            }
            if (this.field_70170_p instanceof ServerWorld && ownerUuid != null) {
                LivingEntity live = JutsuOwnerLifecycle
                        .findLiveLivingOwner((ServerWorld) this.field_70170_p, ownerUuid);
                if (live != null) {
                    ownerId = live.func_145782_y();
                    this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
                    return live;
                }
            }
            return null;
        }

        /**
         * Rebuilt from the synced floats, so its precision is float, not double.
         */
        public Vector3d getImpactPosition() {
            return new Vector3d(this.field_70180_af.func_187225_a(HIT_X).floatValue(),
                    this.field_70180_af.func_187225_a(HIT_Y).floatValue(),
                    this.field_70180_af.func_187225_a(HIT_Z).floatValue());
        }

        public Vector3d getDashDirection() {
            return safeNormalize(new Vector3d(this.field_70180_af.func_187225_a(DIRECTION_X).floatValue(),
                    this.field_70180_af.func_187225_a(DIRECTION_Y).floatValue(),
                    this.field_70180_af.func_187225_a(DIRECTION_Z).floatValue()), new Vector3d(0.0D, 0.0D, 1.0D));
        }

        /**
         * Impact renders at the hit point, held states at the interpolated hand, and any other
         * state at the entity's interpolated position.
         */
        public Vector3d getRenderAnchor(float partialTicks) {
            if (getState() == STATE_IMPACT) return getImpactPosition();
            LivingEntity owner = getOwner();
            if (owner != null && isHeldState()) return getHandCenter(owner, partialTicks);
            return new Vector3d(MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
        }

        /**
         * Offset from the entity's interpolated position to the render anchor. It is zero when
         * neither the impact case nor the held case applies.
         */
        public Vector3d getRenderLocalOffset(float partialTicks) {
            Vector3d position = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, this.field_70142_S, this.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, this.field_70137_T, this.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, this.field_70136_U, this.func_226281_cx_()));
            return getRenderAnchor(partialTicks).func_178788_d(position);
        }

        /**
         * Reads saved data strictly: any missing key or invalid value throws, while UUIDs are
         * optional. The requirement id is read before the purple flag and the damage, because both
         * depend on it.
         */
        @Override
        protected void func_70037_a(CompoundNBT compound) {
            pendingPlayerDashOwnerTick = -1;
            ownerId = requireOwnerId(readRequiredInt(compound, "OwnerId"));
            ownerUuid = compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
            npcTargetUuid = compound.func_186855_b("NpcTarget") ? compound.func_186857_a("NpcTarget") : null;
            playerTargetUuid = compound.func_186855_b("PlayerTarget") ? compound.func_186857_a("PlayerTarget") : null;
            slot = requireSlot(readRequiredInt(compound, "Slot"));
            requirementId = requireRequirementId(readRequiredString(compound, "RequirementId"));
            this.field_70180_af.func_187227_b(PURPLE, "kage_purple_lightning_cutter".equals(requirementId));
            float savedDamage = requirePositiveFloat(readRequiredFloat(compound, "Damage"),
                    "saved damage");
            heldAge = Math.max(0, readRequiredInt(compound, "HeldAge"));
            dashAge = Math.max(0, readRequiredInt(compound, "DashAge"));
            npcCooldownTicks = Math.max(0, readRequiredInt(compound, "NpcCooldown"));
            npcRecoveryTicks = Math.max(0, readRequiredInt(compound, "NpcRecovery"));
            npcAutoLaunch = compound.func_74767_n("NpcAutoLaunch");
            // A saved tracked target is dropped for NPC casts and for ids without aiming.
            if (npcAutoLaunch || !usesAimedPlayerTargeting()) playerTargetUuid = null;
            // Player damage is reset to the fixed value for the two known ids, so 80 or 96
            // replaces whatever was saved. NPC damage is kept as saved.
            damage = npcAutoLaunch ? savedDamage : authoritativePlayerDamage(requirementId, savedDamage);
            cooldownFinished = compound.func_74767_n("CooldownFinished");
            finished = compound.func_74767_n("Finished");
            this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
            this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(readRequiredInt(compound, "State"))));
            // The phase start resets to 0, so after loading, phase ages count from tick 0.
            this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(0));
            this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(readRequiredInt(compound, "VisualSeed")));
            setHitPosition(new Vector3d(readRequiredFloat(compound, "HitX"),
                    readRequiredFloat(compound, "HitY"), readRequiredFloat(compound, "HitZ")));
            setDashDirection(new Vector3d(readRequiredFloat(compound, "DirectionX"),
                    readRequiredFloat(compound, "DirectionY"), readRequiredFloat(compound, "DirectionZ")));
        }

        /**
         * Writes the same keys the loader requires. Writing throws if the requirement id is not
         * registered.
         */
        @Override
        protected void func_213281_b(CompoundNBT compound) {
            compound.func_74768_a("OwnerId", ownerId);
            if (ownerUuid != null) compound.func_186854_a("Owner", ownerUuid);
            if (npcTargetUuid != null) compound.func_186854_a("NpcTarget", npcTargetUuid);
            if (playerTargetUuid != null) compound.func_186854_a("PlayerTarget", playerTargetUuid);
            compound.func_74768_a("Slot", slot);
            compound.func_74778_a("RequirementId", requireRequirementId(requirementId));
            compound.func_74776_a("Damage", damage);
            compound.func_74768_a("HeldAge", heldAge);
            compound.func_74768_a("DashAge", dashAge);
            compound.func_74768_a("NpcCooldown", npcCooldownTicks);
            compound.func_74768_a("NpcRecovery", npcRecoveryTicks);
            compound.func_74757_a("NpcAutoLaunch", npcAutoLaunch);
            compound.func_74757_a("CooldownFinished", cooldownFinished);
            compound.func_74757_a("Finished", finished);
            compound.func_74768_a("State", getState());
            compound.func_74768_a("VisualSeed", getVisualSeed());
            compound.func_74776_a("HitX", this.field_70180_af.func_187225_a(HIT_X).floatValue());
            compound.func_74776_a("HitY", this.field_70180_af.func_187225_a(HIT_Y).floatValue());
            compound.func_74776_a("HitZ", this.field_70180_af.func_187225_a(HIT_Z).floatValue());
            compound.func_74776_a("DirectionX", this.field_70180_af.func_187225_a(DIRECTION_X).floatValue());
            compound.func_74776_a("DirectionY", this.field_70180_af.func_187225_a(DIRECTION_Y).floatValue());
            compound.func_74776_a("DirectionZ", this.field_70180_af.func_187225_a(DIRECTION_Z).floatValue());
        }

        /**
         * The order of fields must match readSpawnData exactly, read for read.
         */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(ownerId);
            buffer.writeBoolean(ownerUuid != null);
            if (ownerUuid != null) buffer.func_179252_a(ownerUuid);
            buffer.func_150787_b(slot);
            buffer.func_211400_a(requireRequirementId(requirementId), REQUIREMENT_ID_PACKET_MAX_LENGTH);
            buffer.writeFloat(damage);
            buffer.func_150787_b(getState());
            buffer.func_150787_b(getPhaseStartTick());
            buffer.func_150787_b(getVisualSeed());
            buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_X).floatValue());
            buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Y).floatValue());
            buffer.writeFloat(this.field_70180_af.func_187225_a(HIT_Z).floatValue());
            buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_X).floatValue());
            buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Y).floatValue());
            buffer.writeFloat(this.field_70180_af.func_187225_a(DIRECTION_Z).floatValue());
            buffer.func_150787_b(heldAge);
        }

        /**
         * Rejects spawn data that has no owner UUID or has leftover bytes. Damage from the packet
         * is replaced by the fixed value for the two known ids, and the purple flag is derived
         * from the id rather than sent.
         */
        @Override
        public void readSpawnData(PacketBuffer buffer) {
            ownerId = requireOwnerId(buffer.func_150792_a());
            if (!buffer.readBoolean()) {
                throw new IllegalStateException("Chidori spawn data is missing owner metadata.");
            }
            ownerUuid = buffer.func_179253_g();
            slot = requireSlot(buffer.func_150792_a());
            requirementId = requireRequirementId(
                    buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH));
            float packetDamage = requirePositiveFloat(buffer.readFloat(), "spawn damage");
            damage = authoritativePlayerDamage(requirementId, packetDamage);
            this.field_70180_af.func_187227_b(PURPLE, "kage_purple_lightning_cutter".equals(requirementId));
            this.field_70180_af.func_187227_b(OWNER_ID, Integer.valueOf(ownerId));
            this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(buffer.func_150792_a())));
            this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(Math.max(0, buffer.func_150792_a())));
            this.field_70180_af.func_187227_b(VISUAL_SEED, Integer.valueOf(buffer.func_150792_a()));
            setHitPosition(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
            setDashDirection(new Vector3d(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
            heldAge = Math.max(0, buffer.func_150792_a());
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Chidori spawn data");
        }

        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        /**
         * Forge's spawning packet carries the writeSpawnData payload and lets the custom client
         * factory build the client entity.
         */
        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * The returned box grows by 7 during impact and by 3 otherwise.
         */
        @Override
        public AxisAlignedBB func_184177_bl() {
            return this.func_174813_aQ().func_186662_g(getState() == STATE_IMPACT ? 7.0D : 3.0D);
        }

        /**
         * The argument is compared as a squared distance, so anything under 96 blocks passes.
         */
        @Override
        public boolean func_70112_a(double distance) {
            return distance < 96.0D * 96.0D;
        }

        /**
         * UUID lookups work only on the server. A client, an unset UUID or a non-living entity
         * gives null.
         */
        private LivingEntity getNpcTarget() {
            if (this.field_70170_p instanceof ServerWorld && npcTargetUuid != null) {
                Entity target = ((ServerWorld) this.field_70170_p).func_217461_a(npcTargetUuid);
                return target instanceof LivingEntity ? (LivingEntity) target : null;
            }
            return null;
        }

        private LivingEntity getPlayerTarget() {
            if (this.field_70170_p instanceof ServerWorld && playerTargetUuid != null) {
                Entity target = ((ServerWorld) this.field_70170_p).func_217461_a(playerTargetUuid);
                return target instanceof LivingEntity ? (LivingEntity) target : null;
            }
            return null;
        }

        /**
         * Aimed search within the 16-block dash range at hitbox scale 4, filtered by
         * ChidoriTechniqueSupport.isValidTarget.
         */
        private LivingEntity acquirePlayerTarget(ServerPlayerEntity owner) {
            return AimedTargetingSupport.findTarget(owner, CHIDORI_DASH_RANGE, 0.0D,
                    CHIDORI_TARGET_HITBOX_SCALE,
                    candidate -> ChidoriTechniqueSupport.isValidTarget(owner, candidate));
        }

        /**
         * Keeps a tracked target for one more update. A phased player target first gets a rift
         * contact, and a handled contact ends the cast. Otherwise the target must be valid, within
         * 16 plus half its width (floor 0.4), in line of sight and in a loaded area, or the cast
         * ends without impact. A null result means the caller must stop.
         */
        private LivingEntity maintainPlayerTarget(LivingEntity owner) {
            LivingEntity target = getPlayerTarget();
            if (target instanceof PlayerEntity && KamuiPhasing.isPhased(target)
                    && tryKamuiRiftContact(owner, (PlayerEntity) target)) return null;
            double maximumRange = CHIDORI_DASH_RANGE
                    + (target == null ? 0.0D : Math.max(0.4D, target.func_213311_cf() * 0.5D));
            if (!isValidTarget(owner, target) || owner.func_70068_e(target) > maximumRange * maximumRange
                    || !AimedTargetingSupport.hasLineOfSight(owner, target)) {
                finishWithoutImpact(owner);
                return null;
            }
            BlockPos targetBlock = new BlockPos(target.func_226277_ct_(),
                    target.func_226278_cu_() + target.func_213302_cg() * 0.5D, target.func_226281_cx_());
            if (!this.field_70170_p.func_175667_e(targetBlock)
                    || !this.field_70170_p.isAreaLoaded(targetBlock, 1)) {
                finishWithoutImpact(owner);
                return null;
            }
            return target;
        }

        /**
         * Points from body center to body center. A near-zero gap falls back to the owner's look.
         */
        private static Vector3d directionToTarget(LivingEntity owner, LivingEntity target) {
            Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
            Vector3d ownerCenter = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
            return ChidoriTechniqueSupport.safeNormalize(
                    targetCenter.func_178788_d(ownerCenter), owner.func_70040_Z());
        }

        /**
         * Every state change also stamps the current tick as the phase start, which resets
         * getPhaseAge to zero.
         */
        private void setState(int state) {
            this.field_70180_af.func_187227_b(STATE, Integer.valueOf(requireState(state)));
            this.field_70180_af.func_187227_b(PHASE_START_TICK, Integer.valueOf(this.field_70173_aa));
        }

        private void setPositionToHand(LivingEntity owner) {
            Vector3d hand = getHandCenter(owner, 1.0F);
            this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
        }

        /**
         * Rejects input that is not finite, then stores the position as floats.
         */
        private void setHitPosition(Vector3d position) {
            Vector3d safe = requireFiniteVector(position, "hit position");
            this.field_70180_af.func_187227_b(HIT_X, Float.valueOf((float) safe.field_72450_a));
            this.field_70180_af.func_187227_b(HIT_Y, Float.valueOf((float) safe.field_72448_b));
            this.field_70180_af.func_187227_b(HIT_Z, Float.valueOf((float) safe.field_72449_c));
        }

        /**
         * The direction is normalized before syncing, and +Z replaces a near-zero vector.
         */
        private void setDashDirection(Vector3d direction) {
            Vector3d safe = safeNormalize(requireFiniteVector(direction, "dash direction"),
                    new Vector3d(0.0D, 0.0D, 1.0D));
            this.field_70180_af.func_187227_b(DIRECTION_X, Float.valueOf((float) safe.field_72450_a));
            this.field_70180_af.func_187227_b(DIRECTION_Y, Float.valueOf((float) safe.field_72448_b));
            this.field_70180_af.func_187227_b(DIRECTION_Z, Float.valueOf((float) safe.field_72449_c));
        }

        /**
         * Checks that the vector is finite, then calls ChidoriDashCollision.resolveDashDirection
         * with the owner's rotation field and a boolean state. Without an owner it passes 0 and
         * false.
         */
        private static Vector3d clampDashDirection(Vector3d requested, LivingEntity owner) {
            Vector3d look = requireFiniteVector(requested, "requested dash direction");
            return ChidoriDashCollision.resolveDashDirection(look,
                    owner == null ? 0.0F : owner.field_70177_z,
                    owner != null && owner.func_233570_aj_());
        }

        /**
         * The hand point sits at 67% of the owner's height, at least 0.55, so a 1.8-high owner
         * gives 1.206. From there it moves 0.20 along the body's facing, 0.12 along the look
         * vector and 0.38 sideways, mirrored for a player whose main hand is the left. A null
         * owner yields the origin.
         */
        private static Vector3d getHandCenter(LivingEntity owner, float partialTicks) {
            if (owner == null) return Vector3d.field_186680_a;
            double x = MathHelper.func_219803_d(partialTicks, owner.field_70142_S, owner.func_226277_ct_());
            double y = MathHelper.func_219803_d(partialTicks, owner.field_70137_T, owner.func_226278_cu_());
            double z = MathHelper.func_219803_d(partialTicks, owner.field_70136_U, owner.func_226281_cx_());
            Vector3d look = safeNormalize(owner.func_70676_i(partialTicks), new Vector3d(0.0D, 0.0D, 1.0D));
            // Body rotation is interpolated in degrees and then converted to radians.
            float bodyYaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq)
                    * ((float) Math.PI / 180.0F);
            Vector3d forward = safeNormalize(new Vector3d(-MathHelper.func_76126_a(bodyYaw), 0.0D,
                    MathHelper.func_76134_b(bodyYaw)), new Vector3d(0.0D, 0.0D, 1.0D));
            // The sideways axis is the facing rotated a quarter turn in the horizontal plane.
            Vector3d right = safeNormalize(new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a),
                    new Vector3d(1.0D, 0.0D, 0.0D));
            double handSide = owner instanceof PlayerEntity && ((PlayerEntity) owner)
                    .func_184591_cq() == HandSide.LEFT ? -1.0D : 1.0D;
            double height = Math.max(0.55D, owner.func_213302_cg() * 0.67D);
            return new Vector3d(x, y + height, z)
                    .func_178787_e(forward.func_186678_a(0.20D))
                    .func_178787_e(look.func_186678_a(0.12D))
                    .func_178787_e(right.func_186678_a(0.38D * handSide));
        }

        private static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
            return ChidoriTechniqueSupport.isValidTarget(owner, target);
        }

        /**
         * Only the five states 0 to 4 are accepted.
         */
        private static int requireState(int state) {
            if (state < STATE_FORMING || state > STATE_DISSOLVE) {
                throw new IllegalStateException("Invalid Chidori state: " + state);
            }
            return state;
        }

        /**
         * Checks the box against the border edges on x and z only, so height is not bounded. A
         * null world or box fails the check.
         */
        private static boolean isFullyInsideWorldBorder(World world, AxisAlignedBB bounds) {
            if (world == null || bounds == null) return false;
            WorldBorder border = world.func_175723_af();
            return bounds.field_72340_a >= border.func_177726_b()
                    && bounds.field_72336_d <= border.func_177728_d()
                    && bounds.field_72339_c >= border.func_177736_c()
                    && bounds.field_72334_f <= border.func_177733_e();
        }

        private static int requireOwnerId(int ownerId) {
            if (ownerId < 0) throw new IllegalStateException("Invalid Chidori owner id: " + ownerId);
            return ownerId;
        }

        /**
         * Slot 0 is allowed for NPC casts. Any other slot must pass
         * ShinobiBuildSystem.isNormalSlot.
         */
        private static int requireSlot(int slot) {
            if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
                throw new IllegalStateException("Invalid Chidori combat slot: " + slot);
            }
            return slot;
        }

        /**
         * The id must be non-empty and known to JutsuRequirementRegistry.
         */
        private static String requireRequirementId(String requirementId) {
            if (requirementId == null || requirementId.isEmpty()
                    || JutsuRequirementRegistry.get(requirementId) == null) {
                throw new IllegalStateException(
                        "Chidori requires a registered requirement id: " + requirementId);
            }
            return requirementId;
        }

        private static Vector3d requireFiniteVector(Vector3d vector, String source) {
            if (vector == null || !Double.isFinite(vector.field_72450_a)
                    || !Double.isFinite(vector.field_72448_b) || !Double.isFinite(vector.field_72449_c)) {
                throw new IllegalStateException("Chidori " + source + " must be finite.");
            }
            return vector;
        }

        private static float requirePositiveFloat(float value, String source) {
            if (!Float.isFinite(value) || value <= 0.0F) {
                throw new IllegalStateException("Chidori " + source + " must be positive and finite.");
            }
            return value;
        }

        /**
         * Sets damage for player casts. The two known ids always get 80 and 96, whatever value was
         * supplied; other ids keep the supplied value after a positive, finite check.
         */
        private static float authoritativePlayerDamage(String requirementId, float fallbackDamage) {
            if ("sasuke_uchiha_chidori".equals(requirementId)) return 80.0F;
            if ("kage_purple_lightning_cutter".equals(requirementId)) return 96.0F;
            return requirePositiveFloat(fallbackDamage, "player damage");
        }

        /**
         * Any numeric tag type satisfies the presence check, and the value is then read as an int.
         */
        private static int readRequiredInt(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
                throw new IllegalStateException("Chidori saved data is missing " + key + ".");
            }
            return compound.func_74762_e(key);
        }

        /**
         * Floats only need to be finite here; callers that need a positive value check that
         * themselves.
         */
        private static float readRequiredFloat(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
                throw new IllegalStateException("Chidori saved data is missing " + key + ".");
            }
            return requirePositiveOrFinite(compound.func_74760_g(key), key);
        }

        private static float requirePositiveOrFinite(float value, String source) {
            if (!Float.isFinite(value)) {
                throw new IllegalStateException("Chidori saved data has non-finite " + source + ".");
            }
            return value;
        }

        private static String readRequiredString(CompoundNBT compound, String key) {
            if (!compound.func_150297_b(key, TAG_STRING)) {
                throw new IllegalStateException("Chidori saved data is missing " + key + ".");
            }
            return compound.func_74779_i(key);
        }

        /**
         * A squared length under 1e-6, meaning a length under 0.001, counts as zero and returns
         * the normalized fallback. For example, (0.0005, 0, 0) falls back.
         */
        private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
            return vector == null || vector.func_189985_c() < 1.0E-6D
                    ? fallback.func_72432_b() : vector.func_72432_b();
        }

        /**
         * Candidate hit that pairs a target with its body contact point.
         */
        private static final class TargetHit {
            private final LivingEntity target;
            private final Vector3d position;

            private TargetHit(LivingEntity target, Vector3d position) {
                this.target = target;
                this.position = position;
            }
        }
    }
}
