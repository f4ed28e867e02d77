/*
 * Scans text line by line for thread dumps and builds one ThreadLines per quoted thread header.
 * Each ThreadLines becomes a ParsedThreadSummary when the next header or the dump's end arrives. A
 * finished dump goes to the receiver as a ThreadDump with its threads, time and the given name. A
 * receiver that can no longer receive ends the scan.
 */
package nz.co.dalralix.project.threaddump.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads HotSpot thread dumps as jstack, jcmd Thread.print or kill -3 write them. Text around the
 * dumps is skipped, so one input may hold several dumps among other log lines.
 */
public class ThreadDumpParser {

  /**
   * canReceive is asked before each dump is handed over; once it returns false, parse returns
   * without reading further.
   */
  public interface ThreadDumpReceiver {
    boolean canReceive();

    void receive(ThreadDump threadDump);
  }

  private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
  private static final Pattern THREAD_ID = Pattern.compile("#(\\d+)");
  // "<0x000000070fe0d5e8> (a java.lang.Object)": the address stands for the identity hash
  private static final Pattern LOCK = Pattern.compile("<0x([0-9a-fA-F]+)> \\(a ([^ )]+)");
  private static final String STATE = "java.lang.Thread.State:";

  public ThreadDumpParser() {
  }

  /**
   * A dump starts at "Full thread dump", timed by a date line just before it, and ends at "JNI
   * global refs", a deadlock report, the next dump or the end of input. Each dump goes to the
   * receiver while it can receive.
   */
  public void parse(Reader reader, String name, ThreadDumpReceiver receiver) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    // threads is non-null only inside a dump, and thread only while one thread's lines are being
    // read. Both go back to null after each delivery, so lines between dumps are ignored.
    List<ThreadSummary> threads = null;
    ThreadLines thread = null;
    LocalDateTime time = null;
    // The last non-empty trimmed line, so a dump can take its time from the line before its start
    // even across blank lines.
    String previous = null;
    String line;
    while ((line = in.readLine()) != null) {
      String trimmed = line.trim();
      // Tested on the untrimmed line, so the marker must start the line; thread headers likewise
      // need their quote first.
      boolean dumpStart = line.startsWith("Full thread dump");
      if (threads != null && (dumpStart || trimmed.startsWith("JNI global refs")
          || trimmed.startsWith("Found one Java-level deadlock"))) {
        // The pending dump is delivered before a new one is opened on this same line.
        if (!deliver(threads, thread, time, name, receiver)) {
          return;
        }
        threads = null;
        thread = null;
      }
      if (dumpStart) {
        threads = new ArrayList<ThreadSummary>();
        // matches() needs the whole line to be a yyyy-MM-dd HH:mm:ss time; anything else leaves
        // the dump untimed.
        time = previous != null && TIME.matcher(previous).matches() ? TIME_FORMAT.parseLocalDateTime(previous) : null;
      } else if (threads != null && line.startsWith("\"")) {
        if (thread != null) {
          threads.add(thread.toSummary());
        }
        thread = new ThreadLines(line);
      } else if (thread != null) {
        // Every line after a header goes to that thread, trimmed, until the next header or the
        // dump's end.
        thread.add(trimmed);
      }
      if (!trimmed.isEmpty()) {
        previous = trimmed;
      }
    }
    if (threads != null) {
      deliver(threads, thread, time, name, receiver);
    }
  }

  private static boolean deliver(List<ThreadSummary> threads, ThreadLines last, LocalDateTime time, String name,
      ThreadDumpReceiver receiver) {
    if (last != null) {
      threads.add(last.toSummary());
    }
    if (!receiver.canReceive()) {
      return false;
    }
    receiver.receive(new ThreadDump(threads.toArray(new ThreadSummary[threads.size()]), time, name));
    return true;
  }

  /**
   * "java.lang.Thread.sleep(java.base@17.0.15/Native Method)": the module prefix is dropped, a
   * native frame gets line -2 and "Unknown Source" no file. Names are interned, as the JVM's are.
   */
  private static StackTraceElement frame(String text) {
    int open = text.indexOf('(');
    int close = text.lastIndexOf(')');
    String method = open < 0 ? text : text.substring(0, open);
    String source = open < 0 || close < open ? "" : text.substring(open + 1, close);
    source = source.substring(source.lastIndexOf('/') + 1);
    int dot = method.lastIndexOf('.');
    String file = null;
    int lineNumber = -1;
    if (source.equals("Native Method")) {
      lineNumber = -2;
    } else if (!source.isEmpty() && !source.equals("Unknown Source")) {
      int colon = source.lastIndexOf(':');
      file = colon < 0 ? source : source.substring(0, colon);
      lineNumber = colon < 0 ? -1 : Integer.parseInt(source.substring(colon + 1));
    }
    return new StackTraceElement(method.substring(0, dot).intern(), method.substring(dot + 1).intern(), file, lineNumber);
  }

  /**
   * The lines of one thread: its header, state, frames innermost first, and lock lines.
   */
  private static final class ThreadLines {
    private final String name;
    private final long id;
    /**
     * A thread with no state line stays RUNNABLE.
     */
    private Thread.State state = Thread.State.RUNNABLE;
    private final List<StackTraceElement> frames = new ArrayList<StackTraceElement>();
    private final List<MonitorInfo> monitors = new ArrayList<MonitorInfo>();
    private final List<LockInfo> synchronizers = new ArrayList<LockInfo>();
    private LockInfo lockInfo;
    private boolean inSynchronizers;

    private ThreadLines(String header) {
      int close = header.lastIndexOf('"');
      // For example, header "\"main\" #1 prio=5" gives name main and id 1. The id is searched only
      // after the closing quote, so a '#' inside the name is never taken; no "#digits" there gives
      // -1.
      name = header.substring(1, Math.max(1, close));
      Matcher matcher = THREAD_ID.matcher(header.substring(Math.max(1, close)));
      id = matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
    }

    private void add(String line) {
      if (line.startsWith(STATE)) {
        String value = line.substring(STATE.length()).trim();
        int space = value.indexOf(' ');
        // Only the word before the first space counts, so "TIMED_WAITING (sleeping)" gives
        // TIMED_WAITING.
        state = Thread.State.valueOf(space < 0 ? value : value.substring(0, space));
      } else if (line.startsWith("at ")) {
        frames.add(frame(line.substring(3)));
      } else if (line.startsWith("Locked ownable synchronizers:")) {
        inSynchronizers = true;
      } else if (line.startsWith("- ")) {
        Matcher matcher = LOCK.matcher(line);
        if (!matcher.find()) {
          return;
        }
        // Parsed as unsigned, so addresses with the top bit set are accepted, then cut to their
        // low 32 bits.
        int hash = (int) Long.parseUnsignedLong(matcher.group(1), 16);
        String className = matcher.group(2);
        // Once the synchronizers heading has been seen, every later lock line of this thread is a
        // synchronizer, whatever its verb.
        if (inSynchronizers) {
          synchronizers.add(new LockInfo(className, hash));
        } else if (line.startsWith("- locked")) {
          // The lock is tied to the frame read just before it, at that frame's index. A locked
          // line before any frame gets depth -1 and no frame.
          int depth = frames.size() - 1;
          monitors.add(new MonitorInfo(className, hash, depth, depth < 0 ? null : frames.get(depth)));
        } else if (line.startsWith("- waiting to lock") || line.startsWith("- waiting on")
            || line.startsWith("- parking to wait for")) {
          // The last waiting line read wins.
          lockInfo = new LockInfo(className, hash);
        }
      }
    }

    private ThreadSummary toSummary() {
      return new ParsedThreadSummary(id, name, state, frames.toArray(new StackTraceElement[frames.size()]),
          monitors.toArray(new MonitorInfo[monitors.size()]), lockInfo,
          synchronizers.toArray(new LockInfo[synchronizers.size()]));
    }
  }
}
