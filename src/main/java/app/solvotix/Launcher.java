/*
 * Fills the display with black and draws two lines of white text centred around mid-height, then
 * hands control to the midlet's startGame on the first key press.
 */
package app.solvotix;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Start screen shown before the game; a key starts it
public class Launcher extends Canvas
{
    public static boolean enabled = true;
    private STA midlet;
    
    public Launcher(final STA midlet) {
        this.midlet = midlet;
        // Full-screen mode lets getWidth and getHeight in paint span the whole display, so the
        // fill and the centring cover it all.
        this.setFullScreenMode(true);
    }
    
    protected void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0xffffff);
        g.drawString("中国象棋", this.getWidth() / 2, this.getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
        g.drawString("按任意键开始", this.getWidth() / 2, this.getHeight() / 2 + 10, Graphics.HCENTER | Graphics.TOP);
    }
    
    protected void keyPressed(final int keyCode) {
        // Every key code starts the game; none is filtered.
        this.midlet.startGame();
    }
    
    protected void hideNotify() {
    }
}
