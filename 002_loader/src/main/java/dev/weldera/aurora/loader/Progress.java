/*
 * Shows a small undecorated, always-on-top window with an icon, a status line and a progress bar
 * that glides toward the latest reported percentage. open() builds and shows the window and
 * returns null whenever no window can be shown, so callers must null-check the handle. status,
 * progress and close may be called from any thread: each is passed through run, which executes it
 * on the Swing event thread. The Card component owns the painted state, and its 16 ms timer moves
 * the shown value toward the target and repaints until close stops it.
 */
package dev.weldera.aurora.loader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** A small download window: the Aurora icon, a status line and a smoothed progress bar,
 *  on a dark gradient. Best-effort, it no-ops headless or on macOS. All calls are
 *  EDT-marshalled and swallow their own exceptions, so a launcher window can never block
 *  or crash the launch. */
final class Progress {
    // Palette, as java.awt colors.
    static final Color ACCENT = new Color(0x8B7CF6), FILL = new Color(0x5942DF),
            FILL_HI = new Color(0x7761F4), BAR_FROM = new Color(0xBDB4F0), BAR_TO = new Color(0x7761F4),
            BG_TOP = new Color(0x0B0D14), BG_BOT = new Color(0x090B11),
            RIM = new Color(255, 255, 255, 33), TRACK = new Color(255, 255, 255, 13),
            TEXT = new Color(0xF1F3F7), TEXT_SUB = new Color(0x959CAA);

    /**
     * ARC is shared by the frame's window shape and the painted body, so the clipped window
     * corners and the drawn card corners line up.
     */
    private static final int W = 340, H = 132, ARC = 28;
    /**
     * If a named font is not installed, Java's Font constructor falls back to a default logical
     * font, so text still renders.
     */
    static final Font TITLE_FONT = new Font("Segoe UI Semibold", Font.PLAIN, 16);
    static final Font BODY_FONT = new Font("Segoe UI", Font.PLAIN, 12);
    static final Font SMALL_FONT = new Font("Segoe UI", Font.PLAIN, 11);

    /**
     * Both fields are set only inside open before the instance is returned; the null checks below
     * only guard the lambdas.
     */
    private JFrame frame;
    private Card card;

    private Progress() {}

