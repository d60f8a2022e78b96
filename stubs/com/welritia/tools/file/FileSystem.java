/*
 * Replacement for the maker's file utility library, which can't be had: only the members that the
 * client calls. Every create or write makes the missing parent folders.
 */
package com.welritia.tools.file;

import com.opencsv.bean.HeaderColumnNameMappingStrategy;
import com.opencsv.bean.StatefulBeanToCsvBuilder;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

public final class FileSystem {

    private FileSystem() {
    }

    public static boolean createNewFile(final String path) throws IOException {
        return makeParents(path).toFile().createNewFile();
    }

    /**
     * Deletes the file when present, then creates it empty.
     */
    public static void recreateNewFile(final String path) throws IOException {
        delete(path);
        createNewFile(path);
    }

    public static void createNewFileIfMissing(final String path) throws IOException {
        if (Files.notExists(Paths.get(path))) {
            createNewFile(path);
        }
    }

    public static boolean delete(final String path) throws IOException {
        return Files.deleteIfExists(Paths.get(path));
    }

    /**
     * Replaces every occurrence of the literal target text.
     */
    public static void replaceInFile(final String path, final String target, final String replacement)
            throws IOException {
        final Path file = Paths.get(path);
        final String content = Files.readString(file, StandardCharsets.UTF_8);
        Files.writeString(file, content.replace(target, replacement), StandardCharsets.UTF_8);
    }

    /**
     * Overwrites the file with the lines.
     */
    public static void writeLines(final String path, final List<String> lines, final Charset charset)
            throws IOException {
        Files.write(makeParents(path), lines, charset);
    }

    /**
     * Overwrites the file with a header row and one row for each bean.
     */
    public static <T> void writeCsv(final String path, final Iterator<T> beans,
            final HeaderColumnNameMappingStrategy<T> strategy) throws Exception {
        try (Writer writer = Files.newBufferedWriter(makeParents(path))) {
            new StatefulBeanToCsvBuilder<T>(writer).withMappingStrategy(strategy).build().write(beans);
        }
    }

    private static Path makeParents(final String path) throws IOException {
        final Path file = Paths.get(path).toAbsolutePath();
        Files.createDirectories(file.getParent());
        return file;
    }
}
