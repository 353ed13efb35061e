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
      Phone.waitFor("the game", () -> GameScreen.gameActive && GameScreen.screenMode > 0);
   }

   /** Presses fire through the record, rules and get-ready pages to the attempt. */
   static void toAttempt() throws Exception {
      while (GameScreen.screenMode != 4) {
         Phone.press(FIRE);
         Thread.sleep(150);
      }
   }

   /** The left or right tap that the run-ups ask for next (offsetX), or always left. */
   static int tap(boolean good) {
      return !good || GameScreen.offsetX == 0 ? LEFT : RIGHT;
   }

   static void sprint(boolean good) throws Exception {
      Phone.waitFor("the gun", () -> GameScreen.racePhase == 4);
      while (GameScreen.racePhase == 4) {
         Phone.press(tap(good));
      }
   }

   static void hammer(boolean good) throws Exception {
      Phone.waitFor("the turns", () -> GameScreen.gameState == 2);
      while (GameScreen.gameState == 2) {
         int segment = GameScreen.bgFlagB;
         int miss = GameScreen.alertTimer - (GameScreen.bonusIndex >> 2);
         if (segment < 5 && GameScreen.coeffs[segment] == -1 && (!good || Math.abs(miss) < 25)) {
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
      while (GameScreen.screenMode == 4) {
         Phone.press(FIRE);
         Thread.sleep(good ? 100 : 400);
      }
   }

   static void javelin(boolean good) throws Exception {
      while (GameScreen.distance <= 5 && GameScreen.screenMode == 4) {
         Phone.press(tap(good));
      }
      Phone.waitFor("the aim", () -> GameScreen.distance == 7);
      Phone.press(FIRE);
   }

   /** Waits for the attempt's result page. */
   static void result() throws Exception {
      Phone.waitFor("the result", () -> GameScreen.screenMode == 5);
   }
}
