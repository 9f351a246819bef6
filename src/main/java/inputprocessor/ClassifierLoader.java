/*
 * Loads a serialized Weka classifier from a file, reading through a gzip stream when the file name
 * ends in ".gz", on a SwingWorker thread. getClassifier() starts the worker and then calls done(),
 * whose get() blocks until loading ends. It then either throws the IOException recorded during
 * loading or returns the classifier.
 */
package inputprocessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPInputStream;

import javax.swing.SwingWorker;

import weka.classifiers.AbstractClassifier;

class ClassifierLoader extends SwingWorker<AbstractClassifier, Void> {

    private String filename;
    private AbstractClassifier classifier;
    private IOException ioException;

    public ClassifierLoader(String filename) {
        this.filename = filename;
    }

    /**
     * A ClassNotFoundException is wrapped in an IOException so callers handle a single type; on
     * failure the classifier stays null.
     */
    private AbstractClassifier getClassifier(String filename) {
        File file = new File(filename);
        try (
                InputStream fis = new FileInputStream(file);
                InputStream is = file.getName().endsWith(".gz")
                ? new GZIPInputStream(fis)
                : fis;
                ObjectInputStream objectInputStream = new ObjectInputStream(is);) {
            classifier = (AbstractClassifier) objectInputStream.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ioException = new IOException(e);
        } catch (IOException e) {
            ioException = e;
        }
        return classifier;
    }

    @Override
    protected AbstractClassifier doInBackground() {
        return getClassifier(filename);
    }

    @Override
    protected void done() {
        try {
            classifier = get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking: returns only after loading has finished, because done() waits in get().
     */
    protected AbstractClassifier getClassifier() throws IOException {
        execute();
        done();
        if (ioException != null) {
            throw ioException;
        }
        return classifier;
    }

}
