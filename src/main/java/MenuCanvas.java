/*
 * Runs the front-end menus as a state machine held in state. Key presses, and the canvas's
 * Confirm, Cancel and return commands, funnel into handleKey, which moves between these screens:
 * main menu, sound options, help, control scroll, new-or-load choice, name entry, map choice and
 * loading. The help pages, save list and name entry are native List and Form screens whose
 * commands come back through commandAction, which may also pass a key code to handleKey. A thread
 * started by startThread calls tick and repaints about every frameDelay ms, while paint draws the
 * current state into a 128-pixel offscreen image. Once state reaches 9, the level is started from
 * saved records or from a level number through MainMIDlet.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MenuCanvas extends BaseCanvas implements CommandListener, Runnable {
	private static int canvasSize = 160;
	/**
	 * Target period in milliseconds of one run loop pass; a pass that finishes sooner waits out
	 * the remainder.
	 */
	private static int frameDelay = 120;
	/**
	 * The running loop thread; run keeps looping only while it is the thread stored here, so
	 * stopThread ends the loop by clearing it.
	 */
	private volatile Thread tickThread = null;
	/**
	 * Screen states; the methods compare state against the equal raw numbers rather than these
	 * names.
	 */
	private static final int STATE_NAME_INPUT = 0x0003;
	static final int STATE_OPERATING_DIRECTION = 0x000a;
	private static final int STATE_HELP_LIST = 0x0007;
	static final int STATE_STARTUP = 0x0000;
	static final int STATE_LOADING = 0x0009;
	static final int STATE_MAIN_MENU = 0x0001;
	private static final int STATE_LOAD_GAME = 0x0005;
	private static final int STATE_GAME_MENU = 0x0002;
	private static final int STATE_SAVE_LIST = 0x0004;
	private static final int STATE_MAP_SELECT = 0x0008;
	private static final int STATE_OPTIONS = 0x0006;
	/**
	 * Canvas soft keys; commandAction turns confirmCommand into key code -6, and both
	 * cancelCommand and back3Command into -7, for handleKey.
	 */
	private Command confirmCommand;
	private Command cancelCommand;
	/**
	 * Both back commands are checked together everywhere and act alike; one has type OK and one
	 * BACK, and initResources creates them with the other list and form commands.
	 */
	private Command contentScreenBackCommand;
	private Command contentScreenBackCommand2;
	/**
	 * Label-less command that commandAction ignores at once; it is attached to the help content
	 * form.
	 */
	private Command blankCommand;
	private Command nameConfirmCommand;
	private Command deleteCommand;
	private Command back3Command;
	private Command selectCommand;
	private Form form;
	private Image[] menuImages;
	/**
	 * A 128 by 127 buffer that paint draws into before copying to the screen; while it is null
	 * paint draws nothing.
	 */
	private Image offscreenImage;
	private Image rotatedMenuImages[];
	private Image backImage;
	private List helpList;
	private List saveList;
	/**
	 * Key code waiting for handleKey, or -100 when none is waiting.
	 */
	private int pendingKey;
	/**
	 * Highlighted row of whichever menu is showing; its range follows state: 0–4 main menu, 0–1
	 * game and sound menus, 0–2 map choice.
	 */
	private int selectedIndex;
	/**
	 * Vertical offset of the scrolling control text in state 10; it starts at 48, and dropping
	 * below -210 moves on to the game menu.
	 */
	private int scrollOffset;
	private int startupTicks;
	/**
	 * Progress through the key sequence checked in handleKey; 0 when no prefix has matched.
	 */
	int cheatStep;
	int state;
	/**
	 * Pairs of title then body: entry 2i is the title of help item i and entry 2i+1 is its text.
	 */
	private String[] helpTexts;
	private String[] menuLabels;
	private TextField textField;
	/**
	 * Record payloads of the chosen save store, in record-ID order; null means a new game when
	 * state 9 is reached.
	 */
	Vector savedRecords;

	public MenuCanvas() {
		this.startupTicks = 0;
		this.scrollOffset = 48;
		// Starts on the main menu rather than in startup state 0.
		this.state = 1;
		this.selectedIndex = 0;
		this.backImage = null;
		this.menuImages = null;
		this.rotatedMenuImages = null;
		this.saveList = null;
		this.helpList = null;
		this.form = null;
		this.contentScreenBackCommand = null;
		this.contentScreenBackCommand2 = null;
		this.nameConfirmCommand = null;
		this.deleteCommand = null;
		this.selectCommand = null;
		this.helpTexts = null;
		this.textField = null;
		this.menuLabels = new String[] { "Single game", "Multiplay", "Option",
				"Help", "Exit", "New game", "Load", "Open Sound", "Close Sound" };

		this.savedRecords = null;
		this.cheatStep = 0;
		this.offscreenImage = null;
		// -100 marks that no key is pending.
		this.pendingKey = -100;
		this.confirmCommand = null;
		this.cancelCommand = null;
		this.back3Command = null;
		this.blankCommand = null;

		this.confirmCommand = new Command("Confirm", Command.ITEM, 2);

		this.cancelCommand = new Command("Cancel", Command.ITEM, 2);

		this.back3Command = new Command("return", Command.BACK, 2);

		// Removing then adding leaves the canvas with these three commands in a fixed order;
		// addCommand on a command already present has no effect.
		this.removeCommand(this.confirmCommand);
		this.removeCommand(this.cancelCommand);
		this.removeCommand(this.back3Command);

		this.addCommand(this.back3Command);
		this.addCommand(this.confirmCommand);
		this.addCommand(this.cancelCommand);

		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		try {
			// The blank command does nothing, not even play the select sound.
			if (command == this.blankCommand) {
				return;
			}

			// Map the canvas soft-key commands onto the confirm and cancel codes handleKey uses;
			// commands from the lists and the form leave pendingKey unchanged.
			if (command == this.confirmCommand) {
				this.pendingKey = -6;
			} else if (command == this.cancelCommand) {
				this.pendingKey = -7;
			} else if (command == this.back3Command) {
				this.pendingKey = -7;
			}

			MainMIDlet.instance.playSelectMusic();
			int handledKey = 0;
			// Help list: Select opens the chosen topic in the shared form, and back returns to the
			// canvas.
			if (displayable == this.helpList) {
				if (command == List.SELECT_COMMAND) {
					// Help item i shows title helpTexts[2i] and body helpTexts[2i+1]; item 2, for
					// example, shows "Control" and its key list.
					this.form.setTitle(this.helpTexts[this.helpList
							.getSelectedIndex() * 2]);
					this.form.set(0, new StringItem(null,
							this.helpTexts[this.helpList.getSelectedIndex() * 2
									+ 1]));
					// The shared form may still carry the name-entry commands, so all are removed
					// and the help set is reattached.
					this.form.removeCommand(this.blankCommand);
					this.form.removeCommand(this.contentScreenBackCommand);
					this.form.removeCommand(this.contentScreenBackCommand2);
					this.form.removeCommand(this.nameConfirmCommand);
					this.form.addCommand(this.blankCommand);
					this.form.addCommand(this.contentScreenBackCommand);
					this.form.addCommand(this.contentScreenBackCommand2);
					this.form.setCommandListener(this);
					Display.getDisplay(MainMIDlet.instance).setCurrent(
							this.form);
				} else if (command == this.contentScreenBackCommand
						|| command == this.contentScreenBackCommand2) {
					Display.getDisplay(MainMIDlet.instance).setCurrent(this);
					// Back from the help list returns to the main menu with Help highlighted.
					this.selectedIndex = 3;
					this.state = 1;
				}
			} else if (displayable == this.saveList) {
				// Any command other than the back pair is Select or Delete on the highlighted
				// save.
				if (command != this.contentScreenBackCommand
						&& command != this.contentScreenBackCommand2) {
					if (command == this.selectCommand) {
						// An empty list has no selection (index -1), so nothing happens.
						if (this.saveList.getSelectedIndex() < 0) {
							return;
						}

						this.savedRecords = new Vector();
						String saveName = this.saveList.getString(this.saveList
								.getSelectedIndex());
						// Store names are the side number followed by the save name; side 2 with
						// save "abc" opens store "2abc".
						MainMIDlet.instance.missionScreen.recordSuffix = saveName;
						String storeName = String
								.valueOf(MainMIDlet.instance.missionScreen._side)
								+ saveName;

						try {
							RecordStore store = RecordStore.openRecordStore(
									storeName, false);
							// Reads record IDs 1 through getNumRecords() in order; on a store
							// error, the records already read stay in savedRecords and the load
							// still goes ahead.
							for (int i = 1; i <= store.getNumRecords(); ++i) {
								byte[] record = store.getRecord(i);
								this.savedRecords.addElement(record);
							}
							store.closeRecordStore();
						} catch (RecordStoreException ex) {
							ex.printStackTrace();
						}

						// Switch to loading; the state-9 check at the end of this method then
						// starts the level from savedRecords.
						this.state = 9;
						this.removeCommand(this.confirmCommand);
						this.removeCommand(this.cancelCommand);
						Display.getDisplay(MainMIDlet.instance).setCurrent(this);
					} else if (command == this.deleteCommand) {
						if (this.saveList.getSelectedIndex() < 0) {
							return;
						}

						String saveName = this.saveList.getString(this.saveList
								.getSelectedIndex());
						String storeName = String
								.valueOf(MainMIDlet.instance.missionScreen._side)
								+ saveName;

						try {
							RecordStore.deleteRecordStore(storeName);
							// The list row is removed only after the store is deleted, so a failed
							// delete leaves both in place.
							this.saveList.delete(this.saveList.getSelectedIndex());
						} catch (RecordStoreException ex) {
							ex.printStackTrace();
						}
					}
				} else {
					Display.getDisplay(MainMIDlet.instance).setCurrent(this);
					// Back from the save list returns to the game menu with Load highlighted.
					this.selectedIndex = 1;
					this.state = 2;
				}
			} else if (displayable == this.form) {
				// In help mode, any form command other than the blank one returns to the help
				// list.
				if (this.state == 7) {
					Display.getDisplay(MainMIDlet.instance).setCurrent(
							this.helpList);
				} else if (this.state == 3) {
					if (command == this.nameConfirmCommand) {
						String playerName = this.textField.getString();
						// An empty or null name leaves the form showing.
						if (playerName != null && playerName.length() != 0) {
							MainMIDlet.instance.missionScreen.recordSuffix = playerName;
							// Side 1 goes straight to loading and level 1; other sides choose a
							// map first.
							if (MainMIDlet.instance.missionScreen._side == 1) {
								this.selectedIndex = 0;
								this.state = 9;
								this.removeCommand(this.confirmCommand);
								this.removeCommand(this.cancelCommand);
								Display.getDisplay(MainMIDlet.instance)
										.setCurrent(this);
							} else {
								Display.getDisplay(MainMIDlet.instance)
										.setCurrent(this);
								this.selectedIndex = 0;
								this.state = 8;
							}
						}
					} else if (command == this.contentScreenBackCommand2
							|| command == this.contentScreenBackCommand) {
						Display.getDisplay(MainMIDlet.instance).setCurrent(this);
						// Returns to the game menu with row side - 1 highlighted.
						this.selectedIndex = MainMIDlet.instance.missionScreen._side - 1;
						this.state = 2;
					}
				}
			}

			// pendingKey goes back to -100 only when handleKey returns the same code. That holds
			// for every code except -10, which handleKey turns into -6.
			if (-100 != this.pendingKey) {
				handledKey = this.handleKey(this.pendingKey);
				if (this.pendingKey == handledKey) {
					this.pendingKey = -100;
				}
			}

			// Start the game once loading is reached. With no saved records, side 1 gets level 1
			// and other sides get level 11 plus the map row, so Map 3 (row 2) is level 13.
			if (9 == this.state) {
				if (this.savedRecords == null) {
					if (MainMIDlet.instance.missionScreen._side == 1) {
						MainMIDlet.instance.startLevelById(1);
					} else {
						MainMIDlet.instance.startLevelById(11 + this.selectedIndex);
					}
				} else {
					MainMIDlet.instance.startLevel(this.savedRecords);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Collects save names for a side by keeping the record stores whose first character equals the
	 * side number and stripping that character. For side 1, store "1abc" yields "abc", while a
	 * store named just "1" is skipped. Returns an empty Vector when no stores exist.
	 */
	private Vector listSaves(int side) {
		Vector saves = new Vector();
		String prefix = String.valueOf(side);
		String[] storeNames = RecordStore.listRecordStores();
		if (storeNames != null) {
			for (int i = 0; i < storeNames.length; ++i) {
				if (storeNames[i].length() > 1
						&& storeNames[i].substring(0, 1).equals(prefix)) {
					saves.addElement(storeNames[i].substring(1,
							storeNames[i].length()));
				}
			}
		}

		return saves;
	}

	/**
	 * Loads the images and builds the lists, form, commands and help text only when backImage is
	 * null, so it can run again after releaseResources. It must run before any state that uses
	 * form, saveList or helpList.
	 */
	void initResources() {
		if (this.backImage == null) {
			this.backImage = MainMIDlet.loadImage("/1.png");
			this.menuImages = new Image[4];
			this.menuImages[0] = MainMIDlet.loadImage("/3.png");
			this.menuImages[1] = MainMIDlet.loadImage("/3_90.png");
			this.menuImages[2] = MainMIDlet.loadImage("/3_180.png");
			this.menuImages[3] = MainMIDlet.loadImage("/3_270.png");
			this.rotatedMenuImages = new Image[4];
			this.rotatedMenuImages[0] = MainMIDlet.loadImage("/4.png");
			this.rotatedMenuImages[1] = MainMIDlet.loadImage("/4_90.png");
			this.rotatedMenuImages[2] = MainMIDlet.loadImage("/4_180.png");
			this.rotatedMenuImages[3] = MainMIDlet.loadImage("/4_270.png");
			this.offscreenImage = Image.createImage(128, 127);
			this.saveList = new List("List", List.IMPLICIT);
			this.helpList = new List("Help", List.IMPLICIT);
			this.form = new Form("");
			this.form.append("");
			this.contentScreenBackCommand = new Command("Back", Command.OK, 2);

			this.blankCommand = new Command("", Command.OK, 2);
			this.contentScreenBackCommand2 = new Command("Back2", Command.BACK, 2);

			this.nameConfirmCommand = new Command("Confirm", Command.OK, 2);

			this.deleteCommand = new Command("Delete", Command.OK, 2);

			this.selectCommand = new Command("Select", Command.OK, 2);

			this.helpTexts = new String[8];
			this.helpTexts[0] = "Introduction";
			this.helpTexts[1] = "The game is a RPG & SLG game of several rounds. The role for players is a holy fighter, commanding his troops to finish rather challenging tasks one by one and leading his people to peace finally.";
			this.helpTexts[2] = "Rule";
			this.helpTexts[3] = "There're specific tasks in each mission. Both sides have their own arms of services. During each round the points of movement and energy are certain. Either move or attack consumes points. Besides, different terrains have, to a certain degree, influence on attack effect. Pass the mission when you finish the relevant task.";
			this.helpTexts[4] = "Control";
			this.helpTexts[5] = "Upper direction key/\nNumber key2: move up\n\nLower direction key/\nNumber key8: move down\n\nLeft direction key/\nNumber key4: move left\n\nRight direction key/\nNumber key6: move right\n\nFunction key/Number key5: confirm\n\nLeft Function key: confirm\n\nRight Function key: cancel or shift roles\n\nReturn Key: return to the main menu\n\nNumber key1: shift maps\n\nNumber key3: give up the round you're playing\n\n";
			this.helpTexts[6] = "About";
			this.helpTexts[7] = "Developer:\nSample \nGames Studio\n\nwww.samplestudio.\nexample";

			// Name entry accepts at most 4 characters of any kind.
			this.textField = new TextField("Input your name:", null, 4,
					TextField.ANY);
		}

		this.removeCommand(this.confirmCommand);
		this.removeCommand(this.cancelCommand);
		this.removeCommand(this.back3Command);

		this.addCommand(this.back3Command);
		this.addCommand(this.confirmCommand);
		this.addCommand(this.cancelCommand);
	}

	/**
	 * Key codes -6 and -7 are not stored here; the same codes reach handleKey when commandAction
	 * maps the Confirm and Cancel commands to them.
	 */
	public void keyPressed(int keyCode) {
		try {
			int handledKey = 0;
			if (keyCode != -6 && keyCode != -7) {
				this.pendingKey = keyCode;
			}

			if (-100 != this.pendingKey) {
				handledKey = this.handleKey(this.pendingKey);
				if (this.pendingKey == handledKey) {
					this.pendingKey = -100;
				}
			}

			// Same game start as at the end of commandAction, so a confirm key on map select
			// starts the level at once.
			if (9 == this.state) {
				if (this.savedRecords == null) {
					if (MainMIDlet.instance.missionScreen._side == 1) {
						MainMIDlet.instance.startLevelById(1);
					} else {
						MainMIDlet.instance.startLevelById(11 + this.selectedIndex);
					}
				} else {
					MainMIDlet.instance.startLevel(this.savedRecords);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Applies one key to the current state, repaints synchronously and returns the key code, with
	 * -10 changed to -6; callers compare the result with the code they passed.
	 */
	public int handleKey(int keyCode) {
		// Secret key sequence 4,4,4,4,4,6 followed by any key
		if (this.cheatStep == 0 && keyCode == 52) {
			this.cheatStep = 1;
		} else if (this.cheatStep == 1 && keyCode == 52) {
			this.cheatStep = 2;
		} else if (this.cheatStep == 2 && keyCode == 52) {
			this.cheatStep = 3;
		} else if (this.cheatStep == 3 && keyCode == 52) {
			this.cheatStep = 4;
		} else if (this.cheatStep == 4 && keyCode == 52) {
			this.cheatStep = 5;
		} else if (this.cheatStep == 5 && keyCode == 54) {
			this.cheatStep = 6;
		} else if (this.cheatStep == 6) {
			MainMIDlet.cheatEnabled = true;
			this.cheatStep = 0;
		} else {
			this.cheatStep = 0;
		}

		// From here on -10 is treated as the confirm code -6.
		if (keyCode == -10) {
			keyCode = -6;
		}

		// Navigation, select and soft keys play the select sound.
		if (keyCode == -2 || keyCode == -1 || keyCode == 50 || keyCode == 56 || keyCode == 53
				|| keyCode == -6 || keyCode == -7 || keyCode == -5) {
			MainMIDlet.instance.playSelectMusic();
		}

		// Any key skips the startup state to the main menu.
		if (this.state == 0) {
			this.selectedIndex = 0;
			this.state = 1;
		} else if (this.state == 1) {
			switch (keyCode) {
			case -6:
			case -5:
			case 53:
				this.activateMenuItem();
				break;
			case -2:
			case 56:
				// Down adds one mod 5; up adds 4 mod 5, which is one step back, so up on Single
				// game (0) lands on Exit (4).
				this.selectedIndex = (this.selectedIndex + 1) % 5;
				break;
			case -1:
			case 50:
				this.selectedIndex = (this.selectedIndex + 4) % 5;
				break;
			default:
				break;
			}
		} else if (this.state == 6) {
			switch (keyCode) {
			case -7:
				this.selectedIndex = 2;
				this.state = 1;
				break;
			case -6:
			case -5:
			case 53:
				// Row 0 is Open Sound and row 1 is Close Sound; confirm or cancel returns to the
				// main menu with Option highlighted.
				if (this.selectedIndex == 0) {
					MainMIDlet.musicEnabled = true;
				} else {
					MainMIDlet.musicEnabled = false;
				}

				this.selectedIndex = 2;
				this.state = 1;
				break;
			case -2:
			case 56:
				// With two rows, up and down both just switch rows.
				this.selectedIndex = (this.selectedIndex + 1) % 2;
				break;
			case -1:
			case 50:
				this.selectedIndex = (this.selectedIndex + 1) % 2;
			}
		} else if (this.state == 2) {
			switch (keyCode) {
			case -7:
				// Cancel returns to the main menu with Single game highlighted for side 1 or
				// Multiplay for side 2.
				this.selectedIndex = MainMIDlet.instance.missionScreen._side - 1;
				this.state = 1;
				break;
			case -6:
			case -5:
			case 53:
				if (this.selectedIndex == 0) {
					// The form's single item is swapped for the name field, and its commands are
					// replaced with the name-entry set.
					this.form.delete(0);
					this.form.append(this.textField);
					this.form.removeCommand(this.blankCommand);
					this.form.removeCommand(this.contentScreenBackCommand);
					this.form.removeCommand(this.contentScreenBackCommand2);
					this.form.removeCommand(this.nameConfirmCommand);
					this.form.addCommand(this.nameConfirmCommand);
					this.form.addCommand(this.contentScreenBackCommand);
					this.form.addCommand(this.contentScreenBackCommand2);
					this.form.setCommandListener(this);
					this.form.setTitle("Enter Name");
					Display.getDisplay(MainMIDlet.instance).setCurrent(this.form);
					this.state = 3;
				} else {
					// The save list is emptied and refilled from the record stores each time it
					// opens; addCommand ignores commands already attached.
					Vector saves = this.listSaves(MainMIDlet.instance.missionScreen._side);

					while (this.saveList.size() > 0) {
						this.saveList.delete(0);
					}

					for (int i = 0; i < saves.size(); ++i) {
						String saveName = (String) saves.elementAt(i);
						this.saveList.append(saveName, null);
					}

					this.saveList.addCommand(this.contentScreenBackCommand);
					this.saveList.addCommand(this.contentScreenBackCommand2);
					this.saveList.addCommand(this.selectCommand);
					this.saveList.addCommand(this.deleteCommand);
					this.saveList.setCommandListener(this);
					this.selectedIndex = 0;
					Display.getDisplay(MainMIDlet.instance).setCurrent(this.saveList);
					this.state = 4;
				}
				break;
			case -2:
			case -1:
			case 50:
			case 56:
				this.selectedIndex = (this.selectedIndex + 1) % 2;
				break;
			default:
				break;
			}
		} else if (this.state == 8) {
			switch (keyCode) {
			case -7:
				// Cancel on map select goes back to the name form.
				Display.getDisplay(MainMIDlet.instance).setCurrent(this.form);
				this.state = 3;
				break;
			case -6:
			case -5:
			case 53:
				this.state = 9;
				this.removeCommand(this.confirmCommand);
				this.removeCommand(this.cancelCommand);
				this.state = 9;
				this.removeCommand(this.confirmCommand);
				this.removeCommand(this.cancelCommand);
				Display.getDisplay(MainMIDlet.instance).setCurrent(this);
				break;
			case -2:
			case 56:
				// Three map rows; up adds 2 mod 3, which is one step back with wrap.
				this.selectedIndex = (this.selectedIndex + 1) % 3;
				break;
			case -1:
			case 50:
				this.selectedIndex = (this.selectedIndex + 2) % 3;
			}
		} else if (this.state == 10) {
			// In the control scroll, cancel returns to the main menu and confirm skips to the game
			// menu. Keys 2 and 8 (or -1 and -2) move the text by +20 or -15, on top of the
			// automatic scroll in tick.
			if (keyCode == -7) {
				this.state = 1;
			} else if (keyCode != -6 && keyCode != -5) {
				if (50 == keyCode || -1 == keyCode) {
					this.scrollOffset += 20;
				} else if (56 == keyCode || -2 == keyCode) {
					this.scrollOffset -= 15;
				}
			} else {
				this.selectedIndex = 0;
				this.state = 2;
			}

			// Scrolling past -210 by hand leaves the control scroll just as the tick-driven scroll
			// does.
			if (this.scrollOffset < -210) {
				this.selectedIndex = 0;
				this.state = 2;
			}
		}

		// serviceRepaints makes paint finish before returning, so the screen matches the new
		// state.
		this.repaint();
		this.serviceRepaints();
		return keyCode;
	}

	/**
	 * Renders the current state into offscreenImage and copies it to the screen; any exception is
	 * swallowed, so that frame draws nothing more.
	 */
	public void paint(Graphics graphics) {
		try {
			if (this.offscreenImage == null) {
				return;
			}

			Graphics buffer = this.offscreenImage.getGraphics();
			if (this.state == 9) {
				// Loading screen: a white 128-pixel square with centered text; anchor 65 is
				// BASELINE|HCENTER.
				buffer.setClip(0, 0, 128, 128);
				buffer.setColor(255, 255, 255);
				buffer.fillRect(0, 0, 128, 128);
				buffer.setColor(0, 0, 0);
				buffer.drawString("Loading...", 63, 63, 65);
				graphics.drawImage(this.offscreenImage, 0, 0, 20);
				return;
			}

			if (this.backImage == null) {
				return;
			}

			// Background centered (anchor 3 is HCENTER|VCENTER) under every other state.
			buffer.drawImage(this.backImage, 63, 63, 3);
			switch (this.state) {
			case 1:
				MainMIDlet.drawImageFrame(buffer, this.menuImages,
						this.rotatedMenuImages, 22, 30, 84, 90);
				int menuX = 64;
				int menuY = 50;
				buffer.setFont(Font.getFont(0, 0, 8));
				buffer.setColor(255, 255, 255);

				// Five rows 14 pixels apart from baseline 50; the selected row is then redrawn in
				// red over its white copy.
				for (int i = 0; i < 5; ++i) {
					buffer.drawString(this.menuLabels[i], menuX, menuY + i
							* 14, 65);
				}

				buffer.setColor(255, 20, 20);
				buffer.drawString(this.menuLabels[this.selectedIndex], menuX, menuY
						+ this.selectedIndex * 14, 65);
				break;
			case 2:
				MainMIDlet.drawImageFrame(buffer, this.menuImages,
						this.rotatedMenuImages, 26, 40, 76, 55);
				int gameX = 63;
				int gameY = 63;
				int gameRowHeight = 14;
				buffer.setFont(Font.getFont(0, 0, 8));
				buffer.setColor(255, 255, 255);
				buffer.drawString(this.menuLabels[5], gameX, gameY, 65);
				buffer.drawString(this.menuLabels[6], gameX, gameY + gameRowHeight, 65);
				buffer.setColor(255, 20, 20);
				// Labels 5 and 6 are New game and Load, so row i uses label 5 + i.
				buffer.drawString(this.menuLabels[5 + this.selectedIndex], gameX,
						gameY + this.selectedIndex * gameRowHeight, 65);
				break;
			case 3:
			case 4:
			case 5:
			case 7:
			default:
				break;
			case 6:
				MainMIDlet.drawImageFrame(buffer, this.menuImages,
						this.rotatedMenuImages, 24, 40, 80, 55);
				int soundX = 64;
				int soundY = 63;
				int soundRowHeight = 14;
				buffer.setFont(Font.getFont(0, 0, 8));
				buffer.setColor(255, 255, 255);
				buffer.drawString(this.menuLabels[7], soundX, soundY, 65);
				buffer.drawString(this.menuLabels[8], soundX, soundY + soundRowHeight, 65);
				buffer.setColor(255, 20, 20);
				// Labels 7 and 8 are Open Sound and Close Sound, so row i uses label 7 + i.
				buffer.drawString(this.menuLabels[7 + this.selectedIndex], soundX,
						soundY + soundRowHeight * this.selectedIndex, 65);
				break;
			case 8:
				MainMIDlet.drawImageFrame(buffer, this.menuImages,
						this.rotatedMenuImages, 29, 25, 70, 65);

				for (int i = 0; i < 3; ++i) {
					buffer.setFont(Font.getFont(0, 0, 8));
					buffer.setColor(255, 255, 255);
					// Map rows start 15 pixels above center, with baselines at 48, 62 and 76.
					buffer.drawString("Map " + (i + 1), 64, 63 + i * 14
							- 15, 65);
				}

				buffer.setColor(255, 0, 0);
				buffer.drawString("Map " + (this.selectedIndex + 1), 64, 63
						+ this.selectedIndex * 14 - 15, 65);
				break;
			case 9:
				break;
			case 10:
				MainMIDlet.drawImageFrame(buffer, this.menuImages,
						this.rotatedMenuImages, 0, 0, 128, 128);
				String keyHelp = "Number key2: move up*Number key8: move down*Number key4: move left*Number key6: move right*Number key5: confirm*Left Function key: confirm*Right Function key: cancel or shift roles*Return Key: return to the main menu*Number key1: shift maps*Number key3: give up the round you are playing";
				buffer.setColor(255, 255, 255);
				buffer.setFont(Font.getFont(0, 0, 8));
				buffer.drawString("Operating Direction", 63, 15, 65);
				// The clip keeps the scrolling text inside a 122 by 90 window below the heading;
				// '*' separates the lines of keyHelp.
				buffer.setClip(3, 30, 122, 90);
				MainMIDlet.drawWrappedText(buffer, keyHelp, '*', 5,
						this.scrollOffset - 20, 18);
			}

			// Anchor 20 is TOP|LEFT.
			graphics.drawImage(this.offscreenImage, 0, 0, 20);
		} catch (Exception ex) {
		}

	}

	/**
	 * When resources are loaded, drops the images, lists, form, help text and several commands;
	 * paint then draws nothing until initResources rebuilds them.
	 */
	void releaseResources() {
		if (this.backImage != null) {
			this.backImage = null;
			this.menuImages = null;
			this.rotatedMenuImages = null;
			this.helpList = null;
			this.saveList = null;
			this.form = null;
			this.contentScreenBackCommand = null;
			this.nameConfirmCommand = null;
			this.deleteCommand = null;
			this.selectCommand = null;
			this.helpTexts = null;
			this.textField = null;
			this.offscreenImage = null;
		}

	}

	/**
	 * Carries out the highlighted main-menu entry; only state 1 has entries, and other states do
	 * nothing.
	 */
	private void activateMenuItem() {
		switch (this.state) {
		case 1:
			switch (this.selectedIndex) {
			case 0:
				// Single game and Multiplay set the side and show the control scroll from offset
				// 48 before the game menu.
				MainMIDlet.instance.missionScreen._side = 1;
				this.scrollOffset = 48;
				this.state = 10;
				break;
			case 1:
				MainMIDlet.instance.missionScreen._side = 2;
				this.scrollOffset = 48;
				this.state = 10;
				break;
			case 2:
				// Preselect the row for the current setting: 0 when music is on.
				if (MainMIDlet.musicEnabled) {
					this.selectedIndex = 0;
				} else {
					this.selectedIndex = 1;
				}

				this.state = 6;
				break;
			case 3:
				// The help list is filled only once, from the even-indexed titles.
				if (this.helpList.size() == 0) {
					for (int i = 0; i < this.helpTexts.length; i += 2) {
						this.helpList
								.append(this.helpTexts[i], null);
					}

					this.helpList
							.addCommand(this.contentScreenBackCommand);
					this.helpList.addCommand(this.contentScreenBackCommand2);
					this.helpList.setCommandListener(this);
				}

				Display.getDisplay(MainMIDlet.instance).setCurrent(this.helpList);
				this.state = 7;
				break;
			case 4:
				MainMIDlet.instance.destroyApp(false);
			}
		default:
		}
	}

	/**
	 * Starts a new loop thread; any earlier one exits at its next check, because tickThread no
	 * longer refers to it.
	 */
	void startThread() {
		this.tickThread = new Thread(this);
		this.tickThread.start();
	}

	public synchronized void stopThread() {
		this.tickThread = null;
	}

	/**
	 * Each pass ticks, repaints synchronously and waits out the rest of frameDelay; a pass taking
	 * 30 ms waits 90 ms. Exceptions are printed and the loop goes on.
	 */
	public void run() {
		Thread thisThread = Thread.currentThread();
		while (thisThread == this.tickThread) {
			try {
				long startTime = System.currentTimeMillis();
				this.tick();
				this.repaint();
				this.serviceRepaints();
				long duration = System.currentTimeMillis() - startTime;
				if (duration < frameDelay) {
					synchronized (this) {
						this.wait(frameDelay - duration);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Startup counts 11 ticks, then shows the main menu on the next tick. State 10 scrolls 8
	 * pixels a tick, so from 48 it takes 33 ticks (48 - 264 = -216), about 4 s at 120 ms, to pass
	 * -210 and open the game menu.
	 */
	private void tick() {
		if (this.state == 0) {
			if (this.startupTicks > 10) {
				this.state = 1;
			} else {
				++this.startupTicks;
			}
		} else if (this.state != 9) {
			if (this.state == 10) {
				this.scrollOffset -= 8;
				if (this.scrollOffset < -210) {
					this.selectedIndex = 0;
					this.state = 2;
				}
			}
		}

	}
}
