import java.util.Vector;

public final class GameScreen extends BaseCanvas {

	int cursor2 = 0;
	static int state;    // current menu/game state selector
	private static int lastState;
	private static int backState;
	private static int languageIndex;
	static Vector messages;
	Vector menuItems = new Vector<>();
	private Vector savedMenuItems;
	private boolean busy;
	private static Scene activeMenu;
	Player player;
	static short[][] mapData;
	int primaryOption = 1;
	int secondaryOption = 1;
	private int pageIndex = 0;
	int[] cursorState = new int[3];
	private Sprite popup;
	public static int[] slotValues = new int[5];
	private boolean gameStarted;
	private boolean dirty3;
	private static int[] menuColors = {8771965, 12434877, 16777215, 13082367, 7505380, 16777215, 0, 0, 0, 0};
	private static boolean lowRes = false;
	private static int[] thresholds = {50, 88, 100};
	private static int animDuration;
	private static boolean introShown = false;
	private static boolean bonusAwarded = false;
	private static int[][] colorPairs = {{-1, -49088}, {-1, -16777216}, {-16777216, -11776}};
	private static int errorCode;
	private int counter;
	private int lineHeight;
	private int selectedIndex;
	int visibleRows;
	int scrollOffset;
	private boolean isSelected;
	private String pendingText;
	int menuValue;
	private static int pendingEvent;
	private static int killCount;
	static int counterX;
	int animation;
	int fadeLevel = 250;
	private boolean fading;
	private boolean musicEnabled = true;
	private int tickCount;
	private int stepTotal;
	int clockValue;
	public static int focusedCell;

