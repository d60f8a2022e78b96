package com.welritia.autotrader.desktop.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.verify;

import com.welritia.Application;
import com.welritia.ContextTest;
import com.welritia.autotrader.desktop.props.PropertiesCache;

import java.awt.Component;
import java.awt.Container;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SettingsTest extends ContextTest {

    @Autowired
    private GUI gui;

    @Autowired
    private Application app;

    @Test
    void everySettingIsSavedToTheSettingsFile() throws Exception {
        props.saveSyncInterval("20");
        SwingUtilities.invokeAndWait(() -> gui.init(app));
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

        final Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(PropertiesCache.CONFIG_DIR + "/autotrader-client.properties")) {
            saved.load(in);
        }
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
