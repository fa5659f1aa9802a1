import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Canvas subclass within which the game is displayed.
 * <p>
 * A thread runs the main loop until the application is terminated. This
 * thread handles animation and key processing.
 * 
 * @see Canvas
 */
public final class GameCanvas extends Canvas implements Runnable {
	/** The Midlet that created this instance. */
	private static Midlet midlet;
	
	/** The singleton instance of <code>GameCanvas</code>. */
	private static GameCanvas instance;
	
	/** The time, in milliseconds, at which the main loop was started. */
	private static long startTime;
	
	/** The time, in milliseconds, the application was active and not paused. */
	private static int activeTime;
	
	/** The time, in milliseconds, the application was paused. */
	private static int pausedTime;
	
	/** The total time, in milliseconds, since the main loop was started. */
	private static int totalTime;
	
	/** Indicates if the application is currently paused. */
	private static boolean paused;
	
	/** Indicates if the application is currently running and not halted. */
	private static boolean running;
	
	/**
	 * Indicates if the canvas has been painted since the last tick of
	 * the application thread.
	 */
	private static boolean painted;
	
	/** A flag stored with the options; cleared when a new game starts. */
	private static boolean hintsOn = true;
	
	/**
	 * Indicates if the application has saved progress that can be
	 * continued from the main menu.
	 */
	private static boolean hasProgress;
	
	/**
	 * The index of the last menu item that was selected. This is used
	 * to highlight that item when a menu is shown again.
	 */
	private static int selectedItem;
	
	/** The menu used to draw the loading screen. */
	private static Menu overlayMenu;
	
	/**
	 * The values of the soft keys before the last menu was displayed,
	 * used to restore them when the menu is closed.
	 */
	private static byte[] savedSoftKeys;
	
	/** The sprite of the left soft key, or -1 if none is shown. */
	private static byte leftSoftKey;
	
	/** The sprite of the right soft key, or -1 if none is shown. */
	private static byte rightSoftKey;
	
	/**
	 * The lock shared by the main loop, painting and the key events.
	 */
	private final int[] lock = new int[0];
	
	/**
	 * The time at which a wrong screen width was detected, or -1 if the
	 * width is the expected one. While it is set, the application is
	 * paused and a notice is drawn instead of the current screen.
	 */
	private static int sizeState = -1;
	
	/** A flag stored with the options. */
	private static boolean hardMode = false;
	
	/** The index of the logo that is currently shown. */
	private static byte logoIndex;
	
	/**
	 * The current screen at index 0 and the loading parameters at
	 * indices 1 to 4: the screen to load, the progress, the fade flag
	 * and a marker.
	 */
	private static final int[] state = new int[5],
	
	/** The loading parameters saved by <code>changeState()</code>. */
	savedState = new int[4],
	
	/** The active time at which the current screen was started. */
	stateStartTime = new int[state.length];
	
	/**
	 * Keys pressed and released since the last frame, mapped using
	 * <code>mapKey()</code>, or 2147483642 if none is pending.
	 */
	private static int pendingKeyDown, pendingKeyUp,
	
	/** The handler receiving keys: 1 menu, 2 game, 3 title screen, or -1. */
	keyHandler;

	/** The title screen. */
	private static TitleScreen titleScreen;
	
	/** The sprite sheet containing the interface sprites. */
	private static SpriteSheet interfaceSheet;
	
	/** The cover or logo image that is currently shown. */
	private static Image coverImage;
	
	/** The second menu font. */
	private static BitmapFont largeFont;
	
	/** The font used on menus. */
	private static BitmapFont menuFont;
	
	/** The snapshot used for the screen transition, or null when none is running. */
	private static Image fadeImage;
	
	/** The timestamp of the last screen transition, in milliseconds. */
	private static long fadeStart;
	
	/** The menu or message currently in use. */
	private static Menu menu;
	
	/** The key handler that will be restored after the menu is closed. */
	private static int savedKeyHandler;
	
	/** Flag to restore pause state after menu. */
	private static boolean savedPaused;
	
	/** The sound files that are loaded on the loading screen. */
	private static String[] preloadFiles = {
		"mmenu",
		"win1",
	};
	
	/**
	 * Creates an instance of <code>GameCanvas</code>.
	 */
	GameCanvas(Midlet midlet) {
		this.midlet = midlet;
		instance = this;
	}
	
	/**
	 * Displays the list of stats.
	 * 
	 * @param noFade if true, the fade effect will not be displayed
	 */
	private static void showLevelSelect(boolean noFade) {
		int[] stats = GameWorld.getStatsArray();
		String[] labels = new String[stats.length];
		boolean[] enabled = new boolean[stats.length];
		int[] indices = new int[stats.length];
		for (int i = 0; i < stats.length; i++) {
			labels[i] = GameWorld.getStatLabel(i);
			// When column 3 is 0, only stats still at 0 are enabled. Otherwise a stat stays
			// enabled while it is below column 2.
			if (GameWorld.statTable[i][3] == 0) {
				enabled[i] = stats[i] == 0;
			} else {
				enabled[i] = stats[i] < GameWorld.statTable[i][2];
			}
			indices[i] = i;
		}
		showMenu(22, true, indices, labels, enabled, ResourceLoader.getText(333), noFade);
	}

