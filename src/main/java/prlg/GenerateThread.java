/*
 * Runs generation and the other slow work on the generated lists off the event thread: new random
 * orders, reversed lists, the list dump and the randomness report. The generation code polls
 * doIhaveToStop, so the Stop button ends a run through stopScript. However the work ends, the
 * controls are handed back through MyApp.finishBackgroundOperation.
 */
package prlg;

/**
 * A background thread for the generated lists.
 */
public class GenerateThread extends Thread {

    enum Type {
        GENERATE, REVERSE_LISTS, SHOW_LISTS, RANDOMNESS
    }

    private final MyApp myApp;
    private Type function;
    /**
     * Set from the event thread and read by the generating thread.
     */
    private volatile boolean stop = false;

    public GenerateThread(MyApp app) {
        myApp = app;
    }

    public void setFunction(Type type) {
        function = type;
    }

    /**
     * Asks the running work to stop at its next check.
     */
    public void stopScript() {
        stop = true;
    }

    public boolean doIhaveToStop() {
        return stop;
    }

    @Override
    public void run() {
        try {
            switch (function) {
                case GENERATE -> myApp.generate();
                case REVERSE_LISTS -> myApp.reverseLists();
                case SHOW_LISTS -> myApp.showAllLists();
                case RANDOMNESS -> myApp.showRandomness();
            }
        } finally {
            // Only a finished generation turns the Stop button back into Randomize.
            myApp.finishBackgroundOperation(function == Type.GENERATE);
        }
    }
}
