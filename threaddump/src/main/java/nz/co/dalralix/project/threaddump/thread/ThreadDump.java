/*
 * Holds one thread dump: its thread summaries, when it was taken, a label and a sampled flag.
 * Summaries that were already parsed keep the caller's label and are not marked sampled. A live
 * ThreadMXBean or a raw ThreadInfo array is wrapped in SampledThreadSummary, marked sampled and
 * labelled with the dump's time of day. All public constructors funnel into the private one.
 */
package nz.co.dalralix.project.threaddump.thread;

import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.joda.time.LocalDateTime;

public class ThreadDump {

  private final boolean sampled;
  private final String label;
  private final LocalDateTime dumpTime;
  private final ThreadSummary[] threadInfos;
  /**
   * Set only by the ThreadMXBean constructor; null for dumps built any other way.
   */
  private String vmName, vmVersion, vmVendor;


  public ThreadDump(ThreadSummary[] threadInfos, LocalDateTime dumpTime, String label) {
    this(threadInfos, false, dumpTime, label);
  }

  public ThreadDump(ThreadMXBean threadBean, RuntimeMXBean runtimeBean) {
    // Both flags request locked monitors and ownable synchronizers, and the dump is stamped with
    // the current local time.
    this(threadBean.dumpAllThreads(true, true), new LocalDateTime());
    vmName = runtimeBean.getVmName();
    vmVersion = runtimeBean.getVmVersion();
    vmVendor = runtimeBean.getVmVendor();
  }

  public ThreadDump(ThreadInfo[] threadInfos, LocalDateTime dumpTime) {
    // "%tT" formats the millis in the default time zone as hours, minutes and seconds, e.g.
    // 14:05:09.
    this(wrap(threadInfos), true, dumpTime, String.format("%tT", dumpTime.toDateTime().getMillis()));
  }

  private static ThreadSummary[] wrap(ThreadInfo[] threadInfos) {
    ThreadSummary[] infos = new ThreadSummary[threadInfos.length];
    for (int i = 0; i < threadInfos.length; i++) {
      infos[i] = new SampledThreadSummary(threadInfos[i]);
    }
    return infos;
  }

  private ThreadDump(ThreadSummary[] threadInfos, boolean sampled, LocalDateTime dumpTime, String label) {
    this.threadInfos = threadInfos;
    this.sampled = sampled;
    this.dumpTime = dumpTime;
    this.label = label;
  }

  public boolean isSampled() {
    return sampled;
  }

  public String getLabel() {
    return label;
  }

  public LocalDateTime getDumpTime() {
    return dumpTime;
  }

  /**
   * Returns the stored array itself, so changes made by a caller show through this dump.
   */
  public ThreadSummary[] getThreadInfos() {
    return threadInfos;
  }

  public String getVmName() {
    return vmName;
  }

  public String getVmVendor() {
    return vmVendor;
  }

  public String getVmVersion() {
    return vmVersion;
  }

}
