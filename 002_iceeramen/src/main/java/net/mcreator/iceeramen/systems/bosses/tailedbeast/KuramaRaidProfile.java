/*
 * Configures the Nine-Tails raid profile in its constructor through inherited setup calls, ending
 * with finishProfile; the single INSTANCE is built at class load. It binds the most attacks of
 * these profiles, six, and adds DOUBLE_PUNCH and LEAP for phase two. Only the tail whip changes
 * the inherited facing offset.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class KuramaRaidProfile extends NativeTailedBeastRaidProfile {
   public static final KuramaRaidProfile INSTANCE = new KuramaRaidProfile();

   private KuramaRaidProfile() {
      super("kurama", "Kurama — Nine-Tails", 9);
      // Indices run 0 to 5 in bind order. The single-handed bindings name only the right wrist,
      // while DOUBLE_PUNCH and BODY_SLAM name both wrists.
      this.bind(TailedBeastRaidAttack.CLAW_LEFT, "punch", 0, "hand_", "arm_right_wrist");
      this.bind(TailedBeastRaidAttack.SWEEP, "punch_swipe", 1, "hand_", "arm_right_wrist");
      this.bind(TailedBeastRaidAttack.DOUBLE_PUNCH, "double_punch", 2, "hand_", "arm_left_wrist", "arm_right_wrist");
      this.bind(TailedBeastRaidAttack.BITE, "lunge_bite", 3, "jaw");
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 4, "tail_");
      this.bind(TailedBeastRaidAttack.BODY_SLAM, "ground_slam", 5, "hand_", "arm_left_wrist", "arm_right_wrist");
      this.phaseOne(
         TailedBeastRaidAttack.CLAW_LEFT,
         TailedBeastRaidAttack.SWEEP,
         TailedBeastRaidAttack.BITE,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.BODY_SLAM,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.QUICK_ROAR,
         TailedBeastRaidAttack.BOMB
      );
      // Both attacks are missing from phaseOne, so they first become available here.
      this.phaseTwo(TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.LEAP);
      this.prefer(TailedBeastRaidAttack.BITE, TailedBeastRaidAttack.BODY_SLAM);
      this.combo(2, TailedBeastRaidAttack.BITE, TailedBeastRaidAttack.SWEEP);
      this.combo(4, TailedBeastRaidAttack.LEAP, TailedBeastRaidAttack.BITE);
      this.locomotion("walk", "run", "jump");
      // The flag is true and the part list mixes the "hand_" prefix with full wrist and foot
      // names.
      this.rushDistal(
         true, new String[]{"jaw", "hand_", "arm_left_wrist", "arm_right_wrist", "leg_left_foot", "leg_right_foot"}
      );
      this.transition("long_roar");
      this.finishProfile();
   }

   @Override
   public double attackFacingOffset(TailedBeastRaidAttack attack) {
      // TAIL_WHIP uses offset 0; every other attack keeps the inherited offset.
      return attack == TailedBeastRaidAttack.TAIL_WHIP ? 0.0 : super.attackFacingOffset(attack);
   }
}
