/*
 * Runs Main.main in-process with System.out captured. It checks that a directory of dumps yields a
 * summary line and a deserializable tree file beside the directory, and that no argument yields
 * the usage text.
 */
package nz.co.dalralix.project.threaddump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nz.co.dalralix.project.cct.Detail;
import nz.co.dalralix.project.cct.Detail.DetailType;
import nz.co.dalralix.project.cct.Serializer;
import nz.co.dalralix.project.cct.Tree;

class MainTest {

  @TempDir
  Path dir;

  /**
   * System.out is put back in finally, so a throwing main never leaves later output going into
   * this buffer. UTF-8 on both the writing and the reading side keeps the captured text intact.
   */
  private static String run(String... args) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    try {
      Main.main(args);
    } finally {
      System.setOut(out);
    }
    return printed.toString(StandardCharsets.UTF_8);
  }

  @Test
  void foldsADirectoryOfDumpsIntoATreeFileBesideIt() throws Exception {
    Path dumps = Files.createDirectory(dir.resolve("dumps"));
    for (String name : new String[] { "dump1.txt", "dump2.txt" }) {
      try (InputStream input = MainTest.class.getResourceAsStream("/" + name)) {
        Files.copy(input, dumps.resolve(name));
      }
    }
    String printed = run(dumps.toString());
    // The printed output doubles as the failure message, so a mismatch shows everything Main
    // wrote.
    assertTrue(printed.contains("Processed 2 thread dumps of which 2 (100.000%) were active.  There were 2 active threads in total."), printed);

    Tree tree;
    // The tree is expected at dumps.pro beside the dumps directory, not inside it.
    try (InputStream input = new FileInputStream(new File(dir.toFile(), "dumps.pro"))) {
      tree = Serializer.deserialize(input);
    }
    Detail total = tree.getInclusive();
    // The nine samples split as 4 waiting, 2 runnable, 2 NET_IO and 1 blocked, which sums to 9. Of
    // these, 7 pass through java.lang.Thread.run.
    assertEquals(9, total.get(DetailType.TOTAL));
    assertEquals(4, total.get(DetailType.WAITING));
    assertEquals(2, total.get(DetailType.RUNNABLE));
    assertEquals(2, total.get(DetailType.NET_IO));
    assertEquals(1, total.get(DetailType.BLOCKED));
    assertEquals(7, tree.getMethod("java.lang.Thread", "run", "()").getInclusive().get(DetailType.TOTAL));
  }

  @Test
  void withoutADirectoryItPrintsItsUsage() throws Exception {
    // Trimming drops the line end that follows the printed usage.
    assertEquals("Usage: java -Xmx1024m -jar parser.jar <dir containing thread dumps>", run().trim());
  }
}
