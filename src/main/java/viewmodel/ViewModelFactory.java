/*
 * Factory built from ViewModelInitializer entries. b scans them for one whose class g_2.a accepts
 * against the requested class, runs its l_2 through c with the extras, and throws
 * IllegalArgumentException when no usable result comes back.
 */
package viewmodel;

import androidx.lifecycle.h0_2;
import androidx.lifecycle.i0_2;
import androidx.lifecycle.j0_2;

import w3.g_2;

public final class ViewModelFactory implements i0_2.b_2 {
    private final ViewModelInitializer<?>[] initializers;

    public ViewModelFactory(ViewModelInitializer<?>... initializers) {
        this.initializers = initializers;
    }

    @Override
    public h0_2 a(Class c) {
        // 调用默认实现
        return j0_2.a(this, c);
    }

    @Override
    public <T extends h0_2> T b(Class<T> modelClass, CreationExtras extras) {
        h0_2 viewModel = null;

        // 遍历所有的 initializers 查找匹配的初始化器
        for (ViewModelInitializer<?> initializer : initializers) {
            // There is no break, so when several initializers match, the last one's result wins.
            if (g_2.a(initializer.getViewModelClass(), modelClass)) {
                // 创建符合条件的 ViewModel 实例
                Object vm = initializer.getInitializer().c(extras);
                // A result that is not an h0_2 counts as no match and leads to the exception
                // below.
                viewModel = vm instanceof h0_2 ? (h0_2) vm : null;
            }
        }

        // 如果没有找到对应的初始化器，抛出异常
        if (viewModel == null) {
            throw new IllegalArgumentException(
                    "No initializer set for given class " + modelClass.getName()
            );
        }

        // 强制类型转换并返回
        return (T) viewModel;
    }

}
