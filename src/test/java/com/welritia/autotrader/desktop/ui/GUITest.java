package com.welritia.autotrader.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import ch.qos.logback.classic.Level;

import com.welritia.Application;
import com.welritia.ContextTest;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class GUITest extends ContextTest {

    @Autowired
    private GUI gui;

    @Autowired
    private Application app;

    /**
     * Builds the window once for the context, with a newer version published.
     */
    @BeforeEach
    void showWindow() throws Exception {
        if (!app.isShowing()) {
            props.saveSyncInterval("20");
            System.setProperty("at-service.desktop.version", "2.7.0");
            SwingUtilities.invokeAndWait(() -> gui.init(app));
            System.clearProperty("at-service.desktop.version");
            logs.setModel(model);
        }
    }

    @Test
    void dashboardStartsAndStopsMonitoringAndShowsTheNewerVersion(@TempDir final Path ipc) throws Exception {
        props.saveIpcPath(ipc.toString());
        props.saveSync(true);
        final AbstractButton action = find(app, AbstractButton.class).stream()
                .filter(b -> GUI.START.equals(b.getText())).findFirst().get();
        final List<JLabel> labels = find(app, JLabel.class);

        SwingUtilities.invokeAndWait(action::doClick);
        await(() -> logged(Level.INFO, "Started file monitoring on file: " + ipc.resolve("input/commands.csv")));
        assertTrue(labels.stream().anyMatch(l -> GUI.MONITORING.equals(l.getText())));
        assertTrue(logged(Level.INFO, "Started portfolio sync."));

        SwingUtilities.invokeAndWait(action::doClick);
        assertEquals(GUI.START, action.getText());
        assertTrue(labels.stream().anyMatch(l -> GUI.STOPPED.equals(l.getText())));
        assertTrue(logged(Level.INFO, "Stopped portfolio sync."));
        await(() -> logged(Level.DEBUG, "Stopped file monitoring on file: "));
        assertTrue(find(app, JTextPane.class).get(0).getText().contains("Newer version [2.7.0] is available."));
    }

    @Test
    void everySettingIsSavedToTheSettingsFile() throws Exception {
        final List<JTextField> fields = find(app, JTextField.class);
        final List<AbstractButton> buttons = find(app, AbstractButton.class);
        final List<JRadioButton> radios = find(app, JRadioButton.class);
        final JTextField apiKey = fields.get(0);
        final JTextField interval = fields.get(2);
        final AbstractButton change = buttons.stream().filter(b -> GUI.CHANGE.equals(b.getText())).findFirst().get();

        SwingUtilities.invokeAndWait(() -> {
            change.doClick();
            apiKey.setText("new-secret-key");
            change.doClick();
            radios.get(1).doClick(); // Portfolio Read OFF
            radios.get(2).doClick(); // Beep ON
            radios.get(5).doClick(); // Parallel Order Execution OFF
            try {
                // "20" becomes "200", an interval in range, without an empty field in between
                interval.getDocument().insertString(2, "0", null);
            } catch (final Exception e) {
                throw new IllegalStateException(e);
            }
        });

        final Properties saved = savedSettings();
        assertEquals(GUI.CHANGE, change.getText());
        assertEquals("new-secret-key", saved.getProperty("api.key"));
        assertEquals("false", saved.getProperty("sync"));
        assertEquals("true", saved.getProperty("beep"));
        assertEquals("false", saved.getProperty("orders.parallel.exec"));
        assertEquals("200", saved.getProperty("sync.interval"));
        verify(autotrader).setApiKey("new-secret-key");
    }

    private static <T> List<T> find(final Container container, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }
}
