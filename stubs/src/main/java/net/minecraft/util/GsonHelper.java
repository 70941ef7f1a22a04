package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.Reader;

/** Stand-in for the game's GsonHelper: getters with a default look the member up twice (has, then get). */
public final class GsonHelper {
    private GsonHelper() {}

    public static JsonObject parse(Reader reader) {
        // Gson's JsonParser reads leniently, so comments or unquoted names pass here, while the
        // game's parse reads strictly and rejects them.
        return convertToJsonObject(JsonParser.parseReader(reader), "top element");
    }

    public static String getAsString(JsonObject object, String name, String fallback) {
        return object.has(name) ? convertToString(object.get(name), name) : fallback;
    }

    public static boolean getAsBoolean(JsonObject object, String name, boolean fallback) {
        return object.has(name) ? convertToBoolean(object.get(name), name) : fallback;
    }

    public static float getAsFloat(JsonObject object, String name, float fallback) {
        return object.has(name) ? convertToFloat(object.get(name), name) : fallback;
    }

    public static int getAsInt(JsonObject object, String name, int fallback) {
        return object.has(name) ? convertToInt(object.get(name), name) : fallback;
    }

    public static JsonObject getAsJsonObject(JsonObject object, String name, JsonObject fallback) {
        return object.has(name) ? convertToJsonObject(object.get(name), name) : fallback;
    }

    public static JsonArray getAsJsonArray(JsonObject object, String name, JsonArray fallback) {
        return object.has(name) ? convertToJsonArray(object.get(name), name) : fallback;
    }

    public static String convertToString(JsonElement element, String name) {
        if (element.isJsonPrimitive()) {
            return element.getAsString();
        }
        // The message prints the element itself; the game names its type instead.
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + element);
    }

    public static boolean convertToBoolean(JsonElement element, String name) {
        if (element.isJsonPrimitive()) {
            return element.getAsBoolean();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + element);
    }

    public static float convertToFloat(JsonElement element, String name) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a Float, was " + element);
    }

    public static int convertToInt(JsonElement element, String name) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt();
        }
        throw new JsonSyntaxException("Expected " + name + " to be an Int, was " + element);
    }

    public static JsonObject convertToJsonObject(JsonElement element, String name) {
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
    }

    public static JsonArray convertToJsonArray(JsonElement element, String name) {
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + element);
    }
}