	/**
	 * Displays a generic menu.
	 * 
	 * @param kind the kind of the menu
	 * @param big if true, the big layout is used
	 * @param values the values of the items in this menu
	 * @param items the items of the menu to be displayed
	 * @param enabled specifies the enabled state of each item
	 * @param title the title of the menu
	 * @param noFade if true, the fade effect will not be displayed
	 */
	private static void showMenu(int kind, boolean big, int[] values, String[] items, boolean[] enabled, String title, boolean noFade) {
		if (menu == null) {
			menu = new Menu(kind, values, items);
		} else {
			menu.clear();
			menu.setItems(values, items);
			menu.setKind(kind);
		}
		menu.setTitle(title);
		menu.setLayout(big ? 8 : 3);
		menu.setSelectedIndex(selectedItem);
		menu.setEnabledItems(enabled);
		openMenu(noFade);
	}

	/** Displays the options menu. */
	private static void showOptions(boolean noFade) {
		String title = ResourceLoader.getText(15);
		showMessage(7, 14, title, "", noFade);
		int[] values = new int[2];
		String[] items = new String[values.length];
		values[0] = GameWorld.isSoundOn() ? 0 : 1;
		items[0] = ResourceLoader.getText(75);
		values[1] = SoundPlayer.isEnabled() ? 1 : 0;
		items[1] = ResourceLoader.getText(9);
		// showMessage() with layout 7 prepares the menu, and then the two toggles replace its
		// items.
		menu.setItems(values, items);
		menu.setSelectedIndex(0);
		menu.setTitle(ResourceLoader.getText(15));
	}
	
	/** Displays the saved games menu. */
	private static void showSavedGames(boolean noFade) {
		int[] values = new int[0];
		String[] names = new String[0];
		for(int i = 0; i < 5; i++) {
			values = ArrayUtil.append(values, GameWorld.getStatValue(i));
			names = ArrayUtil.append(names, GameWorld.getStatName(i));
		}
		/* Sorts the entries by name, stepping back after each swap. */
		for(int i = 0; i < names.length; i++) {
			// Stepping i back by 2 lets the loop's i++ recheck the moved entry against its new
			// predecessor. At i = 1 it drops to -1 and resumes at 0, which the i >= 1 guard skips.
			// For b, c, a: the swap at 2 gives b, a, c, then the swap at 1 gives a, b, c.
			if(i >= 1 && names[i].compareTo(names[i-1]) < 0) {
				// The XOR swap keeps each value paired with its name; it relies on the two indices
				// being different.
				values[i] ^= values[i-1];
				values[i-1] ^= values[i];
				values[i] ^= values[i-1];
				String stmp = names[i];
				names[i] = names[i-1];
				names[i-1] = stmp;
				i -= 2;
			}
		}
		if(menu == null) {
			menu = new Menu(21, values, names);
		} else {
			menu.clear();
			menu.setItems(values, names);
			menu.setKind(21);
		}
		if (values.length > 0) {
			menu.setLayout(6);
		} else {
			menu.setLayout(2);
			menu.setItems(null, null);
			menu.setText(ResourceLoader.getText(70));
		}
		ScoreKeeper.load();
		menu.setEnabledItems(ScoreKeeper.getUsedSlots());
		menu.setTitle(ResourceLoader.getText(65));
		openMenu(noFade);
	}
	
	/** Sets up a new game. */
	private static void startGame()
	{
		GameWorld.setScore(0);
		GameWorld.setCoins(150);
		GameWorld.deleteAllStores();
		GameWorld.setCameraPos(0, 0);
		hintsOn = false;
		hasProgress = true;
		// Saved before loading, so the new progress and the cleared hints flag are stored even if
		// the game is left during loading.
		saveGame();
		changeState((short)5, true, true);
	}

	/**
	 * Switches to the loading screen, which then loads the new state.
	 * 
	 * @param newState the new state
	 * @param fade if true, a fade effect will be displayed now and after
	 * the loading is finished
	 * @param saveState not used
	 */
	private static void changeState(short newState, boolean fade, boolean saveState) {
		if (fade) {
			startFade();
		}
		setScreen(2);
		/* Save the loading parameters so they can be restored after the new state is loaded. */
		System.arraycopy(state, 1, savedState, 0, savedState.length);
		state[1] = newState;
		state[2] = 0;
		state[3] = fade ? 0 : 1;
		state[4] = 1;
	}
	
