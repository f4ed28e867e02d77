/*
 * Reads every entry of a directory as a thread dump through ThreadDumpParser, and hands each
 * parsed dump to a receiver that folds each thread's stack into one shared Tree of call paths,
 * counted by thread state. When all files are read, it prints totals and then completes the tree
 * bottom-up. Counting must finish before complete runs, because completion works on the final
 * counts.
 */
package nz.co.dalralix.project.threaddump;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.DetailNode;
import nz.co.dalralix.project.cct.Tree;
import nz.co.dalralix.project.gui.Utils;
import nz.co.dalralix.project.threaddump.thread.ThreadDump;
import nz.co.dalralix.project.threaddump.thread.ThreadDumpParser;
import nz.co.dalralix.project.threaddump.thread.ThreadSummary;
import nz.co.dalralix.project.threaddump.thread.ThreadSummary.ThreadState;

public class Parser {

  public static Tree parseDumps(File threadDumpsDir) throws IOException {
    Tree tree = new Tree(true);
    MyThreadDumpReceiver receiver = new MyThreadDumpReceiver(tree);
    parseDumps(receiver, new ThreadDumpParser(), threadDumpsDir);

    System.out.println("Processed " + receiver.samples + " thread dumps of which " +
        receiver.active + " (" + Utils.percent(receiver.active, receiver.samples) + "%) were active.  There were " +
        receiver.activeThreads + " active threads in total.");

    // Runs only after every file has been counted.
    complete(tree);

    return tree;
  }

  /**
   * Post-order: each child's subtree is completed before its parent's subtreeComplete, and only
   * then is the node registered with its method; nodes with a null method, such as a root, are not
   * registered.
   */
  private static void complete(DetailNode node) {
    for (DetailNode child : node.children()) {
      complete(child);
    }
    node.subtreeComplete();
    if (node.getMethod() != null) {
      node.getMethod().addNode(node);
    }
  }

  private static void parseDumps(ThreadDumpParser.ThreadDumpReceiver threadDumpReceiver, ThreadDumpParser threadDumpParser, File inputFile)
      throws FileNotFoundException, IOException {
    // listFiles returns null when the path is not a directory or cannot be read; entries are not
    // filtered or recursed into, so each one is opened as a file.
    File[] files = inputFile.listFiles();
    if (files == null) {
      throw new FileNotFoundException(inputFile.getAbsolutePath() + " (not a readable directory)");
    }

    System.out.println("Parsing dumps from " + files.length + " files");

    int i = 0;
    for (File file : files) {
      i++;
      if(i % 1000 == 0) {
        System.out.println("Completed " + i + " files");
      }
      // Each file is read with the platform default charset, and its reader is closed before the
      // next file is opened.
      try (Reader reader = new BufferedReader(new FileReader(file))) {
        threadDumpParser.parse(reader, file.getName(), threadDumpReceiver);
      }
    }
  }

  private final static class MyThreadDumpReceiver implements ThreadDumpParser.ThreadDumpReceiver {
    private final Tree tree;
    private int samples = 0, active = 0, activeThreads = 0;

    private MyThreadDumpReceiver(Tree tree) {
      this.tree = tree;
    }

    @Override
    public boolean canReceive() {
      return true;
    }

    @Override
    public void receive(ThreadDump threadDump) {
      // samples counts dumps; active counts dumps with at least one RUNNABLE thread; activeThreads
      // sums those threads. A dump with three runnable threads adds 1, 1 and 3.
      samples++;
      boolean isActive = false;
      for (ThreadSummary info : threadDump.getThreadInfos()) {
        StackTraceElement[] trace = info.getStackTrace();
        // Threads with empty stacks are skipped entirely, so they are neither counted in the tree
        // nor treated as active.
        if (trace.length > 0) {
          ThreadState state = info.getThreadState();
          switch (state) {
            case NEW:
            case TERMINATED:
              // ignore
              break;
            default:
              count(fromThreadState(state), trace);
              if (state == ThreadState.RUNNABLE) {
                isActive = true;
                activeThreads++;
              }
              break;
          }
        }
      }
      if (isActive) {
        active++;
      }
    }

    /**
     * Only the four states below map to a DetailType; any other state throws, which is why receive
     * filters NEW and TERMINATED first.
     */
    public DetailType fromThreadState(ThreadState state) {
      switch (state) {
        case BLOCKED:
          return DetailType.BLOCKED;
        case WAITING:
          return DetailType.WAITING;
        case NET_IO:
          return DetailType.NET_IO;
        case RUNNABLE:
          return DetailType.RUNNABLE;
      }
      throw new RuntimeException();
    }

    /**
     * Walks the trace from its last element (outermost caller) to index 0 (innermost frame),
     * descending or creating one child per frame, so the path from the root mirrors the call
     * chain. The leaf gets the inherent count. Every frame uses "()" as its signature, so
     * overloads of a method share a node. The inclusive count then climbs to the node whose
     * getParent is null, incrementing each distinct Detail once. If the leaf and its parent return
     * the same Detail object, that object is incremented once, not twice.
     */
    private void count(DetailType detailType, StackTraceElement[] trace) {
      DetailNode parent = tree;
      for (int i = trace.length - 1; i >= 0; i--) {
        StackTraceElement element = trace[i];
        parent = parent.nextChild(tree.getMethod(element.getClassName(), element.getMethodName(), "()"));
      }
      parent.countInherent(detailType);
      Detail inclusive = parent.getInclusive();
      // don't want to recount recursive calls, so we need to check a parents detail matches this nodes.
      inclusive.inc(detailType);
      while (parent != null) {
        // if this method calls another method that has the same detail, don't double count it.
        if (parent.getInclusive() != inclusive) {
          inclusive = parent.getInclusive();
          inclusive.inc(detailType);
        }
        parent = parent.getParent();
      }
    }
  }

}
