/*
 * Start and end hooks for an animation: the start hook is optional, the end hook is required.
 */
package app.anim;

public abstract class AnimationCallback {

    public void onStart() {};

    public abstract void onEnd();

}