	/**
	 * Advances a loading operation.
	 * 
	 * @param state the state being loaded
	 * @param progress the progress
	 * @return the new progress
	 */
	private final int advance(int state, int progress) {
		switch (state) {
		case 3: /* title screen resources */
			switch (progress) {
			case 15:
				menuFont = new BitmapFont("font_menu.obj", "font_menu.png", false, true);
				break;
			case 35: {
				int count = 7;
				if (hasProgress) {
					count++;
				}
				String[] items = new String[count];
				int idx = 0;
				int[] values = new int[items.length];
				if (hasProgress) {
					values[0] = 10;
					idx++;
					items[0] = ResourceLoader.getText(values[0]);
				}
				values[idx] = 11;
				// items[idx] is evaluated before the argument, so both arrays use the same idx,
				// and the increment takes effect for the next pair. With saved progress there are
				// 8 entries, otherwise 7.
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 333;
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 65;
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 15;
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 16;
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 17;
				items[idx] = ResourceLoader.getText(values[idx++]);
				values[idx] = 19;
				items[idx] = ResourceLoader.getText(values[idx]);
				titleScreen = new TitleScreen(1, items, values, 240, menuFont);
				break;
			}
			case 55:
				coverImage = null;
				coverImage = ResourceLoader.loadImage("cover.png", true);
				break;
			case 70:
				/* Force loading the stats table. */
				GameWorld.getStatsArray();
				break;
			}
			break;
		case 5: /* game */
			// The viewport and score keeper are set up on the first step only. Every step then
			// passes its progress to GameWorld.setScreen().
			if (progress < 1) {
				GameWorld.setViewport(0, 0, 240, 320);
				ScoreKeeper.reset();
			}
			GameWorld.setScreen(progress);
			break;
		case 9: /* initial resources */
			switch (progress) {
			case 15:
				SoundPlayer.reserve(preloadFiles.length);
				for (int i = 0; i < preloadFiles.length; i++) {
					SoundPlayer.load("/" + preloadFiles[i], 0, (i == 0 ? -1 : 1));
				}
				preloadFiles = null;
				break;
			}
			/* From 20 on, the title screen is loaded as part of this one. */
			if (progress >= 20) {
				int p = MathUtil.wrap(progress - 20, 80);
				// Title steps run when p, rounded down to a multiple of 5, hits 15, 35, 55 or 70.
				// With p = 15 the font is loaded and advance(3, 15) returns 20, so next is 40.
				int next = 20 + MathUtil.min(80, advance(3, p - p % 5));
				// Forces the progress to grow by at least 1 per call, so this screen can never
				// stall below 100.
				if (next <= progress) {
					next++;
				}
				if (next > 100) {
					next = 100;
				}
				return next;
			}
			break;
		}
		// Steps of 5 from 0 land exactly on 100, the value at which the main loop stops calling
		// advance() and holds the screen for 1500 ms before switching.
		if (progress < 96) {
			progress += 5;
		}
		return progress;
	}

	/**
	 * Sets a new screen.
	 * 
	 * @param screen the new screen
	 */
	private static void setScreen(int screen) {
		if (menu != null && menu.isVisible()) {
			menu.clear();
			paused = false;
		}
		// Pending keys are flushed as releases to the old handler before its resources are torn
		// down below.
		resetPending();
		switch (state[0]) {
		case 3:
			titleScreen.dispose();
			titleScreen = null;
			coverImage = null;
			ResourceLoader.unloadImage("cover.png");
			break;
		case 5:
			GameWorld.releaseResources();
			ScoreKeeper.close();
			break;
		}
		SoundPlayer.stopAll();
		state[0] = screen;
		// Screen timers, such as the 2000 ms logo delay and the 1500 ms loading hold, count from
		// here.
		stateStartTime[0] = activeTime;
		GameCanvas.setSoftKeys((byte) -1, (byte) -1);
		switch (screen) {
		case 1:
			logoIndex = 0;
			loadLogo();
			return;
		case 3:
			GameCanvas.setSoftKeys((byte) 10, (byte) -1);
			resetPending();
			keyHandler = 3;
			setSoundEnabled(SoundPlayer.isEnabled());
			return;
		case 5:
			selectedItem = 0;
			resetPending();
			keyHandler = 2;
			GameWorld.start(activeTime);
			return;
		case 9:
			// Screen 9 is reached only through the loading screen. Once loaded, it hands over to
			// the title screen at once.
			setScreen(3);
			return;
		case 500:
			showMessage(1, 11, null, ResourceLoader.getText(30), false);
			break;
		}
	}

	/**
	 * Displays a generic message.
	 * 
	 * @param layout the layout of the menu
	 * @param type the type of the menu
	 * @param title the title of the menu
	 * @param message the message of the menu, used by layouts 1 and 2
	 * @param noFade if true, the fade effect will not be displayed
	 */
	private static void showMessage(int layout, int type, String title, String message, boolean noFade) {
		if (menu == null) {
			menu = new Menu();
		} else {
			menu.clear();
		}
		menu.setKind(type);
		menu.setLayout(layout);
		menu.setTitle(title);
		switch (layout) {
		case 1:
		case 2:
			menu.setText(message);
			break;
		}
		openMenu(noFade);
	}

