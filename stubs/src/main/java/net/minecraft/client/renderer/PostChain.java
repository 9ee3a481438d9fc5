// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.Reader;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A post-processing effect read from its JSON; with no GPU it keeps its size and counts the runs. */
public class PostChain implements AutoCloseable {
    private final ResourceLocation id;
    private final RenderTarget target;
    private int width;
    private int height;
    private final int passes;
    private int runs;
    private boolean closed;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation id)
            throws IOException {
        try (Reader reader = resources.m_215597_(id)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            this.passes = json.has("passes") ? json.getAsJsonArray("passes").size() : 0;
        } catch (RuntimeException e) {
            throw new IOException("Invalid post chain " + id, e);
        }
        this.id = id;
        this.target = target;
        this.width = target.f_83915_;
        this.height = target.f_83916_;
    }

    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void m_110023_(float partialTick) {
        if (!closed) {
            runs++;
            net.minecraft.client.Minecraft.m_91087_().f_91063_.notePost(toString());
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public String toString() {
        return "post " + id + " " + width + "x" + height + " passes " + passes + " runs " + runs
                + (closed ? " closed" : "");
    }
}
