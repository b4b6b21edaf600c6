package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.item.MoonGauntletItemRenderer;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.inventory.EquipmentSlotType;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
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
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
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
 * ISHIDATE's <b>Petrification Gauntlet</b> — an NPC close-quarters grab.
 *
 * <p>After a rooted windup the wielder lunges along a frozen heading; the first
 * legal target the hand reaches takes one grip hit, gains a petrification stack
 * and is held under a {@link CombatControlStatusSystem} full stun. A completed
 * hold adds another stack. Stacks slow the victim; at the brittle threshold the
 * next qualifying hit shatters the stone for amplified damage.</p>
 *
 * <p>The stone is shown by a {@link CrustEntity} shell riding the victim, which
 * clients look up through {@link #clientCrust}.</p>
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MoonPetrificationGauntlet {

    /** Acceptance dispatcher key. */
    public static final String ID = "npc_petrification_gauntlet";

    private static final String CONTROL_SOURCE = "npc_petrification_gauntlet";

    /** Source tag for the stack-scaled non-stacking slow. */
    private static final String SLOW_SOURCE = "npc_petrify";

    // ---- the visible stone (CrustEntity) -------------------------------------

    public static final EntityType<CrustEntity> CRUST = (EntityType<CrustEntity>) (EntityType<?>) EntityType.Builder.
            <CrustEntity>func_220322_a(CrustEntity::new, EntityClassification.MISC)
            .setShouldReceiveVelocityUpdates(false)
            .setTrackingRange(64)
            .setUpdateInterval(3)
            .setCustomClientFactory(CrustEntity::new)
            .func_220321_a(0.2f, 0.2f)
            .func_206830_a("npc_petrify_crust").setRegistryName("npc_petrify_crust");
    private static final int MAX_LIFETIME_TICKS = 2_400; // 2 min safety end for an orphaned shell

    // ---- state ---------------------------------------------------------------

    /** One in-flight grab per wielder, ticked until it ends. */
    private static final Map<ShinobiNpcEntity.CustomEntity, Grab> GRABS = new WeakHashMap<>();
    /** Per-victim petrification (server side). */
    private static final Map<LivingEntity, Petrify> PETRIFIED = new WeakHashMap<>();
    /**
     * True while the gauntlet delivers its OWN hit (the {@link #seize} landing),
     * so the hurt and attack handlers leave that hit alone.
     */
    private static boolean applyingGrip;

    /**
     * Client only: the live crust shell per target entity id. A fresher shell
     * replaces a dead or ending one.
     */
    private static final Map<Integer, CrustEntity> CLIENT_CRUSTS = new HashMap<>();

    /** Registry path of the gauntlet item. */
    public static final String GAUNTLET_ITEM_ID = ID;
    @Nullable
    private static Item gauntletItem;

    /**
     * The petrification gauntlet item, drawn client-side by
     * {@link MoonGauntletItemRenderer}. The renderer is client-only; the item
     * class stays inert on the server.
     */
    public static final class GauntletItem extends Item {

        public GauntletItem() {
            super(rendered(new Item.Properties().func_200917_a(1)));
            setRegistryName(new ResourceLocation("iceeramen", GAUNTLET_ITEM_ID));
        }
    }

    private static Item.Properties rendered(Item.Properties properties) {
        // The renderer class stays behind DistExecutor so the server never loads it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GauntletClientOnly.attach(properties));
        return properties;
    }

    /** Client-only renderer attachment, resolved only behind DistExecutor. */
    private static final class GauntletClientOnly {

        private static void attach(Item.Properties properties) {
            properties.setISTER(() -> () -> MoonGauntletItemRenderer.INSTANCE);
        }
    }

    /** Item factory for the gauntlet's deferred registration. */
    static Item createItem() {
        gauntletItem = new GauntletItem();
        return gauntletItem;
    }

    /** Whether this stack is the petrification gauntlet. */
    public static boolean isGauntlet(@Nullable ItemStack stack) {
        return stack != null && !stack.func_190926_b()
                && stack.func_77973_b() instanceof GauntletItem;
    }

    /** Gives the story ISHIDATE the gauntlet when his main hand is empty. */
    private static void ensureGauntlet(ShinobiNpcEntity.CustomEntity npc) {
        // Only the "story_ishidate" template is equipped, and only once the item exists.
        if (gauntletItem == null || !"story_ishidate".equals(npc.getTemplateId())) {
            return;
        }
        if (!npc.func_184614_ca().func_190926_b()) {
            return;
        }
        npc.func_184201_a(EquipmentSlotType.MAINHAND, new ItemStack(gauntletItem));
        npc.func_184642_a(EquipmentSlotType.MAINHAND, 0.0F);
    }

    /**
     * The live {@link CrustEntity} shell on a target in this client's world, if
     * any. Reads only client RAM.
     */
    @Nullable
    public static CrustEntity clientCrust(@Nullable LivingEntity target) {
        if (target == null || CLIENT_CRUSTS.isEmpty()) {
            return null;
        }
        CrustEntity crust = CLIENT_CRUSTS.get(target.func_145782_y());
        if (crust == null) {
            return null;
        }
        // Prune a dead or foreign-world entry so a fresh shell can take its place.
        if (!crust.func_70089_S() || crust.field_70170_p != target.field_70170_p) {
            // The entry is pruned so that the next shell registered for this id can take the slot.
            CLIENT_CRUSTS.remove(target.func_145782_y());
            return null;
        }
        return crust;
    }

    /** A grab in flight for one wielder. */
    private static final class Grab {
        final UUID target;
        final long start;
        final int windup;
        /** The pose driving the grab animation, or null when none started. */
        @Nullable final StoryKitPose.PoseEntity pose;
        /**
         * Unit heading toward the target, re-aimed during the windup and frozen
         * once the lunge opens, so the lunge flies a straight line.
         */
        double headingX;
        double headingZ;
        boolean lunging;
        /** Ticks since the lunge opened. */
        int lungeTicks;
        @Nullable UUID held;
        long holdUntil;
        boolean done;
        long endAt;

        Grab(UUID target, long start, int windup, @Nullable StoryKitPose.PoseEntity pose) {
            this.target = target;
            this.start = start;
            this.windup = windup;
            this.pose = pose;
        }
    }

    /** One victim's petrification. */
    private static final class Petrify {
        UUID caster;
        /** The caster entity, when known. */
        @Nullable ShinobiNpcEntity.CustomEntity casterEntity;
        int stacks;
        long refreshedAt;
        long brittleUntil;
        /** The visible shell; null when the world refused it. The stacks, not the
         *      shell, decide whether the victim is petrified. */
        @Nullable CrustEntity crust;
    }

    private MoonPetrificationGauntlet() {
    }

    /** Whether this NPC has a grab in progress. */
    public static boolean isActing(@Nullable LivingEntity npc) {
        // The type test keeps the map lookup limited to grab wielders.
        return npc instanceof ShinobiNpcEntity.CustomEntity && GRABS.containsKey(npc);
    }

    /** Whether this exact entity holds a live grab. */
    static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
        return GRABS.containsKey(npc);
    }

    /** Live petrification stacks on an entity (0 = not petrified). */
    public static int stacks(@Nullable LivingEntity entity) {
        final Petrify state = entity == null ? null : PETRIFIED.get(entity);
        return state == null ? 0 : state.stacks;
    }

    /** Whether a victim is petrified and brittle (the next hit may shatter them). */
    public static boolean isBrittle(@Nullable LivingEntity entity) {
        final Petrify state = entity == null ? null : PETRIFIED.get(entity);
        return state != null && state.brittleUntil > 0L
                && entity.field_70170_p.func_82737_E() < state.brittleUntil;
    }

    /** Whether a victim is currently held in any gauntlet grip. */
    public static boolean isHeld(@Nullable LivingEntity target) {
        if (target == null) {
            return false;
        }
        for (Grab grab : GRABS.values()) {
            if (grab.held != null && grab.held.equals(target.func_110124_au())) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code npc} may open the gauntlet on {@code target} right now. */
    public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc,
                                  @Nullable LivingEntity target) {
        if (npc == null || target == null) {
            return false;
        }
        // Server only.
        if (!(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S() || !target.func_70089_S()
                || target.field_70170_p != npc.field_70170_p || isActing(npc)) {
            return false;
        }
        if (!npc.func_233570_aj_() || npc.func_184218_aH() || npc.func_70090_H()) {
            return false;
        }
        if (StoryKitMoves.isScripted(npc) || !NpcFightRuntime.isAttached(npc)) {
            return false;
        }
        if (npc.func_82150_aj()
                || CombatControlStatusSystem.isMovementRooted(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)) {
            return false;
        }
        // No second grab may open on a victim that is already stunned or held, so holds never
        // overlap.
        if (CombatControlStatusSystem.isFullyStunned(target) || isHeld(target)) {
            return false;
        }
        final double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        final double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        final double flat = Math.sqrt(dx * dx + dz * dz);
        // The target must be within 3.5 horizontally and 1.8 vertically, the same range the lunge
        // can cover.
        if (flat > 3.5D || Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) > 1.8D) {
            return false;
        }
        return npc.func_70685_l(target);
    }

    /** Open the gauntlet on {@code target}. The caller owns acceptance and cooldown. */
    public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
        if (!canCast(npc, target)) {
            return false;
        }
        final int windup = MoonMercenaryMath.grabWindup(NpcFightRuntime.moveParam(
                npc, ID, "windup", 0D));
        final StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 13);
        final Grab grab = new Grab(target.func_110124_au(), npc.field_70170_p.func_82737_E(), windup, pose);
        aim(npc, grab, target);
        GRABS.put(npc, grab);
        EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
        npc.func_70661_as().func_75499_g();
        // Busy for the whole grab: windup, lunge, hold and release.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(),
                windup + 6 + 24 + 4));
        NpcFightRuntime.bark(npc, "petrify_grab");
        final Vector3d hand = npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.5D, 0.0D);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187900_fz, hand, 0.9F, 0.55F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187845_fY, hand, 0.6F, 0.5F);
        return true;
    }

    /** Point the lunge heading at the victim. */
    private static void aim(ShinobiNpcEntity.CustomEntity npc, Grab grab, LivingEntity target) {
        final double dx = target.func_226277_ct_() - npc.func_226277_ct_();
        final double dz = target.func_226281_cx_() - npc.func_226281_cx_();
        final double flat = Math.sqrt(dx * dx + dz * dz);
        // Below 1.0E-3 the division would blow up the heading. An existing heading is then kept,
        // and the facing is used only when none has been set yet.
        if (flat > 1.0E-3D) {
            grab.headingX = dx / flat;
            grab.headingZ = dz / flat;
        } else if (grab.headingX == 0.0D && grab.headingZ == 0.0D) {
            // Target directly overhead: seed the heading from the facing so the
            // frozen lunge always has a real direction to fly on.
            final Vector3d facing = StoryKitVisuals.facing(npc.field_70177_z);
            grab.headingX = facing.field_72450_a;
            grab.headingZ = facing.field_72449_c;
        }
    }

    /**
     * Advance one grab: windup, lunge, hold, then release. Ends early on death,
     * detach, fight end, stun, silence, or a root during the windup.
     */
    private static void tickGrab(ShinobiNpcEntity.CustomEntity npc, Grab grab) {
        final ServerWorld world = (ServerWorld) npc.field_70170_p;
        final long now = world.func_82737_E();
        final int age = (int) (now - grab.start);
        final boolean hardStop = !npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
                || NpcFightRuntime.isFightOver(npc)
                || CombatControlStatusSystem.isFullyStunned(npc)
                || CombatControlStatusSystem.isJutsuSilenced(npc)
                // A root only breaks the windup; the lunge carries through it.
                || (!grab.lunging && CombatControlStatusSystem.isMovementRooted(npc));
        // This is the hard cap on a grab's life. Example: a windup of 20 ends the grab once age
        // passes 80 (20 + 6 lunge ticks + 24 hold ticks + 30 spare). That covers the release beats
        // that follow the hold.
        if (hardStop || age > grab.windup + 6 + 24 + 30) {
            end(npc, grab);
            return;
        }
        // The grab drives the body itself; drop any path every tick.
        npc.func_70661_as().func_75499_g();
        final Entity found = world.func_217461_a(grab.target);
        final LivingEntity target = found instanceof LivingEntity && found.func_70089_S()
                && found.field_70170_p == world ? (LivingEntity) found : null;
        if (!grab.lunging) {
            // Rooted windup.
            npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
            // Re-aiming stops 3 ticks before launch. Example: a windup of 12 tracks the target
            // through age 8, holds the heading for ages 9 to 11, and starts lunging at age 12.
            if (target != null && age < grab.windup - 3) {
                aim(npc, grab, target); // tracking until shortly before the launch
            }
            face(npc, grab.headingX, grab.headingZ);
            if (age < grab.windup) {
                return;
            }
            // The lunge flag flips on this tick, but the first forward push comes on the next
            // tick, because this branch returns.
            grab.lunging = true;
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW,
                    npc.func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D), 0.7F, 0.55F);
            return;
        }
        if (grab.held != null) {
            holdTick(npc, grab, world, now);
            return;
        }
        if (grab.done) {
            npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
            if (now >= grab.endAt) {
                end(npc, grab);
            }
            return;
        }
        // Lunging: test the hand in front of the chest for a reachable, legal victim.
        grab.lungeTicks++;
        final Vector3d chest = npc.func_213303_ch().func_72441_c(0.0D, npc.func_213302_cg() * 0.62D, 0.0D);
        final Vector3d hand = chest.func_72441_c(grab.headingX * 0.9D, 0.0D, grab.headingZ * 0.9D);
        // This is a broad box around the hand, 2.15 out horizontally and 2.0 vertically.
        // grabReaches makes the real reach test, and the first legal victim in list order is
        // seized.
        final AxisAlignedBB box = new AxisAlignedBB(hand, hand).func_72314_b(2.15D, 2.0D, 2.15D);
        for (LivingEntity victim : world.func_175647_a(LivingEntity.class, box,
                candidate -> candidate != npc && candidate.func_70089_S())) {
            if (!MoonMercenaryMath.grabReaches(hand, victim.func_213303_ch(),
                    victim.func_213302_cg(), victim.func_213311_cf()) || !YugitoMouseHairball.legalHit(npc, victim)) {
                continue;
            }
            seize(npc, grab, victim, now);
            return;
        }
        // A wall hit after the first tick, or the end of the lunge span, is a miss.
        if ((npc.field_70123_F && grab.lungeTicks > 1) || grab.lungeTicks >= 6) {
            grab.done = true;
            // A miss leaves a 6-tick recovery in the done branch before end() runs.
            grab.endAt = now + 6L;
            npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187843_fX, hand, 0.6F, 0.6F);
            return;
        }
        // Constant forward push along the frozen heading, no upward motion.
        npc.func_213293_j(grab.headingX * 0.62D,
                Math.min(npc.func_213322_ci().field_72448_b, 0.0D), grab.headingZ * 0.62D);
        // The push of 0.62 per tick over at most six lunge ticks is about 3.7, just past the 3.5
        // cast range.
        npc.field_70133_I = true;
        face(npc, grab.headingX, grab.headingZ); // face the frozen trajectory, not the live track
    }

    /** The hand connects: one grip hit, petrify a stack, lock the victim still. */
    private static void seize(ShinobiNpcEntity.CustomEntity npc, Grab grab, LivingEntity victim, long now) {
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        final int previousInvuln = victim.field_70172_ad;
        // The grip is dealt with invulnerability cleared; restored if it does not land.
        victim.field_70172_ad = 0;
        boolean landed;
        // The flag brackets the grip hit so onHurt and onLivingAttack let it through. Without it,
        // onLivingAttack would cancel the hit, because the wielder is still in GRABS, and a
        // brittle victim could shatter on the grip itself. The finally block resets the flag even
        // if the attack throws. It is one static flag, so only the hit made inside this block is
        // exempt.
        applyingGrip = true;
        try {
            landed = ShinobiDamageFeedbackAttribution.attack(npc, victim,
                    DamageSource.func_76358_a(npc), 3.0F
                            * Math.max(1.0F, NpcJutsuCaster.levelScale(npc)));
        } finally {
            applyingGrip = false;
        }
        final Vector3d hit = victim.func_213303_ch().func_72441_c(0.0D, victim.func_213302_cg() * 0.5D, 0.0D);
        // done is set before the landed check. A missed grip then runs out through the done branch
        // of tickGrab and ends 8 ticks later. A landed grip sets held below, and tickGrab checks
        // held before done, so the hold runs first. Once held is cleared, done is still true and
        // the grab ends at endAt.
        grab.done = true;
        grab.endAt = now + 8L;
        if (!landed) {
            // No grip, no petrification.
            victim.field_70172_ad = previousInvuln;
            RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, hit, 1.0F, 0.8F);
            return;
        }
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, hit, 0.9F, 0.6F);
        RockLeeTaijutsu.sound(npc, SoundEvents.field_187845_fY, victim.func_213303_ch(), 1.0F, 0.7F);
        addStacks(npc, victim, 1);
        // If the stun is refused, the victim keeps the first stack but is not held. The grab then
        // ends 8 ticks later, like a miss.
        if (victim.func_70089_S() && CombatControlStatusSystem.tryFullStunFrom(npc, victim,
                24, victim.func_213303_ch(), ID)) {
            grab.held = victim.func_110124_au();
            grab.holdUntil = now + 24L;
            NpcFightRuntime.bark(npc, "petrify_hold");
        }
    }

    /** Keep the victim held until the hold completes, the stun breaks, or they move out of reach. */
    private static void holdTick(ShinobiNpcEntity.CustomEntity npc, Grab grab, ServerWorld world, long now) {
        npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
        final Entity found = world.func_217461_a(grab.held);
        final LivingEntity victim = found instanceof LivingEntity && found.func_70089_S()
                && found.field_70170_p == world ? (LivingEntity) found : null;
        final boolean complete = now >= grab.holdUntil;
        // The hold and the stun both run 24 ticks, so the stun may already have lapsed on the
        // completion tick. Letting complete pass on its own keeps the second stack from being lost
        // on that tick. Before completion, the grip lasts only while this caster's own stun holds
        // and the victim stays within reach.
        if (victim != null
                && (complete || CombatControlStatusSystem.isFullyStunnedFrom(npc, victim, ID))
                && !(npc.func_70068_e(victim) > 9.0D)) {
            npc.func_70671_ap().func_75651_a(victim, 30.0F, 30.0F);
            // Before completion the difference is negative, and Java's remainder keeps the sign,
            // so this is zero only on exact multiples of 6. Example: seized at tick 100 with
            // holdUntil 124, the grind sound plays at 106, 112, 118 and 124.
            if ((now - grab.holdUntil) % 6L == 0L) {
                RockLeeTaijutsu.sound(npc, SoundEvents.field_187668_ca,
                        victim.func_213303_ch(), 0.7F, 0.55F);
            }
            if (now < grab.holdUntil) {
                return;
            }
            // Hold completed: release the lock and add the second stack.
            CombatControlStatusSystem.clearFullStunFrom(npc.func_110124_au(), victim, ID);
            addStacks(npc, victim, 1);
            grab.held = null;
            // held is cleared while done stays true, so the next tick takes the done branch and
            // ends 6 ticks later.
            grab.endAt = now + 6L; // one beat to show the release
            return;
        }
        // Released early: drop only this grip's own lock.
        if (victim != null) {
            // Only the lock tagged with this caster and ID is cleared, so stuns from other sources
            // stay in place.
            CombatControlStatusSystem.clearFullStunFrom(npc.func_110124_au(), victim, ID);
        }
        grab.held = null;
        grab.endAt = now + 4L;
    }

    /** Remove the grab, release any held victim and the pose, and apply a short cooldown. */
    private static void end(ShinobiNpcEntity.CustomEntity npc, Grab grab) {
        GRABS.remove(npc);
        // The world check guards calls from outside the tick, such as releaseFromCasters.
        if (grab.held != null && npc.field_70170_p instanceof ServerWorld) {
            final Entity stale = ((ServerWorld) npc.field_70170_p).func_217461_a(grab.held);
            if (stale instanceof LivingEntity) {
                CombatControlStatusSystem.clearFullStunFrom(npc.func_110124_au(), (LivingEntity) stale, ID);
            }
        }
        if (grab.pose != null && grab.pose.func_70089_S()) {
            grab.pose.end();
        }
        // Every ending, including a hard stop, leaves at least 10 ticks before the next cast.
        npc.setCastCooldown(Math.max(npc.getCastCooldown(), 10));
    }

    /** Snap body, head and render yaw to a heading. */
    private static void face(ShinobiNpcEntity.CustomEntity npc, double dx, double dz) {
        final float yaw = (float) (MathHelper.func_181159_b(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        npc.field_70177_z = yaw;
        npc.field_70761_aq = yaw;
        npc.field_70759_as = yaw;
    }

    // ---- petrification -------------------------------------------------------

    /**
     * Add (or strip) petrification stacks on a victim and update the slow.
     * Reaching the brittle threshold makes them brittle for 100 ticks; 0 or less
     * clears the petrification outright. Stacks below the threshold fade if left
     * untouched for 160 ticks.
     */
    static void addStacks(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, int add) {
        if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K
                || !target.func_70089_S()) {
            return;
        }
        final long now = target.field_70170_p.func_82737_E();
        Petrify state = PETRIFIED.get(target);
        if (state == null) {
            // A strip on a victim that is not petrified does nothing and creates no state.
            if (add <= 0) {
                return;
            }
            state = new Petrify();
            PETRIFIED.put(target, state);
        }
        // The latest caster to stack a victim takes ownership. That caster decides
        // releaseFromCasters and the boss-bar viewers of sounds and bursts. A null caster keeps
        // the previous owner.
        if (caster != null) {
            state.caster = caster.func_110124_au();
            state.casterEntity = caster;
        }
        final int before = state.stacks;
        state.stacks = MoonMercenaryMath.addStacks(state.stacks, add);
        state.refreshedAt = now;
        if (state.stacks <= 0) {
            clear(target, false);
            return;
        }
        if (MoonMercenaryMath.brittleAt(state.stacks)) {
            // A live brittle window is not extended. Example: brittle at tick 1000 lasts until
            // 1100, and a further stack at 1050 still ends it at 1100.
            if (state.brittleUntil <= now) {
                state.brittleUntil = now + 100L;
                if (state.casterEntity != null) {
                    NpcFightRuntime.bark(state.casterEntity, "brittle");
                }
                sound(state, target, SoundEvents.field_187845_fY,
                        target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg(), 0.0D), 1.0F, 0.45F);
            }
        } else {
            // Falling below the threshold ends brittleness at once.
            state.brittleUntil = 0L;
        }
        applySlow(target, state, now);
        ensureCrust(state, target);
        // The gain sound plays only when the count actually rose, never on a strip.
        if (state.stacks > before) {
            sound(state, target, SoundEvents.field_187581_bW,
                    target.func_213303_ch(), 0.8F, 0.6F);
        }
    }

    /**
     * Spawn the {@link CrustEntity} shell on the victim if it is missing, and sync
     * its stack count. Leaves the crust null when the world refuses the spawn.
     */
    private static void ensureCrust(Petrify state, LivingEntity target) {
        CrustEntity crust = state.crust;
        if (crust == null || !crust.func_70089_S()) {
            crust = new CrustEntity(CRUST, target.field_70170_p);
            crust.configure(state.casterEntity, target);
            // A refused spawn leaves state.crust null. onLivingUpdate then calls ensureCrust again
            // on each update while the stacks last, so the shell is retried rather than lost.
            if (!target.field_70170_p.func_217376_c(crust)) {
                crust = null;
            }
            state.crust = crust;
        }
        if (crust != null) {
            crust.setStacks(state.stacks, MoonMercenaryMath.brittleAt(state.stacks));
        }
    }

    private static void applySlow(LivingEntity target, Petrify state, long now) {
        final long end = state.brittleUntil > now ? state.brittleUntil
                : state.refreshedAt + 160L;
        // The slow runs to the end of the brittle window, or else to the 160-tick fade, plus 2
        // ticks, with a minimum of 1. Example: freshly refreshed and not brittle gives 162 ticks;
        // freshly brittle gives 102. The slow therefore stays in force until onLivingUpdate clears
        // the state, which also strips it.
        final int ticks = (int) Math.max(1L, end - now + 2L);
        MovementSlowCoordinator.apply(target, SLOW_SOURCE, MoonMercenaryMath.slowFor(state.stacks), ticks);
    }

    /**
     * Strip a victim's petrification and its slow. {@code shattered} plays the
     * shatter burst and sounds.
     */
    static void clear(LivingEntity target, boolean shattered) {
        // The slow source is stripped even when no state is present.
        final Petrify state = PETRIFIED.remove(target);
        MovementSlowCoordinator.clearSource(target, SLOW_SOURCE);
        if (state == null) {
            return;
        }
        if (state.crust != null && state.crust.func_70089_S()) {
            state.crust.finish(shattered);
        }
        if (shattered && target.field_70170_p instanceof ServerWorld) {
            final Vector3d feet = target.func_213303_ch();
            // The seed varies by target and by game tick, so repeated shatters do not share one
            // burst.
            final int seed = target.func_145782_y() * 31 + (int) target.field_70170_p.func_82737_E();
            for (ServerPlayerEntity viewer : viewers(state, target)) {
                JutsuVisualBurstNetwork.sendTo(viewer, 57, feet,
                        new Vector3d(0.0D, 1.0D, 0.0D), target.func_213302_cg(), 12, seed);
            }
            sound(state, target, SoundEvents.field_187835_fT,
                    feet.func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D), 1.2F, 0.6F);
            sound(state, target, SoundEvents.field_187561_bM,
                    feet.func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D), 0.6F, 0.5F);
        }
    }

    /** The caster's boss-bar viewers, plus the victim when it is a player. */
    private static List<ServerPlayerEntity> viewers(Petrify state, LivingEntity target) {
        final List<ServerPlayerEntity> viewers = new ArrayList<>();
        if (state.casterEntity != null) {
            viewers.addAll(NpcEncounterBossBars.viewers(state.casterEntity));
        }
        // The victim is added only if it is not already a boss-bar viewer, so it never gets two
        // packets.
        if (target instanceof ServerPlayerEntity && !viewers.contains(target)) {
            viewers.add((ServerPlayerEntity) target);
        }
        return viewers;
    }

    private static void sound(Petrify state, LivingEntity target,
                              SoundEvent sound, Vector3d at, float volume, float pitch) {
        for (ServerPlayerEntity viewer : viewers(state, target)) {
            viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                    at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
        }
    }

    // ---- incoming contracts --------------------------------------------------

    /**
     * A player substituted: any grip holding them lets go, and one petrification
     * stack is removed.
     */
    public static void onSubstitution(@Nullable ServerPlayerEntity player) {
        if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
            return;
        }
        for (Map.Entry<ShinobiNpcEntity.CustomEntity, Grab> entry : GRABS.entrySet()) {
            final Grab grab = entry.getValue();
            if (grab.held != null && grab.held.equals(player.func_110124_au())) {
                // The grip is dropped here, and the owning grab ends 4 ticks later through its
                // done branch.
                grab.held = null;
                grab.endAt = player.field_70170_p.func_82737_E() + 4L;
                NpcFightRuntime.bark(entry.getKey(), "petrify_escaped");
            }
        }
        final Petrify state = PETRIFIED.get(player);
        if (state != null) {
            // A single stack is removed. If it was the last one, addStacks clears the
            // petrification outright.
            addStacks(state.casterEntity, player, -1);
        }
    }

    // ---- death / teardown ----------------------------------------------------

    /**
     * End every grab and petrification owned by the given casters.
     *
     * @return how many grabs and petrifications were released
     */
    static int releaseFromCasters(Set<UUID> casters) {
        int released = 0;
        // The keys are copied, because end() removes from GRABS during the loop.
        for (ShinobiNpcEntity.CustomEntity npc : new ArrayList<>(GRABS.keySet())) {
            if (casters.contains(npc.func_110124_au())) {
                final Grab grab = GRABS.get(npc);
                if (grab != null) {
                    end(npc, grab);
                    released++;
                }
            }
        }
        // The keys are copied, because clear() removes from PETRIFIED during the loop.
        for (LivingEntity target : new ArrayList<>(PETRIFIED.keySet())) {
            final Petrify state = PETRIFIED.get(target);
            if (state != null && state.caster != null && casters.contains(state.caster)) {
                clear(target, false);
                released++;
            }
        }
        return released;
    }

    /**
     * Equips the gauntlet, expires or restores petrification shells, and ticks
     * active grabs on their wielders.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // The equip check runs once every 10 ticks, at phase 3. It sits before the empty-map
        // return so it runs even with no grabs or petrification.
        if (event.getEntityLiving() instanceof ShinobiNpcEntity.CustomEntity
                && !event.getEntityLiving().field_70170_p.field_72995_K
                && event.getEntityLiving().field_70173_aa % 10 == 3) {
            ensureGauntlet((ShinobiNpcEntity.CustomEntity) event.getEntityLiving());
        }
        // This is the fast path for every living update on the server while nothing is active.
        if (GRABS.isEmpty() && PETRIFIED.isEmpty()) {
            return;
        }
        final LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        final Petrify state = PETRIFIED.get(entity);
        if (state != null) {
            final long now = entity.field_70170_p.func_82737_E();
            // A nonzero brittleUntil puts the state in the brittle regime, and it expires at
            // brittleUntil. Below the threshold, brittleUntil is reset to 0 and the state fades
            // 160 ticks after its last refresh.
            final boolean brittle = state.brittleUntil > 0L;
            if (!entity.func_70089_S() || (brittle && now >= state.brittleUntil)
                    || (!brittle && now - state.refreshedAt >= 160L)) {
                clear(entity, false);
            } else if (state.crust == null || !state.crust.func_70089_S()) {
                // The shell is gone while the stacks remain: rebuild it.
                ensureCrust(state, entity);
            }
        }
        final Grab grab = entity instanceof ShinobiNpcEntity.CustomEntity ? GRABS.get(entity) : null;
        if (grab != null) {
            tickGrab((ShinobiNpcEntity.CustomEntity) entity, grab);
        }
    }

    /** A qualifying hit on a brittle victim shatters the stone for amplified damage. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        // LOW priority lets earlier handlers settle the amount that the shatter test reads.
        if (PETRIFIED.isEmpty() || applyingGrip || event.isCanceled()) {
            return;
        }
        final LivingEntity victim = event.getEntityLiving();
        if (victim == null || victim.field_70170_p.field_72995_K || !isBrittle(victim)) {
            return;
        }
        final DamageSource source = event.getSource();
        // That one fixed damage source and hits the victim deals itself never shatter the stone.
        if (source != null && source != DamageSource.field_76380_i && source.func_76346_g() != victim) {
            final boolean jutsuTagged = !SnowChakraArmour.plainMelee(source);
            if (!MoonMercenaryMath.shatters(event.getAmount(), victim.func_110138_aP(), jutsuTagged)) {
                return;
            }
            event.setAmount(MoonMercenaryMath.shatterDamage(event.getAmount()));
            // A shatter consumes every stack at once, and the shell plays its shatter ending.
            clear(victim, true);
        }
    }

    /** While a grab runs, the wielder's own direct hits are cancelled; the grip hit is exempt. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (GRABS.isEmpty() || applyingGrip || event.getSource() == null) {
            return;
        }
        final Entity immediate = event.getSource().func_76364_f();
        // The check goes by the source's immediate entity, so only a grabbing NPC dealing the hit
        // directly is cancelled.
        if (immediate instanceof ShinobiNpcEntity.CustomEntity && GRABS.containsKey(immediate)) {
            event.setCanceled(true);
        }
    }

    /** Clear a dying entity's petrification and grab so nothing lingers frozen. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        final LivingEntity entity = event.getEntityLiving();
        if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
            return;
        }
        if (PETRIFIED.containsKey(entity)) {
            clear(entity, false);
        }
        final Grab grab = entity instanceof ShinobiNpcEntity.CustomEntity ? GRABS.get(entity) : null;
        if (grab != null) {
            end((ShinobiNpcEntity.CustomEntity) entity, grab);
        }
    }

    /** Drop grabs and petrifications belonging to an unloading server world. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        if (event.getWorld() == null || event.getWorld().func_201670_d()) {
            return;
        }
        // Only entries in the unloading world are dropped; other worlds keep their grabs and
        // stacks.
        GRABS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
        PETRIFIED.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
    }

    /** Forget all grab and petrification state when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(FMLServerStoppedEvent event) {
        GRABS.clear();
        PETRIFIED.clear();
    }

    /**
     * The stone shell on a petrified victim.
     *
     * <p>Target, stacks, brittleness and ending state are synced through the data
     * manager, and the spawn data carries the target id and age. The shell has no
     * collision, cannot be damaged, and is not saved.</p>
     *
     * <p>It follows the victim every tick and removes itself when the target is
     * gone, the stacks are gone, its ending animation has played, or the lifetime
     * cap is reached.</p>
     */
    public static final class CrustEntity extends Entity implements IEntityAdditionalSpawnData,
            JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {

        static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187192_b);
        static final DataParameter<Integer> STACKS = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187192_b);
        static final DataParameter<Float> FROM_HEIGHT = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187193_c);
        static final DataParameter<Integer> CHANGE_AGE = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187192_b);
        static final DataParameter<Boolean> BRITTLE = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187198_h);
        static final DataParameter<Integer> END_AGE = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187192_b);
        static final DataParameter<Boolean> SHATTERED = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187198_h);
        /** The server-side age, so a client copy never runs behind it. */
        static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(CrustEntity.class,
                DataSerializers.field_187192_b);

        @Nullable
        private ShinobiNpcEntity.CustomEntity caster;

        /** Client spawn factory. */
        public CrustEntity(FMLPlayMessages.SpawnEntity packet, World world) {
            this(CRUST, world);
        }

        public CrustEntity(EntityType<? extends CrustEntity> type, World world) {
            super(type, world);
            field_70145_X = true; // it stands IN the victim
            func_189654_d(true);
            field_70158_ak = true;
        }

        /** Server-side: bind the target before the first spawn packet. */
        void configure(@Nullable ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
            this.caster = caster;
            field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
            func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
        }

        @Override
        protected void func_70088_a() {
            field_70180_af.func_187214_a(TARGET_ID, -1);
            field_70180_af.func_187214_a(STACKS, 0);
            field_70180_af.func_187214_a(FROM_HEIGHT, 0.0F);
            field_70180_af.func_187214_a(CHANGE_AGE, 0);
            field_70180_af.func_187214_a(BRITTLE, false);
            field_70180_af.func_187214_a(END_AGE, -1);
            field_70180_af.func_187214_a(SHATTERED, false);
            field_70180_af.func_187214_a(SERVER_AGE, 0);
        }

        /**
         * Record a new stack count, remembering the height being left so the regrow
         * eases in from where it was instead of snapping.
         */
        void setStacks(int stacks, boolean brittle) {
            // The shell shows at most 3 stacks, whatever the count in Petrify.
            final int clamped = MathHelper.func_76125_a(stacks, 0, 3);
            if (clamped != getStacks()) {
                // FROM_HEIGHT must be captured before STACKS and CHANGE_AGE change. height() reads
                // the old values, so this records the height actually on screen. Writing STACKS
                // first would record the new target height, and the regrow would snap.
                field_70180_af.func_187227_b(FROM_HEIGHT, height(field_70173_aa));
                field_70180_af.func_187227_b(CHANGE_AGE, field_70173_aa);
                field_70180_af.func_187227_b(STACKS, clamped);
            }
            field_70180_af.func_187227_b(BRITTLE, brittle);
        }

        /** Start the ending, either a shatter or a crumble. Idempotent. */
        void finish(boolean shattered) {
            // END_AGE is -1 until an ending starts. A second finish() keeps the first ending and
            // its kind.
            if (getEndAge() >= 0) {
                return;
            }
            field_70180_af.func_187227_b(SHATTERED, shattered);
            field_70180_af.func_187227_b(END_AGE, field_70173_aa);
        }

        public int getTargetId() {
            return field_70180_af.func_187225_a(TARGET_ID);
        }

        public int getStacks() {
            return field_70180_af.func_187225_a(STACKS);
        }

        public boolean isBrittle() {
            return field_70180_af.func_187225_a(BRITTLE);
        }

        /** Age at which the ending began, or -1 while the stone is still active. */
        public int getEndAge() {
            return field_70180_af.func_187225_a(END_AGE);
        }

        /** Whether the ending was a shatter rather than a crumble. */
        public boolean isShattered() {
            return field_70180_af.func_187225_a(SHATTERED);
        }

        /**
         * The apparent height at {@code age}: easing toward the current stack height,
         * then, for a non-shatter ending, shrinking away over 12 ticks.
         */
        public float height(float age) {
            final float grown = MoonMercenaryMath.crustHeight(field_70180_af.func_187225_a(FROM_HEIGHT),
                    getStacks(), age - field_70180_af.func_187225_a(CHANGE_AGE));
            final int end = getEndAge();
            if (end < 0) {
                return grown;
            }
            // A shatter keeps its height until the shell is removed.
            if (isShattered()) {
                return grown;
            }
            // The crumble eases out quadratically over 12 ticks. Example: after 6 ticks crumble is
            // 0.5 and the height is 0.75 of grown; at 12 ticks it is 0.
            final float crumble = MathHelper.func_76131_a((age - end) / 12.0F, 0.0F, 1.0F);
            return grown * (1.0F - crumble * crumble);
        }

        @Nullable
        public LivingEntity getTarget() {
            final Entity entity = field_70170_p.func_73045_a(getTargetId());
            return entity instanceof LivingEntity ? (LivingEntity) entity : null;
        }

        @Override
        public void func_70071_h_() {
            super.func_70071_h_();
            func_213317_d(Vector3d.field_186680_a);
            final LivingEntity target = getTarget();
            if (target != null) {
                // Follow the victim.
                func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
            }
            if (field_70170_p.field_72995_K) {
                // Never run behind the server's age.
                field_70173_aa = Math.max(field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
                // Register as this target's client shell unless a live, non-ending one is already listed.
                final CrustEntity listed = CLIENT_CRUSTS.get(getTargetId());
                // The map keeps one shell per target id. A newer shell replaces a listed one only
                // if the listed shell is dead or already ending while this one is not. An ending
                // shell never displaces a live one.
                if (getTargetId() >= 0
                        && (listed == null || listed == this || !listed.func_70089_S()
                        || (listed.getEndAge() >= 0 && getEndAge() < 0))) {
                    CLIENT_CRUSTS.put(getTargetId(), this);
                }
                return;
            }
            field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
            final int end = getEndAge();
            final boolean onBody = target != null && target.func_70089_S()
                    && target.field_70170_p == field_70170_p && field_70173_aa <= MAX_LIFETIME_TICKS;
            // After the ending starts, a shatter is removed 6 + 2 ticks later and a crumble 12 + 2
            // ticks later. Example: END_AGE 40 removes a shatter at age 49 and a crumble at age
            // 55, two ticks after the crumble has shrunk to nothing.
            if (!onBody || (end >= 0 && field_70173_aa > end + (isShattered() ? 6 : 12) + 2)
                    || (end < 0 && MoonPetrificationGauntlet.stacks(target) <= 0)) {
                func_70106_y();
            }
        }

        @Nullable
        @Override
        public Entity privacyCaster() {
            return caster;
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
        protected void func_70037_a(CompoundNBT compound) {
            func_70106_y(); // never survives a reload
        }

        @Override
        protected void func_213281_b(CompoundNBT compound) {
        }

        @Override
        public boolean func_184198_c(CompoundNBT compound) {
            return false;
        }

        @Override
        public IPacket<?> func_213297_N() {
            return NetworkHooks.getEntitySpawningPacket(this);
        }

        @Override
        public void writeSpawnData(PacketBuffer buffer) {
            // The target id and then the age are written as two varints. readSpawnData reads them
            // back in the same order and rejects anything extra.
            buffer.func_150787_b(getTargetId());
            buffer.func_150787_b(field_70173_aa);
        }

        @Override
        public void readSpawnData(PacketBuffer buffer) {
            StrictPacketValidator.requirePayload(buffer, "Petrify crust spawn data");
            field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
            // The age taken from the packet is clamped to 0..MAX_LIFETIME_TICKS, so spawn data can
            // never start the shell past its lifetime.
            field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAX_LIFETIME_TICKS);
            StrictPacketValidator.requireNoTrailingBytes(buffer, "Petrify crust spawn data");
        }
    }
}
