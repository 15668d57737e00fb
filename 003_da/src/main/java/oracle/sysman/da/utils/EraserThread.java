package oracle.sysman.da.utils;

/**
 * This class attempts to erase characters echoed to the console.
 * Usage:
 *     EraserThread et = new EraserThread("Enter your password: ");
 *     Thread mask = new Thread(et);
 *     mask.start();
 * 	 //  Implement code here.
 *     et.stopMasking();
 */
public class EraserThread implements Runnable  {
	/**
	 * volatile makes a stopMasking call from another thread visible to the loop in run.
	 */
	private volatile boolean masking = true;
	private char maskChar='*';
	
	public EraserThread(String prompt){
		System.out.print(prompt);
	}
	
	public void run() {
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		while (masking) {
			// Every 50 ms this backs over the last echoed character and overwrites it with the
			// mask.
			System.out.print("\b" + maskChar);
			try {
				Thread.currentThread();
				Thread.sleep(50);
			}
			catch(InterruptedException iex) {
				iex.printStackTrace();
			}
		}
	}

	/**
	 * End the thread erasing characters.
	 */
	public void stopMasking() {
		this.masking = false;
	}
}
