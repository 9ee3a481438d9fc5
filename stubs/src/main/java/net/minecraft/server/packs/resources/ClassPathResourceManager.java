// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * The resources of every pack on the class path (the mod's jar or resource folder): a resource
 * ns:path lives at <root>/ns/path, with root "data" for the server and "assets" for the client.
 */
public class ClassPathResourceManager implements ResourceManager {
    /**
     * Resolves resource ids to files under one root folder found through the class loader. A
     * single lookup asks the loader for root/ns/path. A listing walks every copy of that root,
     * whether jar or folder, under each namespace's subfolder, and keeps the first file found for
     * each id in a map sorted by id.
     */
    private final String root;
    private final ClassLoader loader;

    public ClassPathResourceManager(String root, ClassLoader loader) {
        this.root = root;
        this.loader = loader;
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation id) {
        URL url = loader.getResource(root + "/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(root);
            while (roots.hasMoreElements()) {
                Path base = path(roots.nextElement());
                try (Stream<Path> namespaces = Files.list(base)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            files.filter(Files::isRegularFile).forEach(file -> {
                                String rel = ns.relativize(file).toString().replace('\\', '/');
                                ResourceLocation id = new ResourceLocation(ns.getFileName().toString().replace("/", ""), rel);
                                if (filter.test(id)) found.putIfAbsent(id, new Resource(() -> Files.newInputStream(file)));
                            });
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    private static Path path(URL url) throws IOException {
        try {
            if (!"jar".equals(url.getProtocol())) return Path.of(url.toURI());
            String spec = url.toString();
            int sep = spec.indexOf("!/");
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(java.net.URI.create(spec.substring(0, sep)), Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(java.net.URI.create(spec.substring(0, sep)));
            }
            return fs.getPath(spec.substring(sep + 1));
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
