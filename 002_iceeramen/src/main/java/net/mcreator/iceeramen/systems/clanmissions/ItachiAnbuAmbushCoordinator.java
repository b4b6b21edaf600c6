/*
 * Runs one server tick of a three-NPC ambush on a single player. It advances a timed phase cycle
 * stored on the attempt record, places the NPCs on a ring around the player that turns each cycle,
 * and then lets each role try its action. All timing lives in tick-valued fields of the attempt,
 * and each change to them is followed by a dirty mark on the shared world data. NPC arguments may
 * be null or dead, and every helper skips them, so the cycle keeps running after members fall.
 * During assault the flanker is handled before the support, so its Body Flicker claims the shared
 * ranged timers first.
 */
package net.mcreator.iceeramen.systems.clanmissions;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.weapons.ThrownWeaponProjectiles;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

/**
 * Shared hosted ANBU combat director.
 *
 * <p>Drives the blade, flanker and support ANBU through a repeating surround, assault and recovery
 * cycle. The blade handles sword attacks and its ice spear, the flanker uses Body Flicker followed by
 * Scorching Murder, and the support keeps its distance and throws weapons or casts lava jutsu. All
 * ranged actions share one ready timer and commit timer, so they do not fire in the same window.
 */
final class ItachiAnbuAmbushCoordinator {
    /**
     * Phase ids stored on the attempt. The tick method moves them in the order 0, 1, 2 and then
     * back to 0.
     */
    static final int PHASE_SURROUND = 0;
    static final int PHASE_ASSAULT = 1;
    static final int PHASE_RECOVERY = 2;

    /**
     * Phase lengths in world ticks. One full surround, assault and recovery cycle lasts 80 + 120 +
     * 70 = 270 ticks.
     */
    private static final int SURROUND_TICKS = 80;
    private static final int ASSAULT_TICKS = 120;
    private static final int RECOVERY_TICKS = 70;
    /**
     * Sword timing counts from the tick the attack starts. A start at 1000 telegraphs until 1012,
     * keeps the impact window until 1016 and allows the next sword at 1054.
     */
    private static final int SWORD_TELEGRAPH_TICKS = 12;
    private static final int SWORD_IMPACT_WINDOW_TICKS = 4;
    private static final int SWORD_COOLDOWN_TICKS = 54;
    private static final int RANGED_COOLDOWN_TICKS = 46;
    private static final int BLADE_JUTSU_COOLDOWN_TICKS = 220;
    private static final int BLADE_JUTSU_RETRY_TICKS = 12;
    private static final int ICE_SPEAR_COMMIT_TICKS = 42;
    private static final int SCORCH_COMMIT_TICKS = 100;
    private static final int LAVA_COMMIT_TICKS = 84;
    private static final int BODY_FLICKER_COOLDOWN_TICKS = 190;
    private static final int BODY_FLICKER_RETRY_TICKS = 12;
    /**
     * The support's attack counter is kept in the NPC's persistent data, not on the attempt, so it
     * belongs to that entity.
     */
    private static final String SUPPORT_ATTACK_INDEX_KEY = "iceeramen_itachi_anbu_support_attack_index";

    private ItachiAnbuAmbushCoordinator() {
    }

