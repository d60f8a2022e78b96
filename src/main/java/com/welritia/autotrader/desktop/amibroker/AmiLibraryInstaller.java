/*
 * Installs a formula library into an application home directory. It first checks that the
 * directory holds the Broker executable. It then has the inherited installLibrary download the
 * archive and extract its Formulas folder. Finally it writes the configured IPC path into the
 * included IPC formula file. Progress and errors go to both the file logger and the on-screen logs
 * table, and failures are reported to the caller as a returned message rather than a thrown
 * exception.
 */
package com.welritia.autotrader.desktop.amibroker;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.desktop.installer.AbstractLibraryInstaller;
import com.welritia.autotrader.desktop.props.PropertiesCache;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.tools.file.FileSystem;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("amiLibInstaller")
public class AmiLibraryInstaller extends AbstractLibraryInstaller {

    private static final Logger log = LoggerFactory.getLogger(AmiLibraryInstaller.class);

    private static final String LIB_URL = "https://libs.example/amibroker-library/archive/master.zip";

    /**
     * Relative to the home directory; postInstallation replaces IPC_PATH_PLACEHOLDER inside this
     * file.
     */
    private static final String IPC_FILE = "Formulas" + File.separator + "Include" + File.separator
            + "autotrader-ipc.afl";

    private static final String IPC_PATH_PLACEHOLDER = "<IPC_PATH>";

    @Autowired
    private PropertiesCache props;

    @Autowired
    private LogsTable logs;

    /**
     * Installs the autotrader-library for AmiBroker.
     * 
     * @param amiHome The installation directory for AmiBroker
     * @return a message
     */
    public String install(final String amiHome) {
        log(Level.INFO, "Installing AutoTrader AFL libraries into AmiBroker...");
        log(Level.INFO, "AmiBroker home directory: " + amiHome);
        String message = null;

        // Either Broker.exe or broker.exe must exist under amiHome, otherwise nothing is
        // downloaded.
        boolean homeValid = validateAmiBrokerHome(amiHome);
        if (!homeValid) {
            log(Level.ERROR, "Invalid AmiBroker Home: " + amiHome);
            message = "AmiBroker is not present at: " + amiHome;
            log(Level.ERROR, message);
            return message;
        }

        try {
            // Extracts the archive entry amibroker-library-master/Formulas/ into amiHome under the
            // name Formulas. installLibrary throws instead of returning false, so a failure lands
            // in the catch below.
            boolean result = installLibrary(amiHome, LIB_URL, "amibroker-library-master/Formulas/", "Formulas");
            if (!result) {
                return "Library installation failed.";
            }
            // Must run after extraction, because the IPC file it edits comes from the archive.
            postInstallation(amiHome);
            return "AmiBroker library installation completed successfully.";
        } catch (Exception e) {
            message = e.getMessage();
            log(Level.ERROR, message);
        }

        // Reached only when installLibrary throws, with the message of its failure.
        return message;
    }

    private void postInstallation(final String amiHome) {
        try {
            String path = amiHome + File.separator + IPC_FILE;
            String ipcPath = this.props.getIpcPath();
            // Each single backslash is doubled, so C:\ipc is written into the file as C:\\ipc.
            ipcPath = ipcPath.replace("\\", "\\\\");
            FileSystem.replaceInFile(path, IPC_PATH_PLACEHOLDER, ipcPath);
        } catch (Exception e) {
            // Errors here reach only the file logger, not the logs table, and install still
            // reports success.
            log.error("Post installation error: ", e);
        }
    }

    private boolean validateAmiBrokerHome(final String amiHome) {
        // Both capitalisations are checked as separate paths.
        Path brokerUpper = Paths.get(amiHome, "Broker.exe");
        Path brokerLower = Paths.get(amiHome, "broker.exe");
        return Files.exists(brokerUpper) || Files.exists(brokerLower);
    }

    private void log(final Level level, final String message) {
        // The file logger always gets info level whatever level is passed; the table gets the
        // given level.
        log.info(message);
        logs.log(level, message);
    }
}
