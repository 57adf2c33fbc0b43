/*
 * GL view that draws continuously on an OpenGL ES 2.0 surface through a GlPixiRenderer, whose
 * stage factory builds an AppServices for the renderer. When the renderer starts, the view reports
 * it as a "created" event on two channels. The constructor attaches the start listener before it
 * hands the renderer to the view. destroy must run at most once, since it leaves renderer null.
 */
package inference;

import android.content.Context;
import android.opengl.GLSurfaceView;

import app.values.RewardState;

import render.GlPixiRenderer;

import rs.lib.mp.pixi.MpPixiRenderer;
import rs.lib.mp.pixi.PixiStage;

import services.AppServices;

public class GameSurfaceView extends GLSurfaceView {
  /**
   * Field initializers run before the constructor body, so this listener exists by the time it is
   * added to onStart.
   */
  private rs.lib.mp.event.EventListener createdListener = (e) -> onCreated((rs.lib.mp.event.Event) e);

  public GlPixiRenderer renderer;
  private boolean paused = false;
  public RewardState eventDispatcher = new RewardState();
  public boolean created = false;
  /** Dispatched once the GL surface (the renderer) has started. */
  public final rs.lib.mp.event.Signal<rs.lib.mp.event.Event> onSurfaceCreated = new rs.lib.mp.event.Signal<>();

  public GameSurfaceView(Context context) {
    super(context);

    // Create an OpenGL ES 2.0 context
    setEGLContextClientVersion(2);
    PixiStage.StageFactory stageFactory = new PixiStage.StageFactory() {
      @Override
      public PixiStage create(MpPixiRenderer renderer) {
        return new AppServices(renderer);
      }
    };
    this.renderer = new GlPixiRenderer("skyeraser", this, stageFactory);
    this.renderer.onStart.add(this.createdListener);
    // GLSurfaceView needs the client version set before setRenderer, and the render mode set after
    // it.
    this.setRenderer(this.renderer);
    // render continuously
    this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
  }

  private void onCreated(rs.lib.mp.event.Event e) {
    // Set first, so listeners on either channel already see it true.
    this.created = true;
    this.eventDispatcher.dispatch(new rs.lib.mp.event.Event("created"));
    this.onSurfaceCreated.dispatch(new rs.lib.mp.event.Event("created"));
  }

  public void destroy() {
    this.renderer.onStart.remove(this.createdListener);
    this.renderer.disposeRenderer();
    this.renderer = null;
  }

  @Override
  public void onPause() {
    this.paused = true;
    super.onPause();
  }

  @Override
  public void onResume() {
    if (this.paused) {
      this.paused = false;
    }

    super.onResume();
  }
}
