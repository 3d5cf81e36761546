// Stand-in for cosmetics.example's stories, clips and memories (see CosmeticsSocial).
package dev.weldera.stubs.servers;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import dev.weldera.stubs.servers.CosmeticsHost.Player;
import dev.weldera.stubs.servers.CosmeticsHost.Reply;
import dev.weldera.stubs.servers.CosmeticsHost.Request;

/**
 * Stories live a day. Friends see a friend's stories whatever their audience; everyone sees public
 * ones. A kept story (a memory) keeps its media after the story is gone. Media is served without a
 * token at the path the story names, with lower-case names the mod can turn into texture ids.
 * A clip comes as raw MP4 bytes and is cut here to the stretch asked for, 30 s at most.
 */
final class CosmeticsStories {
    static final String MEDIA = "/cosmetics/social/media/";
    static final String CLIP = "/cosmetics/social/story/clip";
    private static final long LIFE_S = 24 * 3600;
    private static final int MAX_CAPTION = 200;
    private static final long MAX_CLIP = 256L * 1024 * 1024;
    private static final double MAX_CLIP_S = 30;

    private static final class Story {
        final String id;
        final UUID author;
        final String media;
        final String audience;
        final long postedAt;
        final int frames;
        String caption;
        /** Who saw it, the author aside. */
        final Set<UUID> seen = new HashSet<>();

        Story(String id, UUID author, String media, String caption, String audience, int frames) {
            this.id = id;
            this.author = author;
            this.media = media;
            this.caption = caption;
            this.audience = audience;
            this.postedAt = CosmeticsHost.now();
            this.frames = frames;
        }
    }

    private record Memory(String id, UUID owner, String media, String caption, long savedAt, int frames) {}

    private record Cut(byte[] mp4, int frames) {}

    private final CosmeticsHost host;
    private final CosmeticsSocial social;
    /** In posting order. */
    private final List<Story> stories = new ArrayList<>();
    private final List<Memory> memories = new ArrayList<>();
    /** Media path -> bytes. */
    private final Map<String, byte[]> media = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    CosmeticsStories(CosmeticsHost host, CosmeticsSocial social) {
        this.host = host;
        this.social = social;
    }

    Reply route(Request r, Player me, String path) {
        for (Story s : List.copyOf(stories)) if (s.postedAt + LIFE_S <= CosmeticsHost.now()) drop(s);
        return switch (r.method() + " " + path) {
            case "GET stories" -> rail(me, r.str("scope").equals("public"));
            case "GET story" -> storiesOf(me, UUID.fromString(r.str("author")));
            case "POST story" -> post(me, r);
            case "POST story/seen" -> seen(me, r.str("id"));
            case "POST story/caption" -> caption(me, r.str("id"), r.str("caption").trim());
            case "POST story/delete" -> delete(me, r.str("id"));
            case "POST memory" -> keep(me, r.str("id"));
            case "POST memory/delete" -> forgetMemory(me, r.str("id"));
            case "GET memories" -> memories(me);
            default -> Reply.error(404, "Not found");
        };
    }

    Reply media(String path) {
        byte[] bytes = media.get(path);
        if (bytes == null) return Reply.error(404, "No such media");
        return new Reply(200, path.endsWith(".mp4") ? "video/mp4" : "image/png", bytes);
    }

    private void drop(Story s) {
        stories.remove(s);
        release(s.media);
    }

    /** Media goes once no story and no memory names it. */
    private void release(String path) {
        if (stories.stream().noneMatch(s -> s.media.equals(path)) && memories.stream().noneMatch(m -> m.media().equals(path))) {
            media.remove(path);
        }
    }

