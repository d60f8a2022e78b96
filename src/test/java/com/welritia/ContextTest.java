/*
 * Base class for tests that need the Spring context. Its fields are injected. The service bean is
 * a Mockito spy, so a test can stub chosen calls while the other calls run for real. Before each
 * test, the logs table is pointed at this instance's empty model. The static helpers read the
 * settings file from disk or poll a condition, so tests that do not extend this class use them
 * too.
 */
package com.welritia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.api.IAutoTrader;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.SpyBean;
import org.springframework.context.ApplicationContext;

/**
 * The application's Spring context, with the service client spied on, and a logs model of its own
 * for each test.
 */
@SpringBootTest(classes = Application.class)
public abstract class ContextTest {

    /**
     * Tests read this file to see what the program last saved.
     */
    public static final String SETTINGS_FILE = PropertiesCache.CONFIG_DIR + "/autotrader-client.properties";

    @SpyBean
    protected IAutoTrader autotrader;

    @Autowired
    protected PropertiesCache props;

    @Autowired
    protected LogsTable logs;

    @Autowired
    protected ApplicationContext context;

    /**
     * JUnit makes a new test instance per test method, so every test starts with five columns and
     * no rows.
     */
    protected final DefaultTableModel model = new DefaultTableModel(
            new String[] { "Time", "Command Id", "Category", "Worker", "Message" }, 0);

    @BeforeEach
    void useOwnLogsModel() {
        logs.setModel(model);
    }

    /**
     * @return the rows of the logs model: time, command id, level, worker and message
     */
    @SuppressWarnings("unchecked")
    protected List<Vector<Object>> rows() {
        // getDataVector is typed as a raw vector of vectors; the cast through Vector<?> reaches
        // the row type, and the copy gives callers a snapshot to stream while rows keep arriving.
        return new ArrayList<>((Vector<Vector<Object>>) (Vector<?>) model.getDataVector());
    }

    protected boolean logged(final Level level, final String message) {
        // Matches the level in column 2 and a prefix of the message in column 4, so
        // logged(Level.ERROR, "Could not") finds "Could not download library: Not Found".
        return rows().stream().anyMatch(r -> level.equals(r.get(2)) && r.get(4).toString().startsWith(message));
    }

    /**
     * @return the settings file as the program last wrote it
     */
    public static Properties savedSettings() throws IOException {
        final Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream(SETTINGS_FILE)) {
            saved.load(in);
        }
        return saved;
    }

    public static void await(final BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 s, and stops as soon as the condition holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        // The condition is tested once more, so one that became true during the last sleep still
        // passes.
        assertTrue(condition.getAsBoolean(), "condition not met within 10 s");
    }
}
