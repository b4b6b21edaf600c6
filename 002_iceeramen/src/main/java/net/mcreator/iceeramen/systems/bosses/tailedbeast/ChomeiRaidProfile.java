/*
 * Configures the Seven-Tails raid profile in its constructor through inherited setup calls, ending
 * with finishProfile; the single INSTANCE is built when the class loads. Only two attacks get
 * animation bindings, the flying idle animation serves all three locomotion slots, and a floating
 * locomotion policy replaces walking.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class ChomeiRaidProfile extends NativeTailedBeastRaidProfile {
   public static final ChomeiRaidProfile INSTANCE = new ChomeiRaidProfile();

   private ChomeiRaidProfile() {
      super("chomei", "Chomei — Seven-Tails", 7);
      this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 0, "tail_7_");
      this.bind(TailedBeastRaidAttack.WING_FAN, "wing_fan", 1, "wing_left_", "wing_right_");
      this.phaseOne(
         TailedBeastRaidAttack.WING_FAN,
         TailedBeastRaidAttack.TAIL_WHIP,
         TailedBeastRaidAttack.STRAIGHT_RUSH,
         TailedBeastRaidAttack.CROSS_RUSH,
         TailedBeastRaidAttack.BOMB
      );
      // Called with no arguments, so no attack is added for the second phase.
      this.phaseTwo();
      this.prefer(TailedBeastRaidAttack.WING_FAN, TailedBeastRaidAttack.BOMB);
      this.combo(2, TailedBeastRaidAttack.WING_FAN, TailedBeastRaidAttack.TAIL_WHIP);
      this.combo(4, TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.WING_FAN);
      this.pressure(TailedBeastRaidAttack.WING_FAN, new TailedBeastRaidPressureGeometry(20.0, 70.0));
      // Uses the form without the leading boolean flag that Kokuo, Kurama and Matatabi pass as
      // true.
      this.rushDistal(new String[]{"wing_left_", "wing_right_", "tail_7_"});
      this.locomotion("flying_idle", "flying_idle", "flying_idle");
      this.locomotionPolicy(TailedBeastRaidLocomotionPolicy.NATIVE_FLOATING_GROUND_FOLLOWING);
      this.transition("wing_fan");
      this.finishProfile();
   }

   @Override
   public double attackFacingOffset(TailedBeastRaidAttack attack) {
      // TAIL_WHIP uses offset 0; every other attack keeps the inherited offset.
      return attack == TailedBeastRaidAttack.TAIL_WHIP ? 0.0 : super.attackFacingOffset(attack);
   }
}
