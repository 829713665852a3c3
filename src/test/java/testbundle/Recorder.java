package testbundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What the bundle classes below saw; stays on the test class path, outside every bundle. */
public class Recorder {
    public static final List<String> CALLS = new CopyOnWriteArrayList<String>();

    /** Records what with whether the context class loader was the caller's own loader. */
    public static void record(Object caller, String what) {
        CALLS.add(what + ":" + (Thread.currentThread().getContextClassLoader() == caller.getClass().getClassLoader()));
    }
}
