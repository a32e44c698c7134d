/*
 * Runs the screens of a menu-driven game as one class of static handlers, each called with a mode:
 * 0 prepares the screen on entry, 1 advances its logic by one tick, 2 paints it and 3 tidies up on
 * exit. Control moves between screens through Game's state queue: a handler queues state ids with
 * Game.pushState and leaves with Game.nextState, while screens reached with Game.openScreen go
 * back with Game.closeScreen. Within a screen, mode 1 usually copies Game.nextSubState into
 * Game.subState first, so a step chosen in one tick takes effect in the next, and mode 2 paints
 * according to Game.subState. Most screens reallocate Game.vars and Game.texts on entry and use
 * them as scratch. Ratings, best scores, test readings and profile fields live in Game.saveBuffer
 * at fixed offsets that several screens read and write. Static fields here carry results from one
 * screen to another, such as pendingAction from the confirm dialog, backFromChart from the chart
 * screen and profileEditStart for the profile editor.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController
{
    /**
     * Id of the state being loaded, taken from Game.currentState() when setupScreen runs mode 0.
     * It selects the resource and sound lists and, together with loadedCategory, decides whether
     * the category sprites are loaded again.
     */
    public static int currentScreen;
    /**
     * Category whose theme was last loaded. setupScreen mode 3 updates it, and both loaders
     * compare it with Game.category. runMainMenu sets it to 6 at the same time as Game.category,
     * so the two compare equal.
     */
    public static int loadedCategory;
    /**
     * Colour pairs indexed by category: entry category*2 becomes Game.accentColor and entry
     * category*2+1 becomes Game.panelColor. The ten entries give pairs for categories 0 to 4; for
     * category 2, setupScreen reads entries 4 and 5.
     */
    public static final int[] categoryColors = new int[] {
        18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967
    };
    /**
     * Tick count for runLoadingScreen, cleared on entry; see the post-increment test there.
     */
    public static int frameCounter;
    /**
     * Progress through the cheat key sequence. It always holds one of the values in
     * cheatKeyIndices, and a step matches when the progress masked by the next index equals the
     * previous index.
     */
    static int cheatProgress;
    /**
     * Progress value that completes the sequence: all four bits set after four matching steps.
     */
    static int cheatTarget = 15;
    /**
     * Key bits for each step. The main menu loop reads entries 1 to 4, so the sequence is a key in
     * mask 2, then 8, then 64, then 512.
     */
    static int[] cheatKeyMasks = new int[] {
        2, 2, 8, 64, 512
    };
    /**
     * Progress after each step; each value adds one bit to the one before: 0, 1, 3, 7, 15. From
     * progress 3, a key in mask 64 passes (3 & 7) == 3 and moves progress to 7. A key that does
     * not match leaves progress as it is.
     */
    static int[] cheatKeyIndices = new int[] {
        0, 1, 3, 7, 15
    };
    /**
     * Paints left for the cheat on/off message. It is set to 10 when the sequence completes and
     * counted down by the main menu painter, which draws the text at y = 208 - (10 - cheatTimer),
     * so the text rises from 208 to 199.
     */
    static int cheatTimer = 0;
    /**
     * True while the options menu is open. runHelpScreen and runRecordsScreen read it to draw
     * themselves on a panel over the game scene, and runHelpScreen also ignores its navigation
     * keys while it is set.
     */
    public static boolean menuOpen;
    /**
     * The seven labels of the options menu, built on entry and dropped on exit. Rows 3 and 4 get
     * an on/off suffix string when drawn.
     */
    public static String[] menuItems;
    /**
     * Vertical scroll of the credits text box in pixels; see runCreditsScreen.
     */
    public static int scrollOffset;
    /**
     * The MIDlet-Version application property followed by "|". It is read once when the class
     * loads and put in place of the "X.X.X" marker in the credits string.
     */
    public static final String versionText = GloftMBRC.instance.getAppProperty("MIDlet-Version") + "|";
    /**
     * Two colours per chart slot: entry slot*2 fills a bar or line, and entry slot*2+1 fills the
     * label band above a bar. Slots 0 to 4 are the five games; slot 5 is the overall rating line
     * of the chart screen.
     */
    public static int colorPalette[] = {
        44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935,
        0
    };
    /**
     * True when the daily result has a new star to show, or when the cheat is on. It is recomputed
     * on every paint.
     */
    public static boolean showStar;
    /**
     * Highlighted row of the stats menu, and also of the two-button choice that ends the daily and
     * stress test results. The result painters set it back to 0 when it lies outside 0 to 1.
     */
    public static int selectedItem;
    /**
     * Shift added only in cheat mode to the star index shown on the daily result reward, so the
     * other star texts can be browsed.
     */
    public static int starPreviewOffset;
    /**
     * Milliseconds the opening notice of the sound prompt has been shown; the prompt moves on
     * after 4000.
     */
    public static int noticeTimer;
    /**
     * Set to 1 once the notice time has run out and the sound choice is on screen.
     */
    public static int noticeDone;
    /**
     * Choice made in the sound prompt: 1 means the second option was confirmed. runIntroScreen
     * then turns Game.soundEnabled off before playing anything.
     */
    public static int soundOffFlag;
    /**
     * String index of the sound prompt question. runTitleScreen sets it to 212, and runSoundPrompt
     * preselects the second option when it finds that value.
     */
    public static int titleIndex;
    /**
     * String indices of the two options, drawn at y 104 and y 114 in the sound prompt.
     */
    public static int labelAIndex;
    public static int labelBIndex;
    /**
     * Help screen state: [0] group 0 to 6, [1] entry within the group, [2] text scroll, [3]
     * focused row (0 group, 1 entry), [4] pixel width of the focused label, used to place the
     * arrows.
     */
    public static int helpState[];
    /**
     * Help strings: 0 to 6 are group names, 7 to 32 entry names and 33 to 58 descriptions. Groups
     * 0 to 4 have four entries at offset 4*group; groups 5 and 6 have three entries at offset 20 +
     * 3*(group - 5). For example, group 6 entry 2 is name 7 + 25 = 32 and description 33 + 25 =
     * 58.
     */
    public static String labels[];
    /**
     * Records screen state: [0] category 0 to 4, [1] level 0 to 3, [3] focused row, [4] width of
     * the focused label plus 14, used to place the arrows.
     */
    public static int recordsState[];
    /**
     * Records strings: 0 to 4 are category names and 5 to 24 level names, with the level at 5 +
     * 4*category + level.
     */
    public static String textLines[];
    /**
     * Result of the last confirm dialog: 0 for none, 1 for the left soft key, 2 for the right soft
     * key or for the timed close of message 311. The screen that opened the dialog reads it on its
     * next tick and sets it back to 0.
     */
    public static int pendingAction;
    /**
     * String index shown by runConfirmDialog. Callers also test it to learn which question an
     * answer belongs to, as the settings screen does for 310 and 311.
     */
    public static int nextScreenId;
    /**
     * Milliseconds message 311 has been shown; the dialog closes itself after 1500.
     */
    public static int actionTimer;
    /**
     * Name being edited by the profile editor; it is refilled from Game.editName after every text
     * input update.
     */
    public static StringBuffer nameBuffer;
    /**
     * Name as of the last soft key refresh. null forces the next refresh; the refresh swaps the
     * soft keys when the name becomes empty or non-empty.
     */
    public static String previousName;
    /**
     * Where runProfileEditor starts. -1 runs name, choice and date in order. A value of 0 or more
     * opens a single field at that sub-state (0 name, 2 the byte 13 choice, 4 date) and returns
     * with Game.returnFlag 2. The main menu sets -2, and mode 3 of the editor resets the field to
     * -1.
     */
    public static int profileEditStart = -1;
    public static final byte daysPerMonth[] = {
        31, 29, 31, 30, 31, 30, 31, 31, 30, 31,
        30, 31
    };
    /**
     * Number of intro paints. Key presses are accepted once it has passed 5, which happens on the
     * seventh paint.
     */
    static int introTicks;
    static boolean introDone;
    /**
     * Set while the confirm dialog for string 307, opened from the main menu, is showing; the menu
     * list then draws no highlighted row.
     */
    static boolean paused = false;
    /**
     * Category whose gradient and theme sprites applyCategoryTheme last loaded. -1 forces the next
     * call to reload them, as the options menu arranges.
     */
    static int lastCategory = -1;
    /**
     * True when save byte 806, written by the daily result, differs from Game.today; the main menu
     * passes it to drawRating.
     */
    static boolean dailyTestDue;
    /**
     * Row-enable masks for the left and right track lists, read from save bytes 695 and 696. A
     * side whose mask is 0 cannot be chosen, and the cheat writes 255 to both.
     */
    static int leftMask;
    static int rightMask;
    /**
     * 100 minus the mean of the two newest focus readings, drawn in the training button of the
     * main menu.
     */
    static int focusScore;
    /**
     * Track ids of the left list, played with levelVariant 1. The first three pairs of
     * presetLevels use the same tracks.
     */
    static int slotsLeft[] = {
        15, 27, 30
    };
    /**
     * Track ids of the right list, played with levelVariant 2. They match the last three pairs of
     * presetLevels.
     */
    static int slotsRight[] = {
        33, 22, 18
    };
    /**
     * The list in use, either slotsLeft or slotsRight. Case 8 of runMainMenu compares references
     * to tell them apart and pick leftMask or rightMask.
     */
    static int activeSlots[];
    /**
     * Sub-state the difficulty menu goes back to in category mode: 2 after a random pick, 10 after
     * choosing a category.
     */
    static int backSubState;
    /**
     * Pixel shift of the category carousel: ±37 right after a step, then decaying to 0 tick by
     * tick.
     */
    static int slideOffset;
    /**
     * Carousel position 0 to 5; the centred entry is (categoryIndex + 2) % 6.
     */
    static int categoryIndex = 0;
    /**
     * True when the player chose to pick a track by category rather than from the two lists.
     */
    static boolean byCategory;
    /**
     * Which track list is highlighted: true for the left list, false for the right.
     */
    static boolean leftChosen;
    /**
     * Track id to start, equal to 15 + category*4 + subLevel.
     */
    static int selectedTrack;
    /**
     * Set once the second welcome hint has been shown, so the next key closes the welcome.
     */
    static boolean secondHintShown;
    /**
     * Set when an options menu action ran this tick, so that tick's paint is skipped.
     */
    static boolean menuHandled = false;
    /**
     * True while runDailyTest shows the unlock screen before category 3.
     */
    static boolean showingUnlock;
    /**
     * Pairs of (track id, level variant) used in training order; runStressTest reads entry
     * presetIndex*2 and presetIndex*2+1, so presetIndex runs from 0 to 5.
     */
    static int presetLevels[] = {
        15, 1, 27, 1, 30, 1, 33, 2, 22, 2,
        18, 2
    };
    /**
     * Pair index into presetLevels. It is set to -1 when training starts, so the first increment
     * in runStressTest reaches 0.
     */
    static int presetIndex;
    /**
     * Five (track id, level variant) pairs that advanceCampaign plays in order; stepIndex selects
     * the pair starting at entry stepIndex*2.
     */
    static int campaignSteps[] = {
        27, 0, 20, 0, 26, 0, 17, 0, 31, 0
    };
    /**
     * Campaign position: -1 before the intro, then 0 to 4.
     */
    static int stepIndex;
    /**
     * Ticks spent in runFirstTest, reset to 0 if the count wraps negative.
     */
    static int idleTicks;
    /**
     * False until the first key on the chart screen. That key only reveals the page title and
     * arrows; later keys change the page.
     */
    static boolean wasPressed;
    /**
     * Nine values in each array: 100 minus save bytes 697 to 705, and 100 minus save bytes 706 to
     * 714. runChartScreen plots them on pages 8 and 7.
     */
    static byte fastReadings[];
    static byte reverseReadings[];
    /**
     * Set when the chart screen is left to go back to a result state (14 or 140). The result's
     * mode 0 then skips its save writes, jumps straight to its final choice and clears the flag.
     */
    static boolean backFromChart;
    /**
     * Eight labels and values for the stats pages: indices 0 to 4 appear on page 0 and 5 to 7 on
     * page 1.
     */
    static String statsLabels[];
    static String statsValues[];
    /**
     * Stats page 0 or 1, wrapped in both directions.
     */
    static int pageIndex;
    /**
     * Clock text drawn on the stats screen.
     */
    static String statusText = "";
    /**
     * Ticks of the stats screen. The clock colon is shown for 9 ticks out of every 18.
     */
    static int pageTicks;
    static String playerName;
    /**
     * Star index (rating + 1) / 5 - 1, ranging from -1 (no star) to 19. A rating of 3 gives 4 / 5
     * - 1 = -1, a rating of 4 gives 0, and 100 gives 19.
     */
    static int starCount;
    /**
     * Overall rating of the newest history row, read when the stats screen opens.
     */
    static int profileRating;
    /**
     * Stats screen view: 0 builds the menu, 1 is the menu, 2 the statistics pages, 3 the profile
     * star.
     */
    static int statsMode;
    /**
     * Frame 0 to 4 of the animation beside the star on the stats profile view.
     */
    static int animOffset = 0;
    static boolean beatBestScore;
    /**
     * Best score stored for the played track and difficulty before this result.
     */
    static int bestScoreCache;
    /**
     * True until the daily result has shown the unlock overview after its advice.
     */
    static boolean overviewPending;
    /**
     * Frame 0 to 4 of the reward animation on the daily result.
     */
    static int rewardOffset = 0;
    static boolean animatingReward;
    /**
     * Index and score of the lowest and the highest of the five daily game scores. Index 6 remains
     * when no score beats the starting value.
     */
    static int weakestGame;
    static int strongestGame;
    static int weakestScore;
    static int strongestScore;
    /**
     * True between entry and exit of the daily result.
     */
    static boolean resultActive;
    /**
     * Set once sound 7 has played as the new rating label slides into the centre.
     */
    static boolean slideSoundPlayed;
    /**
     * Star indices of the new and the previous rating on the daily result, recomputed on each
     * paint.
     */
    static int targetStarIndex;
    static int currentStarIndex;
    /**
     * Key presses on the star reward: the first shows the star, the second the dialog, and the
     * third moves on.
     */
    static int confirmPresses;
    /**
     * How far the rating panel has slid since its animation finished; it grows each paint until it
     * reaches 176.
     */
    static int panelOffset;
    /**
     * The two group bars of the stress test result. Although the field is final,
     * runStressTestResult overwrites the elements, so these numbers only act as initial values.
     */
    static final int barValues[] = {
        800, 500
    };
    /**
     * Fill colours of the two stress test bars; barBorderColors fills their label bands.
     */
    static final int barColors[] = {
        16776960, 16711680
    };
    static final int barBorderColors[] = {
        16777114, 16751258
    };
    /**
     * Focus result 0 to 100, and the value shown while the meter animates toward it from 100.
     */
    static int targetPercent;
    static int displayedPercent;
    /**
     * First-test rating, 8 * testScore / 15, stored for all five games.
     */
    static int startRating;
    /**
     * Fade state in 8.8 fixed point: start values, end values and per-band decrements for each
     * channel, plus the band rectangle and band height. prepareFadeArea fills these fields and
     * drawColorFade reads them.
     */
    static int fadeRedFrom;
    static int fadeGreenFrom;
    static int fadeBlueFrom;
    static int fadeRedTo;
    static int fadeGreenTo;
    static int fadeBlueTo;
    static int fadeStep;
    static int fadeLeft;
    static int fadeRight;
    static int fadeTop;
    static int fadeBottom;
    static int fadeSteps;
    static int fadeRedStep;
    static int fadeGreenStep;
    static int fadeBlueStep;
    /**
     * Help screen text flag. It starts true, and each paint that draws the text sets it to true
     * again.
     */
    static boolean needsRedraw = true;


    /**
     * Prepares the load of the state Game.currentState() returns. Mode 0 picks sprites, resources
     * and sounds, mode 1 moves on once Game.isLoadingDone(), mode 2 paints the loading screen, and
     * mode 3 records the loaded category and flushes the sprite cache.
     */
    public static final void setupScreen(int mode)
    {
        if(mode == 0)
        {
            currentScreen = Game.currentState();
            // Theme data is chosen again for the main menu (6), for states 8 to 12, and whenever
            // the category differs from the one last loaded.
            if(currentScreen == 6 || loadedCategory != Game.category || currentScreen >= 8 && currentScreen <= 12)
            {
                // Only a category change reaches this branch. Categories below 6 get the three
                // theme sprites; cases 0 to 4 set the gradient, and the colour pair is applied
                // only for categories of 0 or more.
                if(currentScreen != 6 && (currentScreen < 8 || currentScreen > 12))
                {
                    if(Game.category < 6)
                    {
                        Game.spriteLoadCount = 3;
                        Game.spriteLoadList = (new int[] {
                            22, 1, 22, 1, 23, 1
                        });
                        switch(Game.category)
                        {
                        case 0:
                            Game.gradientTop = 12254207;
                            Game.gradientBottom = 3187197;
                            break;

                        case 1:
                            Game.gradientTop = 16376288;
                            Game.gradientBottom = 15557710;
                            break;

                        case 2:
                            Game.gradientTop = 16377803;
                            Game.gradientBottom = 12290841;
                            break;

                        case 3:
                            Game.gradientTop = 13434850;
                            Game.gradientBottom = 445573;
                            break;

                        case 4:
                            Game.gradientTop = 15523580;
                            Game.gradientBottom = 13392636;
                            break;

                        default:
                            break;
                        }
                        if(Game.category >= 0)
                        {
                            // Picks the category's pair from categoryColors; category 3 reads
                            // entries 6 and 7.
                            Game.accentColor = categoryColors[Game.category << 1];
                            Game.panelColor = categoryColors[(Game.category << 1) + 1];
                        }
                    }
                } else
                if(currentScreen == 8)
                {
                    Game.spriteLoadCount = 3;
                    Game.spriteLoadList = (new int[] {
                        22, 1, 22, 1, 23, 1
                    });
                    Game.accentColor = 5328205;
                    Game.panelColor = 6858447;
                } else
                {
                    Game.spriteLoadCount = 3;
                    Game.spriteLoadList = (new int[] {
                        22, 1, 22, 1, 23, 1
                    });
                    Game.accentColor = 16089387;
                    Game.panelColor = 6858447;
                }
            }
            // Each case lists resources as (id, value) pairs, read up to Game.resourceCount, and
            // sounds as the parallel arrays soundIds and soundChannels. An entry that is not
            // assigned keeps Java's default of 0.
            switch(currentScreen)
            {
            case 2:
                Game.extraResourceCount = 18;
                Game.extraResourceList = (new int[] {
                    2, 1, 5, 11, 14, 255, 9, 4, 8, 5,
                    7, 5, 4, 1, 3, 15, 6, 4, 10, 1,
                    11, 3, 13, 1, -1, 0, 17, -1, 1, 1,
                    18, -1, 19, 1, 20, 1
                });
                // The first font resource depends on save byte 20: it is 67 plus that byte.
                Game.fontResourceCount = 2;
                Game.fontResourceList = (new int[] {
                    67 + Game.readByte(20), 15
                });
                break;

            case 3:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    0, 1
                });
                // keepResources is cleared for states 3, 5 and 55 and for any state without a
                // case; the other cases leave it unchanged.
                Game.keepResources = false;
                break;

            case 5:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    68, 1, 69, 1
                });
                Game.soundCount = 1;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 26;
                Game.soundChannels[0] = 0;
                Game.keepResources = false;
                break;

            case 6:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    24, 1, 73, 1
                });
                Game.soundCount = 5;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 26;
                Game.soundChannels[0] = 3;
                Game.soundIds[1] = 94;
                Game.soundChannels[1] = 0;
                Game.soundChannels[2] = 1;
                Game.soundIds[3] = 98;
                Game.soundChannels[3] = 2;
                break;

            case 8:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    24, 1
                });
                Game.soundCount = 2;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 94;
                Game.soundChannels[0] = 0;
                break;

            case 9:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    24, 1
                });
                Game.soundCount = 2;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 94;
                Game.soundChannels[0] = 0;
                break;

            case 10:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    24, 1
                });
                Game.soundCount = 2;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 94;
                Game.soundChannels[0] = 0;
                break;

            case 13:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    70, 1, 71, 3
                });
                Game.soundCount = 5;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[1] = 87;
                Game.soundChannels[1] = 2;
                Game.soundIds[2] = 88;
                Game.soundChannels[2] = 3;
                Game.soundIds[3] = 89;
                Game.soundChannels[3] = 4;
                Game.soundIds[4] = 90;
                Game.soundChannels[4] = 5;
                break;

            case 14:
            case 140:
            case 141:
                Game.resourceCount = 3;
                // States 14, 140 and 141 share one list. State 140 raises the count to 4, so only
                // it loads the fourth pair (73, 1).
                if(currentScreen == 140)
                    Game.resourceCount++;
                Game.resourceList = (new int[] {
                    24, 1, 12, 1, 72, 1, 73, 1
                });
                Game.soundCount = 10;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[1] = 94;
                Game.soundChannels[1] = 0;
                Game.soundIds[3] = 98;
                Game.soundChannels[3] = 2;
                Game.soundIds[6] = 96;
                Game.soundChannels[6] = 4;
                Game.soundIds[7] = 97;
                Game.soundChannels[7] = 4;
                Game.soundIds[8] = 99;
                Game.soundChannels[8] = 4;
                break;

            case 15:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    46, 255, 47, 1
                });
                break;

            case 16:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    40, 1
                });
                break;

            case 17:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    39, 255
                });
                break;

            case 18:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    75, 1
                });
                break;

            case 19:
                Game.resourceCount = 3;
                Game.resourceList = (new int[] {
                    61, 255, 62, 255, 63, 255
                });
                break;

            case 20:
                Game.resourceCount = 5;
                Game.resourceList = (new int[] {
                    55, 255, 56, 255, 57, 1, 58, 1, 59, 1
                });
                break;

            case 21:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    65, 1
                });
                break;

            case 22:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    35, 255, 36, 15
                });
                break;

            case 23:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    52, 255, 53, 1
                });
                break;

            case 24:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    49, 1, 50, 1
                });
                break;

            case 25:
                Game.resourceCount = 2;
                Game.resourceList = (new int[] {
                    37, 255, 38, 1
                });
                break;

            case 26:
            case 33:
            case 34:
                Game.resourceCount = 0;
                Game.resourceList = new int[0];
                break;

            case 27:
                Game.resourceCount = 3;
                Game.resourceList = (new int[] {
                    42, 255, 43, 255, 44, 1
                });
                break;

            case 28:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    64, 255
                });
                break;

            case 29:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    51, 255
                });
                break;

            case 30:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    66, 1
                });
                break;

            case 31:
                Game.resourceCount = 1;
                Game.resourceList = (new int[] {
                    74, 1
                });
                break;

            case 32:
                Game.resourceCount = 0;
                Game.resourceList = new int[0];
                break;

            case 55:
                Game.keepResources = false;
                break;

            default:
                Game.keepResources = false;
                break;
            }
            // States 15 to 34 are the tracks (see categoryForLevel). Each gets the same 15-entry
            // sound set, with slot 14 holding the music chosen below.
            if(currentScreen >= 15 && currentScreen <= 34)
            {
                Game.soundCount = 15;
                Game.soundIds = new int[Game.soundCount];
                Game.soundChannels = new int[Game.soundCount];
                Game.soundIds[0] = 78;
                Game.soundChannels[0] = 7;
                Game.soundIds[1] = 79;
                Game.soundChannels[1] = 6;
                Game.soundIds[2] = 80;
                Game.soundChannels[2] = 8;
                Game.soundIds[3] = 81;
                Game.soundChannels[3] = 4;
                Game.soundIds[4] = 82;
                Game.soundChannels[4] = 5;
                Game.soundIds[5] = 83;
                Game.soundChannels[5] = 2;
                Game.soundIds[6] = 84;
                Game.soundChannels[6] = 2;
                Game.soundIds[7] = 85;
                Game.soundChannels[7] = 1;
                Game.soundIds[8] = 91;
                Game.soundChannels[8] = 1;
                Game.soundIds[9] = 92;
                Game.soundChannels[9] = 1;
                Game.soundIds[10] = 93;
                Game.soundChannels[10] = 1;
                Game.soundIds[11] = 94;
                Game.soundChannels[11] = 0;
                Game.soundIds[13] = 98;
                Game.soundChannels[13] = 1;
                int level = -1;
                // The music follows the category, except in training or when gameMode 1 plays a
                // non-zero level variant; those cases use id 33. Category 6 or -1 leaves level at
                // -1, so no music is loaded.
                if(!Game.trainingMode && (Game.gameMode != 1 || Game.levelVariant == 0))
                {
                    switch(Game.category)
                    {
                    case 0:
                        level = 30;
                        break;

                    case 1:
                        level = 31;
                        break;

                    case 2:
                        level = 32;
                        break;

                    case 3:
                        level = 34;
                        break;

                    case 4:
                        level = 29;
                        break;

                    case 5:
                        level = 28;
                        break;

                    default:
                        break;
                    }
                } else
                {
                    level = 33;
                }
                if(level != -1)
                {
                    System.out.println("Loading music: " + level);
                    Game.soundIds[14] = level;
                    Game.soundChannels[14] = 1;
                } else
                {
                    System.out.println("NO MUSIC FOR THIS CATEGORY!");
                }
                // Marks sounds as not loaded and stops playback once the new list is in place.
                Game.soundLoaded = false;
                Game.stopSound();
            }
        }
        // Mode 1 waits for the loader before moving on.
        if(mode == 1 && Game.isLoadingDone())
            Game.nextState();
        if(mode == 2)
        {
            Game.setSoftKeys(-5, -5);
            Game.drawLoading(Game.graphics);
        }
        if(mode == 3)
        {
            // Must use the same condition as mode 0; updating loadedCategory here is what lets the
            // next entry skip the reload.
            if(currentScreen == 6 || loadedCategory != Game.category || currentScreen >= 8 && currentScreen <= 12)
                loadedCategory = Game.category;
            Sprite.flushCache();
        }
    }

    /**
     * On entry, frees the loaded resources. For the main menu or a new category it also drops the
     * image data of every loaded sprite and the sprite list, so the list chosen by setupScreen is
     * loaded fresh. It then waits a few ticks and moves on.
     */
    public static final void runLoadingScreen(int mode)
    {
        if(mode == 0)
        {
            Game.freeResources();
            if(currentScreen == 6 || loadedCategory != Game.category)
            {
                // Each sprite's imageData is set to null, not only the array, so a sprite still
                // referenced elsewhere no longer holds its image.
                for(int i = 0; Game.loadedSprites != null && i < Game.loadedSprites.length; i++)
                    if(Game.loadedSprites[i] != null)
                        Game.loadedSprites[i].imageData = null;

                Game.loadedSprites = null;
                Game.spriteLoadList = null;
            }
            Sprite.flushCache();
            frameCounter = 0;
        }
        // The post-increment compares the old count, which reads 0 to 5 on successive ticks, so
        // nextState is called on the sixth tick.
        if(mode == 1 && frameCounter++ >= 5)
            Game.nextState();
    }

    /**
     * Sets the three string indices used by the sound prompt, queues the prompt and the intro, and
     * leaves at once.
     */
    public static final void runTitleScreen(int mode)
    {
        if(mode == 0)
        {
            titleIndex = 212;
            labelAIndex = 213;
            labelBIndex = 214;
            // States run in the order they are pushed, so the sound prompt 55 runs before the intro 5.
            Game.pushState(55, true);
            Game.pushState(5, true);
            Game.nextState();
        }
    }

    /**
     * Shows frame 0 of the first interface sprite centred on black, then queues state 2 after a
     * delay.
     */
    public static final void runSplashScreen(int mode)
    {
        if(mode == 0)
        {
            Game.vars = new int[1];
            Game.vars[0] = 0;
            Game.graphics.setClip(0, 0, 176, 208);
        }
        if(mode == 1)
        {
            // vars[0] counts one per tick, and once past 48 it also adds Game.frameTime each tick.
            // With a frameTime of 50, tick 49 brings it to 99 and each later tick adds 51. It
            // passes 4000 after 77 more ticks, 126 ticks in all.
            Game.vars[0]++;
            if(Game.vars[0] > 48)
            {
                Game.vars[0] += Game.frameTime;
                if(Game.vars[0] > 4000)
                {
                    Game.pushState(2, true);
                    Game.nextState();
                }
            }
        }
        if(mode == 2)
        {
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 176, 208);
            Game.graphics.setClip(0, 0, 176, 208);
            Game.interfaceSprites[0].drawAnimFrame(Game.graphics, 0, 88, 104, 0, 0, 0);
        }
    }

    /**
     * Plays sound 0 on entry and paints the intro image with a key prompt. A key press queues the
     * main menu, but only after the intro has been shown long enough.
     */
    public static final void runIntroScreen(int mode)
    {
        if(mode == 0)
        {
            // soundOffFlag comes from runSoundPrompt, which runs before this state.
            if(soundOffFlag == 1)
                Game.soundEnabled = false;
            Game.graphics.setClip(0, 0, 176, 208);
            Game.playSound(0);
        }
        // introDone is set by the painter, so input is ignored until the seventh paint.
        if(mode == 1 && introDone && (Game.keysPressed | Game.keysHeld) != 0)
        {
            Game.stopSound();
            Game.pushState(6, true);
            Game.nextState();
        }
        if(mode == 2)
        {
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 176, 208);
            Game.interfaceSprites[0].drawFrame(Game.graphics, 0, 88, 104, 0, 0, 0);
            if(introTicks > 5)
                introDone = true;
            Game.sprites[1].setPalette(6);
            Game.drawPressKey(Game.sprites[1], 88, 190, 17);
            introTicks++;
        }
    }

    /**
     * Reloads the gradient and the theme sprites 22 and 23 only when Game.category differs from
     * lastCategory, so the main menu can call it on every paint. Categories without a case keep
     * the category 0 gradient set before the switch. Setting lastCategory to -1 forces a reload.
     */
    static final void applyCategoryTheme()
    {
        if(Game.category != lastCategory)
        {
            Game.gradientTop = 12254207;
            Game.gradientBottom = 3187197;
            switch(Game.category)
            {
            case 0:
                Game.gradientTop = 12254207;
                Game.gradientBottom = 3187197;
                break;

            case 1:
                Game.gradientTop = 16376288;
                Game.gradientBottom = 15557710;
                break;

            case 2:
                Game.gradientTop = 16377803;
                Game.gradientBottom = 12290841;
                break;

            case 3:
                Game.gradientTop = 13434850;
                Game.gradientBottom = 445573;
                break;

            case 4:
                Game.gradientTop = 15523580;
                Game.gradientBottom = 13392636;
                break;

            default:
                break;
            }
            // Entries 1 and 2 of Game.loadedSprites receive the new sprites; entry 0 is left
            // alone.
            Game.loadedSprites[1] = new Sprite(Game.loadResource(22, true), 0);
            Game.loadedSprites[2] = new Sprite(Game.loadResource(23, true), 0);
            Game.loadedSprites[1].prepare(1, true);
            Game.loadedSprites[2].prepare(1, true);
            lastCategory = Game.category;
        }
    }

    /**
     * Maps a track id to its category. Ids 15 to 34 form five blocks of four, so 27 gives 3; any
     * other id gives 6. This inverts selectedTrack = 15 + category*4 + subLevel.
     */
    static final int categoryForLevel(int levelId)
    {
        switch(levelId)
        {
        case 15:
        case 16:
        case 17:
        case 18:
            return 0;

        case 19:
        case 20:
        case 21:
        case 22:
            return 1;

        case 23:
        case 24:
        case 25:
        case 26:
            return 2;

        case 27:
        case 28:
        case 29:
        case 30:
            return 3;

        case 31:
        case 32:
        case 33:
        case 34:
            return 4;

        default:
            return 6;
        }
    }

    /**
     * The carousel paints icons for categoryIndex+1 to categoryIndex+3, so the middle one is +2;
     * index 5 centres (5 + 2) % 6 = 1.
     */
    static final int centredCategory()
    {
        return (categoryIndex + 2) % 6;
    }

    /**
     * Applies the carousel choice. Entry 5 picks a random category 0 to 4 and subLevel 0 to 3 and
     * goes straight to the difficulty menu, whose back key then returns to 2. Any other entry
     * becomes Game.category and opens its level list.
     */
    static final void pickCentredCategory()
    {
        int nextIndex;
        if((nextIndex = centredCategory()) == 5)
        {
            backSubState = 2;
            // Masking with 0xffff makes the random value non-negative before %, so the result
            // stays in range.
            Game.category = (Game.random.nextInt() & 0xffff) % 5;
            do
                Game.subLevel = (Game.random.nextInt() & 0xffff) % 4;
            while((0xf & 1 << Game.subLevel) == 0);
            Game.texts[1] = Game.strings[79];
            Game.vars[2] = 1;
            // Example: category 2 with subLevel 3 gives track 15 + 8 + 3 = 26.
            selectedTrack = 15 + Game.category * 4 + Game.subLevel;
            Game.nextSubState = 12;
        } else
        {
            backSubState = 10;
            Game.category = nextIndex;
            Game.vars[2] = 0;
            Game.nextSubState = 10;
        }
        applyCategoryTheme();
    }

    /**
     * Starts the campaign from the intro: stepIndex -1 tells runFirstTest to show the intro text
     * before advancing.
     */
    static final void resetCampaign()
    {
        Game.campaignMode = true;
        stepIndex = -1;
        Game.gameMode = 0;
        Game.pushState(101, false);
        Game.nextState();
    }

    /**
     * Draws count menu rows 29 pixels apart, starting at baseY. The row at Game.menuSelection is
     * highlighted in the style given by selected, and frame 30 is drawn over every row whose bit
     * is clear in Game.menuEnabledMask.
     */
    static final void drawMenuRows(int baseY, int selected, int count)
    {
        Game.sprites[1].setPalette(6);
        for(int i = 0; i < count; i++)
        {
            if(i == Game.menuSelection)
                Game.drawWideButton(140, baseY + 2 + 1, selected, true);
            else
                Game.drawWideButton(140, baseY + 2 + 1, 5, false);
            Game.sprites[1].drawString(Game.graphics, Game.texts[4 + i], 69, baseY + 6 + 1, 20);
            // A row is enabled only when its own bit i is set; with mask 2041, where bit 2 is
            // clear, row 2 gets the overlay.
            if((Game.menuEnabledMask & 1 << i) != 1 << i)
                Game.interfaceSprites[0].drawFrame(Game.graphics, 30, 155, (baseY + 2) - 2, 0, 0, 0);
            baseY += 29;
        }
    }

    /**
     * Runs the main menu and the paths it leads to: the daily test or training choice, choosing a
     * track by category or from the two lists, picking a difficulty, the welcome dialog and the
     * start of the first test. Each sub-state either builds a menu and moves on to the next
     * sub-state, or waits for input.
     */
    public static final void runMainMenu(int mode)
    {
        if(mode == 0)
        {
            Game.menuLocked = false;
            Game.loadedSprites[0].setPalette(0);
            Game.vars = new int[3];
            Game.texts = new String[13];
            Game.nextSubState = 0;
            // Category 6 means no category. The painter then falls back to category 0, and
            // setupScreen finds loadedCategory equal to Game.category.
            Game.category = 6;
            loadedCategory = 6;
            Game.setSoftKeys(-5, -3);
            Game.updateClock();
            Game.hintVisible = false;
            Game.resetDialog();
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.addDialogIcon(0, 1);
            Game.addDialogIcon(3, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.setDialogFont(Game.sprites[1], 10);
            Game.campaignMode = false;
            Game.levelVariant = 0;
            Game.trainingMode = false;
            showingUnlock = false;
        }
        if(mode == 1)
        {
            // A sub-state change chosen in one tick takes effect at the start of the next.
            Game.subState = Game.nextSubState;
            Game.updateDialog();
            Game.updateSoftKeys();
            switch(Game.subState)
            {
            case 0:
                {
                    Game.setSoftKeys(-5, -3);
                    // Save layout: byte 685 counts the history rows, and each row is six bytes
                    // starting at 631 + row*6, with the overall rating at byte 5. This reads the
                    // overall rating of the newest row.
                    Game.lastRating = Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5];
                    // 2041 leaves bits 1 and 2 clear, which disables menu rows 1 and 2 until save
                    // byte 811 is 1; runFirstTestResult writes that value when it ends.
                    int slotMask = 2041;
                    if(Game.readByte(811) == 1)
                        slotMask = 2047;
                    Game.initMenu(0, 7, 0, slotMask);
                    Game.texts[4] = Game.strings[20];
                    Game.texts[5] = Game.strings[25];
                    Game.texts[6] = Game.strings[26];
                    Game.texts[7] = Game.strings[29];
                    Game.texts[8] = Game.strings[30];
                    Game.texts[9] = Game.strings[34];
                    Game.texts[10] = Game.strings[306];
                    Game.texts[2] = Game.strings[338];
                    Game.vars[0] = 2;
                    Game.showDialog(false);
                    // Coming back from the profile editor with returnFlag 2 reopens screen 12, the
                    // screen row 3 opens; that screen goes straight to its profile page because of
                    // the same flag.
                    if(Game.returnFlag == 2)
                    {
                        Game.openScreen(12);
                    } else
                    if(Game.showWelcome && Game.saveBuffer[734] == 0)
                    {
                        // The welcome shows at most once per run, and only while save byte 734 is
                        // 0; row 2 of the settings toggles that byte.
                        Game.nextSubState = 14;
                        Game.texts[3] = Game.welcomeText();
                        Game.vars[1] = 0;
                        Game.showWelcome = false;
                    } else
                    {
                        Game.nextSubState = 1;
                    }
                    Game.dialogScroll = 0;
                    break;
                }

            case 1:
                {
                    // A secret key sequence toggles the cheat and unlocks all content
                    if((Game.keysPressed | Game.keysHeld) != 0)
                    {
                        // Checks steps 1 to 4 in order. A step needs its key mask in this tick's
                        // keys and the progress equal to the previous step's value.
                        for(int i = 1; i <= 4; i++)
                            if(((Game.keysPressed | Game.keysHeld) & cheatKeyMasks[i]) != 0 && (cheatProgress & cheatKeyIndices[i]) == cheatKeyIndices[i - 1])
                            {
                                cheatProgress = cheatKeyIndices[i];
                                if(cheatProgress == cheatTarget)
                                {
                                    // Completing the sequence toggles Game.cheatEnabled. It writes
                                    // all bits to the masks at 691, 695 and 696, sets byte 811 to
                                    // 1 and bytes 735 to 738 to 15, then rebuilds the menu with
                                    // every row enabled.
                                    Game.cheatEnabled = !Game.cheatEnabled;
                                    Game.writeInt(691, -1);
                                    Game.writeByte(695, 255);
                                    Game.writeByte(696, 255);
                                    Game.writeByte(811, 1);
                                    Game.initMenu(0, 7, 0, 2047);
                                    for(int slot = 0; slot < 4; slot++)
                                    {
                                        Game.writeByte(735 + slot, 15);
                                    }

                                    cheatProgress = 0;
                                    cheatTimer = 10;
                                }
                            }

                    }
                    int selected = Game.menuSelection;
                    // An answer from the confirm dialog that row 6 opened arrives here on the tick
                    // after the dialog closes. Either answer clears paused, and the right soft key
                    // also clears bit 0 of Game.flags and stops sound.
                    if(pendingAction > 0)
                    {
                        if(selected == 6)
                            paused = false;
                        if(pendingAction == 2 && selected == 6)
                        {
                            Game.flags &= ~1;
                            Game.stopSound();
                        }
                        pendingAction = 0;
                        Game.setSoftKeys(-5, -3);
                        break;
                    }
                    if(Game.menuConfirmed())
                    {
                        Game.playSound(3);
                        if(selected == 0)
                        {
                            // Once the first test is complete, this row leads to the daily test or
                            // training choice. Before that, a complete profile (name set, byte 13
                            // not 2, and year at 14 not the value the editor replaces) starts the
                            // campaign at once, and an incomplete one goes through sub-state 15.
                            if(Game.readByte(811) == 1)
                            {
                                Game.nextSubState = 4;
                                break;
                            }
                            if(Game.readString(7).length() != 0 && Game.readByte(13) != 2 && Game.readShort(14) != 1900)
                            {
                                resetCampaign();
                                break;
                            }
                            Game.nextSubState = 15;
                            Game.dialogScroll = 0;
                            Game.setSoftKeys(-5, -5);
                            break;
                        }
                        if(selected == 1)
                        {
                            Game.playSound(3);
                            // Row 1 sets gameMode 1 and asks whether to choose a track by category
                            // or from the lists.
                            Game.gameMode = 1;
                            Game.nextSubState = 6;
                            break;
                        }
                        if(selected == 2)
                        {
                            // Rows 2 to 5 open screens 1000, 12, 11 and 10 over the menu. Row 6
                            // opens screen 41 with nextScreenId 307 and sets paused.
                            Game.openScreen(1000);
                            break;
                        }
                        if(selected == 3)
                        {
                            Game.openScreen(12);
                            Game.dialogScroll = 0;
                            break;
                        }
                        if(selected == 4)
                        {
                            Game.openScreen(11);
                            break;
                        }
                        if(selected == 5)
                        {
                            Game.openScreen(10);
                            break;
                        }
                        if(selected == 6)
                        {
                            paused = true;
                            nextScreenId = 307;
                            Game.openScreen(41);
                        }
                    }
                    break;
                }

            case 2:
                // Resets the theme to category 0 and reads the two track-list masks before the
                // choice.
                Game.category = 0;
                applyCategoryTheme();
                leftChosen = false;
                Game.dialogScroll = 0;
                Game.showDialog(true);
                if(byCategory)
                    Game.setDialogText("", Game.strings[619]);
                else
                if(leftChosen)
                    Game.setDialogText("", Game.strings[620]);
                else
                    Game.setDialogText("", Game.strings[621]);
                Game.nextSubState = 3;
                Game.setSoftKeys(-2, -3);
                leftMask = Game.readByte(695);
                rightMask = Game.readByte(696);
                Game.dialogScroll = 0;
                break;

            case 3:
                // levelVariant is 0 for category play, 1 for the left list and 2 for the right
                // list.
                if(byCategory)
                    Game.levelVariant = 0;
                else
                    Game.levelVariant = leftChosen ? 1 : 2;
                if(Game.softKeyAction == 1)
                {
                    Game.nextSubState = 6;
                    break;
                }
                if(byCategory)
                {
                    // Keys in 0x10040 step the carousel forward and keys in 0x8010 step it back,
                    // wrapping within 0 to 5, and slideOffset starts at ±37. Without a step, a
                    // positive offset halves toward 0 (37, 18, 9, 4, 2, 1, 0). A negative one
                    // halves and then adds 1, so the arithmetic shift cannot stick at -1 (-37,
                    // -18, -8, -3, -1, 0).
                    if((Game.keysPressed & 0x10040) != 0)
                    {
                        if(++categoryIndex > 5)
                            categoryIndex = 0;
                        slideOffset = 37;
                        Game.playSound(1);
                    } else
                    if((Game.keysPressed & 0x8010) != 0)
                    {
                        slideOffset = -37;
                        if(--categoryIndex < 0)
                            categoryIndex = 5;
                        Game.playSound(1);
                    } else
                    {
                        slideOffset >>= 1;
                        if(slideOffset < 0)
                            slideOffset++;
                    }
                    // A key in 0x40020 or soft key action 2 confirms the centred category.
                    if((Game.keysPressed & 0x40020) == 0 && Game.softKeyAction != 2)
                        break;
                    Game.playSound(3);
                    pickCentredCategory();
                    break;
                }
                // A list can be highlighted only when its mask has a row enabled.
                if((Game.keysPressed & 0x8010) != 0 && leftMask != 0)
                {
                    Game.playSound(1);
                    leftChosen = true;
                    Game.setDialogText("", Game.strings[620]);
                    break;
                }
                if((Game.keysPressed & 0x10040) != 0 && rightMask != 0)
                {
                    Game.playSound(1);
                    leftChosen = false;
                    Game.setDialogText("", Game.strings[621]);
                    break;
                }
                if((Game.keysPressed & 0x40020) == 0 && Game.softKeyAction != 2)
                    break;
                // activeSlots points at the chosen array itself; case 8 compares references to
                // find the matching mask.
                if(leftChosen)
                    activeSlots = slotsLeft;
                else
                    activeSlots = slotsRight;
                Game.nextSubState = 8;
                Game.playSound(3);
                break;

            case 4:
                {
                    // Daily test or training choice. The focus score computed here is drawn inside
                    // the training button.
                    Game.initMenu(0, 2, 0, 255);
                    Game.texts[4] = Game.strings[647];
                    Game.texts[5] = Game.strings[648];
                    Game.dialogScroll = 0;
                    Game.showDialog(true);
                    Game.setDialogLimits(30, 190);
                    Game.setDialogText("", Game.strings[646]);
                    Game.setSoftKeys(-2, -3);
                    Game.nextSubState = 5;
                    Game.levelVariant = 0;
                    byte levelByte = Game.readByte(715);
                    // + binds before >>, so this is 100 minus the mean of the readings at 697+n
                    // and 706+n, where n is save byte 715. Readings of 40 and 20 give 100 - 30 =
                    // 70.
                    focusScore = 100 - (Game.readByte(697 + levelByte) + Game.readByte(706 + levelByte) >> 1);
                    Game.dialogScroll = 0;
                    break;
                }

            case 5:
                if(Game.menuConfirmed())
                {
                    Game.playSound(3);
                    // With sound on, the thread sleeps 500 ms after the confirm sound, so nothing
                    // updates or paints during that time.
                    if(Game.soundEnabled)
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(Exception ignored) { }
                    if(Game.menuSelection == 0)
                    {
                        // Daily test: category is set to -1 so that runDailyTest's first increment
                        // reaches category 0, and state 7 is queued.
                        Game.gameMode = 0;
                        Game.category = -1;
                        Game.startCountdown(1, 60);
                        Game.pushState(7, false);
                        Game.nextState();
                        break;
                    }
                    // Training: presetIndex is set to -1 so runStressTest starts at pair 0. The
                    // counters at 718/724 and 716/722, which runStressTestResult reads, are set to
                    // zero.
                    Game.gameMode = 0;
                    presetIndex = -1;
                    Game.startCountdown(1, 60);
                    Game.trainingMode = true;
                    Game.writeInt(718, 0);
                    Game.writeShort(716, 0);
                    Game.writeInt(724, 0);
                    Game.writeShort(722, 0);
                    Game.pushState(100, true);
                    Game.nextState();
                    break;
                }
                if(Game.softKeyAction == 1)
                    Game.nextSubState = 0;
                break;

            case 6:
                Game.initMenu(0, 2, 0, 255);
                Game.texts[4] = Game.strings[615];
                Game.texts[5] = Game.strings[616];
                Game.showDialog(true);
                Game.setDialogLimits(30, 190);
                Game.setDialogText("", Game.strings[646]);
                Game.setSoftKeys(-2, -3);
                Game.nextSubState = 7;
                Game.levelVariant = 0;
                Game.dialogScroll = 0;
                break;

            case 7:
                if(Game.menuConfirmed())
                {
                    // Row 0 chooses by category; row 1 chooses from the two lists.
                    byCategory = Game.menuSelection == 0;
                    Game.nextSubState = 2;
                    Game.playSound(3);
                    break;
                }
                if(Game.softKeyAction == 1)
                    Game.nextSubState = 0;
                break;

            case 8:
                {
                    Game.nextSubState = 8;
                    // The masks read from 695 and 696 enable the rows of the slot menu.
                    int mask = activeSlots == slotsLeft ? leftMask : rightMask;
                    Game.initMenu(0, activeSlots.length, 0, mask);
                    // strings[track - 15] is the track's name; strings 0 to 19 name tracks 15 to
                    // 34.
                    for(int i = 0; i < activeSlots.length; i++)
                        Game.texts[4 + i] = Game.strings[0 + (activeSlots[i] - 15)];

                    Game.showDialog(true);
                    Game.setDialogLimits(30, 190);
                    Game.setDialogText("", Game.strings[76]);
                    Game.setSoftKeys(-2, -3);
                    Game.category = 0;
                    applyCategoryTheme();
                    Game.nextSubState = 9;
                    Game.dialogScroll = 0;
                    break;
                }

            case 9:
                if(Game.menuConfirmed())
                {
                    Game.playSound(3);
                    int selected = Game.menuSelection;
                    Game.nextSubState = 12;
                    // Example: track 33 gives category 4 and subLevel (33 - 15) % 4 = 2.
                    Game.category = categoryForLevel(activeSlots[selected]);
                    selectedTrack = activeSlots[selected];
                    Game.subLevel = (selectedTrack - 15) % 4;
                    applyCategoryTheme();
                    break;
                }
                if(Game.softKeyAction == 1)
                    Game.nextSubState = 2;
                break;

            case 10:
                {
                    // Save int 691 holds four unlock bits per category, so category 2 reads bits 8
                    // to 11. Locked rows show texts[2], which sub-state 0 set to string 338. The
                    // hint is string 76 when the first three levels are unlocked, otherwise 184.
                    int mask = Game.readInt(691) >> Game.category * 4 & 0xf;
                    Game.initMenu(0, 4, 0, mask);
                    Game.texts[4] = Game.texts[2];
                    Game.texts[5] = Game.texts[2];
                    Game.texts[6] = Game.texts[2];
                    Game.texts[7] = Game.texts[2];
                    if((mask & 1) != 0)
                        Game.texts[4] = Game.strings[Game.category * 4 + 0];
                    if((mask & 2) != 0)
                        Game.texts[5] = Game.strings[Game.category * 4 + 0 + 1];
                    if((mask & 4) != 0)
                        Game.texts[6] = Game.strings[Game.category * 4 + 0 + 2];
                    if((mask & 8) != 0)
                        Game.texts[7] = Game.strings[Game.category * 4 + 0 + 3];
                    Game.showDialog(true);
                    Game.setDialogLimits(30, 190);
                    Game.setDialogText("", Game.strings[(mask & 7) == 7 ? 76 : 184]);
                    Game.setSoftKeys(-2, -3);
                    Game.nextSubState = 11;
                    Game.dialogScroll = 0;
                    break;
                }

            case 11:
                if(Game.menuConfirmed())
                {
                    Game.playSound(3);
                    Game.subLevel = Game.menuSelection;
                    Game.texts[1] = Game.texts[4 + Game.subLevel];
                    // Example: category 2, level 1 gives track 24.
                    selectedTrack = 15 + Game.category * 4 + Game.subLevel;
                    Game.nextSubState = 12;
                    break;
                }
                if(Game.softKeyAction == 1)
                    Game.nextSubState = 2;
                break;

            case 12:
                Game.initMenu(0, 3, 0, 255);
                Game.texts[4] = Game.strings[80];
                Game.texts[5] = Game.strings[81];
                Game.texts[6] = Game.strings[82];
                Game.showDialog(true);
                Game.setDialogArea(30, 190);
                Game.setDialogText("", Game.strings[78]);
                Game.setSoftKeys(-2, -3);
                Game.nextSubState = 13;
                Game.dialogScroll = 0;
                break;

            case 13:
                if(Game.menuConfirmed())
                {
                    Game.startCountdown(1, 90);
                    // The difficulty row 0 to 2 selects which best-score slot the result compares
                    // against.
                    Game.difficultyLevel = Game.menuSelection;
                    // States run in the order they are pushed: the chosen track, its result 13, then
                    // the main menu 6.
                    Game.pushState(selectedTrack, true);
                    Game.pushState(13, true);
                    Game.pushState(6, true);
                    Game.nextState();
                    Game.playSound(3);
                    if(Game.soundEnabled)
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(Exception ignored) { }
                    break;
                }
                if(Game.softKeyAction == 1)
                {
                    // In category mode, back goes to backSubState; otherwise it goes to the track
                    // list.
                    if(byCategory)
                    {
                        Game.nextSubState = backSubState;
                        break;
                    }
                    Game.nextSubState = 8;
                }
                break;

            case 14:
                // vars[1] makes sure the welcome text is set only on the first tick of this
                // sub-state.
                if(Game.vars[1] == 0)
                {
                    Game.showDialog(true);
                    if(Game.readByte(811) == 1)
                        Game.setDialogText("", Game.texts[3]);
                    else
                        Game.setDialogText("", Game.strings[644]);
                    Game.setDialogLimits(30, 294);
                    Game.setDialogArea(30, 190);
                    Game.vars[1]++;
                }
                if((Game.keysPressed | Game.keysHeld) != 0)
                {
                    // Before the first test is complete, the first key shows a second hint (string
                    // 645) and the next key closes the dialog.
                    if(Game.readByte(811) != 1 && !secondHintShown)
                    {
                        Game.setDialogText("", Game.strings[645]);
                        secondHintShown = true;
                        break;
                    }
                    Game.showDialog(false);
                    Game.nextSubState = 1;
                }
                break;

            case 15:
                // Starts the campaign and records in Game.nextSubState the first incomplete
                // profile field: 0 for the name, 2 for byte 13, 4 for the year. profileEditStart
                // -2 marks this path for runProfileEditor.
                resetCampaign();
                if(Game.readString(7).length() == 0)
                    Game.nextSubState = 0;
                else
                if(Game.readByte(13) == 2)
                    Game.nextSubState = 2;
                else
                if(Game.readShort(14) == 1900)
                    Game.nextSubState = 4;
                profileEditStart = -2;
                break;

            default:
                break;
            }
        }
        // Nothing is painted while returnFlag is positive, and nothing at all in sub-state 15.
        if(mode == 2 && Game.returnFlag <= 0)
        {
            if(Game.subState == 15)
                return;
            int rowCount = Game.menuCount;
            int selected = Game.menuSelection;
            int category;
            // Categories 5 and 6 and negative values fall back to category 0 for the background.
            if(Game.category >= 0 && Game.category != 5 && Game.category != 6)
                category = Game.category;
            else
                category = 0;
            Game.graphics.setClip(0, 0, 176, 208);
            Game.drawBackground(category, false);
            Game.graphics.setClip(0, 20, 176, 188);
            applyCategoryTheme();
            drawColorFade(Game.graphics, Game.gradientTop, Game.gradientBottom, 0, 208, 0);
            Game.graphics.setClip(0, 0, 176, 208);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.clockText, 174, 6, 24);
            switch(Game.subState)
            {
            case 0:
            case 1:
            case 14:
                {
                    Game.sprites[1].setPalette(6);
                    Game.sprites[10].setPalette(0);
                    // Layout: a large button at y 24, a second at y 64, then a window of four wide
                    // buttons starting at y 110, spaced 23 pixels apart.
                    int y = 24;
                    if(selected == 0)
                        Game.drawLargeButton(88, 24, 0, true);
                    else
                        Game.drawLargeButton(88, 24, 5, false);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[4], 112, 40, 3);
                    // The test is due when today's value differs from save byte 806, which the
                    // daily result writes.
                    dailyTestDue = Game.today != Game.readByte(806);
                    Game.compactDraw = true;
                    Game.drawRating(34, 32, Game.lastRating, dailyTestDue);
                    Game.compactDraw = false;
                    y += 40;
                    if(selected == 1)
                        Game.drawLargeButton(88, 64, 0, true);
                    else
                        Game.drawLargeButton(88, 64, 5, false);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[5], 67, 80, 3);
                    Game.interfaceSprites[0].drawFrame(Game.graphics, 17, 117, 59, 0, 0, 0);
                    if(Game.readByte(811) == 0)
                        Game.interfaceSprites[0].drawFrame(Game.graphics, 30, 0, 68, 0, 0, 0);
                    // vars[0] is the first row listed in the window of four, never below 2, and it
                    // moves only as far as needed to keep the selection visible. With seven rows,
                    // selecting row 6 from window 2 sets it to 3, showing rows 3 to 6; moving back
                    // to row 2 sets it to 2.
                    if(selected >= 2)
                    {
                        if(selected >= Game.vars[0] + 4)
                            Game.vars[0] = (selected - 4) + 1;
                        else
                        if(selected < Game.vars[0])
                            Game.vars[0] = selected < 2 ? 2 : selected;
                    } else
                    {
                        Game.vars[0] = 2;
                    }
                    y += 46;
                    y += 0;
                    for(int slot = Game.vars[0]; slot < Game.vars[0] + 4; slot++)
                    {
                        // No row is highlighted while paused is set.
                        if(selected >= 2 && slot == selected && !paused)
                            Game.drawWideButton(88, y, 0, true);
                        else
                            Game.drawWideButton(88, y, 5, false);
                        Game.sprites[1].drawString(Game.graphics, Game.texts[4 + slot], 88, y + 4 + 0, 17);
                        if(Game.readByte(811) == 0 && slot == 2)
                            Game.interfaceSprites[0].drawFrame(Game.graphics, 30, 146, (y + 2) - 5, 0, 0, 0);
                        y += 23;
                    }

                    // Up and down arrows show while the selection is inside the window; the down
                    // arrow is left out on the last row.
                    if(selected == Game.vars[0])
                    {
                        Game.drawArrow(Game.sprites[10], 0, 88, 104, 0, -2, 8);
                        if(selected < rowCount - 1)
                            Game.drawArrow(Game.sprites[10], 1, 88, (y - 5 + 2) - 1, 0, 2, 8);
                    } else
                    if(selected > Game.vars[0])
                    {
                        Game.drawArrow(Game.sprites[10], 0, 88, 104, 0, -2, 8);
                        if(selected < rowCount - 1)
                            Game.drawArrow(Game.sprites[10], 1, 88, (y - 5 + 2) - 1, 0, 2, 8);
                    }
                    Game.graphics.setClip(0, 0, 176, 208);
                    break;
                }

            case 2:
            case 3:
                if(byCategory)
                    fillRectWithBorder(9283295, 40, 54, false);
                if(byCategory)
                {
                    Game.sprites[1].drawString(Game.graphics, Game.strings[615], 88, 43, 17);
                    // Three icons at x 39, 73 and 107, each shifted by slideOffset. The middle one
                    // at 73 is the centred category, framed by a rectangle that is on for 10 ticks
                    // and off for 10.
                    for(int step = 1; step < 4; step++)
                        Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + (categoryIndex + step) % 6, 3 + 34 * step + 2 + slideOffset, 64, 0, 0, 0);

                    Game.drawArrow(Game.sprites[10], 3, 32, 73, 1, 0, 8);
                    Game.drawArrow(Game.sprites[10], 2, 144, 73, -1, 0, 8);
                    if(byCategory && Game.tick % 20 < 10)
                        Game.drawFrameRect(72, 64, 30, 20, 2, 15658734);
                    if(byCategory)
                        Game.sprites[1].drawString(Game.graphics, Game.strings[63 + centredCategory()], 88, 93, 17);
                } else
                {
                    fillHighlightBar(9283295, 0, 176, 40, 54, false);
                    Game.sprites[1].drawString(Game.graphics, Game.strings[616], 88, 43, 17);
                    // The two list icons sit at x 57 and 91. The highlighted one gets a blinking
                    // frame, and a side with no enabled rows gets frame 30 drawn over it.
                    for(int side = 0; side < 2; side++)
                    {
                        int x = 57 + 34 * side;
                        Game.interfaceSprites[0].drawFrame(Game.graphics, 15 + side, x, 64, 0, 0, 0);
                        if(!byCategory && (side == 0 && leftChosen || side == 1 && !leftChosen) && Game.tick % 20 < 10)
                            Game.drawFrameRect(x - 1, 64, 30, 20, 2, 15658734);
                        if((side == 0 ? leftMask : rightMask) == 0)
                            Game.interfaceSprites[0].drawFrame(Game.graphics, 30, x, 64, 0, 0, 0);
                    }

                    Game.sprites[1].drawString(Game.graphics, leftChosen ? Game.strings[617] : Game.strings[618], 88, 90, 17);
                }
                Game.setSoftKeys(-2, -3);
                break;

            case 4:
            case 5:
            case 6:
            case 7:
                {
                    int y = 21;
                    Game.smallText = true;
                    // The dialog description follows the highlighted row.
                    switch(selected)
                    {
                    case 0:
                        Game.setDialogText("", Game.strings[649]);
                        break;

                    case 1:
                        Game.setDialogText("", Game.strings[650]);
                        break;

                    default:
                        break;
                    }
                    Game.smallText = false;
                    for(int i = 0; i < rowCount; i++)
                    {
                        if(i == selected)
                            Game.drawLargeButton(88, y + 2 + 1, 0, true);
                        else
                            Game.drawLargeButton(88, y + 2 + 1, 5, false);
                        int x = 88;
                        int labelY = y + 11 + 3;
                        // In the daily or training choice, row 0 shows the last rating and row 1
                        // the focus meter, and their labels shift right or left to make room.
                        if(Game.subState == 5)
                        {
                            if(i == 0)
                            {
                                Game.compactDraw = true;
                                Game.drawRating(34, 32, Game.lastRating, true);
                                Game.compactDraw = false;
                                x = 111;
                            } else
                            if(i == 1)
                            {
                                drawMeter(Game.interfaceSprites[1], 150, 86, focusScore, false);
                                x = 65;
                            }
                        }
                        Game.sprites[1].setPalette(6);
                        Game.sprites[1].drawString(Game.graphics, Game.texts[4 + i], x + 0 + 0, labelY, 17);
                        y += 40;
                    }

                    break;
                }

            case 8:
            case 9:
                drawMenuRows(21, 0, rowCount);
                break;

            case 10:
            case 11:
                Game.graphics.setClip(0, 0, 176, 208);
                // Level list: the category icon sits at the left, and the rows are drawn in the
                // category's button style.
                Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + Game.category, 15, 54, 0, 0, 0);
                drawMenuRows(30, Game.category, rowCount);
                break;

            case 12:
            case 13:
                {
                    Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + Game.category, 73, 26, 0, 0, 0);
                    int index = selectedTrack - 15;
                    Game.sprites[1].drawString(Game.graphics, Game.strings[0 + index], 88, 48, 17);
                    int rowY = 60;
                    Game.sprites[1].setPalette(6);
                    for(int i = 0; i < rowCount; i++)
                    {
                        if(i == selected)
                            Game.drawScoreButton(92, rowY + 2 + 1, Game.category, true);
                        else
                            Game.drawScoreButton(92, rowY + 2 + 1, 5, false);
                        int textY = rowY + 6 + 3 - 2;
                        Game.sprites[1].drawString(Game.graphics, Game.texts[4 + i], 45, textY, 20);
                        // Best scores are save ints at 391 + 4*(category*12 + subLevel*3 +
                        // difficulty). Category 1, level 2, difficulty 0 reads 391 + 4*18 = 463.
                        int score = Game.readInt(391 + (Game.category * 4 * 3 + Game.subLevel * 3 + i) * 4);
                        Game.sprites[1].drawNumber(Game.graphics, score, 135, textY, 24);
                        rowY += 24;
                    }

                    break;
                }

            default:
                break;
            }
            Game.drawDialog(Game.graphics, Game.category, 63);
            if(cheatTimer > 0)
            {
                Game.sprites[1].setPalette(10);
                Game.sprites[1].drawString(Game.graphics, Game.cheatEnabled ? "cheat is on" : "cheat is off", 88, 208 - (10 - cheatTimer), 3);
                cheatTimer--;
            }
            Game.drawSoftKeys();
        }
    }

    /**
     * Runs the options menu over the game scene. Its rows are: resume; two actions confirmed
     * through screen 41 (strings 309 and 308); sound and vibration toggles; help; and a confirmed
     * action for string 307. Answers from the dialog arrive through pendingAction on the next
     * tick.
     */
    public static final void runOptionsMenu(int mode)
    {
        if(mode == 0)
        {
            Game.stopSound();
            // Seven rows, all enabled.
            Game.initMenu(0, 7, 0, 255);
            menuItems = new String[7];
            menuItems[0] = Game.strings[31];
            menuItems[1] = Game.strings[33];
            menuItems[2] = Game.strings[32];
            menuItems[3] = Game.strings[41];
            menuItems[4] = Game.strings[40];
            menuItems[5] = Game.strings[34];
            menuItems[6] = Game.strings[306];
            menuOpen = true;
        }
        if(mode == 1)
        {
            Game.setSoftKeys(-2, -3);
            Game.updateSoftKeys();
            int closeMenu = 0;
            if(Game.softKeyAction == 1)
                closeMenu = 1;
            int selected = Game.menuSelection;
            menuHandled = false;
            // A right soft key answer runs the action of the row that opened the dialog. Row 1
            // moves to the next queued state, row 2 drops the queue and goes to the main menu, and
            // row 6 clears bit 0 of Game.flags. menuHandled then skips this tick's paint.
            if(pendingAction > 0)
            {
                if(pendingAction == 2)
                {
                    if(selected == 1)
                    {
                        Game.nextState();
                        Game.setSoftKeys(-5, -5);
                    } else
                    if(selected == 6)
                    {
                        Game.flags &= ~1;
                        Game.setSoftKeys(-5, -5);
                    } else
                    if(selected == 2)
                    {
                        Game.dropQueuedStates();
                        Game.pushState(6, true);
                        Game.nextState();
                        Game.setSoftKeys(-5, -5);
                    }
                    menuHandled = true;
                }
                pendingAction = 0;
            } else
            if(Game.menuConfirmed())
            {
                if(selected == 0)
                    closeMenu = 1;
                else
                if(selected == 2)
                {
                    // lastCategory -1 makes the next applyCategoryTheme call reload the theme.
                    lastCategory = -1;
                    nextScreenId = 308;
                    Game.openScreen(41);
                } else
                if(selected == 1)
                {
                    nextScreenId = 309;
                    Game.openScreen(41);
                } else
                if(selected == 3)
                {
                    // Turning sound on plays sound 13 as a test; menuOpen is false only around
                    // that call.
                    Game.soundEnabled = !Game.soundEnabled;
                    if(!Game.soundEnabled)
                    {
                        Game.stopSound();
                    } else
                    {
                        menuOpen = false;
                        Game.stopSound();
                        Game.playSound(13);
                        menuOpen = true;
                    }
                } else
                if(selected == 4)
                {
                    Game.vibrationEnabled = !Game.vibrationEnabled;
                    if(Game.vibrationEnabled)
                        Game.vibrate();
                } else
                if(selected == 5)
                    Game.openScreen(10);
                else
                if(selected == 6)
                {
                    nextScreenId = 307;
                    Game.openScreen(41);
                }
            }
            if(closeMenu != 0)
            {
                Game.setSoftKeys(-5, -1);
                Game.closeScreen();
            }
        }
        if(mode == 2)
        {
            if(menuHandled)
            {
                menuHandled = false;
                return;
            }
            // The paint is skipped once the main menu is the current state.
            if(Game.currentState() == 6)
                return;
            // The title is strings[id - 15], where id is the state one slot after Game.historyRead
            // in the 32-entry history ring; that slot is therefore expected to hold a track id.
            Game.drawTitleBar(Game.graphics, Game.strings[0 + Game.stateHistory[(Game.historyRead + 1) % 32] - 15]);
            Game.drawGameBackground();
            Game.drawGameScene();
            Game.drawPanel(0, 58, 176, 92);
            if(!Game.softKeysHidden)
                Game.drawSoftKeys();
            int selected = Game.menuSelection;
            Game.sprites[1].setPalette(6);
            // Rows are 10 pixels apart starting at y 77, and the selected row gets a bar in the
            // category's highlight colour.
            for(int i = 0; i < 7; i++)
            {
                if(i == selected)
                {
                    Game.graphics.setColor(Game.highlightColors[Game.category]);
                    Game.graphics.fillRect(0, 10 * i + 73 + 2, 176, 10);
                }
                if(i == 3)
                    Game.sprites[1].drawString(Game.graphics, menuItems[0 + i] + Game.strings[Game.soundEnabled ? 42 : 43], 88, (10 * i + 78) - 1, 17);
                else
                if(i == 4)
                    Game.sprites[1].drawString(Game.graphics, menuItems[0 + i] + Game.strings[Game.vibrationEnabled ? 42 : 43], 88, (10 * i + 78) - 1, 17);
                else
                    Game.sprites[1].drawString(Game.graphics, menuItems[0 + i], 88, (10 * i + 78) - 1, 17);
            }

        }
        if(mode == 3)
        {
            menuItems = null;
            menuOpen = false;
        }
    }

    /**
     * Runs one step of the daily test each time the state is entered. It moves to the next
     * category and queues one of that category's four tracks, followed by this state again, or by
     * the result state 14 after category 4. Before category 3 it shows the unlock screen.
     */
    public static final void runDailyTest(int mode)
    {
        if(mode == 0)
        {
            // The main menu starts this at -1, so successive entries run categories 0 to 4.
            Game.category++;
            if(Game.category == 3)
            {
                if(Game.loadedSprites == null)
                    Game.loadedSprites = new Sprite[1];
                Game.gradientTop = 12254207;
                Game.gradientBottom = 3187197;
                showingUnlock = true;
            }
            Game.dialogScroll = 0;
            Game.nextSubState = 5;
            Game.unlockMode = 0;
            Game.resetDialog();
            Game.setDialogPosition(2, 100);
            Game.setDialogLimits(0, 202);
            Game.setDialogArea(30, 202);
            Game.addDialogIcon(7, 1);
            Game.addDialogIcon(8, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            // Save bytes 686 to 690 count plays per category. The post-increment uses the old
            // count, so counts 6 and 7 pick levels 2 and 3. When a byte wraps from 127 to -128,
            // its low two bits still go 3 then 0, so the rotation continues unbroken.
            Game.subLevel = Game.saveBuffer[686 + Game.category]++ & 3;
            // Track id 15 + category*4 + subLevel; category 1, level 2 queues track 21.
            Game.pushState(15 + Game.category * 4 + Game.subLevel, true);
            if(Game.category == 4)
                Game.pushState(14, true);
            else
                Game.pushState(7, true);
        }
        if(mode == 1)
        {
            // Only category 3 waits for Game.updateUnlock() to finish; the other categories move
            // on at once.
            if(Game.category == 3)
            {
                if(Game.updateUnlock())
                {
                    Game.nextState();
                    showingUnlock = false;
                }
            } else
            {
                Game.nextState();
            }
        }
        if(mode == 2 && showingUnlock)
        {
            Game.drawTitleBar(Game.graphics, Game.strings[39]);
            Game.drawUnlockScreen(false);
        }
    }

    /**
     * Each entry plays the next preset. presetIndex 0 to 5 selects a (track, variant) pair from
     * presetLevels; the track is queued, followed by this state again, or by the result state 140
     * after the sixth pair.
     */
    public static final void runStressTest(int mode)
    {
        if(mode == 0)
        {
            presetIndex++;
            // presetIndex 3 gives track 33: subLevel (33 - 15) % 4 = 2, category 4, variant 2.
            Game.subLevel = (presetLevels[2 * presetIndex] - 15) % 4;
            Game.category = categoryForLevel(presetLevels[2 * presetIndex]);
            Game.levelVariant = presetLevels[2 * presetIndex + 1];
            Game.pushState(presetLevels[2 * presetIndex], true);
            if(presetIndex == 5)
                Game.pushState(140, true);
            else
                Game.pushState(100, true);
        }
        if(mode == 1)
            Game.nextState();
    }

    /**
     * Moves the campaign on by one step. stepIndex 0 to 4 picks a (track, variant) pair from
     * campaignSteps, and the track is queued followed by state 101, which runs runFirstTest, or by
     * states 141 and 44 after the fifth step.
     */
    static final void advanceCampaign()
    {
        Game.startCountdown(0, 60);
        Game.nextSubState = 1;
        stepIndex++;
        // Step 2 is track 26: category 2, subLevel 3, variant 0.
        Game.subLevel = (campaignSteps[2 * stepIndex] - 15) % 4;
        Game.category = categoryForLevel(campaignSteps[2 * stepIndex]);
        Game.gameMode = 0;
        Game.levelVariant = campaignSteps[2 * stepIndex + 1];
        Game.pushState(campaignSteps[2 * stepIndex], true);
        if(stepIndex == 4)
        {
            Game.pushState(141, true);
            Game.pushState(44, true);
        } else
        {
            Game.pushState(101, true);
        }
        Game.nextState();
    }

    /**
     * When stepIndex is -1, shows the campaign intro and waits for a key. Every later entry, after
     * a track returns here, advances at once.
     */
    public static final void runFirstTest(int mode)
    {
        if(mode == 0)
        {
            if(stepIndex == -1)
            {
                Game.category = 0;
                applyCategoryTheme();
                Game.resetDialog();
                Game.setDialogLimits(30, 294);
                Game.setDialogArea(30, 190);
                Game.setDialogPosition(156, 193);
                Game.addDialogIcon(0, 1);
                Game.addDialogIcon(3, 1);
                Game.addDialogIcon(0, 0);
                Game.layoutDialog();
                Game.setDialogFont(Game.sprites[1], 10);
                Game.setDialogText("", Game.strings[701]);
                Game.showDialog(true);
                Game.nextSubState = 0;
                // testScore starts at 0 for the campaign; runFirstTestResult turns it into the
                // first rating.
                Game.testScore = 0;
            } else
            {
                advanceCampaign();
            }
        }
        if(mode == 1)
        {
            idleTicks++;
            // Guards against the counter wrapping negative.
            if(idleTicks < 0)
                idleTicks = 0;
            if(Game.nextSubState == 0)
            {
                Game.updateDialog();
                if((Game.keysPressed | Game.keysHeld) != 0)
                    advanceCampaign();
            }
        }
        if(mode == 2 && Game.nextSubState == 0)
        {
            Game.drawTitleBar(Game.graphics, "");
            Game.drawDialog(Game.graphics, Game.category, 63);
            // The prompt shows for 10 ticks and hides for 10.
            if(Game.tick % 20 < 10)
            {
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.strings[219], 88, 64, 1);
            }
        }
    }

    /**
     * Plots count points from values, each 0 to 100, as a line chart. Point i is read at
     * offset+i, for i from 1 to count.
     */
    static final void drawGraph(int count, byte values[], int offset)
    {
        Game.sprites[1].setPalette(6);
        // The chart frame matches the chart screen's; its axis label is "Z" for language 2 and "T"
        // otherwise.
        Game.drawChart(38, 114, 119, 79, true, true, 7, 5, 10, 10, true, 0, 2, Game.language == 2 ? "Z" : "T", "%");
        Game.graphics.setColor(16711680);
        byte firstValue = values[offset + 1];
        // Maps a value to y at 15 pixels per 20 points above baseline 111. So 0 maps to 111, 50 to
        // 111 - (30 + 7) = 74, and 100 to 36.
        Game.vars[1] = 111 - (0 + (firstValue / 20) * 15 + (firstValue % 20) * 15 / 20);
        Game.graphics.fillArc(36, Game.vars[1], 6, 6, 0, 360);
        // vars[2] and vars[3] hold the previous point for the connecting line. Only vars[0] to
        // vars[3] are used, so the chart screen's vars[4] to vars[7] are left intact.
        Game.vars[2] = 36;
        Game.vars[3] = Game.vars[1];
        for(int i = 2; i <= count; i++)
        {
            byte value = values[offset + i];
            Game.vars[1] = 111 - (0 + (value / 20) * 15 + (value % 20) * 15 / 20);
            // Points are about 17.6 pixels apart because the product is divided by 240 last. Point
            // 2 sits at 36 + 17 = 53 and point 9 at 36 + 140 = 176.
            Game.vars[0] = 36 + (i - 1) * 24 * 176 / 240;
            // Once Game.animTime reaches 3000, the last point gets a ring whose size follows
            // Game.tick % 8.
            if(i == count && Game.animTime >= 3000)
            {
                int pulse = Game.tick % 8;
                Game.graphics.drawArc(Game.vars[0] - (pulse >> 1), Game.vars[1] - (pulse >> 1), 6 + pulse, 6 + pulse, 0, 360);
            }
            // Three lines one pixel apart form a three-pixel-thick segment between the point
            // centres, which lie at +3 inside the 6-pixel dots.
            for(int lineOffset = -1; lineOffset < 2; lineOffset++)
                Game.graphics.drawLine(Game.vars[0] + 3, (Game.vars[1] + 3) + lineOffset, Game.vars[2] + 3, (Game.vars[3] + 3) + lineOffset);

            Game.graphics.fillArc(Game.vars[0], Game.vars[1], 6, 6, 0, 360);
            Game.vars[2] = Game.vars[0];
            Game.vars[3] = Game.vars[1];
        }

    }

    /**
     * Bar chart of the five current game ratings in save bytes 631 to 635. A rating of 50 gives a
     * bar 40 pixels high with its top at y 80, a label band above it and the game icon below.
     */
    static final void drawRatingBars()
    {
        Game.drawChart(12, 120, 147, 80, false, true, 0, 4, 12, 5, false, -1, 0, "", "%");
        for(int bar = 0; bar < 5; bar++)
        {
            byte value;
            int barHeight = (value = Game.saveBuffer[631 + bar]) * 80 / 100;
            int barX = 12 + 31 * bar + 3;
            int barTop = 120 - barHeight;
            Game.graphics.setColor(colorPalette[bar << 1]);
            Game.graphics.fillRect(barX, barTop, 29, barHeight);
            Game.graphics.setColor(0);
            Game.graphics.drawRect(barX, barTop, 29, barHeight);
            Game.graphics.setColor(colorPalette[(bar << 1) + 1]);
            Game.graphics.fillRect(barX, (barTop - 7) - 2 - 1, 29, 9);
            Game.graphics.setColor(0);
            Game.graphics.drawRect(barX, (barTop - 7) - 2 - 1, 29, 9);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, value + "%", barX + 14, barTop - 2, 33);
            Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + bar, (barX + 14) - 14, 124, 0, 0, 0);
        }

    }

    /**
     * Chart screen with nine pages: 0 to 4 plot each game's rating history, 5 the overall rating,
     * 6 the current ratings as bars, and 7 and 8 the two training readings. It is reached from the
     * stats menu and from the training and daily results; from a result, the back key returns to
     * that result.
     */
    public static final void runChartScreen(int mode)
    {
        if(mode == 0)
        {
            fastReadings = new byte[9];
            reverseReadings = new byte[9];
            // Readings are stored as values subtracted from 100, so the chart shows 100 minus the
            // stored byte.
            for(int slot = 0; slot < 9; slot++)
            {
                fastReadings[slot] = (byte)(100 - Game.readByte(697 + slot));
                reverseReadings[slot] = (byte)(100 - Game.readByte(706 + slot));
            }

            if(Game.currentState() == 6)
            {
                Game.accentColor = 5328205;
                Game.setSoftKeys(-2, -5);
            } else
            {
                Game.accentColor = 1079149;
                Game.setSoftKeys(-2, -5);
            }
            Game.panelColor = 6858447;
            Game.vars = new int[8];
            Game.texts = new String[13];
            // Training starts on page 7; otherwise the screen starts on page 5.
            if(Game.trainingMode)
            {
                Game.subState = 7;
                Game.nextSubState = 7;
            } else
            {
                Game.subState = 5;
                Game.nextSubState = 5;
            }
            Game.texts[0] = Game.strings[63];
            Game.texts[1] = Game.strings[64];
            Game.texts[2] = Game.strings[65];
            Game.texts[3] = Game.strings[66];
            Game.texts[4] = Game.strings[67];
            Game.texts[5] = Game.strings[372];
            Game.texts[6] = Game.strings[312];
            Game.texts[8] = Game.strings[617];
            Game.texts[7] = Game.strings[618];
            Game.sprites[1].setPalette(6);
            // vars[4] is the title width, used to place the arrows on either side of it.
            Game.sprites[1].measure(Game.texts[0 + Game.subState]);
            Game.vars[4] = Sprite.lastWidth;
            Game.vars[7] = 1;
            Game.resetDialog();
            Game.setDialogText("", Game.strings[183]);
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 205);
            Game.addDialogIcon(0, 1);
            Game.addDialogIcon(3, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
            wasPressed = false;
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            Game.updateDialog();
            if((Game.keysPressed | Game.keysHeld) != 0)
            {
                int moveDir = -1;
                // Page keys act only on a fresh press, not while a page key is held.
                if((Game.keysHeld & 0x8010) == 0 && (Game.keysHeld & 0x10040) == 0)
                {
                    if((Game.keysPressed & 0x8010) != 0)
                    {
                        moveDir = 1;
                        // The first key press only sets wasPressed, which shows the title. Later
                        // presses page back or forward through 0 to 8 with wrap, so stepping back
                        // from page 0 gives 8.
                        if(wasPressed)
                            Game.nextSubState = (Game.subState - 1 + 9) % 9;
                    } else
                    if((Game.keysPressed & 0x10040) != 0)
                    {
                        moveDir = 1;
                        if(wasPressed)
                            Game.nextSubState = (Game.subState + 1) % 9;
                    } else
                    if(Game.updateSoftKeys())
                    {
                        moveDir = -1;
                        // The right soft key closes the screen only when it was opened over the
                        // main menu; setting vars[7] to 0 stops painting at once.
                        if(Game.softKeyAction == 2)
                        {
                            if(Game.currentState() == 6)
                            {
                                Game.vars[7] = 0;
                                Game.nextSubState = 0;
                                Game.closeScreen();
                            }
                        } else
                        if(Game.softKeyAction == 1)
                        {
                            // Back from a result state (14 or 140) sets backFromChart and returns
                            // to that state. Elsewhere, unless over the main menu, it queues the
                            // main menu when the state two slots before historyWrite is not 1000,
                            // then moves on.
                            if(Game.currentState() != 14 && Game.currentState() != 140)
                            {
                                if(Game.currentState() != 6)
                                {
                                    if(Game.stateHistory[(Game.historyWrite - 2 + 32) % 32] != 1000)
                                        Game.pushState(6, true);
                                    Game.nextState();
                                }
                            } else
                            {
                                Game.setSoftKeys(-5, -5);
                                backFromChart = true;
                                Game.nextState();
                            }
                        }
                    }
                } else
                {
                    moveDir = -1;
                }
                wasPressed = true;
                // moveDir doubles as the sound id: 1 for a page turn, -1 for none.
                if(moveDir != -1)
                    Game.playSound(moveDir);
                if(Game.nextSubState == 7 || Game.nextSubState == 8)
                    Game.setDialogText("", Game.strings[750]);
                if(Game.nextSubState >= 0 && Game.nextSubState <= 5)
                    Game.setDialogText("", Game.strings[751]);
                // Star index of the newest overall rating, computed as on the stats screen.
                starCount = (Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5] + 1) / 5 - 1;
                if(starCount < 0)
                    Game.setDialogText("", "");
                else
                    Game.setDialogText("", "");
                Game.sprites[1].setPalette(6);
                Game.sprites[1].measure(Game.texts[0 + Game.nextSubState]);
                Game.vars[4] = Sprite.lastWidth;
            }
        }
        if(mode == 2 && Game.vars[7] == 1)
        {
            Game.drawTitleBar(Game.graphics, Game.strings[28]);
            Game.drawBackground(0, false);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.clockText, 174, 6, 24);
            Game.sprites[1].setPalette(6);
            if(wasPressed)
            {
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.texts[0 + Game.nextSubState], 104, 146, 17);
                Game.sprites[10].setPalette(0);
                Game.drawArrow(Game.sprites[10], 3, (104 - Game.vars[4] / 2) - 2, 148, -1, 0, 8);
                Game.drawArrow(Game.sprites[10], 2, 104 + Game.vars[4] / 2 + 2, 148, 1, 0, 8);
            }
            if(Game.subState == 6)
                drawRatingBars();
            else
                Game.drawChart(38, 114, 119, 79, true, true, 7, 5, 10, 10, true, 0, 2, Game.language == 2 ? "Z" : "T", "%");
            // Pages 0 to 5 draw a single column, the one whose index equals the page.
            Game.vars[5] = Game.vars[6] = Game.subState;
            if(Game.subState == 7)
                drawGraph(Game.readByte(715), reverseReadings, 0);
            if(Game.subState == 8)
                drawGraph(Game.readByte(715), fastReadings, 0);
            if(Game.subState <= 5)
            {
                for(int col = Game.vars[5]; col <= Game.vars[6]; col++)
                {
                    Game.graphics.setColor(colorPalette[col << 1]);
                    int startRow = 0;
                    // Once the history holds 8 rows, the line starts at row 1 and plotting
                    // continues from row 2 at x 36 + 17*(row - 1). With fewer rows, the line
                    // starts from a fixed point at y 110 and row r sits at x 36 + 17*r. With 3
                    // rows, the points fall at x 36, 53, 70 and 87.
                    if(Game.saveBuffer[685] >= 8)
                    {
                        Game.vars[1] = 111 - (0 + Game.saveBuffer[637 + col] + 2) * 122 * 208 / 320 / 100;
                        startRow = 1;
                    } else
                    {
                        Game.vars[1] = 110;
                    }
                    Game.graphics.fillArc(36, Game.vars[1], 6, 6, 0, 360);
                    Game.vars[2] = 36;
                    Game.vars[3] = Game.vars[1];
                    for(int row = 1 + startRow; row <= Game.saveBuffer[685]; row++)
                    {
                        byte score = Game.saveBuffer[631 + 6 * row + col];
                        Game.vars[1] = 111 - (0 + (score / 20) * 15 + (score % 20) * 15 / 20);
                        Game.vars[0] = 36 + 17 * (row - startRow);
                        Game.graphics.drawLine(Game.vars[0] + 3, Game.vars[1] + 3, Game.vars[2] + 3, Game.vars[3] + 3);
                        Game.graphics.fillArc(Game.vars[0], Game.vars[1], 6, 6, 0, 360);
                        Game.vars[2] = Game.vars[0];
                        Game.vars[3] = Game.vars[1];
                    }

                }

            }
            Game.drawDialog(Game.graphics, Game.category, 63);
            // The game icon under the title shows for pages 0 to 4.
            if(wasPressed && Game.subState < 5)
                Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + Game.subState, 109, 163, 0, 0, 0);
            Game.drawSoftKeys();
        }
        // Restores the accent and panel colours that setupScreen uses for states 9 to 12.
        if(mode == 3)
        {
            Game.accentColor = 16089387;
            Game.panelColor = 6858447;
        }
    }

    /**
     * Credits: puts the version into string 211 and scrolls it in a text box, starting again from
     * the top when drawTextBox returns 0 or less.
     */
    public static final void runCreditsScreen(int mode)
    {
        if(mode == 0)
        {
            Game.setSoftKeys(-2, -5);
            Game.texts[0] = Game.strings[211];
            int markerAt = Game.texts[0].indexOf("X.X.X");
            scrollOffset = 0;
            Game.texts[0] = Game.texts[0].substring(0, markerAt) + versionText + Game.texts[0].substring(markerAt + 5, Game.texts[0].length());
        }
        if(mode == 1)
        {
            Game.updateSoftKeys();
            if(Game.softKeyAction == 1)
            {
                Game.nextSubState = 0;
                Game.closeScreen();
            }
        }
        if(mode == 2)
        {
            Game.drawGradientBackground(Game.category, 0, 208);
            Game.drawBackground(0, false);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.strings[35], 88, 6, 17);
            // Scrolls 2 pixels per paint, or 6 while a key in 0x40020 is held.
            if(Game.sprites[1].drawTextBox(Game.graphics, Game.texts[0], 88, 114, 176, 168, scrollOffset, true) > 0)
            {
                scrollOffset += 2;
                if(((Game.keysPressed | Game.keysHeld) & 0x40020) != 0)
                    scrollOffset += 4;
            } else
            {
                scrollOffset = 0;
            }
            Game.drawSoftKeys();
        }
    }

    /**
     * Settings screen. A five-row menu covers sound, vibration, the welcome toggle in save byte
     * 734, the profile page, and a save reset confirmed through the dialog. The profile page's
     * rows open the profile editor on a single field.
     */
    public static final void runSettingsScreen(int mode)
    {
        if(mode == 0)
        {
            Game.vars = new int[3];
            Game.texts = new String[13];
            Game.resetDialog();
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.addDialogIcon(0, 1);
            Game.addDialogIcon(3, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
            Game.nextSubState = 0;
            Game.dialogScroll = 0;
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            Game.updateDialog();
            Game.updateSoftKeys();
            switch(Game.subState)
            {
            case 0:
                Game.setDialogPosition(156, 193);
                Game.initMenu(0, 5, 0, 255);
                Game.texts[4] = Game.strings[41] + Game.strings[Game.soundEnabled ? 42 : 43];
                Game.texts[5] = Game.strings[40] + Game.strings[Game.vibrationEnabled ? 42 : 43];
                Game.texts[6] = Game.strings[44] + Game.strings[Game.saveBuffer[734] == 0 ? 42 : 43];
                Game.texts[7] = Game.strings[45];
                Game.texts[8] = Game.strings[56];
                Game.texts[0] = Game.strings[29];
                Game.setDialogText("", Game.strings[212]);
                Game.dialogScroll = 0;
                Game.setSoftKeys(-2, -3);
                // Coming back from the profile editor with returnFlag 2 goes straight to the
                // profile page and clears the flag.
                if(Game.returnFlag == 2)
                {
                    Game.nextSubState = 2;
                    Game.returnFlag = 0;
                    break;
                }
                Game.nextSubState = 1;
                break;

            case 1:
                {
                    if(Game.softKeyAction == 1)
                    {
                        Game.nextSubState = 0;
                        Game.closeScreen();
                    }
                    int selected = Game.menuSelection;
                    // Handles answers from the dialog. A right soft key answer to question 310
                    // resets and saves the data, then shows message 311, which closes itself; the
                    // answer to 311 is simply cleared.
                    if(pendingAction > 0 && nextScreenId == 310)
                    {
                        Game.setSoftKeys(-2, -3);
                        if(pendingAction == 2 && selected == 4)
                        {
                            Game.resetSave(true);
                            Game.saveData(true);
                            nextScreenId = 311;
                            Game.openScreen(41);
                        }
                        pendingAction = 0;
                    }
                    if(pendingAction != 0 && nextScreenId == 311)
                    {
                        Game.setSoftKeys(-2, -3);
                        pendingAction = 0;
                    }
                    if(Game.menuConfirmed())
                    {
                        if(selected == 0)
                        {
                            Game.soundEnabled = !Game.soundEnabled;
                            if(Game.soundEnabled)
                                Game.playSound(0);
                            else
                                Game.stopSound();
                            Game.texts[4] = Game.strings[41] + Game.strings[Game.soundEnabled ? 42 : 43];
                        } else
                        if(selected == 1)
                        {
                            Game.vibrationEnabled = !Game.vibrationEnabled;
                            if(Game.vibrationEnabled)
                                Game.vibrate();
                            Game.texts[5] = Game.strings[40] + Game.strings[Game.vibrationEnabled ? 42 : 43];
                        } else
                        if(selected == 2)
                        {
                            // Toggles byte 734 between 0 and 1; the value 0 shows string 42 and
                            // lets the main menu welcome appear.
                            Game.saveBuffer[734] = (byte)(1 - Game.saveBuffer[734]);
                            Game.texts[6] = Game.strings[44] + Game.strings[Game.saveBuffer[734] == 0 ? 42 : 43];
                        } else
                        if(selected == 3)
                        {
                            Game.playSound(3);
                            Game.nextSubState = 2;
                        } else
                        if(selected == 4)
                        {
                            Game.playSound(3);
                            nextScreenId = 310;
                            Game.openScreen(41);
                        }
                    }
                    // The dialog text follows the highlighted row and is replaced only when it
                    // differs, so it is not reset every tick.
                    if(selected == 0)
                    {
                        if(!Game.dialogText().equals(Game.strings[212]))
                            Game.setDialogText("", Game.strings[212]);
                        break;
                    }
                    if(selected == 2)
                    {
                        if(!Game.dialogText().equals(Game.strings[58]))
                            Game.setDialogText("", Game.strings[58]);
                        break;
                    }
                    if(selected == 3)
                    {
                        if(!Game.dialogText().equals(Game.strings[59]))
                            Game.setDialogText("", Game.strings[59]);
                        break;
                    }
                    if(selected == 4)
                    {
                        if(!Game.dialogText().equals(Game.strings[61]))
                            Game.setDialogText("", Game.strings[61]);
                        break;
                    }
                    if(selected == 1 && !Game.dialogText().equals(Game.strings[57]))
                        Game.setDialogText("", Game.strings[57]);
                    break;
                }

            case 2:
                {
                    Game.initMenu(0, 3, 0, 255);
                    Game.texts[4] = Game.strings[347];
                    Game.texts[5] = Game.strings[352];
                    Game.texts[6] = Game.strings[353];
                    Game.texts[7] = Game.strings[349];
                    Game.texts[8] = Game.readString(7);
                    // A byte 13 value of 0 shows string 345; any other value shows 346.
                    Game.texts[9] = Game.readByte(13) == 0 ? Game.strings[345] : Game.strings[346];
                    short year = Game.readShort(14);
                    byte month = Game.readByte(16);
                    byte day = Game.readByte(17);
                    // The date is shown as month/day/year, built from bytes 16 and 17 and the
                    // short at 14.
                    Game.texts[10] = month + "/" + day + "/" + year;
                    Game.texts[0] = Game.strings[45];
                    Game.setDialogText("", Game.strings[59]);
                    Game.setSoftKeys(-2, -3);
                    Game.nextSubState = 3;
                    break;
                }

            case 3:
                if(Game.softKeyAction == 1)
                    Game.nextSubState = 0;
                if(Game.menuConfirmed())
                {
                    Game.playSound(3);
                    // Rows 0 to 2 open the editor at sub-state 0, 2 or 4: the name, the byte 13
                    // choice or the date.
                    profileEditStart = Game.menuSelection * 2;
                    Game.nextSubState = 4;
                }
                break;

            case 4:
                {
                    // Queues the editor (44) followed by the main menu; the editor reads
                    // profileEditStart on entry.
                    Game.dropQueuedStates();
                    Game.pushState(44, false);
                    Game.pushState(6, false);
                    Game.nextState();
                    break;
                }

            default:
                break;
            }
        }
        // Paints only when no sub-state change is pending, and never for sub-state 4.
        if(mode == 2 && Game.subState == Game.nextSubState)
        {
            if(Game.subState == 4)
                return;
            Game.graphics.setClip(0, 0, 176, 208);
            Game.drawBackground(0, false);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.clockText, 174, 6, 24);
            Game.graphics.setClip(0, 20, 176, 188);
            drawColorFade(Game.graphics, 12254207, 3187197, 0, 208, 6);
            Game.sprites[1].setPalette(6);
            int y = 20;
            Game.sprites[1].setPalette(6);
            for(int i = 0; i < Game.menuCount; i++)
            {
                if(i == Game.menuSelection)
                    Game.drawWideButton(99, y + 2 + 1, 0, true);
                else
                    Game.drawWideButton(99, y + 2 + 1, 5, false);
                Game.sprites[1].drawString(Game.graphics, Game.texts[4 + i], 38, y + 6 + 1, 20);
                y += 22;
            }

            Game.drawDialog(Game.graphics, Game.category, 63);
            Game.drawSoftKeys();
        }
    }

    /**
     * Stats screen: a four-row menu leading to the chart screen, the records screen, two pages of
     * statistics and the profile star view. The statistics strings are built once on entry.
     */
    public static final void runStatsScreen(int mode)
    {
        if(mode == 0)
        {
            animOffset = 0;
            pageIndex = 0;
            playerName = Game.readString(7);
            profileRating = Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5];
            starCount = (profileRating + 1) / 5 - 1;
            Game.updateClock();
            Game.computeStats();
            Game.statsSessions = String.valueOf(Game.sessionCount);
            int hours = Game.playSeconds / 3600;
            int minutes = Game.playSeconds % 3600 / 60;
            int seconds = Game.playSeconds % 3600 % 60;
            // Zero-padded HH:MM:SS from seconds; 3725 gives 01:02:05.
            Game.statsPlayTime = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
            // Accuracy is Game.correctTotal*100/Game.sessionCount, or 0% when there are no
            // sessions.
            Game.statsAccuracy = Game.sessionCount == 0 ? "0%" : Game.correctTotal * 100 / Game.sessionCount + "%";
            // Average time per session in milliseconds, split into seconds and a three-digit
            // millisecond part. A total of 7010 over 2 sessions gives 3505 ms, shown as 3,505;
            // 3005 ms would show as 3,005.
            int avgSeconds = Game.sessionCount == 0 ? 0 : Game.totalTime / Game.sessionCount / 1000;
            int avgMillis = Game.sessionCount == 0 ? 0 : Game.totalTime / Game.sessionCount % 1000;
            // The average time is shown as seconds, a comma, then milliseconds in three digits.
            Game.statsAvgTime = (Game.sessionCount == 0 ? "0" : avgSeconds + "," + (avgMillis < 10 ? "00" : avgMillis < 100 ? "0" : "") + avgMillis) + " " + Game.strings[634];
            // String 635 is shown when no best has been recorded.
            Game.statsBestCategory = Game.bestCategorySet == 0 ? Game.strings[635] : Game.strings[63 + Game.bestCategory];
            Game.statsBestGame = Game.bestGameSet == 0 ? Game.strings[635] : Game.strings[0 + Game.bestGame];
            statsLabels = new String[8];
            statsLabels[0] = Game.strings[625];
            statsLabels[2] = Game.strings[626];
            statsLabels[1] = Game.strings[627];
            statsLabels[5] = Game.strings[628];
            statsLabels[6] = Game.strings[629];
            statsLabels[7] = Game.strings[630];
            statsLabels[3] = Game.strings[631];
            statsLabels[4] = Game.strings[632];
            statsValues = new String[8];
            statsValues[0] = Game.statsName;
            statsValues[2] = Game.statsBirthday;
            statsValues[1] = Game.statsPlayTime;
            statsValues[5] = Game.statsSessions;
            statsValues[6] = Game.statsAccuracy;
            statsValues[7] = Game.statsAvgTime;
            statsValues[3] = Game.statsBestCategory;
            statsValues[4] = Game.statsBestGame;
            Game.vars = new int[3];
            Game.texts = new String[13];
            Game.setSoftKeys(-2, -3);
            Game.initMenu(0, 4, 0, 255);
            statsMode = 0;
        }
        if(mode == 1)
        {
            pageTicks++;
            Game.updateClock();
            Game.subState = Game.nextSubState;
            Game.updateSoftKeys();
            switch(statsMode)
            {
            case 0:
                Game.texts[4] = Game.strings[637];
                Game.texts[5] = Game.strings[28];
                Game.texts[6] = Game.strings[638];
                Game.texts[7] = Game.strings[36];
                Game.setSoftKeys(-2, -3);
                statsMode = 1;
                break;

            case 1:
                // Row 1 opens the chart screen, row 3 the records screen, row 2 the pages and row
                // 0 the profile view.
                selectedItem = Game.menuSelection;
                if(Game.menuConfirmed())
                {
                    Game.playSound(3);
                    if(selectedItem == 1)
                    {
                        Game.openScreen(8);
                        break;
                    }
                    if(selectedItem == 3)
                    {
                        Game.openScreen(9);
                        break;
                    }
                    if(selectedItem == 2)
                    {
                        statsMode = 2;
                        Game.setSoftKeys(-2, -5);
                        break;
                    }
                    if(selectedItem == 0)
                    {
                        statsMode = 3;
                        Game.setSoftKeys(-2, -5);
                    }
                    break;
                }
                if(Game.softKeyAction == 1)
                {
                    Game.nextSubState = 0;
                    Game.closeScreen();
                }
                break;

            case 2:
                if((Game.keysPressed | Game.keysHeld) != 0)
                {
                    if((Game.keysPressed & 0x8010) != 0)
                    {
                        Game.playSound(1);
                        pageIndex--;
                    } else
                    if((Game.keysPressed & 0x10040) != 0)
                    {
                        Game.playSound(1);
                        pageIndex++;
                    }
                }
                // Two pages, wrapped in both directions.
                if(pageIndex > 1)
                    pageIndex = 0;
                else
                if(pageIndex < 0)
                    pageIndex = 1;
                if(Game.softKeyAction == 1)
                    statsMode = 0;
                break;

            case 3:
                // With the cheat on, page keys step starCount between -1 and 19, and every key
                // field is cleared so the press is used up.
                if(Game.cheatEnabled && ((Game.keysPressed & 0x8010) != 0 || (Game.keysPressed & 0x10040) != 0))
                {
                    if((Game.keysPressed & 0x8010) != 0)
                    {
                        if(starCount >= 0)
                            starCount--;
                    } else
                    if((Game.keysPressed & 0x10040) != 0 && starCount < 19)
                        starCount++;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                    break;
                }
                if(Game.softKeyAction == 1)
                    statsMode = 0;
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            Game.drawBackground(0, false);
            Game.graphics.setClip(0, 0, 176, 208);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.clockText, 174, 6, 24);
            Game.graphics.setClip(0, 20, 176, 188);
            drawColorFade(Game.graphics, 12254207, 3187197, 0, 208, 6);
            fillRectWithBorder(9151709, 27, 56, false);
            // Frame 0 of sprite 16 is drawn from hour 7 to 19, frame 1 otherwise; the colon shows
            // for 9 of every 18 ticks.
            Game.sprites[16].drawFrame(Game.graphics, 7 <= Game.hour && Game.hour < 20 ? 0 : 1, 7, 30, 0, 0, 0);
            statusText = Game.hour + (pageTicks % 18 < 9 ? ":" : " ") + (Game.minute < 10 ? "0" + Game.minute : String.valueOf(Game.minute));
            Game.sprites[1].drawString(Game.graphics, statusText, 33, 41, 6);
            switch(statsMode)
            {
            case 1:
                {
                    Game.sprites[1].drawString(Game.graphics, Game.strings[26], 171, 41, 10);
                    int y = 80;
                    for(int i = 0; i < 4; i++)
                    {
                        if(i == selectedItem)
                            Game.drawWideButton(88, y, 0, true);
                        else
                            Game.drawWideButton(88, y, 5, false);
                        Game.sprites[1].drawString(Game.graphics, Game.texts[4 + i], 88, y + 4 + 0, 17);
                        y += 29;
                    }

                    break;
                }

            case 2:
                {
                    Game.sprites[1].drawString(Game.graphics, Game.strings[638], 171, 41, 10);
                    Game.sprites[1].setPalette(6);
                    Game.sprites[10].setPalette(0);
                    Game.sprites[1].drawString(Game.graphics, (pageIndex + 1) + " / 2", 88, 70, 3);
                    Game.drawArrow(Game.sprites[10], 3, 12, 70, -1, 0, 8);
                    Game.drawArrow(Game.sprites[10], 2, 164, 70, 1, 0, 8);
                    int y = 80;
                    if(pageIndex == 0)
                    {
                        // Each entry takes a label line, then 8 pixels down the right-aligned
                        // value, then a gap of one line height plus the sprite gap plus 5.
                        for(int i = 0; i < 5; i++)
                        {
                            if(i == 3)
                                y += 0;
                            Game.sprites[1].setPalette(6);
                            Game.sprites[1].drawString(Game.graphics, statsLabels[i], 4, y, 20);
                            y += 8;
                            Game.sprites[1].setPalette(8);
                            Game.sprites[1].drawString(Game.graphics, statsValues[i], 173, y, 24);
                            y += Sprite.lineGap + Game.sprites[1].lineHeight + 5;
                        }

                        break;
                    }
                    if(pageIndex == 1)
                    {
                        for(int i = 5; i < 8; i++)
                        {
                            Game.sprites[1].setPalette(6);
                            Game.sprites[1].drawString(Game.graphics, statsLabels[i], 4, y, 20);
                            y += 8;
                            Game.sprites[1].setPalette(8);
                            Game.sprites[1].drawString(Game.graphics, statsValues[i], 173, y, 24);
                            y += Sprite.lineGap + Game.sprites[1].lineHeight + 5;
                        }

                    }
                    break;
                }

            case 3:
                {
                    Game.sprites[1].drawString(Game.graphics, Game.strings[637], 171, 41, 10);
                    Game.sprites[1].drawString(Game.graphics, playerName, 88, 75, 17);
                    // Without a star (index -1) only strings 636 and 635 are shown; otherwise the
                    // screen shows the star frame, its animation and its text, string 484 + index.
                    if(starCount < 0)
                    {
                        Game.sprites[1].drawTextBox(Game.graphics, Game.strings[636] + "|" + Game.strings[635], 88, 178, 170, 208, 0, true);
                        break;
                    }
                    Game.sprites[17].drawFrame(Game.graphics, starCount, 88, 124, 0, 0, 0);
                    Game.sprites[14].drawAnimation(Game.graphics, 3, animOffset, 28, 93, 0, 0, 0);
                    Game.sprites[14].drawAnimation(Game.graphics, 3, animOffset, 148, 93, 0, 0, 0);
                    animOffset++;
                    if(animOffset > 4)
                        animOffset = 0;
                    Game.sprites[1].drawTextBox(Game.graphics, Game.strings[636] + "|" + Game.strings[starCount + 484], 88, 178, 170, 208, 0, true);
                    break;
                }

            default:
                break;
            }
            Game.drawSoftKeys();
        }
    }

    /**
     * Practice result. It shows the right and wrong counts and the accuracy, counts the score up,
     * plays a grade sound and saves a new best. It then shows a grade comment and moves to the
     * next queued state, showing an unlock first if one is new.
     */
    public static final void runPracticeResult(int mode)
    {
        if(mode == 0)
        {
            Game.vars = new int[7];
            Game.vars[0] = 0;
            Game.vars[2] = 0;
            Game.vars[3] = 1;
            if(Game.score < 0)
                Game.score = 0;
            Game.vars[1] = 0;
            // Accuracy in whole percent, 0 when nothing was answered: 7 right and 3 wrong give 70.
            if(Game.correctCount + Game.wrongCount > 0)
                Game.vars[1] = 100 * Game.correctCount / (Game.correctCount + Game.wrongCount);
            Game.sprites[7].measure(Game.strings[87]);
            Game.vars[4] = Sprite.lastWidth;
            Game.nextSubState = 0;
            Game.vars[5] = 0;
            Game.vars[6] = 0;
            // Same slot layout as the level menu, category*12 + subLevel*3 + difficulty; the grade
            // is stored at byte 746 plus that slot.
            bestScoreCache = Game.readInt(391 + 4 * (Game.category * 4 * 3 + Game.subLevel * 3 + Game.difficultyLevel));
            // The best counts as beaten only when a previous best existed, but a tie still
            // rewrites the stored best.
            beatBestScore = Game.score >= bestScoreCache && bestScoreCache > 0;
            if(Game.score >= bestScoreCache)
            {
                Game.writeInt(391 + 4 * (Game.category * 4 * 3 + Game.subLevel * 3 + Game.difficultyLevel), Game.score);
                Game.writeByte(746 + (Game.category * 4 * 3 + Game.subLevel * 3 + Game.difficultyLevel), Game.grade);
                Game.saveData(true);
            }
            Game.resetDialog();
            Game.setDialogText("", "");
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            Game.updateDialog();
            switch(Game.subState)
            {
            case 0:
                {
                    // Holds the table for 2000 ms before counting starts.
                    Game.vars[0] += Game.frameTime;
                    if(Game.vars[0] > 2000)
                    {
                        Game.vars[0] = 0;
                        Game.nextSubState = 1;
                    }
                    break;
                }

            case 1:
                // The score counts up by 1, 2, 3 and so on per tick, so after n ticks it shows
                // n(n+1)/2; a score of 210 is reached on tick 20. A key press jumps to the end.
                Game.vars[2] += Game.vars[3];
                Game.vars[3]++;
                if(Game.vars[2] < Game.score && ((Game.keysPressed | Game.keysHeld) == 0 || Game.inputLock != 0))
                    break;
                Game.vars[2] = Game.score;
                Game.nextSubState = 2;
                Game.playSound(6);
                break;

            case 2:
                {
                    // vars[5] stages the sounds: sound 1 at once, then after 1000 ms the grade's
                    // sound (4 for grades 0 and 1, 3 for 2 and 3, 2 for 4 and 5). The sub-state
                    // ends 2000 ms after it began.
                    if(Game.vars[5] == 0)
                    {
                        Game.playSound(1);
                        Game.vars[5] = 1;
                    } else
                    if(Game.vars[5] == 1)
                    {
                        Game.vars[6] += Game.frameTime;
                        if(Game.vars[6] >= 1000 && Game.vars[5] == 1)
                        {
                            Game.vars[5] = 2;
                            switch(Game.grade)
                            {
                            case 0:
                            case 1:
                                Game.playSound(4);
                                break;

                            case 2:
                            case 3:
                                Game.playSound(3);
                                break;

                            case 4:
                            case 5:
                                Game.playSound(2);
                                break;

                            default:
                                break;
                            }
                        }
                    }
                    Game.vars[0] += Game.frameTime;
                    if(Game.vars[0] > 2000)
                    {
                        Game.vars[0] = 0;
                        Game.nextSubState = 3;
                    }
                    break;
                }

            case 3:
                // vars[0] is 0 on arrival, so the dialog is built only once and vars[0] then
                // becomes 1.
                if(Game.vars[0] == 0)
                {
                    Game.resetDialog();
                    // A new best with grade 0 to 2 gets string 640. Otherwise one of three lines
                    // per grade is picked, 142 + 3*grade + r with r from 0 to 2, so grade 2 with r
                    // = 1 gives 149.
                    if(beatBestScore && (Game.grade == 0 || Game.grade == 1 || Game.grade == 2))
                        Game.setDialogText("", Game.strings[640]);
                    else
                        Game.setDialogText("", Game.strings[142 + 3 * Game.grade + (Game.random.nextInt() & 0xff) % 3]);
                    Game.setDialogLimits(30, 190);
                    if(Game.grade == 0)
                    {
                        Game.addDialogIcon(3, 1);
                        Game.addDialogIcon(6, 1);
                        Game.addDialogIcon(0, 0);
                    } else
                    if(Game.grade != 1 && Game.grade != 2)
                    {
                        if(Game.grade != 3 && Game.grade != 4)
                        {
                            Game.addDialogIcon(4, 1);
                            Game.addDialogIcon(1, 0);
                        } else
                        {
                            Game.addDialogIcon(5, 1);
                            Game.addDialogIcon(2, 0);
                        }
                    } else
                    {
                        Game.addDialogIcon(3, 1);
                        Game.addDialogIcon(0, 0);
                    }
                    Game.layoutDialog();
                    Game.showDialog(true);
                    Game.vars[0]++;
                }
                Game.nextSubState = 4;
                break;

            case 4:
                // A new unlock is shown first in sub-state 6, and the next key leaves.
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    if(Game.hasNewUnlock())
                    {
                        Game.nextSubState = 6;
                        break;
                    }
                    if(Game.saveBuffer[734] == 1)
                    {
                        Game.nextState();
                        break;
                    }
                    if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                        Game.nextState();
                }
                break;

            case 5:
                if(Game.updateUnlock())
                    Game.nextState();
                break;

            case 6:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                    Game.nextState();
                break;

            case 7:
                Game.dialogScroll = 0;
                Game.nextSubState = 5;
                Game.unlockMode = 2;
                Game.resetDialog();
                Game.setDialogPosition(2, 100);
                Game.setDialogLimits(0, 202);
                Game.setDialogArea(30, 202);
                Game.addDialogIcon(7, 1);
                Game.addDialogIcon(8, 1);
                Game.addDialogIcon(0, 0);
                Game.layoutDialog();
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            if(Game.subState <= 4)
            {
                Game.drawTitleBar(Game.graphics, Game.strings[38]);
                Game.graphics.setColor(Game.panelColor);
                Game.graphics.fillRect(0, 35, 176, 49);
                Game.graphics.setColor(16777215);
                Game.graphics.fillRect(0, 36, 176, 1);
                Game.graphics.fillRect(0, 82, 176, 1);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.strings[84], 24, 42, 0);
                Game.sprites[1].drawString(Game.graphics, Game.strings[85], 24, 56, 0);
                Game.sprites[1].drawString(Game.graphics, Game.strings[86], 24, 70, 0);
                Game.sprites[1].drawNumber(Game.graphics, Game.correctCount, 132, 42, 24);
                Game.sprites[1].drawNumber(Game.graphics, Game.wrongCount, 132, 56, 24);
                Game.sprites[1].drawNumber(Game.graphics, Game.vars[1], 132, 70, 24);
                Game.sprites[1].drawString(Game.graphics, "%", 133, 70, 0);
                if(Game.subState >= 1)
                {
                    Game.sprites[1].drawString(Game.graphics, Game.strings[87], 59, 110, 17);
                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[2], 59, 120, 17);
                    Game.graphics.setColor(Game.accentColor);
                    // Underline under the score label, centred on x 59.
                    Game.graphics.fillRect((44 - (Game.vars[4] >> 1)) + 15, 118, Game.vars[4], 1);
                }
                if(Game.subState >= 2)
                {
                    // Grade 0 draws frame 1 with palette 1; other grades draw frame 0 plus the
                    // grade's overlay frame, grade - 1.
                    if(Game.grade == 0)
                    {
                        Game.interfaceSprites[1].setPalette(1);
                        Game.interfaceSprites[1].drawFrame(Game.graphics, 1, 132, 118, 0, 0, 0);
                    } else
                    {
                        Game.interfaceSprites[1].setPalette(0);
                        Game.interfaceSprites[1].drawFrame(Game.graphics, 0, 132, 118, 0, 0, 0);
                        Game.interfaceSprites[0].drawFrame(Game.graphics, Game.grade - 1, 132, 118, 0, 0, 0);
                    }
                }
            } else
            if(Game.subState != 5 && Game.subState != 7)
            {
                if(Game.subState == 6)
                {
                    Game.drawTitleBar(Game.graphics, "");
                    Game.drawUnlock();
                }
            } else
            {
                Game.drawTitleBar(Game.graphics, Game.strings[39]);
                Game.drawUnlockScreen(true);
            }
            if(Game.subState != 5)
                Game.drawDialog(Game.graphics, Game.category, 63);
            if(Game.subState != 5 && Game.subState >= 3)
            {
                Game.sprites[1].setPalette(6);
                Game.drawPressKey(Game.sprites[1], 88, 200, 17);
            }
        }
        if(mode == 3)
        {
            Game.gameMode = -1;
            Game.category = -1;
            Game.subLevel = -1;
            Game.difficultyLevel = -1;
            Game.showDialog(false);
        }
    }

    /**
     * Paints the rating comparison for the results. The previous rating vars[14] is on the left,
     * and the new value vars[14] + vars[15], growing toward vars[13], is on the right. Once the
     * growth ends, both slide left as panelOffset grows, and the new label stops at the centre.
     */
    static final void drawBar(boolean drawBar, boolean drawLabel)
    {
        int slideX;
        // The first 18 pixels of panelOffset move nothing, which gives a short pause before the
        // slide.
        if((slideX = panelOffset - 18) < 0)
            slideX = 0;
        if(Game.vars[14] + Game.vars[15] == Game.vars[13] && panelOffset < 176)
            panelOffset += (panelOffset * 20 / 100) * 20 / 18 + 1;
        if(drawBar)
        {
            Game.drawRating(44 - slideX, 46, Game.vars[14], false);
        }
        if(drawLabel)
        {
            int labelX;
            // The label starts at x 132 and stops at x 88; sound 7 plays the first time it gets
            // there.
            if((labelX = 132 - slideX) < 88)
            {
                labelX = 88;
                if(!slideSoundPlayed)
                {
                    slideSoundPlayed = true;
                    Game.playSound(7);
                }
            }
            // A rating that fell or stayed the same is drawn in full. A rise shows the value
            // capped at 100, with meter frame 3 + value / 10, so 57 draws frame 8.
            if(Game.vars[14] >= Game.vars[13])
            {
                Game.drawRating(labelX, 46, Game.vars[14] + Game.vars[15], false);
            } else
            {
                int shown;
                if((shown = Game.vars[14] + Game.vars[15]) > 100)
                    shown = 100;
                Game.sprites[0].drawFrame(Game.graphics, 0, labelX, 46, 0, 0, 0);
                Game.sprites[0].drawFrame(Game.graphics, 3 + shown / 10, labelX, 46, 0, 0, 0);
                Game.sprites[1].setPalette(6);
                Game.interfaceSprites[1].drawString(Game.graphics, (shown > 0 ? shown : 0) + "%", labelX, 43, 17);
            }
        }
        // In sub-state 4, before the slide begins, the arrow shows on every third paint.
        if(Game.subState == 4 && Game.vars[10] % 3 == 0 && panelOffset == 0)
        {
            Game.sprites[10].setPalette(0);
            Game.sprites[10].drawFrame(Game.graphics, 2, 88, 46, 0, 0, 0);
        }
    }

    /**
     * True when the new rating vars[13] reaches a higher star index than the previous vars[14],
     * where the index is (r + 1) / 5 - 1. Going from 23 (index 3) to 24 (index 4) gains a star.
     */
    static final boolean starGained()
    {
        int currentStar = (Game.vars[14] + 1) / 5 - 1;
        int targetStar = (Game.vars[13] + 1) / 5 - 1;
        if(currentStar < targetStar && targetStar > -1)
            return true;
        return false;
    }

    /**
     * Daily test result. On entry it saves today's date, appends the five new game ratings as a
     * history row, and compares the total and the ratings with earlier sessions to build advice
     * lines. It also sets up the previous and new overall ratings. The sub-states then run: rating
     * animation (4), star reward (5), score bars (0, 1), unlock (2), advice (7, 9), unlock
     * overview (8) and a final choice between the chart and the main menu (10).
     */
    public static final void runDailyTestResult(int mode)
    {
        if(mode == 0)
        {
            starPreviewOffset = 0;
            rewardOffset = 0;
            animatingReward = true;
            slideSoundPlayed = false;
            resultActive = true;
            if(Game.loadedSprites == null)
                Game.loadedSprites = new Sprite[1];
            Game.gradientTop = 12254207;
            Game.gradientBottom = 3187197;
            overviewPending = true;
            Game.dialogScroll = 0;
            Game.nextSubState = 5;
            Game.unlockMode = 2;
            Game.resetDialog();
            Game.setDialogPosition(2, 100);
            Game.setDialogLimits(0, 202);
            Game.setDialogArea(30, 202);
            Game.addDialogIcon(7, 1);
            Game.addDialogIcon(8, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            // Byte 806 gets today's value and int 939 the number of whole days since the epoch,
            // taken from the system clock. Both writes are skipped when coming back from the
            // chart.
            if(!backFromChart)
            {
                Game.writeByte(806, Game.today);
                Game.writeInt(939, (int)(System.currentTimeMillis() / 1000L / 60L / 60L) / 24);
                Game.saveData(true);
            }
            Game.vars = new int[41];
            Game.texts = new String[5];
            Game.vars[0] = 0;
            Game.vars[1] = 1;
            Game.nextSubState = 4;
            Game.animTime = 0;
            Game.vars[10] = 0;
            Game.vars[2] = 0;
            Game.vars[3] = 0;
            Game.vars[4] = 0;
            // vars[4] is the top of the bar scale: the highest game score, but at least 1500.
            // vars[9] = vars[4] / 100 is the score per pixel, so the tallest bar is about 100
            // pixels; a top of 2400 gives 24 per pixel and a 100-pixel bar.
            for(int i = 0; i < 5; i++)
                if(Game.vars[4] < Game.gameScores[i])
                    Game.vars[4] = Game.gameScores[i];

            if(Game.vars[4] > 1500)
            {
                Game.vars[9] = Game.vars[4] / 100;
            } else
            {
                Game.vars[4] = 1500;
                Game.vars[9] = 15;
            }
            Game.texts[0] = Game.strings[69];
            Game.texts[1] = Game.strings[70];
            Game.texts[2] = Game.strings[71];
            Game.texts[3] = Game.strings[72];
            Game.texts[4] = Game.strings[73];
            if(!backFromChart)
            {
                // The history holds at most 8 rows after row 0. When it is full, rows 2 to 8 (42
                // bytes) move down one row so the new row can be written at 8. The five current
                // ratings at 631 to 635 are copied into it, and its overall byte stays 0 until it
                // is set below.
                if(Game.saveBuffer[685] < 8)
                    Game.saveBuffer[685]++;
                else
                    System.arraycopy(Game.saveBuffer, 643, Game.saveBuffer, 637, 42);
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 0] = Game.saveBuffer[631];
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 1] = Game.saveBuffer[632];
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 2] = Game.saveBuffer[633];
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 3] = Game.saveBuffer[634];
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 4] = Game.saveBuffer[635];
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5] = 0;
                Game.saveData(true);
            }
            Game.vars[17] = 0;
            Game.vars[18] = 0;
            for(int i = 0; i < 5; i++)
            {
                // vars[18] sums the five ratings and vars[17] the five game scores.
                Game.vars[18] += Game.saveBuffer[631 + i];
                Game.vars[17] += Game.gameScores[i];
            }

            // Save int 807 holds the previous session's total; it is read here before being
            // overwritten below.
            int recordScore = Game.readInt(807);
            int totalScore = Game.vars[17];
            byte lastAverage = 0;
            byte secondLast = 0;
            byte thirdLast = 0;
            int average = Game.vars[18] / 5;
            // Overall ratings of the three earlier rows, 0 for a row that does not exist.
            if(Game.saveBuffer[685] > 1)
                lastAverage = Game.saveBuffer[631 + (Game.saveBuffer[685] - 1) * 6 + 5];
            if(Game.saveBuffer[685] > 2)
                secondLast = Game.saveBuffer[631 + (Game.saveBuffer[685] - 2) * 6 + 5];
            if(Game.saveBuffer[685] > 3)
                thirdLast = Game.saveBuffer[631 + (Game.saveBuffer[685] - 3) * 6 + 5];
            Game.clearAdvice();
            // The first line compares the total score with the previous one (equal or higher) or
            // otherwise notes a rise in the average. The second line notes a fall that has lasted
            // one, two or three sessions.
            if(totalScore == recordScore)
                Game.addAdvice(Game.strings[682]);
            else
            if(totalScore > recordScore)
                Game.addAdvice(Game.strings[683]);
            else
            if(average > lastAverage)
                Game.addAdvice(Game.strings[684]);
            if(average < lastAverage && lastAverage < secondLast && secondLast < thirdLast)
                Game.addAdvice(Game.strings[685]);
            else
            if(average < lastAverage && lastAverage < secondLast)
                Game.addAdvice(Game.strings[686]);
            else
            if(average < lastAverage)
                Game.addAdvice(Game.strings[687]);
            weakestGame = 6;
            strongestGame = 6;
            weakestScore = Integer.MAX_VALUE;
            strongestScore = 0;
            // Finds the lowest and the highest game score; ties keep the earlier game.
            for(int i = 0; i < 5; i++)
            {
                if(Game.gameScores[i] < weakestScore)
                {
                    weakestGame = i;
                    weakestScore = Game.gameScores[i];
                }
                if(Game.gameScores[i] > strongestScore)
                {
                    strongestGame = i;
                    strongestScore = Game.gameScores[i];
                }
            }

            String message = "";
            // A strongest score above 800 and a weakest score below 600 each add a line naming
            // that game. The two are joined with "|" and always added together as one advice
            // entry.
            if(strongestScore > 800)
                message = Game.strings[688 + strongestGame];
            if(weakestScore < 600)
                message = message + "|" + Game.strings[693 + weakestGame];
            Game.addAdvice(message);
            if(!backFromChart)
            {
                Game.writeInt(807, Game.vars[17]);
                Game.vars[16] = 0;
                // The new row's overall rating is the mean of the five ratings.
                Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5] = (byte)(Game.vars[18] / 5);
                Game.vars[10] = 0;
                Game.saveData(true);
            }
            // vars[13] is the new overall rating and vars[14] the previous row's, or 0 when this
            // is the first row. The animation grows vars[15] from 0 to their difference.
            Game.vars[14] = Game.vars[13] = Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5];
            if(Game.saveBuffer[685] > 1)
                Game.vars[14] = Game.saveBuffer[631 + (Game.saveBuffer[685] - 1) * 6 + 5];
            else
                Game.vars[14] = 0;
            Game.resetDialog();
            Game.setDialogText("", "");
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
            confirmPresses = 0;
            panelOffset = 0;
            // Coming back from the chart, the result opens directly at the final choice.
            if(backFromChart)
            {
                Game.nextSubState = 10;
                backFromChart = false;
            }
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            switch(Game.subState)
            {
            // Bar count-up: vars[0] grows by 1, 2, 3 and so on, and each bar shows the smaller of
            // vars[0] and its score. vars[16] adds total*step/vars[4] each tick toward the total
            // vars[17]. Counting ends when the total or the top of the scale is reached, or on a
            // key.
            case 0:
                if(Game.vars[0] == 0)
                    Game.playSound(8);
                Game.vars[0] += Game.vars[1];
                Game.vars[1]++;
                Game.vars[16] += (Game.vars[17] * Game.vars[1]) / Game.vars[4];
                if(Game.vars[16] < Game.vars[17] && Game.vars[0] < Game.vars[4] && ((Game.keysPressed | Game.keysHeld) == 0 || Game.inputLock != 0))
                    break;
                Game.vars[16] = Game.vars[17];
                Game.vars[0] = Game.vars[4];
                Game.nextSubState = 1;
                Game.playSound(6);
                // Every key field is cleared so the press that ended the count does not also act
                // in the next sub-state.
                Game.keysHeld = 0;
                Game.keysPressed = 0;
                Game.keysReleased = 0;
                Game.rawKeysReleased = 0;
                Game.rawKeysHeld = 0;
                Game.rawKeysPressed = 0;
                break;

            case 1:
                // A new unlock is shown before the advice.
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.dialogScroll = 0;
                    if(Game.hasNewUnlock())
                        Game.nextSubState = 2;
                    else
                        Game.nextSubState = 7;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 2:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.nextSubState = 7;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 3:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.nextSubState = 7;
                    Game.animTime = 0;
                    Game.vars[10] = 0;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                    break;
                }
                Game.vars[10]++;
                break;

            case 4:
                // Sub-state 4 animates the rating with vars[15] = difference * animTime / 3000,
                // using animTime before it grows, so the full difference is reached one tick after
                // animTime hits 3000. A rise of 30 shows +15 at 1500 ms.
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0 && Game.vars[14] + Game.vars[15] == Game.vars[13])
                {
                    // A new star, or the cheat, leads to the reward; otherwise the bars come next.
                    // The dialog gets the comment for the old and new rating.
                    if(!starGained() && !Game.cheatEnabled)
                        Game.nextSubState = 0;
                    else
                        Game.nextSubState = 5;
                    Game.setDialogText("", Game.strings[Game.commentIndex(Game.vars[14], Game.vars[13])]);
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                } else
                if(Game.vars[14] + Game.vars[15] == Game.vars[13] && Game.vars[10] == 50)
                {
                    // Once the animation has finished, vars[10] counts ticks 0 to 50 and then
                    // starts again at 0; drawBar blinks its arrow based on that value.
                    Game.vars[15] = Game.vars[13] - Game.vars[14];
                    Game.vars[10] = -1;
                } else
                if(Game.vars[14] + Game.vars[15] != Game.vars[13])
                {
                    Game.vars[15] = ((Game.vars[13] - Game.vars[14]) * Game.animTime) / 3000;
                    Game.animTime += Game.frameTime;
                    if(Game.animTime > 3000)
                        Game.animTime = 3000;
                    if(Game.vars[14] + Game.vars[15] == Game.vars[13])
                        Game.vars[10] = 0;
                }
                Game.vars[10]++;
                break;

            case 5:
                // From the second press on, the dialog is updated as well as drawn.
                if(confirmPresses >= 2)
                    Game.updateDialog();
                // With the cheat on, page keys move starPreviewOffset while the shown star stays
                // within 0 to 19.
                if(Game.cheatEnabled && ((Game.keysPressed & 0x8010) != 0 || (Game.keysPressed & 0x10040) != 0))
                {
                    if((Game.keysPressed & 0x8010) != 0)
                    {
                        if(targetStarIndex > 0)
                            starPreviewOffset--;
                    } else
                    if((Game.keysPressed & 0x10040) != 0 && targetStarIndex < 19)
                        starPreviewOffset++;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                    break;
                }
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    confirmPresses++;
                    // The third press leaves the reward and goes to the bars.
                    if(confirmPresses == 3)
                    {
                        Game.nextSubState = 0;
                        Game.playSound(8);
                    }
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 7:
                {
                    // The advice dialog moves to the top and shows its first line.
                    Game.setDialogPosition(2, 100);
                    Game.nextAdvice();
                    Game.nextSubState = 9;
                    break;
                }

            case 8:
                // After Game.updateUnlock() returns true, the dialog is rebuilt at the bottom and
                // the final choice follows.
                if(overviewPending && Game.updateUnlock())
                {
                    Game.dialogScroll = 0;
                    Game.resetDialog();
                    Game.setDialogPosition(156, 193);
                    Game.setDialogLimits(30, 294);
                    Game.setDialogArea(30, 190);
                    Game.addDialogIcon(0, 1);
                    Game.addDialogIcon(3, 1);
                    Game.addDialogIcon(0, 0);
                    Game.layoutDialog();
                    Game.showDialog(true);
                    Game.nextSubState = 10;
                    overviewPending = false;
                    Game.resetDialog();
                    Game.setDialogText("", "");
                    Game.setDialogPosition(156, 193);
                    Game.setDialogLimits(30, 294);
                    Game.setDialogArea(30, 190);
                    Game.addDialogIcon(0, 0);
                    Game.layoutDialog();
                    Game.showDialog(true);
                }
                break;

            case 9:
                Game.updateDialog();
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    // When nextAdvice returns true while the overview has not been shown, the
                    // unlock overview follows.
                    if(Game.nextAdvice() && overviewPending)
                        Game.nextSubState = 8;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 10:
                Game.updateDialog();
                Game.setSoftKeys(-5, -3);
                // Keys in 0x4004 select the first button (chart) and keys in 0x20100 the second
                // (main menu); 0x40020 confirms. The chart is queued with this state after it, so
                // a return through the chart's back key enters this state again with backFromChart
                // set.
                if((Game.keysPressed & 0x4004) != 0 && selectedItem == 1)
                {
                    selectedItem = 0;
                    Game.playSound(1);
                }
                if((Game.keysPressed & 0x20100) != 0 && selectedItem == 0)
                {
                    selectedItem = 1;
                    Game.playSound(1);
                }
                if((Game.keysPressed & 0x40020) != 0)
                {
                    if(selectedItem == 0)
                    {
                        Game.pushState(8, false);
                        Game.pushState(14, false);
                    } else
                    {
                        Game.pushState(6, true);
                    }
                    Game.nextState();
                    Game.playSound(3);
                }
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            // The title is string 89 before the rating animation and string 91 from then on;
            // during the reward it blinks string 505 until the first press.
            String message = Game.subState < 4 ? Game.strings[89] : Game.strings[91];
            if(Game.subState == 5)
            {
                message = Game.strings[505];
                if(confirmPresses == 0 && Game.tick % 20 < 10)
                    message = "";
            }
            Game.drawTitleBar(Game.graphics, message);
            if(Game.subState == 5 && animatingReward)
                animatingReward = false;
            // Star indices come from the ratings. The cheat offset applies only to the new index,
            // and an index outside 0 to 19 is shown as 0.
            currentStarIndex = (Game.vars[14] + 1) / 5 - 1;
            targetStarIndex = (Game.vars[13] + 1) / 5 - 1 + starPreviewOffset;
            if(targetStarIndex < 0 || targetStarIndex > 19)
                targetStarIndex = 0;
            showStar = currentStarIndex < targetStarIndex && targetStarIndex > -1 || Game.cheatEnabled;
            if(Game.subState == 5 && showStar)
            {
                drawBar(true, true);
                if(confirmPresses > 0)
                {
                    Game.sprites[17].drawFrame(Game.graphics, targetStarIndex, 88, 101, 0, 0, 0);
                    Game.sprites[14].drawAnimation(Game.graphics, 3, rewardOffset, 28, 93, 0, 0, 0);
                    Game.sprites[14].drawAnimation(Game.graphics, 3, rewardOffset, 148, 93, 0, 0, 0);
                    rewardOffset++;
                    if(rewardOffset > 4)
                        rewardOffset = 0;
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawTextBoxAligned(Game.graphics, Game.strings[484 + targetStarIndex], 88, 135, 104, 3 * (7 + Game.sprites[1].lineHeight), 0, true, 1);
                }
                if(confirmPresses >= 2)
                {
                    Game.showDialog(true);
                    Game.drawDialog(Game.graphics, Game.category, 63);
                }
                Game.sprites[1].setPalette(6);
                Game.drawPressKey(Game.sprites[1], 88, 207, 33);
            }
            if(Game.subState <= 1)
            {
                // The chart's top value is 1500 / vars[9], which is 100 for the default scale.
                Game.drawChart(16, 164, 149, 1500 / Game.vars[9], false, true, 0, 5, 10, 29, false, -1, 1, "", "");
                for(int slot = 0; slot < 5; slot++)
                {
                    // Each bar is the shown value / vars[9] pixels high above baseline 165, and
                    // the value sits above the label band.
                    Game.vars[5] = Game.vars[0] > Game.gameScores[slot] ? Game.gameScores[slot] : Game.vars[0];
                    Game.graphics.setColor(colorPalette[slot << 1]);
                    Game.vars[8] = Game.vars[5] / Game.vars[9];
                    Game.vars[6] = 18 + 31 * slot;
                    Game.vars[7] = 165 - Game.vars[8];
                    Game.graphics.fillRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                    Game.graphics.setColor(colorPalette[(slot << 1) + 1]);
                    Game.graphics.fillRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[5], Game.vars[6] + 14, Game.vars[7] - 2, 33);
                    Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + slot, (Game.vars[6] + 14) - 14, 168, 0, 0, 0);
                }

                Game.drawPressKey(Game.sprites[1], 88, 207, 33);
                Game.sprites[3].setPalette(4);
                Game.sprites[3].drawString(Game.graphics, Game.strings[37], 88, 25, 17);
                Game.sprites[3].setPalette(5);
                Game.sprites[3].drawNumber(Game.graphics, Game.vars[16], 88, 37, 17);
            } else
            if(Game.subState >= 3 && Game.subState <= 4 || Game.subState == 5 && targetStarIndex < 0)
            {
                Game.sprites[1].setPalette(6);
                Game.graphics.setClip(0, 0, 176, 208);
                // Both ratings are drawn during sub-states 3 and 4; the sliding label only in 4.
                drawBar(Game.subState >= 3 && Game.subState < 5, Game.subState == 4);
                if(Game.subState != 10 && Game.vars[14] + Game.vars[15] == Game.vars[13])
                {
                    Game.sprites[1].setPalette(6);
                    Game.drawPressKey(Game.sprites[1], 88, 203, 33);
                }
            } else
            if(Game.subState == 2)
            {
                Game.drawTitleBar(Game.graphics, "");
                Game.drawUnlock();
                Game.updateDialog();
                Game.drawDialog(Game.graphics, Game.category, 63);
                Game.sprites[1].setPalette(9);
                Game.drawPressKey(Game.sprites[1], 88, 200, 17);
            }
            if(Game.subState == 9)
            {
                Game.showDialog(true);
                Game.drawDialog(Game.graphics, Game.category, 5);
                Game.sprites[1].setPalette(6);
                Game.drawPressKey(Game.sprites[1], 88, 203, 33);
            } else
            if(Game.subState == 8)
            {
                Game.drawTitleBar(Game.graphics, Game.strings[39]);
                Game.drawUnlockScreen(false);
            } else
            if(Game.subState == 10)
            {
                // selectedItem may carry over from the stats menu, where it ran from 0 to 3.
                if(selectedItem > 1 || selectedItem < 0)
                    selectedItem = 0;
                Game.smallText = true;
                if(selectedItem == 0)
                    Game.setDialogText("", Game.strings[748]);
                else
                    Game.setDialogText("", Game.strings[749]);
                Game.smallText = false;
                Game.drawDialog(Game.graphics, Game.category, 68);
                int y = 52;
                Game.sprites[1].setPalette(6);
                for(int i = 0; i < 2; i++)
                {
                    if(selectedItem == i)
                        Game.drawWideButton(88, y, 0, true);
                    else
                        Game.drawWideButton(88, y, 5, false);
                    Game.sprites[1].drawString(Game.graphics, Game.strings[506 + i], 88, y + 4, 17);
                    y += 23;
                }

            }
        }
        if(mode == 3)
        {
            resultActive = false;
            Game.gameMode = -1;
            Game.category = -1;
            Game.subLevel = -1;
            Game.difficultyLevel = -1;
            Game.showDialog(false);
        }
    }

    /**
     * Training result. It stores the new readings in the reading history and animates the focus
     * meter to 100 minus their mean. It then shows the two group bars and a choice between the
     * chart and the main menu.
     */
    public static final void runStressTestResult(int mode)
    {
        if(mode == 0)
        {
            Game.vars = new int[41];
            Game.vars[0] = 0;
            Game.vars[1] = 1;
            // barValues are the two save counters, each divided by 3.
            barValues[0] = Game.readInt(718) / 3;
            barValues[1] = Game.readInt(724) / 3;
            int levelIndex = Game.readByte(715);
            // Byte 715 indexes the newest history slot. When it is already 8, every slot takes the
            // next slot's value (0 from 1 through 7 from 8), so slot 8 can be overwritten;
            // otherwise the index is incremented first.
            if(!backFromChart)
            {
                if(levelIndex == 8)
                {
                    for(int slot = 0; slot < 8; slot++)
                    {
                        Game.writeByte(697 + slot, Game.readByte(697 + slot + 1));
                        Game.writeByte(706 + slot, Game.readByte(706 + slot + 1));
                    }

                } else
                {
                    levelIndex++;
                    Game.writeByte(715, levelIndex);
                }
                // Each new reading is the matching short counter divided by 3.
                Game.writeByte(697 + levelIndex, Game.readShort(716) / 3);
                Game.writeByte(706 + levelIndex, Game.readShort(722) / 3);
            }
            Game.vars[4] = 0;
            for(int slot = 0; slot < 2; slot++)
                if(Game.vars[4] < barValues[slot])
                    Game.vars[4] = barValues[slot];

            // Same 100-pixel scaling as the daily result.
            if(Game.vars[4] > 1500)
            {
                Game.vars[9] = Game.vars[4] / 100;
            } else
            {
                Game.vars[4] = 1500;
                Game.vars[9] = 15;
            }
            Game.animTime = 0;
            Game.nextSubState = 0;
            byte levelByte = Game.readByte(715);
            // 100 minus the mean of the two newest readings, clamped to 0 to 100.
            targetPercent = 100 - (Game.readByte(697 + levelByte) + Game.readByte(706 + levelByte) >> 1);
            displayedPercent = 100;
            if(targetPercent < 0)
                targetPercent = 0;
            if(targetPercent > 100)
                targetPercent = 100;
            int messageIndex;
            // Picks the comment string by band: 0 gives 111, up to 5 gives 112, up to 10 gives
            // 113, and higher values give 114 + percent / 10 - 1. So 47 gives 117 and 100 gives
            // 123.
            if(targetPercent == 0)
                messageIndex = 111;
            else
            if(targetPercent <= 5)
                messageIndex = 112;
            else
            if(targetPercent <= 10)
                messageIndex = 113;
            else
                messageIndex = 114 + (targetPercent / 10 - 1);
            Game.resetDialog();
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.setDialogText("", Game.strings[messageIndex]);
            Game.addDialogIcon(0, 1);
            Game.addDialogIcon(3, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
            if(backFromChart)
            {
                Game.nextSubState = 3;
                backFromChart = false;
            }
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            switch(Game.subState)
            {
            case 0:
                Game.updateDialog();
                if(displayedPercent != targetPercent)
                {
                    // Moves toward the target by a 32nd of the gap, rounded down by the arithmetic
                    // shift, plus one. Going from 100 toward 40, the first tick gives 100 - 2 - 1
                    // = 97.
                    displayedPercent += targetPercent - displayedPercent >> 5;
                    if(displayedPercent < targetPercent)
                    {
                        displayedPercent++;
                        break;
                    }
                    if(displayedPercent > targetPercent)
                        displayedPercent--;
                    break;
                }
                // A key is accepted only once the meter has settled.
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.nextSubState = 1;
                    Game.playSound(8);
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 1:
                // Bars grow by 1, 2, 3 and so on per tick up to vars[4]; a key ends the growth
                // early.
                if(Game.animTime < 3000)
                    Game.animTime += Game.frameTime;
                Game.vars[0] += Game.vars[1];
                Game.vars[1]++;
                Game.vars[16] += (Game.vars[17] * Game.vars[1]) / Game.vars[4];
                if(Game.vars[0] < Game.vars[4] && ((Game.keysPressed | Game.keysHeld) == 0 || Game.inputLock != 0))
                    break;
                Game.vars[16] = Game.vars[17];
                Game.vars[0] = Game.vars[4];
                Game.nextSubState = 2;
                Game.playSound(6);
                Game.animTime = 0;
                Game.keysHeld = 0;
                Game.keysPressed = 0;
                Game.keysReleased = 0;
                Game.rawKeysReleased = 0;
                Game.rawKeysHeld = 0;
                Game.rawKeysPressed = 0;
                break;

            case 2:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.resetDialog();
                    Game.setDialogPosition(156, 193);
                    Game.setDialogLimits(30, 294);
                    Game.setDialogArea(30, 190);
                    Game.addDialogIcon(0, 1);
                    Game.addDialogIcon(3, 1);
                    Game.addDialogIcon(0, 0);
                    Game.layoutDialog();
                    Game.showDialog(true);
                    Game.dialogScroll = 0;
                    Game.nextSubState = 3;
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 3:
                Game.updateDialog();
                if((Game.keysPressed & 0x4004) != 0 && selectedItem == 1)
                {
                    selectedItem = 0;
                    Game.playSound(1);
                }
                if((Game.keysPressed & 0x20100) != 0 && selectedItem == 0)
                {
                    selectedItem = 1;
                    Game.playSound(1);
                }
                if((Game.keysPressed & 0x40020) != 0)
                {
                    // The chart is queued with this state after it. On the way back, backFromChart
                    // sends this state straight to sub-state 3 without rewriting the readings.
                    if(selectedItem == 0)
                    {
                        Game.pushState(8, false);
                        Game.pushState(140, false);
                    } else
                    {
                        Game.pushState(6, true);
                    }
                    Game.nextState();
                }
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            // Every paint uses the category 0 theme.
            Game.category = 0;
            applyCategoryTheme();
            Game.drawTitleBar(Game.graphics, Game.strings[89]);
            if(Game.subState == 0)
            {
                drawFocusPanel();
            } else
            if(Game.subState != 1 && Game.subState != 2)
            {
                if(Game.subState == 3)
                {
                    if(selectedItem > 1 || selectedItem < 0)
                        selectedItem = 0;
                    Game.smallText = true;
                    if(selectedItem == 0)
                        Game.setDialogText("", Game.strings[748]);
                    else
                        Game.setDialogText("", Game.strings[749]);
                    Game.smallText = false;
                    int y = 52;
                    Game.drawDialog(Game.graphics, Game.category, 63);
                    Game.sprites[1].setPalette(6);
                    for(int i = 0; i < 2; i++)
                    {
                        if(selectedItem == i)
                            Game.drawWideButton(88, y, 0, true);
                        else
                            Game.drawWideButton(88, y, 5, false);
                        Game.sprites[1].drawString(Game.graphics, Game.strings[506 + i], 88, y + 4, 17);
                        y += 23;
                    }

                }
            } else
            {
                Game.drawChart(51, 164, 100, 1500 / Game.vars[9], false, true, 0, 5, 10, 29, false, -1, 1, "", "");
                for(int slot = 0; slot < 2; slot++)
                {
                    Game.vars[5] = Game.vars[0] > barValues[slot] ? barValues[slot] : Game.vars[0];
                    Game.graphics.setColor(barColors[slot]);
                    Game.vars[8] = Game.vars[5] / Game.vars[9];
                    Game.vars[6] = 53 + 31 * slot;
                    Game.vars[7] = 165 - Game.vars[8];
                    Game.graphics.fillRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                    Game.graphics.setColor(barBorderColors[slot]);
                    Game.graphics.fillRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[5], Game.vars[6] + 14, Game.vars[7] - 2, 33);
                    Game.interfaceSprites[0].drawFrame(Game.graphics, 15 + slot, (Game.vars[6] + 14) - 14, 168, 0, 0, 0);
                }

                Game.drawPressKey(Game.sprites[1], 88, 207, 33);
            }
        }
        if(mode == 3)
        {
            Game.gameMode = -1;
            Game.category = -1;
            Game.subLevel = -1;
            Game.difficultyLevel = -1;
            Game.showDialog(false);
        }
    }

    /**
     * Focus panel: the large meter at the current value, with its number. Once the value settles,
     * it adds the rating frame targetPercent / 34 (0 to 2, so 67 gives 1 and 68 gives 2) and the
     * key prompt.
     */
    static final void drawFocusPanel()
    {
        Game.interfaceSprites[2].drawFrame(Game.graphics, 3, 88, 78, 0, 0, 0);
        drawMeter(Game.interfaceSprites[3], 45, 111, displayedPercent, true);
        Game.sprites[1].setPalette(6);
        Game.sprites[1].drawString(Game.graphics, Game.strings[92], 56, 47, 20);
        if(displayedPercent == targetPercent)
        {
            int stars = 0 + targetPercent / 34;
            Game.interfaceSprites[2].drawFrame(Game.graphics, stars, 146, 107, 0, 0, 0);
        }
        Game.sprites[4].setPalette(1);
        Game.sprites[4].drawString(Game.graphics, String.valueOf(displayedPercent), 106, 72, 3);
        Game.drawDialog(Game.graphics, Game.category, 63);
        if(displayedPercent == targetPercent)
            Game.drawPressKey(Game.sprites[1], 88, 207, 33);
    }

    /**
     * Draws a vertical meter: the back frame, then the fill frame clipped to the lower percent
     * share, and finally restores the caller's clip. Large meters also draw scale labels from 20
     * to 100; small ones draw the value at their middle.
     */
    static final void drawMeter(Sprite meterSprite, int x, int y, int percent, boolean large)
    {
        if(percent > 100)
            percent = 100;
        int backFrame;
        int fillFrame;
        int meterHeight;
        int barOffset;
        if(large)
        {
            backFrame = 0;
            fillFrame = 1;
            meterHeight = 88;
            barOffset = -83;
        } else
        {
            backFrame = 2;
            fillFrame = 3;
            meterHeight = 27;
            barOffset = -22;
        }
        Game.graphics.setColor(16711680);
        meterSprite.drawFrame(Game.graphics, backFrame, x, y, 0, 0, 0);
        if(percent > 0)
        {
            int clipX = Game.graphics.getClipX();
            int clipY = Game.graphics.getClipY();
            int clipW = Game.graphics.getClipWidth();
            int clipH = Game.graphics.getClipHeight();
            // Rows hidden from the top: a large meter at 25 percent hides 88*75/100 = 66 of its 88
            // rows, leaving a clip 22 rows high that starts 17 above y.
            int offset = meterHeight * (100 - percent) / 100;
            Game.graphics.setClip(x - 4, y + barOffset + offset, 10, meterHeight - offset);
            meterSprite.drawFrame(Game.graphics, fillFrame, x, y, 0, 0, 0);
            Game.graphics.setClip(clipX, clipY, clipW, clipH);
        }
        if(large)
        {
            // The labels use fixed coordinates, x 8 to 40, rather than x and y. Each sits at y 116
            // - step*83/100, so 20 is at 100 and 100 is at 33, on rounded boxes in the category's
            // meter colour.
            int color = Game.meterColors[Game.category];
            for(int step = 20; step <= 100; step += 20)
            {
                Game.sprites[1].setPalette(step == 100 ? 0 : 6);
                int labelY = 116 - step * (meterHeight - 5) / 100 + 0;
                Painter.fillRoundRect(Game.graphics, color, 8, labelY - 8, 32, 16, true);
                Game.sprites[1].drawString(Game.graphics, String.valueOf(step), 24, labelY, 3);
            }

        } else
        {
            Game.sprites[1].setPalette(percent == 100 ? 0 : 8);
            Game.sprites[1].drawString(Game.graphics, String.valueOf(percent), x, y - meterHeight / 2, 3);
        }
    }

    /**
     * First test result. It derives the starting rating from Game.testScore and writes it as all
     * five ratings and as a new history row. It then shows the rating rising from 0, a star reward
     * when one is earned, and the score bars. On exit it writes the row's overall rating and marks
     * the first test as done in save byte 811.
     */
    public static final void runFirstTestResult(int mode)
    {
        if(mode == 0)
        {
            animatingReward = true;
            Game.category = 0;
            if(Game.loadedSprites == null)
                Game.loadedSprites = new Sprite[1];
            Game.gradientTop = 12254207;
            Game.gradientBottom = 3187197;
            Game.vars = new int[41];
            Game.texts = new String[5];
            Game.vars[0] = 0;
            Game.vars[1] = 1;
            Game.nextSubState = 4;
            Game.vars[2] = 0;
            Game.vars[3] = 0;
            Game.vars[4] = 0;
            for(int i = 0; i < 5; i++)
                if(Game.vars[4] < Game.gameScores[i])
                    Game.vars[4] = Game.gameScores[i];

            if(Game.vars[4] > 1500)
            {
                Game.vars[9] = Game.vars[4] / 100;
            } else
            {
                Game.vars[4] = 1500;
                Game.vars[9] = 15;
            }
            Game.texts[0] = Game.strings[69];
            Game.texts[1] = Game.strings[70];
            Game.texts[2] = Game.strings[71];
            Game.texts[3] = Game.strings[72];
            Game.texts[4] = Game.strings[73];
            // 8/15 of the test score, so 75 gives 40.
            startRating = 8 * Game.testScore / 15;
            for(int i = 0; i < 5; i++)
                Game.saveBuffer[631 + i] = (byte)startRating;

            // Same history append as the daily result; the overall byte stays 0 until mode 3.
            if(Game.saveBuffer[685] < 8)
                Game.saveBuffer[685]++;
            else
                System.arraycopy(Game.saveBuffer, 643, Game.saveBuffer, 637, 42);
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 0] = Game.saveBuffer[631];
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 1] = Game.saveBuffer[632];
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 2] = Game.saveBuffer[633];
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 3] = Game.saveBuffer[634];
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 4] = Game.saveBuffer[635];
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5] = 0;
            Game.vars[17] = 0;
            Game.vars[18] = 0;
            for(int i = 0; i < 5; i++)
            {
                Game.vars[18] += Game.saveBuffer[631 + i];
                Game.vars[17] += Game.gameScores[i];
            }

            Game.vars[16] = 0;
            Game.vars[10] = 0;
            Game.vars[14] = 0;
            Game.vars[13] = startRating;
            confirmPresses = 0;
        }
        if(mode == 1)
        {
            Game.subState = Game.nextSubState;
            switch(Game.subState)
            {
            case 0:
                if(Game.vars[0] == 0)
                    Game.playSound(8);
                Game.vars[0] += Game.vars[1];
                Game.vars[1]++;
                Game.vars[16] += (Game.vars[17] * Game.vars[1]) / Game.vars[4];
                if(Game.vars[16] < Game.vars[17] && Game.vars[0] < Game.vars[4] && ((Game.keysPressed | Game.keysHeld) == 0 || Game.inputLock != 0))
                    break;
                Game.vars[16] = Game.vars[17];
                Game.vars[0] = Game.vars[4];
                Game.nextSubState = 1;
                Game.playSound(6);
                Game.keysHeld = 0;
                Game.keysPressed = 0;
                Game.keysReleased = 0;
                Game.rawKeysReleased = 0;
                Game.rawKeysHeld = 0;
                Game.rawKeysPressed = 0;
                break;

            case 1:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.dialogScroll = 0;
                    Game.nextState();
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 3:
                if(Game.vars[10] <= 10 && ((Game.keysPressed | Game.keysHeld) == 0 || Game.inputLock != 0))
                {
                    Game.vars[10]++;
                    break;
                }
                Game.animTime = 0;
                Game.vars[10] = 0;
                Game.keysHeld = 0;
                Game.keysPressed = 0;
                Game.keysReleased = 0;
                Game.rawKeysReleased = 0;
                Game.rawKeysHeld = 0;
                Game.rawKeysPressed = 0;
                break;

            case 4:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0 && Game.vars[14] + Game.vars[15] == Game.vars[13])
                {
                    // An index of -1 means no star, so the bars come straight away.
                    if((Game.vars[13] + 1) / 5 - 1 < 0)
                    {
                        Game.nextSubState = 0;
                        Game.playSound(8);
                    } else
                    {
                        Game.nextSubState = 5;
                        Game.resetDialog();
                        Game.setDialogPosition(156, 193);
                        Game.setDialogText("", Game.strings[128]);
                        Game.setDialogLimits(0, 190);
                        Game.setDialogArea(30, 190);
                        Game.addDialogIcon(3, 1);
                        Game.addDialogIcon(0, 0);
                        Game.layoutDialog();
                    }
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                    Game.setSoftKeys(-5, -3);
                } else
                if(Game.vars[14] + Game.vars[15] == Game.vars[13] && Game.vars[10] == 50)
                {
                    Game.vars[15] = Game.vars[13] - Game.vars[14];
                    Game.vars[10] = -1;
                } else
                if(Game.vars[14] + Game.vars[15] != Game.vars[13])
                {
                    Game.vars[15] = ((Game.vars[13] - Game.vars[14]) * Game.animTime) / 3000;
                    Game.animTime += Game.frameTime;
                    if(Game.animTime > 3000)
                        Game.animTime = 3000;
                    if(Game.vars[14] + Game.vars[15] == Game.vars[13])
                        Game.vars[10] = 0;
                }
                Game.vars[10]++;
                break;

            case 5:
                if(confirmPresses >= 2)
                    Game.updateDialog();
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    confirmPresses++;
                    // The third press swaps in string 639 with %1 replaced by the rating, capped
                    // at 100.
                    if(confirmPresses == 3)
                    {
                        Game.setDialogText("", Game.replaceText(Game.strings[639], "%1", String.valueOf(Game.vars[14] + Game.vars[15] > 100 ? 100 : Game.vars[14] + Game.vars[15])));
                        Game.nextSubState = 6;
                    }
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            case 6:
                if((Game.keysPressed | Game.keysHeld) != 0 && Game.inputLock == 0)
                {
                    Game.nextSubState = 0;
                    Game.playSound(8);
                    Game.keysHeld = 0;
                    Game.keysPressed = 0;
                    Game.keysReleased = 0;
                    Game.rawKeysReleased = 0;
                    Game.rawKeysHeld = 0;
                    Game.rawKeysPressed = 0;
                }
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            String message = Game.subState < 4 ? Game.strings[89] : Game.strings[91];
            if(Game.subState == 5)
            {
                message = Game.strings[505];
                if(confirmPresses == 0 && Game.tick % 20 < 10)
                    message = "";
            }
            Game.drawTitleBar(Game.graphics, message);
            if(Game.subState != 5 && Game.subState != 6)
            {
                if(Game.subState <= 1)
                {
                    Game.drawChart(16, 164, 149, 1500 / Game.vars[9], false, true, 0, 5, 10, 29, false, -1, 1, "", "");
                    for(int slot = 0; slot < 5; slot++)
                    {
                        Game.vars[5] = Game.vars[0] > Game.gameScores[slot] ? Game.gameScores[slot] : Game.vars[0];
                        Game.graphics.setColor(colorPalette[slot << 1]);
                        Game.vars[8] = Game.vars[5] / Game.vars[9];
                        Game.vars[6] = 18 + 31 * slot;
                        Game.vars[7] = 165 - Game.vars[8];
                        Game.graphics.fillRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                        Game.graphics.setColor(0);
                        Game.graphics.drawRect(Game.vars[6], Game.vars[7], 29, Game.vars[8]);
                        Game.graphics.setColor(colorPalette[(slot << 1) + 1]);
                        Game.graphics.fillRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                        Game.graphics.setColor(0);
                        Game.graphics.drawRect(Game.vars[6], (Game.vars[7] - 7) - 2 - 1, 29, 9);
                        Game.sprites[1].setPalette(6);
                        Game.sprites[1].drawNumber(Game.graphics, Game.vars[5], Game.vars[6] + 14, Game.vars[7] - 2, 33);
                        Game.interfaceSprites[0].drawFrame(Game.graphics, 9 + slot, (Game.vars[6] + 14) - 14, 168, 0, 0, 0);
                    }

                    Game.sprites[1].setPalette(6);
                    Game.drawPressKey(Game.sprites[1], 88, 203, 33);
                    Game.sprites[3].setPalette(4);
                    Game.sprites[3].drawString(Game.graphics, Game.strings[37], 88, 25, 17);
                    Game.sprites[3].setPalette(5);
                    Game.sprites[3].drawNumber(Game.graphics, Game.vars[16], 88, 37, 17);
                } else
                if(Game.subState >= 3 && Game.subState <= 4)
                {
                    Game.sprites[1].setPalette(6);
                    Game.graphics.setClip(0, 0, 176, 208);
                    drawBar(Game.subState >= 3 && Game.subState < 5, Game.subState >= 4);
                    if(Game.subState != 7 && Game.vars[14] + Game.vars[15] == Game.vars[13])
                    {
                        Game.sprites[1].setPalette(6);
                        Game.drawPressKey(Game.sprites[1], 88, 207, 33);
                    }
                }
            } else
            {
                drawBar(true, true);
                if(confirmPresses >= 2)
                    Game.drawDialog(Game.graphics, Game.category, 63);
                if(animatingReward)
                    animatingReward = false;
                int starIndex;
                // When there is no star, index 0 is still drawn here.
                if((starIndex = (Game.vars[13] + 1) / 5 - 1) < 0)
                    starIndex = 0;
                if(confirmPresses > 0)
                {
                    Game.sprites[17].drawFrame(Game.graphics, starIndex, 88, 101, 0, 0, 0);
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawTextBoxAligned(Game.graphics, Game.strings[484 + starIndex], 48, 135, 121, 2 * (7 + Game.sprites[1].lineHeight), 0, true, 20);
                }
            }
            if(Game.subState == 5 || Game.subState == 6)
            {
                if(confirmPresses >= 2)
                    Game.drawDialog(Game.graphics, Game.category, 63);
                Game.sprites[1].setPalette(6);
                Game.drawPressKey(Game.sprites[1], 88, 203, 33);
            }
        }
        if(mode == 3)
        {
            // The overall rating is written only on exit. Setting byte 811 to 1 enables the main
            // menu rows that mask 2041 disabled, along with the daily or training choice.
            Game.saveBuffer[631 + Game.saveBuffer[685] * 6 + 5] = (byte)startRating;
            Game.writeByte(811, 1);
            Game.gameMode = -1;
            Game.category = -1;
            Game.subLevel = -1;
            Game.difficultyLevel = -1;
            Game.showDialog(false);
        }
    }

    /**
     * Full-width form of prepareFadeArea, covering x 0 to 176.
     */
    static final void prepareFade(int fromColor, int toColor, int top, int bottom, int step)
    {
        prepareFadeArea(fromColor, toColor, 0, 176, top, bottom, step);
    }

    /**
     * Sets up a vertical fade from fromColor at top to toColor at bottom, in bands step pixels
     * high; a step of 0 means 1. When top equals bottom nothing changes and the previous fade
     * values remain.
     */
    static final void prepareFadeArea(int fromColor, int toColor, int left, int right, int top, int bottom, int step)
    {
        if(top != bottom)
        {
            // Color channels are kept in 8.8 fixed point
            fadeRedFrom = (fromColor & 0xff0000) >> 8;
            fadeGreenFrom = fromColor & 0xff00;
            fadeBlueFrom = (fromColor & 0xff) << 8;
            fadeRedTo = (toColor & 0xff0000) >> 8;
            fadeGreenTo = toColor & 0xff00;
            fadeBlueTo = (toColor & 0xff) << 8;
            fadeStep = step == 0 ? 1 : step;
            fadeLeft = left;
            fadeRight = right;
            fadeTop = top;
            fadeBottom = bottom;
            // Band count and per-band decrement in 8.8 fixed point. From 0 to 208 in steps of 6
            // gives 34 bands. A red channel going from 200 to 100 over 10 bands drops (51200 -
            // 25600) / 10 = 2560, that is 10, per band.
            fadeSteps = (fadeBottom - fadeTop) / fadeStep;
            fadeSteps = (fadeBottom - fadeTop) / fadeStep;
            fadeRedStep = (fadeRedFrom - fadeRedTo) / fadeSteps;
            fadeGreenStep = (fadeGreenFrom - fadeGreenTo) / fadeSteps;
            fadeBlueStep = (fadeBlueFrom - fadeBlueTo) / fadeSteps;
        }
    }

    static final void fillRectWithBorder(int color, int top, int bottom, boolean outlined)
    {
        fillHighlightBar(color, 0, 176, top, bottom, outlined);
    }

    /**
     * Fills the bar in color and draws lines of the same colour 2 pixels above it and 1 below.
     * outlined adds black lines just inside those, at top - 1 and at bottom.
     */
    static final void fillHighlightBar(int color, int left, int right, int top, int bottom, boolean outlined)
    {
        Game.graphics.setColor(color);
        Game.graphics.fillRect(left, top, right - left, bottom - top);
        Game.graphics.drawLine(left, top - 2, right, top - 2);
        Game.graphics.drawLine(left, bottom + 1, right, bottom + 1);
        if(outlined)
        {
            Game.graphics.setColor(0);
            Game.graphics.drawLine(left, top - 1, right, top - 1);
            Game.graphics.drawLine(left, bottom, right, bottom);
        }
    }

    /**
     * Fills bands from fadeTop while y is below fadeBottom, shifting each channel back from 8.8 to
     * the 0 to 255 range. The last band may run past bottom when the height is not a multiple of
     * step.
     */
    static final void drawColorFade(Graphics graphics, int fromColor, int toColor, int top, int bottom, int step)
    {
        prepareFade(fromColor, toColor, top, bottom, step);
        int red = fadeRedFrom;
        int green = fadeGreenFrom;
        int blue = fadeBlueFrom;
        int y = fadeTop;
        while(y < fadeBottom)
        {
            graphics.setColor(red >> 8, green >> 8, blue >> 8);
            graphics.fillRect(fadeLeft, y, fadeRight - fadeLeft, fadeStep);
            y += fadeStep;
            red -= fadeRedStep;
            green -= fadeGreenStep;
            blue -= fadeBlueStep;
        }
    }

    /**
     * Sound prompt: shows notice string 210 for 4000 ms, then a two-option question whose answer
     * becomes soundOffFlag for the intro.
     */
    public static final void runSoundPrompt(int mode)
    {
        if(mode == 0)
        {
            Game.vars = new int[1];
            soundOffFlag = 0;
            Game.vars[0] = 0;
            // Preselects the second option when runTitleScreen set the question to 212.
            if(titleIndex == 212)
                Game.vars[0] = 1;
            noticeTimer = 0;
            noticeDone = 0;
        }
        if(mode == 1)
        {
            if(noticeDone == 0)
            {
                noticeTimer += Game.frameTime;
                if(noticeTimer > 4000)
                {
                    noticeDone = 1;
                    // Text scrolling in Sprite is turned off as the question appears.
                    Sprite.scrollEnabled = false;
                    Game.setSoftKeys(-5, -3);
                }
            } else
            {
                Game.updateSoftKeys();
                if(Game.softKeyAction != 2 && (Game.keysPressed & 0x40020) == 0)
                {
                    // Keys in 0x20100 or 0x4004 toggle between the two options; a key in 0x40020
                    // or soft key action 2 confirms.
                    if((Game.keysPressed & 0x20100) != 0 || (Game.keysPressed & 0x4004) != 0)
                        Game.vars[0] = (Game.vars[0] + 1) % 2;
                } else
                {
                    // soundOffFlag 1 is read by the intro screen to turn sound off.
                    if(Game.vars[0] == 1)
                        soundOffFlag = 1;
                    else
                        soundOffFlag = 0;
                    Game.nextState();
                }
            }
        }
        if(mode == 2)
        {
            Game.graphics.setClip(0, 0, 176, 208);
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, 176, 208);
            if(noticeDone == 0)
            {
                Game.drawGradientBackground(Game.category, 55, 153);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawTextBox(Game.graphics, Game.strings[210], 88, 104, 154, 98, 0, true);
            } else
            {
                Game.drawGradientBackground(Game.category, 76, 132);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawTextBox(Game.graphics, Game.strings[titleIndex], 88, 90, 176, 50, 0, true);
                Game.graphics.setColor(11250603);
                int highlightOffset = -1;
                // The highlight bar sits behind the first option at y 103 or behind the second at
                // y 113.
                if(Game.vars[0] == 1)
                    highlightOffset = 9;
                Game.graphics.fillRect(0, 104 + highlightOffset, 176, 9);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.strings[labelAIndex], 88, 104, 17);
                Game.sprites[1].drawString(Game.graphics, Game.strings[labelBIndex], 88, 114, 17);
                Game.drawSoftKeys();
            }
        }
        if(mode == 3)
            Game.setSoftKeys(-5, -5);
    }

    /**
     * Help screen: browses seven groups of entries by name and shows each entry's description in a
     * scrolling box. When opened from the options menu it shows only the entry for the track being
     * played, drawn over the game scene.
     */
    public static final void runHelpScreen(int mode)
    {
        if(mode == 0)
        {
            labels = new String[59];
            helpState = new int[5];
            Game.setSoftKeys(-2, -5);
            // When opened from the options menu, the entry follows the track: level variant 1 uses
            // group 5 (the slotsLeft tracks 15, 27, 30), variant 2 uses group 6 (the slotsRight
            // tracks 33, 22, 18), and any other variant uses the category and subLevel.
            if(!menuOpen)
            {
                helpState[0] = helpState[1] = 0;
            } else
            if(Game.levelVariant == 1)
            {
                helpState[0] = 5;
                // Variant 1: category 0 is track 15 (entry 0), category 3 level 0 is track 27
                // (entry 1), and any other category 3 level is track 30 (entry 2).
                if(Game.category == 0)
                    helpState[1] = 0;
                if(Game.category == 3)
                {
                    if(Game.subLevel == 0)
                        helpState[1] = 1;
                    else
                        helpState[1] = 2;
                }
            } else
            if(Game.levelVariant == 2)
            {
                // Variant 2: category 4 is track 33 (entry 0), category 1 is track 22 (entry 1),
                // and category 0 is track 18 (entry 2).
                helpState[0] = 6;
                if(Game.category == 1)
                    helpState[1] = 1;
                else
                if(Game.category == 4)
                    helpState[1] = 0;
                else
                if(Game.category == 0)
                    helpState[1] = 2;
            } else
            {
                helpState[0] = Game.category;
                helpState[1] = Game.subLevel;
            }
            labels[0] = Game.strings[63];
            labels[1] = Game.strings[64];
            labels[2] = Game.strings[65];
            labels[3] = Game.strings[66];
            labels[4] = Game.strings[67];
            labels[5] = Game.strings[617];
            labels[6] = Game.strings[618];
            for(int i = 0; i < 20; i++)
            {
                labels[7 + i] = Game.strings[0 + i];
                labels[33 + i] = Game.strings[163 + i] + "||" + Game.strings[188 + i];
            }

            // The entries of groups 5 and 6 are the names of tracks 15, 27, 30, 33, 22 and 18
            // (strings 0, 12, 15, 18, 7 and 3), and descriptions 53 to 58 are built to match.
            labels[27] = Game.strings[0];
            labels[28] = Game.strings[12];
            labels[29] = Game.strings[15];
            labels[30] = Game.strings[18];
            labels[31] = Game.strings[7];
            labels[32] = Game.strings[3];
            labels[53] = Game.strings[700] + "||" + Game.strings[188];
            labels[54] = Game.strings[698] + "||" + Game.strings[200];
            labels[55] = Game.strings[699] + "||" + Game.strings[203];
            labels[56] = Game.strings[181] + "||" + Game.strings[206];
            labels[57] = Game.strings[170] + "||" + Game.strings[195];
            labels[58] = Game.strings[166] + "||" + Game.strings[191];
            Game.sprites[1].setPalette(6);
            Game.sprites[1].measure(labels[0 + helpState[0]]);
            helpState[4] = Sprite.lastWidth;
        }
        if(mode == 1)
        {
            Game.updateSoftKeys();
            // Navigation applies only when the screen is not opened over the game.
            if((Game.keysPressed | Game.keysHeld) != 0 && !menuOpen)
            {
                Sprite.scrollEnabled = false;
                int soundId = 2;
                // Keys in 0x8010 step back and keys in 0x10040 step forward, either through groups
                // (row 0, wrapping 0 to 6 and resetting the entry) or through entries (row 1: four
                // per group, three in groups 5 and 6). Keys in 0x4004 and 0x20100 switch the row.
                // Any step resets the text scroll.
                if((Game.keysPressed & 0x8010) != 0)
                {
                    soundId = 1;
                    if(helpState[3] == 0)
                    {
                        helpState[1] = 0;
                        if(--helpState[0] < 0)
                            helpState[0] = 6;
                    } else
                    if(helpState[0] != 5 && helpState[0] != 6)
                    {
                        if(--helpState[1] < 0)
                            helpState[1] = 3;
                    } else
                    if(--helpState[1] < 0)
                        helpState[1] = 2;
                    helpState[2] = 0;
                    needsRedraw = true;
                } else
                if((Game.keysPressed & 0x10040) != 0)
                {
                    soundId = 1;
                    if(helpState[3] == 0)
                    {
                        helpState[1] = 0;
                        if(++helpState[0] >= 7)
                            helpState[0] = 0;
                    } else
                    if(helpState[0] != 5 && helpState[0] != 6)
                    {
                        if(++helpState[1] >= 4)
                            helpState[1] = 0;
                    } else
                    if(++helpState[1] >= 3)
                        helpState[1] = 0;
                    helpState[2] = 0;
                    needsRedraw = true;
                } else
                if((Game.keysPressed & 0x4004) != 0)
                {
                    soundId = 1;
                    if(--helpState[3] < 0)
                        helpState[3] = 1;
                } else
                if((Game.keysPressed & 0x20100) != 0)
                {
                    soundId = 1;
                    if(++helpState[3] >= 2)
                        helpState[3] = 0;
                }
                // When no soft key is pressed, a navigation key sleeps 200 ms before playing its
                // sound, which halts the thread for that time.
                if(Game.softKeyAction == 0 && soundId == 1)
                {
                    try
                    {
                        Thread.sleep(200L);
                    }
                    catch(InterruptedException ignored) { }
                    Game.playSound(soundId);
                }
                Game.sprites[1].setPalette(6);
                // Measures the focused label again so the arrows sit next to it.
                if(helpState[3] == 0)
                    Game.sprites[1].measure(labels[0 + helpState[0]]);
                else
                    Game.sprites[1].measure(labels[7 + (helpState[0] < 5 ? 4 * helpState[0] : 20 + 3 * (helpState[0] - 5)) + helpState[1]]);
                helpState[4] = Sprite.lastWidth;
            }
            if(Game.softKeyAction == 1)
            {
                if(!menuOpen)
                    Game.nextSubState = 0;
                Game.closeScreen();
                Game.setSoftKeys(-5, -3);
            }
        }
        if(mode == 2)
        {
            if(menuOpen)
            {
                // The title comes from the history slot two after historyRead, one slot further
                // than the options menu reads.
                Game.drawTitleBar(Game.graphics, Game.strings[0 + Game.stateHistory[(Game.historyRead + 2) % 32] - 15]);
                Game.drawGameBackground();
                Game.drawGameScene();
                Game.drawPanel(0, 58, 176, 92);
            } else
            {
                if(needsRedraw)
                {
                    Game.drawGradientBackground(Game.category, 0, 208);
                } else
                {
                    Game.prepareFade(4355327, 4553983, 90, 175, 43, 65, 2);
                    Game.drawFade();
                }
                Game.drawBackground(0, false);
            }
            if(!menuOpen)
            {
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.strings[35], 88, 6, 17);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, labels[0 + helpState[0]], 160, 48, 24);
                Game.sprites[10].setPalette(0);
                if(helpState[3] == 0)
                {
                    Game.drawArrow(Game.sprites[10], 3, 160 - helpState[4] - 2, 51, -1, 0, 8);
                    Game.drawArrow(Game.sprites[10], 2, 162, 51, 1, 0, 8);
                }
                Game.sprites[1].drawString(Game.graphics, Game.strings[75], 8, 38, 20);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, labels[7 + (helpState[0] < 5 ? 4 * helpState[0] : 20 + 3 * (helpState[0] - 5)) + helpState[1]], 160, 58, 24);
                if(helpState[3] == 1)
                {
                    Game.drawArrow(Game.sprites[10], 3, 160 - helpState[4] - 3, 61, -1, 0, 8);
                    Game.drawArrow(Game.sprites[10], 2, 162, 61, 1, 0, 8);
                }
                Game.sprites[1].drawString(Game.graphics, Game.strings[74], 8, 58, 20);
                Game.accentColor = 16089387;
                Game.panelColor = 6858447;
            }
            if(needsRedraw)
            {
                Game.sprites[1].setPalette(6);
                Game.sprites[1].setPalette(6);
                // Over the game, the description box is smaller and sits higher. While drawTextBox
                // returns more than 0, the scroll advances one step per paint; otherwise it starts
                // again at 0.
                if(Game.sprites[1].drawTextBox(Game.graphics, labels[33 + (helpState[0] < 5 ? 4 * helpState[0] : 20 + 3 * (helpState[0] - 5)) + helpState[1]], 88, 104 + (menuOpen ? 2 : 34), menuOpen ? 134 : 158, menuOpen ? 84 : 140, helpState[2], true) > 0)
                    helpState[2]++;
                else
                    helpState[2] = 0;
                needsRedraw = true;
            }
            Game.drawSoftKeys();
        }
        if(mode == 3)
        {
            labels = null;
            helpState = null;
            needsRedraw = true;
        }
    }

    /**
     * Records screen: choose a category and one of its four tracks to see the three stored best
     * scores, one per difficulty.
     */
    public static final void runRecordsScreen(int mode)
    {
        if(mode == 0)
        {
            textLines = new String[25];
            recordsState = new int[13];
            Game.setSoftKeys(-2, -5);
            Game.resetDialog();
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.setDialogText("", Game.strings[77]);
            Game.addDialogIcon(0, 1);
            Game.addDialogIcon(3, 1);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
            recordsState[0] = recordsState[1] = 0;
            textLines[0] = Game.strings[63];
            textLines[1] = Game.strings[64];
            textLines[2] = Game.strings[65];
            textLines[3] = Game.strings[66];
            textLines[4] = Game.strings[67];
            for(int i = 0; i < 20; i++)
                textLines[5 + i] = Game.strings[0 + i];

            Game.sprites[1].measure(textLines[0 + recordsState[0]]);
            recordsState[4] = Sprite.lastWidth + 14;
        }
        if(mode == 1)
        {
            if(!menuOpen)
                Game.updateDialog();
            Game.updateSoftKeys();
            if(Game.softKeyAction == 1)
            {
                if(!menuOpen)
                    Game.nextSubState = 0;
                Game.closeScreen();
            }
            if((Game.keysPressed | Game.keysHeld) != 0)
            {
                int soundId = 2;
                if((Game.keysPressed & 0x8010) != 0)
                {
                    soundId = 1;
                    // Keys in 0x8010 and 0x10040 step either the category (row 0, wrapping 0 to 4
                    // and resetting the level) or the level (row 1, 0 to 3). Keys in 0x4004 and
                    // 0x20100 switch the row, and the dialog hint changes with the focused row.
                    if(recordsState[3] == 0)
                    {
                        recordsState[1] = 0;
                        if(--recordsState[0] < 0)
                            recordsState[0] = 4;
                    } else
                    if(--recordsState[1] < 0)
                        recordsState[1] = 3;
                } else
                if((Game.keysPressed & 0x10040) != 0)
                {
                    soundId = 1;
                    if(recordsState[3] == 0)
                    {
                        recordsState[1] = 0;
                        if(++recordsState[0] >= 5)
                            recordsState[0] = 0;
                    } else
                    if(++recordsState[1] >= 4)
                        recordsState[1] = 0;
                } else
                if((Game.keysPressed & 0x4004) != 0)
                {
                    soundId = 1;
                    if(--recordsState[3] < 0)
                        recordsState[3] = 1;
                } else
                if((Game.keysPressed & 0x20100) != 0)
                {
                    soundId = 1;
                    if(++recordsState[3] >= 2)
                        recordsState[3] = 0;
                }
                if(soundId != -1 && Game.softKeyAction == 0)
                    Game.playSound(soundId);
                if(recordsState[3] == 0)
                {
                    Game.sprites[1].measure(textLines[0 + recordsState[0]]);
                    Game.setDialogText("", Game.strings[77]);
                } else
                {
                    Game.sprites[1].measure(textLines[5 + 4 * recordsState[0] + recordsState[1]]);
                    Game.setDialogText("", Game.strings[76]);
                }
                // Label width plus 14; the arrows sit half of that plus 2 to either side of the
                // centre.
                recordsState[4] = Sprite.lastWidth + 14;
            }
        }
        if(mode == 2)
        {
            if(menuOpen)
            {
                Game.drawPanel(0, 58, 176, 92);
            } else
            {
                Game.graphics.setClip(0, 0, 176, 208);
                Game.drawBackground(0, false);
                Game.graphics.setClip(0, 20, 176, 188);
                drawColorFade(Game.graphics, 12254207, 3187197, 0, 208, 6);
                Game.graphics.setClip(0, 0, 176, 208);
                Game.sprites[1].setPalette(6);
                Game.sprites[1].drawString(Game.graphics, Game.clockText, 174, 6, 24);
            }
            if(recordsState[3] == 0)
                Game.sprites[1].setPalette(10);
            else
                Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, textLines[0 + recordsState[0]], 88, 27, 17);
            Game.sprites[10].setPalette(0);
            if(recordsState[3] == 0)
            {
                Game.drawArrow(Game.sprites[10], 3, 88 - recordsState[4] / 2 - 2, 30, -1, 0, 8);
                Game.drawArrow(Game.sprites[10], 2, 88 + recordsState[4] / 2 + 2, 30, 1, 0, 8);
            }
            if(recordsState[3] == 1)
                Game.sprites[1].setPalette(10);
            else
                Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, textLines[5 + 4 * recordsState[0] + recordsState[1]], 88, 37, 17);
            if(recordsState[3] == 1)
            {
                Game.drawArrow(Game.sprites[10], 3, 88 - recordsState[4] / 2 - 2, 40, -1, 0, 8);
                Game.drawArrow(Game.sprites[10], 2, 88 + recordsState[4] / 2 + 2, 40, 1, 0, 8);
            }
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawString(Game.graphics, Game.strings[36], 88, 51, 17);
            Game.sprites[1].setPalette(6);
            for(int i = 0; i < 3; i++)
                Game.sprites[1].drawString(Game.graphics, Game.strings[80 + i], 29, 65 + i * 10, 20);

            Game.sprites[1].setPalette(6);
            // Uses the same save slots as the level menu: category 3, level 1 reads 391 + 4*(39 +
            // i) for difficulty i.
            for(int i = 0; i < 3; i++)
                Game.sprites[1].drawNumber(Game.graphics, Game.readInt(391 + ((recordsState[0] * 4 + recordsState[1]) * 3 + i) * 4), 147, 65 + i * 10, 24);

            if(!menuOpen)
                Game.drawDialog(Game.graphics, Game.category, 63);
            Game.drawSoftKeys();
        }
        if(mode == 3)
        {
            Game.setSoftKeys(-2, -3);
            textLines = null;
            recordsState = null;
        }
    }

    /**
     * Profile editor: a name entry (sub-states 0 and 1), a two-choice field in save byte 13 (2 and
     * 3) and a date entered as eight digits (4 and 5). Run from the start, it walks through all
     * three fields and then moves on. With profileEditStart at 0 or more it edits a single field
     * and returns with returnFlag 2. Mode 3 saves.
     */
    public static final void runProfileEditor(int mode)
    {
        if(mode == 0)
        {
            // Puts the main menu into the queue when it is not already the current state.
            if(Game.currentState() != 6)
                Game.pushState(6, true);
            Game.nextSubState = 0;
            Game.texts = new String[3];
            Game.vars = new int[13];
            // Opening with profileEditStart at 0 or above edits one field and returns to the caller
            // with returnFlag 2.
            if(profileEditStart >= 0)
                Game.nextSubState = profileEditStart;
            else
            if(profileEditStart != -2)
                Game.nextSubState = 0;
            Game.updateClock();
            Game.resetDialog();
            Game.setDialogText("", "");
            Game.setDialogPosition(156, 193);
            Game.setDialogLimits(30, 294);
            Game.setDialogArea(30, 190);
            Game.addDialogIcon(0, 0);
            Game.layoutDialog();
            Game.showDialog(true);
        }
        if(mode == 1)
        {
            Game.updateSoftKeys();
            Game.updateDialog();
            Game.subState = Game.nextSubState;
            switch(Game.subState)
            {
            case 0:
                if(Game.readByte(811) == 1)
                    Game.setDialogText("", Game.strings[341]);
                else
                    Game.setDialogText("", Game.strings[702]);
                Game.setDialogLimits(30, 190);
                // The buffer is kept between entries and refilled from save string 7.
                if(nameBuffer == null)
                {
                    nameBuffer = new StringBuffer(Game.readString(7));
                } else
                {
                    nameBuffer.delete(0, nameBuffer.length());
                    nameBuffer.append(Game.readString(7));
                }
                previousName = null;
                Game.originalName = Game.readString(7);
                Game.beginTextInput();
                Game.vars[0] = 0;
                Game.vars[1] = 0;
                Game.vars[2] = nameBuffer.length();
                Game.setSoftKeys(-5, -5);
                Game.vars[12] = 0;
                Game.texts[0] = Game.strings[339];
                Game.texts[1] = Game.strings[217];
                Game.texts[2] = Game.strings[342];
                Game.nextSubState = 1;
                break;

            case 1:
                {
                    // A non-empty name is saved on soft key action 2, or when vars[12] is 1.
                    if(nameBuffer.length() > 0 && (Game.softKeyAction == 2 || Game.vars[12] == 1))
                    {
                        Game.writeString(7, nameBuffer.toString());
                        if(profileEditStart >= 0)
                        {
                            Game.returnFlag = 2;
                            Game.nextState();
                        } else
                        {
                            Game.nextSubState = 2;
                        }
                    } else
                    if(Game.softKeyAction == 1 && profileEditStart >= 0)
                    {
                        Game.returnFlag = 2;
                        Game.nextState();
                    }
                    int length = nameBuffer.length();
                    int previousLength = previousName == null ? 0 : previousName.length();
                    // The soft keys are refreshed only when the length changes or on the first
                    // pass. An empty name hides the right key (-5), and a name appearing after an
                    // empty one shows it again. The left key is shown only for a single-field
                    // edit.
                    if(length != previousLength || previousName == null)
                    {
                        int leftKey = profileEditStart >= 0 ? -2 : -5;
                        int rightKey = -3;
                        int changed = 0;
                        if(length == 0 && (previousLength > 0 || previousName == null))
                        {
                            rightKey = -5;
                            changed = 1;
                        } else
                        if(length >= 0 && previousLength == 0)
                        {
                            changed = 1;
                        }
                        if(changed != 0)
                            Game.setSoftKeys(leftKey, rightKey);
                        previousName = nameBuffer.toString();
                    }
                    // Game.editName holds the edited text; the buffer is copied from it after each
                    // input update.
                    Game.updateTextInput();
                    nameBuffer.delete(0, nameBuffer.length());
                    nameBuffer.append(Game.editName);
                    break;
                }

            case 2:
                Game.setDialogText("", Game.strings[350]);
                Game.setSoftKeys(-2, -3);
                Game.texts[0] = Game.strings[345];
                Game.texts[1] = Game.strings[346];
                // A byte 13 value of 2 starts the choice at 0.
                Game.vars[0] = Game.readByte(13) == 2 ? 0 : Game.readByte(13);
                Game.nextSubState = 3;
                break;

            case 3:
                // Soft key action 2 or a key in 0x40020 confirms. Going back from a single-field
                // edit returns to the caller; otherwise it goes back to the name.
                if(Game.softKeyAction != 2 && (Game.keysPressed & 0x40020) == 0)
                {
                    if(Game.softKeyAction == 1)
                    {
                        if(profileEditStart > 0)
                        {
                            Game.returnFlag = 2;
                            Game.nextState();
                        } else
                        {
                            Game.nextSubState = 0;
                        }
                    }
                } else
                {
                    Game.writeByte(13, Game.vars[0]);
                    if(profileEditStart >= 0)
                    {
                        Game.returnFlag = 2;
                        Game.nextState();
                    } else
                    {
                        Game.nextSubState = 4;
                    }
                }
                // Any key in the four direction masks flips the choice; + binds before &, so this
                // is (vars[0] + 1) & 1.
                if((Game.keysPressed & 0x4004) == 0 && (Game.keysPressed & 0x8010) == 0 && (Game.keysPressed & 0x20100) == 0 && (Game.keysPressed & 0x10040) == 0)
                    break;
                Game.vars[0] = Game.vars[0] + 1 & 1;
                break;

            case 4:
                {
                    Game.setDialogText("", Game.strings[348]);
                    Game.setSoftKeys(-2, -3);
                    Game.texts[0] = Game.strings[348];
                    short year;
                    // The year the main menu treats as missing is replaced here by a starting
                    // year. The digits go into vars: 3 and 4 hold the month, 5 and 6 the day, 7 to
                    // 10 the year, and vars[11] is the cursor, 0 to 7.
                    if((year = Game.readShort(14)) == 1900)
                        year = 1980;
                    Game.vars[7] = year / 1000;
                    Game.vars[8] = year / 100 % 10;
                    Game.vars[9] = year / 10 % 10;
                    Game.vars[10] = year % 10;
                    byte month = Game.readByte(16);
                    Game.vars[3] = month / 10;
                    Game.vars[4] = month % 10;
                    byte day = Game.readByte(17);
                    Game.vars[5] = day / 10;
                    Game.vars[6] = day % 10;
                    Game.vars[11] = 0;
                    Game.nextSubState = 5;
                    break;
                }

            case 5:
                // The date is saved on soft key action 2, or on a key in 0x40000 while the cursor
                // is on the last digit.
                if(Game.softKeyAction != 2 && (Game.vars[11] != 7 || (Game.keysPressed & 0x40000) == 0))
                {
                    if(Game.softKeyAction == 1)
                    {
                        if(profileEditStart > 0)
                        {
                            Game.returnFlag = 2;
                            Game.nextState();
                        } else
                        {
                            Game.nextSubState = 2;
                        }
                    }
                } else
                {
                    int year = Game.vars[7] * 1000 + Game.vars[8] * 100 + Game.vars[9] * 10 + Game.vars[10];
                    int month = Game.vars[3] * 10 + Game.vars[4];
                    int day = Game.vars[5] * 10 + Game.vars[6];
                    Game.writeShort(14, year);
                    Game.writeByte(16, month);
                    Game.writeByte(17, day);
                    if(profileEditStart >= 0)
                        Game.returnFlag = 2;
                    Game.nextState();
                }
                if((Game.keysPressed | Game.keysHeld) != 0)
                {
                    // Keys in 0x4000 and 0x20000, pressed or held, change the digit under the
                    // cursor by +1 or -1. Otherwise 0x8000 moves the cursor back, 0x10000 or
                    // 0x40000 moves it forward, and a digit key in 0x3ff types a value and moves
                    // forward. The cursor is kept within 0 to 7.
                    if((Game.keysPressed & 0x4000) == 0 && (Game.keysHeld & 0x4000) == 0 && (Game.keysPressed & 0x20000) == 0 && (Game.keysHeld & 0x20000) == 0)
                    {
                        if((Game.keysPressed & 0x8000) != 0)
                        {
                            if(--Game.vars[11] < 0)
                                Game.vars[11] = 0;
                            break;
                        }
                        if((Game.keysPressed & 0x10000) == 0 && (Game.keysPressed & 0x40000) == 0)
                        {
                            if((Game.keysPressed & 0x3ff) != 0)
                            {
                                int digit = Game.vars[11];
                                // Day and month swap places for non-default languages
                                if(Game.language != 0)
                                {
                                    if(digit <= 1)
                                        digit += 2;
                                    else
                                    if(digit <= 3)
                                        digit -= 2;
                                }
                                // Game.keepDateValid runs after each change to the digit at that
                                // position.
                                Game.beginDigitEdit(Game.vars[3 + digit]);
                                Game.vars[3 + digit] = Game.readDigit(9);
                                Game.keepDateValid(digit);
                                if(++Game.vars[11] > 7)
                                    Game.vars[11] = 7;
                            }
                            break;
                        }
                        if(++Game.vars[11] > 7)
                            Game.vars[11] = 7;
                        break;
                    }
                    int delta;
                    if((Game.keysPressed & 0x4000) == 0 && (Game.keysHeld & 0x4000) == 0)
                        delta = -1;
                    else
                        delta = 1;
                    int digit = Game.vars[11];
                    if(Game.language != 0)
                    {
                        if(digit <= 1)
                            digit += 2;
                        else
                        if(digit <= 3)
                            digit -= 2;
                    }
                    // Wraps within 0 to 9: 9 + 1 gives 0, and 0 - 1 gives 9.
                    Game.vars[3 + digit] = (Game.vars[3 + digit] + delta + 10) % 10;
                    Game.keepDateValid(digit);
                }
                break;

            default:
                break;
            }
        }
        if(mode == 2)
        {
            Game.drawBackground(0, false);
            Game.graphics.setClip(0, 20, 176, 188);
            drawColorFade(Game.graphics, 12254207, 3187197, 0, 208, 6);
            Game.graphics.setClip(0, 0, 176, 208);
            switch(Game.subState)
            {
            case 0:
            case 1:
                {
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[0], 88, 27, 17);
                    Game.graphics.setClip(59, 37, 58, 11);
                    Game.graphics.setColor(3165023);
                    Game.graphics.drawRect(59, 37, 57, 10);
                    Game.graphics.setColor(10470638);
                    Game.graphics.fillRect(60, 38, 56, 9);
                    // Alternates between the edited name and the saved name according to
                    // Game.caretBlink. Both are positioned using the edited name's width, so they
                    // share a left edge.
                    String shownName = Game.caretBlink % 2 == 0 ? Game.editName : Game.originalName;
                    Game.sprites[1].measure(Game.editName);
                    int nameWidth = Sprite.lastWidth;
                    Game.sprites[1].drawString(Game.graphics, shownName, 88 - nameWidth / 2, 39, 20);
                    Game.graphics.setClip(0, 0, 176, 208);
                    Game.sprites[1].drawTextBoxAligned(Game.graphics, Game.strings[340], 88, 84, 158, 208, 0, true, 17);
                    break;
                }

            case 2:
            case 3:
                {
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[0], 84, 66, 40);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[1], 84, 72, 24);
                    Game.graphics.setColor(10066346);
                    Game.graphics.drawRect(92, 61, 6, 6);
                    Game.graphics.drawRect(92, 72, 6, 6);
                    Game.graphics.setColor(16777164);
                    Game.graphics.fillRect(93, 62, 5, 5);
                    Game.graphics.fillRect(93, 73, 5, 5);
                    if(Game.vars[0] == 0)
                    {
                        Game.sprites[2].drawFrame(Game.graphics, 2, 91, 58, 0, 0, 0);
                        break;
                    }
                    Game.sprites[2].drawFrame(Game.graphics, 2, 91, 69, 0, 0, 0);
                    break;
                }

            case 4:
            case 5:
                {
                    Game.sprites[1].setPalette(6);
                    Game.sprites[1].drawString(Game.graphics, Game.texts[0], 88, 44, 3);
                    int x = 33;
                    int digit = 0;
                    // Ten columns 11 pixels apart starting at x 33. Columns 2 and 5 draw a dot,
                    // and the other eight show the digits in screen order, which for languages
                    // other than 0 puts the day before the month.
                    for(int column = 0; column < 10; column++)
                    {
                        if(column != 2 && column != 5)
                        {
                            Game.graphics.setColor(10066346);
                            Game.graphics.drawRect(x - 3, 77, 7, 8);
                            if(digit == Game.vars[11])
                                Game.graphics.setColor(10066346);
                            else
                                Game.graphics.setColor(16777164);
                            Game.graphics.fillRect(x - 3 + 1, 78, 6, 7);
                            if(Game.language != 0)
                            {
                                if(column <= 1)
                                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[3 + digit + 2], x, 78, 17);
                                else
                                if(column <= 4)
                                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[3 + digit - 2], x, 78, 17);
                                else
                                    Game.sprites[1].drawNumber(Game.graphics, Game.vars[3 + digit], x, 78, 17);
                                digit++;
                            } else
                            {
                                Game.sprites[1].drawNumber(Game.graphics, Game.vars[3 + digit++], x, 78, 17);
                            }
                            // Arrows above and below the digit under the cursor.
                            if(digit - 1 == Game.vars[11])
                            {
                                Game.drawArrow(Game.sprites[2], 5, x - 1, 70, 0, -1, 8);
                                Game.drawArrow(Game.sprites[2], 4, x - 1, 90, 0, 1, 8);
                            }
                        } else
                        {
                            Game.sprites[1].drawString(Game.graphics, ".", x, 78, 17);
                        }
                        x += 11;
                    }

                    break;
                }

            default:
                break;
            }
            Game.drawDialog(Game.graphics, Game.category, 63);
            Game.drawSoftKeys();
        }
        if(mode == 3)
        {
            // Saves everything that was edited and resets profileEditStart, so the next entry runs
            // the full flow.
            Game.saveData(true);
            profileEditStart = -1;
            previousName = null;
        }
    }

    /**
     * Confirm dialog, opened as screen 41. It shows strings[nextScreenId] over the screen beneath
     * and closes with pendingAction 1 or 2. Message 311 has no keys and closes itself after 1500
     * ms with pendingAction 2.
     */
    public static final void runConfirmDialog(int mode)
    {
        if(mode == 0)
        {
            pendingAction = 0;
            actionTimer = 0;
        }
        if(mode == 1)
        {
            if(nextScreenId == 311)
            {
                Game.setSoftKeys(-5, -5);
                actionTimer += Game.frameTime;
                if(actionTimer > 1500)
                {
                    pendingAction = 2;
                    Game.closeScreen();
                }
            } else
            {
                Game.setSoftKeys(-2, -3);
                Game.updateSoftKeys();
                if(Game.softKeyAction != 0)
                {
                    // A soft key counts only when it is shown, that is, not -5.
                    if(Game.softKeyAction == 2 && Game.rightSoftKey != -5)
                    {
                        pendingAction = 2;
                        Game.closeScreen();
                    } else
                    if(Game.softKeyAction == 1 && Game.leftSoftKey != -5)
                    {
                        pendingAction = 1;
                        Game.closeScreen();
                    }
                }
            }
        }
        if(mode == 2)
        {
            // Paint the screen underneath, then the dialog on top of it
            int savedRead = Game.historyRead;
            // Moving historyRead forward one slot makes Game.runState paint the screen the dialog
            // was opened over. historyRead is restored before anything else reads it.
            Game.historyRead = (Game.historyRead + 1) % 32;
            Game.runState(2);
            Game.historyRead = savedRead;
            Game.drawPanel(0, 58, 176, 92);
            Game.sprites[1].setPalette(6);
            Game.sprites[1].drawTextBox(Game.graphics, Game.strings[nextScreenId], 88, 104, 154, 80, 0, true);
            Game.drawSoftKeys();
        }
    }
}
