/*
 * Checks that FileManagementTool decodes Base64 into a file and reads that file back as the same
 * Base64, and that reading a missing file returns null rather than throwing.
 */
package net.drarimex.comedec.comedeclink.apis.commons.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagementToolTest {

    @TempDir
    Path dossier;

    @Test
    void ecritureEtLectureEnBase64() throws Exception {
        // Starting with longer content shows that the write truncates the file: leftover bytes
        // would break the equality below.
        final Path fichier = Files.writeString(dossier.resolve("acte.txt"), "ancien contenu plus long");
        final byte[] contenu = "acte de naissance".getBytes(StandardCharsets.UTF_8);
        final byte[] base64 = Base64.getEncoder().encode(contenu);

        FileManagementTool.writeFileFromBase64(fichier.toString(), base64);

        assertArrayEquals(contenu, Files.readAllBytes(fichier));
        // The read must give back exactly the bytes the standard encoder produced.
        assertArrayEquals(base64, FileManagementTool.readFileInBase64(fichier.toString()));
    }

    @Test
    void lectureFichierAbsent() {
        assertNull(FileManagementTool.readFileInBase64(dossier.resolve("absent").toString()));
    }
}
