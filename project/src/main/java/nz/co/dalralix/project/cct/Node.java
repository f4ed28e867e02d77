/*
 * Base node of a calling context tree, generic over its concrete node type so that links return
 * that type. Each node keeps its real parent and an effective parent, which skips a repeated
 * recursive cycle, and sits in two doubly linked child lists, one for real children and one for
 * effective ones; attach puts it in both. Depth and effective parent are fixed at construction
 * from the ancestors, which are already built, while height, effective height and size are filled
 * in by subtreeComplete, which must run on children before their parent. Subsumed time and size
 * are worked out on demand with Filters.SUBSUMED and cached, and setAsRoot makes a node act as a
 * root without unlinking it.
 */
package nz.co.dalralix.project.cct;

import ch.usi.inf.sape.trevis.model.ContextTreeNode;

import java.util.Iterator;
import java.util.LinkedList;

import nz.co.dalralix.project.cct.analyze.Filters;

public abstract class Node<T extends Node<T>> implements ContextTreeNode<T> {

    private final Method method;
    private final int depth, effectiveDepth;
    /**
     * Fixed at construction; getParent and getEffectiveParent hide them while the node is marked
     * as a temporary root.
     */
    protected final T parent, effectiveParent;
    /**
     * height stays 0 and size 1 until subtreeComplete runs; subsumedSize stays 1 until
     * getSubsumedTime recomputes it.
     */
    private int height = 0, effectiveHeight = 0, size = 1, subsumedSize = 1;
    private Detail[] boundedTimes;
    private Detail subsumedTime;
    private int childCount = 0, effectiveChildCount;
    /**
     * previous and next link real siblings, previousEffective and nextEffective link effective
     * siblings; the first and last fields head this node's own two child lists.
     */
    protected T firstChild, lastChild, previous, next, firstEffectiveChild, lastEffectiveChild, previousEffective, nextEffective;
    private boolean isTempRoot = false;

    protected Node(Method method) {
        this(method, null);
    }

    /**
     * The parent must be fully constructed, since depth and the effective parent are read from it
     * and its effective ancestors; the new node is in no child list until attach.
     */
    public Node(final Method method, final T parent) {
        this.method = method;
        this.parent = parent;
        depth = parent == null ? 0 : parent.getDepth() + 1;
        effectiveParent = calculateEffectiveParent();
        effectiveDepth = effectiveParent == null ? 0 : effectiveParent.getEffectiveDepth() + 1;
    }

    // When the path up to this method repeats an identical recursive cycle,
    // the effective parent skips over the repeated cycle.
    private T calculateEffectiveParent() {
        if (parent == null) {
            return null;
        } else {
            Node<T> topLoop = null, secondLoop = null;
            // Finds the two nearest effective ancestors that run this node's method: topLoop is
            // the nearer, secondLoop the one above it.
            for (Node<T> cur = parent; cur != null; cur = cur.effectiveParent) {
                if (cur.getMethod() == method) {
                    if (topLoop != null) {
                        secondLoop = cur;
                        break;
                    } else {
                        topLoop = cur;
                    }
                }
            }
            if (topLoop != null && secondLoop != null) {
                boolean linear = true;
                // Walks up from parent to topLoop while a second walk goes up from just above
                // topLoop; the cycle repeats only if the methods match step by step and the second
                // walk lands exactly on secondLoop. Example: for root→X→A1→B1→A2→B2 and a new A
                // under B2, topLoop is A2 and secondLoop A1; B2 matches B1, then the walks reach
                // A2 and A1, so the new A gets B1 as effective parent, the same as A2.
                Node<T> c1 = parent, c2 = topLoop.effectiveParent;
                while (c1 != topLoop && c2 != null) {
                    if (c1.getMethod() != c2.getMethod()) {
                        linear = false;
                    }
                    c1 = c1.effectiveParent;
                    c2 = c2.effectiveParent;
                }
                if (linear && c2 == secondLoop) {
                    return (T) topLoop.effectiveParent;
                } else {
                    return parent;
                }
            } else {
                return parent;
            }
        }
    }

