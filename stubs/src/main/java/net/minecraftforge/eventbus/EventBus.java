// Stand-in for the host (Minecraft, Forge and the mods it talks to): not the real class,
// only the members that the mod calls, doing the plain work they name.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A small event bus: listeners by annotation or by consumer, in priority order, with cancellation. */
public class EventBus implements IEventBus {
    /**
     * Keeps every listener in one list in the order added, and caches for each posted event class
     * the subset whose type fits, sorted by priority and then by that order. Post walks this
     * subset, skipping a cancelled event for listeners that did not ask to receive one. Any add or
     * unregister clears the whole cache.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();
    private long order;

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                }
                m.setAccessible(true);
                Object owner = statics ? null : target;
                add(new Listener(m.getParameterTypes()[0], genericOf(m.getGenericParameterTypes()[0]),
                        sub.priority(), sub.receiveCanceled(), event -> invoke(m, owner, event), target));
            }
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        // A consumer added without its event class is kept with a null type and matched at call
        // time by catching the cast failure, unlike Forge, which resolves the event type when the
        // listener is added and rejects a consumer whose type it cannot resolve.
        addListener(priority, receiveCanceled, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(new Listener(eventType, null, priority, receiveCanceled, (Consumer<Event>) consumer, consumer));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericType, Consumer<T> consumer) {
        add(new Listener(null, genericType, EventPriority.NORMAL, false, (Consumer<Event>) (Consumer<?>) consumer, consumer));
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
        byType.clear();
    }

    @Override
    public boolean post(Event event) {
        for (Listener l : byType.computeIfAbsent(event.getClass(), this::collect)) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            if (l.generic != null && (!(event instanceof GenericEvent<?> g) || g.getGenericType() != l.generic)) continue;
            l.call(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    private synchronized void add(Listener l) {
        l.order = order++;
        listeners.add(l);
        byType.clear();
    }

    private List<Listener> collect(Class<?> eventType) {
        List<Listener> out = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.type == null || l.type.isAssignableFrom(eventType)) out.add(l);
        }
        out.sort(Comparator.comparing((Listener l) -> l.priority).thenComparingLong(l -> l.order));
        return out;
    }

    private static Type genericOf(Type param) {
        if (param instanceof ParameterizedType p && GenericEvent.class.isAssignableFrom((Class<?>) p.getRawType())) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof WildcardType) return null;
            return arg instanceof ParameterizedType pa ? pa.getRawType() : arg;
        }
        return null;
    }

    private static void invoke(Method m, Object owner, Event event) {
        try {
            m.invoke(owner, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Listener {
        /** Null for a consumer added without its class: the type is then learnt per event class. */
        final Class<?> type;
        final Type generic;
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> consumer;
        final Object owner;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();
        long order;

        Listener(Class<?> type, Type generic, EventPriority priority, boolean receiveCanceled,
                Consumer<Event> consumer, Object owner) {
            this.type = type;
            this.generic = generic;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.consumer = consumer;
            this.owner = owner;
        }

        void call(Event event) {
            if (type != null) {
                consumer.accept(event);
                return;
            }
            Boolean known = accepts.get(event.getClass());
            if (Boolean.FALSE.equals(known)) return;
            if (known != null) {
                consumer.accept(event);
                return;
            }
            try {
                consumer.accept(event);
                accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                // The lambda casts its argument before its body runs: a cast failing right at this
                // frame means the consumer takes another event type.
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length > 0 && !(trace[0].getClassName().equals(Listener.class.getName())
                        && trace[0].getMethodName().equals("call"))) {
                    accepts.put(event.getClass(), true);
                    throw e;
                }
                accepts.put(event.getClass(), false);
            }
        }
    }
}
