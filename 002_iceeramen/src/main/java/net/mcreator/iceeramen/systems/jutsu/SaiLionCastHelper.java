/*
 * Casts a technique that spawns one scroll entity and a group of ink lion projectiles, then steers
 * and resolves those lions each tick through the static helpers below. cast runs a long chain of
 * gate checks, spawns every entity, and only then spends chakra, so any failure removes what was
 * spawned and returns false without charging. The scroll's UUID is stored in the owner's
 * persistent data under one key. hasActiveScroll and finishScroll read and clear that key, which
 * ties the technique lockout to the life of the current scroll. assignTargets, the sweep methods
 * and loadedSegment serve the projectiles for targeting, terrain contact and hits.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuLockoutSystem;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class SaiLionCastHelper {
        /**
         * Persistent-data key holding the UUID of the owner's current scroll; its presence alone
         * does not prove the scroll still exists, which is why hasActiveScroll re-resolves it.
         */
        private static final String ACTIVE_SCROLL_KEY = "iceeramen_sai_active_scroll";

        private SaiLionCastHelper() { }

        /**
         * Returns true only when the scroll and every lion were added to the world and chakra was
         * spent. Affordability is checked before spawning, but the real spend happens after
         * spawning so that a refused spawn costs nothing.
         */
        public static boolean cast(JutsuCastContext context) {
                JutsuCastContext c = JutsuCastContext.require(context, SELECTED_MOVE, REQUIREMENT_ID);
                ServerPlayerEntity owner = c.getPlayer();
                if (!isOwnerAuthorized(owner) || !(owner.field_70170_p instanceof ServerWorld)
                                || DeepForestEmergenceCastHelper.isCastingAnchored(owner)
                                || CombatControlStatusSystem.isJutsuSilenced(owner)
                                || JutsuCombatService.blocksJutsuForLiveExclusiveLockout(owner, REQUIREMENT_ID)
                                || ChidoriInputNetwork.hasActiveHeldTechnique(owner)
                                || UzumakiJutsuEntities.hasActiveRasengan(owner)) return false;
                // Only one scroll per owner; this call also deletes a stale key left by a scroll
                // that died or aged out.
                if (hasActiveScroll(owner)) return false;
                if (!JutsuCombatService.hasMoveChakra(owner, CHAKRA_COST,
                                "Super Beast Scroll affordability")) return false;
                ServerWorld world = (ServerWorld) owner.field_70170_p;
                SaiScrollCastEntity scroll = new SaiScrollCastEntity(SaiJutsuEntities.SCROLL_CAST, world);
                // The same random seed goes to the scroll and to every lion, so all of them are
                // configured from one value.
                int scrollSeed = world.field_73012_v.nextInt();
                scroll.configure(owner, scrollSeed);
                List<SaiInkLionProjectile> lions = new ArrayList<>();
                for (int i = 0; i < LION_COUNT; i++) {
                        SaiInkLionProjectile lion = new SaiInkLionProjectile(SaiJutsuEntities.INK_LION, world);
                        lion.configure(owner, scroll, i, scrollSeed); lions.add(lion);
                }
                // Every lion receives the same full list, itself included, before any entity is
                // added to the world.
                for (SaiInkLionProjectile lion : lions) lion.setSiblings(lions);
                scroll.setLions(lions);
                // A scroll that the world refuses, or that is dead straight after being added, is
                // removed and the cast aborts before any lion is added or chakra is spent.
                if (!world.func_217376_c(scroll) || scroll.field_70128_L) {
                        scroll.func_70106_y(); return false;
                }
                // If any lion fails, all lions in the list are removed, including those not yet
                // added, along with the scroll.
                for (SaiInkLionProjectile lion : lions) if (!world.func_217376_c(lion) || lion.field_70128_L) {
                        for (SaiInkLionProjectile added : lions) added.func_70106_y();
                        scroll.func_70106_y(); return false;
                }
                // The spend can still fail after the earlier affordability check, so the whole
                // spawn is rolled back in that case.
                if (!c.spendChakra(CHAKRA_COST)) {
                        for (SaiInkLionProjectile lion : lions) lion.func_70106_y();
                        scroll.func_70106_y(); return false;
                }
                // First targeting runs only after the lions are in the world, because candidate
                // search and line checks use their positions.
                assignTargets(lions);
                // Recording the scroll UUID is what lets hasActiveScroll block a second cast and
                // lets finishScroll match the right scroll later.
                owner.getPersistentData().func_186854_a(ACTIVE_SCROLL_KEY, scroll.func_110124_au());
                JutsuLockoutSystem.activateJutsuLockout(owner, REQUIREMENT_ID, SELECTED_MOVE);
                c.setCooldown(COOLDOWN_TICKS);
                world.func_184148_a(null, owner.func_226277_ct_(), owner.func_226280_cw_(), owner.func_226281_cx_(), SoundEvents.field_219617_ah, SoundCategory.PLAYERS, 0.9F, 0.8F);
                return true;
        }

        /**
         * True only when the stored UUID resolves in this server world to a living
         * SaiScrollCastEntity owned by this player and younger than SCROLL_END_TICK. For example,
         * a cast age of 16 already counts as finished. In every failing case after the key exists,
         * the key is removed.
         */
        public static boolean hasActiveScroll(ServerPlayerEntity owner) {
                if (owner == null || !(owner.field_70170_p instanceof ServerWorld)
                                || !owner.getPersistentData().func_186855_b(ACTIVE_SCROLL_KEY)) return false;
                Entity candidate = ((ServerWorld) owner.field_70170_p)
                                .func_217461_a(owner.getPersistentData().func_186857_a(ACTIVE_SCROLL_KEY));
                if (!(candidate instanceof SaiScrollCastEntity) || candidate.field_70128_L
                                || !owner.func_110124_au().equals(((SaiScrollCastEntity) candidate).getJutsuOwnerUuid())
                                || ((SaiScrollCastEntity) candidate).getCastAge(0F) >= (float) SCROLL_END_TICK) {
                        owner.getPersistentData().func_82580_o(ACTIVE_SCROLL_KEY); return false;
                }
                return true;
        }

        /**
         * Clears the key and the lockout only when scrollId matches the stored UUID, so an older
         * scroll finishing cannot end the lockout of a newer cast. It returns without change for a
         * null owner or world, when the world's field_72995_K flag is set, or when no key is
         * stored.
         */
        static void finishScroll(ServerPlayerEntity owner, UUID scrollId) {
                if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K
                                || !owner.getPersistentData().func_186855_b(ACTIVE_SCROLL_KEY)
                                || !scrollId.equals(owner.getPersistentData().func_186857_a(ACTIVE_SCROLL_KEY))) return;
                owner.getPersistentData().func_82580_o(ACTIVE_SCROLL_KEY);
                JutsuLockoutSystem.clearJutsuLockout(owner, REQUIREMENT_ID);
        }

        /**
         * Needs a living, non-spectating server player with a non-null field_71135_a. It also
         * needs either a grant from JutsuCopyAuthority or both the clan unlock and the technique
         * unlock together.
         */
        static boolean isOwnerAuthorized(LivingEntity owner) {
                return owner instanceof ServerPlayerEntity && owner.func_70089_S() && !owner.field_70128_L
                                && !owner.func_175149_v() && ((ServerPlayerEntity) owner).field_71135_a != null
                                && (JutsuCopyAuthority.grants(owner, REQUIREMENT_ID)
                                        || (JutsuRequirementHelper.hasUnlock(owner, CLAN_UNLOCK_ID)
                                                && JutsuRequirementHelper.hasUnlock(owner, UNLOCK_ID)));
        }

        /**
         * Traced with the look along +z: right is forward crossed with up, which gives (-1,0,0).
         * The result is the func_174824_e(1F) point plus (0.25, -0.4, 0.7). A look straight up or
         * down makes that cross product zero, which is why a fallback axis is supplied.
         */
        public static Vector3d scrollOrigin(LivingEntity owner) {
                Vector3d forward = LightningBallCastHelper.safeNormalize(owner.func_70040_Z(), new Vector3d(0, 0, 1));
                Vector3d right = LightningBallCastHelper.safeNormalize(forward.func_72431_c(new Vector3d(0, 1, 0)), new Vector3d(1, 0, 0));
                return owner.func_174824_e(1F).func_178787_e(forward.func_186678_a(.7D)).func_178787_e(right.func_186678_a(-.25D)).func_72441_c(0, -.4D, 0);
        }

        public static Vector3d emergencePosition(LivingEntity owner, int lionIndex, float scrollAge) {
                // Maps scroll age to a clamped 0..1 emergence progress over six ticks. Age 8 gives
                // 0, age 11 gives 0.5, and age 14 or later gives 1; ages before 8 clamp to 0.
                double progress = Math.max(0, Math.min(1, (scrollAge - EMERGENCE_TICK) / 6F));
                Vector3d forward = LightningBallCastHelper.safeNormalize(owner.func_70040_Z(), new Vector3d(0, 0, 1));
                return scrollOrigin(owner).func_178787_e(SaiLionHomingGeometry.emergenceOffset(forward, lionIndex, progress));
        }

        /**
         * Null-safe check: the target must share the owner's world object and not be dead, then
         * pass both hostile-impact checks.
         */
        static boolean legalTarget(LivingEntity owner, LivingEntity target) {
                return owner != null && target != null && target.field_70170_p == owner.field_70170_p && !target.field_70128_L
                                && JutsuRadialCombat.canAffectHostileTarget(owner, target)
                                && YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target);
        }

        /**
         * Before the lion's flight is released, any legal target is kept at any distance.
         * Afterwards the target must lie within the retention range, compared as a squared
         * distance; a range of 48 gives 2304.
         */
        static boolean retainedTarget(SaiInkLionProjectile lion, LivingEntity target) {
                return legalTarget(lion.getOwnerLiving(), target)
                                && (!lion.hasReleasedFlight() || lion.func_70068_e(target) <= lion.getRetentionRange() * lion.getRetentionRange());
        }

        /**
         * Sorts the given list in place by lion index so that assignment order is stable. A first
         * pass counts claims for retained targets and clears the rest. A second pass gives each
         * idle, non-splattering lion a target. For example, four lions facing enemies A and B
         * split two per target, since a claimed enemy ranks below an unclaimed one.
         */
        static void assignTargets(List<SaiInkLionProjectile> lions) {
                lions.sort(Comparator.comparingInt(SaiInkLionProjectile::getLionIndex));
                Map<UUID, Integer> claims = new HashMap<>();
                for (SaiInkLionProjectile lion : lions) {
                        LivingEntity existing = lion.resolveTarget();
                        // resolveTarget may return null; retainedTarget rejects null through
                        // legalTarget, so such a lion simply ends up with a null target.
                        if (retainedTarget(lion, existing)) claims.merge(existing.func_110124_au(), 1, Integer::sum);
                        else lion.setTarget(null);
                }
                for (SaiInkLionProjectile lion : lions) {
                        if (lion.resolveTarget() != null || lion.isSplattering()) continue;
                        LivingEntity owner = lion.getOwnerLiving();
                        Vector3d origin = lion.func_213303_ch();
                        // Candidates come from a box widened by ACQUIRE_RANGE and are then held to
                        // a true sphere: 32 squared is 1024, measured from the lion to the
                        // target's centre, with a clear, loaded line between them.
                        List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(lion.field_70170_p,
                                        lion.func_174813_aQ().func_186662_g(ACQUIRE_RANGE), target -> legalTarget(owner, target)
                                                        && origin.func_72436_e(targetCenter(target)) <= ACQUIRE_RANGE * ACQUIRE_RANGE
                                                        && clearLine(lion, origin, targetCenter(target)));
                        // Prefer the least-claimed target, then the nearest, then a stable id order.
                        candidates.sort((left, right) -> {
                                int load = Integer.compare(claims.getOrDefault(left.func_110124_au(), 0),
                                                claims.getOrDefault(right.func_110124_au(), 0));
                                if (load != 0) return load;
                                int distance = Double.compare(origin.func_72436_e(targetCenter(left)),
                                                origin.func_72436_e(targetCenter(right)));
                                if (distance != 0) return distance;
                                // Ties on claims and distance fall back to entity id and then
                                // UUID, so the same world state always gives the same choice.
                                int id = Integer.compare(left.func_145782_y(), right.func_145782_y());
                                return id != 0 ? id : left.func_110124_au().compareTo(right.func_110124_au());
                        });
                        if (!candidates.isEmpty()) {
                                LivingEntity selected = candidates.get(0); lion.setTarget(selected);
                                // Counting the new claim here makes later lions in this same pass
                                // prefer other targets.
                                claims.merge(selected.func_110124_au(), 1, Integer::sum);
                        }
                }
        }

        /**
         * Aims at 0.55 of func_213302_cg above the entity's position; a value of 1.8 puts the
         * point 0.99 up.
         */
        static Vector3d targetCenter(LivingEntity target) {
                return target.func_213303_ch().func_72441_c(0, target.func_213302_cg() * .55D, 0);
        }

        /**
         * For a lion, every sampled block along the line must be loaded first. Then a collider ray
         * trace that ignores fluids decides, and any block hit counts as blocked.
         */
        private static boolean clearLine(Entity source, Vector3d from, Vector3d to) {
                if (source instanceof SaiInkLionProjectile && !loadedSegment((SaiInkLionProjectile) source, from, to)) return false;
                BlockRayTraceResult block = source.field_70170_p.func_217299_a(new RayTraceContext(from, to,
                                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, source));
                return block == null || block.func_216346_c() != RayTraceResult.Type.BLOCK;
        }

        /**
         * Samples about every half block, with at least one step, and checks both endpoints. For
         * example, a 3.2-long segment gives ceil(6.4) = 7 steps and 8 positions. Each position
         * must be inside the world border and reported loaded.
         */
        static boolean loadedSegment(SaiInkLionProjectile lion, Vector3d from, Vector3d to) {
                double length = to.func_178788_d(from).func_72433_c();
                int samples = Math.max(1, (int) Math.ceil(length * 2D));
                for (int i = 0; i <= samples; i++) {
                        BlockPos pos = new BlockPos(from.func_178787_e(to.func_178788_d(from).func_186678_a((double) i / samples)));
                        if (!lion.field_70170_p.func_175723_af().func_177746_a(pos) || !lion.field_70170_p.func_175667_e(pos)) return false;
                }
                return true;
        }

        /**
         * Returns true when this move is used up: the lion is removed for an unloaded or invalid
         * path, or it starts splatting at the first block hit. False means the path was clear.
         */
        static boolean sweepEmergenceTerrain(SaiInkLionProjectile lion, Vector3d from, Vector3d to) {
                if (!loadedSegment(lion, from, to) || JutsuProjectileLifecycle.removeIfDestinationInvalid(lion, from, to)) {
                        lion.func_70106_y(); return true;
                }
                BlockRayTraceResult block = lion.field_70170_p.func_217299_a(new RayTraceContext(from, to,
                                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, lion));
                if (block == null || block.func_216346_c() != RayTraceResult.Type.BLOCK) return false;
                lion.beginSplat(block.func_216347_e(), block.func_216354_b());
                return true;
        }

        /**
         * Finds the earliest contact along start to end as a 0..1 fraction among blocks, legal
         * living targets and hostile barriers. Infinity stands for no block. Returns false only
         * when nothing was hit. It returns true when the lion is already splatting, has no owner,
         * or splat was attempted.
         */
        static boolean sweepImpact(SaiInkLionProjectile lion, Vector3d start, Vector3d end) {
                if (lion.isSplattering()) return true;
                LivingEntity owner = lion.getOwnerLiving();
                if (owner == null) { lion.func_70106_y(); return true; }
                BlockRayTraceResult block = lion.field_70170_p.func_217299_a(new RayTraceContext(start, end,
                                RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, lion));
                double blockFraction = block != null && block.func_216346_c() == RayTraceResult.Type.BLOCK
                                ? NamikazeKunaiSweepGeometry.fractionAlongSegment(start, end, block.func_216347_e()) : Double.POSITIVE_INFINITY;
                Entity victim = null; double fraction = blockFraction;
                AxisAlignedBB sweep = new AxisAlignedBB(start, end).func_186662_g(HIT_RADIUS);
                for (LivingEntity target : MultipartCombatTargets.livingEntities(lion.field_70170_p, sweep, candidate -> legalTarget(owner, candidate))) {
                        double hitFraction = MultipartCombatTargets.firstIntersectionFraction(target, start, end, HIT_RADIUS);
                        // A target replaces the current best only if it is reached before any
                        // block and earlier than the current victim. compareImpactOrder breaks
                        // ties by id and UUID.
                        if (NamikazeKunaiSweepGeometry.entityIsBeforeBlock(hitFraction, blockFraction)
                                        && (victim == null || NamikazeKunaiSweepGeometry.compareImpactOrder(hitFraction, target.func_145782_y(), target.func_110124_au(),
                                                fraction, victim.func_145782_y(), victim.func_110124_au()) < 0)) {
                                Vector3d point = NamikazeKunaiSweepGeometry.pointAt(start, end, hitFraction);
                                Vector3d center = MultipartCombatTargets.nearestBounds(target, point).func_189972_c();
                                // Rejects a contact whose hit point has no clear line to the
                                // nearest part of the target's bounds.
                                if (clearLine(lion, point, center)) { fraction = hitFraction; victim = target; }
                        }
                }
                // The query box is widened by 32 so that barriers whose positions lie away from
                // the sweep are still found. Each one is then filtered by its own search bounds.
                for (Entity candidate : lion.field_70170_p.func_175647_a(Entity.class, sweep.func_186662_g(32D),
                                entity -> entity instanceof DurableJutsuBarrier)) {
                        DurableJutsuBarrier barrier = (DurableJutsuBarrier) candidate;
                        // Inactive barriers, the caster's own barriers and barriers the beam does
                        // not cross are ignored.
                        if (!barrier.isDurableBarrierDamageActive() || owner.func_110124_au().equals(barrier.getJutsuOwnerUuid())
                                        || !barrier.getDurableBarrierSearchBounds().func_72326_a(sweep)
                                        || !barrier.intersectsDamageBeam(start, end,
                                                HIT_RADIUS, HIT_RADIUS)) continue;
                        Entity barrierOwner = barrier.getJutsuOwnerUuid() == null ? null
                                        : ((ServerWorld) lion.field_70170_p).func_217461_a(barrier.getJutsuOwnerUuid());
                        // A barrier whose owner counts as friendly or protected toward the caster
                        // is passed through.
                        if (barrierOwner instanceof LivingEntity && JutsuRadialCombat.isFriendlyOrProtectedByCombatRelation(owner, (LivingEntity) barrierOwner)) continue;
                        // Bisect the segment to find where the beam first touches the barrier.
                        double low = 0D, high = 1D;
                        // Sixteen halvings narrow the first touch to within 1/65536 of the
                        // segment. high always stays on an intersecting prefix, so it is the value
                        // used.
                        for (int i = 0; i < 16; i++) { double middle = (low + high) * .5D;
                                if (barrier.intersectsDamageBeam(start, NamikazeKunaiSweepGeometry.pointAt(start, end, middle),
                                                HIT_RADIUS, HIT_RADIUS)) high = middle; else low = middle; }
                        // A barrier wins only if its touch point comes earlier than the best block
                        // or entity found so far.
                        if (high < fraction) { fraction = high; victim = candidate; }
                }
                if (!Double.isFinite(fraction)) return false;
                Vector3d point = NamikazeKunaiSweepGeometry.pointAt(start, end, fraction);
                // The block's face is passed only for a pure block hit, where no victim was found
                // and the finite fraction came from the block.
                boolean claimed = victim == null && block != null
                                ? lion.beginSplat(point, block.func_216354_b()) : lion.beginSplat(point);
                // When beginSplat refuses the impact, it is still treated as consumed, but no
                // damage is dealt.
                if (!claimed) return true;
                DamageSource source = ElementalJutsuDamage.forRequirement(REQUIREMENT_ID, owner);
                if (victim instanceof LivingEntity && legalTarget(owner, (LivingEntity) victim)) {
                        LivingEntity target = (LivingEntity) victim;
                        // The saved field_70172_ad value is zeroed so that it cannot absorb this
                        // hit. The finally block restores it when attack reports no accepted hit
                        // or throws.
                        int previousImmunity = target.field_70172_ad; target.field_70172_ad = 0;
                        boolean accepted = false;
                        try {
                                accepted = ShinobiDamageFeedbackAttribution.attack(owner, target, source, HIT_DAMAGE);
                        } finally {
                                if (!accepted) target.field_70172_ad = previousImmunity;
                        }
                } else if (victim instanceof DurableJutsuBarrier) {
                        ((DurableJutsuBarrier) victim).attackDurableBarrier(source, HIT_DAMAGE);
                }
                return true;
        }

        public static final String REQUIREMENT_ID = "sai_super_beast_scroll_lion";
        public static final String UNLOCK_ID = "iceeramen:super_beast_scroll_lion_unlock";
        public static final String CLAN_UNLOCK_ID = "iceeramen:sai";
        public static final String SELECTED_MOVE = "Super Beast Scroll: Lion";
        public static final double CHAKRA_COST = 60D;
        /**
         * At 20 ticks per second this cooldown lasts 60 seconds.
         */
        public static final int COOLDOWN_TICKS = 1200;
        public static final float HIT_DAMAGE = 30F;
        public static final int LION_COUNT = 4;
        /**
         * Scroll timeline in ticks: emergence begins at 8, the scroll opens at 10, flight starts
         * at 14, and the scroll counts as ended at 16.
         */
        public static final int EMERGENCE_TICK = 8;
        public static final int SCROLL_OPEN_TICK = 10;
        public static final int FLIGHT_TICK = 14;
        public static final int SCROLL_END_TICK = 16;
        public static final int FLIGHT_LIFETIME_TICKS = 240;
        public static final double ACQUIRE_RANGE = 32D;
        /**
         * The retain range is larger than the acquire range, so a target found at 32 stays locked
         * until it moves beyond 48 after flight release.
         */
        public static final double RETAIN_RANGE = 48D;
        /**
         * Used both as the sweep box padding and as the radius for entity and barrier intersection
         * tests.
         */
        public static final double HIT_RADIUS = .55D;
        public static final int RETARGET_INTERVAL_TICKS = 5;
}
