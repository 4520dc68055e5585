package com.BelvoNix.BeyondYnth;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.ixrilia.zc.Configuration;
import com.ixrilia.zc.Controller;
import com.ixrilia.zc.event.BatteryEvent;
import com.ixrilia.zc.event.ButtonEvent;
import com.ixrilia.zc.event.ControllerEvent;
import com.ixrilia.zc.event.DisconnectEvent;
import com.ixrilia.zc.event.IButtonListener;
import com.ixrilia.zc.event.IJoystickListener;
import com.ixrilia.zc.event.IStatusListener;
import com.ixrilia.zc.event.JoystickEvent;
import com.ixrilia.zc.ui.android.ControllerAndroidUi;

/**
 * Connects a Ixrilia controller through its Android UI and forwards buttons and joystick to native
 * code on the GL thread. It holds a screen wake lock while connected.
 */
public class BYIxriliaSupport implements IStatusListener, IJoystickListener, IButtonListener
{
	/**
	 * Menu ID for showing controller menu
	 */
	private static final int MENU_CONTROLLER = 1;
	
	/**
	 * Wake lock held while a controller is connected
	 */
	private PowerManager.WakeLock wakeLock;
	
	/**
	 * A ixrilia controller holding the connection to the ixrilia
	 */
	private Controller controller;
	
	/**
	 * Shows the connection and setup dialogs for the controller.
	 */
	private ControllerAndroidUi controllerUi;
	
	/**
	 * Creates the controller, registers this object as its status, button and joystick listener
	 * and sets up the controller UI.
	 */
	public BYIxriliaSupport()
	{
        controller = new Controller(1);
        
        // Listeners are registered before any connection starts, so the first connected event
        // reaches this object.
        controller.addStatusListener(this);
        controller.addButtonListener(this);
        controller.addJoystickListener(this);
        
        // Built with the application context, so it does not keep the activity alive.
        controllerUi = new ControllerAndroidUi(BeyondYnth.getAppContext(), controller);
	}
	
	public void startConnectionProcess()
	{
		controllerUi.startConnectionProcess();
	}
	
	/**
	 * Battery level has changed. Print out the updated battery status to log.
	 */
	public void batteryUpdate(BatteryEvent evt)
	{
		log("Battery Update: cur=" + evt.getCurrentLevel() + ", max=" + evt.getMaximumLevel() + ", warn=" + evt.getWarningLevel()
			+ ", min=" + evt.getMinimumLevel());
	}
	
	/**
	 * Controller connection has taken place. Log the controller configuration, acquire a wake lock
	 * and notify the native side.
	 */
	public void connected(ControllerEvent evt)
	{
		Controller c = evt.getController();
		Configuration conf = c.getConfiguration();
		
        log("Connected to controller:");
        log("Num Buttons=" + conf.getButtonCount());
        log("Num Joysticks=" + conf.getJoystickCount());
        
        // acquire a wake lock to ensure our app is not put to sleep
        wakeLock = ((PowerManager)BeyondYnth.getAppContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "beyondynth:ixrilia");
        wakeLock.acquire();
        
        // Native code is told only after the wake lock is held.
        nativeIxriliaDidConnect();
	}
	
	/**
	 * Controller disconnected. Log whether it was expected and release the wake lock.
	 */
	public void disconnected(DisconnectEvent evt)
	{
		// Both expected and unexpected disconnects release the wake lock the same way.
		log("Disconnected from controller: " + (evt.isUnexpected() ? "unexpected" : "expected"));
		
		if (evt.isUnexpected())
		{
			log("unexpected disconnect occurs");
		}
		
		//destroy our wake lock so our app doesn't continue to hold it alive
		wakeLock.release();
		wakeLock = null;
	}
	
	/**
	 * Joystick state has changed. Pass the scaled position to the native side.
	 */
	public void joystickMoved(JoystickEvent evt)
	{
		// Positions are scaled to integers from -100 to 100; half deflection right gives about 50.
		// The MOGA path passes raw floats instead.
		final int x = evt.getScaledX(-100,  100);
		final int y = evt.getScaledY(-100,  100);
		
		BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeJoystickMoved(x, y);} });
	}
	
	/**
	 * Button has been pressed, pass it to the native side
	 */
	public void buttonPressed(ButtonEvent evt)
	{
		// The same button id is sent on press and release, so native code can pair them.
		final int buttonId = evt.getButtonID();
		BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeButtonPressed(buttonId, true);} });
	}
	
	/**
	 * Button released, pass it to the native side
	 */
	public void buttonReleased(ButtonEvent evt)
	{
		final int buttonId = evt.getButtonID();
		BeyondYnth._instance.mGLView.queueEvent(new Runnable(){ public void run() {nativeButtonPressed(buttonId, false);} });
	}
	
	/**
	 * Open the controller setup
	 */
	public void openSetup()
	{
		controllerUi.showControllerMenu();
	}
	
	/**
	 * Used to log data into the log database of the phone.
	 * 
	 * @param s - the string to be handled
	 */
	protected void log(String s)
	{
		android.util.Log.v("BY Ixrilia support", s);
	}
	
	/**
	 * Builds a log label for a button event. Game actions 1 to 9 get names, and any other value
	 * gives GAME_UNKNOWN. For example, id 2 with action 5 gives "button
	 * id=2,label=<label>,action=GAME_FIRE".
	 */
	protected String getButtonName(ButtonEvent evt)
	{
		int id = evt.getButtonID();
		int action = evt.getButtonGameAction();
		String result = "button id=" + id + ",label=" + evt.getController().getConfiguration().getButtonLabel(id) + ",action=";
		
		switch (action)
		{
			case Controller.GAME_UP:
				result += "GAME_UP";
				break;
			case Controller.GAME_DOWN:
				result += "GAME_DOWN";
				break;
			case Controller.GAME_LEFT:
				result += "GAME_LEFT";
				break;
			case Controller.GAME_RIGHT:
				result += "GAME_RIGHT";
				break;
			case Controller.GAME_FIRE:
				result += "GAME_FIRE";
				break;
			case Controller.GAME_A:
				result += "GAME_A";
				break;
			case Controller.GAME_B:
				result += "GAME_B";
				break;
			case Controller.GAME_C:
				result += "GAME_C";
				break;
			case Controller.GAME_D:
				result += "GAME_D";
				break;
			default:
				result += "GAME_UNKNOWN";
				break;
		}
		
		return result;
	}
	
    /* native functions to call */
    native private static void nativeButtonPressed(int key,boolean down);
    /**
     * Takes ints, unlike the MOGA listener's float version of this call.
     */
    native private static void nativeJoystickMoved(int x,int y);
    native private static void nativeIxriliaDidConnect();
}
