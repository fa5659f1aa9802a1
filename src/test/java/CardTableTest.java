import javax.microedition.lcdui.Canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The three card games, started from the first floor's card player and played with keys. */
@RunWith(OnPhone.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CardTableTest {
    // Suits 1-4 and ranks 2-14 (14 the ace), as the deck holds them.
    static final int C = 1, D = 2, H = 3, S = 4;

    @BeforeClass
    public static void start() throws Exception {
        // Started once for the class, so the lettered tests all play in this one game.
        SlotMachineTest.startGame();
    }

    static BlackjackScreen table() throws Exception {
        // The table is whatever the floor holds in activeTask, so this cast holds only while
        // seated at a card game.
        return (BlackjackScreen) SlotMachineTest.floor("activeTask");
    }

    static int state() throws Exception {
        // State numbers as the tests use them: 12 the bet bar, 2 the player's turn, 13 the
        // dealer's turn, 14 the show-down, 24 a raise to answer, 6 a card edit, 22 the cards to
        // swap.
        return table().getPrimaryStat();
    }

    static int amount() throws Exception {
        return SlotMachineTest.amount(table());
    }

    static int pot() throws Exception {
        // The pot is the table's coins field: in the hold'em hand it reads 40 after the player's
        // raise and 80 after the call.
        return ((Integer) Phone.field(table(), "coins")).intValue();
    }

    static int points(String who) throws Exception {
        // who is a field name, playerPoints or dealerPoints, held as a short.
        return ((Short) Phone.field(table(), who)).shortValue();
    }

    static void waitState(int state) throws Exception {
        // Both must hold at once, because a popup still open over the table would take the next
        // key presses.
        Phone.waitFor("the table in state " + state, 20000, () -> state() == state && Phone.field(table(), "dialog") == null);
    }

    static DialogMenu dialog(int kind) throws Exception {
        return SlotMachineTest.dialog(table(), kind);
    }

    static void ok(DialogMenu d) throws Exception {
        // KEY_NUM5 is the key that accepts, both in popups and on the table's buttons.
        SlotMachineTest.answer(d, Canvas.KEY_NUM5);
    }

    /**
     * Sets the money, then talks to the card player (visitor type 8), who offers the game of the action as the
     * visitors of higher floors do (18 blackjack, 34 hold'em, 35 draw poker), and says yes to it.
     */
    static BlackjackScreen sitDown(int action, int gold) throws Exception {
        SlotMachineTest.closePopups();
        GameScreen.setGold(gold);
        // Closed again after setGold as well, so that no popup stands in front of the talk.
        SlotMachineTest.closePopups();
        Actor player = SlotMachineTest.actor(100, 8);
        // The action is added only when it is missing, so sitting down twice for the same game
        // does not add it a second time.
        if (!player.hasAction(action)) {
            player.addAction(action, 0, 1);
        }
        if (SlotMachineTest.touching() != player) {
            SlotMachineTest.walkTo(player);
        }
        SlotMachineTest.talk();
        SlotMachineTest.chooseAction(action);
        DialogMenu ask = SlotMachineTest.popup();
        // The offer to play is a popup of kind 10; accepting it opens the card table (sub-phase 1)
        // at its bet bar, state 12.
        assertEquals(10, ask.getKind());
        ok(ask);
        Phone.waitFor("the card table", 20000, () -> SlotMachineTest.subPhase() == 1);
        waitState(12);
        return table();
    }

    /** Puts the cards on top of the shuffled deck, in the order they are dealt. */
    static void stack(int... cards) throws Exception {
        byte[] deck = (byte[]) Phone.field(table(), "deck");
        // The deck holds two bytes for each card, suit then rank. Each wanted card is searched for
        // from its own place onwards and swapped into that place, so cards already placed stay
        // put. For example, stack(C, 5, C, 6) puts the five of clubs in bytes 0 and 1 and the six
        // in bytes 2 and 3. Each card must be in the deck and be given only once; a card not found
        // past its place runs the search off the end of the array.
        for (int i = 0; i < cards.length; i += 2) {
            int at = i;
            while (deck[at] != cards[i] || deck[at + 1] != cards[i + 1]) {
                at += 2;
            }
            byte suit = deck[i];
            byte rank = deck[i + 1];
            deck[i] = deck[at];
            deck[i + 1] = deck[at + 1];
            deck[at] = suit;
            deck[at + 1] = rank;
        }
    }

    /** Moves the cursor to the button of the action and presses it. */
    static void button(int action) throws Exception {
        int[] slots = (int[]) Phone.field(table(), "menuSlots");
        // menuSlots holds six values for each button, the first being the button's action, and
        // counter is the button under the cursor; KEY_NUM6 moves the cursor on, at most six times,
        // until it reaches the action.
        for (int i = 0; i < 6 && slots[((Integer) Phone.field(table(), "counter")).intValue() * 6] != action; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        // Fails here when no button on the table has the action.
        assertEquals(action, slots[((Integer) Phone.field(table(), "counter")).intValue() * 6]);
        Phone.press(Canvas.KEY_NUM5);
    }

    /** From the bet bar: down to the buttons, the leave button, and back to the floor. */
    static void leave() throws Exception {
        waitState(12);
        // KEY_NUM8 goes from the bet bar down to the buttons; button 1 is leave.
        Phone.press(Canvas.KEY_NUM8);
        button(1);
        SlotMachineTest.backOnTheFloor();
    }

    /** The first mark replaced only, as StringUtil.replaceChar does. */
    static String put(String text, char mark, Object value) {
        // Only the first mark is replaced, so a text with two marks needs two calls, as versus
        // makes with { and }.
        int at = text.indexOf(mark);
        return at < 0 ? text : text.substring(0, at) + value + text.substring(at + 1);
    }

    static String won(int amount) {
        // String 59 is the win message, with the amount put at its {.
        return put(ResourceLoader.getString(59), '{', amount);
    }

    static String versus(int mine, int theirs, int outcome, int amount) {
        // String 111 joins two hand names, taken from strings 87 onwards by hand rank, with mine
        // at { and theirs at }. The outcome string follows, and the amount goes into the first }
        // still left.
        String hands = put(put(ResourceLoader.getString(111), '{', ResourceLoader.getString(87 + mine)), '}',
                ResourceLoader.getString(87 + theirs));
        return put(hands + " " + ResourceLoader.getString(outcome), '}', amount);
    }

    /**
     * Plays on to the result or the dealer's fold: raises on the player's turn, calls a raise, shows down, takes each
     * other message.
     */
    static DialogMenu playToResult() throws Exception {
        // At most 40 rounds; each round waits for an open popup or for a state that needs a key,
        // then answers it.
        for (int i = 0; i < 40; i++) {
            Phone.waitFor("the player's turn or a popup", 20000, () -> {
                DialogMenu d = (DialogMenu) Phone.field(table(), "dialog");
                int s = state();
                // With a popup, the wait is for it to become active; without one, it is for the
                // player's turn (2), the show-down (14), a raise to answer (24) or the bet bar
                // (12).
                return d != null ? d.isActive() : s == 2 || s == 14 || s == 24 || s == 12;
            });
            DialogMenu d = (DialogMenu) Phone.field(table(), "dialog");
            // Being back at the bet bar with no popup means the hand ended without a result, which
            // fails the test.
            assertTrue("the hand ended without a result", d != null || state() != 12);
            // Kind 2 is the result and kind 8 the dealer's fold; both are returned unanswered so
            // the caller can read their text.
            if (d != null && (d.getKind() == 2 || d.getKind() == 8)) {
                return d;
            } else if (d != null) {
                ok(d);
            } else if (state() == 2) {
                // Button 3 raises on the player's turn; button 9 calls the dealer's raise.
                button(3);
            } else if (state() == 24) {
                button(9);
            } else {
                // At the show-down, KEY_NUM5 is pressed until the state moves on.
                SlotMachineTest.pressUntil(Canvas.KEY_NUM5, "the show-down", () -> state() != 14);
            }
        }
        throw new AssertionError("no result");
    }

    @Test
    public void a_blackjackHandsWithEachButtonTheBonusAndLeaving() throws Exception {
        int food = SlotMachineTest.food();
        BlackjackScreen table = sitDown(18, 150);
        // The bet starts at 5, and KEY_NUM4 at 5 leaves it there.
        assertEquals(5, SlotMachineTest.bet(table));
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(5, SlotMachineTest.bet(table));
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.KEY_NUM6);
        }
        // Four presses up from 5 reach only 20, so the bet stops there; two presses down then give
        // 10, in steps of 5.
        assertEquals(20, SlotMachineTest.bet(table));
        Phone.press(Canvas.KEY_NUM4);
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(10, SlotMachineTest.bet(table));

        // Dealt in this order: the five and six of clubs to the player (11), the ten and eight of
        // diamonds to the dealer (18), then the two and seven of spades for the player's later
        // cards.
        stack(C, 5, C, 6, D, 10, D, 8, S, 2, S, 7);
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        // Dealing takes the bet of 10 out of the 150.
        assertEquals(140, amount());
        assertEquals(11, points("playerPoints"));
        assertEquals(18, points("dealerPoints"));
        button(3);
        // Button 3 draws a card. playerCards holds ten values for each card, so a length of 30
        // means three cards, and the two of spades makes 13.
        Phone.waitFor("the card hit", 5000, () -> ((int[]) Phone.field(table, "playerCards")).length == 30 && state() == 2);
        assertEquals(13, points("playerPoints"));
        // Button 4 takes the seven of spades for 20 and puts in another 10, so the amount falls
        // from 140 to 130. After the dealer's turn, 20 beats 18 and the result pays 30, making
        // 160.
        button(4);
        Phone.waitFor("the dealer's turn", 10000, () -> state() == 13 && ((Integer) Phone.field(table, "counter")).intValue() >= 0);
        assertEquals(20, points("playerPoints"));
        assertEquals(130, amount());
        Phone.press(Canvas.KEY_NUM5);
        DialogMenu result = dialog(2);
        assertEquals(won(30), SlotMachineTest.text(result));
        assertEquals(160, amount());
        ok(result);

        waitState(12);
        // Second hand: the player's 17 (ten and seven of clubs) against the dealer's 19 (ten and
        // nine of hearts), with the ace of spades next.
        stack(C, 10, C, 7, H, 10, H, 9, S, 14);
        // The fill field is set to 100 before this deal; the popups after the loss below are
        // reached with it at that value.
        SlotMachineTest.set(table, "fill", Byte.valueOf((byte) 100));
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        // Button 2 ends the player's turn at 17, so the dealer's 19 wins and string 60 shows -10.
        button(2);
        Phone.waitFor("the dealer's turn", 10000, () -> state() == 13 && ((Integer) Phone.field(table, "counter")).intValue() >= 0);
        Phone.press(Canvas.KEY_NUM5);
        result = dialog(2);
        assertEquals(put(ResourceLoader.getString(60), '{', -10), SlotMachineTest.text(result));
        ok(result);
        // After the loss, a popup of kind 4 opens with its second entry selected, and entry 1 of
        // the menu of kind 3 that follows leads to the card edit, state 6.
        DialogMenu choice = dialog(4);
        assertEquals(1, choice.getSelected());
        ok(choice);
        SlotMachineTest.choose(dialog(3), 1);
        Phone.waitFor("the card edit", 5000, () -> state() == 6 && table.getSecondaryStat() == 4);
        // These keys change a card so the hand counts 21, which is paid as a win of 15: the amount
        // is 150 after the stake and 165 after the win.
        Phone.press(Canvas.KEY_NUM6);
        Phone.press(Canvas.KEY_NUM5);
        Phone.press(Canvas.KEY_NUM8);
        Phone.press(Canvas.KEY_NUM5);
        result = dialog(2);
        assertEquals(21, points("playerPoints"));
        assertEquals(won(15), SlotMachineTest.text(result));
        ok(result);
        assertEquals(165, amount());

        leave();
        // Leaving carries the table's 165 back as gold and adds 16 food; the card player's icon
        // becomes 2 and progress counter 1 reads 1.
        assertEquals(165, SlotMachineTest.gold());
        assertEquals(food + 16, SlotMachineTest.food());
        assertEquals(2, SlotMachineTest.actor(100, 8).getIcon());
        assertEquals(1, GameScreen.getProgressCounters()[1]);
        // On the floor the last win is shown again, and once it is accepted an achievement popup
        // of kind 12 follows.
        assertEquals(won(15), SlotMachineTest.text(SlotMachineTest.popup()));
        ok(SlotMachineTest.popup());
        Phone.waitFor("the achievement", 5000, () -> SlotMachineTest.floor("popup") != null);
        assertEquals(12, SlotMachineTest.popup().getKind());
        SlotMachineTest.closePopups();
    }

    @Test
    public void b_holdemHandsWithEachButtonAndLeaving() throws Exception {
        int food = SlotMachineTest.food();
        BlackjackScreen table = sitDown(34, 50);
        // One press up from the starting bet; dealing then takes 10 of the 50.
        Phone.press(Canvas.KEY_NUM6);
        // The aces of spades and hearts go to the player and a two and a seven to the dealer, then
        // five shared cards led by the ace of diamonds: three aces against a high card.
        stack(S, 14, H, 14, C, 2, D, 7, D, 14, C, 13, H, 9, S, 4, D, 3);
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        assertEquals(40, amount());
        // Button 4 raises: putting in 20 more leaves the player 20 and the pot 40. The dealer
        // answers with popup kind 5, which carries 30 in string 117.
        button(4);
        assertEquals(20, amount());
        assertEquals(40, pot());
        DialogMenu raised = dialog(5);
        assertEquals(put(ResourceLoader.getString(117), '}', 30), SlotMachineTest.text(raised));
        ok(raised);
        waitState(24);
        // Button 9 calls: the amount falls to 10, the pot rises to 80, and three shared cards (30
        // values) are dealt.
        button(9);
        Phone.waitFor("the flop", 10000, () -> ((int[]) Phone.field(table, "sideCards")).length == 30 && state() == 2);
        assertEquals(10, amount());
        assertEquals(80, pot());
        DialogMenu result = playToResult();
        // versus(4, 1, ...) means rank 4, three of a kind, against rank 1, a high card, for a pot
        // of 100.
        assertEquals(versus(4, 1, 113, 100), SlotMachineTest.text(result));
        ok(result);
        waitState(12);
        assertEquals(100, amount());

        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        // Button 7 ends the next hand right after the deal, costing its bet of 10.
        button(7);
        waitState(12);
        assertEquals(90, amount());
        leave();
        assertEquals(90, SlotMachineTest.gold());
        assertEquals(food + 16, SlotMachineTest.food());
        assertEquals(1, GameScreen.getProgressCounters()[0]);
        assertEquals(40, GameScreen.getProgressCounters()[4]);
        SlotMachineTest.closePopups();
    }

    @Test
    public void c_drawPokerSwapRaiseShowDownFoldAndLeave() throws Exception {
        BlackjackScreen table = sitDown(35, 150);
        Phone.press(Canvas.KEY_NUM6);
        // One press up gives a bet of 2.
        assertEquals(2, SlotMachineTest.bet(table));
        // Player: the twos of clubs and diamonds, a nine, a five and a king. Dealer: five to nine,
        // a straight. Then the twos of hearts and spades and the seven of diamonds come as the
        // player's three new cards.
        stack(C, 2, D, 2, H, 9, S, 5, C, 13, H, 5, C, 6, C, 7, D, 8, S, 9, H, 2, S, 2, D, 7);
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        // Button 8 opens the swap, state 22. The cursor moves one card on, then the third, fourth
        // and fifth cards are each reached and marked; KEY_NUM2 and KEY_NUM5 end the choice.
        button(8);
        Phone.waitFor("the cards to swap", 5000, () -> state() == 22 && table.getSecondaryStat() == 4);
        Phone.press(Canvas.KEY_NUM6);
        for (int card = 2; card < 5; card++) {
            Phone.press(Canvas.KEY_NUM6);
            Phone.press(Canvas.KEY_NUM5);
        }
        Phone.press(Canvas.KEY_NUM2);
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        // Four twos give rank 8.
        assertEquals(8, ((int[]) Phone.field(table, "playerScore"))[0]);
        int before = amount();
        DialogMenu result = playToResult();
        int dealer = ((int[]) Phone.field(table, "dealerScore"))[0];
        // The dealer may fold (kind 8, string 119) before the show-down; otherwise four of a kind
        // wins and the message names the pot.
        String expected = result.getKind() == 8 ? ResourceLoader.getString(119) : versus(8, dealer, 113, pot());
        assertEquals(expected, SlotMachineTest.text(result));
        ok(result);
        waitState(12);
        assertTrue(amount() > before);

        int money = amount();
        Phone.press(Canvas.KEY_NUM5);
        waitState(2);
        button(7);
        waitState(12);
        // Button 7 costs this hand's bet of 2.
        assertEquals(money - 2, amount());
        int net = table.getNetAmount();
        leave();
        // Gold ends as the 150 brought to the table plus the table's net amount.
        assertEquals(150 + net, SlotMachineTest.gold());
        SlotMachineTest.closePopups();
    }

    static Object rule(Object on, String name, Object... args) throws Exception {
        // Calls the named private method of BlackjackScreen on the given object; the poker rules
        // are called with null as on.
        return SlotMachineTest.call(BlackjackScreen.class, on, name, args);
    }

    static byte[] deck(int... cards) {
        // One byte per value, so deck(S, 14) gives the suit and rank pair of the ace of spades.
        byte[] deck = new byte[cards.length];
        for (int i = 0; i < cards.length; i++) {
            deck[i] = (byte) cards[i];
        }
        return deck;
    }

    /** Records of the first cards of the deck, ten values each, the first the card's index in the deck. */
    static int[] dealt(int count) {
        // The other nine values of each record stay 0.
        int[] cards = new int[count * 10];
        for (int i = 0; i < count; i++) {
            cards[i * 10] = i;
        }
        return cards;
    }

    static int blackjack(int... cards) throws Exception {
        // A table built on its own with 150 and 1, as the bet test builds its blackjack table,
        // with its deck replaced by the given cards.
        BlackjackScreen table = new BlackjackScreen(150, 1, "card_enemy1.anm3", "card_back1.jpg");
        SlotMachineTest.set(table, "deck", deck(cards));
        return ((Short) rule(table, "handValue", dealt(cards.length / 2))).shortValue();
    }

    @Test
    public void blackjackCountsAnAceElevenUnlessTheHandWouldBust() throws Exception {
        // An ace counts 11 with a king (21). With a second ace and a nine, one ace drops to 1 (11
        // + 1 + 9). With a nine and a five it counts 1 (15). Without an ace to lower, 25 is
        // returned as it is. Jack and queen count 10 each.
        assertEquals(21, blackjack(S, 14, C, 13));
        assertEquals(21, blackjack(S, 14, H, 14, C, 9));
        assertEquals(15, blackjack(S, 14, C, 9, D, 5));
        assertEquals(25, blackjack(C, 13, D, 12, H, 5));
        assertEquals(20, blackjack(C, 11, D, 12));
    }

    static int[] poker(int... cards) throws Exception {
        // The second argument is null and the deck comes last; the first value of the result is
        // the rank, from 10 for a royal flush down to 1 for a high card.
        return (int[]) rule(null, "evaluateHand", dealt(cards.length / 2), null, deck(cards));
    }

    @Test
    public void pokerHandsRankFromHighCardToRoyalFlush() throws Exception {
        assertEquals(10, poker(S, 10, S, 11, S, 12, S, 13, S, 14)[0]);
        assertEquals(9, poker(H, 5, H, 6, H, 7, H, 8, H, 9)[0]);
        assertEquals(8, poker(C, 2, D, 2, H, 2, S, 2, C, 13)[0]);
        assertEquals(7, poker(C, 3, D, 3, H, 3, S, 9, C, 9)[0]);
        assertEquals(6, poker(D, 2, D, 7, D, 9, D, 11, D, 13)[0]);
        assertEquals(5, poker(H, 5, C, 6, C, 7, D, 8, S, 9)[0]);
        assertEquals(4, poker(H, 5, C, 5, S, 5, D, 8, S, 9)[0]);
        assertEquals(3, poker(H, 5, C, 5, S, 9, D, 9, S, 13)[0]);
        assertEquals(2, poker(H, 5, C, 5, S, 9, D, 10, S, 13)[0]);
        assertEquals(1, poker(H, 5, C, 7, S, 9, D, 10, S, 13)[0]);
        assertEquals("seven cards: the flush, not the pair in them", 6, poker(D, 2, D, 7, D, 9, D, 11, D, 13, C, 7, S, 4)[0]);
    }

    static int compare(int[] mine, int[] theirs) throws Exception {
        // Returns 1 when mine wins, -1 when theirs wins and 0 for a tie.
        return ((Integer) rule(null, "compareHands", mine, theirs)).intValue();
    }

    @Test
    public void equalRanksAreDecidedByTheCardsThatMakeThem() throws Exception {
        // A pair of aces beats a pair of kings, nines and fives beat nines and fours, a full house
        // beats a flush, and the same ranks in other suits tie.
        assertEquals(1, compare(poker(H, 14, C, 14, S, 9, D, 10, S, 3), poker(H, 13, C, 13, S, 12, D, 10, S, 4)));
        assertEquals(-1, compare(poker(H, 9, C, 9, S, 4, D, 4, S, 3), poker(H, 9, C, 9, S, 5, D, 5, S, 2)));
        assertEquals(1, compare(poker(C, 3, D, 3, H, 3, S, 9, C, 9), poker(D, 2, D, 7, D, 9, D, 11, D, 13)));
        assertEquals(0, compare(poker(H, 14, C, 7, S, 9, D, 10, S, 3), poker(S, 14, D, 7, C, 9, H, 10, D, 3)));
    }

    @Test
    public void aBetBeyondTheMoneyIsRefusedOrGoesAllIn() throws Exception {
        // setSpeeds(5, 20, 5) with 10 written into speed makes the bet 10 against an amount of
        // only 5.
        BlackjackScreen blackjack = new BlackjackScreen(150, 1, "card_enemy1.anm3", "card_back1.jpg");
        blackjack.setSpeeds(5, 20, 5);
        blackjack.setAmount(5);
        SlotMachineTest.set(blackjack, "speed", Integer.valueOf(10));
        // With true, the bet beyond the money is refused: the bet and the amount stay, and string
        // 32 is shown.
        rule(blackjack, "placeBet", Boolean.TRUE);
        assertEquals(10, SlotMachineTest.bet(blackjack));
        assertEquals(5, SlotMachineTest.amount(blackjack));
        assertEquals(ResourceLoader.getString(32), SlotMachineTest.text((DialogMenu) Phone.field(blackjack, "dialog")));

        BlackjackScreen holdem = new BlackjackScreen(150, 2, "card_enemy1.anm3", "card_back1.jpg");
        holdem.setSpeeds(5, 20, 5);
        holdem.setAmount(6);
        SlotMachineTest.set(holdem, "speed", Integer.valueOf(10));
        // With false, hold'em goes all in: the bet becomes the 6 there is, all of it moves to the
        // pot, and the table goes to state 13 with no popup.
        rule(holdem, "placeBet", Boolean.FALSE);
        assertEquals(6, SlotMachineTest.bet(holdem));
        assertEquals(0, SlotMachineTest.amount(holdem));
        assertEquals(6, ((Integer) Phone.field(holdem, "coins")).intValue());
        assertEquals(13, holdem.getPrimaryStat());
        assertEquals(null, Phone.field(holdem, "dialog"));
    }
}
