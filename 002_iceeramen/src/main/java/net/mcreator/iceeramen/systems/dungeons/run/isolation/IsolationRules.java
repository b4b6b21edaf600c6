package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import javax.annotation.Nullable;

/**
 * Pure predicates for instance isolation. Instance ids are compared with
 * {@code equals}.
 */
public final class IsolationRules {

    private IsolationRules() {
    }

    /**
     * Untagged subjects are visible to everyone; tagged subjects are visible
     * only to a viewer with the same id.
     */
    public static boolean visible(@Nullable String viewer, @Nullable String subject) {
        // A null viewer sees only untagged subjects: visible(null, "a") is false, while
        // visible("a", null) is true.
        return subject == null || subject.equals(viewer);
    }

    /** Allowed when isolation is inactive, the subject is out of bounds, the viewer is the subject, or the subject is visible. */
    public static boolean canTrack(boolean anyActive, boolean subjectInBounds,
                                   boolean self,
                                   @Nullable String viewer, @Nullable String subject) {
        // Self lets a tagged entity always track itself, whatever the viewer's tag.
        return !anyActive || !subjectInBounds || self || visible(viewer, subject);
    }

    /**
     * Allowed when isolation is inactive, the point is out of bounds, or the
     * source is visible to the listener.
     */
    public static boolean canHear(boolean anyActive, boolean pointInBounds,
                                  @Nullable String listener, @Nullable String source) {
        return !anyActive || !pointInBounds || visible(listener, source);
    }

    /**
     * Allowed when either side is untagged or both carry the same id.
     */
    public static boolean canInteract(@Nullable String first, @Nullable String second) {
        // Unlike visible, a null on either side allows the interaction: canInteract(null, "a") is
        // true, but visible(null, "a") is false.
        return first == null || second == null || first.equals(second);
    }
}
