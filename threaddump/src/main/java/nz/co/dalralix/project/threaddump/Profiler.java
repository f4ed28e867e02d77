/*
 * Samples the stacks of all JVM threads on a background daemon thread and folds them into two
 * count trees: root is built from the outermost frame inwards and leaf from the innermost frame
 * outwards, giving sample counts per call path. start() launches run(), and each cycle of run()
 * calls collect() and then checkAutoDump(). collect() dumps threads through ThreadMXBean and feeds
 * them to a DataUpdater that writes into the shared current Data. checkAutoDump() periodically
 * writes gzip files to disk. Named Data objects are kept in a snapshot map guarded by its own
 * monitor and travel through DataSerializer's binary format, while Node wraps Trace objects as a
 * lazily built browsing tree whose children are ordered by a per-state count.
 */
package nz.co.dalralix.project.threaddump;

import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import nz.co.dalralix.project.threaddump.thread.ThreadDump;
import nz.co.dalralix.project.threaddump.thread.ThreadDumpParser;
import nz.co.dalralix.project.threaddump.thread.ThreadSummary;

/**
 * Captures aggregated thread stack traces. Works somewhat like a simple sampling profiler.
 */
public class Profiler implements Runnable {
    /**
     * Upper bound on named snapshots held at once; createSnapshot and addSnapshot refuse further
     * ones.
     */
    private static final int MAX_SNAPSHOTS = 5;
    private static final Logger LOGGER = Logger.getLogger(Profiler.class.getName());
    private static final ThreadInfo[] EMPTY_THREAD_INFO_ARRAY = new ThreadInfo[] {};
    private static final String AUTO_DUMP_FILENAME_PREFIX = "auto-dump-";

    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    /**
     * The live profile written by the sampling thread and read by callers through getCurrent;
     * autoDump and reset clear it in place rather than replacing it.
     */
    private final Data current = new Data(null);
    /**
     * Snapshots by name in TreeMap key order; every access synchronizes on this map itself.
     */
    private final Map<String, Data> snapshots = new TreeMap<String, Data>();
    private volatile SamplingRate samplingRate = SamplingRate.MEDIUM;
    private volatile boolean autoDump = false;
    /**
     * Held in milliseconds while the public accessors take and return seconds.
     */
    private volatile long autoDumpInterval = 300000; // 5 mins
    /**
     * Zero means no time recorded; start() sets it to the current time, and checkAutoDump measures
     * the interval from it.
     */
    private volatile long lastAutoDumpTime;
    /**
     * Folder holding auto dump files; the no-argument constructor leaves it null.
     */
    private final File profilesDirectory;

    private volatile boolean running = false;
    private volatile ProfileMode mode = ProfileMode.ALL_THREADS;
    private volatile Date lastStartTime = null;
    /**
     * Created by start when absent and cleared by stop after it has ended, so a later start makes
     * a fresh thread.
     */
    private Thread samplingThread;
    /**
     * Copy-on-write set, so listeners can be added while start or stop iterate it, and adding the
     * same listener twice keeps one entry.
     */
    private final Set<ProfilerListener> listeners = new CopyOnWriteArraySet<ProfilerListener>();

    public Profiler() {
        this(null);
    }

    /**
     * When the system property named after this class plus '.start' is true, reads the
     * '.sampleRate' property as a SamplingRate constant name such as SLOW and starts sampling
     * before the constructor returns; an unknown name is logged and MEDIUM stays. No listener can
     * be registered yet at that point, so none hears that start.
     */
    public Profiler(final File profilesDirectory) {
        this.profilesDirectory = profilesDirectory;
        String propertyPrefix = Profiler.class.getName();
        String startKey = propertyPrefix + ".start";
        if (Boolean.getBoolean(startKey)) {
            String sampleRatePropertyName = propertyPrefix + ".sampleRate";
            String sampleRate = System.getProperty(sampleRatePropertyName);
            if (sampleRate != null) {
                try {
                    samplingRate = SamplingRate.valueOf(sampleRate);
                } catch (RuntimeException e) {
                    LOGGER.info("Unable to parse configured sampling rate '" + sampleRate
                            + "', will use default sampling rate of " + samplingRate);
                }
            }
            LOGGER.info("Found system property '" + startKey
                    + "', starting profiler at rate " + samplingRate);
            start();
        }
    }

    public ProfileMode getMode() {
        return mode;
    }

    public void setMode(ProfileMode mode) {
        LOGGER.fine("Changing profiler mode to " + mode);
        this.mode = mode;
    }

    public SamplingRate getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(SamplingRate samplingRate) {
        LOGGER.fine("Changing profiler sampling rate to " + samplingRate);
        this.samplingRate = samplingRate;
    }

    /**
     * Copies current under the given name and stores it, returning null once five snapshots are
     * held. The limit is checked before the name, so at the limit even an existing name can't be
     * replaced; below it, a duplicate name overwrites the older snapshot.
     */
    public Data createSnapshot(String name) {
        synchronized (snapshots) {
            if (snapshots.size() >= MAX_SNAPSHOTS) {
                return null;
            }
            Data snapshot = current.snapshot(name);
            snapshots.put(name, snapshot);
            return snapshot;
        }
    }

    /**
     * Stores an existing Data under its own name, with the same limit and overwrite rules as
     * createSnapshot; false means the map was full.
     */
    public boolean addSnapshot(Data snapshot) {
        synchronized (snapshots) {
            if (snapshots.size() >= MAX_SNAPSHOTS) {
                return false;
            }
            snapshots.put(snapshot.name, snapshot);
            return true;
        }
    }

