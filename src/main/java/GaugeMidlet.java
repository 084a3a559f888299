/*
 * Shows a non-interactive progress gauge on a form, where each Start or Stop press toggles a
 * background thread that advances it. The constructor builds the display, form and gauge, and
 * startApp attaches the commands and gauge on the first call. commandAction swaps the Start and
 * Stop commands and starts a worker or sets the shared volatile stopped flag. run keeps looping
 * only while that flag is false and its thread is still the current worker.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class GaugeMidlet extends MIDlet implements CommandListener,Runnable{
	private Display display=null;
	private static final String EXIT="Exit";
	private static final String START="Start";
	private static final String STOP="Stop";
	private final Command CMD_EXIT=new Command(EXIT,Command.EXIT,1);
	private final Command CMD_START=new Command(START,Command.SCREEN,2);
	private final Command CMD_STOP=new Command(STOP,Command.SCREEN,3);
	private Gauge gauge=null;
	private final int GAUGE_MAXVALUE=200;
	private final int GAUGE_INITIALVALUE=1;
	private final int GAUGE_PROGRESS=10;
	private final int SLEEP_TIME=200;
	private final int MAXCHOICE=2;
	private Form form=null;
	private volatile boolean stopped;
	private volatile Thread worker;
	private int switchCommand;
	public void startApp() {
		if (this.form.size()==0){ // a resume after pauseApp finds the form already built
			this.form.addCommand(this.CMD_EXIT);
			this.form.addCommand(this.CMD_START);
			this.form.append(this.gauge);
		}
		this.form.setCommandListener(this);
		this.display.setCurrent(this.form);
	}
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {
		// Setting the flag ends any running worker on its next loop check.
		this.stopped=true;
	}
	public void commandAction(Command command, Displayable displayable) {
		if (command==CMD_EXIT){
			this.destroyApp(true);
			this.notifyDestroyed();
		}
		else{
			this.switchCommand++;
			this.switchCommand %= this.MAXCHOICE; //This means if the value of switchCommand after ++ operation is 1 then switchCommand is 1.
			// Any non-Exit command reaches here; 1 launches a worker, 0 raises the flag that ends
			// the running loop.
			this.stopped = (this.switchCommand<=0);
			if (!this.stopped){
				this.form.removeCommand(this.CMD_START);
				this.form.addCommand(this.CMD_STOP);
				// Assigning worker before start makes any older thread still looping see it is no
				// longer current and exit.
				this.worker=new Thread(this);
				this.worker.start();
			}
			else{
				this.form.removeCommand(this.CMD_STOP);
				this.form.addCommand(this.CMD_START);
			}
		}
	}
	
	public GaugeMidlet(){
		init();
	}
	
	public void init(){
		this.display=Display.getDisplay(this);
		this.form= new Form("Non Interactive Gauge");
		this.gauge=new Gauge("progress....",false,this.GAUGE_MAXVALUE,this.GAUGE_INITIALVALUE);
	}

	public void run() {
		// Runs until a Stop press sets the flag or a later Start replaces this worker, advancing the gauge by 10 every 200 ms.
		while (!this.stopped && this.worker==Thread.currentThread()){
			try{
				Thread.sleep(this.SLEEP_TIME);
				// Wraps around: at 200 the value is reset to 0, so this tick shows 10.
				if (this.gauge.getValue()>=this.gauge.getMaxValue()){
					this.gauge.setValue(0);
				}
				this.gauge.setValue(this.gauge.getValue()+this.GAUGE_PROGRESS);
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}
	}

}
