/*
 * Runs GameLoop's load step, then its finish step, on the executing thread.
 */
package app.game;

import app.solvotix.GameLoop;

public final class StartupTask implements Runnable {

    @Override
    public void run() {
        GameLoop.runLoad();
        GameLoop.finishLoad();
    }
}
