/*
 * Defines the per-beast settings a raid boss reads: health, arena, phase thresholds, attack lists,
 * timing, radii, damage sources and animation clips. Implementations supply the abstract members,
 * and the defaults derive the rest from beastId, the FullTailedBeastRig for that id, and the phase
 * number. Phases count from 1, and phaseCount is one more than the number of thresholds, so
 * several defaults treat phase >= phaseCount as the final phase. Contact bounds flow from
 * sampleAttack through contactBoneBounds and contactSourceBounds into expandContactBounds, and a
 * profile can override any step.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastRig;
import net.mcreator.iceeramen.systems.jutsu.PlayerTailedBeastBombBalance;
import net.minecraft.util.DamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;

public interface TailedBeastRaidProfile {
   String beastId();

   String displayName();

   double maximumHealth();

   double arenaRadius();

   double movementSpeed();

   double[] phaseThresholds();

   double damageScale(int phase);

   List<TailedBeastRaidAttack> attacks(int phase);

   default FullTailedBeastRig rig() {
      return FullTailedBeastRig.of(this.beastId());
   }

   default int phaseCount() {
      // Example: two thresholds give three phases.
      return this.phaseThresholds().length + 1;
   }

   default double strengthMultiplier() {
      return 1.0D;
   }

   default double maximumSavedHealth() {
      // Example: strength 1.0 caps saved health at 10000001.
      return 1.0E7D * this.strengthMultiplier() + 1.0D;
   }

   default double attackPreference(TailedBeastRaidAttack attack) {
      return 1.0D;
   }

   default List<TailedBeastRaidAttack> comboFollowUps(int phase, TailedBeastRaidAttack attack) {
      // The default is a single follow-up: rush attacks in the final phase chain to CROSS_RUSH,
      // DOUBLE_PUNCH chains to BODY_SLAM, and anything else chains to DOUBLE_PUNCH.
      return Collections.singletonList(attack.rush() && phase >= this.phaseCount() ? TailedBeastRaidAttack.CROSS_RUSH : (attack == TailedBeastRaidAttack.DOUBLE_PUNCH ? TailedBeastRaidAttack.BODY_SLAM : TailedBeastRaidAttack.DOUBLE_PUNCH));
   }

   default TailedBeastRaidPressureGeometry pressureGeometry(TailedBeastRaidAttack attack) {
      return null;
   }

   default boolean groundFollowing() {
      return true;
   }

   default TailedBeastRaidLocomotionPolicy locomotionPolicy() {
      return TailedBeastRaidLocomotionPolicy.GROUND_FOLLOWING;
   }

   default int barrageShots(int phase) {
      // The final phase fires 5 barrage shots and then recovers for 100 ticks; earlier phases fire
      // 3 and recover for 80.
      return phase >= this.phaseCount() ? 5 : 3;
   }

   default int barrageRecovery(int phase) {
      return phase >= this.phaseCount() ? 100 : 80;
   }

   default int bombCooldown(int phase, boolean preferred) {
      // A preferred bomb waits 700 ticks in phases before the final one; in every other case the
      // cooldown is 500.
      return preferred && phase < this.phaseCount() ? 700 : 500;
   }

   default int attackCooldownTicks(TailedBeastRaidAttack attack) {
      return 100;
   }

   default double rushLength() {
      return 45.0D;
   }

   default double leapLength() {
      return 35.0D;
   }

   default double blastRadius() {
      return PlayerTailedBeastBombBalance.blastRadius(4);
   }

   default double slamRadius() {
      return 19.0D;
   }

   default double roarRadius() {
      return 24.0D;
   }

   int warningTicks(TailedBeastRaidAttack attack);

   int recoveryTicks(TailedBeastRaidAttack attack);

   default int recoveryBlendTicks(TailedBeastRaidAttack attack) {
      return 8;
   }

   default int commitBlendTicks(TailedBeastRaidAttack attack) {
      return 8;
   }

   default TailedBeastRaidRoarVisualPlan roarVisual(TailedBeastRaidAttack attack) {
      return null;
   }

   default ResourceLocation roarSound(int variant) {
      // Example: beastId kurama_raid_boss with variant 2 gives
      // iceeramen:tailed_beast_roar_kurama_raid_boss_2.
      return new ResourceLocation("iceeramen", "tailed_beast_roar_" + this.beastId() + "_" + variant);
   }

   float attackDamage(TailedBeastRaidAttack attack);

   default double maximumTargetHeight(TailedBeastRaidAttack attack) {
      return Double.POSITIVE_INFINITY;
   }

   default String attackFamily(TailedBeastRaidAttack attack) {
      return attack.name();
   }

   default String attackDisplayName(TailedBeastRaidAttack attack) {
      // Example: DOUBLE_PUNCH is shown as double punch.
      return attack.name().toLowerCase(Locale.ROOT).replace('_', ' ');
   }

   default String damageRequirement(TailedBeastRaidAttack attack) {
      // Example: shukaku_boss with DOUBLE_PUNCH gives shukaku_boss_raid_double_punch, and the area
      // form appends _area.
      return this.beastId() + "_raid_" + attack.name().toLowerCase(Locale.ROOT);
   }

   default String areaDamageRequirement(TailedBeastRaidAttack attack) {
      return this.damageRequirement(attack) + "_area";
   }

   default DamageSource damageSource(TailedBeastRaidEntity raid, TailedBeastRaidAttack attack) {
      // Direct hits and area hits use different requirement strings but share the display name and
      // the raid as source.
      return ElementalJutsuDamage.tailedBeastRaidAttack(this.damageRequirement(attack), this.attackDisplayName(attack), raid);
   }

   default DamageSource areaDamageSource(TailedBeastRaidEntity raid, TailedBeastRaidAttack attack) {
      return ElementalJutsuDamage.tailedBeastRaidAttack(this.areaDamageRequirement(attack), this.attackDisplayName(attack), raid);
   }

   default boolean enraged(int phase) {
      return phase >= 3;
   }

   String clip(TailedBeastRaidAttack attack);

   int contactProfile(TailedBeastRaidAttack attack);

   default AnimalPose.Sample sampleAttack(TailedBeastRaidAttack attack, double seconds) {
      return this.rig().sample(this.clip(attack), seconds);
   }

   default Map<String, AxisAlignedBB> contactBoneBounds(TailedBeastRaidAttack attack, int contactIndex, double animationSeconds) {
      // The whole rig is measured at the sampled pose, then filtered down to the bones that the
      // attack profile lists for this contact index.
      Map<String, AxisAlignedBB> physicalBounds = this.rig().boneBounds(this.sampleAttack(attack, animationSeconds));
      Map<String, AxisAlignedBB> contactBounds = new LinkedHashMap();
      int profileIndex = this.contactProfile(attack);
      // -1 means the attack has no contact profile and yields no contact bounds.
      if (profileIndex < this.rig().attackCount() && profileIndex >= -1) {
         if (profileIndex >= 0) {
            FullTailedBeastRig.AttackProfile profile = this.rig().attacks().get(profileIndex);

            for (String boneName : profile.bonesForContact(contactIndex)) {
               AxisAlignedBB bounds = physicalBounds.get(boneName);
               // Listed bones with no measured bounds are skipped; the LinkedHashMap keeps the
               // profile's bone order.
               if (bounds != null) {
                  contactBounds.put(boneName, bounds);
               }
            }
         }

         return contactBounds;
      } else {
         throw new IllegalArgumentException("Invalid raid contact index: " + profileIndex);
      }
   }

   default Map<String, AxisAlignedBB> contactSourceBounds(TailedBeastRaidAttack attack, int contactIndex, double animationSeconds) {
      return this.contactBoneBounds(attack, contactIndex, animationSeconds);
   }

   default Map<String, AxisAlignedBB> expandContactBounds(TailedBeastRaidAttack attack, int contactIndex, Map<String, AxisAlignedBB> boneBounds) {
      return boneBounds;
   }

   default Map<String, AxisAlignedBB> expandContactBounds(TailedBeastRaidAttack attack, int contactIndex, Map<String, AxisAlignedBB> boneBounds, double supportedHeight) {
      // Unless overridden, the supported height is ignored and the three-argument form decides.
      return this.expandContactBounds(attack, contactIndex, boneBounds);
   }

   default Map<String, AxisAlignedBB> rushContactSourceBounds(AnimalPose.Sample pose) {
      return this.rig().partBounds(pose);
   }

   default Map<String, AxisAlignedBB> expandRushContactBounds(Map<String, AxisAlignedBB> partBounds, double supportedGroundPlane) {
      return partBounds;
   }

   default int nativeDurationTicks(TailedBeastRaidAttack attack) {
      // Clip duration is multiplied by 20 and rounded up, so 1.23 gives 25 ticks.
      return (int)Math.ceil(this.rig().duration(this.clip(attack)) * 20.0D);
   }

   default double attackFacingOffset(TailedBeastRaidAttack attack) {
      return 0.0D;
   }

   default int transitionTicks() {
      return this.nativeDurationTicks(TailedBeastRaidAttack.LONG_ROAR);
   }

   default int deathTicks() {
      return this.nativeDurationTicks(TailedBeastRaidAttack.DEATH);
   }

   default int deathFadeStartTicks() {
      // Example: a 40 tick death starts fading at tick 25.
      return (int)Math.floor((double)this.deathTicks() * 0.625D);
   }

   default boolean canStart(TailedBeastRaidEntity raid, TailedBeastRaidAttack attack) {
      return true;
   }

   default boolean tickCustomAttack(TailedBeastRaidEntity raid) {
      return false;
   }

   default AnimalPose.Sample customPose(TailedBeastRaidEntity raid, float partialTicks) {
      return null;
   }

   default String idleClip() {
      return "idle";
   }

   default String walkClip() {
      return "walk";
   }

   default String runClip() {
      return "run";
   }

   default String jumpClip() {
      return "jump";
   }

   default String deathClip() {
      return "death";
   }

   default String transitionClip() {
      return "long_roar";
   }

   default String bombClip() {
      return "tailed_beast_bomb";
   }

   default String phaseDisplayName(int phase) {
      return "Phase " + phase;
   }

   default int approachDowntimeTicks(int phase) {
      return 12;
   }

   default double recoveryScale(int phase) {
      return phaseValue(phase, 0.7D, 0.6D, 0.5D, 0.42D);
   }

   default double cooldownScale(int phase) {
      return phaseValue(phase, 1.0D, 0.85D, 0.7D, 0.6D);
   }

   default double locomotionScale(int phase) {
      return phaseValue(phase, 1.0D, 1.08D, 1.16D, 1.25D);
   }

   default double rushBias(int phase) {
      return phaseValue(phase, 1.2D, 1.6D, 2.0D, 2.4D);
   }

   default double comboChance(int phase) {
      return phaseValue(phase, 0.2D, 0.4D, 0.55D, 0.7D);
   }

   default int maximumComboExtensions(int phase) {
      // Phase 3 and later allow two combo extensions, the same threshold the default enraged uses.
      return phase >= 3 ? 2 : 1;
   }

   // Phases are 1-based; out-of-range phases clamp to the first or last value.
   static double phaseValue(int phase, double... values) {
      // Example: phase 2 of recoveryScale reads index 1, which is 0.6; phase 9 reads the last
      // value, 0.42.
      return values[Math.max(0, Math.min(values.length - 1, phase - 1))];
   }
}
