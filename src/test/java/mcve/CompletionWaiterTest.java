/*
 * Runs the CompletionWaiter demo end to end. It finds the shown window by polling, enters a
 * duration, clicks GO, and follows the result field and the Waiting dialog through the run until
 * the Fini! box closes. Text fields are reached by their index in the content pane, so the test
 * depends on that layout.
 */
package mcve;

import static com.dalrivo.swing.utilities.SwingWorkerCompletionWaiterTest.*;
import static org.junit.Assert.*;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

public class CompletionWaiterTest {

    @After
    public void tearDown() throws Exception {
        for (Window w : Window.getWindows()) onEdt(w::dispose);
    }

    /** The Waiting dialog, if one is shown. */
    private static JDialog waitingDialog() {
        for (Window w : Window.getWindows()) {
            // The Waiting label is how the test tells the waiting dialog apart from the Fini!
            // message box.
            if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JLabel.class, "Waiting") != null) {
                return (JDialog) w;
            }
        }
        return null;
    }

    @Test
    public void goRunsTheWorkerUnderTheWaitingDialog() throws Exception {
        CompletionWaiter.main(new String[0]);
        CompletionWaiter[] window = {null};
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof CompletionWaiter && w.isShowing()) window[0] = (CompletionWaiter) w;
            }
            return window[0] != null;
        });
        JTextField duration = (JTextField) window[0].getContentPane().getComponent(0);
        JButton go = find(window[0], JButton.class, "GO");
        JTextField result = (JTextField) window[0].getContentPane().getComponent(2);
        assertEquals("1000", duration.getText());

        onEdt(() -> {
            duration.setText("2500");
            go.doClick();
        });
        // The result field already reads ..2500.. when the click returns, before the run ends.
        assertEquals("..2500..", result.getText());
        // 1.5 s into the 2.5 s run the dialog is still expected to be absent; it appears only
        // later.
        Thread.sleep(1500);
        assertNull(waitingDialog());
        waitFor(() -> waitingDialog() != null);
        JProgressBar bar = find(waitingDialog(), JProgressBar.class, null);
        assertNotNull(find(waitingDialog(), JButton.class, "Cancel"));
        waitFor(() -> !bar.isIndeterminate() && bar.getValue() > 0);

        // The field is expected to read cleaning before the Fini! box appears, and Done while that
        // box is up.
        waitFor(() -> "cleaning".equals(result.getText()));
        JDialog fini = waitForMessageBox("Fini!");
        assertEquals("Done", result.getText());
        onEdt(() -> fini.setVisible(false));
        waitFor(() -> waitingDialog() == null);
    }
}
