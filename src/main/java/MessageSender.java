/*
 * Sends a preset text as an SMS through a small static state machine. processState is polled with
 * key presses and returns 0 while running, 1 once sent and 2 on cancel or failure. Each state
 * shows its own menu, except state 1, which switches to a native form that asks for the phone
 * number. commandAction on that form moves the state along, and reset clears everything once a
 * result is returned.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class MessageSender implements Runnable, CommandListener {

	/**
	 * 0 is the intro menu, 1 the number form, 2 sending, 3 sent, 4 failed, 5 empty number, and -1
	 * means the form's back command was used.
	 */
	private static int state = 0;
	private static Menu[] menus;
	private static Menu currentMenu;
	private static String phoneNumber;
	private static String message, title;
	private static Form form;
	private static TextField numberField;
	private static Command sendCommand, exitCommand;
	private static MessageSender instance;
	private static MessageConnection connection;

	public static void setMessage(String msg) {
		message = msg;
	}

	public static int processState(int buttonPressed) {
		DisplayManager.forced = true;
		// 0 = still running
		// 1 = sent
		// 2 = cancelled or failed
		int flag = 0;
		if (state == -1) {
			reset();
			return 2;
		}
		if (menus == null) {
			initMenus();
		}
		// Input is only handled once the current state's menu was activated on an earlier call.
		// For example, right after state goes from 0 to 1, currentMenu is still menus[0], so
		// control falls through to the state 1 branch.
		if (currentMenu != null && currentMenu == menus[state]) {
			// Sending happens on the second poll in state 2: the first poll activates menus[2] so
			// its screen is up before the blocking send.
			if (state == 2) {
				try {
					phoneNumber = numberField.getString();
					if (phoneNumber != null && !phoneNumber.equals("")) {
						GameCanvas.updateLayout();
						try {
							connection = (MessageConnection) Connector.open("sms://"
									+ phoneNumber);

							TextMessage msg = (TextMessage) connection
									.newMessage(MessageConnection.TEXT_MESSAGE);
							msg.setAddress("sms://" + phoneNumber);
							msg.setPayloadText(message);
							connection.send(msg);
							// Screens 3, 4 and 5 are activated on the next poll by the final else
							// branch.
							state = 3;
						} catch (Exception e) {
							state = 4;
						} finally {
							try {
								// If open threw, connection is null here and the resulting
								// exception is swallowed.
								connection.close();
								connection = null;
							} catch (Exception e) {
							}
						}
					} else
						state = 5;
				} catch (Exception e) {
				}
			} else {
				int[] data;
				if ((data = currentMenu.select(buttonPressed)) != null) {
					if (state == 0) {
						// 5 is the cancel id given to menu 0 in initMenus; its select id 1 moves
						// on to the form.
						if (data[1] == 5) {
							flag = 2;
						} else {
							state = 1;
						}
					}
					if (state == 3) {
						flag = 1;
					}
					if (state == 4) {
						flag = 2;
					}
					// An empty number leads back to the form, which is rebuilt because currentMenu
					// is still menus[5].
					if (state == 5) {
						state = 1;
					}
				}
			}

			if (flag != 0) {
				reset();
			}
			return flag;
		} else if (state == 1) {
			if (currentMenu != null) {
				// Clearing currentMenu makes later polls skip this block, so the form is built
				// only once while waiting for a command.
				currentMenu = null;
				GameCanvas.clearItems();
				GameCanvas.setCanvasShown(false);
				numberField = new TextField(GameCanvas.loadString(525), "", 15,
						TextField.PHONENUMBER);
				form = new Form(GameCanvas.loadString(311));
				form.append(numberField);
				form.append(message);
				sendCommand = new Command(GameCanvas.loadString(526),
						Command.SCREEN, 0);
				form.addCommand(sendCommand);
				exitCommand = new Command(GameCanvas.loadString(324),
						Command.BACK, 0);
				form.addCommand(exitCommand);
				if (instance == null)
					instance = new MessageSender();
				form.setCommandListener(instance);
				DisplayManager.show(form);
			}
		} else {
			currentMenu = menus[state];
			currentMenu.activate();
		}
		
		return 0;
	}

	public static void initMenus() {
		if (title == null) {
			title = GameCanvas.loadString(312);
		}
		// One menu per state from 0 to 5, indexed by state; menu 1 gets no text because state 1
		// uses the form.
		menus = new Menu[6];
		String menuTitle = GameCanvas.loadString(311);
		for (int i = 0; i < 6; i++) {
			String menuName = null;
			int selectId = -1;
			int cancelId = -1;

			if (i == 0) {
				menuName = title;
				selectId = 1;
				cancelId = 5;
			}
			if (i == 2)
				menuName = GameCanvas.loadString(521);
			if (i == 3) {
				menuName = GameCanvas.loadString(522);
				selectId = 1;
			}
			if (i == 4) {
				menuName = GameCanvas.loadString(523);
				selectId = 1;
			}
			if (i == 5) {
				menuName = GameCanvas.loadString(524);
				selectId = 1;
			}
			menus[i] = DisplayManager.menuFactory.createMenu();
			menus[i].setGrid(1, 1, 0);
			menus[i].setTitle(menuTitle, null, 1);
			menus[i].addText(0, 1, menuName, null, 0);
			menus[i].setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
			if (selectId != -1)
				menus[i].setCommand(selectId, 0);
			if (cancelId != -1)
				menus[i].setCommand(cancelId, 1);
		}
	}

	public static void paint(Graphics g) {
		if (currentMenu != null) {
			currentMenu.paint(g, 0, 0);
		}
	}

	public static void handlePointer(int x, int y) {
		if (currentMenu != null) {
			currentMenu.handlePointer(x, y);
		}
	}

	/**
	 * Clear the object to get ready for the next time the user creates a
	 * message.
	 */
	private static void reset() {
		GameCanvas.clearItems();
		state = 0;
		menus = null;
		currentMenu = null;
		message = null;
		title = null;
		sendCommand = null;
		exitCommand = null;
		form = null;
		numberField = null;
		instance = null;
	}

	public final void commandAction(Command command, Displayable screen) {
		// Commands only count while the form is up; showing the canvas again lets polling resume.
		if (state == 1) {
			if (command == sendCommand) {
				state = 2;
			} else {
				state = -1;
			}
			GameCanvas.setCanvasShown(true);
		}
	}

	public final void run() {
	}
}
