/*
 * Serialises the sample fixture into memory with Serializer and reads it back. The test then
 * checks that size, height, inclusive time, method count, the node order in subTree and each
 * node's method and times all come back unchanged.
 */
package nz.co.dalralix.project.cct;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Iterator;

import org.junit.jupiter.api.Test;

class SerializerTest {

	@Test
	void roundTripKeepsEveryNodeWithItsMethodAndDetails() throws Exception {
		Tree tree = TreeFixtures.sample();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The count that serialize returns for sample is fixed at 6.
		assertEquals(6, Serializer.serialize(tree, bytes));

		Tree read = Serializer.deserialize(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals(tree.getSize(), read.getSize());
		assertEquals(tree.getHeight(), read.getHeight());
		assertEquals(tree.getInclusive(), read.getInclusive());
		assertEquals(tree.getMethods().size(), read.getMethods().size());
		// Both trees are walked in lockstep, so node order must survive the round trip. Methods
		// are compared by their string form, not as objects.
		Iterator<DetailNode> readNodes = read.subTree().iterator();
		for (DetailNode node : tree.subTree()) {
			DetailNode other = readNodes.next();
			assertEquals(String.valueOf(node.getMethod()), String.valueOf(other.getMethod()));
			assertEquals(node.getExclusive(), other.getExclusive());
			assertEquals(node.getInclusive(), other.getInclusive());
		}
		// The read tree still groups calc's two occurrences under one Method.
		assertEquals(2, read.getMethod("a.Util", "calc", "()V").getNodeCount());
	}
}
