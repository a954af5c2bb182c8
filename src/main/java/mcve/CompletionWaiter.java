/*
 * Reads a duration in milliseconds and, when GO is pressed, runs a SwingWorker that sleeps in 100
 * ms steps while setting its progress. When the worker finishes, done() writes "cleaning", sleeps
 * one second, writes the result and shows a dialog, printing the current thread and each stage to
 * standard output. The worker is passed to SwingWorkerCompletionWaiter with a title and a delay
 * before it is executed. main picks the Nimbus look and feel if installed and builds the frame on
 * the event dispatch thread.
 */
package mcve;

import com.dalrivo.swing.utilities.SwingWorkerCompletionWaiter;

import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class CompletionWaiter extends JFrame {

    public CompletionWaiter() {
        initComponents();
    }

    private void initComponents() {
        txtDuration = new JTextField();
        btnGO = new JButton();
        txtResult = new JTextField();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new FlowLayout());

        txtDuration.setText("1000");
        getContentPane().add(txtDuration);

        btnGO.setText("GO");
        btnGO.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btnGOActionPerformed(evt);
            }
        });
        getContentPane().add(btnGO);

        txtResult.setColumns(20);
        getContentPane().add(txtResult);

        pack();
    }

    private void btnGOActionPerformed(ActionEvent evt) {
        final long duration;
        // Non-numeric text is reported in the result field, and no worker is started.
        try {
            duration = Long.parseLong(txtDuration.getText());
        } catch (NumberFormatException ex) {
            txtResult.setText(ex.getMessage());
            return;
        }
        txtResult.setText(".." + duration + "..");
        SwingWorker<String, Integer> sw  = new SwingWorker<String, Integer>() {
                
            @Override
            protected String doInBackground() throws Exception {
                // Integer division truncates, so 1000 gives 10 steps and 250 gives 2; anything
                // under 100, or negative, gives 0 steps and skips the loop. The long-to-int cast
                // can wrap for very large durations.
                int steps = (int)(duration/100);
                for(int i=0; i< steps; i++){
                    Thread.sleep(100);
                    // The loop only runs when steps is positive, so there is no division by zero;
                    // with 10 steps, progress goes 0, 10, … 90, staying within SwingWorker's 0–100
                    // range.
                    this.setProgress((i*100)/steps);
                }
                // The loop tops out at (steps-1)*100/steps, so 100 is set explicitly once sleeping
                // ends.
                this.setProgress(100);
                return "Done";
            }

            @Override
            protected void done() {
                System.out.println("-- done() in "+
                        ( SwingUtilities.isEventDispatchThread() ? "EDT" : "non-EDT")
                        );
                String res;
                try {
                    // done() is invoked after the background work has ended, so get() returns at
                    // once; an exception thrown in doInBackground arrives wrapped, and its message
                    // becomes the displayed result.
                    res = get();
                    System.out.println("-- after get()");
                } catch (Exception ex) {
                    res = ex.getMessage();
                }
                txtResult.setText("cleaning");
                System.out.println("-- after writing \"cleaning\"");
                try {
                    // This sleep runs on whichever thread done() is on, as reported by the first
                    // print line.
                    Thread.sleep(1000);
                    System.out.println("-- after thread re-sleep");
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                txtResult.setText(res);
                System.out.println("-- after writing \"Done\"");
                JOptionPane.showMessageDialog(null, "Fini!");
                System.out.println("-- after Message Box");
            }
        };
        // Created before execute(), so it is constructed before the background work starts; the
        // instance is not kept in a field.
        new SwingWorkerCompletionWaiter(sw, "Waiting", SwingWorkerCompletionWaiter.DEFAULT_DELAY);
        sw.execute();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            // Stops at the first look and feel named Nimbus; if none matches, the default stays.
            // Any failure is only logged, and startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(CompletionWaiter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(CompletionWaiter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(CompletionWaiter.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(CompletionWaiter.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new CompletionWaiter().setVisible(true);
            }
        });
    }
    private javax.swing.JButton btnGO;
    private javax.swing.JTextField txtDuration;
    private javax.swing.JTextField txtResult;
}
