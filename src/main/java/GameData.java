import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The state of one game: clock, money, stats, career stage, the five item slots, the places
 * visited and completed, the office contract and delivery target, the picture galleries and the
 * ranking list. It also holds the rules the game states call, and the block that GameScreen
 * writes into the save record after its own settings.
 *
 * Where a caller implies a rule but not its numbers, the numbers below are plain choices that fit
 * the GameScreen tables; each one says so.
 */
public final class GameData {
    /**
     * The screen that owns this game. GameScreen clears it before it drops the game.
     */
    GameScreen owner;

    /**
     * 0 means no game: a save whose game block loads with stage 0 counts as no game.
     */
    int stage;

    /**
     * The ending has been played. finishGame then drops the game and saves again, so it cannot be
     * resumed.
     */
    boolean completed;

    /**
     * The finale has been played; the map idle state then goes to the ending (1093).
     */
    boolean finaleWon;

    /**
     * Map areas open, and the map type given to mapNew. 0 and 1 both open only the bottom-left
     * quarter (0 also hides the overview map), 2 adds the top-left, 3 the bottom-right and 4 the
     * top-right quarter.
     */
    int unlockedAreas;

    /**
     * [0] is the career stage: 2 opens the 169 activity, 3 the main venue activity, 4 the code
     * lock, contracts and the 484/485 activities, and 6 waives the fee at the player's own venue.
     * [1] holds one bit per intro hint already shown (firstTimeHint). [2] is 1 once the tracked
     * contract is fulfilled.
     */
    int[] flags = new int[3];

    /**
     * Clock. The day runs from 8:00 to 24:00 (960 minutes, one turn of the clock arc); hour goes
     * past 24 until the player sleeps.
     */
    int day;
    int hour;
    int minute;

    /**
     * The day is over: every building sends the player home, and only a home lets the player
     * sleep. Travel costs no time then, so no travel time is worked out.
     */
    boolean dayOver;

    /**
     * Cash. The arcade, the fees, the debt and the scene results change it.
     */
    int money;

    /**
     * Debt: fines add to it, and it is paid in full at a 0x60 building.
     */
    int amountDue;

    /**
     * First and second stat, 0 to 1000 each (the status panel marks 1000). requirementTable column 0 is
     * the experience a venue asks for and column 2 the reputation.
     */
    private int experience;
    private int reputation;

    /**
     * Third stat, checked against requirementTable column 1. It grows from visits when the player
     * sleeps.
     */
    int influence;

    /**
     * Activities since influence was last worked out.
     */
    int visits;

    /**
     * Result of the last scene or activity, 0 to 100; state 1083 shows it in bands of 20.
     */
    int rating;

    /**
     * Contract rank: the one-based level of the office where the last contract was fulfilled.
     */
    int rank;

    /**
     * Good and bad results counted while a contract is tracked.
     */
    int bonusCount;
    int penaltyCount;

    /**
     * The place where the player is.
     */
    int currentPlace;

    /**
     * Walking speed, above 0: travel takes doubled distance / speed minutes, and the travel
     * animation moves 4 * speed pixels a step.
     */
    int speed;

    /**
     * Frame of the player figure (0 walking, 1 to 3 faster means of travel).
     */
    int figureFrame;

    /**
     * Any of these blacks out the map and marks the places not yet visited. No rule sets them.
     */
    boolean hidden;
    boolean fogged;
    boolean dark;

    /**
     * The venue the player owns, -1 for none. No rule sets it.
     */
    int ownedCell = -1;

    /**
     * A contract has been accepted at the office trackedCell.
     */
    boolean tracking;
    int trackedCell = -1;

    /**
     * Delivery target: a place where an item is to be handed in, -1 for none.
     */
    private int targetCell = -1;

    /**
     * Slot of the item asked for at the delivery target, -1 for none; the map marks the target
     * only while this is set.
     */
    int targetSlot = -1;

    /**
     * The office the player works for, -1 for none.
     */
    private int teamCell = -1;

