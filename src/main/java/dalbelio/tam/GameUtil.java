/*
 * Loads the text table and images from resources and draws text with the bitmap font image. Its
 * 7×12 cells hold the characters of GLYPHS, with one column per character and one row per style.
 * Texts are drawn by id from strings, which loadStrings must fill first, and font must be set
 * before any drawing.
 */
package dalbelio.tam;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

    //Glyphs of /font.png in cell order, one row of cells a text style
    private static final String GLYPHS = " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ.,!?:'-+%$()/";
    static final int CHAR_WIDTH = 7;
    static final int CHAR_HEIGHT = 12;

    //Texts by id, line n of /string is text n
    public static Vector strings = new Vector();
    public static Image font = null;

    private static final Random random = new Random();

    /**
     * Reads the whole resource, decodes it as UTF-8 and cuts it at each '\n', and a final newline
     * adds no empty entry. Any failure is only logged, and it leaves strings empty, because
     * entries are added only after all bytes are read and decoded.
     */
    public static void loadStrings(String path) {
        strings = new Vector();
        try {
            InputStream is = GameUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            while ((b = is.read()) != -1) {
                baos.write(b);
            }
            is.close();
            String text = new String(baos.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                // trim also drops the '\r' of CRLF line ends.
                strings.addElement(text.substring(start, end).trim());
                start = end + 1;
            }
        } catch (Exception ex) {
            logError("strings " + path + " " + ex);
        }
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            logError("image " + path + " " + ex);
            return null;
        }
    }

    /**
     * Style does not change the width: "PLAY" is 4 × 7 = 28 pixels.
     */
    public static int textWidth(int id, int style) {
        return ((String) strings.elementAt(id)).length() * CHAR_WIDTH;
    }

    public static void drawText(Graphics g, int x, int y, int id, int style) {
        drawString(g, x, y, (String) strings.elementAt(id), style);
    }

    public static void drawNumber(Graphics g, int x, int y, int value, int style) {
        drawString(g, x, y, String.valueOf(value), style);
    }

    //Draws each glyph through a clip of its own cell; '_' and unknown characters stay blank
    static void drawString(Graphics g, int x, int y, String text, int style) {
        for (int i = 0; i < text.length(); i++) {
            int cell = GLYPHS.indexOf(text.charAt(i));
            // A space is cell 0, so this test skips it too, while x still advances by one cell.
            if (cell > 0) {
                g.setClip(x, y, CHAR_WIDTH, CHAR_HEIGHT);
                // Shifts the sheet so the wanted cell lands at x, y: 'A' is cell 11, so with style
                // 1 it is drawn at x − 77, y − 12.
                g.drawImage(font, x - cell * CHAR_WIDTH, y - style * CHAR_HEIGHT, 0);
            }
            x += CHAR_WIDTH;
        }
    }

    public static int randomInt(int n) {
        return random.nextInt(n);
    }

    public static void logError(String message) {
        System.out.println(message);
    }
}
