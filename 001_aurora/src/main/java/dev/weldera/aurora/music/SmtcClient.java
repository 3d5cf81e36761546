package dev.weldera.aurora.music;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.weldera.aurora.Aurora;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

/**
 * Reads the currently playing media from Windows.
 *
 * <p>Windows exposes "whatever is playing right now" through System Media
 * Transport Controls (SMTC). Reading it needs WinRT, which JVMs can't call
 * directly. PowerShell 5.1 can, so this runs a small script and reads one
 * JSON line from it every half second. Album art comes from a small C#
 * helper compiled on the spot.
 */
public final class SmtcClient {

    private SmtcClient() {
    }

    /** The most recent reading, or null if nothing is playing. */
    private static volatile NowPlaying track;
    /** Human-readable state, shown when there is no track. */
    private static volatile String status = "Starting…";
    private static volatile boolean running;
    /** Counts bridge launches, so only the latest reader thread clears running. */
    private static int generation;

    private static Process process;
    private static BufferedWriter stdin;

    /** Where the helper writes album art for the current session. */
    private static Path artPath;
    /** Most recently read art, awaiting pickup. */
    private static volatile byte[] pendingArt;
    private static volatile String pendingArtKey;
    private static volatile String loadedArtKey;

    /** The compiled SMTC art reader, when the toolchain could produce one. */
    private static Path artExe;
    /** Key the art helper finished writing for, when it has. */
    private static volatile String artReadyKey;

    public static NowPlaying getTrack() {
        return track;
    }

    public static String getStatus() {
        return status;
    }

    public static boolean isWindows() {
        // A case-insensitive match on "win" in os.name. A missing property counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    public record Art(String key, byte[] bytes) {
    }

    /** Takes the art waiting to be loaded, or null if there is none. */
    public static synchronized Art takePendingArt() {
        byte[] b = pendingArt;
        if (b == null) {
            return null;
        }
        Art a = new Art(pendingArtKey, b);
        // Each byte array is handed out once. A newer reading overwrites an untaken one, and
        // pendingArtKey is left as is.
        pendingArt = null;
        return a;
    }

    /** Marks the art for this key as loaded. */
    public static synchronized void markArtLoaded(String key) {
        loadedArtKey = key;
        // A later key starts counting from zero again.
        artAttempts = 0;
    }

