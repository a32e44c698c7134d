import javax.microedition.lcdui.Graphics;

/**
 * Plain shape drawing shared by the screens.
 */
public final class Painter
{
    /** Fills a rounded box in color, with a black outline when outlined is set. */
    public static void fillRoundRect(Graphics g, int color, int x, int y, int width, int height, boolean outlined)
    {
        g.setColor(color);
        g.fillRoundRect(x, y, width, height, 8, 8);
        if(outlined)
        {
            g.setColor(0);
            // drawRoundRect covers one pixel more than its width and height, so the outline is
            // drawn one smaller to match the fill.
            g.drawRoundRect(x, y, width - 1, height - 1, 8, 8);
        }
    }
}
