/*
 * Builds the GL surface with the requested GLES version and, if asked, a config chooser with or
 * without a depth buffer. The renderer passes the surface-created, resize and frame callbacks to
 * native code on the GL thread. Touches go to the InputHandler given by SetInputHandler, while key
 * presses go straight to that class's static native methods.
 */
package com.garlevex.android.coregame;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer hands the surface, each frame and suspension to the engine;
 * the view hands its touches and keys to the input handler.
 */
public class GameView extends GLSurfaceView
{
    public GameRenderer mRenderer;
    InputHandler mInputHandler;

    public static GameView newInstance(Activity activity, GameBase game, boolean auto_choose_gl_context, boolean need_depth, int gl_version)
    {
        return new GameView(activity, auto_choose_gl_context, need_depth, gl_version);
    }

    GameView(Activity activity, boolean auto_choose_gl_context, boolean need_depth, int gl_version)
    {
        super(activity);

        // The version and config chooser must be set before setRenderer, which starts the GL
        // thread and refuses later changes.
        setEGLContextClientVersion(gl_version);
        if( auto_choose_gl_context )
            setEGLConfigChooser(need_depth);

        mRenderer = new GameRenderer();
        setRenderer(mRenderer);

        // Taking focus lets this view receive the key events handled below.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void SetInputHandler(InputHandler input_handler)
    {
        mInputHandler = input_handler;
    }

    /**
     * Needs SetInputHandler to have been called first.
     */
    public void OnDestroy()
    {
        mInputHandler.OnDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning true claims the gesture, so its later move and up events also arrive here.
        mInputHandler.OnTouchEvent(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int key_code, KeyEvent event)
    {
        // Every key is reported as handled, so the event goes no further than this view.
        InputHandler.KeyDown(key_code);
        return true;
    }

    @Override
    public boolean onKeyUp(int key_code, KeyEvent event)
    {
        InputHandler.KeyUp(key_code);
        return true;
    }

    public static class GameRenderer implements GLSurfaceView.Renderer
    {
        public void onSurfaceCreated(GL10 gl, EGLConfig config)
        {
            NativeSurfaceCreated();
        }

        public void onSurfaceChanged(GL10 gl, int width, int height)
        {
            NativeResize(width, height);
        }

        public void onDrawFrame(GL10 gl)
        {
            NativeRender();
        }

        public native void NativeSuspend();
        private static native void NativeSurfaceCreated();
        private static native void NativeResize(int width, int height);
        private static native void NativeRender();
    }
}
