/**
 * Holds the user-visible strings as constants. These are the command labels, form titles and the
 * labels for the signal gauges and choices. The help text lists which keypad digits and arrow
 * directions change the beat rate.
 */
public class Locale {
    public static final String QUIT       = "Quit";
    public static final String BACK       = "Back";
    public static final String SAVE       = "Save";
    public static final String SIGNAL     = "Signals";
    public static final String HELP       = "Help";
    public static final String SETTINGS   = "Settings";
    public static final String NOTE       = "Note";
    public static final String DURATION   = "Duration";
    public static final String VOLUME     = "Volume";
    public static final String VIBRA      = "Vibration";
    public static final String MELODY     = "Melody";
    public static final String BACKLIGHT  = "Backlight";
    public static final String HELP_TEXT  = "0-9   specify frequancy\n" +
	"up    increase frequency by 10\n" +
	"down  decrease frequency by 10\n" +
	"left  decrement frequency\n" +
	"right increment frequency\n";
}
