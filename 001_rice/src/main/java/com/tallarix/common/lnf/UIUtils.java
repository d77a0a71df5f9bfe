package com.tallarix.common.lnf;

import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * Applies the look and feel's formats to panels. A look and feel defines a format by putting a
 * border under the format's key in its defaults.
 */
public class UIUtils {
	/** Defaults key of the border of a panel at the bottom of a page. */
	public static final String BOTTOM_PANEL_BORDER = "BottomPanel.border";
	/** Defaults key of the border of a panel set inside another. */
	public static final String INSET_PANEL_BORDER = "InsetPanel.border";

	/**
	 * @return True when the look and feel has a bottom panel format and it was applied.
	 */
	public static boolean formatBottomJPanel(JPanel panel) {
		return format(panel, BOTTOM_PANEL_BORDER);
	}

	/**
	 * @return True when the look and feel has an inset panel format and it was applied.
	 */
	public static boolean formatInsetJPanel(JPanel panel) {
		return format(panel, INSET_PANEL_BORDER);
	}

	private static boolean format(JPanel panel, String key) {
		// Null when the look and feel has no value for the key, or the value is not a Border; the
		// panel's border is then left unchanged. The value is read at each call, so a panel keeps
		// the border it got when it was formatted.
		Border border = UIManager.getBorder(key);
		if (border == null) {
			return false;
		}
		panel.setBorder(border);
		return true;
	}
}
