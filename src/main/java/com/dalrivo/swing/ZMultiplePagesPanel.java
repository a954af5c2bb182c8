/*
 * Builds a panel with a vertical column of page buttons on the left and a CardLayout in the
 * centre, where each Page pairs one button with one card named by the page id. A button click and
 * Page.select both end in the panel's actionPerformed. That method lets the current page's
 * component veto leaving, creates a DifferedCreation component the first time its page is chosen,
 * then swaps the button selection, the card and the focus callbacks. The first page added is
 * selected at once.
 */
package com.dalrivo.swing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

@SuppressWarnings("serial")

public class ZMultiplePagesPanel extends JComponent {

	/**
	 * actionPerformed calls create only while isCreated returns false, under a wait cursor, before
	 * the page's hook runs and its card is shown.
	 */
	public interface DifferedCreation {
		// Can use if needed
		public void create();
		public boolean isCreated() ;
	} 

	/**
	 * When a page is chosen, losingMPFocus is asked first, and false aborts the switch. If the
	 * switch goes ahead, lostMPFocus is called on the old component and then gainMPFocus on the
	 * new one.
	 */
	public static interface MultiplePageComponent {
		// You can (if you want !) implement that class, and then it should respond 
		// to the following calls

		// configures the component as the local struct allows (shown actions...)
		public void gainMPFocus();

		// configures the component as the local struct allows (shown actions...)
		// based on the ActionCommand
		public default void gainMPFocus(String actionCommand) {
			gainMPFocus();
		}

		public void lostMPFocus(); // removes any menus/toolbars for this page

		// queries the componetn to see if it can lose the focus (ie canceling changes)
		// if return false, the component is not appropriate to be switched
		//   (a message should be displayed!) !!
		public boolean losingMPFocus();
	}	