	/**
	 * Shows a menu and pauses the app.
	 * 
	 * @param noFade if true, the fade effect will not be displayed
	 */
	private static void openMenu(boolean noFade) {
		if (!noFade) {
			startFade();
		}
		menu.setTime(totalTime);
		// Saved before resetPending(), which sets keyHandler to -1. handleKeyInput() restores
		// these values when the menu closes.
		savedKeyHandler = keyHandler;
		savedPaused = paused;
		paused = true;
		savedSoftKeys = new byte[] {leftSoftKey, rightSoftKey};
		resetPending();
		keyHandler = 1;
		setSoftKeys((byte) 10, menu.isHintShown() ? (byte) 10 : (byte) 94);
	}

	/**
	 * Main loop: updates the current screen, handles the pending keys and
	 * waits for each repaint.
	 */
	public final void run() {
		painted = true;
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		resetPending();
		painted = true;
		running = true;
		paused = false;
		startTime = System.currentTimeMillis();
		activeTime = 0;
		pausedTime = 0;
		totalTime = 0;
		while (running) {
			if (painted) {
				long curTime = System.currentTimeMillis();
				synchronized (lock) {
					/* Update the elapsed time, update the state. */
					int dt = (int)(System.currentTimeMillis() - startTime - totalTime);
					totalTime += dt;
					// Time spent in menus, in transitions or in a gap over 2000 ms goes to
					// pausedTime, so activeTime, which drives the game and screen timers, stands
					// still. A gap that long is handled as if the canvas had been hidden.
					if (paused || fadeImage != null || dt > 2000) {
						if (dt > 2000) {
							hideNotify();
						}
						pausedTime += dt;
					} else {
						activeTime += dt;
					}
					// A transition lasts 450 ms. Until then no state update runs, and
					// handleKeyInput() drops keys.
					if (fadeImage != null && totalTime - fadeStart > 450L) {
						fadeImage = null;
					}
					if (fadeImage == null) {
						switch (state[0]) {
						case 0:
							setScreen(1);
							break;
						case 1: {
							// While the logos are shown, state[1] serves as a flag that the shared
							// resources were created, since no loading is in progress.
							if (state[1] == 0) {
								/* Create singleton resources. */
								ResourceLoader.loadIfNeeded(interfaceSheet = ResourceLoader.loadSheet("interface.obj", "interface.png"));
								largeFont = new BitmapFont("font_menu2.obj", "font_menu2.png", false, true);
								menu = new Menu();
								overlayMenu = new Menu();
								overlayMenu.setLayout(4);
								/* Load the texts. */
								ResourceLoader.loadStrings("it" + ".str");
								sizeChanged(getWidth(), getHeight());
								state[1] = 1;
							} else if (activeTime - stateStartTime[0] > 2000) {
								// Each logo stays for 2000 ms of active time. After the fourth
								// (indices 0 to 3), the saved options are read.
								if (++logoIndex >= 4) {
									/* Load saved parameters. */
									RecordStore rs = null;
									try {
										rs = RecordStore.openRecordStore("fr98a3fltfgh_55a", false, RecordStore.AUTHMODE_PRIVATE, false);
										if (rs != null && rs.getNumRecords() > 0) {
											byte[] data = rs.getRecord(1);
											DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
											// Field order must match saveGame(): four booleans,
											// then coins, floor and score. A missing store or a
											// short record is ignored. Fields read before the
											// failure keep their new values, and the rest keep
											// their defaults.
											hardMode = dis.readBoolean();
											SoundPlayer.setEnabled(dis.readBoolean());
											hintsOn = dis.readBoolean();
											hasProgress = dis.readBoolean();
											GameWorld.setCoins(dis.readInt());
											GameWorld.setFloor(dis.readInt());
											GameWorld.setScore(dis.readInt());
										}
									} catch (Exception e) {
									} finally {
										if (rs != null) {
											try {
												rs.closeRecordStore();
											} catch (RecordStoreException e) {
											}
										}
									}

									setScreen(500);
								} else {
									stateStartTime[0] = activeTime;
									loadLogo();
								}
							}
							break;
						}
						/* Progressive loading of the game data. */
						case 2: {
							if (state[2] < 100) {
								state[2] = advance(state[1], state[2]);
							} else if (activeTime - stateStartTime[0] > 1500) {
								// Read before the restore below overwrites state[1] and state[3] with
								// the saved loading parameters.
								int newState = state[1];
								boolean fade = state[3] == 0;
								System.arraycopy(savedState, 0, state, 1, savedState.length);
								if (fade) {
									startFade();
								}
								setScreen(newState);
							}
							break;
						}
						/* Computes the state of the game world. */
						case 5: {
							if (GameWorld.update(activeTime)) {
								if (GameWorld.getLives() != 0) {
									// Saved before the floor is advanced, so the store holds the
									// floor just completed.
									saveGame();
									GameWorld.setFloor(GameWorld.getFloor() + GameWorld.getLives());
									changeState((short)5, true, true);
								} else {
									changeState((short)3, true, true);
								}
							}
							break;
						}
						case 500: {
							if (menu != null && !menu.isDone()) {
								break;
							}
							changeState((short)9, false, true);
							break;
						}
						}

						// Polled every frame as well as through the platform callback, so the
						// wrong-width notice follows the current width.
						sizeChanged(getWidth(), getHeight());
					}
					
					// Only the last press and the last release since the previous frame survive,
					// because keyPressed() overwrites an earlier one. 2147483642 means no key.
					if (pendingKeyDown != 2147483642 || pendingKeyUp != 2147483642) {
						handleKeyInput(pendingKeyDown, pendingKeyUp);
						pendingKeyUp = 2147483642;
						pendingKeyDown = 2147483642;
					}
					painted = false;
				}
				repaint();

				/* Wait for paint() to finish, checking again every 35 ms. */
				synchronized (lock) {
					// The 35 ms timeout makes the loop recheck painted even without a notify.
					// paint() sets it and calls notifyAll().
					while (!painted) {
						try {
							lock.wait(35L);
						} catch (InterruptedException ie) {/* Do nothing. */}
					}
				}
			}
		}

		/* Cleanup. */
		setScreen(0);
		if (overlayMenu != null) {
			overlayMenu.dispose();
			overlayMenu = null;
		}
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
		
		ScoreKeeper.close();
		
		ResourceLoader.release(largeFont.data);
		largeFont = null;

		savedSoftKeys = null;
		fadeImage = null;
		try {
			// Falls back to notifyDestroyed() if destroyApp() throws.
			midlet.destroyApp(true);
		} catch (Throwable t) {
			try {
				midlet.notifyDestroyed();
			} catch (Throwable t2) {}
		}
	}
	
