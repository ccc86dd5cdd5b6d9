import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsAtTheMainMenu() throws Exception {
		Host.start();
		assertEquals(0, Host.scene().node);
	}
}
