package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * The registered objects of one class and the calls of their event handlers; each such class has a
 * subclass {@code $<SimpleName>_EventAccessor} beside it.
 */
public abstract class $EventSet {
    /** The events dispatched so far. */
    protected Set<String> initStates;
    private final Set<Object> objects = new CopyOnWriteArraySet<>();

    public synchronized void add(Object object) {
        objects.add(object);
    }

    public synchronized void remove(Object object) {
        objects.remove(object);
    }

    public abstract String[] getSyncronEventNames();

    public abstract String[] getMainThreadEventNames();

    /** Calls the accessor's {@code $callEvent_<event>} for each object, or its {@code _MAIN_TREAD} form on the main thread. */
    void callEvent(String event) {
        boolean mainThread = Arrays.asList(getMainThreadEventNames()).contains(event);
        if (!mainThread && !Arrays.asList(getSyncronEventNames()).contains(event)) return;
        String name = "$callEvent_" + event.replace('.', '_') + (mainThread ? "_MAIN_TREAD" : "");
        for (Method method : getClass().getMethods()) {
            if (!method.getName().equals(name)) continue;
            for (Object object : objects) {
                ThreadUtils.MainThreadRunnable call = () -> {
                    try {
                        method.invoke(this, object);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                };
                if (mainThread) ThreadUtils.runOnMainThread(call);
                else call.run();
            }
            return;
        }
    }
}