    static void tick(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
            ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity blade,
            @Nullable ShinobiNpcEntity.CustomEntity flanker, @Nullable ShinobiNpcEntity.CustomEntity support) {
        // A missing world, a missing owner or an inactive attempt stops the whole tick. Missing
        // NPCs are handled one by one further down.
        if (world == null || owner == null || attempt == null || !attempt.isActive())
            return;
        // The world time read here is used as "now" for every deadline compared in this tick.
        long now = world.func_82737_E();
        // Re-applied every tick, so each living NPC keeps the owner as its target even if
        // something else changed it.
        targetOwner(blade, owner);
        targetOwner(flanker, owner);
        targetOwner(support, owner);

        // At most one transition happens per tick, and the new deadline is now plus the duration.
        // After a lag spike the phase therefore starts fresh and no phase is skipped.
        if (now >= attempt.getPhaseUntilTick()) {
            if (attempt.getPhase() == PHASE_SURROUND)
                attempt.setPhase(PHASE_ASSAULT, now + ASSAULT_TICKS);
            else if (attempt.getPhase() == PHASE_ASSAULT)
                attempt.setPhase(PHASE_RECOVERY, now + RECOVERY_TICKS);
            else {
                // The formation cycle only advances when recovery ends. The next surround
                // therefore uses a ring turned a further 37 degrees.
                attempt.incrementFormationCycle();
                attempt.setPhase(PHASE_SURROUND, now + SURROUND_TICKS);
            }
            data.markItachiAnbuDirty();
        }

        Vector3d center = owner.func_213303_ch();
        // seed & 359 gives a base angle between 0 and 359 degrees. Each cycle adds 37 degrees, so
        // cycle 2 adds 74.
        double offset = Math.toRadians((attempt.getSeed() & 359) + attempt.getFormationCycle() * 37.0);
        Vector3d bladeSlot = slot(center, offset, attempt.getPhase() == PHASE_ASSAULT ? 2.6 : 5.0);
        // 2π/3 and 4π/3 radians put the flanker and the support a third and two thirds of the way
        // round the ring from the blade.
        Vector3d flankerSlot = slot(center, offset + 2.0943951023931953,
                attempt.getPhase() == PHASE_ASSAULT ? 3.0 : 5.5);
        Vector3d supportSlot = slot(center, offset + 4.1887902047863905,
                attempt.getPhase() == PHASE_RECOVERY ? 11.0 : 9.5);
        move(blade, bladeSlot, attempt.getPhase() == PHASE_ASSAULT ? 1.26 : 1.08);
        move(flanker, flankerSlot, attempt.getPhase() == PHASE_ASSAULT ? 1.30 : 1.12);
        // The support is not sent straight to its slot. maintainRange only uses the slot when the
        // support has drifted too far away.
        maintainRange(support, owner, supportSlot);
        // Separation runs after the movement orders and adds a small push on top of them, pair by
        // pair.
        separate(blade, flanker);
        separate(blade, support);
        separate(flanker, support);

        // The sword attack and Body Flicker run only in assault. A sword window still open when
        // the phase changes is cleared, so a telegraph cannot resolve outside assault.
        if (attempt.getPhase() == PHASE_ASSAULT) {
            tickBodyFlicker(world, owner, data, attempt, flanker, flankerSlot, now);
            tickSwordAttack(owner, data, attempt, blade, now);
        } else if (attempt.getSwordTelegraphUntilTick() != 0L || attempt.getSwordImpactUntilTick() != 0L) {
            attempt.clearSwordWindow();
            data.markItachiAnbuDirty();
        }
        tickBladeJutsu(world, owner, data, attempt, blade, now);
        tickRanged(world, owner, data, attempt, support, now);
    }

    /**
     * The blade's ice spear is used outside assault only. It needs the blade's own cooldown and
     * both shared ranged timers to have passed. A cast that succeeds blocks other ranged actions
     * for 46 ticks and the spear itself for 220. A failed cast retries after 12 ticks and leaves
     * the shared timers untouched.
     */
    private static void tickBladeJutsu(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
            ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity blade, long now) {
        if (attempt.getPhase() == PHASE_ASSAULT || blade == null || !blade.func_70089_S()
                || now < attempt.getNextBladeJutsuTick() || now < attempt.getNextRangedTick()
                || now < attempt.getRangedCommitUntilTick())
            return;
        // Near the end of surround the shared ranged slot is kept free for the flanker's Body Flicker.
        if (shouldReserveRangedSlotForFlanker(attempt, now))
            return;
        if (ItachiAnbuJutsuAdapter.shatteringIceSpear(world, blade, owner)) {
            attempt.setRangedCommitUntilTick(now + ICE_SPEAR_COMMIT_TICKS);
            attempt.setNextRangedTick(now + RANGED_COOLDOWN_TICKS);
            attempt.setNextBladeJutsuTick(now + BLADE_JUTSU_COOLDOWN_TICKS);
        } else {
            attempt.setNextBladeJutsuTick(now + BLADE_JUTSU_RETRY_TICKS);
        }
        // Reached on success and on failure, because either branch has changed a timer.
        data.markItachiAnbuDirty();
    }

