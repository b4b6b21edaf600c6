package net.mcreator.iceeramen.gui.scroll.hub.pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.mcreator.iceeramen.gui.scroll.ScrollText;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.JutsuRequirement;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.StatGateText;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;

/** Presentation-only view of the requirement registry and client state accessors. */
final class JutsuData {

    /** Category ids and their display names. */
    static final String[][] CATEGORIES = {
            {"basic_nature", "Nature"},
            {"advanced_release", "Kekkei genkai"},
            {"clan", "Clan"},
            {"mode", "Modes"},
            {"kage_clan", "Kage clans"},
            {"academy", "Academy art"}
    };

    static String name(JutsuRequirement r) {
        if (r == null) return "";
        if (SusanooWeaponRegistry.isWeaponRequirement(r.getId())) {
            String resolved = IceeMenuClientState.getJutsuTreeString(r.getId(), "resolved_weapon_name", "");
            if (!resolved.isEmpty()) return resolved;
        }
        return r.getDisplayName();
    }

    /** Icon texture path with its namespace (defaults to iceeramen), or null when none. */
    static String icon(JutsuRequirement r) {
        String path = IceeMenuClientState.getJutsuIconTexturePath(r);
        if (path == null || path.isEmpty()) return null;
        return path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
    }

    // ---------------------------------------------------------------------
    //  Visibility + learned state
    // ---------------------------------------------------------------------

    private static boolean hidden(JutsuRequirement r) {
        return "uchiha_sasuke".equals(r.getReleaseKey())
                && "sasuke_uchiha_amatersu_fireball".equals(r.getId());
    }

    /** Not hidden, and either flagged visible (visible by default when it has no
     *  visibility unlocks) or already learned. */
    static boolean visible(JutsuRequirement r) {
        if (r == null || hidden(r)) return false;
        return IceeMenuClientState.getRequirementFlag(
                r.getId(), "visible", r.getVisibilityUnlocks().isEmpty())
                || IceeMenuClientState.getRequirementFlag(r.getId(), "learned", false);
    }

    static boolean learned(JutsuRequirement r) {
        return IceeMenuClientState.getRequirementFlag(r.getId(), "learned", false);
    }

    static boolean usable(JutsuRequirement r) {
        return IceeMenuClientState.getRequirementFlag(r.getId(), "usable", false);
    }

    /** Case-insensitive search across id, names, tier, category, release and sources. */
    static boolean matches(JutsuRequirement r, String needle) {
        if (needle == null || needle.trim().isEmpty()) return true;
        String hay = (r.getId() + " " + name(r) + " " + r.getDisplayName() + " "
                + r.getTier() + " " + r.getCategory() + " " + r.getReleaseKey() + " "
                + r.getLearnSource() + " " + r.getUnlockSource())
                .toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
        return hay.contains(needle.toLowerCase(Locale.ROOT).trim().replace('_', ' ').replace('-', ' '));
    }

    // ---------------------------------------------------------------------
    //  Assigner pool + slot rules
    // ---------------------------------------------------------------------

    /** Visible requirements that can be assigned to the battle bar. */
    static List<JutsuRequirement> assignable() {
        List<JutsuRequirement> out = new ArrayList<>();
        for (JutsuRequirement r : JutsuRequirementRegistry.all().values()) {
            if (!JutsuRequirementRegistry.isBattleBarAssignable(r)) continue;
            if (visible(r)) out.add(r);
        }
        return out;
    }

    /** Slots 1-6 jutsu only, 7 mode only, 8 dojutsu only. */
    static boolean slotCompatible(int slot, JutsuRequirement r) {
        if (slot >= 1 && slot <= 6) return "jutsu".equals(r.getSlotType());
        if (slot == 7) return "mode".equals(r.getSlotType());
        if (slot == 8) return "dojutsu".equals(r.getSlotType());
        return false;
    }

    // ---------------------------------------------------------------------
    //  Category chips: key, full label, abbreviated label.
    // ---------------------------------------------------------------------

    static final String[][] CHIPS = {
            {"all", "ALL", "ALL"},
            {"basic_nature", "BASIC NATURES", "NATURE"},
            {"advanced_release", "KEKKEI GENKAI", "KEKKEI"},
            {"clan", "CLAN", "CLAN"},          // Kage clans are folded in here
            {"mode", "MODES", "MODES"},
            {"dojutsu", "DOJUTSU", "DOJUTSU"},
            {"summon", "SUMMONS", "SUMMONS"}
    };

