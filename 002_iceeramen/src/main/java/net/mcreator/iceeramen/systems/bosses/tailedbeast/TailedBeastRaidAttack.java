package net.mcreator.iceeramen.systems.bosses.tailedbeast;

/**
 * Lists the attacks a raid tailed beast can be in, with NONE for no attack and DEATH among them.
 */
public enum TailedBeastRaidAttack {
   NONE,
   CLAW_LEFT,
   CLAW_RIGHT,
   DOUBLE_PUNCH,
   SWEEP,
   BODY_SLAM,
   TAIL_WHIP,
   STRAIGHT_RUSH,
   CROSS_RUSH,
   LEAP,
   QUICK_ROAR,
   LONG_ROAR,
   BOMB,
   BARRAGE,
   DEATH,
   BITE,
   WING_FAN;

   public boolean rush() {
      // Groups both rush variants so callers can test for either one at once.
      return this == STRAIGHT_RUSH || this == CROSS_RUSH;
   }

   public boolean bomb() {
      // Groups the single bomb and the barrage together.
      return this == BOMB || this == BARRAGE;
   }
}
