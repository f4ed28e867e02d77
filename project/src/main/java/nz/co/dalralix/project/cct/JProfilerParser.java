/*
 * Builds a Tree from an XML call-tree export by SAX parsing, with each element below the root
 * standing for one call node. The first start element only creates the Tree and swaps in a
 * NodeHandler. After that, each start element adds a child of the current node and descends into
 * it, and each end element completes that node's subtree and climbs back up. As a result, every
 * node finishes only after its children.
 */
package nz.co.dalralix.project.cct;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class JProfilerParser extends DefaultHandler {

	private interface Handler {
		void handleStart(final Attributes attributes);

		void handleEnd();
	}

	/**
	 * Handles only the root element's start, switching handler so every later event, including the
	 * root's end, goes to the NodeHandler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleStart(final Attributes attributes) {
			tree = new Tree();
			handler = new NodeHandler(tree);
		}

		@Override
		public void handleEnd() {
		}
	};

	private Tree tree = null;

	public static Tree parse(final InputStream file) throws ParserConfigurationException, SAXException, IOException {
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		final SAXParser parser = factory.newSAXParser();
		final JProfilerParser profiler = new JProfilerParser();
		parser.parse(file, profiler);
		return profiler.getTree();
	}

	private Tree getTree() {
		return tree;
	}

	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		handler.handleStart(attributes);
	}

	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		handler.handleEnd();
	}

	private static class NodeHandler implements Handler {
		private final Tree tree;
		private DetailNode currentNode;

		public NodeHandler(final Tree tree) {
			this.tree = tree;
			currentNode = tree;
		}

		@Override
		public void handleStart(final Attributes attributes) {
			// Attributes are read by position, not by name: positions 1 to 3 give class, method
			// and signature, and position 0 is not read.
			final String className = attributes.getValue(1);
			final String methodName = attributes.getValue(2);
			final String signature = attributes.getValue(3);

			final Method method = tree.getMethod(className, methodName, signature);
			int arg = 4;

			// An optional originalName attribute at position 4 shifts every following field by
			// one.
			if (attributes.getLocalName(arg).equals("originalName")) {
				arg++;
			}

			// Run time, call count, exclusive time and thread name follow in that order; a missing
			// or non-numeric value throws from parseLong or parseInt.
			final long runTime = Long.parseLong(attributes.getValue(arg++));
			final int callCount = Integer.parseInt(attributes.getValue(arg++));
			final long exclusiveTime = Long.parseLong(attributes.getValue(arg++));
			final String threadName = attributes.getValue(arg++);
			final DetailNode child = new DetailNode(method, currentNode, callCount, runTime, exclusiveTime, threadName);
			child.attach();
			currentNode = child;
		}

		@Override
		public void handleEnd() {
			// When the root element ends, currentNode is the tree itself, so it is completed but
			// neither registered with a Method nor climbed from.
			currentNode.subtreeComplete();
			if (currentNode != tree) {
				// Registered only after subtreeComplete, so the node handed over already has its
				// inclusive detail.
				currentNode.getMethod().addNode(currentNode);
				currentNode = currentNode.getParent();
			}
		}

	}

}