	public static class Page {
		protected Icon icon=null;
		protected String label=null;
		protected JComponent component=null;
		protected final JButton button;
		protected boolean enabled=true;
		protected final String id;
		protected final ZMultiplePagesPanel panel;

		
		public Page(final ZMultiplePagesPanel panel,final String label,final Icon icon,final JComponent component) {
			if (panel==null) throw new NullPointerException("Panel cannot be null");
			// Ids come from the pre-incremented panel counter, so the first page gets "1" and the
			// next "2". Each id is used both as the button's action command and as the card name.
			this.panel=panel; id=String.valueOf(++panel.pageUniqueIdCounter);
			setComponent(component);
			
			JButton tmpButton=null;
			// The Jide subclass is used only if the Jide class loads; any exception falls back to
			// a plain JButton, and finally assigns the final field exactly once.
			try {
				Class.forName("com.jidesoft.swing.JideButton");
				tmpButton=new ZMultiplePagesPanelJideButton();
			} catch(Exception e) {
				tmpButton=new JButton();
			} finally {
				button = tmpButton;
			}

			button.setDefaultCapable(false);
			button.setFocusPainted(false);
			button.setMargin(new Insets(5,5,5,5));
			button.setActionCommand(id);
			button.setBorderPainted(false);
			button.setOpaque(false);
			button.setContentAreaFilled(true);
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			button.setAlignmentX(0.5f);		
			setIcon(icon);
			setLabel(label);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					panel.actionPerformed(Page.this, e);
				}
			});
		}
		public void select() {select(null);}
		/**
		 * The synthetic event carries only the given command (null for select()), and that command
		 * is what gainMPFocus(String) receives.
		 */
		public void select(String actionCommand) {
			panel.actionPerformed(this, new ActionEvent(this, 0, actionCommand));
		}
		public Icon getIcon() {return icon;}
		public String getLabel() {return label;}
		public JComponent getComponent() {return component;}
		public String getId() {return id;}
		public boolean isEnabled() {return enabled;}
		//To override
		public void actionPerformed(ActionEvent e) {}
		public boolean canBeShown() {return true;}

		public AbstractButton getButton() {return button;}
		public void setIcon(Icon icon) {this.icon=icon;button.setIcon(icon);}
		public void setLabel(String label) {	
			this.label=label;
			button.setText(label);
			button.setToolTipText(label);			
		}
		public void setComponent(JComponent component) {this.component=component;}
		public void setEnabled(boolean enabled) {
			this.enabled=enabled;
			button.setEnabled(enabled);
			if (!enabled && panel.currentpage==this) {
			}
		}
	}

	private List<Page> pages;
	private Page currentpage;
	private JPanel buttonspanel;
	private JPanel mainpanel;
	private int pageUniqueIdCounter =0;

	/**
	 * One more than the index of the vertical glue in buttonspanel. It starts at 1 because the
	 * glue sits at index 0.
	 */
	private int vgluepos=1;

	public ZMultiplePagesPanel() {
		super(); 
		setLayout(new BorderLayout());
		setOpaque(true);
		setBackground(Color.pink);
		buttonspanel=new JPanel();
		buttonspanel.setLayout(new BoxLayout(buttonspanel, BoxLayout.PAGE_AXIS));
		buttonspanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(
								BorderFactory.createEmptyBorder(0, 0, 0, 5),
								BorderFactory.createBevelBorder(BevelBorder.LOWERED)),
								BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		buttonspanel.setBackground(Color.white);			
		buttonspanel.add(Box.createVerticalGlue());
		add(buttonspanel, BorderLayout.LINE_START);

		mainpanel=new JPanel(new CardLayout());
		add(mainpanel, BorderLayout.CENTER);

		pages=new ArrayList<Page>();
		currentpage=null;
	}

	public Page addPage(String label, Icon icon, JComponent component) {return addPage(label, icon, component, true);}
	public Page addPage(String label, Icon icon, JComponent component, boolean top) {
		return addPage(new Page(this, label, icon, component), top);
	}

	public Page addPage(Page page) {return addPage(page, true);}
	public Page addPage(Page page, boolean top) {
		assert page!=null;
		pages.add(page);
		// A top page goes just above the glue, and a bottom page goes at the end, below it. The
		// first top page is inserted at 0 and the glue moves to 1 (vgluepos becomes 2); the second
		// top page goes in at 1.
		int pos = top?vgluepos++-1 : buttonspanel.getComponentCount();
		buttonspanel.add(page.getButton(), pos);
		// A null component still gets a placeholder card so that every id has a card.
		mainpanel.add(page.getComponent()!=null?page.getComponent():new EmptyPanel(), page.getId());
		// If that selection is refused (page disabled or canBeShown false), currentpage stays null
		// and the next page added tries again.
		if (currentpage==null) page.select();
		return page;
	}

	public Page getCurrentPage() {return currentpage;}
  
	protected void actionPerformed(Page page, ActionEvent e) {
		assert page != null;
		if (!page.isEnabled()) return;
		if (!page.canBeShown()) return;
		String actionCommand = e.getActionCommand();

		// A false answer leaves everything unchanged, including the current button and card.
		if (currentpage!=null && currentpage.component instanceof MultiplePageComponent && !((MultiplePageComponent)currentpage.component).losingMPFocus()) {
			return;
		}
		if (page.component instanceof DifferedCreation && !((DifferedCreation)page.component).isCreated()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			((DifferedCreation)page.component).create();
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		page.actionPerformed(e);
		if (currentpage!=null) {
			if (currentpage.component instanceof MultiplePageComponent) ((MultiplePageComponent)currentpage.component).lostMPFocus();
			currentpage.button.setSelected(false);
		}
		page.button.setSelected(true);
		// With no component, the button is still selected and currentpage is updated, but the
		// previous card stays visible.
		if (page.component!=null) {
			((CardLayout)mainpanel.getLayout()).show(mainpanel, page.getId());
			if (page.component instanceof MultiplePageComponent) ((MultiplePageComponent)page.component).gainMPFocus(actionCommand);
		}
		currentpage = page;
	}

	/**
	 * Shown only if its card is reached in some way other than actionPerformed, which skips null
	 * components.
	 */
	private class EmptyPanel extends JPanel {
		public EmptyPanel() {
			super(new BorderLayout());
			add(new JLabel("EmptyPanel -- Should never be seen"));
		}
	}
}