    /** True when any use-unlock is a summoning contract. */
    static boolean summon(JutsuRequirement r) {
        for (JutsuRequirement.UnlockRequirement u : r.getUseUnlocks())
            if (SummoningContractCatalog.isContractUnlock(u.getId())) return true;
        return false;
    }

    /** Chip key of an entry: summon first, then dojutsu slot, then mode (slot or
     *  category), otherwise the category with kage_clan folded into clan. */
    static String group(JutsuRequirement r) {
        if (summon(r)) return "summon";
        if ("dojutsu".equals(r.getSlotType())) return "dojutsu";
        if ("mode".equals(r.getSlotType()) || "mode".equals(r.getCategory())) return "mode";
        return "kage_clan".equals(r.getCategory()) ? "clan" : r.getCategory();
    }

    static boolean inChip(String chip, JutsuRequirement r) {
        return "all".equals(chip) || chip.equals(group(r));
    }

    /** Builds the chip row, falling back to shorter label styles until the row
     *  fits the available width; the last style is used even if it overflows. */
    static List<String[]> chipRow(List<JutsuRequirement> all, String selected, int avail) {
        List<String[]> out = new ArrayList<>();
        for (int style = 0; style < 3; style++) { // 0=full names+counts, 1=abbrev names+counts, 2=abbrev names only
            out.clear();
            int used = 0;
            for (String[] c : CHIPS) {
                int count = 0;
                for (JutsuRequirement r : all) if (inChip(c[0], r)) count++;
                // ALL and the selected chip always show (even at 0); populated chips show;
                // empty non-selected chips drop.
                if (count == 0 && !"all".equals(c[0]) && !c[0].equals(selected)) continue;
                String label = (style == 0 ? c[1] : c[2]) + (style < 2 ? " " + count : "");
                used += ScrollText.width(ScrollText.Face.BODY, label) + 14 + 4;
                out.add(new String[]{c[0], label});
            }
            if (used - 4 <= avail) break; // trailing gap of the last chip doesn't count
        }
        return out;
    }

    /** Display label of an entry's chip group. */
    static String groupLabel(JutsuRequirement r) {
        String g = group(r);
        return "summon".equals(g) ? "Summon" : "dojutsu".equals(g) ? "Dojutsu"
                : categoryLabel("mode".equals(g) ? g : r.getCategory());
    }

    /** Registry category id → menu name (falls back to the raw id). */
    static String categoryLabel(String key) {
        for (String[] c : CATEGORIES) if (c[0].equals(key)) return c[1];
        return key;
    }

    /** Reason an entry is unavailable, worded from the helper's learn source label. */
    static String lockText(JutsuRequirement r) {
        return "Requires " + JutsuRequirementHelper.getLearnSourceLabel(r);
    }

    /** Pending use-unlocks for this character; falls back to {@link #lockText}
     *  when none are pending. */
    static String missingText(JutsuRequirement r) {
        List<String> missing = new ArrayList<>();
        for (JutsuRequirement.UnlockRequirement u : r.getUseUnlocks())
            if (IceeMenuClientState.hasUnlockEntry(u.getId())
                    && !IceeMenuClientState.isUnlockDone(u.getId()))
                missing.add(JutsuRequirementHelper.getCleanUnlockLabel(u));
        return missing.isEmpty() ? lockText(r) : "Needs " + String.join(", ", missing);
    }

    /** One-line description of the use requirements. */
    static String useRequirements(JutsuRequirement r) {
        return JutsuRequirementHelper.describeUseRequirements(r);
    }

    /** Metadata line for the detail pane: tier (or category) plus the release key. */
    static String meta(JutsuRequirement r) {
        String release = r.getReleaseKey() == null ? "" : words(r.getReleaseKey());
        String tier = r.getTier() != null && !r.getTier().isEmpty() ? r.getTier() : categoryLabel(r.getCategory());
        return release.isEmpty() ? tier : tier + " · " + release;
    }

