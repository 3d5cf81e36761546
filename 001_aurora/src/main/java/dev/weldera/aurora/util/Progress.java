package dev.weldera.aurora.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

final class Progress {

    private JFrame frame;
    private JProgressBar bar;
    private JLabel label;

    private Progress() {
    }

    // Returns a window, or null when one cannot (or should not) be shown.
    static Progress open() {
        if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
            return null;
        }
        try {
            if (Boolean.getBoolean("java.awt.headless")) {
                System.setProperty("java.awt.headless", "false");
            }
            if (GraphicsEnvironment.isHeadless()) {
                return null;
            }

            Progress p = new Progress();
            p.frame = new JFrame("Aurora");
            p.frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            p.frame.setUndecorated(true);
            p.frame.setAlwaysOnTop(true);

            JPanel panel = new JPanel(new BorderLayout(0, 10));
            panel.setBackground(new Color(0x0B0D16));
            panel.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));

            JLabel title = new JLabel("Aurora", SwingConstants.CENTER);
            title.setForeground(new Color(0xB794F6));
            title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));

            p.label = new JLabel("Checking for updates...", SwingConstants.CENTER);
            p.label.setForeground(new Color(0xC9CFD9));

            p.bar = new JProgressBar(0, 100);
            p.bar.setPreferredSize(new Dimension(280, 6));
            p.bar.setBorderPainted(false);
            p.bar.setBackground(new Color(0x1B1F2E));
            p.bar.setForeground(new Color(0xB794F6));

            panel.add(title, BorderLayout.NORTH);
            panel.add(p.label, BorderLayout.CENTER);
            panel.add(p.bar, BorderLayout.SOUTH);

            p.frame.setContentPane(panel);
            p.frame.pack();
            p.frame.setLocationRelativeTo(null);
            p.frame.setVisible(true);
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    void status(String text) {
        try {
            if (label != null) {
                label.setText(text);
            }
        } catch (Throwable ignored) {
        }
    }

    // Clamped to 0-100.
    void progress(int percent) {
        try {
            if (bar != null) {
                bar.setValue(Math.max(0, Math.min(100, percent)));
            }
        } catch (Throwable ignored) {
        }
    }

    void close() {
        try {
            if (frame != null) {
                frame.setVisible(false);
                frame.dispose();
            }
        } catch (Throwable ignored) {
        }
    }
}
