import org.junit.Test;

public class StartTest {

	/** Host.start fails unless the main menu's node is entered. */
	@Test
	public void startsAtTheMainMenu() throws Exception {
		Host.start();
	}
}
