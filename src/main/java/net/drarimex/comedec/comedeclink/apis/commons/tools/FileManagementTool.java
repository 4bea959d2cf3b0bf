/*
 * Converts between files on disk and Base64 bytes: one method reads a whole file and returns it
 * encoded, the other decodes bytes and writes them to a file. Both log I/O failures and swallow
 * them instead of throwing.
 */
package net.drarimex.comedec.comedeclink.apis.commons.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Classe contenant les methodes de manipulation de fichier.
 *
 */
public class FileManagementTool {

    /**
     * logger.
     */
    private static Logger logger = LogManager.getLogger(FileManagementTool.class);

    /**
     * Lecture d'un fichier en base 64.
     *
     * @param filePath
     *            le chemin qui permet d'acceder au fichier
     * @return le fichier au format base 64
     */
    public static byte[] readFileInBase64(final String filePath) {
        // A null path, a missing file and a read error all return null, so callers cannot tell
        // them apart.
        if (filePath != null) {
            try (final RandomAccessFile f = new RandomAccessFile(filePath, "r")) {
                // The length is cast to int, so the file must fit in one array, which means under
                // 2 GB.
                final byte[] b = new byte[(int) f.length()];
                f.read(b);
                // The output holds four bytes for every three input bytes, rounded up with
                // padding: a 10-byte file gives 16 bytes.
                return Base64.getEncoder().encode(b);
            } catch (final FileNotFoundException e) {
                logger.error("[ERREUR] Lecture du fichier " + filePath);
                return null;
            } catch (final IOException e) {
                logger.error("[ERREUR] Lecture du fichier " + filePath);
                return null;
            }
        }
        return null;
    }

    /**
     * Creation d'un fichier a partir d'un stream en base 64.
     *
     * @param filePath
     *            le chemin qui permet d'acceder au fichier
     * @param stream
     *            le fichier au format base64
     */
    public static void writeFileFromBase64(final String filePath, final byte[] stream) {
        if (filePath != null && stream != null) {
            try {
                // Decoding happens before the file is opened; malformed Base64 raises
                // IllegalArgumentException, which is not caught here.
                final byte[] bytes = Base64.getDecoder().decode(stream);

                final File file = new File(filePath);
                try (final RandomAccessFile f = new RandomAccessFile(file, "rw")) {
                    f.write(bytes);
                    // Cuts off any older, longer content: overwriting a 100-byte file with 40
                    // bytes leaves a 40-byte file.
                    f.setLength(bytes.length);
                }
            } catch (final FileNotFoundException e) {
                logger.error("[ERREUR] Lecture du fichier " + filePath);
                return;
            } catch (final IOException e) {
                logger.error("[ERREUR] Lecture du fichier " + filePath);
                return;
            }
        }
    }
}
