/*
 * Implements a scorch-element jutsu as four server-driven entity types: an invisible controller
 * that follows its owner, the orbs it links (at most MAX_ORBS), a charged blast that takes over a
 * full orb set, and a short-lived impact visual. The controller tracks its orbs by UUID and last
 * known entity id, gives each orb a distinct index, and lets only one non-focused orb claim a
 * given target. The blast borrows all available orbs, counts down while following its owner, then
 * launches. On launch or ignition it tells the controller to remove itself and its orbs. Server
 * ticks drive the synced state; client ticks build a separate predicted position that renderers
 * use only as an offset. Spawn packets and saved NBT are read through strict validators that throw
 * on malformed values, and owner and controller lookups fall back from entity id to UUID and then
 * to the shared registry.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.renderer.ScorchJutsuEntityRenderer;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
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
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * The mod element declares the four entity types and holds the tuning constants. It also provides
 * the static tracking, lookup, spawning and validation helpers that the nested entity classes
 * share.
 */
@IceeramenModElements.ModElement.Tag
public class ScorchJutsuEntities extends IceeramenModElements.ModElement {
    /**
     * Slot value 0 passes both slot checks below, in addition to whatever
     * ShinobiBuildSystem.isNormalSlot accepts.
     */
    private static final int NPC_COMBAT_SLOT = 0;
    /**
     * Returns the slot unchanged when it is 0 or a normal slot, and otherwise throws an
     * IllegalStateException that names the caller. Configuration, spawn data and saved data all
     * pass their slots through this check, so an invalid slot fails at the boundary instead of
     * being stored.
     */
    static int requireNormalCombatSlot(int slot, String source) {
        if (slot == NPC_COMBAT_SLOT || ShinobiBuildSystem.isNormalSlot(slot)) {
            return slot;
        }
        throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
    }

    /**
     * Same check as requireNormalCombatSlot, but it also accepts -1. The controller stores -1 as
     * its focused slot when no latched attack is running, so FocusedSlot read back from saved data
     * must be allowed to hold it.
     */
    static int requireOptionalCombatSlot(int slot, String source) {
        if (slot == -1
                || slot == NPC_COMBAT_SLOT
                || ShinobiBuildSystem.isNormalSlot(slot)) {
            return slot;
        }
        throw new IllegalStateException(source + " has invalid jutsu slot " + slot + ".");
    }
    /**
     * The controller keeps at most this many orb links. Orb indices run from 0 to MAX_ORBS - 1,
     * and both the latched attack and the blast need exactly this many available orbs. Orbit and
     * latch angles divide a full turn by this value, so with 3 the orbs sit 120 degrees apart.
     */
    public static final int MAX_ORBS = 3;
    /**
     * At 20 ticks per second, this cooldown is 80 ticks, which is four seconds.
     */
    public static final int EXTREMELY_STEAMING_MURDER_COOLDOWN_TICKS = 4 * 20;
    public static final double EXTREMELY_STEAMING_MURDER_ORB_COST = 55.0D;
    /**
     * Compared in squared form against the owner-to-target distance, so 8.0 gives a cutoff of 64.
     * The target search boxes grow the owner's bounding box by the same 8 blocks on every side.
     */
    public static final double EXTREMELY_STEAMING_MURDER_ATTACK_RANGE = 8.0D;
    /**
     * An orb deals this amount on every second contact tick and adds only successful hits to its
     * total. It therefore reaches the 20.0 cap after 20 hits, about 40 ticks of unbroken contact,
     * and then bursts on its own.
     */
    public static final float EXTREMELY_STEAMING_MURDER_DAMAGE_PER_TICK = 1.0F;
    public static final int EXTREMELY_STEAMING_MURDER_DAMAGE_INTERVAL_TICKS = 2;
    public static final float EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE = 20.0F;

    public static final double GREAT_STEAMING_BLAST_START_COST = 120.0D;
    /**
     * The server launches once combineTicks reaches 40. getCombineProgress divides by this value,
     * so the combine progress rises by 0.025 per tick.
     */
    public static final int GREAT_STEAMING_BLAST_COMBINE_TICKS = 40;
    /**
     * sendCountdown reports max(0, 40 - chargeTicks) ticks remaining and rounds up to whole
     * seconds to detect changes, so the shown value goes from 2 to 1 and then reaches 0.
     */
    public static final int GREAT_STEAMING_BLAST_COUNTDOWN_TICKS = 40;
    public static final int GREAT_STEAMING_BLAST_COOLDOWN_TICKS = 32 * 20;
    public static final float GREAT_STEAMING_BLAST_IMPACT_DAMAGE = 48.0F;
    /**
     * Used both as the radial damage radius at ignition and as the size of the explosion visual.
     * It also sets MAX_IMPACT_VFX_RADIUS, so no impact visual may be larger than 32.
     */
    public static final double GREAT_STEAMING_BLAST_RADIUS = 32.0D;
    /**
     * Each flight tick moves by the current motion, then multiplies horizontal motion by 0.997 and
     * subtracts GRAVITY from vertical motion. The blast ignites after MAX_TICKS ticks. Example: a
     * level launch at 1.65 covers about 1.65 × (1 − 0.997^60) / 0.003 ≈ 91 blocks horizontally and
     * drops 0.012 × (0 + 1 + … + 59) ≈ 21.2 blocks before the 60-tick limit.
     */
    public static final double GREAT_STEAMING_BLAST_PROJECTILE_SPEED = 1.65D;
    public static final double GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY = 0.012D;
    public static final int GREAT_STEAMING_BLAST_PROJECTILE_MAX_TICKS = 60;

    /**
     * Type codes for impact visuals. requireScorchImpactVfxType rejects any other value, and the
     * type also picks the lifetime: 48 ticks for an explosion, 18 for a hit.
     */
    public static final int IMPACT_VFX_HIT = 0;
    public static final int IMPACT_VFX_EXPLOSION = 1;

    /**
     * Upper bound checked by requireScorchImpactRadius. It is tied to the blast radius, so the
     * explosion visual sized at GREAT_STEAMING_BLAST_RADIUS still passes.
     */
    private static final float MAX_IMPACT_VFX_RADIUS = (float) GREAT_STEAMING_BLAST_RADIUS;
    /**
     * NBT tag type ids passed to the compound's contains check. 1 is byte, which is how booleans
     * are stored; 8 is string; and 99 matches any numeric tag type.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_STRING = 8;
    private static final int TAG_ANY_NUMERIC = 99;
    /**
     * Length cap used when writing and reading the requirement id in spawn data. Reading with the
     * same cap makes a longer string fail instead of being accepted.
     */
    private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;

