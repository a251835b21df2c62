import javax.microedition.lcdui.Graphics;

/**
 * Loads sprites from the pack by id, keeping each in the sprite cache until it is released.
 *
 * As a scene it is the one that GameScreen creates with new ImageLoader(this) and loads in 8
 * steps; GameScreen.sceneVariant names its variant when it is created (6: the new-game intro; at a
 * venue 5: the main event, 7: practice, 9: the side event, 8: the big event or, with rivalRow 666,
 * the finale; 10: the ending).
 *
 * A venue scene shows its activity, then runs a marker back and forth over a bar: each stop of
 * the player (confirm or a tap) is one take, timed by how near the middle it is. The takes give
 * the result by GameData's rules; the scene shows it, hands it on through the hook of its
 * variant and ends with finishGame.
 */
public final class ImageLoader implements Scene {
    // The intro's pages are the texts INTRO_TEXT to INTRO_TEXT + INTRO_PAGES - 1.
    private static final int INTRO_TEXT = 690;
    private static final int INTRO_PAGES = 3;

    // The ending's pages are the texts ENDING_TEXT and ENDING_TEXT + 1.
    private static final int ENDING_TEXT = 890;

    private GameScreen host;
    private int variant;
    private int page;

    // Venue scenes: phase 0 shows the activity, 1 runs the marker, 2 shows the result.
    private int phase;
    // The venue level, 0 to 4 (cellTable column 3 minus 7, as 1071 reads it).
    private int tier;
    private int takes;
    private int take;
    private int total;
    // The marker runs over a cycle of 0 to 2000 and stands at 0 to 1000 on the bar.
    private int cycle;
    private int marker;
    // Rival row of GameScreen.rivalTable (rivalRow), -1 for none; the experience it asks for.
    private int rival = -1;
    private int needed;
    private int rating;
    private int amount;
    private int experience;
    // practice: the pips of the chosen way after it
    private int pipsAfter;

    public ImageLoader(GameScreen host) {
        this.host = host;
        variant = GameScreen.sceneVariant;
    }

    public static Sprite loadSprite(int id) {
        return loadSprite(id, 0);
    }

    /**
     * The flags are hints of the callers (8192: the sprite is also drawn mirrored, which
     * drawRegion does at draw time); loading is the same for all of them.
     */
    public static Sprite loadSprite(int id, int flags) {
        Integer key = new Integer(id);
        Sprite sprite = (Sprite) Sprite.cache.get(key);
        if (sprite == null) {
            sprite = new Sprite(id);
            Sprite.cache.put(key, sprite);
        }
        return sprite;
    }

    /**
     * Scales a coordinate of the 240 by 320 design space so that the design fits the screen.
     */
    public static int scale(int value) {
        return Math.min(value * BaseCanvas.screenWidth / 240, value * BaseCanvas.screenHeight / 320);
    }

    /**
     * The image lives in its cached sprite, so dropping the cache entry unloads it.
     */
    public static void unload(int id) {
        Sprite.release(id);
    }

    public void load(int stage) {
        if (stage == 7 && variant != 6) {
            // the rivals' portraits
            host.loadImage(143);
        }
        if (stage == 8) {
            // the menu background tile
            host.loadImage(139);
        }
    }

    public void finishLoading() {
        if (variant != 6) {
            startVenue();
            return;
        }
        page = 0;
        showPage();
    }

    private void showPage() {
        host.setLines(BaseCanvas.getText(INTRO_TEXT + page));
        host.setButtons(17, 8);
    }

    public void update(int elapsed) {
        if (variant != 6) {
            updateVenue(elapsed);
            return;
        }
        // Confirm turns the page; after the last one the new game starts on the map.
        if ((host.keysPressed & 0x21020) != 0) {
            if (++page < INTRO_PAGES) {
                showPage();
            } else {
                host.startNewGame();
                host.finishGame();
            }
        }
    }

