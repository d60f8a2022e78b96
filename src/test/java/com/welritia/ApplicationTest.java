/*
 * Runs the whole program through its main method and checks what a first run leaves behind: a new
 * window with three tabs and an Edit menu of three shortcuts, a settings file filled with
 * defaults, and no stale output file. The frames that exist before the call are recorded, so the
 * window search skips any frame left by other tests in the same JVM. Waiting goes through
 * ContextTest.await, because main may return before the window is showing.
 */
package com.welritia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.welritia.autotrader.desktop.props.PropertiesCache;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class ApplicationTest {

    private static final String TITLE = "AutoTrader Desktop Client [2.6.0]";

    @Test
    void mainOpensTheWindowWritesDefaultSettingsAndDeletesOldOutput() throws Exception {
        final Path settings = Paths.get(ContextTest.SETTINGS_FILE);
        final Path oldOutput = Paths.get(PropertiesCache.CONFIG_DIR, "output", "PA1-orders.csv");
        // With the settings file gone, the run has to write defaults, which the assertions at the
        // end read back.
        Files.deleteIfExists(settings);
        Files.createDirectories(oldOutput.getParent());
        // createFile throws if the file already exists, so a leftover from an earlier failed run
        // stops the test here.
        Files.createFile(oldOutput);
        final List<Frame> before = Arrays.asList(Frame.getFrames());

        Application.main(new String[0]);

        ContextTest.await(() -> newFrame(before).isPresent());
        final JFrame frame = (JFrame) newFrame(before).get();
        // The tabbed pane is taken to be the first child of the content pane.
        final JTabbedPane tabs = (JTabbedPane) frame.getContentPane().getComponent(0);
        assertEquals(List.of("Dashboard", "Settings", "Logs"),
                IntStream.range(0, tabs.getTabCount()).mapToObj(tabs::getTitleAt).collect(Collectors.toList()));
        final JMenu edit = frame.getJMenuBar().getMenu(0);
        assertEquals("Edit", edit.getText());
        // Each entry is the item text, a space, then the KeyStroke's string form, so Cut with
        // Ctrl+X reads "Cut ctrl pressed X".
        assertEquals(List.of("Cut ctrl pressed X", "Copy ctrl pressed C", "Paste ctrl pressed V"),
                IntStream.range(0, edit.getItemCount())
                        .mapToObj(i -> edit.getItem(i).getText() + " " + edit.getItem(i).getAccelerator())
                        .collect(Collectors.toList()));

        final Properties written = ContextTest.savedSettings();
        assertEquals("true", written.getProperty("sync"));
        assertEquals("20", written.getProperty("sync.interval"));
        assertEquals("false", written.getProperty("beep"));
        assertEquals("true", written.getProperty("orders.parallel.exec"));
        assertEquals(PropertiesCache.API_KEY_MSG, written.getProperty("api.key"));
        assertEquals(PropertiesCache.CONFIG_DIR, written.getProperty("ipc.path"));
        assertFalse(Files.exists(oldOutput));
    }

    /**
     * Returns a showing frame with the expected title that is not in the snapshot, or empty until
     * the window is up.
     */
    private static Optional<Frame> newFrame(final List<Frame> before) {
        return Arrays.stream(Frame.getFrames())
                .filter(f -> !before.contains(f) && f.isShowing() && TITLE.equals(f.getTitle())).findFirst();
    }
}
