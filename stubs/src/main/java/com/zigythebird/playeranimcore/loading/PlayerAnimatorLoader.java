// Stand-in for the Player Animation Library (not served by any registry here): only what Aurora calls.
package com.zigythebird.playeranimcore.loading;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zigythebird.playeranimcore.animation.Animation;

/**
 * Reads emote files: an object whose "emote" object carries "endTick" (the length in ticks) and
 * "isLoop" (whether it loops).
 */
public final class PlayerAnimatorLoader {
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Animation.class, (JsonDeserializer<Animation>) (json, type, ctx) -> read(json.getAsJsonObject()))
            .create();

    private static Animation read(JsonObject root) {
        if (!root.has("emote") || !root.get("emote").isJsonObject()) {
            throw new JsonParseException("not an emote file: no \"emote\" object");
        }
        JsonObject emote = root.getAsJsonObject("emote");
        if (!emote.has("endTick")) throw new JsonParseException("emote has no endTick");
        float length = emote.get("endTick").getAsFloat();
        boolean loop = emote.has("isLoop") && emote.get("isLoop").getAsBoolean();
        return new Animation(length, loop ? Animation.LoopType.LOOP : Animation.LoopType.PLAY_ONCE);
    }
}
