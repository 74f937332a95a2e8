/*
 * Drives the game end to end through Phone, which starts the MIDlet in MicroEmulator's headless
 * host, sends key presses and reads or writes TamGame's private fields by reflection. Each test
 * reaches numbered states by keys, waiting for each one, and then checks fields, the saved record
 * or the loaded string table. Every test starts from cleared record stores, and stop ends any game
 * still running so the next test starts its own.
 */
package dalbelio.tam;

import static dalbelio.tam.Phone.DOWN;
import static dalbelio.tam.Phone.FIRE;
import static dalbelio.tam.Phone.LEFT;
import static dalbelio.tam.Phone.RIGHT;
import static dalbelio.tam.Phone.UP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    /**
     * The 20 moods of a game started without a saved record, as assertNewGame compares them.
     */
    private static final int[] NEW_MOODS = {20, 20, -5, 10, 0, -15, -25, -25, -5, -5, 15, -5, -15, 10, 20, 5, -5, 10, -5, -30};

    private Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private int num(String field) throws Exception {
        return (Integer) phone.get(field);
    }

    private static String text(int id) {
        return (String) GameUtil.strings.elementAt(id);
    }

    private int[] moods() throws Exception {
        // A copy, so the test can change it and hand it back through set without touching the
        // array the game holds.
        return ((int[]) phone.get("moods")).clone();
    }

    private static int pixel(Image image) {
        int[] rgb = new int[1];
        // Only the top-left pixel is read; stage images are told apart by comparing it with the
        // same pixel of a freshly loaded resource.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0];
    }

    /** The int at the index in the saved record: score, day, progress, money, then the moods. */
    private static int saved(int index) throws Exception {
        RecordStore store = RecordStore.openRecordStore("tam", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // Closing before reading is fine because getRecord returns a copy of the bytes. Each int
        // takes 4 bytes, so saved(3) skips 12.
        store.closeRecordStore();
        in.skipBytes(4 * index);
        return in.readInt();
    }

    private void assertNewGame() throws Exception {
        assertEquals(0, num("score"));
        assertEquals(0, num("progress"));
        assertEquals(500, num("money"));
        assertArrayEquals(NEW_MOODS, moods());
    }

    @Test
    public void startLoadsThenShowsSplashThenMainMenu() throws Exception {
        Phone.clearRecords();
        phone = new Phone();
        phone.waitState(1);
        long splash = System.currentTimeMillis();
        phone.waitState(9);
        // With no key pressed, state 9 comes no sooner than 1500 ms after state 1 was first seen.
        assertTrue(System.currentTimeMillis() - splash >= 1500);
        assertNewGame();
        // '_' is drawn as a blank cell by GameUtil.drawString, so these texts show spaces there,
        // while the price test below can split at '_'.
        assertEquals("TAM TURNS AWAY AND SULKS.^%____-15", text(65));
        assertTrue(text(184).endsWith("^%____+15"));
        assertTrue(text(42).endsWith("__$:_10"));
        assertTrue(text(48).endsWith("__$:_200"));
        // Group 5 has four entries without a SiteURL; the SiteURL test expects five.
        assertEquals(4, ((int[][]) phone.get("menuTextIds"))[5].length);
    }

    @Test
    public void menusWrapOpenAndGoBack() throws Exception {
        phone = Phone.atMenu();
        // The cursor wraps both ways over five entries: UP from 0 gives 4, and DOWN from 4 gives
        // 0.
        phone.press(UP);
        assertEquals(4, num("cursor"));
        phone.press(DOWN);
        assertEquals(0, num("cursor"));
        // The state each main menu entry opens, by cursor position; RIGHT returns from each to
        // state 9.
        int[] opens = {10, 11, 13, 12, 3};
        for (int entry = 0; entry < opens.length; entry++) {
            phone.set("cursor", entry);
            phone.press(FIRE);
            phone.waitState(opens[entry]);
            phone.press(RIGHT);
            phone.waitState(9);
        }
    }

    @Test
    public void freeAnswerFollowsTheMoodAndAddsItsProgress() throws Exception {
        phone = Phone.atMenu();
        int[] moods = moods();
        moods[6] = 10;
        phone.set("moods", moods);
        // a result of six lines, as many as the panel shows plus one, has nothing to scroll
        int textId = ((int[][]) phone.get("itemTable"))[6 * 6 + 4][2];
        phone.onGame(() -> GameUtil.strings.setElementAt("1^2^3^4^5^6", textId));
        phone.set("cursor", 1);
        phone.press(FIRE, FIRE);
        phone.waitState(14);
        // item 6, the second entry of state 11; mood 10 is grade 4
        assertEquals(6 * 6 + 4, num("selectedItem"));
        // Painting the result screen with the six-line text must not throw; onGame rethrows any
        // RuntimeException from paint in the test thread.
        phone.onGame(() -> phone.game.paint(Image.createImage(240, 320).getGraphics()));
        assertEquals(500, num("money"));
        phone.press(FIRE);
        phone.waitState(9);
        // Entry 1 cost no money, and progress goes from 0 to 10 once FIRE leaves state 14.
        assertEquals(10, num("progress"));
    }

    @Test
    public void pricedAnswerCostsItsShownPriceOrShowsNotEnoughMoney() throws Exception {
        phone = Phone.atMenu();
        for (int entry = 2; entry <= 3; entry++) {
            phone.set("cursor", entry);
            phone.press(FIRE);
            String label = text(((int[][]) phone.get("menuTextIds"))[num("menuGroup")][entry]);
            // The price is the number after the label's last '_': a label ending in "$:_200" costs
            // 200, and money must fall by exactly that.
            int price = Integer.parseInt(label.substring(label.lastIndexOf('_') + 1));
            int money = num("money");
            phone.press(FIRE);
            phone.waitState(14);
            assertEquals(money - price, num("money"));
            phone.press(FIRE);
            phone.waitState(9);
        }
        // With 3 money left, entry 3 leads to state 17 instead, and neither money nor any mood
        // changes.
        phone.set("money", 3);
        int[] moods = moods();
        phone.set("cursor", 3);
        phone.press(FIRE, FIRE);
        phone.waitState(17);
        assertEquals(3, num("money"));
        assertArrayEquals(moods, moods());
        phone.press(LEFT);
        phone.waitState(9);
    }

    @Test
    public void stagesFollowProgressUpToTheCompletedScreen() throws Exception {
        phone = Phone.atMenu();
        int[] moods = moods();
        moods[0] = 20;
        // Each set gets its own copy, because the game keeps and changes the array it is given,
        // and the same start values are needed again below.
        phone.set("moods", moods.clone());
        phone.set("progress", 95);
        phone.press(FIRE, FIRE, FIRE);
        phone.waitState(9);
        // Three FIREs open entry 0, pick and confirm; the answer takes progress from 95 to 110,
        // and the stage image then matches /1.png.
        assertEquals(110, num("progress"));
        assertEquals(pixel(GameUtil.loadImage("/1.png")), pixel((Image) phone.get("stageImage")));

        phone.set("progress", 895);
        phone.press(FIRE, FIRE, FIRE);
        // From 895 the answer leads to state 15 with the image of /9.png, and LEFT there starts a
        // new game.
        phone.waitState(15);
        assertEquals(pixel(GameUtil.loadImage("/9.png")), pixel((Image) phone.get("stageImage")));
        phone.press(LEFT);
        phone.waitState(9);
        assertNewGame();

        phone.set("moods", moods.clone());
        phone.set("progress", 895);
        // RIGHT from state 15 opens state 16 and LEFT goes back; RIGHT twice then ends the MIDlet
        // with progress saved as 0.
        phone.press(FIRE, FIRE, FIRE, RIGHT);
        phone.waitState(16);
        phone.press(LEFT);
        phone.waitState(15);
        phone.press(RIGHT, RIGHT);
        phone.waitEnd();
        assertEquals(0, saved(2));
    }

    @Test
    public void optionsShowHelpAboutAndAskBeforeNewGameAndQuit() throws Exception {
        phone = Phone.atMenu();
        phone.set("cursor", 4);
        phone.press(FIRE, FIRE);
        phone.waitState(5);
        Object help = phone.get("scrollPanel");
        // UP at position 0 keeps it at 0, so the two DOWNs give 2, and twenty more stop at 14 − 7
        // = 7.
        phone.press(UP, DOWN, DOWN);
        assertEquals(2, Phone.field(help, "position"));
        for (int i = 0; i < 20; i++) {
            phone.press(DOWN);
        }
        // the help text has 14 lines and the panel shows 7
        assertEquals(7, Phone.field(help, "position"));
        phone.press(LEFT, DOWN, FIRE);
        phone.waitState(6);
        phone.press(LEFT);
        phone.waitState(3);

        phone.set("progress", 50);
        phone.press(DOWN, DOWN, FIRE);
        // State 8 asks first: LEFT keeps progress at 50, while RIGHT resets it to 0 and returns to
        // the main menu.
        phone.waitState(8);
        phone.press(LEFT);
        phone.waitState(3);
        assertEquals(50, num("progress"));
        phone.press(DOWN, DOWN, FIRE, RIGHT);
        phone.waitState(9);
        assertEquals(0, num("progress"));

        phone.set("cursor", 4);
        phone.press(FIRE, UP, FIRE);
        phone.waitState(4);
        phone.press(LEFT);
        phone.waitState(3);
        phone.set("money", 77);
        phone.press(UP, FIRE, RIGHT);
        phone.waitState(7);
        phone.waitEnd();
        // Quitting through state 7 ends the MIDlet, and the money set just before is found in the
        // record, so the game saved on the way out.
        assertEquals(77, saved(3));
    }

    @Test
    public void siteUrlAddsSiteToOptionsAndOpensIt() throws Exception {
        File jad = File.createTempFile("tam", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: Tam\nSiteURL: http://localhost/more/games\n");
        writer.close();
        // A JAD with SiteURL, passed to the host with --propertiesjad, adds a fifth entry to group
        // 5.
        phone = Phone.atMenu("--propertiesjad", jad.getPath());
        phone.set("cursor", 4);
        phone.press(FIRE);
        phone.waitState(3);
        assertEquals(5, ((int[][]) phone.get("menuTextIds"))[5].length);
        phone.press(UP, UP, FIRE);
        phone.waitState(18);
        assertTrue(text(186).endsWith("GAMES"));
        // The host reports the URL passed to platformRequest as a message, which Phone's listener
        // collects.
        Phone.waitFor("the host to show the URL", () -> Phone.messages.toString().contains("http://localhost/more/games"));
        phone.press(LEFT);
        phone.waitState(3);
    }

    @Test
    public void savedGameIsReadBackWithTheDailyBonusAndAShortRecordStartsANewGame() throws Exception {
        phone = Phone.atMenu();
        int[] moods = moods();
        moods[19] = 25;
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        phone.set("moods", moods);
        phone.set("score", 7);
        phone.set("progress", 250);
        phone.set("money", 321);
        // The day is set to yesterday, so the next start counts one day; destroyApp(true) runs
        // Midlet.destroyApp, which saves and clears Midlet.app.
        phone.set("day", today - 1);
        // the host closes the MIDlet, as MicroEmulator's Close MIDlet does
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertEquals(null, Midlet.app);

        phone = new Phone();
        phone.waitState(1);
        // One day brings one point and 200 money: 7 becomes 8 and 321 becomes 521, while progress
        // and moods come back as saved.
        assertEquals(8, num("score"));
        assertEquals(250, num("progress"));
        assertEquals(521, num("money"));
        assertEquals(today, num("day"));
        assertArrayEquals(moods, moods());
        // saved on the last day of the month before; the game cannot tell it from today when they match
        int monthEnd = LocalDate.now().withDayOfMonth(1).minusDays(1).getDayOfMonth();
        // The gap then counts as today days: on the 5th, score becomes 8 + 5 = 13 and money 521 +
        // 1000 = 1521. The case is skipped when today is not below monthEnd.
        if (today < monthEnd) {
            phone.set("day", monthEnd);
            MIDletBridge.getMIDletAccess().destroyApp(true);
            phone = new Phone();
            phone.waitState(1);
            assertEquals(8 + today, num("score"));
            assertEquals(521 + 200 * today, num("money"));
        }

        // score, day, progress, money and 5 of the 20 moods
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Nine ints, 36 bytes, replace the record, fewer than the four counters and 20 moods a
        // full one holds.
        for (int i = 0; i < 4 + 5; i++) {
            out.writeInt(today);
        }
        RecordStore store = RecordStore.openRecordStore("tam", false);
        store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // Phone.stop ends the game through Midlet.exitGame, which calls notifyDestroyed and not
        // destroyApp, so the short record is not written over before the new Phone reads it.
        phone.stop();
        phone = new Phone();
        phone.waitState(1);
        assertNewGame();
    }

    @Test
    public void gradeIsClampedToTheItemsSixRows() throws Exception {
        phone = Phone.atMenu();
        // mood and grade: 100/7 and -100/7 are clamped; 3/7 is 0 but positive, so grade 3
        int[][] cases = {{100, 5}, {-100, 0}, {3, 3}, {0, 2}};
        for (int i = 0; i < cases.length; i++) {
            int[] moods = moods();
            moods[0] = cases[i][0];
            phone.set("moods", moods);
            phone.press(FIRE, FIRE);
            phone.waitState(14);
            // Item 0 is answered, so selectedItem is the grade itself.
            assertEquals("mood " + cases[i][0], cases[i][1], num("selectedItem"));
            phone.press(FIRE);
            phone.waitState(9);
        }
    }

    @Test
    public void moodsAreHeldBetweenTheirBoundsAndLiftedWhenNoneIsPositive() throws Exception {
        phone = Phone.atMenu();
        int[] moods = new int[20];
        moods[0] = 40;
        moods[1] = -40;
        phone.set("moods", moods);
        phone.press(FIRE, FIRE);
        phone.waitState(14);
        // all less 15 to hold the top at 25, -55 raised to -25, then the pull of 25/7, then 28/7
        // from the answered item on, and 8 off the answered item
        int[] expected = new int[20];
        Arrays.fill(expected, -11);
        expected[0] = 20;
        expected[1] = -21;
        assertArrayEquals(expected, moods());
        phone.press(FIRE);
        phone.waitState(9);

        Arrays.fill(moods, -20);
        phone.set("moods", moods);
        phone.set("progress", 0);
        phone.press(FIRE, FIRE);
        phone.waitState(14);
        // the top mood is raised to 5, then 8 off; every mood then gets 0..4 more
        int[] lifted = moods();
        int sum = 0;
        for (int i = 0; i < 20; i++) {
            int low = i == 0 ? -3 : -20;
            assertTrue("mood " + i + " " + lifted[i], lifted[i] >= low && lifted[i] <= low + 4);
            sum += lifted[i] - low;
        }
        assertTrue(sum > 0);
    }
}
