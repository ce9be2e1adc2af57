package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The sound prompt shown at start (GameScreen state 2). select turns sound on and back turns it
 * off; getSelection then reports that choice once (1 on, 2 off) and 3, go on, after it.
 */
public class Menu {
    /**
     * The choice is static, so constructing a Menu clears it for everyone.
     */
    private static int selection;

    public Menu() {
        selection = 0;
    }

    public static void select() {
        // Only the first answer counts; later presses are ignored.
        if (selection == 0)
            selection = 1;
    }

    public static void back() {
        if (selection == 0)
            selection = 2;
    }

    public static int getSelection() {
        int choice = selection;
        // 1 or 2 is reported once, then 3 from then on. Before any answer the result is 0.
        if (choice == 1 || choice == 2)
            selection = 3;
        return choice;
    }

    public static void draw(Graphics g, int width, int height) {
        // These are the MIDP system face, plain style and small size.
        Font font = Font.getFont(0, 0, 8);
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // The question sits one line above the centre.
        g.drawString("Enable sound?", width / 2, height / 2 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString("Yes", 0, height, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("No", width, height, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