	/**
	 * Handle user input according to the current key handler.
	 * 
	 * @param down the key that was pressed
	 * @param up the key that was released
	 */
	private static void handleKeyInput(int down, int up)
	{
		if (fadeImage != null) {
			return;
		}
		if (sizeState >= 0) {
			return;
		}
		switch (keyHandler) {
		case 1: {
			Menu activeMenu = menu;
			int key = down;
			if (key == '*') {
				key = -6;
			} else if (key == '#') {
				key = -7;
			}
			menuKeys: switch (key) {
			case -7:
			case -6:
			case Canvas.KEY_NUM5: {
				if (key == -7) {
					activeMenu.tick(totalTime);
				} else {
					activeMenu.handleSelect(totalTime, true);
				}
				resetPending();
				int kind = menu.getKind();
				byte result = menu.result();
				int value = menu.getChosen();
				int selectedIndex = menu.getSelectedIndex();
				// The saved handler, pause flag and soft keys are restored before dispatching,
				// because the actions below may open another menu, which saves these values again.
				int restoredHandler = savedKeyHandler;
				resetPending();
				GameCanvas.keyHandler = restoredHandler;
				paused = savedPaused;
				GameCanvas.setSoftKeys(savedSoftKeys[0], savedSoftKeys[1]);
				savedSoftKeys = null;
				switch (kind) {
				case 1:
					if (result == 0) {
						startGame();
					}
					break;
				case 3:
					// A negative result becomes value 10, which no case below handles, so the
					// pause menu simply closes.
					if (result < 0) {
						value = 10;
					}
					selectedItem = selectedIndex;
					switch (value) {
					case 15:
						showOptions(true);
						break;
					case 16:
						showMessage(2, 20, ResourceLoader.getText(16), GameWorld.getHelpText(), true);
						break;
					case 20:
						showMessage(1, 6, null, ResourceLoader.getText(14), true);
						break;
					case 65:
						showSavedGames(true);
						break;
					case 72:
						GameWorld.pauseDialog();
						break;
					case 99:
						showMessage(2, 0, ResourceLoader.getText(99), GameWorld.getStatusText(), true);
						break;
					case 333:
						showLevelSelect(true);
						break;
					}
					break;
				case 6:
					if (result == 0) {
						saveGame();
						changeState((short)3, false, true);
						break menuKeys;
					}
					break;
				case 11:
					SoundPlayer.setEnabled(result == 0);
					SoundPlayer.refresh();
					break;
				case 12:
					if (result == 0) {
						running = false;
					}
					break;
				case 21:
					ScoreKeeper.save();
					break;
				case 22:
					if (result != 0) {
						if (state[0] == 5) {
							showPauseMenu(GameWorld.isInDialog(), true);
						}
						break;
					}
					String text = GameWorld.getStatInfo(selectedIndex);
					showMessage(2, 23, GameWorld.getStatLabel(selectedIndex), text, true);
					menu.setSelectedIndex(selectedIndex);
					break;
				case 23:
					showLevelSelect(true);
					menu.setSelectedIndex(selectedIndex);
					break;
				}
				
				// During a game, closing any menu other than the pause menu brings the pause menu
				// back.
				if (state[0] == 5 && menu.getKind() != 3 && menu.isDone()) {
					showPauseMenu(GameWorld.isInDialog(), true);
					break;
				}
				if (menu != null && menu.isDone()) {
					menu.setTime(totalTime);
					startFade();
					menu.tick(totalTime);
				}
				break;
			}
			case Canvas.KEY_NUM2:
				activeMenu.handleScroll(false, totalTime);
				break;
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM6:
				activeMenu.moveCursor();
				break;
			case Canvas.KEY_NUM8:
				activeMenu.handleScroll(true, totalTime);
				break;
			}
			
			/* Check if the options menu was changed. */
			if (menu.getKind() == 14) {
				boolean value;
				// Applied on every key while the options menu is open. Item 0 uses 0 for sound on,
				// and item 1 uses nonzero for enabled, matching how showOptions() filled them.
				if ((value = (menu.itemState(0) == 0)) != GameWorld.isSoundOn()) {
					GameWorld.setSoundOn(value);
				}
				setSoundEnabled(menu.itemState(1) != 0);
				return;
			}
			break;
		}
		case 2:
			GameWorld.onPointer(down, up);
			return;
		case 3:
			switch (down) {
			case -6:
			case Canvas.KEY_NUM5: {
				int row = titleScreen.getRow();
				int cmd = titleScreen.getColumn();
				switch (row) {
				case 1:
					switch (cmd) {
					case 10:
						changeState((short)5, true, true);
						return;
					case 11:
						if (hasProgress) {
							showMessage(1, 1, "", ResourceLoader.getText(12), false);
							return;
						}
						startGame();
						return;
					case 15:
						showOptions(false);
						return;
					case 16:
						showMessage(2, 0, ResourceLoader.getText(16), ResourceLoader.getText(28), false);
						return;
					case 17: {
						String aboutText = ArrayUtil.replace(ResourceLoader.getText(18), '$', midlet.getAppProperty("MIDlet-Version"));
						int nameIndex = aboutText.indexOf("{appName}");
						if (nameIndex >= 0) {
							String left = nameIndex == 0 ? "" : aboutText.substring(0, nameIndex);
							String right = aboutText.substring(nameIndex + "{appName}".length());
							aboutText = left + ResourceLoader.getText(31) + right;
						}
						showMessage(2, 0, ResourceLoader.getText(17), aboutText, false);
						return;
					}
					case 19:
						showMessage(1, 12, null, ResourceLoader.getText(13), false);
						return;
					case 65:
						showSavedGames(false);
						return;
					case 333:
						showLevelSelect(false);
						return;
					default:
						return;
					}
				default:
					return;
				}
			}
			case Canvas.KEY_NUM4:
				titleScreen.press(false, activeTime - stateStartTime[0]);
				return;
			case Canvas.KEY_NUM6:
				titleScreen.press(true, activeTime - stateStartTime[0]);
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Creates and displays the pause menu.
	 * 
	 * @param showHelp if true, the item 72 is shown
	 * @param noFade if true, the fade effect will not be displayed
	 */
	public static final void showPauseMenu(boolean showHelp, boolean noFade) {
		// Seven fixed commands, plus 72 when showHelp is set. The order here is the order on
		// screen, and the values are dispatched in handleKeyInput().
		int commandCount = 6 + 1;
		int index = 0;
		if (showHelp) {
			commandCount++;
		}
		int[] values = new int[commandCount];
		String[] items = new String[values.length];
		items[index] = ResourceLoader.getText(values[index] = 10);
		index++;
		items[index] = ResourceLoader.getText(values[index] = 99);
		index++;
		if (showHelp) {
			items[index] = ResourceLoader.getText(values[index] = 72);
			index++;
		}
		items[index] = ResourceLoader.getText(values[index] = 333);
		index++;
		items[index] = ResourceLoader.getText(values[index] = 65);
		index++;
		items[index] = ResourceLoader.getText(values[index] = 15);
		index++;
		items[index] = ResourceLoader.getText(values[index] = 16);
		index++;
		items[index] = ResourceLoader.getText(values[index] = 20);
		if (!noFade) {
			startFade();
		}
		showMenu(3, false, values, items, null, null, noFade);
	}

	/**
	 * A callback method invoked when a key is pressed.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (lock) {
			pendingKeyDown = mapKey(keyCode);
		}
	}

	/**
	 * Invoked when a key is released.
	 */
	protected final void keyReleased(int keyCode) {
		synchronized (lock) {
			pendingKeyUp = mapKey(keyCode);
		}
	}

	/**
	 * Passes the pending keys as released, clears them and detaches the
	 * key handler.
	 */
	private static void resetPending() {
		if (pendingKeyDown != 2147483642) {
			handleKeyInput(2147483642, pendingKeyDown);
			pendingKeyDown = 2147483642;
		}
		if (pendingKeyUp != 2147483642) {
			handleKeyInput(2147483642, pendingKeyUp);
			pendingKeyUp = 2147483642;
		}
		keyHandler = -1;
	}

	/**
	 * Paints the frame prepared by the main loop.
	 * 
	 * @param g the <code>Graphics</code> object used for rendering the screen.
	 */
	public final void paint(Graphics g) {
		synchronized (lock) {
			// Draws only the frame the main loop prepared. Repaint requests between frames find
			// painted already true and draw nothing.
			if (!painted) {
				g.translate(0, 0);
				g.setClip(0, 0, 240, 320);
				drawState(g, state[0]);

				/* Draw soft keys. */
				if (interfaceSheet != null && fadeImage == null) {
					if (leftSoftKey != -1) {
						// Soft key sprites sit in the bottom corners, 1 pixel from the edge, so y
						// is 319 minus the sprite height.
						Painter.drawSprite(g, interfaceSheet, leftSoftKey, false, 1, 319 - interfaceSheet.frames[leftSoftKey].height);
					}
					if (rightSoftKey != -1) {
						Painter.drawSprite(g, interfaceSheet, rightSoftKey, false, 239 - interfaceSheet.frames[rightSoftKey].width, 319 - interfaceSheet.frames[rightSoftKey].height);
					}
				}

				/* If the screen has the wrong size, draw a notice over everything. */
				if (sizeState >= 0) {
					g.setColor(0);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					Painter.reset();
					if (menuFont != null) {
						int width = Math.min(getWidth(), getHeight()) - 5 - 5;
						String[] lines;
						// Text height is capped at 110 pixels and centered vertically. The width
						// leaves a 5-pixel margin on each side.
						int textHeight = MathUtil.min((lines = menuFont.wrap(ResourceLoader.getText(0), width)).length * menuFont.lineHeight, 110);
						int y = getHeight() - textHeight >> 1;

						g.setColor(255, 255, 255);
						g.fillRect(0, getHeight() / 2 - menuFont.lineHeight * lines.length, getWidth(), menuFont.lineHeight * lines.length << 1);
						Painter.drawText(g, lines, 5, y, width, textHeight, menuFont, 0, true, null);
					}
				}
				painted = true;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Draws a state to a graphics instance.
	 * 
	 * @param g the <code>Graphics</code> object used for rendering the screen.
	 * @param state the state to be drawn
	 */
	private static void drawState(Graphics g, int state) {
		switch (state) {
		case 1:
			drawBackground(g, false);
			// The shift binds after the subtraction, so this centers the image. For example, a
			// 200-pixel-wide image lands at x 20.
			g.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 320 - coverImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			break;
		case 3:
			g.drawImage(coverImage, 240 - coverImage.getWidth() >> 1, 320 - coverImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			titleScreen.draw(g, 240 - titleScreen.contentWidth() >> 1, 310 - titleScreen.contentHeight(), activeTime - stateStartTime[0]);
			break;
		case 2:
			drawMenu(g, GameCanvas.state[2]);
			break;
		case 5:
			GameWorld.paint(g);
			break;
		case 500:
			drawBackground(g, true);
			break;
		}

		/* Draw menus. */
		if (menu != null && menu.isVisible()) {
			menu.render(g, totalTime);
		}

		/* Draw transition. */
		if (fadeImage != null) {
			int cellWidth = MathUtil.interpolate(totalTime, fadeStart, 24, 0, 450);
			int cellHeight = MathUtil.interpolate(totalTime, fadeStart, 32, 0, 450);
			// Each 24 by 32 cell of the snapshot shrinks toward its center over 450 ms, revealing
			// the new frame underneath. (24 - w) >> 1 centers the cell, since >> binds after -.
			int offX = 24 - cellWidth >> 1;
			int offY = 32 - cellHeight >> 1;
			for (int y = 0; y < 320; y += 32) {
				for (int x = 0; x < 240; x += 24) {
					g.setClip(x + offX, y + offY, cellWidth, cellHeight);
					g.drawImage(fadeImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Draws the loading screen.
	 * 
	 * @param g the <code>Graphics</code> object used for rendering the screen.
	 * @param progress the current progress
	 */
	public static void drawMenu(Graphics g, int progress) {
		overlayMenu.setSelectedIndex(progress);
		overlayMenu.render(g, totalTime);
	}

	/**
	 * Maps a key to the corresponding number key where possible.
	 * 
	 * @param keyCode the key to be mapped
	 * @return the mapped value
	 */
	private final int mapKey(int keyCode) {
		// Number keys, '#', '*', -6 and -7 pass through unchanged, so the menu code can map '*'
		// and '#' to -6 and -7.
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == '#' || keyCode == '*' || keyCode == -6 || keyCode == -7) {
			return keyCode;
		}
		try {
			/* Map the game action of the key, if any. */
			switch (keyCode = getGameAction(keyCode)) {
			case Canvas.UP:
				keyCode = Canvas.KEY_NUM2;
				break;
			case Canvas.LEFT:
				keyCode = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				keyCode = Canvas.KEY_NUM6;
				break;
			case Canvas.DOWN:
				keyCode = Canvas.KEY_NUM8;
				break;
			case Canvas.FIRE:
				keyCode = Canvas.KEY_NUM5;
				break;
			}
		} catch (Throwable t) {}
		return keyCode;
	}

	/**
	 * Called when the canvas is shown.
	 */
	protected final void showNotify() {
		setSoundEnabled(SoundPlayer.isEnabled());
	}

	/**
	 * Called when the canvas is hidden; pauses the game.
	 */
	protected final void hideNotify() {
		// Only the in-game state gets the pause menu, and only if no menu is open. Sound stops in
		// every state.
		synchronized (lock) {
			switch (state[0]) {
			case 5:
				if (menu == null || menu.isDone()) {
					showPauseMenu(false, true);
				}
				break;
			}
		}
		SoundPlayer.stopAll();
	}

	/**
	 * Sets a flag so that the application will exit.
	 */
	static void stopRunning() {
		running = false;
	}

	/**
	 * Gets a value indicating if the application is currently running.
	 * 
	 * @return true while the main loop runs
	 */
	static boolean isRunning() {
		return running;
	}
	
	/** Saves the data of the current session. */
	public static void autoSave() {
		saveGame();
	}

	/**
	 * Saves the options and the progress.
	 */
	private static void saveGame() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeBoolean(hardMode);
			dos.writeBoolean(SoundPlayer.isEnabled());
			dos.writeBoolean(hintsOn);
			dos.writeBoolean(hasProgress);
			dos.writeInt(GameWorld.getCoins());
			dos.writeInt(GameWorld.getFloor());
			dos.writeInt(GameWorld.getScore());
		} catch (IOException e) {}
		ArrayUtil.writeStore(baos.toByteArray(), "fr98a3fltfgh_55a");
		GameWorld.saveStats();
	}
	
	/**
	 * Fills the screen with a plain background.
	 * 
	 * @param g the <code>Graphics</code> object used for rendering the screen.
	 * @param night if true, the background is dark
	 */
	private static void drawBackground(Graphics g, boolean night) {
		g.setColor(night ? 0x010204 : 0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
	}

	/**
	 * Sets the sprites of the soft keys.
	 * 
	 * @param left the sprite of the left soft key, or -1
	 * @param right the sprite of the right soft key, or -1
	 */
	public static void setSoftKeys(byte left, byte right) {
		leftSoftKey = left;
		rightSoftKey = right;
	}
	
	/**
	 * Hides both soft keys.
	 */
	public static void resetSoftKeys() {
		GameCanvas.setSoftKeys((byte) -1, (byte) -1);
	}

	/**
	 * Called when the screen size is changed. Any width other than 240
	 * pauses the application and shows a notice.
	 * 
	 * @param w the screen width
	 * @param h the screen height
	 */
	protected final void sizeChanged(int w, int h) {
		int oldSizeState = sizeState;
		// Holds the totalTime at which the width first went wrong and keeps it while the width
		// stays wrong. It becomes -1 once the width is 240 again.
		sizeState = w != 240 ? sizeState < 0 ? totalTime : sizeState : -1;
		if (sizeState >= 0 && !paused) {
			hideNotify();
		}
		// Leaving the wrong-width state restarts the sound that hideNotify() stopped.
		if (oldSizeState >= 0 && sizeState < 0) {
			setSoundEnabled(SoundPlayer.isEnabled());
		}
	}
	
	/** Loads the image of the current logo. */
	private static void loadLogo() {
		coverImage = null;
		coverImage = ResourceLoader.loadImage("logo_thq" + logoIndex + ".png", false);
	}

	/**
	 * Gets the sprite of the left soft key.
	 * 
	 * @return the sprite index, or -1
	 */
	public static byte getLeftSoftKey() {
		return leftSoftKey;
	}
	
	/**
	 * Gets the sprite of the right soft key.
	 * 
	 * @return the sprite index, or -1
	 */
	public static byte getRightSoftKey() {
		return rightSoftKey;
	}

	/**
	 * Starts a transition from a snapshot of the current screen.
	 */
	public static void startFade() {
		fadeStart = totalTime;
		// Takes a snapshot of the current state, drawn before the state changes. Callers must
		// start the fade first, as changeState() does before setScreen().
		fadeImage = Image.createImage(240, 320);
		Graphics g = fadeImage.getGraphics();
		drawState(g, state[0]);
	}

	/**
	 * Enables or disables the sound and starts the menu track on the
	 * title screen.
	 */
	private static void setSoundEnabled(boolean enabled) {
		SoundPlayer.setEnabled(enabled);
		if (enabled) {
			// Only the title screen plays a track. Elsewhere, enabling the sound still stops
			// everything.
			switch (state[0]) {
			case 3:
				SoundPlayer.playTrack(0);
				return;
			default:
				SoundPlayer.stopAll();
				return;
			}
		}
		SoundPlayer.stopAll();
	}

	public static int getPanelWidth() {
		return 80 * 2;
	}
	
	public static int getPanelHeight() {
		return 80;
	}
	
	public static int getRowHeight() {
		return 96 + 5 + 5;
	}
}
