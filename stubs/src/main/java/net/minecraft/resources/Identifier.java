package net.minecraft.resources;

/** Stand-in for the game's namespaced resource id. */
public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new Identifier(namespace, path) : null;
    }

    /** "ns:path", or "minecraft:path" without a namespace; null when either part is invalid. */
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? tryBuild("minecraft", id) : tryBuild(id.substring(0, colon), id.substring(colon + 1));
    }

    public static boolean isValidNamespace(String namespace) {
        return namespace.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    private static boolean isValidPath(String path) {
        return path.chars().allMatch(c -> c == '/' || c == '_' || c == '-' || c == '.' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9');
    }

    @Override
    public int compareTo(Identifier other) {
        // Compares namespace first, then path; the game's Identifier compares path first, so
        // sorted orders differ.
        int namespaces = namespace.compareTo(other.namespace);
        return namespaces != 0 ? namespaces : path.compareTo(other.path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
