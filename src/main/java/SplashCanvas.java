/*
 * Shows one logo image on a white screen, then starts the game after a 1.5 s wait on its own
 * thread or at the first key press, whichever comes first. startGameOnce uses a synchronized flag
 * so MainMIDlet.startGame(true) runs only once.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends BaseCanvas implements CommandListener, Runnable {
	private Image logoImage;
	Command exitCommand;
	private volatile boolean startRequested = false;

	public SplashCanvas() {
		this.exitCommand = new Command("return", Command.BACK, 2);
		addCommand(exitCommand);
		setCommandListener(this);
		(new Thread(this)).start();
	}

	public void commandAction(Command command, Displayable displayable) {
	}

	private synchronized void startGameOnce() {
		if (!this.startRequested) {
			this.startRequested = true;
			MainMIDlet.instance.startGame(true);
		}
	}

	public void keyPressed(int keyCode) {
		this.startGameOnce();
	}

	public void paint(Graphics g) {
		if (this.logoImage != null) {
			g.setColor(16777215);
			g.fillRect(0, 0, 128, 128);
			g.drawImage(this.logoImage, 63, 63, 3);
			// The logo is drawn on the first paint after it loads and then dropped; every paint
			// asks MainMIDlet to start its background thread.
			this.logoImage = null;
			g.setColor(255, 0, 0);
			Font font = Font.getFont(0, 0, 8);
			g.setFont(font);
		}

		MainMIDlet.instance.startBackgroundThread();
	}

	public void run() {
		for (int i = 1; i < 2; ++i) {
			this.logoImage = MainMIDlet.loadImage("/logo_" + i + ".png");
			this.repaint();

			synchronized (this) {
				try {
					this.wait(1500L);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}

		this.startGameOnce();
	}
}