    static String words(String key) {
        StringBuilder b = new StringBuilder();
        for (String part : key.split("[_ ]+")) {
            if (part.isEmpty()) continue;
            b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------------
    //  Acquisition resolution: requirement → jutsu-tree node.
    // ---------------------------------------------------------------------

    /** The visible node gating this requirement, or null. */
    static JutsuTreeNode node(JutsuRequirement r) {
        JutsuTreeNode n = JutsuTreeRegistry.getNodeForRequirement(r.getId());
        return n != null && IceeMenuClientState.getJutsuTreeFlag(n.getId(), "visible", false) ? n : null;
    }

    enum Kind { READY, NEED, LEARN, EARN, LOCKED }

    static final class Status {
        final Kind kind;
        final String label;
        Status(Kind kind, String label) { this.kind = kind; this.label = label; }
    }

    /** Learned: READY (usable) / NEED CHAKRA (not usable). Unlearned with a
     *  visible server-only node: EARN with the acquisition label. Unlearned with
     *  an available node: LEARN with its cost. Otherwise LOCKED. */
    static Status status(JutsuRequirement r) {
        if (learned(r)) return usable(r) ? new Status(Kind.READY, "READY") : new Status(Kind.NEED, "NEED CHAKRA");
        JutsuTreeNode n = node(r);
        if (n != null) {
            if (IceeMenuClientState.getJutsuTreeFlag(n.getId(), "server_only_completion", false)) {
                String how = IceeMenuClientState.getJutsuTreeString(n.getId(), "acquisition_label", "");
                return new Status(Kind.EARN, how.isEmpty() ? "EARNED" : how.toUpperCase(Locale.ROOT));
            }
            if (IceeMenuClientState.getJutsuTreeFlag(n.getId(), "available", false)) {
                int cost = IceeMenuClientState.getJutsuTreeInt(n.getId(), "cost", n.getCost());
                return new Status(Kind.LEARN, cost > 0 ? "LEARN · " + cost + " JP" : "LEARN · FREE");
            }
        }
        return new Status(Kind.LOCKED, "LOCKED");
    }

    // ---------------------------------------------------------------------
    //  Stat gates
    // ---------------------------------------------------------------------

    static double clientStat(String stat) {
        return IceeMenuClientState.getEffectiveStat(stat, 0.0);
    }

    /** Stat requirement line; empty for a null requirement. */
    static String statGates(JutsuRequirement r) {
        return r == null ? "" : StatGateText.requiresLine(r.getStatRequirements(), JutsuData::clientStat);
    }

    /** True when every stat gate is met (also for a null requirement). */
    static boolean gatesMet(JutsuRequirement r) {
        return r == null || StatGateText.allMet(r.getStatRequirements(), JutsuData::clientStat);
    }

    /** Cannot-equip message; empty for a null requirement. */
    static String cannotEquip(JutsuRequirement r) {
        return r == null ? "" : StatGateText.cannotEquipMessage(
                name(r), r.getStatRequirements(), JutsuData::clientStat);
    }

    /**
     * Tooltip text listing each stat gate, each line prefixed with a met (\u0002)
     * or unmet (\u0001) marker — "" when there are no stat requirements.
     */
    static String statGateTooltip(JutsuRequirement r) {
        if (r == null || r.getStatRequirements().isEmpty()) return "";
        StringBuilder b = new StringBuilder("Requires:");
        for (Map.Entry<String, Integer> gate : r.getStatRequirements().entrySet()) {
            double you = clientStat(gate.getKey());
            b.append('\n').append(you >= gate.getValue() ? '\u0002' : '\u0001')
                    .append(StatGateText.gateLabel(gate.getKey(), gate.getValue(), you));
        }
        return b.toString();
    }

    /**
     * Requirement status for the slot-tile tooltip: learned state or
     * {@link #lockText}, then use requirements, stat gates and the slot number.
     */
    static String requirementText(JutsuRequirement r, int slot) {
        String text = learned(r) ? "Learned." : lockText(r) + ".";
        String use = useRequirements(r);
        if (!use.isEmpty()) text += " " + use + ".";
        String gates = statGates(r);
        if (!gates.isEmpty()) text += " " + gates + ".";
        if (slot > 0) text += " In slot " + slot + ".";
        return text;
    }

    private JutsuData() {}
}
