/*
 * Sets up the six-tailed beast as a single shared instance whose constructor runs the whole setup
 * and validation chain once. Its two bound attacks are a punch and a tail whip, the walk clip
 * stands in for every kind of movement, and "open_mouth" serves as the transition clip. It also
 * overrides the quick roar name and the punch facing angle.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class SaikenRaidProfile extends NativeTailedBeastRaidProfile {
    public static final SaikenRaidProfile INSTANCE = new SaikenRaidProfile();

    private SaikenRaidProfile() {
        super("saiken", "Saiken — Six-Tails", 6);
        bind(TailedBeastRaidAttack.DOUBLE_PUNCH, "double_punch", 0,
                "hand_", "finger_", "thumb_");
        bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 1, "tail_");
        phaseOne(TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.TAIL_WHIP,
                TailedBeastRaidAttack.QUICK_ROAR, TailedBeastRaidAttack.STRAIGHT_RUSH,
                TailedBeastRaidAttack.CROSS_RUSH, TailedBeastRaidAttack.BOMB);
        // With no additions, phase two gets the same attacks as phase one; only the enraged phase
        // adds BARRAGE.
        phaseTwo();
        prefer(TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.QUICK_ROAR);
        combo(2, TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.DOUBLE_PUNCH);
        // This reverse combo applies only in phase 4 and above, so phase 2 and 3 chain only tail
        // whip into punch.
        combo(4, TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.TAIL_WHIP);
        locomotion("walk", "walk", "walk");
        transition("open_mouth");
        finishProfile();
    }

    @Override public String attackDisplayName(TailedBeastRaidAttack attack) {
        // Always uses the mouth pressure name, whatever clip the quick roar resolves to.
        return attack == TailedBeastRaidAttack.QUICK_ROAR
                ? "Mouth Pressure" : super.attackDisplayName(attack);
    }

    @Override public double attackFacingOffset(TailedBeastRaidAttack attack) {
        return attack == TailedBeastRaidAttack.DOUBLE_PUNCH ? 42.3242 : super.attackFacingOffset(attack);
    }
}
