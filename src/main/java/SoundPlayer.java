/*
 * Runs a fixed 360x600 full-screen game canvas on one thread: run() advances the current screen,
 * handles touch and key input, then asks for a repaint and waits for paint() before the next step.
 * The screens go from logos to a sound question, then the main menu and the game. setScreen sends
 * a screen change through a loading screen that calls stepProgress in increments. pushMenu opens a
 * dialog and saves menuMode, the pause flag and the cursor; dispatch restores them and acts on the
 * result code. Key callbacks, touch callbacks and painting share the lock array, and a few
 * settings persist in one record-store record.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SoundPlayer extends FullCanvas implements Runnable {

	//	tela inicial
	private static final byte SCREEN_INIT				= 0;

	//	logos
	private static final byte SCREEN_LOGOS				= 1;
	private static final byte SCREEN_LOADING			= 2;

	//	menu principal
	private static final byte SCREEN_MAIN_MENU			= 3;

	//	Tela do jogo
	private static final byte SCREEN_GAME				= 5;
	private static final byte SCREEN_TEST				= 9;

	/**
	 * Asks whether to enable sound; the yes/no answer comes back to dispatch as command 11.
	 */
	private static final short SCREEN_SOUND_QUESTION	= 500;

	/**
	 * Compared with dialog.getId(), while DIALOG_YES_NO is a NotebookPanel mode, so the shared
	 * value 1 does not clash.
	 */
	private static final byte DIALOG_MAIN_MANU			= 1;

	private static final byte DIALOG_YES_NO				= 1;
	private static final byte DIALOG_TEXT				= 2;

	/**
	 * Positions in the options list built by showOptionsMenu.
	 */
	private static final byte IDX_CONTROLS	= 0;
	private static final byte IDX_MUSIC		= 1;

	//	cursor do mouse
	private static final byte NO_CURSOR			= -1;

	//	valor que indica que nao ha tecla pendente
	private static final int NO_KEY				= 2147483642;

	/**
	 * The startup read in run() and saveRecord must both use this name, or saved settings are not
	 * found.
	 */
	private static final String RECORD_STORE_NAME = "fr98a3fltfgh_55a";

	private static Midlet midlet;
	private static SoundPlayer instance;
	/**
	 * Monitor shared by the run loop, key, pointer and visibility callbacks and paint; it also
	 * carries the frame handshake through wait and notifyAll.
	 */
	private final int[] lock					=	new int[0]; // objeto de sincronizacao

	/**
	 * elapsed counts real milliseconds since startTime; gameTime moves at 85% of that only while
	 * unpaused and no transition runs, and logicTime takes the remainder.
	 */
	private static long startTime;
	private static int gameTime;
	private static int logicTime;
	private static int elapsed;
	/**
	 * -1 while the width is 360, otherwise the elapsed value at which the width first changed.
	 */
	private static int orientation			= -1;
	/**
	 * frameReady is false from the end of a logic step until paint has drawn that step.
	 */
	private static boolean paused, running, frameReady;
	private static boolean hasSave			= false;

	private static boolean hintsOn			= true;
	private static boolean introDone;
	private static byte logoIndex;

	/**
	 * Slot 0 is the current screen; during loading, slot 1 is the target, slot 2 the progress (0
	 * to 100) and slot 3 is 0 when a fade is wanted; on the logos screen slot 1 marks whether
	 * setup has run.
	 */
	private static final int[] screenState		=	new int[5];
	private static final int[] savedScreenState	=	new int[4];
	/**
	 * stateTime[0] is gameTime when the current screen was entered; logo timing, the loading delay
	 * and dialog animation measure from it.
	 */
	private static final int[] stateTime		=	new int[screenState.length];

	/**
	 * Hold the last mapped key per frame, or NO_KEY; a second press before the loop runs
	 * overwrites the first.
	 */
	private static int pendingKeyDown;
	private static int pendingKeyUp;

	/**
	 * menuMode chooses the handleKey branch: 1 overlay menu, 2 game, 3 main menu, -1 (set by
	 * flushPending) ignores input.
	 */
	private static int savedMode;
	private static int menuMode;

	private static Dialog dialog;

	private static SpriteEntry tileset;

	private static Image coverImage;

	/**
	 * Loaded into Audio slots in this order; slot 0 is what setSoundEnabled plays on the main
	 * menu.
	 */
	private static final String[] resourceNames = {
			"mmenu",
			"win1"
	};

	private static TextFont fontMenu2, fontMenu;
	private static Image fadeImage;
	private static long fadeStart;

	//
	//	Menu
	//
	private static NotebookPanel menu;
	private static NotebookPanel overlay;
	private static boolean savedPaused;
	/**
	 * Selected row and scroll position per menu depth, so a list reopened at the same depth
	 * returns to where it was; the stats list sits one level deeper than the pause list.
	 */
	private static int[] menuIds			= new int[4];
	private static int[] menuArgs			= new int[4];
	private static int menuDepth;

	/**
	 * Set by pushMenu and consumed by dispatch, so each dispatch must follow a pushMenu.
	 */
	private static byte[] savedCursor;
	private static byte cursorX;
	private static byte cursorY;

	/**
	 * Only stores the references; nothing happens until run() is started on a thread.
	 */
	SoundPlayer(Midlet midlet) {
		SoundPlayer.midlet = midlet;
		instance = this;
	}

	/**
	 * Closes the current menu action: restores the mode, pause flag and cursor saved by pushMenu,
	 * then acts on the command code that opened the menu, using the result, the selected item's id
	 * and the list position.
	 */
	private static void dispatch(int command, int result, int itemId, int selectedIndex, int scrollIndex) {

		// command tem o ID do comando original.

		final int mode = savedMode;
		// menuMode is read into a local first; flushPending sends leftover keys through handleKey
		// under the old mode and then sets it to -1.
		flushPending();
		menuMode = mode;

		paused = savedPaused;
		setCursor(savedCursor[0], savedCursor[1]);
		savedCursor = null;

		boolean closeScores = false;

		switch (command) {

			// New-game confirmation; result 0 is the yes answer.
			case 1:
				if (result == 0) {
					startNewGame();
				}
			break;

			case 3:
				// A negative result means the pause list was closed without a choice; it is
				// treated as item 10, which has no case below, so the game simply resumes.
				if (result < 0) {
					itemId = 10;
				}

				// Stores the pause list position at this depth so showList can restore it when the
				// list is reopened.
				menuIds[menuDepth] = selectedIndex;
				menuArgs[menuDepth] = scrollIndex;

				switch (itemId) {
					case 15:
						showOptionsMenu(true);
					break;

					case 16:
						showMenu(DIALOG_TEXT, 20, ResourceLoader.getString(16), Settings.getHelpText(), true);
					break;

					case 20:
						showMenu(DIALOG_YES_NO, 6, null, ResourceLoader.getString(14), true);
					break;

					case 65:
						showScoreList(true);
					break;

					case 72:
						Settings.showStatistics();
					break;

					case 99:
						showMenu(DIALOG_TEXT, 0, ResourceLoader.getString(99), Settings.getCreditsText(), true);
					break;

					case 333:
						// Stats get their own depth slot so their selection does not overwrite the
						// pause list's.
						++menuDepth;
						showStatsMenu(true);
					break;
				}
			break;

			// Quit-to-menu confirmation: saves the game state and the record, then leaves through
			// the loading screen; the return skips the pause-menu reopening below.
			case 6:
				if (result == 0) {
					Settings.storeGameState();
					saveRecord();
					setScreen(SCREEN_MAIN_MENU, false, true);
					return;
				}
			break;

			// Sound question answer: result 0 turns audio on.
			case 11:
				Audio.setEnabled(result == 0);
				Audio.update();
			break;

			case 12:
				if (result == 0) {
					running = false;
				}
			break;

			case 21:
				closeScores = true;
			break;

			case 22: {
				// Any nonzero result closes the stats list; in the game this steps back one depth
				// and shows the pause list again.
				if (result != 0) {
					if (screenState[0] == SCREEN_GAME) {
						--menuDepth;
						showPauseMenu(Settings.hasStatistics(), true);
					}
					break;
				}

				menuIds[menuDepth] = selectedIndex;
				menuArgs[menuDepth] = scrollIndex;

				showMenu(DIALOG_TEXT, 23, Settings.getStatName(selectedIndex), Settings.getStatDescription(selectedIndex), true);
			}
			break;

			// Back from a stat's detail text: rebuilds the stats list, then restores the row and
			// page saved in case 22.
			case 23:
				showStatsMenu(true);
				//	Define a linha que estava selecionada.
				menu.setSelectedIndex(menuIds[menuDepth]);

				//	Define a página em que a lista estava.
				menu.setScrollIndex(menuArgs[menuDepth]);
			break;
		}

		// In the game, closing any dialog other than the pause list (result code 3) goes back to
		// the pause list; otherwise a closed menu is finished with a fade snapshot.
		if (screenState[0] == SCREEN_GAME && menu.getResultCode() != 3 && menu.isClosed()) {
			//	volta para o menu de pausa
			showPauseMenu(Settings.hasStatistics(), true);
		} else if (menu != null && menu.isClosed()) {
			menu.finish(elapsed);
			captureFade();
			menu.choose(elapsed);
		}

		// Face images loaded by showScoreList are released only after the score list closes.
		if (closeScores) {
			FaceLoader.unloadFaces();
		}
	}

	private static void showStatsMenu(boolean hasFade) {
		int[] stats = Settings.getStats();
		String[] items = new String[stats.length];
		boolean[] flags = new boolean[stats.length];
		int[] ids = new int[stats.length];

		for (int i = 0 ; i < stats.length ; ++i) {

			items[i] = Settings.getStatName(i);

			// When column 3 of a stat definition is 0, the flag is set if the stat is zero;
			// otherwise it is set if the stat is below column 2.
			if (Settings.statDefs[i][3] == 0) {
				flags[i] = (stats[i] == 0);
			} else {
				flags[i] = (stats[i] < Settings.statDefs[i][2]);
			}

			ids[i] = i;
		}

		showList(22, true, ids, items, flags, ResourceLoader.getString(333), hasFade);
	}


	/**
	 * Reuses the single menu panel if it exists; the selection and scroll come from the current
	 * menuDepth slot, so callers set the depth first.
	 */
	private static void showList(int command, boolean toggleBox, int[] ids, String[] items, boolean[] flags, String title, boolean hasFade) {

		//	Preenche listbox
		if (menu == null) {
			menu = new NotebookPanel(command, ids, items);
		} else {
			menu.reset();
			menu.setItems(ids, items);
			menu.setResultCode(command);
		}

		menu.setHeader(title);
		// Mode 8 shows the list with check boxes, mode 3 without.
		menu.setMode(toggleBox ? 8 : 3);
		menu.setSelectedIndex(menuIds[menuDepth]);
		menu.setScrollIndex(menuArgs[menuDepth]);
		menu.setCheckedFlags(flags);

		pushMenu(hasFade);

		// Opening a list during play also pauses the game logic in Settings.
		if (screenState[0] == SCREEN_GAME) {
			Settings.pauseGame();
		}
	}

	/**
	 * Opens a mode-7 panel with command 14, then replaces its items with two entries whose ids
	 * carry the current state: controls 0 for default or 1, music 1 when enabled.
	 */
	private static void showOptionsMenu(boolean hasFade) {
		showMenu(7, 14, ResourceLoader.getString(15), "", hasFade);
		int[] ids = new int[2];
		String[] items = new String[ids.length];
		ids[IDX_CONTROLS] = Settings.useDefaultControls() ? 0 : 1;
		items[IDX_CONTROLS] = ResourceLoader.getString(75);
		ids[IDX_MUSIC] = (Audio.isEnabled() ? 1 : 0);
		items[IDX_MUSIC] = ResourceLoader.getString(9);
		//	Preenche listbox
		menu.setItems(ids, items);
		menu.setSelectedIndex(IDX_CONTROLS);
		menu.setHeader(ResourceLoader.getString(15));
	}

	/**
	 * Builds five score entries from Settings, sorts them by name and shows them with face icons
	 * under result code 21.
	 */
	private static void showScoreList(boolean hasFade) {
		int[] ids = new int[0];
		String[] items = new String[0];

		for (int i = 0; i < 5; ++i) {
			ids = StringUtil.appendInt(ids, Settings.getScoreId(i));
			items = StringUtil.appendString(items, Settings.getScoreName(i));
		}

		//Ordena a lista
		for (int i = 0 ; i < items.length ; ++i) {
			//	Faz a troca
			if (i >= 1 && items[i].compareTo(items[i - 1]) < 0) {
				// Swaps ids[i] and ids[i-1] with XOR so each id stays with its name.
				ids[i]		^= ids[i - 1];
				ids[i - 1]	^= ids[i];
				ids[i]		^= ids[i - 1];

				String tmp	= items[i];
				items[i]	= items[i - 1];
				items[i - 1]= tmp;
				// Steps back so the loop's ++i rechecks the moved name against its new neighbour:
				// for names b, a, c, i=1 swaps to a, b, c, i becomes -1 then 0, and the scan goes
				// on; the result is ascending String.compareTo order.
				i -= 2;
			}
		}

		//Preenche listbox
		if (menu == null) {
			menu = new NotebookPanel(21, ids, items);
		} else {
			menu.reset();
			menu.setItems(ids, items);
			menu.setResultCode(21);
		}

		// Mode 6 shows the list; mode 2 with no items shows a message instead.
		if (ids.length > 0) {
			menu.setMode(6);
		} else {
			menu.setMode(2);
			menu.setItems(null, null);
			menu.setMessage(ResourceLoader.getString(70));
		}

		FaceLoader.loadFaces();
		menu.setIconSheet(FaceLoader.getFaceSheet());
		menu.setHeader(ResourceLoader.getString(65));
		pushMenu(hasFade);

	}

	/**
	 * Resets progress to stage 0, checkpoint 0, difficulty 0 and energy 150, marks the intro as
	 * done so the main menu offers item 10, saves, then loads the game.
	 */
	private static void startNewGame() {

		Settings.resetProgress();
		Settings.setDifficulty(0);
		Settings.setEnergy(150);
		Settings.setStageAndCheckpoint(0, 0);

		hintsOn = false;
		introDone = true;
		saveRecord();

		//	inicia a batalha.
		setScreen(SCREEN_GAME, true, true);
	}

	/**
	 * Always switches to the loading screen first; run() later moves on to nextScreen once
	 * progress reaches 100.
	 */
	private static void setScreen(short nextScreen, boolean fading, boolean manualExit) {

		if (fading) {
			captureFade();
		}

		//	passa pela tela de carregamento antes de ir para a proxima tela
		changeScreen(SCREEN_LOADING);

		// Slots 1 to 4 are saved because loading reuses them; run() copies them back before it
		// enters the target screen.
		System.arraycopy(screenState, 1, savedScreenState, 0, savedScreenState.length);
		screenState[1] = nextScreen;
		screenState[2] = 0;
		// Slot 3 records whether the loading screen should fade out into the target.
		screenState[3] = fading ? 0 : 1;
		screenState[4] = 1;
	}

	/**
	 * Performs one loading step for the target screen and returns the new progress. The default
	 * adds 5 until it reaches 100 (0, 5, ..., 95, 100), so the cases at 15, 35 and 55 are each
	 * reached once.
	 */
	private final int stepProgress(int state, int progress) {

		switch (state) {
			case SCREEN_MAIN_MENU:
				switch (progress) {
					case 15:
						fontMenu = new TextFont("font_menu.obj", "font_menu.png", false, true);
					break;

					case 35: {
						// Seven main menu items, plus item 10 first when introDone is set.
						int count = 7;
						if (introDone) {
							count++;
						}

						String[] labels = new String[count];
						int i = 0;

						int[] ids = new int[labels.length];
						if (introDone) {
							ids[0] = 10;
							i++;
							labels[0] = ResourceLoader.getString(ids[0]);
						}

						ids[i] = 11;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 333;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 65;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 15;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 16;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 17;
						labels[i] = ResourceLoader.getString(ids[i++]);

						ids[i] = 19;
						labels[i] = ResourceLoader.getString(ids[i]);

						dialog = new Dialog(DIALOG_MAIN_MANU, labels, ids, 360, fontMenu);
					}
					break;

					case 55:
						coverImage = null;
						coverImage = ResourceLoader.loadImage("cover.png", true);
					break;
				}
			break;

			case SCREEN_GAME:
				if (progress < 1) {
					Settings.setViewport(0, 0, 360, 600);
					FaceLoader.load();
				}

				Settings.loadStep(progress);
			break;

			case SCREEN_TEST:
				switch (progress) {
					case 15:
						Audio.allocate(resourceNames.length);
						for (int p = 0 ; p < resourceNames.length ; ++p) {
							Audio.load("/" + resourceNames[p], 0, p == 0 ? -1 : 1);
						}
					break;
				}

				if (progress >= 20) {
					//	o restante do progresso eh o carregamento do menu principal
					int menuProgress = MathUtil.toPercent(progress - 20, 80);
					int total;
					// Progress past 20 is converted to a main-menu progress, rounded down to a
					// multiple of 5 and run through the main-menu steps; the returned value is
					// scaled back and forced up by 1 when it would not pass the current progress,
					// so loading always advances.
					if ((total = 20 + MathUtil.percentOf(80, stepProgress(SCREEN_MAIN_MENU, menuProgress - menuProgress % 5))) <= progress) {
						total++;
					}

					if (total > 100) {
						total = 100;
					}

					return total;
				}
			break;
		}

		// Caps the step so progress stops at 100 and the loading screen can finish.
		if (progress < 96) {
			progress += 5;
		}
		return progress;
	}

	/**
	 * Leaves the current screen, releasing its resources, then sets up nextScreen. Input and sound
	 * stop here, and the screen timer restarts.
	 */
	private static void changeScreen(int nextScreen) {
		// A menu still on screen is cleared and unpaused so it does not carry over to the new
		// screen.
		if (menu != null && menu.isFinished()) {
			menu.reset();
			paused = false;
		}

		flushPending();

		switch (screenState[0]) {
			case SCREEN_MAIN_MENU:
				dialog.dispose();
				dialog = null;

				coverImage = null;
				ResourceLoader.releaseImage("cover.png");
			break;

			case SCREEN_GAME:
				Settings.unloadStage();
				FaceLoader.unload();
			break;
		}

		Audio.stop();
		// Set before the setup below, which may recurse or open a menu that reads screenState[0].
		screenState[0] = nextScreen;
		stateTime[0] = gameTime;

		setCursor(NO_CURSOR, NO_CURSOR);
		TouchInput.resetButtons();
		TouchInput.resetPointer();

		switch (nextScreen) {
			case SCREEN_LOGOS:
				logoIndex = 0;
				loadLogo(false);
			return;

			case SCREEN_MAIN_MENU:
				resetMenuState();
				flushPending();
				menuMode = 3;
				setSoundEnabled(Audio.isEnabled());
			return;

			case SCREEN_GAME:
				resetMenuState();
				flushPending();
				menuMode = 2;
				Settings.startStage(gameTime);
			return;

			// The test screen is only a loading target for audio and menu assets; it moves
			// straight on to the main menu.
			case SCREEN_TEST:
				changeScreen(SCREEN_MAIN_MENU);
			return;

			// Opens a yes/no menu with command 11; screen input stays off (menuMode -1) except
			// through that menu.
			case SCREEN_SOUND_QUESTION:
				showMenu(DIALOG_YES_NO, 11, null, ResourceLoader.getString(30), false);
			break;
		}
	}

	/**
	 * Replaces the arrays so every depth starts from the first row and page.
	 */
	private static void resetMenuState() {
		menuDepth	= 0;
		menuIds		= new int[menuIds.length];
		menuArgs	= new int[menuArgs.length];
	}

	/**
	 * Opens the shared panel as a dialog with the given mode and result code; only yes/no and text
	 * modes take the body text.
	 */
	private static void showMenu(int type, int command, String header, String body, boolean keepFade) {

		if (menu == null) {
			menu = new NotebookPanel();
		} else {
			menu.reset();
		}

		menu.setResultCode(command);
		menu.setMode(type);
		menu.setHeader(header);

		switch (type) {
			case DIALOG_YES_NO:
			case DIALOG_TEXT:
				menu.setMessage(body);
			break;
		}

		pushMenu(keepFade);
	}

	/**
	 * When hasFade is false, this captures the current screen for the transition; callers that
	 * already captured pass true.
	 */
	private static void pushMenu(boolean hasFade) {

		if (!hasFade) {
			captureFade();
		}

		menu.finish(elapsed);

		// Saved here and restored by dispatch when the menu closes.
		savedMode = menuMode;
		savedPaused = paused;
		paused = true;

		savedCursor = new byte[] { cursorX, cursorY };
		flushPending();
		menuMode = 1;

		// Shows softkey icons from tileset frames, picking the right-hand frame by whether the
		// panel is in list mode.
		setCursor((byte) 10, menu.isListMode() ? (byte) 10 : (byte) 94);
	}

	/**
	 * Main loop: each pass runs one logic step under the lock, then calls repaint and waits until
	 * paint sets frameReady again, checking every 40 ms.
	 */
	public final void run() {
		frameReady = true;
		TouchInput.init();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);

		flushPending();

		frameReady = true;
		running = true;
		paused = false;
		startTime = System.currentTimeMillis();
		gameTime = 0;
		logicTime = 0;
		elapsed = 0;

		while (running) {
			if (frameReady) {
				long realTime		= System.currentTimeMillis();
				synchronized (lock) {
					// delta is real time since the last step, so game speed does not depend on
					// frame rate.
					final int delta	= (int) ((System.currentTimeMillis() - startTime) - elapsed);

					elapsed += delta;

					if (paused || fadeImage != null) {
						logicTime += delta;
					} else {
						//	o jogo roda a 85% do tempo real
						final int time = (delta * 85 + 50) / 100;
						// Example: delta 40 gives (3400 + 50) / 100 = 34 ms of game time and 6 ms
						// of logic time.
						gameTime		+= time;
						logicTime		+= (delta - time);
					}

					//	durante a transicao a logica das telas fica parada
					if (fadeImage != null && elapsed - fadeStart > 450) {
						// The transition lasts 450 ms of real time; screen logic stays frozen
						// until then.
						fadeImage = null;
					}

					if (fadeImage == null) {

						switch (screenState[0]) {
							case SCREEN_INIT:
								changeScreen(SCREEN_LOGOS);
							break;

							case SCREEN_LOGOS:
								if (screenState[1] == 0) {

									// First pass on the logos screen loads the shared tileset,
									// fonts, both panels and the string table; slot 1 then marks
									// the setup as done.
									ResourceLoader.loadEntry(tileset = ResourceLoader.getOrLoadEntry("interface.obj", "interface.png"));

									fontMenu2	= new TextFont("font_menu2.obj", "font_menu2.png", false, true);
									menu		= new NotebookPanel();
									overlay		= new NotebookPanel();
									overlay.setMode(4);
									ResourceLoader.loadStrings("en" + ".str");

									sizeChanged(getWidth(), getHeight());

									screenState[1] = 1;
									break;
								}

								// Each logo shows for 2000 ms of game time, which is about 2353 ms
								// of real time at 85%.
								if (gameTime - stateTime[0] > 2000) {

									// After the fourth logo, the saved record is read and the
									// sound question follows.
									if (++logoIndex >= 4) {

										loadLogo(true);

										RecordStore store = null;
										try {
											// The record holds four booleans and four ints in the
											// order saveRecord writes them; any exception leaves
											// the defaults.
											if ((store = RecordStore.openRecordStore(RECORD_STORE_NAME, false, 0, false)) != null && store.getNumRecords() > 0) {
												DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
												hasSave = input.readBoolean();

												Audio.setEnabled(input.readBoolean());
												hintsOn = input.readBoolean();
												introDone		= input.readBoolean();
												Settings.setEnergy(input.readInt());
												Settings.setStageAndCheckpoint(input.readInt(), input.readInt());
												Settings.setDifficulty(input.readInt());
											}
										} catch (Exception e) {
										} finally {
											if (store != null) {
												try {
													store.closeRecordStore();
												} catch (RecordStoreException ex) {
												}
											}
										}

										// Settings.init runs after the record is read, so the
										// values restored above are in place when it runs.
										Settings.init();
										changeScreen(SCREEN_SOUND_QUESTION);
										break;
									}

									stateTime[0] = gameTime;
									loadLogo(false);
								}
							break;

							case SCREEN_LOADING:
								// Waits 1500 ms of game time after loading completes before
								// leaving the loading screen.
								if (screenState[2] >= 100) {

									if (gameTime - stateTime[0] > 1500) {

										final int nextScreen = screenState[1];

										// nextScreen and the fade flag are read before the
										// restore, because the restore overwrites slots 1 and 3.
										final boolean fade = screenState[3] == 0;
										System.arraycopy(savedScreenState, 0, screenState, 1, savedScreenState.length);

										if (fade) {
											captureFade();
										}

										changeScreen(nextScreen);
									}
									break;
								}

								// One loading step per frame, so paint can draw the progress
								// between steps.
								screenState[2] = stepProgress(screenState[1], screenState[2]);
							break;

							case SCREEN_GAME:
								// A true return means the stage ended: a nonzero stage change
								// saves and reloads the game at the new stage; otherwise the game
								// returns to the main menu.
								if (Settings.update(gameTime)) {
									if (Settings.getStageChange() != 0) {
										saveRecord();
										Settings.setStage(Settings.getStage() + Settings.getStageChange());
										setScreen(SCREEN_GAME, true, true);
										break;
									}

									setScreen(SCREEN_MAIN_MENU, true, true);
								}
							break;

							case SCREEN_SOUND_QUESTION:
								// Stays on this screen until the sound question menu closes.
								if (menu != null && !menu.isClosed()) {
									break;
								}

								setScreen(SCREEN_TEST, false, true);
							break;
						}

						// Polls the canvas size every step to catch rotation.
						sizeChanged(getWidth(), getHeight());
					}

					TouchInput.update();
					final int released	= TouchInput.getReleased();
					final int pressed	= TouchInput.getPressed();

					if (pressed != -1) {
						int button = pressed;
						// Item buttons have 8 subtracted to give a menu row; they go to an open
						// menu first, otherwise to the game.
						if (TouchInput.isItemButton(button)) {
							button -= 8;
							if (menu != null && !menu.isClosed()) {
								menu.touch(button, elapsed);
								if (menu.isClosed()) {
									dispatch(menu.getResultCode(), menu.getResult(), menu.getSelectedValue(), menu.getSelectedIndex(), menu.getScrollIndex());
								}
							} else if (screenState[0] == SCREEN_GAME) {
								Settings.handleTouch(button, gameTime);
							}
						} else {
							//	botoes de toque simulam teclas
							switch (button) {
								case 0:
									Settings.handlePointer(TouchInput.getPointerX(), TouchInput.getPointerY());
								break;

								case 2:
									handleKey(KEY_NUM2, NO_KEY);
								break;

								case 3:
									handleKey(KEY_NUM8, NO_KEY);
								break;

								case 4:
									handleKey(KEY_SOFTKEY1, NO_KEY);
								break;

								case 5:
									handleKey(KEY_SOFTKEY2, NO_KEY);
								break;

								case 6:
									handleKey(KEY_NUM4, NO_KEY);
								break;

								case 7:
									handleKey(KEY_NUM6, NO_KEY);
								break;

								case 28:
									handleKey(KEY_NUM5, NO_KEY);
								break;
							}
						}
					}

					if (released != -1) {
						switch (released) {
							case 0:
								Settings.releasePointer();
							break;
						}
					}

					// Keys from the callbacks are handled here on the loop thread and then
					// cleared.
					if (pendingKeyDown != NO_KEY || pendingKeyUp != NO_KEY) {
						handleKey(pendingKeyDown, pendingKeyUp);
						pendingKeyUp = NO_KEY;
						pendingKeyDown = NO_KEY;
					}

					frameReady = false;
				}

				repaint();

				// Blocks until paint has drawn this step; the 40 ms timeout makes the loop check
				// again if no paint arrives.
				synchronized (lock) {
					while (!frameReady) {
						try {
							lock.wait(40L);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		// Shutdown: leaves the current screen to release its resources, then disposes the panels,
		// font, faces and audio before destroying the app; notifyDestroyed is a fallback if
		// destroyApp throws.
		Audio.stop();
		changeScreen(SCREEN_INIT);
		StringUtil.fill(screenState, 0);

		if (overlay != null) {
			overlay.dispose();
			overlay = null;
		}

		if (menu != null) {
			menu.dispose();
			menu = null;
		}

		FaceLoader.unload();
		ResourceLoader.unloadEntry(fontMenu2.entry);
		fontMenu2 = null;

		savedCursor = null;

		fadeImage = null;

		Audio.release();

		try {
			midlet.destroyApp(true);
		} catch (Throwable ex) {
			try {
				midlet.notifyDestroyed();
			} catch (Throwable ex2) {
			}
		}
	}

	/**
	 * Sends a mapped key press (key) or release (keyUp), either of which may be NO_KEY, to the
	 * handler that matches menuMode; input is ignored during a transition or while rotated.
	 */
	private static void handleKey(int key, int keyUp) {
		//	durante a transicao nao aceita entrada
		if (fadeImage != null) {
			return;
		}

		//	ignora as teclas enquanto a tela estiver girada
		if (orientation >= 0) {
			return;
		}

		switch (menuMode) {
			case 1: { // menu overlay
				final NotebookPanel menu = SoundPlayer.menu;

				// In menus, star and pound act as the left and right softkeys.
				if (key == KEY_STAR) {
					key = KEY_SOFTKEY1;
				} else if (key == KEY_POUND) {
					key = KEY_SOFTKEY2;
				}

				switch (key) {
					case KEY_SOFTKEY2:
					case KEY_SOFTKEY1:
					case KEY_NUM5:
						// The right softkey chooses the selection; the left softkey and 5 close
						// the menu; either way dispatch then runs with the menu's result.
						if (key == KEY_SOFTKEY2) {
							menu.choose(elapsed);
						} else {
							menu.close(elapsed, true);
						}

						flushPending();
						dispatch(menu.getResultCode(), menu.getResult(), menu.getSelectedValue(), menu.getSelectedIndex(), menu.getScrollIndex());
					break;

					case KEY_NUM2:
						menu.markPress(false, elapsed);
					break;

					case KEY_NUM4:
					case KEY_NUM6:
						menu.toggleChecked();
					break;

					case KEY_NUM8:
						menu.markPress(true, elapsed);
					break;
				}
			}
			return;

			// The game receives both press and release codes.
			case 2: { // in game
				Settings.handleKey(key, keyUp);
			}
			return;

			case 3: { // main menu
				switch (key) {
					case KEY_SOFTKEY1:
					case KEY_NUM5: {
						int id = dialog.getId();
						int item = dialog.getSelectedId();

						switch (id) {
							case DIALOG_MAIN_MANU:
								switch (item) {
									// Item 10 continues the saved game.
									case 10:
										setScreen(SCREEN_GAME, true, true);
									return;

									// With progress already made, a new game asks for confirmation
									// first (command 1).
									case 11:
										if (introDone) {
											showMenu(DIALOG_YES_NO, 1, "", ResourceLoader.getString(12), false);
											return;
										}
										startNewGame();
									return;

									case 15:
										showOptionsMenu(false);
									return;

									case 16:
										showMenu(DIALOG_TEXT, 0, ResourceLoader.getString(16), ResourceLoader.getString(28), false);
									return;

									case 17: {
										// Fills the about text: each '$' becomes the
										// MIDlet-Version property, and the first "{appName}"
										// becomes string 31.
										String version = midlet.getAppProperty("MIDlet-Version");
										String body = StringUtil.replace(ResourceLoader.getString(18), '$', version);
										int index;

										if ((index = body.indexOf("{appName}")) >= 0) {
											String begin = index == 0 ? "" : body.substring(0, index);
											String end	= body.substring(index + "{appName}".length());
											body = begin + ResourceLoader.getString(31) + end;
										}

										showMenu(DIALOG_TEXT, 0, ResourceLoader.getString(17), body, false);
									}
									return;

									case 19:
										showMenu(DIALOG_YES_NO, 12, null, ResourceLoader.getString(13), false);
									break;

									case 65:
										showScoreList(false);
									return;

									case 333:
										resetMenuState();
										showStatsMenu(false);
									return;
								}
							break;
						}
					}
					break;

					case KEY_NUM4: {
						dialog.move(false, gameTime - stateTime[0]);
					}
					return;

					case KEY_NUM6: {
						dialog.move(true, gameTime - stateTime[0]);
					}
					return;
				}

			} break;
		}
	}

	/**
	 * Builds the pause list: ids 10 and 99, then 72 only when statistics are shown, then 333, 65,
	 * 15, 16 and 20, giving 7 or 8 items at result code 3.
	 */
	public static final void showPauseMenu(boolean showStatistics, boolean hasFade) {
		int count = 7;
		if (showStatistics) {
			count++;
		}

		int[] ids = new int[count];
		String[] items = new String[ids.length];
		int i = 0;

		ids[0] = 10;
		i++;
		items[0] = ResourceLoader.getString(10);

		ids[1] = 99;
		i++;
		items[1] = ResourceLoader.getString(99);

		if (showStatistics) {
			ids[2] = 72;
			i++;
			items[2] = ResourceLoader.getString(72);
		}

		// i is 2 or 3 here, depending on whether the statistics item was added.
		ids[i] = 333;
		items[i++] = ResourceLoader.getString(333);

		ids[i] = 65;
		items[i++] = ResourceLoader.getString(65);

		ids[i] = 15;
		items[i++] = ResourceLoader.getString(15);

		ids[i] = 16;
		items[i++] = ResourceLoader.getString(16);

		ids[i] = 20;
		items[i] = ResourceLoader.getString(20);

		// hasFade is passed on to showList as well, so the fade is captured only once.
		if (!hasFade) {
			captureFade();
		}

		showList(3, false, ids, items, null, null, hasFade);
	}

	/**
	 * Delivers any pending key as a release, then sets menuMode to -1 so no handler takes input
	 * until the caller sets a new mode.
	 */
	private static void flushPending() {
		if (pendingKeyDown != NO_KEY) {
			handleKey(NO_KEY, pendingKeyDown);
			pendingKeyDown = NO_KEY;
		}

		if (pendingKeyUp != NO_KEY) {
			handleKey(NO_KEY, pendingKeyUp);
			pendingKeyUp = NO_KEY;
		}

		menuMode = -1;
	}

	/**
	 * Only records the key under the lock; the run loop handles it.
	 */
	protected final void keyPressed(int keyCode) {
		synchronized (lock) {
			pendingKeyDown = mapKey(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		synchronized (lock) {
			pendingKeyUp = mapKey(keyCode);
		}
	}

	/**
	 * Draws only when a logic step is waiting, so each step is drawn at most once. Drawing is
	 * shifted down 20 pixels, and black bars fill the 20-pixel strips above and below the
	 * 600-pixel area.
	 */
	public final void paint(Graphics g) {
		synchronized (lock) {
			if (!frameReady) {
				g.translate(0, 20);
				g.setClip(0, 0, 360, 600);
				paintScreen(g, screenState[0]);

				//	icones das softkeys
				if (tileset != null && fadeImage == null) {
					// Softkey icons sit in the bottom corners, 1 pixel from the left or right
					// edge.
					if (cursorX != NO_CURSOR) {
						GraphicsUtil.drawFrame(g, tileset, cursorX, false, 1, 599 - tileset.frames[cursorX].height);
					}

					if (cursorY != NO_CURSOR) {
						GraphicsUtil.drawFrame(g, tileset, cursorY, false, 359 - tileset.frames[cursorY].width, 599 - tileset.frames[cursorY].height);
					}
				}

				//	tela girada: mostra somente o aviso
				if (orientation >= 0) {
					g.setColor(0);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					GraphicsUtil.reset();

					if (fontMenu != null) {
						// When rotated, the notice is wrapped to the shorter screen side minus
						// 5-pixel margins, and a white band twice the text height is centred
						// vertically: with 3 lines of 20 pixels on a 360-high screen, it spans y
						// 120 to 240.
						int width = Math.min(getWidth(), getHeight()) - 5 - 5;
						String[] lines = fontMenu.wrap(ResourceLoader.getString(0), width);
						int height = MathUtil.percentOf(lines.length * fontMenu.lineHeight, 110);
						int y = getHeight() - height >> 1;
						g.setColor(255, 255, 255);
						g.fillRect(0, getHeight() / 2 - fontMenu.lineHeight * lines.length, getWidth(), fontMenu.lineHeight * lines.length << 1);
						GraphicsUtil.drawText(g, lines, 5, y, width, height, fontMenu, 0, true, null);
					}
				}

				g.translate(0, -20);
				g.setClip(0, 0, 360, 640);
				g.setColor(0);
				g.fillRect(0, 0, 360, 20);
				g.fillRect(0, 620, 360, 20);

				// Releases the run loop waiting on the lock.
				frameReady = true;
				lock.notifyAll();
			}
		}
	}

	/**
	 * Draws one screen, then any open menu, then the transition. captureFade also uses it to draw
	 * into an off-screen image.
	 */
	private static void paintScreen(Graphics g, int screen) {
		switch (screen) {
			case SCREEN_LOGOS:
				paintBackground(g, false);
				g.drawImage(coverImage, 360 - coverImage.getWidth() >> 1, 600 - coverImage.getHeight() >> 1, 20);
			break;

			case SCREEN_LOADING:
				paintProgress(g, screenState[2]);
			break;

			case SCREEN_MAIN_MENU:
				g.drawImage(coverImage, 360 - coverImage.getWidth() >> 1, 600 - coverImage.getHeight() >> 1, 20);
				dialog.paint(g, 360 - dialog.getWidth() >> 1, 590 - dialog.getHeight(), gameTime - stateTime[0]);
			break;

			case SCREEN_GAME:
				Settings.paint(g);
			break;

			case SCREEN_SOUND_QUESTION:
				paintBackground(g, true);
			break;
		}

		if (menu != null && menu.isFinished()) {
			menu.paint(g, elapsed);
		}

		//	transicao: a imagem capturada eh desenhada em blocos que encolhem
		if (fadeImage != null) {
			// The snapshot is shown through a 10 by 10 grid of 36x60 cells whose visible size
			// shrinks over 450 ms.
			int width = MathUtil.interpolate(elapsed, fadeStart, 36, 0, 450);
			int height = MathUtil.interpolate(elapsed, fadeStart, 60, 0, 450);
			// Centres the visible part in its cell: a width of 18 gives an offset of (36 - 18) >>
			// 1 = 9.
			int offsetX = 36 - width >> 1;
			int offsetY = 60 - height >> 1;

			for (int y = 0; y < 600; y += 60) {
				for (int x = 0; x < 360; x += 36) {
					g.setClip(x + offsetX, y + offsetY, width, height);
					g.drawImage(fadeImage, 0, 0, 20);
				}
			}
		}
	}

	/**
	 * The overlay panel shows the loading progress through its selected index.
	 */
	public static void paintProgress(Graphics g, int progress) {
		overlay.setSelectedIndex(progress);
		overlay.paint(g, elapsed);
	}

	/**
	 * Digits, star, pound and softkeys pass through; other keys map by game action to 2, 4, 6, 8
	 * or 5. Other game actions return the action code, and if getGameAction throws, the raw code
	 * is returned.
	 */
	private final int mapKey(int keyCode) {
		boolean isDigit = keyCode >= '0' && keyCode <= '9';

		if (isDigit || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY2) {
			return keyCode;
		}

		try {
			switch (keyCode = getGameAction(keyCode)) {
				case UP:
					keyCode = KEY_NUM2;
				break;

				case LEFT:
					keyCode = KEY_NUM4;
				break;

				case RIGHT:
					keyCode = KEY_NUM6;
				break;

				case DOWN:
					keyCode = KEY_NUM8;
				break;

				case FIRE:
					keyCode = KEY_NUM5;
				break;
			}

			return keyCode;
		} catch (Throwable e) {
			return keyCode;
		}
	}

	protected final void showNotify() {
		setSoundEnabled(Audio.isEnabled());
	}

	/**
	 * Opens the pause menu when the game loses visibility without a menu, and stops audio on every
	 * screen.
	 */
	protected final void hideNotify() {
		synchronized (lock) {
			switch (screenState[0])
			{
				case SCREEN_GAME:
					if (menu == null || menu.isClosed()) {
						showPauseMenu(false, true);
					}
				break;
			}
		}

		Audio.stop();
	}

	static void stop() {
		running = false;
	}

	static boolean isRunning() {
		return running;
	}

	/**
	 * Stores the in-game state only when a game is running, then always writes the record.
	 */
	public static void saveAndExit() {
		if (screenState[0] == SCREEN_GAME) {
			Settings.storeGameState();
		}

		saveRecord();
	}

	/**
	 * Writes four booleans and four ints; the startup reader in run() expects exactly this order,
	 * so both must change together.
	 */
	private static void saveRecord() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(baos);
		try {
			output.writeBoolean(hasSave);
			output.writeBoolean(Audio.isEnabled());
			output.writeBoolean(hintsOn);
			output.writeBoolean(introDone);
			output.writeInt(Settings.getEnergy());
			output.writeInt(Settings.getStage());
			output.writeInt(Settings.getCheckpoint());
			output.writeInt(Settings.getDifficulty());
		} catch (IOException e) {
		}
		StringUtil.writeRecord(baos.toByteArray(), RECORD_STORE_NAME);
	}

	private static void paintBackground(Graphics g, boolean dark) {
		if (dark) {
			g.setColor(1, 2, 4);
		} else {
			g.setColor(255, 255, 255);
		}

		g.fillRect(0, 0, 360, 600);
	}

	public static void setCursor(byte cursorX, byte cursorY) {
		SoundPlayer.cursorX = cursorX;
		SoundPlayer.cursorY = cursorY;
	}

	public static void resetCursor() {
		setCursor(NO_CURSOR, NO_CURSOR);
	}

	protected final void sizeChanged(int w, int h) {
		final int oldOrientation = orientation;
		//	guarda o instante em que a tela deixou a largura esperada
		orientation = (w != 360 ? (oldOrientation >= 0 ? oldOrientation : elapsed) : -1);

		// A screen that is not 360 wide pauses through hideNotify; returning to 360 restores the
		// sound setting.
		if (orientation >= 0) {
			if (!paused) {
				hideNotify();
			}
		}

		if (oldOrientation >= 0 && orientation < 0) {
			setSoundEnabled(Audio.isEnabled());
		}
	}

	/**
	 * Releases the previous logo image and, unless this is the last call, loads the logo at
	 * logoIndex into coverImage.
	 */
	private static void loadLogo(boolean lastLogo) {
		if (logoIndex > 0) {
			ResourceLoader.releaseImage("logo_thq" + (logoIndex - 1) + ".png");
		}

		if (!lastLogo) {
			coverImage = ResourceLoader.loadImage("logo_thq" + logoIndex + ".png", true);
		}
	}

	public static byte getCursorX() {
		return cursorX;
	}

	public static byte getCursorY() {
		return cursorY;
	}

	/**
	 * Snapshots the current screen into a 360x600 image and starts the 450 ms transition from the
	 * current elapsed time.
	 */
	public static void captureFade() {

		fadeStart = elapsed;

		//	desenha no buffer de imagem o conteudo
		//	que desejamos fazer com efeito de transicao.
		fadeImage = Image.createImage(360, 600);

		paintScreen(fadeImage.getGraphics(), screenState[0]);
	}

	/**
	 * Turning sound on restarts the main-menu track only on the main menu screen.
	 */
	public static void setSoundEnabled(boolean soundOn) {
		Audio.setEnabled(soundOn);

		if (soundOn) {
			switch (screenState[0]) {
				case SCREEN_MAIN_MENU:
					Audio.play(0);
				break;
			}
		}
	}

	/**
	 * Fixed layout sizes for other classes: width 300, height 120, depth 200.
	 */
	public static int getLayoutWidth() {
		return 300;
	}

	public static int getLayoutHeight() {
		return 120;
	}

	public static int getLayoutDepth() {
		return 200;
	}

	protected final synchronized void pointerPressed(int x, int y) {
		synchronized (lock) {
			// Subtracts the 20-pixel top bar so touch input uses the same coordinates as drawing.
			y -= 20;

			TouchInput.press(x, y);
		}
	}

	protected final synchronized void pointerReleased(int x, int y) {
		synchronized (lock) {
			y -= 20;

			TouchInput.release(x, y);
		}
	}
}