    /**
     * The server places the controller on its owner every tick, so velocity updates are off. The
     * custom client factory builds client copies through the packet constructor, and readSpawnData
     * then fills their fields.
     */
    public static final EntityType<ScorchOrbControllerEntity> SCORCH_ORB_CONTROLLER = (EntityType<ScorchOrbControllerEntity>) (Object) EntityType.Builder
            .<ScorchOrbControllerEntity>func_220322_a(ScorchOrbControllerEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(96)
            .setUpdateInterval(3)
            .setCustomClientFactory(ScorchOrbControllerEntity::new)
            .func_220321_a(0.25F, 0.25F)
            .func_206830_a("scorch_orb_controller")
            .setRegistryName("scorch_orb_controller");

    /**
     * Velocity updates are off for orbs because the client derives their visible path from synced
     * state and its own prediction, not from server motion packets.
     */
    public static final EntityType<ScorchOrbEntity> SCORCH_ORB = (EntityType<ScorchOrbEntity>) (Object) EntityType.Builder
            .<ScorchOrbEntity>func_220322_a(ScorchOrbEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(96)
            .setUpdateInterval(3)
            .setCustomClientFactory(ScorchOrbEntity::new)
            .func_220321_a(1F, 1F)
            .func_206830_a("scorch_orb")
            .setRegistryName("scorch_orb");

    /**
     * The blast is the only type with velocity updates on, and it has a shorter update interval.
     * The client's projectile prediction reads the entity motion, which these updates provide.
     */
    public static final EntityType<GreatSteamingBlastEntity> GREAT_STEAMING_BLAST = (EntityType<GreatSteamingBlastEntity>) (Object) EntityType.Builder
            .<GreatSteamingBlastEntity>func_220322_a(GreatSteamingBlastEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(true)
            .setTrackingRange(96)
            .setUpdateInterval(2)
            .setCustomClientFactory(GreatSteamingBlastEntity::new)
            .func_220321_a(2.2F, 2.2F)
            .func_206830_a("great_steaming_blast")
            .setRegistryName("great_steaming_blast");

    /**
     * The impact visual never moves after configure, so it uses the longest update interval of the
     * four types.
     */
    public static final EntityType<ScorchImpactVfxEntity> SCORCH_IMPACT_VFX = (EntityType<ScorchImpactVfxEntity>) (Object) EntityType.Builder
            .<ScorchImpactVfxEntity>func_220322_a(ScorchImpactVfxEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(96)
            .setUpdateInterval(10)
            .setCustomClientFactory(ScorchImpactVfxEntity::new)
            .func_220321_a(2F, 2F)
            .func_206830_a("scorch_impact_vfx")
            .setRegistryName("scorch_impact_vfx");

    /**
     * On the physical client only, registers the renderer's model handler on the mod event bus.
     * The nested supplier keeps the client-only renderer reference from being resolved on a
     * dedicated server.
     */
    public ScorchJutsuEntities(IceeramenModElements instance) {
        super(instance, 2112);
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> registerClientRenderers());
    }

    private static void registerClientRenderers() {
        FMLJavaModLoadingContext.get().getModEventBus().register(new ScorchJutsuEntityRenderer.ModelRegisterHandler());
    }

    @Override
    public void initElements() {
        // The element list receives suppliers rather than the types themselves; it reads the
        // static type fields when it calls them.
        elements.entities.add(() -> SCORCH_ORB_CONTROLLER);
        elements.entities.add(() -> SCORCH_ORB);
        elements.entities.add(() -> GREAT_STEAMING_BLAST);
        elements.entities.add(() -> SCORCH_IMPACT_VFX);
    }

    /**
     * Returns null for a null owner or a client-side owner, so registry lookups happen only on the
     * server. The UUID overloads below skip this check and query the registry directly.
     */
    public static ScorchOrbControllerEntity findTrackedScorchController(LivingEntity owner) {
        return isServerOwner(owner)
                ? ScorchJutsuEntityRegistry.findController(owner.field_70170_p, owner.func_110124_au())
                : null;
    }

    public static ScorchOrbControllerEntity findTrackedScorchController(UUID ownerId) {
        return ScorchJutsuEntityRegistry.findController(ownerId);
    }

    public static GreatSteamingBlastEntity findTrackedGreatSteamingBlast(LivingEntity owner) {
        return isServerOwner(owner)
                ? ScorchJutsuEntityRegistry.findGreatBlast(owner.field_70170_p, owner.func_110124_au())
                : null;
    }

    public static GreatSteamingBlastEntity findTrackedGreatSteamingBlast(UUID ownerId) {
        return ScorchJutsuEntityRegistry.findGreatBlast(ownerId);
    }

    /**
     * Registers the controller only when the owner is on the server and the controller is alive,
     * not removed, in the owner's world, and carries the owner's UUID. A false result, from these
     * checks or from the registry, makes every caller in this class remove the controller together
     * with its orbs.
     */
    private static boolean trackScorchController(LivingEntity owner, ScorchOrbControllerEntity controller) {
        if (!isServerOwner(owner)
                || controller == null
                || controller.field_70170_p != owner.field_70170_p
                || !controller.func_70089_S()
                || controller.field_70128_L
                || !owner.func_110124_au().equals(controller.getJutsuOwnerUuid())) {
            return false;
        }
        return ScorchJutsuEntityRegistry.registerController(controller);
    }

    /**
     * Same rules as trackScorchController, applied to the blast. A false result makes the blast
     * remove itself.
     */
    private static boolean trackGreatSteamingBlast(LivingEntity owner, GreatSteamingBlastEntity great) {
        if (!isServerOwner(owner)
                || great == null
                || great.field_70170_p != owner.field_70170_p
                || !great.func_70089_S()
                || great.field_70128_L
                || !owner.func_110124_au().equals(great.getJutsuOwnerUuid())) {
            return false;
        }
        return ScorchJutsuEntityRegistry.registerGreatBlast(great);
    }

    /**
     * Called from onRemovedFromWorld, so an entity that leaves the world also leaves the
     * registry's lookups.
     */
    private static void untrackScorchController(ScorchOrbControllerEntity controller) {
        ScorchJutsuEntityRegistry.unregisterController(controller);
    }

    private static void untrackGreatSteamingBlast(GreatSteamingBlastEntity great) {
        ScorchJutsuEntityRegistry.unregisterGreatBlast(great);
    }

    /**
     * Requires a ServerWorld that is not remote, which keeps registry writes and lookups keyed by
     * owner on the server side.
     */
    private static boolean isServerOwner(LivingEntity owner) {
        return owner != null && owner.field_70170_p instanceof ServerWorld && !owner.field_70170_p.field_72995_K;
    }

    /**
     * An invisible, non-colliding anchor that follows its owner and owns the orb set. It maps each
     * orb UUID to its last known entity id, keeps strong references to orbs linked before the
     * world can find them, and gives links restored from disk a grace deadline. It also records
     * which target each orb has claimed. While greatBlastBusy is set, no orb can be added.
     */
    public static class ScorchOrbControllerEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
        /**
         * Synced so clients can find the owner by entity id.
         */
        private static final DataParameter<Integer> OWNER_ID = EntityDataManager
                .func_187226_a(ScorchOrbControllerEntity.class, DataSerializers.field_187192_b);
        /**
         * A link read from saved data is kept for up to 100 ticks (5 s) without resolving. While
         * any such link is pending, addOrb and summonFullOrbSet refuse to add orbs.
         */
        private static final int ORB_LINK_RESOLVE_GRACE_TICKS = 100;

        private UUID ownerUuid;
        private int ownerId = -1;
        private boolean greatBlastBusy;
        private boolean focusedAttack;
        private int focusedSlot = -1;
        /**
         * Orb UUID to last known entity id. Insertion order is kept, which fixes both the order of
         * getLiveOrbs, and with it the combine indices beginGreatBlast assigns, and the order in
         * which OrbLink0..N are saved.
         */
        private final Map<UUID, Integer> orbLinks = new LinkedHashMap<>();
        /**
         * Strong references to freshly linked orbs, so they resolve even before the world indexes
         * their entity id. resolveLinkedOrb drops an entry once the world returns the same object.
         */
        private final Map<UUID, ScorchOrbEntity> pendingOrbReferences = new HashMap<>();
        /**
         * Orb UUID to the tick (ticksExisted + 100) until which an unresolved restored link is
         * still counted.
         */
        private final Map<UUID, Integer> unresolvedOrbLinkDeadlines = new HashMap<>();
        /**
         * Orb UUID to target UUID. claimTarget refuses a target already held by a different orb
         * that is still linked.
         */
        private final Map<UUID, UUID> targetClaims = new HashMap<>();

        /**
         * Client construction from a spawn packet. The fields are filled afterwards by
         * readSpawnData.
         */
        public ScorchOrbControllerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(SCORCH_ORB_CONTROLLER, world);
        }

        /**
         * Turns on noClip, frustum-ignoring rendering and no gravity. tick sets noClip and no
         * gravity again every tick.
         */
        public ScorchOrbControllerEntity(EntityType<? extends ScorchOrbControllerEntity> type, World world) {
            super((EntityType) type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Binds the controller to an owner and throws when the owner is null. It clears all four
         * maps, so a reused controller starts with no links or claims, and places the controller
         * at 55% of the owner's height, the same point tick keeps it at.
         */
        public void configure(LivingEntity owner) {
            LivingEntity requiredOwner = requireEntityOwner(owner, "Scorch Orb controller configuration");
            this.ownerId = requiredOwner.func_145782_y();
            this.ownerUuid = requiredOwner.func_110124_au();
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.orbLinks.clear();
            this.pendingOrbReferences.clear();
            this.unresolvedOrbLinkDeadlines.clear();
            this.targetClaims.clear();
            this.func_70107_b(requiredOwner.func_226277_ct_(), requiredOwner.func_226278_cu_() + requiredOwner.func_213302_cg() * 0.55D, requiredOwner.func_226281_cx_());
            ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
        }

        /**
         * Only the server runs the logic after super. The controller removes itself with its orbs
         * when the owner is gone or tracking fails, then snaps to the owner. It ends a focused
         * attack that no orb still carries, and removes itself once no orbs remain.
         */
        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            if (this.field_70170_p.field_72995_K) {
                return;
            }

            LivingEntity owner = this.getOwnerLiving();
            if (owner == null || !owner.func_70089_S()) {
                this.removeWithOrbs();
                return;
            }
            // A controller that cannot be tracked for its owner is discarded together with every
            // orb it still links.
            if (!trackScorchController(owner, this)) {
                this.removeWithOrbs();
                return;
            }
            this.func_70107_b(owner.func_226277_ct_(), owner.func_226278_cu_() + owner.func_213302_cg() * 0.55D, owner.func_226281_cx_());
            List<ScorchOrbEntity> liveOrbs = this.getLiveOrbs();
            // Passes false, so no stop animation is sent when the orbs have already left the
            // focused attack on their own, for example after losing the target; only the flag and
            // slot are reset.
            if (this.focusedAttack && !hasFocusedAttackOrbs(liveOrbs)) {
                this.clearFocusedAttack(owner, false);
            }
            // Self-removal needs no live orbs, no restored link still inside its grace window, no
            // blast in progress, and an age over 10 ticks. The age check keeps a new controller
            // from removing itself during its first 10 ticks while it is still empty.
            if (liveOrbs.isEmpty()
                    && this.unresolvedOrbLinkDeadlines.isEmpty()
                    && !this.greatBlastBusy
                    && this.field_70173_aa > 10) {
                ScorchJutsuCastHelper.clearController(owner, this);
                this.func_70106_y();
            }
        }

        /**
         * Adds one orb at the lowest free index. It refuses while a blast is in progress, while
         * restored links are unresolved, or when the set is full. With fewer than three live orbs
         * at most two of the three indices are taken, so findNextOrbIndex cannot throw here.
         */
        public boolean addOrb(LivingEntity owner, int slot, String requirementId) {
            List<ScorchOrbEntity> liveOrbs = this.getLiveOrbs();
            if (owner == null || this.greatBlastBusy || !this.unresolvedOrbLinkDeadlines.isEmpty()
                    || liveOrbs.size() >= MAX_ORBS) {
                return false;
            }
            int orbIndex = findNextOrbIndex(liveOrbs);
            return this.addOrb(owner, slot, requirementId, orbIndex) != null;
        }

        /**
         * Checks again for busy state, index range and an index already held by a live orb. It
         * then configures the orb, which also links it, spawns it, and plays the summon sound at
         * the owner. Returns the orb, or null on any refusal.
         */
        private ScorchOrbEntity addOrb(LivingEntity owner, int slot, String requirementId, int orbIndex) {
            if (owner == null || this.greatBlastBusy || orbIndex < 0 || orbIndex >= MAX_ORBS) {
                return null;
            }
            for (ScorchOrbEntity liveOrb : this.getLiveOrbs()) {
                if (liveOrb.getOrbIndex() == orbIndex) {
                    return null;
                }
            }

            ScorchOrbEntity orb = new ScorchOrbEntity(SCORCH_ORB, this.field_70170_p);
            if (!orb.configure(owner, this, orbIndex, slot, requirementId)) {
                // configure only fails before the entity can be added to the world.
                orb.func_70106_y();
                return null;
            }
            // If the world refuses the spawn, the link made during configure is undone before the
            // orb is removed, so orbLinks never keeps an orb that never entered the world.
            if (!this.field_70170_p.func_217376_c(orb)) {
                this.unlinkOrb(orb);
                orb.func_70106_y();
                return null;
            }
            playEffectSound(this.field_70170_p, orb, owner.func_226277_ct_(), owner.func_226278_cu_(), owner.func_226281_cx_(), SoundEvents.field_187616_bj, 0.45F, 1.25F);
            return orb;
        }

        // Create exactly the missing indices and commit only after all three are live.
        public boolean summonFullOrbSet(LivingEntity owner, int slot, String requirementId) {
            if (owner == null || this.greatBlastBusy) {
                return false;
            }

            List<ScorchOrbEntity> liveAtStart = this.getLiveOrbs();
            // Any restored link still inside its grace window makes the whole call fail before
            // anything is created. The getLiveOrbs call above has already dropped links whose
            // deadline has passed.
            if (!this.unresolvedOrbLinkDeadlines.isEmpty()) {
                return false;
            }

            // Builds an occupancy table by index. A live orb with an out-of-range or repeated
            // index aborts the call before anything is created. Example: live orbs at indices 0
            // and 2 give [true, false, true], leaving only index 1 to fill.
            boolean[] occupiedIndices = new boolean[MAX_ORBS];
            for (ScorchOrbEntity orb : liveAtStart) {
                int orbIndex = orb.getOrbIndex();
                if (orbIndex < 0 || orbIndex >= MAX_ORBS || occupiedIndices[orbIndex]) {
                    return false;
                }
                occupiedIndices[orbIndex] = true;
            }

            List<ScorchOrbEntity> createdOrbs = new ArrayList<>(MAX_ORBS - liveAtStart.size());
            // ScorchOrbSetAllocator receives the table and a callback. The callback creates an orb
            // for the index it is given, records it for rollback, and returns false when addOrb
            // refuses.
            boolean filled = ScorchOrbSetAllocator.fillMissing(occupiedIndices, index -> {
                ScorchOrbEntity createdOrb = this.addOrb(owner, slot, requirementId, index);
                if (createdOrb == null) {
                    return false;
                }
                createdOrbs.add(createdOrb);
                return true;
            });

            // Success needs both the allocator's result and a fresh count of exactly MAX_ORBS
            // available orbs. Orbs that are combining or consumed do not count toward that total.
            if (filled && this.getAvailableOrbCount() == MAX_ORBS) {
                return true;
            }

            // Rollback affects only orbs created in this call; orbs that were live when the call
            // started stay in place.
            this.rollbackOrbAdditions(createdOrbs);
            // An empty controller had no prior state; do not leave a valid empty shell behind.
            if (liveAtStart.isEmpty()) {
                this.removeWithOrbs();
            }
            return false;
        }

        /**
         * Each orb is unlinked before it is removed, so the maps drop it even if the orb cannot
         * find its controller during its own removal.
         */
        private void rollbackOrbAdditions(List<ScorchOrbEntity> createdOrbs) {
            for (ScorchOrbEntity orb : createdOrbs) {
                this.unlinkOrb(orb);
                orb.func_70106_y();
            }
        }

        /**
         * Scans candidates from 0 upward and returns the first one no live orb uses, throwing when
         * all MAX_ORBS indices are taken. Examples: used {1} gives 0, and used {0, 1} gives 2.
         */
        private int findNextOrbIndex(List<ScorchOrbEntity> liveOrbs) {
            for (int candidate = 0; candidate < MAX_ORBS; candidate++) {
                boolean used = false;
                for (ScorchOrbEntity orb : liveOrbs) {
                    if (orb.getOrbIndex() == candidate) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    return candidate;
                }
            }
            throw new IllegalStateException("Scorch Orb controller cannot allocate more than " + MAX_ORBS + " orb indices.");
        }

        /**
         * Counts only orbs in orbit, attack or return state, and is false while a blast holds the
         * set.
         */
        public boolean hasThreeAvailableOrbs() {
            return !this.greatBlastBusy && this.getAvailableOrbs().size() == MAX_ORBS;
        }

        public int getAvailableOrbCount() {
            return this.getAvailableOrbs().size();
        }

        /**
         * Needs the full available set. It first tries the owner's last attacked entity, then its
         * revenge target, taking each only if it is in the same world, valid and within 8 blocks.
         * Otherwise it returns the nearest valid living entity in the owner's bounding box grown
         * by 8.
         */
        public LivingEntity findLatchedAttackTarget(LivingEntity owner) {
            if (owner == null || this.greatBlastBusy || this.getAvailableOrbs().size() < MAX_ORBS) {
                return null;
            }

            LivingEntity lastAttacked = owner.func_110144_aD();
            if (isEligibleLatchedTarget(owner, lastAttacked)) {
                return lastAttacked;
            }

            LivingEntity revengeTarget = owner.func_70643_av();
            if (isEligibleLatchedTarget(owner, revengeTarget)) {
                return revengeTarget;
            }

            // The box fallback does not itself apply the 8-block sphere; triggerFocusedAttack
            // checks that distance again before any orb moves.
            AxisAlignedBB area = owner.func_174813_aQ().func_186662_g(EXTREMELY_STEAMING_MURDER_ATTACK_RANGE);
            List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
                    target -> isValidTarget(owner, target));
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            for (LivingEntity target : targets) {
                double distance = owner.func_70068_e(target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = target;
                }
            }
            return best;
        }

        /**
         * Requires the same world, a target that passes isValidTarget, and a squared distance to
         * the owner of at most 64.
         */
        private boolean isEligibleLatchedTarget(LivingEntity owner, LivingEntity target) {
            return owner != null
                    && target != null
                    && target.field_70170_p == owner.field_70170_p
                    && isValidTarget(owner, target)
                    && owner.func_70068_e(target) <= EXTREMELY_STEAMING_MURDER_ATTACK_RANGE
                    * EXTREMELY_STEAMING_MURDER_ATTACK_RANGE;
        }

        /**
         * Needs three available orbs, no blast in progress, and a target within 8 blocks of the
         * owner, measured squared against 64. Every available orb then switches to a focused
         * attack on the same target. The slot is stored, 0 or a normal slot, otherwise the call
         * throws, and a sound plays at the owner.
         */
        public boolean triggerFocusedAttack(LivingEntity owner, LivingEntity target, int slot) {
            List<ScorchOrbEntity> orbs = this.getAvailableOrbs();
            if (owner == null || target == null || orbs.size() < MAX_ORBS || this.greatBlastBusy) {
                return false;
            }
            if (owner.func_213303_ch().func_72436_e(target.func_213303_ch())
                    > EXTREMELY_STEAMING_MURDER_ATTACK_RANGE * EXTREMELY_STEAMING_MURDER_ATTACK_RANGE) {
                return false;
            }

            // Focused orbs skip the one-orb-per-target claim in setAttackTarget, which is what
            // lets all three latch onto a single target.
            for (ScorchOrbEntity orb : orbs) {
                orb.beginFocusedAttack(target);
            }
            this.focusedAttack = true;
            this.focusedSlot = requireNormalCombatSlot(slot, "Scorch Orb latched attack");
            playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D, owner.func_226281_cx_(),
                    SoundEvents.field_187606_E, 0.65F, 1.05F);
            return true;
        }

        /**
         * Unlike the automatic clear in tick, this path sends the stop animation to a player
         * owner.
         */
        public boolean stopFocusedAttack(LivingEntity owner) {
            if (!this.focusedAttack) {
                return false;
            }
            this.clearFocusedAttack(owner, true);
            return true;
        }

        public boolean isFocusedAttackActive() {
            return this.focusedAttack;
        }

        /**
         * Throws when the blast is null and returns false unless exactly MAX_ORBS orbs are
         * available. Any focused attack is cancelled first, with a stop animation. The controller
         * is then marked busy, which blocks new orbs and its own self-removal, and the orbs
         * receive combine indices 0..2 in link order.
         */
        public boolean beginGreatBlast(GreatSteamingBlastEntity great) {
            GreatSteamingBlastEntity requiredGreat = requireGreatBlast(great, "Scorch Orb controller Great Blast start");
            List<ScorchOrbEntity> orbs = this.getAvailableOrbs();
            if (orbs.size() != MAX_ORBS) {
                return false;
            }

            this.clearFocusedAttack(this.getOwnerLiving(), true);
            this.greatBlastBusy = true;
            for (int i = 0; i < orbs.size(); i++) {
                orbs.get(i).beginCombining(requiredGreat, i);
            }

            LivingEntity owner = this.getOwnerLiving();
            if (owner != null) {
                playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D, owner.func_226281_cx_(),
                        SoundEvents.field_187643_bs, 0.75F, 0.75F);
            }
            return true;
        }

        /**
         * Consumes only orbs that are combining for this blast's entity id; orbs tied to any other
         * id are left untouched.
         */
        public void consumeCombiningOrbs(int greatId) {
            for (ScorchOrbEntity orb : this.getLiveOrbs()) {
                if (orb.getState() == ScorchOrbEntity.STATE_COMBINING && orb.getGreatEntityId() == greatId) {
                    orb.consume();
                }
            }
        }

        /**
         * returnToOwnerFromCombining checks the orb's state itself, so orbs that are not combining
         * are unaffected.
         */
        public void returnCombiningOrbs() {
            for (ScorchOrbEntity orb : this.getLiveOrbs()) {
                orb.returnToOwnerFromCombining();
            }
        }

        /**
         * Every blast path in this class clears busy before it removes the controller or returns
         * the orbs. If busy stayed set, the controller would refuse new orbs and never remove
         * itself.
         */
        public void clearBusy() {
            this.greatBlastBusy = false;
        }

