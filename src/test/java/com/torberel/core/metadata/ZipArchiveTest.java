package com.torberel.core.metadata;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipArchiveTest {

    @Test
    void findsEntryInNestedZipByLastSegment(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(inner)) {
            z.putNextEntry(new ZipEntry("sheet/template.xml"));
            z.write("<template/>".getBytes("UTF-8"));
        }
        File outer = dir.resolve("lab.zip").toFile();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(outer))) {
            z.putNextEntry(new ZipEntry("folio_catalog/a/sheet.lpt"));
            z.write(inner.toByteArray());
        }
        try (ZipArchive archive = new ZipArchive(outer)) {
            ZipEntry lpt = archive.getEntry("folio_catalog/a/sheet.lpt");
            try (InputStream in = archive.findEntryStream(lpt, "template.xml")) {
                assertEquals("<template/>", new String(in.readAllBytes(), "UTF-8"));
            }
            assertNull(archive.findEntryStream(lpt, "thumb.jpg"));
        }
    }
}
