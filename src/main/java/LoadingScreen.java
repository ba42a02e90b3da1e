/*
 * Shows a loading screen whose progress bar grows on every repaint, not with any real work. A
 * worker thread started in the constructor repaints about every 200 ms until stop() clears the
 * worker field.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class LoadingScreen extends BaseCanvas implements CommandListener, Runnable {

    private static int frameDelay = 200;
    private int progress = 0;
    private Thread worker;
    Command returnCommand = null;

    LoadingScreen() {
        worker = new Thread(this);
        worker.start();
        returnCommand = new Command("return", Command.BACK, 2);
        addCommand(returnCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable s) {
    }

    private void drawProgress(Graphics g) {

        g.setColor(255, 255, 255);
        // Clears a fixed 176x208 area, while the bar sizes itself from getWidth().
        g.fillRect(0, 0, 176, 208);

        //display message
        g.setColor(0, 0, 0);
        g.drawString("Loading...", 64, 64, Graphics.BASELINE | Graphics.HCENTER);
        int barWidth = getWidth() - 20;

        //progress bar fill
        g.setColor(0x8080ff);
        g.fillRect(10, this.getHeight() - 20, progress, 10);

        //progress bar border
        g.setColor(220, 220, 220);
        g.drawRect(10, this.getHeight() - 20, barWidth, 10);

        // At width 176 the bar is 156 wide: progress runs 0, 20, up to 140, then 160 is pulled
        // back to 151, and every later paint lands on 151 again.
        progress += 20;
        if (progress > barWidth) {
            progress = barWidth - 5;
        }
    }

    public void paint(Graphics g){
        drawProgress(g);
    }

    public void run() {
        Thread mythread = Thread.currentThread();
        // The loop ends once stop() sets worker to null. The wait fills the rest of the 200 ms
        // frame, for example 150 ms after a 50 ms paint, and needs this object's lock.
        while (mythread == worker) {
            try {
                long startTime = System.currentTimeMillis();
                repaint();
                serviceRepaints();
                long duration = System.currentTimeMillis() - startTime;
                if (duration < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - duration);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void stop() {
        worker = null;
    }
}
