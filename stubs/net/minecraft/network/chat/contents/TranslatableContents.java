// Stand-in for Minecraft 1.21.1: translated text (TranslatableContents); English from the mod's en_us.json.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private static Map<String, String> english;

    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    // Loaded once from every assets/let_it_walk/lang/en_us.json on the classpath.
    private static synchronized Map<String, String> english() {
        if (english == null) {
            english = new HashMap<>();
            try {
                // Only the mod's English files are read, so vanilla keys stay untranslated here,
                // unlike the game.
                Enumeration<URL> files = TranslatableContents.class.getClassLoader().getResources("assets/let_it_walk/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (Reader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) english.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                org.slf4j.LoggerFactory.getLogger(TranslatableContents.class).warn("Could not read the English texts: {}", e.toString());
            }
        }
        return english;
    }

    @Override public String resolve() {
        String text = english().get(key);
        if (text == null) text = fallback != null ? fallback : key;
        Matcher m = FORMAT.matcher(text);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String rep;
            if (m.group(2).equals("%")) rep = "%";
            else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // Here any letter conversion takes an argument, and a bad index keeps only that
                // placeholder; the game accepts only %s and %%, and on a bad one shows the whole
                // raw text.
                rep = i >= 0 && i < args.length ? arg(args[i]) : m.group();
            }
            m.appendReplacement(out, Matcher.quoteReplacement(rep));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String arg(Object o) { return o instanceof Component c ? c.getString() : String.valueOf(o); }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && java.util.Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return 31 * key.hashCode() + Arrays.hashCode(args); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
