// Stand-in for Dashpanels: the wiki's pages by id.
package moth.boxxed.panels.api.wiki;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class WikiableEntries {
    public static final Map<ResourceLocation, WikiPage> PAGES = new LinkedHashMap<>();

    private WikiableEntries() {}

    public static void register(ResourceLocation id, WikiPage page) { PAGES.put(id, page); }
}
