/*
 * Short-circuits six GsonHelper getters that take a default. When fast JSON lookups are on, each
 * getter does one get on the object and either passes the found element to GsonHelper's own
 * converter for that type or returns the default, and the vanilla body does not run. A member of
 * the wrong type therefore fails inside the same converter. With the flag off, every getter falls
 * through unchanged.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.util.GsonHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Fast JSON lookups: the {@code GsonHelper.getAs...(obj, name, default)} getters
 * do a single {@code get()} on the object and convert the value, returning the
 * default when the member is absent.
 */
@Mixin(GsonHelper.class)
public class GsonHelperMixin {
    /**
     * The descriptor matches only the overload that takes a default; the getters without a default
     * are not touched.
     */
    @Inject(method = "getAsString(Lcom/google/gson/JsonObject;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$string(JsonObject object, String name, String def,
                                            CallbackInfoReturnable<String> cir) {
        // This runs on every lookup, but after the first load get() returns the cached instance
        // through a single volatile read.
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        // A member written as JSON null comes back as a JsonNull, not as null, so it goes to the
        // converter instead of the default.
        JsonElement value = object.get(name);
        // For example, with {"a":"x"} the name "a" gives "x" and the name "b" gives def.
        cir.setReturnValue(value != null ? GsonHelper.convertToString(value, name) : def);
    }

    @Inject(method = "getAsBoolean(Lcom/google/gson/JsonObject;Ljava/lang/String;Z)Z",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$bool(JsonObject object, String name, boolean def,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        JsonElement value = object.get(name);
        cir.setReturnValue(value != null ? GsonHelper.convertToBoolean(value, name) : def);
    }

    @Inject(method = "getAsFloat(Lcom/google/gson/JsonObject;Ljava/lang/String;F)F",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$float(JsonObject object, String name, float def,
                                           CallbackInfoReturnable<Float> cir) {
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        JsonElement value = object.get(name);
        // For example, {"scale":2} gives 2.0f through convertToFloat, and an absent key gives the
        // passed default.
        cir.setReturnValue(value != null ? GsonHelper.convertToFloat(value, name) : def);
    }

    @Inject(method = "getAsInt(Lcom/google/gson/JsonObject;Ljava/lang/String;I)I",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$int(JsonObject object, String name, int def,
                                         CallbackInfoReturnable<Integer> cir) {
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        JsonElement value = object.get(name);
        // A present value goes through convertToInt, so a non-numeric member fails there rather
        // than falling back to def.
        cir.setReturnValue(value != null ? GsonHelper.convertToInt(value, name) : def);
    }

    @Inject(method = "getAsJsonObject(Lcom/google/gson/JsonObject;Ljava/lang/String;Lcom/google/gson/JsonObject;)Lcom/google/gson/JsonObject;",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$object(JsonObject object, String name, JsonObject def,
                                            CallbackInfoReturnable<JsonObject> cir) {
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        JsonElement value = object.get(name);
        // The default is returned exactly as passed, so a caller that supplies null gets null for
        // an absent member.
        cir.setReturnValue(value != null ? GsonHelper.convertToJsonObject(value, name) : def);
    }

    @Inject(method = "getAsJsonArray(Lcom/google/gson/JsonObject;Ljava/lang/String;Lcom/google/gson/JsonArray;)Lcom/google/gson/JsonArray;",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$array(JsonObject object, String name, JsonArray def,
                                           CallbackInfoReturnable<JsonArray> cir) {
        if (!FastPackLoadConfig.get().fastJsonLookups) {
            return;
        }
        JsonElement value = object.get(name);
        // As with the object getter, only a missing member yields def; a member present with
        // another type is handed to convertToJsonArray.
        cir.setReturnValue(value != null ? GsonHelper.convertToJsonArray(value, name) : def);
    }
}
