/*
 * Configures the Two-Tails raid profile in its constructor through inherited setup calls, ending
 * with finishProfile, and exposes the single INSTANCE. Three attacks are bound, LEAP is added for
 * phase two, and the class overrides both the damage and the facing offset of selected attacks.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class MatatabiRaidProfile extends NativeTailedBeastRaidProfile {
   public static final MatatabiRaidProfile INSTANCE = new MatatabiRaidProfile();

   private MatatabiRaidProfile() {
      super("matatabi", "Matatabi — Two-Tails", 2);
      // Index 0 goes to SWEEP, bound to one front paw only. TAIL_WHIP is bound to the
      // "double_tail_whip" animation instead of "tail_whip".
      this.bind(TailedBeastRaidAttack.SWEEP, "punch_swipe", 0, "front_paw_left");
      this.bind(TailedBeastRaidAttack.BITE, "lunge_bite", 1, "jaw");
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "double_tail_whip", 2, "tail_");
      this.phaseOne(
         TailedBeastRaidAttack.SWEEP,
         TailedBeastRaidAttack.BITE,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.QUICK_ROAR,
         TailedBeastRaidAttack.BOMB
      );
      this.phaseTwo(TailedBeastRaidAttack.LEAP);
      this.prefer(TailedBeastRaidAttack.SWEEP, TailedBeastRaidAttack.BITE);
      this.combo(2, TailedBeastRaidAttack.SWEEP, TailedBeastRaidAttack.BITE);
      this.combo(4, TailedBeastRaidAttack.LEAP, TailedBeastRaidAttack.BITE);
      this.locomotion("walk", "run", "jump");
      this.rushDistal(true, new String[]{"jaw", "front_paw_", "hind_paw_"});
      this.transition("long_roar");
      this.finishProfile();
   }

   @Override
   public float attackDamage(TailedBeastRaidAttack attack) {
      // Only TAIL_WHIP has a fixed damage of 75; every other attack uses the inherited damage.
      return attack == TailedBeastRaidAttack.TAIL_WHIP ? 75.0F : super.attackDamage(attack);
   }

   @Override
   public double attackFacingOffset(TailedBeastRaidAttack attack) {
      // SWEEP returns 71.9365 and TAIL_WHIP returns 54.8554; all other attacks use the base
      // offset.
      if (attack == TailedBeastRaidAttack.SWEEP) {
         return 71.9365;
      } else {
         return attack == TailedBeastRaidAttack.TAIL_WHIP ? 54.8554 : super.attackFacingOffset(attack);
      }
   }
}
