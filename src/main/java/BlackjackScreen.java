/*
 * Runs a card-table screen: variant 1 plays twenty-one scored by handValue, while variants 2 and 3
 * play poker-style rounds scored by evaluateHand, 2 with a shared side row and 3 with an opponent
 * that may exchange cards. applyEffect moves the inherited primary state, running leaving and
 * entering work and stamping statTimes[0]. update advances card and button slides each frame and
 * runs the state's step, onTap turns keys into the same transitions, and paintBody draws from the
 * shared fields. Hands are arrays of 10-int card records pointing into a 104-byte deck of (suit,
 * rank) pairs, shuffled before each round. onEvent's load steps must set loaded before painting,
 * updating or input do anything.
 */
import javax.microedition.lcdui.Graphics;

public final class BlackjackScreen extends Creature {

	// Three values per opponent level: bluff chance, raise chance, fold chance
	private static final byte[] OPPONENT_PROFILES = { 0, 50, 25, 75, 0, 30, 0,
			70, 15, 60, 35, 25, 80, 50, 30 };

	/**
	 * Set once in the constructor; 1 selects the twenty-one rules of handValue, while 2 and 3 use
	 * the poker scoring of evaluateHand. It also picks button actions, labels, the pot box and the
	 * gain settings.
	 */
	private int variant = 0;
	private TextMeasurer labelFont;
	private String cardBackImage;
	private SpriteEntry sheet;
	private int cardWidth;
	private int halfCardWidth;
	private int cardHeight;
	private int halfCardHeight;
	/**
	 * 52 cards stored as (suit, rank) byte pairs, suits 1 to 4 and ranks 2 to 14, where handValue
	 * counts 11 to 13 as ten and 14 as an ace. A card record's first value is a pair number, read
	 * at index number * 2.
	 */
	private byte[] deck;
	private String animationFile;
	private boolean animationLooping;
	private int animationStart;
	/**
	 * Id of the animation drawn above the panel; "4" is the looping idle one, and any other id set
	 * by playAnimation plays once before update puts "4" back. The == and != tests on these ids
	 * match because Java interns string literals.
	 */
	private String animationId;
	private boolean loaded;
	/**
	 * Cursor shared by input and painting: a button slot number (not a menuSlots offset) in the
	 * menu states, a card index in the edit and exchange states, or -1 for none.
	 */
	private int counter;
	private int buttonCount;
	// Six values per button: action, x, hidden flag, label text id, icon frame, toggle time
	private int[] menuSlots;
	private int betBarX;
	private int betBarY;
	private int betBarWidth;
	private int deckX;
	private int deckY;
	/**
	 * Next deck pair to deal; dealCard stores it as the card's deck index, so cards come off the
	 * shuffled deck in order, and entering state 7 sets it back to 0.
	 */
	private int dealtCount;
	private Rect playerArea;
	private Rect dealerArea;
	private Rect sideArea;
	// Ten values per card: deck index, start x, target x, current x, x start time,
	// start y, target y, current y, y start time, face-up flag
	private int[] playerCards;
	/**
	 * Same record layout as playerCards. dealCard returns a grown copy, so every deal replaces the
	 * array held in these fields.
	 */
	private int[] dealerCards;
	private int[] sideCards;
	/**
	 * Twenty-one totals from handValue, refreshed after deals and edits in variant 1.
	 */
	private short playerPoints;
	private short dealerPoints;
	/**
	 * evaluateHand results: a rank code from 1 to 10 at index 0, then (rank, suit) pairs of the
	 * scoring cards. compareHands sorts them in place.
	 */
	private int[] playerScore;
	private int[] dealerScore;
	/**
	 * Set on entering state 23 and cleared on entering state 12, so variant 3 offers the opponent
	 * one exchange per round.
	 */
	private boolean dealerExchanged;
	/**
	 * Pot total; setCoins keeps coinsText and coinsW in step for the pot box.
	 */
	private int coins;
	private int coinsW;
	private String coinsText = "";
	private int panelW;
	private int panelX;
	private int panelY;
	private int buttonW;
	private int buttonH;
	private int buttonY;
	private int boxW;
	private int boxH;
	private int betBoxX;
	private int betBoxY;
	private int potBoxX;
	private int potBoxY;
	private int dialogIcon = -1;
	/**
	 * Index into OPPONENT_PROFILES, set through setOpponentLevel.
	 */
	private int opponentLevel;
	/**
	 * Counts placeBet calls in variants 2 and 3 since state 12 was entered; variant 3 keeps
	 * betting only while it is below 3.
	 */
	private int raiseCount;

