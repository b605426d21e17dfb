/*
 * Runs the Initializer classes named in manifest metadata, once per process through the single
 * instance that getInstance returns. discoverInitializers chooses Bundle keys whose value equals
 * the androidx_startup string and whose class implements Initializer. initialize then builds each
 * one after its dependencies, and caches each result in created so later requests for the same
 * class reuse it.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import com.Syrotor.Hubble.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class StartupInitializer {
    public static final Object INSTANCE_LOCK = new Object();
    /**
     * volatile, so the double-checked lock in getInstance publishes a fully built instance to
     * other threads.
     */
    public static volatile StartupInitializer instance;
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap created;

    public StartupInitializer(Context context) {
        // Keeps the application context, so an Activity passed in is not retained.
        this.appContext = context.getApplicationContext();
        this.discovered = new HashSet();
        this.created = new HashMap();
    }

    public static StartupInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new StartupInitializer(context);
                }
            }
        }
        return instance;
    }

    // Collects the metadata entries marked as startup initializers and initializes each of them.
    public final void discoverInitializers(Bundle bundle) {
        String target = this.appContext.getString(R.string.androidx_startup);
        if (bundle != null) {
            try {
                Set keys = bundle.keySet();
                // One path set serves every top-level initialize call. Classes leave it after a
                // successful create, so between calls it is empty.
                HashSet cycle = new HashSet();
                for (Object key : keys) {
                    String str = (String) key;
                    if (target.equals(bundle.getString(str, null))) {
                        Class klass = Initializer.class;
                        Class forName = Class.forName(str);
                        // Keys whose class does not implement Initializer are skipped. A key that
                        // names no class throws ClassNotFoundException, which is wrapped in
                        // StartupException.
                        if (klass.isAssignableFrom(forName)) {
                            this.discovered.add(forName);
                        }
                    }
                }
                for (Object obj : this.discovered) {
                    initialize((Class) obj, cycle);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }

    // Creates an initializer after its dependencies, reusing created instances and rejecting cycles.
    public final Object initialize(Class klass, HashSet cycle) {
        Object result;
        try {
            if (androidx.tracing.Trace.isEnabled()) {
                Trace.beginSection(klass.getSimpleName());
            }
            // cycle holds the classes on the current dependency path. For example, if A depends on
            // B and B on A, then A and B are added, B asks for A, A is found here, and this
            // throws. The caller's catch wraps that in StartupException.
            if (cycle.contains(klass)) {
                String format = String.format("Cannot initialize %s. Cycle detected.", klass.getName());
                throw new IllegalStateException(format);
            }
            HashMap map = this.created;
            if (!map.containsKey(klass)) {
                cycle.add(klass);
                try {
                    Initializer initializer = (Initializer) klass.getDeclaredConstructor().newInstance();
                    List deps = initializer.dependencies();
                    if (!deps.isEmpty()) {
                        Iterator it = deps.iterator();
                        while (it.hasNext()) {
                            Class depType = (Class) it.next();
                            // Dependencies already created are skipped, so a shared dependency is
                            // built once.
                            if (!map.containsKey(depType)) {
                                initialize(depType, cycle);
                            }
                        }
                    }
                    result = initializer.create(this.appContext);
                    // Removed only after create returns. If create fails, the StartupException
                    // ends discovery.
                    cycle.remove(klass);
                    map.put(klass, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                // The class was already created, so its cached result is returned without calling
                // create again.
                result = map.get(klass);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
