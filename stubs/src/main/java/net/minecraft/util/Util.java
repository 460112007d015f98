// Stand-in for Minecraft's grab-bag utilities (memoize, atomic file replacement, time).
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class Util {
    private Util() {}

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> f) {
        Map<java.util.List<Object>, R> cache = new ConcurrentHashMap<>();
        return (t, u) -> cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u));
    }
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static long getEpochMillis() { return System.currentTimeMillis(); }

    /** Moves {@code replacement} over {@code target}, keeping the old target as {@code backup} until it succeeds. */
    public static boolean safeReplaceOrMoveFile(Path target, Path replacement, Path backup, boolean noRollback) {
        // Each move is tried only once here, unlike Minecraft's version, which retries each step
        // of the replacement several times before giving up.
        try {
            if (Files.exists(target)) Files.move(target, backup, StandardCopyOption.REPLACE_EXISTING);
            Files.move(replacement, target, StandardCopyOption.REPLACE_EXISTING);
            Files.deleteIfExists(backup);
            return true;
        } catch (IOException e) {
            if (!noRollback) {
                try { if (Files.exists(backup) && !Files.exists(target)) Files.move(backup, target); } catch (IOException ignored) {}
            }
            return false;
        }
    }
    public static void safeReplaceFile(Path target, Path replacement, Path backup) { safeReplaceOrMoveFile(target, replacement, backup, false); }
}
