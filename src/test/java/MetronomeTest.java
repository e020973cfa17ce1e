/*
 * Boots the Metronome MIDlet once in MicroEmulator's headless host and drives it through its
 * canvas, forms and record store in a fixed sequence. All tests share the static metronome
 * reference, and each starts from whatever state the previous one left, so renaming or reordering
 * tests can break them. Key input goes through type and press into canvas.keyPressed. Results are
 * checked both on the MIDlet's fields and on the bytes of its settings record. waitFor covers the
 * delay while the emulator switches screens or runs timer beats on other threads.
 */
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Runs the MIDlet in MicroEmulator's headless host, once for the whole class, and drives it as a
 * user would. The tests run in name order; quit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MetronomeTest {

    //-------- data --------

    static Metronome metronome;

    //-------- methods --------

    @BeforeClass
    public static void startHost() {
	Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Metronome" });
	// Waiting first for the MIDlet and then for its canvas lets every test assume the canvas is on
	// screen, whatever the host's start-up timing.
	waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Metronome);
	metronome = (Metronome)MIDletBridge.getCurrentMIDlet();
	waitFor(() -> metronome.canvas != null && current() == metronome.canvas);
    }

    /**
     * Polls the condition every 10 ms and fails with "timed out" once 5 seconds pass; an
     * interrupted sleep just retries.
     */
    static void waitFor(BooleanSupplier condition) {
	long end = System.currentTimeMillis() + 5000;
	while (!condition.getAsBoolean()) {
	    assertTrue("timed out", System.currentTimeMillis() < end);
	    try { Thread.sleep(10); } catch (InterruptedException e) {}
	}
    }

    static Displayable current() {
	return Display.getDisplay(metronome).getCurrent();
    }

    static byte[] record() throws Exception {
	return metronome.store.getRecord(Metronome.RECORD_ID);
    }

    /** Types the digits as one number, as if the previous key was pressed long ago. */
    static void type(int... keys) {
	// Zeroing prevTime makes the first digit look long after any earlier key, so it starts a new
	// number; the following digits come within INPUT_DELAY and append.
	metronome.canvas.prevTime = 0;
	for (int key : keys) metronome.canvas.keyPressed(key);
    }

    static void press(int gameAction) {
	metronome.canvas.keyPressed(metronome.canvas.getKeyCode(gameAction));
    }

    @Test
    public void test1StartStoresDefaults() throws Exception {
	// Later asserts show byte 1 holds the note, byte 3 the duration, bytes 4 and 5 the rate, byte
	// 6 the volume and byte 7 the flags.
	assertArrayEquals(new byte[] { 0, 60, 0, 100, 0, 0, 100, 3 }, record());
	assertEquals(1, metronome.store.getNumRecords());
	assertSame(metronome.canvas, current());
	assertNull(metronome.canvas.task);
    }

    @Test
    public void test2TypeRate() throws Exception {
	type(Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM0);
	assertEquals(120, metronome.rate);
	// 120 fits in the low byte, so the high byte at index 4 stays 0.
	assertEquals(0, record()[4]);
	assertEquals(120, record()[5]);
	assertNotNull(metronome.canvas.task);

	// Five quick digits keep appending to give 60001, and a task still exists for that rate.
	type(Canvas.KEY_NUM6, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM1);
	assertEquals(60001, metronome.rate);
	assertNotNull(metronome.canvas.task);

	// Moving prevTime back past INPUT_DELAY makes the next digit start over, so 7 replaces 60001
	// instead of giving 600017.
	metronome.canvas.prevTime -= MetronomeCanvas.INPUT_DELAY + 1;
	metronome.canvas.keyPressed(Canvas.KEY_NUM7);
	assertEquals(7, metronome.rate);
    }

    @Test
    public void test3Nudge() throws Exception {
	type(Canvas.KEY_NUM5);
	// From 5, UP adds 10 and RIGHT adds 1; LEFT and DOWN then undo them: 16, 15, 5.
	press(Canvas.UP);
	assertEquals(15, metronome.rate);
	press(Canvas.RIGHT);
	assertEquals(16, metronome.rate);
	assertEquals(16, record()[5]);
	press(Canvas.LEFT);
	assertEquals(15, metronome.rate);
	press(Canvas.DOWN);
	assertEquals(5, metronome.rate);
	// A second DOWN from 5 would go below zero, so the rate stays at 5.
	press(Canvas.DOWN);
	assertEquals(5, metronome.rate);

	type(Canvas.KEY_NUM0);
	// LEFT at 0 also leaves the rate at 0.
	press(Canvas.LEFT);
	assertEquals(0, metronome.rate);
    }

    @Test
    public void test4Beat() throws Exception {
	type(Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM0);
	TimerTask task = metronome.canvas.task;
	// The task's scheduled time changes once per beat, so two changes measure one interval: at 120
	// beats per minute, 60000 / 120 = 500 ms.
	long before = task.scheduledExecutionTime();
	waitFor(() -> task.scheduledExecutionTime() != before);
	long first = task.scheduledExecutionTime();
	waitFor(() -> task.scheduledExecutionTime() != first);
	assertEquals(60000 / 120, task.scheduledExecutionTime() - first);

	// After a pause and resume only the new canvas beats.
	MetronomeCanvas paused = metronome.canvas;
	// Pausing and restarting replaces the canvas; the old task's time must not move over about two
	// beats (1100 ms), showing the paused canvas no longer beats.
	MIDletBridge.getMIDletAccess(metronome).pauseApp();
	MIDletBridge.getMIDletAccess(metronome).startApp();
	waitFor(() -> metronome.canvas != paused && current() == metronome.canvas);
	assertNotNull(metronome.canvas.task);
	long last = task.scheduledExecutionTime();
	Thread.sleep(2 * 60000 / 120 + 100);
	assertEquals(last, task.scheduledExecutionTime());

	// A rate of 0 leaves no task scheduled.
	type(Canvas.KEY_NUM0);
	assertNull(metronome.canvas.task);

	// The sound is looked up beside MetronomeTask's class, so this checks that resource exists and
	// parses as WAVE.
	InputStream in = MetronomeCanvas.MetronomeTask.class.getResourceAsStream("alarm.wav");
	assertNotNull(in);
	AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(in));
	assertEquals(AudioFileFormat.Type.WAVE, format.getType());
    }

    @Test
    public void test5Settings() throws Exception {
	metronome.canvas.commandAction(Metronome.SETTINGS_CMD, metronome.canvas);
	waitFor(() -> current() instanceof SettingsForm);
	SettingsForm form = (SettingsForm)current();
	form.note.setValue(70);
	form.duration.setValue(250);
	form.volume.setValue(50);
	// The second and third choices map to BACKLIGHT | MELODY, stored as 6 in the last record byte.
	form.flags.setSelectedFlags(new boolean[] { false, true, true });
	form.commandAction(Metronome.SAVE_CMD, form);
	waitFor(() -> current() == metronome.canvas);
	assertEquals(70, metronome.note);
	assertEquals(250, metronome.duration);
	assertEquals(50, metronome.volume);
	assertEquals(Metronome.BACKLIGHT | Metronome.MELODY, metronome.flags);
	assertArrayEquals(new byte[] { 0, 70, 0, (byte)250, 0, 0, 50, 6 }, record());

	metronome.canvas.commandAction(Metronome.SETTINGS_CMD, metronome.canvas);
	waitFor(() -> current() instanceof SettingsForm && current() != form);
	SettingsForm discarded = (SettingsForm)current();
	discarded.note.setValue(10);
	discarded.flags.setSelectedFlags(new boolean[] { true, false, false });
	// BACK must leave note and flags at the saved values, so the edits on this form are dropped.
	discarded.commandAction(Metronome.BACK_CMD, discarded);
	waitFor(() -> current() == metronome.canvas);
	assertEquals(70, metronome.note);
	assertEquals(Metronome.BACKLIGHT | Metronome.MELODY, metronome.flags);
    }

    @Test
    public void test6Help() {
	metronome.canvas.commandAction(Metronome.HELP_CMD, metronome.canvas);
	waitFor(() -> current() instanceof HelpForm);
	HelpForm help = (HelpForm)current();
	help.commandAction(Metronome.BACK_CMD, help);
	waitFor(() -> current() == metronome.canvas);
    }

    @Test
    public void test7Persistence() throws Exception {
	metronome.note = 33;
	metronome.duration = 300;
	metronome.rate = 200;
	metronome.volume = 20;
	metronome.flags = Metronome.VIBRA;
	metronome.saveSettings();
	// Clearing the fields first proves the values come back from the record rather than from
	// memory.
	metronome.note = metronome.duration = metronome.rate = metronome.volume = metronome.flags = 0;
	metronome.loadSettings();
	assertEquals(33, metronome.note);
	assertEquals(300, metronome.duration);
	assertEquals(200, metronome.rate);
	assertEquals(20, metronome.volume);
	assertEquals(Metronome.VIBRA, metronome.flags);

	// A 3-byte record, shorter than the 8 bytes saved, makes loadSettings fall back to the
	// defaults with a rate of 0.
	metronome.store.setRecord(Metronome.RECORD_ID, new byte[3], 0, 3);
	metronome.loadSettings();
	assertEquals(Metronome.DEFAULT_NOTE, metronome.note);
	assertEquals(Metronome.DEFAULT_DURATION, metronome.duration);
	assertEquals(0, metronome.rate);
	assertEquals(Metronome.DEFAULT_VOLUME, metronome.volume);
	assertEquals(Metronome.DEFAULT_FLAGS, metronome.flags);
    }

    @Test
    public void test8Quit() throws Exception {
	metronome.canvas.commandAction(Metronome.QUIT_CMD, metronome.canvas);
	waitFor(() -> MIDletBridge.getCurrentMIDlet() != metronome);
	// After quit the MIDlet's store must be closed, so any call on it throws
	// RecordStoreNotOpenException.
	try {
	    metronome.store.getNumRecords();
	    fail("record store still open");
	}
	catch (RecordStoreNotOpenException expected) {}
    }
}
