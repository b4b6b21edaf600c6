/*
 * Configures the Three-Tails raid profile in its constructor through inherited setup calls, ending
 * with finishProfile, and exposes it as the single INSTANCE. Four attacks are bound, with
 * DOUBLE_PUNCH reserved for phase two and two attacks given their own facing offsets.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class IsobuRaidProfile extends NativeTailedBeastRaidProfile {
   public static final IsobuRaidProfile INSTANCE = new IsobuRaidProfile();

   private IsobuRaidProfile() {
      super("isobu", "Isobu — Three-Tails", 3);
      // Uses the "fingers_" prefix, where Gyuki binds "finger_".
      this.bind(TailedBeastRaidAttack.CLAW_LEFT, "punch", 0, "hand_", "fingers_", "thumb_");
      this.bind(TailedBeastRaidAttack.SWEEP, "punch_swipe", 1, "hand_", "fingers_", "thumb_");
      this.bind(TailedBeastRaidAttack.DOUBLE_PUNCH, "double_punch", 2, "hand_", "fingers_", "thumb_");
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 3, "tail_");
      this.phaseOne(
         TailedBeastRaidAttack.CLAW_LEFT,
         TailedBeastRaidAttack.SWEEP,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.QUICK_ROAR,
         TailedBeastRaidAttack.BOMB
      );
      // DOUBLE_PUNCH is missing from phaseOne, so it is added only for the second phase.
      this.phaseTwo(TailedBeastRaidAttack.DOUBLE_PUNCH);
      this.prefer(TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.DOUBLE_PUNCH);
      this.combo(2, TailedBeastRaidAttack.CLAW_LEFT, TailedBeastRaidAttack.TAIL_WHIP);
      this.combo(4, TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.TAIL_WHIP);
      this.locomotion("walk", "run", "run");
      this.transition("long_roar");
      this.finishProfile();
   }

   @Override
   public double attackFacingOffset(TailedBeastRaidAttack attack) {
      // CLAW_LEFT returns -30.5152 and DOUBLE_PUNCH returns 30.3288; all other attacks use the
      // base offset.
      if (attack == TailedBeastRaidAttack.CLAW_LEFT) {
         return -30.5152;
      } else {
         return attack == TailedBeastRaidAttack.DOUBLE_PUNCH ? 30.3288 : super.attackFacingOffset(attack);
      }
   }
}
