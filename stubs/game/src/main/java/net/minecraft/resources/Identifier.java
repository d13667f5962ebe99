// Stand-in for Minecraft's Identifier: a namespace:path name.
package net.minecraft.resources;

public final class Identifier implements Comparable<Identifier> {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** "ns:path", or "minecraft:path" without a namespace. */
    public static Identifier parse(String id) {
        int i = id.indexOf(':');
        // Unlike Minecraft, accepts any characters without validating them.
        return i < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, i), id.substring(i + 1));
    }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier i && i.namespace.equals(namespace) && i.path.equals(path);
    }

    @Override
    public int hashCode() { return namespace.hashCode() * 31 + path.hashCode(); }

    @Override
    public String toString() { return namespace + ":" + path; }

    /**
     * Sorts by the "ns:path" text, whereas Minecraft orders by path first, then namespace.
     */
    @Override
    public int compareTo(Identifier o) { return toString().compareTo(o.toString()); }
}
