package io.fenteno.ext

/**
 * Screen supplied by the app for a CLIENT flow step, as a plain view or as a fragment.
 */
public sealed class PLYCustomScreen {
    /** Added to the step's container as is. */
    public class View(public val view: android.view.View) : PLYCustomScreen()

    /** Placed in the step's container through the step fragment's child fragment manager. */
    public class Fragment(public val fragment: androidx.fragment.app.Fragment) : PLYCustomScreen()
}
