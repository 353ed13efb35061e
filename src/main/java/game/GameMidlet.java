/*
 * Shows the one GameScreen and starts its static game thread on the first startApp; later calls
 * only show the screen again, and destroyApp clears mainLoop so the loop can end.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (screen == null) {   // startApp runs again after pauseApp
         screen = new GameScreen(this);
         Display.getDisplay(this).setCurrent(screen);
         // A Thread can be started only once, so this line must stay inside the first-start
         // branch.
         GameScreen.thread.start();
      } else {
         Display.getDisplay(this).setCurrent(screen);
      }
   }

   protected void pauseApp() { }   // hideNotify handles the interruption

   protected void destroyApp(boolean unconditional) { GameScreen.mainLoop = false; }
}
