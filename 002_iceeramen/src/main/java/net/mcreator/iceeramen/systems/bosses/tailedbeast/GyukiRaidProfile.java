/*
 * Configures the Eight-Tails raid profile in its constructor through inherited setup calls and
 * finishes with finishProfile; the single INSTANCE is created at class load. Five attacks are
 * bound to animations, DOUBLE_PUNCH is held back for the second phase, and two attacks get custom
 * facing offsets.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class GyukiRaidProfile extends NativeTailedBeastRaidProfile {
   public static final GyukiRaidProfile INSTANCE = new GyukiRaidProfile();

   private GyukiRaidProfile() {
      super("gyuki", "Gyuki — Eight-Tails", 8);
      // Indices run 0 to 4 in bind order. Every binding except the tail whip shares the hand,
      // finger and thumb part prefixes.
      this.bind(TailedBeastRaidAttack.CLAW_LEFT, "punch", 0, "hand_", "finger_", "thumb_");
      this.bind(TailedBeastRaidAttack.SWEEP, "punch_swipe", 1, "hand_", "finger_", "thumb_");
      this.bind(TailedBeastRaidAttack.DOUBLE_PUNCH, "double_punch", 2, "hand_", "finger_", "thumb_");
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 3, "tail_");
      this.bind(TailedBeastRaidAttack.BODY_SLAM, "ground_slam", 4, "hand_", "finger_", "thumb_");
      this.phaseOne(
         TailedBeastRaidAttack.CLAW_LEFT,
         TailedBeastRaidAttack.SWEEP,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.BODY_SLAM,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.QUICK_ROAR,
         TailedBeastRaidAttack.BOMB
      );
      // DOUBLE_PUNCH is absent from phaseOne and becomes available only here.
      this.phaseTwo(TailedBeastRaidAttack.DOUBLE_PUNCH);
      this.prefer(TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.BODY_SLAM);
      this.combo(2, TailedBeastRaidAttack.BODY_SLAM, TailedBeastRaidAttack.TAIL_WHIP);
      this.combo(4, TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.BODY_SLAM);
      this.locomotion("walk", "run", "run");
      this.transition("long_roar");
      this.finishProfile();
   }

   @Override
   public double attackFacingOffset(TailedBeastRaidAttack attack) {
      // CLAW_LEFT returns -16.25 and DOUBLE_PUNCH returns 13.6891; every other attack falls
      // through to the base offset.
      if (attack == TailedBeastRaidAttack.CLAW_LEFT) {
         return -16.25;
      } else {
         return attack == TailedBeastRaidAttack.DOUBLE_PUNCH ? 13.6891 : super.attackFacingOffset(attack);
      }
   }
}
