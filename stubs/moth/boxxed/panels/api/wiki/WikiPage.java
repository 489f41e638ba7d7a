// Stand-in for Dashpanels: a wiki page for an item or block, with its paragraphs.
package moth.boxxed.panels.api.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.ItemLike;

public class WikiPage {
    public final List<String> paragraphs = new ArrayList<>();

    public static WikiPage of(Supplier<? extends ItemLike> subject) { return new WikiPage(); }

    public WikiPage category(WikiCategory category) {
        return this;
    }

    public WikiPage addParagraph(String text) {
        paragraphs.add(text);
        return this;
    }
}