    /**
     * Returns null on macOS, when the environment stays headless, or when building the window
     * throws for any reason.
     */
    static Progress open() {
        // No window on macOS; the launcher only logs there.
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) return null;
        try {
            // Clears a headless=true property before the check, so that property alone does not
            // suppress the window; a machine with no display is still reported as headless and
            // gets null.
            if (Boolean.getBoolean("java.awt.headless")) System.setProperty("java.awt.headless", "false");
            if (GraphicsEnvironment.isHeadless()) return null;
            Progress p = new Progress();
            p.frame = new JFrame("Aurora");
            // Closing from the window system does nothing, so only close() removes the window.
            p.frame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
            p.frame.setUndecorated(true);
            p.frame.setAlwaysOnTop(true);
            // Translucent backgrounds are not supported on every platform, so a failure here is
            // ignored and the window stays opaque.
            try { p.frame.setBackground(new Color(0, 0, 0, 0)); } catch (Throwable ignored) {}
            p.card = new Card();
            p.card.setPreferredSize(new Dimension(W, H));
            p.frame.setContentPane(p.card);
            p.frame.pack();
            try {
                // Shaped windows can be unsupported; if this fails the window stays rectangular
                // and only the painted card is rounded.
                p.frame.setShape(new RoundRectangle2D.Double(0, 0, W, H, ARC, ARC));
            } catch (Throwable ignored) {}
            // Passing null centers the window on the screen.
            p.frame.setLocationRelativeTo(null);
            p.frame.setVisible(true);
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    /** The loader icon, or null if it can't be loaded. */
    static BufferedImage icon() {
        // Each call reads the resource again and does not reuse a Card's copy.
        return Card.loadIcon();
    }

    void status(String text) { run(() -> { if (card != null) { card.status = text; card.repaint(); } }); }

    void progress(int percent) {
        run(() -> {
            if (card != null) {
                // Clamps the value before storing it, e.g. 130 becomes 100 and -5 becomes 0.
                int v = Math.max(0, Math.min(100, percent));
                card.target = v; // the card's timer eases toward this
                card.repaint();
            }
        });
    }

    void close() {
        run(() -> {
            try {
                // Stops the timer first, so its repaints end along with the disposed window.
                if (card != null) card.timer.stop();
                if (frame != null) { frame.setVisible(false); frame.dispose(); }
            } catch (Throwable ignored) {}
        });
    }

    private static void run(Runnable r) {
        try {
            // Called on the event thread it runs now, otherwise it is queued, so a download thread
            // returns at once without waiting for painting.
            if (SwingUtilities.isEventDispatchThread()) r.run();
            else SwingUtilities.invokeLater(r);
        } catch (Throwable ignored) {}
    }

    /** The custom-painted card: rounded gradient body, icon + title + status, and a smoothed
     *  gradient progress bar with a breathing head glow. All native Java2D. */
    private static final class Card extends JComponent {
        volatile String status = "Checking for updates";
        volatile int target = 0;
        /**
         * Only the timer and paintComponent touch this, both on the event thread, so it is not
         * volatile.
         */
        private double shown = 0;                       // eased progress (0..100)
        private BufferedImage icon = loadIcon();
        /**
         * About 60 ticks a second, each closing 18% of the gap. From 0 toward 100 that is 18, then
         * about 32.8, and it snaps once within 0.1. While any fill shows it keeps repainting so the
         * head glow keeps breathing.
         */
        final Timer timer = new Timer(16, e -> {
            // Easing toward target 50 from 0: shown becomes 9, then about 16.4, and once the gap
            // is 0.1 or less it is set to exactly 50.
            double d = target - shown;
            if (Math.abs(d) > 0.1) { shown += d * 0.18; repaint(); }
            else if (shown != target) { shown = target; repaint(); }
            else if (shown > 0) repaint();
        });

        /**
         * The timer runs from construction until close() stops it.
         */
        Card() { timer.start(); }

        @Override
        protected void paintComponent(Graphics g0) {
            // Paints on a copy, so the hints, paint and stroke set here never leak into the
            // caller's Graphics; the copy is released in finally.
            Graphics2D g = (Graphics2D) g0.create();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

                int w = getWidth(), h = getHeight();
                RoundRectangle2D body =
                        new RoundRectangle2D.Double(0, 0, w, h, ARC, ARC);

                g.setPaint(new GradientPaint(0, 0, BG_TOP, 0, h, BG_BOT));
                g.fill(body);
                // Soft violet wash off the icon.
                g.setPaint(new RadialGradientPaint(new Point2D.Float(34, 40), 90,
                        new float[]{0f, 1f}, new Color[]{new Color(0x8B, 0x7C, 0xF6, 30), new Color(0x8B, 0x7C, 0xF6, 0)}));
                g.fill(body);
                g.setColor(RIM);
                g.setStroke(new BasicStroke(1f));
                // Inset by half a pixel so the 1 px rim stroke falls fully inside the card.
                g.draw(new RoundRectangle2D.Double(0.5, 0.5, w - 1, h - 1, ARC - 1, ARC - 1));

                int pad = 22, iconSize = 34, iconY = 22;
                if (icon != null) {
                    g.drawImage(icon, pad, iconY, iconSize, iconSize, null);
                } else {
                    g.setColor(ACCENT);
                    g.fillRoundRect(pad, iconY, iconSize, iconSize, 10, 10);
                }
                int textX = pad + iconSize + 14;
                g.setColor(TEXT);
                g.setFont(TITLE_FONT);
                g.drawString("Aurora", textX, iconY + 16);
                g.setColor(TEXT_SUB);
                g.setFont(BODY_FONT);
                // A null status still draws the ellipsis alone, and the ellipsis is appended to
                // every status.
                String dots = status == null ? "" : status;
                g.drawString(dots + "\u2026", textX, iconY + 33);

                // Smoothed progress bar + breathing head glow.
                int barH = 4, barX = pad, barW = w - pad * 2, barY = h - 30;
                g.setColor(new Color(255, 255, 255, 26));
                g.fillRoundRect(barX, barY, barW, barH, barH, barH);
                // With the default 340 px width the bar is 296 px wide, so a shown value of 50
                // gives a 148 px fill.
                double frac = Math.max(0, Math.min(1, shown / 100.0));
                int fw = (int) Math.round(barW * frac);
                if (fw > 0) {
                    // Math.max keeps the fill at least one bar height long, so a 1 to 3 px fill
                    // still draws as a rounded pill.
                    g.setPaint(new GradientPaint(barX, 0, BAR_FROM, barX + Math.max(fw, barH), 0, BAR_TO));
                    g.fillRoundRect(barX, barY, Math.max(fw, barH), barH, barH, barH);
                    // pulsing head glow at the advancing edge
                    float breathe = 0.85f + 0.15f * (float) Math.sin(System.currentTimeMillis() / 1000f * 1.6f);
                    int hx = barX + fw, hy = barY + barH / 2, gsz = 26;
                    // The alpha here swings between 105 and 150 as breathe moves between 0.70 and
                    // 1.0, one cycle about every 3.9 seconds.
                    g.setPaint(new RadialGradientPaint(new Point2D.Float(hx, hy), gsz / 2f,
                            new float[]{0f, 1f}, new Color[]{new Color(0x8B, 0x7C, 0xF6, Math.round(150 * breathe)),
                            new Color(0x8B, 0x7C, 0xF6, 0)}));
                    g.fillOval(hx - gsz / 2, hy - gsz / 2, gsz, gsz);
                }
                g.setColor(TEXT_SUB);
                g.setFont(SMALL_FONT);
                // Shows the eased value rather than the target, so the number climbs along with
                // the bar, right-aligned to the bar's end 8 px above it.
                String pct = (int) Math.round(shown) + "%";
                int pw = g.getFontMetrics().stringWidth(pct);
                g.drawString(pct, barX + barW - pw, barY - 8);
            } finally {
                g.dispose();
            }
        }

        /**
         * Returns null when the resource is missing or cannot be decoded, and paintComponent then
         * draws an accent-colored square instead.
         */
        private static BufferedImage loadIcon() {
            try (InputStream in = Card.class.getResourceAsStream("/assets/auroraloader/icon.png")) {
                return in == null ? null : ImageIO.read(in);
            } catch (Throwable t) {
                return null;
            }
        }
    }
}
