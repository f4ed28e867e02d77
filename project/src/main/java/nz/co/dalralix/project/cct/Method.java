/*
 * Gathers every context tree node that runs one method, keyed by class name, method name and
 * signature, into a chain linked through each node's cousin fields, and keeps totals over them.
 * Each addNode call adds the node's exclusive detail, its inclusive detail unless a caller of the
 * same method already counts it, its heights and depth, and its caller and callee methods. Once
 * every node has been added, summarise picks a common parent and puts this method on that parent's
 * dominated list, and getSubsuming follows those links. Subsumed and bounded totals are summed
 * from the nodes on first request and cached until reset.
 */
package nz.co.dalralix.project.cct;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nz.co.dalralix.project.cct.analyze.Filters;

public class Method implements Iterable<DetailNode>, Comparable<Method> {

    private final Key key;
    private final String displayName;

    /**
     * minDepth starts at Integer.MAX_VALUE so the first addNode sets it to that node's depth; it
     * stays at Integer.MAX_VALUE for a method with no nodes.
     */
    private int nodes, maxHeight, maxEffectiveHeight, minDepth = Integer.MAX_VALUE;
    private Detail inclusive = new Detail();
    private Detail exclusive = new Detail();
    private Detail inclusiveRank = new Detail();
    private Detail exclusiveRank = new Detail();
    private Detail subsumedRank = new Detail();
    private Detail[] boundedTimes;
    private Detail subsumedTime;
    private Method commonParent;
    private int commonParentDistance;

    /**
     * Head and tail of the chain of this method's nodes, linked through the nodes' previousCousin
     * and nextCousin fields in the order addNode received them.
     */
    private DetailNode first, last;

    private final List<Method> parents = new LinkedList<Method>();
    private final List<Method> children = new LinkedList<Method>();
    /**
     * Filled by other methods' summarise calls: each method whose common parent is this one adds
     * itself here.
     */
    private final List<Method> dominated = new LinkedList<Method>();
    private final List<Method> subsumedDominated = new LinkedList<Method>();

    private final List<EquivalenceClass> equivalenceClasses = new LinkedList<EquivalenceClass>();

    public Method(final Key key) {
        this.key = key;
        // The display name is built once from the key, so a later init on the same Key changes the
        // getters but not toString or compareTo.
        displayName = displayName();
    }

    public String getClassName() {
        return key.className;
    }

    public String getMethodName() {
        return key.name;
    }

    public String getSignature() {
        return key.signature;
    }

    private String displayName() {
        return key.className + "." + key.name + key.signature;
    }

    /**
     * Clears totals, the node chain and the relation lists so nodes can be added again; the key,
     * display name, common parent and its distance, and the equivalence classes keep their values.
     */
    public void reset() {
        nodes = 0;
        maxHeight = 0;
        maxEffectiveHeight = 0;
        minDepth = Integer.MAX_VALUE;
        boundedTimes = null;
        first = last = null;
        inclusive.reset();
        exclusive.reset();
        subsumedTime = null;
        inclusiveRank.reset();
        exclusiveRank.reset();
        subsumedRank.reset();
        parents.clear();
        children.clear();
        dominated.clear();
        subsumedDominated.clear();
    }

    public Detail getInclusive() {
        return inclusive;
    }

    public Detail getExclusive() {
        return exclusive;
    }

    public Detail getInclusiveRank() {
        return inclusiveRank;
    }

    public Detail getExclusiveRank() {
        return exclusiveRank;
    }

    public Detail getSubsumedRank() {
        return subsumedRank;
    }

