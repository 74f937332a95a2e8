/*
 * Wraps one text of the string table into lines once, in the constructor, and then draws a window
 * of them 13 pixels apart. position is the first line drawn, and scrollUp and scrollDown keep it
 * between 0 and the last start at which the view is full.
 */
package dalbelio.tam;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollPanel {

    private static final int LINE_STEP = 13;

    //Height of the wrapped text in pixels
    public int height = 0;

    private Vector lines = new Vector();
    private int viewHeight;
    private int style;
    private int position = 0;

    //Wraps the text at spaces and at '^' into lines no wider than width; '_' never breaks
    public ScrollPanel(int textId, int width, int height, int style) {
        // The height parameter is the view height, while the field height is set below to the
        // wrapped text's height.
        this.viewHeight = height;
        this.style = style;
        int maxChars = width / GameUtil.CHAR_WIDTH;
        // The appended '^' flushes the last word and the last line.
        String text = (String) GameUtil.strings.elementAt(textId) + "^";
        String line = "";
        String word = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '^') {
                word += c;
                continue;
            }
            // With maxChars 10, "HELLO BIG WORLD" gives "HELLO BIG" (5 + 1 + 3 = 9) and then
            // "WORLD", since 9 + 1 + 5 exceeds 10. A word longer than maxChars is kept whole on a
            // line of its own.
            if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                lines.addElement(line);
                line = word;
            } else if (word.length() > 0) {
                line = line.length() > 0 ? line + " " + word : word;
            }
            word = "";
            if (c == '^') {
                lines.addElement(line);
                line = "";
            }
        }
        this.height = lines.size() * LINE_STEP;
    }

    //Draws the lines that fit in the box from the panel's own position
    public void drawPanel(int x, int y, int width, int height, Graphics g) {
        drawPanel(x, y, width, g, position, height / LINE_STEP);
    }

    public void drawPanel(int x, int y, int width, Graphics g, int firstLine, int lineCount) {
        for (int i = firstLine; i < firstLine + lineCount && i < lines.size(); i++) {
            GameUtil.drawString(g, x, y, (String) lines.elementAt(i), style);
            y += LINE_STEP;
        }
    }

    public void scrollUp() {
        if (position > 0) {
            position--;
        }
    }

    public void scrollDown() {
        // With 14 lines and a view of 91 pixels, which is 7 lines, position stops at 7. With no
        // more lines than the view shows, it stays 0.
        if (position < lines.size() - viewHeight / LINE_STEP) {
            position++;
        }
    }
}
