package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;

/** Story-template skin install audit: which NPC skins are not packaged yet? */
public final class StoryTemplateSkins {

    private static final String RESOURCE_ROOT = "/assets/iceeramen/";
    private static final Map<String, Boolean> INSTALLED = new ConcurrentHashMap<>();

    private StoryTemplateSkins() {
    }

    /**
     * The missing skin file name for a template id, or null when the template
     * is unknown, has no skin, or its skin is installed.
     */
    @Nullable
    public static String missing(@Nullable String templateId) {
        if (templateId == null || templateId.trim().isEmpty()) {
            return null;
        }
        ShinobiNpcTemplate template;
        try {
            template = ShinobiNpcTemplateRegistry.find(templateId);
        } catch (RuntimeException unknown) {
            return null;
        }
        if (template == null) {
            return null;
        }
        String skin = template.getSkinPath();
        if (skin == null || skin.isEmpty()) {
            return null;
        }
        // The leading slash in RESOURCE_ROOT makes getResource resolve from the classpath root,
        // not from this class's package.
        if (installed(RESOURCE_ROOT + skin)) {
            return null;
        }
        // Only the file name is reported, e.g. "sai.png" from its full skin path.
        int slash = skin.lastIndexOf('/');
        return slash >= 0 ? skin.substring(slash + 1) : skin;
    }

    /** True when the resource is packaged; the verdict is cached in-process. */
    public static boolean installed(String resourcePath) {
        // A cached verdict never expires, so it stands for the life of the process.
        Boolean known = INSTALLED.get(resourcePath);
        if (known == null) {
            known = StoryTemplateSkins.class.getResource(resourcePath) != null;
            INSTALLED.put(resourcePath, known);
        }
        return known;
    }
}
