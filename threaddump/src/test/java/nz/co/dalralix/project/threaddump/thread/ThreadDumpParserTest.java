/*
 * Checks that ThreadDumpParser finds thread dumps in a log with unrelated lines around them and
 * hands each to a receiver, and that ThreadState.determineState maps a JVM thread state plus the
 * top frames onto the profiler's coarser states. The test text comes from the dump1.txt and
 * dump2.txt classpath resources, which log() joins with other lines; ProfilerTest reuses log()
 * too. The parse helper collects dumps into a list and stops accepting once a given count is
 * reached, so a test can check both the parsed content and how the parser honours canReceive.
 */
package nz.co.dalralix.project.threaddump.thread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

import nz.co.dalralix.project.threaddump.thread.ThreadSummary.ThreadState;

public class ThreadDumpParserTest {

  /**
   * Reads a resource at the classpath root as UTF-8; if it is missing, getResourceAsStream returns
   * null and readAllBytes throws a NullPointerException.
   */
  static String resource(String name) throws IOException {
    try (InputStream input = ThreadDumpParserTest.class.getResourceAsStream("/" + name)) {
      return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Both dumps in one log, with other lines around them. */
  public static String log() throws IOException {
    return "INFO starting\n" + resource("dump1.txt") + "INFO between dumps\n" + resource("dump2.txt") + "INFO done\n";
  }

  /**
   * accepted caps how many dumps canReceive allows; receive only appends, so the result shows how
   * far the parser went.
   */
  private static List<ThreadDump> parse(String text, int accepted) throws IOException {
    List<ThreadDump> dumps = new ArrayList<>();
    new ThreadDumpParser().parse(new StringReader(text), "app.log", new ThreadDumpParser.ThreadDumpReceiver() {
      @Override
      public boolean canReceive() {
        return dumps.size() < accepted;
      }

      @Override
      public void receive(ThreadDump threadDump) {
        dumps.add(threadDump);
      }
    });
    return dumps;
  }

  @Test
  void readsEveryDumpOfALogWithItsThreadsFramesAndLocks() throws IOException {
    // Integer.MAX_VALUE lets every dump through.
    List<ThreadDump> dumps = parse(log(), Integer.MAX_VALUE);
    assertEquals(2, dumps.size());
    assertEquals(new LocalDateTime(2026, 12, 17, 10, 0, 0), dumps.get(0).getDumpTime());
    assertEquals(new LocalDateTime(2026, 12, 17, 10, 0, 5), dumps.get(1).getDumpTime());
    // The label is the name passed to parse, not text from the log.
    assertEquals("app.log", dumps.get(0).getLabel());
    assertEquals(6, dumps.get(0).getThreadInfos().length);
    assertEquals(5, dumps.get(1).getThreadInfos().length);

    ThreadSummary[] threads = dumps.get(0).getThreadInfos();
    ThreadSummary main = threads[0];
    assertEquals("main", main.getThreadName());
    assertEquals(1, main.getThreadId());
    // TIMED_WAITING keeps its JVM state but folds into the coarser WAITING.
    assertEquals(Thread.State.TIMED_WAITING, main.getState());
    assertEquals(ThreadState.WAITING, main.getThreadState());
    // Native frames parse with line -2 and no file, the value StackTraceElement.isNativeMethod
    // checks for.
    assertArrayEquals(new StackTraceElement[] { new StackTraceElement("java.lang.Thread", "sleep", null, -2),
        new StackTraceElement("app.Main", "main", "Main.java", 15) }, main.getStackTrace());
    assertEquals(0, main.getLockedSynchronizers().length);
    assertNull(main.getLockInfo());

    ThreadSummary reader = threads[1];
    assertEquals(ThreadState.NET_IO, reader.getThreadState());
    // A frame without a source position parses with line -1, and a lambda class name keeps its
    // suffix as written.
    assertEquals(new StackTraceElement("app.Main$$Lambda$14/0x0000000800c03000", "run", null, -1),
        reader.getStackTrace()[3]);
    // assertSame shows that equal class names from different threads share one String instance.
    assertSame(reader.getStackTrace()[4].getClassName(), threads[2].getStackTrace()[1].getClassName());

    ThreadSummary spinner = threads[2];
    assertEquals(ThreadState.RUNNABLE, spinner.getThreadState());
    MonitorInfo locked = spinner.getLockedMonitors()[0];
    assertEquals("java.lang.Object", locked.getClassName());
    assertEquals(0x9ec193e0, locked.getIdentityHashCode());
    assertEquals(0, locked.getLockedStackDepth());
    // The monitor is tied to depth 0, and getLockedStackFrame returns that same frame object.
    assertSame(spinner.getStackTrace()[0], locked.getLockedStackFrame());
    LockInfo synchronizer = spinner.getLockedSynchronizers()[0];
    assertEquals("java.util.concurrent.locks.ReentrantLock$NonfairSync", synchronizer.getClassName());
    assertEquals(0x9ec449f8, synchronizer.getIdentityHashCode());

    assertEquals(ThreadState.BLOCKED, threads[3].getThreadState());
    // Thread 3 waits on the monitor thread 2 holds, matched by identity hash; no owner is
    // recorded, giving -1 and null.
    assertEquals(locked.getIdentityHashCode(), threads[3].getLockInfo().getIdentityHashCode());
    assertEquals(-1, threads[3].getLockOwnerId());
    assertNull(threads[3].getLockOwnerName());
    assertEquals(ThreadState.WAITING, threads[4].getThreadState());
    assertEquals(synchronizer.getClassName(), threads[4].getLockInfo().getClassName());

    // A non-Java thread such as the VM Thread parses with id -1 and no frames.
    ThreadSummary vm = threads[5];
    assertEquals("VM Thread", vm.getThreadName());
    assertEquals(-1, vm.getThreadId());
    assertEquals(Thread.State.RUNNABLE, vm.getState());
    assertEquals(0, vm.getStackTrace().length);
  }

  @Test
  void aReceiverThatCanReceiveNoMoreGetsNoMoreDumps() throws IOException {
    // With a limit of one, only the first dump is delivered; text with no dump yields an empty
    // list.
    List<ThreadDump> dumps = parse(log(), 1);
    assertEquals(1, dumps.size());
    assertEquals(new LocalDateTime(2026, 12, 17, 10, 0, 0), dumps.get(0).getDumpTime());
    assertTrue(parse("no dump here\n", 1).isEmpty());
  }

  @Test
  void determineStateFoldsWaitsAndSplitsSocketReadsOutOfRunnable() {
    // Only RUNNABLE is split: a socket read as the innermost frame makes it NET_IO, whether
    // socketRead0 or an NIO read0 above java.net frames. A Java-coded java.net frame alone stays
    // RUNNABLE, and so does a stack whose top frame is another native method, even with a socket
    // read below it. BLOCKED stays BLOCKED even with a socket frame.
    StackTraceElement[] none = new StackTraceElement[0];
    StackTraceElement socket = new StackTraceElement("java.net.SocketInputStream", "socketRead0", null, -2);
    StackTraceElement nio = new StackTraceElement("sun.nio.ch.SocketDispatcher", "read0", null, -2);
    StackTraceElement netJava = new StackTraceElement("java.net.Socket", "connect", "Socket.java", 10);
    StackTraceElement otherNative = new StackTraceElement("java.lang.StrictMath", "sqrt", null, -2);

    assertEquals(ThreadState.NEW, ThreadState.determineState(Thread.State.NEW, none));
    assertEquals(ThreadState.TERMINATED, ThreadState.determineState(Thread.State.TERMINATED, none));
    assertEquals(ThreadState.BLOCKED, ThreadState.determineState(Thread.State.BLOCKED, new StackTraceElement[] { socket }));
    assertEquals(ThreadState.WAITING, ThreadState.determineState(Thread.State.WAITING, none));
    assertEquals(ThreadState.WAITING, ThreadState.determineState(Thread.State.TIMED_WAITING, none));
    assertEquals(ThreadState.RUNNABLE, ThreadState.determineState(Thread.State.RUNNABLE, none));
    assertEquals(ThreadState.NET_IO, ThreadState.determineState(Thread.State.RUNNABLE, new StackTraceElement[] { socket }));
    assertEquals(ThreadState.NET_IO, ThreadState.determineState(Thread.State.RUNNABLE, new StackTraceElement[] { nio, netJava }));
    assertEquals(ThreadState.RUNNABLE, ThreadState.determineState(Thread.State.RUNNABLE, new StackTraceElement[] { netJava }));
    assertEquals(ThreadState.RUNNABLE, ThreadState.determineState(Thread.State.RUNNABLE, new StackTraceElement[] { otherNative, socket }));
  }
}