    private void outputPath(Node<T> topLoop) {
        System.out.println(topLoop.getMethod());
        for (Node<T> c = topLoop.parent; c != this.effectiveParent; c = c.parent) {
            System.out.println("\t" + c.getMethod());
        }
    }

    public abstract Detail getInclusive();

    public abstract Detail getExclusive();

    @Override
    public T getParent() {
        return isTempRoot ? null : parent;
    }

    public T getEffectiveParent() {
        return isTempRoot ? null : effectiveParent;
    }

    public int getDepth() {
        return depth;
    }

    public int getEffectiveDepth() {
        return effectiveDepth;
    }

    public int getHeight() {
        return height;
    }

    public int getEffectiveHeight() {
        return effectiveHeight;
    }

    public int getSize() {
        return size;
    }

    public int getSubsumedSize() {
        return subsumedSize;
    }

    public boolean isLeaf() {
        return height == 0;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Climbs real parents while the filter accepts the current method, stopping at a node with no
     * parent, no method, or a method with no caller methods, and returns that node's method. It
     * reads the parent field, so a temporary root does not stop the climb.
     */
    public Method getSubsumingMethod(final Filter<Method> filter) {
        Node<T> n = this;
        while (n.parent != null && n.method != null && !n.method.isRoot() && filter.accept(n.method)) {
            n = n.parent;
        }
        return n.method;
    }

    /**
     * Needs a parent; the node goes to the end of both child lists, so the order of attach calls
     * sets the child order.
     */
    public void attach() {
        parent.addChild((T) this);
        effectiveParent.addEffectiveChild((T) this);
    }

    /**
     * Appends at the tail; the child's own next link is not set here, so it must still be null, as
     * it is on a fresh node.
     */
    protected void addChild(final T child) {
        childCount++;
        if (firstChild == null) {
            firstChild = child;
        } else {
            child.previous = lastChild;
            lastChild.next = child;
        }
        lastChild = child;
    }

    protected void addEffectiveChild(final T child) {
        effectiveChildCount++;
        if (firstEffectiveChild == null) {
            firstEffectiveChild = child;
        } else {
            child.previousEffective = lastEffectiveChild;
            lastEffectiveChild.nextEffective = child;
        }
        lastEffectiveChild = child;
    }

    private boolean removeChild(final T child) {
        T n = firstChild;
        while (n != null) {
            if (n.equals(child)) {
                childCount--;
                if (n.next == null) {
                    lastChild = n.previous;
                } else {
                    n.next.previous = n.previous;
                }
                if (n.previous == null) {
                    firstChild = n.next;
                } else {
                    n.previous.next = n.next;
                }
                return true;
            }
            n = n.next;
        }
        return false;
    }

    /**
     * Reads the children's stored height, size and effective height, so children must be completed
     * first. Example: two leaf children give height 1 and size 3.
     */
    public void subtreeComplete() {
        int c = 0;
        height = 0;
        for (Node<T> child : children()) {
            height = Math.max(height, child.height + 1);
            c += child.getSize();
        }
        size = c + 1;

        effectiveHeight = 0;
        for (Node<T> child : effectiveChildren()) {
            effectiveHeight = Math.max(effectiveHeight, child.effectiveHeight + 1);
        }
    }

    private void calculateBoundedTimes() {
        boundedTimes = new Detail[getHeight() + 1];
        for (int i = 0; i < boundedTimes.length; i++) {
            boundedTimes[i] = getExclusive().copy();
        }
        for (T child : children()) {
            for (int i = 0; i < height; i++) {
                boundedTimes[i + 1].add(child.getBoundedTime(i));
            }
        }
    }

    /**
     * Without a computed array this is the exclusive detail at every level; otherwise levels past
     * the array reuse its last entry.
     */
    public Detail getBoundedTime(final int level) {
        return boundedTimes == null ? getExclusive()
                : (level < boundedTimes.length ? boundedTimes[level] : boundedTimes[boundedTimes.length - 1]);
    }

    /**
     * Needed when what Filters.SUBSUMED accepts changes, since the cached time is otherwise kept;
     * subsumedSize keeps its old value until the next getSubsumedTime call recomputes both.
     */
    public void resetSubsumed(){
        subsumedTime = null;
    }
    
    /**
     * Adds in, recursively, every child whose method Filters.SUBSUMED accepts, and does not
     * descend through a rejected child. Example: exclusive 5, one accepted child with subsumed
     * time 3 and one rejected child with 10 give 8, and subsumedSize becomes 1 plus the accepted
     * child's size.
     */
    public Detail getSubsumedTime() {
        if (subsumedTime == null) {
            subsumedTime = getExclusive().copy();
            subsumedSize = 1;
            for (Node<T> child : children()) {
                if (Filters.SUBSUMED.accept(child.getMethod())) {
                    subsumedTime.add(child.getSubsumedTime());
                    subsumedSize += child.subsumedSize;
                }
            }
        }
        return subsumedTime;
    }

    /**
     * Counts, along the path that gives the most, the nodes that are not subsumed: a node adds 1
     * unless Filters.SUBSUMED accepts its method and that method has caller methods. Example: a
     * subsumed leaf gives 0, and its non-subsumed parent gives 1.
     */
    public int getSubsumingHeight() {
        int height = 0;
        for (T child: children())
            height = Math.max(height, child.getSubsumingHeight());
        return method == null || method.isRoot() || !Filters.SUBSUMED.accept(method) ? height + 1 : height;
    }
    
    /**
     * Length of the longest chain of subsumed descendants directly below this node; this node's
     * own method is not checked, and a rejected child ends its branch.
     */
    public int getSubsumedHeight() {
        int height = 0;
        for (T child: children())
            if(Filters.SUBSUMED.accept(child.getMethod()))
                height = Math.max(height, child.getSubsumedHeight()+1);
        return height;
    }
    
    public Iterator<T> iterator() {
        return children().iterator();
    }

    /**
     * Pre-order walk that includes this node and uses an explicit stack; children are pushed last
     * to first so the first child is popped next. It follows real child links only, so temporary
     * roots below do not stop it.
     */
    public Iterable<T> subTree() {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    private final LinkedList<T> stack = new LinkedList<T>();

                    {
                        stack.push((T) Node.this);
                    }

                    @Override
                    public boolean hasNext() {
                        return !stack.isEmpty();
                    }

                    @Override
                    public T next() {
                        final T next = stack.pop();
                        for (T child = next.lastChild; child != null; child = child.previous) {
                            stack.push(child);
                        }
                        return next;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public Iterable<T> children() {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    private T t = firstChild;

                    @Override
                    public boolean hasNext() {
                        return t != null;
                    }

                    @Override
                    public T next() {
                        final T tt = t;
                        t = tt.next;
                        return tt;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public Iterable<T> effectiveChildren() {
        return new Iterable<T>() {

            @Override
            public Iterator<T> iterator() {
                return new Iterator<T>() {

                    private T t = firstEffectiveChild;

                    @Override
                    public boolean hasNext() {
                        return t != null;
                    }

                    @Override
                    public T next() {
                        final T tt = t;
                        t = tt.nextEffective;
                        return tt;
                    }

                    @Override
                    public void remove() {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }

    public int getChildCount() {
        return childCount;
    }

    @Override
    public T getChild(final int index) {
        int i = 0;
        T child = firstChild;
        while (i < index && child != null) {
            child = child.next;
            i++;
        }
        return child;
    }

    /**
     * Uses Method.equals, which Method does not override, so only the same Method instance
     * matches; returns null when no child matches.
     */
    @Override
    public T getChild(Object method) {
        for (T child : children()) {
            if (child.getMethod().equals(method)) {
                return child;
            }
        }
        return null;
    }

    public Object getLabel() {
        return getMethod();
    }

    /**
     * Returns -1 when the node is not a real child of this one.
     */
    @Override
    public int indexOfChild(final T child) {
        T cur = firstChild;
        int i = 0;
        while (cur != null) {
            if (cur.equals(child)) {
                return i;
            }
            cur = cur.next;
            i++;
        }
        return -1;
    }

    /**
     * Also true for a node marked by setAsRoot, whose parent links are then hidden while its depth
     * keeps its old value.
     */
    public boolean isRoot() {
        return isTempRoot || getParent() == null;
    }

    public void setAsRoot() {
        isTempRoot = true;
    }

    public void clearAsRoot() {
        isTempRoot = false;
    }
}