    /** Lower-case hex, as media names must be. */
    private String newId() {
        byte[] b = new byte[8];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private boolean visible(Story s, UUID viewer) {
        return s.author.equals(viewer) || s.audience.equals("public") || social.friends(s.author, viewer);
    }

    /**
     * Friends: me first (when I have stories), then friends with stories I may see, unseen first.
     * Public: everyone else with public stories.
     */
    private Reply rail(Player me, boolean publicScope) {
        Map<UUID, List<Story>> by = new LinkedHashMap<>();
        for (Story s : stories) {
            boolean mine = s.author.equals(me.uuid), friend = social.friends(s.author, me.uuid);
            boolean wanted = publicScope ? !mine && !friend && s.audience.equals("public") : mine || friend;
            if (wanted) by.computeIfAbsent(s.author, k -> new ArrayList<>()).add(s);
        }
        List<JsonObject> tellers = new ArrayList<>();
        by.forEach((who, list) -> {
            JsonObject t = new JsonObject();
            t.addProperty("uuid", who.toString());
            t.addProperty("name", host.players.get(who).name);
            t.addProperty("count", list.size());
            t.addProperty("unseen", list.stream().filter(s -> !who.equals(me.uuid) && !s.seen.contains(me.uuid)).count());
            t.addProperty("latest", list.get(list.size() - 1).postedAt);
            t.addProperty("mine", who.equals(me.uuid));
            tellers.add(t);
        });
        tellers.sort(Comparator.<JsonObject, Boolean>comparing(t -> !t.get("mine").getAsBoolean())
                .thenComparing(t -> t.get("unseen").getAsInt() == 0)
                .thenComparing(t -> -t.get("latest").getAsLong()));
        JsonObject o = new JsonObject();
        o.add("rail", CosmeticsHost.GSON.toJsonTree(tellers));
        return Reply.json(o);
    }

    /** The author's stories the viewer may see, oldest first. */
    private Reply storiesOf(Player me, UUID author) {
        JsonArray list = new JsonArray();
        for (Story s : stories) {
            if (!s.author.equals(author) || !visible(s, me.uuid)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", s.id);
            o.addProperty("media", s.media);
            o.addProperty("caption", s.caption);
            o.addProperty("audience", s.audience);
            o.addProperty("posted_at", s.postedAt);
            o.addProperty("expires_at", s.postedAt + LIFE_S);
            o.addProperty("views", s.seen.size());
            o.addProperty("frames", s.frames);
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("stories", list);
        return Reply.json(o);
    }

    /** What a post must have; null when it is fine. */
    private static String refusal(String caption, String audience) {
        if (caption.length() > MAX_CAPTION) return "Captions are 200 characters at most";
        if (!audience.equals("friends") && !audience.equals("public")) return "Pick friends or public";
        return null;
    }

    private Reply post(Player me, Request r) {
        String caption = r.str("caption").trim(), audience = r.str("audience");
        String why = refusal(caption, audience);
        if (why != null) return Reply.error(400, why);
        byte[] png = Base64.getDecoder().decode(r.str("png"));
        if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P') return Reply.error(400, "Not a PNG");
        int frames = r.str("frames").isEmpty() ? 1 : Integer.parseInt(r.str("frames"));
        add(me, png, ".png", caption, audience, Math.max(1, frames));
        return Reply.ok();
    }

    private void add(Player me, byte[] bytes, String ext, String caption, String audience, int frames) {
        String id = newId();
        media.put(MEDIA + id + ext, bytes);
        stories.add(new Story(id, me.uuid, MEDIA + id + ext, caption, audience, frames));
    }

    private Story find(String id) {
        for (Story s : stories) if (s.id.equals(id)) return s;
        return null;
    }

    private Reply seen(Player me, String id) {
        Story s = find(id);
        if (s == null || !visible(s, me.uuid)) return Reply.error(404, "No such story");
        if (!s.author.equals(me.uuid)) s.seen.add(me.uuid);
        return Reply.ok();
    }

    /** Why the story is not the player's to change; null when it is. */
    private static Reply notOwn(Player me, Story s) {
        if (s == null) return Reply.error(404, "That story is gone");
        return s.author.equals(me.uuid) ? null : Reply.error(403, "Not your story");
    }

    private Reply caption(Player me, String id, String caption) {
        Story s = find(id);
        if (notOwn(me, s) != null) return notOwn(me, s);
        if (caption.length() > MAX_CAPTION) return Reply.error(400, "Captions are 200 characters at most");
        s.caption = caption;
        return Reply.ok();
    }

    private Reply delete(Player me, String id) {
        Story s = find(id);
        if (notOwn(me, s) != null) return notOwn(me, s);
        drop(s);
        return Reply.ok();
    }

    /** Keeps one of one's own stories; keeping it again changes nothing. */
    private Reply keep(Player me, String id) {
        Story s = find(id);
        if (notOwn(me, s) != null) return notOwn(me, s);
        if (memories.stream().noneMatch(m -> m.owner().equals(me.uuid) && m.media().equals(s.media))) {
            memories.add(new Memory(newId(), me.uuid, s.media, s.caption, CosmeticsHost.now(), s.frames));
        }
        return Reply.ok();
    }

    private Reply forgetMemory(Player me, String id) {
        Memory m = memories.stream().filter(x -> x.id().equals(id) && x.owner().equals(me.uuid)).findFirst().orElse(null);
        if (m == null) return Reply.error(404, "No such memory");
        memories.remove(m);
        release(m.media());
        return Reply.ok();
    }

    /** Newest first. */
    private Reply memories(Player me) {
        JsonArray list = new JsonArray();
        for (Memory m : memories.reversed()) {
            if (!m.owner().equals(me.uuid)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", m.id());
            o.addProperty("media", m.media());
            o.addProperty("caption", m.caption());
            o.addProperty("saved_at", m.savedAt());
            o.addProperty("frames", m.frames());
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("memories", list);
        return Reply.json(o);
    }

    // ── clip upload: raw MP4 bytes, so it is read here rather than as JSON ──

    void upload(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = clip(ex);
        } catch (RuntimeException e) {
            reply = Reply.error(400, "Bad request");
        }
        LocalServers.send(ex, reply.status(), reply.type(), reply.body());
    }

    private Reply clip(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) return Reply.error(404, "Not found");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Player me = auth == null || !auth.startsWith("Bearer ") ? null : host.tokens.get(auth.substring(7));
        if (me == null) return Reply.error(401, "Sign in first");
        // Refused before reading when the size is declared.
        String declared = ex.getRequestHeaders().getFirst("Content-Length");
        if (declared != null && Long.parseLong(declared) > MAX_CLIP) return Reply.error(413, "That clip is over 256MB");
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String caption = q.getOrDefault("caption", "").trim(), audience = q.getOrDefault("audience", "");
        String why = refusal(caption, audience);
        if (why != null) return Reply.error(400, why);
        byte[] body = ex.getRequestBody().readNBytes((int) MAX_CLIP + 1);
        if (body.length > MAX_CLIP) return Reply.error(413, "That clip is over 256MB");
        double length = Double.parseDouble(q.getOrDefault("length", "0"));
        Cut cut = cut(body, Double.parseDouble(q.getOrDefault("start", "0")),
                length > 0 ? Math.min(length, MAX_CLIP_S) : MAX_CLIP_S);
        if (cut == null) return Reply.error(400, "That is not an MP4 clip");
        synchronized (host) {
            add(me, cut.mp4(), ".mp4", caption, audience, cut.frames());
        }
        return Reply.ok();
    }

    /**
     * The stretch of the video track from the key frame at or before start, length seconds long,
     * copied without decoding (as the mod cuts); null when it is no MP4 with video.
     */
    private static Cut cut(byte[] mp4, double start, double length) throws IOException {
        Path in = Files.createTempFile("aurora-story", ".mp4"), out = Files.createTempFile("aurora-story-cut", ".mp4");
        try {
            Files.write(in, mp4);
            int frames = 0;
            try (SeekableByteChannel src = NIOUtils.readableChannel(in.toFile());
                 SeekableByteChannel dst = NIOUtils.writableChannel(out.toFile())) {
                SeekableDemuxerTrack track = (SeekableDemuxerTrack) MP4Demuxer.createMP4Demuxer(src).getVideoTrack();
                if (track == null) return null;
                DemuxerTrackMeta meta = track.getMeta();
                track.seek(Math.max(0, start));
                // gotoSyncFrame does nothing when asked for the current frame, so step off it first.
                long at = track.getCurFrame();
                track.gotoFrame(0);
                track.gotoSyncFrame(at);
                MP4Muxer mux = MP4Muxer.createMP4MuxerToChannel(dst);
                MuxerTrack to = mux.addVideoTrack(meta.getCodec(), meta.getVideoCodecMeta());
                double first = -1;
                for (Packet p; (p = track.nextFrame()) != null; frames++) {
                    if (first < 0) first = p.getPtsD();
                    if (p.getPtsD() - first > length) break;
                    to.addFrame(p);
                }
                mux.finish();
            }
            return frames == 0 ? null : new Cut(Files.readAllBytes(out), frames);
        } catch (Exception notMp4) {
            return null;
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(out);
        }
    }
}
