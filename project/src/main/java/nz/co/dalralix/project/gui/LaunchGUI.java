/*
 * Entry point that opens the file named by the first argument, or else one picked in a chooser
 * that starts at the frame's default directory, in a frame showing TOTAL detail.
 */
package nz.co.dalralix.project.gui;

import java.io.File;

import javax.swing.JFileChooser;

import nz.co.dalralix.project.cct.Detail;

/**
 * Launch the system.
 */
public class LaunchGUI {

    public static void main(String[] args) throws Exception {
        System.setProperty("apple.laf.useScreenMenuBar", "true"); // Use the menu bar on top rather than the window

        File file = null;
        if (args.length == 0) {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setCurrentDirectory(new File(ProJectFrame.PATHNAME));
            int retVal = fileChooser.showOpenDialog(null);
            if (retVal == JFileChooser.APPROVE_OPTION) {
                file = fileChooser.getSelectedFile();
            }
        } else {
            String name = args[0];
            file = new File(name);
        }
        // Stays null when the chooser is cancelled, so main returns without opening a frame.
        if (file != null) {
            ProJectFrame.open(file, Detail.DetailType.TOTAL);
        }
    }
}
