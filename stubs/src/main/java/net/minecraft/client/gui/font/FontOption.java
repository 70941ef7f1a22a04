package net.minecraft.client.gui.font;

import com.google.gson.JsonObject;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.GsonHelper;

/** Stand-in for the game's font options, which font provider filters test. */
public enum FontOption {
    UNIFORM("uniform"),
    JAPANESE_VARIANTS("jp");

    private final String name;

    FontOption(String name) {
        this.name = name;
    }

    /** Which options must be on (true) or off (false) for a provider to be used. */
    public static final class Filter {
        public static final Filter ALWAYS_PASS = new Filter(Map.of());
        private final Map<FontOption, Boolean> values;

        private Filter(Map<FontOption, Boolean> values) {
            this.values = values;
        }

        public static Filter parse(JsonObject json) {
            Map<FontOption, Boolean> values = new EnumMap<>(FontOption.class);
            for (FontOption option : FontOption.values()) {
                if (json.has(option.name)) {
                    values.put(option, GsonHelper.getAsBoolean(json, option.name, false));
                }
            }
            return new Filter(values);
        }

        public boolean apply(Set<FontOption> active) {
            return values.entrySet().stream().allMatch(entry -> active.contains(entry.getKey()) == entry.getValue());
        }
    }
}
