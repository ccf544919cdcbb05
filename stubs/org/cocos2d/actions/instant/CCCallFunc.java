// Stand-in for the cocos2d-android engine (no registry serves it): plain Java, draws nothing with GL.
package org.cocos2d.actions.instant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls the target's method named by the selector (no arguments) when run. */
public class CCCallFunc extends CCInstantAction {
    protected final Object targetCallback;
    protected final String selector;

    public static CCCallFunc action(Object target, String selector) {
        return new CCCallFunc(target, selector);
    }

    protected CCCallFunc(Object target, String selector) {
        targetCallback = target;
        this.selector = selector;
    }

    @Override
    public CCCallFunc copy() {
        return new CCCallFunc(targetCallback, selector);
    }

    @Override
    public void update(float t) {
        invoke(targetCallback, selector);
    }

    /** Calls the method of that name whose parameter count matches the arguments. */
    public static void invoke(Object receiver, String name, Object... args) {
        // Unlike the engine's public-only lookup that logs failures, this also finds non-public
        // methods by name and arity, and throws.
        for (Class<?> c = receiver.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterTypes().length != args.length)
                    continue;
                try {
                    m.setAccessible(true);
                    m.invoke(receiver, args);
                    return;
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException)
                        throw (RuntimeException) cause;
                    if (cause instanceof Error)
                        throw (Error) cause;
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + args.length + " arguments in " + receiver.getClass());
    }
}
