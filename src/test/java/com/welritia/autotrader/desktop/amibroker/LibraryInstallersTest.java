/*
 * Runs the library installers against a local HTTP server instead of the network. Each test gets a
 * server on a free loopback port with three paths: a zip holding the expected folder tree and
 * formula file, a zip without that tree, and a 404. A counter records every zip served. The
 * installer is built through the context so it is injected like a real bean, and install points it
 * at one path before calling it with the temporary home folder.
 */
package com.welritia.autotrader.desktop.amibroker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;

import com.sun.net.httpserver.HttpServer;
import com.welritia.ContextTest;
import com.welritia.autotrader.desktop.metatrader.MTLibraryInstaller;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class LibraryInstallersTest extends ContextTest {

    private static final String AFL = "amibroker-library-master/Formulas/Include/autotrader-ipc.afl";

    /**
     * Downloads the library from this test's server in place of the fixed URL.
     */
    public static class LocalAmiLibraryInstaller extends AmiLibraryInstaller {

        /**
         * Set by install before each call; it replaces whatever url the parent passes in.
         */
        private String url;

        @Override
        protected boolean installLibrary(final String dest, final String url, final String headerPath,
                final String fileToExtract) throws Exception {
            // Only the url changes; destination, header path and file to extract go through
            // unchanged.
            return super.installLibrary(dest, this.url, headerPath, fileToExtract);
        }
    }

    @TempDir
    Path amiHome;

    @Autowired
    private MTLibraryInstaller mtLibInstaller;

    private final AtomicInteger downloads = new AtomicInteger();
    private HttpServer server;
    private LocalAmiLibraryInstaller installer;

    @BeforeEach
    void serveLibraries() throws Exception {
        // Port 0 lets the system pick a free port, which install reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/library.zip", zip("amibroker-library-master/Formulas/",
                "amibroker-library-master/Formulas/Include/", AFL));
        // A zip with only a top folder, so the header path the installer looks for is absent.
        server.createContext("/other.zip", zip("other-master/"));
        server.createContext("/missing.zip", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // createBean autowires a fresh instance of this subclass, which is not itself a registered
        // bean.
        installer = context.getAutowireCapableBeanFactory().createBean(LocalAmiLibraryInstaller.class);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /**
     * Builds the archive once, in memory. Folder entries, whose names end in "/", stay empty. Each
     * file entry gets one line with the placeholder that the first test expects to be replaced by
     * the saved IPC path.
     */
    private com.sun.net.httpserver.HttpHandler zip(final String... entries) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (final String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    zip.write("ipc = \"<IPC_PATH>\";".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return exchange -> {
            // Counted before responding, so a test can tell whether any download was attempted.
            downloads.incrementAndGet();
            exchange.sendResponseHeaders(200, bytes.size());
            exchange.getResponseBody().write(bytes.toByteArray());
            exchange.close();
        };
    }

    private String install(final String file) {
        installer.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
        return installer.install(amiHome.toString());
    }

    @Test
    void installsFormulasAndWritesTheIpcPath() throws Exception {
        // Each backslash of this path comes out doubled in the written file: C:\autotrader\ipc is
        // written as C:\\autotrader\\ipc.
        props.saveIpcPath("C:\\autotrader\\ipc");
        // The installer looks for this file before it downloads anything.
        Files.createFile(amiHome.resolve("Broker.exe"));

        assertEquals("AmiBroker library installation completed successfully.", install("library.zip"));
        // The archive's top folder is dropped: Formulas/Include inside it lands directly under the
        // home folder.
        assertEquals("ipc = \"C:\\\\autotrader\\\\ipc\";",
                Files.readString(amiHome.resolve("Formulas/Include/autotrader-ipc.afl")));
    }

    @Test
    void refusesAFolderWithoutBrokerExeBeforeAnyDownload() {
        assertEquals("AmiBroker is not present at: " + amiHome, install("library.zip"));
        assertEquals(0, downloads.get());
    }

    @Test
    void failedInstallationsGiveTheirMessage() throws Exception {
        // The lower-case file name is accepted here as well.
        Files.createFile(amiHome.resolve("broker.exe"));

        assertEquals("Error while unzipping: Header path is not present.", install("other.zip"));
        assertEquals("Could not download library: Not Found", install("missing.zip"));
        // The download failure also becomes an error row in the logs, which may arrive later,
        // hence the wait.
        await(() -> logged(Level.ERROR, "Could not download library: Not Found"));
    }

    @Test
    void metaTraderNeedsTheAppDataDirectory() {
        // Passes only where the app data directory that mtLibInstaller looks for is absent on the
        // test machine.
        assertEquals("Failed: Could not find app data directory.", mtLibInstaller.install());
    }
}
