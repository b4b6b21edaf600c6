/*
 * Runs an NPC wire jutsu as a short-lived entity: castNpc checks range and status, spawns a
 * WhipEntity and records it under its caster, and the entity's server tick then walks a fixed
 * timeline of wind-up, lash, wrap, timed hold and snap. Two static maps are the shared state:
 * BY_CASTER tells whether a caster is busy and lets the damage handler add up the caster's
 * incoming damage, while BY_TARGET groups wrapped wires by target UUID so that a second wire binds
 * both. Snap and server-side removal both call release to drop the wire from the maps, and world
 * unload and server stop clear whatever is left. The client only mirrors the synced ids, ticks and
 * age for rendering.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.KiriWaterWhipRenderer;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Kiri Style — Water Whip: an NPC jutsu whose wire wraps a target, slows it and
 * conducts lightning shocks during the hold. The wire snaps when the target leaves
 * range or sight, when its lifetime runs out, or when the caster takes enough damage.
 * A second wire wrapped on the same target roots and silences it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class KiriWaterWhip {

    /** Id of this jutsu on the NPC cast path. */
    public static final String NPC_JUTSU_ID = "npc_water_whip";

    /** Wind-up ticks before the lash. */
    public static final int TELL_TICKS = 6;
    /** Ticks the lash travels after the wind-up before it wraps. */
    public static final int LASH_TICKS = 3;
    /** Ticks the target stays wrapped. */
    public static final int HOLD_TICKS = 60;
    /** Lightning engages this many ticks into the hold. */
    public static final int CONDUCT_DELAY_TICKS = 20;
    /** Ticks between conduit bursts. */
    public static final int CONDUCT_INTERVAL_TICKS = 10;

    /**
     * canCastNpc only allows a cast when the caster-target distance lies within this inclusive
     * band of 3 to 9 blocks.
     */
    public static final double CAST_MIN_RANGE = 3.0;
    public static final double CAST_MAX_RANGE = 9.0;
    /** Caster-target distance beyond which the wire snaps. */
    public static final double SNAP_RANGE = 12.0;
    /** Share of the caster's max health that, taken as damage while whipping, snaps the wire. */
    public static final double BREAK_DAMAGE_SHARE = 0.06;

    /**
     * Base shock damage per burst; the level scaling is applied by KiriWaterWhipMath.shockDamage.
     */
    public static final float SHOCK_DAMAGE = 1.6F;
    /**
     * Slow strength and source tag passed to StatusController each time holdTarget reapplies the
     * slow.
     */
    public static final int SLOW_AMPLIFIER = 2;
    public static final String SLOW_SOURCE = "kiri_water_whip";
    public static final int COOLDOWN_TICKS = 160;
    /** Maximum age before the wire snaps. */
    public static final int LIFETIME_TICKS = 77;

    /** targetUUID → wires currently wrapped on them (for partner rooting). */
    private static final Map<UUID, Set<WhipEntity>> BY_TARGET = new HashMap<>();
    /** caster → live wire. */
    private static final Map<LivingEntity, WhipEntity> BY_CASTER = new WeakHashMap<>();

    private KiriWaterWhip() {}

    /**
     * The wire entity type: it sends no velocity updates, is tracked within 64 blocks with updates
     * every 3 ticks, and has a 0.2 by 0.2 box. The custom client factory lets the client build it
     * from the spawn packet.
     */
    public static final EntityType<WhipEntity> WHIP = (EntityType<WhipEntity>) (EntityType<?>)
            EntityType.Builder.<WhipEntity>func_220322_a(WhipEntity::new, EntityClassification.MISC)
                    .setShouldReceiveVelocityUpdates(false)
                    .setTrackingRange(64).setUpdateInterval(3)
                    .setCustomClientFactory(WhipEntity::new)
                    .func_220321_a(0.2F, 0.2F)
                    .func_206830_a("npc_water_whip").setRegistryName("npc_water_whip");

    // ---------------------------------------------------------------
    //  Cast entry
    // ---------------------------------------------------------------

    public static boolean isWhipping(@Nullable LivingEntity caster) {
        // A caster counts as whipping only while a wire is mapped to it and that wire is still
        // alive, so a removed wire left in the map does not block a new cast.
        WhipEntity whip = caster == null ? null : BY_CASTER.get(caster);
        return whip != null && whip.func_70089_S();
    }

    /** Pre-checks for an NPC cast. */
    public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                     @Nullable LivingEntity target) {
        // Casting is server-only, and both entities must be alive and in the same world.
        if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
                || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p) return false;
        // A caster that already has a live wire, is scripted, is riding, or is rooted or silenced
        // cannot start a wire.
        if (isWhipping(npc) || StoryKitMoves.isScripted(npc) || npc.func_184218_aH()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) return false;
        // For example, a target 10 blocks away fails the 9-block maximum even if visible; a target
        // 5 blocks away also needs a clear line of sight.
        double range = npc.func_70032_d(target);
        return range >= CAST_MIN_RANGE && range <= CAST_MAX_RANGE && npc.func_70685_l(target);
    }

    public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCastNpc(npc, target)) return false;
        // The synced owner and target ids are what both sides use to resolve the two ends; the
        // target UUID and the caster's health at cast time are kept on the server only.
        WhipEntity whip = new WhipEntity(WHIP, npc.field_70170_p);
        whip.func_184212_Q().func_187227_b(WhipEntity.OWNER_ID, npc.func_145782_y());
        whip.func_184212_Q().func_187227_b(WhipEntity.TARGET_ID, target.func_145782_y());
        whip.targetUuid = target.func_110124_au();
        whip.startHealth = npc.func_110143_aJ();
        // Spawn 1.4 blocks above the caster's feet; from the first tick on, the entity is moved to
        // 0.6 of the owner's height.
        whip.func_70107_b(npc.func_226277_ct_(),
                npc.func_226278_cu_() + 1.4, npc.func_226281_cx_());
        // If the world refuses the entity, nothing is registered, so BY_CASTER never points at a
        // wire that was not added.
        if (!npc.field_70170_p.func_217376_c(whip)) return false;
        BY_CASTER.put(npc, whip);
        // Holds the caster's next cast back by at least 6 + 3 + 4 = 13 ticks, the wind-up and lash
        // plus a margin, without shortening a longer cooldown that is already running.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), TELL_TICKS + LASH_TICKS + 4));
        NpcFightRuntime.bark(npc, "whip");
        // The lash crack.
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187806_ee,
                npc.func_213303_ch().func_72441_c(0.0, 1.4, 0.0), 0.6F, 1.4F);
        return true;
    }

    /** Counts the other live wires currently wrapped on the same target. */
    static int partners(WhipEntity self, UUID targetUuid) {
        // Returns 0 when no wire on this target has wrapped yet; otherwise only other wires that
        // are alive and still wrapped (not snapped) are counted.
        Set<WhipEntity> set = BY_TARGET.get(targetUuid);
        if (set == null) return 0;
        int count = 0;
        for (WhipEntity other : set) {
            if (other != self && other.func_70089_S() && other.isWrapped()) count++;
        }
        return count;
    }

    /**
     * These three helpers only forward to KiriWaterWhipMath so that the renderer and the tick
     * share one set of timing and damage rules.
     */
    public static float lashProgress(float ageTicks) {
        return KiriWaterWhipMath.lashProgress(ageTicks);
    }

    public static boolean conductsOn(int tick) {
        return KiriWaterWhipMath.conductsOn(tick);
    }

    public static float shockDamage(float levelDamageScale) {
        return KiriWaterWhipMath.shockDamage(levelDamageScale);
    }

    /**
     * Runs at lowest priority so the amount seen is the one left after other handlers have
     * adjusted or cancelled the hit; cancelled and zero hits are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (BY_CASTER.isEmpty() || event.isCanceled() || event.getAmount() <= 0.0F) return;
        // Only damage to an entity that currently owns a wire is counted, and the total builds up
        // over all hits taken since the cast.
        WhipEntity whip = BY_CASTER.get(event.getEntityLiving());
        if (whip == null || !whip.func_70089_S()) return;
        whip.damageTaken += event.getAmount();
        // With 40 max health, the threshold is 40 × 0.06 = 2.4, so hits of 1.5 and then 1.0 snap
        // the wire on the second hit.
        if (whip.damageTaken
                >= event.getEntityLiving().func_110138_aP() * BREAK_DAMAGE_SHARE) {
            whip.snap();
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Client worlds are skipped; on a server world unload, every caster and wire in that world
        // leaves the maps, and target sets left empty are dropped.
        if (event.getWorld() == null || event.getWorld().func_201670_d()) return;
        BY_CASTER.keySet().removeIf(caster -> caster.field_70170_p == event.getWorld());
        BY_TARGET.values().forEach(set -> set.removeIf(w -> w.field_70170_p == event.getWorld()));
        BY_TARGET.values().removeIf(Set::isEmpty);
    }

    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        // Clears both static maps so that no entities from a stopped server stay referenced.
        BY_CASTER.clear();
        BY_TARGET.clear();
    }

    /** The wire entity; all hit logic runs on the server. */
    public static final class WhipEntity extends Entity
            implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
            NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
        /**
         * All five values are synced to clients; OWNER_ID and TARGET_ID hold entity ids, and -1
         * means unset.
         */
        static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(WhipEntity.class,
                DataSerializers.field_187192_b);
        static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(WhipEntity.class,
                DataSerializers.field_187192_b);
        /** Entity age when the wire wrapped; -1 until then. */
        static final DataParameter<Integer> WRAP_TICK = EntityDataManager.func_187226_a(WhipEntity.class,
                DataSerializers.field_187192_b);
        /** Release tick; -1 while held. */
        static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(WhipEntity.class,
                DataSerializers.field_187192_b);
        /** Server age mirrored so the client renderer stays in step. */
        static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(WhipEntity.class,
                DataSerializers.field_187192_b);

        /**
         * Server-side state: targetUuid keys BY_TARGET, damageTaken is added to by onLivingDamage,
         * and bound makes bind run once.
         */
        @Nullable
        UUID targetUuid;
        float startHealth;
        float damageTaken;
        private boolean bound;

        /**
         * Client spawn path; the synced fields are filled afterwards by readSpawnData.
         */
        public WhipEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(KiriWaterWhip.WHIP, world);
        }

        public WhipEntity(EntityType<? extends WhipEntity> type, World world) {
            // The wire has no physics: noclip, no gravity, and it is rendered even when its own
            // small box is off-screen.
            super(type, world);
            this.field_70145_X = true;
            this.func_189654_d(true);
            this.field_70158_ak = true;
        }

        @Override
        protected void func_70088_a() {
            // Defaults say not wrapped and not ended, with no owner or target until castNpc sets
            // them.
            this.field_70180_af.func_187214_a(OWNER_ID, -1);
            this.field_70180_af.func_187214_a(TARGET_ID, -1);
            this.field_70180_af.func_187214_a(WRAP_TICK, -1);
            this.field_70180_af.func_187214_a(END_TICK, -1);
            this.field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        @Nullable
        public LivingEntity getOwnerEntity() {
            // Both ends are looked up by entity id in this entity's world each call, so they
            // resolve to null once the entity is gone or not loaded on that side.
            Entity entity = this.field_70170_p.func_73045_a(
                    this.field_70180_af.func_187225_a(OWNER_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Nullable
        public LivingEntity getTargetEntity() {
            Entity entity = this.field_70170_p.func_73045_a(
                    this.field_70180_af.func_187225_a(TARGET_ID));
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        public int getOwnerId() {
            return this.field_70180_af.func_187225_a(OWNER_ID);
        }

        public boolean isWrapped() {
            // Wrapped means a wrap tick has been set and no end tick yet, so a snapped wire stops
            // counting as wrapped at once.
            return this.field_70180_af.func_187225_a(WRAP_TICK) >= 0
                    && this.field_70180_af.func_187225_a(END_TICK) < 0;
        }

        public int getWrapTick() {
            return this.field_70180_af.func_187225_a(WRAP_TICK);
        }

        public int getEndTick() {
            return this.field_70180_af.func_187225_a(END_TICK);
        }

        /**
         * Takes render-time age, so with a wrap at age 9 the lightning visuals begin from age 29.
         */
        public boolean isConducting(float ageTicks) {
            int wrap = getWrapTick();
            return wrap >= 0 && getEndTick() < 0
                    && ageTicks - wrap >= CONDUCT_DELAY_TICKS;
        }

        @Override
        @Nullable
        public float[] storyPoseRig(float ageTicks) {
            // Pose rig 7 is driven by the current age and by the end tick as a float, or -1 while
            // the wire is still held.
            int end = getEndTick();
            return StoryKitPoseMath.rig(7, ageTicks, end < 0 ? -1.0F : end);
        }

        /** World position of the caster's right hand, where the wire attaches. */
        @Nullable
        public Vector3d handPoint(float partialTicks) {
            // Without an owner there is no hand to attach to, so callers fall back to other
            // directions.
            LivingEntity owner = getOwnerEntity();
            if (owner == null) return null;
            float base = this.field_70173_aa + partialTicks;
            float[] rig = storyPoseRig(base);
            // If no rig comes back for this age, the pose at age 20 is used so that there is
            // always a hand position.
            if (rig == null) rig = StoryKitPoseMath.rig(7, 20.0F, -1.0F);
            double[] local = StoryKitPoseMath.rightHand(rig);
            // The rig is laid out for a body 1.8 blocks tall, so an owner 0.9 tall halves every
            // hand offset.
            double scale = owner.func_213302_cg() / 1.8;
            // The client uses body yaw interpolated by partial ticks for smooth frames; the server
            // uses the current body yaw.
            float yaw = this.field_70170_p.field_72995_K
                    ? MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq)
                    : owner.field_70761_aq;
            double rad = Math.toRadians(yaw);
            // Local axes: +X = shoulder-to-shoulder (right), +Z = forward.
            Vector3d fwd = new Vector3d(-Math.sin(rad), 0.0, Math.cos(rad));
            // At yaw 0 these give forward (0, 0, 1) and right (-1, 0, 0); the hand offset is then
            // laid onto the owner's interpolated feet along right, up and forward.
            Vector3d right = new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
            Vector3d feet = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_()));
            return feet.func_178787_e(right.func_186678_a(local[0] * scale))
                    .func_72441_c(0.0, local[1] * scale, 0.0)
                    .func_178787_e(fwd.func_186678_a(local[2] * scale));
        }

        @Nullable
        public Vector3d targetPoint(float partialTicks) {
            LivingEntity target = getTargetEntity();
            if (target == null) return null;
            // Aims at 0.58 of the target's height above its interpolated feet, near the chest.
            return new Vector3d(
                    MathHelper.func_219803_d(partialTicks, target.field_70169_q, target.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, target.field_70167_r, target.func_226278_cu_())
                            + target.func_213302_cg() * 0.58,
                    MathHelper.func_219803_d(partialTicks, target.field_70166_s, target.func_226281_cx_()));
        }

        /** Cut the wire (distance limit / owner loss / HP break / lifetime). */
        void snap() {
            // Server-only and idempotent: once an end tick is stored, later calls do nothing.
            if (this.field_70170_p.field_72995_K || getEndTick() >= 0) return;
            // The entity stays alive after snapping so that clients can play the release from
            // END_TICK; the tick removes it a few ticks later.
            this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
            LivingEntity owner = getOwnerEntity();
            Vector3d at = targetPoint(1.0F);
            if (owner != null && at != null) {
                RockLeeTaijutsu.burstAt(owner, 24, at, new Vector3d(0, 1, 0), 0.6F, 0);
                RockLeeTaijutsu.sound(owner, SoundEvents.field_187547_bF, at, 0.7F, 1.3F);
            }
            // The maps are cleared right away, so the snapped wire no longer counts as a partner
            // or makes its caster busy.
            release();
        }

        private void release() {
            // Only wires that wrapped were added to BY_TARGET; removing a wire that was never
            // added just finds no entry.
            if (this.targetUuid != null) {
                Set<WhipEntity> set = BY_TARGET.get(this.targetUuid);
                if (set != null) {
                    set.remove(this);
                    if (set.isEmpty()) BY_TARGET.remove(this.targetUuid);
                }
            }
            LivingEntity owner = getOwnerEntity();
            // The caster mapping is only removed if it still points at this wire, so a newer wire
            // from the same caster is not unregistered.
            if (owner != null && BY_CASTER.get(owner) == this) BY_CASTER.remove(owner);
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            // Motion is zeroed and the entity follows the owner every tick on both sides.
            this.func_213317_d(Vector3d.field_186680_a);

            LivingEntity owner = getOwnerEntity();
            if (owner != null) {
                this.func_70107_b(owner.func_226277_ct_(),
                        owner.func_226278_cu_() + owner.func_213302_cg() * 0.6,
                        owner.func_226281_cx_());
            }

            if (this.field_70170_p.field_72995_K) {
                // The client age is only ever raised to the synced server age, so a client that
                // starts late catches up and never runs backwards.
                this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
                if (owner != null) {
                    DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                            () -> () -> KiriWaterWhipRenderer.tickClient(this));
                }
                return;
            }

            // The age is synced before the early returns below, so clients get it every tick,
            // snapped or not.
            this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
            LivingEntity target = getTargetEntity();
            int end = getEndTick();
            // After a snap, the wire is removed once its age passes the end tick plus 6; a snap at
            // age 40 is removed on the tick where age is 47.
            if (end >= 0) {
                if (this.field_70173_aa > end + 5 + 1) this.func_70106_y();
                return;
            }
            // Losing either end, a world change or passing LIFETIME_TICKS snaps the wire. With the
            // wrap at age 9 and a 60-tick hold, the hold limit ends it at age 69, before this
            // check fires.
            if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p
                    || target == null || !target.func_70089_S()
                    || target.field_70170_p != this.field_70170_p
                    || this.field_70173_aa > LIFETIME_TICKS) {
                snap();
                return;
            }
            // A rooted caster whose wire is not yet bound, or a silenced caster, loses the wire.
            boolean stunned = (CombatControlStatusSystem.isMovementRooted(owner) && !this.bound)
                    || CombatControlStatusSystem.isJutsuSilenced(owner);
            // Line of sight is only required after the wind-up; distance over 12 blocks snaps the
            // wire at any stage.
            if (stunned || owner.func_70032_d(target) > SNAP_RANGE
                    || (this.field_70173_aa > TELL_TICKS && !owner.func_70685_l(target))) {
                snap();
                return;
            }

            // Ages 0 to 6 are the wind-up.
            if (this.field_70173_aa <= TELL_TICKS) {
                // Wind-up: face the target; the lash sound plays on the last wind-up tick.
                if (owner instanceof ShinobiNpcEntity.CustomEntity) {
                    ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) owner;
                    // The NPC's path is cleared and its yaw, head yaw and body yaw are all turned
                    // toward the target, so it stands still and faces the target during the
                    // wind-up.
                    npc.func_70661_as().func_75499_g();
                    float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
                    npc.field_70177_z = yaw;
                    npc.field_70759_as = yaw;
                    npc.field_70761_aq = yaw;
                }
                // The lash sound plays once, at age 6.
                if (this.field_70173_aa == TELL_TICKS) {
                    RockLeeTaijutsu.sound(owner, SoundEvents.field_187730_dW,
                            owner.func_213303_ch().func_72441_c(0, 1.5, 0), 0.8F, 1.5F);
                }
                return;
            }

            int wrap = getWrapTick();
            if (wrap < 0) {
                // Lash in flight; wrap once it lands.
                if (this.field_70173_aa < TELL_TICKS + LASH_TICKS) return;
                wrap(owner, target);
                return;
            }

            // Hold ticks count from the wrap: hold 0 is the wrap tick, and hold 60 snaps the wire.
            int hold = this.field_70173_aa - wrap;
            if (hold >= HOLD_TICKS) {
                snap();
                return;
            }
            holdTarget(owner, target, hold);
        }

        private void wrap(LivingEntity owner, LivingEntity target) {
            // An illegal hit snaps the wire instead of wrapping.
            if (!YugitoMouseHairball.legalHit(owner, target)) {
                snap();
                return;
            }
            // The wire is added to BY_TARGET only after WRAP_TICK is set, so partners sees it as
            // wrapped at once.
            this.field_70180_af.func_187227_b(WRAP_TICK, this.field_70173_aa);
            if (this.targetUuid == null) this.targetUuid = target.func_110124_au();
            BY_TARGET.computeIfAbsent(this.targetUuid, key -> new HashSet<>()).add(this);

            Vector3d at = targetPoint(1.0F);
            if (at != null) {
                // The impact burst points from the caster toward the target.
                RockLeeTaijutsu.burstAt(owner, 24, at, at.func_178788_d(owner.func_213303_ch()), 0.8F, 0);
                RockLeeTaijutsu.sound(owner, SoundEvents.field_204328_gh, at, 0.8F, 1.2F);
            }
            // Partner rooting: this wire finds another live wire already on the target.
            if (partners(this, this.targetUuid) > 0) bind(owner, target);
            // ...and any wire that was already wrapped binds now as well.
            for (WhipEntity other : new HashSet<>(BY_TARGET.getOrDefault(this.targetUuid,
                    new HashSet<>()))) {
                if (other != this && other.func_70089_S() && other.isWrapped() && !other.bound) {
                    LivingEntity otherOwner = other.getOwnerEntity();
                    if (otherOwner != null) other.bind(otherOwner, target);
                }
            }
        }

        private void bind(LivingEntity owner, LivingEntity target) {
            // Each wire binds at most once, so the root and silence are not reapplied on every new
            // partner.
            if (this.bound) return;
            this.bound = true;
            // The root lasts for what remains of this wire's hold, at least 10 ticks; a wire that
            // wrapped at age 9 and binds at age 30 gives 60 - 21 = 39 ticks.
            int remaining = Math.max(10, HOLD_TICKS - (this.field_70173_aa - Math.max(0, getWrapTick())));
            // The root and silence are applied only if the hostile impact is legal; the bound flag
            // and the bark are set either way.
            if (YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target)) {
                CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target, remaining,
                        target.func_213303_ch());
            }
            if (owner instanceof ShinobiNpcEntity.CustomEntity) {
                NpcFightRuntime.bark((ShinobiNpcEntity.CustomEntity) owner, "bound");
            }
        }

        private void holdTarget(LivingEntity owner, LivingEntity target, int hold) {
            // Keep the held target slowed.
            if (hold % 10 == 1) {
                // Reapplied at holds 1, 11, 21 and so on for 14 ticks each, so every application
                // outlasts the 10-tick gap and the slow never lapses during the hold.
                StatusController.applyMovementSlow(target, 14, SLOW_AMPLIFIER, SLOW_SOURCE);
            }
            // This is the cue when lightning engages.
            if (hold == CONDUCT_DELAY_TICKS) {
                RockLeeTaijutsu.sound(owner, SoundEvents.field_187752_dd,
                        owner.func_213303_ch().func_72441_c(0, 1.4, 0), 0.35F, 1.8F);
            }
            // Which hold ticks fire a burst is decided by KiriWaterWhipMath.conductsOn.
            if (conductsOn(hold)) {
                // Lightning shock down the wire, scaled by the NPC's level.
                float levelScale = owner instanceof ShinobiNpcEntity.CustomEntity
                        ? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner) : 1.0F;
                // Clear hurt invulnerability for the shock; restore it if the hit didn't land.
                int fireTime = target.field_70172_ad;
                target.field_70172_ad = 0;
                boolean hit = ShinobiDamageFeedbackAttribution.attack(owner, target,
                        ElementalJutsuDamage.lightningBall(owner), shockDamage(levelScale));
                if (!hit) target.field_70172_ad = fireTime;
                Vector3d at = targetPoint(1.0F);
                if (at != null) {
                    // Lightning VFX on the target plus a burst along the wire from the hand.
                    LightningStyleVfxEntity.spawnFor(owner, this.field_70170_p, 8, at,
                            at.func_72441_c(0, target.func_213302_cg() * 0.4, 0),
                            Math.max(0.6F, target.func_213311_cf()), 10,
                            this.field_70146_Z.nextInt());
                    // The burst along the wire points from the caster's hand to the target, or
                    // straight up when there is no hand position.
                    Vector3d hand = handPoint(1.0F);
                    RockLeeTaijutsu.burstAt(owner, 35, at,
                            hand == null ? new Vector3d(0, 1, 0) : at.func_178788_d(hand), 0.7F, 0);
                    RockLeeTaijutsu.sound(owner, SoundEvents.field_187752_dd, at, 0.3F, 2.0F);
                }
            }
        }

        @Override
        public void func_70106_y() {
            // Removal on the server also calls release, so a wire removed without snapping still
            // leaves both maps.
            if (!this.field_70170_p.field_72995_K) release();
            super.func_70106_y();
        }

        @Override
        @Nullable
        public Entity privacyCaster() {
            // Only NPC owners are reported for encounter privacy; other owners give null.
            LivingEntity owner = getOwnerEntity();
            return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
        }

        @Override
        public boolean func_70097_a(DamageSource source, float amount) {
            // The wire cannot be damaged, cannot be collided with and cannot be pushed.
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
        protected void func_70037_a(CompoundNBT nbt) {
            // A wire loaded from saved data removes itself, and the save hook below returns false,
            // so wires never outlive a session.
            this.func_70106_y();
        }

        @Override
        protected void func_213281_b(CompoundNBT nbt) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT nbt) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            // Uses the Forge spawn packet so that writeSpawnData and readSpawnData run on spawn.
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // Writes owner id, target id and age in this order; readSpawnData must read them in
            // the same order.
            buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
            buffer.func_150787_b(this.field_70180_af.func_187225_a(TARGET_ID));
            buffer.func_150787_b(this.field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            // The spawn payload must be present and fully used; the age read from it is clamped to
            // 0 through 87.
            StrictPacketValidator.requirePayload(buffer, "Water Whip spawn data");
            this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
            this.field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
            this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 87);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Water Whip spawn data");
        }
    }
}