        private boolean hasFocusedAttackOrbs(List<ScorchOrbEntity> liveOrbs) {
            for (ScorchOrbEntity orb : liveOrbs) {
                if (orb.isFocusedAttack()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Every live orb leaves its focused attack. The stop animation goes only to a
         * ServerPlayerEntity owner with a slot above 0, so slot 0 and -1 send nothing.
         */
        private void clearFocusedAttack(LivingEntity owner, boolean sendAnimationStop) {
            for (ScorchOrbEntity orb : this.getLiveOrbs()) {
                orb.stopFocusedAttack();
            }

            if (sendAnimationStop && owner instanceof ServerPlayerEntity && this.focusedSlot > 0) {
                IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.focusedSlot, 2);
            }
            this.focusedAttack = false;
            this.focusedSlot = -1;
        }

        /**
         * Removes every live orb, whose own remove override also unlinks it. It then clears all
         * four maps, clears the cast helper's reference to this controller, and removes the
         * controller itself.
         */
        public void removeWithOrbs() {
            for (ScorchOrbEntity orb : this.getLiveOrbs()) {
                orb.func_70106_y();
            }
            this.orbLinks.clear();
            this.pendingOrbReferences.clear();
            this.unresolvedOrbLinkDeadlines.clear();
            this.targetClaims.clear();
            LivingEntity owner = this.getOwnerLiving();
            ScorchJutsuCastHelper.clearController(owner, this);
            this.func_70106_y();
        }

        /**
         * Builds a new list on each call. It holds live orbs in orbit, attack or return state;
         * combining or consumed orbs are left out.
         */
        public List<ScorchOrbEntity> getAvailableOrbs() {
            List<ScorchOrbEntity> available = new ArrayList<>();
            for (ScorchOrbEntity orb : this.getLiveOrbs()) {
                if (orb.isAvailableForGreatBlast()) {
                    available.add(orb);
                }
            }
            return available;
        }

        /**
         * Accepts only an orb bound to this controller and owner with an in-range index. A new
         * UUID is refused once MAX_ORBS links exist, and an index held by another live orb is
         * refused. Linking an orb that is already linked is allowed and refreshes its id and
         * strong reference, which the orbs' periodic relink relies on.
         */
        private boolean linkOrb(ScorchOrbEntity orb) {
            if (!isValidLinkedOrb(orb, orb == null ? null : orb.func_110124_au())) {
                return false;
            }

            UUID orbUuid = orb.func_110124_au();
            if (!this.orbLinks.containsKey(orbUuid) && this.orbLinks.size() >= MAX_ORBS) {
                return false;
            }
            for (ScorchOrbEntity linkedOrb : this.getLiveOrbs()) {
                if (!orbUuid.equals(linkedOrb.func_110124_au())
                        && linkedOrb.getOrbIndex() == orb.getOrbIndex()) {
                    return false;
                }
            }
            this.orbLinks.put(orbUuid, orb.func_145782_y());
            // configure links the orb before it is added to the world, so the strong reference is
            // what lets getLiveOrbs resolve it during that gap.
            this.pendingOrbReferences.put(orbUuid, orb);
            // Once the orb itself confirms the link, a restored link no longer needs its grace
            // deadline.
            this.unresolvedOrbLinkDeadlines.remove(orbUuid);
            orb.acceptControllerLink(this);
            // Restores the claim of a non-focused attacking orb on relink, for example after the
            // controller was reloaded with an empty claim map.
            if (!orb.isFocusedAttack() && orb.getState() == ScorchOrbEntity.STATE_ATTACK
                    && orb.getTargetUuid() != null) {
                this.claimTarget(orb, orb.getTargetUuid());
            }
            return true;
        }

        /**
         * Removes the orb from all four maps; null is ignored.
         */
        private void unlinkOrb(ScorchOrbEntity orb) {
            if (orb == null) {
                return;
            }
            UUID orbUuid = orb.func_110124_au();
            this.orbLinks.remove(orbUuid);
            this.pendingOrbReferences.remove(orbUuid);
            this.unresolvedOrbLinkDeadlines.remove(orbUuid);
            this.targetClaims.remove(orbUuid);
        }

        /**
         * Fails when a different orb that is still linked already claims the same target UUID.
         * Claims left by unlinked orbs are ignored, and re-claiming replaces the orb's own entry.
         * Example: orb A holds target T, so orb B's claim on T fails; after A is unlinked, B's
         * claim succeeds.
         */
        private boolean claimTarget(ScorchOrbEntity orb, UUID targetUuid) {
            if (orb == null || targetUuid == null) {
                return false;
            }

            UUID orbUuid = orb.func_110124_au();
            for (Map.Entry<UUID, UUID> entry : this.targetClaims.entrySet()) {
                if (!orbUuid.equals(entry.getKey())
                        && targetUuid.equals(entry.getValue())
                        && this.orbLinks.containsKey(entry.getKey())) {
                    return false;
                }
            }

            this.targetClaims.put(orbUuid, targetUuid);
            return true;
        }

        /**
         * Drops the orb's claim so another orb can take that target.
         */
        private void releaseTarget(ScorchOrbEntity orb) {
            if (orb != null) {
                this.targetClaims.remove(orb.func_110124_au());
            }
        }

        private boolean isTargetClaimedByOther(ScorchOrbEntity orb, UUID targetUuid) {
            if (orb == null || targetUuid == null) {
                return false;
            }

            UUID orbUuid = orb.func_110124_au();
            for (Map.Entry<UUID, UUID> entry : this.targetClaims.entrySet()) {
                if (!orbUuid.equals(entry.getKey())
                        && targetUuid.equals(entry.getValue())
                        && this.orbLinks.containsKey(entry.getKey())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Resolves every link, refreshes its stored entity id and has the orb accept this
         * controller again. A link that cannot be resolved is kept but not returned while its
         * deadline holds, and is removed from all maps otherwise. Because of this pruning, callers
         * such as save and isWaitingForOrbRelink call it just for its side effects.
         */
        private List<ScorchOrbEntity> getLiveOrbs() {
            List<ScorchOrbEntity> live = new ArrayList<>(this.orbLinks.size());
            Iterator<Map.Entry<UUID, Integer>> iterator = this.orbLinks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Integer> entry = iterator.next();
                ScorchOrbEntity orb = this.resolveLinkedOrb(entry.getKey(), entry.getValue());
                if (orb == null) {
                    Integer deadline = this.unresolvedOrbLinkDeadlines.get(entry.getKey());
                    // The deadline is inclusive. Example: a link restored at age 0 gets deadline
                    // 100 and survives calls through age 100; the first call after that removes
                    // it.
                    if (deadline != null && this.field_70173_aa <= deadline) {
                        // Keep the three-orb gate closed while chunk/entity loading catches up.
                        continue;
                    }
                    this.pendingOrbReferences.remove(entry.getKey());
                    this.unresolvedOrbLinkDeadlines.remove(entry.getKey());
                    this.targetClaims.remove(entry.getKey());
                    // Removal goes through the iterator because the map is being walked in this
                    // loop.
                    iterator.remove();
                    continue;
                }

                // The stored id can change after a reload, so it is refreshed each time the orb
                // resolves.
                entry.setValue(orb.func_145782_y());
                this.unresolvedOrbLinkDeadlines.remove(entry.getKey());
                orb.acceptControllerLink(this);
                live.add(orb);
            }
            return live;
        }

        /**
         * Tries the strong reference first, then the stored entity id, then a UUID lookup on the
         * server. Any candidate must pass isValidLinkedOrb, and a strong reference that fails that
         * check is dropped.
         */
        private ScorchOrbEntity resolveLinkedOrb(UUID orbUuid, int orbEntityId) {
            if (orbUuid == null) {
                return null;
            }

            ScorchOrbEntity pendingOrb = this.pendingOrbReferences.get(orbUuid);
            if (isValidLinkedOrb(pendingOrb, orbUuid)) {
                Entity indexed = this.field_70170_p.func_73045_a(pendingOrb.func_145782_y());
                if (indexed == pendingOrb) {
                    // Drop the strong fallback only once the world can resolve the restored object normally.
                    this.pendingOrbReferences.remove(orbUuid);
                }
                return pendingOrb;
            }
            this.pendingOrbReferences.remove(orbUuid);

            // Restored links carry id -1, which skips the id lookup and goes straight to the UUID
            // search.
            Entity entity = orbEntityId < 0 ? null : this.field_70170_p.func_73045_a(orbEntityId);
            if ((entity == null || !orbUuid.equals(entity.func_110124_au()))
                    && this.field_70170_p instanceof ServerWorld) {
                entity = ((ServerWorld) this.field_70170_p).func_217461_a(orbUuid);
            }
            if (!(entity instanceof ScorchOrbEntity)) {
                return null;
            }

            ScorchOrbEntity orb = (ScorchOrbEntity) entity;
            return isValidLinkedOrb(orb, orbUuid)
                    ? orb
                    : null;
        }

        /**
         * An orb is valid only if it has the expected UUID, is in this world, is alive and not
         * removed, names this controller, has the same owner UUID, and has an index from 0 to
         * MAX_ORBS - 1. A controller whose ownerUuid is null accepts no orb.
         */
        private boolean isValidLinkedOrb(ScorchOrbEntity orb, UUID expectedUuid) {
            return orb != null
                    && expectedUuid != null
                    && expectedUuid.equals(orb.func_110124_au())
                    && orb.field_70170_p == this.field_70170_p
                    && orb.func_70089_S()
                    && !orb.field_70128_L
                    && this.func_110124_au().equals(orb.getControllerUuid())
                    && this.ownerUuid != null
                    && this.ownerUuid.equals(orb.getJutsuOwnerUuid())
                    && orb.getOrbIndex() >= 0
                    && orb.getOrbIndex() < MAX_ORBS;
        }

        /**
         * Prunes expired deadlines through getLiveOrbs before answering, so a link past its grace
         * window no longer counts as waiting.
         */
        public boolean isWaitingForOrbRelink() {
            this.getLiveOrbs();
            return !this.unresolvedOrbLinkDeadlines.isEmpty();
        }

        /**
         * Caches the resolved owner's current entity id and pushes it to the synced parameter, so
         * later id lookups and clients use the fresh id.
         */
        private LivingEntity getOwnerLiving() {
            LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
            if (owner != null) {
                this.ownerId = owner.func_145782_y();
                this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            }
            return owner;
        }

        @Override
        public Element getJutsuElement() {
            return Element.SCORCH;
        }

        @Override
        public UUID getJutsuOwnerUuid() {
            return this.ownerUuid;
        }

        /**
         * On the server, a controller whose owner resolves but cannot be tracked is discarded with
         * its orbs. If the owner does not resolve yet, nothing happens here and tick decides.
         */
        @Override
        public void onAddedToWorld() {
            super.onAddedToWorld();
            if (!this.field_70170_p.field_72995_K) {
                LivingEntity owner = this.getOwnerLiving();
                if (owner != null && !trackScorchController(owner, this)) {
                    this.removeWithOrbs();
                }
            }
        }

        /**
         * Leaves the registry before the base removal runs.
         */
        @Override
        public void onRemovedFromWorld() {
            untrackScorchController(this);
            super.onRemovedFromWorld();
        }

        /**
         * The controller neither collides nor can be pushed.
         */
        @Override
        public boolean func_70067_L() {
            return false;
        }

        @Override
        public boolean func_70104_M() {
            return false;
        }

        /**
         * Uses the Forge spawn packet, which carries the writeSpawnData payload to clients.
         */
        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Field order is owner id as a varint, the owner UUID behind a presence flag, then the
         * busy flag; readSpawnData must read them in the same order.
         */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(this.ownerId);
            writeOptionalOwnerUuid(buffer, this.ownerUuid);
            buffer.writeBoolean(this.greatBlastBusy);
        }

        /**
         * Reads and checks every field into locals, throwing on a negative owner id or leftover
         * bytes, before any field is assigned, so a malformed packet changes nothing. Focus state
         * is not sent, so client copies always start unfocused.
         */
        @Override
        public void readSpawnData(PacketBuffer buffer) {
            int readOwnerId = requireEntityId(buffer.func_150792_a(), "Scorch Orb controller spawn data owner id");
            UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
            boolean readGreatBlastBusy = buffer.readBoolean();
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Scorch Orb controller spawn data");

            this.ownerId = readOwnerId;
            this.ownerUuid = readOwnerUuid;
            this.greatBlastBusy = readGreatBlastBusy;
            this.focusedAttack = false;
            this.focusedSlot = -1;
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
                    "Scorch Orb controller saved data"), "Scorch Orb controller saved data owner id");
            this.ownerUuid = readOptionalSavedOwnerUuid(compound);
            this.greatBlastBusy = readRequiredSavedBoolean(compound, "GreatBlastBusy",
                    "Scorch Orb controller saved data");
            this.focusedAttack = readRequiredSavedBoolean(compound, "FocusedAttack",
                    "Scorch Orb controller saved data");
            this.focusedSlot = requireOptionalCombatSlot(readRequiredSavedInt(compound, "FocusedSlot",
                    "Scorch Orb controller saved data"), "Scorch Orb controller saved data focused slot");
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.orbLinks.clear();
            this.pendingOrbReferences.clear();
            this.unresolvedOrbLinkDeadlines.clear();
            this.targetClaims.clear();

            // The saved count must lie between 0 and MAX_ORBS or loading throws.
            int orbLinkCount = compound.func_150297_b("OrbLinkCount", TAG_ANY_NUMERIC)
                    ? requireOrbLinkCount(compound.func_74762_e("OrbLinkCount"),
                            "Scorch Orb controller saved data")
                    : 0;
            for (int i = 0; i < orbLinkCount; i++) {
                String key = "OrbLink" + i;
                if (!compound.func_186855_b(key)) {
                    throw new IllegalStateException("Scorch Orb controller saved data is missing " + key + ".");
                }
                UUID orbUuid = compound.func_186857_a(key);
                this.orbLinks.put(orbUuid, -1);
                this.unresolvedOrbLinkDeadlines.put(orbUuid, this.field_70173_aa + ORB_LINK_RESOLVE_GRACE_TICKS);
            }
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            compound.func_74768_a("OwnerId", this.ownerId);
            if (this.ownerUuid != null) {
                compound.func_186854_a("Owner", this.ownerUuid);
            }
            compound.func_74757_a("GreatBlastBusy", this.greatBlastBusy);
            compound.func_74757_a("FocusedAttack", this.focusedAttack);
            compound.func_74768_a("FocusedSlot", this.focusedSlot);

            // linkOrb caps the map at MAX_ORBS, so the count written below passes
            // requireOrbLinkCount.
            this.getLiveOrbs();
            compound.func_74768_a("OrbLinkCount", requireOrbLinkCount(this.orbLinks.size(),
                    "Scorch Orb controller saved data"));
            int orbLinkIndex = 0;
            for (UUID orbUuid : this.orbLinks.keySet()) {
                compound.func_186854_a("OrbLink" + orbLinkIndex++, orbUuid);
            }
        }
    }

    /**
     * A single orb. State runs orbit to attack to return and back to orbit, or combining to
     * consumed or back to return. State, index, target id, blast id, damage and seed are synced;
     * the server moves the entity, and the client keeps its own predicted visual position.
     */
    public static class ScorchOrbEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
        /**
         * Values stored in the STATE parameter; requireScorchOrbState accepts 0 through 4.
         */
        public static final int STATE_ORBIT = 0;
        public static final int STATE_ATTACK = 1;
        public static final int STATE_RETURN = 2;
        public static final int STATE_COMBINING = 3;
        public static final int STATE_CONSUMED = 4;