    public int getNodeCount() {
        return nodes;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxEffectiveHeight() {
        return maxEffectiveHeight;
    }

    public int getMinDepth() {
        return minDepth;
    }

    public boolean isRoot() {
        return parents.isEmpty();
    }

    /**
     * Must run after every addNode, since the several-callers case walks up from the first node.
     * With several caller methods, each method on the first node's ancestor path is tried and the
     * one with the smallest parentDistance wins, ties going to the one nearest the node. Example:
     * if every node reaches caller P within 2 effective steps but one node needs 3 to reach caller
     * Q, P is chosen with distance 2.
     */
    public void summarise() {
        if (parents.isEmpty()) {
            commonParentDistance = 0;
            commonParent = null;
        } else if (parents.size() == 1) {
            commonParentDistance = 1;
            commonParent = parents.get(0);
        } else {
            commonParentDistance = Integer.MAX_VALUE;
            for (DetailNode p = first.getParent(); p != null; p = p.getParent()) {
                final Method pm = p.getMethod();
                final int d = parentDistance(pm);
                if (d < commonParentDistance) {
                    commonParentDistance = d;
                    commonParent = pm;
                }
            }
        }

        if (commonParent != null) {
            commonParent.dominated.add(this);
        }
    }

    /**
     * Worst case over all nodes: the largest number of effective-parent steps any node needs to
     * reach the given method, stopping early once some node cannot reach it at all.
     */
    private int parentDistance(final Method parent) {
            int length = 0;
            for (DetailNode c : this) {
                length = Math.max(length, distance(c, parent));
                if (length == Integer.MAX_VALUE) {
                    break;
                }
            }
            return length;
        }

        /**
         * Counts effective-parent steps from c up to the first ancestor whose method is parent,
         * e.g. 1 when c's effective parent already runs it; Integer.MAX_VALUE when the chain ends
         * first.
         */
        private int distance(DetailNode c, Method parent) {
            int length = 0;
            while (true) {
                c = c.getEffectiveParent();
                length++;
                if (c == null) {
                    length = Integer.MAX_VALUE;
                    break;
                }
                if (c.getMethod() == parent) {
                    break;
                }
            }
            return length;
        }

    public int getCommonParentDistance() {
        return commonParentDistance;
    }

    public Method getCommonParent() {
        return commonParent;
    }

    public Detail getSubsumedTime() {
        if (subsumedTime == null){
            subsumedTime = new Detail();
            for(DetailNode n: this)
                subsumedTime.add(n.getSubsumedTime());
        }
        return subsumedTime;
    }

    /**
     * The node's height must already be final and its children attached, since both are read here
     * for maxHeight and the callee methods.
     */
    public void addNode(final DetailNode node) {
        nodes++;
        // Only the outermost node of a recursion adds inclusive detail: in A→B→A the inner A's
        // inclusive is already inside the outer A's, so adding it too would count it twice.
        if (node.isRoot() || !isParent(node, false)) {
            inclusive.add(node.getInclusive());
        }

        exclusive.add(node.getExclusive());
        maxHeight = Math.max(maxHeight, node.getHeight());
        maxEffectiveHeight = Math.max(maxEffectiveHeight, node.getEffectiveHeight());
        minDepth = Math.min(minDepth, node.getDepth());

        addDetailNode(node);

        if (!node.isRoot()) {
            addParentMethod(node.getParent().getMethod());
        }

        for (DetailNode c : node.children()) {
            addChildMethod(c.getMethod());
        }
    }

    /**
     * Walks up real parents and returns true once one runs this method. With subsumedOnly it stops
     * at the first ancestor whose method Filters.SUBSUMING accepts, so callers beyond it are not
     * checked.
     */
    private boolean isParent(final DetailNode node, final boolean subsumedOnly) {
        for (DetailNode parent = node.getParent();; parent = parent.getParent()) {
            final Method parentMethod = parent == null ? null : parent.getMethod();
            if (parentMethod == this) {
                return true;
            }
            if (parentMethod == null || (subsumedOnly && Filters.SUBSUMING.accept(parent.getMethod()))) {//if not null but subsuming then we're done
                break;
            }
        }
        return false;
    }

    /**
     * Keeps one running sum per level from 0 to maxHeight, each adding node.getBoundedTime(level);
     * when maxHeight has grown past the array, the array is extended to maxHeight + 1 and the
     * existing sums are kept.
     */
    private void calculateBoundedTimes(DetailNode node) {
        if (boundedTimes == null) {
            boundedTimes = new Detail[maxHeight + 1];
            for (int i = 0; i < boundedTimes.length; i++) {
                boundedTimes[i] = new Detail();
            }
        } else if (boundedTimes.length <= maxHeight) {
            final Detail[] newBoundedTimes = new Detail[maxHeight + 1];
            System.arraycopy(boundedTimes, 0, newBoundedTimes, 0, boundedTimes.length);
            for (int i = boundedTimes.length; i < newBoundedTimes.length; i++) {
                newBoundedTimes[i] = new Detail();
            }
            for (DetailNode n : this) {
                for (int i = boundedTimes.length; i < newBoundedTimes.length; i++) {
                    newBoundedTimes[i].add(n.getBoundedTime(i));
                }
            }
            boundedTimes = newBoundedTimes;
        }
        for (int i = 0; i < boundedTimes.length; i++) {
            boundedTimes[i].add(node.getBoundedTime(i));
        }
    }

    /**
     * Appends at the tail; both cousin links are cleared first so a node that was in an earlier
     * chain carries no old links.
     */
    private void addDetailNode(final DetailNode node) {
        node.previousCousin = null;
        node.nextCousin = null;
        if (first == null) {
            first = last = node;
        } else {
            node.previousCousin = last;
            last.nextCousin = node;
            last = node;
        }
    }

    /**
     * A null method leaves the list unchanged; contains makes each add a linear scan, and each
     * method is held at most once.
     */
    private void addParentMethod(final Method m) {
        if (m == null) {
            return;
        }
        if (!parents.contains(m)) {
            parents.add(m);
        }
    }

    private void addChildMethod(final Method m) {
        if (!children.contains(m)) {
            children.add(m);
        }
    }

    /**
     * Worked out from every node on the first call, like getSubsumedTime; reset clears it.
     */
    public Detail getBoundedTime(final int level) {
        if (boundedTimes == null) {
            for (DetailNode n : this) {
                calculateBoundedTimes(n);
            }
        }
        // Levels above maxHeight get the top level's sum, as the array stops there.
        return level < boundedTimes.length ? boundedTimes[level] : boundedTimes[boundedTimes.length - 1];
    }

    @Override
    public String toString() {
        return displayName;
    }

    @Override
    public Iterator<DetailNode> iterator() {
        return new Iterator<DetailNode>() {

            private DetailNode next = first;

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public DetailNode next() {
                final DetailNode result = next;
                next = next.nextCousin;
                return result;
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public int getParentCount() {
        return parents.size();
    }

    public Iterable<Method> parents() {
        return parents;
    }

    public int getChildCount() {
        return children.size();
    }

    public Iterable<Method> children() {
        return children;
    }

    public List<Method> getSubsumedDominated() {
        return subsumedDominated;
    }

    public List<Method> getDominated() {
        return dominated;
    }

    /**
     * Linear walk along the cousin chain; returns null when index is past the last node, and the
     * first node for a negative index.
     */
    public DetailNode getNode(final int index) {
        int i = 0;
        DetailNode node = first;
        while (i < index && node != null) {
            node = node.nextCousin;
            i++;
        }
        return node;
    }

    public List<EquivalenceClass> getEquivalenceClasses() {
        return equivalenceClasses;
    }

    /**
     * Follows commonParent links, so summarise must have run first. Returns null if nothing on the
     * chain is accepted, or if the chain comes back to a method it has passed.
     */
    public Method getSubsuming(){
        final Set<Method> passed = new HashSet<Method>();
        Method s = this;
        while(s != null && passed.add(s)){
            if(Filters.SUBSUMING.accept(s))
                return s;
            s = s.commonParent;
        }
        return null;
    }

    /**
     * This method and the two after it take the maximum over this method's nodes and give 0 when
     * there are none.
     */
    public int getSubsumingHeight(){
        int height = 0;
        for(DetailNode n: this)
            height = Math.max(height, n.getSubsumingHeight());
        return height;
    }

    public int getSubsumedHeight(){
        int height = 0;
        for(DetailNode n: this)
            height = Math.max(height, n.getSubsumedHeight());
        return height;
    }

    public int getSubsumedSize(){
        int size = 0;
        for(DetailNode n: this)
            size = Math.max(size, n.getSubsumedSize());
        return size;
    }

    @Override
    public int compareTo(Method other) {
        return toString().compareTo(other.toString());
    }

    /**
     * A lookup key whose equals compares interned strings by identity. init must run before
     * hashCode or equals, and must not be called again on a key stored in a hash-based collection,
     * since the cached hash would no longer match the key's bucket.
     */
    public static class Key {
        private String className, name, signature;
        private int hash;

        public Key init(String className, String name, String signature) {
            // Interning makes equal strings the same object, which lets equals use == instead of
            // String.equals.
            this.className = className.intern();
            this.name = name.intern();
            this.signature = signature.intern();
            this.hash = hash();
            return this;
        }

        /**
         * Computes 31*(31*(31*1 + h(className)) + h(name)) + h(signature), once per init.
         */
        private int hash() {
            final int prime = 31;
            int result = 1;
            result = prime * result + className.hashCode();
            result = prime * result + name.hashCode();
            result = prime * result + signature.hashCode();
            return result;
        }

        public String getClassName() {
            return className;
        }

        public String getName() {
            return name;
        }

        public String getSignature() {
            return signature;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof Key) {
                final Key that = (Key) obj;
                // Comparing the cached hashes first rejects most unequal keys before the three
                // reference checks.
                return this.hash == that.hash
                        && this.className == that.className
                        && this.name == that.name
                        && this.signature == that.signature;
            }
            return false;
        }
    }
}