    // Runs during the assault phase: starts a telegraphed sword attack when the blade is close enough,
    // holds it in place during the telegraph, then resolves the hit on the first tick of the impact
    // window and clears the window once it has passed. Being rooted cancels any open window.
    private static void tickSwordAttack(ServerPlayerEntity owner, ClanMissionWorldData data,
            ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity blade, long now) {
        if (blade == null || !blade.func_70089_S())
            return;
        // A rooted blade is stopped, and any telegraph in progress is dropped instead of being
        // kept for later.
        if (CombatControlStatusSystem.isMovementRooted(blade)) {
            halt(blade);
            if (attempt.getSwordTelegraphUntilTick() != 0L || attempt.getSwordImpactUntilTick() != 0L) {
                attempt.clearSwordWindow();
                data.markItachiAnbuDirty();
            }
            return;
        }
        if (attempt.getSwordTelegraphUntilTick() == 0L) {
            // 49 is 7 squared, so the attack starts only with the owner within 7 blocks and the
            // sword cooldown over.
            if (now < attempt.getNextSwordTick() || blade.func_70068_e(owner) > 49.0D)
                return;
            attempt.setSwordWindow(now + SWORD_TELEGRAPH_TICKS, now + SWORD_TELEGRAPH_TICKS
                    + SWORD_IMPACT_WINDOW_TICKS);
            attempt.setNextSwordTick(now + SWORD_COOLDOWN_TICKS);
            // Clearing the path and zeroing the motion keeps the blade in place for the telegraph.
            blade.func_70661_as().func_75499_g();
            blade.func_213317_d(Vector3d.field_186680_a);
            blade.func_70671_ap().func_75651_a(owner, 60.0F, 60.0F);
            ItachiAnbuJutsuAdapter.beginIceSword(blade, owner);
            ownerSound(owner, SoundEvents.field_187730_dW, blade.func_213303_ch(), 0.7F, 0.65F);
            data.markItachiAnbuDirty();
        } else if (now < attempt.getSwordTelegraphUntilTick()) {
            blade.func_70661_as().func_75499_g();
            blade.func_70671_ap().func_75651_a(owner, 60.0F, 60.0F);
        } else if (now > attempt.getSwordImpactUntilTick()) {
            attempt.clearSwordWindow();
            data.markItachiAnbuDirty();
        } else if (now == attempt.getSwordTelegraphUntilTick()) {
            blade.func_70671_ap().func_75651_a(owner, 90.0F, 90.0F);
            blade.func_184609_a(Hand.MAIN_HAND);
            // resolveIceSword receives true only when the animation bridge reports
            // FALLBACK_REQUIRED.
            EpicFightNpcAnimationBridge.HitOwnership ownership = EpicFightNpcAnimationBridge.playSwordDash(blade);
            ItachiAnbuJutsuAdapter.resolveIceSword(blade, owner,
                    ownership == EpicFightNpcAnimationBridge.HitOwnership.FALLBACK_REQUIRED);
            ownerSound(owner, SoundEvents.field_187727_dV, blade.func_213303_ch(), 0.85F, 0.9F);
        }
    }

