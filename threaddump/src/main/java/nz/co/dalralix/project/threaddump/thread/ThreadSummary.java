package nz.co.dalralix.project.threaddump.thread;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;

/**
 * One thread of a thread dump, sampled from the JVM or parsed from a dump's text.
 */
public interface ThreadSummary {

  long getThreadId();

  String getThreadName();

  ThreadState getThreadState();

  Thread.State getState();

  StackTraceElement[] getStackTrace();

  MonitorInfo[] getLockedMonitors();

  LockInfo getLockInfo();

  long getLockOwnerId();

  String getLockOwnerName();

  LockInfo[] getLockedSynchronizers();

  /**
   * The JVM's thread state with timed and untimed waits folded together, and socket reads split
   * out of RUNNABLE. ALL stands for any state; no thread is ever in it.
   */
  enum ThreadState {
    NEW, RUNNABLE, BLOCKED, WAITING, TERMINATED, NET_IO, ALL;

    /**
     * A thread waiting on a socket reads as RUNNABLE to the JVM, so a RUNNABLE thread whose
     * innermost frame is a native method of java.net or sun.nio.ch is NET_IO.
     */
    public static ThreadState determineState(Thread.State state, StackTraceElement[] stackTrace) {
      switch (state) {
        case NEW:
          return NEW;
        case TERMINATED:
          return TERMINATED;
        case BLOCKED:
          return BLOCKED;
        case WAITING:
        case TIMED_WAITING:
          return WAITING;
        default:
          if (stackTrace.length > 0 && stackTrace[0].isNativeMethod()) {
            String className = stackTrace[0].getClassName();
            if (className.startsWith("java.net.") || className.startsWith("sun.nio.ch.")) {
              return NET_IO;
            }
          }
          return RUNNABLE;
      }
    }
  }
}
