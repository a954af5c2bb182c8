package com.dalrivo.swing.utilities;

import com.jidesoft.swing.ResizableDialog;
import com.dalrivo.utils.ZExtra;
import com.dalrivo.utils.logger.ZLogger;
import com.dalrivo.utils.logger.ZLoggerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Wait for the completion of a SwingWorker, and display a dialog during the wait.
 */
/*
 It starts a timer and add itself as a listener of a SwingWorker instance when created. 
 That timer will execute its task after a predetermined delay (usually a couple of seconds). 
 If the finished() event is fired before the end of the delay, the timer is stopped and the task will be cancelled. 
 That way, the waiting dialog is only diplayed if the task takes more than a couple of seconds to complete.
 */
public class SwingWorkerCompletionWaiter implements PropertyChangeListener {

	/** The worker to wait after.
	 */
	protected final SwingWorker worker;

	/** The dialog displayed while waiting, if any.
	 */
	private Dialog dialog;

	/** Set to true when the process is completed.
	 */
	private volatile boolean done = false;

	/** Time (in millisec) to wait before displaying the dialog.
	 */
	private long delay = 0;

	/** Timer object, used to count the delay and diplay the dialog
	 * at its end.
	 */
	private Timer timer = null; 
	
	/** Message displayed in the dialog, if any.
	 */
	private String message = null;

	/** Window displayed behind the dialog.
	 * Its cursor is changed while waiting.
	 */
	private Component currentWindow = null;
	
	/** The logger. 
	 */
	ZLogger logger = ZLoggerFactory.build(SwingWorkerCompletionWaiter.class);

	public static final int DEFAULT_DELAY = 2000;
	
	/** Set to true if the value displayed in the progress bar should be taken from the corresponding property of the worker.
	 * <p>PUT this value to true ONLY if the SwingWorker sets that property by itself !!
	 */
	private boolean useWorkerProgress = false;

	/** Set to true if a cancel button should be displayed.
	 * DEFAULT: true
	 */
	private boolean cancelable = true;

	/** An action to be executed when the user tries to cancel the operation.
	 * If not null, will be executed instead of canceling the SwingWorker.
	 * Set to null if you want the cancellation to occur through the SwingWorker calls.
	 */
	protected Runnable cancelAction = null;

	/** A timer that periodically refreshes the progress and its description,
	 * when a ProgressFollower or a ProgressDescriber is set.
	 */
	private Timer refreshTimer = null;

	/** Interval (in millis) used to refresh the progress etc when needed.
	 */
	public static final int PROGRESS_REFRESH_DELAY = 2000;

	/** Ongoing object that will tell us how far the monitored process is at its work.
	 */
	private ProgressFollower progressFollower = null;
	
	/** Ongoing object that will describe the progress made by the monitored worker.
	 */
	private ProgressDescriber progressDescriber = null;
	
	/** Set to true once the _startTheWait() method has been called.
	 */
	private boolean waitStarted = false;
	
