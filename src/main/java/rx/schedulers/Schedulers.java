/*
 * Lazily builds one holder of the computation, io and new-thread schedulers, each taken from the
 * plugin schedulers hook when it supplies one, otherwise from the hook's default factories. The
 * static accessors read that holder and pass the scheduler through RxJavaHooks. reset discards the
 * holder and shuts its schedulers down, and the next accessor call builds a new one. start and
 * shutdown act on the current holder's schedulers and also on the shared scheduled executor and
 * ring buffer pools.
 */
package rx.schedulers;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;
import rx.internal.schedulers.SchedulerLifecycle;
import rx.internal.util.RxRingBuffer;
import rx.plugins.RxJavaHooks;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;

public final class Schedulers {
    /**
     * Fixed singletons: unlike the hooked schedulers below, they are not passed through
     * RxJavaHooks and are untouched by reset, start or shutdown.
     */
    public static Scheduler immediate() {
        return rx.internal.schedulers.ImmediateScheduler.INSTANCE;
    }

    public static Scheduler trampoline() {
        return rx.internal.schedulers.TrampolineScheduler.INSTANCE;
    }

    public static Scheduler newThread() {
        // The first call to any hooked accessor creates the holder through getInstance.
        return RxJavaHooks.onNewThreadScheduler(getInstance().newThreadScheduler);
    }

    public static Scheduler computation() {
        return RxJavaHooks.onComputationScheduler(getInstance().computationScheduler);
    }

    public static Scheduler io() {
        return RxJavaHooks.onIOScheduler(getInstance().ioScheduler);
    }

    public static TestScheduler test() {
        return new TestScheduler();
    }

    /**
     * A new scheduler for each call. It is not held by the holder, so start, shutdown and reset do
     * not reach it.
     */
    public static Scheduler from(Executor executor) {
        return new rx.internal.schedulers.ExecutorScheduler(executor);
    }

    public static void reset() {
        // getAndSet hands the old holder to exactly one caller, so concurrent resets shut it down
        // at most once.
        Schedulers currentSchedulers = instance.getAndSet(null);
        if (currentSchedulers != null) {
            currentSchedulers.shutdownSchedulers();
        }
    }

    public static void start() {
        Schedulers currentInstance = getInstance();
        currentInstance.startSchedulers();
        // Taking the holder's lock keeps this block from interleaving with shutdown's matching
        // block on the same holder.
        synchronized (currentInstance) {
            rx.internal.schedulers.GenericScheduledExecutorService.INSTANCE.start();
            RxRingBuffer.SPSC_POOL.start();
            RxRingBuffer.SPMC_POOL.start();
        }
    }

    public static void shutdown() {
        Schedulers currentInstance = getInstance();
        currentInstance.shutdownSchedulers();
        synchronized (currentInstance) {
            rx.internal.schedulers.GenericScheduledExecutorService.INSTANCE.shutdown();
            RxRingBuffer.SPSC_POOL.shutdown();
            RxRingBuffer.SPMC_POOL.shutdown();
        }
    }

    /**
     * Null before first use and after reset.
     */
    private static final AtomicReference<Schedulers> instance = new AtomicReference<Schedulers>();
    private final Scheduler computationScheduler;
    private final Scheduler ioScheduler;
    private final Scheduler newThreadScheduler;

    /**
     * Compare-and-set loop: when two threads both build a holder, only one is stored, and the
     * other thread shuts its own schedulers down and loops to return the stored one.
     */
    private static Schedulers getInstance() {
        Schedulers current;
        for (;;) {
            current = instance.get();
            if (current != null) {
                return current;
            }
            current = new Schedulers();
            if (instance.compareAndSet(null, current)) {
                return current;
            }
            // another thread won the race; release the schedulers of the discarded instance
            current.shutdownSchedulers();
        }
    }

    private Schedulers() {
        // For each of the three kinds, a non-null scheduler from the hook is used as is; a null
        // one falls back to the default factory.
        RxJavaSchedulersHook hook = RxJavaPlugins.getInstance().getSchedulersHook();

        Scheduler computation = hook.getComputationScheduler();
        if (computation != null) {
            computationScheduler = computation;
        } else {
            this.computationScheduler = RxJavaSchedulersHook.createComputationScheduler();
        }

        Scheduler io = hook.getIOScheduler();
        if (io != null) {
            ioScheduler = io;
        } else {
            this.ioScheduler = RxJavaSchedulersHook.createIoScheduler();
        }

        Scheduler newThread = hook.getNewThreadScheduler();
        if (newThread != null) {
            newThreadScheduler = newThread;
        } else {
            this.newThreadScheduler = RxJavaSchedulersHook.createNewThreadScheduler();
        }
    }

    /**
     * Only schedulers implementing SchedulerLifecycle are started; any other supplied by the hook
     * is left alone.
     */
    synchronized void startSchedulers() {
        if (computationScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.computationScheduler).start();
        }
        if (ioScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.ioScheduler).start();
        }
        if (newThreadScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.newThreadScheduler).start();
        }
    }

    /**
     * Same rule as startSchedulers: only schedulers implementing SchedulerLifecycle are shut down.
     */
    synchronized void shutdownSchedulers() {
        if (computationScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.computationScheduler).shutdown();
        }
        if (ioScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.ioScheduler).shutdown();
        }
        if (newThreadScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle) this.newThreadScheduler).shutdown();
        }
    }
}
