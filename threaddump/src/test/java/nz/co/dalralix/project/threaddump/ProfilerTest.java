/*
 * Exercises the sampling profiler end to end: a spinning thread is sampled live, hand-built stack
 * traces are fed through a DataUpdater into a Data tree and read back as Node views filtered by
 * thread state, and snapshots are created, capped, exported and imported again. Other tests check
 * that auto dumps are written as gzip files, that system properties start the profiler from its
 * constructor, and that parsed and live thread dumps feed the same tree. The helpers build traces,
 * wrap a Data root in a Node and search that tree depth first by frame name, so each test asserts
 * on counts per state.
 */
package nz.co.dalralix.project.threaddump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.dalralix.project.threaddump.Profiler.Data;
import nz.co.dalralix.project.threaddump.Profiler.DataUpdater;
import nz.co.dalralix.project.threaddump.Profiler.Node;
import nz.co.dalralix.project.threaddump.Profiler.TS;
import nz.co.dalralix.project.threaddump.thread.ThreadDump;
import nz.co.dalralix.project.threaddump.thread.ThreadDumpParser;
import nz.co.dalralix.project.threaddump.thread.ThreadSummary.ThreadState;

class ProfilerTest {

  @TempDir
  Path dir;

  /**
   * Read by the busy thread on every pass of its loop; being volatile, a clear from the test
   * thread is seen there and the loop ends.
   */
  private static volatile boolean spinning;

  /**
   * Burns CPU until spinning is cleared, so while it runs the sampled stacks of its thread show
   * this method as RUNNABLE.
   */
  private static double spin() {
    double sum = 0;
    while (spinning) {
      sum += Math.sqrt(sum + 1);
    }
    return sum;
  }

  /**
   * Takes call names outermost first and fills the array in reverse, since a StackTraceElement
   * array holds the innermost frame at index 0; trace("a", "b", "c") yields c, b, a with classes
   * p.C, p.B, p.A, no file and line -1.
   */
  private static StackTraceElement[] trace(String... methods) {
    StackTraceElement[] trace = new StackTraceElement[methods.length];
    for (int i = 0; i < methods.length; i++) {
      // interned, as the JVM's own frame names are
      trace[methods.length - 1 - i] = new StackTraceElement(("p." + methods[i].toUpperCase()).intern(), methods[i], null, -1);
    }
    return trace;
  }

  /** Two stacks, outermost first: a, b, c RUNNABLE and a, b, d WAITING. */
  private static Data fed() {
    Data data = new Data("fed");
    DataUpdater updater = new DataUpdater(data);
    updater.count(ThreadState.RUNNABLE, trace("a", "b", "c"));
    updater.count(ThreadState.WAITING, trace("a", "b", "d"));
    // The sample totals are set directly, to match the two stacks just counted, of which one is
    // RUNNABLE.
    data.samples = 2;
    data.activeSamples = 1;
    return data;
  }

  private static Node root(Data data) {
    // Wraps data.root in a top-level Node, the view on which getChildren, getCount and
    // getPathLength are called.
    return new Node(null, data.root, 0, null);
  }

  /**
   * Renders each node as its frame name and ALL count, for example "p.B.b=2", so child order and
   * totals compare as one list.
   */
  private static List<String> names(Node[] nodes) {
    List<String> names = new ArrayList<>();
    for (Node node : nodes) {
      names.add(node + "=" + node.getCount(TS.ALL));
    }
    return names;
  }