    /**
     * The arcade (state 1011) is open; it can be played once a day.
     */
    boolean arcadeOpen;

    /**
     * Index into GameScreen.levelData of the script block this game uses, -1 for none.
     */
    int mapIndex = -1;

    /**
     * Title and text of the notebook's description page; null when there is none.
     */
    String title;
    String description;

    /**
     * Picture shown in the galleries: 0 to 9 in the first one, 10 to 21 in the second.
     */
    int selectedPicture;

    /**
     * 1 for each picture the player has unlocked.
     */
    int[] pictureUnlocked = new int[22];

    /**
     * One bit per place visited and per place completed. Completed bit 30 marks the finale.
     */
    private int visited;
    private int done;

    /**
     * The five item slots. Columns: 0 item present (1) or empty (0); 1 level, shown as 0 to 5
     * stars; 2 and 3 the level after a won and after a lost activity; 6 a second info row; 7 to
     * 10 the pips of the four upgrades.
     */
    int[][] slots = new int[5][11];

    /**
     * Ranking list of ten: names, the line under each name, and the place each held before the
     * last update (0 for a new entry).
     */
    String[] names = new String[10];
    String[] scoreTexts = new String[10];
    int[] formerPlaces = new int[10];
    private int[] chartScores = new int[10];
    private String playerName;

    /**
     * The pending error, and whether hasError has reported it.
     */
    int errorCode;
    private boolean errorShown;
    private boolean lateWarned;

    /**
     * The activity set by setActivity: 2 marks the place completed when it succeeds.
     */
    private int activity;

    public GameData(GameScreen owner) {
        this.owner = owner;
    }

    /**
     * name is the player's entry in the ranking list; mode the areas open at the start.
     */
    final void init(String name, int mode) {
        playerName = name;
        unlockedAreas = mode;
    }

    /**
     * Start values of a new game. The player starts at home (place 0) on day 1 at 8:00 with
     * five level-1 items, 100 in cash and stage 1; these numbers are plain choices.
     */
    final void reset() {
        stage = 1;
        completed = false;
        finaleWon = false;
        flags = new int[3];
        flags[0] = 1;
        day = 1;
        hour = 8;
        minute = 0;
        dayOver = false;
        money = 100;
        amountDue = 0;
        experience = 0;
        reputation = 0;
        influence = 0;
        visits = 0;
        rating = 0;
        rank = 0;
        bonusCount = 0;
        penaltyCount = 0;
        currentPlace = 0;
        speed = 1;
        figureFrame = 0;
        hidden = false;
        fogged = false;
        dark = false;
        ownedCell = -1;
        tracking = false;
        trackedCell = -1;
        targetCell = -1;
        targetSlot = -1;
        teamCell = -1;
        arcadeOpen = true;
        mapIndex = -1;
        title = null;
        description = null;
        selectedPicture = 0;
        pictureUnlocked = new int[22];
        visited = 1;
        done = 0;
        slots = new int[5][11];
        for (int i = 0; i < 5; i++) {
            slots[i][0] = 1;
            slots[i][1] = 1;
            slots[i][2] = 1;
            slots[i][3] = 1;
        }
        // Nine rivals (texts 373 to 381) start 100 points apart; the player enters last.
        for (int i = 0; i < 9; i++) {
            names[i] = BaseCanvas.getText(373 + i);
            chartScores[i] = (9 - i) * 100;
        }
        names[9] = playerName;
        chartScores[9] = 0;
        for (int i = 0; i < 10; i++) {
            scoreTexts[i] = String.valueOf(chartScores[i]);
            formerPlaces[i] = 0;
        }
        errorCode = 0;
        errorShown = false;
        lateWarned = false;
        activity = 0;
        updateProgress();
    }

    /**
     * Deletes the progress: a fresh game at stage 0, which the next save stores as no game.
     */
    final void clear() {
        reset();
        unlockedAreas = 0;
        stage = 0;
    }

