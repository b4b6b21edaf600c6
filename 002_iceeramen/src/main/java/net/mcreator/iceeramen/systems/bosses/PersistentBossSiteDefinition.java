/*
 * Holds a validated, fixed description of a persistent boss site: ids, an anchor position,
 * activation and arena radii, respawn time and a roster of template ids. The constructor
 * normalizes every id to trimmed lower case, rejects blank ids, bad characters, duplicates and
 * inconsistent radii, and keeps the roster in an unmodifiable list. The lookup methods normalize
 * their input the same way before comparing, so callers may pass any case or surrounding spaces.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.util.math.BlockPos;

/**
 * Immutable world-boss site plan.
 */
public final class PersistentBossSiteDefinition {
        private final String siteId;
        private final String rewardSiteId;
        private final BlockPos anchor;
        private final double activationRadius;
        private final double arenaRadius;
        private final int respawnTicks;
        private final List<String> templateIds;
        private final boolean preventImmediateRepeat;

        public PersistentBossSiteDefinition(String siteId, String rewardSiteId, BlockPos anchor,
                        double activationRadius, double arenaRadius, int respawnTicks,
                        List<String> templateIds, boolean preventImmediateRepeat) {
                // Ids are stored normalized, so " Leaf_Site " becomes "leaf_site".
                this.siteId = requireId(siteId, "site");
                this.rewardSiteId = requireId(rewardSiteId, "reward site");
                if (anchor == null) {
                        throw new IllegalArgumentException(
                                        "Persistent boss site " + this.siteId + " requires an anchor.");
                }
                requirePositiveFinite(activationRadius, "activation radius");
                requirePositiveFinite(arenaRadius, "arena radius");
                // Equal radii are allowed; activation may not reach beyond the arena.
                if (activationRadius > arenaRadius) {
                        throw new IllegalArgumentException(
                                        "Persistent boss activation radius cannot exceed its arena radius.");
                }
                if (respawnTicks <= 0) {
                        throw new IllegalArgumentException("Persistent boss respawn time must be positive.");
                }
                if (templateIds == null || templateIds.isEmpty()) {
                        throw new IllegalArgumentException(
                                        "Persistent boss site " + this.siteId + " requires a roster.");
                }
                // Duplicates are detected after normalization, so "Fox" and " fox" both become
                // "fox" and the second one throws.
                ArrayList<String> roster = new ArrayList<>();
                for (String value : templateIds) {
                        String templateId = requireId(value, "template");
                        if (roster.contains(templateId)) {
                                throw new IllegalArgumentException(
                                                "Persistent boss site " + this.siteId + " repeats template "
                                                                + templateId + ".");
                        }
                        roster.add(templateId);
                }
                // Stores an immutable copy of the anchor, so later changes to a mutable position
                // passed in do not move the site.
                this.anchor = anchor.func_185334_h();
                this.activationRadius = activationRadius;
                this.arenaRadius = arenaRadius;
                this.respawnTicks = respawnTicks;
                this.templateIds = Collections.unmodifiableList(roster);
                // Repeat prevention only applies with more than one template; a single-entry
                // roster always reports false.
                this.preventImmediateRepeat = preventImmediateRepeat && roster.size() > 1;
        }

        public String getSiteId() { return siteId; }
        public String getRewardSiteId() { return rewardSiteId; }
        public BlockPos getAnchor() { return anchor; }
        public double getActivationRadius() { return activationRadius; }
        public double getArenaRadius() { return arenaRadius; }
        /**
         * Search reaches 24 blocks past the arena, e.g. arena 40 gives 64.
         */
        public double getSearchRadius() { return arenaRadius + 24.0D; }
        public int getRespawnTicks() { return respawnTicks; }
        public List<String> getTemplateIds() { return templateIds; }
        public boolean preventsImmediateRepeat() { return preventImmediateRepeat; }
        public boolean ownsTemplate(String templateId) {
                return templateId != null && templateIds.contains(templateId.trim().toLowerCase(Locale.ROOT));
        }
        public int indexOfTemplate(String templateId) {
                return templateId == null ? -1 : templateIds.indexOf(templateId.trim().toLowerCase(Locale.ROOT));
        }
        /**
         * Returns an exact match first, else the single template ending in "_" plus the input;
         * e.g. "fox" with roster "north_fox" and "south_fox" matches both and returns null, while
         * "North_Fox" matches exactly. Blank input also returns null.
         */
        @Nullable public String resolveTemplateId(String value) {
                if (value == null || value.trim().isEmpty()) {
                        return null;
                }
                String normalized = value.trim().toLowerCase(Locale.ROOT);
                if (templateIds.contains(normalized)) {
                        return normalized;
                }
                String match = null;
                for (String templateId : templateIds) {
                        if (templateId.endsWith("_" + normalized)) {
                                if (match != null) {
                                        return null;
                                }
                                match = templateId;
                        }
                }
                return match;
        }
        /**
         * Only underscores are replaced; case stays as normalized.
         */
        public String displayName() { return siteId.replace('_', ' '); }

        /**
         * Allowed characters after lower-casing are a to z, 0 to 9, underscore, colon and hyphen;
         * Locale.ROOT keeps lower-casing independent of the server's locale.
         */
        private static String requireId(String value, String label) {
                if (value == null || value.trim().isEmpty()) {
                        throw new IllegalArgumentException("Persistent boss " + label + " id cannot be empty.");
                }
                String normalized = value.trim().toLowerCase(Locale.ROOT);
                for (int index = 0; index < normalized.length(); index++) {
                        char character = normalized.charAt(index);
                        boolean valid = (character >= 'a' && character <= 'z')
                                        || (character >= '0' && character <= '9')
                                        || character == '_' || character == ':' || character == '-';
                        if (!valid) {
                                throw new IllegalArgumentException(
                                                "Persistent boss " + label + " id contains invalid characters.");
                        }
                }
                return normalized;
        }

        /**
         * Rejects NaN, infinities, zero and negatives.
         */
        private static void requirePositiveFinite(double value, String label) {
                if (!Double.isFinite(value) || value <= 0.0D) {
                        throw new IllegalArgumentException(
                                        "Persistent boss " + label + " must be positive and finite.");
                }
        }
}