        private static final DataParameter<Integer> OWNER_ID = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> CONTROLLER_ID = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> INDEX = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        /**
         * Entity id of the current target, -1 or 0 meaning none. getTarget treats any value at or
         * below 0 as no target.
         */
        private static final DataParameter<Integer> TARGET_ID = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        /**
         * Entity id of the blast this orb is combining into, -1 when none.
         */
        private static final DataParameter<Integer> GREAT_ID = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);
        /**
         * Total damage this orb has dealt, capped at EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE;
         * getDamageProgress divides by the cap.
         */
        private static final DataParameter<Float> DAMAGE_DONE = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187193_c);
        /**
         * Set once in configure and mixed into the seeds of the visuals this orb spawns.
         */
        private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
                .func_187226_a(ScorchOrbEntity.class, DataSerializers.field_187192_b);

        private UUID ownerUuid;
        private UUID controllerUuid;
        private UUID targetUuid;
        private int ownerId = -1;
        private int slot;
        /**
         * Looked up in JutsuRequirementRegistry for the damage source; every read and write
         * requires it to be registered.
         */
        private String requirementId;
        /**
         * Counts attack ticks on the current target; damage lands whenever the count is a multiple
         * of the damage interval.
         */
        private int contactTicks;
        private float currentTargetDamage;
        private boolean focusedAttack;
        private int focusedAttackTicks;
        /**
         * Throttles steam bursts to one every 8 ticks.
         */
        private int steamContactCooldown;
        /**
         * Client-only shift that makes visual age match the server's age at spawn time.
         */
        private int visualTickOffset;
        /**
         * Server countdown for relinking with the controller every 20 ticks. It starts at 0, so
         * the first server tick checks the link right away.
         */
        private int controllerLinkCheckCooldown;
        /**
         * Client-only predicted positions: the current and previous visual points, and the owner
         * position from the last tick, used to measure owner movement.
         */
        private Vector3d clientVisualPos = Vector3d.field_186680_a;
        private Vector3d prevClientVisualPos = Vector3d.field_186680_a;
        private Vector3d clientOwnerFramePos = Vector3d.field_186680_a;
        private boolean clientVisualInitialized;
        private boolean clientOwnerFrameInitialized;

        /**
         * Client construction from a spawn packet; readSpawnData fills the fields.
         */
        public ScorchOrbEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(SCORCH_ORB, world);
        }

        public ScorchOrbEntity(EntityType<? extends ScorchOrbEntity> type, World world) {
            super((EntityType) type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Throws on a null owner or controller, an invalid slot, or an unregistered requirement
         * id. It then sets the synced fields, places the orb on its orbit, and returns linkOrb's
         * result; false means the controller refused, and the caller removes the orb. Example
         * seed: random 100, owner id 5 and index 2 give 100 + 355 + 1994 = 2449.
         */
        public boolean configure(LivingEntity owner, ScorchOrbControllerEntity controller, int index, int slot, String requirementId) {
            LivingEntity requiredOwner = requireEntityOwner(owner, "Scorch Orb configuration");
            ScorchOrbControllerEntity requiredController = requireController(controller,
                    "Scorch Orb configuration");
            this.ownerId = requiredOwner.func_145782_y();
            this.ownerUuid = requiredOwner.func_110124_au();
            this.controllerUuid = requiredController.func_110124_au();
            this.targetUuid = null;
            this.slot = requireNormalCombatSlot(slot, "Scorch Orb configuration");
            this.requirementId = requireRequirementId(requirementId, "Scorch Orb configuration");
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, requiredController.func_145782_y());
            this.field_70180_af.func_187227_b(INDEX, index);
            this.field_70180_af.func_187227_b(STATE, STATE_ORBIT);
            this.field_70180_af.func_187227_b(TARGET_ID, -1);
            this.field_70180_af.func_187227_b(GREAT_ID, -1);
            this.field_70180_af.func_187227_b(DAMAGE_DONE, 0.0F);
            this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt(8192) + requiredOwner.func_145782_y() * 71 + index * 997);

            Vector3d orbit = getOrbitPosition(requiredOwner, index, 0.0F);
            this.func_70107_b(orbit.field_72450_a, orbit.field_72448_b, orbit.field_72449_c);
            ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
            return requiredController.linkOrb(this);
        }

        /**
         * Defaults before configure or readSpawnData: no owner, controller, target or blast, orbit
         * state, index 0.
         */
        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(CONTROLLER_ID, -1);
            this.field_70180_af.func_187214_a(STATE, STATE_ORBIT);
            this.field_70180_af.func_187214_a(INDEX, 0);
            this.field_70180_af.func_187214_a(TARGET_ID, -1);
            this.field_70180_af.func_187214_a(GREAT_ID, -1);
            this.field_70180_af.func_187214_a(DAMAGE_DONE, 0.0F);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
        }

        /**
         * Clients only run predicted motion. On the server the orb first passes
         * JutsuProjectileLifecycle's removal check, relinks every 20 ticks, counts down the steam
         * cooldown, and reacts to water and ice. It then runs the handler for its state; an
         * unknown or consumed state removes it.
         */
        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70143_R = 0.0F;
            if (this.field_70170_p.field_72995_K) {
                this.tickClientPredictedMotion();
                return;
            }

            LivingEntity owner = this.getOwnerLiving();
            if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
                return;
            }
            if (--this.controllerLinkCheckCooldown <= 0) {
                this.controllerLinkCheckCooldown = 20;
                ScorchOrbControllerEntity controller = this.getController();
                // A missing controller does not remove the orb here; only a controller that exists
                // and refuses the link does.
                if (controller != null && !controller.linkOrb(this)) {
                    this.func_70106_y();
                    return;
                }
            }
            if (this.steamContactCooldown > 0) {
                this.steamContactCooldown--;
            }

            int state = this.getState();
            // Combining and consumed orbs ignore water and ice. Any other orb dissipates into
            // steam as soon as it is submerged.
            if (state != STATE_COMBINING && state != STATE_CONSUMED) {
                if (this.isSubmergedInWater()) {
                    this.dissipateIntoSteam();
                    return;
                }
                this.tickIceContactSteam();
            }

            if (state == STATE_ORBIT) {
                this.tickOrbit(owner);
            } else if (state == STATE_ATTACK) {
                this.tickAttack(owner);
            } else if (state == STATE_RETURN) {
                this.tickReturn(owner);
            } else if (state == STATE_COMBINING) {
                this.tickCombining(owner);
            } else {
                this.func_70106_y();
            }
        }

        /**
         * Ignored for consumed orbs or a null target. focusedAttack is set before setAttackTarget,
         * so the target claim is skipped. The orb then jumps straight to its latch point, with
         * motion equal to the jump so clients see the movement.
         */
        public void beginFocusedAttack(LivingEntity target) {
            if (this.getState() == STATE_CONSUMED || target == null) {
                return;
            }

            this.field_70180_af.func_187227_b(STATE, STATE_ATTACK);
            this.contactTicks = 0;
            this.focusedAttack = true;
            this.focusedAttackTicks = 0;
            this.setAttackTarget(target);

            Vector3d latch = getLatchPosition(target, 0.0F);
            Vector3d delta = latch.func_178788_d(this.func_213303_ch());
            this.func_213317_d(delta);
            this.func_70107_b(latch.field_72450_a, latch.field_72448_b, latch.field_72449_c);
        }

        /**
         * Throws on a null blast. The combine index replaces the orbit index, and that index keeps
         * applying if the orb later returns to orbit.
         */
        public void beginCombining(GreatSteamingBlastEntity great, int index) {
            GreatSteamingBlastEntity requiredGreat = requireGreatBlast(great, "Scorch Orb combine state");
            this.field_70180_af.func_187227_b(STATE, STATE_COMBINING);
            this.field_70180_af.func_187227_b(GREAT_ID, requiredGreat.func_145782_y());
            this.field_70180_af.func_187227_b(INDEX, index);
            this.focusedAttack = false;
            this.focusedAttackTicks = 0;
            this.setAttackTarget(null);
        }

        /**
         * Marks the orb consumed before removal, so availability and steam checks exclude it;
         * removal also unlinks it from the controller.
         */
        public void consume() {
            this.focusedAttack = false;
            this.focusedAttackTicks = 0;
            this.field_70180_af.func_187227_b(STATE, STATE_CONSUMED);
            this.func_70106_y();
        }

        /**
         * Only a combining orb switches to return, and its blast id resets to -1.
         */
        public void returnToOwnerFromCombining() {
            if (this.getState() == STATE_COMBINING) {
                this.focusedAttack = false;
                this.focusedAttackTicks = 0;
                this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
                this.field_70180_af.func_187227_b(GREAT_ID, -1);
            }
        }

        /**
         * Orbit, attack and return count as available; combining and consumed do not.
         */
        public boolean isAvailableForGreatBlast() {
            int state = this.getState();
            return state == STATE_ORBIT || state == STATE_ATTACK || state == STATE_RETURN;
        }

        public boolean isFocusedAttack() {
            return this.focusedAttack && this.getState() == STATE_ATTACK;
        }

        /**
         * Acts only when focused. It clears the target and its claim, and an attacking orb moves
         * to return; other states keep theirs.
         */
        public void stopFocusedAttack() {
            if (this.focusedAttack) {
                this.focusedAttack = false;
                this.focusedAttackTicks = 0;
                this.contactTicks = 0;
                this.setAttackTarget(null);
                if (this.getState() == STATE_ATTACK) {
                    this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
                }
            }
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        public int getControllerEntityId() {
            return this.field_70180_af.func_187225_a(CONTROLLER_ID);
        }

        public UUID getControllerUuid() {
            return this.controllerUuid;
        }

        private UUID getTargetUuid() {
            return this.targetUuid;
        }

        public int getGreatEntityId() {
            return this.field_70180_af.func_187225_a(GREAT_ID);
        }

        public int getOrbIndex() {
            return this.field_70180_af.func_187225_a(INDEX);
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        /**
         * Example: 5.0 damage dealt gives 5.0 / 20.0 = 0.25.
         */
        public float getDamageProgress() {
            return MathHelper.func_76131_a(this.field_70180_af.func_187225_a(DAMAGE_DONE) / EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE, 0.0F, 1.0F);
        }

        /**
         * On the server the offset stays 0, so this is ticksExisted plus partialTicks.
         */
        private double getVisualAge(float partialTicks) {
            return this.field_70173_aa + this.visualTickOffset + partialTicks;
        }

        /**
         * Initializes or advances the visual frame, measures owner movement since the last tick,
         * and runs the client motion for the synced state. Nothing moves while the owner cannot be
         * resolved or is dead.
         */
        private void tickClientPredictedMotion() {
            this.beginClientVisualTick();
            LivingEntity owner = this.getOwnerLiving();
            if (owner == null || !owner.func_70089_S()) {
                return;
            }
            Vector3d ownerDelta = this.pollClientOwnerDelta(owner);
            int state = this.getState();
            if (state == STATE_ORBIT) {
                this.tickClientOrbitMotion(owner, ownerDelta);
            } else if (state == STATE_ATTACK) {
                this.tickClientAttackMotion(owner, ownerDelta);
            } else if (state == STATE_RETURN) {
                this.tickClientReturnMotion(owner, ownerDelta);
            } else if (state == STATE_COMBINING) {
                this.tickClientCombiningMotion(owner, ownerDelta);
            }
        }

        /**
         * Carries the visual point along with owner movement first, then eases toward the orbit
         * point with the same constants as the server's tickOrbit, so prediction and server agree.
         */
        private void tickClientOrbitMotion(LivingEntity owner, Vector3d ownerDelta) {
            this.carryClientVisualWithOwner(ownerDelta);
            Vector3d target = getOrbitPosition(owner, this.getOrbIndex(), 0.0F);
            moveClientVisualToward(target, 0.50D, 0.42D, true);
        }

        private void tickClientReturnMotion(LivingEntity owner, Vector3d ownerDelta) {
            this.carryClientVisualWithOwner(ownerDelta);
            Vector3d target = getOrbitPosition(owner, this.getOrbIndex(), 0.0F);
            moveClientVisualToward(target, 0.60D, 0.74D, true);
        }

        private void tickClientAttackMotion(LivingEntity owner, Vector3d ownerDelta) {
            // When the target cannot be resolved on the client, the orb falls back to return
            // motion instead of freezing.
            LivingEntity target = this.getTarget(owner);
            if (target == null) {
                this.tickClientReturnMotion(owner, ownerDelta);
                return;
            }
            // The latched position already follows the target, so the owner delta is not applied here.
            Vector3d desired = getLatchPosition(target, 0.0F);
            Vector3d delta = desired.func_178788_d(this.clientVisualPos);
            this.clientVisualPos = desired;
            this.func_213317_d(delta);
        }

        /**
         * Same spiral as the server's tickCombining, centred on the blast's client visual position
         * instead of its entity position. Example: progress 0.5 eases to 0.5, giving a radius of
         * 1.85 + 0.5 × (0.28 − 1.85) = 1.065 and an angular rate of 0.37 per age unit.
         */
        private void tickClientCombiningMotion(LivingEntity owner, Vector3d ownerDelta) {
            Entity great = this.field_70170_p.func_73045_a(this.getGreatEntityId());
            if (!(great instanceof GreatSteamingBlastEntity) || !great.func_70089_S()) {
                this.tickClientReturnMotion(owner, ownerDelta);
                return;
            }

            double age = this.getVisualAge(0.0F) + this.getOrbIndex() * 9.0D;
            double progress = MathHelper.func_76131_a(((GreatSteamingBlastEntity) great).getCombineProgress(0.0F), 0.0F, 1.0F);
            // Smoothstep easing: 0.25 becomes 0.0625 × 2.5 = 0.15625, while 0 and 1 stay fixed.
            double eased = progress * progress * (3.0D - 2.0D * progress);
            double radius = MathHelper.func_219803_d(eased, 1.85D, 0.28D);
            double angle = age * MathHelper.func_219803_d(eased, 0.22D, 0.52D)
                    + this.getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS);
            Vector3d center = ((GreatSteamingBlastEntity) great).getClientVisualPosition(0.0F);
            Vector3d desired = center.func_72441_c(
                    Math.cos(angle) * radius,
                    Math.sin(age * 0.11D) * 0.14D + eased * 0.18D,
                    Math.sin(angle) * radius);
            this.moveClientVisualToward(desired, 0.34D, 0.38D);
        }

        /**
         * The first call snaps both visual points to the entity position and returns. Later calls
         * copy the current point to the previous one, so rendering can interpolate between them.
         */
        private void beginClientVisualTick() {
            if (!this.clientVisualInitialized) {
                Vector3d origin = this.func_213303_ch();
                this.clientVisualPos = origin;
                this.prevClientVisualPos = origin;
                this.clientVisualInitialized = true;
                return;
            }
            this.prevClientVisualPos = this.clientVisualPos;
        }

        /**
         * Returned to the renderer as an offset from the interpolated entity position; it is zero
         * on the server or before the first client tick.
         */
        public Vector3d getClientVisualRenderOffset(float partialTicks) {
            if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
                return Vector3d.field_186680_a;
            }
            return this.getClientVisualPosition(partialTicks)
                    .func_178788_d(getInterpolatedEntityPosition(this, partialTicks));
        }

        private Vector3d getClientVisualPosition(float partialTicks) {
            if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
                return getInterpolatedEntityPosition(this, partialTicks);
            }
            return lerpVector(this.prevClientVisualPos, this.clientVisualPos, partialTicks);
        }

        private void moveClientVisualToward(Vector3d target, double blend, double maxStep) {
            this.moveClientVisualToward(target, blend, maxStep, false);
        }

        /**
         * Uses the same step rule as moveToward but moves only the visual point and sets motion,
         * with no destination check and no removal.
         */
        private void moveClientVisualToward(Vector3d target, double blend, double maxStep,
                                            boolean allowCatchUp) {
            Vector3d current = this.clientVisualPos;
            Vector3d delta = target.func_178788_d(current);
            double length = delta.func_72433_c();
            double effectiveMaxStep = maxStep;
            if (allowCatchUp && length > 3.0D) {
                effectiveMaxStep = Math.max(maxStep, Math.min(1.85D, length * 0.32D));
            }
            if (length > effectiveMaxStep && length > 1.0E-5D) {
                delta = delta.func_186678_a(effectiveMaxStep / length);
            } else {
                delta = delta.func_186678_a(blend);
            }
            this.clientVisualPos = current.func_178787_e(delta);
            this.func_213317_d(delta);
        }

        /**
         * The first call records the owner position and returns zero, so the visual point is not
         * thrown by the owner's full position on spawn.
         */
        private Vector3d pollClientOwnerDelta(LivingEntity owner) {
            Vector3d ownerPos = owner == null ? Vector3d.field_186680_a : owner.func_213303_ch();
            if (!this.clientOwnerFrameInitialized) {
                this.clientOwnerFramePos = ownerPos;
                this.clientOwnerFrameInitialized = true;
                return Vector3d.field_186680_a;
            }
            Vector3d delta = ownerPos.func_178788_d(this.clientOwnerFramePos);
            this.clientOwnerFramePos = ownerPos;
            return delta;
        }

        private void carryClientVisualWithOwner(Vector3d ownerDelta) {
            // Deltas with a squared length at or below 1e-8 (1e-4 blocks) are ignored.
            if (ownerDelta == null || ownerDelta.func_189985_c() <= 1.0E-8D) {
                return;
            }
            this.clientVisualPos = this.clientVisualPos.func_178787_e(ownerDelta);
        }

        /**
         * Blends halfway toward the orbit point, moving at most 0.42 blocks per tick unless
         * catch-up applies.
         */
        private void tickOrbit(LivingEntity owner) {
            Vector3d target = getOrbitPosition(owner, this.getOrbIndex(), 0.0F);
            this.moveToward(target, 0.50D, 0.42D, true);
        }

        /**
         * A false result from moveToward means the orb was removed, so nothing further runs.
         * Within a squared distance of 0.18, about 0.42 blocks, the orb returns to orbit.
         */
        private void tickReturn(LivingEntity owner) {
            Vector3d target = getOrbitPosition(owner, this.getOrbIndex(), 0.0F);
            if (!this.moveToward(target, 0.60D, 0.74D, true)) {
                return;
            }
            if (this.func_213303_ch().func_72436_e(target) < 0.18D) {
                this.field_70180_af.func_187227_b(STATE, STATE_ORBIT);
            }
        }

        /**
         * Stops the attack when the orb is no longer focused or the target is invalid. Otherwise
         * it pins the orb to the latch point and counts contact ticks, dealing damage on contact
         * ticks 2, 4, 6 and so on.
         */
        private void tickAttack(LivingEntity owner) {
            LivingEntity target = this.getTarget(owner);
            if (!this.focusedAttack || !isValidTarget(owner, target)) {
                this.stopFocusedAttack();
                return;
            }

            Vector3d desired = getLatchPosition(target, 0.0F);
            // The orb may be removed when its latch point is refused; the return ends the tick
            // early.
            if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, desired)) {
                return;
            }
            Vector3d delta = desired.func_178788_d(this.func_213303_ch());
            this.func_213317_d(delta);
            this.func_70107_b(desired.field_72450_a, desired.field_72448_b, desired.field_72449_c);
            this.contactTicks++;

            if (this.contactTicks % EXTREMELY_STEAMING_MURDER_DAMAGE_INTERVAL_TICKS == 0) {
                this.damageTarget(owner, target);
            }
        }

        /**
         * When the blast is missing or dead, the orb switches to return and clears the blast id.
         * Otherwise it spirals inward on the server with the same formula the client uses, around
         * the blast's actual position.
         */
        private void tickCombining(LivingEntity owner) {
            Entity great = this.field_70170_p.func_73045_a(this.getGreatEntityId());
            if (!(great instanceof GreatSteamingBlastEntity) || !great.func_70089_S()) {
                this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
                this.field_70180_af.func_187227_b(GREAT_ID, -1);
                return;
            }

            double age = this.getVisualAge(0.0F) + this.getOrbIndex() * 9.0D;
            double progress = MathHelper.func_76131_a(((GreatSteamingBlastEntity) great).getCombineProgress(0.0F), 0.0F, 1.0F);
            double eased = progress * progress * (3.0D - 2.0D * progress);
            double radius = MathHelper.func_219803_d(eased, 1.85D, 0.28D);
            double angle = age * MathHelper.func_219803_d(eased, 0.22D, 0.52D)
                    + this.getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS);
            Vector3d center = great.func_213303_ch();
            Vector3d desired = center.func_72441_c(
                    Math.cos(angle) * radius,
                    Math.sin(age * 0.11D) * 0.14D + eased * 0.18D,
                    Math.sin(angle) * radius);
            this.moveToward(desired, 0.34D, 0.38D);
        }

        /**
         * Deals damage through attackBypassingLocalIFrames while keeping the target's motion, and
         * counts only hits that land. Example: a landed hit at 19.0 raises the total to 20.0,
         * which spawns a burst and consumes this orb.
         */
        private void damageTarget(LivingEntity owner, LivingEntity target) {
            if (!isValidTarget(owner, target)) {
                return;
            }

            boolean hit = attackBypassingLocalIFrames(
                    target,
                    ElementalJutsuDamage.forRequirement(this.requirementId, owner),
                    EXTREMELY_STEAMING_MURDER_DAMAGE_PER_TICK,
                    true);
            if (!hit) {
                return;
            }

            float nextDamage = Math.min(EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE,
                    this.field_70180_af.func_187225_a(DAMAGE_DONE)
                            + EXTREMELY_STEAMING_MURDER_DAMAGE_PER_TICK);
            this.field_70180_af.func_187227_b(DAMAGE_DONE, nextDamage);

            // Hits land on even contact ticks, and this age check on top means a hit visual
            // appears at most once every four ticks.
            if (this.field_70173_aa % 4 == 0) {
                spawnImpact(this.field_70170_p, target.func_226277_ct_(), target.func_226278_cu_() + target.func_213302_cg() * 0.55D,
                        target.func_226281_cx_(), IMPACT_VFX_HIT, 1.15F, this.getVisualSeed() ^ target.func_145782_y(),
                        this);
            }
            // Damage caps at this orb's individual damage limit, then only that orb bursts.
            if (nextDamage >= EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE) {
                spawnImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
                        IMPACT_VFX_HIT, 1.45F, this.getVisualSeed() ^ 0x391, this);
                this.consume();
            }
        }

        /**
         * Looks the target up by synced id, falling back to UUID on the server. On the server the
         * UUID must match, while clients use the id alone. A valid target refreshes both the
         * stored UUID and the synced id; anything else returns null.
         */
        private LivingEntity getTarget(LivingEntity owner) {
            int targetId = this.field_70180_af.func_187225_a(TARGET_ID);
            Entity entity = targetId <= 0 ? null : this.field_70170_p.func_73045_a(targetId);
            if (this.targetUuid != null
                    && (entity == null || !this.targetUuid.equals(entity.func_110124_au()))
                    && this.field_70170_p instanceof ServerWorld) {
                entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetUuid);
            }
            if (!(entity instanceof LivingEntity)
                    || (!this.field_70170_p.field_72995_K && this.targetUuid != null
                            && !this.targetUuid.equals(entity.func_110124_au()))) {
                return null;
            }
            LivingEntity target = (LivingEntity) entity;
            if (!isValidTarget(owner, target)) {
                return null;
            }
            this.targetUuid = target.func_110124_au();
            if (this.field_70180_af.func_187225_a(TARGET_ID) != target.func_145782_y()) {
                this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
            }
            return target;
        }

        private LivingEntity findTarget(LivingEntity owner, int excludedTargetId) {
            if (owner == null) {
                return null;
            }

            AxisAlignedBB area = owner.func_174813_aQ().func_186662_g(EXTREMELY_STEAMING_MURDER_ATTACK_RANGE);
            List<LivingEntity> targets = this.field_70170_p.func_175647_a(LivingEntity.class, area,
                    target -> isValidTarget(owner, target));
            LivingEntity best = null;
            double bestDistance = Double.MAX_VALUE;
            Vector3d from = this.func_213303_ch();
            for (LivingEntity target : targets) {
                if (target.func_145782_y() == excludedTargetId || !isWithinAttackRange(owner, target)
                        || this.isClaimedBySibling(target)) {
                    continue;
                }
                double distance = from.func_72436_e(target.func_213303_ch());
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = target;
                }
            }
            return best;
        }

        /**
         * Releases the orb's previous claim first. A non-focused orb must then claim the new
         * target, and if another linked orb holds it the target is cleared. Focused orbs skip the
         * claim entirely.
         */
        private void setAttackTarget(LivingEntity target) {
            ScorchOrbControllerEntity controller = this.getController();
            if (controller != null) {
                controller.releaseTarget(this);
            }
            this.targetUuid = target == null ? null : target.func_110124_au();
            if (target != null && !this.focusedAttack
                    && controller != null && !controller.claimTarget(this, this.targetUuid)) {
                target = null;
                this.targetUuid = null;
            }
            this.field_70180_af.func_187227_b(TARGET_ID, target == null ? -1 : target.func_145782_y());
            this.currentTargetDamage = 0.0F;
        }

        private void switchToNextTargetOrReturn(LivingEntity owner, LivingEntity currentTarget) {
            LivingEntity next = this.findTarget(owner, currentTarget == null ? -1 : currentTarget.func_145782_y());
            if (next == null) {
                this.setAttackTarget(null);
                this.contactTicks = 0;
                this.field_70180_af.func_187227_b(STATE, STATE_RETURN);
            } else {
                this.setAttackTarget(next);
            }
        }

        private boolean isWithinAttackRange(LivingEntity owner, LivingEntity target) {
            if (owner == null || target == null) {
                return false;
            }
            return owner.func_213303_ch().func_72436_e(target.func_213303_ch())
                    <= EXTREMELY_STEAMING_MURDER_ATTACK_RANGE
                    * EXTREMELY_STEAMING_MURDER_ATTACK_RANGE;
        }

        /**
         * Places each orb 120 degrees apart around the target, turning 0.045 rad per tick. The
         * radius is max(0.28, width × 0.42 + 0.16), and the height fraction is 0.32, 0.50 or 0.68
         * by index. Example: a target 0.6 wide gives a radius of 0.412.
         */
        private Vector3d getLatchPosition(LivingEntity target, float partialTicks) {
            double age = this.getVisualAge(partialTicks);
            double angle = this.getOrbIndex() * (Math.PI * 2.0D / MAX_ORBS) + age * 0.045D;
            double radius = Math.max(0.28D, target.func_213311_cf() * 0.42D + 0.16D);
            double heightFraction = 0.32D + this.getOrbIndex() * 0.18D;
            double bob = Math.sin(age * 0.24D + this.getOrbIndex()) * 0.035D;
            return target.func_213303_ch().func_72441_c(
                    Math.cos(angle) * radius,
                    target.func_213302_cg() * heightFraction + bob,
                    Math.sin(angle) * radius);
        }

        private boolean isClaimedBySibling(LivingEntity target) {
            if (target == null) {
                return false;
            }
            ScorchOrbControllerEntity controller = this.getController();
            return controller != null
                    && controller.isTargetClaimedByOther(this, target.func_110124_au());
        }

        /**
         * Server-only and skipped for consumed orbs. It spawns steam at the orb, then blocks
         * further steam for 8 ticks.
         */
        public void emitSteamFromElementalContact() {
            if (this.field_70170_p.field_72995_K || this.steamContactCooldown > 0 || this.getState() == STATE_CONSUMED) {
                return;
            }
            this.steamContactCooldown = 8;
            spawnScorchSteam(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), 1.20F,
                    this.getVisualSeed() ^ this.field_70173_aa);
        }

        /**
         * Checks only when the cooldown is idle, and emits steam for ice blocks or live
         * ice-element jutsu entities nearby.
         */
        private void tickIceContactSteam() {
            if (this.steamContactCooldown > 0) {
                return;
            }
            if (this.isTouchingIceBlock() || this.isTouchingIceJutsu()) {
                this.emitSteamFromElementalContact();
            }
        }

        /**
         * Counts as submerged when the entity reports being in water or water fluid sits at its
         * feet or 0.35 above.
         */
        private boolean isSubmergedInWater() {
            return this.func_70090_H()
                    || isWaterAt(this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_())
                    || isWaterAt(this.func_226277_ct_(), this.func_226278_cu_() + 0.35D, this.func_226281_cx_());
        }

        private boolean isWaterAt(double x, double y, double z) {
            BlockPos pos = new BlockPos(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
            FluidState fluid = this.field_70170_p.func_204610_c(pos);
            return fluid.func_206884_a(FluidTags.field_206959_a);
        }

        /**
         * Grows the box by 0.18 and checks every block cell it overlaps. For this 1×1 orb that is
         * a 1.36-wide span, at most 3 cells per axis, or 27 blocks.
         */
        private boolean isTouchingIceBlock() {
            AxisAlignedBB box = this.func_174813_aQ().func_186662_g(0.18D);
            int minX = MathHelper.func_76128_c(box.field_72340_a);
            int minY = MathHelper.func_76128_c(box.field_72338_b);
            int minZ = MathHelper.func_76128_c(box.field_72339_c);
            int maxX = MathHelper.func_76128_c(box.field_72336_d);
            int maxY = MathHelper.func_76128_c(box.field_72337_e);
            int maxZ = MathHelper.func_76128_c(box.field_72334_f);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        BlockState state = this.field_70170_p.func_180495_p(new BlockPos(x, y, z));
                        if (isIceBlock(state.func_177230_c())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Looks for any live ElementalJutsuEntity of the ICE element within the orb's box grown by
         * 0.80.
         */
        private boolean isTouchingIceJutsu() {
            AxisAlignedBB box = this.func_174813_aQ().func_186662_g(0.80D);
            List<Entity> entities = this.field_70170_p.func_175647_a(Entity.class, box,
                    entity -> entity != null && entity != this && entity.func_70089_S()
                            && entity instanceof ElementalJutsuEntity
                            && ((ElementalJutsuEntity) entity).getJutsuElement() == Element.ICE);
            return !entities.isEmpty();
        }

        /**
         * Spawns a larger steam visual and a sound, then consumes the orb.
         */
        private void dissipateIntoSteam() {
            spawnScorchSteam(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), 2.0F,
                    this.getVisualSeed() ^ 0x51c);
            playEffectSound(this.field_70170_p, this, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
                    SoundEvents.field_187646_bt, 0.55F, 1.35F);
            this.consume();
        }

        /**
         * Each index orbits on its own tilted plane, spanned by two normalized axes, around a
         * centre at 62% of the owner's height. The radius is 1.55 ± 0.08. At 0.115 rad per tick a
         * full turn takes about 55 ticks. Without an owner it returns the orb's own position.
         */
        private Vector3d getOrbitPosition(LivingEntity owner, int index, float partialTicks) {
            if (owner == null) {
                return this.func_213303_ch();
            }
            double age = this.getVisualAge(partialTicks) + index * 17.0D;
            double angle = age * 0.115D + index * (Math.PI * 2.0D / MAX_ORBS);
            double radius = 1.55D + 0.08D * Math.sin(age * 0.11D);
            double bob = 0.08D * Math.sin(age * 0.18D + index);
            int orbitPath = Math.floorMod(index, MAX_ORBS);
            Vector3d axisA;
            Vector3d axisB;
            if (orbitPath == 0) {
                axisA = new Vector3d(1.0D, 0.0D, 0.0D);
                axisB = new Vector3d(0.0D, 0.18D, 1.0D).func_72432_b();
            } else if (orbitPath == 1) {
                axisA = new Vector3d(1.0D, 0.42D, 0.0D).func_72432_b();
                axisB = new Vector3d(0.0D, -0.32D, 1.0D).func_72432_b();
            } else {
                axisA = new Vector3d(0.25D, -0.38D, 1.0D).func_72432_b();
                axisB = new Vector3d(1.0D, 0.26D, -0.18D).func_72432_b();
            }

            Vector3d center = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.62D, 0.0D);
            Vector3d offset = axisA.func_186678_a(Math.cos(angle) * radius)
                    .func_178787_e(axisB.func_186678_a(Math.sin(angle) * radius))
                    .func_72441_c(0.0D, bob, 0.0D);
            return center.func_178787_e(offset);
        }

        private boolean moveToward(Vector3d target, double blend, double maxStep) {
            return this.moveToward(target, blend, maxStep, false);
        }

        /**
         * Moves at most effectiveMaxStep per tick, or a blend fraction of the gap once inside that
         * step. Catch-up raises the step to min(1.85, 0.32 × gap) beyond 3 blocks. Example: a
         * 10-block gap with maxStep 0.42 moves 1.85, and a 0.3-block gap with blend 0.5 moves
         * 0.15. Returns false when the destination check removed the orb.
         */
        private boolean moveToward(Vector3d target, double blend, double maxStep, boolean allowCatchUp) {
            Vector3d current = this.func_213303_ch();
            Vector3d delta = target.func_178788_d(current);
            double length = delta.func_72433_c();
            double effectiveMaxStep = maxStep;
            if (allowCatchUp && length > 3.0D) {
                effectiveMaxStep = Math.max(maxStep, Math.min(1.85D, length * 0.32D));
            }
            if (length > effectiveMaxStep && length > 1.0E-5D) {
                delta = delta.func_186678_a(effectiveMaxStep / length);
            } else {
                delta = delta.func_186678_a(blend);
            }
            Vector3d next = current.func_178787_e(delta);
            if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, next)) {
                return false;
            }
            this.func_213317_d(delta);
            this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
            return true;
        }

        /**
         * Adopts the controller only when it is in the same world and its UUID matches the stored
         * one, or none is stored yet. The synced controller id is then updated.
         */
        private void acceptControllerLink(ScorchOrbControllerEntity controller) {
            if (controller == null
                    || controller.field_70170_p != this.field_70170_p
                    || (this.controllerUuid != null
                            && !this.controllerUuid.equals(controller.func_110124_au()))) {
                return;
            }
            this.controllerUuid = controller.func_110124_au();
            this.field_70180_af.func_187227_b(CONTROLLER_ID, controller.func_145782_y());
        }

        /**
         * Looks the controller up by synced id, then by UUID on the server, then through the
         * registry by owner UUID. The registry's result counts only if its UUID matches. A live
         * match is adopted through acceptControllerLink.
         */
        private ScorchOrbControllerEntity getController() {
            int controllerId = this.field_70180_af.func_187225_a(CONTROLLER_ID);
            Entity entity = controllerId < 0 ? null : this.field_70170_p.func_73045_a(controllerId);
            if (this.controllerUuid != null
                    && (entity == null || !this.controllerUuid.equals(entity.func_110124_au()))
                    && this.field_70170_p instanceof ServerWorld) {
                entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.controllerUuid);
            }
            if ((!(entity instanceof ScorchOrbControllerEntity)) && this.controllerUuid != null) {
                ScorchOrbControllerEntity tracked = ScorchJutsuEntityRegistry.findController(
                        this.field_70170_p, this.ownerUuid);
                if (tracked != null && this.controllerUuid.equals(tracked.func_110124_au())) {
                    entity = tracked;
                }
            }
            if (!(entity instanceof ScorchOrbControllerEntity) || !entity.func_70089_S()
                    || (this.controllerUuid != null && !this.controllerUuid.equals(entity.func_110124_au()))) {
                return null;
            }
            ScorchOrbControllerEntity controller = (ScorchOrbControllerEntity) entity;
            this.acceptControllerLink(controller);
            return controller;
        }

        private LivingEntity getOwnerLiving() {
            LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
            if (owner != null) {
                this.ownerId = owner.func_145782_y();
                this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            }
            return owner;
        }

        @Override
        public Element getJutsuElement() {
            return Element.SCORCH;
        }

        @Override
        public UUID getJutsuOwnerUuid() {
            return this.ownerUuid;
        }

        @Override
        public void func_70106_y() {
            if (!this.field_70170_p.field_72995_K) {
                ScorchOrbControllerEntity controller = this.getController();
                if (controller != null) {
                    controller.unlinkOrb(this);
                }
            }
            super.func_70106_y();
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
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(this.ownerId);
            writeOptionalOwnerUuid(buffer, this.ownerUuid);
            buffer.func_150787_b(requireNormalCombatSlot(this.slot, "Scorch Orb spawn data slot"));
            buffer.func_211400_a(requireRequirementId(this.requirementId, "Scorch Orb spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
            buffer.func_150787_b(this.field_70180_af.func_187225_a(CONTROLLER_ID));
            writeOptionalOwnerUuid(buffer, this.controllerUuid);
            buffer.func_150787_b(this.getState());
            buffer.func_150787_b(this.getOrbIndex());
            buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
            writeOptionalOwnerUuid(buffer, this.targetUuid);
            buffer.func_150787_b(this.getGreatEntityId());
            buffer.writeFloat(this.field_70180_af.func_187225_a(DAMAGE_DONE));
            buffer.func_150787_b(this.getVisualSeed());
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            int readOwnerId = requireEntityId(buffer.func_150792_a(), "Scorch Orb spawn data owner id");
            UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
            int readSlot = requireNormalCombatSlot(buffer.func_150792_a(), "Scorch Orb spawn data slot");
            String readRequirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH), "Scorch Orb spawn data");
            int readControllerId = requireEntityId(buffer.func_150792_a(), "Scorch Orb spawn data controller id");
            UUID readControllerUuid = readOptionalOwnerUuid(buffer);
            int readState = requireScorchOrbState(buffer.func_150792_a(), "Scorch Orb spawn data state");
            int readIndex = requireOrbIndex(buffer.func_150792_a(), "Scorch Orb spawn data index");
            int readTargetId = requireOptionalEntityId(buffer.func_150792_a(), "Scorch Orb spawn data target id");
            UUID readTargetUuid = readOptionalOwnerUuid(buffer);
            int readGreatId = requireOptionalEntityId(buffer.func_150792_a(), "Scorch Orb spawn data Great Blast id");
            float readDamageDone = requireScorchDamage(buffer.readFloat(), "Scorch Orb spawn data total damage");
            int readVisualSeed = buffer.func_150792_a();
            int readVisualTick = requireNonNegativeInt(buffer.func_150792_a(),
                    "Scorch Orb spawn data visual tick");
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Scorch Orb spawn data");

            this.ownerId = readOwnerId;
            this.ownerUuid = readOwnerUuid;
            this.controllerUuid = readControllerUuid;
            this.targetUuid = readTargetUuid;
            this.slot = readSlot;
            this.requirementId = readRequirementId;
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, readControllerId);
            this.field_70180_af.func_187227_b(STATE, readState);
            this.field_70180_af.func_187227_b(INDEX, readIndex);
            this.field_70180_af.func_187227_b(TARGET_ID, readTargetId);
            this.field_70180_af.func_187227_b(GREAT_ID, readGreatId);
            this.field_70180_af.func_187227_b(DAMAGE_DONE, readDamageDone);
            this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
            this.visualTickOffset = readVisualTick - this.field_70173_aa;
            this.focusedAttack = false;
            this.focusedAttackTicks = 0;
            this.steamContactCooldown = 0;
            this.controllerLinkCheckCooldown = 0;
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
                    "Scorch Orb saved data"), "Scorch Orb saved data owner id");
            this.ownerUuid = readOptionalSavedOwnerUuid(compound);
            this.controllerUuid = compound.func_186855_b("Controller") ? compound.func_186857_a("Controller") : null;
            this.targetUuid = compound.func_186855_b("Target") ? compound.func_186857_a("Target") : null;
            this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
                    "Scorch Orb saved data"), "Scorch Orb saved data slot");
            this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId",
                    "Scorch Orb saved data"), "Scorch Orb saved data");
            this.contactTicks = requireNonNegativeInt(readRequiredSavedInt(compound, "ContactTicks",
                    "Scorch Orb saved data"), "Scorch Orb saved data contact ticks");
            this.currentTargetDamage = requireScorchDamage(readRequiredSavedFloat(compound, "CurrentTargetDamage",
                    "Scorch Orb saved data"), "Scorch Orb saved data current target damage");
            this.focusedAttack = readRequiredSavedBoolean(compound, "FocusedAttack",
                    "Scorch Orb saved data");
            this.focusedAttackTicks = requireNonNegativeInt(readRequiredSavedInt(compound,
                    "FocusedAttackTicks", "Scorch Orb saved data"),
                    "Scorch Orb saved data focused attack ticks");
            this.steamContactCooldown = requireNonNegativeInt(readRequiredSavedInt(compound,
                    "SteamContactCooldown", "Scorch Orb saved data"),
                    "Scorch Orb saved data steam contact cooldown");
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, requireEntityId(readRequiredSavedInt(compound,
                    "ControllerId", "Scorch Orb saved data"), "Scorch Orb saved data controller id"));
            this.field_70180_af.func_187227_b(STATE, requireScorchOrbState(readRequiredSavedInt(compound, "State",
                    "Scorch Orb saved data"), "Scorch Orb saved data"));
            this.field_70180_af.func_187227_b(INDEX, requireOrbIndex(readRequiredSavedInt(compound, "Index",
                    "Scorch Orb saved data"), "Scorch Orb saved data index"));
            this.field_70180_af.func_187227_b(TARGET_ID, requireOptionalEntityId(readRequiredSavedInt(compound,
                    "TargetId", "Scorch Orb saved data"), "Scorch Orb saved data target id"));
            this.field_70180_af.func_187227_b(GREAT_ID, requireOptionalEntityId(readRequiredSavedInt(compound,
                    "GreatId", "Scorch Orb saved data"), "Scorch Orb saved data Great Blast id"));
            this.field_70180_af.func_187227_b(DAMAGE_DONE, requireScorchDamage(readRequiredSavedFloat(compound,
                    "DamageDone", "Scorch Orb saved data"), "Scorch Orb saved data total damage"));
            this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed",
                    "Scorch Orb saved data"));
            this.controllerLinkCheckCooldown = 0;
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            compound.func_74768_a("OwnerId", this.ownerId);
            if (this.ownerUuid != null) {
                compound.func_186854_a("Owner", this.ownerUuid);
            }
            if (this.controllerUuid != null) {
                compound.func_186854_a("Controller", this.controllerUuid);
            }
            if (this.targetUuid != null) {
                compound.func_186854_a("Target", this.targetUuid);
            }
            compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot,
                    "Scorch Orb saved data slot"));
            compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId,
                    "Scorch Orb saved data"));
            compound.func_74768_a("ContactTicks", this.contactTicks);
            compound.func_74776_a("CurrentTargetDamage", this.currentTargetDamage);
            compound.func_74757_a("FocusedAttack", this.focusedAttack);
            compound.func_74768_a("FocusedAttackTicks", this.focusedAttackTicks);
            compound.func_74768_a("SteamContactCooldown", this.steamContactCooldown);
            compound.func_74768_a("ControllerId", this.field_70180_af.func_187225_a(CONTROLLER_ID));
            compound.func_74768_a("State", this.getState());
            compound.func_74768_a("Index", this.getOrbIndex());
            compound.func_74768_a("TargetId", this.field_70180_af.func_187225_a(TARGET_ID));
            compound.func_74768_a("GreatId", this.getGreatEntityId());
            compound.func_74776_a("DamageDone", this.field_70180_af.func_187225_a(DAMAGE_DONE));
            compound.func_74768_a("VisualSeed", this.getVisualSeed());
        }
    }

    /**
     * A charged blast with states combine, projectile and exploding. While combining it follows
     * its owner and counts toward launch. On launch it consumes the combining orbs and has the
     * controller removed, then flies. The resolved flag keeps ignition, with its damage, from
     * running more than once.
     */
    public static class GreatSteamingBlastEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
        public static final int STATE_COMBINE = 0;
        public static final int STATE_PROJECTILE = 1;
        public static final int STATE_EXPLODING = 2;

        private static final DataParameter<Integer> OWNER_ID = EntityDataManager
                .func_187226_a(GreatSteamingBlastEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> CONTROLLER_ID = EntityDataManager
                .func_187226_a(GreatSteamingBlastEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> STATE = EntityDataManager
                .func_187226_a(GreatSteamingBlastEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> CHARGE_TICKS = EntityDataManager
                .func_187226_a(GreatSteamingBlastEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
                .func_187226_a(GreatSteamingBlastEntity.class, DataSerializers.field_187192_b);

        private UUID ownerUuid;
        private UUID controllerUuid;
        private int ownerId = -1;
        private int slot;
        private String requirementId;
        /**
         * Set by ignite and saved, so a blast that has already exploded does not explode again.
         */
        private boolean resolved;
        private int combineTicks;
        private int flightTicks;
        private int explosionTicks;
        /**
         * Starts at a value no real countdown can take, so the first countdown is always sent.
         */
        private int lastSentCountdown = -999;
        private Vector3d clientVisualPos = Vector3d.field_186680_a;
        private Vector3d prevClientVisualPos = Vector3d.field_186680_a;
        private boolean clientVisualInitialized;

        public GreatSteamingBlastEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(GREAT_STEAMING_BLAST, world);
        }

        public GreatSteamingBlastEntity(EntityType<? extends GreatSteamingBlastEntity> type, World world) {
            super((EntityType) type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Throws on a null owner or controller, an invalid slot, or an unregistered requirement
         * id. It starts in the combine state with zero charge and places the blast in front of the
         * owner.
         */
        public void configure(LivingEntity owner, ScorchOrbControllerEntity controller, int slot, String requirementId) {
            LivingEntity requiredOwner = requireEntityOwner(owner, "Great Steaming Blast configuration");
            ScorchOrbControllerEntity requiredController = requireController(controller,
                    "Great Steaming Blast configuration");
            this.ownerId = requiredOwner.func_145782_y();
            this.ownerUuid = requiredOwner.func_110124_au();
            this.controllerUuid = requiredController.func_110124_au();
            this.slot = requireNormalCombatSlot(slot, "Great Steaming Blast configuration");
            this.requirementId = requireRequirementId(requirementId, "Great Steaming Blast configuration");
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, requiredController.func_145782_y());
            this.field_70180_af.func_187227_b(STATE, STATE_COMBINE);
            this.field_70180_af.func_187227_b(CHARGE_TICKS, 0);
            this.field_70180_af.func_187227_b(VISUAL_SEED, this.field_70146_Z.nextInt(8192) + requiredOwner.func_145782_y() * 137);
            Vector3d pos = getOwnerFollowPosition(requiredOwner);
            this.func_70107_b(pos.field_72450_a, pos.field_72448_b, pos.field_72449_c);
            ClanMissionSystem.markItachiAnbuJutsuEntity(this, requiredOwner);
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(CONTROLLER_ID, -1);
            this.field_70180_af.func_187214_a(STATE, STATE_COMBINE);
            this.field_70180_af.func_187214_a(CHARGE_TICKS, 0);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70143_R = 0.0F;
            if (this.field_70170_p.field_72995_K) {
                this.tickClientPredictedMotion();
                return;
            }

            LivingEntity owner = this.getOwnerLiving();
            if (owner != null && !trackGreatSteamingBlast(owner, this)) {
                this.func_70106_y();
                return;
            }
            int state = this.field_70180_af.func_187225_a(STATE);
            if (state == STATE_EXPLODING) {
                this.tickExplosion(owner);
                return;
            }
            if (state == STATE_PROJECTILE) {
                this.tickProjectile(owner);
                return;
            }

            if (owner == null || !owner.func_70089_S()) {
                this.cancelBeforeCombine(owner);
                return;
            }

            this.followOwner(owner);
            if (state == STATE_COMBINE) {
                this.tickCombine(owner);
            }
        }

        /**
         * True once the blast has left the combine state, or when the combine count has reached
         * its limit.
         */
        public boolean isCombinedOrBeyond() {
            return this.field_70180_af.func_187225_a(STATE) != STATE_COMBINE || this.combineTicks >= GREAT_STEAMING_BLAST_COMBINE_TICKS;
        }

        /**
         * A blast in flight ignites where it is. Any other state, or a missing owner, goes through
         * cancelBeforeCombine, which returns the orbs.
         */
        public void forceResolve() {
            LivingEntity owner = this.getOwnerLiving();
            if (owner == null) {
                this.cancelBeforeCombine(null);
            } else if (this.getState() == STATE_PROJECTILE) {
                this.igniteAtGround(owner, this.func_213303_ch());
            } else {
                this.cancelBeforeCombine(owner);
            }
        }

        /**
         * True while the blast is alive, not removed, and in one of its three states.
         */
        public boolean isCommittedAction() {
            return this.func_70089_S() && !this.field_70128_L && this.getState() >= STATE_COMBINE && this.getState() <= STATE_EXPLODING;
        }

        /**
         * On the client this just removes the blast. On the server it clears busy and removes the
         * controller with its orbs, stops the player's animation and countdown, and clears the
         * cast helper's reference before removal.
         */
        public void cancelForOwnerLifecycle() {
            if (this.field_70170_p.field_72995_K) {
                this.func_70106_y();
                return;
            }

            LivingEntity owner = this.getOwnerLiving();
            ScorchOrbControllerEntity controller = this.getController();
            if (controller != null) {
                controller.clearBusy();
                controller.removeWithOrbs();
            }
            if (owner instanceof ServerPlayerEntity) {
                IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.slot, 2);
                IceeMenuNetwork.clearScorchCountdown((ServerPlayerEntity) owner);
            }
            ScorchJutsuCastHelper.clearActiveGreat(owner, this);
            this.func_70106_y();
        }

        public int getState() {
            return this.field_70180_af.func_187225_a(STATE);
        }

        public int getChargeTicks() {
            return this.field_70180_af.func_187225_a(CHARGE_TICKS);
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        /**
         * Example: combineTicks 10 with partialTicks 0.5 gives 10.5 / 40 = 0.2625.
         */
        public float getCombineProgress(float partialTicks) {
            return MathHelper.func_76131_a((this.combineTicks + partialTicks) / GREAT_STEAMING_BLAST_COMBINE_TICKS, 0.0F, 1.0F);
        }

        public float getChargeProgress(float partialTicks) {
            return this.getState() == STATE_COMBINE ? this.getCombineProgress(partialTicks) : 1.0F;
        }

        /**
         * With 40 countdown ticks, remaining = 40 − chargeTicks. This is true only in the combine
         * state while 1 to 10 ticks remain, that is charge 30 through 39.
         */
        public boolean isCriticalGlowPhase() {
            int remaining = Math.max(0, GREAT_STEAMING_BLAST_COUNTDOWN_TICKS - this.getChargeTicks());
            return this.getState() == STATE_COMBINE
                    && remaining <= GREAT_STEAMING_BLAST_COMBINE_TICKS / 4
                    && remaining > 0;
        }

        /**
         * The client advances its own combine count and follows the owner visually. In flight it
         * predicts projectile motion, and in the exploding state it counts down to removal just
         * like the server.
         */
        private void tickClientPredictedMotion() {
            this.beginClientVisualTick();

            LivingEntity owner = this.getOwnerLiving();
            int state = this.field_70180_af.func_187225_a(STATE);
            if (state == STATE_EXPLODING) {
                this.tickExplosion(owner);
                return;
            }
            if (state == STATE_PROJECTILE) {
                this.tickClientProjectileFlight(owner);
                return;
            }

            if (state == STATE_COMBINE) {
                // combineTicks is not a synced parameter, so the client advances its own copy,
                // capped at 40, to drive getCombineProgress.
                this.combineTicks = Math.min(GREAT_STEAMING_BLAST_COMBINE_TICKS, this.combineTicks + 1);
            }
            if (owner != null && owner.func_70089_S()) {
                this.followOwnerVisual(owner);
            }
        }

        private void beginClientVisualTick() {
            if (!this.clientVisualInitialized) {
                Vector3d origin = this.func_213303_ch();
                this.clientVisualPos = origin;
                this.prevClientVisualPos = origin;
                this.clientVisualInitialized = true;
                return;
            }
            this.prevClientVisualPos = this.clientVisualPos;
        }

        /**
         * Snaps the visual point to the follow position and sets motion to the jump, without
         * easing.
         */
        private void followOwnerVisual(LivingEntity owner) {
            Vector3d current = this.clientVisualPos;
            Vector3d next = getOwnerFollowPosition(owner);
            this.clientVisualPos = next;
            this.func_213317_d(next.func_178788_d(current));
        }

        /**
         * Applies the same drag and gravity as the server's tickProjectile, but without the block
         * trace, so impact always comes from the server.
         */
        private void tickClientProjectileFlight(LivingEntity owner) {
            Vector3d motion = this.func_213322_ci();
            if (motion.func_189985_c() < 1.0E-6D) {
                Vector3d fallback = owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z();
                motion = safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D))
                        .func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED);
            }
            this.clientVisualPos = this.clientVisualPos.func_178787_e(motion);
            this.func_213317_d(new Vector3d(motion.field_72450_a * 0.997D,
                    motion.field_72448_b - GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY,
                    motion.field_72449_c * 0.997D));
        }

        public Vector3d getClientVisualPosition(float partialTicks) {
            if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
                return getInterpolatedEntityPosition(this, partialTicks);
            }
            return lerpVector(this.prevClientVisualPos, this.clientVisualPos, partialTicks);
        }

        public Vector3d getClientVisualRenderOffset(float partialTicks) {
            if (!this.field_70170_p.field_72995_K || !this.clientVisualInitialized) {
                return Vector3d.field_186680_a;
            }
            return this.getClientVisualPosition(partialTicks)
                    .func_178788_d(getInterpolatedEntityPosition(this, partialTicks));
        }

        /**
         * Increments and syncs the charge and sends the countdown to a player owner. The sound
         * plays on the first tick, and the blast launches when the charge reaches 40.
         */
        private void tickCombine(LivingEntity owner) {
            this.combineTicks++;
            this.field_70180_af.func_187227_b(CHARGE_TICKS, this.combineTicks);
            if (owner instanceof ServerPlayerEntity) {
                this.sendCountdown((ServerPlayerEntity) owner, true);
            }
            if (this.combineTicks == 1) {
                playEffectSound(this.field_70170_p, this, owner.func_226277_ct_(), owner.func_226278_cu_() + 1.0D, owner.func_226281_cx_(),
                        SoundEvents.field_187594_A, 0.9F, 0.72F);
            }
            if (this.combineTicks >= GREAT_STEAMING_BLAST_COMBINE_TICKS) {
                this.launch(owner);
            }
        }

        private void followOwner(LivingEntity owner) {
            Vector3d base = getOwnerFollowPosition(owner);
            this.func_70107_b(base.field_72450_a, base.field_72448_b, base.field_72449_c);
        }

        /**
         * Places the blast at 68% of the owner's height, 1.05 blocks along the normalized look
         * direction, falling back to +Z for a zero look vector.
         */
        private Vector3d getOwnerFollowPosition(LivingEntity owner) {
            Vector3d look = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
            return owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.68D, 0.0D)
                    .func_178787_e(look.func_186678_a(1.05D));
        }

        /**
         * Without an owner, or when already resolved or out of the combine state, the blast
         * cancels instead. Otherwise it switches to flight with 1.65 along the look direction,
         * consumes this blast's combining orbs, clears busy and removes the controller. A player
         * owner has the channel finished with the requirement's cooldown.
         */
        private void launch(LivingEntity owner) {
            if (owner == null || this.resolved || this.getState() != STATE_COMBINE) {
                this.cancelBeforeCombine(owner);
                return;
            }

            Vector3d direction = safeNormalize(owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
            this.field_70180_af.func_187227_b(STATE, STATE_PROJECTILE);
            this.field_70180_af.func_187227_b(CHARGE_TICKS, GREAT_STEAMING_BLAST_COMBINE_TICKS);
            this.flightTicks = 0;
            this.func_213317_d(direction.func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED));

            ScorchOrbControllerEntity controller = this.getController();
            if (controller != null) {
                controller.consumeCombiningOrbs(this.func_145782_y());
                controller.clearBusy();
                controller.removeWithOrbs();
            }

            if (owner instanceof ServerPlayerEntity) {
                ServerPlayerEntity player = (ServerPlayerEntity) owner;
                IceeMenuNetwork.sendCombatSlotAnimation(player, this.slot, 2);
                IceeMenuNetwork.clearScorchCountdown(player);
                String id = requireRequirementId(this.requirementId, "Great Steaming Blast launch");
                JutsuCombatService.finishModernChannel(player, id, this.slot,
                        requireCooldownTicks(id, "Great Steaming Blast launch"));
            }
            playEffectSound(this.field_70170_p, this, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
                    SoundEvents.field_187616_bj, 1.0F, 0.78F);
        }

        /**
         * Traces blocks from the current position to the next one, ignoring fluids. A hit ignites
         * at the hit point. Otherwise the blast moves, applies drag and gravity, and ignites in
         * place after 60 ticks of flight.
         */
        private void tickProjectile(LivingEntity owner) {
            Vector3d motion = this.func_213322_ci();
            // Near-zero motion, below a squared length of 1e-6, is rebuilt from the owner's look
            // direction, or +Z without an owner, at launch speed.
            if (motion.func_189985_c() < 1.0E-6D) {
                Vector3d fallback = owner == null ? new Vector3d(0.0D, 0.0D, 1.0D) : owner.func_70040_Z();
                motion = safeNormalize(fallback, new Vector3d(0.0D, 0.0D, 1.0D))
                        .func_186678_a(GREAT_STEAMING_BLAST_PROJECTILE_SPEED);
            }

            Vector3d start = this.func_213303_ch();
            Vector3d end = start.func_178787_e(motion);
            BlockRayTraceResult blockHit = this.field_70170_p.func_217299_a(new RayTraceContext(
                    start,
                    end,
                    RayTraceContext.BlockMode.COLLIDER,
                    RayTraceContext.FluidMode.NONE,
                    this));
            if (blockHit != null && blockHit.func_216346_c() != RayTraceResult.Type.MISS) {
                this.igniteAtGround(owner, blockHit.func_216347_e());
                return;
            }

            this.func_70107_b(end.field_72450_a, end.field_72448_b, end.field_72449_c);
            this.func_213317_d(new Vector3d(motion.field_72450_a * 0.997D, motion.field_72448_b - GREAT_STEAMING_BLAST_PROJECTILE_GRAVITY,
                    motion.field_72449_c * 0.997D));
            this.flightTicks++;
            if (this.flightTicks >= GREAT_STEAMING_BLAST_PROJECTILE_MAX_TICKS) {
                this.igniteAtGround(owner, end);
            }
        }

        private void igniteAtGround(LivingEntity owner, Vector3d impactPoint) {
            Vector3d center = this.resolveGroundIgnitionPoint(impactPoint);
            this.ignite(owner, center);
        }

        /**
         * Traces from 1 block above the point to 64 below. A hit moves the centre to 0.05 above
         * the ground; a miss keeps the point.
         */
        private Vector3d resolveGroundIgnitionPoint(Vector3d impactPoint) {
            Vector3d point = impactPoint == null ? this.func_213303_ch() : impactPoint;
            Vector3d start = point.func_72441_c(0.0D, 1.0D, 0.0D);
            Vector3d end = point.func_72441_c(0.0D, -64.0D, 0.0D);
            BlockRayTraceResult groundHit = this.field_70170_p.func_217299_a(new RayTraceContext(
                    start,
                    end,
                    RayTraceContext.BlockMode.COLLIDER,
                    RayTraceContext.FluidMode.NONE,
                    this));
            return groundHit == null || groundHit.func_216346_c() == RayTraceResult.Type.MISS
                    ? point
                    : groundHit.func_216347_e().func_72441_c(0.0D, 0.05D, 0.0D);
        }

        /**
         * The resolved flag makes a second call do nothing. On the server it spawns the explosion
         * visual and particles, plays a sound, and applies 48 fixed damage within 32 blocks, but
         * only when an owner exists. The controller and cast helper are cleaned up in every case.
         */
        private void ignite(LivingEntity owner, Vector3d center) {
            if (this.resolved) {
                return;
            }
            this.resolved = true;
            this.field_70180_af.func_187227_b(STATE, STATE_EXPLODING);
            this.explosionTicks = 0;
            this.func_213317_d(Vector3d.field_186680_a);
            this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);

            if (!this.field_70170_p.field_72995_K) {
                spawnImpact(this.field_70170_p, center.field_72450_a, center.field_72448_b, center.field_72449_c, IMPACT_VFX_EXPLOSION,
                        (float) GREAT_STEAMING_BLAST_RADIUS, this.getVisualSeed() ^ 0x71b);
                spawnGreatBlastExplosionParticles(this.field_70170_p, center);
                if (owner != null && this.field_70170_p instanceof ServerWorld) {
                    JutsuRadialCombat.applyFixedDamage(
                            (ServerWorld) this.field_70170_p,
                            owner,
                            center,
                            GREAT_STEAMING_BLAST_RADIUS,
                            ElementalJutsuDamage.forRequirement(this.requirementId, owner),
                            GREAT_STEAMING_BLAST_IMPACT_DAMAGE,
                            true,
                            null);
                }
                playEffectSound(this.field_70170_p, this, center.field_72450_a, center.field_72448_b, center.field_72449_c,
                        SoundEvents.field_187539_bB, 1.35F, 0.72F);
            }

            this.cleanupController(owner);
            ScorchJutsuCastHelper.clearActiveGreat(owner, this);
        }

        /**
         * Removes the blast on its second exploding tick.
         */
        private void tickExplosion(LivingEntity owner) {
            this.explosionTicks++;
            if (this.explosionTicks >= 2) {
                this.func_70106_y();
            }
        }

        /**
         * Unlike launch, this returns the combining orbs to orbit instead of consuming them, and
         * it stops the player's animation and countdown before removing the blast.
         */
        private void cancelBeforeCombine(LivingEntity owner) {
            ScorchOrbControllerEntity controller = this.getController();
            if (controller != null) {
                controller.clearBusy();
                controller.returnCombiningOrbs();
            }
            if (owner instanceof ServerPlayerEntity) {
                IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity) owner, this.slot, 2);
                IceeMenuNetwork.clearScorchCountdown((ServerPlayerEntity) owner);
            }
            ScorchJutsuCastHelper.clearActiveGreat(owner, this);
            this.func_70106_y();
        }

        /**
         * Clears busy before removing the controller and orbs, as every blast path in this class
         * does.
         */
        private void cleanupController(LivingEntity owner) {
            ScorchOrbControllerEntity controller = this.getController();
            if (controller != null) {
                controller.clearBusy();
                controller.removeWithOrbs();
            }
        }

        /**
         * Sends only when the rounded-up second changes or the count reaches zero. Example: charge
         * 1 leaves 39 ticks, shown as 2; charge 21 leaves 19, shown as 1; charge 40 leaves 0 and
         * is always sent.
         */
        private void sendCountdown(ServerPlayerEntity owner, boolean charging) {
            if (owner == null) {
                return;
            }
            int remainingTicks = Math.max(0, GREAT_STEAMING_BLAST_COUNTDOWN_TICKS - this.getChargeTicks());
            int display = (int) Math.ceil(remainingTicks / 20.0D);
            if (display != this.lastSentCountdown || remainingTicks <= 0) {
                this.lastSentCountdown = display;
                IceeMenuNetwork.sendScorchCountdown(owner, this.ownerId, remainingTicks, charging);
            }
        }

        /**
         * Follows the orb's lookup order: synced id, then UUID on the server, then the registry by
         * owner UUID with a UUID match. On success the blast stores the controller's UUID and id
         * directly.
         */
        private ScorchOrbControllerEntity getController() {
            Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(CONTROLLER_ID));
            if ((entity == null || (this.controllerUuid != null && !this.controllerUuid.equals(entity.func_110124_au())))
                    && this.field_70170_p instanceof ServerWorld && this.controllerUuid != null) {
                entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.controllerUuid);
            }
            if (!(entity instanceof ScorchOrbControllerEntity) && this.controllerUuid != null) {
                ScorchOrbControllerEntity tracked = ScorchJutsuEntityRegistry.findController(
                        this.field_70170_p, this.ownerUuid);
                if (tracked != null && this.controllerUuid.equals(tracked.func_110124_au())) {
                    entity = tracked;
                }
            }
            if (!(entity instanceof ScorchOrbControllerEntity) || !entity.func_70089_S()
                    || (this.controllerUuid != null && !this.controllerUuid.equals(entity.func_110124_au()))) {
                return null;
            }
            ScorchOrbControllerEntity controller = (ScorchOrbControllerEntity) entity;
            this.controllerUuid = controller.func_110124_au();
            this.field_70180_af.func_187227_b(CONTROLLER_ID, controller.func_145782_y());
            return controller;
        }

        /**
         * Caches the owner's current id and syncs it, as the other entities do.
         */
        private LivingEntity getOwnerLiving() {
            LivingEntity owner = resolveOwnerLiving(this.field_70170_p, this.ownerId, this.ownerUuid);
            if (owner != null) {
                this.ownerId = owner.func_145782_y();
                this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            }
            return owner;
        }

        @Override
        public Element getJutsuElement() {
            return Element.SCORCH;
        }

        @Override
        public UUID getJutsuOwnerUuid() {
            return this.ownerUuid;
        }

        @Override
        public void onAddedToWorld() {
            super.onAddedToWorld();
            if (!this.field_70170_p.field_72995_K) {
                LivingEntity owner = this.getOwnerLiving();
                if (owner != null && !trackGreatSteamingBlast(owner, this)) {
                    this.func_70106_y();
                }
            }
        }

        @Override
        public void onRemovedFromWorld() {
            untrackGreatSteamingBlast(this);
            super.onRemovedFromWorld();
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
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Order must match readSpawnData. The resolved flag and explosion ticks are not sent.
         */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(this.ownerId);
            writeOptionalOwnerUuid(buffer, this.ownerUuid);
            buffer.func_150787_b(requireNormalCombatSlot(this.slot,
                    "Great Steaming Blast spawn data slot"));
            buffer.func_211400_a(requireRequirementId(this.requirementId,
                    "Great Steaming Blast spawn data"), REQUIREMENT_ID_PACKET_MAX_LENGTH);
            buffer.func_150787_b(this.field_70180_af.func_187225_a(CONTROLLER_ID));
            writeOptionalOwnerUuid(buffer, this.controllerUuid);
            buffer.func_150787_b(this.getState());
            buffer.func_150787_b(this.combineTicks);
            buffer.func_150787_b(this.getChargeTicks());
            buffer.func_150787_b(this.flightTicks);
            buffer.func_150787_b(this.getVisualSeed());
        }

        /**
         * Every field is checked before it is assigned, and leftover bytes throw. Client copies
         * start with resolved false and explosion ticks at 0.
         */
        @Override
        public void readSpawnData(PacketBuffer buffer) {
            int readOwnerId = requireEntityId(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data owner id");
            UUID readOwnerUuid = readOptionalOwnerUuid(buffer);
            int readSlot = requireNormalCombatSlot(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data slot");
            String readRequirementId = requireRequirementId(buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH),
                    "Great Steaming Blast spawn data");
            int readControllerId = requireEntityId(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data controller id");
            UUID readControllerUuid = readOptionalOwnerUuid(buffer);
            int readState = requireGreatBlastState(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data state");
            int readCombineTicks = requireNonNegativeInt(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data combine ticks");
            int readChargeTicks = requireNonNegativeInt(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data charge ticks");
            int readFlightTicks = requireNonNegativeInt(buffer.func_150792_a(),
                    "Great Steaming Blast spawn data flight ticks");
            int readVisualSeed = buffer.func_150792_a();
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Great Steaming Blast spawn data");

            this.ownerId = readOwnerId;
            this.ownerUuid = readOwnerUuid;
            this.slot = readSlot;
            this.requirementId = readRequirementId;
            this.controllerUuid = readControllerUuid;
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, readControllerId);
            this.field_70180_af.func_187227_b(STATE, readState);
            this.combineTicks = readCombineTicks;
            this.flightTicks = readFlightTicks;
            this.field_70180_af.func_187227_b(CHARGE_TICKS, readChargeTicks);
            this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.ownerId = requireEntityId(readRequiredSavedInt(compound, "OwnerId",
                    "Great Steaming Blast saved data"),
                    "Great Steaming Blast saved data owner id");
            this.ownerUuid = readOptionalSavedOwnerUuid(compound);
            this.controllerUuid = compound.func_186855_b("Controller") ? compound.func_186857_a("Controller") : null;
            this.slot = requireNormalCombatSlot(readRequiredSavedInt(compound, "Slot",
                    "Great Steaming Blast saved data"), "Great Steaming Blast saved data slot");
            this.requirementId = requireRequirementId(readRequiredSavedString(compound, "RequirementId",
                    "Great Steaming Blast saved data"), "Great Steaming Blast saved data");
            this.resolved = readRequiredSavedBoolean(compound, "Resolved",
                    "Great Steaming Blast saved data");
            this.combineTicks = requireNonNegativeInt(readRequiredSavedInt(compound, "CombineTicks",
                    "Great Steaming Blast saved data"), "Great Steaming Blast saved data combine ticks");
            this.flightTicks = compound.func_150297_b("FlightTicks", TAG_ANY_NUMERIC)
                    ? requireNonNegativeInt(compound.func_74762_e("FlightTicks"),
                            "Great Steaming Blast saved data flight ticks")
                    : 0;
            this.explosionTicks = requireNonNegativeInt(readRequiredSavedInt(compound, "ExplosionTicks",
                    "Great Steaming Blast saved data"),
                    "Great Steaming Blast saved data explosion ticks");
            this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
            this.field_70180_af.func_187227_b(CONTROLLER_ID, requireEntityId(readRequiredSavedInt(compound,
                    "ControllerId", "Great Steaming Blast saved data"),
                    "Great Steaming Blast saved data controller id"));
            this.field_70180_af.func_187227_b(STATE, requireGreatBlastState(readRequiredSavedInt(compound,
                    "State", "Great Steaming Blast saved data"),
                    "Great Steaming Blast saved data"));
            this.field_70180_af.func_187227_b(CHARGE_TICKS, requireNonNegativeInt(readRequiredSavedInt(compound,
                    "ChargeTicks", "Great Steaming Blast saved data"),
                    "Great Steaming Blast saved data charge ticks"));
            this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed",
                    "Great Steaming Blast saved data"));
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            compound.func_74768_a("OwnerId", this.ownerId);
            if (this.ownerUuid != null) {
                compound.func_186854_a("Owner", this.ownerUuid);
            }
            if (this.controllerUuid != null) {
                compound.func_186854_a("Controller", this.controllerUuid);
            }
            compound.func_74768_a("Slot", requireNormalCombatSlot(this.slot,
                    "Great Steaming Blast saved data slot"));
            compound.func_74778_a("RequirementId", requireRequirementId(this.requirementId,
                    "Great Steaming Blast saved data"));
            compound.func_74757_a("Resolved", this.resolved);
            compound.func_74768_a("CombineTicks", this.combineTicks);
            compound.func_74768_a("FlightTicks", this.flightTicks);
            compound.func_74768_a("ExplosionTicks", this.explosionTicks);
            compound.func_74768_a("ControllerId", this.field_70180_af.func_187225_a(CONTROLLER_ID));
            compound.func_74768_a("State", this.getState());
            compound.func_74768_a("ChargeTicks", this.getChargeTicks());
            compound.func_74768_a("VisualSeed", this.getVisualSeed());
        }
    }

    /**
     * A stationary visual whose type, radius and seed are synced. The server removes it after 48
     * ticks for an explosion or 18 for a hit, and renderers read getProgress.
     */
    public static class ScorchImpactVfxEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
        private static final DataParameter<Integer> VFX_TYPE = EntityDataManager
                .func_187226_a(ScorchImpactVfxEntity.class, DataSerializers.field_187192_b);
        private static final DataParameter<Float> RADIUS = EntityDataManager
                .func_187226_a(ScorchImpactVfxEntity.class, DataSerializers.field_187193_c);
        private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
                .func_187226_a(ScorchImpactVfxEntity.class, DataSerializers.field_187192_b);

        public ScorchImpactVfxEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(SCORCH_IMPACT_VFX, world);
        }

        public ScorchImpactVfxEntity(EntityType<? extends ScorchImpactVfxEntity> type, World world) {
            super((EntityType) type, world);
            this.field_70145_X = true;
            this.field_70158_ak = true;
            this.func_189654_d(true);
        }

        /**
         * Throws on an unknown type or a radius outside (0, 32]; the seed is stored as given.
         */
        public void configure(double x, double y, double z, int vfxType, float radius, int seed) {
            this.func_70107_b(x, y, z);
            this.field_70180_af.func_187227_b(VFX_TYPE, requireScorchImpactVfxType(vfxType,
                    "Scorch impact VFX configuration"));
            this.field_70180_af.func_187227_b(RADIUS,
                    requireScorchImpactRadius(radius, "Scorch impact VFX configuration"));
            this.field_70180_af.func_187227_b(VISUAL_SEED, seed);
        }

        @Override
        protected void func_70088_a() {
            this.field_70180_af.func_187214_a(VFX_TYPE, IMPACT_VFX_HIT);
            this.field_70180_af.func_187214_a(RADIUS, 1.0F);
            this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
        }

        /**
         * Only the server removes the visual once its lifetime has passed.
         */
        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            this.field_70145_X = true;
            this.func_189654_d(true);
            int lifetime = this.getVfxType() == IMPACT_VFX_EXPLOSION ? 48 : 18;
            if (!this.field_70170_p.field_72995_K && this.field_70173_aa >= lifetime) {
                this.func_70106_y();
            }
        }

        public int getVfxType() {
            return this.field_70180_af.func_187225_a(VFX_TYPE);
        }

        public float getRadius() {
            return this.field_70180_af.func_187225_a(RADIUS);
        }

        public int getVisualSeed() {
            return this.field_70180_af.func_187225_a(VISUAL_SEED);
        }

        /**
         * Example: a hit visual at age 9 with partialTicks 0 gives 9 / 18 = 0.5.
         */
        public float getProgress(float partialTicks) {
            float lifetime = this.getVfxType() == IMPACT_VFX_EXPLOSION ? 48.0F : 18.0F;
            return MathHelper.func_76131_a((this.field_70173_aa + partialTicks) / lifetime, 0.0F, 1.0F);
        }

        @Override
        public Element getJutsuElement() {
            return Element.SCORCH;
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
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        /**
         * Type and radius are checked before they are written, just as readSpawnData checks them
         * on arrival.
         */
        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            buffer.func_150787_b(requireScorchImpactVfxType(this.getVfxType(),
                    "Scorch impact VFX spawn data"));
            buffer.writeFloat(requireScorchImpactRadius(this.getRadius(),
                    "Scorch impact VFX spawn data"));
            buffer.func_150787_b(this.getVisualSeed());
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            int readVfxType = requireScorchImpactVfxType(buffer.func_150792_a(),
                    "Scorch impact VFX spawn data");
            float readRadius = requireScorchImpactRadius(buffer.readFloat(),
                    "Scorch impact VFX spawn data");
            int readVisualSeed = buffer.func_150792_a();
            StrictPacketValidator.requireNoTrailingBytes(buffer,
                    "Scorch impact VFX spawn data");

            this.field_70180_af.func_187227_b(VFX_TYPE, readVfxType);
            this.field_70180_af.func_187227_b(RADIUS, readRadius);
            this.field_70180_af.func_187227_b(VISUAL_SEED, readVisualSeed);
        }

        @Override
        protected void func_70037_a(CompoundNBT compound) {
            this.field_70180_af.func_187227_b(VFX_TYPE, requireScorchImpactVfxType(readRequiredSavedInt(
                    compound, "VfxType", "Scorch impact VFX saved data"),
                    "Scorch impact VFX saved data"));
            this.field_70180_af.func_187227_b(RADIUS, requireScorchImpactRadius(readRequiredSavedFloat(
                    compound, "Radius", "Scorch impact VFX saved data"),
                    "Scorch impact VFX saved data"));
            this.field_70180_af.func_187227_b(VISUAL_SEED, readRequiredSavedInt(compound, "VisualSeed",
                    "Scorch impact VFX saved data"));
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
            compound.func_74768_a("VfxType", requireScorchImpactVfxType(this.getVfxType(),
                    "Scorch impact VFX saved data"));
            compound.func_74776_a("Radius", requireScorchImpactRadius(this.getRadius(),
                    "Scorch impact VFX saved data"));
            compound.func_74768_a("VisualSeed", this.getVisualSeed());
        }
    }

    /**
     * Public overload with no source entity, so no metadata is inherited.
     */
    public static void spawnImpact(World world, double x, double y, double z, int type, float radius, int seed) {
        spawnImpact(world, x, y, z, type, radius, seed, null);
    }

    /**
     * Server-only. The new visual inherits ClanMissionSystem metadata from the source entity
     * before it is added to the world.
     */
    private static void spawnImpact(World world, double x, double y, double z, int type, float radius, int seed,
            Entity source) {
        if (world == null || world.field_72995_K) {
            return;
        }
        ScorchImpactVfxEntity vfx = new ScorchImpactVfxEntity(SCORCH_IMPACT_VFX, world);
        vfx.configure(x, y, z, type, radius, seed);
        ClanMissionSystem.inheritItachiAnbuJutsuMetadata(vfx, source);
        world.func_217376_c(vfx);
    }

    /**
     * Server-only. Every live, non-consumed orb within 2.75 blocks of the damaged entity's box
     * emits steam, subject to its own 8-tick throttle.
     */
    public static void emitSteamNearElementalImpact(LivingEntity damaged, DamageSource source) {
        if (damaged == null || damaged.field_70170_p == null || damaged.field_70170_p.field_72995_K || source == null) {
            return;
        }

        AxisAlignedBB area = damaged.func_174813_aQ().func_186662_g(2.75D);
        List<ScorchOrbEntity> orbs = damaged.field_70170_p.func_175647_a(ScorchOrbEntity.class, area,
                orb -> orb != null && orb.func_70089_S() && orb.getState() != ScorchOrbEntity.STATE_CONSUMED);
        for (ScorchOrbEntity orb : orbs) {
            orb.emitSteamFromElementalContact();
        }
    }

    /**
     * Clamps the radius to 0.75..2.35 and spawns a hit-type visual. Example: 2.0 stays 2.0, while
     * 0.5 becomes 0.75.
     */
    public static void spawnScorchSteam(World world, double x, double y, double z, float radius, int seed) {
        if (world == null || world.field_72995_K) {
            return;
        }
        float clampedRadius = MathHelper.func_76131_a(radius, 0.75F, 2.35F);
        spawnImpact(world, x, y, z, IMPACT_VFX_HIT, clampedRadius, seed);
    }

    /**
     * When ClanMissionSystem names a private viewer, only that player receives the sound packet,
     * in the HOSTILE category. Otherwise the world plays it to nearby players in the PLAYERS
     * category.
     */
    private static void playEffectSound(World world, Entity effect, double x, double y, double z,
                                        SoundEvent sound, float volume, float pitch) {
        ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(effect);
        if (privateViewer != null) {
            privateViewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
                    sound, SoundCategory.HOSTILE, x, y, z, volume, pitch));
            return;
        }
        if (world != null) {
            world.func_184148_a(null, x, y, z, sound, SoundCategory.PLAYERS, volume, pitch);
        }
    }

    /**
     * Interpolates between the entity's last-tick and current positions by partialTicks; a null
     * entity gives the origin.
     */
    private static Vector3d getInterpolatedEntityPosition(Entity entity, float partialTicks) {
        if (entity == null) {
            return Vector3d.field_186680_a;
        }
        double x = MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_());
        double y = MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_());
        double z = MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_());
        return new Vector3d(x, y, z);
    }

    private static Vector3d lerpVector(Vector3d from, Vector3d to, float partialTicks) {
        double x = MathHelper.func_219803_d(partialTicks, from.field_72450_a, to.field_72450_a);
        double y = MathHelper.func_219803_d(partialTicks, from.field_72448_b, to.field_72448_b);
        double z = MathHelper.func_219803_d(partialTicks, from.field_72449_c, to.field_72449_c);
        return new Vector3d(x, y, z);
    }

    /**
     * Normalizes the value when its squared length exceeds 1e-8; otherwise it uses the fallback,
     * and +Z when the fallback is null or also near zero.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        Vector3d candidate = value == null ? Vector3d.field_186680_a : value;
        if (candidate.func_189985_c() > 1.0E-8D) {
            return candidate.func_72432_b();
        }

        Vector3d safeFallback = fallback == null ? new Vector3d(0.0D, 0.0D, 1.0D) : fallback;
        return safeFallback.func_189985_c() > 1.0E-8D
                ? safeFallback.func_72432_b()
                : new Vector3d(0.0D, 0.0D, 1.0D);
    }

    /**
     * True for exactly four vanilla ice-type block constants; isTouchingIceBlock uses it to
     * trigger steam.
     */
    private static boolean isIceBlock(Block block) {
        return block == Blocks.field_150432_aD
                || block == Blocks.field_150403_cj
                || block == Blocks.field_205164_gk
                || block == Blocks.field_185778_de;
    }

    /**
     * Server-only. Sends one burst at the centre with an upward direction and a seed drawn from
     * the world's random source.
     */
    private static void spawnGreatBlastExplosionParticles(World world, Vector3d center) {
        if (!(world instanceof ServerWorld) || center == null) {
            return;
        }

        ServerWorld serverWorld = (ServerWorld) world;
        JutsuVisualBurstNetwork.send(
                serverWorld,
                32,
                center,
                new Vector3d(0.0D, 1.0D, 0.0D),
                1.0F,
                0,
                serverWorld.field_73012_v.nextInt(),
                96.0D);
    }

    private static LivingEntity requireEntityOwner(LivingEntity owner, String source) {
        if (owner == null) {
            throw new IllegalArgumentException(source + " requires a jutsu owner.");
        }
        return owner;
    }

    /**
     * The wire format is a presence flag followed by the UUID only when present;
     * readOptionalOwnerUuid reads the same shape.
     */
    private static void writeOptionalOwnerUuid(PacketBuffer buffer, UUID ownerUuid) {
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.func_179252_a(ownerUuid);
        }
    }

    private static UUID readOptionalOwnerUuid(PacketBuffer buffer) {
        return buffer.readBoolean() ? buffer.func_179253_g() : null;
    }

    /**
     * Without a UUID, the owner is the live living entity behind the id. With a UUID, the server
     * searches by UUID first, and otherwise the entity behind the id counts only if its UUID
     * matches, so a reused id cannot point at the wrong owner.
     */
    private static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
        Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
        if (ownerUuid == null) {
            return JutsuOwnerLifecycle.getLiveLivingOwner(world, byId);
        }
        if (world instanceof ServerWorld) {
            LivingEntity byUuid = JutsuOwnerLifecycle.findLiveLivingOwner(
                    (ServerWorld) world, ownerUuid);
            if (byUuid != null) {
                return byUuid;
            }
        }
        return ownerUuid.equals(byId == null ? null : byId.func_110124_au())
                ? JutsuOwnerLifecycle.getLiveLivingOwner(world, byId)
                : null;
    }

    private static UUID readOptionalSavedOwnerUuid(CompoundNBT compound) {
        return compound != null && compound.func_186855_b("Owner") ? compound.func_186857_a("Owner") : null;
    }

    /**
     * Accepts any numeric tag type and throws when the key is missing; the value is read back as
     * an int.
     */
    private static int readRequiredSavedInt(CompoundNBT compound, String key, String source) {
        if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing numeric field " + key + ".");
        }
        return compound.func_74762_e(key);
    }

    /**
     * Also rejects NaN and infinite values, so later range checks only see finite numbers.
     */
    private static float readRequiredSavedFloat(CompoundNBT compound, String key, String source) {
        if (!compound.func_150297_b(key, TAG_ANY_NUMERIC)) {
            throw new IllegalStateException(source + " is missing numeric field " + key + ".");
        }
        float value = compound.func_74760_g(key);
        if (!Float.isFinite(value)) {
            throw new IllegalStateException(source + " has non-finite numeric field " + key + ".");
        }
        return value;
    }

    /**
     * Booleans are stored as byte tags, so a missing byte tag throws.
     */
    private static boolean readRequiredSavedBoolean(CompoundNBT compound, String key, String source) {
        if (!compound.func_150297_b(key, TAG_BYTE)) {
            throw new IllegalStateException(source + " is missing boolean field " + key + ".");
        }
        return compound.func_74767_n(key);
    }

    private static String readRequiredSavedString(CompoundNBT compound, String key, String source) {
        if (!compound.func_150297_b(key, TAG_STRING)) {
            throw new IllegalStateException(source + " is missing string field " + key + ".");
        }
        return compound.func_74779_i(key);
    }

    /**
     * Required ids must be at least 0, while optional ids allow -1 for none; both checks throw
     * below their limit.
     */
    private static int requireEntityId(int entityId, String source) {
        if (entityId < 0) {
            throw new IllegalStateException(source + " is invalid: " + entityId + ".");
        }
        return entityId;
    }

    private static int requireOptionalEntityId(int entityId, String source) {
        if (entityId < -1) {
            throw new IllegalStateException(source + " is invalid: " + entityId + ".");
        }
        return entityId;
    }

    private static int requireOrbIndex(int index, String source) {
        if (index < 0 || index >= MAX_ORBS) {
            throw new IllegalStateException(source + " has invalid Scorch orb index "
                    + index + ".");
        }
        return index;
    }

    /**
     * Allows 0 through MAX_ORBS links.
     */
    private static int requireOrbLinkCount(int count, String source) {
        if (count < 0 || count > MAX_ORBS) {
            throw new IllegalStateException(source + " has invalid Scorch orb link count "
                    + count + ".");
        }
        return count;
    }

    private static int requireScorchOrbState(int state, String source) {
        if (state < ScorchOrbEntity.STATE_ORBIT
                || state > ScorchOrbEntity.STATE_CONSUMED) {
            throw new IllegalStateException(source + " has invalid Scorch orb state "
                    + state + ".");
        }
        return state;
    }

    private static int requireGreatBlastState(int state, String source) {
        if (state < GreatSteamingBlastEntity.STATE_COMBINE
                || state > GreatSteamingBlastEntity.STATE_EXPLODING) {
            throw new IllegalStateException(source + " has invalid Great Steaming Blast state "
                    + state + ".");
        }
        return state;
    }

    private static int requireScorchImpactVfxType(int type, String source) {
        if (type != IMPACT_VFX_HIT && type != IMPACT_VFX_EXPLOSION) {
            throw new IllegalStateException(source + " has invalid impact VFX type "
                    + type + ".");
        }
        return type;
    }

    private static int requireNonNegativeInt(int value, String source) {
        if (value < 0) {
            throw new IllegalStateException(source + " is invalid: " + value + ".");
        }
        return value;
    }

    /**
     * Requires a finite radius greater than 0 and at most 32.
     */
    private static float requireScorchImpactRadius(float value, String source) {
        if (!Float.isFinite(value) || value <= 0.0F || value > MAX_IMPACT_VFX_RADIUS) {
            throw new IllegalStateException(source + " has invalid impact radius "
                    + value + ".");
        }
        return value;
    }

    private static float requireScorchDamage(float value, String source) {
        if (value < 0.0F || value > EXTREMELY_STEAMING_MURDER_MAX_ORB_DAMAGE) {
            throw new IllegalStateException(source + " is invalid: " + value + ".");
        }
        return value;
    }

    private static ScorchOrbControllerEntity requireController(ScorchOrbControllerEntity controller,
                                                               String source) {
        if (controller == null) {
            throw new IllegalArgumentException(source + " requires a Scorch Orb controller.");
        }
        return controller;
    }

    private static GreatSteamingBlastEntity requireGreatBlast(GreatSteamingBlastEntity great,
                                                              String source) {
        if (great == null) {
            throw new IllegalArgumentException(source + " requires a Great Steaming Blast entity.");
        }
        return great;
    }

    /**
     * Throws on null, empty or unregistered ids, so any id that passes is known to resolve in the
     * registry.
     */
    private static String requireRequirementId(String requirementId, String source) {
        if (requirementId == null || requirementId.isEmpty()) {
            throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
        }
        if (JutsuRequirementRegistry.get(requirementId) == null) {
            throw new IllegalStateException(source
                    + " received unregistered jutsu requirement id "
                    + requirementId + ".");
        }
        return requirementId;
    }

    /**
     * Reads the cooldown from the registered requirement; the id check above makes the lookup
     * non-null.
     */
    private static int requireCooldownTicks(String requirementId, String source) {
        JutsuRequirement requirement = JutsuRequirementRegistry.get(
                requireRequirementId(requirementId, source));
        return requirement.getCooldownTicks();
    }
    /**
     * Rejects null, dead or spectator targets and the owner itself. With an owner, it also rejects
     * targets ClanMissionSystem blocks, NPC friendly-fire pairs, and teammates. A null owner skips
     * every owner-relative check.
     */
    static boolean isValidTarget(Entity owner, LivingEntity target) {
        if (target == null || !target.func_70089_S() || target == owner || target.func_175149_v()) {
            return false;
        }
        if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
            return false;
        }
        if (owner != null && ShinobiNpcFriendlyFireSystem
                .shouldBlockNpcInteraction(owner, target)) {
            return false;
        }
        if (target instanceof PlayerEntity && ((PlayerEntity) target).func_175149_v()) {
            return false;
        }
        return owner == null || !owner.func_184191_r(target);
    }

    /**
     * Sets hurt-resistance to 0 so repeated small hits land despite invulnerability frames. After
     * a hit it can put back the target's motion and velocity-changed flag, which cancels
     * knockback. On a miss it restores the old hurt-resistance; after a hit the value set by the
     * attack stays.
     */
    private static boolean attackBypassingLocalIFrames(LivingEntity target, DamageSource source,
                                                       float damage, boolean preserveMotion) {
        int previousHurtResistantTime = target.field_70172_ad;
        Vector3d previousMotion = preserveMotion ? target.func_213322_ci() : Vector3d.field_186680_a;
        boolean previousVelocityChanged = target.field_70133_I;

        target.field_70172_ad = 0;
        boolean hit = target.func_70097_a(source, damage);
        if (hit && preserveMotion) {
            target.func_213317_d(previousMotion);
            target.field_70133_I = previousVelocityChanged;
        }
        if (!hit) {
            target.field_70172_ad = previousHurtResistantTime;
        }
        return hit;
    }

    private static boolean attackWithMinimalKnockback(LivingEntity target, DamageSource source,
                                                      float damage, Vector3d center) {
        int previousHurtResistantTime = target.field_70172_ad;
        Vector3d previousMotion = target.func_213322_ci();

        target.field_70172_ad = 0;
        boolean hit = target.func_70097_a(source, damage);
        if (!hit) {
            target.field_70172_ad = previousHurtResistantTime;
            return false;
        }

        Vector3d away = target.func_213303_ch().func_178788_d(center == null ? target.func_213303_ch() : center);
        Vector3d nudge = away.func_189985_c() < 1.0E-6D
                ? Vector3d.field_186680_a
                : away.func_72432_b().func_186678_a(0.045D);
        target.func_213317_d(previousMotion.func_72441_c(nudge.field_72450_a, 0.018D, nudge.field_72449_c));
        target.field_70133_I = true;
        return true;
    }

}
