// Stand-in for Brigadier: collects completions (SuggestionsBuilder).
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> result = new ArrayList<>();

    public SuggestionsBuilder(String remaining) { this.remaining = remaining; }

    public SuggestionsBuilder suggest(String text) { if (!text.equals(remaining)) result.add(text); return this; }
    /**
     * Order and duplicates are kept as added; Brigadier's build removes duplicates and sorts the
     * suggestions.
     */
    public Suggestions build() { return new Suggestions(List.copyOf(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
