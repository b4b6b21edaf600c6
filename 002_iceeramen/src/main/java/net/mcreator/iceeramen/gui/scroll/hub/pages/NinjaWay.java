/*
 * Builds the read-only catalogue for "The Ninja's Way". It is a fixed sequence of groups (clans,
 * Rinnegan, Kage clans, natures, kekkei genkai, sage modes, summons), each holding entries with a
 * name, badge text, icon, owned flag and a hint on how to earn it. groups() hands out a cached
 * list and calls build() again only when the client state's last-update time moves, so owned flags
 * follow unlocks made mid-session. build() combines static definitions from the progression
 * services and the contract catalog with per-player DNA options and unlocks from
 * IceeMenuClientState, plus Kage flags from the hub snapshot. has() turns each unlock id into the
 * owned flag.
 */
package net.mcreator.iceeramen.gui.scroll.hub.pages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.mcreator.iceeramen.gui.scroll.ScrollIcons;
import net.mcreator.iceeramen.gui.scroll.hub.HubData;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.mcreator.iceeramen.systems.progression.SummoningContractCatalog;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/** "The Ninja's Way" - read-only answers to "where is that from?". */
final class NinjaWay {

    /**
     * One catalogue row: name and sub are display text, icon is a namespaced texture path or null,
     * and howToEarn is a fixed hint that does not depend on ownership.
     */
    static final class Entry {
        final String name, sub, icon, howToEarn;
        final boolean owned;
        Entry(String name, String sub, String icon, boolean owned, String howToEarn) {
            this.name = name; this.sub = sub; this.icon = icon;
            this.owned = owned; this.howToEarn = howToEarn;
        }
    }

    static final class Group {
        final String id, label;
        final List<Entry> entries = new ArrayList<>();
        Group(String id, String label) { this.id = id; this.label = label; }
        /**
         * Counts owned entries by scanning the whole list on each call; three entries with one
         * owned gives 1.
         */
        int owned() {
            int n = 0;
            for (Entry e : entries) {
                if (e.owned) n++;
            }
            return n;
        }
    }

    /** Rebuilt whenever session state changes. Entries may be unlocked mid-session. */
    private static long builtAt = -1L;
    /**
     * Static together with builtAt, so every caller shares one list object until the next rebuild.
     */
    private static List<Group> cached;

    static List<Group> groups() {
        long at = IceeMenuClientState.getLastUpdatedMs();
        // Rebuild on first use, or when the state timestamp differs from the one recorded at the
        // last build; equal timestamps return the very same list.
        if (cached == null || at != builtAt) {
            cached = build();
            builtAt = at;
        }
        return cached;
    }

    /** True when the client state holds the unlock entry and marks it done. */
    static boolean has(String unlockId) {
        // Null or empty ids are never owned; otherwise both the entry and its done mark must be
        // present, so an entry that exists but is not done does not count.
        return unlockId != null && !unlockId.isEmpty()
                && IceeMenuClientState.hasUnlockEntry(unlockId)
                && IceeMenuClientState.isUnlockDone(unlockId);
    }

    /**
     * Icon for a DNA option: the {@code dna_<id>} set icon when an id is present,
     * else the shipped {@code icon} field.
     */
    private static String dnaIcon(CompoundNBT option) {
        String id = option.func_74779_i("id");
        // An empty id falls back to the option's own icon path through tex(), which gives null if
        // that is empty too; id "x" asks ScrollIcons for the set icon "dna_x".
        return id.isEmpty() ? tex(option.func_74779_i("icon")) : ScrollIcons.set("dna_" + id);
    }

    /** Hub/client icon fields carry a bare mod-relative path, not a full identifier. */
    private static String tex(String path) {
        if (path == null || path.isEmpty()) return null;
        // A path that already has a namespace is kept as is: "minecraft:stone" stays the same,
        // while "textures/a.png" becomes "iceeramen:textures/a.png".
        return path.indexOf(':') >= 0 ? path : "iceeramen:" + path;
    }

    private static List<Group> build() {
        List<Group> out = new ArrayList<>();

        // ---- Clans: one entry per branch. ----
        Group clans = new Group("clans", "Clans");
        for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
            // Title-cases the enum name, so LEGENDARY becomes "Legendary"; the hint uses this form
            // and the badge upper-cases it again.
            String rarity = clan.getRarity().name().charAt(0)
                    + clan.getRarity().name().substring(1).toLowerCase(Locale.ROOT);
            List<ShinobiRollService.ClanBranchDefinition> branches = clan.getBranches();
            for (ShinobiRollService.ClanBranchDefinition b : branches) {
                // A single-branch clan shares the clan's name; don't repeat it.
                boolean named = branches.size() > 1
                        || !b.getDisplayName().equals(clan.getDisplayName());
                // Examples: one branch named like its clan "Uchiha" gives "Uchiha". A branch
                // "Senju Wood" in clan "Senju" contains the clan name and is kept as is. A branch
                // "Yamato" in a two-branch clan "Senju" becomes "Senju · Yamato".
                String name = !named ? clan.getDisplayName()
                        : (b.getDisplayName().contains(clan.getDisplayName())
                                ? b.getDisplayName()
                                : clan.getDisplayName() + " \u00b7 " + b.getDisplayName());
                // The clan name rides on the badge when the branch title
                // already contains it.
                String sub = (named && b.getDisplayName().contains(clan.getDisplayName())
                        ? clan.getDisplayName().toUpperCase(Locale.ROOT) + " \u00b7 " : "")
                        + rarity.toUpperCase(Locale.ROOT);
                clans.entries.add(new Entry(name, sub,
                        tex(b.getIconItemPath()), has(b.getUnlockId()),
                        "Roll it with a Clan Reroll (Treasury \u203a Shop). " + rarity + " tier."));
            }
        }
        out.add(clans);

