// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** The advancements read from data/<ns>/advancements/<path>.json. */
public class ServerAdvancementManager implements PreparableReloadListener {
    private static final String FOLDER = "advancements/";
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /** getAdvancement: null for an unknown id. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    @Override
    public void reloadFrom(ResourceManager manager) {
        advancements.clear();
        Map<ResourceLocation, Resource> found = manager.m_214159_("advancements", id -> id.m_135815_().endsWith(".json"));
        found.forEach((file, resource) -> {
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(),
                    path.substring(FOLDER.length(), path.length() - ".json".length()));
            try (Reader reader = resource.m_215508_()) {
                advancements.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (IOException e) {
                // A file that cannot be read stops the whole reload here, whereas Minecraft logs
                // the file and goes on with the others.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * Only the criterion names and requirement rows are read here; triggers, parent, display and
     * rewards are ignored, unlike Minecraft, which builds all of them.
     */
    private static Advancement parse(ResourceLocation id, JsonObject json) {
        Set<String> criteria = new LinkedHashSet<>(json.has("criteria")
                ? json.getAsJsonObject("criteria").keySet() : Set.of());
        String[][] requirements;
        if (json.has("requirements")) {
            JsonArray rows = json.getAsJsonArray("requirements");
            requirements = new String[rows.size()][];
            for (int i = 0; i < rows.size(); i++) {
                JsonArray row = rows.get(i).getAsJsonArray();
                requirements[i] = new String[row.size()];
                int j = 0;
                for (JsonElement name : row) requirements[i][j++] = name.getAsString();
            }
        } else {
            requirements = criteria.stream().map(name -> new String[] {name}).toArray(String[][]::new);
        }
        return new Advancement(id, criteria, requirements);
    }
}