  /**
   * Depth-first search that follows only the children visible under state s and returns the first
   * node whose name matches, or null; a null children array ends that branch.
   */
  private static Node find(Node node, TS s, String name) {
    if (node.toString().equals(name)) {
      return node;
    }
    Node[] children = node.getChildren(s);
    for (int i = 0; children != null && i < children.length; i++) {
      Node found = find(children[i], s, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  @Test
  void samplingABusyThreadCountsSamplesAndActivity() throws Exception {
    // The busy thread is started before the profiler, so its RUNNABLE stack is there from the
    // first sample.
    spinning = true;
    Thread busy = new Thread(ProfilerTest::spin, "busy");
    busy.start();
    Profiler profiler = new Profiler(dir.toFile());
    profiler.setSamplingRate(Profiler.SamplingRate.FAST);
    try {
      profiler.start();
      assertTrue(profiler.isRunning());
      // Polls up to 100 times at 20 ms, about 2 seconds, and stops as soon as at least 10 samples
      // are in.
      for (int i = 0; i < 100 && profiler.getCurrent().samples < 10; i++) {
        Thread.sleep(20);
      }
      profiler.stop();
    } finally {
      // Cleared in finally, so the busy thread ends even if start or stop throws.
      spinning = false;
    }
    assertFalse(profiler.isRunning());
    Data data = profiler.getCurrent();
    assertTrue(data.samples >= 10, "samples " + data.samples);
    assertTrue(data.activeSamples > 0);
    assertTrue(data.getActivityLevel() > 0);
    // Node names take the form class.method, so spin appears under the test's fully qualified
    // class.
    Node spin = find(root(data), TS.RUNNABLE, "nz.co.dalralix.project.threaddump.ProfilerTest.spin");
    assertNotNull(spin);
    assertTrue(spin.getCount(TS.RUNNABLE) > 0);
  }

  @Test
  void aSplitTraceShowsItsSharedPartThenTheBranches() {
    Data data = fed();
    // Both stacks share a and b, so each level shows a single node with count 2 before the tree
    // splits into c and d.
    Node[] top = root(data).getChildren(TS.ALL);
    assertEquals(Arrays.asList("p.A.a=2"), names(top));
    Node[] shared = top[0].getChildren(TS.ALL);
    assertEquals(Arrays.asList("p.B.b=2"), names(shared));
    assertEquals(Arrays.asList("p.C.c=1", "p.D.d=1"), names(shared[0].getChildren(TS.ALL)));
    // Filtering by RUNNABLE drops d, whose only sample was WAITING.
    assertEquals(Arrays.asList("p.C.c=1"), names(shared[0].getChildren(TS.RUNNABLE)));

    Node d = shared[0].getChildren(TS.WAITING)[0];
    // d ends the WAITING stack, so its inherent WAITING count is 1 and its RUNNABLE count 0.
    assertEquals(1, d.getInherent(TS.WAITING));
    assertEquals(0, d.getInherent(TS.RUNNABLE));
    // A parent's count covers its subtree: a sees the one WAITING sample through d.
    assertEquals(1, top[0].getCount(TS.WAITING));
    // The path from a down to d holds three frames.
    assertEquals(3, d.getPathLength());
    assertFalse(d.hasChildren(TS.ALL));
    // A leaf gives an empty array for ALL, not null.
    assertEquals(0, d.getChildren(TS.ALL).length);
  }

  @Test
  void snapshotsAreLimitedToFiveAndAnImportedClashGetsANumber() throws IOException {
    // Five snapshots is the cap: the sixth createSnapshot returns null and addSnapshot returns
    // false.
    Profiler profiler = new Profiler(dir.toFile());
    for (int i = 0; i < 5; i++) {
      assertNotNull(profiler.createSnapshot("s" + i));
    }
    assertNull(profiler.createSnapshot("s5"));
    assertFalse(profiler.addSnapshot(new Data("s6")));

    // Closing s4 frees a slot; creating s0 again puts a new Data in place of the old one under the
    // same name, so four remain.
    profiler.closeSnapshot("s4");
    assertFalse(profiler.hasSnapShot("s4"));
    Data replaced = profiler.getSnapshot("s0");
    Data replacement = profiler.createSnapshot("s0");
    assertTrue(replacement != replaced && profiler.getSnapshot("s0") == replacement);
    assertEquals(4, profiler.getSnapshots().size());

    ByteArrayOutputStream exported = new ByteArrayOutputStream();
    profiler.exportSnapshot(exported, replacement);
    // Importing a name already held appends a counter starting at (2), then (3) for the next
    // clash.
    assertEquals("s0 (2)", profiler.importSnapshot(new ByteArrayInputStream(exported.toByteArray())));
    assertEquals("s0 (3)", profiler.importSnapshot(new ByteArrayInputStream(exported.toByteArray())));
    // Keys come back in name order, with each numbered copy right after its base name.
    assertEquals(Arrays.asList("s0", "s0 (2)", "s0 (3)", "s1", "s2", "s3"), new ArrayList<>(profiler.getSnapshots().keySet()));
  }

  @Test
  void anExportedSnapshotImportsWithItsTreesAndCounts() throws IOException {
    Profiler profiler = new Profiler(dir.toFile());
    ByteArrayOutputStream exported = new ByteArrayOutputStream();
    // fed() is exported without being added to a profiler, then imported into a fresh one, which
    // keeps the name fed since nothing clashes.
    profiler.exportSnapshot(exported, fed());

    Profiler other = new Profiler(dir.toFile());
    String name = other.importSnapshot(new ByteArrayInputStream(exported.toByteArray()));
    Data imported = other.getSnapshot(name);
    assertEquals("fed", name);
    assertEquals(2, imported.samples);
    assertEquals(1, imported.activeSamples);
    Node b = root(imported).getChildren(TS.ALL)[0].getChildren(TS.ALL)[0];
    assertEquals(Arrays.asList("p.C.c=1", "p.D.d=1"), names(b.getChildren(TS.ALL)));
    assertEquals(1, b.getChildren(TS.ALL)[0].getInherent(TS.RUNNABLE));
    // The leaf tree is rebuilt as well; its top level lists the innermost frames c and d.
    assertEquals(Arrays.asList("p.C.c=1", "p.D.d=1"), names(new Node(null, imported.leaf, 0, null).getChildren(TS.ALL)));
  }

  @Test
  void autoDumpWritesAGzipSnapshotPerIntervalAndALastOneOnStop() throws Exception {
    // Each phase writes to its own directory, so its file count stays separate.
    File every = dir.resolve("every").toFile();
    every.mkdir();
    Profiler profiler = new Profiler(every);
    profiler.setAutoDump(true);
    profiler.setAutoDumpInterval(1);
    profiler.setSamplingRate(Profiler.SamplingRate.FAST);
    profiler.start();
    // Polls up to 100 times at 50 ms for the first file to appear.
    for (int i = 0; i < 100 && every.list().length == 0; i++) {
      Thread.sleep(50);
    }
    profiler.stop();
    String[] dumps = every.list();
    assertTrue(dumps.length > 0);
    // Auto dump files are named auto-dump-… and end in .snp.gz.
    assertTrue(dumps[0].startsWith("auto-dump-") && dumps[0].endsWith(".snp.gz"), dumps[0]);

    File last = dir.resolve("last").toFile();
    last.mkdir();
    Profiler stopping = new Profiler(last);
    stopping.setAutoDump(true);
    stopping.start();
    Thread.sleep(100);
    // Only 100 ms pass before stop(true), and exactly one file must result: the dump written on
    // stop.
    stopping.stop(true);
    File[] files = last.listFiles();
    assertEquals(1, files.length);
    try (GZIPInputStream input = new GZIPInputStream(new FileInputStream(files[0]))) {
      String name = stopping.importSnapshot(input);
      // The imported snapshot takes the file's name, suffix included, and holds at least one
      // sample.
      assertEquals(files[0].getName(), name);
      assertTrue(stopping.getSnapshot(name).samples > 0);
    }

    // without a profiles directory the auto dump fails, and says so
    List<LogRecord> severe = new CopyOnWriteArrayList<>();
    // Keeps only SEVERE records from the Profiler's logger; the list is a CopyOnWriteArrayList so
    // it can be polled while records are added.
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getLevel() == Level.SEVERE) {
          severe.add(record);
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger.getLogger(Profiler.class.getName()).addHandler(handler);
    // Built without a directory, so the auto dump has nowhere to write and must log a SEVERE
    // record.
    Profiler nowhere = new Profiler();
    nowhere.setAutoDump(true);
    nowhere.setAutoDumpInterval(1);
    nowhere.start();
    for (int i = 0; i < 100 && severe.isEmpty(); i++) {
      Thread.sleep(50);
    }
    nowhere.stop();
    // The handler is removed before asserting, so the shared logger is left as it was.
    Logger.getLogger(Profiler.class.getName()).removeHandler(handler);
    assertFalse(severe.isEmpty());
  }

  @Test
  void systemPropertiesStartTheProfilerAtTheirRate() {
    // The properties are read in the constructor, so they are cleared right after it; the last
    // assertion shows a profiler built without them stays stopped.
    System.setProperty("nz.co.dalralix.project.threaddump.Profiler.start", "true");
    System.setProperty("nz.co.dalralix.project.threaddump.Profiler.sampleRate", "SLOW");
    Profiler profiler;
    try {
      profiler = new Profiler(dir.toFile());
    } finally {
      System.clearProperty("nz.co.dalralix.project.threaddump.Profiler.start");
      System.clearProperty("nz.co.dalralix.project.threaddump.Profiler.sampleRate");
    }
    assertTrue(profiler.isRunning());
    assertEquals(Profiler.SamplingRate.SLOW, profiler.getSamplingRate());
    profiler.stop();
    assertFalse(new Profiler(dir.toFile()).isRunning());
  }

  @Test
  void parsedAndLiveDumpsFoldIntoAProfile() throws Exception {
    Data data = new Data("dumps");
    // Reuses the parser test's two-dump log; each parsed dump counts as one sample, and both are
    // active.
    String log = nz.co.dalralix.project.threaddump.thread.ThreadDumpParserTest.log();
    new ThreadDumpParser().parse(new StringReader(log), "log", new DataUpdater(data));
    assertEquals(2, data.samples);
    assertEquals(2, data.activeSamples);
    Node run = find(root(data), TS.ALL, "java.lang.Thread.run");
    // Across both dumps Thread.run lies under seven thread stacks, two of them in NET_IO and one
    // BLOCKED.
    assertEquals(7, run.getCount(TS.ALL));
    assertEquals(2, run.getCount(TS.NET_IO));
    assertEquals(1, run.getCount(TS.BLOCKED));

    // A dump taken from this JVM's MX beans; the test thread is runnable while it is taken, so the
    // current test method must appear under RUNNABLE.
    ThreadDump live = new ThreadDump(ManagementFactory.getThreadMXBean(), ManagementFactory.getRuntimeMXBean());
    assertTrue(live.isSampled());
    assertEquals(System.getProperty("java.vm.name"), live.getVmName());
    Data sampled = new Data("live");
    new DataUpdater(sampled).receive(live);
    assertEquals(1, sampled.samples);
    assertEquals(1, sampled.activeSamples);
    assertNotNull(find(root(sampled), TS.RUNNABLE, getClass().getName() + ".parsedAndLiveDumpsFoldIntoAProfile"));
  }
}