    public void paint(Graphics g) {
        Sprite tile = host.sprites[18];
        g.setClip(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
        for (int y = 0; y < BaseCanvas.screenHeight; y += tile.getHeight()) {
            for (int x = 0; x < BaseCanvas.screenWidth; x += tile.getWidth()) {
                tile.draw(g, x, y, 0);
            }
        }
        if (variant != 6) {
            paintVenue(g);
            return;
        }
        host.drawMessageBox(g, 40);
    }

    /**
     * A tap goes on, as confirm does.
     */
    public void handlePress() {
        BaseCanvas.pendingAction = 4128;
    }

    public void handleRelease() {
    }

    public void release() {
        host = null;
    }

    /**
     * The activity's inputs, as changeState and the states before it left them: the place, the
     * picked items (GameScreen.pickedSlots), the practice way (chosenOption), the rival (rivalRow)
     * and the fee already paid (entryFee).
     */
    private void startVenue() {
        int place = GameScreen.focusedCell;
        GameData player = host.player;
        tier = GameScreen.cellTable[place][3] - 7;
        StringBuffer text = new StringBuffer(BaseCanvas.getText(GameScreen.cellTable[place][1])).append('|');
        if (variant == 10) {
            text = new StringBuffer(BaseCanvas.getText(ENDING_TEXT)).append('|')
                    .append(BaseCanvas.getText(303)).append(player.day).append('|')
                    .append(BaseCanvas.getText(298)).append(player.getExperience()).append('|')
                    .append(BaseCanvas.getText(299)).append(player.getReputation()).append('|')
                    .append(BaseCanvas.getText(320)).append(host.formatNumber(player.money, 0)).append('|')
                    .append(BaseCanvas.getText(889)).append(player.getCompletedCount());
        } else if (variant == 5) {
            takes = GameScreen.pickCount;
            text.append(BaseCanvas.getText(116)).append('|')
                    .append(BaseCanvas.getText(875)).append(tier + 1).append('|')
                    .append(BaseCanvas.getText(876)).append(host.formatNumber(host.entryFee, 0)).append('|')
                    .append(BaseCanvas.getText(877));
            for (int i = 0; i < takes; i++) {
                text.append(i > 0 ? ", " : "").append(GameData.itemName(GameScreen.pickedSlots[i]));
            }
        } else if (variant == 7) {
            takes = 1;
            text.append(BaseCanvas.getText(115)).append('|')
                    .append(BaseCanvas.getText(877)).append(GameData.itemName(GameScreen.pickedSlots[0])).append('|')
                    .append(BaseCanvas.getText(878)).append(BaseCanvas.getText(474 + host.chosenOption)).append('|')
                    .append(BaseCanvas.getText(879))
                    .append(player.slots[GameScreen.pickedSlots[0]][6 + host.chosenOption]);
        } else {
            takes = tier + 1;
            needed = GameScreen.requirementTable[GameScreen.cellTable[place][2]][0];
            if (host.rivalRow == 666) {
                text = new StringBuffer(BaseCanvas.getText(881)).append('|');
            } else {
                // findRivalRow gave column 3 of the rival's row, which is its row index.
                rival = host.rivalRow;
                text.append(BaseCanvas.getText(variant == 9 ? 117 : 127)).append('|')
                        .append(BaseCanvas.getText(880)).append(BaseCanvas.getText(host.rivalTable[rival][1])).append('|');
            }
            text.append(BaseCanvas.getText(199)).append(' ').append(needed);
        }
        if (variant != 10) {
            text.append('|').append(BaseCanvas.getText(882));
        }
        host.setLines(text.toString());
        host.setButtons(17, 8);
    }

    private void updateVenue(int elapsed) {
        boolean confirm = (host.keysPressed & 0x21020) != 0;
        if (phase == 1) {
            // The higher the venue level, the faster the marker: a venue of level 1 takes a
            // second from one end of the bar to the other.
            cycle = (cycle + elapsed * (tier + 2) / 2) % 2000;
            marker = cycle <= 1000 ? cycle : 2000 - cycle;
            if (confirm) {
                stop();
            }
        } else if (confirm) {
            if (variant == 10) {
                // The ending's last result completes the game, so finishGame drops the save.
                if (++page < 2) {
                    host.setLines(BaseCanvas.getText(ENDING_TEXT + page));
                } else {
                    host.addResult(0, 0, 0, host.player.rating);
                    host.finishGame();
                }
            } else if (phase == 0) {
                phase = 1;
                showTake();
            } else {
                finish();
            }
        }
    }

    private void showTake() {
        StringBuffer text = new StringBuffer(BaseCanvas.getText(883)).append(take + 1).append(" / ").append(takes);
        if (variant == 5) {
            text.append('|').append(GameData.itemName(GameScreen.pickedSlots[take]));
        }
        host.setLines(text.append('|').append(BaseCanvas.getText(882)).toString());
    }

    /**
     * The player stopped the marker: the nearer the middle, the better the timing (0 to 100).
     */
    private void stop() {
        GameData player = host.player;
        int accuracy = 100 - Math.abs(marker - 500) / 5;
        if (variant == 5) {
            total += player.itemTake(accuracy, GameScreen.pickedSlots[take], tier);
        } else if (variant == 7) {
            total += accuracy;
        } else {
            total += player.rivalTake(accuracy, needed);
        }
        if (++take < takes) {
            showTake();
            return;
        }
        phase = 2;
        rating = total / takes;
        StringBuffer text = new StringBuffer(BaseCanvas.getText(884)).append(rating);
        if (variant == 7) {
            int slot = GameScreen.pickedSlots[0];
            pipsAfter = player.practice(slot, host.chosenOption, rating);
            text.append('|').append(BaseCanvas.getText(879)).append(player.slots[slot][6 + host.chosenOption])
                    .append(" > ").append(pipsAfter);
        } else {
            amount = GameData.earnings(variant, GameScreen.focusedCell, rating);
            experience = GameData.eventExperience(variant, tier, rating);
            text.append('|').append(BaseCanvas.getText(320)).append(host.formatNumber(amount, 0))
                    .append('|').append(BaseCanvas.getText(298)).append(experience);
            if (variant == 8) {
                text.append('|').append(BaseCanvas.getText(amount > 0 ? 885 : 886));
            }
        }
        host.setLines(text.toString());
    }

    /**
     * Hands the result on through the variant's hook, then the game is saved and the map shows
     * the change: the rating (1083) and the status summary after it, or the summary alone after a
     * practice. A won finale is celebrated at the building (kind 5) and the ending follows.
     */
    private void finish() {
        if (variant == 7) {
            host.followUpState = 1085;
            host.setUpgradePips(host.chosenOption, pipsAfter);
        } else {
            host.followUpState = 1083;
            host.addResult(amount, experience, host.rivalRow == 666 && amount > 0 ? 5 : 0, rating);
        }
        host.finishGame();
    }

    private void paintVenue(Graphics g) {
        int width = BaseCanvas.screenWidth;
        GameScreen.selectFont(2);
        host.setTextColor(0);
        int title;
        if (variant == 10) {
            title = 892;
        } else if (variant == 5) {
            title = 228;
        } else if (variant == 7) {
            title = 169;
        } else if (host.rivalRow == 666) {
            title = 887;
        } else {
            title = variant == 9 ? 484 : 485;
        }
        GameScreen.drawText(g, BaseCanvas.getText(title), width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        if (rival >= 0) {
            host.sprites[22].draw(g, width >> 1, 28, host.rivalTable[rival][2], Graphics.TOP | Graphics.HCENTER);
        }
        if (phase == 1) {
            // the bar, its middle fifth and the marker
            int left = width / 8;
            int barWidth = width - 2 * left;
            g.setColor(0x202020);
            g.fillRect(left, 64, barWidth, 16);
            g.setColor(0x40C040);
            g.fillRect(left + barWidth * 2 / 5, 64, barWidth / 5, 16);
            g.setColor(0xFFFFFF);
            g.fillRect(left + barWidth * marker / 1000 - 2, 58, 4, 28);
        }
        host.drawMessageBox(g, 96);
    }
}
