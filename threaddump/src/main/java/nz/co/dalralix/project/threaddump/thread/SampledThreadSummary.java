/*
 * Adapts a JVM ThreadInfo to ThreadSummary. Every accessor delegates to the wrapped info except
 * getThreadState, which returns a ThreadState worked out once at construction from the JVM state
 * and the stack trace.
 */
package nz.co.dalralix.project.threaddump.thread;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;

public class SampledThreadSummary implements ThreadSummary {

  private final ThreadInfo info;
  private final ThreadState threadState;

  public SampledThreadSummary(ThreadInfo info) {
    this.info = info;
    // Classification runs once here, so repeated getThreadState calls return the same stored
    // value.
    this.threadState = ThreadState.determineState(this.info.getThreadState(), info.getStackTrace());
  }

  public ThreadInfo getInfo() {
    return info;
  }

  @Override
  public long getThreadId() {
    return info.getThreadId();
  }

  @Override
  public String getThreadName() {
    return info.getThreadName();
  }

  @Override
  public ThreadState getThreadState() {
    return threadState;
  }

  /**
   * Returns the raw JVM state, whereas getThreadState returns the derived classification.
   */
  @Override
  public Thread.State getState() {
    return info.getThreadState();
  }

  @Override
  public StackTraceElement[] getStackTrace() {
    return info.getStackTrace();
  }

  @Override
  public MonitorInfo[] getLockedMonitors() {
    return info.getLockedMonitors();
  }

  @Override
  public LockInfo getLockInfo() {
    return info.getLockInfo();
  }

  @Override
  public long getLockOwnerId() {
    return info.getLockOwnerId();
  }

  @Override
  public String getLockOwnerName() {
    return info.getLockOwnerName();
  }

  @Override
  public LockInfo[] getLockedSynchronizers() {
    return info.getLockedSynchronizers();
  }
}