    /**
     * Minutes an activity takes, from the building menu: 1 (169) 180, 3 (arcade) 60, 4 (main
     * venue) 360, 5 (code lock) 150, 6 (office) 90, 16 (debt) 30.
     */
    private static int duration(int action) {
        switch (action) {
            case 1:
                return 180;
            case 3:
                return 60;
            case 4:
                return 360;
            case 5:
                return 150;
            case 6:
                return 90;
            case 16:
                return 30;
            default:
                return 0;
        }
    }

    /**
     * Called as a state starts an action (17 is the idle map). An error that has been shown and
     * not cleared is taken as accepted: it is dropped and the action goes on (for 4 this is the
     * Yes answer: the player heads home). Otherwise the map checks the clock: from 22:00 it asks
     * once a day whether to go home (4), and at 24:00 the day is over (6, the status panel
     * follows). An activity that would end after 24:00 gives a warning (1). 22:00 is a plain
     * choice.
     */
    final void performAction(int action) {
        if (errorCode != 0 && errorShown) {
            if (errorCode == 4) {
                dayOver = true;
            }
            clearError();
            return;
        }
        if (action == 17) {
            if (dayOver) {
                return;
            }
            if (hour >= 24) {
                dayOver = true;
                setError(6);
            } else if (hour >= 22 && !lateWarned) {
                lateWarned = true;
                setError(4);
            }
            return;
        }
        ++visits;
        visited |= 1 << currentPlace;
        // A new activity starts: a big event lost or given up no longer marks the next result.
        activity = 0;
        if (hour * 60 + minute + duration(action) > 24 * 60) {
            setError(1);
        }
    }

    private void setError(int code) {
        errorCode = code;
        errorShown = false;
    }

    /**
     * True once for each error: the state that asks shows it, and a later ask finds it shown.
     */
    final boolean hasError() {
        if (errorCode != 0 && !errorShown) {
            errorShown = true;
            return true;
        }
        return false;
    }

    /**
     * Text 790 asks whether to end the day (4); 791 warns that an activity runs past midnight.
     */
    final String getErrorMessage() {
        return BaseCanvas.getText(errorCode == 4 ? 790 : 791);
    }

    final void clearError() {
        errorCode = 0;
        errorShown = false;
    }

    /**
     * Adds minutes to the clock, and marks the place where the player is as visited.
     */
    final void advanceTime(int minutes) {
        minute += minutes;
        hour += minute / 60;
        minute %= 60;
        visited |= 1 << currentPlace;
    }

    /**
     * A new day after sleeping: 8:00, the arcade opens again, the ranking list moves, and the
     * office the player works for asks for an item when there is no other task.
     */
    final void startNextDay() {
        ++day;
        hour = 8;
        minute = 0;
        arcadeOpen = true;
        lateWarned = false;
        updateChart();
        if (!tracking && targetCell < 0 && teamCell >= 0) {
            for (int i = 0; i < 5; i++) {
                if (slots[i][0] > 0) {
                    targetCell = teamCell;
                    targetSlot = i;
                    break;
                }
            }
        }
        updateProgress();
    }

    /**
     * Turns the visits into influence: each visit past the third is one point.
     */
    final void recalculate() {
        if (visits > 3) {
            influence += visits - 3;
        }
        visits = 0;
    }

    /**
     * Rivals gain 0 to 49 points a day (a plain choice), the player's entry is the reputation,
     * and the list is sorted again; formerPlaces keep each entry's place before.
     */
    private void updateChart() {
        for (int i = 0; i < 10; i++) {
            if (names[i] != null && names[i].equals(playerName)) {
                chartScores[i] = reputation;
            } else {
                chartScores[i] += GameScreen.randomRange(0, 50);
            }
            formerPlaces[i] = i + 1;
        }
        for (int i = 1; i < 10; i++) {
            for (int j = i; j > 0 && chartScores[j] > chartScores[j - 1]; j--) {
                int score = chartScores[j];
                chartScores[j] = chartScores[j - 1];
                chartScores[j - 1] = score;
                String name = names[j];
                names[j] = names[j - 1];
                names[j - 1] = name;
                int before = formerPlaces[j];
                formerPlaces[j] = formerPlaces[j - 1];
                formerPlaces[j - 1] = before;
            }
        }
        for (int i = 0; i < 10; i++) {
            scoreTexts[i] = String.valueOf(chartScores[i]);
        }
    }