    public Data getSnapshot(String name) {
        synchronized (snapshots) {
            return snapshots.get(name);
        }
    }

    public void closeSnapshot(String name) {
        synchronized (snapshots) {
            snapshots.remove(name);
        }
    }

    /**
     * Returns a read-only view backed by the map, so later creates and closes show through it.
     */
    public Map<String, Data> getSnapshots() {
        synchronized (snapshots) {
            return Collections.unmodifiableMap(snapshots);
        }
    }

    public boolean hasSnapShot(String name) {
        synchronized (snapshots) {
            return snapshots.containsKey(name);
        }
    }

    /**
     * Reads one snapshot in DataSerializer format and stores it under a free name, returning that
     * key.
     */
    public String importSnapshot(InputStream inputStream) throws IOException {
        Data snapshot = DataSerializer.deserialize(inputStream);
        synchronized (snapshots) {
            // Do a bit of name disambiguation
            String snapshotName = snapshot.name;
            // Example: with 'run' and 'run (2)' present, an imported 'run' is stored as 'run (3)';
            // the Data's own name field still says 'run'.
            if (snapshots.containsKey(snapshotName)) {
                int index = 2;
                snapshotName = snapshot.name + " (" + index + ")";
                while (snapshots.containsKey(snapshotName)) {
                    index++;
                    snapshotName = snapshot.name + " (" + index + ")";
                }
            }

            snapshots.put(snapshotName, snapshot);
            return snapshotName;
        }
    }

    public void exportSnapshot(OutputStream outputStream, final Data snapshot) throws IOException {
        DataSerializer.serialize(outputStream, snapshot);
    }

    public boolean isAutoDump() {
        return autoDump;
    }

    public void setAutoDump(final boolean autoDump) {
        this.autoDump = autoDump;
    }

    /**
     * Converts the millisecond field back to whole seconds, truncating.
     */
    public int getAutoDumpInterval() {
        return (int)(autoDumpInterval / 1000);
    }

    /**
     * Takes seconds; e.g. 60 becomes 60000 ms, which also makes expireAutoDumps keep 60 files.
     */
    public void setAutoDumpInterval(final int autoDumpInterval) {
        this.autoDumpInterval = autoDumpInterval * 1000;
    }

    public boolean isRunning() {
        return running;
    }

    public Date getLastStartTime() {
        return lastStartTime;
    }

    /**
     * Null only before the first start, since start stores the start time here.
     */
    public Date getLastAutoDumpTime() {
        return lastAutoDumpTime == 0 ? null : new Date(lastAutoDumpTime);
    }

    /**
     * Sampling loop: collects, checks auto dump, then sleeps the current rate's milliseconds, so
     * one cycle lasts the collection time plus the rate and a rate change applies from the next
     * sleep. A RuntimeException is logged and the loop keeps going, and an interrupted sleep just
     * leads to the next check of running.
     */
    @Override
    public void run() {
        while (running) {
            try {
                collect();
                checkAutoDump();
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Failed to sample or auto dump the thread activity profile.", e);
            }
            try {
                Thread.sleep(samplingRate.getRate());
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the sampling thread only. The timestamp is advanced before pruning and dumping, so
     * even a failed attempt waits a full interval before the next; e.g. with 300000 ms and a start
     * at time T, the first dump happens on the first cycle after T + 300000.
     */
    private void checkAutoDump() {
        if(!autoDump) { return;}
        long now = System.currentTimeMillis();
        if (now > lastAutoDumpTime + autoDumpInterval) {
            this.lastAutoDumpTime = now;
            expireAutoDumps();
            autoDump();
        }
    }

    private void autoDump() {
        // Fixed-width fields, largest unit first, make the names sort in time order, which
        // expireAutoDumps depends on.
        DateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String fileTimestamp = df.format(new Date());

        String amendedFileName = String.format("%s%s.snp.gz", AUTO_DUMP_FILENAME_PREFIX,
                fileTimestamp);
        // A null profilesDirectory makes File resolve the name against the working directory.
        File snapshotFile = new File(profilesDirectory, amendedFileName);
        try {
            Data snapshot = current.snapshot(amendedFileName);
            // Current is cleared right after the copy, so each file holds only the samples since
            // the previous dump or reset.
            reset();
            OutputStream outputStream = new GZIPOutputStream(new BufferedOutputStream(
                    new FileOutputStream(snapshotFile)));
            try {
                exportSnapshot(outputStream, snapshot);
                // closed before the size is read, so the compressed data is all on disk
                outputStream.close();
                LOGGER.info(String.format(
                        "Wrote auto dump of thread activity profile of %d samples (%dkb) for last %d seconds to '%s'", snapshot.samples,
                        snapshotFile.length()/1024,autoDumpInterval / 1000, snapshotFile.getAbsolutePath()));
            } finally {
                // Ensures the file is closed when export throws before the close in the try block.
                outputStream.close();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE,
                    String.format(
                            "Failed to save auto dump of thread activity profile to file '%s'.",
                            snapshotFile.getAbsolutePath()), e);
        }
    }

    /**
     * Keeps roughly an hour of dumps: the limit is one hour divided by the interval, rounded up,
     * and the oldest files by sorted name are deleted until one less than that remains, leaving
     * room for the dump about to be written. E.g. 300000 ms gives 12; with 15 files present,
     * indexes 0 to 3 go and 11 stay. With fewer files than the limit nothing is removed.
     */
    private void expireAutoDumps() {
        String[] files = profilesDirectory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(AUTO_DUMP_FILENAME_PREFIX) && name.endsWith(".snp.gz");
            }
        });
        Arrays.sort(files);

        int maxSnapShots = (int)Math.ceil(60*60*1000/(double)autoDumpInterval);
        LOGGER.fine(String.format("%ds interval => keep last %d snapshots",autoDumpInterval / 1000,maxSnapShots));
        for (int i = 0; i <= files.length - maxSnapShots; i++) {
            File fileToDelete = new File(profilesDirectory, files[i]);
            LOGGER.fine(String.format("Auto expiring old auto dump profile file '%s'.",
                    fileToDelete.getAbsolutePath()));
            // A file that can't be deleted now is queued for removal at JVM exit and still appears
            // in the next listing until then.
            if (!fileToDelete.delete()) {
                LOGGER.severe(String.format("Unable to delete old auto dump profile file '%s'. Will delete on exit.",
                        fileToDelete.getAbsolutePath()));
                fileToDelete.deleteOnExit();
            }
        }
    }

