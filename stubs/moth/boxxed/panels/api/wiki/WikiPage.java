// Stand-in for Dashpanels: a wiki page for an item or block, with its category and paragraphs.
package moth.boxxed.panels.api.wiki;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public class WikiPage {
    public final Supplier<? extends ItemLike> subject;
    @Nullable public WikiCategory category;
    public final List<String> paragraphs = new ArrayList<>();

    private WikiPage(Supplier<? extends ItemLike> subject) {
        this.subject = subject;
    }

    public static WikiPage of(Supplier<? extends ItemLike> subject) { return new WikiPage(subject); }

    public WikiPage category(WikiCategory category) {
        this.category = category;
        return this;
    }

    public WikiPage addParagraph(String text) {
        paragraphs.add(text);
        return this;
    }
}
