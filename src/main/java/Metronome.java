/*
 * Entry point of the metronome MIDlet. It keeps the beat rate and the signal settings (note,
 * duration, volume and flag bits) and persists them as one 8-byte record in a record store. The
 * constructor either loads that record or creates the store with defaults. Each save packs the
 * fields and overwrites the record. startApp builds the canvas that drives the beat, and the
 * settings and help forms read and write these fields directly.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Metronome extends MIDlet {

    //-------- data --------

    static final Command QUIT_CMD     = new Command(Locale.QUIT, Command.BACK, 3);
    static final Command BACK_CMD     = new Command(Locale.BACK, Command.BACK, 2);
    static final Command SAVE_CMD     = new Command(Locale.SAVE, Command.OK, 1);
    static final Command SETTINGS_CMD = new Command(Locale.SETTINGS, Command.ITEM, 1);
    static final Command HELP_CMD     = new Command(Locale.HELP, Command.ITEM, 2);

    /**
     * Beats per minute; zero means the canvas schedules no beat.
     */
    int rate;                           // ударов в минуту
    int note, duration, volume, flags;  // настройки основного сигнала
    RecordStore store;

    public MetronomeCanvas canvas;

    public static Metronome instance;

    static final String STORE_NAME = "METRONOME";
    static final int RECORD_ID     = 1;

    /**
     * Bits of flags that combine; e.g. the default VIBRA | BACKLIGHT is 3.
     */
    static final int VIBRA     = 1;
    static final int BACKLIGHT = 2;
    static final int MELODY    = 4;

    static final int DEFAULT_NOTE     = 60;  // middle C
    static final int DEFAULT_DURATION = 100; // 100 ms
    static final int DEFAULT_VOLUME   = 100; // max
    static final int DEFAULT_FLAGS    = VIBRA | BACKLIGHT;

    //-------- methods --------

    public Metronome() {
	instance = this;
	// Opening with create=false throws RecordStoreNotFoundException on first run, which routes to
	// the branch that creates the store and writes defaults.
	try {
	    store = RecordStore.openRecordStore(STORE_NAME, false);
	    loadSettings();
	}
	catch (RecordStoreNotFoundException e) {
	    try {
		store = RecordStore.openRecordStore(STORE_NAME, true);
		initializeStore();      
	    }
	    catch (Exception ee) {}
	}
	catch (Exception e) {}
    }
  
    void loadSettings() {
	try {
	    byte[] buffer = store.getRecord(RECORD_ID);
	    note     = (buffer[1] & 0xFF);
	    // Duration and rate are 16-bit big-endian pairs; e.g. bytes 0x03, 0xE8 give 3*256+232 =
	    // 1000.
	    duration = (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF);
	    rate     = (buffer[4] & 0xFF) << 8 | (buffer[5] & 0xFF); 
	    volume   = (buffer[6] & 0xFF);
	    flags    = buffer[7];      
	}
	catch (Exception ee) {
	    // A missing or too-short record falls back to defaults and adds a new record.
	    initializeStore();      
	}
    }

    void initializeStore() {
	// Defaults
	note     = DEFAULT_NOTE;
	duration = DEFAULT_DURATION;
	volume   = DEFAULT_VOLUME;
	flags    = DEFAULT_FLAGS;
	rate     = 0;

	byte[] buffer = packSettings();

	try {
	    store.addRecord(buffer, 0, buffer.length);
	}
	catch (Exception ee) {}
    }

    void saveSettings() {
	byte[] buffer = packSettings();
	try {
	    store.setRecord(RECORD_ID, buffer, 0, buffer.length);
	}
	catch (Exception ee) {}
    }

    byte[] packSettings() {
	// Byte 0 stays zero and is never read; a value wider than its slot keeps only its low bits.
	byte[] buffer = new byte[8];
	buffer[1] = (byte)(note & 0xFF);
	buffer[2] = (byte)(duration >> 8);
	buffer[3] = (byte)(duration);
	buffer[4] = (byte)(rate >> 8);
	buffer[5] = (byte)(rate);
	buffer[6] = (byte)(volume & 0xFF); 
	buffer[7] = (byte)(flags & 0xFF); 
	return buffer;
    }

    protected void destroyApp(boolean unconditional) {
	try {
	    store.closeRecordStore();
	}
	catch (Exception e) {
	}
    }

    protected void pauseApp() {
    }

    protected void startApp() {
	// A new canvas is built on every startApp, and it shows itself. The previous canvas's timer is
	// cancelled, so a resume does not leave two beats running.
	if (canvas != null) canvas.timer.cancel();
	canvas = new MetronomeCanvas(this);
    }
}
