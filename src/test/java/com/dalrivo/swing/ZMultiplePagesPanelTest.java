/*
 * Checks ZMultiplePagesPanel from outside: the order of buttons and cards, the current and
 * selected page, and the order of focus, creation and action calls during a switch. Each page
 * component is a LoggingLabel that appends to the shared log. The veto field makes losingMPFocus
 * refuse a change. Panel work runs on the EDT through onEdt.
 */
package com.dalrivo.swing;

import static com.dalrivo.swing.utilities.SwingWorkerCompletionWaiterTest.onEdt;
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;

import org.junit.Test;

public class ZMultiplePagesPanelTest {

	/**
	 * Entries read '<label text> <call>', so one list records the call order across all pages of a
	 * test.
	 */
	private final List<String> log = new ArrayList<String>();
	private boolean veto = false;

	/** A page component that logs the calls it gets. */
	@SuppressWarnings("serial")
	private class LoggingLabel extends JLabel implements ZMultiplePagesPanel.MultiplePageComponent, ZMultiplePagesPanel.DifferedCreation {
		private boolean created = false;
		LoggingLabel(String name) {super(name);}
		/**
		 * Fails the test, because the panel is expected to use the form with the action command,
		 * even when it passes null.
		 */
		@Override public void gainMPFocus() {fail("the form with the action command is called");}
		@Override public void gainMPFocus(String actionCommand) {log.add(getText()+" gain "+actionCommand);}
		@Override public void lostMPFocus() {log.add(getText()+" lost");}
		@Override public boolean losingMPFocus() {log.add(getText()+" losing"); return !veto;}
		@Override public void create() {created = true; log.add(getText()+" create");}
		@Override public boolean isCreated() {return created;}
	}

	private ZMultiplePagesPanel panel;
	private ZMultiplePagesPanel.Page one, two, bottom, empty;

	private void addPages() {
		panel = new ZMultiplePagesPanel();
		one = panel.addPage("One", null, new LoggingLabel("one"));
		// Two overrides actionPerformed with a log entry, so the log shows where the action falls
		// within a switch.
		two = panel.addPage(new ZMultiplePagesPanel.Page(panel, "Two", null, new LoggingLabel("two")) {
			@Override public void actionPerformed(ActionEvent e) {log.add("two action");}
		});
		bottom = panel.addPage("Bottom", null, new LoggingLabel("bottom"), false);
		// A null component; the test expects an EmptyPanel card for it.
		empty = panel.addPage("Empty", null, null);
	}

	private Container buttons() {return (Container)panel.getComponent(0);}
	private Container cards() {return (Container)panel.getComponent(1);}

	@Test
	public void addedPagesStandAroundTheGlueAndTheFirstIsSelected() throws Exception {
		onEdt(this::addPages);
		assertSame(one.getButton(), buttons().getComponent(0));
		assertSame(two.getButton(), buttons().getComponent(1));
		assertSame(empty.getButton(), buttons().getComponent(2));
		// Index 3 is the glue filler; bottom, added with false, comes after it even though empty
		// was added later.
		assertTrue(buttons().getComponent(3) instanceof Box.Filler);
		assertSame(bottom.getButton(), buttons().getComponent(4));
		assertEquals(4, cards().getComponentCount());
		assertTrue(cards().getComponent(3).getClass().getSimpleName().equals("EmptyPanel"));

		assertSame(one, panel.getCurrentPage());
		assertTrue(one.getButton().isSelected());
		assertTrue(one.getComponent().isVisible());
		// Adding the first page creates and focuses it at once, with a null action command.
		assertEquals(Arrays.asList("one create", "one gain null"), log);
		assertTrue(one.getButton() instanceof ZMultiplePagesPanelJideButton);
		try {
			new ZMultiplePagesPanel.Page(null, "None", null, null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("Panel cannot be null", e.getMessage());
		}
	}

	@Test
	public void switchingMovesFocusSelectionAndCardAndCreatesOnce() throws Exception {
		onEdt(() -> {
			addPages();
			log.clear();
			two.getButton().doClick();
		});
		// Expected order: the old page is asked, the new one is created, its action runs, and only
		// then does the old page lose focus. A button click passes the page id as the command.
		assertEquals(Arrays.asList("one losing", "two create", "two action", "one lost", "two gain "+two.getId()), log);
		assertSame(two, panel.getCurrentPage());
		assertFalse(one.getButton().isSelected());
		assertTrue(two.getButton().isSelected());
		assertTrue(two.getComponent().isVisible());
		assertFalse(one.getComponent().isVisible());

		log.clear();
		onEdt(() -> {
			one.select();
			two.select("cmd");
		});
		// Two is not created again since isCreated now returns true. One's select logs no action,
		// because only two overrides actionPerformed.
		assertEquals(Arrays.asList("two losing", "two lost", "one gain null", "one losing", "two action", "one lost", "two gain cmd"), log);
	}

	@Test
	public void vetoedDisabledOrHiddenPagesAreIgnored() throws Exception {
		ZMultiplePagesPanel.Page[] hidden = {null};
		onEdt(() -> {
			addPages();
			hidden[0] = panel.addPage(new ZMultiplePagesPanel.Page(panel, "Hidden", null, new LoggingLabel("hidden")) {
				@Override public boolean canBeShown() {return false;}
			});
			log.clear();
			veto = true;
			two.select();
			veto = false;
			bottom.setEnabled(false);
			bottom.select();
			hidden[0].select();
		});
		// Only the vetoed switch reaches the current page; the disabled and the hidden page leave
		// no entry, not even a losing call.
		assertEquals(Arrays.asList("one losing"), log);
		assertSame(one, panel.getCurrentPage());
		assertTrue(one.getButton().isSelected());
		assertFalse(two.getButton().isSelected());
		assertTrue(one.getComponent().isVisible());

		// A page without a component moves the selection only.
		onEdt(empty::select);
		assertSame(empty, panel.getCurrentPage());
		assertTrue(empty.getButton().isSelected());
		assertFalse(one.getButton().isSelected());
		assertTrue(one.getComponent().isVisible());
	}
}
