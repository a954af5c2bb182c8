/*
 * Drives SwingWorkerCompletionWaiter with workers that block on latches the test controls, so each
 * check knows whether the worker is still running. The checks cover the delayed dialog and wait
 * cursor, starting and stopping by hand, cancelling, and progress in the bar. tearDown releases
 * the worker and disposes every window, so a failed test leaves no blocked worker or open dialog
 * for the next one. The static helpers at the end are also used by the other Swing tests.
 */
package com.dalrivo.swing.utilities;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.junit.After;
import org.junit.Test;

public class SwingWorkerCompletionWaiterTest {

	/** Released by each test (or after it) to let its worker end. */
	private final CountDownLatch release = new CountDownLatch(1);
	/** Released to let the worker set its progress. */
	private final CountDownLatch progressNow = new CountDownLatch(1);
	private JFrame frame;

	@After
	public void tearDown() throws Exception {
		// Counted down before disposal, so a worker still parked on release can return.
		release.countDown();
		for (Window w : Window.getWindows()) onEdt(w::dispose);
	}

	/** A worker that sets the given progress (if any) once allowed, then waits until the test releases it. */
	private SwingWorker<String, Void> worker(int progress) {
		return new SwingWorker<String, Void>() {
			@Override protected String doInBackground() throws Exception {
				// A negative progress skips the progress step, so the worker only waits for
				// release.
				if (progress>=0) {
					progressNow.await();
					setProgress(progress);
				}
				release.await();
				return "ok";
			}
		};
	}

	/** A waiter whose owner is a panel in a shown frame. */
	private SwingWorkerCompletionWaiter waiter(SwingWorker<?, ?> worker, int delay) throws Exception {
		JPanel owner = new JPanel();
		onEdt(() -> {
			frame = new JFrame();
			frame.add(owner);
			frame.setVisible(true);
		});
		return new SwingWorkerCompletionWaiter(worker, "Working", delay, owner);
	}

	@Test
	public void dialogShowsOnlyWhenTheWorkerOutlivesTheDelayWithTheWaitCursorMeanwhile() throws Exception {
		SwingWorker<String, Void> quick = new SwingWorker<String, Void>() {
			@Override protected String doInBackground() throws Exception {
				Thread.sleep(50);
				return "ok";
			}
		};
		// Fifty ms of work against a 300 ms delay means the worker ends first. Even after 500 ms,
		// no dialog may have been built and the cursor must be back to default.
		SwingWorkerCompletionWaiter quickWaiter = waiter(quick, 300);
		quick.execute();
		quick.get();
		Thread.sleep(500);
		assertNull(quickWaiter.getWaitingDialog());
		assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());

		SwingWorker<String, Void> slow = worker(-1);
		SwingWorkerCompletionWaiter waiter = waiter(slow, 300);
		slow.execute();
		// The wait cursor is expected right away, while the 300 ms delay has not yet run out.
		waitFor(() -> frame.getCursor().getType()==Cursor.WAIT_CURSOR);
		assertNull(waiter.getWaitingDialog());
		waitForShownDialog(waiter);
		assertTrue(waiter.getWaitingDialog().isModal());
		assertSame(frame, waiter.getWaitingDialog().getOwner());

