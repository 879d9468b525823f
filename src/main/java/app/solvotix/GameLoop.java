/*
 * Drives three screens chosen by ChessGame.currentState. State 5 is a loading screen that can play
 * a bitmask-driven logo animation and then shows a progress bar. State 1 shrinks a grid of black
 * cells until none is left and then requests state 0. State 4 asks whether to turn sound on.
 * start() prepares the entered state, render() draws one frame and advances its counters, and
 * release() frees what the previous state held, while the progress bar paces StartupTask threads
 * through static load fields.
 */
package app.solvotix;

import app.game.GameCanvas;
import app.game.StartupTask;
import app.image.ImageArchive;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop
{
    /**
     * Set by the constructor and read by the static runLoad, so a GameLoop must exist before any
     * load runs.
     */
    private static ChessGame game;

    private static ImageArchive animation = null;

    private Image screenImage;
    
    private int step = 0;
    private int phase = 0;

    /**
     * At -1 or above runLoad loads a stage; below it, runLoad forwards to notifyBoardEvent.
     * beginGame sets -1 and a finished progress bar sets -100.
     */
    public static int loadCode = 0;

    // draw offsets packed as (y << 16) | x
    private int[] offsetsA =
    { 0x5a0031, 0x230065, 0x1c0020, 0x410050 };
    private int[] offsetsB =
    { 0x520034, 0x25005f, 0x230024, 0x410049 };

    /**
     * Read by bit field: bits 0-3 enable up to four images, bits 4-7 pick image 0 or 1 for each,
     * bits 8-11 choose offsetsA or offsetsB, and two-bit fields from bit 12 select a palette
     * shift. For 0x58001 only bit 0 of the low nibble is set, so one image is drawn.
     */
    private int[] sequence =
    { 0x58001, 0x58003, 0x5b013, 0x53033, 0x53037, 0x5303f, 0x930ff, 0xfffff };

    /**
     * Index 0 places image 2, indices 1 and 2 place images 3 and 4, and indices 3 and 4 place the
     * alternating frames 5 and 6.
     */
    private int[] anchors =
    { 0x3a0039, 0x3c003c, 0x4e003d, 0x2a0049, 0x260048 };

    private int paletteCode = 0x00003210;
    
    private static int loadArg = 0;
    private static boolean loadDone = true;
    private static StartupTask loadThread;
    private static int progress = 0;

    public GameLoop(ChessGame game)
    {
        GameLoop.game = game;
    }

    public final void start()
    {
        switch (ChessGame.currentState)
        {
            // With phase set to 1, render skips the animation and goes straight to the progress
            // bar.
            case 5:
                step = 0;
                phase = 1;

                try
                {
                    animation = new ImageArchive("la", 8, 5);
                    animation.close();
                } catch (Exception e)
                {
                }
                ChessGame.frameCount = -2;
                progress = -1;
                break;
        }
    }

    public final void render()
    {
        switch (ChessGame.currentState)
        {
            case 5:
            	Graphics g = GameCanvas.graphics;
    			GameCanvas.fillScreen(0);
    			if (step < 0) {
    				GameCanvas.fillScreen(0);
    				++step;
    			}
    			else if (phase == 0) {
    				GameCanvas.fillScreen(0);
    				// step / 3 holds each sequence entry for three frames, so steps 0 to 21 use
    				// indices 0 to 7.
    				if (step < 22) {
    					for (int bit = 0; bit < 4; ++bit) {
    						if (((sequence[step / 3] >> bit) & 0x1) != 0) {
    							animation.getImage(((sequence[step / 3] >> bit + 4) & 0x1), (byte)((paletteCode >> ((sequence[step / 3] >> 12 + (bit << 1)) & 0x3) << 2) & 0xF));
    							final int offset = ((sequence[step / 3] >> bit + 8 & 0x1) == 0x0) ? offsetsA[bit] : offsetsB[bit];
    							// Anchor 3 is HCENTER | VCENTER, so the image is centred on 58 +
    							// x, 82 + y.
    							g.drawImage(animation.currentImage, 58+(offset & 0xFFFF), 82+((offset >> 16) & 0xFFFF), 3);
    						}
    					}
    				}
    				else {		    	
    					animation.loadImage(2);
    					g.drawImage(animation.currentImage, 58+(anchors[0] & 0xFFFF),  82+(((anchors[0] >> 16) & 0xFFFF)), 3);
    					// At step 22 the white fill covers image 2, giving one flash frame.
    					if (step <= 22) {
    						GameCanvas.fillScreen(0xFFFFFF);
    					}

    					if (step > 22) {
    						
    						// Swaps between frames 5 and 6 every three steps.
    						final int frame = ((step / 3) % 2 == 0) ? 5:6;
    						animation.loadImage(frame);
    						g.drawImage(animation.currentImage, 58+(anchors[frame - 2] & 0xFFFF), 82+(((anchors[frame - 2] >> 16) & 0xFFFF)), 3);
    						animation.loadImage(3);
    						g.drawImage(animation.currentImage, 58+(anchors[1] & 0xFFFF), 82+((anchors[1] >> 16) & 0xFFFF), 3);
    						animation.loadImage(4);
    						g.drawImage(animation.currentImage, 58+(anchors[2] & 0xFFFF), 82+((anchors[2] >> 16) & 0xFFFF), 3);
    					}
    				}
    				++step;
    				// After step 36 the animation hands over to the progress bar.
    				if (step > 36) {
    					step = 0;
    					phase = 1;
    				}
    			}
    			else {
    				GameCanvas.graphics.setColor(0x92329);
    				GameCanvas.graphics.fillRect(70, 216, 100, 4);
    				GameCanvas.graphics.setColor(0x44b74);
    				GameCanvas.graphics.drawRect(69, 215, 102, 6);
    				GameCanvas.graphics.setColor(0x2ec9c2);

    				// Clamped to 1..100 so the bar always shows and never passes its 102-wide
    				// frame.
    				int barWidth = progress;
    				if (barWidth <= 0) {
    					barWidth = 1;
    				}
    				if (barWidth > 100) {
    					barWidth = 100;
    				}

    				GameCanvas.graphics.fillRect(70, 216, barWidth, 5);
    				GameCanvas.graphics.setColor(0x13808d);
    				GameCanvas.graphics.fillRect(70, 219, barWidth, 2);
    				GameLoop.updateProgress();
    			}
                break;

    		case 1:
    			GameCanvas.fillScreen(0xffffff);
    			GameCanvas.graphics.setColor(0);
    			boolean cleared = true;
    			for (int i = 0; i < 9; ++i) {
    				for (int j = 0; j < 11; ++j) {
    					// Cells with a smaller i + j shrink to nothing first, so the grid empties
    					// diagonally from the top left. Cell (0,0) at phase 20 is 13 wide, drawn
    					// (30 - 13) >> 1 = 8 pixels into its cell. The last cell, (8,10), is
    					// skipped once phase exceeds 51.
    					final int rawWidth = i + j + 30 - phase + 3;
    					final int rawHeight = i + j + 32 - phase + 3;
    					if (rawWidth >= 0 && rawHeight >= 0) {
    						int width = rawWidth;
    						int height = rawHeight;
    						if (rawWidth > 30) {
    							width = 30;
    						}
    						if (rawHeight > 32) {
    							height = 32;
    						}
    						GameCanvas.graphics.fillRect(i * 30 + (30 - width >> 1), (j << 5) + (32 - height >> 1), width, height);
    						cleared = false;
    					}
    				}
    			}
		        
		        ++phase;
		        
		        // Moves to state 0 only on a frame where no cell was drawn.
		        if (cleared) ChessGame.requestState(0);
		        
            break;

			case 4:
				final Graphics graphics = GameCanvas.graphics;

		        GameCanvas.fillScreen(0);

		        switch (GameCanvas.previousKey) {
	    			case '5': // '5'
	    			case -6:
	    			case -5:
	    				GameCanvas.soundVolume = 100;
	    	            ChessGame.requestState(11);
	    				break;
	    			case -7:
	    				GameCanvas.soundVolume = 0;
	    	            ChessGame.requestState(11);
	    				break;
		        }
		        // Loaded once and kept until release() leaves state 4; a failed load leaves it
		        // null and is retried next frame.
		        if (screenImage == null) {
		            try
		            {
		            	final ImageArchive imageArchive = new ImageArchive("la", 8, 0);
		                imageArchive.close();
		                screenImage = imageArchive.loadImage(7);
		                imageArchive.clearCache();
		                System.gc();
		            } catch (final Exception ex) {
		            }
		        }
		        graphics.drawImage(screenImage, 120, 160, 33);
		        graphics.setColor(0xffffff);
		        graphics.drawString("开启声音？", 120, 165, Graphics.TOP | Graphics.HCENTER);
		        ChessGame.drawLeftButton("是", 0xffffff);
		        ChessGame.drawRightButton("否", 0xffffff);
            break;
        }
    }

    public final void release()
    {
        switch (ChessGame.previousState)
        {
            case 4:
                screenImage = null;
                break;

            case 5:
            	animation.clearCache();
                animation = null;

                System.gc();
                break;
        }
    }

    public static void drawPaused()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString("游戏暂停中...", 120, 150,
                Graphics.HCENTER | Graphics.TOP);

        ChessGame.drawLeftButton("继续游戏", 0xffffff);
    }

    public static synchronized void startLoad(int arg)
    {
        loadArg = arg;
        loadDone = false;

        loadThread = new StartupTask();
        // loadDone is cleared before the thread starts, so updateProgress waits until finishLoad
        // sets it again.
        new Thread(loadThread).start();
    }

    public static synchronized void finishLoad()
    {
        loadDone = true;
        loadArg = -1;
        loadThread = null;
    }

    public static boolean isLoaded()
    {
        return loadDone;
    }

    public final static synchronized void runLoad()
    {
        if (loadCode >= -1)
        {
            try
            {
                // Exceptions from loadStage are swallowed here and never reach the caller.
                game.loadStage(loadArg);
            } catch (final Exception ex)
            {
            }
        } else
        {
            ChessGame.notifyBoardEvent(loadArg);
        }
    }

    /**
     * Runs once per progress-bar frame. On even frames, an even progress starts a load and an odd
     * one waits; waiting returns early and skips the +5. From -1: frame -2 gives 4, frame 0 starts
     * load 4 and gives 9, and frame 2 holds at 9 until loadDone.
     */
    private static void updateProgress()
    {
        if (ChessGame.frameCount % 2 == 0)
        {
            try
            {
                if (progress % 2 == 0)
                {
                    startLoad(progress);
                } else if (!loadDone)
                {
                    return;
                }

            } catch (final Exception ex)
            {
            }
        }

        // This check comes after the start step, so a load with 124 is still started before state
        // 11 is requested.
        if (progress >= 120)
        {
            ChessGame.requestState(11);
            loadCode = -100;
        }

        if (ChessGame.frameCount % 2 == 0)
        {
            progress += 5;
        }
    }

    public static void beginGame()
    {
        try 
        {
            GameCanvas.fillScreen(0);
            ChessGame.requestState(5);
            // Sends the loads the progress bar starts to game.loadStage.
            loadCode = -1;
        } catch (Exception e)
        {
        }
    }
}
