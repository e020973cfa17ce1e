import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main screen. It shows the rate and fires a beat task at the chosen tempo.
 */
public class MetronomeCanvas extends Canvas implements CommandListener {

    //-------- data --------

    Metronome metronome;

    Timer timer;
    long prevTime;

    int screenWidth;
    int screenHeight;

    TimerTask task;
    Font font;

    Display display;

    //-------- constants

    static final int WHITE        = 0xFFFFFF;
    static final int BLACK        = 0x000000;
    static final int FREQ_STEP    = 10;
    /**
     * Digits typed within 2 s of each other build one multi-digit rate.
     */
    static final int INPUT_DELAY  = 2000;           // 2 sec
    static final int MAX_DELAY    = 60 * 1000;      // 1 min  

    //-------- methods --------

    MetronomeCanvas(Metronome metronome) {
	this.metronome = metronome;
	timer = new Timer();

	screenWidth = getWidth();
	screenHeight = getHeight();

	font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,  
			    Font.SIZE_LARGE);

	setCommandListener(this);
	addCommand(Metronome.QUIT_CMD);
	addCommand(Metronome.SETTINGS_CMD);
	addCommand(Metronome.HELP_CMD);

	display = Display.getDisplay(metronome);
	display.setCurrent(this);
  
	// Saves the settings and starts beating at the stored rate.
	restart();
    }

    /**
     * Cancels any running beat, saves the settings, then reschedules. It must be called after
     * every change to the rate.
     */
    void restart() {
	if (task != null) { 
	    task.cancel();
	    task = null;
	}

	metronome.saveSettings();

	if (metronome.rate != 0) {
	    task = new MetronomeTask(this);
	    // Period in ms is 60000 / rate, for example 120 bpm gives 500 ms. The rate is non-zero
	    // here, so the division is defined; rates above 60000 beat every 1 ms.
	    timer.scheduleAtFixedRate(task, 0, Math.max(1, MAX_DELAY / metronome.rate));
	}
	else {
	    // When stopped, no task will repaint, so the screen is refreshed here to show 0.
	    repaint();
	}
    }

    protected void paint(Graphics g) {
	g.setColor(WHITE);
	g.fillRect(0, 0, screenWidth, screenHeight);

	if ((metronome.flags & Metronome.BACKLIGHT) != 0) {
	    // The backlight flashes on every repaint, so it pulses once per beat.
	    display.flashBacklight(metronome.duration);
	}

	g.setFont(font);
	g.setColor(BLACK);
	g.drawString(Integer.toString(metronome.rate), 
		     screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    public void keyPressed(int key) {
	switch (key) {
	case Canvas.KEY_NUM0:
	case Canvas.KEY_NUM1:
	case Canvas.KEY_NUM2:
	case Canvas.KEY_NUM3:
	case Canvas.KEY_NUM4:
	case Canvas.KEY_NUM5:
	case Canvas.KEY_NUM6:
	case Canvas.KEY_NUM7:
	case Canvas.KEY_NUM8:
	case Canvas.KEY_NUM9: {
	    long curTime = System.currentTimeMillis();
	    if ((curTime - prevTime) > INPUT_DELAY) {
		// The key codes of 0-9 are consecutive, so subtracting KEY_NUM0 gives the digit value.
		// After a pause, the digit starts a new number.
		metronome.rate = key - Canvas.KEY_NUM0;
	    }
	    else {
		// Appends the digit, for example 12 followed by 0 gives 120.
		metronome.rate = metronome.rate * 10 + key - Canvas.KEY_NUM0;
	    }
	    prevTime = curTime;
	    restart();
	    break;
	}
	default: {
	    switch (getGameAction(key)) {
	    case Canvas.LEFT: {
		// The rate never goes below zero.
		if (metronome.rate > 0) --metronome.rate; 
		break;
	    }
	    case Canvas.UP: {
		metronome.rate += FREQ_STEP; 
		break;
	    }
	    case Canvas.DOWN: {
		// The rate drops by 10 only if that keeps it non-negative. Otherwise it is unchanged.
		if (metronome.rate >= FREQ_STEP) metronome.rate -= FREQ_STEP;
		break;
	    }
	    case Canvas.RIGHT: {
		metronome.rate++; 
		break;
	    }
	    default:
		// Unhandled keys return without restarting, so the beat timing is not disturbed.
		return;
	    }
	    restart();
	}
	}
    }

    public void commandAction(Command c, Displayable d) {
	if (c == Metronome.QUIT_CMD) {
	    // The store is closed before the MIDlet is reported as destroyed.
	    metronome.destroyApp(true);
	    metronome.notifyDestroyed();
	}
	else if (c == Metronome.SETTINGS_CMD) {
	    new SettingsForm(metronome);
	}
	else if (c == Metronome.HELP_CMD) {
	    new HelpForm(metronome);
	}
    }

    //-------- inline class --------

    static class MetronomeTask extends TimerTask implements PlayerListener {
	private final MetronomeCanvas canvas;

	MetronomeTask(MetronomeCanvas canvas) {
	    this.canvas = canvas;
	}

	/**
	 * Runs once per beat on the timer thread. It plays either the melody or a tone, then
	 * optionally vibrates, then repaints.
	 */
	public void run() {
	    if ((canvas.metronome.flags & Metronome.MELODY) != 0) {
		try {
		    // A new player is created on every beat from the bundled alarm.wav. It is closed when it
		    // has played.
		    Player alarm = Manager.createPlayer(getClass().getResourceAsStream("alarm.wav"), 
							"audio/x-wav");
		    alarm.addPlayerListener(this);
		    alarm.start();
		}
		catch (Exception e) { e.printStackTrace(); }
	    }
	    else {
		try {
		    // A zero duration from the gauge is refused with an exception, which is caught so
		    // that the timer thread goes on beating.
		    Manager.playTone(canvas.metronome.note,
				     canvas.metronome.duration,
				     canvas.metronome.volume);
		}
		catch (Exception e) {}
	    }
	    if ((canvas.metronome.flags & Metronome.VIBRA) != 0) {
		canvas.display.vibrate(canvas.metronome.duration);
	    }
	    canvas.repaint();
	}

	public void playerUpdate(Player player, String event, Object data) {
	    if (END_OF_MEDIA.equals(event)) player.close();
	}
    }
}
