package dev.weldera.aurora.social;

/**
 * Story clips: the shared half (fetch whole files, upload a thumbnail) plus the
 * writing half (cutting a recording down to a clip before it goes up).
 *
 * <p>A story is one of two things: a picture, which is handled by
 * {@link StoryMedia}, or a recording, which is an MP4 and is handled here.
 * The two are told apart by extension.
 */
public final class Clips {
    private Clips() {}

    private static final java.net.http.HttpClient HTTP = java.net.http.HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(10))
            .build();

    /** A clip is an MP4 on the wire; a picture never is. */
    public static boolean isClip(String media) {
        // The test is case-sensitive, so a name ending ".MP4" is not a clip.
        return media != null && media.endsWith(".mp4");
    }

    // ==================================================================
    // fetching
    // ==================================================================

    private static final java.util.Map<String, java.nio.file.Path> FILES =
            new java.util.HashMap<>();
    private static final java.util.Set<String> FETCHING = new java.util.HashSet<>();

    /** Start fetching a known clip, without needing it yet. */
    public static void prefetch(String media) {
        if (isClip(media)) {
            file(media);
        }
    }

    /**
     * The on-disk copy of a clip, or null until it has been fetched.
     */
    public static java.nio.file.Path file(String media) {
        if (media == null) {
            return null;
        }
        // The cache lookup and the claim in FETCHING share one lock, so two callers cannot both
        // start a fetch for the same name.
        synchronized (FILES) {
            java.nio.file.Path have = FILES.get(media);
            if (have != null) {
                return have;
            }
            // Only one fetch runs per name at a time. A second caller gets null while the first
            // fetch is in flight and has to ask again.
            if (!FETCHING.add(media)) {
                return null;
            }
        }
        Thread t = new Thread(() -> {
            try {
                // The media name is appended to the base URL as it stands.
                java.net.http.HttpResponse<byte[]> res = HTTP.send(
                        java.net.http.HttpRequest.newBuilder(
                                        java.net.URI.create(dev.weldera.aurora.cosmetics.CosmeticsSync.baseUrl() + media))
                                .timeout(java.time.Duration.ofSeconds(30))
                                .GET()
                                .build(),
                        java.net.http.HttpResponse.BodyHandlers.ofByteArray());
                // On a non-2xx status nothing is cached, and the next call fetches again.
                if (res.statusCode() / 100 != 2) {
                    return;
                }
                java.nio.file.Path out = java.nio.file.Files.createTempFile("aurora-play", ".mp4");
                java.nio.file.Files.write(out, res.body());
                // The temp file stays cached until the JVM exits, when it is deleted.
                out.toFile().deleteOnExit();
                synchronized (FILES) {
                    // The file is cached before FETCHING is cleared in finally. A caller arriving
                    // in between finds the file instead of starting a second fetch.
                    FILES.put(media, out);
                }
            } catch (Exception e) {
                dev.weldera.aurora.Aurora.LOG.debug("Clip fetch failed for {}", media, e);
            } finally {
                synchronized (FILES) {
                    // This runs on success and failure alike, so after a failed fetch the next
                    // call retries.
                    FETCHING.remove(media);
                }
            }
        }, "aurora-clip-fetch");
        t.setDaemon(true);
        t.start();
        return null;
    }

    // ==================================================================
    // thumbnails
    // ==================================================================

    /** Size a thumbnail frame is sampled to. */
    private static final int THUMB_EDGE = 320;
    /** Size a played frame is sampled to. */
    private static final int PLAY_EDGE = 1920;

    private static final java.util.Map<String, StoryMedia.Picture> THUMBS = new java.util.HashMap<>();
    private static final java.util.Set<String> THUMBING = new java.util.HashSet<>();

    /**
     * A cached thumbnail for a clip, or null until the first frame has been
     * decoded.
     *
     * <p>Decoding a frame takes a moment and runs off-thread; callers are
     * expected to ask again.
     */
    public static StoryMedia.Picture thumbnail(String media) {
        if (media == null) {
            return null;
        }
        synchronized (THUMBS) {
            StoryMedia.Picture have = THUMBS.get(media);
            if (have != null) {
                return have;
            }
        }
        java.nio.file.Path f = file(media);
        if (f == null) {
            return null; // not fetched yet; file() has started that, and we will be called again
        }
        synchronized (THUMBS) {
            // At most one decode runs per clip at a time.
            if (!THUMBING.add(media)) {
                return null;
            }
        }
        Thread t = new Thread(() -> {
            org.jcodec.common.io.SeekableByteChannel ch = null;
            try {
                ch = org.jcodec.common.io.NIOUtils.readableChannel(f.toFile());
                org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(ch);
                org.jcodec.common.model.Picture p = grab.getNativeFrame();
                if (p == null) {
                    return;
                }
                java.awt.image.BufferedImage img = ClipFrames.sample(p, THUMB_EDGE);
                // upload() touches Minecraft and so runs on the game thread;
                // the decode above does not need to.
                net.minecraft.class_310.method_1551().execute(() -> {
                    StoryMedia.Picture pic = upload(media + "#thumb", img);
                    if (pic != null) {
                        synchronized (THUMBS) {
                            THUMBS.put(media, pic);
                        }
                    }
                });
            } catch (Exception e) {
                dev.weldera.aurora.Aurora.LOG.debug("Clip thumbnail failed for {}", media, e);
            } finally {
                org.jcodec.common.io.NIOUtils.closeQuietly(ch);
                synchronized (THUMBS) {
                    THUMBING.remove(media);
                }
            }
        }, "aurora-clip-thumb");
        t.setDaemon(true);
        t.start();
        return null;
    }

    /**
     * A thumbnail for a clip that has not been posted yet, so it cannot be keyed
     * by the media name the server will assign: it is keyed by this machine's
     * file instead.
     */
    public static StoryMedia.Picture localThumbnail(java.nio.file.Path file) {
        if (file == null) {
            return null;
        }
        // The file can be rewritten in place, so keying by path alone would
        // serve an old picture; the modification time catches it.
        String key = file.toAbsolutePath() + "@" + file.toFile().lastModified();
        synchronized (THUMBS) {
            StoryMedia.Picture have = THUMBS.get(key);
            if (have != null) {
                return have;
            }
            if (!THUMBING.add(key)) {
                return null;
            }
        }
        Thread t = new Thread(() -> {
            org.jcodec.common.io.SeekableByteChannel ch = null;
            try {
                ch = org.jcodec.common.io.NIOUtils.readableChannel(file.toFile());
                org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(ch);
                org.jcodec.common.model.Picture p = grab.getNativeFrame();
                if (p == null) {
                    return;
                }
                java.awt.image.BufferedImage img = ClipFrames.sample(p, THUMB_EDGE);
                net.minecraft.class_310.method_1551().execute(() -> {
                    StoryMedia.Picture pic = upload(key, img);
                    if (pic != null) {
                        synchronized (THUMBS) {
                            THUMBS.put(key, pic);
                        }
                    }
                });
            } catch (Exception e) {
                dev.weldera.aurora.Aurora.LOG.debug("Could not read a frame from {}", file, e);
            } finally {
                org.jcodec.common.io.NIOUtils.closeQuietly(ch);
                synchronized (THUMBS) {
                    THUMBING.remove(key);
                }
            }
        }, "aurora-clip-localthumb");
        t.setDaemon(true);
        t.start();
        return null;
    }

    private static StoryMedia.Picture upload(String key, java.awt.image.BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // On success the pixels go to the texture and are not closed here. Only the failure path
        // closes them.
        net.minecraft.class_1011 pixels = new net.minecraft.class_1011(w, h, false);
        try {
            copy(img, pixels);
            // Everything but lowercase letters and digits is removed, uppercase included. For
            // example, "Clip-1.mp4#thumb" becomes "lip1mp4thumb".
            String safe = key.replaceAll("[^a-z0-9]", "");
            net.minecraft.class_2960 id = net.minecraft.class_2960.method_60655("aurora", "clip/" + safe);
            net.minecraft.class_1043 tex = new net.minecraft.class_1043(() -> "aurora/" + safe, pixels);
            tex.method_4524();
            net.minecraft.class_310.method_1551().method_1531().method_4616(id, tex);
            return new StoryMedia.Picture(id, w, h);
        } catch (Exception e) {
            // Nothing else holds the pixels on failure, so they are released here.
            pixels.close();
            dev.weldera.aurora.Aurora.LOG.warn("Could not upload a clip frame", e);
            return null;
        }
    }

    /** The writing half: cutting a recording down to a clip before it is sent. */
    public static final double MAX_SECONDS = 30.0;

    /** How long an MP4 runs for, or 0 if that cannot be told. */
    public static double duration(java.nio.file.Path file) {
        org.jcodec.common.io.SeekableByteChannel ch = null;
        try {
            ch = org.jcodec.common.io.NIOUtils.readableChannel(file.toFile());
            org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(ch);
            org.jcodec.common.DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
            // The value is in seconds. Zero means no metadata or a read error, and callers cannot
            // tell that from an empty clip.
            return meta == null ? 0 : meta.getTotalDuration();
        } catch (Exception e) {
            dev.weldera.aurora.Aurora.LOG.debug("Could not read the length of {}", file, e);
            return 0;
        } finally {
            org.jcodec.common.io.NIOUtils.closeQuietly(ch);
        }
    }

    /**
     * Cuts an MP4 down to a stretch of it, without decoding: samples are copied
     * as they are, only the headers change.
     *
     * <p>{@code done} is handed the cut file on the game thread, or null if the
     * cut could not be made.
     */
    public static void remux(java.nio.file.Path source, double startSec, double lengthSec,
                             java.util.function.Consumer<java.nio.file.Path> done) {
        Thread t = new Thread(() -> {
            java.nio.file.Path out = null;
            java.nio.file.Path cut = null;
            org.jcodec.common.io.SeekableByteChannel in = null;
            org.jcodec.common.io.SeekableByteChannel outCh = null;
            try {
                in = org.jcodec.common.io.NIOUtils.readableChannel(source.toFile());
                org.jcodec.containers.mp4.demuxer.MP4Demuxer dem =
                        org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(in);
                org.jcodec.common.SeekableDemuxerTrack track = (org.jcodec.common.SeekableDemuxerTrack) dem.getVideoTrack();
                org.jcodec.common.DemuxerTrackMeta meta = track.getMeta();

                // A negative start is treated as 0.
                track.seek(Math.max(0, startSec));
                // Samples are copied undecoded, so the cut has to begin on a key frame. The start
                // moves back to the key frame at or before the requested second. gotoSyncFrame does
                // nothing when asked for the current frame, so the track steps off it first.
                long at = track.getCurFrame();
                track.gotoFrame(0);
                track.gotoSyncFrame(at);

                out = java.nio.file.Files.createTempFile("aurora-cut", ".mp4");
                cut = out; // deletable either way, what matters is what is returned
                out.toFile().deleteOnExit();
                outCh = org.jcodec.common.io.NIOUtils.writableChannel(out.toFile());
                org.jcodec.containers.mp4.muxer.MP4Muxer mux =
                        org.jcodec.containers.mp4.muxer.MP4Muxer.createMP4MuxerToChannel(outCh);
                org.jcodec.common.MuxerTrack mt = mux.addVideoTrack(meta.getCodec(), meta.getVideoCodecMeta());

                int n = 0;
                org.jcodec.common.model.Packet p;
                // Length is measured from the first frame copied, which is the key frame, not from
                // startSec. Asking for 5 s from 10 s with a key frame at 8 s copies frames up to
                // 13 s.
                double first = -1;
                while ((p = track.nextFrame()) != null) {
                    double pts = p.getPtsD();
                    if (first < 0) {
                        first = pts;
                    }
                    // A frame exactly lengthSec after the first is still kept. Only later ones end
                    // the cut.
                    if (pts - first > lengthSec) {
                        break;
                    }
                    mt.addFrame(p);
                    n++;
                }
                mux.finish();
                if (n < 2) {
                    out = null; // fewer than two frames counts as a failed cut
                }
            } catch (Throwable e) {
                // Throwable, not Exception: this runs on a daemon thread that
                // nothing else would hear about.
                dev.weldera.aurora.Aurora.LOG.warn("Clip remux failed", e);
                out = null;
            } finally {
                // Both channels are closed before the partial file is deleted below. Not every
                // platform can delete a file that is still open.
                org.jcodec.common.io.NIOUtils.closeQuietly(in);
                org.jcodec.common.io.NIOUtils.closeQuietly(outCh);
            }
            if (out == null && cut != null) {
                // A partial cut must not be left behind, even by a caller that
                // never sees it.
                try {
                    java.nio.file.Files.deleteIfExists(cut);
                } catch (Exception ignored) {
                }
            }
            // out is reassigned above, so the lambda needs this effectively final copy.
            final java.nio.file.Path result = out;
            if (done != null) {
                // done is always called when given, with null on failure, and always on the game
                // thread.
                net.minecraft.class_310.method_1551().execute(() -> done.accept(result));
            }
        }, "aurora-clip-remux");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The first point a cut MP4 can actually start from, given where you asked:
     * the key frame at or before it, or the requested second if none is found.
     */
    public static double syncPointBefore(java.nio.file.Path source, double startSec) {
        org.jcodec.common.io.SeekableByteChannel in = null;
        try {
            in = org.jcodec.common.io.NIOUtils.readableChannel(source.toFile());
            org.jcodec.containers.mp4.demuxer.MP4Demuxer dem =
                    org.jcodec.containers.mp4.demuxer.MP4Demuxer.createMP4Demuxer(in);
            org.jcodec.common.SeekableDemuxerTrack track = (org.jcodec.common.SeekableDemuxerTrack) dem.getVideoTrack();
            track.seek(Math.max(0, startSec));
            long at = track.getCurFrame();
            track.gotoFrame(0);
            track.gotoSyncFrame(at);
            org.jcodec.common.model.Packet p = track.nextFrame();
            // This is the PTS of the key frame the cut would start on. If there is no frame or
            // reading fails, the requested second comes back unchanged, even a negative one.
            return p == null ? startSec : p.getPtsD();
        } catch (Exception e) {
            dev.weldera.aurora.Aurora.LOG.debug("Could not find a keyframe in {}", source, e);
            return startSec;
        } finally {
            org.jcodec.common.io.NIOUtils.closeQuietly(in);
        }
    }

    private static void copy(java.awt.image.BufferedImage from, net.minecraft.class_1011 to) {
        // The source is read one row at a time.
        int w = from.getWidth();
        int h = from.getHeight();
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            from.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                // Forced fully opaque.
                to.method_61941(x, y, 0xFF000000 | row[x]);
            }
        }
    }

    /**
     * Plays one clip, decoding on a worker thread. Its end is reported through
     * {@link #finished()}.
     */
    public static final class Player implements AutoCloseable {
        private final String media;
        /** Frame rate, taken from the container when it reports one. */
        private volatile double fps = 30;
        /** Frames are held back this far before they go up, so they can be put in order. */
        private static final int REORDER = 6;

        /** Decoded frames waiting to go up. */
        private final java.util.concurrent.BlockingQueue<java.awt.image.BufferedImage> ready =
                new java.util.concurrent.ArrayBlockingQueue<>(24);
        private Thread worker;
        private volatile boolean stopped;
        private volatile boolean finished;

        private net.minecraft.class_1011 image;
        private net.minecraft.class_1043 texture;
        private net.minecraft.class_2960 id;
        private int width;
        private int height;
        /** When the frame now on screen went up; 0 before the first one. */
        private long lastAdvance;

        /** A file on this machine, played without fetching anything. */
        private java.nio.file.Path local;
        private double startSec;    // where playing starts, not where the file does
        private double lengthSec;

        private int played;

        public Player(String media) {
            this.media = media;
        }

        /** A player looping a stretch of a file on this machine. */
        public Player(java.nio.file.Path local, double startSec, double lengthSec) {
            // The absolute path stands in as the media name for log lines and texture names.
            this.media = local.toAbsolutePath().toString();
            this.local = local;
            this.startSec = startSec;
            this.lengthSec = lengthSec;
        }

        /** True once the file has been played out to its last frame. */
        public boolean finished() {
            // A clip counts as finished only when the worker is done and every decoded frame has
            // been shown.
            return finished && ready.isEmpty();
        }

        /**
         * Advances the playhead and hands back the frame due on screen now, or
         * the last one if another is not due yet. The first call starts the
         * decoding worker.
         */
        public StoryMedia.Picture frame() {
            java.nio.file.Path f = local != null ? local : file(media);
            if (f == null) {
                return current();
            }
            // The worker starts once and is never restarted for this player.
            if (worker == null) {
                start(f);
            }
            long now = System.currentTimeMillis();
            // A local file steps at a fixed 400 ms per frame; a fetched clip
            // runs at its frame rate.
            long due = local != null
                    ? 400L
                    : (long) (1000.0 / Math.max(1, fps));
            // The first frame goes up as soon as one is ready, and the clock starts from it.
            if (lastAdvance == 0) {
                java.awt.image.BufferedImage first = ready.poll();
                if (first == null) {
                    return current();
                }
                lastAdvance = now;
                write(first);
                return current();
            }
            long elapsed = now - lastAdvance;
            if (elapsed < due) {
                return current(); // not due yet
            }
            // Up to eight overdue frames are taken and the last of them shown,
            // so a hitch is caught up by playing faster.
            int owed = (int) (elapsed / Math.max(1, due));
            java.awt.image.BufferedImage next = null;
            int take = Math.max(1, Math.min(owed, 8));
            int took = 0;
            for (int i = 0; i < take; i++) {
                java.awt.image.BufferedImage got = ready.poll();
                if (got == null) {
                    break;
                }
                next = got;
                took++;
            }
            if (next == null) {
                return current();
            }
            // The clock moves on by the frames actually taken, not to now, so a part-frame is
            // carried over. At a 33 ms frame time, 50 ms elapsed shows one frame and the next one
            // is due 17 ms sooner.
            lastAdvance += took * due;
            if (now - lastAdvance > 1000) {
                lastAdvance = now; // a hitch, not a debt
            }
            write(next);
            return current();
        }

        private record Ordered(double pts, java.awt.image.BufferedImage image) {
        }

        private void emit(java.awt.image.BufferedImage img) throws InterruptedException {
            while (!stopped && !ready.offer(img, 100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                // Full: the worker waits rather than dropping the frame.
            }
        }

        private StoryMedia.Picture current() {
            return id == null ? null : new StoryMedia.Picture(id, width, height);
        }

        private void start(java.nio.file.Path f) {
            worker = new Thread(() -> {
                org.jcodec.common.io.SeekableByteChannel ch = null;
                try {
                    ch = org.jcodec.common.io.NIOUtils.readableChannel(f.toFile());
                    org.jcodec.api.FrameGrab grab = org.jcodec.api.FrameGrab.createFrameGrab(ch);
                    org.jcodec.common.DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
                    if (meta != null && meta.getTotalDuration() > 0 && meta.getTotalFrames() > 0) {
                        // Example: 900 frames over 30 s gives 30 fps. The default of 30 stays if
                        // the container reports no duration or no frames.
                        fps = meta.getTotalFrames() / meta.getTotalDuration();
                    }

                    // A stretch plays from startSec for lengthSec, counted in
                    // frames.
                    int budget = lengthSec > 0 ? (int) Math.round(lengthSec * fps) : Integer.MAX_VALUE;
                    if (startSec > 0) {
                        grab.seekToSecondSloppy(startSec);
                    }

                    if (local != null) {
                        // A local file loops over its stretch, seeking ahead
                        // 0.4 s of clip for every frame shown.
                        double step = 0.4;
                        double t = startSec;
                        // The stretch is at least one step long, so a zero length still shows a
                        // frame.
                        double end = startSec + Math.max(step, lengthSec);
                        while (!stopped) {
                            grab.seekToSecondSloppy(t);
                            org.jcodec.common.model.Picture sp = grab.getNativeFrame();
                            // Past the end of the file the loop wraps back to the stretch start.
                            if (sp == null) {
                                t = startSec;
                                continue;
                            }
                            java.awt.image.BufferedImage img =
                                    ClipFrames.sample(sp, PLAY_EDGE);
                            while (!stopped && !ready.offer(img, 100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                            }
                            t += step;
                            if (t >= end) {
                                t = startSec;
                            }
                        }
                        return;
                    }

                    // B-frames are stored in decode order and come out in play
                    // order, which is why PTS is carried through and the frames
                    // are held just long enough to be sorted.
                    java.util.PriorityQueue<Ordered> reorder = new java.util.PriorityQueue<>(
                            java.util.Comparator.comparingDouble(o -> o.pts));
                    int sent = 0;
                    org.jcodec.api.PictureWithMetadata pm;
                    while (!stopped && (pm = grab.getNativeFrameWithMetadata()) != null) {
                        // The count rises before the check, so exactly budget frames are decoded
                        // and the next one stops the loop.
                        if (++sent > budget) {
                            break;
                        }
                        java.awt.image.BufferedImage img =
                                ClipFrames.sample(pm.getPicture(), PLAY_EDGE);
                        reorder.add(new Ordered(pm.getTimestamp(), img));
                        // Frames are held until more than REORDER are waiting, then the earliest
                        // PTS goes up. A frame can therefore come out at most six places from
                        // where it was decoded.
                        if (reorder.size() <= REORDER) {
                            continue;
                        }
                        emit(reorder.poll().image);
                    }
                    // After the end of the file or of the budget, the held frames go up in PTS
                    // order. They are dropped if the player was stopped.
                    while (!stopped && !reorder.isEmpty()) {
                        emit(reorder.poll().image);
                    }
                } catch (Exception e) {
                    dev.weldera.aurora.Aurora.LOG.debug("Clip decode failed for {}", media, e);
                } finally {
                    org.jcodec.common.io.NIOUtils.closeQuietly(ch);
                    // This is set even after a failure or a stop, so finished() turns true once
                    // the queue has drained.
                    finished = true;
                }
            }, "aurora-clip-decode");
            worker.setDaemon(true);
            worker.start();
        }

        private void write(java.awt.image.BufferedImage img) {
            // A new texture is made only when the frame size changes. Otherwise the same pixels
            // are overwritten and re-uploaded.
            if (image == null || width != img.getWidth() || height != img.getHeight()) {
                closeTexture();
                width = img.getWidth();
                height = img.getHeight();
                image = new net.minecraft.class_1011(width, height, false);
                // nanoTime gives each rebuilt texture a fresh id, so it never reuses the one just
                // released or another player's id for the same clip.
                String safe = ("play" + media + System.nanoTime()).replaceAll("[^a-z0-9]", "");
                id = net.minecraft.class_2960.method_60655("aurora", "clip/" + safe);
                texture = new net.minecraft.class_1043(() -> "aurora/" + safe, image);
                net.minecraft.class_310.method_1551().method_1531().method_4616(id, texture);
            }
            copy(img, image);
            texture.method_4524();
        }

        private void closeTexture() {
            if (id != null) {
                net.minecraft.class_310.method_1551().method_1531().method_4615(id);
                id = null;
            }
            texture = null;
            image = null;
        }

        @Override
        public void close() {
            // stopped is set first so every worker loop checks it and exits.
            stopped = true;
            // Clearing the queue frees a worker blocked on a full queue. Since stopped is already
            // set, that worker leaves its loop within 100 ms.
            ready.clear();
            closeTexture();
        }
    }
}
