/*
 * Writes the generated lists, or the randomness report, off the event thread. The MyApp methods it
 * calls hand the controls back in their own finally blocks.
 */
package prlg;

import java.io.File;

/**
 * A background thread for saving files.
 */
public class WriteThread extends Thread {

    enum Type {
        WRITE_ORDERS, WRITE_SEPARATE_ORDERS, WRITE_RANDOMNESS, EXPORT_TO_EXCEL
    }

    private final MyApp myApp;
    private Type function;
    private File file;

    public WriteThread(MyApp app) {
        myApp = app;
    }

    public void setFunction(Type type) {
        function = type;
    }

    public void setFile(File f) {
        file = f;
    }

    @Override
    public void run() {
        switch (function) {
            case WRITE_ORDERS -> myApp.saveOrders(file);
            case WRITE_SEPARATE_ORDERS -> myApp.saveEachList();
            case WRITE_RANDOMNESS -> myApp.writeRandomness(file);
            case EXPORT_TO_EXCEL -> myApp.exportToExcel();
        }
    }
}
