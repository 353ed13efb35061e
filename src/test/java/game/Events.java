package game;

import static game.Phone.FIRE;
import static game.Phone.LEFT;
import static game.Phone.RIGHT;

/** Plays the four events by their keys, well (good) or badly. */
final class Events {
   private Events() {
   }

   /** From the main menu: training in one event, which starts at once. */
   static void training(String event) throws Exception {
      Phone.choose("Play");
      Phone.choose("Training");
      Phone.choose(event);
      Phone.waitFor("the game", () -> GameScreen.sessionRunning && !GameScreen.busy);
   }

   /** From the main menu: a championship at level 1 with the names and colours as they are. */
   static void championship() throws Exception {
      Phone.choose("Play");
      Phone.choose("Championship");
      Phone.choose("Level 1");
      Phone.press(FIRE, FIRE);
      Phone.waitFor("the first event", () -> GameScreen.sessionRunning && !GameScreen.busy && GameScreen.screenMode == 1);
   }

   /** From the main menu: a single event at level 1 with the names and colours as they are. */
   static void singleEvent(String event) throws Exception {
      Phone.choose("Play");
      Phone.choose("Single event");
      Phone.choose("Level 1");
      Phone.choose(event);
      Phone.press(FIRE, FIRE);
      Phone.waitFor("the game", () -> GameScreen.sessionRunning && !GameScreen.busy);
   }

   interface Play {
      void attempt(boolean good) throws Exception;
   }

   /**
    * Training in the event: one attempt played well, a retry played badly. Returns the result
    * and points of each (as queued for the player) and the result shown after the first.
    */
   static Object[] twoAttempts(String event, Play play) throws Exception {
      Phone.toMainMenu();
      training(event);
      toAttempt();
      play.attempt(true);
      result();
      Object[] out = {GameScreen.pendingResults[0], GameScreen.pendingPoints[0], GameScreen.resultText, 0, 0};
      Phone.press(FIRE);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the retry", () -> GameScreen.screenMode == 3);
      toAttempt();
      play.attempt(false);
      result();
      out[3] = GameScreen.pendingResults[0];
      out[4] = GameScreen.pendingPoints[0];
      return out;
   }

   /** Presses fire through the record, rules and get-ready pages to the attempt. */
   static void toAttempt() throws Exception {
      while (GameScreen.screenMode != 4) {
         Phone.press(FIRE);
         Thread.sleep(150);
      }
   }

   /** The left or right tap that the run-ups ask for next (nextTapSide), or always left. */
   static int tap(boolean good) {
      return !good || GameScreen.nextTapSide == 0 ? LEFT : RIGHT;
   }

   static void sprint(boolean good) throws Exception {
      Phone.waitFor("the gun", () -> GameScreen.racePhase == 4);
      while (GameScreen.racePhase == 4) {
         Phone.press(tap(good));
      }
   }

   static void hammer(boolean good) throws Exception {
      Phone.waitFor("the turns", () -> GameScreen.hammerPhase == 2);
      while (GameScreen.hammerPhase == 2) {
         int segment = GameScreen.bgFlagB;
         int miss = GameScreen.alertTimer - (GameScreen.bonusIndex >> 2);
         if (segment < 5 && GameScreen.coeffs[segment] == -1 && (!good || miss < 25)) {
            Phone.press(FIRE);
         }
         Thread.sleep(5);
      }
   }

   static void tripleJump(boolean good) throws Exception {
      Phone.press(LEFT);
      while (GameScreen.distance == 2) {
         Phone.press(tap(good));
      }
      // Played well: fire once at the board, then at each landing mark when it is reached.
      while (good && GameScreen.screenMode == 4) {
         int mark = GameScreen.bumperCount;
         if (GameScreen.distance == 3 && !GameScreen.boostUsed
               || GameScreen.distance == 5 && mark < 2 && GameScreen.bumperState[(mark << 2) + 1] == 0
               && Math.abs(GameScreen.bgFlagB / 1000 - GameScreen.bumperState[(mark << 2) + 2] - GameScreen.bonus / 72) < 60) {
            Phone.press(FIRE);
         }
         Thread.sleep(5);
      }
   }

   static void javelin(boolean good) throws Exception {
      while (GameScreen.distance <= 5 && GameScreen.screenMode == 4) {
         Phone.press(tap(good));
      }
      Phone.waitFor("the aim", () -> GameScreen.distance == 7);
      // The angle starts near its best (83840) and drifts, so the throw comes at once.
      Phone.press(FIRE);
   }

   /** Waits for the attempt's result page. */
   static void result() throws Exception {
      Phone.waitFor("the result", () -> GameScreen.screenMode == 5);
   }
}
