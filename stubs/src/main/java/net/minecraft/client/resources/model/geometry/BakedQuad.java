package net.minecraft.client.resources.model.geometry;

import net.minecraft.resources.Identifier;

import org.joml.Vector3fc;

/** Stand-in for the game's baked quad: four corner positions and the material drawn on it. */
public record BakedQuad(Vector3fc[] positions, MaterialInfo materialInfo) {
    public record MaterialInfo(Identifier sprite, int tintIndex) {}
}
