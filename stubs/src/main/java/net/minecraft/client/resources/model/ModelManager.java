package net.minecraft.client.resources.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's model loading: models, block states and items are read in the background;
 * the models they show are baked on the background pool while the main thread waits.
 */
public class ModelManager implements PreparableReloadListener<ModelManager.Loaded> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ModelManager.class);
    private final Executor background;

    public ModelManager(Executor background) {
        this.background = background;
    }

    @Override
    public Loaded prepare(ResourceManager manager) throws IOException {
        Map<Identifier, UnbakedModel> models = new TreeMap<>();
        for (Map.Entry<Identifier, IoSupplier<InputStream>> file : manager.listResources("models", id -> id.path().endsWith(".json")).entrySet()) {
            String path = file.getKey().path();
            models.put(new Identifier(file.getKey().namespace(), path.substring("models/".length(), path.length() - 5)),
                    UnbakedModel.parse(ResourceManager.readJson(file.getValue())));
        }
        return new Loaded(models, discoverModelDependencies(models, BlockStateModelLoader.load(manager), ClientItemInfoLoader.load(manager)));
    }

    /** The models that block states and items show whose parents all exist; the others are logged. */
    private static Set<Identifier> discoverModelDependencies(Map<Identifier, UnbakedModel> allModels,
                                                             BlockStateModelLoader.LoadedModels blockStateModels,
                                                             ClientItemInfoLoader.LoadedClientInfos itemInfos) {
        Set<Identifier> roots = new TreeSet<>(blockStateModels.models().values());
        roots.addAll(itemInfos.contents().values());
        // Roots with a missing model or parent are dropped from baking here, while the game
        // substitutes its missing model for them.
        roots.removeIf(root -> {
            Identifier id = root;
            for (int depth = 0; id != null && depth < 64; depth++) {
                UnbakedModel model = allModels.get(id);
                if (model == null) {
                    LOGGER.warn("Missing model {} needed by {}", id, root);
                    return true;
                }
                id = model.parent();
            }
            return false;
        });
        return roots;
    }

    @Override
    public void apply(Loaded loaded, ResourceManager manager) {
        Map<Identifier, List<BakedQuad>> baked = new ModelBakery(loaded.models()).bakeModels(loaded.roots(), background).join();
        Set<Object> vectors = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> materials = Collections.newSetFromMap(new IdentityHashMap<>());
        for (List<BakedQuad> quads : baked.values()) {
            for (BakedQuad quad : quads) {
                Collections.addAll(vectors, (Object[]) quad.positions());
                materials.add(quad.materialInfo());
            }
        }
        LOGGER.info("Baked {} model(s) of {} read; the interner holds {} distinct vector(s) and {} material info(s)",
                baked.size(), loaded.models().size(), vectors.size(), materials.size());
    }

    public record Loaded(Map<Identifier, UnbakedModel> models, Set<Identifier> roots) {}
}
