package de.fwinkel.android_stunnel;

import java.io.Closeable;
import java.io.IOException;

/** Stand-in for the stunnel wrapper's running tunnel: the stunnel4 process. */
public class Stunnel implements Closeable {
    private final Process process;

    Stunnel(Process process) {
        this.process = process;
    }

    @Override
    public void close() throws IOException {
        process.destroy();
    }
}
