/*
 * Builds one Log4j file appender that writes date, level, logger and message to comedeclink.log in
 * the working directory. It shares that appender through a lazily created singleton, so every
 * logger of the library can attach the same instance and write to the same file.
 */
package net.drarimex.comedec.comedeclink.utils;

import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Singleton fournissant l'appender fichier commun aux loggers de la bibliotheque.
 *
 */
public class ComedecLinkLog {

    /**
     * instance.
     */
    private static ComedecLinkLog instance = null;

    /**
     * Appender ecrivant dans le fichier comedeclink.log du repertoire courant.
     */
    private final FileAppender fileAppender;

    /**
     * Permet de récupérer l'instance unique de cette classe.
     *
     * @return {@link ComedecLinkLog}
     */
    public static synchronized ComedecLinkLog getInstance() {
        // Synchronized lazy creation keeps a single appender, and therefore a single open file,
        // per class loader.
        if (instance == null) {
            instance = new ComedecLinkLog();
        }
        return instance;
    }

    /**
     * Constructeur par défaut : cree et demarre l'appender fichier.
     */
    private ComedecLinkLog() {
        fileAppender = FileAppender.newBuilder().setName("ComedecLinkFile").setFileName("comedeclink.log")
                .setLayout(PatternLayout.newBuilder().withPattern("%d %-5level %logger - %msg%n").build()).build();
        // Started here because a Log4j appender that has not been started writes no events.
        fileAppender.start();
    }

    /**
     * @return l'appender fichier de la bibliotheque
     */
    public FileAppender getFileAppender() {
        return fileAppender;
    }
}