    public void addProfilerListener(ProfilerListener profilerSessionListener) {
        listeners.add(profilerSessionListener);
    }

    /**
     * May be called while already running: running is set again and lastAutoDumpTime restarts, but
     * a second thread is made only when none exists. Listeners are told on every call, and
     * lastStartTime keeps the first start until reset replaces it.
     */
    public void start() {
        LOGGER.fine("Starting profiler with sample rate " + samplingRate + " and mode " + mode);

        if (lastStartTime == null) {
            lastStartTime = new Date();
        }
        running = true;
        lastAutoDumpTime = System.currentTimeMillis();
        if (samplingThread == null) {
            samplingThread = new Thread(this, "Profiler Sampling Thread");
            // Daemon, so the sampler does not keep the JVM alive on its own.
            samplingThread.setDaemon(true);
            samplingThread.start();
        }
        for (ProfilerListener listener : listeners) {
            listener.profilerStarted();
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * Clears running and waits for the sampling thread to finish its current cycle, which can take
     * up to one sleep of the sampling rate; an interrupted wait is ignored. The final dump, when
     * asked for and auto dump is enabled, happens only after the thread has ended, so nothing more
     * is sampled into it. Listeners are notified even if no thread was running.
     */
    public void stop(boolean dump) {
        running = false;
        if (samplingThread != null) {
            try {
                samplingThread.join();
            } catch (InterruptedException e) {
            }
            samplingThread = null;
            if(dump && autoDump) {
                autoDump();
            }
        }
        for (ProfilerListener listener : listeners) {
            listener.profilerStopped();
        }
        LOGGER.fine("Profiler stopped");
    }

    /**
     * Clears the live profile in place, keeping the same root and leaf Trace objects, and makes
     * now the reported start time.
     */
    public void reset() {
        LOGGER.fine("Profiler reset");
        current.reset();
        lastStartTime = new Date();
    }

    public Data getCurrent() {
        return current;
    }

    /**
     * A fresh DataUpdater per sample, since its cursor fields only make sense within one call.
     */
    private void collect() {
        ThreadInfo[] inf = getProfiledThreads();
        new DataUpdater(current).collect(inf);
    }

    private ThreadInfo[] getProfiledThreads() {
        // Both flags false: no locked monitor or synchronizer details are requested, only states
        // and stacks.
        return threads.dumpAllThreads(false, false);
    }

    /**
     * Feeds thread states and stacks into one Data. The fields next and nextPos form a cursor
     * during count, holding the Trace being walked and how many of its class/method pairs the
     * current stack has matched, so one instance must not be used by two threads counting at once.
     */
    public static final class DataUpdater implements ThreadDumpParser.ThreadDumpReceiver {
        private final Data profile;
        private Trace next;
        private int nextPos;

        public DataUpdater(final Data profile) {
            this.profile = profile;
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public void receive(final ThreadDump dump) {
            collect(dump.getThreadInfos());
        }

        /**
         * Counts each thread's stack and adds one sample, marked active when at least one counted
         * thread is classified RUNNABLE. Null entries and the calling thread are skipped, so the
         * sampler's own stack never enters the profile. E.g. three threads, two waiting and one
         * running, add 1 to samples and 1 to activeSamples.
         */
        public void collect(final ThreadInfo[] inf) {
            boolean idle = true;
            final long current = Thread.currentThread().getId();
            for (final ThreadInfo i : inf) {
                if (i != null && i.getThreadId() != current) {
                    if (count(i.getThreadState(), i.getStackTrace()) == TS.RUNNABLE) {
                        idle = false;
                    }
                }
            }
            profile.samples++;
            if (!idle) {
                profile.activeSamples++;
            }
        }

        /**
         * Same as the ThreadInfo version for parsed summaries, but without the null and
         * current-thread filtering.
         */
        public void collect(final ThreadSummary[] threadSummaries) {
            boolean idle = true;
            for (final ThreadSummary i : threadSummaries) {
                if (count(i.getThreadState(), i.getStackTrace()) == TS.RUNNABLE) {
                    idle = false;
                }
            }
            profile.samples++;
            if (!idle) {
                profile.activeSamples++;
            }
        }

        /**
         * Counts a stack trace under the given thread state.
         *
         * @return the state the trace was counted as, or null if it was not counted
         */
        public TS count(Thread.State state, final StackTraceElement[] stackTrace) {
            // The state is first refined from the stack by
            // ThreadSummary.ThreadState.determineState.
            return count(ThreadSummary.ThreadState.determineState(state, stackTrace), stackTrace);
        }
        /**
         * NEW and TERMINATED threads and empty stacks count nothing and yield null, so they never
         * mark a sample active. Other states map through TS.fromThreadState, where anything not
         * blocked, waiting, net IO or ALL becomes RUNNABLE.
         */
        public TS count(final ThreadSummary.ThreadState threadState, final StackTraceElement[] stackTrace) {
            if (threadState == ThreadSummary.ThreadState.NEW || threadState == ThreadSummary.ThreadState.TERMINATED
                    || stackTrace.length <= 0) {
                return null;
            }
            final TS s = TS.fromThreadState(threadState);
            count(s, stackTrace);
            return s;
        }

        /**
         * Stack index 0 is the innermost frame. The leaf tree is walked from it outwards and the
         * root tree from the outermost frame inwards; each node entered gains one count for state
         * s, while the inherent count of samples ending at a node is kept only in the root tree.
         * Worked example on the root tree: stack [a,b,c] yields one node [c,b,a]; a later [d,b,c]
         * splits it into [c,b] with count 2, whose children are [a] (count 1, inherent 1) and [d]
         * (count 1, inherent 1).
         */
        private void count(final TS s, final StackTraceElement[] rawTrace) {
            // We first increment tree going upwards, then downwards

            nextPos = 1;
            next = profile.leaf;
            increment(profile.leaf, s);
            for (final StackTraceElement curr : rawTrace) {
                // The leaf sentinel is passed as countElement's leaf argument, which marks when
                // the cursor is still at the top of the tree being walked.
                countElement(s, profile.leaf, curr);
            }
            nextPos = 1;
            next = profile.root;
            increment(profile.root, s);
            for (int i = rawTrace.length; i > 0; i--) {
                final StackTraceElement e = rawTrace[i - 1];
                // The root sentinel now takes that role, and frames are fed from the outermost one
                // inwards.
                countElement(s, profile.root, e);
            }

            // nextPos pairs of next are matched; if the node holds more, it is cut there so this
            // stack ends exactly at a node boundary, e.g. a stack stopping after [c,b] of node
            // [c,b,a] splits off [a].
            final int len = nextPos * 2;
            // We hit the end. Split up the node as needed
            if (len < next.trace.length) {
                next.split(s, len);
            }

            // Increment the inherent count.

            if (next.inherent == null) {
                // A first inherent count starts as a SingleCount tied to this state.
                next.inherent = new SingleCount(s);
                next.inherent.increment(s);
            } else {
                try {
                    next.inherent.increment(s);
                } catch (final IllegalStateException e) {
                    // A second state on the same node turns the SingleCount into a FullCount
                    // carrying the earlier number, then the increment is retried.
                    next.inherent = new FullCount((SingleCount)next.inherent);
                    next.inherent.increment(s);
                }
            }
        }

        /**
         * Advances the cursor by one frame. At the sentinel it enters or creates the child for
         * this frame. At the end of a node's pairs it appends the frame to that node when no child
         * or inherent count hangs off it, and otherwise moves into a child. Inside a node it moves
         * on when the next pair matches and otherwise splits the node and adds a branch. Each node
         * entered has its count raised once; moving along pairs of the same node adds nothing.
         */
        private void countElement(final TS s, final Trace leaf, final StackTraceElement curr) {
            final String className = curr.getClassName();
            final String methodName = curr.getMethodName();
            // Index of the next unmatched pair: pair k sits at 2k and 2k+1, so with nextPos 2 the
            // frame is compared against entries 4 and 5.
            final int len = nextPos * 2;
            if (next == leaf) {
                // Add a child if we're at the leaf
                next = next.addChild(s, className, methodName);
                nextPos = 1;
                increment(next, s);
            } else if (len == next.trace.length) {
                // We hit the end.
                if (next.children.length == 0 && next.inherent == null) {
                    // There is nowhere else for us to go. Extend the array.
                    final String[] trace2 = new String[len + 2];
                    System.arraycopy(next.trace, 0, trace2, 0, next.trace.length);
                    trace2[len] = className;
                    trace2[len + 1] = methodName;
                    next.trace = trace2;
                    nextPos++;
                } else {
                    next = next.addChild(s, className, methodName);
                    nextPos = 1;
                    increment(next, s);
                }
            } else if (next.trace[len] == className && next.trace[len + 1] == methodName) {
                // This is good. The next entry matches
                nextPos++;
            } else {
                // Split time!
                next.split(s, len);
                // next now ends at the matched prefix with the old remainder as its only child, so
                // the new frame becomes a sibling of that remainder.
                next = next.addChild(s, className, methodName);
                nextPos = 1;
                increment(next, s);
            }
        }

        /**
         * Counts start as SingleCount and become FullCount the first time a node is reached in a
         * different state, carrying the earlier number over.
         */
        private void increment(final Trace t, final TS s) {
            try {
                t.count.increment(s);
            } catch (final IllegalStateException ise) {
                t.count = new FullCount((SingleCount)t.count);
                t.count.increment(s);
            }
        }
    }

    /**
     * One profile: sample totals and two sentinel trees, root built outermost frame first and leaf
     * innermost frame first. Both sentinels have an empty pair array and a FullCount.
     */
    public static class Data {
        public final String name;
        public final Trace root = new Trace(true);
        public final Trace leaf = new Trace(true);
        /**
         * Every sample adds one here; activeSamples adds one only when some thread was RUNNABLE.
         */
        public volatile long samples = 0;
        public volatile long activeSamples=0;

        public Data(String name) {
            this.name = name;
        }

        /**
         * Deep copy of counts and tree shape under a new name. Child nodes share their
         * class/method arrays with the source; the counting code replaces a node's array when it
         * grows or splits rather than writing into it, so later changes to the source leave the
         * copy's arrays as they were.
         */
        public Data snapshot(final String snapshotName) {
            final Data sn = new Data(snapshotName);
            sn.samples = samples;
            sn.activeSamples = activeSamples;
            sn.root.count = root.count.clone();
            sn.root.inherent = root.inherent == null ? null : root.inherent.clone();
            copyChildren(root, sn.root);
            sn.leaf.count = leaf.count.clone();
            sn.leaf.inherent = leaf.inherent == null ? null : leaf.inherent.clone();
            copyChildren(leaf, sn.leaf);
            return sn;
        }

        /**
         * Percentage of samples with at least one runnable thread, e.g. 30 active of 120 gives
         * 25.0; zero samples returns 0 instead of dividing.
         */
        public double getActivityLevel() {
            if (samples == 0) {
                return 0;
            }
            return activeSamples * 100d / samples;
        }

        /**
         * Recurses once per tree level; a source with no children leaves the target's existing
         * array, for a fresh Trace the shared empty one.
         */
        private void copyChildren(Trace from, Trace to) {
            final Trace[] children = from.children;
            if (children.length > 0) {
                to.children = new Trace[children.length];
                for (int i = 0; i < children.length; i++) {
                    to.children[i] = new Trace(children[i].count, children[i].trace);
                    to.children[i].inherent = children[i].inherent == null ? null
                            : children[i].inherent.clone();
                    copyChildren(children[i], to.children[i]);
                }
            }
        }

        /**
         * Zeroes counts and drops all children, keeping the sentinel objects themselves.
         */
        public void reset() {
            root.reset();
            leaf.reset();
            samples = 0;
            activeSamples=0;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Binary form of a Data built on DataOutputStream and DataInputStream; neither method closes
     * the stream it is given.
     */
    public static class DataSerializer {
        /**
         * Format: name, samples, activeSamples, then the root tree and the leaf tree, each written
         * pre-order. writeUTF rejects null, so the Data must have a name. The current profile's name
         * is null, so it has to be snapshotted under a name first.
         */
        public static void serialize(OutputStream outputStream, final Profiler.Data snapshot) throws IOException {
            DataOutputStream out = new DataOutputStream(outputStream);
            out.writeUTF(snapshot.name );
            out.writeLong(snapshot.samples);
            out.writeLong(snapshot.activeSamples);
            serialize(out, snapshot.root);
            serialize(out, snapshot.leaf);
        }

        /**
         * Reads the layout serialize writes, in the same order; a truncated stream ends with an
         * IOException from the data input methods.
         */
        public static Data deserialize(InputStream inputStream) throws IOException {
            DataInputStream in = new DataInputStream(inputStream);
            final String snapshotName = in.readUTF();
            Data snapshot = new Data(snapshotName);
            snapshot.samples =in.readLong();
            snapshot.activeSamples=in.readLong();
            deserialize(in, snapshot.root);
            deserialize(in, snapshot.leaf);
            return snapshot;
        }

        /**
         * Per node: pair array length and strings, count, inherent, child count, then each child
         * the same way, recursively.
         */
        private static void serialize(DataOutput out, final Profiler.Trace trace) throws IOException {
            final String[] strings = trace.trace;
            out.writeInt(strings.length);
            for (final String string : strings) {
                out.writeUTF(string);
            }

            serialize(out, trace.count);
            serialize(out, trace.inherent);

            final Trace[] traces = trace.children;
            out.writeInt(traces.length);
            for (final Trace t : traces) {
                serialize(out, t);
            }
        }

        /**
         * Rebuilds the pre-order tree without recursion. parents, siblings and remaining act as
         * one stack, holding for each node with children the node, its children read so far and
         * how many are still unread. After a node is read, the top entry either yields a new empty
         * Trace to read next or, when exhausted, receives its children array and is popped. E.g. a
         * root with children A (one child G) and B reads root, A, G, closes A, reads B, closes
         * root.
         */
        private static void deserialize(DataInput in, final Profiler.Trace trace) throws IOException {
            final List<Trace> parents = new ArrayList<Trace>();
            final List<List<Trace>> siblings = new ArrayList<List<Trace>>();
            final List<Integer> remaining = new ArrayList<Integer>();
            Trace current = trace;
            while (current != null) {
                final int children = readTrace(in, current);
                if (children > 0) {
                    parents.add(current);
                    siblings.add(new ArrayList<Trace>());
                    remaining.add(children);
                }
                current = null;
                while (current == null && !parents.isEmpty()) {
                    final int top = parents.size() - 1;
                    final int left = remaining.get(top);
                    if (left > 0) {
                        remaining.set(top, left - 1);
                        // This empty Trace is filled by the next readTrace call of the outer loop.
                        current = new Trace();
                        siblings.get(top).add(current);
                    } else {
                        final List<Trace> done = siblings.remove(top);
                        parents.remove(top).children = done.toArray(new Trace[done.size()]);
                        remaining.remove(top);
                    }
                }
            }
        }

        /**
         * Fills one node from the stream and returns its child count; negative lengths or counts
         * fail with IOException before reaching any array or loop.
         */
        private static int readTrace(DataInput in, final Profiler.Trace trace) throws IOException {
            final int length = in.readInt();
            if (length < 0) {
                throw new IOException("Invalid trace length " + length);
            }
            final List<String> strings = new ArrayList<String>();
            for (int i = 0; i < length; i++) {
                strings.add(in.readUTF());
            }
            trace.trace = strings.toArray(new String[strings.size()]);

            trace.count = deserialiseCount(in);
            trace.inherent = deserialiseCount(in);
            final int children = in.readInt();
            if (children < 0) {
                throw new IOException("Invalid child count " + children);
            }
            return children;
        }

        /**
         * Tag 0 is null, 1 a SingleCount as mode ordinal and count, 2 a FullCount as total,
         * blocked, net_io, runnable and waiting, the order deserialiseCount reads back.
         */
        private static void serialize(DataOutput out, final Profiler.Count count) throws IOException {
            if (count == null) {
                out.writeInt(0);
            } else if (count instanceof SingleCount) {
                out.writeInt(1);
                out.writeInt(((SingleCount)count).mode.ordinal());
                out.writeLong(((SingleCount)count).count);
            } else {
                out.writeInt(2);
                out.writeLong(count.get(TS.ALL));
                out.writeLong(count.get(TS.BLOCKED));
                out.writeLong(count.get(TS.NET_IO));
                out.writeLong(count.get(TS.RUNNABLE));
                out.writeLong(count.get(TS.WAITING));
            }
        }

        /**
         * Any tag other than 0 or 1 is read as a FullCount. A SingleCount ordinal is checked
         * against TS.values(), and since ordinals are stored, the declaration order of TS fixes
         * the meaning of saved data.
         */
        private static Count deserialiseCount(DataInput in) throws IOException {
            final int type = in.readInt();
            if (type == 0) {
                return null;
            } else if (type == 1) {
                final int ordinal = in.readInt();
                final TS[] modes = TS.values();
                if (ordinal < 0 || ordinal >= modes.length) {
                    throw new IOException("Invalid count mode " + ordinal);
                }
                final SingleCount singleCount = new SingleCount(modes[ordinal]);
                singleCount.count = in.readLong();
                return singleCount;
            } else {
                final FullCount fullCount = new FullCount();
                fullCount.total = in.readLong();
                fullCount.blocked = in.readLong();
                fullCount.net_io = in.readLong();
                fullCount.runnable = in.readLong();
                fullCount.waiting = in.readLong();
                return fullCount;
            }
        }
    }

    /**
     * Milliseconds the sampling thread sleeps after each collection: 5, 20, 100 or 500.
     */
    public enum SamplingRate {
        FAST {
            @Override
            public long getRate() {
                return 5;
            }
        },
        MEDIUM {
            @Override
            public long getRate() {
                return 20;
            }
        },
        SLOW {
            @Override
            public long getRate() {
                return 100;
            }
        },
        REALLY_SLOW {
            @Override
            public long getRate() {
                return 500;
            }
        };

        public abstract long getRate();
    }

    /**
     * Browsing view over a Trace, where position picks one class/method pair within it. A node at
     * pair 0 of a multi-pair Trace lists the remaining pairs of that Trace as its children. The
     * root node and a node at a Trace's last pair list child Traces with a nonzero count for the
     * chosen state. Children arrays are cached between calls so the same Node objects come back.
     */
    public static class Node {
        private static final int MAX_RETURNED_CHILDREN = 100;

        private final Trace trace;
        private final int position;
        private final String description;
        private final Node parent;
        private volatile Node[] children = null;

        /**
         * @param labels class/method name pairs of the trace; the pair at {@code position} becomes the
         *            description. May be null for an unlabelled node.
         */
        public Node(final Node parent, final Trace trace, final int position, final String[] labels) {
            this.parent = parent;
            this.trace = trace;
            this.position = position;
            // E.g. labels {A, m, B, n} with position 1 give B.n.
            description = labels == null ? "" : labels[2 * this.position] + "."
                    + labels[2 * this.position + 1];
        }

        public int getPathLength() {
            // Steps up to the node with no parent, so the root node has length 0.
            return isRootNode() ? 0 : 1 + parent.getPathLength();
        }

        /**
         * Result runs from the root node to this one, filled from the end.
         */
        public Node[] getPath() {
            final Node[] result = new Node[getPathLength() + 1];
            int pos = result.length;
            for (Node n = this; n != null; n = n.parent) {
                pos--;
                result[pos] = n;
            }
            return result;
        }

        public boolean isRootNode() {
            return parent == null;
        }

        public boolean isTopNode() {
            return position == 0;
        }

        public long getCount(final TS s) {
            return trace.count.get(s);
        }

        public long getInherent(final TS s) {
            return trace.inherent != null ? trace.inherent.get(s) : 0;
        }

        @Override
        public String toString() {
            return description;
        }

        @Override
        public int hashCode() {
            // Identity is the Trace object plus pair index, so nodes rebuilt for the same place
            // compare equal.
            return trace.hashCode() ^ position;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            final Node n = (Node)o;
            return trace == n.trace && position == n.position;
        }

        /**
         * Mirrors the branches of getChildren without building any nodes.
         */
        public boolean hasChildren(final TS s) {
            final String[] trc = trace.trace;
            final Trace[] chl = trace.children;
            if (position == 0 && trc.length > 2) {
                return true;
            }
            if (isRootNode() || 2 * (position + 1) == trc.length) {
                for (final Trace t : chl) {
                    if (t.count.get(s) > 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        public Node getParent() {
            return parent;
        }

        public Node[] getChildren(final TS s) {
            final String[] trc = trace.trace;
            final Trace[] chl = trace.children;

            if (position == 0 && trc.length > 2) {
                // Pairs after the first: a Trace of 4 pairs (length 8) gives 3 nodes, positions 1
                // to 3.
                final int size = (trc.length - 2) / 2;
                if (children == null) {
                    children = new Node[size];
                    for (int i = 0; i < children.length; i++) {
                        children[i] = new Node(this, trace, i + 1, trc);
                    }
                } else if (children.length > size) {
                    final Node[] temp = new Node[size];
                    System.arraycopy(children, 0, temp, 0, size);
                    children = temp;
                } else if (children.length < size) {
                    final Node[] temp = new Node[size];
                    System.arraycopy(children, 0, temp, 0, children.length);
                    for (int i = children.length; i < size; i++) {
                        temp[i] = new Node(this, trace, i + 1, trc);
                    }
                    children = temp;
                }
                return children;
            }
            if (isRootNode() || 2 * (position + 1) == trc.length) {
                final List<Node> wants = new ArrayList<Node>();
                for (final Trace t : chl) {
                    if (t.count.get(s) > 0) {
                        boolean added = false;
                        if (children != null) {
                            for (final Node n : children) {
                                // Reuses the cached node for this Trace so callers keep the same
                                // objects across refreshes.
                                if (n.trace == t && n.position == 0) {
                                    wants.add(n);
                                    added = true;
                                    break;
                                }
                            }
                        }
                        if (!added) {
                            wants.add(new Node(this, t, 0, t.trace));
                        }
                    }
                }
                // Children are ordered by count, keeping only the largest ones when there are too many
                if (wants.size() > MAX_RETURNED_CHILDREN) {
                    if (children == null || children.length < MAX_RETURNED_CHILDREN) {
                        children = new Node[MAX_RETURNED_CHILDREN];
                    }
                    // Repeated scan: each pass takes the largest remaining count, the first one on
                    // ties, and nulls it out, giving the top 100 in descending order.
                    for (int j = 0; j < MAX_RETURNED_CHILDREN; j++) {
                        long curmax = -1;
                        int maxpos = -1;
                        for (int i = 0; i < wants.size(); i++) {
                            long elmcount;
                            if (wants.get(i) != null && (elmcount = wants.get(i).trace.count.get(s)) > curmax) {
                                curmax = elmcount;
                                maxpos = i;
                            }
                        }// for
                        children[j] = wants.get(maxpos);
                        wants.set(maxpos, null);
                    }// for
                } else {
                    // Otherwise all wanted nodes are returned sorted by count in state s, largest
                    // first.
                    if (children == null || children.length != wants.size()) {
                        children = new Node[wants.size()];
                    }
                    wants.toArray(children);
                    Arrays.sort(children, s.getNodeComparator());
                }
                return children;
            }
            // A middle pair of a Trace has no children; the cache is dropped and null is returned.
            children = null;
            return children;
        }
    }

    /**
     * Node of a compressed path tree: trace holds class/method pairs, several frames long where no
     * other path branches between them. count counts samples that reached this node, inherent
     * those whose stack ended here, and children are appended in arrival order.
     */
    public static final class Trace {
        private static final String[] ROOT_TRACE = new String[0];
        private static final Trace[] NO_CHILDREN = new Trace[0];
        public volatile String[] trace;
        public volatile Trace[] children = NO_CHILDREN;
        public volatile Count count;
        public volatile Count inherent;

        /**
         * Sentinel constructor; the flag is not read.
         */
        public Trace(final boolean root) {
            trace = ROOT_TRACE;
            count = new FullCount();
        }

        /**
         * Empty node filled in by DataSerializer.readTrace.
         */
        public Trace() {
        }

        /**
         * The count is cloned so the new node counts on its own, while the pair array is shared.
         */
        public Trace(final Count count, final String[] trace) {
            this.count = count.clone();
            this.trace = trace;
        }

        public Trace(final TS mode, final String className, final String methodName) {
            this.count = new SingleCount(mode);
            trace = new String[] { className, methodName };
        }

        /**
         * Counts are zeroed in place while children are dropped rather than reset.
         */
        public void reset() {
            count.reset();
            if (inherent != null) {
                inherent.reset();
            }
            children = NO_CHILDREN;
        }

        /**
         * Cuts the pair array at index at, which is even since callers pass 2 * nextPos. The node
         * keeps the head and gets the tail as its only child; the tail takes the old children and
         * inherent count, and its copied count loses one sample of state s, the sample now being
         * counted that does not follow the tail. E.g. [c,b,a] with count 2 split at 4 gives [c,b]
         * count 2 with child [a] count 1.
         */
        Trace split(final TS s, final int at) {
            final String[] s1 = new String[at];
            final String[] s2 = new String[trace.length - at];
            System.arraycopy(trace, 0, s1, 0, s1.length);
            System.arraycopy(trace, at, s2, 0, s2.length);
            trace = s1;
            final Trace tail = new Trace(count, s2);
            tail.children = children;
            tail.inherent = inherent;
            tail.count.decrement(s);
            inherent = null;
            children = new Trace[] { tail };
            return tail;
        }

        /**
         * Returns an existing child whose first pair matches, comparing the strings by reference,
         * else appends a new one whose SingleCount starts at zero; the caller does the increment.
         */
        Trace addChild(final TS s, final String className, final String methodName) {
            for (final Trace trc : children) {
                if (trc.trace[0] == className && trc.trace[1] == methodName) {
                    return trc;
                }
            }
            final int size = children.length;
            children = extendArray(children);
            final Trace trc = new Trace(s, className, methodName);
            children[size] = trc;
            return trc;
        }

        /**
         * Grows by exactly one slot per call.
         */
        private static Trace[] extendArray(final Trace[] old) {
            final int sz = old.length;
            final Trace[] ret = new Trace[sz + 1];
            System.arraycopy(old, 0, ret, 0, sz);
            return ret;
        }
    }

    /**
     * Count per state plus a total; ALL changes only the total.
     */
    public static final class FullCount implements Count {
        public volatile long total = 0;
        public volatile long waiting = 0;
        public volatile long blocked = 0;
        public volatile long runnable = 0;
        public volatile long net_io = 0;

        public FullCount() {
        }

        /**
         * Carries a SingleCount over: its number goes to total and to its state's field, and a
         * SingleCount of mode ALL fills only total.
         */
        public FullCount(final SingleCount singleCount) {
            total = singleCount.count;
            switch (singleCount.mode) {
                case BLOCKED:
                    blocked = singleCount.count;
                    break;
                case WAITING:
                    waiting = singleCount.count;
                    break;
                case RUNNABLE:
                    runnable = singleCount.count;
                    break;
                case NET_IO:
                    net_io = singleCount.count;
                    break;
            }
        }

        @Override
        public Count clone() {
            final FullCount f = new FullCount();
            f.total = total;
            f.waiting = waiting;
            f.blocked = blocked;
            f.runnable = runnable;
            f.net_io = net_io;
            return f;
        }

        @Override
        public long get() {
            return total;
        }

        @Override
        public long get(final TS s) {
            switch (s) {
                case RUNNABLE:
                    return runnable;
                case WAITING:
                    return waiting;
                case BLOCKED:
                    return blocked;
                case NET_IO:
                    return net_io;
                case ALL:
                    return total;
            }
            return total;
        }

        @Override
        public void increment(final TS s) {
            // total moves on every call, so it equals the sum of the state fields plus any
            // increments made with ALL.
            total++;
            switch (s) {
                case RUNNABLE:
                    runnable++;
                    break;
                case BLOCKED:
                    blocked++;
                    break;
                case WAITING:
                    waiting++;
                    break;
                case NET_IO:
                    net_io++;
                    break;
            }
        }

        @Override
        public void decrement(final TS s) {
            total--;
            switch (s) {
                case RUNNABLE:
                    runnable--;
                    break;
                case BLOCKED:
                    blocked--;
                    break;
                case WAITING:
                    waiting--;
                    break;
                case NET_IO:
                    net_io--;
                    break;
            }
        }

        @Override
        public void reset() {
            total = 0;
            net_io = 0;
            runnable = 0;
            waiting = 0;
            blocked = 0;
        }
    }

    /**
     * Count for a single state, used until a node sees a second state. increment and decrement
     * throw IllegalStateException for any other state, which callers catch to swap in a FullCount.
     */
    public static final class SingleCount implements Count {
        public final TS mode;
        public volatile long count = 0;

        public SingleCount(final TS s) {
            mode = s;
        }

        @Override
        public Count clone() {
            final SingleCount sc = new SingleCount(mode);
            sc.count = count;
            return sc;
        }

        @Override
        public long get() {
            return count;
        }

        @Override
        public long get(final TS s) {
            // ALL reads the count whatever the mode.
            if (mode == s || s == TS.ALL) {
                return count;
            }
            return 0;
        }

        @Override
        public void increment(final TS s) {
            if (mode == s) {
                count++;
                return;
            }
            throw new IllegalStateException();
        }

        @Override
        public void decrement(final TS s) {
            if (mode == s) {
                count--;
                return;
            }
            throw new IllegalStateException();
        }

        @Override
        public void reset() {
            count = 0;
        }
    }

    /**
     * Shared contract of SingleCount and FullCount: get() is the total and get(TS) one state's
     * share.
     */
    public interface Count {
        public Count clone();

        public void reset();

        public void increment(final TS s);

        public void decrement(final TS s);

        public long get(final TS s);

        public long get();
    }

    /**
     * Orders Traces by count in one state, largest first.
     */
    private static final class TraceComparator implements Comparator<Trace> {
        private final TS mode;

        public TraceComparator(final TS mode) {
            this.mode = mode;
        }

        @Override
        public int compare(final Trace n1, final Trace n2) {
            final long c1 = n1.count.get(mode), c2 = n2.count.get(mode);
            if (c1 < c2) {
                return 1;
            }
            if (c1 > c2) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Same descending order as TraceComparator, applied to the Trace under each Node.
     */
    private static final class NodeComparator implements Comparator<Node> {
        private final TS mode;

        public NodeComparator(final TS mode) {
            this.mode = mode;
        }

        @Override
        public int compare(final Node n1, final Node n2) {
            final long c1 = n1.trace.count.get(mode), c2 = n2.trace.count.get(mode);
            if (c1 < c2) {
                return 1;
            }
            if (c1 > c2) {
                return -1;
            }
            return 0;
        }
    }

    /**
     * Classification of sampled threads, with ALL standing for every state when reading counts.
     * Each constant holds one comparator of each kind, so sorts reuse them, and DataSerializer
     * stores the ordinals.
     */
    public enum TS {
        ALL, BLOCKED, WAITING, RUNNABLE, NET_IO;

        private final Comparator<? super Node> nodeComparator = new NodeComparator(this);
        private final Comparator<? super Trace> traceComparator = new TraceComparator(this);

        public Comparator<? super Node> getNodeComparator() {
            return nodeComparator;
        }

        public Comparator<? super Trace> getTraceComparator() {
            return traceComparator;
        }

        /**
         * States not listed, including RUNNABLE itself, map to RUNNABLE.
         */
        public static TS fromThreadState(final ThreadSummary.ThreadState t) {
            switch (t) {
                case BLOCKED:
                    return BLOCKED;
                case WAITING:
                    return WAITING;
                case NET_IO:
                    return NET_IO;
                case ALL:
                    return ALL;
                default:
                    return RUNNABLE;
            }
        }
    }

    public enum ProfileMode {
        ALL_THREADS, SELECTED_MONITORS
    }

    /**
     * Called on the thread that calls start or stop, once per call.
     */
    public interface ProfilerListener {
        void profilerStarted();

        void profilerStopped();

    }

}
