/*
 * Sets up the Four-Tails raid boss entirely in its constructor through
 * NativeTailedBeastRaidProfile helpers: attack bindings with clip names, contact indices and bone
 * prefixes, phase pools, preferences, combos, locomotion clips, rush bones and a transition clip.
 * finishProfile comes last, after every other setup call.
 */
package net.mcreator.iceeramen.systems.bosses.tailedbeast;

public final class SonGokuRaidProfile extends NativeTailedBeastRaidProfile {
    public static final SonGokuRaidProfile INSTANCE = new SonGokuRaidProfile();

    private SonGokuRaidProfile() {
        super("son_goku", "Son Goku — Four-Tails", 4);
        // The contact indices 0–3 and the hand and tail prefixes match those Shukaku uses in its
        // own contact code.
        this.bind(TailedBeastRaidAttack.CLAW_LEFT, "punch", 0, "hand_", "finger_", "thumb_");
        this.bind(TailedBeastRaidAttack.SWEEP, "punch_swipe", 1, "hand_", "finger_", "thumb_");
        this.bind(TailedBeastRaidAttack.DOUBLE_PUNCH, "double_punch", 2, "hand_", "finger_", "thumb_");
        this.bind(TailedBeastRaidAttack.TAIL_WHIP, "tail_whip", 3, "tail_");
        this.phaseOne(TailedBeastRaidAttack.CLAW_LEFT, TailedBeastRaidAttack.SWEEP,
                TailedBeastRaidAttack.TAIL_WHIP, TailedBeastRaidAttack.STRAIGHT_RUSH,
                TailedBeastRaidAttack.CROSS_RUSH, TailedBeastRaidAttack.QUICK_ROAR,
                TailedBeastRaidAttack.BOMB);
        this.phaseTwo(TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.LEAP);
        this.prefer(TailedBeastRaidAttack.DOUBLE_PUNCH, TailedBeastRaidAttack.LEAP);
        this.combo(2, TailedBeastRaidAttack.CLAW_LEFT, TailedBeastRaidAttack.DOUBLE_PUNCH);
        this.combo(4, TailedBeastRaidAttack.LEAP, TailedBeastRaidAttack.DOUBLE_PUNCH);
        this.locomotion("walk", "run", "jump");
        this.rushDistal(true, new String[] {"jaw", "hand_", "finger_", "thumb_", "foot_"});
        this.transition("long_roar");
        this.finishProfile();
    }
}
