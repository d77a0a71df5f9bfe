/*
 * Renders one network interface as a check box beside a read-only text pane that acts as its
 * label. The pane shows the display name in bold and, when the interface is found and up, a second
 * line listing its IP addresses. The check box cannot take focus, so the pane does: a click or the
 * space key on the pane toggles the box through doClick, and a 1-pixel border shows focus. Item
 * listeners that callers register go straight to the inner check box, and notes added later sit
 * between the display name and the address line.
 */
package com.tallarix.common.connection.rice.ui;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.InetAddress;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class SavedNetworkInterfaceIDItem extends JPanel implements ItemListener
{
	private static final long serialVersionUID = 1L;
	private NetworkInterfaceInfo networkInterfaceID = null;
	private JCheckBox checkBox = new JCheckBox();
	private JTextPane textPaneArea = new JTextPane();
	public static final String BOLD_STYLE = "bold";
	public static final String UNDERLINE_ITALIC_STYLE = "Italic_Underline";
	public static final String BOLD_RED_COLOR_STYLE = "red_bold";
	
	public SavedNetworkInterfaceIDItem(NetworkInterfaceInfo networkInterfaceID)
	{
		// Fails fast because the display name, and every later note offset, come from this object.
		if (networkInterfaceID == null)
		{
			throw new NullPointerException("networkInterfaceID can not be null");
		}
		this.networkInterfaceID = networkInterfaceID;

		// populate the text pane
		try
		{
			StyledDocument doc = textPaneArea.getStyledDocument();
			// Registers the named styles before any insert looks them up with getStyle.
			setStyle();

			doc.insertString(0, this.networkInterfaceID.getDisplayName(), doc.getStyle(BOLD_STYLE));
			StringBuffer displayText = new StringBuffer();
			if(networkInterfaceID.isFound() && networkInterfaceID.isUp()){
				boolean isFirst = true;
				for (InetAddress ipAddress : networkInterfaceID.getIPAddresses()) {
					if (isFirst) {
						isFirst = false;
						doc.insertString(doc.getLength(), "\n     ", null);
						doc.insertString(doc.getLength(), "IP addresses:", doc.getStyle(UNDERLINE_ITALIC_STYLE));
					} else {
						displayText.append(",");
					}
					displayText.append(" ");
					displayText.append(ipAddress.getHostAddress()); 
				}
			}
			doc.insertString(doc.getLength(), displayText.toString().trim(), null);

		} catch (BadLocationException e)
		{
		}
		textPaneArea.setEditable(false);
		textPaneArea.setBorder(BorderFactory.createEmptyBorder());
		textPaneArea.setOpaque(false);
		textPaneArea.setHighlighter(null);
		
		textPaneArea.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// doClick fires the box's item listeners just as a direct click would, then focus
				// moves to the pane so the border and the space key work.
				checkBox.doClick();
				if (!textPaneArea.isFocusOwner())
				{
					textPaneArea.requestFocusInWindow();
				}
			}
		});

		// An empty 1-pixel border matches the 1-pixel line border used on focus, so gaining focus
		// does not shift the text.
		textPaneArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		textPaneArea.addFocusListener(new FocusListener()
		{

			public void focusGained(FocusEvent e) {
				Color focusBorderColor = UIManager.getColor("CheckBox.focus");
				//Fall back to white if the look and feel defines no focus color.
				if (focusBorderColor == null) {
					focusBorderColor = Color.white;
				}
				textPaneArea.setBorder(BorderFactory.createLineBorder(focusBorderColor, 1));
			}

			public void focusLost(FocusEvent e)
			{
				textPaneArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
			}
		});

		textPaneArea.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (KeyEvent.VK_SPACE == e.getKeyCode())
				{
					checkBox.doClick();
				}
			}
		});

		// Keeping focus off the check box leaves the pane as the single focus target for each
		// item.
		checkBox.setFocusable(false);
		checkBox.addItemListener(this);
		
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		checkBox.setAlignmentY(Component.TOP_ALIGNMENT);
		add(checkBox);
		textPaneArea.setAlignmentY(Component.TOP_ALIGNMENT);
		Dimension dim = new Dimension();
		// Caps the width at the pane's preferred width and leaves the height free, so the
		// horizontal BoxLayout does not stretch the text across the row.
		dim.setSize(textPaneArea.getPreferredSize().getWidth(), Double.MAX_VALUE);
		textPaneArea.setMaximumSize(dim);
		textPaneArea.addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
			@Override
			public void ancestorResized(HierarchyEvent e) {
				// Invalidates on an ancestor resize so that this item's layout is recomputed along
				// with its parent.
				invalidate();
			}
		});
		add(textPaneArea);
	}

	private void setStyle()
	{
		StyledDocument doc = textPaneArea.getStyledDocument();
		Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
		Style s = doc.addStyle(BOLD_STYLE, def);
		StyleConstants.setForeground(s, UIManager.getDefaults().getColor("Panel.foreground"));
		StyleConstants.setBold(s, true);
		s = doc.addStyle(UNDERLINE_ITALIC_STYLE, def);
		StyleConstants.setItalic(s, true);
		StyleConstants.setUnderline(s, true);
		s = doc.addStyle(BOLD_RED_COLOR_STYLE, def);
		StyleConstants.setBold(s, true);
		StyleConstants.setForeground(s, Color.red);
	}

	public void setTextColor(Color color)
	{
		textPaneArea.setForeground(color);
	}
	
	private String previousNote = "";
	
	/**
	 * The note is inserted right after the display name. A previous note is removed first, but
	 * only if the text at that position still equals it. For a name of length 4 the note starts at
	 * offset 4, and a second call deletes the first note's characters there before inserting the
	 * new one.
	 */
	public void addNoteToDisplayName(String note, String style)
	{
		try
		{
			StyledDocument doc = textPaneArea.getStyledDocument();
			
			if (!previousNote.equals("") && (doc.getText(networkInterfaceID.getDisplayName().length(),
					previousNote.length()).equals(previousNote)))
			{
				doc.remove(networkInterfaceID.getDisplayName().length(), previousNote.length());
			}
			previousNote = note;
			doc.insertString(networkInterfaceID.getDisplayName().length(), previousNote, doc.getStyle(style));
		} catch (BadLocationException e)
		{
		}
	}

	/**
	 * Only the check box and the pane change; the panel's own enabled property is left as it was.
	 */
	public void setEnabled(boolean enabled) {
		checkBox.setEnabled(enabled);
		textPaneArea.setEnabled(enabled);
	}

	public void setSelected(boolean selected)
	{
		checkBox.setSelected(selected);
	}
	
	public NetworkInterfaceInfo getNetworkInterfaceInfo()
	{
		return networkInterfaceID;
	}
	
	public void removeItemListener(ItemListener listener)
	{
		checkBox.removeItemListener(listener);
	}
	
	public void addItemListener(ItemListener listener)
	{
		checkBox.addItemListener(listener);
	}
	
	public boolean isSelected()
	{
		return checkBox.isSelected();
	}

	/**
	 * Moves focus to the pane whenever the box toggles, so the focus border marks the item just
	 * changed.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		textPaneArea.requestFocus();
	}
}
