package l0;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewParent;

/** Sets and reads a view's transition properties through public View calls. */
class c0_2
{
    public float c(View view)
    {
        return view.getAlpha();
    }

    public void f(View view, float alpha)
    {
        view.setAlpha(alpha);
    }

    public void e(View view, int left, int top, int right, int bottom)
    {
        view.setLeft(left);
        view.setTop(top);
        view.setRight(right);
        view.setBottom(bottom);
    }

    public void h(View view, Matrix matrix)
    {
        ViewParent parent = view.getParent();
        if (parent instanceof View)
        {
            View vp = (View) parent;
            h(vp, matrix);
            matrix.preTranslate(-vp.getScrollX(), -vp.getScrollY());
        }
        matrix.preTranslate(view.getLeft(), view.getTop());
        if (!view.getMatrix().isIdentity())
        {
            matrix.preConcat(view.getMatrix());
        }
    }

    public void i(View view, Matrix matrix)
    {
        ViewParent parent = view.getParent();
        if (parent instanceof View)
        {
            View vp = (View) parent;
            i(vp, matrix);
            matrix.postTranslate(vp.getScrollX(), vp.getScrollY());
        }
        matrix.postTranslate(-view.getLeft(), -view.getTop());
        Matrix inverse = new Matrix();
        if (view.getMatrix().invert(inverse))
        {
            matrix.postConcat(inverse);
        }
    }

    public void g(View view, int transitionVisibility)
    {
        view.setVisibility(transitionVisibility);
    }
}
