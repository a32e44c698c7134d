import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A sprite bank and its text drawing. No art ships with the game, so every sprite is a blank
 * placeholder whose frames draw nothing; text is drawn with the platform font, the palette number
 * picking the colour.
 */
public final class Sprite
{
    /** Text colour for each palette number. */
    static final int[] palette = {
        0xffffff, 0x801010, 0x101010, 0x101010, 0x102060, 0xa01010, 0x101010, 0x101010, 0x1030a0, 0x101010,
        0xc00000
    };
    static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Pixels of the font's line above its capitals. */
    static final int aboveCapitals = 3;
    /** Width of the last string passed to measure. */
    public static int lastWidth;
    /** Extra pixels between the lines of a text box. */
    public static int lineGap = 1;
    public static boolean scrollEnabled = true;
    public byte[] imageData;
    public int lineHeight;
    int color;

    public Sprite(byte[] data, int paletteMask)
    {
        imageData = data;
        lineHeight = font.getHeight();
        // A new sprite starts on palette 6, the dark colour that gets the light edge.
        setPalette(6);
    }

    /** Placeholders have no frames to decode. */
    public void prepare(int frames, boolean cache)
    {
    }

    public void setPalette(int number)
    {
        // Numbers outside the table draw in black.
        color = number >= 0 && number < palette.length ? palette[number] : 0;
    }

    /** Placeholders keep no cached frames. */
    public static void flushCache()
    {
    }

    public void measure(String text)
    {
        lastWidth = font.stringWidth(text);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b)
    {
    }

    public void drawAnimFrame(Graphics g, int anim, int x, int y, int flags, int a, int b)
    {
    }

    public void drawAnimation(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b)
    {
    }

    /**
     * Anchors are MIDP's; a vertical centre is turned into a top anchor, and 0 or 1 mean top. The
     * layouts place a line's capitals at its top, so the space the platform font keeps above them
     * is taken off.
     */
    public void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        if(text == null)
            return;
        // Example: with a font height of 14, VCENTER at y 100 gives a top of 93, and taking off
        // aboveCapitals gives 90.
        if((anchor & Graphics.VCENTER) != 0)
            y -= font.getHeight() / 2;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= font.getHeight();
        int horizontal = anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER);
        // Only the horizontal bits pass on; the vertical anchor is always TOP, because y was
        // already moved.
        int textAnchor = (horizontal == 0 ? Graphics.LEFT : horizontal) | Graphics.TOP;
        y -= aboveCapitals;
        g.setFont(font);
        // The test is on the colour, not the number, so palettes 2, 3, 7 and 9 share 6's colour
        // and get the edge too.
        if(color == palette[6])
        {
            // The dark text colour keeps a light edge, so it reads on the dark panels too.
            g.setColor(0xffffff);
            g.drawString(text, x + 1, y + 1, textAnchor);
        }
        g.setColor(color);
        g.drawString(text, x, y, textAnchor);
    }

    public void drawNumber(Graphics g, int number, int x, int y, int anchor)
    {
        drawString(g, String.valueOf(number), x, y, anchor);
    }

    /** A text box centred on (x, y); see drawTextBoxAligned. */
    public int drawTextBox(Graphics g, String text, int x, int y, int width, int height, int scroll, boolean clip)
    {
        return drawTextBoxAligned(g, text, x, y, width, height, scroll, clip, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws text wrapped to width, "|" breaking a line. Text taller than height is shown in a
     * window of that height, moved up by scroll pixels; the result is the number of pixels still
     * hidden below the window, so it stays above 0 while there is more to scroll.
     */
    public int drawTextBoxAligned(Graphics g, String text, int x, int y, int width, int height, int scroll, boolean clip, int anchor)
    {
        Vector lines = wrap(text, width);
        int step = lineHeight + lineGap;
        // Example: 5 lines, lineHeight 14 and lineGap 1 give a step of 15 and a total of 75. With
        // height 45 and scroll 10, 20 pixels are still hidden.
        int total = lines.size() * step;
        int shown = total < height ? total : height;
        int left = (anchor & Graphics.LEFT) != 0 ? x : (anchor & Graphics.RIGHT) != 0 ? x - width : x - width / 2;
        int top = (anchor & Graphics.VCENTER) != 0 ? y - shown / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - shown : y;
        int lineX = (anchor & Graphics.LEFT) != 0 ? left : (anchor & Graphics.RIGHT) != 0 ? left + width : left + width / 2;
        int horizontal = (anchor & (Graphics.LEFT | Graphics.RIGHT)) != 0 ? anchor & (Graphics.LEFT | Graphics.RIGHT) : Graphics.HCENTER;
        // Text that fits never scrolls, and the result is then 0.
        if(total <= height)
            scroll = 0;
        // The caller's clip is put back afterwards, so the box's clip does not leak out.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Without clip, lines scrolled out of the window still draw above and below it.
        if(clip)
            g.clipRect(left, top, width, shown);
        for(int i = 0; i < lines.size(); i++)
            drawString(g, (String)lines.elementAt(i), lineX, top - scroll + i * step, horizontal);
        g.setClip(clipX, clipY, clipW, clipH);
        return total - shown - scroll;
    }

    /** Splits text at "|" and at the last space that keeps each line within width. */
    static Vector wrap(String text, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        // Uses <= so that text ending in "|" gives a last empty line. Empty text gives one empty
        // line, and null gives none.
        while(text != null && start <= text.length())
        {
            int end = text.indexOf('|', start);
            if(end < 0)
                end = text.length();
            String part = text.substring(start, end);
            while(font.stringWidth(part) > width)
            {
                int cut = part.length() - 1;
                // Looks back for a space whose prefix fits the width.
                while(cut > 0 && (part.charAt(cut) != ' ' || font.stringWidth(part.substring(0, cut)) > width))
                    cut--;
                // With no such space, the word is cut at the longest prefix that fits.
                if(cut == 0)
                    for(cut = part.length() - 1; cut > 1 && font.stringWidth(part.substring(0, cut)) > width; cut--);
                lines.addElement(part.substring(0, cut));
                // A space at the cut is dropped, not carried to the next line.
                part = part.substring(part.charAt(cut) == ' ' ? cut + 1 : cut);
            }
            lines.addElement(part);
            start = end + 1;
        }
        return lines;
    }
}