    /**
     * Career stage, areas, travel and galleries follow the stats. The stage rises at 1, 10, 50,
     * 100 and 550 points of experience and reputation together (values of requirementTable column 0):
     * the arcade's reputation opens stages 2 to 4, whose events and code lock add experience.
     * From stage 3 each stage opens one more area, and each area past the first a faster means
     * of travel. The first gallery opens a picture for each place completed (two at the start),
     * the second one a picture a day.
     */
    private void updateProgress() {
        int points = experience + reputation;
        int stageNow = 1;
        if (points >= 1) {
            ++stageNow;
        }
        if (points >= 10) {
            ++stageNow;
        }
        if (points >= 50) {
            ++stageNow;
        }
        if (points >= 100) {
            ++stageNow;
        }
        if (points >= 550) {
            ++stageNow;
        }
        if (stageNow > flags[0]) {
            flags[0] = stageNow;
        }
        int areas = flags[0] - 2;
        if (areas > 4) {
            areas = 4;
        }
        if (areas > unlockedAreas) {
            unlockedAreas = areas;
            GameScreen.mapNew(unlockedAreas);
        }
        figureFrame = unlockedAreas - 1;
        if (figureFrame < 0) {
            figureFrame = 0;
        }
        if (figureFrame > 3) {
            figureFrame = 3;
        }
        speed = figureFrame + 1;
        for (int i = 0; i < 10; i++) {
            if (i < 2 + getCompletedCount()) {
                pictureUnlocked[i] = 1;
            }
        }
        for (int i = 0; i < 12; i++) {
            if (i < day) {
                pictureUnlocked[10 + i] = 1;
            }
        }
    }

    final int getExperience() {
        return experience;
    }

    final int getReputation() {
        return reputation;
    }

    private void addExperience(int points) {
        experience += points;
        if (experience > 1000) {
            experience = 1000;
        }
        updateProgress();
    }

    private void addReputation(int points) {
        reputation += points;
        if (reputation > 1000) {
            reputation = 1000;
        }
        updateProgress();
    }

    /**
     * Percent of the way through the game, from the experience; the map cursor sparkles from 25.
     */
    final int progress() {
        return experience / 10;
    }

    /**
     * Number of upgrades open (0 to 4): the choices of the 169 activity and the upgrade rows of
     * the item list. One per stage from stage 2, a plain choice.
     */
    final int upgradeLevel() {
        int count = flags[0] - 1;
        if (count > 4) {
            count = 4;
        }
        return count < 0 ? 0 : count;
    }

    /**
     * Percent added to the arcade rewards (the arcade adds half of it): the influence, at most 100.
     */
    final int bonusPercent() {
        return influence > 100 ? 100 : influence;
    }

    /**
     * Factor on the cost of an arcade throw: the areas open (the arcade counts less than 1 as 1).
     */
    final int multiplier() {
        return unlockedAreas;
    }

    /**
     * Shows an intro hint (11 the arcade, 14 the code lock) the first time it is asked for.
     */
    final boolean firstTimeHint(int hint) {
        if ((flags[1] & (1 << hint)) != 0) {
            return false;
        }
        flags[1] |= 1 << hint;
        return true;
    }

    final boolean isVisited(int place) {
        return (visited & (1 << place)) != 0;
    }

    final boolean isCompleted(int place) {
        return (done & (1 << place)) != 0;
    }