		release.countDown();
		waitFor(() -> !waiter.getWaitingDialog().isShowing());
		waitFor(() -> frame.getCursor().getType()==Cursor.DEFAULT_CURSOR);
	}

	@Test
	public void byHandWithNoDelayTheDialogShowsAtOnceAndAFinishedWaitNever() throws Exception {
		// With a null worker the waiter is driven only by startTheWait and stopTheWait. With a
		// zero delay the dialog already exists when startTheWait returns.
		SwingWorkerCompletionWaiter waiter = new SwingWorkerCompletionWaiter(null, "Working", 0);
		waiter.startTheWait();
		assertNotNull(waiter.getWaitingDialog());
		waitFor(() -> waiter.getWaitingDialog().isShowing());
		waiter.stopTheWait();
		waitFor(() -> !waiter.getWaitingDialog().isShowing());

		// Stopped in the same EDT event as started, before the dialog could be shown.
		SwingWorkerCompletionWaiter stoppedAtOnce = waiter(worker(-1), 0);
		onEdt(() -> {
			stoppedAtOnce.startTheWait();
			stoppedAtOnce.stopTheWait();
		});
		// An empty EDT task run after the pair lets any show queued by startTheWait execute before
		// the check.
		onEdt(() -> {});
		assertFalse(stoppedAtOnce.getWaitingDialog().isShowing());

		// A start after the stop does nothing.
		SwingWorkerCompletionWaiter stoppedFirst = waiter(worker(-1), 0);
		stoppedFirst.stopTheWait();
		stoppedFirst.startTheWait();
		assertNull(stoppedFirst.getWaitingDialog());

		// Stopped from the EDT while the timer thread builds the dialog.
		SwingWorkerCompletionWaiter stoppedWhileBuilt = new SwingWorkerCompletionWaiter(worker(-1), "Working", 50) {
			// Queueing stopTheWait and sleeping 300 ms before building makes the stop run on the
			// EDT during the build. The test then expects the finished dialog never to be shown.
			@Override protected void initDialog(String message) {
				SwingUtilities.invokeLater(this::stopTheWait);
				try {Thread.sleep(300);} catch (InterruptedException ex) {}
				super.initDialog(message);
			}
		};
		stoppedWhileBuilt.startTheWait();
		waitFor(() -> stoppedWhileBuilt.getWaitingDialog()!=null);
		onEdt(() -> {});
		// isDisplayable rather than isShowing: a dialog that had been shown and then merely hidden
		// would still be displayable and fail this check.
		assertFalse(stoppedWhileBuilt.getWaitingDialog().isDisplayable());
	}

	@Test
	public void cancelCancelsTheWorkerAndClosesTheDialog() throws Exception {
		SwingWorker<String, Void> worker = worker(-1);
		SwingWorkerCompletionWaiter waiter = waiter(worker, 0);
		worker.execute();
		waitForShownDialog(waiter);
		// setCancelable must throw once the dialog is shown. An assertion failing inside onEdt
		// reaches the test wrapped by invokeAndWait.
		onEdt(() -> assertThrows(IllegalStateException.class, () -> waiter.setCancelable(false)));
		onEdt(() -> find(waiter.getWaitingDialog(), AbstractButton.class, "Cancel").doClick());
		// The worker is still blocked on release, so only the default cancel can make isCancelled
		// true here.
		assertTrue(worker.isCancelled());
		waitFor(() -> !waiter.getWaitingDialog().isShowing());
	}

	@Test
	public void cancelActionRunsInsteadAndAFailingOneLetsTheWaitGoOn() throws Exception {
		SwingWorker<String, Void> worker = worker(-1);
		SwingWorkerCompletionWaiter waiter = waiter(worker, 0);
		int[] runs = {0};
		// The first run throws and the second succeeds, so one test covers both outcomes.
		waiter.setCancelAction(() -> {
			if (++runs[0]==1) throw new IllegalStateException("busy");
		});
		worker.execute();
		waitForShownDialog(waiter);
		AbstractButton cancel = find(waiter.getWaitingDialog(), AbstractButton.class, "Cancel");

		// Clicked through invokeLater, so the test thread does not wait for the click to finish
		// before it looks for the warning box.
		SwingUtilities.invokeLater(cancel::doClick);
		JDialog warning = waitForMessageBox("java.lang.IllegalStateException: busy");
		onEdt(() -> warning.setVisible(false));
		// After the failed action, the button is expected back to enabled with its Cancel text,
		// ready for a second try.
		waitFor(() -> cancel.isEnabled() && "Cancel".equals(cancel.getText()));

		onEdt(cancel::doClick);
		assertEquals(2, runs[0]);
		// A successful custom action only relabels the button; the worker is not cancelled and the
		// dialog stays up.
		assertEquals("Cancellation sent", cancel.getText());
		assertFalse(worker.isCancelled());
		assertTrue(waiter.getWaitingDialog().isShowing());
	}

	@Test
	public void notCancelableLeavesTheButtonOut() throws Exception {
		SwingWorker<String, Void> worker = worker(-1);
		SwingWorkerCompletionWaiter waiter = waiter(worker, 0);
		// Called before execute, while no dialog exists yet; the later setters are expected to
		// throw once the dialog is shown.
		waiter.setCancelable(false);
		worker.execute();
		waitForShownDialog(waiter);
		assertNull(find(waiter.getWaitingDialog(), AbstractButton.class, "Cancel"));
		assertThrows(IllegalStateException.class, () -> waiter.setCancelAction(() -> {}));
		assertThrows(IllegalStateException.class, () -> waiter.setProgressFollower(null));
	}

	@Test
	public void theWorkersProgressMovesTheBar() throws Exception {
		SwingWorker<String, Void> worker = worker(40);
		SwingWorkerCompletionWaiter waiter = waiter(worker, 100);
		worker.execute();
		waitForShownDialog(waiter);
		JProgressBar bar = find(waiter.getWaitingDialog(), JProgressBar.class, null);
		assertTrue(bar.isIndeterminate());
		progressNow.countDown();
		// The bar stays indeterminate until setProgress; the worker's 40 is then expected to show
		// as value 40.
		waitFor(() -> !bar.isIndeterminate() && bar.getValue()==40);
	}

	@Test
	public void followerAndDescriberFeedTheDialog() throws Exception {
		JProgressBar bar = followedBar(30, 120, "step 3");
		// 30 of 120 is expected to read 25, so the bar shows a percentage of the follower's
		// maximum.
		assertEquals(25, bar.getValue());
		assertFalse(bar.isIndeterminate());
		Container content = bar.getParent();
		JLabel description = find(content, JLabel.class, "step 3");
		assertNotNull(description);
		assertEquals(0, content.getComponentZOrder(description));

		// A zero maximum is expected to give a bar value of 0.
		assertEquals(0, followedBar(30, 0, null).getValue());
	}

	/** Shows a waiter fed by a follower (and a describer, for a non-null text) and returns its bar once refreshed. */
	private JProgressBar followedBar(int progress, int max, String text) throws Exception {
		SwingWorker<String, Void> worker = worker(-1);
		SwingWorkerCompletionWaiter waiter = new SwingWorkerCompletionWaiter(worker, null, 0);
		CountDownLatch refreshed = new CountDownLatch(1);
		waiter.setProgressFollower(new ProgressFollower() {
			@Override public int getProgress() {return progress;}
			@Override public int getMaxProgress() {
				// Only a call made on the EDT counts, so the latch opens when the dialog has been
				// refreshed there, not on a read from another thread.
				if (SwingUtilities.isEventDispatchThread()) refreshed.countDown();
				return max;
			}
		});
		if (text!=null) waiter.setProgressDescriber(() -> text);
		worker.execute();
		waitForShownDialog(waiter);
		assertTrue("refreshed on the EDT", refreshed.await(5, TimeUnit.SECONDS));
		Thread.sleep(100);
		return find(waiter.getWaitingDialog(), JProgressBar.class, null);
	}

	private static void waitForShownDialog(SwingWorkerCompletionWaiter waiter) throws Exception {
		waitFor(() -> waiter.getWaitingDialog()!=null && waiter.getWaitingDialog().isShowing());
	}

	// --- helpers shared with the other Swing tests

	public static void onEdt(Runnable r) throws Exception {
		// Runs the task directly when already on the EDT, where invokeAndWait would throw an
		// Error.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeAndWait(r);
	}

	public static void waitFor(BooleanSupplier condition) throws Exception {
		// Polls every 20 ms for up to 5 s, then fails the test.
		long end = System.currentTimeMillis()+5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis()>end) fail("condition not met within 5 s");
			Thread.sleep(20);
		}
	}

	/** The first component of that type in the tree (with that text, when given), or null. */
	public static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// Depth-first: a matching child wins before its own descendants and before its later
			// siblings.
			if (type.isInstance(child) && (text==null || text.equals(textOf(child)))) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container)child, type, text);
				if (found!=null) return found;
			}
		}
		return null;
	}

	private static String textOf(Component c) {
		if (c instanceof AbstractButton) return ((AbstractButton)c).getText();
		if (c instanceof JLabel) return ((JLabel)c).getText();
		return null;
	}

	/** Waits for a shown message box holding that message, and returns its dialog. */
	public static JDialog waitForMessageBox(Object message) throws Exception {
		JDialog[] box = {null};
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				JOptionPane pane = find((JDialog)w, JOptionPane.class, null);
				if (pane!=null && message.equals(pane.getMessage())) box[0] = (JDialog)w;
			}
			return box[0]!=null;
		});
		return box[0];
	}
}