    // Body Flicker teleports the flanker to an open spot behind and to one side of the player,
    // falling back to its formation slot, and then casts Scorching Murder. A failed attempt is
    // retried after a short delay.
    private static void tickBodyFlicker(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
            ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity flanker,
            Vector3d nominalSlot, long now) {
        // Body Flicker uses the same shared ranged timers as the other ranged actions, so it waits
        // while a lava or spear commitment is running.
        if (flanker == null || !flanker.func_70089_S() || now < attempt.getNextBodyFlickerTick()
                || now < attempt.getNextRangedTick() || now < attempt.getRangedCommitUntilTick()
                || !ItachiAnbuJutsuAdapter.canCastJutsu(flanker, owner))
            return;
        // When the owner looks straight up or down, the flattened look vector is near zero, so +Z
        // is used instead.
        Vector3d forward = horizontal(owner.func_70040_Z());
        if (forward.func_189985_c() < 0.0001D)
            forward = new Vector3d(0.0D, 0.0D, 1.0D);
        forward = forward.func_72432_b();
        // Turns forward 90 degrees in the horizontal plane. The parity of seed + cycle decides
        // left or right, so the side changes each cycle.
        Vector3d side = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a)
                .func_186678_a(((attempt.getSeed() + attempt.getFormationCycle()) & 1) == 0 ? 2.6D : -2.6D);
        // 3.6 blocks behind and 2.6 to the side puts the spot about 4.4 blocks from the owner,
        // since √(3.6² + 2.6²) ≈ 4.44.
        Vector3d rear = owner.func_213303_ch().func_178788_d(forward.func_186678_a(3.6D)).func_178787_e(side);
        // The candidate uses the owner's height, not the height of the formation slot.
        BlockPos candidate = new BlockPos(rear.field_72450_a, owner.func_226278_cu_(), rear.field_72449_c);
        if (!isOpen(world, candidate))
            candidate = new BlockPos(nominalSlot.field_72450_a, owner.func_226278_cu_(), nominalSlot.field_72449_c);
        boolean flickered = false;
        if (isOpen(world, candidate)) {
            flanker.func_70661_as().func_75499_g();
            // Adding 0.5 places the flanker at the centre of the block column.
            flanker.func_70634_a(candidate.func_177958_n() + 0.5D, candidate.func_177956_o(), candidate.func_177952_p() + 0.5D);
            flanker.func_70671_ap().func_75651_a(owner, 90.0F, 90.0F);
            ownerSound(owner, SoundEvents.field_187534_aX, flanker.func_213303_ch(), 0.45F, 1.55F);
            flickered = true;
        }
        // Scorching Murder is cast only after a successful teleport. On success both shared timers
        // are set 100 ticks ahead, which holds the support and the blade's jutsu for that long,
        // and the flicker itself waits 190 ticks.
        if (flickered && ItachiAnbuJutsuAdapter.scorchingMurder(flanker, owner)) {
            attempt.setRangedCommitUntilTick(now + SCORCH_COMMIT_TICKS);
            attempt.setNextRangedTick(now + SCORCH_COMMIT_TICKS);
            attempt.setNextBodyFlickerTick(now + BODY_FLICKER_COOLDOWN_TICKS);
        } else {
            attempt.setNextBodyFlickerTick(now + BODY_FLICKER_RETRY_TICKS);
        }
        data.markItachiAnbuDirty();
    }

    /**
     * The support attacks only when both shared ranged timers have passed and the surround
     * reservation does not apply.
     */
    private static void tickRanged(ServerWorld world, ServerPlayerEntity owner, ClanMissionWorldData data,
            ClanMissionWorldData.ItachiAnbuAttempt attempt, @Nullable ShinobiNpcEntity.CustomEntity support, long now) {
        if (support == null || !support.func_70089_S() || now < attempt.getNextRangedTick()
                || now < attempt.getRangedCommitUntilTick())
            return;
        if (shouldReserveRangedSlotForFlanker(attempt, now))
            return;
        double distance = support.func_70068_e(owner);
        // Squared distances 49 and 196 limit attacks to 7 to 14 blocks, with line of sight to the
        // owner.
        if (distance < 49.0D || distance > 196.0D || !support.func_70635_at().func_75522_a(owner))
            return;
        face(support, owner);
        // A missing key reads as 0, so the first support attack is the lava jutsu. Indexes 1 and 2
        // are thrown weapons and 3 is a jutsu again. Math.max keeps a stored negative value from
        // changing that pattern.
        int attackIndex = Math.max(0, support.getPersistentData()
                .func_74762_e(SUPPORT_ATTACK_INDEX_KEY));
        // Every third support attack is a jutsu; the others are thrown weapons.
        boolean jutsuCommit = attackIndex % 3 == 0;

        if (jutsuCommit) {
            // A failed jutsu returns without advancing the index or any timer, so it is tried
            // again next tick.
            if (!ItachiAnbuJutsuAdapter.scorchingStreamRock(support, owner))
                return;
        } else {
            // The parity of cycle + seed picks kunai or shuriken. The choice holds for a whole
            // formation cycle and switches in the next one.
            ThrownWeaponProjectiles.ThrownWeaponProjectile projectile = ((attempt.getFormationCycle()
                    + attempt.getSeed()) & 1) == 0
                            ? ThrownWeaponProjectiles.prepareInfiniteKunai(world, support,
                                    support.func_70681_au(), 0.90F, 3.0D, 0)
                            : ThrownWeaponProjectiles.prepareInfiniteShuriken(world, support,
                                    support.func_70681_au(), 0.86F, 3.5D, 0);
            // The projectile is tagged with the attempt before it is added to the world.
            ClanMissionSystem.markItachiAnbuProjectile(projectile, attempt);
            // A projectile the world rejects is discarded, and the index and timers stay as they
            // were.
            if (!world.func_217376_c(projectile)) {
                projectile.func_70106_y();
                return;
            }
            ownerSound(owner, SoundEvents.field_187737_v, support.func_213303_ch(), 0.75F,
                    1.0F / (support.func_70681_au().nextFloat() * 0.5F + 1.0F) + 0.43F);
        }
        // At Integer.MAX_VALUE the counter wraps to 1 instead of overflowing to a negative value.
        support.getPersistentData().func_74768_a(SUPPORT_ATTACK_INDEX_KEY,
                attackIndex == Integer.MAX_VALUE ? 1 : attackIndex + 1);
        // A thrown weapon commits for 12 ticks and blocks ranged actions for 46. A lava jutsu uses
        // 84 ticks for both.
        int commitment = jutsuCommit ? LAVA_COMMIT_TICKS : 12;
        attempt.setRangedCommitUntilTick(now + commitment);
        attempt.setNextRangedTick(now + (jutsuCommit ? LAVA_COMMIT_TICKS : RANGED_COOLDOWN_TICKS));
        data.markItachiAnbuDirty();
    }

    /**
     * Returns true late in surround while the flanker's bit (0b010) in the dead mask is clear and
     * its flicker cooldown ends by the phase deadline. The window opens when a 46-tick ranged
     * cooldown started now would reach into assault. With a deadline at 2080 it starts at tick
     * 2034, since 2034 + 46 = 2080.
     */
    static boolean shouldReserveRangedSlotForFlanker(ClanMissionWorldData.ItachiAnbuAttempt attempt, long now) {
        return attempt != null
                && attempt.getPhase() == PHASE_SURROUND
                && now < attempt.getPhaseUntilTick()
                && (attempt.getDeadMask() & 0b010) == 0
                && attempt.getNextBodyFlickerTick() <= attempt.getPhaseUntilTick()
                && now + RANGED_COOLDOWN_TICKS >= attempt.getPhaseUntilTick();
    }

    /**
     * Under 8 blocks (64) the NPC backs off to a point 10 blocks from the owner, along the line
     * from the owner. Over 12 blocks (144) it returns to its slot. In between it stops its path
     * and holds position.
     */
    private static void maintainRange(@Nullable ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity owner,
            Vector3d slot) {
        if (npc == null || !npc.func_70089_S())
            return;
        if (CombatControlStatusSystem.isMovementRooted(npc)) {
            halt(npc);
            return;
        }
        double distance = npc.func_70068_e(owner);
        if (distance < 64.0D) {
            Vector3d away = horizontal(npc.func_213303_ch().func_178788_d(owner.func_213303_ch()));
            if (away.func_189985_c() < 0.0001D)
                away = new Vector3d(1.0D, 0.0D, 0.0D);
            move(npc, owner.func_213303_ch().func_178787_e(away.func_72432_b().func_186678_a(10.0D)), 1.22D);
        } else if (distance > 144.0D) {
            move(npc, slot, 1.18D);
        } else {
            npc.func_70661_as().func_75499_g();
        }
    }

    /**
     * Only living NPCs are retargeted. The second call passes null to clear the other stored
     * target slot.
     */
    private static void targetOwner(@Nullable ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity owner) {
        if (npc != null && npc.func_70089_S()) {
            npc.func_70624_b(owner);
            npc.func_70604_c(null);
        }
    }

    /**
     * Angle 0 points along +X and grows toward +Z. The centre's height is kept unchanged.
     */
    private static Vector3d slot(Vector3d center, double angle, double distance) {
        return center.func_72441_c(Math.cos(angle) * distance, 0.0D, Math.sin(angle) * distance);
    }

    /**
     * Every movement order checks for rooting, so a rooted NPC is stopped instead of given a path.
     */
    private static void move(@Nullable ShinobiNpcEntity.CustomEntity npc, Vector3d target, double speed) {
        if (npc == null || !npc.func_70089_S())
            return;
        if (CombatControlStatusSystem.isMovementRooted(npc)) {
            halt(npc);
            return;
        }
        npc.func_70661_as().func_75492_a(target.field_72450_a, target.field_72448_b, target.field_72449_c, speed);
    }

    /**
     * NPCs within 1.5 blocks (2.25 squared) each get 0.08 of horizontal velocity in opposite
     * directions. A rooted one is stopped instead of pushed.
     */
    private static void separate(@Nullable ShinobiNpcEntity.CustomEntity first,
            @Nullable ShinobiNpcEntity.CustomEntity second) {
        if (first == null || second == null || !first.func_70089_S() || !second.func_70089_S()
                || first.func_70068_e(second) >= 2.25D)
            return;
        Vector3d delta = horizontal(first.func_213303_ch().func_178788_d(second.func_213303_ch()));
        if (delta.func_189985_c() < 0.0001D)
            delta = new Vector3d(1.0D, 0.0D, 0.0D);
        delta = delta.func_72432_b().func_186678_a(0.08D);
        if (CombatControlStatusSystem.isMovementRooted(first))
            halt(first);
        else
            first.func_213317_d(first.func_213322_ci().func_178787_e(delta));
        if (CombatControlStatusSystem.isMovementRooted(second))
            halt(second);
        else
            second.func_213317_d(second.func_213322_ci().func_178788_d(delta));
    }

    private static void halt(ShinobiNpcEntity.CustomEntity npc) {
        npc.func_70661_as().func_75499_g();
        npc.func_213317_d(Vector3d.field_186680_a);
    }

    private static Vector3d horizontal(Vector3d value) {
        return new Vector3d(value.field_72450_a, 0.0D, value.field_72449_c);
    }

    /**
     * A spot is open when its chunk area is loaded and both the block and the one above it have
     * empty collision shapes, giving two blocks of headroom.
     */
    private static boolean isOpen(ServerWorld world, BlockPos pos) {
        return world.isAreaLoaded(pos, 0)
                && world.func_180495_p(pos).func_196952_d(world, pos).func_197766_b()
                && world.func_180495_p(pos.func_177984_a()).func_196952_d(world, pos.func_177984_a()).func_197766_b();
    }

    /**
     * Points the NPC's yaw, head and body from its eye position toward the owner's eyes. The yaw
     * subtracts 90 degrees from atan2, and the pitch is negative when the owner is above.
     */
    private static void face(ShinobiNpcEntity.CustomEntity npc, ServerPlayerEntity owner) {
        Vector3d delta = owner.func_174824_e(1.0F).func_178788_d(npc.func_174824_e(1.0F));
        double horizontal = Math.sqrt(delta.field_72450_a * delta.field_72450_a + delta.field_72449_c * delta.field_72449_c);
        npc.field_70177_z = (float) (Math.atan2(delta.field_72449_c, delta.field_72450_a) * 180.0D / Math.PI) - 90.0F;
        npc.field_70759_as = npc.field_70177_z;
        npc.field_70761_aq = npc.field_70177_z;
        npc.field_70125_A = (float) -(Math.atan2(delta.field_72448_b, horizontal) * 180.0D / Math.PI);
    }

    /**
     * The sound packet goes only to the owner's connection, in the hostile sound category.
     */
    private static void ownerSound(ServerPlayerEntity owner, SoundEvent sound, Vector3d position, float volume,
            float pitch) {
        owner.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
                position.field_72450_a, position.field_72448_b, position.field_72449_c, volume, pitch));
    }
}
