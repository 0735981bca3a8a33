// Stand-in for DimensionDataStorage, saved data kept as JSON files in a world folder (Minecraft).
package net.minecraft.world.level.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Keeps one instance per type id and writes the dirty ones as pretty-printed JSON files under
 * namespace folders. Minecraft stores saved data as compressed NBT and runs the type's data fixer
 * when loading, but this stub never uses the type's DataFixTypes.
 */
public class DimensionDataStorage {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path dataFolder;
    private final Map<Identifier, Entry<?>> entries = new LinkedHashMap<>();

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
        void save(Path file) throws IOException {
            JsonElement json = type.codec().encode(data);
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json));
            data.setDirty(false);
        }
    }

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** <dataFolder>/<namespace>/<path>.json */
    private Path file(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    /** The one instance for the type's id: loaded from its file when it exists, else made by the type's supplier. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> existing = entries.get(type.id());
        if (existing != null) {
            return (T) existing.data();
        }
        Path file = file(type.id());
        T data;
        if (Files.exists(file)) {
            try {
                data = type.codec().decode(JsonParser.parseString(Files.readString(file)));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read saved data " + file, e);
            } catch (RuntimeException e) {
                throw new IllegalStateException("Cannot decode saved data " + file, e);
            }
        } else {
            data = type.constructor().get();
        }
        entries.put(type.id(), new Entry<>(type, data));
        return data;
    }

    /** Writes every dirty instance to its file and clears its dirty flag. */
    public void saveAll() {
        for (Map.Entry<Identifier, Entry<?>> entry : entries.entrySet()) {
            if (entry.getValue().data().isDirty()) {
                try {
                    entry.getValue().save(file(entry.getKey()));
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot write saved data " + file(entry.getKey()), e);
                }
            }
        }
    }
}
