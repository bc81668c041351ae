package l0;

import android.graphics.Matrix;
import android.view.View;

class d0_2 extends c0_2
{
    @Override
    public float c(View view)
    {
        return view.getTransitionAlpha();
    }

    @Override
    public void f(View view, float alpha)
    {
        view.setTransitionAlpha(alpha);
    }

    @Override
    public void e(View view, int left, int top, int right, int bottom)
    {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    @Override
    public void h(View view, Matrix matrix)
    {
        view.transformMatrixToGlobal(matrix);
    }

    @Override
    public void i(View view, Matrix matrix)
    {
        view.transformMatrixToLocal(matrix);
    }

    @Override
    public void g(View view, int transitionVisibility)
    {
        view.setTransitionVisibility(transitionVisibility);
    }
}
