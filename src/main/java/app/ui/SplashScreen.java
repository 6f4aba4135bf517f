/*
 * Splash canvas with a progress bar that starts either app startup or a request once it is shown.
 * showNotify queues run on the event thread once; that first run starts a new thread on the same
 * object, and the second run, seeing started, does the work off the event thread. onConfirm
 * handles the answers to two confirmations, told apart by which.
 */
package app.ui;

import de.talnolor.j2me.Talnolor;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends MenuCanvas implements SettingsListener, Runnable {
    private int progress;
    private JourneyKey target;
    private Displayable nextDisplayable;
    private Image splashImage = null;
    private Image unusedImage = null;
    private boolean started = false;
    private int barHeight;
    /**
     * Set once and never cleared, so run is queued only on the first showNotify of each instance.
     */
    private volatile boolean scheduled = false;

    public SplashScreen(JourneyKey pair, Displayable cont) {
        Font font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.barHeight = font.getHeight() + 1;
        this.target = pair;
        this.nextDisplayable = cont;
    }

    public SplashScreen() {
        boolean fullscreen = false;
        // Full screen defaults to on for Nokia platforms; Talnolor.loadFullScreen receives that
        // default, and its result sets the shared mode.
        if (System.getProperty("microedition.platform") != null && System.getProperty("microedition.platform").startsWith("Nokia")) {
            fullscreen = true;
        }
        setFullScreen(Talnolor.loadFullScreen(fullscreen));
        try {
            this.splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            this.splashImage = null;
            this.unusedImage = null;
        }
        Font font = Font.getFont(Font.getDefaultFont().getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.barHeight = font.getHeight() + 1;
        this.target = null;
        this.nextDisplayable = null;
    }

    public final void showNotify() {
        this.progress = 0;
        super.showNotify();
        synchronized (this) {
            if (!this.scheduled) {
                this.scheduled = true;
                Display.getDisplay(Talnolor.app).callSerially(this);
            }
        }
    }

    public final void run() {
        // Second pass, on the thread started below: clears started and runs startup when no target
        // or next screen was given, otherwise the request.
        if (this.started) {
            this.started = false;
            Talnolor.clearState();
            if (this.target == null || this.nextDisplayable == null) {
                Talnolor.runStartup(this);
                return;
            } else {
                Talnolor.startRequest(this, this.target, this.nextDisplayable);
                return;
            }
        }
        // First pass, on the event thread after the splash is shown.
        this.started = true;
        new Thread(this).start();
    }

    public final void paint(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.splashImage != null) {
            g.drawImage(this.splashImage, getWidth() / 2, 0, 17);
        } else if (Talnolor.logoImage != null) {
            g.drawImage(Talnolor.logoImage, 0, 0, 20);
        } else {
            g.drawString("TALNOLOR", 0, 0, 20);
        }
        g.setColor(0);
        // The bar sits at mid-height unless the splash image reaches that far, in which case it
        // sits one pixel below the image.
        int top = (getHeight() - this.barHeight) / 2;
        if (!(this.splashImage == null || this.splashImage.getHeight() <= top)) {
            top = this.splashImage.getHeight() + 1;
        }

        g.setColor(16711680);
        // Fill width is progress percent of the screen width; with width 240 and progress 25 it is
        // 60.
        g.fillRect(0, top, (getWidth() * this.progress) / 100, this.barHeight);
        g.setColor(0);
        g.drawRect(0, top, getWidth() - 1, this.barHeight);
    }

    public final void setProgress(int value) {
        this.progress = value;
        repaint();
        // serviceRepaints makes the new bar appear before returning, even while the caller keeps
        // working.
        serviceRepaints();
    }

    public final void onConfirm(boolean yes, int which) {
        if (yes) {
            // A yes to confirmation 0 opens the configured update URL, clears the stored update
            // version and state, and exits; a failed platform request is ignored.
            if (which == 0) {
                try {
                    String url = LocalizedText.substituteLang((String) Talnolor.config.get("UPDATE_URL"));
                    Talnolor.app.platformRequest(url);
                } catch (ConnectionNotFoundException e) {
                }
                Talnolor.setUpdateVersion("");
                Talnolor.clearState();
                Talnolor.app.exitApp();
            } else if (which == 1) {
                Talnolor.showScreen(new SplashScreen(this.target, this.nextDisplayable));
            }
        } else if (which == 0) {
            Talnolor.setUpdateVersion("");
            Display.getDisplay(Talnolor.app).setCurrent(new SplashScreen());
        } else if (which == 1) {
            new TripSearchTask(this.target, this.nextDisplayable, 20);
        }
    }
}
