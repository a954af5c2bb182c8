package com.dalrivo.swing;

import com.jidesoft.swing.JideButton;

/** The page button of a ZMultiplePagesPanel when JIDE is on the classpath.
 * In a file of its own, so the panel still loads where JIDE is absent.
 */
@SuppressWarnings("serial")
public class ZMultiplePagesPanelJideButton extends JideButton {
}
