/*
 * Touch events are split by pointer and passed to native TouchEvent, and accelerometer readings
 * are turned to landscape axes before AccelerometerEvent. The sensor listener is registered in the
 * constructor only when motion controls are on, and OnDestroy removes it. The keyboard methods
 * post their work to the UI thread and act on the game view held by GameBase.TheGame.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

/**
 * Hands the player's input to the engine: touches and keys of the game view, the external
 * controller's keys and joystick, and with motion controls the accelerometer. It also shows and
 * hides the soft keyboard for the game view.
 */
public class InputHandler implements SensorEventListener
{
    Activity mActivity;
    SensorManager mSensorManager;

    public static InputHandler newInstance(Activity activity, boolean enable_motion_controls)
    {
        return new InputHandler(activity, enable_motion_controls);
    }

    InputHandler(Activity activity, boolean enable_motion_controls)
    {
        mActivity = activity;
        // Without motion controls mSensorManager stays null, which OnDestroy uses to skip
        // unregistering.
        if( enable_motion_controls )
        {
            mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    void OnDestroy()
    {
        if( mSensorManager != null )
            mSensorManager.unregisterListener(this);
    }

    void OnTouchEvent(MotionEvent event)
    {
        // Each pointer is sent with the event's single masked action: when a second finger lands,
        // both pointers are reported with ACTION_POINTER_DOWN and their current positions.
        for( int i = 0; i < event.getPointerCount(); i++ )
            TouchEvent(event.getActionMasked(), event.getPointerId(i), event.getX(i), event.getY(i));
    }

    /**
     * On a portrait-default device a reading of x 1, y 2, z 9.8 reaches the engine as x -2, y 1, z
     * 9.8.
     */
    public void onSensorChanged(SensorEvent event)
    {
        // The engine takes landscape axes: on a device that is portrait by default they are turned.
        if( GameBase.TheGame.mDeviceInfo.mIsLandscapeByDefault )
            AccelerometerEvent(event.values[0], event.values[1], event.values[2]);
        else
            AccelerometerEvent(-event.values[1], event.values[0], event.values[2]);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void ShowKeyboard()
    {
        // Posted to the UI thread, so this can be called from any thread; SHOW_FORCED keeps the
        // keyboard up until it is hidden explicitly.
        mActivity.runOnUiThread(new Runnable() { public void run() {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(GameBase.TheGame.mGLView, InputMethodManager.SHOW_FORCED);
        } } );
    }

    public void HideKeyboard()
    {
        mActivity.runOnUiThread(new Runnable() { public void run() {
            InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding goes by the game view's window token, so it closes the keyboard shown for
            // that window.
            imm.hideSoftInputFromWindow(GameBase.TheGame.mGLView.getWindowToken(), 0);
        } } );
    }

    /**
     * Implemented in native code; the touch and accelerometer entries are reached through the
     * handlers above.
     */
    public static native void KeyDown(int key_code);
    public static native void KeyUp(int key_code);
    public static native void JoystickEventMove(int pad, float x, float y);
    public static native void SetControllerConnected(int pad);
    public static native void SetControllerDisconnected(int pad);
    static native void TouchEvent(int action, int pointer_id, float x, float y);
    static native void AccelerometerEvent(float x, float y, float z);
}
