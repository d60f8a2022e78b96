/*
 * Drives the real window through Swing. Components are found by type in tree order and by their
 * labels, clicks and edits run on the event thread, and settings are read back from the file. The
 * window is built once per context, so tests share it: state one test leaves behind, such as field
 * text, is what the next one sees. Dialogs are found among the showing windows, and awaits cover
 * work that finishes on other threads.
 */
package com.welritia.autotrader.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import ch.qos.logback.classic.Level;

import com.welritia.Application;
import com.welritia.ContextTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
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
        // The guard makes init run only once; later tests reuse the window already shown.
        if (!app.isShowing()) {
            props.saveSyncInterval("20");
            // Published only around init; the dashboard test later finds the newer-version text
            // that init left in the text pane, and clearing it keeps the version from other tests.
            System.setProperty("at-service.desktop.version", "2.7.0");
            SwingUtilities.invokeAndWait(() -> gui.init(app));
            System.clearProperty("at-service.desktop.version");
            // Bound again after init, so this test's model receives the rows.
            logs.setModel(model);
        }
    }

    @Test
    void dashboardStartsAndStopsMonitoringAndShowsTheNewerVersion(@TempDir final Path ipc) throws Exception {
        props.saveIpcPath(ipc.toString());
        props.saveSync(true);
        // Found by its START text; the same button is clicked again to stop.
        final AbstractButton action = find(app, AbstractButton.class).stream()
                .filter(b -> GUI.START.equals(b.getText())).findFirst().get();
        final List<JLabel> labels = find(app, JLabel.class);

        // The click runs on the event thread, as Swing requires, and invokeAndWait returns once
        // its handler has run.
        SwingUtilities.invokeAndWait(action::doClick);
        // File monitoring reports its start from elsewhere, so the row is awaited; the expected
        // path is the commands file under the saved IPC folder.
        await(() -> logged(Level.INFO, "Started file monitoring on file: " + ipc.resolve("input/commands.csv")));
        assertTrue(labels.stream().anyMatch(l -> GUI.MONITORING.equals(l.getText())));
        assertTrue(logged(Level.INFO, "Started portfolio sync."));

        SwingUtilities.invokeAndWait(action::doClick);
        // After the second click the text is back to START and the sync stop is already logged,
        // while the file monitor's stop row arrives later, hence the await.
        assertEquals(GUI.START, action.getText());
        assertTrue(labels.stream().anyMatch(l -> GUI.STOPPED.equals(l.getText())));
        assertTrue(logged(Level.INFO, "Stopped portfolio sync."));
        await(() -> logged(Level.DEBUG, "Stopped file monitoring on file: "));
        assertTrue(find(app, JTextPane.class).get(0).getText().contains("Newer version [2.7.0] is available."));
    }

    @Test
    void everySettingIsSavedToTheSettingsFile() throws Exception {
        // The indexes follow tree order: the API key is the first text field and the interval the
        // third, and the radios come in ON/OFF pairs, one pair per setting.
        final List<JTextField> fields = find(app, JTextField.class);
        final List<AbstractButton> buttons = find(app, AbstractButton.class);
        final List<JRadioButton> radios = find(app, JRadioButton.class);
        final JTextField apiKey = fields.get(0);
        final JTextField interval = fields.get(2);
        final AbstractButton change = buttons.stream().filter(b -> GUI.CHANGE.equals(b.getText())).findFirst().get();

        // All edits run in one event-thread task; the key is typed between two clicks of CHANGE,
        // and the label ends back at CHANGE.
        SwingUtilities.invokeAndWait(() -> {
            change.doClick();
            apiKey.setText("new-secret-key");
            change.doClick();
            radios.get(1).doClick(); // Portfolio Read OFF
            radios.get(2).doClick(); // Beep ON
            radios.get(5).doClick(); // Parallel Order Execution OFF
            // Set without any focus change, and still saved, as the check of 200 in the file below
            // shows.
            interval.setText("200");
        });

        final Properties saved = savedSettings();
        assertEquals(GUI.CHANGE, change.getText());
        assertEquals("new-secret-key", saved.getProperty("api.key"));
        assertEquals("false", saved.getProperty("sync"));
        assertEquals("true", saved.getProperty("beep"));
        assertEquals("false", saved.getProperty("orders.parallel.exec"));
        assertEquals("200", saved.getProperty("sync.interval"));
        // The spied service also receives the new key.
        verify(autotrader).setApiKey("new-secret-key");
    }

    @Test
    void intervalIsCheckedWhenTheFieldIsLeftNotOnEachKeystroke() throws Exception {
        final JTextField interval = find(app, JTextField.class).get(2);
        // invokeLater rather than invokeAndWait, so a modal dialog opened by the task cannot block
        // the test thread.
        SwingUtilities.invokeLater(() -> {
            interval.setText("");
            // replaceSelection types one key at a time, so the field passes through "1" and "12",
            // both below 15, without a dialog appearing.
            for (final String key : new String[] { "1", "2", "0" }) {
                interval.replaceSelection(key);
            }
        });
        // The empty task returns only after the typing task before it has finished.
        SwingUtilities.invokeAndWait(() -> { });
        assertFalse(shownDialog().isPresent(), "no dialog while typing");
        // The value is saved while typing, even though the range check waits for the field to lose
        // focus.
        assertEquals("120", savedSettings().getProperty("sync.interval"));

        SwingUtilities.invokeLater(() -> {
            interval.setText("5");
            // Fires focus lost on each listener directly, since the test window may not hold real
            // focus.
            for (final FocusListener listener : interval.getFocusListeners()) {
                listener.focusLost(new FocusEvent(interval, FocusEvent.FOCUS_LOST));
            }
        });
        // The dialog is modal and blocks the event thread, so the test waits for it from its own
        // thread.
        await(() -> shownDialog().isPresent());
        final JDialog dialog = shownDialog().get();
        assertEquals("Please enter number between than 15 and 300", find(dialog, JOptionPane.class).get(0).getMessage());
        // Disposing closes the dialog and lets the blocked focus task finish; setting 20 then
        // saves a value inside the range.
        SwingUtilities.invokeAndWait(() -> {
            dialog.dispose();
            interval.setText("20");
        });
        assertEquals("20", savedSettings().getProperty("sync.interval"));
    }

    @Test
    void rowsLoggedByAWorkerAreAddedOnTheEventThread() throws Exception {
        // A Vector, because the listener runs on whichever thread changes the model.
        final List<Boolean> onEventThread = new Vector<>();
        model.addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        // The thread name should appear as the row's worker column.
        final Thread worker = new Thread(() -> logs.log("C1", Level.WARN, "from a worker"), "Worker 1");
        worker.start();
        worker.join();

        await(() -> logged(Level.WARN, "from a worker"));
        final Vector<Object> row = rows().stream().filter(r -> "from a worker".equals(r.get(4))).findFirst().get();
        assertEquals("C1", row.get(1));
        assertEquals("Worker 1", row.get(3));
        // Every model change was seen on the event thread, although log was called from the
        // worker.
        assertTrue(onEventThread.stream().allMatch(b -> b));
    }

    /**
     * Returns the first showing dialog among all windows, or empty while none is open.
     */
    private static Optional<JDialog> shownDialog() {
        return Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
                .map(JDialog.class::cast).findFirst();
    }

    /**
     * Depth-first search that still descends into matching components; results keep tree order,
     * which the index lookups above rely on.
     */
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
