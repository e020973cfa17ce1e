/*
 * Settings screen with gauges for note, duration and volume and a multiple-choice group for the
 * three signal flags, all seeded from the metronome's current fields. Save copies the controls
 * back into those fields and persists them. Save and Back both return to the canvas, so Back
 * discards the edits.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener {

    //-------- data --------

    Metronome metronome;
    Gauge note;
    Gauge duration;
    Gauge volume;
    ChoiceGroup flags;

    //-------- constants --------

    static final int MAX_NOTE     = 127;
    static final int MAX_DURATION = 1000;
    static final int MAX_VOLUME   = 100;

    //-------- methods --------

    SettingsForm(Metronome metronome) {
	super(Locale.SETTINGS);
	this.metronome = metronome;
	// Each gauge runs from 0 to its maximum and starts at the stored value, e.g. the default note
	// 60 of 127.
	note = new Gauge(Locale.NOTE, true, MAX_NOTE, metronome.note);
	duration = new Gauge(Locale.DURATION, true, MAX_DURATION, metronome.duration);
	volume = new Gauge(Locale.VOLUME, true, MAX_VOLUME, metronome.volume);
	flags = new ChoiceGroup(Locale.SIGNAL, ChoiceGroup.MULTIPLE, 
				new String[] { Locale.VIBRA, 
					       Locale.BACKLIGHT, 
					       Locale.MELODY }, 
				null);
	// Index i of the selection follows the choice order (0 vibration, 1 backlight, 2 melody), and
	// the same order is decoded on save.
	boolean[] selection = new boolean[3];
	if ((metronome.flags & metronome.VIBRA) != 0) selection[0] = true;
	if ((metronome.flags & metronome.BACKLIGHT) != 0) selection[1] = true;
	if ((metronome.flags & metronome.MELODY) != 0) selection[2] = true;
	flags.setSelectedFlags(selection);
	append(note);
	append(duration);
	append(volume);
	append(flags);
	addCommand(metronome.SAVE_CMD);
	addCommand(metronome.BACK_CMD);
	setCommandListener(this);
	Display.getDisplay(metronome).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) {
	if (c == metronome.SAVE_CMD) {
	    boolean[] selection = new boolean[3];
	    flags.getSelectedFlags(selection);
	    // Flags are rebuilt from zero so that unchecked choices clear their bits; e.g. vibration
	    // and melody give 1 | 4 = 5.
	    metronome.flags = 0;
	    if (selection[0]) metronome.flags |= metronome.VIBRA;
	    if (selection[1]) metronome.flags |= metronome.BACKLIGHT;
	    if (selection[2]) metronome.flags |= metronome.MELODY;
	    metronome.note = note.getValue();
	    metronome.duration = duration.getValue();
	    metronome.volume = volume.getValue();
	    metronome.saveSettings();
	}
	Display.getDisplay(metronome).setCurrent(metronome.canvas);
    }
}