    /**
     * Places completed, the finale bit left out.
     */
    final int getCompletedCount() {
        int count = 0;
        for (int place = 0; place < GameScreen.cellTable.length; place++) {
            if (isCompleted(place)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * The player may sleep at a home-type building of its own.
     */
    final boolean isOwnedCell(int place) {
        return place == ownedCell;
    }

    /**
     * The office the player works for, -1 for none.
     */
    final int getTeamIndex() {
        return teamCell;
    }

    /**
     * Where an item or a fulfilled contract is to be handed in, -1 for none.
     */
    final int getTargetCell() {
        if (tracking) {
            return flags[2] == 1 ? trackedCell : -1;
        }
        return targetCell;
    }

    /**
     * An office other than the one with the player's contract or delivery takes no new contract.
     */
    final boolean isBlocked(int place) {
        return tracking && trackedCell != place || targetCell >= 0 && targetCell != place;
    }

    /**
     * Number of deliveries waiting (the notebook shows the contract only when there is none).
     */
    final int getDeliveryCount() {
        return targetSlot >= 0 ? 1 : 0;
    }

    /**
     * 6 is the office: taking a contract starts its counts afresh. 2 is the 485 activity, whose
     * success completes the place.
     */
    final void setActivity(int id) {
        activity = id;
        if (id == 6 && !tracking) {
            bonusCount = 0;
            penaltyCount = 0;
            flags[2] = 0;
        }
    }

    /**
     * A contract is fulfilled: the office becomes the player's team.
     */
    final void recordCell(int place) {
        teamCell = place;
        visited |= 1 << place;
    }

    /**
     * The item has been handed in at the target: 100 cash and 10 reputation per rank (plain
     * values), and the target is cleared.
     */
    final void finishDelivery() {
        int level = rank > 0 ? rank : 1;
        money += 100 * level;
        addReputation(10 * level);
        targetCell = -1;
        targetSlot = -1;
    }

    /**
     * While a contract is tracked, a result of 50 or more counts for it and a lower one against
     * it. Three good results fulfil it, three bad ones lose it (plain values).
     */
    private void countResult() {
        if (!tracking || flags[2] != 0) {
            return;
        }
        if (rating >= 50) {
            ++bonusCount;
        } else {
            ++penaltyCount;
        }
        if (bonusCount >= 3) {
            flags[2] = 1;
        } else if (penaltyCount >= 3) {
            tracking = false;
            trackedCell = -1;
        }
    }

    /**
     * Result of a scene: amount in cash, bonus in experience, result the rating (0 to 100); kind 5
     * is a big win, which GameScreen celebrates. A success of the 485 activity completes the
     * place, and at place 18 with eight places completed it is the finale. Any result reported
     * after the finale is the ending's, which completes the game.
     */
    final void addResult(int amount, int bonus, int kind, int result) {
        if (finaleWon) {
            completed = true;
        }
        money += amount;
        rating = result;
        countResult();
        if (activity == 2 && amount > 0) {
            int place = GameScreen.focusedCell;
            if (place == 18 && getCompletedCount() >= 8) {
                done |= 1 << 30;
                finaleWon = true;
            }
            done |= 1 << place;
            activity = 0;
        }
        addExperience(bonus);
    }

    /**
     * Arcade result: the score in tenths of cash, less the shots at scriptValues[13] hundredths
     * each times the multiplier, rounded up as the arcade shows it. One reputation point per 100
     * score (a plain value; startMove shows the reputation change). The arcade then closes for
     * the day.
     */
    final void addArcadeResult(int score, int shots) {
        int factor = multiplier();
        if (factor < 1) {
            factor = 1;
        }
        money += score / 10 - (shots * GameScreen.scriptValues[13] * factor + 99) / 100;
        arcadeOpen = false;
        addReputation(score / 100);
    }

    /**
     * Adds a fine to the debt.
     */
    final void addDebt(int fine) {
        amountDue += fine;
    }

    /**
     * Adds to the cash (a fee is passed negative).
     */
    final void addMoney(int amount) {
        money += amount;
    }

    final void payDue() {
        money -= amountDue;
        amountDue = 0;
    }

    /**
     * The choice or result (0 to 100) the player ends a scene with; it gives one experience point
     * per 20 (a plain value).
     */
    final void choose(int choice) {
        addExperience(choice / 20);
    }

    /**
     * Applies the result (0 to 100) of the scene of the given mode (GameScreen.sceneVariant): it is
     * the new rating and gives one reputation point per 10 (a plain value).
     */
    final void apply(int mode, int result) {
        if (finaleWon) {
            completed = true;
        }
        if (result < 0) {
            result = 0;
        }
        if (result > 100) {
            result = 100;
        }
        rating = result;
        addReputation(result / 10);
        countResult();
    }

    /**
     * A scene given up: the rating falls to 0.
     */
    final void advance() {
        rating = 0;
        countResult();
    }

    /**
     * Sets the pips of one upgrade of an item slot: the practice ways 1 to 4 (GameScreen's
     * one-based chosenOption) are columns 7 to 10. Way 0, which a practice given up passes, is
     * column 6, which holds 0. The stars follow the pips: one more for every 10 pips over the
     * four upgrades (a plain value), so an item with all four full has 5.
     */
    final void setUpgradePips(int upgrade, int slot, int value) {
        slots[slot][6 + upgrade] = value;
        slots[slot][1] = 1 + (slots[slot][7] + slots[slot][8] + slots[slot][9] + slots[slot][10]) / 10;
    }

    /**
     * Pips an upgrade of an item holds after a practice with the given result (0 to 100): one
     * more for every 20 points, at most 10 (plain values).
     */
    final int practice(int slot, int upgrade, int result) {
        int pips = slots[slot][6 + upgrade] + result / 20;
        return pips > 10 ? 10 : pips;
    }

    /**
     * One take of an event with an item (slot), from the timing of the stop (0 to 100): the
     * item's stars above the venue level (tier + 1) lift it and stars below cut it, at most 100.
     */
    final int itemTake(int accuracy, int slot, int tier) {
        int score = accuracy * (slots[slot][1] + 1) / (tier + 2);
        return score > 100 ? 100 : score;
    }

    /**
     * One take against a venue's rival, from the timing of the stop (0 to 100): cut in
     * proportion while the experience is below what the rival asks for (needed).
     */
    final int rivalTake(int accuracy, int needed) {
        return experience >= needed ? accuracy : accuracy * (experience + 1) / (needed + 1);
    }

    /**
     * Money an event of the given scene variant (GameScreen.sceneVariant) earns at a place: the
     * place's takings (GameScreen.cellTable column 4) in proportion to the rating; half of it at
     * the side event (9). The big event (8) pays only when won, with 50 or more as countResult
     * counts it, so a lost one does not complete the place.
     */
    static int earnings(int variant, int place, int rating) {
        if (variant == 8 && rating < 50) {
            return 0;
        }
        return GameScreen.cellTable[place][4] * rating / (variant == 9 ? 200 : 100);
    }

    /**
     * Experience an event of the given scene variant earns: the venue level (tier + 1) times a
     * tenth of the rating; half of it at the side event (9). Plain values.
     */
    static int eventExperience(int variant, int tier, int rating) {
        return (tier + 1) * rating / (variant == 9 ? 20 : 10);
    }

    /**
     * Reads the script block of this game: text ids of the title and of the description, -1 for
     * none.
     */
    final void loadDescription(short[] data) {
        title = data[0] < 0 ? null : BaseCanvas.getText(data[0]);
        description = data[1] < 0 ? null : BaseCanvas.getText(data[1]);
    }

    /**
     * Status line of the info panel: the time of day.
     */
    final String getClockText() {
        return new StringBuffer().append(padNumber(hour % 24, 2)).append(':').append(padNumber(minute, 2)).toString();
    }

    /**
     * Name of the item in a slot: texts 870 to 874.
     */
    static String itemName(int slot) {
        return BaseCanvas.getText(870 + slot);
    }

    /**
     * value with leading zeros to at least digits digits, e.g. 5 and 2 give "05".
     */
    static String padNumber(int value, int digits) {
        StringBuffer text = new StringBuffer().append(value);
        while (text.length() < digits) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    /**
     * Writes the game block of the save record; load reads the same layout.
     */
    final void save(DataOutputStream out) throws IOException {
        out.writeInt(stage);
        out.writeBoolean(completed);
        out.writeBoolean(finaleWon);
        out.writeInt(unlockedAreas);
        for (int i = 0; i < 3; i++) {
            out.writeInt(flags[i]);
        }
        out.writeInt(day);
        out.writeInt(hour);
        out.writeInt(minute);
        out.writeBoolean(dayOver);
        out.writeInt(money);
        out.writeInt(amountDue);
        out.writeInt(experience);
        out.writeInt(reputation);
        out.writeInt(influence);
        out.writeInt(visits);
        out.writeInt(rating);
        out.writeInt(rank);
        out.writeInt(bonusCount);
        out.writeInt(penaltyCount);
        out.writeInt(currentPlace);
        out.writeInt(speed);
        out.writeInt(figureFrame);
        out.writeBoolean(hidden);
        out.writeBoolean(fogged);
        out.writeBoolean(dark);
        out.writeInt(ownedCell);
        out.writeBoolean(tracking);
        out.writeInt(trackedCell);
        out.writeInt(targetCell);
        out.writeInt(targetSlot);
        out.writeInt(teamCell);
        out.writeBoolean(arcadeOpen);
        out.writeInt(mapIndex);
        writeText(out, title);
        writeText(out, description);
        out.writeInt(selectedPicture);
        for (int i = 0; i < 22; i++) {
            out.writeInt(pictureUnlocked[i]);
        }
        out.writeInt(visited);
        out.writeInt(done);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 11; j++) {
                out.writeInt(slots[i][j]);
            }
        }
        writeText(out, playerName);
        for (int i = 0; i < 10; i++) {
            writeText(out, names[i]);
            writeText(out, scoreTexts[i]);
            out.writeInt(formerPlaces[i]);
            out.writeInt(chartScores[i]);
        }
    }

    final void load(DataInputStream in) throws IOException {
        stage = in.readInt();
        completed = in.readBoolean();
        finaleWon = in.readBoolean();
        unlockedAreas = in.readInt();
        for (int i = 0; i < 3; i++) {
            flags[i] = in.readInt();
        }
        day = in.readInt();
        hour = in.readInt();
        minute = in.readInt();
        dayOver = in.readBoolean();
        money = in.readInt();
        amountDue = in.readInt();
        experience = in.readInt();
        reputation = in.readInt();
        influence = in.readInt();
        visits = in.readInt();
        rating = in.readInt();
        rank = in.readInt();
        bonusCount = in.readInt();
        penaltyCount = in.readInt();
        currentPlace = in.readInt();
        speed = in.readInt();
        figureFrame = in.readInt();
        hidden = in.readBoolean();
        fogged = in.readBoolean();
        dark = in.readBoolean();
        ownedCell = in.readInt();
        tracking = in.readBoolean();
        trackedCell = in.readInt();
        targetCell = in.readInt();
        targetSlot = in.readInt();
        teamCell = in.readInt();
        arcadeOpen = in.readBoolean();
        mapIndex = in.readInt();
        title = readText(in);
        description = readText(in);
        selectedPicture = in.readInt();
        for (int i = 0; i < 22; i++) {
            pictureUnlocked[i] = in.readInt();
        }
        visited = in.readInt();
        done = in.readInt();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 11; j++) {
                slots[i][j] = in.readInt();
            }
        }
        playerName = readText(in);
        for (int i = 0; i < 10; i++) {
            names[i] = readText(in);
            scoreTexts[i] = readText(in);
            formerPlaces[i] = in.readInt();
            chartScores[i] = in.readInt();
        }
    }

    /**
     * A string that may be null: a flag, then the text.
     */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
