// Stand-in for Minecraft's chat/text component.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    /** Literal text, or the translation key for a translatable component. */
    String text();
    /** Arguments of a translatable component, empty otherwise. */
    List<Object> args();
    boolean isTranslatable();
    Style getStyle();
    List<Component> getSiblings();

    /** The plain text: a literal's text, or a translatable's key (with its arguments filled in where the key has %s). */
    default String getString() {
        StringBuilder sb = new StringBuilder(isTranslatable() ? Translations.format(text(), args()) : text());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
    default MutableComponent copy() { return MutableComponent.copyOf(this); }
    default MutableComponent plainCopy() { return new MutableComponent(text(), args(), isTranslatable()); }
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() { return net.minecraft.util.FormattedCharSequence.forward(getString(), getStyle()); }

    static MutableComponent literal(String text) { return new MutableComponent(text, List.of(), false); }
    static MutableComponent translatable(String key) { return new MutableComponent(key, List.of(), true); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key, List.of(args), true); }
    /**
     * The fallback is ignored: getString shows the key when the table lacks it, where Minecraft
     * shows the fallback.
     */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(key, List.of(args), true);
    }
    static MutableComponent empty() { return literal(""); }
    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }

    /** The language table used by translatable components; empty unless the host fills it. */
    final class Translations {
        private static final java.util.Map<String, String> TABLE = new java.util.concurrent.ConcurrentHashMap<>();
        private Translations() {}
        public static void put(String key, String value) { TABLE.put(key, value); }
        public static void putAll(java.util.Map<String, String> values) { TABLE.putAll(values); }
        /** Adds the entries of a language JSON file ({"key": "text", ...}). */
        public static void load(java.io.Reader json) {
            com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(json).getAsJsonObject();
            o.entrySet().forEach(e -> { if (e.getValue().isJsonPrimitive()) TABLE.put(e.getKey(), e.getValue().getAsString()); });
        }
        /** Adds assets/NAMESPACE/lang/en_us.json from the class path, if present. */
        public static void loadNamespace(String namespace) {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            try (java.io.InputStream in = (cl != null ? cl : Component.class.getClassLoader()).getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
                if (in != null) load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        public static boolean has(String key) { return TABLE.containsKey(key); }
        public static String get(String key) { return TABLE.getOrDefault(key, key); }
        static String format(String key, List<Object> args) {
            String pattern = TABLE.get(key);
            if (pattern == null) return key;
            Object[] plain = args.stream().map(a -> a instanceof Component c ? c.getString() : String.valueOf(a)).toArray();
            try { return String.format(pattern, plain); } catch (java.util.IllegalFormatException e) { return pattern; }
        }
    }
}
