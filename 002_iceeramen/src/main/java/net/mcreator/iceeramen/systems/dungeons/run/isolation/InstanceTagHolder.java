package net.mcreator.iceeramen.systems.dungeons.run.isolation;

import javax.annotation.Nullable;

/**
 * Holds an entity's dungeon instance tag and a cached resolved instance.
 */
public interface InstanceTagHolder {

    boolean iceeramen$instanceLoaded();

    /** Persisted instance tag; null means untagged. */
    @Nullable
    String iceeramen$instanceTag();

    void iceeramen$setInstanceTag(@Nullable String instanceId);

    void iceeramen$invalidateInstanceTag();

    /** Stamp of the last resolved-instance refill. */
    int iceeramen$resolvedStamp();

    /**
     * Cached value paired with iceeramen$resolvedStamp; the two are written together by
     * iceeramen$setResolvedInstance.
     */
    @Nullable
    String iceeramen$resolvedInstance();

    /** Stores the resolved instance together with its stamp. */
    void iceeramen$setResolvedInstance(int stamp, @Nullable String instanceId);
}
