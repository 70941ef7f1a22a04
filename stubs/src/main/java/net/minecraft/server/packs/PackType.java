package net.minecraft.server.packs;

/** Stand-in for the game's pack types: the root folder each reads from. */
public enum PackType {
    CLIENT_RESOURCES("assets");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
