/*
 * Builds and shows a demo frame holding a ZMultiplePagesPanel with three labelled pages. main
 * schedules the construction, and the constructor fills the panel and then packs the frame.
 */
package mcve;

import com.dalrivo.swing.ZMultiplePagesPanel;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class MultiplePages extends JFrame {

    public MultiplePages() {
        initComponents();
    }

    private void initComponents() {
        pagesPanel = new ZMultiplePagesPanel();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("ZMultiplePagesPanel");

        pagesPanel.addPage("Home", null, new JLabel("The home page", SwingConstants.CENTER));
        pagesPanel.addPage("Files", null, new JLabel("The files page", SwingConstants.CENTER));
        // ZMultiplePagesPanelTest expects a page added with false to have its button placed after
        // the glue filler, apart from the other buttons.
        pagesPanel.addPage("Settings", null, new JLabel("The settings page", SwingConstants.CENTER), false);
        getContentPane().add(pagesPanel);

        // The preferred size is set before pack, so pack sizes the frame to 400 by 300 rather than
        // to the labels' own sizes.
        setPreferredSize(new Dimension(400, 300));
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built and shown on the EDT.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new MultiplePages().setVisible(true);
            }
        });
    }
    private ZMultiplePagesPanel pagesPanel;
}
