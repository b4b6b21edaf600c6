package net.mcreator.iceeramen.systems.integration;

/**
 * Village indicator state carried by the indicator packet as a one-byte code
 * instead of the village name.
 */
public enum VillageIndicatorProjection {
    /** No indicator should be rendered. */
    NONE(0),
    /** The {@code leaf} village decoration. */
    LEAF(1),
    /** The {@code sand} village decoration. */
    SAND(2),
    /** The {@code stone} village decoration. */
    STONE(3),
    /** The {@code cloud} village decoration. */
    CLOUD(4),
    /** The {@code mist} village decoration. */
    MIST(5);

    /**
     * The wire code is explicit rather than the ordinal, so reordering constants keeps the
     * protocol. A new constant needs a unique code below 256 and a case in fromWireCode.
     */
    private final int wireCode;

    VillageIndicatorProjection(int wireCode) {
        this.wireCode = wireCode;
    }

    /**
     * Returns the one-byte wire identifier.
     *
     * @return an integer code from {@code 0} through {@code 5}
     */
    public int getWireCode() {
        return wireCode;
    }

    /**
     * Maps a wire code back to its projection.
     *
     * @param code the unsigned byte read from the packet
     * @return the corresponding projection; never null
     * @throws IllegalArgumentException if the code is outside 0 through 5
     */
    public static VillageIndicatorProjection fromWireCode(int code) {
        // Codes 6 through 255 are rejected rather than mapped.
        switch (code) {
            case 0: return NONE;
            case 1: return LEAF;
            case 2: return SAND;
            case 3: return STONE;
            case 4: return CLOUD;
            case 5: return MIST;
            default:
                throw new IllegalArgumentException(
                        "Village indicator code must be between 0 and 5: " + code + ".");
        }
    }

    /**
     * Projects a LuckPerms village snapshot onto its decoration.
     *
     * @param snapshot the integration result, or {@code null}
     * @return the snapshot projection, or {@link #NONE} for a null or
     *     ineligible snapshot
     */
    public static VillageIndicatorProjection fromSnapshot(
            LuckPermsVillageIntegration.PlayerVillageSnapshot snapshot) {
        // A null snapshot hides the indicator.
        return snapshot == null
                ? NONE
                : fromAuthoritativeState(
                snapshot.luckPermsDetected, snapshot.userLoaded, snapshot.village);
    }

    /**
     * Returns the village's projection only when LuckPerms was detected and the
     * user was loaded.
     *
     * @param luckPermsDetected whether LuckPerms was detected
     * @param userLoaded whether the user data was loaded
     * @param canonicalVillage canonical village name, or null
     * @return the projection carried by the wire protocol
     */
    public static VillageIndicatorProjection fromAuthoritativeState(
            boolean luckPermsDetected, boolean userLoaded, String canonicalVillage) {
        // An unconfirmed LuckPerms or user state hides the indicator even when a village name is
        // known.
        if (!luckPermsDetected || !userLoaded) return NONE;
        return fromCanonicalVillage(canonicalVillage);
    }

    /**
     * Case-sensitively maps a canonical village name onto its decoration.
     *
     * @param canonicalVillage one of the five canonical village names
     * @return the matching projection, or {@link #NONE}
     */
    public static VillageIndicatorProjection fromCanonicalVillage(String canonicalVillage) {
        // Exact match only: "leaf" or null gives NONE.
        if ("Leaf".equals(canonicalVillage))  return LEAF;
        if ("Sand".equals(canonicalVillage))  return SAND;
        if ("Stone".equals(canonicalVillage)) return STONE;
        if ("Cloud".equals(canonicalVillage)) return CLOUD;
        if ("Mist".equals(canonicalVillage))  return MIST;
        return NONE;
    }
}