	/**
	 * Runs in three passes on the new state: lines 64–220 handle the top-level and main menus,
	 * 222–690 the option, help and in-game screens, and 697–804 the scene transitions. A state is
	 * handled by the first pass that matches it.
	 */
	private void changeState(int newState) {
		int prevState = state;
		state = newState;
		errorCode = 0;

		// remember the selection of the menu that is being left
		if (prevState >= 100 && prevState <= 120) {
			inventory[prevState - 100] = selectedIndex;
		}
		{
			int n = state;
			if (n == 1) {
				animDuration = 4500;
				queueAction(0);
			} else if (n == 2) {
				animDuration = 2000;
				resetView(0, 0);
				queueAction(1);
			} else if (n == 3) {
				animDuration = 2000;
				queueAction(2);
			} else if (n == 10) {
				if (lowRes) {
					showMessage(null, 4, 5, 15, 15);
				} else {
					showMessage(null, 4, 5, 100, 100);
				}
				isSelected = true;
				setTitleFromId(470);
				refreshMenu();
			} else if (n == 15) {
				showMessage(null, 6, 2, 100, 0);
				setTitleFromId(471);
				refreshMenu();
			} else if (n == 20) {
				showMessage(null, 1, 0, 10, 0);
				// Add only the enabled entries
				for (int i = 0; i < Config.enabledEntries.length; i++) {
					if (!Config.enabledEntries[i]) {
						continue;
					}
					// currentEntry is set to each row's index before that row is added, then set
					// back to the language of the first row below.
					Config.currentEntry = (byte) i;
					addItemFromId(518, 9, i + 1);
				}
				selectedIndex = 0;
				languageIndex = colY[selectedIndex];
				Config.currentEntry = (byte) languageIndex;
				refreshMenu();
			} else {
				switch (n) {
					case 90: {
						int msgId = 52;
						int backTarget = 100;
						// In demo builds, confirming goes to state 80 instead of 91. Back always
						// returns to 100.
						int nextState = demoVersion ? 80 : 91;
						showMessageId(msgId, 4, 5, nextState, backTarget);
						isSelected = true;
						setTitleFromId(130);
						refreshMenu();
						break;
					}
					case 70: {
						showMessageId(linkTextId, 4, 5, 71, 100);
						isSelected = true;
						setTitleFromId(131);
						refreshMenu();
						break;
					}
					case 71: {
						shouldQuit = true;
						launchRequest();
						// Waits 250 ms after the launch request. An interrupt during the wait is
						// ignored.
						try {
							Thread.sleep(250L);
						} catch (Exception e1) {
						}
						break;
					}
					case 80: {
						// A Throwable from actions 123 or 124 is swallowed, so action 125 is still
						// queued. The same pattern appears in states 100, 102, 103 and 156.
						try {
							queueAction(123);
							queueAction(124);
						} catch (Throwable ignored) {
						}
						queueAction(125);
						if (promoEnabled) {
							showMessage(null, 16, 2, 71, 91);
							isSelected = true;
							setTitleFromId(132);
							showList("\n");
							setTitleFromId(133);
							showList("\n");
							setTitleFromId(134);
							refreshMenu();
						} else {
							showMessage(null, 0, 2, 0, 91);
							setTitleFromId(132);
							showList("\n");
							setTitleFromId(135);
							refreshMenu();
						}
						animDuration = 10000;
						bonusAwarded = true;
						break;
					}
					case 81: {
						showMessage(null, 16, 3, 71, 100);
						isSelected = true;
						setTitleFromId(132);
						showList("\n");
						setTitleFromId(133);
						showList("\n");
						setTitleFromId(134);
						refreshMenu();
						break;
					}
					case 91: {
						resetAll();
						if (optionsEnabled) {
							Settings.save();
						}
						queueAction(0);
						animDuration = 4000;
						if (showOutro) {
							showMessage(null, 15, 2, 71, 99);
						} else {
							showMessage(null, 0, 0, 0, 0);
						}
						break;
					}
					case 99: {
						shouldQuit = true;
						break;
					}
					case 100: {
						stopMusic();
						try {
							queueAction(123);
							queueAction(124);
						} catch (Throwable ignored) {
						}
						queueAction(125);
						showMessage(null, 1, 2, 0, 90);
						backState = 100;
						if (player != null && !demoVersion) {
							addItemFromId(512, 44, 143);
						}
						addItemFromId(512, 45, 140);
						addItemFromId(512, 47, 101);
						addItemFromId(512, 48, 104);
						addItemFromId(512, 49, 30);
						if (promoEnabled) {
							addItemFromId(512, linkTextId, 81);
						}
						if (linkEnabled) {
							addItemFromId(512, linkTextId, 70);
						}
						addItemFromId(512, 52, 90);
						refreshMenu();
						// pageIndex cycles 0..4 on each visit to this menu, for example 4 -> 5 ->
						// 0.
						if (++this.pageIndex >= 5) {
							this.pageIndex = 0;
						}
						this.setPage(this.pageIndex);
						break;
					}
					default:
						break;
				}
			}
		}
		int n2 = state;
		switch (n2) {
			case 101: {
				showMessageId(47, 0, 3, 0, backState);
				if (optionsEnabled) {
					addItemFromId(1537, 54, 1);
					// The value label follows the option, for example primaryOption 1 shows text
					// 58.
					appendValueFromId(57 + primaryOption);
				}
				if (!BoxALMidlet.secondOptionHidden) {
					addItemFromId(1537, 55, 2);
					appendValueFromId(57 + secondaryOption);
				}
				if (player != null) {
					addItemFromId(512, 56, 152);
				}
				refreshMenu();
				break;
			}
			case 102: {
				try {
					queueAction(123);
					queueAction(124);
				} catch (Throwable ignored) {
				}
				queueAction(125);
				showMessageId(68, 1, 9, 0, 0);
				backState = 102;
				addItemFromId(512, 60, 145);
				addItemFromId(512, 47, 101);
				addItemFromId(512, 48, 104);
				addItemFromId(512, 61, 150);
				refreshMenu();
				break;
			}
			case 103: {
				try {
					queueAction(123);
					queueAction(124);
				} catch (Throwable ignored) {
				}
				queueAction(125);
				int saveMsgId = 297;
				showMessageId(saveMsgId, 1, 9, 0, 0);
				backState = 103;
				addItemFromId(512, 60, 145);
				addItemFromId(512, 235, 533);
				addItemFromId(512, 47, 101);
				addItemFromId(512, 48, 104);
				addItemFromId(512, 59, 150);
				refreshMenu();
				break;
			}
			// With no player, or in a demo build, this state becomes 516 and falls through into
			// its case below.
			case 140: {
				if (player != null && !demoVersion) {
					showMessageId(45, 4, 5, 516, 100);
					isSelected = true;
					setTitleFromId(64);
					refreshMenu();
					break;
				} else {
					state = 516;
				}
			}
			case 516: {
				clearState();
				player = null;
				setHandled(false);
				counterX = 6;
				resetCounters();
				activeMenu = new ImageLoader(this);
				beginTransition(8);
				break;
			}
			case 142: {
				if (activeMenu != null) {
					activeMenu.release();
				}
				// Requires a non-null player, as does state 143.
				focusedCell = player.cell;
				switchScreen(501);
				break;
			}
			case 143: {
				setHandled(false);
				dequeueAction(123);
				dequeueAction(124);
				queueAction(125);
				focusedCell = player.cell;
				stepTotal = 0;
				tickCount = 0;
				prepareLevel(player.levelId);
				if (player.mapIndex >= 0) {
					player.loadMap(mapData[player.mapIndex]);
				}
				switchScreen(501);
				if (!player.stopped && !player.expired && !player.completed) {
					// Hours before 8 are clamped to 8 and clockValue is left unchanged. Otherwise
					// the time since 8:00 is converted, for example 10:30 -> 150 minutes. A
					// stopped, expired or completed player gets a fixed 360.
					if (player.hour < 8) {
						player.hour = 8;
					} else {
						clockValue = convertTime((player.hour - 8) * 60 + player.minute);
					}
				} else {
					clockValue = 360;
				}
				gameStarted = true;
				break;
			}
			case 145: {
				enterState(102);
				clearState();
				stopMusic();
				// Only entries from 102 or 156 return to the previous screen and its saved menu.
				// Any other entry goes back to the game (501) and replays pendingEvent only when
				// it is 1001 or 1085.
				if (prevState != 102 && prevState != 156) {
					state = 501;
					applyState();
					if (pendingEvent != 1001 && pendingEvent != 1085) {
						break;
					}
					runState(pendingEvent);
					break;
				}
				state = lastState;
				applyState();
				if (savedMenuItems != null) {
					menuItems.removeAllElements();
					menuItems = null;
					menuItems = savedMenuItems;
					savedMenuItems = null;
				}
				resumeMenu();
				break;
			}
			case 150: {
				// Confirming goes to 151. Back returns to whichever menu opened this screen.
				if (prevState == 102) {
					showMessageId(61, 4, 5, 151, prevState);
					setTitleFromId(63);
				} else {
					showMessageId(59, 4, 5, 151, prevState);
					setTitleFromId(62);
				}
				isSelected = true;
				refreshMenu();
				break;
			}
			case 151: {
				{
					// The break at the end of this block leaves the switch, so state 151 does not
					// fall into 152.
					if (lastState == 501) {
						resetAll();
					} else {
						if (lastState == 516) {
							restoreLevel();
						} else if (lastState == 513) {
							// With lastState 513, counterX decides the follow-up. A value of 1
							// advances the player and animates the position and rating change, 3
							// or 4 applies move 0, 8 does nothing, and anything else updates the
							// layout.
							if (counterX != 3 && counterX != 4) {
								if (counterX == 1) {
									int pX = player.getRating();
									int pY = this.player.position;
									this.player.advance();
									this.deltaZ = this.player.getRating() - pX;
									this.columns = this.player.position - pY;
									this.animLength = 60;
									this.animation = 1085;
								} else if (counterX != 8) {
									updateLayout(0, 0, 0, 0);
								}
							} else {
								applyMove(0);
							}
						} else if (lastState == 510) {
							placeItem(0, 0);
						}
						enterState(lastState);
						refreshView();
					}
					break;
				}
			}
			case 152: {
				showMessageId(56, 4, 5, 153, 101);
				isSelected = true;
				setTitleFromId(453);
				refreshMenu();
				break;
			}
			case 153: {
				if (player != null) {
					player.clear();
				}
				showMessageId(56, 6, 0, 101, 0);
				setTitleFromId(454);
				refreshMenu();
				break;
			}
			case 156: {
				try {
					queueAction(123);
					queueAction(124);
				} catch (Throwable ignored) {
				}
				queueAction(125);
				showMessage(null, 6, 0, 145, 0);
				setTitleFromId(467);
				refreshMenu();
				break;
			}
			case 520: {
				showMessage(null, 0, 3, 0, backState);
				itemCount = 5;
				scrollOffset = 0;
				// For example, screenHeight 320 gives (320 - 44) / 32 = 8 rows.
				visibleRows = (screenHeight - 30 - 14) / 32;
				selectedIndex = -1;
				break;
			}
			case 523: {
				clearState();
				queueAction(134);
				configure(0, 0, -1);
				break;
			}
			case 524: {
				showMessage(null, 0, 3, 0, backState);
				scrollOffset = 0;
				// For example, screenHeight 208 gives 148 / 48 = 3 rows. For screenHeight 120 this
				// gives 1, and the adjustment below makes it 0.
				visibleRows = (screenHeight - 30 - 30) / 48;
				if (screenHeight < 128) {
					visibleRows -= 1;
				}
				itemCount = 10;
				selectedIndex = -1;
				break;
			}
			case 527:
			case 536: {
				showMessage(null, 0, 3, 0, backState);
				player.textOffset = 0;
				// State 527 uses textOffset 0 and text 141. State 536 uses textOffset 10 and text
				// 151.
				if (state != 527) {
					player.textOffset = 10;
				}
				{
					// fadeLevel is set to screenWidth - 38 only while the text is laid out. It is
					// restored afterwards so later drawing sees the old value. States 521 and 522
					// follow the same rule.
					int savedScale = fadeLevel;
					fadeLevel = screenWidth - 33 - 5;
					setLines(getText(141 + player.textOffset));
					popup = ImageLoader.loadSprite(44, 20);
					// For example, screenHeight 320 gives (320 - 176) / 16 = 9 rows.
					visibleRows = (screenHeight - 110 - 66) / 16;
					fadeLevel = savedScale;
				}
				break;
			}
			case 521: {
				showMessage(null, 0, 3, 0, backState);
				{
					int savedScale = fadeLevel;
					fadeLevel = screenWidth - 33 - 5;
					if (player.getItemCount() <= 0) {
						if (player.hasTarget) {
							if (player.targetState != 0) {
								setLines(getText(443) + getText(itemTable[player.targetIndex][1]));
							} else {
								setLines(getText(442) + getText(itemTable[player.targetIndex][1]));
							}
						} else {
							setLines(getText(306));
						}
					}
					fadeLevel = savedScale;
				}
				break;
			}
			case 522: {
				showMessage(null, 0, 3, 0, backState);
				// The text is the title plus a blank line, then the description. Text 307 is used
				// when both are null or the result is empty.
				String bt = "";
				if (player.title != null) {
					bt = player.title + "\n\n";
				}
				if (player.description != null) {
					bt = bt + player.description;
				}
				if (bt.length() == 0) {
					bt = getText(307);
				}
				{
					int savedScale = fadeLevel;
					fadeLevel = screenWidth - 33 - 5;
					setLines(bt);
					fadeLevel = savedScale;
				}
				scrollOffset = 0;
				visibleRows = (screenHeight - 60 - 36) / 16;
				break;
			}
			case 533: {
				// Music is turned off only for screens 330..352 wide and 400..416 high. In that
				// case actions 145..154 are queued.
				musicEnabled = !(screenWidth >= 330 && screenWidth <= 352 && screenHeight >= 400 && screenHeight <= 416);
				if (!musicEnabled) {
					queueAction(145);
					queueAction(154);
					queueAction(146);
					queueAction(147);
					queueAction(148);
					queueAction(149);
					queueAction(150);
					queueAction(151);
					queueAction(152);
					queueAction(153);
				}
				// Back returns to 103 when this screen was opened from there, otherwise to the
				// game (501).
				showMessageId(235, 1, 3, 0, prevState == 103 ? 103 : 501);
				backState = 533;
				addItemFromId(512, 71, 527);
				addItemFromId(512, 74, 524);
				addItemFromId(512, 73, 523);
				addItemFromId(512, 69, 520);
				addItemFromId(512, 72, 522);
				addItemFromId(512, 75, 536);
				addItemFromId(512, 70, 521);
				refreshMenu();
				break;
			}
			default:
				break;
		}

		if (n2 == 104) {
			showMessageId(48, 0, 3, 0, backState);

			if (demoVersion) {
				addItemFromId(512, 91, 160);
			}
			addItemFromId(512, 88, 179);
			addItemFromId(512, 65, 105);
			addItemFromId(512, 66, 106);
			refreshMenu();
		} else if (n2 == 160) {
			showMessageId(91, 0, 3, 0, 104);
			setTitleFromId(95);
			refreshMenu();
		} else if (n2 == 105) {
			showMessageId(65, 0, 3, 0, 104);
			addItemFromId(512, 67, 161);
			addItemFromId(512, 77, 162);
			addItemFromId(512, 78, 108);
			addItemFromId(512, 235, 107);
			refreshMenu();
		} else if (n2 == 161 || n2 == 162) {
			showMessageId(state == 161 ? 67 : 77, 0, 3, 0, 105);
			// State 161 uses title 96 and state 162 uses title 97.
			setTitleFromId(state - 161 + 96);
			refreshMenu();
		} else if (n2 == 107) {
			showMessageId(235, 0, 3, 0, 105);
			addItemFromId(512, 69, 163);
			addItemFromId(512, 70, 164);
			addItemFromId(512, 71, 165);
			addItemFromId(512, 72, 166);
			addItemFromId(512, 73, 167);
			addItemFromId(512, 74, 168);
			refreshMenu();
		} else if (n2 == 163 || n2 == 164 || n2 == 165 || n2 == 166 ||
				n2 == 167 || n2 == 168 || n2 == 169) {
			// Text and title ids run in step with the state, for example 165 -> text 71, title
			// 100.
			showMessageId(69 + state - 163, 0, 3, 0, 107);
			setTitleFromId(state - 163 + 98);
			refreshMenu();
		} else if (n2 == 108) {
			showMessageId(78, 0, 3, 0, 105);
			addItemFromId(512, 79, 170);
			addItemFromId(512, 80, 171);
			addItemFromId(512, 82, 173);
			addItemFromId(512, 83, 174);
			addItemFromId(512, 85, 176);
			addItemFromId(512, 87, 178);
			refreshMenu();
		} else if (n2 == 170 || n2 == 171 || n2 == 172 || n2 == 173 ||
				n2 == 174 || n2 == 175 || n2 == 176 || n2 == 177 || n2 == 178) {
			// For example, state 173 -> text 82, title 108.
			showMessageId(79 + state - 170, 0, 3, 0, 108);
			setTitleFromId(state - 170 + 105);
			refreshMenu();
		}

		if (n2 == 106) {
			showMessageId(66, 0, 3, 0, 104);
			addItemFromId(512, 89, 180);
			addItemFromId(512, 90, 109);
			refreshMenu();
		} else if (n2 == 179) {
			showMessageId(88, 0, 3, 0, 104);
			setTitleFromId(92);
			if (linkEnabled) {
				showList("\n\n" + linkTextId);
				setTitleFromId(93);
			}
			if (promoEnabled) {
				showList("\n\n" + linkTextId);
				setTitleFromId(94);
			}
			refreshMenu();
		} else if (n2 == 180) {
			showMessageId(89, 0, 3, 0, 106);
			setTitleFromId(114);
			refreshMenu();
		} else if (n2 == 109) {
			showMessageId(90, 0, 3, 0, 106);
			addItemFromId(512, 169, 181);
			addItemFromId(512, 170, 182);
			addItemFromId(512, 171, 183);
			addItemFromId(512, 187, 196);
			addItemFromId(512, 188, 197);
			addItemFromId(512, 189, 194);
			addItemFromId(512, 190, 198);
			addItemFromId(512, 191, 195);
			addItemFromId(512, 485, 193);
			addItemFromId(512, 174, 186);
			addItemFromId(512, 175, 187);
			addItemFromId(512, 179, 191);
			addItemFromId(512, 177, 189);
			addItemFromId(512, 180, 192);
			refreshMenu();
		} else if (n2 == 181 ||
				n2 == 182 ||
				n2 == 183 ||
				n2 == 184 ||
				n2 == 185 ||
				n2 == 186 ||
				n2 == 187 ||
				n2 == 188 ||
				n2 == 189 ||
				n2 == 190 ||
				n2 == 191 ||
				n2 == 192 ||
				n2 == 193 ||
				n2 == 194 ||
				n2 == 196 ||
				n2 == 197 ||
				n2 == 198 ||
				n2 == 195) {
			// The default ids step with the state, for example 186 -> text 174, title 120. The
			// cases below override the states that do not fit this rule. States 196..198 share
			// title 122.
			int descId = 169 + state - 181;
			int titleId = state - 181 + 115;
			switch (state) {
				case 188: {
					descId = 176;
					break;
				}
				case 197: {
					titleId = 122;
					descId = 188;
					break;
				}
				case 196: {
					titleId = 122;
					descId = 187;
					break;
				}
				case 194: {
					descId = 189;
					break;
				}
				case 193: {
					descId = 485;
					break;
				}
				case 198: {
					titleId = 122;
					descId = 190;
					break;
				}
				case 195: {
					descId = 191;
					break;
				}
			}
			showMessageId(descId, 0, 3, 0, 109);
			setTitleFromId(titleId);
			refreshMenu();
		} else if (n2 == 30) {
			showMessageId(49, 0, 3, 0, 100);
			showList(appTitle + "\n");
			showList(appVersion + "\n\n");
			setTitleFromId(4);
			setTitleFromId(5);
			setTitleFromId(6);
			refreshMenu();
		}

		if (n2 == 501) {
			stopMusic();
			beginTransition(5);
			// The first entry in a demo build ends here and marks the intro as shown. The return
			// has no other effect because nothing runs after this chain.
			if (demoVersion && !introShown) {
				introShown = true;
				return;
			}
		} else if (n2 == 510) {
			// If commitTicks leaves dirty3 set, the scene is not entered. The requested state is
			// kept in killCount and the game runs event 1087 from state 501 instead. States 531,
			// 532, 511, 513 and 514 do the same.
			commitTicks();
			if (dirty3) {
				killCount = state;
				cursorState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			resetCounters();
			counterX = 7;
			activeMenu = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (n2 == 531) {
			commitTicks();
			if (dirty3) {
				killCount = state;
				cursorState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			resetCounters();
			counterX = 9;
			activeMenu = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (n2 == 532) {
			commitTicks();
			if (dirty3) {
				killCount = state;
				cursorState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			resetCounters();
			counterX = 8;
			activeMenu = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (n2 == 537) {
			resetCounters();
			counterX = 10;
			activeMenu = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (n2 == 511) {
			fading = false;
			commitTicks();
			if (dirty3) {
				killCount = state;
				cursorState[0] = 7;
				state = 501;
				runState(1087);
				return;
			}
			resetCounters();
			activeMenu = new GameLevel(this);
			beginTransition(5);
			return;
		} else if (n2 == 513) {
			// Coming from 514 or 142 skips the tick commit and the bonus deduction.
			if (prevState != 514 && prevState != 142) {
				commitTicks();
				if (dirty3) {
					killCount = state;
					cursorState[0] = 7;
					state = 501;
					runState(1087);
					return;
				}
				player.adjust(-bonus);
			}
			resetCounters();
			// With counterX 1, a GameLevel is loaded at level 10 and released before the
			// ImageLoader scene is created.
			if (counterX == 1) {
				activeMenu = new GameLevel(this);
				((GameLevel) activeMenu).loadLevel(10);
				activeMenu.release();
				activeMenu = null;
			}
			activeMenu = new ImageLoader(this);
			beginTransition(8);
			return;
		} else if (n2 == 514) {
			commitTicks();
			if (dirty3) {
				killCount = state;
				state = 501;
				cursorState[0] = 7;
				runState(1087);
				return;
			}
			// A cell whose itemTable type is 11 uses counterX 3. Any other type uses 4.
			if (itemTable[focusedCell][0] == 11) {
				counterX = 3;
			} else {
				counterX = 4;
			}
			resetCounters();
			activeMenu = new CodeLockScene(this);
			beginTransition(5);
		}
	}

	/**
	 * Stores the current state in killCount and switches to 155. The counter restarts at 0 and
	 * newLineHeight is kept in lineHeight.
	 */
	private void beginTransition(int newLineHeight) {
		killCount = state;
		state = 155;
		resetView(0, 0);
		counter = 0;
		lineHeight = newLineHeight;
	}

	/**
	 * cashDelta and columns record how much money and position changed for the 1085 animation.
	 * When animated, the energy gain is level * 50 * level, for example level 3 -> 450. frameIndex
	 * ends up holding the change actually seen in player.energy.
	 */
	public final void startMove(int moveX, int moveY, boolean animated) {
		int startX = player.getCash();
		int startY = player.position;
		player.move(moveX, moveY);
		cashDelta = player.getCash() - startX;
		columns = player.position - startY;
		animLength = 60;
		if (animated) {
			frameIndex = player.energy;
			player.addEnergy(player.getLevel() * 50 * player.getLevel());
			frameIndex = player.energy - frameIndex;
		}
		animation = 1085;
	}

	public final void placeItem(int slot, int value) {
		player.setSlot(slot, slotValues[0], value);
	}

	public final void applyChoice(int choice) {
		player.choose(choice);
		applyMove(choice);
		switchScreen(501);
	}

	/**
	 * Records the money and rating change under the current counterX and starts animation 1083.
	 */
	public final void applyMove(int move) {
		int savedX = player.getCash();
		int savedY = player.getRating();
		player.apply(counterX, move);
		cashDelta = player.getCash() - savedX;
		deltaZ = player.getRating() - savedY;
		animLength = 60;
		animation = 1083;
	}

	private int bonus = 0;

	int columns;
	int cashDelta;
	int deltaZ;
	private int frameIndex;
	int animLength;

	private String statusText = "";
	private int[] colY;
	private String[] labels;
	private int[] inventory;

	private int itemCount;

}
