package arc.mf.client.gui.util;

import java.awt.Point;
import java.awt.Window;

/**
 * Places popup windows.
 */
public class PopupManager {

	/**
	 * Centres the popup over its owner, moved down and right by offset pixels, or centres it on the
	 * screen when there is no visible owner.
	 */
	public static void placeOver(Window owner, Window popup, int offset) {
		if (owner == null || !owner.isShowing()) {
			popup.setLocationRelativeTo(null);
			return;
		}
		popup.setLocationRelativeTo(owner);
		Point p = popup.getLocation();
		popup.setLocation(p.x + offset, p.y + offset);
	}

}