    /**
     * Art is fetched off the media reader thread, one helper at a time, so two
     * helpers never write the same file at once.
     */
    private static final ExecutorService ART_POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "aurora-art");
        t.setDaemon(true);
        return t;
    });

    /** Caps how often the same song's art is handed on before it is marked loaded. */
    private static final int MAX_ART_ATTEMPTS = 6;
    private static int artAttempts;

    /**
     * artAttemptKey and artAttempts are otherwise touched only by the reader thread, apart from
     * the reset in markArtLoaded.
     */
    private static String artAttemptKey;

    /** Progress reported by the previous reading, in milliseconds. */
    private static volatile long lastReportedMs = -1;

    /**
     * Drift between the reported and the carried position beyond which the
     * reported one is taken, as after a seek.
     */
    private static final long RESYNC_MS = 1500;

    /**
     * Compiles the C# art helper with the .NET Framework compiler, unless it
     * already exists.
     */
    private static void buildArtHelper(Path dir) {
        try {
            Path exe = dir.resolve("AuroraArt.exe");
            // An existing non-empty AuroraArt.exe is reused as it is, so a changed ART_SOURCE only
            // takes effect once that file is deleted.
            if (Files.isRegularFile(exe) && Files.size(exe) > 0) {
                artExe = exe;
                return;
            }
            String win = System.getenv("WINDIR");
            if (win == null) {
                return;
            }
            // Prefers the 64-bit framework compiler and falls back to the 32-bit one. Both need
            // the split winmds checked just below.
            Path csc = Path.of(win, "Microsoft.NET", "Framework64", "v4.0.30319", "csc.exe");
            if (!Files.isRegularFile(csc)) {
                csc = Path.of(win, "Microsoft.NET", "Framework", "v4.0.30319", "csc.exe");
            }
            Path wm = Path.of(win, "System32", "WinMetadata");
            if (!Files.isRegularFile(csc) || !Files.isDirectory(wm)) {
                return;
            }
            Path src = dir.resolve("AuroraArt.cs");
            Files.writeString(src, ART_SOURCE, StandardCharsets.UTF_8);
            Path fw = csc.getParent();
            ProcessBuilder pb = new ProcessBuilder(
                    csc.toString(), "-nologo", "-target:exe", "-platform:anycpu",
                    "-out:" + exe,
                    "-reference:" + wm.resolve("Windows.Media.winmd"),
                    "-reference:" + wm.resolve("Windows.Storage.winmd"),
                    "-reference:" + wm.resolve("Windows.Foundation.winmd"),
                    "-reference:" + fw.resolve("System.Runtime.dll"),
                    src.toString());
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // Reads the compiler output before waitFor so that csc cannot block on a full pipe.
            p.getInputStream().readAllBytes();
            p.waitFor();
            // Success is judged by a non-empty exe, not by the exit code.
            if (Files.isRegularFile(exe) && Files.size(exe) > 0) {
                artExe = exe;
            }
        } catch (Exception ignored) {
            // Metadata remains useful without artwork.
        }
    }

    private static void fetchArt(String key) {
        Path exe = artExe;
        Path out = artPath;
        if (exe == null || out == null) {
            return;
        }
        // One process, one output: concurrent helpers cannot truncate each
        // other's file.
        ART_POOL.submit(() -> {
            try {
                // The output is discarded so the helper never blocks on a full pipe.
                Process p = new ProcessBuilder(exe.toString(), out.toString())
                        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                p.getInputStream().readAllBytes();
                // readAllBytes returns at once, so the six-second limit applies to the whole run.
                // Exit code 0 is the helper's "written" result.
                if (p.waitFor(6, TimeUnit.SECONDS) && p.exitValue() == 0) {
                    artReadyKey = key;
                }
            } catch (Exception e) {
                Aurora.LOG.debug("Album art fetch failed", e);
            }
        });
    }

    /**
     * True when the bytes start with the PNG signature and contain an IEND
     * chunk, so a partly written file is not handed on.
     */
    private static boolean completePng(byte[] b) {
        // 20 bytes is the least that fits an 8-byte signature plus a 12-byte IEND chunk, so
        // anything shorter is treated as partly written.
        if (b == null || b.length < 20) return false;
        // Only the first four signature bytes are compared.
        if ((b[0] & 0xff) != 0x89 || b[1] != 'P' || b[2] != 'N' || b[3] != 'G') return false;
        // Scans backwards from eight bytes before the end, because a complete file ends with the
        // IEND type and a four-byte CRC. In a 100-byte file IEND sits at 92..95, so the first
        // check hits. Stopping at 4 skips the signature, and i + 3 never passes length - 5.
        for (int i = b.length - 8; i >= 4; i--) {
            if (b[i] == 'I' && b[i + 1] == 'E' && b[i + 2] == 'N' && b[i + 3] == 'D') return true;
        }
        return false;
    }

    /** Starts the helper if it isn't already running. Safe to call per frame. */
    public static synchronized void start() {
        // running is set under this lock and cleared in the reader thread's finally block. Once
        // the bridge dies, the next call launches a new one.
        if (running) {
            return;
        }
        if (!isWindows()) {
            status = "Windows only";
            return;
        }
        // Set before the thread starts so that per-frame callers don't spawn a second bridge while
        // this one is starting.
        running = true;
        final int gen = ++generation;
        status = "Starting…";

        Thread t = new Thread(() -> {
            try {
                Path dir = class_310.method_1551().field_1697.toPath().resolve("config");
                Files.createDirectories(dir);
                Path script = dir.resolve("aurora-smtc.ps1");
                // Assigned on the reader thread before the first line is handled. handle() skips
                // art while it is still null.
                artPath = dir.resolve("aurora-art.png");
                Files.writeString(script, SCRIPT, StandardCharsets.UTF_8);
                buildArtHelper(dir);

                status = "Starting Windows media bridge…";
                // ExecutionPolicy Bypass so a restricted policy doesn't block a file
                // we just wrote ourselves. Stdout is one JSON line per reading.
                ProcessBuilder pb = new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-NonInteractive",
                        "-ExecutionPolicy", "Bypass", "-File", script.toString(), artPath.toString());
                pb.redirectErrorStream(true);
                process = pb.start();
                stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));

                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // running is only checked between lines. stop() destroys the process, which
                    // ends readLine with null or with an exception.
                    while (running && (line = r.readLine()) != null) {
                        handle(line.trim());
                    }
                }
                if (running) {
                    status = "Bridge exited (" + process.exitValue() + ")";
                }
            } catch (Exception e) {
                status = "Bridge failed: " + e.getMessage();
            } finally {
                synchronized (SmtcClient.class) {
                    if (gen == generation) {
                        running = false;
                    }
                }
            }
        }, "Aurora-SMTC");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the helper. */
    public static synchronized void stop() {
        running = false;
        try {
            if (stdin != null) {
                stdin.close();
            }
        } catch (Exception ignored) {
            // Process may already be gone.
        }
        if (process != null) {
            process.destroy();
        }
        process = null;
        stdin = null;
        // Only the track is cleared. status keeps its last value.
        track = null;
    }

    private static void handle(String line) {
        if (line.isEmpty()) {
            return;
        }
        char lead = line.charAt(0);
        if (lead != '{') {
            // PowerShell prints errors as plain text lines; show them while
            // nothing is playing rather than dropping them.
            if (track == null) {
                // Example: an 80-character error line shows its first 60 characters followed by an
                // ellipsis.
                status = line.length() > 60 ? line.substring(0, 60) + "…" : line;
            }
            return;
        }
        try {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            // A missing or false "ok" clears the track. The script prints {"ok":false} whenever
            // there is no current session.
            if (!o.has("ok") || !o.get("ok").getAsBoolean()) {
                track = null;
                status = "Nothing playing";
                return;
            }
            String title = str(o, "title");
            String artist = str(o, "artist");
            String key = str(o, "key");
            boolean playing = o.has("playing") && o.get("playing").getAsBoolean();
            // A missing position or duration reads as 0.
            long pos = o.has("pos") ? o.get("pos").getAsLong() : 0L;
            long dur = o.has("dur") ? o.get("dur").getAsLong() : 0L;

            NowPlaying fresh = smooth(track,
                    new NowPlaying(key, title, artist, dur, pos, playing, System.nanoTime()));
            track = fresh;
            // The status follows this reading's playing flag even when smooth() carries the
            // previous clock.
            status = playing ? "Playing" : "Paused";

            // Each new key requests art once; the file is then re-read on
            // later lines until a complete one is handed on.
            if (key != null && !key.equals(loadedArtKey) && artPath != null) {
                // The helper is started once per key change. If it fails, artReadyKey never
                // matches, and this song gets no art unless the key changes away and back. The
                // script builds the key from title and artist, so two songs with the same title
                // and artist share art.
                if (!key.equals(artAttemptKey)) {
                    artAttemptKey = key;
                    artAttempts = 0;
                    // Runs on ART_POOL, off the media-reader thread.
                    fetchArt(key);
                }
                // Only runs after the helper has reported success for this exact key. Up to
                // MAX_ART_ATTEMPTS complete reads are handed on, one per line (about every 500
                // ms), until markArtLoaded moves loadedArtKey to this key.
                if (key.equals(artReadyKey) && artAttempts < MAX_ART_ATTEMPTS && Files.exists(artPath)) {
                    try {
                        byte[] bytes = Files.readAllBytes(artPath);
                        // Only a complete PNG counts against the attempts.
                        if (completePng(bytes)) {
                            artAttempts++;
                            synchronized (SmtcClient.class) {
                                pendingArtKey = key;
                                pendingArt = bytes;
                            }
                        }
                    } catch (Exception ignored) {
                        // Transient: the helper is mid-write.
                    }
                }
            }
        } catch (Exception ignored) {
            // One bad line shouldn't take down the reader.
        }
    }

    /**
     * Keeps the previous reading's clock while the same track plays on, so the
     * bar doesn't jump with each poll; takes the new reading on a new track,
     * a pause or a seek.
     */
    private static NowPlaying smooth(NowPlaying prev, NowPlaying now) {
        long reported = now.progressMs();
        long lastReport = lastReportedMs;
        // Stored before any early return, so paused readings and readings from a new track also
        // become the baseline for the next poll.
        lastReportedMs = reported;
        // Nothing to carry unless both readings are playing.
        if (prev == null || !now.playing() || !prev.playing()) {
            // Paused readings are taken as they are, so a resume starts from the reported position
            // rather than from a stale clock.
            return now;
        }
        // A different track starts over.
        if (!Objects.equals(prev.artKey(), now.artKey())) {
            return now;
        }
        // The reported position has not moved since the last poll while still playing, so only the
        // carried clock is advancing.
        if (reported == lastReport) {
            // Position unchanged since the last poll: keep the running clock.
            return carry(prev, now);
        }
        // Example: if the carried position is now 60,000 ms and the poll reports 63,000, the drift
        // of 3,000 exceeds RESYNC_MS and the new reading wins. A report of 60,800 keeps the
        // carried clock.
        if (Math.abs(reported - prev.progressNow()) > RESYNC_MS) {
            return now;
        }
        return carry(prev, now);
    }

    private static NowPlaying carry(NowPlaying prev, NowPlaying now) {
        // Keeps the previous position and timestamp, with the new metadata.
        return new NowPlaying(now.artKey(), now.title(), now.artist(), now.durationMs(),
                prev.progressMs(), true, prev.stampNanos());
    }

    private static final String ART_SOURCE = """
using System;
using System.IO;
using System.Threading;
using Windows.Foundation;
using Windows.Media.Control;
using Windows.Storage.Streams;

public static class AuroraArt {

    // AsTask() lives in System.Runtime.WindowsRuntime, which drags in the SDK's
    // union Windows.winmd. That is not installed on a plain Windows box, so the
    // raw Completed handler is used instead. Only the split winmds under
    // the WinMetadata folder are needed this way.
    static T Await<T>(IAsyncOperation<T> op, int ms) {
        var done = new ManualResetEventSlim(false);
        T result = default(T);
        op.Completed = (o, status) => {
            try { if (status == AsyncStatus.Completed) result = o.GetResults(); }
            catch (Exception) { }
            done.Set();
        };
        done.Wait(ms);
        return result;
    }

    // ReadAsync reports progress, so it is a different interface with the same
    // shape. Two tiny overloads beat making the caller care.
    static T Await<T, P>(IAsyncOperationWithProgress<T, P> op, int ms) {
        var done = new ManualResetEventSlim(false);
        T result = default(T);
        op.Completed = (o, status) => {
            try { if (status == AsyncStatus.Completed) result = o.GetResults(); }
            catch (Exception) { }
            done.Set();
        };
        done.Wait(ms);
        return result;
    }

    // 0 written, 1 no session, 2 no thumbnail, 3 error
    static int Run(string path) {
        var mgr = Await(GlobalSystemMediaTransportControlsSessionManager.RequestAsync(), 5000);
        if (mgr == null) return 1;
        var s = mgr.GetCurrentSession();
        if (s == null) return 1;
        var props = Await(s.TryGetMediaPropertiesAsync(), 5000);
        if (props == null || props.Thumbnail == null) return 2;

        var ras = Await(props.Thumbnail.OpenReadAsync(), 5000);
        if (ras == null || ras.Size == 0) return 2;

        uint size = (uint)ras.Size;
        var buf = new Windows.Storage.Streams.Buffer(size);
        var read = Await(ras.ReadAsync(buf, size, InputStreamOptions.None), 5000);
        if (read == null || read.Length == 0) return 2;

        var bytes = new byte[read.Length];
        var dr = DataReader.FromBuffer(read);
        dr.ReadBytes(bytes);

        // Temp then move. The Java side polls this path, so a half written file
        // would be read as a broken image.
        var tmp = path + ".tmp";
        File.WriteAllBytes(tmp, bytes);
        if (File.Exists(path)) File.Delete(path);
        File.Move(tmp, path);
        return 0;
    }

    public static int Main(string[] args) {
        if (args.Length < 1) return 3;
        try { return Run(args[0]); } catch (Exception) { return 3; }
    }
}

""";

    /** Polls SMTC and prints one JSON line per reading. */
    private static final String SCRIPT = "$ErrorActionPreference = 'SilentlyContinue'\n# The game reads these lines as UTF-8; Windows PowerShell would write the console code page.\n[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false\n$artPath = $args[0]\n# Below the game, always. WinRT interop from PowerShell 5.1 is not cheap,\n# and a media readout has no business competing with the render thread\n# for a core.\ntry { (Get-Process -Id $PID).PriorityClass = 'BelowNormal' } catch { }\nAdd-Type -AssemblyName System.Runtime.WindowsRuntime | Out-Null\n$m = [System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {\n    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and\n    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' }\n$g = $m[0]\nfunction Await($t, $rt) {\n    $at = $g.MakeGenericMethod($rt); $nt = $at.Invoke($null, @($t))\n    $nt.Wait(-1) | Out-Null; $nt.Result }\n$null = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media, ContentType=WindowsRuntime]\n$mgrType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]\n$propType = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionMediaProperties]\n$mgr = Await ($mgrType::RequestAsync()) ($mgrType)\n\n# NOTE: no artwork here. The thumbnail is an IRandomAccessStream, and\n# Windows PowerShell 5.1 hands WinRT interfaces back as unprojected\n# __ComObject, so DataReader/AsStreamForRead can't bind them. Extracting\n# it needs a compiled helper (MusicDisplay ships SMTCBridge.exe for this).\n# Title/artist/position/state all work fine; art stays a Spotify-source\n# feature until a bridge binary exists.\n\n# NOTE: never read stdin here. [Console]::In.Peek() BLOCKS when stdin is a\n# live pipe with no data (which is exactly how Java spawns us), so the\n# loop would stall and never emit a single line. Controls would need a\n# separate reader thread; polling stays one-way.\n# Title and artist are the expensive read (an awaited async WinRT call);\n# timeline and playback state are cheap synchronous ones. So the cheap\n# pair is polled every time and the expensive one only when the track\n# could actually have changed, which is on a new session, on a jump in\n# the timeline, or every few seconds as a backstop.\n$title = ''\n$artist = ''\n$lastId = ''\n$lastEnd = -1\n$sinceProps = 99\n\nwhile ($true) {\n    $s = $mgr.GetCurrentSession()\n    if ($null -eq $s) {\n        $lastId = ''\n        '{\"ok\":false}'\n    } else {\n        $tl = $s.GetTimelineProperties()\n        $pi = $s.GetPlaybackInfo()\n        $id = \"$($s.SourceAppUserModelId)\"\n        $end = [math]::Round($tl.EndTime.TotalMilliseconds)\n\n        $sinceProps++\n        if ($id -ne $lastId -or $end -ne $lastEnd -or $sinceProps -ge 8) {\n            $p = Await ($s.TryGetMediaPropertiesAsync()) ($propType)\n            $title = if ($p) { $p.Title } else { '' }\n            $artist = if ($p) { $p.Artist } else { '' }\n            $lastId = $id\n            $lastEnd = $end\n            $sinceProps = 0\n        }\n        $key = \"$title|$artist\"\n\n        $obj = [pscustomobject]@{\n            ok      = $true\n            title   = \"$title\"\n            artist  = \"$artist\"\n            playing = ($pi.PlaybackStatus -eq 'Playing')\n            pos     = [math]::Round($tl.Position.TotalMilliseconds)\n            dur     = [math]::Round($tl.EndTime.TotalMilliseconds)\n            key     = \"$key\"\n        }\n        $obj | ConvertTo-Json -Compress\n    }\n    [Console]::Out.Flush()\n    Start-Sleep -Milliseconds 500\n}\n";

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : null;
    }

    /** Sends a media control to whatever session SMTC is reporting. */
    public static void control(String action) {
        // Any action other than next or previous toggles play/pause.
        String method = switch (action) {
            case "next" -> "TrySkipNextAsync";
            case "previous" -> "TrySkipPreviousAsync";
            default -> "TryTogglePlayPauseAsync";
        };
        Thread t = new Thread(() -> {
            try {
                // A one-shot script in a temp file: the polling script never
                // reads stdin, so controls can't go through it.
                String ps = """
                Add-Type -AssemblyName System.Runtime.WindowsRuntime
                $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
                    $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and
                    $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1' })[0]
                Function Await($op, $type) {
                    $t = $asTask.MakeGenericMethod($type).Invoke($null, @($op))
                    $t.Wait(2000) | Out-Null
                    $t.Result
                }
                [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager, Windows.Media.Control, ContentType=WindowsRuntime] > $null
                $mgrT = [Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager]
                $mgr = Await ($mgrT::RequestAsync()) ([Windows.Media.Control.GlobalSystemMediaTransportControlsSessionManager])
                $s = $mgr.GetCurrentSession()
                if ($null -ne $s) { $null = $s.%s() ; Start-Sleep -Milliseconds 150 }
                """.formatted(method);
                Path f = Files.createTempFile("aurora-media-", ".ps1");
                Files.writeString(f, ps);
                new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                        "-ExecutionPolicy", "Bypass", "-File", f.toString())
                        .redirectErrorStream(true).start().waitFor();
                Files.deleteIfExists(f);
            } catch (Exception e) {
                Aurora.LOG.warn("Media control '{}' failed", action, e);
            }
        }, "Aurora-MediaControl");
        t.setDaemon(true);
        t.start();
    }
}
