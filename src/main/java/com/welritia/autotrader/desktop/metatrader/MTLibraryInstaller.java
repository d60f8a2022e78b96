/*
 * Installs a library into every terminal data folder found under the user's APPDATA directory. It
 * scans that location for folders whose long alphanumeric names mark them as terminals. For each
 * one it installs into whichever of MQL4 and MQL5 exist, using the inherited installLibrary. It
 * returns one combined message listing each folder's outcome, and mirrors each message to the file
 * logger and the logs table.
 */
package com.welritia.autotrader.desktop.metatrader;

import ch.qos.logback.classic.Level;

import com.welritia.autotrader.desktop.installer.AbstractLibraryInstaller;
import com.welritia.autotrader.desktop.ui.LogsTable;
import com.welritia.tools.string.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("mtLibInstaller")
public class MTLibraryInstaller extends AbstractLibraryInstaller {

    private static final Logger log = LoggerFactory.getLogger(MTLibraryInstaller.class);

    private static final String LIB_URL = "https://libs.example/metatrader-library/archive/master.zip";

    private static final String[] MQL_FOLDERS = new String[] { "MQL4", "MQL5" };

    @Autowired
    private LogsTable logs;

    /**
     * Installs the autotrader-library for MetaTrader.
     * 
     * @return the installation message for each terminal folder found
     */
    public String install() {
        // An unset or empty APPDATA variable ends the install before any scan.
        String appDataDir = System.getenv("APPDATA");
        log.debug("App Data Directory is: {}", appDataDir);

        if (StringUtil.isEmpty(appDataDir)) {
            String message = "Failed: Could not find app data directory.";
            log.error(message);
            logs.log(Level.ERROR, message);
            return message;
        }

        // The literal backslash ties this path to the Windows layout.
        String location = appDataDir + File.separator + "MetaQuotes\\Terminal";
        List<File> folders = identifyMQLFolders(location);
        if (folders.isEmpty()) {
            String message = "Failed: Could not find MQL folder inside [" + location + "]";
            log.error(message);
            logs.log(Level.ERROR, message);
            return message;
        } else {
            // Folders are installed one after another. The result is List.toString of the
            // per-folder messages, e.g. "[Installed successfully: ..., MQL folder not found under
            // path: ...]".
            return folders.stream().map(f -> install(f)).collect(Collectors.toList()).toString();
        }
    }

    /**
     * Tries MQL4 then MQL5, so when both exist message holds the MQL5 outcome. An exception stops
     * the loop, and its message is returned instead.
     */
    private final String install(final File dest) {
        String message = null;
        boolean folderNotFound = true;
        try {
            for (String folder : MQL_FOLDERS) {
                String path = dest.getAbsolutePath() + File.separator + folder;
                if (Files.notExists(Paths.get(path))) {
                    log.debug("Path does not exists: {}", path);
                } else {
                    folderNotFound = false;
                    message = "Installing at [" + path + "]";
                    log.info(message);
                    logs.log(Level.INFO, message);
                    // Each existing folder triggers a fresh download of the archive, then extracts
                    // metatrader-library-master/Include/ into it as Include.
                    boolean result = installLibrary(path, LIB_URL, "metatrader-library-master/Include/", "Include");
                    message = result ? "Installed successfully: " + path
                            : "Installation failed, please check logs";
                    log.info(message);
                    logs.log(Level.INFO, message);
                }
            }
            // Set only when neither subfolder exists; this is reported as an error but does not
            // throw.
            if (folderNotFound) {
                message = "MQL folder not found under path: " + dest.getAbsolutePath();
                log.error(message);
                logs.log(Level.ERROR, message);
            }
        } catch (Exception e) {
            message = "Installation failed: " + e.getMessage();
            log.info(message);
            logs.log(Level.ERROR, message);
        }
        return message;
    }

    private final List<File> identifyMQLFolders(final String location) {
        File dir = new File(location);
        // listFiles gives null when location is not a readable directory, which yields an empty
        // list.
        File[] files = dir.listFiles();
        List<File> result = new ArrayList<>();
        if (files != null) {
            for (File f : files) {
                if (isMQLFolder(f)) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private boolean isMQLFolder(final File f) {
        if (f.isDirectory()) {
            String name = f.getName();
            // A directory qualifies only with more than 25 characters, all letters or digits, and
            // at least one of each. For example, a 32-character mix of digits and letters passes,
            // while a 30-letter name fails.
            if (name.length() > 25) {
                if (name.matches("^(?:\\p{Alpha}++\\p{Digit}|\\p{Digit}++\\p{Alpha})\\p{Alnum}+$")) {
                    return true;
                }
            }
        }
        return false;
    }
}
