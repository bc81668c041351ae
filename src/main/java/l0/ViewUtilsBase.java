/*
 * The alpha and visibility methods fall back to the view's real alpha and visibility, so a
 * transition using them changes what the view itself reports. Both matrix methods recurse to the
 * topmost View ancestor first and then apply each level's scroll, position and own matrix on the
 * way back down.
 */
package l0;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/** Sets and reads a view's transition properties through public View calls. */
class ViewUtilsBase
{
    public float getTransitionAlpha(View view)
    {
        return view.getAlpha();
    }

    public void setTransitionAlpha(View view, float alpha)
    {
        view.setAlpha(alpha);
    }

    public void setLeftTopRightBottom(View view, int left, int top, int right, int bottom)
    {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    /**
     * Pre-operations compose parent first, then parent scroll, offset and own matrix. Example: a
     * view at left 10, top 20 in a root at 0,0 scrolled 5 down, with identity matrices, yields a
     * translation of (10,15).
     */
    public void transformMatrixToGlobal(View view, Matrix matrix)
    {
        ViewParent parent = view.getParent();
        if (parent instanceof View)
        {
            View vp = (View) parent;
            transformMatrixToGlobal(vp, matrix);
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity())
        {
            matrix.preConcat(view.getMatrix());
        }
    }

    /**
     * Mirrors transformMatrixToGlobal with post-operations and negated offsets. When the view's
     * matrix is singular, invert() returns false and that level's transform is left out.
     */
    public void transformMatrixToLocal(View view, Matrix matrix)
    {
        ViewParent parent = view.getParent();
        if (parent instanceof View)
        {
            View vp = (View) parent;
            transformMatrixToLocal(vp, matrix);
            matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix inverse = new Matrix();
        if (view.getMatrix().invert(inverse))
        {
            matrix.postConcat(inverse);
        }
    }

    public void setTransitionVisibility(View view, int transitionVisibility)
    {
        view.setVisibility(transitionVisibility);
    }
}
