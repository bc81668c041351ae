/*
 * Runs three transitions one after another: disappearing views fade out, then bounds change, then
 * appearing views fade in.
 */
package l0;

import androidx.transition.ChangeBounds;
import androidx.transition.Fade;
import androidx.transition.TransitionSet;

public class AutoTransition extends TransitionSet
{
    public AutoTransition()
    {
        init();
    }

    private void init()
    {
        setOrdering(ORDERING_SEQUENTIAL);

        addTransition(new Fade(Fade.OUT))
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN));
    }
}
