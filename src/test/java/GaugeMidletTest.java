/*
 * Drives GaugeMidlet headlessly in MicroEmulator: before each test it launches the MIDlet and
 * waits until a screen is current. The helpers then read the form's first item as the gauge, read
 * the current screen's command labels, and fire commands by label through the display's serial
 * queue. Each timed check polls for about ten seconds before asserting, and tests that press Start
 * end by pressing Stop.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/** Runs GaugeMidlet in MicroEmulator with no window and presses its soft keys. */
public class GaugeMidletTest {
	private DisplayAccess display;

	@Before
	public void launch() throws Exception {
		Headless.main(new String[]{"--appclassloader", "system", "GaugeMidlet"});
		this.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// The current UI may still be null when main returns, so poll for it; otherwise gauge()
		// and labels() would fail on null.
		waitFor(() -> this.display.getCurrentUI() != null);
	}

	@Test
	public void launchShowsFormGaugeExitAndStart() {
		assertEquals("Non Interactive Gauge", ((Form) this.display.getCurrent()).getTitle());
		assertEquals("progress....", gauge().getLabel());
		assertEquals(200, gauge().getMaxValue());
		assertEquals(1, gauge().getValue());
		assertEquals("[Exit, Start]", labels().toString());
	}

	@Test
	public void startGivesStopAndGrowsTheGauge() throws Exception {
		press("Start");
		assertEquals("[Exit, Stop]", labels().toString());
		// Paused and resumed while running, as the window does on iconify and deiconify.
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		assertEquals("[Exit, Stop]", labels().toString());
		// Reaching 31 from 1 needs three steps of 10, so the worker must keep running after the
		// pause and resume.
		waitFor(() -> gauge().getValue() >= 31);
		press("Stop");
	}

	@Test
	public void stopHoldsTheGaugeAndStartResumes() throws Exception {
		press("Start");
		waitFor(() -> gauge().getValue() > 1);
		press("Stop");
		assertEquals("[Exit, Start]", labels().toString());
		Thread.sleep(500);
		int held = gauge().getValue();
		Thread.sleep(1000);
		assertEquals(held, gauge().getValue());
		press("Start");
		waitFor(() -> gauge().getValue() > held);
		// Stop and Start within one sleep leave one worker, adding 10 at most once per 200 ms.
		press("Stop");
		press("Start");
		Thread.sleep(300);
		int from = gauge().getValue();
		long begun = System.currentTimeMillis();
		Thread.sleep(1000);
		// After about 1000 ms the bound is 10 * (1000 / 200 + 1) = 60, which allows one extra step
		// for a tick already under way.
		assertTrue(gauge().getValue() - from <= 10 * ((System.currentTimeMillis() - begun) / 200 + 1));
		press("Stop");
	}

	@Test
	public void gaugeWrapsFromTheTopTo10() throws Exception {
		gauge().setValue(195);
		press("Start");
		// Gauge.setValue clamps to the maximum, so 195 + 10 shows as 200, and the step after that
		// must read 10.
		waitFor(() -> gauge().getValue() == 200);
		waitFor(() -> gauge().getValue() == 10);
		press("Stop");
	}

	@Test
	public void exitLeavesTheMidlet() throws Exception {
		press("Exit");
		// Exit counts as done when the Launcher is the current MIDlet again.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	private Gauge gauge() {
		return (Gauge) ((Form) this.display.getCurrent()).get(0);
	}

	private List<String> labels() {
		List<String> labels = new ArrayList<String>();
		// Labels keep the order of the UI's command list, which is the order the tests compare,
		// such as [Exit, Start].
		for (Object ui : this.display.getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) ui).getCommand().getLabel());
		}
		return labels;
	}

	// Presses on the emulator's event thread, serialized with its paints as MIDP delivers commands.
	private void press(String label) throws InterruptedException {
		for (Object ui : this.display.getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				CountDownLatch done = new CountDownLatch(1);
				this.display.getDisplay().callSerially(() -> {
					this.display.commandAction(command, this.display.getCurrent());
					done.countDown();
				});
				// Fails when the event thread has not run the command within ten seconds.
				assertTrue(done.await(10, TimeUnit.SECONDS));
				return;
			}
		}
		fail("no command " + label);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Makes at most 1000 checks 10 ms apart, and the assert below turns a timeout into a test
		// failure.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
