package net.minecraft.client.resources.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.GsonHelper;

import org.joml.Vector3f;

/** Stand-in for the game's block or item model file: parent, texture variables and cuboid elements (null: the parent's). */
public record UnbakedModel(Identifier parent, Map<String, String> textures, List<Element> elements) {
    /**
     * Only parent, textures, and each element's from, to and face texture and tintindex are read.
     * The game's model format also has display transforms, element rotation, face UVs and
     * cullface, which are ignored here.
     */
    public static UnbakedModel parse(JsonObject json) {
        String parent = GsonHelper.getAsString(json, "parent", null);
        Map<String, String> textures = new LinkedHashMap<>();
        JsonObject textureJson = GsonHelper.getAsJsonObject(json, "textures", new JsonObject());
        for (String name : textureJson.keySet()) {
            textures.put(name, GsonHelper.getAsString(textureJson, name, null));
        }
        JsonArray elementJson = GsonHelper.getAsJsonArray(json, "elements", null);
        List<Element> elements = elementJson == null ? null : new ArrayList<>();
        for (JsonElement element : elementJson == null ? new JsonArray() : elementJson) {
            JsonObject object = GsonHelper.convertToJsonObject(element, "element");
            Map<String, Face> faces = new LinkedHashMap<>();
            JsonObject faceJson = GsonHelper.getAsJsonObject(object, "faces", new JsonObject());
            for (String direction : faceJson.keySet()) {
                JsonObject face = GsonHelper.getAsJsonObject(faceJson, direction, null);
                faces.put(direction, new Face(GsonHelper.getAsString(face, "texture", "#missing"), GsonHelper.getAsInt(face, "tintindex", -1)));
            }
            elements.add(new Element(vector(GsonHelper.getAsJsonArray(object, "from", null)), vector(GsonHelper.getAsJsonArray(object, "to", null)), faces));
        }
        return new UnbakedModel(parent == null ? null : Identifier.parse(parent), textures, elements);
    }

    private static Vector3f vector(JsonArray json) {
        return new Vector3f(GsonHelper.convertToFloat(json.get(0), "x"), GsonHelper.convertToFloat(json.get(1), "y"), GsonHelper.convertToFloat(json.get(2), "z"));
    }

    public record Element(Vector3f from, Vector3f to, Map<String, Face> faces) {}

    public record Face(String texture, int tintIndex) {}
}
