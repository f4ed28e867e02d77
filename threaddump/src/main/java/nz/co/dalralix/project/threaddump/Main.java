/*
 * Takes a directory of thread dump files from the one command-line argument, builds a call tree
 * from all of them through Parser.parseDumps, and serialises that tree to a file next to the
 * directory.
 */
package nz.co.dalralix.project.threaddump;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import nz.co.dalralix.project.cct.Serializer;
import nz.co.dalralix.project.cct.Tree;

public class Main {

  public static void main(String[] args) throws IOException {
    // Any argument count other than one prints usage and exits without parsing.
    if (args.length != 1) {
      System.out.println("Usage: java -Xmx1024m -jar parser.jar <dir containing thread dumps>");
      return;
    }

    File threadDumpsDir = new File(args[0]);

    System.out.println("Parsing dumps from dir: " + threadDumpsDir.getAbsolutePath());

    Tree tree = Parser.parseDumps(threadDumpsDir);

    // The output sits beside the input directory, e.g. "dumps/run1" gives "dumps/run1.pro"; for a
    // bare name with no parent, File(null, name) resolves it against the working directory.
    File treeFile = new File(threadDumpsDir.getParentFile(), threadDumpsDir.getName() + ".pro");

    // Try-with-resources closes the stream even when serialize throws.
    try(OutputStream os = new FileOutputStream(treeFile)) {
      Serializer.serialize(tree, os);
    }
    System.out.println("Serialised to file: " + treeFile.getAbsolutePath());
  }

}
