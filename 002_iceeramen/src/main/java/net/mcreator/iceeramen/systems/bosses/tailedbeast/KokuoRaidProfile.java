/*
 * Configures the Five-Tails raid profile in its constructor through inherited setup calls, ending
 * with finishProfile; the single INSTANCE is built at class load. Only the bite and tail whip get
 * animation bindings, LEAP is added for phase two, and the inherited facing offsets are left
 * unchanged.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class KokuoRaidProfile extends NativeTailedBeastRaidProfile {
   public static final KokuoRaidProfile INSTANCE = new KokuoRaidProfile();

   private KokuoRaidProfile() {
      super("kokuo", "Kokuo — Five-Tails", 5);
      this.bind(TailedBeastRaidAttack.BITE, "bite_head_shake", 0, "jaw", "mouth_bridge");
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 1, "tail_");
      this.phaseOne(
         TailedBeastRaidAttack.BITE,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.QUICK_ROAR,
         TailedBeastRaidAttack.BOMB
      );
      // LEAP is absent from phaseOne and is unlocked here; the phase-four combo also opens with
      // it.
      this.phaseTwo(TailedBeastRaidAttack.LEAP);
      this.prefer(TailedBeastRaidAttack.STRAIGHT_RUSH, TailedBeastRaidAttack.CROSS_RUSH, TailedBeastRaidAttack.BITE);
      this.combo(2, TailedBeastRaidAttack.BITE, TailedBeastRaidAttack.TAIL_WHIP);
      this.combo(4, TailedBeastRaidAttack.LEAP, TailedBeastRaidAttack.BITE);
      this.locomotion("walk", "run", "jump");
      // Lists five parts by full name instead of shared prefixes, with the leading flag set to
      // true.
      this.rushDistal(
         true,
         new String[]{"jaw", "front_left_hoof", "front_right_hoof", "hind_left_hoof", "hind_right_hoof"}
      );
      this.transition("long_roar");
      this.finishProfile();
   }
}
