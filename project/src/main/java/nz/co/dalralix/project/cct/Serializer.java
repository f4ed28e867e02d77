/*
 * Writes a context tree to a binary stream and reads it back, using DataOutputStream and
 * DataInputStream. The stream holds a version int and then the tree's children in pre-order: for
 * each node its class name, method name and signature as UTF strings, its exclusive detail, then
 * its child count and children. The tree's own method and detail are not written. Reading rebuilds
 * each node under its parent, then completes its subtree and adds it to its Method from the bottom
 * up.
 */
package nz.co.dalralix.project.cct;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Serializer {

    /**
     * Checked on read only by an assert, which runs only when assertions are enabled.
     */
    private static final int VERSION = 1;

    public static int serialize(final Tree tree, final OutputStream output) throws IOException {
        final DataOutputStream os = new DataOutputStream(output);
        os.writeInt(VERSION);
        return serializeChildren(os, tree);
    }

    private static int serialize(final DataOutputStream os, final DetailNode node) throws IOException {
        serializeMethod(os, node.getMethod());
        serializeDetail(os, node.getExclusive());
        return serializeChildren(os, node);
    }

    /**
     * Returns the number of nodes written below node. Example: two children, one of them with
     * three leaf children, give 2 + 3 = 5.
     */
    private static int serializeChildren(final DataOutputStream os, DetailNode node) throws IOException {
        int count = 0;
        final int childCount = node.getChildCount();
        os.writeInt(childCount);
        for (DetailNode c : node) {
            count += serialize(os, c);
        }
        return childCount + count;
    }

    private static void serializeMethod(final DataOutputStream os, final Method method) throws IOException {
        os.writeUTF(method.getClassName());
        os.writeUTF(method.getMethodName());
        os.writeUTF(method.getSignature());
    }

    /**
     * A single true boolean stands for a detail with all zeros; otherwise one long per DetailType
     * follows in enum order, so reordering or adding types changes the format.
     */
    private static void serializeDetail(final DataOutputStream os, final Detail detail) throws IOException {
        if (detail.isAllZeros()) {
            os.writeBoolean(true);
        } else {
            os.writeBoolean(false);
            final Detail.DetailType[] types = Detail.DetailType.values();
            for (Detail.DetailType type : types) {
                os.writeLong(detail.get(type));
            }
        }
    }

    public static Tree deserialize(final InputStream input) throws IOException {
        final DataInputStream is = new DataInputStream(input);
        final int version = is.readInt();
        assert version == VERSION;
        final Tree tree = new Tree();
        deserializeChildren(is, tree, tree);
        tree.subtreeComplete();
        return tree;
    }

    /**
     * The order matters: the node needs its parent at construction for depth and effective parent,
     * subtreeComplete needs the children read first, and Method.addNode reads the finished height
     * and children.
     */
    private static void deserialize(final DataInputStream is, final Tree tree, final DetailNode parent) throws IOException {
        final Method method = deserializeMethod(is, tree);
        final Detail detail = deserializeDetail(is);
        final DetailNode node = new DetailNode(method, parent, detail);
        node.attach();
        deserializeChildren(is, tree, node);
        node.subtreeComplete();
        node.getMethod().addNode(node);
    }

    private static Method deserializeMethod(final DataInputStream is, final Tree tree) throws IOException {
        final String className = is.readUTF();
        final String methodName = is.readUTF();
        final String signatre = is.readUTF();
        return tree.getMethod(className, methodName, signatre);
    }

    private static Detail deserializeDetail(final DataInputStream is) throws IOException {
        final boolean zeros = is.readBoolean();
        if (zeros) {
            // Every all-zero node gets this one shared instance rather than a new Detail.
            return Detail.ALL_ZEROS;
        } else {
            final Detail detail = new Detail();
            final Detail.DetailType[] types = Detail.DetailType.values();
            for (Detail.DetailType type : types) {
                detail.set(type, is.readLong());
            }
            return detail;
        }
    }

    private static void deserializeChildren(final DataInputStream is, final Tree tree, final DetailNode node) throws IOException {
        final int childCount = is.readInt();
        for (int i = 0; i < childCount; i++) {
            deserialize(is, tree, node);
        }
    }
}
