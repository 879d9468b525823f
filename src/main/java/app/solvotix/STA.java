/*
 * Entry point that either shows the launcher screen first or starts the game directly, depending
 * on Launcher.enabled. startGame builds one GameCanvas, makes it current, runs it on its own
 * thread and publishes this MIDlet as instance. pauseApp forwards hideNotify to the launcher or
 * the canvas, following the same flag.
 */
package app.solvotix;

import app.game.GameCanvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class STA extends MIDlet
{
    private Launcher launcher;
    public static STA instance;
    private static GameCanvas gameCanvas;
    
    public STA() {
        this.launcher = new Launcher(this);
    }
    
    public void startApp() {
        if (Launcher.enabled) {
            Display.getDisplay(this).setCurrent(this.launcher);
        }
        else {
            // With the launcher disabled, each startApp goes straight to startGame, so resuming
            // after a pause reaches the showNotify branch.
            this.startGame();
        }
    }
    
    public void pauseApp() {
        if (Launcher.enabled) {
            if (this.launcher == null) {
                return;
            }
            this.launcher.hideNotify();
        }
        else {
            if (STA.gameCanvas == null) {
                return;
            }
            STA.gameCanvas.hideNotify();
        }
    }
    
    public void destroyApp(final boolean unconditional) {
    }
    
    public final void startGame() {
        // Once the canvas exists, later calls only resume it with showNotify rather than creating
        // a second canvas and thread.
        if (STA.gameCanvas != null) {
            STA.gameCanvas.showNotify();
        }
        else {
            this.launcher = null;
            STA.instance = this;
            Display.getDisplay(this).setCurrent(STA.gameCanvas = new GameCanvas());
            new Thread(STA.gameCanvas).start();
        }
    }
}