        // ---- Rinnegan: base awakening + its paths. ----
        Group rin = new Group("rinnegan", "Rinnegan");
        rin.entries.add(new Entry("Rinnegan", "BASE",
                tex(RinneganPathProgression.icon("rinnegan_learner.png")),
                has("iceeramen:rinnegan_unlock"),
                "Awakens when you hold Uchiha and a Senju wood branch (Yamato or Hashirama)."));
        for (RinneganPathProgression.PathDefinition p : RinneganPathProgression.getPaths()) {
            // The outer path is recognised by its unlock id and gets the all-six-paths badge and
            // hint; every other path shares the PATH badge.
            boolean outer = p.getUnlockId().equals("iceeramen:rinnegan_outer_path");
            rin.entries.add(new Entry(p.getDisplayName(), outer ? "ALL SIX PATHS" : "PATH",
                    tex(p.getIconTexturePath()), has(p.getUnlockId()),
                    outer ? "Comes to you once you hold all six Paths."
                          : "With a base Rinnegan, Paths join the Mythic tier of clan rerolls."));
        }
        out.add(rin);

        // ---- Kage clans. ----
        Group kage = new Group("kage", "Kage clans");
        // A Kage clan counts as owned when either the hub snapshot flags its id or its access
        // unlock is done in client state.
        CompoundNBT kageFlags = HubData.snapshot().func_74775_l("kage_clans");
        for (KageClanId k : KageClanId.values()) {
            kage.entries.add(new Entry(k.getTitle(), ScrollTextCase.upper(k.getVillage()),
                    tex(k.getIconTexture()),
                    kageFlags.func_74767_n(k.getId()) || has(k.getAccessUnlockId()),
                    "Held by the " + k.getTitle() + " of the " + k.getVillage() + " Village."));
        }
        out.add(kage);

        // ---- Natures and kekkei come from the client's DNA state. ----
        CompoundNBT dna = IceeMenuClientState.getDna();
        Group natures = new Group("natures", "Natures");
        // Nature ids are collected here so the kekkei loop below can drop DNA options that share
        // one.
        Set<String> natureIds = new HashSet<>();
        ListNBT natureOptions = dna.func_150295_c("nature_options", 10);
        for (int i = 0; i < natureOptions.size(); i++) {
            CompoundNBT o = natureOptions.func_150305_b(i);
            natureIds.add(o.func_74779_i("id"));
            natures.entries.add(new Entry(o.func_74779_i("display"), "BASIC NATURE",
                    dnaIcon(o), has(o.func_74779_i("unlock_id")),
                    "Decode DNA in Bloodline \u203a Lab, then inject it."));
        }
        out.add(natures);

        Group kg = new Group("kekkei", "Kekkei genkai");
        ListNBT dnaOptions = dna.func_150295_c("dna_options", 10);
        for (int i = 0; i < dnaOptions.size(); i++) {
            CompoundNBT o = dnaOptions.func_150305_b(i);
            // Skip options already listed as natures.
            if (natureIds.contains(o.func_74779_i("id"))) continue;
            kg.entries.add(new Entry(o.func_74779_i("display"),
                    ScrollTextCase.upper(o.func_74779_i("rarity")),
                    dnaIcon(o), has(o.func_74779_i("unlock_id")),
                    "Decode its DNA in Bloodline \u203a Lab, then inject it."));
        }
        out.add(kg);

        // ---- Sage modes. ----
        Group sage = new Group("sage", "Sage modes");
        for (ShinobiRollService.SageModeRollDefinition s : ShinobiRollService.getSageModeDefinitions()) {
            sage.entries.add(new Entry(s.getDisplayName(),
                    ScrollTextCase.upper(s.getRarity().name()),
                    tex(s.getIconItemPath()), has(s.getUnlockId()),
                    "Roll it with Sage Credits (Treasury \u203a Shop), or win it from its sage boss."));
        }
        out.add(sage);

        // ---- Summon contracts. ----
        Group summons = new Group("summons", "Summons");
        for (SummoningContractCatalog.Entry e : SummoningContractCatalog.ENTRIES) {
            summons.entries.add(new Entry(e.name, "CONTRACT", tex(e.icon), has(e.unlock),
                    "Open a Summoning Contract (Treasury \u203a Vault). Using it needs the matching Sage Mode."));
        }
        out.add(summons);

        // A group is added even when its source has no definitions, so the result always holds
        // seven groups in this order.
        return out;
    }

    /** Root-locale uppercase; null becomes an empty string. */
    static final class ScrollTextCase {
        static String upper(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }
    }

    private NinjaWay() {
    }
}