	/**
	 * Start, stop and the delayed display take this lock, so a stop cannot fall between the
	 * started/done check and the timer or dialog creation, and a start after a stop does nothing.
	 */
	private final Object lock = new Object();
	
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message) {
		this(worker,message,null);
	}
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message,JComponent owner) {
		this(worker,message,DEFAULT_DELAY,owner);
	}
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message,int delay) {
		this(worker,message,delay,null);
	}
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message,int delay,boolean useWorkerProgress) {
		this(worker,message,delay,null,useWorkerProgress);
	}
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message,int delay,JComponent owner) {
		this(worker, message, delay, owner, false);
	}

	/** Create a waiter for this worker (using a delay before displaying the dialog, set by this constructor)
	 */
	public SwingWorkerCompletionWaiter(SwingWorker worker,String message,int delay,JComponent owner,boolean useWorkerProgress) {
		
		dodebug("initialisation");
		this.delay=delay;
		this.message=message;
		this.worker=worker;
		this.useWorkerProgress = useWorkerProgress;
		if (worker!=null) worker.addPropertyChangeListener(this);

		if (owner!=null) {
			currentWindow = SwingUtilities.getWindowAncestor(owner);
		} else {
			// With no owner given, the window of the focus owner at construction time is used; if
			// nothing has focus the cursor is never changed and the dialog has no owner.
			Component c = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			dodebug("currentFocusOwner is : "+Objects.toString(c));
			if (c!=null) {
				currentWindow = SwingUtilities.getWindowAncestor(c);
				dodebug("currentWindow is : "+Objects.toString(currentWindow));
			}
		}
	}

	/** Tell if the waiter can be cancelled or not.
	 * If so, it will display a Cancel button which will cause the call of the
	 * SwingWorker.cancel(true) method or, if an action has been passed through setCancelAction() method, 
	 * that action will be performed.
	 * DEFAULT : true
	 */
	public boolean isCancelable() {
		return cancelable;
	}
	/** Tell if the waiter can be cancelled or not.
	 * If so, it will display a Cancel button which will cause the call of the
	 * SwingWorker.cancel(true) method or, if an action has been passed through setCancelAction() method, 
	 * that action will be performed.
	 * DEFAULT : true
	 */
	public void setCancelable(boolean cancelable) {
		// init reads cancelable once when the dialog is built, so a later change could not take
		// effect.
		if (dialog!=null) throw new IllegalStateException("Cannot set the Cancelable property of the SwingWorkerCompletionWaiter after the SwingWorker has been started");
		this.cancelable = cancelable;
	}
	/** Set an action to be performed when the user pressed the cancel button.
	 * <p>If null, the usual cancellation will occur through a call to the SwingWorker.cancel(true) 
	 */
	public void setCancelAction(Runnable cancelAction) {
		this.cancelAction = cancelAction;
		// Setting an action forces the Cancel button, so this also throws once the dialog exists.
		if (cancelAction!=null) setCancelable(true);
	}
	/** An object that will tell, each time you need to refresh the progress of the worker,
	 * what are its current and maximum value.
	 * DEFAULT: null
	 */
	public ProgressFollower getProgressFollower() {
		return progressFollower;
	}
	/** An object that will tell, each time you need to refresh the progress of the worker,
	 * what are its current and maximum value.
	 * You should put that value before the start of the processing, else you risk that the progress bar
	 * will be initialized in an indetermined state while we do not really have an indetermined state !
	 */
	public void setProgressFollower(ProgressFollower progressFollower) {
		// Only allowed while the worker is still PENDING; a non-null worker is required.
		if (!SwingWorker.StateValue.PENDING.equals(worker.getState())) throw new IllegalStateException("Cannot add or remove a ProgressFollower while the task is already started");
		this.progressFollower = progressFollower;
		// A follower takes over the progress bar from the worker's own progress property.
		useWorkerProgress = false;
	}
	/** An object that will describe the action currently processed by the worker,
	 * and to display its description in the waiting dialog.
	 */
	public ProgressDescriber getProgressDescriber() {
		return progressDescriber;
	}
	/** An object that will describe the action currently processed by the worker,
	 * and to display its description in the waiting dialog.
	 */
	public void setProgressDescriber(ProgressDescriber progressDescriber) {
		this.progressDescriber = progressDescriber;
		
	}

	/** For beans. Responds to the the state and progress notifications from the worker.
	 */
	@Override 
	public void propertyChange(PropertyChangeEvent ev) {
		
		if ("state".equals(ev.getPropertyName())) {
			dodebug("new state in "+(SwingUtilities.isEventDispatchThread()?"EDT":"non-EDT"));
		}
		if ("state".equals(ev.getPropertyName()) && SwingWorker.StateValue.STARTED == ev.getNewValue()) {
			// A STARTED event after a stop is ignored, so no dialog appears for a finished wait.
			if (!done) _startTheWait();
			else dodebug("Worker Started, but we are done so we don't do anything");
		} 
		else if ("state".equals(ev.getPropertyName()) && SwingWorker.StateValue.DONE == ev.getNewValue()) {
			dodebug("state is finished");
			_stopTheWait();
		} 
		else if ("state".equals(ev.getPropertyName())) {
			dodebug("unknown state event: " + ev.getNewValue().toString());
		} 
		else if ("progress".equals(ev.getPropertyName())) {
			// SwingWorker progress stays within 0 to 100.
			final Integer progress_step = (Integer)ev.getNewValue();
			// Progress events may come from any thread, so the dialog is touched on the EDT;
			// values that arrive before the dialog exists are dropped.
			SwingUtilities.invokeLater(() -> {
				if (dialog!=null) {
					dialog.setShowProgress(true);
					dialog.setProgressStep(progress_step);
				}
			});
			
			dodebug("progress at " + progress_step);
		}
		else {
			dodebug("unknown propertyChange event: " +  ev.getPropertyName() + " - " + ev.getNewValue().toString());
		}
	}

	/** Display a new dialog.
	 */
	private void displayDialog(){
		if (worker!=null) 	dodebug("About to display the dialog.\n\tdone : "+done+"; worker : "+worker.getState()+"; progress : "+worker.getProgress()+" ("+useWorkerProgress+")");
		else 				dodebug("About to display the dialog.\n\tdone : "+done+"; worker : null");
	
		// A zero-timeout get probes without blocking: a TimeoutException means the worker is still
		// running, while a failure or cancellation leaves finished false.
		boolean finished = false;
		try {
			worker.get(0,TimeUnit.NANOSECONDS);
			finished = true;
		} catch (TimeoutException ex) {
			finished = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The dialog is built only while the wait is not marked done and the zero-timeout probe
		// did not return a result.
		if (!done && !finished && (worker==null || !worker.isDone() || !worker.isCancelled() 
				|| (useWorkerProgress && worker.getProgress()<100) 
				|| (progressFollower!=null && progressFollower.getProgress()<progressFollower.getMaxProgress())))	{

			initDialog(message);
			if (progressFollower != null || progressDescriber != null) {
				// A daemon timer, so it does not keep the JVM alive; it first runs at once, then
				// every 2000 ms.
				refreshTimer = new Timer(true);
				refreshTimer.scheduleAtFixedRate(new RefreshTask(), 0, PROGRESS_REFRESH_DELAY);
			}
			if (progressFollower!=null) {
				dialog.setShowProgress(true);
			}
			// The dialog is modal, so setVisible blocks this EDT event until the dialog is hidden;
			// the second message is logged only then.
			// A stop that came before this event leaves the dialog hidden.
			SwingUtilities.invokeLater(() -> {
					if (done) return;
					dodebug("Dialog displayed");
					dialog.setVisible(true);
					dodebug("Dialog hidden");
			});
		} else {
			dodebug("We are requested to display the dialog, but we are done so we don't");					
		}
	}

	/** Called when the dialog is about to be displayed. Creates the waiting dialog.
	 */
	protected void initDialog(String message) {
		// Dialog here is the inner class, so only another waiting dialog of this kind becomes the
		// owner; other windows fall to the unowned branch.
		if (currentWindow instanceof Frame) {
			dialog = new Dialog((Frame)currentWindow,message);
		} else if (currentWindow instanceof Dialog) {
			dialog = new Dialog((Dialog)currentWindow,message);
		} else {
			dialog = new Dialog(message);
		}		
	}

	/** Modify the delay (in millisec) before the dialog is displayed.
	 */
	public void setDelay(long delay) {this.delay=delay;}

	/** Returns the delay (in millisec) before the dialog is displayed.
	 */
	public long getDelay() {return delay;}

	/** Returns the waiting dialog. Please do not use it, except if you know what you are doing !
	 */
	public java.awt.Dialog getWaitingDialog() {return dialog;}

	/** For the logger calls.
	 */
	private void dodebug(Object o) {
		if (o==null) o="";
		logger.debug(ZExtra.ObjectToString(this)+"("+Thread.currentThread()+"--"+System.currentTimeMillis()+")"+" : " + o.toString());
	}
	
	public void startTheWait() {_startTheWait();}
	private void _startTheWait() {
		synchronized (lock) {
			dodebug("Starting the wait");
			if (waitStarted || done) {
				dodebug("already started and/or finished");
				return;
			}
			waitStarted = true;
			if (currentWindow!=null) currentWindow.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// With no delay the dialog is built right away in the calling thread, while holding
			// the lock.
			if (delay==0) {
				//no delay : the dialog is displayed right away
				dodebug("delay = 0 => no timer");
				displayDialog();
			} else {
				// Cancelled in _stopTheWait; if the delay has not elapsed yet, the dialog is never
				// shown.
				timer = new Timer();
				logger.debug(ZExtra.ObjectToString(this)+": delay = "+delay+"ms => timer started ("+ZExtra.ObjectToString(timer)+")");

				timer.schedule(new TimerTask(){
					@Override public void run() {
						dodebug("timer done");
						synchronized (lock) {displayDialog();}
					}
				}, delay);
			}
		}
	}

	public void stopTheWait() {_stopTheWait();}
	private void _stopTheWait() {
		synchronized (lock) {
			done = true;
	
			if (timer!=null) {
				//SI le timer n'a pas encore fini de compter => la dialog delay va etre cancelled, et NE SERA pas affichee !
				timer.cancel();
				dodebug("i stopped the timer (" + ZExtra.ObjectToString(timer) + ")");
			}
			if (refreshTimer!=null) refreshTimer.cancel();
			if (dialog!=null) {
	
				dodebug("We have a dialog => i close it.");
				// Hiding the modal dialog releases the blocked setVisible call on the EDT.
				dialog.setVisible(false);
				dialog.dispose();
			} 
			if (currentWindow!=null) currentWindow.setCursor(Cursor.getDefaultCursor());
		}
	}

	/** If this property is set to true, then the value of the SwingWorker progress property
	 * will be used to set the value of the progress bar.
	 * Do NOT use it, except if you know that the SwingWorker will handle it !
	 * DEFAULT : false
	 */
	public boolean getMaxProgress() {
		return useWorkerProgress;
	}
	/** If this property is set to true, then the value of the SwingWorker progress property
	 * will be used to set the value of the progress bar.
	 * Do NOT use it, except if you know that the SwingWorker will handle it !
	 * DEFAULT : false
	 */
	public void setMaxProgress(boolean useWorkerProgress) {
		this.useWorkerProgress = useWorkerProgress;
	}

	//La boite de dialog
	@SuppressWarnings("serial")
	protected class Dialog extends ResizableDialog{
		//composants
		protected JProgressBar progressbar;

		private int progress_step = 0;
		private boolean showProgress = false;
		
		private JButton btnCancel;

		private JLabel labDescription = null;
		private JPanel panContent;

		private static final int IDEAL_WIDTH = 300;
		
		//constructeur
		public Dialog(String message) {
			this(message,false,0);
		}
		public Dialog(Dialog owner,String message) {
			this(owner,message,false,0);
		}
		public Dialog(Frame owner,String message) {
			this(owner,message,false,0);
		}
		public Dialog(Dialog owner,String message,boolean isprogress,int progress_step) {
			super(owner);
			init(message,isprogress,progress_step);
		}
		public Dialog(Frame owner,String message,boolean isprogress,int progress_step) {
			super(owner);
			init(message,isprogress,progress_step);
		}
		public Dialog(String message,boolean isprogress,int progress_step) {
			init(message,isprogress,progress_step);
		}

		//fonctionnelles
		@Override
		public void setVisible(boolean b) {
			// Progress may have arrived before the dialog was shown, so the bar is brought up to
			// date first.
			progressbar.setIndeterminate(!showProgress);
			if (showProgress) progressbar.setValue(progress_step);
			super.setVisible(b);
		}
		public void setShowProgress(boolean showProgress) {
			this.showProgress = showProgress;
			progressbar.setIndeterminate(!showProgress);
		}
		public void setProgressStep(int progress_step) {
			this.progress_step = progress_step;
			if (showProgress) progressbar.setValue(progress_step);
		}
		public void setProgressDescription(String description) {
			if (labDescription==null) createLabDescription();
			labDescription.setText(description);
			repack();
		}

		//initialisation
		private void init(String message,boolean showProgress,int progress_step) {
			progressbar = new JProgressBar();
			// Blocks input to every window of the application until hidden.
			setModalityType(ModalityType.APPLICATION_MODAL);
			setModalExclusionType(ModalExclusionType.NO_EXCLUDE);
			Container cp=getContentPane();
			panContent = new JPanel();
			panContent.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			panContent.setLayout(new BoxLayout(panContent,BoxLayout.PAGE_AXIS));
			cp.add(panContent);
			if (message!=null) {
				createLabDescription();
				labDescription.setText(message);
			}
			panContent.add(progressbar);
			progressbar.setAlignmentX(Component.LEFT_ALIGNMENT);

			if (cancelable) {
				JPanel panButtons = new JPanel();
				panButtons.setLayout(new BoxLayout(panButtons, BoxLayout.LINE_AXIS));
				panButtons.add(Box.createHorizontalGlue());
				btnCancel=new JButton("Cancel");
				btnCancel.addActionListener(new ActionListener(){
					@Override public void actionPerformed(final ActionEvent e) {
							btnCancel.setText("Cancelling the request");
							btnCancel.setEnabled(false);

							if (worker==null) {
								stopTheWait();
							} else if (cancelAction!=null) {
								try {
									cancelAction.run();
								} catch (Exception ex) {
									// If the action throws, the warning is shown, the button is
									// restored and the wait goes on.
									JOptionPane.showMessageDialog(currentWindow, ex.toString(), "", JOptionPane.WARNING_MESSAGE);
									btnCancel.setEnabled(true);
									btnCancel.setText("Cancel");
									return;
								}
							} else if (worker!=null) {
								// interrupts the running job
								boolean couldStop = worker.cancel(true);
								// holding SHIFT skips the error message
								if (!couldStop && !worker.isDone() && !worker.isCancelled() && (e.getModifiers() & ActionEvent.SHIFT_MASK)==0) {
									JOptionPane.showMessageDialog(currentWindow, "Could not stop the job for some unknown reason.");
									btnCancel.setEnabled(true);
									btnCancel.setText("Cancel");
									return;							
								}
								stopTheWait();
							}
							btnCancel.setEnabled(true);
							btnCancel.setText("Cancellation sent");
						}
				});
				panButtons.add(btnCancel);
				
				panButtons.setAlignmentX(Component.LEFT_ALIGNMENT);
				panContent.add(panButtons);
			}
			repack();
			setLocationRelativeTo(null);

			setShowProgress(showProgress);
			setProgressStep(progress_step);
		}
		protected void createLabDescription() {
			labDescription = new JLabel();
			// Index 0 keeps the description above the progress bar.
			panContent.add(labDescription, 0);
			labDescription.setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		protected void repack() {
			pack();
			Dimension dimWindow = getSize();
			// Keeps the dialog at least 300 pixels wide after each pack.
			if (dimWindow.width < IDEAL_WIDTH) {
				setSize(IDEAL_WIDTH, dimWindow.height);
				validate();
			}
		}
	}

	private class RefreshTask extends TimerTask {
		@Override public void run() {
			// The timer thread hands the refresh to the EDT; one that comes after a stop does nothing.
			SwingUtilities.invokeLater(() -> {
				if (dialog == null || done) return;
				
				// Description
				if (progressDescriber!=null) dialog.setProgressDescription(progressDescriber.describeProgress());
				
				// Progress
				if (progressFollower!=null) {
					int p = 0;
					// Converted to a percentage with integer division; for example 30 of 120 gives 25.
					// A maximum of 0 or less shows 0.
					if (progressFollower.getMaxProgress()>0) p = (100*progressFollower.getProgress())/progressFollower.getMaxProgress();
					dialog.setProgressStep(p);
				}
			});
		}
	}
}
