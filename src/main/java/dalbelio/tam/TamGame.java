/*
 * Runs a full-screen canvas game as a state machine in which the player picks answers from
 * question lists, pays for them and sees a result chosen by a mood value, with score, money,
 * progress and twenty moods kept between runs. Once started, run keeps itself going by re-queuing
 * through callSerially: each frame it repaints, lets updateState advance loading, timers and
 * animation, and calls applyState when nextState differs from state. Key handlers and
 * answerQuestion set nextState, never state, so a transition takes effect on the next frame.
 * applyState pre-draws each screen's static backdrop and soft-key labels into backBuffer, and
 * paint overlays the moving parts every frame. loadGame and saveGame keep the values in record 1
 * of the "tam" record store, in one fixed field order.
 */
package dalbelio.tam;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TamGame extends FullCanvas implements Runnable {

    //Key actions
    private static final int KEY_NONE = 0;
    /**
     * mapKey turns raw key codes into one of these, keyPressed compares keyAction against them,
     * and keyReleased puts back KEY_NONE.
     */
    private static final int KEY_UP = 1;
    private static final int KEY_RIGHT = 2;
    private static final int KEY_DOWN = 3;
    private static final int KEY_LEFT = 4;
    private static final int KEY_NOKIA_LEFT = 5;
    private static final int KEY_NOKIA_RIGHT = 6;
    private static final int KEY_FIRE = 9;

    /**
     * Set in loading step 1 from the canvas size and zero before it; every centring calculation on
     * the screen depends on them.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    //Site URL
    private String siteUrl = null;
    /**
     * True only when the SiteURL property is longer than three characters; it decides whether the
     * options menu has the extra entry at position 3 and so where every later row sits.
     */
    private boolean hasSiteUrl = false;

    //Scroll Panel
    ScrollPanel scrollPanel;

    //Info
    private int score = 0;
    /**
     * Day of the month of the last run; loadGame compares it with today to grant the daily bonus.
     */
    private int day = 0;
    /**
     * progress / 100 selects the stage image "/N.png", and a stage of 9 or more (progress 900 and
     * up) means the game is completed.
     */
    private int progress = 0;
    /**
     * Answers are paid from this; the answer-result handler raises it back to zero if it went
     * negative.
     */
    private int money = 0;

    private long splashStartTime = 0;
    /**
     * -1 means idle; otherwise the time progress changed, and updateState makes the progress
     * number bob for 1500 ms after it.
     */
    private long moveStartTime = -1;
    /**
     * -1 means idle; otherwise the time money changed, and updateState ends the money bob 1500 ms
     * after it.
     */
    private long changeStartTime = -1;
    private int scoreBob = 1;
    private int progressBob = 1;
    private int moneyBob = 1;
    /**
     * Scroll position and its upper bound for the panels of states 14, 17 and 18; the position is
     * set to 0 whenever one of those panels is entered.
     */
    private int panelOffset = 0;
    private int panelMax = 0;
    private int selectedItem = -1;//row of the chosen answer in itemTable

    /**
     * One mood per questionnaire item, indexed listIndex * 5 + row (0..19). answerQuestion turns
     * the chosen item's mood into the result row and then reshapes all twenty; loadGame, saveGame
     * and resetGame replace the array.
     */
    private int[] moods = {20, 20, -5, 10, 0, -15, -25, -25, -5, -5, 15, -10, 0, 10, 10, 5, -5, 10, -5, -30};
    /**
     * Per-item weights added to or taken from moods, scaled by progress / 600, when an answer is
     * about to move progress across a multiple of 100.
     */
    private int[] moodDeltas = {-20, -10, 10, -20, -20, 10, 15, 15, 15, 5, -15, 10, -10, -20, -5, -10, 0, -20, 0, 20};
    /**
     * Six rows per mood item, 120 in all: row itemIndex * 6 + k holds the result for k = 0..5.
     * Column 2 is the text id shown (65 plus the row index), column 3 a money change and column 4
     * the progress change, which runs -15, -10, -5, +5, +10, +15 across k.
     */
    private int[][] itemTable = {{0, 0, 65, 0, -15, -1, 0}, {0, 0, 66, 0, -10, -1, 0}, {0, 0, 67, 0, -5, 0, -1}, {1, 0, 68, 0, 5, 0, -1}, {1, 0, 69, 0, 10, 0, -1}, {1, 0, 70, 0, 15, -1, 0}, {0, 1, 71, 0, -15, -1, 1}, {0, 1, 72, 0, -10, -1, 1}, {0, 1, 73, 0, -5, 1, -1}, {1, 1, 74, 0, 5, 1, -1}, {1, 1, 75, 0, 10, 1, -1}, {1, 1, 76, 0, 15, -1, 1}, {0, 2, 77, 0, -15, -1, 2}, {0, 2, 78, 0, -10, -1, 2}, {0, 2, 79, 0, -5, 2, -1}, {1, 2, 80, 0, 5, 2, -1}, {1, 2, 81, 0, 10, 2, -1}, {1, 2, 82, 0, 15, -1, 2}, {0, 3, 83, 0, -15, -1, 3}, {0, 3, 84, 0, -10, -1, 3}, {0, 3, 85, 0, -5, 3, -1}, {1, 3, 86, 0, 5, 3, -1}, {1, 3, 87, 0, 10, 3, -1}, {1, 3, 88, 0, 15, -1, 3}, {0, 4, 89, 0, -15, -1, 4}, {0, 4, 90, 0, -10, -1, 4}, {0, 4, 91, 0, -5, 4, -1}, {1, 4, 92, 0, 5, 4, -1}, {1, 4, 93, 0, 10, 4, -1}, {1, 4, 94, 0, 15, -1, 4}, {0, 5, 95, 0, -15, -1, 5}, {0, 5, 96, 0, -10, -1, 5}, {0, 5, 97, 0, -5, 5, -1}, {1, 5, 98, 0, 5, 5, -1}, {1, 5, 99, 0, 10, 5, -1}, {1, 5, 100, 0, 15, -1, 5}, {0, 6, 101, 0, -15, -1, 6}, {0, 6, 102, 0, -10, -1, 6}, {0, 6, 103, 0, -5, 6, -1}, {1, 6, 104, 0, 5, 6, -1}, {1, 6, 105, 0, 10, 6, -1}, {1, 6, 106, 0, 15, -1, 6}, {0, 7, 107, 0, -15, -1, 7}, {0, 7, 108, 0, -10, -1, 7}, {0, 7, 109, 0, -5, 7, -1}, {1, 7, 110, 0, 5, 7, -1}, {1, 7, 111, 0, 10, 7, -1}, {1, 7, 112, 0, 15, -1, 7}, {0, 8, 113, 0, -15, -1, 8}, {0, 8, 114, 0, -10, -1, 8}, {0, 8, 115, 0, -5, 8, -1}, {1, 8, 116, 0, 5, 8, -1}, {1, 8, 117, 0, 10, 8, -1}, {1, 8, 118, 0, 15, -1, 8}, {0, 9, 119, 0, -15, -1, 9}, {0, 9, 120, 0, -10, -1, 9}, {0, 9, 121, 0, -5, 9, -1}, {1, 9, 122, 0, 5, 9, -1}, {1, 9, 123, 0, 10, 9, -1}, {1, 9, 124, 0, 15, -1, 9}, {0, 10, 125, 0, -15, -1, 10}, {0, 10, 126, 0, -10, -1, 10}, {0, 10, 127, 0, -5, 10, -1}, {1, 10, 128, 0, 5, 10, -1}, {1, 10, 129, 0, 10, 10, -1}, {1, 10, 130, 0, 15, -1, 10}, {0, 11, 131, 0, -15, -1, 11}, {0, 11, 132, 0, -10, -1, 11}, {0, 11, 133, 0, -5, 11, -1}, {1, 11, 134, 0, 5, 11, -1}, {1, 11, 135, 0, 10, 11, -1}, {1, 11, 136, 0, 15, -1, 11}, {0, 12, 137, 0, -15, -1, 12}, {0, 12, 138, 0, -10, -1, 12}, {0, 12, 139, 0, -5, 12, -1}, {1, 12, 140, 0, 5, 12, -1}, {1, 12, 141, 0, 10, 12, -1}, {1, 12, 142, 0, 15, -1, 12}, {0, 13, 143, 0, -15, -1, 13}, {0, 13, 144, 0, -10, -1, 13}, {0, 13, 145, 0, -5, 13, -1}, {1, 13, 146, 0, 5, 13, -1}, {1, 13, 147, 0, 10, 13, -1}, {1, 13, 148, 0, 15, -1, 13}, {0, 14, 149, 0, -15, -1, 14}, {0, 14, 150, 0, -10, -1, 14}, {0, 14, 151, 0, -5, 14, -1}, {1, 14, 152, 0, 5, 14, -1}, {1, 14, 153, 0, 10, 14, -1}, {1, 14, 154, 0, 15, -1, 14}, {0, 15, 155, 0, -15, -1, 15}, {0, 15, 156, 0, -10, -1, 15}, {0, 15, 157, 0, -5, 15, -1}, {1, 15, 158, 0, 5, 15, -1}, {1, 15, 159, 0, 10, 15, -1}, {1, 15, 160, 0, 15, -1, 15}, {0, 16, 161, 0, -15, -1, 16}, {0, 16, 162, 0, -10, -1, 16}, {0, 16, 163, 0, -5, 16, -1}, {1, 16, 164, 0, 5, 16, -1}, {1, 16, 165, 0, 10, 16, -1}, {1, 16, 166, 0, 15, -1, 16}, {0, 17, 167, 0, -15, -1, 17}, {0, 17, 168, 0, -10, -1, 17}, {0, 17, 169, 0, -5, 17, -1}, {1, 17, 170, 0, 5, 17, -1}, {1, 17, 171, 0, 10, 17, -1}, {1, 17, 172, 0, 15, -1, 17}, {0, 18, 173, 0, -15, -1, 18}, {0, 18, 174, 0, -10, -1, 18}, {0, 18, 175, 0, -5, 18, -1}, {1, 18, 176, 0, 5, 18, -1}, {1, 18, 177, 0, 10, 18, -1}, {1, 18, 178, 0, 15, -1, 18}, {0, 19, 179, 0, -15, -1, 19}, {0, 19, 180, 0, -10, -1, 19}, {0, 19, 181, 0, -5, 19, -1}, {1, 19, 182, 0, 5, 19, -1}, {1, 19, 183, 0, 10, 19, -1}, {1, 19, 184, 0, 15, -1, 19}};
    /**
     * Text ids of each menu group: group 0 is the main menu, groups 1 to 4 the question lists and
     * group 5 the options menu, which loading step 2 widens to five entries when a site URL is
     * set.
     */
    private int[][] menuTextIds = {{27, 28, 30, 29, 31}, {32, 33, 34, 35, 36}, {37, 38, 39, 40, 41}, {42, 45, 46, 47, 44}, {48, 49, 50, 51, 52}, {53, 54, 55, 56}};
    /**
     * Oscillates between -1 and 34 as pulseDir flips, animating the highlight colour of the
     * selected menu row.
     */
    private int pulse = 0;
    private int pulseDir = 1;
    /**
     * Prices shown next to menu entries, indexed like menuTextIds by menu group; loading step 8
     * appends the nonzero ones to the entry texts, which with these values means groups 3 and 4.
     */
    private int[][] menuPrices = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {10, 25,  5, 50,  30}, {200, 75, 10, 15, 150}, {0, 0, 0, 0}};
    /**
     * Prices actually charged, indexed by listIndex + 1 rather than by menu group. Rows 3 and 4
     * are menuPrices rows 4 and 3 swapped, because state 12 shows group 4 while its listIndex is
     * 2, and state 13 shows group 3 with listIndex 3; so the amount charged equals the amount
     * displayed.
     */
    private int[][] costs   = {{0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {200, 75, 10, 15, 150}, {10, 25,  5, 50,  30}, {0, 0, 0, 0}};
    /**
     * Background tile shift in pixels, stepped down by one each frame from 0 to -48 and then back
     * to 0.
     */
    private int bgOffset = 0;
    /**
     * Index into menuTextIds of the menu on screen; applyState sets it on entering each menu
     * state, and drawing and cursor wrapping read it.
     */
    int menuGroup = 5;
    /**
     * Milliseconds run sleeps per frame; replaced in loading step 2 by the midlet's value.
     */
    private int frameDelay = 5;
    private int keyAction;
    /**
     * Counts loading frames 0..20, with work done only on steps 1 to 9; reused by the exit state
     * as a 20-frame countdown.
     */
    private int loadStep = 0;

    /**
     * tempImage holds the start logo and splash only while they are drawn, then the backdrop
     * bitmap that drawBackdrop loads once and reuses; animImage is the moving background tile and
     * stageImage the picture for the current progress stage.
     */
    private Image tempImage, animImage, stageImage;
    /**
     * Off-screen copy of the current screen's static layer; applyState draws into it through
     * bufferGraphics and paint copies it to the screen first.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Changed only by applyState, which copies nextState into it; everything else requests a
     * screen by setting nextState.
     */
    private int state = 0;
    private int nextState = 0;
    /**
     * Highlighted row of the current menu, wrapped at both ends by the key handlers.
     */
    private int cursor = 0;
    /**
     * Question list index (state - 10) of the last answer, -1 before the first one; the
     * answer-result handler reads it.
     */
    int listIndex = -1;
    
    //*************************************************************************
    //* RMS
    //*************************************************************************    
    private void resetGame() {
        // A new game counts from today, so loadGame grants no day bonus until the date moves on.
        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        score = 0;
        progress = 0;
        money = 500;
        // Progress is zero here, so this loads "/0.png".
        stageImage = GameUtil.loadImage("/" + (progress / 100) + ".png");
        moods = new int[] {20, 20, -5, 10, 0, -15, -25, -25, -5, -5, 15, -5, -15, 10, 20, 5, -5, 10, -5, -30};
    }
    
    private boolean loadGame() {
        boolean ok = true;
        try {
            //open record store
            RecordStore rs = RecordStore.openRecordStore("tam", true);
            // An empty store means no save yet: defaults are set and false is returned, so loading
            // step 5 resets once more.
            if (0 == rs.getNumRecords()) {
                //first time run
                ok = false;
                this.resetGame();

            } else {
                //loads saved data, calculate passed days after last run
                try {
                    // Record 1 holds 24 ints in the order saveGame writes them: score, day,
                    // progress, money, then the twenty moods.
                    byte[] data = rs.getRecord(1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    //load values
                    this.score = dis.readInt();
                    // The day is a day-of-month value. A gap below zero means the month has
                    // turned since the save, so the days of the month before are added.
                    int curDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    this.day = dis.readInt();
                    this.progress = dis.readInt();
                    this.money = dis.readInt();
                    
                    //Bonus for the next day
                    int dtDay = curDay - this.day;
                    // Example: saved on day 30 and today is day 2, so dtDay is -28. Going back two
                    // days from noon today lands on the last day of the month before; if that is
                    // 31, dtDay becomes 3.
                    if (dtDay < 0) {
                        // Noon of the last day of the month before, clear of daylight-saving shifts
                        Calendar monthEnd = Calendar.getInstance();
                        monthEnd.set(Calendar.HOUR_OF_DAY, 12);
                        monthEnd.setTime(new Date(monthEnd.getTime().getTime() - curDay * 86400000L));
                        dtDay += monthEnd.get(Calendar.DAY_OF_MONTH);
                    }
                    // Each day passed adds 1 to score and 200 to money, e.g. 3 days give +3 and
                    // +600. day moves to today only here, so opening the game twice on one day
                    // pays once.
                    if (dtDay != 0) {
                        this.day = curDay;
                        this.score += dtDay;
                        this.money += 200 * dtDay;
                    }
                    
                    // A failure while reading any field lands in the catch below, which replaces
                    // everything with a new game.
                    moods = new int[20];
                    for (int i = 0; i < 20; i++) {
                        moods[i] = dis.readInt();
                    }

                    dis.close();

                    
                } catch (Exception ex) {
                    ok = false;
                    this.resetGame();
                    GameUtil.logError("RMS  " + ex);
                }
            }

            //close record store
            rs.closeRecordStore();


        } catch (Exception ex) {
            ok = false;
            this.resetGame();
            GameUtil.logError("RMS  " + ex);
        }

        // false after a first run or any read failure, in which case the game has already been
        // reset.
        return ok;
    }

    /**
     * Serialises the game into one record and writes it; the field order here must match the read
     * order in loadGame.
     */
    public final void saveGame() {
        try {
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            RecordStore rs = null;

            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            dos.writeInt(this.score);
            dos.writeInt(this.day);
            dos.writeInt(this.progress);
            dos.writeInt(this.money);
            
            for (int i = 0; i < 20; i++) {
                dos.writeInt(moods[i]);
            }

            //open record store
            rs = RecordStore.openRecordStore("tam", true);
            byte[] data = baos.toByteArray();
            try {
                // The store's first added record gets id 1, which is the id loadGame reads and
                // setRecord overwrites.
                if (rs.getNumRecords() == 0) {
                    //adds new record
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                //close record store, also when the write fails
                rs.closeRecordStore();
            }

        } catch (Exception ex) {
            // Any failure is only logged; the game carries on unsaved.
            GameUtil.logError("RMS  " + ex);
        }
    }

    //*************************************************************************
    //* Paint, Keys && Run
    //*************************************************************************        
    public TamGame() {
        // Nothing is drawn yet; the loading screen starts once run is called with state 0.
        setFullScreenMode(true);
        repaint();
        
    }

    /**
     * Most screens copy backBuffer, animate the panel area spanning x 7..233 and y 198..298, and
     * then add the state's text or scroll panel over it.
     */
    protected final void paint(Graphics g) {
        switch (state) {
            case 0: //Loading
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // backBuffer exists only after loading step 1, so the first frames show a white
                // screen and the progress bar.
                if (backBuffer != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                }
                drawProgressBar(g);
                break;
            case 1: //Splash
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (backBuffer != null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(backBuffer, 0, 0, 0);
                }
                break;

            case 3: //Options menu
            case 9: //Main menu
            case 10: //Question menus
            case 11:
            case 12:
            case 13:
                drawMenu(g);
                break;

            case 4: //Confirm quit?
            case 16:
            {
                drawBackground(g);
                // Centres the text horizontally on the screen at y 241.
                int px = (screenWidth - GameUtil.textWidth(7, 0)) / 2;
                GameUtil.drawText(g, px, 241, 7, 0);
                break;
            }
            case 5:
                drawBackground(g);
                scrollPanel.drawPanel(12, 198, 226, 100, g);
                break;

            case 6: //Text lines 1..5
            case 15:
            {
                drawBackground(g);
                // Text ids 1 to 5 are drawn 14 pixels apart from y 213, so at 213, 227, 241, 255
                // and 269, each centred in the 226-pixel panel; the check stops any line that
                // would reach the panel's bottom at y 298.
                int offset = 198;
                offset += 15;
                for (int i = 0; i < 5; i++) {
                    int id = i + 1;
                    int px = 7 + (226 - GameUtil.textWidth(id, 0)) / 2;
                    GameUtil.drawText(g, px, offset, id, 0);
                    offset += 14;
                    if (offset >= 198 + 100) {
                        break;
                    }
                }
                break;
            }
            case 7: //Exit
                // Shows only the closing message that applyState drew into backBuffer on entering
                // this state.
                g.drawImage(backBuffer, 0, 0, 0);
                break;
            case 8: //Confirm New Game?
            {
                drawBackground(g);
                int px = (screenWidth - GameUtil.textWidth(6, 0)) / 2;
                GameUtil.drawText(g, px, 241, 6, 0);
                break;
            }
            case 14: //Answer result
            {
                drawBackground(g);
                // Centres short panels vertically: a panel 40 pixels high starts at 198 + 30 =
                // 228, and one 100 or more high starts at y 198.
                int offset = (198 + Math.max(0, (100 - scrollPanel.height) / 2));
                scrollPanel.drawPanel(12, offset, 226, g, panelOffset, 5);
                drawScrollBar(g, panelOffset, panelMax);
                break;
            }
            case 17: //Not enough money
                drawBackground(g);
                scrollPanel.drawPanel(12, 198, 226, g, panelOffset, 5);
                drawScrollBar(g, panelOffset, panelMax);
                break;
            case 18: //Site
            {
                drawBackground(g);
                int offset = (198 + Math.max(0, (100 - scrollPanel.height) / 2));
                scrollPanel.drawPanel(12, offset, 226, g, panelOffset, 5);
                break;
            }
        }
    }

    /**
     * Shared by the options, main and question menus; menuGroup decides which entries appear.
     */
    private void drawMenu(Graphics g) {
        drawBackground(g);
        drawMenuItems(g, menuGroup);
    }

    //Custom screens, backgrounds and windows
    private void drawBackground(Graphics g) {
        //draws background
        g.drawImage(backBuffer, 0, 0, 0);
        // Limits the moving tiles to the panel area; the clip is reset afterwards so the stage
        // picture and stats are not cut.
        g.setClip(7, 198, 226, 100);
        for (int yy = -1; yy < 5; yy++) {
            for (int xx = -1; xx < 3; xx++) {
                // A grid of 6 by 4 tiles 48 pixels apart, shifted by -bgOffset (0..48) both across
                // and down, so the pattern drifts diagonally as bgOffset falls.
                g.drawImage(animImage, -bgOffset + yy * 48, 198 - bgOffset + xx * 48, 0);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // Stage picture for the current progress, then the three numbers on top of it.
        g.drawImage(stageImage, 0, 20, 0);
        
        drawStats(g);
    }

    private void drawMenuItems(Graphics g, int group) {
        // The bar position follows the cursor, one step per entry.
        drawScrollBar(g, cursor, menuTextIds[group].length);
        int px, py;
        py = 198;
        int length = menuTextIds[group].length;
        // Short lists are centred in the 100-pixel panel: five entries take 70 pixels, so the
        // first starts at 198 + 15 = 213.
        if (length * 14 < 100) {
            py = 198 + (100 - length * 14) / 2;
        }
        for (int i = 0; i < length; i++) {
            int id = menuTextIds[group][i];
            px = 7 + (226 - GameUtil.textWidth(id, 0)) / 2;
            if (i == cursor) {
                g.setClip(27, py - 1, 186, 14);
                // With pulse in -1..34, green swings between 153 and 223 and blue between 203 and
                // 238, staying under 256.
                g.setColor(0xff, 0xff & (0x9b + 2 * pulse), 0xff & (0xcc + pulse));
                g.fillRect(27, py - 1, 186, 14);
            }
            GameUtil.drawText(g, px, py, id, 0);
            py += 14;
            if (py >= 198 + 100) {
                break;
            }
            if (py >= 312) {
                break;
            }
        }
    }

    //*************************************************************************
    //* Key Handling
    //*************************************************************************
    protected final void keyReleased(int keyCode) {
        // Resets the action; this matters where mapKey leaves keyAction unchanged, after
        // getGameAction throws.
        keyAction = KEY_NONE;
    }

    protected final void keyPressed(int keyCode) {
        // Handling only sets nextState or edits values; the screen changes when the next run frame
        // calls applyState.
        mapKey(keyCode);
        switch (this.state) {
            case 1://Splash
                // Any key ends the splash early, going straight to the completed screen when
                // progress is already 900 or more.
                if (progress / 100 >= 9) {
                    stageImage = GameUtil.loadImage("/9.png");
                    nextState = 15;
                } else {
                    nextState = 9;
                }
                break;

            case 3://Options menu
                switch (keyAction) {
                    case KEY_UP:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = menuTextIds[menuGroup].length - 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (cursor < menuTextIds[menuGroup].length - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case KEY_NOKIA_LEFT:
                    case KEY_FIRE:
                        // Rows depend on hasSiteUrl: without a URL row 3 leads to state 4; with
                        // one, row 3 opens the site and row 4 leads to state 4, matching the entry
                        // loading step 2 inserts at position 3.
                        switch (cursor) {
                            case 0:
                                nextState = 5;
                                break;
                            case 1:
                                nextState = 6;
                                break;
                            case 2:
                                nextState = 8;
                                break;
                            case 3:
                                //Site
                                if (!hasSiteUrl) {
                                    nextState = 4;
                                } else {
                                    Midlet.openUrl(siteUrl);
                                    nextState = 18;
                                }
                                break;
                            case 4:
                                if (hasSiteUrl) {
                                    nextState = 4;
                                }
                                break;
                        }
                        break;
                    case KEY_NOKIA_RIGHT:
                        nextState = 9;
                        break;
                }
                break;
            case 4://Confirm quit?
                switch (keyAction) {
                    case KEY_NOKIA_LEFT:
                        nextState = 3;
                        break;
                    case KEY_NOKIA_RIGHT:
                        // Exit goes through state 7, which saves after its countdown before the
                        // midlet is closed.
                        nextState = 7;
                        break;
                }
                break;

            case 5:
            case 18://Site
                switch (keyAction) {
                    case KEY_UP:
                        // States 5 and 18 scroll the ScrollPanel itself rather than panelOffset.
                        scrollPanel.scrollUp();
                        break;
                    case KEY_DOWN:
                        scrollPanel.scrollDown();
                        break;
                    case KEY_NOKIA_LEFT:
                    case KEY_FIRE:
                        nextState = 3;
                        break;
                }
                break;

            case 6:
                if (keyAction == KEY_NOKIA_LEFT || keyAction == KEY_FIRE) {
                    nextState = 3;
                }
                break;

            case 8://Confirm New Game?
                switch (keyAction) {
                    case KEY_NOKIA_LEFT:
                        nextState = 3;
                        break;
                    case KEY_NOKIA_RIGHT:
                        // Starting over replaces the current values in memory; they reach the
                        // store only at the next save.
                        resetGame();
                        nextState = 9;
                        break;
                }
                break;
            case 9://Main menu
                switch (keyAction) {
                    case KEY_UP:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = menuTextIds[menuGroup].length - 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (cursor < menuTextIds[menuGroup].length - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case KEY_NOKIA_LEFT:
                    case KEY_FIRE:
                        // Rows 2 and 3 go to states 13 and 12, and applyState gives state 13 group
                        // 3 and state 12 group 4, so main-menu row n opens group n + 1. cursor is
                        // not reset on the way, so the list opens with the same row highlighted.
                        switch (cursor) {
                            case 0:
                                nextState = 10;
                                break;
                            case 1:
                                nextState = 11;
                                break;
                            case 2:
                                nextState = 13;
                                break;
                            case 3:
                                nextState = 12;
                                break;
                            case 4:
                                nextState = 3;
                                break;
                        }
                        break;
                }
                break;

            //********* Questions
            case 10:
            case 11:
            case 12:
            case 13:
                switch (keyAction) {
                    case KEY_UP:
                        if (cursor > 0) {
                            cursor--;
                        } else {
                            cursor = menuTextIds[menuGroup].length - 1;
                        }
                        break;
                    case KEY_DOWN:
                        if (cursor < menuTextIds[menuGroup].length - 1) {
                            cursor++;
                        } else {
                            cursor = 0;
                        }
                        break;
                    case KEY_NOKIA_LEFT:
                    case KEY_FIRE:
                        // Goes to state 14 with a chosen result, or to 17 when the price cannot be
                        // paid.
                        answerQuestion();
                        break;
                    case KEY_NOKIA_RIGHT:
                        nextState = 9;
                        break;
                }
                break;
            case 14://Answer result
                // panelOffset stays within 0..panelMax.
                if (keyAction == KEY_UP) {
                    if (panelOffset > 0) {
                        panelOffset--;
                    }
                } else if (keyAction == KEY_DOWN) {
                    if (panelOffset < panelMax) {
                        panelOffset++;
                    }
                } else if (keyAction == KEY_NOKIA_LEFT || keyAction == KEY_FIRE) {
                    // cursor still holds the answered item here, because applyState resets it only
                    // when leaving state 14. That lets menuPrices be read by the same index as the
                    // answer.
                    int lastStage = progress / 100;

                    // The progress change chosen in answerQuestion is applied only now, when the
                    // result is dismissed; selectedItem is still valid because applyState clears
                    // it only on leaving state 14.
                    progress += itemTable[selectedItem][4];

                    int price = menuPrices[listIndex + 1][cursor];
                    if (price > 0) {
                        changeStartTime = System.currentTimeMillis();
                    }
                    moveStartTime = System.currentTimeMillis();

                    // Progress and money are raised back to zero if negative.
                    if (progress < 0) {
                        progress = 0;
                    }
                    if (money < 0) {
                        money = 0;
                    }
                    // Reaching stage 9 shows the completed screen; the return skips the stage
                    // reload below since "/9.png" is already loaded.
                    if (progress / 100 >= 9) {
                        stageImage = GameUtil.loadImage("/9.png");
                        nextState = 15;
                        return;
                    } else {
                        nextState = 9;
                    }

                    // Example: 195 plus 10 gives 205, stage 1 becomes 2, so "/2.png" is loaded;
                    // the image is reloaded only on a stage change.
                    if (progress / 100 != lastStage) {
                        stageImage = GameUtil.loadImage("/" + (progress / 100) + ".png");
                    }
                }
                break;
            case 15://Game completed
                switch (keyAction) {
                    case KEY_NOKIA_LEFT:
                        resetGame();
                        nextState = 9;
                        break;
                    case KEY_NOKIA_RIGHT:
                        nextState = 16;
                        break;
                }
                break;
            case 16://Confirm quit?
                switch (keyAction) {
                    case KEY_NOKIA_LEFT:
                        nextState = 15;
                        break;
                    case KEY_NOKIA_RIGHT:
                        // Resetting before the exit means the save done by state 7 stores a new
                        // game, not the completed one.
                        resetGame();
                        nextState = 7;
                        break;
                }
                break;
            case 17://Not enough money
                if (keyAction == KEY_NOKIA_LEFT || keyAction == KEY_FIRE) {
                    nextState = 9;
                }
                break;
        }
    }

    private void mapKey(int keyCode) {
        switch (keyCode) {
            // -6 and -7 are read as the left and right soft keys; '*' and '#' below map to the
            // same actions.
            case -7:
                keyAction = KEY_NOKIA_RIGHT;
                return;
            case -6:
                keyAction = KEY_NOKIA_LEFT;
                return;
            case Canvas.UP:
            case KEY_NUM2:
                keyAction = KEY_UP;
                return;
            case Canvas.LEFT:
            case KEY_NUM4:
                keyAction = KEY_LEFT;
                return;
            case Canvas.RIGHT:
            case KEY_NUM6:
                keyAction = KEY_RIGHT;
                return;
            case Canvas.DOWN:
            case KEY_NUM8:
                keyAction = KEY_DOWN;
                return;
            case Canvas.FIRE:
            case KEY_NUM5:
                keyAction = KEY_FIRE;
                return;
            case KEY_POUND:
                keyAction = KEY_NOKIA_RIGHT;
                return;
            case KEY_STAR:
                keyAction = KEY_NOKIA_LEFT;
                return;
        }
        // Codes not matched above fall back to their game action. If getGameAction throws,
        // keyAction keeps its last value, normally KEY_NONE from keyReleased.
        try {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    keyAction = KEY_UP;
                    break;
                case Canvas.LEFT:
                    keyAction = KEY_LEFT;
                    break;
                case Canvas.RIGHT:
                    keyAction = KEY_RIGHT;
                    break;
                case Canvas.DOWN:
                    keyAction = KEY_DOWN;
                    break;
                case Canvas.FIRE:
                    keyAction = KEY_FIRE;
                    break;
                default:
                    keyAction = KEY_NONE;
                    break;
            }
        } catch (Exception ex) {
        }
    }

    //*************************************************************************
    //* Game loop
    //*************************************************************************

    public final void run() {
        // The transition runs after updateState, so a request made by key handling or by this
        // frame's update takes effect before the next paint.
        repaint();
        updateState();
        if (state != nextState) {
            applyState();
        }
        try {
            // callSerially runs this on the event thread, so the sleep also holds up key and paint
            // events for frameDelay ms.
            Thread.sleep(frameDelay);
        } catch (Exception ex) {
        }

        if (Midlet.app != null) {
            // Queues the next frame; once Midlet.app is null the loop stops.
            Display.getDisplay(Midlet.app).callSerially(this);
        }

    }

    private void updateState() {
        switch (state) {
            case 0://Loading               
                // One step per frame: loadStep 0 and 10 to 19 only advance the bar. The order of 1
                // to 9 matters: the site URL (2) comes before step 8 walks the widened arrays, and
                // the strings (4) before steps 7 and 8 edit them.
                switch (loadStep) {
                    case 1:
                        //canvas info
                        screenWidth = this.getWidth();
                        screenHeight = this.getHeight();
                        backBuffer = Image.createImage(TamGame.screenWidth, TamGame.screenHeight);
                        bufferGraphics = backBuffer.getGraphics();

                        //start logo
                        tempImage = GameUtil.loadImage("/start.png");
                        bufferGraphics.drawImage(tempImage, (screenWidth - tempImage.getWidth()) / 2, (screenHeight - tempImage.getHeight()) / 2, 0);
                        tempImage = null;
                        break;
                    // The site URL must be known before step 8, because menuTextIds[5] and
                    // menuPrices[5] are widened to five entries here and step 8 walks both arrays
                    // in parallel.
                    case 2:
                        //set screen and FPS
                        Midlet.app.initGame();
                        this.frameDelay = Midlet.app.frameDelayMs;

                        try {
                            //Site URL
                            siteUrl = Midlet.app.getAppProperty("SiteURL");
                            // A value of three characters or fewer does not widen the menu, but
                            // still reaches step 4, which checks only for null.
                            if (siteUrl != null && siteUrl.length() > 3) {
                                menuTextIds[5] = new int[]{53, 54, 55, 185, 56};
                                menuPrices[5] = new int[]{0, 0, 0, 0, 0};
                                this.hasSiteUrl = true;
                            }
                        } catch (Exception ex) {
                        }
                        break;
                        
                    case 3:
                        //load font
                        GameUtil.font = GameUtil.loadImage("/font.png");
                        break;

                    case 4:
                        //load strings
                        GameUtil.loadStrings("/string");

                        if (this.siteUrl != null) {
                            String str = (String) GameUtil.strings.elementAt(186);
                            // Text after the last '/' is appended in upper case; with no '/'
                            // lastIndexOf gives -1 and the whole value is used. Text 186 is what
                            // the panel of state 18 shows.
                            str += this.siteUrl.substring(this.siteUrl.lastIndexOf('/') + 1).toUpperCase();
                            GameUtil.strings.setElementAt(str, 186);
                        }

                        break;
                    case 5:
                        // loadGame already resets on failure, so this second reset repeats the
                        // same defaults.
                        if (!this.loadGame()) {
                            this.resetGame();
                        }
                        break;

                    case 6:
                        //Progress
                        stageImage = GameUtil.loadImage("/" + (progress / 100) + ".png");
                        break;
                    case 7:
                        // Each row's text gets its progress change appended via formatSigned, e.g.
                        // "+10"; column 3 is zero in every row, so no money part is added. The
                        // strings are edited in place, so this step must run only once.
                        for (int i = 0; i < itemTable.length; i++) {
                            int textId = itemTable[i][2];
                            int progressDelta = itemTable[i][4];
                            int moneyDelta = itemTable[i][3];
                            String str = (String) GameUtil.strings.elementAt(textId);
                            if (progressDelta != 0) {
                                str += "^%____" + formatSigned(progressDelta);
                            }
                            if (moneyDelta != 0) {
                                str += "^$____" + formatSigned(moneyDelta);
                            }
                            GameUtil.strings.setElementAt(str, textId);
                        }
                        break;
                        
                    // Menu entries with a nonzero price get the amount appended. Only the
                    // absolute value is shown.
                    case 8:
                        try {
                            // Only groups 3 and 4 have nonzero prices, so only their texts change;
                            // e.g. text 42 gets the suffix with 10.
                            for (int list = 0; list < menuTextIds.length; list++) {
                                for (int item = 0; item < menuTextIds[list].length; item++) {
                                    int price = menuPrices[list][item];
                                    int textId = menuTextIds[list][item];
                                    if (price != 0) {
                                        String str = (String) GameUtil.strings.elementAt(textId);
                                        str += "__$:_" + Math.abs(price);
                                        GameUtil.strings.setElementAt(str, textId);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            GameUtil.logError("ex2 " + ex);
                        }
                        break;
                        
                    case 9:
                        //load anim
                        animImage = GameUtil.loadImage("/anim.png");
                        break;
                }
                
                // Idle steps past 9 let the bar fill; at 20 the splash is requested.
                loadStep++;
                if (loadStep >= 20) {
                    nextState = 1;
                }

                break;
            case 1:
                //Через 2 секунды переход в главное меню
                if (System.currentTimeMillis() - splashStartTime > 2000) {
                    // splashStartTime is set when applyState enters state 1, so the splash lasts
                    // 2000 ms unless a key ends it.
                    nextState = 9;
                }
                break;
            case 7://Exit
                // applyState zeroes loadStep on entering this state, so the save comes 20 frames
                // later; the move to state 9 then makes applyState leave state 7, which calls
                // Midlet.exitGame.
                loadStep++;
                if (loadStep >= 20) {
                    saveGame(); 
                    nextState = 9;
                }
                break;
        }
        // pulse climbs to 34, flips, falls to -1 and flips again.
        pulse += pulseDir;
        if (pulse > 33 || pulse < 0) {
            pulseDir = -pulseDir;
        }
        
        //sets background animation offset
        bgOffset--;
        // After -48 the next step would reach -49, so bgOffset wraps to 0.
        if (bgOffset < -48) {
            bgOffset = 0;
        }
        
        long curTime = System.currentTimeMillis();
        long bobDuration = 1500L;
        // progressBob cycles 2, 3, 0, 1 while the bob lasts and returns to 1 after 1500 ms,
        // shifting the progress number sideways in drawStats.
        if (moveStartTime != -1) {
            progressBob++;
            progressBob = progressBob % 4;
            if (curTime - moveStartTime > bobDuration) {
                moveStartTime = -1;
                progressBob = 1;
            }
        }
        // After 1500 ms the money bob is switched off and its offset put back to 1.
        if (changeStartTime != -1) {
            moneyBob++;
            moneyBob = moneyBob % 4;
            moneyBob--;
            if (curTime - changeStartTime > bobDuration) {
                changeStartTime = -1;
                moneyBob = 1;
            }
        }
    }

    /**
     * Positive values get a '+', e.g. 10 gives "+10"; zero and negatives keep their own form, so
     * -5 gives "-5".
     */
    private static String formatSigned(int i) {
        if (i > 0) {
            return ("+" + i);
        } else {
            return ("" + i);
        }
    }

    private static void drawScrollBar(Graphics g, int pos, int maxPos) {
        g.setClip(228, 199, 4, 98);
        // A panel with no position to scroll to has no bar.
        if (maxPos <= 0) {
            return;
        }
        // Bar height is 98 / maxPos + 1; e.g. a five-entry menu gives 20 pixels, and cursor 2 puts
        // the bar at y 239.
        int itemHeight = 98 / maxPos + 1;
        int y = 199 + itemHeight * pos;
        g.setColor(0xffaed3);
        g.fillRect(229, y, 2, itemHeight);
    }

    private void drawProgressBar(Graphics g) {
        // Width grows with loadStep over 19 steps; on a 240-pixel screen step 19 gives 220, the
        // full inner width.
        int progressBarSize = loadStep * (screenWidth - 20) / (20 - 1);
        g.setColor(0x000000);
        g.drawRect(10, screenHeight - 10 - 2, screenWidth - 20, 10);
        g.fillRect(12, screenHeight - 10, progressBarSize - 3, 7);
    }
    //*************************************************************************
    //* State change handling
    //*************************************************************************

    private void applyState() {
        // Leaving a state runs its clean-up first, then the second switch prepares the screen of
        // nextState.
        switch (state) {
            case 5:
            case 17:
                cursor = 0;
                break;
            case 7: //Exit
                // Leaving the exit state calls Midlet.exitGame; the save was already done in
                // updateState.
                Midlet.exitGame();
                break;
            case 14://Answer result
                // The answer is forgotten only now, after the result handler has used selectedItem
                // and cursor.
                selectedItem = -1;
                cursor = 0;
                break;
        }
        switch (nextState) {
            case 1: //Splash
                // The splash replaces the start logo in backBuffer.
                tempImage = GameUtil.loadImage("/splash.png");
                bufferGraphics.drawImage(tempImage, 0, 0, 0);
                tempImage = null;
                splashStartTime = System.currentTimeMillis();
                break;

            case 3: //Options menu
                cursor = 0;
                menuGroup = 5;
                // Menu screens redraw backdrop and soft-key labels into backBuffer once on entry;
                // paint adds the rest each frame.
                drawBackdrop();
                drawSoftKeys(23, 21);
                break;

            case 4: //Confirmations
            case 8:
            case 16:
                drawBackdrop();
                drawSoftKeys(19, 20);
                break;

            case 5:
                panelOffset = 0;
                drawBackdrop();
                drawSoftKeys(21, -1);
                scrollPanel = new ScrollPanel(0, 216, 100, 1);
                // Upper scroll bound from the panel height, e.g. 130 gives 130 / 13 - 6 = 4; a
                // short panel gives a negative bound, so the down key never scrolls it and no bar
                // is drawn.
                panelMax = scrollPanel.height / 13 - 5 - 1;
                break;

            case 6:
                drawBackdrop();
                drawSoftKeys(21, -1);
                break;

            case 7: //Exit
                // Restarts loadStep as the exit countdown and fills backBuffer with white holding
                // text 12 centred.
                loadStep = 0;
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
                int px = (screenWidth - GameUtil.textWidth(12, 1)) / 2;
                int py = (screenHeight - 12) / 2;
                GameUtil.drawText(bufferGraphics, px, py, 12, 1);
                break;

            case 9: //Main menu
                menuGroup = 0;
                drawBackdrop();
                drawSoftKeys(23, -1);
                break;

            //Questions
            case 10:
                // States 10 and 11 use groups 1 and 2, while 12 and 13 use groups 4 and 3; costs
                // is laid out to match.
                menuGroup = 1;
                drawBackdrop();
                drawSoftKeys(23, 21);
                break;
            case 11:
                menuGroup = 2;
                drawBackdrop();
                drawSoftKeys(23, 21);
                break;
            case 12:
                menuGroup = 4;
                drawBackdrop();
                drawSoftKeys(23, 21);
                break;
            case 13:
                menuGroup = 3;
                drawBackdrop();
                drawSoftKeys(23, 21);
                break;

            //Текстовые сообщения после выбора ответа
            case 14:
                panelOffset = 0;
                drawBackdrop();
                drawSoftKeys(23, -1);
                // The result panel shows the text of the itemTable row answerQuestion chose.
                scrollPanel = new ScrollPanel(itemTable[selectedItem][2], 216, 100, 1);
                panelMax = scrollPanel.height / 13 - 5 - 1;
                break;

            case 15: //Game completed
                drawBackdrop();
                drawSoftKeys(25, 22);
                break;

            case 17: //Not enough money
                panelOffset = 0;
                drawBackdrop();
                drawSoftKeys(21, -1);
                scrollPanel = new ScrollPanel(57, 216, 100, 1);
                panelMax = scrollPanel.height / 13 - 5 - 1;
                break;

            case 18: //Site
                panelOffset = 0;
                drawBackdrop();
                drawSoftKeys(21, -1);
                scrollPanel = new ScrollPanel(186, 216, 100, 1);
                panelMax = scrollPanel.height / 13 - 5 - 1;
                break;
        }
        // Only after both switches does the new state take effect.
        state = nextState;
        System.gc();
    }

    private void drawBackdrop() {
        // The backdrop bitmap is loaded on first use and then kept in tempImage, which the splash
        // clears after itself.
        if (tempImage == null) {
            tempImage = GameUtil.loadImage("/bg.png");
        }
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.drawImage(tempImage, 0, 0, 0);
    }

    private void drawSoftKeys(int left, int right) {
        // Labels sit 14 pixels above the bottom, the left one at x 4 and the right one ending 4
        // pixels from the right edge; -1 leaves a side empty.
        int py = screenHeight - 12 - 2;
        if (left != -1) {
            GameUtil.drawText(this.bufferGraphics, 4, py, left, 1);
        }
        if (right != -1) {
            int px = screenWidth - GameUtil.textWidth(right, 1) - 4;
            GameUtil.drawText(this.bufferGraphics, px, py, right, 1);
        }
    }

    private void drawStats(Graphics g) {
        // Score, money and progress at x 20, 96 and 173, each shifted by its bob offset.
        GameUtil.drawNumber(g, 20 + scoreBob, 3, score, 0);
        GameUtil.drawNumber(g, 96 + moneyBob, 3, money, 0);
        GameUtil.drawNumber(g, 173 + progressBob, 3, progress, 0);
    }

    //Логика вычисления прогресса, изменения в анкете, стоимость ответов
    private void answerQuestion() {
        //List index
        listIndex = state - 10;             // 0 - 3
        //Текущая кнопка (0-4)
        int item = cursor;                  // 0 - 4 
        //Текущая ячейка в анкете
        int itemIndex = listIndex * 5 + item;//0-19
        
        //Текущая цена         
        int answerMoney = costs[listIndex + 1][item];
        // listIndex is state - 10 and itemIndex = listIndex * 5 + cursor, e.g. state 13 with
        // cursor 4 gives listIndex 3 and itemIndex 19; the price comes from costs row listIndex +
        // 1.
        System.out.println("answerMoney = " + answerMoney);
        
        // Nothing changes when the price cannot be paid; the player only sees state 17. Example:
        // 100 money against a price of 150.
        if (this.money - answerMoney < 0) {
            nextState = 17;
            return;
        } else {
            nextState = 14;
        }
        
        money -= answerMoney;
        changeStartTime = System.currentTimeMillis();

        // The item's mood picks the result: mood / 7 truncates toward zero, positives get +1, a
        // small positive mood becomes 1, and the result is clamped to -2..3. So moods 1..6 give 1,
        // 7..13 give 2, 14 and up 3, 0..-6 give 0, -7..-13 give -1 and -14 or lower -2.
        int delta = moods[itemIndex] / 7;
        if (delta > 0) {
            delta++;
        }
        if (delta == 0 && moods[itemIndex] <= 0) {
            delta = 0;
        }
        if (delta == 0 && moods[itemIndex] > 0) {
            delta = 1;
        }
        if (delta < -2) {
            delta = -2;
        }
        if (delta > 3) {
            delta = 3;
        }
        // Row itemIndex * 6 + 2 + delta lies in the item's own block of six; e.g. item 7 with mood
        // 10 gives delta 2 and row 46, whose progress change is +10.
        selectedItem = itemIndex * 6 + (2 + delta);

        //Изменение прогресса
        int progr = progress + delta * 15 / 2;
        // progr estimates the new progress as delta * 15 / 2 (3 gives +22, -2 gives -15), only to
        // tell whether a stage boundary is crossed; the real change happens when the result is
        // dismissed.
        if (progr >= 0) {
            if (progr / 100 > progress / 100) {
                for (int i = 0; i < 20; i++) {
                    // Example: progress 290 and delta 2 give progr 305, stage 2 to 3, so a
                    // moodDeltas weight of -20 adds -20 * 290 / 600 = -9 after truncation.
                    moods[i] += moodDeltas[i] * progress / 600;
                }
            }
            if (progr / 100 < progress / 100) {
                for (int i = 0; i < 20; i++) {
                    moods[i] -= moodDeltas[i] * progress / 600;
                }
            }
        }
        //Найти значение настроения с максимальным значением
        int max = -100;
        // Finds the highest mood; the first one wins a tie.
        int maxIndex = 0;
        for (int i = 0; i < 20; i++) {
            if (max < moods[i]) {
                max = moods[i];
                maxIndex = i;
            }
        }
        //affirmative action
        if (max < 5) {
            // If no mood reaches 5, the highest is lifted to 5.
            moods[maxIndex] = 5;
        }
        // If the highest is over 25, every mood drops by the excess so that one becomes 25.
        if (max > 25) {
            for (int i = 0; i < 20; i++) {
                moods[i] -= (max - 25);
            }
        }
        for (int i = 0; i < 20; i++) {
            // Then no mood is left below -25.
            if (moods[i] < -25) {
                moods[i] = -25;
            }
        }
        //conclusions
        for (int i = 0; i < 20; i++) {
            // Every mood is pulled by (chosen mood - progress / 120) / divisor, with divisor 7, or
            // 5 below magnitude 5, or 1 below magnitude 2. The chosen mood itself changes when i
            // reaches itemIndex, so later items use its new value.
            int deltaDivisor = 7;
            //weaken the swing of the pendulum
            if (Math.abs(moods[itemIndex]) < 5) {
                deltaDivisor = 5;
            }
            if (Math.abs(moods[itemIndex]) < 2) {
                deltaDivisor = 1;
            }

            // Example: chosen mood 10 and progress 240 give (10 - 2) / 7 = 1, so each mood rises
            // by 1 until the chosen one changes.
            int pull = (moods[itemIndex] - progress / 120) / deltaDivisor;
            moods[i] += pull;
        }

        //Изменение параметра для текущего пункта анкеты
        moods[itemIndex] -= 8;
        
        //Нету весомого ответа - стимулирует активность
        int max2 = -100;
        // The chosen item's mood has just dropped by 8, which makes the same answer weigh less
        // next time; if no mood is then 1 or more, every mood gets a random amount from
        // GameUtil.randomInt(5).
        for (int i = 0; i < 20; i++) {
            if (max2 < moods[i]) {
                max2 = moods[i];
            }
        }
        if (max2 < 1) {
            for (int i = 0; i < 20; i++) {
                moods[i] += GameUtil.randomInt(5);
            }
        }

    }
}
