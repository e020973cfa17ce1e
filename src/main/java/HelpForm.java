/*
 * Help screen: a form showing the key help text that makes itself current when built. Any command,
 * which here can only be Back, returns the display to the metronome's canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {

    //-------- data --------

    Displayable parent;
    Metronome metronome;

    //-------- methods --------

    HelpForm(Metronome metronome) {
	super(Locale.HELP);
	this.metronome = metronome;

	append(Locale.HELP_TEXT);

	addCommand(metronome.BACK_CMD);
	setCommandListener(this);

	Display.getDisplay(metronome).setCurrent(this);
    }
    
    public void commandAction(Command c, Displayable d) {
	Display.getDisplay(metronome).setCurrent(metronome.canvas);
    }
}
