/*
 * Installs a process-wide default uncaught-exception handler that checks each uncaught throwable
 * for any stack frame under the mod's package, searching its causes and suppressed exceptions too.
 * If one matches, it prints a red banner to stderr and logs an error, then passes the throwable on
 * to the handler that was installed before. Both flags are atomic: install wraps the handler only
 * once, and the banner appears at most once per JVM, even when several threads crash at the same
 * time.
 */
package com.talvolin.reheaded.diagnostics;

import com.talvolin.reheaded.ReheadedMod;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReheadedCrashMonitor {
    private static final String PACKAGE_PREFIX = "com.talvolin.reheaded";
    private static final String ANSI_RED_BOLD = "\u001B[1;31m";
    private static final String ANSI_RESET = "\u001B[0m";

    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    private static final AtomicBoolean CRASH_MARKER_PRINTED = new AtomicBoolean(false);

    private ReheadedCrashMonitor() {
    }

    public static void install() {
        // Without this guard a second call would capture this same handler as "previous" and wrap
        // it again, so each crash would pass through the check twice.
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // The earlier handler is read before it is replaced, so it can still run after the banner.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The announcement runs first, so the banner appears above the stack trace that the
            // next handler prints.
            announceIfRelevant(thread, throwable);
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
                return;
            }
            // With no earlier handler, print as the JVM would. The thread group would only hand
            // the throwable back to this default handler, over and over.
            System.err.print("Exception in thread \"" + (thread == null ? Thread.currentThread() : thread).getName() + "\" ");
            throwable.printStackTrace(System.err);
        });
    }

    private static void announceIfRelevant(Thread thread, Throwable throwable) {
        if (!isLikelyReheadedCrash(throwable)) {
            return;
        }
        // The marker is set only after the relevance check, so crashes from other code do not use
        // up the one banner.
        if (!CRASH_MARKER_PRINTED.compareAndSet(false, true)) {
            return;
        }
        String threadName = thread == null ? "unknown" : thread.getName();
        String message = "========================================\n"
            + " REHEADED CRASH DETECTED\n"
            + " This crash looks like it came from ReHeaded.\n"
            + " Thread: " + threadName + "\n"
            + " Check the stack trace below for reheaded classes.\n"
            + "========================================";
        System.err.println(ANSI_RED_BOLD + message + ANSI_RESET);
        ReheadedMod.LOGGER.error("ReHeaded likely caused this crash on thread '{}'.", threadName);
    }

    /**
     * Walks the throwable graph breadth-first and checks each node's frames before it queues that
     * node's suppressed exceptions and cause. For example, a library exception whose cause was
     * thrown from a class under the package matches on the second node. The identity map drops
     * throwables already seen, so cause or suppression cycles still end.
     */
    private static boolean isLikelyReheadedCrash(Throwable throwable) {
        if (throwable == null) {
            return false;
        }
        ArrayDeque<Throwable> queue = new ArrayDeque<>();
        IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
        queue.add(throwable);

        while (!queue.isEmpty()) {
            Throwable current = queue.removeFirst();
            if (current == null || seen.put(current, Boolean.TRUE) != null) {
                continue;
            }
            for (StackTraceElement element : current.getStackTrace()) {
                // A null frame becomes an empty name, which never matches the prefix.
                String className = element == null ? "" : element.getClassName();
                if (className.startsWith(PACKAGE_PREFIX)) {
                    return true;
                }
            }
            for (Throwable suppressed : current.getSuppressed()) {
                if (suppressed != null) {
                    queue.addLast(suppressed);
                }
            }
            // A self-cause is never queued, though the seen map would also drop it.
            if (current.getCause() != null && current.getCause() != current) {
                queue.addLast(current.getCause());
            }
        }
        return false;
    }
}
