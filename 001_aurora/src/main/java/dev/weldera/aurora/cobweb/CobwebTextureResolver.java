/*
 * Decides which sprite ids count as cobweb textures by reading the cobweb blockstate and items
 * JSON through a class_3300, gathering their "model" references, then walking each model and its
 * parent chain for literal texture references. beginReload stores the manager and clears the
 * cached set, and the first isTarget afterwards resolves it once under the class lock; later calls
 * read the volatile field without locking. With no captured manager and none from the client,
 * isTarget compares against VANILLA_COBWEB alone and caches nothing. Read or parse failures keep
 * whatever was already collected, plus VANILLA_COBWEB.
 */
package dev.weldera.aurora.cobweb;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Resolves the cobweb texture(s) to fade. */
public final class CobwebTextureResolver {
  private CobwebTextureResolver() {}

  private static final Logger LOGGER = LoggerFactory.getLogger("Aurora/Cobweb");
  private static final class_2960 VANILLA_COBWEB = class_2960.method_60656("block/cobweb");
  /**
   * Bounds parent-chain recursion; visited already stops cycles, and this also stops a long chain
   * that never repeats.
   */
  private static final int MAX_MODEL_DEPTH = 24;

  private static volatile class_3300 manager;

  /**
   * Lazily-resolved target set, guaranteeing at least one entry. {@code null} means not yet resolved; guarded by class monitor.
   */
  private static volatile Set<class_2960> targets;

  /**
   * Capture the live {@link class_3300} at the start of a reload; the target set is re-resolved on the next lookup.
   */
  public static void beginReload(class_3300 rm) {
    manager = rm;
    // Clearing the set forces the next isTarget to resolve against the new manager.
    targets = null;
  }

  /** Whether an atlas sprite is one of the cobweb model textures to fade. */
  public static boolean isTarget(class_2960 spriteId) {
    // Reading the volatile once into a local keeps the common path to one read and no lock.
    Set<class_2960> t = targets;
    if (t == null) {
      synchronized (CobwebTextureResolver.class) {
        // Checked again under the lock because another thread may have resolved while this one
        // waited.
        t = targets;
        if (t == null) {
          class_3300 rm = manager;
          if (rm == null) {
            class_310 client = class_310.method_1551();
            // Returns without caching, so a later call can still resolve once a manager is
            // available.
            if (client == null || client.method_1478() == null) return VANILLA_COBWEB.equals(spriteId);
            rm = client.method_1478();
          }
          // Sets both the field and the local so the set just built is the one tested below.
          targets = t = resolve(rm);
        }
      }
    }
    return t.contains(spriteId);
  }

  private static Set<class_2960> resolve(class_3300 rm) {
    Set<class_2960> textures = new LinkedHashSet<>();
    try {
      Set<class_2960> models = new LinkedHashSet<>();
      // Added directly so the walk has a root even when neither JSON file can be read.
      models.add(class_2960.method_60656("block/cobweb"));
      collectModelRefs(rm, class_2960.method_60656("blockstates/cobweb.json"), models);
      collectModelRefs(rm, class_2960.method_60656("items/cobweb.json"), models);

      // Shared across all roots, so a parent used by several models is read only once.
      Set<class_2960> visited = new HashSet<>();
      for (class_2960 model : models) walkModel(rm, model, visited, textures, 0);
    } catch (Exception e) {
      LOGGER.warn("[cobweb] failed to resolve cobweb textures from models", e);
    }
    // Added last so the set is never empty, even when every read fails.
    textures.add(VANILLA_COBWEB);
    LOGGER.info("[cobweb] fade targets resolved: {}", textures);
    return textures;
  }

  /** Collect every {@code "model": "<ns>:<path>"} reference from a blockstate or items JSON. */
  private static void collectModelRefs(class_3300 rm, class_2960 file, Set<class_2960> out) {
    JsonElement root = readJson(rm, file);
    if (root != null) collectModelRefs(root, out);
  }

  private static void collectModelRefs(JsonElement el, Set<class_2960> out) {
    if (el.isJsonObject()) {
      for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
        // Matches "model" keys at any depth, so nested objects and arrays are both covered; a
        // string that method_60654 rejects throws up to the catch in resolve.
        if ("model".equals(e.getKey()) && e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString())
          out.add(class_2960.method_60654(e.getValue().getAsString()));
        collectModelRefs(e.getValue(), out);
      }
    } else if (el.isJsonArray()) {
      for (JsonElement child : el.getAsJsonArray()) collectModelRefs(child, out);
    }
  }

  /**
   * Walk a model and its parents, harvesting every literal texture reference; {@code #variable} references are skipped.
   */
  private static void walkModel(class_3300 rm, class_2960 model, Set<class_2960> visited, Set<class_2960> textures, int depth) {
    // visited.add runs only within the depth limit and returns false for a model already seen,
    // which also ends parent cycles.
    if (depth > MAX_MODEL_DEPTH || !visited.add(model)) return;
    // Models under builtin/ are skipped; no models/ JSON is read for them.
    if (model.method_12832().startsWith("builtin/")) return;
    // For example, minecraft:block/cobweb maps to minecraft:models/block/cobweb.json.
    class_2960 file = class_2960.method_60655(model.method_12836(), "models/" + model.method_12832() + ".json");
    JsonElement root = readJson(rm, file);
    if (root == null || !root.isJsonObject()) return;
    JsonObject obj = root.getAsJsonObject();
    if (obj.has("textures") && obj.get("textures").isJsonObject()) {
      for (Map.Entry<String, JsonElement> e : obj.get("textures").getAsJsonObject().entrySet()) {
        if (!e.getValue().isJsonPrimitive() || !e.getValue().getAsJsonPrimitive().isString()) continue;
        String value = e.getValue().getAsString();
        // A "#name" value refers to another texture key of the model rather than to a texture, so
        // it adds nothing here.
        if (value.startsWith("#")) continue;
        textures.add(class_2960.method_60654(value));
      }
    }
    if (obj.has("parent") && obj.get("parent").isJsonPrimitive()) {
      walkModel(rm, class_2960.method_60654(obj.get("parent").getAsString()), visited, textures, depth + 1);
    }
  }

  private static JsonElement readJson(class_3300 rm, class_2960 file) {
    Optional<class_3298> resource = rm.method_14486(file);
    if (resource.isEmpty()) return null;
    // Try-with-resources closes the reader whether parsing succeeds or fails.
    try (BufferedReader reader = resource.get().method_43039()) {
      return JsonParser.parseReader(reader);
    } catch (Exception e) {
      LOGGER.warn("[cobweb] could not parse {}", file, e);
      return null;
    }
  }
}
