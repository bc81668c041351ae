/*
 * Each override hands the call straight to the View method of the same name. ViewUtilsBase instead
 * emulates these with setAlpha, the four edge setters, a walk up the parent chain and
 * setVisibility. Transition alpha and transition visibility are therefore kept apart from the
 * view's own alpha and visibility.
 */
package l0;

import android.graphics.Matrix;
import android.view.View;

class ViewUtilsApi29 extends ViewUtilsBase
{
    @Override
    public float getTransitionAlpha(View view)
    {
        return view.getTransitionAlpha();
    }

    @Override
    public void setTransitionAlpha(View view, float alpha)
    {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom)
    {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void transformMatrixToGlobal(View view, Matrix matrix)
    {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public void transformMatrixToLocal(View view, Matrix matrix)
    {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public void setTransitionVisibility(View view, int transitionVisibility)
    {
        view.setTransitionVisibility(transitionVisibility);
    }
}
