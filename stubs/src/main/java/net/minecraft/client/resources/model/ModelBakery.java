package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Stand-in for the game's model baking: each model's elements (its own or the nearest parent's) become
 * one quad per face, every position and material passed through a shared interner.
 */
public class ModelBakery {
    /** Corners of a box by bits x=1, y=2, z=4, four per face. */
    private static final Map<String, int[]> FACES = Map.of("down", new int[] {0, 1, 5, 4}, "up", new int[] {2, 3, 7, 6},
            "north", new int[] {0, 1, 3, 2}, "south", new int[] {4, 5, 7, 6}, "west", new int[] {0, 2, 6, 4}, "east", new int[] {1, 3, 7, 5});
    private final Map<Identifier, UnbakedModel> models;
    private final InternerImpl interner = new InternerImpl();

    public ModelBakery(Map<Identifier, UnbakedModel> models) {
        this.models = models;
    }

    public CompletableFuture<Map<Identifier, List<BakedQuad>>> bakeModels(Set<Identifier> roots, Executor executor) {
        Map<Identifier, CompletableFuture<List<BakedQuad>>> baking = new TreeMap<>();
        for (Identifier root : roots) {
            baking.put(root, CompletableFuture.supplyAsync(() -> bake(root), executor));
        }
        return CompletableFuture.allOf(baking.values().toArray(CompletableFuture[]::new)).thenApply(done -> {
            Map<Identifier, List<BakedQuad>> baked = new TreeMap<>();
            baking.forEach((id, quads) -> baked.put(id, quads.join()));
            return baked;
        });
    }

    private List<BakedQuad> bake(Identifier id) {
        List<UnbakedModel.Element> elements = null;
        Map<String, String> textures = new HashMap<>();
        for (UnbakedModel model = models.get(id); model != null; model = model.parent() == null ? null : models.get(model.parent())) {
            elements = elements != null ? elements : model.elements();
            model.textures().forEach(textures::putIfAbsent);
        }
        List<BakedQuad> quads = new ArrayList<>();
        for (UnbakedModel.Element element : elements != null ? elements : List.<UnbakedModel.Element>of()) {
            // Each quad keeps only its four corner positions and its material. Face UVs, cullface,
            // shading and element rotation are not baked here, unlike the game, whose quads also
            // carry texture coordinates and a facing.
            element.faces().forEach((direction, face) -> {
                Vector3fc[] positions = new Vector3fc[4];
                for (int i = 0; i < 4; i++) {
                    int corner = FACES.get(direction)[i];
                    positions[i] = interner.vector(new Vector3f(
                            ((corner & 1) != 0 ? element.to() : element.from()).x() / 16.0F,
                            ((corner & 2) != 0 ? element.to() : element.from()).y() / 16.0F,
                            ((corner & 4) != 0 ? element.to() : element.from()).z() / 16.0F));
                }
                String texture = face.texture();
                for (int depth = 0; depth < 8 && texture.startsWith("#"); depth++) {
                    texture = textures.getOrDefault(texture.substring(1), "minecraft:missingno");
                }
                quads.add(new BakedQuad(positions, interner.materialInfo(new BakedQuad.MaterialInfo(Identifier.parse(texture), face.tintIndex()))));
            });
        }
        return quads;
    }

    /** The game's interner: one instance per equal value, behind a lock. */
    static class InternerImpl {
        private final Map<Vector3fc, Vector3fc> vectors = new HashMap<>();
        private final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> materialInfos = new HashMap<>();

        public Vector3fc vector(Vector3fc vector) {
            synchronized (this) {
                return vectors.computeIfAbsent(vector, key -> key);
            }
        }

        public BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo materialInfo) {
            synchronized (this) {
                return materialInfos.computeIfAbsent(materialInfo, key -> key);
            }
        }
    }
}
