/*
 * Holds one parsed thread's values and hands them back unchanged through the ThreadSummary
 * getters. The only derived value, the folded ThreadState, is worked out once in the constructor
 * from the JVM state and the stack trace.
 */
package nz.co.dalralix.project.threaddump.thread;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;

/**
 * A thread read from a thread dump's text. The text names no lock owner, so the owner id is -1
 * and its name null.
 */
public class ParsedThreadSummary implements ThreadSummary {

  private final long threadId;
  private final String threadName;
  private final Thread.State state;
  private final ThreadState threadState;
  private final StackTraceElement[] stackTrace;
  private final MonitorInfo[] lockedMonitors;
  private final LockInfo lockInfo;
  private final LockInfo[] lockedSynchronizers;

  public ParsedThreadSummary(long threadId, String threadName, Thread.State state, StackTraceElement[] stackTrace,
      MonitorInfo[] lockedMonitors, LockInfo lockInfo, LockInfo[] lockedSynchronizers) {
    this.threadId = threadId;
    this.threadName = threadName;
    this.state = state;
    // Worked out from the arguments before any other field is set. For RUNNABLE it reads
    // stackTrace[0], so the trace must be innermost first: a RUNNABLE thread whose first frame is
    // a native java.net method becomes NET_IO.
    this.threadState = ThreadState.determineState(state, stackTrace);
    this.stackTrace = stackTrace;
    this.lockedMonitors = lockedMonitors;
    this.lockInfo = lockInfo;
    this.lockedSynchronizers = lockedSynchronizers;
  }

  @Override
  public long getThreadId() {
    return threadId;
  }

  @Override
  public String getThreadName() {
    return threadName;
  }

  @Override
  public ThreadState getThreadState() {
    return threadState;
  }

  @Override
  public Thread.State getState() {
    return state;
  }

  @Override
  public StackTraceElement[] getStackTrace() {
    // The held array itself is returned, so a caller's changes to it show in this summary.
    return stackTrace;
  }

  @Override
  public MonitorInfo[] getLockedMonitors() {
    return lockedMonitors;
  }

  @Override
  public LockInfo getLockInfo() {
    return lockInfo;
  }

  @Override
  public long getLockOwnerId() {
    return -1;
  }

  @Override
  public String getLockOwnerName() {
    return null;
  }

  @Override
  public LockInfo[] getLockedSynchronizers() {
    return lockedSynchronizers;
  }
}
