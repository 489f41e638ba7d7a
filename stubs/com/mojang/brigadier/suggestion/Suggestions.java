// Stand-in for Brigadier: offered completions (Suggestions).
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) {}
