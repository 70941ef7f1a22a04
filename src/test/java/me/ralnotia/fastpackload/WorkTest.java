/*
 * Checks two things. First, GsonHelper's lookups must return the same values, or throw the same
 * exceptions, with fastJsonLookups on and off. Second, PackWorkers.forEach must run every item of
 * a list even when some items throw.
 */
package me.ralnotia.fastpackload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.util.GsonHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WorkTest {
    @BeforeEach
    void defaults() throws Exception {
        Tests.defaults();
    }

    private static List<Object> lookups(JsonObject json) {
        List<Object> found = new ArrayList<>();
        // Every name is tried with every getter, which covers wrong types, a JSON null and a
        // missing member. Exceptions are kept as class name and message, so a failure must match
        // too.
        for (String name : List.of("s", "b", "f", "i", "o", "a", "n", "missing")) {
            for (java.util.function.Supplier<Object> getter : List.<java.util.function.Supplier<Object>>of(
                    () -> GsonHelper.getAsString(json, name, "default"),
                    () -> GsonHelper.getAsBoolean(json, name, true),
                    () -> GsonHelper.getAsFloat(json, name, 2.5F),
                    () -> GsonHelper.getAsInt(json, name, 3),
                    () -> GsonHelper.getAsJsonObject(json, name, null),
                    () -> GsonHelper.getAsJsonArray(json, name, null))) {
                try {
                    found.add(getter.get());
                } catch (RuntimeException e) {
                    found.add(e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }
        return found;
    }

    @Test
    void jsonGettersGiveWhatTheGamesGive() {
        JsonObject json = JsonParser.parseString("{\"s\": \"text\", \"b\": true, \"f\": 1.5, \"i\": 7, \"o\": {\"x\": 1}, \"a\": [1], \"n\": null}").getAsJsonObject();
        // Results are stored name by name, six getters each, so index 7 * 6 + 3 = 45 is the
        // missing name with the fourth getter.
        List<Object> fast = lookups(json);
        // getAsInt of the missing member gives its default.
        assertEquals(3, fast.get(7 * 6 + 3));
        FastPackLoadConfig.get().fastJsonLookups = false;
        assertEquals(lookups(json), fast);
    }

    @Test
    void forEachRunsEveryItemOnceAndRethrowsTheFirstFailureAfterAll() {
        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        AtomicInteger runs = new AtomicInteger();
        // Items 0, 40, …, 360 throw, ten failures in all. The test checks only that the rethrown
        // failure is one of them, not which one.
        RuntimeException failure = assertThrows(IllegalStateException.class, () -> PackWorkers.forEach(IntStream.range(0, 400).boxed().toList(), item -> {
            runs.incrementAndGet();
            seen.add(item);
            if (item % 40 == 0) {
                throw new IllegalStateException("item " + item);
            }
        }, 4));
        // 400 runs and 400 distinct items show that no item was skipped or run twice after the
        // first throw.
        assertEquals(400, runs.get());
        assertEquals(400, seen.size());
        assertTrue(failure.getMessage().startsWith("item "));
    }
}
