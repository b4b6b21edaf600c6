/*
 * Builds the nine tailed-beast definitions once during static initialization and validates them,
 * then serves them as unmodifiable lists and an id map in tail-number order. It also offers
 * lookups and a weighted random pick among the beasts a caller does not own. Each field, from
 * EXPECTED_IDS through DEFINITIONS to BY_ID and UNLOCK_IDS, is built from the ones before it. Any
 * invalid entry aborts class initialization with an exception.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class TailedBeastDefinitionRegistry {

    public static final int SIZE = 9;

    public static final String SHUKAKU_ID = "shukaku";

    public static final String MATATABI_ID = "matatabi";

    public static final String ISOBU_ID = "isobu";

    public static final String SON_GOKU_ID = "son_goku";

    public static final String KOKUO_ID = "kokuo";

    public static final String SAIKEN_ID = "saiken";

    public static final String CHOMEI_ID = "chomei";

    public static final String GYUKI_ID = "gyuki";

    public static final String KURAMA_ID = "kurama";

    /**
     * Canonical ids in tail order; validation compares them as a set, and ids() returns this list
     * directly.
     */
    private static final List<String> EXPECTED_IDS =
            Collections.unmodifiableList(Arrays.asList(SHUKAKU_ID, MATATABI_ID, ISOBU_ID, SON_GOKU_ID, KOKUO_ID,
                    SAIKEN_ID, CHOMEI_ID, GYUKI_ID, KURAMA_ID));

    /**
     * Static initializers run in textual order: EXPECTED_IDS must come first because validation
     * reads it, and BY_ID and UNLOCK_IDS must follow DEFINITIONS because they iterate it.
     */
    private static final List<TailedBeastDefinition> DEFINITIONS = buildDefinitions();

    private static final Map<String, TailedBeastDefinition> BY_ID = buildById();

    private static final List<String> UNLOCK_IDS = buildUnlockIds();

    private TailedBeastDefinitionRegistry() {
    }

    public static List<TailedBeastDefinition> all() {
        return DEFINITIONS;
    }

    public static List<String> ids() {
        return EXPECTED_IDS;
    }

    public static List<String> unlockIds() {
        return UNLOCK_IDS;
    }

    public static TailedBeastDefinition get(String id) {
        // A null id returns null without touching the map; an unknown id also returns null, while
        // require turns that into an exception.
        return id == null ? null : BY_ID.get(id);
    }

    public static TailedBeastDefinition require(String id) {
        TailedBeastDefinition definition = get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown tailed beast id: " + id);
        }
        return definition;
    }

    public static boolean isKnownId(String id) {
        return get(id) != null;
    }

    /**
     * Picks one unowned id with probability proportional to its roll weight; owned ids must all be
     * known, and duplicates among them are harmless.
     */
    public static String selectUnownedId(Collection<String> ownedIds, Random random) {
        if (ownedIds == null) {
            throw new IllegalArgumentException("Owned tailed beast collection is required.");
        }
        if (random == null) {
            throw new IllegalArgumentException("Tailed beast selection random is required.");
        }
        // Copying into a set collapses duplicate owned ids and lets each unknown id, null
        // included, be reported before any rolling.
        Set<String> owned = new HashSet<String>();
        for (String ownedId : ownedIds) {
            if (!isKnownId(ownedId)) {
                throw new IllegalArgumentException("Unknown owned tailed beast id: " + ownedId);
            }
            owned.add(ownedId);
        }
        // With nothing owned the weights 28+22+16+12+9+6+4+2+1 sum to 100; owning only shukaku
        // leaves 72. addExact throws ArithmeticException instead of wrapping.
        int totalWeight = 0;
        for (TailedBeastDefinition definition : DEFINITIONS) {
            if (!owned.contains(definition.getId())) {
                totalWeight = Math.addExact(totalWeight, definition.getRollWeight());
            }
        }
        // A zero total can only mean every definition is owned, since each weight is positive.
        if (totalWeight == 0) {
            throw new IllegalArgumentException("All nine Tailed Beasts are already owned.");
        }
        // Example with shukaku owned: total 72 and a roll of 30 skips matatabi (30 is not below
        // 22, so the roll drops to 8), then 8 is below isobu's 16, so isobu is returned.
        int roll = random.nextInt(totalWeight);
        for (TailedBeastDefinition definition : DEFINITIONS) {
            if (owned.contains(definition.getId())) {
                continue;
            }
            if (roll < definition.getRollWeight()) {
                return definition.getId();
            }
            roll -= definition.getRollWeight();
        }
        // The loop walks the same unowned entries whose weights formed the total, and the roll
        // starts below that total, so this line is not reached.
        throw new IllegalStateException("Tailed beast weighted selection did not resolve a result.");
    }

    /**
     * Package-private and run by buildDefinitions; it throws IllegalStateException so that a bad
     * table stops class initialization.
     */
    static void validateDefinitions(List<TailedBeastDefinition> definitions) {
        // A null list or any size other than nine fails before the null and duplicate checks run.
        if (definitions == null || definitions.size() != SIZE) {
            throw new IllegalStateException("Tailed beast registry must contain exactly nine definitions.");
        }
        Set<String> ids = new HashSet<String>();
        Set<Integer> tailNumbers = new HashSet<Integer>();
        Set<String> unlockIds = new HashSet<String>();
        Set<String> icons = new HashSet<String>();
        for (TailedBeastDefinition definition : definitions) {
            if (definition == null) {
                throw new IllegalStateException("Tailed beast registry contains a null definition.");
            }
            // Set.add returns false for a repeat, which reports the first duplicate of each field
            // in list order.
            if (!ids.add(definition.getId())) {
                throw new IllegalStateException("Duplicate tailed beast id: " + definition.getId());
            }
            if (!tailNumbers.add(definition.getTailNumber())) {
                throw new IllegalStateException(
                        "Duplicate tailed beast tail number: " + definition.getTailNumber());
            }
            if (!unlockIds.add(definition.getUnlockId())) {
                throw new IllegalStateException("Duplicate tailed beast unlock id: " + definition.getUnlockId());
            }
            if (!icons.add(definition.getIconTexturePath())) {
                throw new IllegalStateException("Duplicate tailed beast icon: " + definition.getIconTexturePath());
            }
            if (definition.getRollWeight() <= 0) {
                throw new IllegalStateException(
                        "Tailed beast roll weight must be positive: " + definition.getId());
            }
        }
        // Nine unique ids must also match the canonical set exactly, so a misspelled or
        // substituted id fails even when the count is right.
        if (!ids.equals(new HashSet<String>(EXPECTED_IDS))) {
            throw new IllegalStateException("Tailed beast registry is missing one or more canonical beast ids.");
        }
        // Nine distinct numbers each between 1 and SIZE must cover 1 to 9; the loop names the
        // first missing one.
        for (int tailNumber = 1; tailNumber <= SIZE; tailNumber++) {
            if (!tailNumbers.contains(tailNumber)) {
                throw new IllegalStateException("Tailed beast registry is missing tail number " + tailNumber + ".");
            }
        }
    }

    private static List<TailedBeastDefinition> buildDefinitions() {
        // The listed order, by tail number, sets the order of all(), of unlockIds() and of the
        // weighted walk; weights fall from 28 for one tail to 1 for nine.
        List<TailedBeastDefinition> definitions = Arrays.asList(
                definition(SHUKAKU_ID, "Shukaku", 1, "One-Tail", "textures/items/shukakurelease_copy.png", 0xC89A57, 28),
                definition(MATATABI_ID, "Matatabi", 2, "Two-Tails", "textures/items/matatabi.png", 0x3E8EEB, 22),
                definition(ISOBU_ID, "Isobu", 3, "Three-Tails", "textures/items/isobu.png", 0x7398AD, 16),
                definition(SON_GOKU_ID, "Son Goku", 4, "Four-Tails", "textures/items/songoku.png", 0xC84D3D, 12),
                definition(KOKUO_ID, "Kokuo", 5, "Five-Tails", "textures/items/kokuo.png", 0xE4D7CB, 9),
                definition(SAIKEN_ID, "Saiken", 6, "Six-Tails", "textures/items/saiken6.png", 0xB99BD7, 6),
                definition(CHOMEI_ID, "Chomei", 7, "Seven-Tails", "textures/items/chomei2.png", 0x61B887, 4),
                definition(GYUKI_ID, "Gyuki", 8, "Eight-Tails", "textures/items/gyuki.png", 0x75565C, 2),
                definition(KURAMA_ID, "Kurama", 9, "Nine-Tails", "textures/screens/kurama_copy.png", 0xE35B2D, 1));
        validateDefinitions(definitions);
        // Copies into a new ArrayList before wrapping, so the stored list does not share
        // Arrays.asList's backing array.
        return Collections.unmodifiableList(new ArrayList<>(definitions));
    }

    private static TailedBeastDefinition definition(String id, String displayName, int tailNumber, String tailTitle,
            String iconPath, int accentColor, int rollWeight) {
        // Uses the same unlock prefix the constructor demands and adds the iceeramen namespace to
        // each texture path.
        return new TailedBeastDefinition(id, displayName, tailNumber, tailTitle,
                "iceeramen:tailed_beast_" + id, "iceeramen:" + iconPath, accentColor, rollWeight);
    }

    private static Map<String, TailedBeastDefinition> buildById() {
        // LinkedHashMap keeps tail order when the map is iterated; ids are unique here because
        // validation has already passed.
        LinkedHashMap<String, TailedBeastDefinition> byId = new LinkedHashMap<>();
        for (TailedBeastDefinition definition : DEFINITIONS) {
            byId.put(definition.getId(), definition);
        }
        return Collections.unmodifiableMap(byId);
    }

    private static List<String> buildUnlockIds() {
        List<String> values = new ArrayList<>();
        for (TailedBeastDefinition definition : DEFINITIONS) {
            values.add(definition.getUnlockId());
        }
        return Collections.unmodifiableList(values);
    }
}
