/*
 * Builds the MultiplePages frame on the EDT and checks that its panel starts on the Home page with
 * that page's button selected. The frame is disposed at the end.
 */
package mcve;

import static com.dalrivo.swing.utilities.SwingWorkerCompletionWaiterTest.*;
import static org.junit.Assert.*;

import com.dalrivo.swing.ZMultiplePagesPanel;

import org.junit.Test;

public class MultiplePagesTest {

    @Test
    public void startsOnTheFirstPage() throws Exception {
        onEdt(() -> {
            MultiplePages window = new MultiplePages();
            ZMultiplePagesPanel panel = find(window.getContentPane(), ZMultiplePagesPanel.class, null);
            assertEquals("Home", panel.getCurrentPage().getLabel());
            assertTrue(panel.getCurrentPage().getButton().isSelected());
            window.dispose();
        });
    }
}