	/**
	 * Fills the table colour first and stops there until loading is done. Layers then go panel,
	 * idle or one-shot animation, buttons, amount boxes, bet bar, deck, hands, per-state overlays
	 * and finally any dialog, so a dialog covers everything else.
	 */
	public final void paintBody(Graphics g) {
		g.setColor(0x30512C);
		g.fillRect(0, 0, 240, 300);
		if (!loaded) {
			return;
		}
		Painter.drawSprite(g, sheet, 42, false, panelX, panelY);
		int centerX = panelX + (panelW >> 1);
		Animation.drawMap(g, animationId, animationFile, false, centerX, panelY,
				time, animationStart, animationLooping, false);
		// Only state 2 marks the slot under the cursor with the alternate button frame 39.
		int selectedSlot = getPrimaryStat() != 2 ? -1 : counter;
		int slot = 0;
		int i = 0;
		while (slot < buttonCount) {
			int y;
			// A negative toggle time means the slot is at rest: on the row when visible, at y 301,
			// just below the 300-pixel screen, when hidden. Otherwise it slides between the two
			// over 350 ms from the toggle time, downward when it is now hidden.
			if (menuSlots[i + 5] < 0) {
				y = menuSlots[i + 2] == 0 ? buttonY : 301;
			} else if (menuSlots[i + 2] != 0) {
				y = MathUtil.interpolate(buttonY, 301, 350L, time
						- menuSlots[i + 5], 10L);
			} else {
				y = MathUtil.interpolate(301, buttonY, 350L, time
						- menuSlots[i + 5], 10L);
			}
			Painter.drawSprite(g, sheet, slot == selectedSlot ? 39 : 38, false,
					menuSlots[i + 1], y);
			if (menuSlots[i + 4] >= 0) {
				// The icon is centred in the button: a 16-pixel icon in a 40-pixel button sits 12
				// pixels in.
				Painter.drawSprite(g, sheet, menuSlots[i + 4], false,
						menuSlots[i + 1]
								+ (buttonW - sheet.frames[menuSlots[i + 4]].width) / 2,
						y + (buttonH - sheet.frames[menuSlots[i + 4]].height) / 2);
			}
			if (menuSlots[i + 3] >= 0) {
				Painter.drawAlignedText(g, ResourceLoader.getString(menuSlots[i + 3]),
						labelFont, time, 25, true, true, menuSlots[i + 1] + 1,
						y + 1, buttonW - 2, buttonH - 2);
			}
			slot++;
			i += 6;
		}
		Painter.drawSprite(g, sheet, 41, false, betBoxX, betBoxY);
		// Each box is a left cap (frame 41), a tiled middle (frame 47) spanning the width less two
		// caps, and the same cap drawn mirrored at the right edge.
		Painter.tileHorizontal(g, sheet, 47, betBoxX + sheet.frames[41].width, boxW
				- 2 * sheet.frames[41].width, betBoxY);
		Painter.drawSprite(g, sheet, 41, true, betBoxX + boxW
				- sheet.frames[41].width, betBoxY);
		Painter.drawText(g, betBoxX + 2, betBoxY + (boxH - amountFont.lineHeight) / 2,
				"$", amountFont);
		// The pot box is left out in variant 1, which keeps no shared pot.
		if (variant != 1) {
			Painter.drawSprite(g, sheet, 41, false, potBoxX, potBoxY);
			Painter.tileHorizontal(g, sheet, 47, potBoxX + sheet.frames[41].width,
					boxW - 2 * sheet.frames[41].width, potBoxY);
			Painter.drawSprite(g, sheet, 41, true, potBoxX + boxW
					- sheet.frames[41].width, potBoxY);
			Painter.drawText(g, potBoxX + 2, potBoxY
					+ (boxH - amountFont.lineHeight) / 2, "$", amountFont);
			Painter.drawText(g, potBoxX + boxW - coinsW - 2, potBoxY
					+ (boxH - amountFont.lineHeight) / 2, coinsText, amountFont);
		}
		// Right-aligns the inherited amountText 2 pixels from the end of the bet box.
		Painter.drawText(g, betBoxX + boxW - amountTextWidth - 2, betBoxY
				+ (boxH - amountFont.lineHeight) / 2, amountText, amountFont);
		Painter.drawSprite(g, sheet, 48, false, betBarX, betBarY);
		Painter.tileHorizontal(g, sheet, 49, betBarX + sheet.frames[48].width,
				betBarWidth - 2 * sheet.frames[48].width, betBarY);
		Painter.drawSprite(g, sheet, 48, true, betBarX + betBarWidth
				- sheet.frames[48].width, betBarY);
		Painter.drawText(g, betBarX + betBarWidth - speedTextWidth - 2, betBarY
				+ (sheet.frames[49].height - speedFont.lineHeight) / 2, speedText,
				speedFont);
		// In state 7 the deck animation is timed from the shuffle's start; in every other state
		// its start equals the current time, so it shows with zero elapsed time.
		Animation.drawMap(g, "2", "card_commom.anm3", false, deckX, deckY, time,
				getPrimaryStat() == 7 ? statTimes[0] : time, true,
				false);
		paintCards(g, playerCards, false);
		// Dealer cards are drawn forced face up during state 14 and while the dealer's hand is
		// edited (state 6, secondary 5).
		paintCards(g, dealerCards, getPrimaryStat() == 14
				|| getPrimaryStat() == 6 && getSecondaryStat() == 5);
		if (variant != 1) {
			paintCards(g, sideCards, true);
		}
		switch (getPrimaryStat()) {
		case 2:
		case 13:
		case 14:
			if (counter >= 0 && menuSlots[counter * 6 + 2] == 0) {
				Animation.drawMap(g, "10", "sm_common.anm3", false,
						menuSlots[counter * 6 + 1] + buttonW / 2, buttonY
								+ buttonH / 2, time, statTimes[1], true,
						false);
			}
			// The countdown and gauge show in state 2 and, outside variant 1, in state 13, and
			// only while the inherited enabled flag is false; state 14 gets just the pointer.
			if (getPrimaryStat() != 14
					&& (getPrimaryStat() != 13 || variant != 1)) {
				if (fill < 100 && !enabled) {
					int timerX = panelX;
					int timerY;
					// The 17-pixel timer strip sits 1 pixel under the buttons, but is pulled up to
					// y 283 so it still ends at the 300-pixel screen edge.
					if ((timerY = buttonY + buttonH + 1) + 17 > 300) {
						timerY = 283;
					}
					g.setColor(0x2D20E6);
					int remaining;
					String text;
					// Counts down 4000 ms from the state's start. The text is seconds, a colon,
					// then hundredths: 2345 ms left gives "2:34", and 1050 ms gives "1:05" because
					// the 50 ms part is under 100 and gets a leading zero.
					if ((remaining = 4000 - time + statTimes[0]) > 0) {
						// The bar's width is scaled by the share of the 4000 ms still left, within
						// the panel width less its 1-pixel borders.
						g.fillRect(timerX + 1, timerY + 1, MathUtil.scale(
								panelW - 2, MathUtil.toPercent(remaining, 4000)),
								15);
						text = new StringBuffer().append("")
								.append(remaining / 1000).append(':')
								.append(remaining % 1000 < 100 ? "0" : "")
								.append(remaining % 1000 / 10).toString();
					} else {
						text = "0:00";
					}
					int width = speedFont.textWidth(text);
					Painter.drawText(g, timerX + (panelW - width) / 2, timerY
							+ (17 - speedFont.lineHeight) / 2, text, speedFont);
				}
				if (!enabled) {
					paintGauge(g);
				}
			}
			break;
		case 6:
			// In edit mode the secondary stat picks the hand (4 player, 5 dealer) and the tertiary
			// stat the step: 1 shows side arrows for choosing a card, 2 shows up and down arrows
			// for changing it.
			switch (getSecondaryStat()) {
			case 4:
				switch (getTertiaryStat()) {
				case 1:
					drawSelectArrows(g, playerArea, counter);
					break;
				case 2:
					drawEditArrows(g, playerArea, counter);
					break;
				default:
					break;
				}
				break;
			case 5:
				switch (getTertiaryStat()) {
				case 1:
					drawSelectArrows(g, dealerArea, counter);
					break;
				case 2:
					drawEditArrows(g, dealerArea, counter);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 11:
			if (getPrimaryStat() == 11 && this.keyframes != null) {
				paintHud(g, panelX, panelW);
			}
			break;
		case 12:
			// Tertiary 0 is stake adjustment, so arrows mark both ends of the bet bar; otherwise
			// the pointer marks the selected button, the same split onTap makes in state 12.
			if (getTertiaryStat() == 0) {
				Animation.drawMap(g, "7", "sm_common.anm3", false, betBarX
						+ betBarWidth, betBarY + (sheet.frames[49].height >> 1),
						time, statTimes[1], true, false);
				Animation.drawMap(g, "7", "sm_common.anm3", true, betBarX, betBarY
						+ (sheet.frames[49].height >> 1), time, statTimes[1],
						true, false);
				break;
			}
			if (counter >= 0 && menuSlots[counter * 6 + 2] == 0) {
				Animation.drawMap(g, "10", "sm_common.anm3", false,
						menuSlots[counter * 6 + 1] + buttonW / 2, buttonY
								+ buttonH / 2, time, statTimes[1], true,
						false);
			}
			break;
		case 22:
			// Secondary 4 is card selection for the exchange, so the pointer follows the cursor
			// card's current position; secondary 0 is button selection.
			if (getSecondaryStat() == 4) {
				Animation.drawMap(g, "10", "sm_common.anm3", false,
						playerCards[counter * 10 + 3] + halfCardWidth,
						playerCards[counter * 10 + 7], time, statTimes[0],
						true, false);
				break;
			}
			if (getSecondaryStat() == 0) {
				Animation.drawMap(g, "10", "sm_common.anm3", false,
						menuSlots[counter * 6 + 1] + buttonW / 2, buttonY
								+ buttonH / 2, time, statTimes[1], true,
						false);
			}
			break;
		case 24:
			Animation.drawMap(g, "10", "sm_common.anm3", false,
					menuSlots[counter * 6 + 1] + buttonW / 2, buttonY + buttonH
							/ 2, time, statTimes[1], true, false);
			break;
		default:
			break;
		}
		if (dialog != null) {
			dialog.paint(g, time, selection, 300);
		}
	}

	/**
	 * Columns are cardWidth + 1 apart, so with 30-pixel cards index 2 starts 62 pixels from
	 * area.x; the arrows sit at that card's left and right edges at half its height.
	 */
	private void drawSelectArrows(Graphics g, Rect area, int index) {
		int x = area.x + index * (cardWidth + 1);
		int y = area.y + halfCardHeight;
		Animation.drawMap(g, "7", "sm_common.anm3", true, x, y, time,
				statTimes[1], true, false);
		Animation.drawMap(g, "7", "sm_common.anm3", false, x + cardWidth, y,
				time, statTimes[1], true, false);
	}

	/**
	 * Puts the up and down arrows at the middle of the card's top and bottom edges, for stepping
	 * its value in the edit step.
	 */
	private void drawEditArrows(Graphics g, Rect area, int index) {
		int x = area.x + index * (cardWidth + 1) + halfCardWidth;
		int y = area.y;
		Animation.drawMap(g, "8", "sm_common.anm3", false, x, y, time,
				statTimes[1], true, false);
		Animation.drawMap(g, "9", "sm_common.anm3", false, x, y + cardHeight,
				time, statTimes[1], true, false);
	}

	/**
	 * faceUp forces every card to show its face; otherwise each record's face flag decides, and 0
	 * draws the card back. While a card flips, the flip animation replaces its sprites until it
	 * has run its full length.
	 */
	private void paintCards(Graphics g, int[] cards, boolean faceUp) {
		if (cards != null && cards.length != 0) {
			for (int i = 0; i < cards.length; i += 10) {
				int deckIndex = cards[i] << 1;
				// The start time only matters for flipping cards, which are timed from
				// statTimes[2].
				int startTime = !faceUp && isSettled(cards, i / 10) ? Integer.MIN_VALUE
						: statTimes[2];
				int x = cards[i + 3];
				int y = cards[i + 7];
				byte suit = deck[deckIndex];
				byte rank = deck[deckIndex + 1];
				// A card flips when a forced-face-up hand holds a face-down record (a reveal), or
				// when a face-up record is still sliding in after being dealt.
				boolean flipping = faceUp && cards[i + 9] == 0
						|| cards[i + 9] != 0 && !isSettled(cards, i / 10);
				boolean faceDown = !faceUp && cards[i + 9] == 0;
				// Suits 2 and 3 take the red rank frames.
				boolean red = suit == 2 || suit == 3;
				if (flipping) {
					faceDown = false;
				}
				int rankFrame = -1;
				// Maps rank and colour to a sheet frame. A rank outside 2 to 14 leaves -1, and
				// such a card, like one with an unknown suit, is not drawn at all.
				switch (rank) {
				case 2:
					rankFrame = red ? 4 : 3;
					break;
				case 3:
					rankFrame = red ? 5 : 6;
					break;
				case 4:
					rankFrame = red ? 7 : 8;
					break;
				case 5:
					rankFrame = red ? 9 : 10;
					break;
				case 6:
					rankFrame = red ? 11 : 12;
					break;
				case 7:
					rankFrame = red ? 13 : 14;
					break;
				case 8:
					rankFrame = red ? 15 : 16;
					break;
				case 9:
					rankFrame = red ? 17 : 18;
					break;
				case 10:
					rankFrame = red ? 1 : 2;
					break;
				case 11:
					rankFrame = red ? 19 : 20;
					break;
				case 12:
					rankFrame = red ? 21 : 22;
					break;
				case 13:
					rankFrame = red ? 31 : 32;
					break;
				case 14:
					rankFrame = red ? 23 : 24;
					break;
				default:
					break;
				}
				if (rankFrame >= 0) {
					int suitFrame = -1;
					switch (suit) {
					case 1:
						suitFrame = 28;
						break;
					case 2:
						suitFrame = 27;
						break;
					case 3:
						suitFrame = 25;
						break;
					case 4:
						suitFrame = 26;
						break;
					default:
						break;
					}
					if (suitFrame >= 0) {
						Animation flip = null;
						// The flip is dropped once the time since startTime passes the animation's
						// length (getWidth); after that the plain sprites take over.
						if (flipping
								&& (flip = Animation.getMap("card_commom.anm3", "1")) != null
								&& flip.getWidth() < time - startTime) {
							flip = null;
						}
						if (flip != null) {
							Animation.drawLayer(g, flip, false, x
									+ halfCardWidth, y + halfCardHeight, time,
									startTime, false, false);
						} else {
							Painter.drawSprite(g, sheet, faceDown ? 30 : 29,
									false, x, y);
							if (!faceDown) {
								// Splits the spare height into three equal gaps, above the suit,
								// between suit and rank, and below the rank. A 40-pixel card with
								// a 10-pixel suit and 12-pixel rank gives a gap of 6, with the
								// suit at y + 6 and the rank at y + 22.
								int gap = (cardHeight
										- sheet.frames[suitFrame].height - sheet.frames[rankFrame].height) / 3;
								int suitX = x
										+ (cardWidth - sheet.frames[suitFrame].width) / 2;
								int suitY = y + gap;
								Painter.drawSprite(g, sheet, suitFrame, false,
										suitX, suitY);
								int rankY = suitY
										+ (sheet.frames[suitFrame].height + gap);
								int rankX = x
										+ (cardWidth - sheet.frames[rankFrame].width) / 2;
								Painter.drawSprite(g, sheet, rankFrame, false,
										rankX, rankY);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs after the base class update each frame: advances card and button slides, returns a
	 * finished one-shot animation to idle, then runs the current primary state's step. Returns
	 * true while not loaded and in state 5, false otherwise.
	 */
	public final boolean update(int time) {
		super.update(time);
		if (!loaded) {
			return true;
		}
		updateCardMotion(playerCards, time);
		updateCardMotion(dealerCards, time);
		if (variant != 1) {
			updateCardMotion(sideCards, time);
		}
		// Ends each button slide 350 ms after its toggle, the same span paintBody interpolates
		// over.
		for (int i = 0; i < menuSlots.length; i += 6) {
			if (menuSlots[i + 5] >= 0 && time - menuSlots[i + 5] > 350) {
				menuSlots[i + 5] = -1;
			}
		}
		if (animationId != "4") {
			Animation anim = Animation.getMap(animationFile, animationId);
			if (time - animationStart > anim.getWidth()) {
				animationId = "4";
				animationLooping = true;
				animationStart = time;
			}
		}
		switch (getPrimaryStat()) {
		// Short states: 0 resets the screen, 1 goes straight to the shuffle (7), and 4 goes on to
		// state 5.
		case 0:
			reset(time);
			break;
		case 1:
			applyEffect((byte) 7);
			break;
		case 4:
			applyEffect((byte) 5);
			break;
		case 5:
			return true;
		case 7:
			// The shuffle is shown for 3 seconds before betting (state 12) starts; both branches
			// pick the same state.
			if (time - statTimes[0] >= 3000) {
				switch (variant) {
				case 1:
					applyEffect((byte) 12);
					break;
				default:
					applyEffect((byte) 12);
					break;
				}
			}
			break;
		// Dealing: 8 deals to the player and 9 to the dealer. The tertiary stat is the index of
		// the last card dealt, -1 on entry, and each frame either waits for that card to settle or
		// deals the next. The length check keeps isSettled from reading index -1 before the first
		// card.
		case 8:
		case 9:
			switch (variant) {
			case 1: {
				boolean dealer = getPrimaryStat() == 9;
				int[] cards = dealer ? dealerCards : playerCards;
				if (cards.length != 0 && !isSettled(cards, getTertiaryStat())) {
					break;
				}
				// Variant 1 deals two cards per hand, indices 0 and 1; the dealer's second card is
				// dealt face down.
				if (getTertiaryStat() > 0) {
					// The phase is read before applyEffect, which clears the secondary stat. The
					// player's phase is carried into the dealer's deal, and the dealer then goes
					// to state 12 when it was 2 and to state 2 otherwise.
					byte phase = getSecondaryStat();
					applyEffect(dealer ? getSecondaryStat() == 2 ? (byte) 12
							: (byte) 2 : (byte) 9);
					if (dealer) {
						dealerPoints = handValue(dealerCards);
						// A player holding 21 after the deal goes straight to state 14. Otherwise
						// secondary 3 marks the new state as already dealt, so committing a bet in
						// state 12 returns to state 2 instead of dealing again.
						if (playerPoints == 21) {
							applyEffect((byte) 14);
							break;
						}
						setSecondaryStat((byte) 3);
						break;
					}
					playerPoints = handValue(playerCards);
					setSecondaryStat(phase);
					break;
				}
				setTertiaryStat((byte) (getTertiaryStat() + 1));
				int[] dealt = dealCard(cards, dealer ? dealerArea : playerArea,
						dealtCount++, true);
				if (dealer) {
					if (getTertiaryStat() > 0) {
						dealt[getTertiaryStat() * 10 + 9] = 0;
					}
					dealerCards = dealt;
				} else {
					playerCards = dealt;
				}
				startCardMove(dealt, getTertiaryStat(), time, deckX,
						dealt[getTertiaryStat() * 10 + 3], deckY,
						dealt[getTertiaryStat() * 10 + 7]);
				break;
			}
			case 2:
			case 3: {
				boolean dealer = getPrimaryStat() == 9;
				// Variants 2 and 3 deal needed + 1 cards per hand, two in variant 2 and five in
				// variant 3; the dealer's cards go face down.
				int needed = 0;
				switch (variant) {
				case 1:
					needed = 1;
					break;
				case 2:
					needed = 1;
					break;
				case 3:
					needed = 4;
					break;
				default:
					break;
				}
				int[] cards = dealer ? dealerCards : playerCards;
				if (cards.length != 0 && !isSettled(cards, getTertiaryStat())) {
					break;
				}
				// A complete hand is scored together with the side row; the player's deal then
				// hands over to the dealer's, and the dealer's to state 2.
				if (getTertiaryStat() >= needed) {
					if (dealer) {
						dealerScore = evaluateHand(cards, sideCards, deck);
					} else {
						playerScore = evaluateHand(cards, sideCards, deck);
					}
					if (variant == 3) {
						if (dealer) {
							applyEffect((byte) 2);
							break;
						}
						applyEffect((byte) 9);
						break;
					}
					applyEffect(dealer ? (byte) 2 : (byte) 9);
					break;
				}
				setTertiaryStat((byte) (getTertiaryStat() + 1));
				int[] dealt = dealCard(cards, dealer ? dealerArea : playerArea,
						dealtCount++, !dealer);
				if (dealer) {
					dealt[getTertiaryStat() * 10 + 9] = 0;
					dealerCards = dealt;
				} else {
					playerCards = dealt;
				}
				startCardMove(dealt, getTertiaryStat(), time, deckX,
						dealt[getTertiaryStat() * 10 + 3], deckY,
						dealt[getTertiaryStat() * 10 + 7]);
				break;
			}
			default:
				break;
			}
			break;
		case 11:
			// Waits for the inherited tracks to finish, then once (keyframes is cleared) shows the
			// win text, plays animation "2", banks tick into amount and zeroes it.
			if (this.keyframes != null && tracksSettled()) {
				this.keyframes = null;
				String text;
				if (variant == 1) {
					text = StringUtil.replaceChar(ResourceLoader.getString(59), '{',
							new StringBuffer().append("").append(tick)
									.toString());
				} else {
					text = resultText(compareHands(playerScore, dealerScore),
							tick);
				}
				showResultDialog(text, 0);
				playAnimation("2");
				addAmount(tick);
				tick = 0;
			}
			break;
		case 13:
			switch (variant) {
			case 1:
				switch (getSecondaryStat()) {
				case 0:
					// Variant 1 dealer turn: secondary 0 draws another card while the total is
					// under 17 and switches to 1, which waits for that card to settle before
					// checking again.
					if (dealerPoints < 17) {
						dealerCards = dealCard(dealerCards, dealerArea,
								dealtCount++, true);
						int last = dealerCards.length / 10 - 1;
						startCardMove(dealerCards, last, time, deckX,
								dealerCards[last * 10 + 3], deckY,
								dealerCards[last * 10 + 7]);
						dealerPoints = handValue(dealerCards);
						setSecondaryStat((byte) 1);
						break;
					}
					// Entering state 13 sets counter to -1 in variant 1, so this shows the
					// action-6 slot once and turns its offset into a slot number.
					if (counter < 0) {
						counter = findSlot(6);
						setSlotVisible(counter, true);
						counter /= 6;
					}
					break;
				case 1: {
					int last = dealerCards.length / 10 - 1;
					if (isSettled(dealerCards, last)) {
						setSecondaryStat((byte) 0);
					}
					break;
				}
				default:
					break;
				}
				break;
			case 2:
				opponentAct(true, false);
				break;
			case 3:
				opponentAct(false, !dealerExchanged);
				break;
			default:
				break;
			}
			break;
		case 14:
			switch (variant) {
			case 1: {
				// After the reveal flip, timed from the state's start, the dealer records are set
				// face up so they stay shown once the forced flag ends, and the dealer plays in
				// state 13.
				Animation flip;
				if ((flip = Animation.getMap("card_commom.anm3", "1")) != null
						&& flip.getWidth() >= time - statTimes[0]) {
					break;
				}
				for (int i = 0; i < dealerCards.length; i += 10) {
					dealerCards[i + 9] = 1;
				}
				applyEffect((byte) 13);
				break;
			}
			default:
				break;
			}
			break;
		case 15:
			switch (variant) {
			case 1:
				// The player wins with at most 21 when the dealer busts (22 or more) or holds no
				// more. Equal totals return the stake, a win pays the stake scaled by 150 through
				// state 11, and anything else loses the stake. The dialog check keeps the result
				// dialog from opening again each frame.
				if (playerPoints <= 21
						&& (dealerPoints >= 22 || dealerPoints <= playerPoints)) {
					if (dealerPoints == playerPoints) {
						if (dialog == null) {
							tick = speed;
							showResultDialog(StringUtil.replaceChar(
									ResourceLoader.getString(61), '{',
									new StringBuffer().append("").append(speed)
											.toString()), 1);
						}
						break;
					}
					tick = MathUtil.scale(speed, 150);
					applyEffect((byte) 11);
					break;
				}
				if (dialog == null) {
					tick = -speed;
					showResultDialog(StringUtil.replaceChar(
							ResourceLoader.getString(60), '{', new StringBuffer()
									.append("").append(tick).toString()), 1);
					playAnimation("2");
				}
				break;
			default:
				if (dialog == null) {
					int result;
					// A tie takes half the pot and a win the whole pot through state 11. A loss
					// shows -coins, but tick is zeroed right after, so onDialogClosed passes 0 to
					// addWithLimit.
					if ((result = compareHands(playerScore, dealerScore)) == 0) {
						tick = coins / 2;
					} else {
						if (result > 0) {
							tick = coins;
							applyEffect((byte) 11);
							break;
						}
						tick = -coins;
					}
					showResultDialog(resultText(result, tick), 1);
					if (result < 0) {
						tick = 0;
					}
				}
				break;
			}
			break;
		case 16:
		case 17:
			// After the last card settles, a total above 21 settles the hand and exactly 21
			// reveals the dealer. Otherwise state 16 returns to the player's choice, while state
			// 17, the double, goes to the reveal.
			if (isSettled(playerCards, playerCards.length / 10 - 1)
					&& variant == 1) {
				playerPoints = handValue(playerCards);
				if (playerPoints > 21) {
					applyEffect((byte) 15);
					break;
				}
				if (playerPoints == 21) {
					applyEffect((byte) 14);
					break;
				}
				applyEffect(getPrimaryStat() == 16 ? (byte) 2 : (byte) 14);
			}
			break;
		case 18:
			// Clears the hands, then waits while a kind-127 dialog is open or addWithLimit(0) is
			// true; after that every branch reshuffles.
			playerCards = null;
			dealerCards = null;
			sideCards = null;
			if (dialog != null && dialog.getKind() == 127 || addWithLimit(0)) {
				break;
			}
			switch (variant) {
			case 1:
				if (dealtCount > deck.length / 2 >> 1) {
					applyEffect((byte) 7);
					break;
				}
				applyEffect((byte) 7);
				break;
			default:
				applyEffect((byte) 7);
				break;
			}
			break;
		case 19:
			// Deals the first side cards one at a time: tertiary runs 0 to 2, so three cards go
			// out before state 2 returns.
			if (sideCards.length != 0 && !isSettled(sideCards, getTertiaryStat())) {
				break;
			}
			if (getTertiaryStat() > 1) {
				applyEffect((byte) 2);
				break;
			}
			setTertiaryStat((byte) (getTertiaryStat() + 1));
			sideCards = dealCard(sideCards, sideArea, dealtCount++, true);
			startCardMove(sideCards, getTertiaryStat(), time, deckX,
					sideCards[getTertiaryStat() * 10 + 3], deckY,
					sideCards[getTertiaryStat() * 10 + 7]);
			break;
		case 20:
			// Entering state 20 dealt one more side card; once it lands, both hands are scored
			// again with the larger side row.
			if (isSettled(sideCards, sideCards.length / 10 - 1)) {
				playerScore = evaluateHand(playerCards, sideCards, deck);
				dealerScore = evaluateHand(dealerCards, sideCards, deck);
				applyEffect((byte) 2);
			}
			break;
		case 21:
			// Announces an opponent action once the one-shot animation has ended; the kind-5 test
			// stops it repeating while its dialog is up. Secondary above 0 means a raise.
			if (animationId == "4" && (dialog == null || dialog.getKind() != 5)) {
				int amount;
				int textId;
				if ((amount = this.speed) <= 0) {
					textId = -1;
				} else if (getSecondaryStat() > 0) {
					// A raise makes stake 20 into 40 in variant 3, and into 30 elsewhere when
					// speedCooldown is 10.
					if (variant == 3) {
						setSpeed(this.speed << 1);
						amount = this.speed;
					} else {
						amount += speedCooldown;
					}
					textId = 117;
				} else {
					textId = 118;
					// A call with an empty balance also sets the stake to 0.
					if (this.amount == 0) {
						setSpeed(0);
					}
				}
				String text = textId < 0 ? "" : StringUtil.replaceChar(
						ResourceLoader.getString(textId), '}', new StringBuffer()
								.append("").append(amount).toString());
				// The pot grows by the announced amount before the text is shown.
				setCoins(coins + amount);
				if (variant == 3) {
					String prefix = new StringBuffer().append(text).append(' ')
							.toString();
					// Variant 3 appends how many raises remain out of 3, or text 68 once three
					// have been made.
					if (raiseCount < 3) {
						text = new StringBuffer()
								.append(prefix)
								.append(StringUtil.replaceChar(
										ResourceLoader.getString(66), '{',
										new StringBuffer().append("")
												.append(3 - raiseCount)
												.toString())).toString();
					} else {
						text = new StringBuffer().append(prefix)
								.append(ResourceLoader.getString(68)).toString();
					}
				}
				// setKind is called on dialog straight after showMessage, so showMessage must
				// leave a dialog open. Kind 5 sends its closing to the opponent-action branch of
				// onDialogClosed.
				showMessage(text);
				dialog.setKind((byte) 5);
				dialog.setOptionValue(amount);
				if (dialogIcon >= 0) {
					dialog.setIconIndex(dialogIcon);
				}
				// With nothing to announce the dialog is closed at once through the same handler,
				// unless variant 3 has used all its raises.
				if (amount == 0 && (variant != 3 || raiseCount < 3)) {
					onDialogClosed(dialog);
					dialog = null;
				}
			}
			break;
		case 22:
		case 23: {
			boolean dealer;
			// The dealer (23) refills at once, and the player (22) only after discarding sets
			// secondary 6. Discarded cards are still sliding out of the area, so nothing happens
			// until no card moves; the cards left inside are then counted.
			if (!(dealer = getPrimaryStat() == 23) && getSecondaryStat() != 6) {
				break;
			}
			int[] cards = dealer ? dealerCards : playerCards;
			Rect area = dealer ? dealerArea : playerArea;
			boolean moving = false;
			int inArea = 0;
			int i = 0;
			int index = 0;
			while (i < cards.length) {
				if (!isSettled(cards, index)) {
					moving = true;
					break;
				}
				if (StringUtil.isPointInRect(area, cards[i + 3], cards[i + 7])) {
					inArea++;
				}
				i += 10;
				index++;
			}
			if (!moving) {
				// A full area of five is scored without side cards; the dealer goes on to state
				// 13, and the player back to state 2 with the exchange slot hidden and the cursor
				// on slot 3.
				if (inArea == 5) {
					if (dealer) {
						dealerScore = evaluateHand(cards, null, deck);
						applyEffect((byte) 13);
						break;
					}
					playerScore = evaluateHand(cards, null, deck);
					applyEffect((byte) 2);
					setSlotVisible(findSlot(8), false);
					counter = findSlot(3) / 6;
					break;
				}
				// Keeps the cards still in the area in their order, then deals new ones sliding
				// from the deck into the following columns until the hand has five records (50
				// ints). With two cards discarded, three are kept and the new cards take columns 3
				// and 4.
				int[] kept = new int[inArea * 10];
				int keptLength = 0;
				for (int k = 0; k < cards.length; k += 10) {
					if (StringUtil.isPointInRect(area, cards[k + 3], cards[k + 7])) {
						System.arraycopy(cards, k, kept, keptLength, 10);
						keptLength += 10;
					}
				}
				int[] refilled = kept;
				int column = kept.length / 10;
				while (refilled.length < 50) {
					// New dealer cards come face down and new player cards face up.
					refilled = dealCard(refilled, area, dealtCount++, !dealer);
					startCardMove(refilled, refilled.length / 10 - 1, time,
							deckX, area.x + column * (cardWidth + 1), deckY,
							area.y);
					column++;
				}
				if (dealer) {
					dealerCards = refilled;
					break;
				}
				playerCards = refilled;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Template 111 gets the player's hand name for '{' and the dealer's for '}', then a space and
	 * the loss (112), win (113) or tie (114) text, whose '}' then takes the amount.
	 */
	private String resultText(int result, int amount) {
		String playerName = rankName(playerScore[0]);
		String dealerName = rankName(dealerScore[0]);
		String hands = StringUtil.replaceChar(StringUtil.replaceChar(
				ResourceLoader.getString(111), '{', playerName), '}', dealerName);
		String prefix = new StringBuffer().append(hands).append(' ').toString();
		String text;
		if (result < 0) {
			text = new StringBuffer().append(prefix)
					.append(ResourceLoader.getString(112)).toString();
		} else if (result > 0) {
			text = new StringBuffer().append(prefix)
					.append(ResourceLoader.getString(113)).toString();
		} else {
			text = new StringBuffer().append(prefix)
					.append(ResourceLoader.getString(114)).toString();
		}
		return StringUtil.replaceChar(text, '}', new StringBuffer().append("")
				.append(amount).toString());
	}

	/**
	 * A higher rank code wins outright. On equal codes both arrays are sorted in place by card
	 * rank, highest first, and compared rank by rank at the odd indices, ignoring suits: two pair
	 * of nines and fives beats nines and fours at the third card. Returns 1, -1 or 0.
	 */
	private static int compareHands(int[] first, int[] second) {
		if (first[0] < second[0]) {
			return -1;
		}
		if (first[0] > second[0]) {
			return 1;
		}
		sortPairs(first, true);
		sortPairs(second, true);
		for (int i = 1; i < first.length; i += 2) {
			if (first[i] > second[i]) {
				return 1;
			}
			if (first[i] < second[i]) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Does nothing while a dialog is open. Confidence grows with the round: raises made out of 3
	 * in variant 3, side cards out of 5 otherwise, and 100 with no side row. Rolls against the
	 * opponent's profile then choose between fold, call, raise and, in variant 3 before its first
	 * exchange, swapping cards.
	 */
	private void opponentAct(boolean previewCommunity, boolean mayExchange) {
		if (dialog != null) {
			return;
		}
		if (sideCards == null || sideCards.length == 0) {
			previewCommunity = false;
		}
		if (previewCommunity && sideCards.length / 10 < 5) {
			int next = dealtCount;
			int[] preview = new int[sideCards.length];
			System.arraycopy(sideCards, 0, preview, 0, sideCards.length);
			for (; preview.length / 10 < 5; preview = dealCard(preview,
					sideArea, next++, true)) {
			}
		}
		int confidence = 100;
		if (variant == 3) {
			confidence = MathUtil.toPercent(raiseCount, 3);
		} else if (sideCards != null) {
			confidence = MathUtil.toPercent(sideCards.length / 10, 5);
		}
		int[] playerHand = evaluateHand(playerCards, sideCards, deck);
		int[] dealerHand = evaluateHand(dealerCards, sideCards, deck);
		int result = compareHands(playerHand, dealerHand);
		int roll = MathUtil.random(1000);
		// A bluff needs a roll from random(1000) below ten times the bluff value, so a value of 25
		// bluffs on rolls under 250.
		boolean bluff = roll < profileValue(opponentLevel, 0) * 10;
		boolean raise;
		if (variant == 3 && !mayExchange) {
			// Both branches use the same rule: raise when the roll, scaled by confidence, beats
			// 1000 less ten times the aggression value, so a low confidence early in the round
			// lowers the scaled roll.
			raise = MathUtil.scale(MathUtil.random(1000), confidence) > 1000 - aggression() * 10;
		} else {
			raise = MathUtil.scale(MathUtil.random(1000), confidence) > 1000 - aggression() * 10;
		}
		boolean folds;
		// Folding is possible only while confidence and the player's balance are both above zero.
		if (confidence > 0 && amount > 0) {
			int foldRoll = MathUtil.scale(MathUtil.random(100), confidence);
			folds = foldRoll > 100 - profileValue(opponentLevel, 2);
		} else {
			folds = false;
		}
		String animation;
		// Animation "6" later sets secondary 1, which state 21 announces as a raise. A bluff picks
		// the call animation "5" only when the player's hand is ahead and no raise was rolled.
		if (bluff) {
			animation = result > 0 && !raise ? "5" : "6";
		} else {
			int rank;
			int weight;
			// Without a bluff the dealer's own rank code sets a weight: 100 for code 5 or above,
			// 35 for codes 3 and 4, and toPercent(rank, 10) below that. The threshold is the
			// weight scaled by 200 minus confidence.
			if ((rank = dealerHand[0]) >= 5) {
				weight = 100;
			} else if (rank > 2) {
				weight = 35;
			} else {
				weight = MathUtil.toPercent(rank, 10);
			}
			int threshold = MathUtil.scale(weight, 200 - confidence);
			// result is replaced by a fresh roll: -1 when the scaled roll beats 100 minus the
			// threshold, 1 otherwise. In variant 3, before the exchange, a 1 leads to swapping
			// cards.
			if ((result = MathUtil.scale(MathUtil.random(100), confidence) > 100 - threshold ? -1
					: 1) > 0
					&& mayExchange) {
				// The dealer's five cards are flattened, sorted and without side cards, and draws
				// are tried from strongest down. Each draw marks in keep the indexes, into the
				// sorted hand, of cards worth holding. tolerance allows 1 or 2 cards missing from
				// the target.
				int[] hand = flatten(dealerCards, null, deck);
				int[] keep;
				StringUtil.fill(keep = new int[5], -1);
				boolean found = false;
				int tolerance = 1 + MathUtil.random(2);
				findRoyalFlush(hand, 1, keep);
				int count;
				if ((count = StringUtil.countOccupied(keep, -1)) >= 4) {
					found = true;
				}
				// Each later draw is skipped when the dealer already holds that category or
				// better, and also for two pair (3) and four of a kind (8), which are kept whole.
				if (!found && dealerHand[0] < 9 && dealerHand[0] != 3
						&& dealerHand[0] != 8) {
					StringUtil.fill(keep, -1);
					findStraightFlush(hand, 1, keep);
					if ((count = StringUtil.countOccupied(keep, -1)) > 4) {
						found = true;
					}
				}
				if (!found && dealerHand[0] < 6 && dealerHand[0] != 3
						&& dealerHand[0] != 8) {
					StringUtil.fill(keep, -1);
					findFlush(hand, tolerance, keep);
					if ((count = StringUtil.countOccupied(keep, -1)) >= 5 - tolerance) {
						found = true;
					}
				}
				if (!found && dealerHand[0] < 7 && dealerHand[0] != 3
						&& dealerHand[0] != 8) {
					StringUtil.fill(keep, -1);
					findFullHouse(hand, tolerance, keep);
					if ((count = StringUtil.countOccupied(keep, -1)) >= 5 - tolerance) {
						found = true;
					}
				}
				if (!found && dealerHand[0] < 5 && dealerHand[0] != 3
						&& dealerHand[0] != 8) {
					StringUtil.fill(keep, -1);
					findStraight(hand, tolerance, keep);
					if ((count = StringUtil.countOccupied(keep, -1)) >= 5 - tolerance) {
						found = true;
					}
				}
				if (!found && dealerHand[0] < 4) {
					StringUtil.fill(keep, -1);
					// The last option holds the highest pair toward three of a kind: with
					// tolerance 3, findOfAKind keeps a run of two or more.
					findOfAKind(hand, 3, 0, 3, keep);
					if ((count = StringUtil.countOccupied(keep, -1)) > 1) {
						found = true;
					}
				}
				boolean[] moved = new boolean[dealerCards.length / 10];
				int firstMoved = -1;
				// With no draw found, at least 1 to 3 cards are discarded at random. Each card
				// goes with a chance of discardCount out of 5, and is forced once the cards left
				// only just cover the rest: with discardCount 2 and no early hits, cards 3 and 4
				// are forced.
				if (!found) {
					int discardCount;
					int chance = MathUtil.toPercent(discardCount = 1 + MathUtil
							.random(3), 5);
					int discarded = 0;
					for (int c = 0; c < 5; c++) {
						if (MathUtil.random(100) < chance
								|| 5 - c <= discardCount - discarded) {
							discarded++;
							// Discarded cards slide to x 260, past the right edge of the 240-pixel
							// screen.
							moveCard(dealerCards, c, time, 260, dealerArea.y);
							moved[c] = true;
							if (firstMoved < 0) {
								firstMoved = c;
							}
						}
					}
				} else {
					// Kept hand indexes are matched back to dealer records by rank and suit, since
					// flatten reorders the cards and writes each pair rank first. Only the first
					// count entries of keep are read.
					boolean[] keepCard = new boolean[dealerCards.length / 10];
					int i = 0;
					int c = 0;
					while (i < dealerCards.length) {
						int deckIndex = dealerCards[i] << 1;
						for (int k = 0; k < count; k++) {
							if (deck[deckIndex + 1] == hand[keep[k] << 1]
									&& deck[deckIndex] == hand[(keep[k] << 1) + 1]) {
								keepCard[c] = true;
							}
						}
						i += 10;
						c++;
					}
					i = 0;
					c = 0;
					while (i < dealerCards.length) {
						if (!keepCard[c]) {
							moveCard(dealerCards, c, time, 260, dealerArea.y);
							moved[c] = true;
							if (firstMoved < 0) {
								firstMoved = c;
							}
						}
						i += 10;
						c++;
					}
				}
				// The cards left close up to the left; state 23 then refills the gaps.
				if (firstMoved >= 0) {
					compactCards(dealerArea, dealerCards, firstMoved, moved);
				}
				applyEffect((byte) 23);
				return;
			}
			if (result <= 0) {
				animation = raise ? "6" : "5";
			} else {
				animation = raise ? "5" : "6";
			}
		}
		// When result is positive with no raise and the fold roll hit, the opponent folds: message
		// 119 in a kind-8 dialog, whose closing pays the pot to the player.
		if (result > 0 && !raise && folds) {
			showMessage(ResourceLoader.getString(119));
			dialog.setKind((byte) 8);
			if (dialogIcon >= 0) {
				dialog.setIconIndex(dialogIcon);
			}
			return;
		}
		// The chosen animation plays and state 21 announces it once it ends. setSecondaryStat runs
		// after applyEffect, which clears it; with an empty balance the action is always a call.
		playAnimation(animation);
		applyEffect((byte) 21);
		if (amount == 0) {
			setSecondaryStat((byte) 0);
			return;
		}
		setSecondaryStat((byte) (animation == "6" ? 1 : 0));
	}

	// Turns card records into sorted (rank, suit) pairs
	private static int[] flatten(int[] cards, int[] extra, byte[] deck) {
		// Fewer than one card gives an empty array. extra, such as the side row, is appended
		// first; each pair is written rank first, the reverse of the deck's byte order, and the
		// result is sorted by rank, highest first.
		if (cards.length < 10) {
			return new int[0];
		}
		int[] all;
		int[] pairs = new int[(all = extra == null ? cards : StringUtil.concatInts(
				cards, extra)).length / 10 << 1];
		int i = 0;
		int j = 0;
		while (i < all.length) {
			int deckIndex = all[i] << 1;
			pairs[j] = deck[deckIndex + 1];
			pairs[j + 1] = deck[deckIndex];
			i += 10;
			j += 2;
		}
		sortPairs(pairs, false);
		return pairs;
	}

	/**
	 * Sorts pairs by their first value, highest first, swapping each pair as a unit by XOR; after
	 * a swap it steps back one pair to carry the value further forward. skipFirst starts at index
	 * 1, past evaluateHand's rank code. Ranks 5, 9, 7 end as 9, 7, 5, and equal values are never
	 * swapped.
	 */
	private static void sortPairs(int[] pairs, boolean skipFirst) {
		for (int i = skipFirst ? 1 : 0; i < pairs.length - 2; i += 2) {
			if (pairs[i] < pairs[i + 2]) {
				pairs[i] ^= pairs[i + 2];
				pairs[i + 2] ^= pairs[i];
				pairs[i] ^= pairs[i + 2];
				pairs[i + 1] ^= pairs[i + 3];
				pairs[i + 3] ^= pairs[i + 1];
				pairs[i + 1] ^= pairs[i + 3];
				if (i > (skipFirst ? 1 : 0)) {
					i -= 4;
				}
			}
		}
	}

	// Returns the best poker hand with its rank code in the first element
	private static int[] evaluateHand(int[] cards, int[] extra, byte[] deck) {
		// Checks run royal flush (10), straight flush (9), flush (6), full house (7), straight
		// (5), four of a kind (8), three of a kind (4), two pair (3) and one pair (2), and
		// otherwise the single highest card (1); the first match is returned with its code.
		int[] hand;
		int[] match;
		if ((match = findRoyalFlush(hand = flatten(cards, extra, deck), 0, null)) != null) {
			return withRank(match, (byte) 10);
		}
		if ((match = findStraightFlush(hand, 0, null)) != null) {
			return withRank(match, (byte) 9);
		}
		if ((match = findFlush(hand, 0, null)) != null) {
			return withRank(match, (byte) 6);
		}
		if ((match = findFullHouse(hand, 0, null)) != null) {
			return withRank(match, (byte) 7);
		}
		if ((match = findStraight(hand, 0, null)) != null) {
			return withRank(match, (byte) 5);
		}
		if ((match = findOfAKind(hand, 4, 0, 0, null)) != null) {
			return withRank(match, (byte) 8);
		}
		if ((match = findOfAKind(hand, 3, 0, 0, null)) != null) {
			return withRank(match, (byte) 4);
		}
		int[] firstPair;
		int[] secondPair;
		// The second pair must have a rank other than the first pair's.
		if ((firstPair = findOfAKind(hand, 2, 0, 0, null)) != null
				&& (secondPair = findOfAKind(hand, 2, firstPair[0], 0, null)) != null) {
			return withRank(StringUtil.concatInts(firstPair, secondPair), (byte) 3);
		}
		if ((match = findOfAKind(hand, 2, 0, 0, null)) != null) {
			return withRank(match, (byte) 2);
		}
		// Keeps the first card of the highest rank; an empty hand gives rank 0 and suit 0.
		int[] high = new int[2];
		high[0] = 0;
		high[1] = 0;
		for (int i = 0; i < hand.length; i += 2) {
			if (hand[i] > high[0]) {
				high[0] = hand[i];
				high[1] = hand[i + 1];
			}
		}
		return withRank(high, (byte) 1);
	}

	/**
	 * Returns a copy one longer, with the rank code at index 0.
	 */
	private static int[] withRank(int[] cards, byte rank) {
		int[] result;
		(result = new int[cards.length + 1])[0] = rank;
		System.arraycopy(cards, 0, result, 1, cards.length);
		return result;
	}

	/**
	 * A straight flush whose lowest rank is 10, covering ranks 10 to 14.
	 */
	private static int[] findRoyalFlush(int[] hand, int tolerance, int[] keep) {
		return findStraightFlushFrom(10, hand, tolerance, keep);
	}

	/**
	 * Needs five cards. Each card's rank is tried as the low end in the hand's descending order,
	 * so the highest straight flush is found first; low ends above 10 are rejected inside
	 * findStraightFlushFrom.
	 */
	private static int[] findStraightFlush(int[] hand, int tolerance, int[] keep) {
		if (hand.length < 10) {
			return null;
		}
		for (int i = 0; i < hand.length; i += 2) {
			int[] match;
			if ((match = findStraightFlushFrom(hand[i], hand, tolerance, keep)) != null) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Each card's rank up to 10 is tried as the low end, taking the first card of each rank from
	 * low to low + 4; a complete run is returned and clears keep. With keep, a partial run of at
	 * least 5 - tolerance ranks ends the search with its marks: ranks 9, 8, 7, 6, 2 at tolerance 1
	 * clear keep for lows 9, 8 and 7, then keep indexes 0 to 3 for low 6.
	 */
	private static int[] findStraight(int[] hand, int tolerance, int[] keep) {
		if (hand.length < 10) {
			return null;
		}
		for (int i = 0; i < hand.length; i += 2) {
			int low = hand[i];
			int[] straight;
			search: {
				if (low <= 10) {
					int[] found = new int[10];
					int count = 0;
					int count4 = 0;
					int count3 = 0;
					int count2 = 0;
					int count1 = 0;
					int count0 = 0;
					int marked = 0;
					int keepCount = 0;
					for (int j = 0; j < hand.length; j += 2) {
						boolean first = false;
						int seen = 0;
						int rank;
						if ((rank = hand[j]) == low + 4) {
							if (count4++ == 0) {
								first = true;
							}
							seen = count4;
						} else if (rank == low + 3) {
							if (count3++ == 0) {
								first = true;
							}
							seen = count3;
						} else if (rank == low + 2) {
							if (count2++ == 0) {
								first = true;
							}
							seen = count2;
						} else if (rank == low + 1) {
							if (count1++ == 0) {
								first = true;
							}
							seen = count1;
						} else if (rank == low) {
							if (count0++ == 0) {
								first = true;
							}
							seen = count0;
						}
						if (first) {
							if (keep != null && seen == 1) {
								keep[keepCount++] = j >> 1;
								marked++;
							}
							found[count << 1] = rank;
							found[(count << 1) + 1] = hand[j + 1];
							if (++count == 5) {
								if (keep != null) {
									StringUtil.fill(keep, -1);
								}
								straight = found;
								break search;
							}
						}
					}
					if (keep != null && marked < 5 - tolerance) {
						StringUtil.fill(keep, -1);
					} else if (keep != null) {
						// A draw was found: later starts would overwrite its marks.
						return null;
					}
				}
				straight = null;
			}
			if (straight != null) {
				return straight;
			}
		}
		return null;
	}

	/**
	 * Buckets cards by suit in hand order and returns the first suit to reach five, which in a
	 * descending hand are its five highest. With keep and no flush, marks every card of the first
	 * suit, checked 2, 1, 3 then 4, holding at least 5 - tolerance cards; the shift applies after
	 * the subtraction, so tolerance 1 needs 8 ints, four cards.
	 */
	private static int[] findFlush(int[] hand, int tolerance, int[] keep) {
		if (hand.length < 10) {
			return null;
		}
		int[] suit2Cards = new int[10];
		int suit2Count = 0;
		int[] suit3Cards = new int[10];
		int suit3Count = 0;
		int[] suit1Cards = new int[10];
		int suit1Count = 0;
		int[] suit4Cards = new int[10];
		int suit4Count = 0;
		for (int i = 0; i < hand.length; i += 2) {
			int suit;
			switch (suit = hand[i + 1]) {
			case 1:
				suit1Cards[suit1Count] = hand[i];
				suit1Cards[suit1Count + 1] = suit;
				suit1Count += 2;
				if (suit1Count == 10) {
					return suit1Cards;
				}
				break;
			case 2:
				suit2Cards[suit2Count] = hand[i];
				suit2Cards[suit2Count + 1] = suit;
				suit2Count += 2;
				if (suit2Count == 10) {
					return suit2Cards;
				}
				break;
			case 3:
				suit3Cards[suit3Count] = hand[i];
				suit3Cards[suit3Count + 1] = suit;
				suit3Count += 2;
				if (suit3Count == 10) {
					return suit3Cards;
				}
				break;
			case 4:
				suit4Cards[suit4Count] = hand[i];
				suit4Cards[suit4Count + 1] = suit;
				suit4Count += 2;
				if (suit4Count == 10) {
					return suit4Cards;
				}
				break;
			default:
				break;
			}
		}
		if (keep != null) {
			if (suit2Count >= 5 - tolerance << 1) {
				int k = 0;
				for (int i = 0; i < hand.length; i += 2) {
					if (hand[i + 1] == 2) {
						keep[k++] = i >> 1;
					}
				}
			} else if (suit1Count >= 5 - tolerance << 1) {
				int k = 0;
				for (int i = 0; i < hand.length; i += 2) {
					if (hand[i + 1] == 1) {
						keep[k++] = i >> 1;
					}
				}
			} else if (suit3Count >= 5 - tolerance << 1) {
				int k = 0;
				for (int i = 0; i < hand.length; i += 2) {
					if (hand[i + 1] == 3) {
						keep[k++] = i >> 1;
					}
				}
			} else if (suit4Count >= 5 - tolerance << 1) {
				int k = 0;
				for (int i = 0; i < hand.length; i += 2) {
					if (hand[i + 1] == 4) {
						keep[k++] = i >> 1;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns three of a kind followed by a pair of another rank, or null. Without keep it stops
	 * at the first missing group. With keep and no pair, tolerance 1 marks one card from two
	 * pairs, and tolerance 2 or 3 one card of a group of 3 or 2 of a kind; only keep[0] is set.
	 */
	private static int[] findFullHouse(int[] hand, int tolerance, int[] keep) {
		if (hand.length < 10) {
			return null;
		}
		int[] three;
		if ((three = findOfAKind(hand, 3, 0, 0, null)) == null && keep == null) {
			return null;
		}
		int[] pair;
		if ((pair = findOfAKind(hand, 2, three == null ? 0 : three[0], 0, null)) == null
				&& keep == null) {
			return null;
		}
		int[] fullHouse = three != null && pair != null ? StringUtil.concatInts(
				three, pair) : null;
		if (pair == null) {
			switch (tolerance) {
			case 1: {
				int[] firstPair;
				int[] secondPair;
				if ((firstPair = findOfAKind(hand, 2, 0, 0, null)) != null
						&& (secondPair = findOfAKind(hand, 2, firstPair[0], 0,
								null)) != null) {
					for (int i = 0; i < hand.length; i += 2) {
						boolean matched = false;
						for (int j = 0; j < firstPair.length; j += 2) {
							if (i != j && firstPair[j] == hand[i]
									&& firstPair[j + 1] == hand[i + 1]) {
								matched = true;
								break;
							}
						}
						for (int j = 0; j < secondPair.length; j += 2) {
							if (i != j && secondPair[j] == hand[i]
									&& secondPair[j + 1] == hand[i + 1]) {
								matched = true;
								break;
							}
						}
						if (matched) {
							keep[0] = i >> 1;
							break;
						}
					}
				}
				break;
			}
			case 2:
			case 3: {
				int[] group;
				if ((group = findOfAKind(hand, 5 - tolerance, 0, 0, null)) != null) {
					for (int i = 0; i < hand.length; i += 2) {
						boolean matched = false;
						for (int j = 0; j < group.length; j += 2) {
							if (i != j && group[j] == hand[i]
									&& group[j + 1] == hand[i + 1]) {
								matched = true;
								break;
							}
						}
						if (matched) {
							keep[0] = i >> 1;
							break;
						}
					}
				}
				break;
			}
			default:
				break;
			}
			return null;
		}
		return fullHouse;
	}

	/**
	 * The hand is sorted by rank, so equal ranks sit together; the current run restarts on each
	 * rank change and the first to reach count cards is returned, so the highest group wins. Count
	 * 2 on 9, 7, 7, 4 returns the sevens. With keep, a run's indexes stay once it has 5 -
	 * tolerance cards and are cleared otherwise; a complete group clears keep too.
	 */
	private static int[] findOfAKind(int[] hand, int count, int excludeRank,
			int tolerance, int[] keep) {
		int[] group = new int[count << 1];
		int filled = 0;
		int lastRank = 0;
		int marked = 0;
		for (int i = 0; i < hand.length; i += 2) {
			int rank;
			if ((rank = hand[i]) != excludeRank) {
				if (lastRank != 0 && lastRank != rank) {
					if (keep != null && marked < 5 - tolerance) {
						StringUtil.fill(keep, -1);
						marked = 0;
					}
					filled = 0;
				}
				if (keep != null
						&& (marked == 0 || keep[marked - 1] >= 0
								&& rank == hand[keep[marked - 1] << 1])) {
					keep[marked] = i >> 1;
					marked++;
				}
				lastRank = rank;
				group[filled] = rank;
				group[filled + 1] = hand[i + 1];
				filled += 2;
				if (filled >= group.length) {
					if (keep != null) {
						StringUtil.fill(keep, -1);
					}
					return group;
				}
			}
		}
		if (keep != null && marked < 5 - tolerance) {
			StringUtil.fill(keep, -1);
		}
		if (filled >> 1 >= count) {
			return group;
		}
		return null;
	}

	/**
	 * Records the suits present at each rank from low to low + 4, then counts per suit how many of
	 * those five ranks have it; five matches return that suit's straight flush. Without keep,
	 * counting stops at the first rank from the top lacking the suit. With keep, the best suit
	 * with at least 5 - tolerance matches has its in-range cards marked; at tolerance 0 five
	 * matches return first, so a null keep is never filled.
	 */
	private static int[] findStraightFlushFrom(int low, int[] hand,
			int tolerance, int[] keep) {
		boolean collecting = keep != null;
		if (low > 10) {
			return null;
		}
		int[] suits4 = new int[0];
		int[] suits3 = new int[0];
		int[] suits2 = new int[0];
		int[] suits1 = new int[0];
		int[] suits0 = new int[0];
		for (int i = 0; i < hand.length; i += 2) {
			int rank = hand[i];
			int suit = hand[i + 1];
			if (rank == low + 4) {
				StringUtil.addToFreeSlot(suits4 = StringUtil.appendInt(suits4, 0), suit, 0);
			} else if (rank == low + 3) {
				StringUtil.addToFreeSlot(suits3 = StringUtil.appendInt(suits3, 0), suit, 0);
			} else if (rank == low + 2) {
				StringUtil.addToFreeSlot(suits2 = StringUtil.appendInt(suits2, 0), suit, 0);
			} else if (rank == low + 1) {
				StringUtil.addToFreeSlot(suits1 = StringUtil.appendInt(suits1, 0), suit, 0);
			} else if (rank == low) {
				StringUtil.addToFreeSlot(suits0 = StringUtil.appendInt(suits0, 0), suit, 0);
			}
		}
		int needed = 5 - tolerance;
		int best = 0;
		for (int suit = 1; suit <= 4; suit++) {
			int matches = 0;
			if (StringUtil.contains(suits4, suit)) {
				matches++;
			}
			if (matches != 0 || collecting) {
				if (StringUtil.contains(suits3, suit)) {
					matches++;
				}
				if (matches >= 2 || collecting) {
					if (StringUtil.contains(suits2, suit)) {
						matches++;
					}
					if (matches >= 3 || collecting) {
						if (StringUtil.contains(suits1, suit)) {
							matches++;
						}
						if (matches >= 4 || collecting) {
							if (StringUtil.contains(suits0, suit)) {
								matches++;
							}
							if (matches == 5) {
								int[] straight = new int[10];
								for (int k = 0; k < 5; k++) {
									straight[k << 1] = low + k;
									straight[(k << 1) + 1] = suit;
								}
								return straight;
							}
							if (matches >= needed && matches >= best) {
								best = matches;
								StringUtil.fill(keep, -1);
								int k = 0;
								for (int i = 0; i < hand.length; i += 2) {
									if (hand[i] >= low && hand[i] < low + 5
											&& hand[i + 1] == suit) {
										keep[k++] = i >> 1;
									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	// Blackjack value; aces count 11 while the total stays at most 21
	private short handValue(int[] cards) {
		// Null or empty gives 0. Aces start at 11 each and drop to 1 one at a time while the total
		// is over 21: 14, 14, 9 starts at 31 and one ace dropping gives 21.
		short total = 0;
		if (cards != null && cards.length != 0) {
			int aces = 0;
			for (int i = 0; i < cards.length; i += 10) {
				int deckIndex = cards[i] << 1;
				byte rank;
				if ((rank = deck[deckIndex + 1]) >= 2 && rank <= 10) {
					total += rank;
				} else if (rank >= 11 && rank <= 13) {
					total += 10;
				} else {
					aces++;
				}
			}
			int high = aces;
			int low = 0;
			for (; high > 0 && high * 11 + total + low > 21; high--, low++) {
			}
			total += low + high * 11;
		}
		return total;
	}

	/**
	 * Moves each axis from its start to its target over 350 ms from that axis's start time; an
	 * axis already at its target is skipped, the same equality isSettled tests.
	 */
	private static void updateCardMotion(int[] cards, int time) {
		if (cards != null && cards.length != 0) {
			for (int i = 0; i < cards.length; i += 10) {
				if (cards[i + 3] != cards[i + 2]) {
					cards[i + 3] = MathUtil.interpolate(cards[i + 1],
							cards[i + 2], 350L, time - cards[i + 4], 10L);
				}
				if (cards[i + 7] != cards[i + 6]) {
					cards[i + 7] = MathUtil.interpolate(cards[i + 5],
							cards[i + 6], 350L, time - cards[i + 8], 10L);
				}
			}
		}
	}

	/**
	 * A fresh dealCard record counts as settled until startCardMove gives it a target. index must
	 * not be negative.
	 */
	private static boolean isSettled(int[] cards, int index) {
		int offset = index * 10;
		if (cards[offset + 3] == cards[offset + 2]
				&& cards[offset + 7] == cards[offset + 6]) {
			return true;
		}
		return false;
	}

	/**
	 * Each numbered step loads one resource; step 85 reads frame sizes from the sheet loaded at
	 * step 20, and step 95 sets loaded, which enables painting, updating and input.
	 */
	public final void onEvent(int step) {
		super.onEvent(step);
		switch (step) {
		case 20:
			sheet = ResourceLoader.getOrLoadEntry("card_commom.obj", "card_commom.png");
			ResourceLoader.loadEntry(sheet);
			return;
		case 30:
			amountFont = new TextMeasurer("font_dig_3.obj", "font_dig_3.png");
			return;
		case 40:
			labelFont = new TextMeasurer("font_menu1.obj", "font_menu1.png");
			return;
		case 50: {
			// Builds an unshuffled deck in suit order, 13 ranks per suit; state 7 shuffles it
			// before each round.
			byte[] cards = new byte[104];
			int i = 0;
			for (byte suit = 1; suit <= 4; suit++) {
				for (byte rank = 2; rank <= 14; rank++) {
					if (i >= cards.length) {
						deck = cards;
						Animation.loadMap("card_commom.anm3");
						return;
					}
					cards[i] = suit;
					cards[i + 1] = rank;
					i += 2;
				}
			}
			deck = cards;
			Animation.loadMap("card_commom.anm3");
			return;
		}
		case 60:
			speedFont = new TextMeasurer("font_dig_2.obj", "font_dig_2.png");
			Animation.loadMap(animationFile);
			return;
		case 85: {
			cardWidth = sheet.frames[29].width;
			halfCardWidth = cardWidth >> 1;
			cardHeight = sheet.frames[29].height;
			halfCardHeight = cardHeight >> 1;
			buttonW = sheet.frames[38].width;
			buttonH = sheet.frames[38].height;
			panelW = sheet.frames[42].width;
			// Layout is anchored to panel frame 42: each element's place is its frame's offset
			// from frame 42 added to the panel's position, centred in 240 pixels at y 170.
			panelX = (240 - panelW) / 2;
			panelY = 170;
			buttonY = panelY + sheet.frames[50].y - sheet.frames[42].y;
			// Keeps the button row on screen: buttonY 290 with 20-pixel buttons overflows by 10,
			// so buttons and panel both move up 10, and all later positions use the moved panel.
			if (buttonY + buttonH > 300) {
				int overflow = buttonY + buttonH - 300;
				buttonY -= overflow;
				panelY -= overflow;
			}
			boxW = sheet.frames[57].width;
			boxH = sheet.frames[47].height;
			betBoxY = panelY + sheet.frames[57].y - sheet.frames[42].y;
			betBoxX = panelX + sheet.frames[57].x - sheet.frames[42].x;
			potBoxY = panelY + sheet.frames[58].y - sheet.frames[42].y;
			potBoxX = panelX + sheet.frames[58].x - sheet.frames[42].x;
			int buttonsX = panelX + sheet.frames[50].x - sheet.frames[42].x;
			int buttonsWidth = sheet.frames[50].width;
			buttonCount = 5;
			menuSlots = new int[buttonCount * 6];
			// Every slot starts visible (hidden flag 0) with no label, icon or slide.
			for (int i = 0; i < menuSlots.length; i += 6) {
				menuSlots[i + 5] = -1;
				menuSlots[i + 3] = -1;
				menuSlots[i + 4] = -1;
			}
			// Slot 0 sits at the left edge, slot 1 two pixels to its right, slot 2 centred in the
			// button area, slot 4 at its right edge and slot 3 two pixels left of slot 4; the
			// actions and labels of slots 1 and 2 depend on the variant.
			menuSlots[0] = 1;
			menuSlots[1] = buttonsX;
			menuSlots[3] = 83;
			if (variant == 1) {
				menuSlots[6] = 2;
				menuSlots[7] = menuSlots[1] + 2 + buttonW;
				menuSlots[9] = 77;
			} else {
				menuSlots[6] = 7;
				menuSlots[7] = menuSlots[1] + 2 + buttonW;
				menuSlots[9] = 98;
			}
			if (variant == 3) {
				menuSlots[12] = 8;
				menuSlots[15] = 78;
			} else {
				menuSlots[12] = 6;
				menuSlots[15] = 21;
				menuSlots[14] = 1;
			}
			menuSlots[13] = buttonsX + (buttonsWidth - buttonW) / 2;
			menuSlots[24] = 4;
			menuSlots[25] = buttonsX + buttonsWidth - buttonW;
			menuSlots[27] = 82;
			menuSlots[18] = 3;
			menuSlots[19] = menuSlots[25] - 2 - buttonW;
			menuSlots[21] = standLabel();
			betBarX = panelX + sheet.frames[51].x - sheet.frames[42].x;
			betBarY = panelY + sheet.frames[51].y - sheet.frames[42].y;
			betBarWidth = sheet.frames[51].width;
			playerArea = new Rect(panelX + sheet.frames[54].x - sheet.frames[42].x,
					panelY + sheet.frames[54].y - sheet.frames[42].y,
					sheet.frames[54].width, sheet.frames[54].height);
			dealerArea = new Rect(panelX + sheet.frames[52].x
					- sheet.frames[42].x, panelY + sheet.frames[52].y
					- sheet.frames[42].y, sheet.frames[52].width,
					sheet.frames[52].height);
			sideArea = new Rect(panelX + sheet.frames[55].x - sheet.frames[42].x,
					panelY + sheet.frames[55].y - sheet.frames[42].y,
					sheet.frames[55].width, sheet.frames[55].height);
			// The deck point is the centre of frame 53; dealt cards start their slide there.
			deckX = panelX + sheet.frames[53].x - sheet.frames[42].x
					+ sheet.frames[53].width / 2;
			deckY = panelY + sheet.frames[53].y - sheet.frames[42].y
					+ sheet.frames[53].height / 2;
			animationId = "4";
			animationLooping = true;
			return;
		}
		case 95:
			loaded = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs leaving work for the current state, then records the new state with its start time,
	 * clears the soft keys and the secondary and tertiary stats, and runs the new state's entry
	 * work. Entry code that sets those stats runs after the clearing.
	 */
	protected final void applyEffect(byte state) {
		switch (getPrimaryStat()) {
		case 2: {
			// Leaving the player's turn reports its time against the same 4000 ms limit the
			// countdown shows.
			super.addGain(time - statTimes[0], 4000);
			break;
		}
		case 12:
			// Leaving betting remembers the stake; every slot other than action 6 ends visible,
			// and that one is left as it is.
			speedCooldown = speed;
			for (int i = 0; i < menuSlots.length; i += 6) {
				switch (menuSlots[i]) {
				case 6:
					break;
				case 7:
					if (variant != 1 && menuSlots[i + 2] == 0) {
						break;
					}
					setSlotVisible(i, true);
					break;
				default:
					setSlotVisible(i, true);
					break;
				}
			}
			break;
		case 13:
			if (variant == 1) {
				for (int i = 0; i < menuSlots.length; i += 6) {
					setSlotVisible(i, menuSlots[i] != 6);
				}
			}
			break;
		// Leaving the showdown outside variant 1 sets all dealer cards face up, puts variant 3's
		// exchange action back on slot 2, and shows every slot but action 6.
		case 14:
			if (variant != 1) {
				for (int i = 0; i < dealerCards.length; i += 10) {
					dealerCards[i + 9] = 1;
				}
				if (variant == 3) {
					menuSlots[12] = 8;
					menuSlots[15] = 78;
				}
				for (int i = 0; i < menuSlots.length; i += 6) {
					setSlotVisible(i, menuSlots[i] != 6);
				}
			}
			break;
		case 22:
			for (int i = 0; i < menuSlots.length; i += 6) {
				if (menuSlots[i] != 8) {
					setSlotVisible(i, true);
				}
			}
			break;
		case 24:
			// findSlot gives an offset here; the call action goes back to action 3 with its stake
			// label.
			counter = findSlot(9);
			menuSlots[counter] = 3;
			menuSlots[counter + 3] = standLabel();
			for (int i = 0; i < menuSlots.length; i += 6) {
				switch (menuSlots[i]) {
				case 3:
				case 6:
				case 7:
					break;
				default:
					setSlotVisible(i, true);
					break;
				}
			}
			break;
		default:
			break;
		}
		// statTimes[0] is the time base for the countdown, the shuffle, the reveal flip and the
		// state's delays.
		stats[0] = state;
		statTimes[0] = time;
		GameSystem.resetSoftKeys();
		setTertiaryStat((byte) 0);
		setSecondaryStat((byte) 0);
		switch (state) {
		case 2:
			GameSystem.setSoftKeys((byte) 10, (byte) -1);
			// Variant 2 restores the remembered stake while a stake is set; a zero stake places
			// the bet at once.
			if (speed > 0 && variant == 2) {
				setSpeed(speedCooldown);
			}
			counter = findSlot(3) / 6;
			if (speed == 0) {
				placeBet(false);
			}
			setSlotVisible(findSlot(4), amount > 0 || amount < speed);
			// In the poker variants fold (action 7) shows while the balance is positive, slot 3
			// reads the stand label only while the balance exceeds the stake, and doubling needs
			// twice the stake; variant 1 needs only the stake.
			if (variant != 1) {
				setSlotVisible(findSlot(7), amount > 0);
				menuSlots[findSlot(3) + 3] = amount > speed && amount != 0 ? standLabel()
						: 80;
				setSlotVisible(findSlot(4), amount >= speed << 1 && amount != 0);
				return;
			}
			setSlotVisible(findSlot(4), amount >= speed && amount != 0);
			return;
		case 6:
			for (int i = 0; i < menuSlots.length; i += 6) {
				if (menuSlots[i] != 6) {
					setSlotVisible(i, false);
				}
			}
			// A three-option menu (texts 42, 43, 36); onDialogClosed maps choice 1 to editing the
			// player's hand, 2 to the dealer's and anything else to state 18.
			dialog = new DialogMenu((byte) 3);
			dialog.setOptions(true, true, true, true, new int[] { 82, 82, 83,
					83, 63, 63 }, new String[] { ResourceLoader.getString(42),
					ResourceLoader.getString(43), ResourceLoader.getString(36) });
			selection = -1;
			openDialog(dialog, ResourceLoader.getString(53), null);
			return;
		case 7: {
			// 1000 rounds of swapping two random pairs, then pair 0 with another pair and the last
			// pair with another. Suit and rank bytes move together, so the deck keeps its 52
			// cards. The loops keep each swap's two indexes apart, since an XOR swap of an entry
			// with itself would zero it.
			dealtCount = 0;
			byte[] cards;
			int count = (cards = deck).length / 2;
			for (int n = 0; n < 1000; n++) {
				int first = MathUtil.random(count) << 1;
				int second;
				while ((second = MathUtil.random(count) << 1) == first) {
				}
				cards[first + 1] ^= cards[second + 1];
				cards[second + 1] ^= cards[first + 1];
				cards[first + 1] ^= cards[second + 1];
				cards[first] ^= cards[second];
				cards[second] ^= cards[first];
				cards[first] ^= cards[second];
				int front;
				while ((front = MathUtil.random(count) << 1) == 0) {
				}
				int back;
				while ((back = MathUtil.random(count) << 1) == cards.length - 2
						|| back == front) {
				}
				cards[1] ^= cards[front + 1];
				cards[front + 1] ^= cards[1];
				cards[1] ^= cards[front + 1];
				cards[0] ^= cards[front];
				cards[front] ^= cards[0];
				cards[0] ^= cards[front];
				int last = cards.length - 2;
				cards[last + 1] ^= cards[back + 1];
				cards[back + 1] ^= cards[last + 1];
				cards[last + 1] ^= cards[back + 1];
				cards[last] ^= cards[back];
				cards[back] ^= cards[last];
				cards[last] ^= cards[back];
			}
			return;
		}
		case 8:
			// An empty hand with tertiary -1, so update's first deal step raises it to 0.
			playerCards = new int[0];
			setTertiaryStat((byte) -1);
			return;
		case 9:
			dealerCards = new int[0];
			setTertiaryStat((byte) -1);
			return;
		case 11:
			layoutTracks();
			return;
		case 12: {
			GameSystem.setSoftKeys((byte) 10, (byte) -1);
			// Clears the raise count and exchange flag and restores the stake; a balance below
			// baseSpeed gets message 32 in a kind-7 dialog, whose closing goes to state 5.
			raiseCount = 0;
			dealerExchanged = false;
			setSpeed(speedCooldown);
			if (amount < baseSpeed) {
				showMessage(ResourceLoader.getString(32));
				dialog.setKind((byte) 7);
			}
			// Fold shows during betting only when a side row is on the table outside variant 1.
			boolean communityShown = variant != 1 && sideCards != null
					&& sideCards.length > 0;
			counter = findSlot(1) / 6;
			for (int i = 0; i < menuSlots.length; i += 6) {
				switch (menuSlots[i]) {
				case 1:
					setSlotVisible(i, true);
					break;
				case 6:
					break;
				case 7:
					setSlotVisible(i, communityShown);
					break;
				default:
					setSlotVisible(i, false);
					break;
				}
			}
			return;
		}
		case 13:
			if (variant == 1) {
				// Counter -1 lets update's dealer step show the action-6 slot exactly once.
				counter = -1;
				return;
			}
			break;
		case 14: {
			// Variant 3 turns slot 2 back from exchange to action 6 for the showdown.
			if (variant == 3) {
				menuSlots[12] = 6;
				menuSlots[15] = 21;
			}
			int i = 0;
			int slot = 0;
			while (i < menuSlots.length) {
				switch (menuSlots[i]) {
				case 6:
					// counter lands on the action-6 slot, which is shown here only outside variant
					// 1; every other slot is hidden.
					counter = slot;
					if (variant != 1) {
						setSlotVisible(i, true);
					}
					break;
				default:
					setSlotVisible(i, false);
					break;
				}
				i += 6;
				slot++;
			}
			return;
		}
		case 15:
			for (int i = 0; i < menuSlots.length; i += 6) {
				if (menuSlots[i + 2] == 0) {
					setSlotVisible(i, false);
				}
			}
			return;
		case 16:
		case 17:
			// Hit and double each deal one face-up card into the player's next column.
			playerCards = dealCard(playerCards, playerArea, dealtCount++, true);
			startCardMove(playerCards, playerCards.length / 10 - 1, time,
					deckX, playerCards[playerCards.length - 10 + 3], deckY,
					playerCards[playerCards.length - 10 + 7]);
			return;
		case 18:
			for (int i = 0; i < menuSlots.length; i += 6) {
				setSlotVisible(i, false);
			}
			if (variant == 3) {
				menuSlots[12] = 8;
				menuSlots[15] = 78;
			}
			// The pot is cleared and the cards slide out: player cards right, dealer cards left,
			// the side row right and up, each by a screen's size.
			setCoins(0);
			if (playerCards != null) {
				slideCards(playerCards, 240, 0);
			}
			if (dealerCards != null) {
				slideCards(dealerCards, -240, 0);
			}
			if (sideCards != null) {
				slideCards(sideCards, 240, -300);
				return;
			}
			break;
		case 19:
			sideCards = new int[0];
			setTertiaryStat((byte) -1);
			return;
		case 20:
			sideCards = dealCard(sideCards, sideArea, dealtCount++, true);
			startCardMove(sideCards, sideCards.length / 10 - 1, time, deckX,
					sideCards[sideCards.length - 10 + 3], deckY,
					sideCards[sideCards.length - 10 + 7]);
			return;
		case 22:
			for (int i = 0; i < menuSlots.length; i += 6) {
				if (menuSlots[i] != 8) {
					setSlotVisible(i, false);
				}
			}
			setSecondaryStat((byte) 4);
			counter = 0;
			return;
		case 23:
			dealerExchanged = true;
			return;
		case 24:
			// Turns slot 3 into call (action 9), labelled 80 when the balance cannot cover the
			// stake and 67 otherwise, and shows only it and fold.
			counter = findSlot(3);
			menuSlots[counter] = 9;
			menuSlots[counter + 3] = amount < speed ? 80 : 67;
			counter /= 6;
			for (int i = 0; i < menuSlots.length; i += 6) {
				switch (menuSlots[i]) {
				case 7:
				case 9:
					break;
				default:
					setSlotVisible(i, false);
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a 350 ms slide for every card by dx and dy from where it is now.
	 */
	private void slideCards(int[] cards, int dx, int dy) {
		int count = cards.length / 10;
		for (int i = 0; i < count; i++) {
			moveCard(cards, i, time, dx + cards[i * 10 + 3], dy
					+ cards[i * 10 + 7]);
		}
	}

	/**
	 * Ignored until loaded. Codes 50, 52, 53, 54 and 56 equal Canvas.KEY_NUM2, KEY_NUM4, KEY_NUM5,
	 * KEY_NUM6 and KEY_NUM8; -21 opens the pause menu in the states that check it.
	 */
	public final void onTap(int key) {
		if (!loaded) {
			return;
		}
		switch (getPrimaryStat()) {
		case 2:
			if (key == -21) {
				GameSystem.showPauseMenu(false, false);
				return;
			}
			switch (key) {
			case 52:
				// floorMod wraps the cursor round the five slots and the do-while skips hidden
				// ones.
				do {
					counter = StringUtil.floorMod(--counter, buttonCount);
				} while (isSlotHidden(counter));
				break;
			case 53:
				pressSlot();
				break;
			case 54:
				do {
					counter = StringUtil.floorMod(++counter, buttonCount);
				} while (isSlotHidden(counter));
				break;
			default:
				break;
			}
			return;
		case 6:
			switch (getSecondaryStat()) {
			case 4:
			case 5:
				switch (getTertiaryStat()) {
				case 1:
					switch (key) {
					case 52:
						// Clamped to the hand's cards with no wrap.
						counter = MathUtil.clamp(0, (getSecondaryStat() == 4 ? playerCards.length
								: dealerCards.length) / 10 - 1, --counter);
						break;
					case 53:
						// Editing starts with the inherited step cursor at deck entry 0; editing
						// the dealer's hand turns its cards face up.
						setTertiaryStat((byte) 2);
						if (getSecondaryStat() == 5) {
							for (int i = 0; i < dealerCards.length; i += 10) {
								dealerCards[i + 9] = 1;
							}
						}
						step = 0;
						break;
					case 54:
						counter = MathUtil.clamp(0, (getSecondaryStat() == 4 ? playerCards.length
								: dealerCards.length) / 10 - 1, ++counter);
						break;
					default:
						break;
					}
					break;
				case 2:
					switch (key) {
					case 50:
						// Steps the chosen card to the previous or next deck entry that no hand is
						// holding.
						step = cycleCard(getSecondaryStat() == 4 ? playerCards
								: dealerCards, counter, step, false);
						break;
					case 53:
						// Confirming scores the edited hand again and settles the round at once.
						fill = 0;
						switch (variant) {
						case 1:
							if (getSecondaryStat() == 4) {
								playerPoints = handValue(playerCards);
							} else {
								dealerPoints = handValue(dealerCards);
							}
							applyEffect((byte) 15);
							break;
						default:
							if (getSecondaryStat() == 4) {
								playerScore = evaluateHand(playerCards, sideCards,
										deck);
							} else {
								dealerScore = evaluateHand(dealerCards, sideCards,
										deck);
							}
							applyEffect((byte) 15);
							break;
						}
						break;
					case 56:
						step = cycleCard(getSecondaryStat() == 4 ? playerCards
								: dealerCards, counter, step, true);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			return;
		case 12:
			if (key == -21) {
				GameSystem.showPauseMenu(false, false);
				return;
			}
			if (key != 50 && key != 56) {
				if (getTertiaryStat() != 0) {
					switch (key) {
					case 52:
						do {
							counter = StringUtil.floorMod(--counter, buttonCount);
						} while (isSlotHidden(counter));
						break;
					case 53:
						pressSlot();
						break;
					case 54:
						do {
							counter = StringUtil.floorMod(++counter, buttonCount);
						} while (isSlotHidden(counter));
						break;
					default:
						break;
					}
					return;
				}
				switch (key) {
				case 52:
					// The stake steps by accel within baseSpeed and maxSpeed.
					setSpeed(MathUtil.clamp(baseSpeed, maxSpeed, speed - accel));
					break;
				case 53:
					if (amount < speed) {
						showMessage(ResourceLoader.getString(32));
						break;
					}
					// Committing moves the stake from the balance and adds twice the stake to the
					// pot; in variant 1, secondary 3 (already dealt) returns to the player's turn
					// instead of dealing.
					addAmount(-speed);
					setCoins(coins + (speed << 1));
					switch (variant) {
					case 1:
						applyEffect(getSecondaryStat() == 3 ? (byte) 2 : (byte) 8);
						break;
					default:
						applyEffect((byte) 8);
						return;
					}
					break;
				case 54:
					setSpeed(MathUtil.clamp(baseSpeed, maxSpeed, speed + accel));
					break;
				default:
					break;
				}
				return;
			}
			// Keys 50 and 56 flip the tertiary stat between stake adjustment (0) and button
			// selection (1).
			setTertiaryStat((byte) (getTertiaryStat() ^ 1));
			return;
		case 13:
			if (variant == 1) {
				switch (key) {
				case 53:
					if (counter >= 0) {
						int offset = counter * 6;
						if (menuSlots[offset] == 6 && menuSlots[offset + 2] == 0) {
							applyEffect((byte) 15);
						}
					}
					break;
				default:
					break;
				}
				return;
			}
			break;
		case 14: {
			int slot;
			// findSlot gives an offset and isSlotHidden takes a slot number, hence the division;
			// any key settles while the action-6 slot shows.
			if ((slot = findSlot(6)) >= 0 && !isSlotHidden(slot / 6)) {
				applyEffect((byte) 15);
				return;
			}
			break;
		}
		case 22:
			switch (key) {
			case -22:
				// Keeps the whole hand: every card is set face up and play returns to the player's
				// turn.
				applyEffect((byte) 2);
				counter = findSlot(8) / 6;
				for (int i = 0; i < playerCards.length; i += 10) {
					playerCards[i + 9] = 1;
				}
				break;
			case 50:
			case 56:
				if (getSecondaryStat() == 0) {
					setSecondaryStat((byte) 4);
					counter = 0;
					break;
				}
				if (getSecondaryStat() == 4) {
					setSecondaryStat((byte) 0);
					counter = findSlot(8) / 6;
					break;
				}
				break;
			case 52:
				// The card cursor wraps over the five cards.
				if (getSecondaryStat() == 4 && --counter < 0) {
					counter = 4;
					break;
				}
				break;
			case 53:
				switch (getSecondaryStat()) {
				case 0: {
					// Discard: each card flagged face down slides to y 320, below the screen, the
					// rest close up, and secondary 6 lets update refill the hand.
					boolean[] moved = new boolean[playerCards.length / 10];
					int firstMoved = -1;
					int i = 0;
					int index = 0;
					while (i < playerCards.length) {
						if (playerCards[i + 9] == 0) {
							moveCard(playerCards, index, time,
									playerCards[i + 3], 320);
							moved[index] = true;
							if (firstMoved < 0) {
								firstMoved = index;
							}
						}
						i += 10;
						index++;
					}
					if (firstMoved >= 0) {
						compactCards(playerArea, playerCards, firstMoved, moved);
					}
					setSecondaryStat((byte) 6);
					break;
				}
				default:
					// During card selection the key toggles the card's face flag, marking it for
					// discard (drawn as its back), and restarts statTimes[0] for the pointer
					// animation.
					playerCards[counter * 10 + 9] ^= 1;
					statTimes[0] = time;
					return;
				}
				break;
			case 54:
				if (getSecondaryStat() == 4 && ++counter > 4) {
					counter = 0;
					break;
				}
				break;
			default:
				break;
			}
			return;
		case 24:
			switch (key) {
			case 52:
				do {
					counter = StringUtil.floorMod(--counter, buttonCount);
				} while (isSlotHidden(counter));
				return;
			case 53:
				pressSlot();
				break;
			case 54:
				do {
					counter = StringUtil.floorMod(++counter, buttonCount);
				} while (isSlotHidden(counter));
				return;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void pressSlot() {
		switch (menuSlots[counter * 6]) {
		case 1:
			applyEffect((byte) 4);
			return;
		case 2:
			if (variant == 2) {
				applyEffect((byte) 13);
				return;
			}
			applyEffect((byte) 14);
			return;
		case 3:
			placeBet(false);
			return;
		case 4:
			placeBet(true);
			return;
		case 5:
			applyEffect((byte) 6);
			return;
		case 7:
			tick = -coins;
			applyEffect((byte) 18);
			return;
		case 8:
			applyEffect((byte) 22);
			return;
		case 9: {
			// A short balance goes all in: the pot loses the shortfall and gains the balance, so
			// pot 100, stake 30 and balance 20 give 110, and balance and stake become 0. Otherwise
			// the stake moves from balance to pot.
			if (amount < speed) {
				setCoins(coins - (speed - amount));
				setCoins(coins + amount);
				setAmount(0);
				setSpeed(0);
			} else {
				setCoins(coins + speed);
				addAmount(-speed);
			}
			int community;
			// Five side cards lead to the showdown, none to dealing the first three, and otherwise
			// to one more.
			if ((community = sideCards.length / 10) >= 5) {
				applyEffect((byte) 14);
				return;
			}
			if (community == 0) {
				applyEffect((byte) 19);
				return;
			}
			applyEffect((byte) 20);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The local amount shadows the balance field, which is reached as this.amount.
	 */
	private void placeBet(boolean doubleBet) {
		int amount = doubleBet ? this.speed << 1 : this.speed;
		int previous = this.speed;
		setSpeed(amount);
		byte next;
		// In variant 1 and any variant other than 2 and 3, a double doubles the stake but the
		// balance must cover, and pays, only the original stake; next is 17 for a double and 16
		// otherwise.
		if (variant != 2 && variant != 3) {
			if (doubleBet) {
				amount >>= 1;
			}
			if (doubleBet && this.amount < amount) {
				showMessage(ResourceLoader.getString(32));
				setSpeed(previous);
				return;
			}
			if (doubleBet) {
				addAmount(-amount);
			}
			next = doubleBet ? (byte) 17 : (byte) 16;
		} else {
			// A short balance goes all in unless doubling, which is refused with message 32. The
			// stake goes to the pot and the raise is counted, then the chosen state's work runs
			// before state 13 is entered at the end.
			if (amount > 0) {
				if (this.amount < amount) {
					if (doubleBet) {
						setSpeed(previous);
						showMessage(ResourceLoader.getString(32));
						return;
					}
					setSpeed(this.amount);
					amount = this.amount;
					setAmount(0);
				} else {
					addAmount(-amount);
				}
				setCoins(coins + amount);
			}
			raiseCount++;
			if (variant == 2) {
				applyEffect(sideCards != null && sideCards.length != 0 ? (byte) 13
						: (byte) 19);
			} else {
				applyEffect((byte) 13);
			}
			next = 13;
		}
		applyEffect(next);
	}

	// Slides the remaining settled cards into the gaps left by moved cards
	private void compactCards(Rect area, int[] cards, int gap, boolean[] moved) {
		// Each settled card after the gap slides into the gap's column, then the gap moves to the
		// next vacated index. With moved false, true, false, true, false, card 2 fills column 1
		// and card 4 column 2. Discarded cards are still sliding, so isSettled skips them.
		int i = 0;
		int index = 0;
		while (i < cards.length) {
			if (isSettled(cards, index) && index > gap) {
				int x = area.x + gap * (cardWidth + 1);
				moveCard(cards, index, time, x, cards[i + 7]);
				moved[gap] = false;
				moved[index] = true;
				for (int k = gap + 1; k < moved.length; k++) {
					if (moved[k]) {
						gap = k;
						break;
					}
				}
			}
			i += 10;
			index++;
		}
	}

	// Steps a card to the next deck entry that is not already on the table
	private int cycleCard(int[] cards, int index, int current, boolean forward) {
		// Wraps at both ends of the deck and repeats until no record in any hand holds the
		// candidate, the only case that leaves inUse at 0. The candidate is written into the
		// record on every try, so the last try stays. playerCards and dealerCards must not be
		// null; sideCards may be.
		int offset = index * 10;
		int inUse;
		do {
			if (current == deck.length / 2 - 1 && forward) {
				current = 0;
			} else if (current == 0 && !forward) {
				current = deck.length / 2 - 1;
			} else {
				current = MathUtil.clamp(0, deck.length / 2 - 1, current
						+ (forward ? 1 : -1));
			}
			inUse = 0;
			int length = playerCards.length;
			for (int i = 0; i < length
					&& (playerCards[i] != current || ++inUse <= 1); i += 10) {
			}
			int dealerLength = dealerCards.length;
			for (int i = 0; i < dealerLength
					&& (dealerCards[i] != current || ++inUse <= 1); i += 10) {
			}
			if (sideCards != null) {
				int sideLength = sideCards.length;
				for (int i = 0; i < sideLength
						&& (sideCards[i] != current || ++inUse <= 1); i += 10) {
				}
			}
			cards[offset] = current;
		} while (inUse != 0);
		return current;
	}

	/**
	 * Takes a slot number, not a menuSlots offset.
	 */
	private boolean isSlotHidden(int slot) {
		if (menuSlots[slot * 6 + 2] != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the offset (slot * 6) of the first slot with the action, or -1; callers divide by 6
	 * for a slot number.
	 */
	private int findSlot(int action) {
		for (int i = 0; i < menuSlots.length; i += 6) {
			if (menuSlots[i] == action) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Undoes the load once: frees the sheet, both animation maps, the label font's table and the
	 * card-back image, and drops deck, layout, hands and scores so the next load starts fresh.
	 */
	public final void release() {
		super.release();
		if (!loaded) {
			return;
		}
		loaded = false;
		ResourceLoader.unloadEntry(sheet);
		sheet = null;
		Animation.unloadMap("card_commom.anm3");
		Animation.unloadMap(animationFile);
		deck = null;
		ResourceLoader.unloadEntry(labelFont.fontTable);
		labelFont = null;
		ResourceLoader.releaseImage(cardBackImage);
		cardBackImage = null;
		menuSlots = null;
		dialog = null;
		sideArea = null;
		dealerArea = null;
		playerArea = null;
		sideCards = null;
		dealerCards = null;
		playerCards = null;
		coinsText = "";
		dealerScore = null;
		playerScore = null;
	}

	/**
	 * Refreshes the pot text and enters state 1, which update turns into the shuffle.
	 */
	public final void reset(int time) {
		super.reset(time);
		setCoins(coins);
		applyEffect((byte) 1);
	}

	/**
	 * Stores the variant, the screen's animation file and the card-back image name; variants 1 to
	 * 3 also set gainBase and gainBonus.
	 */
	public BlackjackScreen(int id, int variant, String animationFile,
			String resourceName) {
		super(id);
		this.variant = variant;
		this.animationFile = animationFile;
		cardBackImage = resourceName;
		switch (variant) {
		case 1:
			gainBase = 25;
			gainBonus = 10;
			return;
		case 2:
			gainBase = 12;
			gainBonus = 3;
			break;
		case 3:
			gainBase = 8;
			gainBonus = 2;
			return;
		default:
			break;
		}
	}

	/**
	 * The record takes the next free column of area (area.x + count * (cardWidth + 1)) on area.y,
	 * with current equal to target, so it is settled until startCardMove. Returns a new array one
	 * record longer, or the lone record for null.
	 */
	private int[] dealCard(int[] cards, Rect area, int deckIndex, boolean faceUp) {
		int[] card;
		(card = new int[10])[0] = deckIndex;
		card[3] = card[2] = area.x
				+ (cards == null ? 0 : cards.length / 10 * (cardWidth + 1));
		card[7] = card[6] = area.y;
		card[9] = faceUp ? 1 : 0;
		int[] result;
		if (cards == null) {
			result = card;
		} else {
			int[] grown = new int[cards.length + 10];
			System.arraycopy(cards, 0, grown, 0, cards.length);
			System.arraycopy(card, 0, grown, cards.length, 10);
			result = grown;
		}
		return result;
	}

	/**
	 * Sets start and current to the from values and the target to the to values on both axes, each
	 * timed from time; updateCardMotion then carries the card there.
	 */
	private static void startCardMove(int[] cards, int index, int time,
			int fromX, int toX, int fromY, int toY) {
		int offset = index * 10;
		cards[offset + 3] = fromX;
		cards[offset + 1] = fromX;
		cards[offset + 2] = toX;
		cards[offset + 4] = time;
		cards[offset + 7] = fromY;
		cards[offset + 5] = fromY;
		cards[offset + 6] = toY;
		cards[offset + 8] = time;
	}

	/**
	 * Slides the card from its current position.
	 */
	private static void moveCard(int[] cards, int index, int time, int toX,
			int toY) {
		startCardMove(cards, index, time, cards[index * 10 + 3], toX,
				cards[index * 10 + 7], toY);
	}

	/**
	 * Takes a menuSlots offset; -1 from findSlot and an unchanged state are ignored. A change
	 * stamps the time so the button slides for 350 ms.
	 */
	private void setSlotVisible(int offset, boolean visible) {
		if (offset < 0) {
			return;
		}
		if ((menuSlots[offset + 2] == 0) == visible) {
			return;
		}
		menuSlots[offset + 2] = visible ? 0 : 1;
		menuSlots[offset + 5] = time;
	}

	/**
	 * A nonzero value makes onDialogClosed follow this kind-2 dialog with the continue menu; zero
	 * ends the round.
	 */
	private void showResultDialog(String text, int value) {
		dialog = new DialogMenu((byte) 2);
		dialog.setOptionValue(value);
		selection = -1;
		openDialog(dialog, null, text);
	}

	/**
	 * When the caller left selection at -1 it becomes MathUtil.scale(300, 50).
	 */
	protected final void openDialog(DialogMenu d, String title, String text) {
		super.openDialog(d, title, text);
		if (selection < 0) {
			selection = MathUtil.scale(300, 50);
		}
	}

	protected final void onDialogClosed(DialogMenu d) {
		switch (d.getKind()) {
		case 2:
			// When addWithLimit(tick) is false, a nonzero option value opens the kind-4 menu
			// (texts 35, 36, 37), whose second flag needs enabled false and fill at 100; a zero
			// value ends the round.
			if (!addWithLimit(tick)) {
				if (d.getOptionValue() != 0) {
					boolean canContinue = !enabled && fill == 100;
					dialog = new DialogMenu((byte) 4);
					dialog.setOptions(true, canContinue, true, true, new int[] {
							62, 68, 63, 63, 84, 84 }, new String[] {
							ResourceLoader.getString(35),
							ResourceLoader.getString(36),
							ResourceLoader.getString(37) });
					selection = -1;
					openDialog(dialog, ResourceLoader.getString(38), null);
					return;
				}
				applyEffect((byte) 18);
				return;
			}
			return;
		case 3:
			if (getPrimaryStat() == 6) {
				switch (d.getSelected()) {
				case 1:
					setSecondaryStat((byte) 4);
					setTertiaryStat((byte) 1);
					counter = 0;
					GameSystem.setSoftKeys((byte) 10, (byte) -1);
					return;
				case 2:
					setSecondaryStat((byte) 5);
					setTertiaryStat((byte) 1);
					counter = 0;
					GameSystem.setSoftKeys((byte) 10, (byte) -1);
					return;
				default:
					applyEffect((byte) 18);
					return;
				}
			}
			return;
		case 4:
			switch (d.getSelected()) {
			case 1:
				applyEffect((byte) 6);
				return;
			default:
				// Any other choice banks a positive tick; a balance below baseSpeed gets message
				// 32 and kind 7, choice 2 ends the round, and otherwise state 5 follows when
				// addWithLimit(0) is false.
				if (tick > 0) {
					addAmount(tick);
				}
				tick = 0;
				if (amount < baseSpeed) {
					showMessage(ResourceLoader.getString(32));
					dialog.setKind((byte) 7);
					return;
				}
				if (d.getSelected() == 2) {
					applyEffect((byte) 18);
					return;
				}
				if (!addWithLimit(0)) {
					applyEffect((byte) 5);
					return;
				}
				return;
			}
		case 5:
			// Variant 3 keeps betting while raises remain and the balance covers the pot, and
			// otherwise shows down.
			if (variant == 3) {
				if (raiseCount < 3 && amount >= coins) {
					applyEffect((byte) 2);
					return;
				}
				applyEffect((byte) 14);
				return;
			}
			if (variant == 2) {
				// When the announced amount exceeds the stake, the player must call the
				// difference: 50 over a stake of 20 sets the stake to 30 and enters state 24.
				// Otherwise the side row decides: five cards show down, some deal one more, none
				// deal the first three.
				if (speed != 0 && d.getOptionValue() > speed) {
					setSpeed(d.getOptionValue() - speed);
					applyEffect((byte) 24);
					return;
				}
				if (sideCards != null && sideCards.length != 0) {
					applyEffect(sideCards.length / 10 >= 5 ? (byte) 14
							: (byte) 20);
					return;
				}
				applyEffect((byte) 19);
				return;
			}
			applyEffect((byte) 20);
			return;
		// Kind 7 drops to the state-5 transition after the switch.
		case 7:
			break;
		case 8:
			// The opponent folded: the pot moves to the balance.
			addAmount(coins);
			setCoins(0);
			applyEffect((byte) 18);
			return;
		case 127:
			applyEffect((byte) 5);
			return;
		default:
			return;
		}
		applyEffect((byte) 5);
	}

	/**
	 * A one-shot; update puts the looping "4" back after its length.
	 */
	private void playAnimation(String id) {
		animationId = id;
		animationLooping = false;
		animationStart = time;
	}

	/**
	 * Caches the pot text and, once speedFont (load step 60) is set, its width in amountFont (load
	 * step 30).
	 */
	private void setCoins(int coins) {
		this.coins = coins;
		coinsText = new StringBuffer().append("").append(coins).toString();
		if (speedFont != null) {
			coinsW = amountFont.textWidth(coinsText);
		}
	}

	/**
	 * Rank codes 1 to 10 map to text ids 88 to 97; anything else gives "".
	 */
	private static String rankName(int rank) {
		int textId = -1;
		switch (rank) {
		case 1:
			textId = 88;
			break;
		case 2:
			textId = 89;
			break;
		case 3:
			textId = 90;
			break;
		case 4:
			textId = 91;
			break;
		case 5:
			textId = 92;
			break;
		case 6:
			textId = 93;
			break;
		case 7:
			textId = 94;
			break;
		case 8:
			textId = 95;
			break;
		case 9:
			textId = 96;
			break;
		case 10:
			textId = 97;
			break;
		default:
			break;
		}
		if (textId < 0) {
			return "";
		}
		return ResourceLoader.getString(textId);
	}

	public final int getVariant() {
		return variant;
	}

	/**
	 * Must be 0 to 4 so profileValue stays inside OPPONENT_PROFILES.
	 */
	public final void setOpponentLevel(int opponentLevel) {
		this.opponentLevel = opponentLevel;
	}

	private byte aggression() {
		return profileValue(opponentLevel, 1);
	}

	/**
	 * Index 0 is bluff, 1 raise and 2 fold.
	 */
	private static byte profileValue(int level, int index) {
		return OPPONENT_PROFILES[level * 3 + index];
	}

	/**
	 * Variants 1, 2 and 3 use text ids 344, 343 and 342; any other variant gives "".
	 */
	public final String getName() {
		String title = "";
		switch (variant) {
		case 1:
			title = ResourceLoader.getString(344);
			break;
		case 2:
			title = ResourceLoader.getString(343);
			break;
		case 3:
			title = ResourceLoader.getString(342);
			break;
		default:
			break;
		}
		return title;
	}

	/**
	 * Also seeds speedCooldown with the minimum bet, which entering state 12 restores as the
	 * stake.
	 */
	public final void setSpeeds(int minBet, int maxBet, int betStep) {
		super.setSpeeds(minBet, maxBet, betStep);
		speedCooldown = minBet;
	}

	/**
	 * Label for the slot-3 action: 79 in variant 1, 81 otherwise.
	 */
	private int standLabel() {
		if (variant == 1) {
			return 79;
		}
		return 81;
	}
}
