/*
 * Reads a stimulus file or random order files off the event thread, then hands the controls back
 * through MyApp.finishBackgroundOperation, however the reading ends.
 */
package prlg;

import java.io.File;

/**
 * A background thread for opening files.
 */
public class LoadThread extends Thread {

    enum Type {
        OPEN_STIMULUS_FILE, OPEN_RANDOM_ORDER_FILES
    }

    private final MyApp myApp;
    private Type function;
    private File file;
    private File[] allFiles;

    public LoadThread(MyApp app) {
        myApp = app;
    }

    public void setFunction(Type type) {
        function = type;
    }

    public void setFile(File f) {
        file = f;
    }

    public void setAllFiles(File[] files) {
        allFiles = files;
    }

    @Override
    public void run() {
        try {
            switch (function) {
                case OPEN_STIMULUS_FILE -> myApp.openStimulusFile(file);
                case OPEN_RANDOM_ORDER_FILES -> myApp.openRandomOrderFiles(allFiles);
            }
        } finally {
            myApp.finishBackgroundOperation(false);
        }
    }
}
