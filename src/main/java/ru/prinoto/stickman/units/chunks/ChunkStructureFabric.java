/*
 * Builds ChunksStructure instances in three ways: a single chunk spanning the scene, an empty
 * structure, or one parsed from a JSON array of chunks. The Gson built here reads and writes only
 * @Expose fields, and ChunksStructure.serialize uses the same builder.
 */
package ru.prinoto.stickman.units.chunks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import javax.annotation.Nonnull;

import ru.prinoto.stickman.units.Scene;

public class ChunkStructureFabric {

    public static ChunksStructure singleChunkStructureFrom(@Nonnull Scene toScene) {
        ChunksStructure s = new ChunksStructure(toScene);
        // The ids of the frames returned by ffToStart and ffToEnd become the chunk's bounds.
        int start = toScene.ffToStart().getId();
        int end = toScene.ffToEnd().getId();
        Chunk oneChunk = new Chunk(toScene, s.generateChunkId(), start, end);
        s.addChunks(oneChunk);
        return s;
    }

    public static ChunksStructure empty(@Nonnull Scene toScene) {
        return new ChunksStructure(toScene);
    }

    public static ChunksStructure fromJson(@Nonnull String j, @Nonnull Scene scene) {
        ChunksStructure s = new ChunksStructure(scene);
        // Parsed chunks have no host scene until addChunks assigns this one.
        s.addChunks(gson().fromJson(j, Chunk[].class));
        return s;
    }

    public static Gson gson() {
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation().create();
    }

}
