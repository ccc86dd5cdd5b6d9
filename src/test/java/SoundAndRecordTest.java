import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		assertEquals(2, GameCanvas.getVolume());
		// the menus' music plays (a player takes its time to open)
		assertEquals(0x00020000, currentSound(0x00020000));
		// kept with the hour reached and the language
		assertEquals(2, GameCanvas.loadRecord("DCDay")[2]);
		assertEquals(Settings.clockOffset, GameCanvas.loadRecord("DCDay")[0]);
		// a new run reads it back
		GameCanvas.setVolume(0);
		new Game((DCDay) DisplayManager.menuFactory);
		assertEquals(2, GameCanvas.getVolume());
		// volume 0 stops the music
		Host.press('4');
		Host.press('4');
		assertEquals(0, GameCanvas.getVolume());
		assertEquals(-1, currentSound(-1));
		Host.press(-7);
		Host.waitFor(0x00);
	}

	@Test
	public void moreGamesAsksThePlatformToOpenTheLinkAndComesBack() throws Exception {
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
		Thread.sleep(200);
		assertTrue(shown.toString(), shown.toString().indexOf(GameCanvas.loadString(314)) >= 0);
	}

	private static int currentSound(int expected) throws Exception {
		int sound = 0;
		for (int i = 0; i < 100 && (sound = ((Integer) Host.field(GameCanvas.class, null, "currentSoundId")).intValue()) != expected; i++) {
			Thread.sleep(20);
		}
		return sound;
	}
}
