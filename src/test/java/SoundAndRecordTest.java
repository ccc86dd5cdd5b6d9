import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class SoundAndRecordTest {

	@Test
	public void theSoundMenuSetsTheVolumeWhichIsKeptForTheNextRun() throws Exception {
		Host.start();
		Host.press('8');
		Host.press('8');
		Host.press('5');
		Host.waitFor(0x02);
		Host.press('6');
		Host.press('6');
		// set on the frame after the key, and kept in that frame
		Host.waitFor(GameCanvas.class, null, "volume", new Integer(2));
		// the menus' music plays
		Host.waitFor(GameCanvas.class, null, "currentSoundId", new Integer(0x00020000));
		// kept with the hour reached and the language
		final byte[] record = GameCanvas.loadRecord("DCDay");
		// Byte 2 of the record holds the volume and byte 0 the clock offset.
		assertEquals(2, record[2]);
		assertEquals(Settings.clockOffset, record[0]);
		// a new run reads it back (at the main menu, where no frame reads the volume)
		Host.press(-7);
		Host.waitFor(0x00);
		// Zeroed first, so the assertion below can pass only if the new Game reads the volume back
		// from the record.
		GameCanvas.setVolume(0);
		new Game((DCDay) DisplayManager.menuFactory);
		assertEquals(2, GameCanvas.getVolume());
		// back on Sound: volume 0 stops the music
		Host.press('5');
		Host.waitFor(0x02);
		Host.press('4');
		Host.press('4');
		Host.waitFor(GameCanvas.class, null, "volume", new Integer(0));
		Host.waitFor(GameCanvas.class, null, "currentSoundId", new Integer(-1));
		Host.press(-7);
		Host.waitFor(0x00);
	}

	@Test
	public void moreGamesAsksThePlatformToOpenTheLinkAndComesBack() throws Exception {
		// A StringBuffer, since the platform appends from its own thread while the wait below
		// reads it.
		final StringBuffer shown = new StringBuffer();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				shown.append(text);
			}
		});
		Host.start();
		for (int i = 0; i < 5; i++) {
			Host.press('8');
		}
		Host.press('5');
		Host.waitFor(0x04);
		Host.press('5');
		Host.waitFor(0x00);
		// the platform shows the link from a thread of its own
		new Host.Wait("the link shown") {
			Object value() {
				return Boolean.valueOf(shown.toString().indexOf(GameCanvas.loadString(314)) >= 0);
			}
		}.until(Boolean.TRUE, 5000);
	}
}
