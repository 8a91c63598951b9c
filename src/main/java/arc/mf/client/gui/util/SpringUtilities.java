package arc.mf.client.gui.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid layouts for containers that use a SpringLayout.
 */
public class SpringUtilities {

	/**
	 * Lays out the first rows * cols children of parent, row by row, as a grid in which each
	 * column is as wide as its widest cell and each row as tall as its tallest (by their preferred
	 * sizes, so a grid laid out again after a change of cells fits the new cells). The grid starts at
	 * (initialX, initialY) with xPad between columns and yPad between rows, and the parent is sized
	 * to fit it.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		int n = Math.min(rows * cols, parent.getComponentCount());

		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				Component cell = cell(parent, r, c, cols, n);
				if (cell != null) {
					width = Spring.max(width, Spring.width(cell));
				}
			}
			for (int r = 0; r < rows; r++) {
				Component cell = cell(parent, r, c, cols, n);
				if (cell != null) {
					SpringLayout.Constraints cons = layout.getConstraints(cell);
					cons.setX(x);
					cons.setWidth(width);
				}
			}
			x = Spring.sum(x, width);
			if (c < cols - 1) {
				x = Spring.sum(x, Spring.constant(xPad));
			}
		}

		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				Component cell = cell(parent, r, c, cols, n);
				if (cell != null) {
					height = Spring.max(height, Spring.height(cell));
				}
			}
			for (int c = 0; c < cols; c++) {
				Component cell = cell(parent, r, c, cols, n);
				if (cell != null) {
					SpringLayout.Constraints cons = layout.getConstraints(cell);
					cons.setY(y);
					cons.setHeight(height);
				}
			}
			y = Spring.sum(y, height);
			if (r < rows - 1) {
				y = Spring.sum(y, Spring.constant(yPad));
			}
		}

		SpringLayout.Constraints pcons = layout.getConstraints(parent);
		pcons.setConstraint(SpringLayout.EAST, x);
		pcons.setConstraint(SpringLayout.SOUTH, y);
	}

	private static Component cell(Container parent, int row, int col, int cols, int n) {
		int i = row * cols + col;
		return i < n ? parent.getComponent(i) : null;
	}

}
