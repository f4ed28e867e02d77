package nz.co.dalralix.project.cct;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small trees in JProfiler's call-tree export form, read by the program's own JProfilerParser.
 */
public final class TreeFixtures {

	private TreeFixtures() {
	}

	/** One node: its method is className.methodName()V, with no call count. */
	public static String node(String className, String methodName, long selfTime, String... children) {
		return "<node leaf=\"" + (children.length == 0) + "\" class=\"" + className + "\" methodName=\"" + methodName
				+ "\" methodSignature=\"()V\" time=\"0\" count=\"0\" selfTime=\"" + selfTime + "\" thread=\"main\">"
				+ String.join("", children) + "</node>";
	}

	/** A whole export of these top-level nodes. */
	public static String xml(String... topLevel) {
		return "<tree>" + String.join("", topLevel) + "</tree>";
	}

	public static Tree parse(String... topLevel) throws Exception {
		return JProfilerParser.parse(new ByteArrayInputStream(xml(topLevel).getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * a.Main.main 10 { a.Work.run 40 { a.Util.calc 20 }, a.Util.calc 25, a.Log.debug 2 { a.Log.write 3 } }:
	 * 100 in all, and only a.Main.main is subsuming.
	 */
	public static Tree sample() throws Exception {
		return parse(node("a.Main", "main", 10,
				node("a.Work", "run", 40, node("a.Util", "calc", 20)),
				node("a.Util", "calc", 25),
				node("a.Log", "debug", 2, node("a.Log", "write", 3))));
	}

	/**
	 * The top-level method T reaches X through two chains of eleven methods each, and X calls a
	 * chain of twelve: X's common parent is T, twelve steps up, so X is subsuming like T.
	 */
	public static Tree deep() throws Exception {
		return parse(node("d.T", "top", 1, chain("d.A", 11, node("d.X", "x", 1, chain("d.C", 12, ""))),
				chain("d.B", 11, node("d.X", "x", 1, chain("d.C", 12, "")))));
	}

	/**
	 * Three top-level subtrees of k.Task.run: the second is the first's shape at twice the time,
	 * without k.B.io; the third shares only the root's own time.
	 */
	public static Tree klasses() throws Exception {
		return parse(node("k.Task", "run", 20, node("k.A", "work", 50), node("k.B", "io", 30)),
				node("k.Task", "run", 20, node("k.A", "work", 180)),
				node("k.Task", "run", 10, node("k.C", "other", 90)));
	}

	private static String chain(String className, int length, String end) {
		String result = end;
		for (int i = length; i > 0; i--) {
			result = node(className, "m" + i, 1, result);
		}
		return result;
	}

	public static File save(Tree tree, File file) throws Exception {
		try (OutputStream output = new FileOutputStream(file)) {
			Serializer.serialize(tree, output);
		}
		return file;
	}
}
