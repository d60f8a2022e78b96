/*
 * Base class for the library installers. It downloads a zip archive over HTTP into the temp
 * directory and extracts one entry into a destination folder under a new name. Every failure path
 * is turned into a plain Exception carrying a readable message.
 */
package com.welritia.autotrader.desktop.installer;

import com.welritia.tools.file.FileSystem;

import java.io.File;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLibraryInstaller {

    private static final Logger log = LoggerFactory.getLogger(AbstractLibraryInstaller.class);

    /**
     * Downloads a zip and extracts the entry headerPath into dest, renamed to fileToExtract. It
     * returns true on success and throws on every failure, so it never returns false.
     */
    protected boolean installLibrary(final String dest, final String url, final String headerPath,
            final String fileToExtract) throws Exception {
        String message = null;
        log.info("Downloading library from: {}", url);
        // A fixed temp file name, deleted first, so each call overwrites the previous download.
        String output = System.getProperty("java.io.tmpdir") + File.separator + "master.zip";
        FileSystem.delete(output);
        HttpResponse<File> response = Unirest.get(url).asFile(output);

        if (response.isSuccess()) {
            File file = response.getBody();
            // A successful status alone is not enough; an empty or missing body file also fails.
            if (file.exists() && file.length() > 0) {
                try {
                    ZipFile zipFile = new ZipFile(file);
                    FileHeader header = zipFile.getFileHeader(headerPath);
                    if (header != null) {
                        zipFile.extractFile(header, dest, fileToExtract);
                        log.info("Installed at: {}", dest);
                        return true;
                    } else {
                        message = "Header path is not present.";
                        // This is caught by the catch just below, so the caller sees "Error while
                        // unzipping: Header path is not present."
                        throw new Exception(message);
                    }
                } catch (Exception e) {
                    message = "Error while unzipping: " + e.getMessage();
                    throw new Exception(message);
                }
            } else {
                message = "Library file is missing or empty";
                throw new Exception(message);
            }
        } else {
            // Prefers the body parsing error's message when there is one, else the HTTP status
            // text.
            message = "Could not download library: " + (response.getParsingError().isPresent()
                    ? response.getParsingError().get().getMessage() : response.getStatusText());
            throw new Exception(message);
        }
    }

}
